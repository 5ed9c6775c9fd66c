package com.talrevex.StreamingHandlers;

import android.graphics.BitmapFactory;

import com.talrevex.main.AppContext;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.ConnectionsUtility;
import com.talrevex.main.Utility.SoftMemoryBitmap;
import com.talrevex.main.Utility.TimeStampUtility;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecordedStreamingHandler extends StreamingHandler{

	
	// Shared between threads: set when the current recorded request has been fully received
	public static volatile boolean endTagReached;
	
	Date timeToRequest;
	
	int countInternal;
	
	int frameRequest = 0;
	boolean shouldCloseBuffer = false;
	
	public void SetFrameRequest(int frameRequest) {
		synchronized (this) {
			this.frameRequest = frameRequest;
		}
	}

	public int GetFrameRequest() {
		synchronized (this) {
			return frameRequest;
		}
	}
	
	public RecordedStreamingHandler(EMAsyncSocketQueued streamingSocket) {
		this();
		mStreamingSocket = streamingSocket;
		// a camera, if any, comes later through SetmCameraParent
		if (mCameraParent != null)
			mCameraParent.SetCorrectFormat(true);
	}
	
	// Constructor with camera
		public RecordedStreamingHandler(Camera cameraParent) {
			mDestinationRectSize = new CGSize(0, 0);
			mPicOptions = new BitmapFactory.Options();
			mPicOptions.inJustDecodeBounds = true;
			mCameraParent = cameraParent;
			mCameraParent.SetCorrectFormat(true);
		}
	
	public RecordedStreamingHandler(){
	
		super();
		mDestinationRectSize = new CGSize(0, 0);
		mPicOptions = new BitmapFactory.Options();
		mPicOptions.inJustDecodeBounds = true;

	}
	
	
	
	public void SetCameraFrame(final byte[] bEncodeFrame) {
		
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
			
			// Add it to the camera's buffer
			mCameraParent.SetRecordedFrame(new SoftMemoryBitmap(bEncodeFrame, mDestinationRectSize), TimeStampUtility.FormatAndGetDateFormatted(timeStampF));
		
	}
	
	
	
	// OVERRIDDEN FUNCTIONS

		@Override
		public void DidReadWithTag(EMAsyncSocketQueued socket, ByteBuffer data, int tag) {

			// Only check if there is a new tag if the video shows up in a cam window
			if (mCameraParent.isShouldStream()) {
				// If tag is XML
				if (tag == StreamingTags.XML.Value()) {
					countInternal = 0;
					String xmlInputString;
					// If streaming socket is null use the socket that delivered the data
					if (mStreamingSocket == null)
						mStreamingSocket = socket;
					// Convert from byte buffer to string to see where the <?xml word is located
					xmlInputString = ConvertFromByteBufferToString(data);

					int indexNum;
					indexNum = xmlInputString.indexOf("<?xml");
					
					endTagReached = false;

					// If this string does not contain this key then read that response till it does
					if (!(indexNum >= 0 && indexNum <= xmlInputString.length() - 1)) {
						try {
							socket.ReadDataToData(ServerCommand.GetEndDelimiter(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
						} catch (CharacterCodingException e) {
							e.printStackTrace();
						}
					}
					else {
						// Get the substring from this index
						xmlInputString = xmlInputString.substring(indexNum);
						Document xmlDocument = null;
						try {
							xmlDocument = ConvertStringToDoc(xmlInputString);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// If xml document is not null
						if (xmlDocument != null) {
							// Get the first node of the xml document. This should be Element node
							Element responseElement = (Element) xmlDocument.getFirstChild().getFirstChild();
							// Get result attribute and streamFollows attribute
							String resultAttribute = responseElement.getAttribute("Result");	
							boolean streamFollows 	= Boolean.parseBoolean(responseElement.getAttribute("StreamFollows"));

							// If result attribute is OK. So there is no errors
							if (resultAttribute.equals("OK")) {
								// If streamAttribute is true and server is going to send images
								if (streamFollows) {
									// Init reading step to Header since there are no errors. From now on we will read headers
									socket.ReadDataToLength(Header.SizeOfHeader, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
									mCurrentReadingStep = ReadingSteps.HEADER;
									// Set authorized
									mCameraParent.setmNotAuthorized(false);	
									// Set should close buffer false so we can have more elements in queue
									shouldCloseBuffer = false;
									
									String oldestDataTimeStampString = responseElement.getAttribute("OldestData");
									mCameraParent.SetOldestDataTimeStamp(TimeStampUtility.FormatAndGetDateFormatted(oldestDataTimeStampString));
								}
								else {
									// If getting rid of the stream is not a problem
									if (shouldCloseBuffer) {
										mCameraParent.mBufferQueue.CloseQueue();
										endTagReached = true;
									}
									else
										mCameraParent.mBufferQueue.NoDataForDate();
								}
							}
							else {
								NodeList errorNodeItems = responseElement.getChildNodes();
								Node errorMessageNodeItem = errorNodeItems.item(0);
								String errorMessage = errorMessageNodeItem.getNodeValue();
								// If error is authorization failure then set the pic unauthorized
								if (errorMessage != null && errorMessage.contains("Authorization failure"))
									mCameraParent.setmNotAuthorized(true);
								// If it is any other problem with the server then set it as an error
								else
									mCameraParent.setComError(true);
								// Disconnect a socket in any error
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
							else { // Disconnect since not OK
								mCameraParent.SetCorrectFormat(false);
								socket.Disconnect();
							}
						}
						else // Disconnect since problem
							socket.Disconnect();
					}
					else if (mCurrentReadingStep == ReadingSteps.FRAME) {
						countInternal ++;
						// Update current reading step to HEADER so we can read headers again
						mCurrentReadingStep = ReadingSteps.HEADER;
						// Read to length a data size equal to a Header
						
						socket.ReadDataToLength(Header.SizeOfHeader, STREAMING_TIMEOUT, StreamingTags.STREAMING.Value());
						
						if (countInternal == GetFrameRequest()) {
							endTagReached = true;
						} 
						
						// Set frame
						SetCameraFrame(data.array());
					}
				} 
				else if (tag == StreamingTags.END.Value()) {
					endTagReached = true;
					shouldCloseBuffer = true;
					// A refill asked while this batch was in flight is sent now
					if (timeToRequest != null) {
						Date deferred = timeToRequest;
						timeToRequest = null;
						StreamRecordedPicOnSocket(socket, deferred);
					}
				}
			}
			else {
				
				socket.Disconnect();
				mCameraParent.mBufferQueue.NoDataForDate();
			}
		}

		@Override
		public void DidWriteWithTag(EMAsyncSocketQueued socket, int tag) {
		}


		@Override
		public void DidDisconnect(EMAsyncSocketQueued socket, Exception error) {
			if (error != null)
				socket.Disconnect();
			else
				mStreamingSocket = null;        
		}
		
		public void StreamRecordedPicOnSocket(EMAsyncSocketQueued p_socket, Date timeToRequest) {
			if (endTagReached && mCameraParent.mBufferQueue.IsQueueOpen()) {
					if (mCameraParent.mBufferQueue.GetQueueSize() <= mCameraParent.mBufferQueue.GetQueueThreshold()) {
						
						endTagReached = false;		// Keep other threads back

						
						String strSessionID;
						AppContext appContext = AppContext.getInstance();
									
						strSessionID = mCameraParent.getOwningServer().mSessionID;

						// Get formatted date time to fetch data from the server
						String formattedDate = TimeStampUtility.GetDateFormatted(timeToRequest);

						// Generate command to feed to the server so we can get the recorded pics
						ServerCommand aServerCommand = new ServerCommand();
						aServerCommand.AddProductIdentity("RecordedVideo");
						aServerCommand.AddAttribute("SessionID=" + strSessionID);
						// Add cameraID to the command
						aServerCommand.AddAttribute("CameraID=" + mCameraParent.getmServerCameraID());
						// Add width attribute
						aServerCommand.AddAttribute("ImageWidth=" + mDestinationRectSize.GetWidth());
						// Add height attribute
						aServerCommand.AddAttribute("ImageHeight=" + mDestinationRectSize.GetHeight());
						// Start date attribute
						aServerCommand.AddAttribute("StartTime=" + formattedDate);

						// Determine maxCount
						SetFrameRequest(mCameraParent.mBufferQueue.GetMaxQueueSize() - mCameraParent.mBufferQueue.GetQueueSize());
						
						aServerCommand.AddAttribute("MaxCount=" + GetFrameRequest()); 
						// Transcode attribute
						aServerCommand.AddAttribute("Transcode=True");

						// Quality attribute
						ConnectionsUtility.ConnectionType currentNetworkType = ConnectionsUtility.CheckConnectionType();

						if (currentNetworkType == ConnectionsUtility.ConnectionType.TYPE_WIFI) {
							if (appContext.getmUserSettings().useOptimizer()) {
								int qualityType = appContext.getmUserSettings().mQualityWiFi();
								qualityType++;
								// Add quality attribute
								aServerCommand.AddAttribute("Quality=" + qualityType);
							}
						}
						else if (currentNetworkType == ConnectionsUtility.ConnectionType.TYPE_MOBILE) {
							if (appContext.getmUserSettings().useOptimizer()) {
								int qualityType = appContext.getmUserSettings().mQuality3G();
								qualityType++;
								// Add quality attribute
								aServerCommand.AddAttribute("Quality=" + qualityType);
							}
						}

						// Append the end tag
						aServerCommand.AppendEndTag();
						
						try {
							p_socket.WriteDataWithTag(aServerCommand.GetProduct(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
							p_socket.ReadDataToData(ServerCommand.GetEndDelimiter(), STREAMING_TIMEOUT, StreamingTags.XML.Value());
						} catch (CharacterCodingException e) {
							e.printStackTrace();
						}
						
						endTagReached = false;
						shouldCloseBuffer = true;	// In order to communicate worker threads to close the queue
					}					
			}else{
				this.timeToRequest = timeToRequest;
			}
		}
}
