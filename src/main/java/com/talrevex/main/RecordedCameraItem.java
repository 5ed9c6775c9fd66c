/*
 * Draws one camera tile of the recorded-playback panel and reacts to that camera's frame buffer
 * and single-frame fetches. RegisterThisItem builds a closed buffer queue and asks the parent for
 * an initial redraw. StartRecordedStreaming then opens and fills the queue from the parent's
 * player time. On each tick, Draw takes the head of the queue, keeps the parent's time in step
 * with the frame times, and paints overlays and state labels. DrawPulse handles one-off redraws:
 * the initial frame, a single fetched frame, or one step. Queue and fetch callbacks set the
 * no-data and waiting flags that both draw methods read under _mutexObj.
 */
package com.talrevex.main;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.talrevex.StreamingHandlers.VideoFrameHandler;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.RootViews.ViewItem;
import com.talrevex.main.Utility.NonBlockingQueue;
import com.talrevex.main.Utility.TimeStampUtility;

import java.util.Date;

public class RecordedCameraItem extends ViewCameraItem implements NonBlockingQueue.QueueDelegate, VideoFrameHandler.VideoFrameDelegate {

    LivePanelRecorded mParent;
    /**
     * Player time passed to the last Draw; it is the time given to DrawInRect, and
     * RegisterThisItem seeds it with the current time when it is null.
     */
    Date mLastTimestamp;
    /**
     * Time of the last picture drawn, as returned by DrawInRect; null means no picture, which
     * suppresses the timestamp overlay.
     */
    Date mPictureTimeStamp;
    boolean isWaitingForBuffer;
    /**
     * Wall-clock millis at which drawing first found the queue open but empty; 0 means no wait is
     * in progress.
     */
    long mTimeElapsedWaitingForBuffer;
    boolean isNoData;
    String NoDataString;
    /**
     * Set by StartRecordedStreaming so that the next drawn frame resyncs the parent's time to that
     * frame, whatever the gap.
     */
    boolean isShowingFirstFrame;
    /**
     * Last overlay setting seen by Draw, kept to detect when the overlay is switched.
     */
    boolean isLastOverlayStatus;

    /**
     * Measured in place of the real text so the timestamp box keeps one size whatever digits are
     * shown.
     */
    private final String TIME_STAMP_REF = "8888-88-88 88:88:88.888";

    public RecordedCameraItem(Rect iRect, ViewItem iItem, LivePanelRecorded iParent) {
        super(iRect, iItem);
        mParent = iParent;
        isShowingFirstFrame = false;
        mLastTimestamp = null;
        mTimeElapsedWaitingForBuffer = 0;
        NoDataString = AppDelegate.getAppContext().getString(R.string.NoData);
    }

