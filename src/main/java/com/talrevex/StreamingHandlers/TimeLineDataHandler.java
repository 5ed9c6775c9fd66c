/*
 * Runs one streaming exchange for timeline data on a queued socket. The XML reply to the query
 * decides whether binary data follows. If it does, DidReadWithTag switches between a fixed-size
 * header read and a payload read whose length comes from that header. Each payload becomes a
 * TimeLineDataBlock for the delegate. A read tagged END reports completion and disconnects. Which
 * kind of data a callback holds is set by the read tag together with mCurrentReadingStep.
 */
package com.talrevex.StreamingHandlers;

import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.TimeLine.TimeLineDataBlock;
import com.talrevex.main.Utility.TimeStampUtility;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TimeLineDataHandler extends StreamingHandler{

    /**
     * Held weakly, so the handler does not keep the delegate reachable; GetDelegate returns
     * whatever the reference still holds.
     */
    WeakReference<TimeLineDataHandlerDelegate> delegate;

    public interface TimeLineDataHandlerDelegate{
        void TimeLineDataStreamingComplete();
        void FillTimeLineData(TimeLineDataBlock timeLineData);
        void NodataForTheSelectedInterval();
    }

    public TimeLineDataHandlerDelegate GetDelegate(){
        return delegate.get();
    }

    public EMAsyncSocketQueued GetDataSocket(){
        return mStreamingSocket;
    }

    public TimeLineDataHandler() {
        super();
    }

    public TimeLineDataHandler(TimeLineDataHandlerDelegate delegate) {
        super();
        this.delegate = new WeakReference<>(delegate);
    }

    public TimeLineDataHandler(EMAsyncSocketQueued streamingSock){
        mStreamingSocket = streamingSock;
    }

    /**
     * The timestamp comes from the header read before this payload, not from the buffer. The value
     * is the payload's first int, read little-endian after rewinding to position 0, so bytes 05 00
     * 00 00 give 5.
     */
    private TimeLineDataBlock GetDataBlock(ByteBuffer buffer){
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(0);
        // Zero-padded fields, so month 3 becomes "03" and 7 milliseconds becomes "007".
        String date = String.format("%d-%02d-%02d %02d:%02d:%02d.%03d",mHeader.wYear, mHeader.wMonth, mHeader.wDay, mHeader.wHour, mHeader.wMin, mHeader.wSec, mHeader.wMSec);
        return new TimeLineDataBlock(TimeStampUtility.FormatAndGetDateFormatted(date), buffer.getInt());
    }

    @Override
    public void DidReadWithTag(EMAsyncSocketQueued theSock, ByteBuffer data, int tag) {
        if (tag == StreamingTags.XML.Value()){//We read the query result
            if (mStreamingSocket == null)
                mStreamingSocket = theSock;
            String xmlData = ConvertFromByteBufferToString(data);
            // If no "<?xml" has arrived yet, another read up to the end delimiter is queued with
            // the same XML tag. This method then runs again with the next chunk, and the current
            // one is dropped.
            int startSpotXML = xmlData.indexOf("<?xml");//get the actual position of the xml if something was sent before for the negotiation
            if (startSpotXML >= 0 && startSpotXML <= (xmlData.length() - 1))
                xmlData = xmlData.substring(startSpotXML);
            else{
                try {
                    theSock.ReadDataToData(ServerCommand.GetEndDelimiter(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
                } catch (CharacterCodingException e) {
                    e.printStackTrace();
                }
                return;
            }

            Document doc = null;

            try {
                doc = ConvertStringToDoc(xmlData);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (doc != null){
                // Takes the response as the first child of the document's first node and casts it
                // to Element.
                Node respTalrevexServer = doc.getFirstChild().getFirstChild();
                String resp = ((Element) respTalrevexServer).getAttribute("Result");
                // parseBoolean gives false for a missing attribute, since getAttribute then
                // returns "", so no stream is assumed.
                boolean streamFollows = Boolean.parseBoolean(((Element) respTalrevexServer).getAttribute("StreamFollows"));

                if (resp.equals("OK"))
                {
                    if (streamFollows){
                        // Switches to binary reading: exactly one header's worth of bytes is
                        // queued, and the step is set so the next STREAMING callback is parsed as
                        // a header.
                        theSock.ReadDataToLength(Header.SizeOfHeader, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
                        mCurrentReadingStep = ReadingSteps.HEADER;
                    }else{
                        GetDelegate().NodataForTheSelectedInterval();
                        Disconnect(theSock);
                    }
                }
                else // otherwise something is wrong, disconnect the socket
                    theSock.Disconnect();
            }
        }else if (tag == StreamingTags.STREAMING.Value()){
            if (mCurrentReadingStep == ReadingSteps.HEADER){
                InitHeaderWhitData(data);
                // A header whose own size field does not match the expected size ends the exchange
                // by disconnecting.
                if (mHeader.headsize == Header.SizeOfHeader){
                    try{
                        theSock.ReadDataToLength(mHeader.dataSize, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
                        mCurrentReadingStep = ReadingSteps.FRAME;
                    }catch (Exception exc){
                        System.out.println("Error");
                    }
                }else
                    theSock.Disconnect();
            }else if (mCurrentReadingStep == ReadingSteps.FRAME){
                // The step is reset before the delegate call. The next read uses headsize, which
                // passed the check above and so equals SizeOfHeader, keeping the header/payload
                // loop going.
                mCurrentReadingStep = ReadingSteps.HEADER;
                GetDelegate().FillTimeLineData(GetDataBlock(data));
                theSock.ReadDataToLength(mHeader.headsize, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
            }
        }else if (tag == StreamingTags.END.Value()){
            GetDelegate().TimeLineDataStreamingComplete();
            Disconnect(theSock);
        }
    }

    @Override
    public void DidDisconnect(EMAsyncSocketQueued theSock, Exception theError) {
        // On an error the socket is disconnected; on a clean disconnect only the stored socket
        // reference is cleared.
        if (theError != null)
            theSock.Disconnect();
        else
            mStreamingSocket = null;
    }
}
