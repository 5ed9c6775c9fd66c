package com.talrevex.StreamingHandlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.Utility.CGSize;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class StreamingHandler implements EMAsyncSocketQueued.EMAsyncSocketDelegateQueue {

	// CLASS MEMBERS

	final int STREAMING_TIMEOUT 	= 30000;
	Header mHeader;
	// EnumTags: Specifies what is coming from the server 
	public static enum StreamingTags {
		STREAMING(0),		// Streaming data
		XML(1),				// Xml data
		END(5);				// End tag
		private final int mValue;
		private StreamingTags(int value) {
			mValue = value;
		}
		public int Value() {
			return mValue;
		}
		public static StreamingTags of(int value) {
			switch (value) {
			case 1:
				return XML;
			case 0:
				return STREAMING;
			case 5:
				return END;
			default:
				return null;
			}
		}
	}
	public static enum ReadingSteps {
		HEADER,	 // We are reading a header
		FRAME	// We are reading the frame needed by our header
	};
	ReadingSteps mCurrentReadingStep;
	boolean test;
	boolean isRecordedVideo;
	boolean isStreamFollowing;

	EMAsyncSocketQueued mStreamingSocket; 
	// Camera that this streaming was set for
	Camera mCameraParent;
	
	// Set Camera Parent
	public void SetmCameraParent(Camera mCameraParent) {
		this.mCameraParent = mCameraParent;
	}

	public EMAsyncSocketQueued GetSocket() {
		return mStreamingSocket;
	}

	// Destination rectangle
	CGSize mDestinationRectSize;

	// PicOptions required if memory consumption is less. This way we don't require memory for the pic until we know for sure the correct size we want
	BitmapFactory.Options mPicOptions;

	// Initializer
	protected StreamingHandler() {
		mHeader = new Header();
	}

	// Destructor
	@Override
	protected void finalize()
			throws Throwable {
		try {
			if (mStreamingSocket != null)
				mStreamingSocket.Disconnect();
		} finally {
			super.finalize();
		}
	}

	// THREADING FUNCTIONS

	public void StopStreaming() {
		EMAsyncSocketQueued socket = mStreamingSocket; // a disconnect on its thread may clear it
		if (socket != null)
			socket.Disconnect();
	}
	// Disconnect the socket on another thread
	public void StopStreamingAsync() {
		new Thread(new Runnable() {
			public void run() {
				EMAsyncSocketQueued socket = mStreamingSocket;
				if (socket != null)
					socket.Disconnect();
			}
		}, "ThreadCloseSocket").start();
	}

	// FUNCTIONS

	/**
	 * Function called to convert the retrieved byte array that is in JPEG format into a Bitmap
	 * @param Bytes - Pointer to the frame in memory
	 * @param destinationRect - Where we want to be drawn
	 * @return The decoded Bitmap
	 */
	protected Bitmap DecodeMjpgFrameBlock(byte[] Bytes, CGSize destinationRect) {
		Bitmap decodedPic;

		// Set to be true to get the information about the image
		mPicOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(Bytes, 0, Bytes.length, mPicOptions);

		// If region is bigger than our wanted rectangle then reduce the ratio
		if ((mPicOptions.outWidth > destinationRect.GetWidth()) &&
				(mPicOptions.outHeight > destinationRect.GetHeight())) {

			float widthResize  = mPicOptions.outWidth / destinationRect.GetWidth();
			float heightResize = mPicOptions.outHeight / destinationRect.GetHeight();

			float finalResize = Math.min(widthResize, heightResize);

			mPicOptions.inSampleSize = (int) finalResize;
			// Set again inJustDecodeBounds to be false so we can return a correct pic
			mPicOptions.inJustDecodeBounds = false;

			decodedPic = BitmapFactory.decodeByteArray(Bytes, 0, Bytes.length, mPicOptions);


		}
		else {
			decodedPic = BitmapFactory.decodeByteArray(Bytes, 0, Bytes.length);
		}

		return decodedPic;
	}


	/**
	 * Retrieve a string from a byte array
	 * @param data - Byte array to use to extract string
	 * @return String gotten from the data byte array
	 */
	protected String ConvertFromByteBufferToString(ByteBuffer data) {
		String xmlInputString = "";
		try {
			data.flip();
			data.rewind();
			int count = data.remaining();
			byte[] store = new byte[count];
			data.get(store, 0, count);
			xmlInputString = ServerCommand.GetStringCommand(store);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return xmlInputString;
	}


	/**
	 * Initialize the video stream header with all the info gotten from the byte array
	 * @param data - byte array with the header info
	 */
	protected void InitHeaderWhitData(ByteBuffer data) {	

		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(0);

		mHeader.headsize = data.getInt();        // Header size
		mHeader.picNo    = data.getInt();        // Picture No. unused
		mHeader.subNo    = data.getInt();        // Sub Picture No. unused
		mHeader.eFrame   = data.getInt();        // MjpgFrame or IvsFrame. IVS Frame not used for now
		mHeader.wYear    = data.getShort();      // year
		mHeader.wMonth   = data.getShort();      // month
		mHeader.wDay     = data.getShort();      // day of month
		mHeader.wHour    = data.getShort();      // hours since midnight (0-23)
		mHeader.wMin     = data.getShort();      // minutes after the hour (0-59)
		mHeader.wSec     = data.getShort();       // seconds after the minute (0-59)
		mHeader.wMSec    = data.getShort();      // milliseconds (0-999)
		mHeader.dataSize = data.getInt();        // Data size
	}

	/**
	 * Function called to convert a string to an XmlDocument
	 * @param xmlString - string to be converted into an XmlDocument
	 * @return XmlDocument - the converted document from the xmlString
	 * @throws Exception 
	 */
	protected Document ConvertStringToDoc(String xmlString) throws Exception  {

		StringReader stream = new StringReader(xmlString);
		InputSource xmlStream = new InputSource(stream);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDocument = builder.parse(xmlStream);

		stream.close();

		xmlDocument.getDocumentElement().normalize();

		return xmlDocument;
	}

	protected void Disconnect(final EMAsyncSocketQueued socket)
	{
		// Disconnect in another thread 
		new Thread(new Runnable() {
			public void run() {
				socket.Disconnect();
			}
		}).start();
	}
	
	// HEADER CLASS
	class Header {
		// Members
		static public final int SizeOfHeader = 34;  // Constants
		public int headsize;        // Header size
		public int picNo;        // Picture No. unused
		public int subNo;        // Sub Picture No. unused
		public int eFrame;       // MjpgFrame or IvsFrame. IVS Frame not used for now
		public short wYear;      // year
		public short wMonth;     // month
		public short wDay;       // day of month
		public short wHour;      // hours since midnight (0-23)
		public short wMin;       // minutes after the hour (0-59)
		public short wSec;       // seconds after the minute (0-59)
		public short wMSec;      // milliseconds (0-999)
		public int dataSize;     // Data size
	}

	// FUNCTIONS

	@Override
	public void DidReadWithTag(EMAsyncSocketQueued socket, java.nio.ByteBuffer data,
			int tag) {
	}

	@Override
	public void DidWriteWithTag(EMAsyncSocketQueued socket, int tag) {
	}

	@Override
	public void DidDisconnect(EMAsyncSocketQueued socket, Exception error) {
	}

	@Override
	public void DidFailedToConnect(EMAsyncSocketQueued socket) {
	}
}