    /**
     * Paints this tile for player time iTimeStamp and returns whether the caller should show the
     * canvas.
     */
    public boolean Draw(Canvas iCanvas, Date iTimeStamp, boolean iRefresh)
    {
        mLastTimestamp = iTimeStamp;

        synchronized (this._mutexObj) {
            shouldBeDraw = false;

            if (isBackGroundCleanNeed) CleanBackground(iCanvas);
            if(this.GetCamera() != null)
            {
                // An empty queue means nothing can be drawn this tick; the else branch also takes
                // a null queue.
                if(GetCamera().mBufferQueue != null && GetCamera().mBufferQueue.GetQueueSize() == 0)
                {
                    // Open and empty means frames are still arriving. Closed and empty means
                    // WaitTookToLong if the camera has not reached its end tag, or
                    // QueueIsExhausted if it has.
                    if(GetCamera().mBufferQueue.IsQueueOpen()) {

                        // The body runs once. It pins the parent at iTimeStamp and starts the wait
                        // clock on the first empty draw. If the wait began at 1000 ms, a draw at
                        // 6200 ms sees 5200 > 5000 and reports WaitTookToLong. The loop only
                        // repeats if the queue closes meanwhile with fewer than 10 frames.
                        do {

                            if ((System.currentTimeMillis() - mTimeElapsedWaitingForBuffer) > 5000 && (mTimeElapsedWaitingForBuffer != 0))
                            {
                                mParent.WaitTookToLong();
                                break;
                            }

                            shouldBeDraw = true;

                            mParent.SetTimeStamp(iTimeStamp);
                            mParent.SetAddTimeMode(LivePanelRecorded.AddTimeMode.NONE);

                            if (mTimeElapsedWaitingForBuffer == 0) mTimeElapsedWaitingForBuffer = System.currentTimeMillis();
                        }while(GetCamera().mBufferQueue != null && GetCamera().mBufferQueue.GetQueueSize() < 10 && !GetCamera().mBufferQueue.IsQueueOpen());
                    }
                    else if(!GetCamera().isEndTagReached())mParent.WaitTookToLong();
                    else QueueIsExhausted();
                }
                else
                {
                    // Any draw that does not hit an open empty queue restarts the 5-second wait
                    // limit.
                    mTimeElapsedWaitingForBuffer = 0;

                    if(GetCamera().mBufferQueue != null) {

                        if (GetCamera().mBufferQueue.GetQueueSize() >= 1) {

                            if (this.isWaitingForBuffer) this.isWaitingForBuffer = false;

                            Date oLastObtainedFrameDate = GetCamera().mBufferQueue.GetHeadTimeStamp();

                            // Gap between the head frame and the player time; Math.abs makes its
                            // sign irrelevant below.
                            long oDiffrence = TimeStampUtility.GetTimeDifferent(oLastObtainedFrameDate, iTimeStamp);

                            // A gap above 1001 ms jumps the player instead of drawing. For
                            // example, with the player at 12:00:00.000 and the head at
                            // 12:00:03.500, the gap is 3500 ms, so the parent time becomes
                            // 12:00:03.500 after the sleep. The first frame after a start skips
                            // this test and is drawn at once.
                            if((Math.abs(oDiffrence) > 1001) && !isShowingFirstFrame){

                                if(Math.abs(oDiffrence) > 1001) {
                                    try {
                                        // This sleep runs while _mutexObj is held, so DrawPulse
                                        // and SetCameraObj wait for it too.
                                        Thread.sleep(1000);
                                        mLastTimestamp = oLastObtainedFrameDate;
                                        mParent.SetTimeStamp(oLastObtainedFrameDate);
                                        mParent.SetAddTimeMode(LivePanelRecorded.AddTimeMode.NONE);

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // An empty rect makes DrawTimeStamp measure and place the box
                                // again.
                                this.mTimeFrame = new Rect(0,0,0,0);

                            } else {

                                this.mFrameCounter = GetCamera().mFrameCount;

                                synchronized (_mutexObjDigi) {
                                    // First frame after a start: the parent time follows the frame
                                    // and the fps counter is reset.
                                    if (this.isShowingFirstFrame) {
                                        mParent.SetTimeStamp(oLastObtainedFrameDate);
                                        mLastTimestamp = oLastObtainedFrameDate;
                                        this.isShowingFirstFrame = false;
                                        this.mFramePerSecond = 0;
                                    }

                                    // A non-null result means a picture was drawn, which clears
                                    // the no-data state.
                                    mPictureTimeStamp = GetCamera().DrawInRect(this.mFrame, iCanvas, this.mScale, this.mOffset, mLastTimestamp, this.mPictureFrame);

                                    if (mPictureTimeStamp != null) {
                                        isNoData = false;
                                    }
                                    forcePictureRedraw = false;
                                }

                                // When the overlay is switched, a name strip lying outside the
                                // picture is painted over with the background grey. Rect.intersect
                                // shrinks mCamNameFrame to the overlap whenever it returns true.
                                if (isLastOverlayStatus != mParent.GetOverlayVariable()) {

                                    isLastOverlayStatus = mParent.GetOverlayVariable();

                                    if (!this.mCamNameFrame.intersect(this.mPictureFrame)) {
                                        Paint oPaint = new Paint();
                                        oPaint.setColor(Color.parseColor("#363636"));
                                        iCanvas.drawRect(mCamNameFrame, oPaint);
                                    }
                                }

                                if (mParent.GetOverlayVariable() && (mPictureTimeStamp != null || isNoData))
                                    DrawCamNameLabel(GetCamera().getmCameraName(), iCanvas);

                                if (mParent.GetOverlayVariable() && mPictureTimeStamp != null)
                                    DrawTimeStamp(iCanvas, TimeStampUtility.GetDateFormatted(mPictureTimeStamp), this.mPictureFrame);

                                this.shouldBeDraw = true;
                                isSelfDirty = true;
                            }
                        }
                        else
                        {
                            if ((GetCamera().mBufferQueue.GetQueueSize() == 0) && !GetCamera().mBufferQueue.IsQueueOpen()) QueueIsExhausted();
                        }
                    }
                }

                // Keeps the canvas refreshing while waiting for the buffer, or while the queue is
                // empty and no picture has been drawn yet.
                if(isWaitingForBuffer || ((GetCamera().mBufferQueue != null) && (GetCamera().mBufferQueue.GetQueueSize() == 0) && mPictureTimeStamp == null ))
                {
                    shouldBeDraw = true;
                }

                // State labels are painted in this order over the picture. NotAuthorized clears
                // the background first, so it hides the labels painted before it.
                if(isNoData)
                {
                    isWaitingForBuffer = false;
                    CleanBackground(iCanvas);
                    DrawCamStateLabel(NoDataString, iCanvas);

                    DrawCamNameLabel(GetCamera().getmCameraName(), iCanvas);
                    this.shouldBeDraw = true;
                }

                if(!GetCamera().isCorrectFormat())
                {
                    DrawCamStateLabel(FormatNotSupported,iCanvas);
                    this.shouldBeDraw = true;
                }

                if(GetCamera().isNotAuthorized())
                {
                    CleanBackground(iCanvas);
                    DrawCamStateLabel(NotAuthorized,iCanvas);
                    this.shouldBeDraw = true;
                }

                if(this.isConnectionLost)
                {
                    DrawCamStateLabel(ServerConnectionLost, iCanvas);
                    this.shouldBeDraw = true;
                }

                // The border is drawn last so it stays on top of the labels.
                DrawSelectionFrame(iCanvas);
            }
            else if(this.isSelfDirty)
            {
                DrawSelectionFrame(iCanvas);
                this.shouldBeDraw = true;
                this.isSelfDirty = false;
            }
        }

        // Undoes the frame times stored while drawing, so the next tick starts from the player
        // time.
        mLastTimestamp = iTimeStamp;

        return this.shouldBeDraw;
    }

    /**
     * One-off redraw outside the playback tick. INITIAL_STATE always reports true.
     */
    public boolean DrawPulse(Canvas iCanvas, LivePanelRecorded.PulseDrawType iType)
    {
        // These two kinds repaint the whole tile, so the background is cleared and the timestamp
        // box is measured again.
        if(iType == LivePanelRecorded.PulseDrawType.INITIAL_STATE || iType == LivePanelRecorded.PulseDrawType.VIDEO_FRAME)
        {
            isBackGroundCleanNeed = true;
            this.mTimeFrame = new Rect(0,0,0,0);
        }

        synchronized (this._mutexObj) {
            shouldBeDraw = false;

            if (isBackGroundCleanNeed || iType == LivePanelRecorded.PulseDrawType.INITIAL_STATE)
                CleanBackground(iCanvas);

            if(this.GetCamera() != null)
                if(iCanvas != null)
                {
                    switch (iType)
                    {
                        case INITIAL_STATE:
                            if(GetCamera().mBufferQueue != null)
                            {
                                // Frames already queued mean a previous no-data state is over. The
                                // picture is drawn at scale 1 with no offset.
                                if(isNoData && GetCamera().mBufferQueue.GetQueueSize() != 0) isNoData = false;
                                if(!isNoData) mPictureFrame = GetCamera().DrawInRect(this.mFrame, iCanvas, 1, new Point(0,0));
                            }
                            break;
                        case VIDEO_FRAME:
                            // Draws the single frame fetched by GetFrameAssociateWithTimeStamp,
                            // stamped with that frame's own time.
                            if(GetCamera().GetFrame() != null) {
                                this.mFrameCounter = GetCamera().mFrameCount;
                                mPictureTimeStamp = GetCamera().getmCurretFrameTimeStamp();

                                mPictureFrame = GetCamera().DrawInRect(this.mFrame, iCanvas, this.mScale, this.mOffset);
                                this.forcePictureRedraw = false;
                            }
                            break;
                        // Steps one frame: draws the head of the queue and moves the parent's time
                        // to it. This case needs a non-null mBufferQueue.
                        case NEXT_FRAME:
                        {
                            isWaitingForBuffer = false;
                            isNoData = false;
                            this.mFrameCounter = GetCamera().mFrameCount;

                            Date oLastObtainedFrameDate = GetCamera().mBufferQueue.GetHeadTimeStamp();

                            CleanBackground(iCanvas);

                            mPictureTimeStamp = GetCamera().DrawInRect(this.mFrame, iCanvas, this.mScale, this.mOffset, oLastObtainedFrameDate, this.mPictureFrame);

                            this.forcePictureRedraw = true;
                            mParent.SetTimeStamp(oLastObtainedFrameDate);

                            break;
                        }
                    }

                    if (mParent.GetOverlayVariable()) DrawCamNameLabel(GetCamera().getmCameraName(), iCanvas);
                    if ( (mParent.GetOverlayVariable()) && (mPictureTimeStamp != null) && !isNoData){
                        DrawTimeStamp(iCanvas, TimeStampUtility.GetDateFormatted(mPictureTimeStamp), this.mPictureFrame);
                    }

                    this.shouldBeDraw = true;
                    isSelfDirty = true;

                    if (isNoData) {
                        isWaitingForBuffer = false;
                        CleanBackground(iCanvas);
                        DrawCamStateLabel(NoDataString, iCanvas);

                        if (mParent.GetOverlayVariable()) DrawCamNameLabel(GetCamera().getmCameraName(), iCanvas);

                        this.shouldBeDraw = true;
                    }

                    if (this.isConnectionLost) {
                        DrawCamStateLabel(ServerConnectionLost, iCanvas);
                        this.shouldBeDraw = true;
                    }

                    // For INITIAL_STATE the format and authorization labels are skipped, and its
                    // border is drawn in the block below.
                    if(iType != LivePanelRecorded.PulseDrawType.INITIAL_STATE)
                    {
                        if (!GetCamera().isCorrectFormat()) {
                            DrawCamStateLabel(FormatNotSupported, iCanvas);
                            this.shouldBeDraw = true;
                        }

                        if (GetCamera().isNotAuthorized()) {
                            CleanBackground(iCanvas);
                            DrawCamStateLabel(NotAuthorized, iCanvas);
                            this.shouldBeDraw = true;
                        }

                        DrawSelectionFrame(iCanvas);
                    }
                }

            // Also reached with a null canvas or no camera, in which case only the flags change.
            if( (this.isSelfDirty && this.GetCamera() == null) || iType == LivePanelRecorded.PulseDrawType.INITIAL_STATE)
            {
                if(iCanvas != null) DrawSelectionFrame(iCanvas);
                this.shouldBeDraw = true;
                this.isSelfDirty = false;
            }
        }

        return iType == LivePanelRecorded.PulseDrawType.INITIAL_STATE ? true : this.shouldBeDraw;
    }

    /**
     * Draws iTitle in white on a translucent grey box near the top of iRect. The text goes through
     * AdjustUTCToLocal and is formatted again, so it shows the converted time.
     */
    public void DrawTimeStamp(Canvas iCanvas, String iTitle, Rect iRect)
    {
        Paint oPaint = GetStdPaint();

        oPaint.setColor(Color.argb(200, 92, 92, 92));

        String oDate = TimeStampUtility.GetDateFormatted(TimeStampUtility.AdjustUTCToLocal(iTitle));

        Paint.FontMetrics fm = new Paint.FontMetrics();

        oPaint.setTextAlign(Paint.Align.CENTER);
        oPaint.getFontMetrics(fm);
        oPaint.setAntiAlias(true);

        // The box is placed again only when it is empty or lies outside iRect. When they overlap,
        // intersect clips mTimeFrame to iRect.
        if(!mTimeFrame.intersect(iRect) || mTimeFrame.isEmpty()) {

            oPaint.getTextBounds(TIME_STAMP_REF, 0, TIME_STAMP_REF.length(), this.mTimeFrame);

            // Adds 4 dp of padding to the right and bottom of the measured text. Centring then
            // uses the padded width: with iRect 400 wide and the box 200 wide, xOffset is 100.
            this.mTimeFrame.set(mTimeFrame.left, mTimeFrame.top, mTimeFrame.right + (mDp * 4), mTimeFrame.bottom + (mDp * 4));

            int xOffset = (iRect.width() / 2) - (mTimeFrame.width() / 2);

            int yOffset = iRect.top + (mDp * 2);

            this.mTimeFrame.offsetTo(iRect.left + xOffset, yOffset);
        }

        iCanvas.drawRect(mTimeFrame, oPaint);

        oPaint.setColor(Color.WHITE);
        // ascent is negative, so shifting by -(ascent+descent)/2 centres the glyphs vertically.
        // For example, ascent -30 and descent 8 give +11 from the box centre.
        iCanvas.drawText(oDate, mTimeFrame.centerX(), mTimeFrame.centerY() + (-(fm.ascent+fm.descent)/2), oPaint);

        oPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void CloseVideoFrameBuffer()
    {
        if(GetCamera() != null) GetCamera().CloseVideoFrameStreaming();
    }

    /**
     * Passes itself as the delegate, so the answer comes back through VideoFrameFetched or
     * NoDataForSelectedTimeStamp below.
     */
    public void GetFrameAssociateWithTimeStamp(Date iTimeStamp)
    {
        if(isNoData) isNoData = false;
        if(GetCamera() != null)  GetCamera().GetVideoFrame(iTimeStamp, this.mFrame, this);
    }

    /**
     * Needs a camera to be set. The next drawn frame will resync the parent's time.
     */
    public void StartRecordedStreaming(boolean iRestart)
    {
        this.isShowingFirstFrame = true;

        if(iRestart) this.StopRecordedStreaming();

        // A new queue starts closed with notification on, so the open branch below fills it. That
        // notification flag is what lets NoDataNotify trigger a redraw.
        if(GetCamera().mBufferQueue == null) {
            GetCamera().InitiateRecordedBuffer(this);
            GetCamera().mBufferQueue.CloseQueue();
            GetCamera().mBufferQueue.SetNeedNotifycation(true);
        }

        // A closed queue is reset and filled from scratch at the parent's time; an open one is
        // only topped up.
        if(!GetCamera().mBufferQueue.IsQueueOpen()) {
            GetCamera().mBufferQueue.Reset();
            GetCamera().mBufferQueue.OpenQueue();
            GetCamera().FillRecordedBuffer(mParent.GetTimeStamp(), mFrame);
        }
        else {
            GetCamera().RefillRecordedBuffer(mParent.GetTimeStamp(), mFrame, 100);
        }
    }

    public void StopRecordedStreaming()
    {
        if (GetCamera() != null) {
            GetCamera().StopRecordedBuffer();
            if(GetCamera().mBufferQueue != null) GetCamera().mBufferQueue.CloseQueue();
        }
    }

    /**
     * Unlike StopRecordedStreaming, this stops buffering immediately and empties the queue, so no
     * frames from before a seek remain.
     */
    public void CleanBeforeRebuffering()
    {
        if (GetCamera() != null) {
            GetCamera().StopRecordedBufferNow();
            if(GetCamera().mBufferQueue != null) {
                GetCamera().mBufferQueue.CleanQueue();
                GetCamera().mBufferQueue.CloseQueue();
            }
        }
    }

    /**
     * Draws a 2 dp border round the tile, grey or yellow in digital zoom, then sets the paint back
     * to a white fill.
     */
    @Override
    public void DrawSelectionFrame(Canvas iCanvas)
    {
        Paint oPaint = GetStdPaint();
        oPaint.setStyle(Paint.Style.STROKE);
        oPaint.setStrokeWidth(mDp * 2);
        oPaint.setColor(Color.GRAY);

        if (this.isDigitalZOOM) oPaint.setColor(Color.YELLOW);

        iCanvas.drawRect(mFrame.left, mFrame.top, mFrame.right, mFrame.bottom, oPaint);

        oPaint.setColor(Color.WHITE);
        oPaint.setStyle(Paint.Style.FILL);
        oPaint.setStrokeCap(Paint.Cap.BUTT);
        oPaint.setStrokeWidth(2.0f);

    }

    /**
     * Creates the buffer closed; StartRecordedStreaming opens it later. Flags the tile for a full
     * repaint and loads the name and FPS settings before asking the parent for the initial pulse.
     */
    @Override
    public void RegisterThisItem()
    {
        if(GetCamera() != null) {

            GetCamera().InitiateRecordedBuffer(this);
            GetCamera().mBufferQueue.CloseQueue();

            if (mLastTimestamp == null)
                mLastTimestamp = TimeStampUtility.FormatAndGetDateFormatted(TimeStampUtility.GetDateNowAsString(TimeStampUtility.SupportedDateFormat.DATE_MILLISECONDS));

            this.isWaitingForBuffer = true;

            this.mCamNameFrame = new Rect(0,0,0,0);
            this.isSelfDirty = true;
            this.isBackGroundCleanNeed = true;
            this.isRegistred = true;
            this.shouldShowCameraName = mContext.getmUserSettings().mShowCameraName();
            this.shouldShowFPS = mContext.getmUserSettings().mShowFPS();

            mParent.PulseDraw(LivePanelRecorded.PulseDrawType.INITIAL_STATE);
        }
    }

    /**
     * Tears down the buffer and resets the display flags, only if a camera is set.
     */
    @Override
    public void UnregisterThisItem()
    {
        if(GetCamera() != null) {

            GetCamera().DestroyRecordedBuffer();

            this.mCamNameFrame = new Rect(0,0,0,0);
            this.isSelfDirty = true;
            this.isBackGroundCleanNeed = true;
            this.isRegistred = false;
            this.shouldShowCameraName = false;
            this.shouldShowFPS = false;
            this.isWaitingForBuffer = false;
        }
    }

    /**
     * Runs under _mutexObj so no draw runs during the swap. The old camera is unregistered first,
     * and the view item then records the new camera's local id, or 0 when none.
     */
    @Override
    public void SetCameraObj(Camera iCam) {
        synchronized (this._mutexObj) {
            this.UnregisterThisItem();

            SetCamera(iCam);

            if (GetCamera() != null) mViewItem.getmCameraItem().setmCameraRefID(iCam.getmLocalCameraID());
            else mViewItem.getmCameraItem().setmCameraRefID(0);
        }
    }

    /**
     * Queue callback: flags no data and tells the parent, then closes the queue and stops
     * buffering. A VIDEO_FRAME pulse then shows the No Data label, but only when the queue was set
     * up with notification.
     */
    @Override
    public void NoDataNotify(){

        isNoData = true;
        mParent.NoDataFound();

        if(GetCamera() != null && GetCamera().mBufferQueue != null) GetCamera().mBufferQueue.CloseQueue();
        StopRecordedStreaming();

        if(GetCamera() != null && GetCamera().mBufferQueue != null && GetCamera().mBufferQueue.IsNeedNotifycation()) {
            isWaitingForBuffer = false;
            mParent.PulseDraw(LivePanelRecorded.PulseDrawType.VIDEO_FRAME);
        }
    }

    @Override
    public void QueueIsExhausted()
    {
        mParent.QueueWasClose();
    }

    @Override
    public void CommunicateQueueSize (int iSize)
    {
        mParent.UpdateBufferSize(iSize);
    }

    @Override
    public void ThresholdReached(Date iLimitDate)
    {
        // Refill from just after the later of the player time and the limit date
        if(!TimeStampUtility.isTimeBefore(mParent.GetTimeStamp(), iLimitDate) && mParent.GetTimeStamp() != iLimitDate)
            GetCamera().RefillRecordedBuffer(TimeStampUtility.AddMillisecondsToDate(mParent.GetTimeStamp(), 1), mFrame, -1);
        else
            GetCamera().RefillRecordedBuffer(TimeStampUtility.AddMillisecondsToDate(iLimitDate, 1), mFrame, -1);
    }

    /**
     * Clears the parent's pending video-frame request flag.
     */
    @Override
    public void VideoFrameSocketDisconnect() {
        mParent.SetVideoFrameRequestPending(false);
    }

    /**
     * Flags no data and redraws on a new thread, so this callback returns without waiting for
     * _mutexObj or the drawing.
     */
    @Override
    public void NoDataForSelectedTimeStamp() {
        this.isNoData = true;

        new Thread(new Runnable() {
            public void run() {
                mParent.PulseDraw(LivePanelRecorded.PulseDrawType.VIDEO_FRAME);
            }
        }).start();
    }

    @Override
    public void VideoFrameFetched() {

        new Thread(new Runnable() {
            public void run() {
                mParent.PulseDraw(LivePanelRecorded.PulseDrawType.VIDEO_FRAME);
            }
        }).start();

    }


}
