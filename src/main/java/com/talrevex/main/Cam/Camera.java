/*
 * Holds the state of one server camera, read from an XML element, and drives three kinds of frame
 * delivery for it: a live stream, a buffered recorded stream, and single video frames fetched at a
 * timestamp. Streaming handlers call back into SetFrame, SetRecordedFrame or SetVideoFrame, which
 * keep frames only while shouldStream is set; the DrawInRect methods then scale mFrame or a
 * buffered picture into a parent rect on a Canvas. Live streaming starts when the first view item
 * registers while the camera is enabled, Active and free of com errors, and stops once the last
 * item is deleted. InitializeWithXML must run before the other methods, since it creates the item
 * list, the frame timestamp and the weak self-reference they use. A secondary live stream can be
 * posted with a one-second delay and takes over from the primary handler once its frames arrive.
 */
package com.talrevex.main.Cam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.talrevex.StreamingHandlers.LiveStreamingHandler;
import com.talrevex.StreamingHandlers.RecordedStreamingHandler;
import com.talrevex.StreamingHandlers.VideoFrameHandler;
import com.talrevex.main.Communication.EMAsyncSocketQueued;
import com.talrevex.main.AppContext;
import com.talrevex.main.AppDelegate;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.MainActivity;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.TalrevexBitmap;
import com.talrevex.main.Utility.NonBlockingQueue;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.SoftMemoryBitmap;
import com.talrevex.main.Utility.TimeStampUtility;
import com.talrevex.main.ViewCameraItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Camera {
	
	/**
	 * Attribute names read from the camera element by InitializeWithXML.
	 */
	static final String CAMERA_NAME = "CameraName";
	static final String CAMERA_ID = "CameraID";
	static final String STATE = "State";
	static final String ENABLED = "Enabled";
	static final String RECORDING = "Recording";
	static final String COM_ERROR = "ComError";
	
	/**
	 * Child element names: any PTZ child marks the camera as PTZ, and a PresetPositions element
	 * under it fills mPresets.
	 */
	static final String CAMERA_PTZ = "PTZ";
	static final String PRESET_POSITIONS = "PresetPositions";
	
	/**
	 * Attribute and operation names for the privilege elements walked by UpdateCameraPrivilege.
	 */
	static final String OPERATION = "Operation";
	static final String GRANTED = "Granted";
	static final String VIEW_LIVE = "ViewLive";
	static final String VIEW_RECORDING = "ViewRecording";
	
	/**
	 * Volatile so that a com error set on one thread is seen by UpdateStatus,
	 * RegisterViewCameraItem and StartSecondaryStream on others without locking.
	 */
	volatile boolean mComError;
	boolean mEnable;
	boolean mNotAuthorized;
	boolean mPTZCam;
	boolean mRecording;
	int mServerCameraID;
	String mServerCameraName;
	String mState;
	/**
	 * Primary live handler; SendStartStreaming replaces it, and SetFrame may swap in the secondary
	 * handler.
	 */
	LiveStreamingHandler mHandler;
	/**
	 * Created at the end of InitializeWithXML; RunSecond uses it to pass this camera to each new
	 * secondary handler.
	 */
	WeakReference<Camera>mWeakCamRef;
	VideoFrameHandler mVideoFrameHandler;
	Date mCurretFrameTimeStamp;
	/**
	 * Counts delivered frames; in recorded mode it is compared with the handler's frame request
	 * and reset to 0 when the two match.
	 */
	public int mFrameCount;
	/**
	 * Bitmap currently shown; SetFrame and the buffered DrawInRect recycle the old one when they
	 * replace it, so callers that keep a frame past the lock should use GetFrameForCopy.
	 */
	Bitmap mFrame;
	/**
	 * Size sent to the server for every stream request; it stays null until UpdateRect first runs,
	 * so each start path sets it before reading width() and height().
	 */
	Rect mDestinationRect;
	boolean mSupportedFormat;
	boolean mCorrectFormat=true;
	boolean isWaiting;
	Date mOldestData;
	DensityOptimizeMode mOptimizeMode;
	RecordedStreamingHandler mRecordedHandler;
	Bitmap mRecordedFrame;
	/**
	 * Created by InitiateRecordedBuffer; FillRecordedBuffer, RefillRecordedBuffer,
	 * SetRecordedFrame and the buffered DrawInRect all dereference it.
	 */
	public NonBlockingQueue mBufferQueue;
	CamLocalInfo mLocalInfo;
	/**
	 * While true, stopping the live or recorded stream keeps mFrame instead of clearing it.
	 */
	boolean isStreamingRecord;
	PTZPresets mPresets;
	/**
	 * View items showing this camera; UpdateStatus, RegisterViewCameraItem and
	 * DeleteViewCameraItem start or stop streaming according to its size.
	 */
	ArrayList<ViewCameraItem> mRegisteredCameraItems;
	RunSecond mRunSecond=new RunSecond();
	/**
	 * Gate checked by the frame setters: frames that arrive while it is false are ignored.
	 */
	boolean shouldStream;
	LiveStreamingHandler mSecondaryStreamHandler;
	/**
	 * Created on first use with new Handler(), which binds to the calling thread's Looper, so the
	 * first SetSecondaryStreamCallback must run on a thread that has one.
	 */
	Handler mSeondaryHandler;
	boolean mZoom;
	boolean mPan;
	boolean mTilt;
	
	Object _mutexObj;
	/**
	 * A weak reference does not keep the parent collection reachable; getOwningServer reads it on
	 * every call.
	 */
	WeakReference<Cameras> mParent;
	
	/**
	 * With OPTIMIZE_ON, UpdateRect divides the destination size by the display density; with
	 * OPTIMIZE_OFF it keeps the full pixel size.
	 */
	public enum DensityOptimizeMode
	{
		OPTIMIZE_OFF,
		OPTIMIZE_ON
	}
	
	/**
	 * STOP_SYNC waits on the socket or handler stop call; STOP_ASYNC calls the handler's
	 * StopStreamingAsync.
	 */
	public enum StopStreamMode {
		STOP_SYNC,
		STOP_ASYNC
	}
	
	/**
	 * Only the parent is stored here; InitializeWithXML has to follow before the camera is used.
	 */
	public Camera(Cameras parent)
	{
		mParent = new WeakReference<Cameras>(parent);
	}
	
	public void SetDensityOptimizationMode(DensityOptimizeMode aMode)
	{
		mOptimizeMode = aMode;
	}
	
	public DensityOptimizeMode GetDensityOptimizationMode()
	{
		return mOptimizeMode;
	}
	
	/**
	 * Falls back to the current time when no oldest timestamp has been set.
	 */
	public Date GetOldestDataTimeStamp()
	{
		Date result;
		if (mOldestData != null)
		{
			result = mOldestData;
		}
		else
		{
			result = TimeStampUtility.GetDateNowDate();
		}
		
		return result;
	}
	
	/**
	 * Observers receive the event under the key "OldestDate", with a map that holds the same date
	 * under that key.
	 */
	public void SetOldestDataTimeStamp(Date aTimeStamp)
	{
		mOldestData = aTimeStamp;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("OldestDate", mOldestData);
		// Notify Observers about this event.
		ObservationManager.getInstance().NotifyObserver("OldestDate", map);
	}	
	
	public Date getmCurretFrameTimeStamp() {
		synchronized (mCurretFrameTimeStamp) {
			return mCurretFrameTimeStamp;
		}
	}

	public void setmCurretFrameTimeStamp(Date mCurretFrameTimeStamp) {
		synchronized (mCurretFrameTimeStamp) {
			this.mCurretFrameTimeStamp = mCurretFrameTimeStamp;
		}
	}

	/**
	 * Local info overrides the server value: with no local info and server ID 7, this returns 7;
	 * with local info it returns its mOrderID.
	 */
	public int getmOrderID() {
		int result = mServerCameraID;
		
		if (mLocalInfo != null)
		{
			result = mLocalInfo.mOrderID;
		}
		
		return result;
	}

	public int getmLocalCameraID() {
		int result = mServerCameraID;
		
		if (mLocalInfo != null)
		{
			result = mLocalInfo.mLocalID;
		}
		
		return result;
	}
	
	public int getmServerCameraID() {
		return mServerCameraID;
	}

	/**
	 * The local name, when local info exists, replaces the name sent by the server.
	 */
	public String getmCameraName() {
		
		String result = mServerCameraName;
		
		if (mLocalInfo != null)
		{
			result = mLocalInfo.mLocalName;
		}
		
		return result;
	}

	public EServer getOwningServer()
	{
		return mParent.get().Parent();
	}
	
	public String getState() {
		return mState;
	}

	public void setState(String state) {
		this.mState = state;
	}

	public boolean ismRecording() {
		return mRecording;
	}

	public void setmRecording(boolean mRecording) {
		this.mRecording = mRecording;
	}

	public PTZPresets getmPresets() {
		return mPresets;
	}

	public void setmPresets(PTZPresets mPresets) {
		this.mPresets = mPresets;
	}
	
	public void setmNotAuthorized(boolean mNotAuthorized) {
		this.mNotAuthorized = mNotAuthorized;
	}

	public boolean isNotAuthorized() {
		return mNotAuthorized;
	}

	public boolean isComError() {
		return mComError;
	}

	public void setComError(boolean comError) {
		this.mComError = comError;
	}
	
	public boolean ismEnable() {
		return mEnable;
	}

	public void setmEnable(boolean mEnable) {
		this.mEnable = mEnable;
	}
	
	public boolean ismPTZCam() {
		return mPTZCam;
	}

	public void setmPTZCam(boolean pTZCam) {
		mPTZCam = pTZCam;
	}

	public Rect getDestinationRect() {
		return mDestinationRect;
	}

	public boolean isShouldStream() {
		return shouldStream;
	}

	public void setShouldStream(boolean mShouldStream) {
		this.shouldStream = mShouldStream;
	}

	public boolean isCorrectFormat() {
		return mCorrectFormat;
	}

	public void SetCorrectFormat(boolean correctFormat) {
		this.mCorrectFormat = correctFormat;
	}

	
	/**
	 * Posted by SetSecondaryStreamCallback: it stops any earlier secondary handler, creates a new
	 * one and asks the owning server to stream at the current destination size. SetFrame later
	 * promotes that handler to primary.
	 */
	private class RunSecond implements Runnable
	{
		@Override
		public void run() {
			
			if (mSecondaryStreamHandler != null)
			{
				mSecondaryStreamHandler.StopStreaming();
			}
			
			mSecondaryStreamHandler = new LiveStreamingHandler(mWeakCamRef.get());
			
			AppContext.getInstance();
			if (getOwningServer() != null)
			{
				getOwningServer().StartStreaming(mServerCameraID, 
						new CGSize(mDestinationRect.width(),mDestinationRect.height()),
						mSecondaryStreamHandler);
			}
		}
	}
	
	/**
	 * CameraID must parse as an int or NumberFormatException is thrown. Boolean.valueOf yields
	 * true only for "true" in any case, so a missing attribute reads as false. Text nodes between
	 * the child elements are passed over.
	 */
	public void InitializeWithXML(Element aElement)
	{
		mServerCameraID = Integer.valueOf(aElement.getAttribute(CAMERA_ID));
		mServerCameraName = aElement.getAttribute(CAMERA_NAME);
		mState = aElement.getAttribute(STATE);
		mEnable = Boolean.valueOf(aElement.getAttribute(ENABLED));
		mRecording = Boolean.valueOf(aElement.getAttribute(RECORDING));
		mComError = Boolean.valueOf((aElement.getAttribute(COM_ERROR)));
		
		// Only element children are inspected, and among them only PTZ elements; all others are
		// passed over.
		if (aElement.hasChildNodes())
		{
			NodeList children = aElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				if (!(children.item(i) instanceof Element))
					continue;
				Element child = (Element)children.item(i);
				if (child.getNodeName().equals(CAMERA_PTZ))
				{
					mPTZCam = true;
					NodeList ptzChildren = child.getChildNodes();
					for (int j = 0; j < ptzChildren.getLength(); j++)
					{
						if (!(ptzChildren.item(j) instanceof Element))
							continue;
						Element ptzChild = (Element)ptzChildren.item(j);
						// If several PresetPositions elements are present, each replaces the
						// presets built from the one before.
						if (ptzChild.getNodeName().equals(PRESET_POSITIONS))
						{
							mPresets = new PTZPresets();
							mPresets.InitializeWithXml(ptzChild);
						}
					}
				}
			}
		
		}
		// These are reset on every call, so initializing an existing camera again empties its
		// registered view items and turns density optimization back on.
		this.mRegisteredCameraItems = new ArrayList<ViewCameraItem>();
		mCurretFrameTimeStamp = new Date();
		mCorrectFormat= true;
		this.mOptimizeMode = DensityOptimizeMode.OPTIMIZE_ON;
		mWeakCamRef = new WeakReference< Camera>(this);
	}

	/* Live Stream Region */
	public void SetFrame(Bitmap aFrame, Date aDate, LiveStreamingHandler aHandler) {
		
		// The whole swap happens under the camera's monitor so that GetFrame, GetFrameForCopy and
		// DrawInRect never read a bitmap halfway through replacement.
		if (shouldStream)
		{
			synchronized(this)
			{
				if (mFrame != null)
				{
					// Recycling frees the old pixels, so any reference an earlier GetFrame handed
					// out becomes unusable from here on.
					mFrame.recycle();
				}
				
				this.mFrame = null;
				setmCurretFrameTimeStamp(aDate);
				this.mFrame = aFrame;
				
				// Handover takes two secondary frames: the first, while a primary handler exists,
				// stops the primary and clears mHandler; the next finds mHandler null, makes the
				// secondary the primary and clears mSecondaryStreamHandler.
				if (aHandler == mSecondaryStreamHandler)
				{
					if (mHandler == null)
					{
						mHandler = mSecondaryStreamHandler;
						mSecondaryStreamHandler = null;
					}
					else
					{
						mHandler.StopStreaming();
						mHandler = null;
					}
				}
			}
	
			++mFrameCount;
		}
		
	}
	
	/* Recorded Region */
	public void SetRecordedFrame(SoftMemoryBitmap aFrame, Date aDate) {
		// Each frame is queued with its timestamp. With a frame request of 30, the 30th frame
		// resets the count to 0; with a request of 1, the single frame also closes the queue.
		if (shouldStream)
		{
			++mFrameCount;
			this.mBufferQueue.Enqueue(aFrame, aDate);
			if (mFrameCount == mRecordedHandler.GetFrameRequest())
			{
				if (mFrameCount == 1)
				{
					this.mBufferQueue.CloseQueue();
				}
				mFrameCount = 0;
			}
		}
	}

	/* One image streaming Region */
	public void SetVideoFrame(Bitmap aFrame, Date aDate) {
		if (shouldStream)
		{
			synchronized (this) {
				
				this.mFrame = null;
				setmCurretFrameTimeStamp(aDate);
				this.mFrame = aFrame;
			}
		}		
	}
	
	/**
	 * Returns the shared bitmap itself, which the next SetFrame may recycle.
	 */
	public Bitmap GetFrame()
	{
		synchronized (this) {
			
			return mFrame;
		}
	}
	
	public Bitmap GetFrameForCopy() {

		synchronized (this) {
			
			// Null when there is no current frame. The copy survives the recycle done in SetFrame.
			return mFrame == null ? null : mFrame.copy(mFrame.getConfig(), mFrame.isMutable());
		}
	}

	public void UpdateCameraPrivilege(Element aElement)
	{
		// Privileges are expected as element children of the first child of aElement; text nodes
		// among them are passed over.
		NodeList privileges = aElement.getFirstChild().getChildNodes();
		for (int i = 0; i < privileges.getLength(); i++)
		{
			if (!(privileges.item(i) instanceof Element))
				continue;
			Element privilege = (Element) privileges.item(i);
			String operation = privilege.getAttribute(OPERATION);
		}
	}
	
	/**
	 * Streaming is allowed only with no com error, the camera enabled and the state exactly
	 * "Active". When it is not allowed, a running stream is stopped asynchronously; when it is
	 * allowed and idle, streaming starts. With no registered items nothing happens either way.
	 */
	public void UpdateStatus()
	{
		boolean startStream = false;
		
		if (!this.mComError && mEnable && mState.equals("Active")) 
		{
			startStream = true;
		}
		
		if (startStream == false)
		{
			if (this.mRegisteredCameraItems.size() > 0 && shouldStream)
			{
				StopLiveStreaming(StopStreamMode.STOP_ASYNC);
			}
		}
		else
		{
			if (this.mRegisteredCameraItems.size() >= 1 && !shouldStream)
			{
				this.StartLiveStreaming();
			}
		}
	}

	/**
	 * Worked example with optimization on and density 2: rect (10,20,410,320) has width 400 and
	 * height 300, which become 200 and 150, giving (10,20,210,170). Integer division drops any
	 * remainder. The field changes only when the result differs.
	 */
	public void UpdateRect(Rect aRect)
	{
		synchronized(this)
		{
			if (mOptimizeMode == DensityOptimizeMode.OPTIMIZE_ON)
			{
				Rect scaledRect = new Rect(aRect);
		
				int density = AppDelegate.GetDisplayDensity();
				int scaledWidth = scaledRect.width() / density;
				int scaledHeight = scaledRect.height() / density;
				
				scaledRect.right = scaledRect.left + scaledWidth;
				scaledRect.bottom = scaledRect.top + scaledHeight;
				
				if (!scaledRect.equals(mDestinationRect))
				{
					mDestinationRect = scaledRect;
				}
			}
			else
			{
				// With optimization off, the rect is used in full pixels.
				if (!aRect.equals(mDestinationRect))
				{
					mDestinationRect = aRect;
				}
			}
		}
		

	}

	/**
	 * Duplicate items are not added again. Only the item that makes the list size 1 sets the rect
	 * and may start streaming; an item scale of 2.0 or more switches optimization off so that full
	 * pixels are requested.
	 */
	public void RegisterViewCameraItem(ViewCameraItem aItem)
	{
		synchronized (this.mRegisteredCameraItems) {
			
			if (!this.mRegisteredCameraItems.contains(aItem))
			{
				this.mRegisteredCameraItems.add(aItem);
			}
			
			if (this.mRegisteredCameraItems.size() == 1)
			{
				if (aItem.GetFrame() != null)
				{
					if (aItem.Scale() >= 2.0f)
					{
						mOptimizeMode = DensityOptimizeMode.OPTIMIZE_OFF;
						UpdateRect(aItem.GetFrame());
					}
					
					UpdateRect(aItem.GetFrame());
				}
				
				if (!this.mComError && mEnable && mState.equals("Active")) 
				{
					this.StartLiveStreaming();
				}
			}
		}
	}
	
	/**
	 * Items are matched by their view item ID, and only the first match is removed. Streams stop
	 * once the list is empty.
	 */
	public void DeleteViewCameraItem(ViewCameraItem aItem)
	{
		synchronized (this.mRegisteredCameraItems) {
			
			int viewItemID = aItem.GetViewItem().getmID();
			
			for (ViewCameraItem item : this.mRegisteredCameraItems)
			{
				if (item.GetViewItem().getmID() == viewItemID)
				{
					this.mRegisteredCameraItems.remove(item);
					break;
				}
			}
		}
		
		if (this.mRegisteredCameraItems.size() == 0)
		{
			this.StopStreamings();
		}
	}
	
	/**
	 * Live and recorded streams stop asynchronously, and the secondary stream's pending post is
	 * cancelled before its handler is stopped.
	 */
	private void StopStreamings()
	{
		this.StopLiveStreaming(StopStreamMode.STOP_ASYNC);
		this.StopRecordedStreaming(StopStreamMode.STOP_ASYNC);
		this.StopSecondaryStream();
	}
	
	private void StartLiveStreaming()
	{
		synchronized(this)
		{
			SendStartStreaming();
		}
	}
	
	/**
	 * Resets the frame count, stops the old handler only when its socket is still connected, then
	 * creates a fresh handler and asks the owning server to stream at the destination size.
	 * Without an owning server the new handler is created but never started.
	 */
	private void SendStartStreaming()
	{
		mFrameCount=0;
		if (mHandler != null)
		{
			shouldStream = true;
			mNotAuthorized = false;
			EMAsyncSocketQueued socket = mHandler.GetSocket(); // a disconnect on its thread may clear it
			if (socket != null && socket.isSocketConnect())
			{
				mHandler.StopStreaming();
			}
		}
		shouldStream = true;
		mNotAuthorized = false;
		mHandler = new LiveStreamingHandler(this);
		AppContext.getInstance();
		if (getOwningServer() != null)
		{
			getOwningServer().StartStreaming(mServerCameraID, 
					new CGSize(mDestinationRect.width(),mDestinationRect.height()),
					mHandler);
		}
	}
	
	public void StopLiveStreaming()
	{
		this.StopLiveStreaming(StopStreamMode.STOP_SYNC);
	}

	/**
	 * shouldStream is cleared first so that frame setters ignore frames which arrive while the
	 * stop is in progress. STOP_SYNC goes through the socket's CleanQueueAndJoint; STOP_ASYNC goes
	 * through the handler.
	 */
	private void StopLiveStreaming(StopStreamMode aMode)
	{
		shouldStream = false;
		EMAsyncSocketQueued socket = mHandler != null ? mHandler.GetSocket() : null;
		if (socket != null)
		{
			switch (aMode) {
			case STOP_SYNC:
				socket.CleanQueueAndJoint();
				break;
			case STOP_ASYNC:
				mHandler.StopStreamingAsync();
				break;
	
			default:
				break;
			}
		}
		
		synchronized (this) {
			
			if (!isStreamingRecord)
			{
				mFrame = null;
			}
		}

	}
	
	public void StartSecondaryStream()
	{
		/**
		 * If this camera has com-error or not-authorized, 
		 * then there is no way to play this camera.
		 */
		if ((!this.mComError) && 
			(!this.isNotAuthorized()))
		{
			SetSecondaryStreamCallback();
		}
	}
	
	public void StopSecondaryStream()
	{
		CancelSecondaryStreamCallback();
		
		if (mSecondaryStreamHandler != null)
		{
			mSecondaryStreamHandler.StopStreaming();
		}
	}
	
	/**
	 * RunSecond runs 1000 ms after the post; posting again before it has run queues a second run,
	 * and each run stops the secondary handler made before it.
	 */
	private void SetSecondaryStreamCallback()
	{
		if (mSeondaryHandler == null)
		{
			mSeondaryHandler = new Handler();
		}
		
		mSeondaryHandler.postDelayed(mRunSecond, 1000);
	}
	
	/**
	 * removeCallbacks drops every pending post of mRunSecond on this handler.
	 */
	private void CancelSecondaryStreamCallback()
	{
		if (mSeondaryHandler != null)
		{
			mSeondaryHandler.removeCallbacks(mRunSecond);
		}
	}
	
	/**
	 * The handler is stopped and the thread sleeps 25 ms before the reference is cleared; an
	 * interrupt is only printed, and the reference is still cleared.
	 */
	public void CloseVideoFrameStreaming()
	{
		MainActivity.GetWeakRef().appendLog("Camera.CloseVideoFrameStreaming", "Camera: " + this.getmCameraName());
		if (mVideoFrameHandler != null)
		{
			mVideoFrameHandler.StopStreaming();
			
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mVideoFrameHandler = null;
		}
	}
	
	/**
	 * A connected socket is reused to ask for a frame at the timestamp with the current
	 * destination size. Otherwise a new handler is built, optimization is forced on, the rect is
	 * recomputed from the screen rect, isStreamingRecord is set, and the request to the server
	 * runs on a new thread.
	 */
	public void GetVideoFrame(final Date aTimeStamp,final Rect aScreenRect,
			VideoFrameHandler.VideoFrameDelegate aDelegate)
	{
		
		shouldStream = true;
		if (mVideoFrameHandler != null && mVideoFrameHandler.GetVideoFrameSocket() != null 
				&& mVideoFrameHandler.GetVideoFrameSocket().isSocketConnect())
		{	
			mVideoFrameHandler.SetDestinationSize(new CGSize(mDestinationRect.width(),
					mDestinationRect.height()));
			
			mVideoFrameHandler.GetNewVideoFrame(mVideoFrameHandler.GetVideoFrameSocket(), 1000, aTimeStamp);
		}
		else
		{
			mVideoFrameHandler = new VideoFrameHandler(aDelegate);
			mVideoFrameHandler.SetmCameraParent(this);
			if (mOptimizeMode == DensityOptimizeMode.OPTIMIZE_OFF)
			{
				mOptimizeMode = DensityOptimizeMode.OPTIMIZE_ON;
			}
			
			this.UpdateRect(aScreenRect);
			
			isStreamingRecord = true;
			
			mVideoFrameHandler.SetDestinationSize(new CGSize(mDestinationRect.width(),
					mDestinationRect.height()));
	
			mFrameCount = 0;
			Thread gvfThread = new Thread(new Runnable()
			{
				public void run()
				{
					AppContext.getInstance();
					CGSize aSize = new CGSize(mDestinationRect.width(),mDestinationRect.height());
					getOwningServer().GetVideoFrame(mServerCameraID, mVideoFrameHandler, aTimeStamp, 1000, aSize);
				}
			});
	
			gvfThread.start();
		}
	}
	
	/**
	 * The queue is created only once; a delegate passed in later calls is ignored.
	 */
	public void InitiateRecordedBuffer(NonBlockingQueue.QueueDelegate aDelegate)
	{
		if (mBufferQueue == null)
		{
			mBufferQueue = new NonBlockingQueue(aDelegate);
		}
	}

	public void StopRecordedBuffer()
	{
		StopRecordedStreaming(StopStreamMode.STOP_ASYNC);
	}
	
	public void StopRecordedBufferNow()
	{
		StopRecordedStreaming(StopStreamMode.STOP_SYNC);
	}
	
	
	private void EmptyRecordedBuffer()
	{
		if (mBufferQueue != null)
		{
			mBufferQueue.CleanQueue();
		}
	}
	
	/**
	 * After this, isStreamingRecord is false, so the next stop of a live or recorded stream clears
	 * mFrame again.
	 */
	public void DestroyRecordedBuffer()
	{
		EmptyRecordedBuffer();
		if (mBufferQueue != null)
		{
			mBufferQueue.delegate = null;
			mBufferQueue= null;
		}
		
		if (mVideoFrameHandler != null)
		{
			mVideoFrameHandler.StopStreaming();
			mVideoFrameHandler = null;
		}
		
		isStreamingRecord = false;
	}
	
	/**
	 * endTagReached is a static field of RecordedStreamingHandler, so its value is shared by every
	 * handler; with no recorded handler this returns false.
	 */
	public boolean isEndTagReached()
	{
		if (mRecordedHandler != null)
		{
			return RecordedStreamingHandler.endTagReached;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Any earlier handler is stopped, and the new one requests the full queue capacity: with a
	 * maximum of 50, it asks for 50 frames. The server request runs on a new thread.
	 */
	public void FillRecordedBuffer(final Date aFromTime,final Rect aScreen)
	{
		if (mRecordedHandler != null)
		{
			mRecordedHandler.StopStreaming();
		}

		mRecordedHandler = new RecordedStreamingHandler(this);
		mRecordedHandler.SetFrameRequest(mBufferQueue.GetMaxQueueSize());
		
		if (mOptimizeMode == DensityOptimizeMode.OPTIMIZE_OFF)
		{
			mOptimizeMode = DensityOptimizeMode.OPTIMIZE_ON;
		}
		
		this.UpdateRect(aScreen);
		
		isStreamingRecord = true;
		shouldStream = true;
		mFrameCount = 0;
		Thread rfbThread = new Thread(new Runnable()
		{
			public void run()
			{
				CGSize aSize = new CGSize(mDestinationRect.width(),mDestinationRect.height());
				getOwningServer().StartRecordedVideo(mServerCameraID, aSize, mRecordedHandler, aFromTime, 
						mBufferQueue.GetMaxQueueSize());
			}
		});

		rfbThread.start();
	}
	
	/**
	 * A connected socket is reused to stream from the given time. Otherwise only the free slots
	 * are requested: with a maximum of 50 and 20 queued, the request is 30. Unlike
	 * FillRecordedBuffer, this path leaves the optimization mode unchanged.
	 */
	public void RefillRecordedBuffer(final Date aFromTime,final Rect aRect,final int aCount)
	{
		if (this.mRecordedHandler != null && mRecordedHandler.GetSocket() != null 
				&& mRecordedHandler.GetSocket().isSocketConnect())
		{
			
			mFrameCount = 0;
			mRecordedHandler.StreamRecordedPicOnSocket(mRecordedHandler.GetSocket(), aFromTime);
		}
		else
		{
			mRecordedHandler = new RecordedStreamingHandler(this);
			mRecordedHandler.SetFrameRequest(mBufferQueue.GetMaxQueueSize() - mBufferQueue.GetQueueSize());
			
			this.UpdateRect(aRect);
			
			isStreamingRecord = true;
			shouldStream = true;
	
			mFrameCount = 0;
			
			Thread refillThread = new Thread(new Runnable()
			{
				public void run()
				{
					AppContext.getInstance();
					CGSize aSize = new CGSize(mDestinationRect.width(),mDestinationRect.height());
					getOwningServer().StartRecordedVideo(mServerCameraID, aSize, mRecordedHandler, aFromTime, mRecordedHandler.GetFrameRequest());
				}
			});
	
			refillThread.start();
		}
	}
	
	/**
	 * Frames are kept when isStreamingRecord is set, as in StopLiveStreaming.
	 */
	private void StopRecordedStreaming(StopStreamMode aMode)
	{
		shouldStream = false;
		if (mRecordedHandler != null && mRecordedHandler.GetSocket() != null)
		{
			switch (aMode) {
			case STOP_SYNC:
				this.mRecordedHandler.StopStreaming();
				break;
			case STOP_ASYNC:
				mRecordedHandler.StopStreamingAsync();
				break;
	
			default:
				break;
			}
			
		}
		
		synchronized (this) {
			
			if (!isStreamingRecord)
			{
				mFrame = null;
			}
		}
	
	}
	
	/**
	 * Draw static cam to another bitmap.
	 * @param aParentRect
	 * @param aCanvas
	 * @param aScale
	 * @param aOffset
	 */
	public Rect DrawInRect(Rect aParentRect,Canvas aCanvas,float aScale, Point aOffset)
	{
		// Worked example: a 160x120 frame in a 320x320 parent at (0,0) with scale 1 gives a fit
		// factor of 2 and a drawn size of 320x240. The width is not smaller than the parent, so x
		// stays at 0; the height is, so y becomes (320-240)/2 = 40, giving (0,40,320,280).
		// Centering replaces the offset on any axis where the drawn size is smaller than the
		// parent. With no frame, an empty rect is returned.
		Rect beHiglightedRect = new Rect();
		
		synchronized (this) {
			
			if (mFrame != null )
			{
	
				CGSize imageSize = new CGSize(mFrame.getWidth(),mFrame.getHeight());
				CGSize destinationSize = new CGSize(aParentRect.width(),aParentRect.height());
				double fitFactor = Math.min((destinationSize.GetWidth()/imageSize.GetWidth()), 
						(destinationSize.GetHeight()/imageSize.GetHeight()));
				double scaleFactor =fitFactor * aScale;
				int drawnWidth = (int)(imageSize.GetWidth() * scaleFactor);
				int drawnHeight = (int)(imageSize.GetHeight() * scaleFactor);
				
				beHiglightedRect = new Rect(aParentRect.left,aParentRect.top,
						aParentRect.left + drawnWidth,aParentRect.top + drawnHeight);
				if ((aOffset.x != 0)|| (aOffset.y != 0))
				{
					beHiglightedRect.offset(aOffset.x, aOffset.y);
				}
				
				////////////////////////////////////////////////////////////////////////////
				int x = beHiglightedRect.left;
				int y = beHiglightedRect.top;
				
				if (beHiglightedRect.width() < aParentRect.width())
				{
					x = aParentRect.left + (aParentRect.width() - beHiglightedRect.width()) / 2;
				}
				if (beHiglightedRect.height() < aParentRect.height())
				{
					y = aParentRect.top + (aParentRect.height() - beHiglightedRect.height()) / 2;
				}
				
				int width = beHiglightedRect.width();
				int height =beHiglightedRect.height(); 
				
				beHiglightedRect.left = x;
				beHiglightedRect.right = beHiglightedRect.left + width;
				
				beHiglightedRect.top = y;
				beHiglightedRect.bottom = beHiglightedRect.top + height;
				
				//drawing.
				Rect sourceRect = new Rect(0,0,mFrame.getWidth(),mFrame.getHeight());
				aCanvas.drawBitmap(mFrame,sourceRect,beHiglightedRect,null);
				
			}
		}
		
		return beHiglightedRect;
	}
	
	/**
	 * Draws the buffered picture whose timestamp matches aDate, centered in the parent, and makes
	 * it the current frame. rectToSet receives the drawn rect; if nothing is drawn and it is
	 * empty, it receives the parent rect instead. Returns the picture's timestamp, or null when no
	 * picture is drawn.
	 */
	public Date DrawInRect(Rect aParentRect,Canvas aCanvas,float aScale, Point aOffset, Date aDate, Rect rectToSet)
	{
		int x = 0;
		int y = 0;
		Rect beHiglightedRect = new Rect();
		beHiglightedRect.setEmpty();
		TalrevexBitmap bitmap = this.mBufferQueue.GetPictureWithTimeStamp(aDate);
	
		if (bitmap != null)
		{
			// use Matrix to draw bitmap.
			Bitmap aBitmap = bitmap.GetBitmap();
			if (aBitmap != null)
			{
				CGSize imageSize = new CGSize(aBitmap.getWidth(),aBitmap.getHeight());
				CGSize destinationSize = new CGSize(aParentRect.right-aParentRect.left,
						aParentRect.bottom-aParentRect.top);
				double fitFactor = Math.min((destinationSize.GetWidth()/imageSize.GetWidth()), 
						(destinationSize.GetHeight()/imageSize.GetHeight()));
				double scaleFactor =fitFactor * aScale;
				int drawnWidth = (int)(imageSize.GetWidth() * scaleFactor);
				int drawnHeight = (int)(imageSize.GetHeight() * scaleFactor);
				
				// When scale makes the picture larger than the parent, these values go negative: a
				// 640-wide picture in a 320-wide parent gives x = -160, which spills equally over
				// both sides.
				x = (aParentRect.width() - drawnWidth) / 2;
				y = (aParentRect.height() - drawnHeight) / 2;
				
				x += aParentRect.left;
				y += aParentRect.top;
				
				beHiglightedRect = new Rect(x,y,x + drawnWidth,y + drawnHeight);
				Matrix matrix = new Matrix();
				matrix.postScale((float)scaleFactor, (float)scaleFactor);
				// The offset moves only the drawing position; the rect later copied into rectToSet
				// stays centered without it.
				if ((aOffset.x != 0)|| (aOffset.y != 0))
				{
					x += aOffset.x;
					y += aOffset.y;
				}
				
				// The parent is filled with a dark grey background only when the caller's rect
				// differs from both the new drawn rect and the destination rect.
				if (!rectToSet.equals(beHiglightedRect))
				{
					if (!rectToSet.equals(this.mDestinationRect))
					{
						Paint aPaint = new Paint();
				    	aPaint.setColor(Color.parseColor("#363636"));
				    	
						aCanvas.drawRect(aParentRect, aPaint);
					}				
				}
				
				matrix.postTranslate(x, y);
				aCanvas.drawBitmap(aBitmap, matrix, null);
				
				////////////////////////////////////////////////////////////////////////////////
				
				if (mFrame != null)
				{
					// The previous frame is recycled, and the buffered picture's bitmap becomes
					// the current frame, stamped with that picture's timestamp.
					mFrame.recycle();
				}
				mFrame = null;
				this.mFrame = aBitmap;
	
				mCurretFrameTimeStamp = bitmap.GetTimeStamp();
			}
			else
			{
				bitmap = null;
			}
		}
		
		if (bitmap != null)
		{
			rectToSet.left = beHiglightedRect.left;
			rectToSet.top = beHiglightedRect.top;
			rectToSet.right = beHiglightedRect.right;
			rectToSet.bottom = beHiglightedRect.bottom;
		}
		else if (rectToSet.isEmpty())
		{
			rectToSet.left = aParentRect.left;
			rectToSet.top = aParentRect.top;
			rectToSet.right = aParentRect.right;
			rectToSet.bottom = aParentRect.bottom;
		}
		
		return (bitmap != null) ? bitmap.GetTimeStamp() : null;
	}

}
