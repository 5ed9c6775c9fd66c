/*
 * Fetches a single recorded video frame for a camera at a requested time. GetNewVideoFrame writes
 * an XML request and queues a read of the reply up to the end delimiter. DidReadWithTag then steps
 * through XML reply, fixed-size header, MJPEG payload of the header's dataSize, and a final 4-byte
 * read tagged END. The decoded frame and the header's timestamp go to the camera. Authorization,
 * error, format and oldest-data state is recorded on the shared Camera object, and the weakly held
 * delegate is notified at each outcome. Every read callback first requires the camera to still
 * want streaming and disconnects otherwise.
 */
package com.talrevex.StreamingHandlers;

import android.graphics.BitmapFactory;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.TimeStampUtility;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VideoFrameHandler extends StreamingHandler {

    public interface VideoFrameDelegate{
        void VideoFrameFetched();
        void NoDataForSelectedTimeStamp();
        void VideoFrameSocketDisconnect();
    }

    /**
     * Stays null for constructors that take no delegate; GetDelegate guards against both that and
     * a collected delegate.
     */
    WeakReference<VideoFrameDelegate> delegateVideoFrame;

    // the delegate, or null when none was given or it has gone
    private VideoFrameDelegate GetDelegate(){
        return delegateVideoFrame != null ? delegateVideoFrame.get() : null;
    }

    @Override
    public void SetmCameraParent(Camera cameraParent) {
        mCameraParent = cameraParent;
    }

    public EMAsyncSocketQueued GetVideoFrameSocket(){
        return mStreamingSocket;
    }

    /**
     * @param theDestinationRect
     * @brief SetDestinationSize - Sets destination size for streaming frame
     */
    public void SetDestinationSize(CGSize theDestinationRect){
        if (theDestinationRect != null)
            mDestinationRectSize = theDestinationRect;
    }

    /**
     * The size starts at 0 by 0 until set, and the decode options begin in bounds-only mode.
     */
    public VideoFrameHandler() {
        super();
        mDestinationRectSize = new CGSize(0, 0);
        mPicOptions = new BitmapFactory.Options();
        mPicOptions.inJustDecodeBounds = true;
    }

    public VideoFrameHandler(VideoFrameDelegate theDelegate) {
        super();
        mDestinationRectSize = new CGSize(0, 0);
        mPicOptions = new BitmapFactory.Options();
        mPicOptions.inJustDecodeBounds = true;
        delegateVideoFrame = new WeakReference<>(theDelegate);
    }

    public VideoFrameHandler(EMAsyncSocketQueued theSock){
        this();
        mStreamingSocket = theSock;
        // a camera, if any, comes later through SetmCameraParent
        if (mCameraParent != null)
            mCameraParent.SetCorrectFormat(true);
    }

    /**
     * This constructor does not chain to this(), so it repeats the field setup. It needs a
     * non-null camera, whose format flag it resets to true.
     */
    public VideoFrameHandler(Camera theCameraParent){
        mDestinationRectSize = new CGSize(0, 0);
        mPicOptions = new BitmapFactory.Options();
        mPicOptions.inJustDecodeBounds = true;
        mCameraParent = theCameraParent;
        mCameraParent.SetCorrectFormat(true);
    }

    public void SetCameraFrame(byte[] theDataFrame){
        // The decode target is refreshed from the camera's current destination rect before every
        // frame, overwriting any size given through SetDestinationSize.
        mDestinationRectSize.SetWidth(mCameraParent.getDestinationRect().width());
        mDestinationRectSize.SetHeight(mCameraParent.getDestinationRect().height());

        // Uses the header received just before this payload.
        String date = String.format("%d-%02d-%02d %02d:%02d:%02d.%03d",mHeader.wYear, mHeader.wMonth, mHeader.wDay, mHeader.wHour, mHeader.wMin, mHeader.wSec, mHeader.wMSec);
        mCameraParent.SetVideoFrame(DecodeMjpgFrameBlock(theDataFrame, mDestinationRectSize), TimeStampUtility.FormatAndGetDateFormatted(date));
        VideoFrameDelegate delegate = GetDelegate();
        if (delegate != null)
            delegate.VideoFrameFetched();
    }

    /**
     * @param theData
     * @brief prints error data in case header was corrupted
     */
    public void PrettyPrintDataBufferError(byte[] theData){
        // Bytes print as signed values, so 0xFF prints as -1.
        for (int i = 0; i < theData.length; i++){
            System.out.println("Video Frame header error data index " + i + " with content " + (int) theData[i]);
        }
    }

    @Override
    public void DidReadWithTag(EMAsyncSocketQueued theSock, ByteBuffer data, int tag) {
        // Needs a non-null camera. When streaming is no longer wanted, the socket is disconnected
        // and the tag is not processed.
        if (mCameraParent.isShouldStream()){//otherwise the user interface asked for a camera disconnect
            if (tag == StreamingTags.XML.Value()){//We read the query result
                // Set on every XML reply, whatever its result.
                isRecordedVideo = true;
                if (mStreamingSocket == null)
                    mStreamingSocket = theSock;
                String xmlData = ConvertFromByteBufferToString(data);
                // If no "<?xml" has arrived, the same XML-tagged read is queued again and this
                // chunk is dropped.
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
                    Node respTalrevexServer = doc.getFirstChild().getFirstChild();
                    String resp = ((Element) respTalrevexServer).getAttribute("Result");
                    // getAttribute returns "" when OldestData is absent, so the camera's oldest
                    // timestamp changes only when the server sends one.
                    String oldestData =((Element) respTalrevexServer).getAttribute("OldestData");
                    if (!oldestData.equalsIgnoreCase(""))
                        mCameraParent.SetOldestDataTimeStamp(TimeStampUtility.FormatAndGetDateFormatted(oldestData));
                    boolean streamFollows = Boolean.parseBoolean(((Element) respTalrevexServer).getAttribute("StreamFollows"));

                    if (resp.equals("OK"))
                    {
                        if (streamFollows){
                            theSock.ReadDataToLength(Header.SizeOfHeader, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
                            mCurrentReadingStep = ReadingSteps.HEADER;
                            // A successful reply with a stream clears any earlier authorization
                            // failure.
                            mCameraParent.setmNotAuthorized(false);
                        }else {
                            VideoFrameDelegate delegate = GetDelegate();
                            if (delegate != null)
                                delegate.NoDataForSelectedTimeStamp();
                            // With no stream, the socket is cleaned rather than disconnected after
                            // the delegate is told.
                            theSock.CleanQueueAndJoint();
                        }
                    }
                    else // the server reported an error
                    {
                        // The error text is read as the node value of the response's first child,
                        // which is non-null for a text node.
                        Node errorNode = respTalrevexServer.getChildNodes().item(0);
                        String errorMessage = errorNode.getNodeValue();

                        // Any message containing "Authorization failure" marks the camera
                        // unauthorized; every other error sets the general communication error.
                        if (errorMessage != null && errorMessage.contains("Authorization failure"))
                            mCameraParent.setmNotAuthorized(true);
                        else mCameraParent.setComError(true);// general error

                        // VideoFrameFetched is reported even though no frame was set; only the
                        // camera's error flags changed.
                        VideoFrameDelegate delegate = GetDelegate();
                        if (delegate != null)
                            delegate.VideoFrameFetched();
                        theSock.CleanQueueAndJoint();
                    }
                }

            }else if (tag == StreamingTags.STREAMING.Value()){
                if (mCurrentReadingStep == ReadingSteps.HEADER){
                    // A 4-byte buffer sets headsize to 4. After the delegate is told there is no
                    // data, the size check below fails, so the socket is disconnected.
                    if (data.array().length == 4) {//on a timestamp match when there's no image the server outputs just 4 bytes
                        mHeader.headsize = 4;
                        VideoFrameDelegate delegate = GetDelegate();
                        if (delegate != null)
                            delegate.NoDataForSelectedTimeStamp();
                    }else//else we did receive the header up to 34 bytes
                        InitHeaderWhitData(data);
                    if (mHeader.headsize == Header.SizeOfHeader){
                        // Only eFrame 1 is read as an MJPEG payload. Any other frame type marks
                        // the camera's format as wrong and disconnects.
                        if (mHeader.eFrame == 1){//be sure this is Frame a Mjpg One
                            try{
                                theSock.ReadDataToLength(mHeader.dataSize, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
                                mCurrentReadingStep = ReadingSteps.FRAME;
                            }catch (Exception exc){
                                System.out.println("Error");
                            }
                        }else {
                            mCameraParent.SetCorrectFormat(false);
                            theSock.Disconnect();
                        }
                    }else
                        theSock.Disconnect();
                }else if (mCurrentReadingStep == ReadingSteps.FRAME){
                    // After one frame, 4 bytes are read with the END tag instead of another
                    // header, so each request yields at most one frame.
                    mCurrentReadingStep = ReadingSteps.HEADER;
                    SetCameraFrame(data.array());
                    theSock.ReadDataToLength(4,
                            STREAMING_TIMEOUT, StreamingTags.END.Value());
                }
            }else if (tag == StreamingTags.END.Value()){
                // After a normal frame headsize equals SizeOfHeader, so this notification fires
                // only when the header check had not passed.
                if (mHeader.headsize != Header.SizeOfHeader){//4 zero bytes came where the header should be: no picture
                    VideoFrameDelegate delegate = GetDelegate();
                    if (delegate != null)
                        delegate.NoDataForSelectedTimeStamp();
                }
                theSock.CleanQueueAndJoint();
            }
        }else
            Disconnect(theSock);
    }

    @Override
    public void DidDisconnect(EMAsyncSocketQueued theSock, Exception theError) {
        // In both cases the delegate is told about the disconnect.
        if (theError != null)
            theSock.Disconnect();
        else
            mStreamingSocket = null;
        VideoFrameDelegate delegate = GetDelegate();
        if (delegate != null)
            delegate.VideoFrameSocketDisconnect();
    }

    /**
     * Completed writes need no action.
     */
    @Override
    public void DidWriteWithTag(EMAsyncSocketQueued theSock, int tag) {
    }

    @Override
    public void DidFailedToConnect(EMAsyncSocketQueued theSock) {
        // A failed connection is reported to the delegate the same way as no frame for the
        // timestamp.
        VideoFrameDelegate delegate = GetDelegate();
        if (delegate != null)
            delegate.NoDataForSelectedTimeStamp();
    }

    /**
     * @param theSock
     * @param theMargin  - Nearest margin for the requested time stamp
     * @param theRequestedTimeStamp - Time at whitch we need a frame
     * @brief GetNewVideoFrame - queries the server for a new frame
     */
    public void GetNewVideoFrame(EMAsyncSocketQueued theSock, int theMargin, Date theRequestedTimeStamp)
    {
        // Attach information into a special XML format
        String sessionID = mCameraParent.getOwningServer().mSessionID;
        // The request carries session, camera, timestamp, margin, transcoding, fixed quality 50
        // and the current destination size. The size is 0 by 0 until SetDestinationSize or
        // SetCameraFrame changes it.
        ServerCommand usingThisCommand = new ServerCommand();
        usingThisCommand.AddProductIdentity("VideoFrame");
        usingThisCommand.AddAttribute("SessionID=" + sessionID);
        if (mCameraParent != null)
            usingThisCommand.AddAttribute("CameraID=" + mCameraParent.getmServerCameraID());
        usingThisCommand.AddAttribute("TimeStamp=" + TimeStampUtility.GetDateFormatted(theRequestedTimeStamp));
        usingThisCommand.AddAttribute("TimeMargin=" + theMargin);
        usingThisCommand.AddAttribute("Transcode=True");
        usingThisCommand.AddAttribute("ImageWidth=" + mDestinationRectSize.GetWidth());
        usingThisCommand.AddAttribute("ImageHeight=" + mDestinationRectSize.GetHeight());
        usingThisCommand.AddAttribute("Quality=50");
        usingThisCommand.AppendEndTag();

        try {
            // The reply read is queued right after the write with the XML tag, so it arrives in
            // the XML branch of DidReadWithTag. If a CharacterCodingException is thrown, it is
            // only printed.
            theSock.WriteDataWithTag(usingThisCommand.GetProduct(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
            theSock.ReadDataToData(ServerCommand.GetEndDelimiter(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
        } catch (CharacterCodingException e) {
            e.printStackTrace();
        }
    }
}
