package com.talrevex.StreamingHandlers;

import android.graphics.BitmapFactory;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Communication.EMAsyncSocket;
import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.TimeStampUtility;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamingHandler extends StreamingHandler {

	public LiveStreamingHandler() {
		mDestinationRectSize = new CGSize(0, 0);
		mPicOptions = new BitmapFactory.Options();
		mPicOptions.inJustDecodeBounds = true;

	}

	// Constructor with a socket
	public LiveStreamingHandler(EMAsyncSocketQueued streamingSocket) {
		this();
		mStreamingSocket = streamingSocket;
		// a camera, if any, comes later through SetmCameraParent
		if (mCameraParent != null)
			mCameraParent.SetCorrectFormat(true);
	}

	// Constructor with a camera
	public LiveStreamingHandler(Camera cameraParent) {
		mDestinationRectSize = new CGSize(0, 0);
		mPicOptions = new BitmapFactory.Options();
		mPicOptions.inJustDecodeBounds = true;
		mCameraParent = cameraParent;
		mCameraParent.SetCorrectFormat(true);
	}

	// FUNCTIONS

	public void SetCameraFrame(final byte[] bEncodeFrame) {
		// If camera is valid
		if (mCameraParent != null) {
			// Get destinationRect size of the camera
			mDestinationRectSize.SetWidth(mCameraParent.getDestinationRect().width());
			mDestinationRectSize.SetHeight(mCameraParent.getDestinationRect().height());

			// Get the date of the received frame
			String timeStampF = String.format("%d-%02d-%02d %02d:%02d:%02d.%03d",
					mHeader.wYear,
					mHeader.wMonth,
					mHeader.wDay,
					mHeader.wHour,
					mHeader.wMin,
					mHeader.wSec,
					mHeader.wMSec);

			// Send it to the camera to be drawn
			mCameraParent.SetFrame(
					DecodeMjpgFrameBlock(bEncodeFrame, mDestinationRectSize),
					TimeStampUtility.FormatAndGetDateFormatted(timeStampF),
					this);
		}

	}

	// OVERRIDDEN FUNCTIONS

	@Override
	public void DidReadWithTag(EMAsyncSocketQueued socket, ByteBuffer data, int tag) {

		// Only check if there is a new tag if the Live video shows up in a cam window
		if (mCameraParent.isShouldStream()) {
			// If tag is XML
			if (tag == StreamingTags.XML.Value()) {
				String xmlInputString;
				// If streaming socket is null use the socket that delivered the data
				if (mStreamingSocket == null)
					mStreamingSocket = socket;

				// Convert from byte buffer to string
				xmlInputString = ConvertFromByteBufferToString(data);

				// Get index of this key
				int indexNum;
				indexNum = xmlInputString.indexOf("<?xml");

				// If this string does not contain this key then read that response till it does
				if (!(indexNum >= 0 && indexNum <= xmlInputString.length() - 1)) {
					try {
						socket.ReadDataToData(ServerCommand.GetEndDelimiter(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
					} catch (CharacterCodingException e) {
						e.printStackTrace();
					}
				}
				else {
					// Get the substring from this key
					xmlInputString = xmlInputString.substring(indexNum);
					Document xmlDocument = null;
					try {
						xmlDocument = ConvertStringToDoc(xmlInputString);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (xmlDocument != null) {
						// Get the first element of the xml document
						Element responseElement = (Element) xmlDocument.getFirstChild().getFirstChild();

						// Get result attribute of the element
						String resultAttribute = responseElement.getAttribute("Result");

						// If result attribute is OK. So there is no errors
						if (resultAttribute.equals("OK")) {
							// Init reading step to Header since there are no errors. From now on we will read headers
							mCurrentReadingStep = ReadingSteps.HEADER;
							// Read to length get the header and all
							socket.ReadDataToLength(Header.SizeOfHeader, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
							// Set authorized
							mCameraParent.setmNotAuthorized(false);
						}
						else {
							NodeList errorNodeItems = responseElement.getChildNodes();
							Node errorMessageNodeItem = errorNodeItems.item(0);
							String errorMessage = errorMessageNodeItem.getNodeValue();
							// If error message equals Authorization failure then set the camera UNAUTHORIZED
							if (errorMessage != null && errorMessage.contains("Authorization failure"))
								mCameraParent.setmNotAuthorized(true);
							else
								mCameraParent.setComError(true);
							// Disconnect
							socket.Disconnect();
						}
					}
				}
			}
			else if (tag == StreamingTags.STREAMING.Value()) {
				// If current reading step is Header
				if (mCurrentReadingStep == ReadingSteps.HEADER) {
					InitHeaderWhitData(data);
					// If header size specified matches with our header a.k.a if the stream is OK
					if (mHeader.headsize == Header.SizeOfHeader) {
						// If video stream format is MJPG then read the frame
						if (mHeader.eFrame == 1) {
							try {
								// Read to length for data size specified by the header
								socket.ReadDataToLength(mHeader.dataSize, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
								// Update reading step to FRAME
								mCurrentReadingStep = ReadingSteps.FRAME;

							} catch (Exception e) {
								System.out.println("Error");
							}
						}
						else {
							// Disconnect since we want a video stream with format MJPG
							mCameraParent.SetCorrectFormat(false);
							socket.Disconnect();
						}
					}
					else // Disconnect since stream is not OK
						socket.Disconnect();
				}
				else if (mCurrentReadingStep == ReadingSteps.FRAME) {
					// Set frame
					SetCameraFrame(data.array());
					// Update current reading step to HEADER so we can read headers again
					mCurrentReadingStep = ReadingSteps.HEADER;
					// Remove camera error if a frame is gotten
					if (mCameraParent.isComError())
						mCameraParent.setComError(false);
					// Read to length for a header
					socket.ReadDataToLength(Header.SizeOfHeader, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
				}
			} 
		}
		else {
			socket.Disconnect();
		}
	}

	@Override
	public void DidWriteWithTag(EMAsyncSocketQueued socket, int tag) {
	}

	public void DidDisconnect(EMAsyncSocket socket, Exception error) {
		if (error != null)
			socket.Disconnect();
		else
			mStreamingSocket = null;        
	}

	@Override
	public void DidDisconnect(EMAsyncSocketQueued socket, Exception error) {
		if (error != null)
			socket.Disconnect();
		else
			mStreamingSocket = null;        
	}

}
