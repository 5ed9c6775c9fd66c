/*
 * Plays recorded camera video into a grid of tiles: each item draws into an off-screen bitmap, and
 * the bitmap is then copied to the panel's surface. A "PanelT" thread runs every 20 ms. On each
 * pass it advances the selected time by the elapsed wall time multiplied by the playback speed,
 * and asks each RecordedCameraItem to draw for that time. PulseDraw does a single such pass on the
 * caller's thread. A FrameFetcher thread checks every 100 ms for a seek request, asks each item
 * for the frame at the new time, and, once that time has been served, schedules buffer filling
 * through a Handler. _mutexObject guards the items, the selected time and the off-screen canvas,
 * while the mSurface monitor keeps recycling of the bitmap apart from copies of it.
 */
package com.talrevex.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.RootViews.View;
import com.talrevex.main.RootViews.ViewItem;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.TimeStampUtility;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The Panel.PanelDelegate callbacks at the end tie the fetcher and draw threads to the surface's
 * life, and LivePanelRecordedDelegate receives stop, time and buffer-size reports.
 */
public class LivePanelRecorded implements Panel.PanelDelegate {

    /**
     * Passed to each item's DrawPulse. NEXT_FRAME also reports the current time to the delegate,
     * and VIDEO_FRAME clears the pending video-frame request once the pulse is done.
     */
    public enum PulseDrawType {
        INITIAL_STATE,
        NEXT_FRAME,
        VIDEO_FRAME
    }

    /**
     * NORMAL registers the items on start, and on stop also recycles the layer and unregisters
     * them. SOFT only starts or stops the draw thread, and a SOFT start forces one time report.
     */
    public enum ExecutionStyle
    {
        NORMAL,
        SOFT
    }

    /**
     * NONE makes the next draw pass keep the previous offset instead of advancing, then switches
     * the mode to ADD so later passes advance again.
     */
    public enum AddTimeMode
    {
        NONE,
        ADD
    }

    /**
     * Current playback time, set to UTC now by SetTimeStamp(null) the first time it is read while
     * null.
     */
    private Date TimeStampSelected;

    SurfaceHolder mSurfaceHolder;
    /**
     * Set by a draw pass when any item drew, so that the layer gets copied to the surface.
     */
    boolean mNeedDisplay;

    public CGSize mSize;

    /**
     * Target of mOffScreenBuffer; rebuilt by SetupVariables at the surface size and recycled only
     * while holding the mSurface monitor.
     */
    Bitmap mOffScreenLayer;

    /**
     * Guards mViewItems, TimeStampSelected and the off-screen canvas across the draw, fetch,
     * forward-step and caller threads.
     */
    Object _mutexObject;

    Hashtable<Integer, RecordedCameraItem> mViewItems;
    public View mViewOff;

    public LivePanelDelegate mDelegate;

    LivePanelRecordedDelegate delegate;

    Panel mSurface;

    Canvas mOffScreenBuffer;

    /**
     * One density-independent pixel rounded to whole pixels, e.g. density 2.0 gives (int)(2.0 +
     * 0.5) = 2. It is used as the tile margin.
     */
    int dp; // pixel

    Controller controller;
    ControllerForward forwardController;

    public boolean mShouldFetchFrame;

    public boolean isGoingFullScreen;

    /**
     * Multiplier on elapsed wall time in DrawToBufferAsync; the constructor starts it at 1.
     */
    double reproductionSpeed;
    AddTimeMode mAddTime;

    /**
     * Handler subclass whose hooks are all empty, so a caller overrides only the ones it needs.
     */
    public static class LivePanelDelegate extends Handler
    {
        public void LivePanelOnTouch(int action)
        {

        }

        public void LivePanelDidSelection(Object selection)
        {

        }

        public void LivePanelDidopticZoom(int x, int y)
        {

        }
        public void LivePanelDidOpticPan(int x, int y, Camera cam)
        {

        }
        public void LivePanelDidLongClick()
        {

        }
    }

    boolean shouldShowOverlay = true;

    /**
     * While true, FrameFetcher issues no new frame request; PulseDraw(VIDEO_FRAME) sets it back to
     * false.
     */
    public void SetVideoFrameRequestPending(boolean pending)
    {
        isVideoFrameRequestPending = pending;
    }

    public void SetAddTimeMode(AddTimeMode mode)
    {
        mAddTime = mode;
    }

    public void SetReproductionSpeed(double speed)
    {
        // Resetting the mode makes the next draw pass hold the current offset for one pass before
        // the new speed applies.
        SetAddTimeMode(AddTimeMode.NONE);
        reproductionSpeed = speed;
    }

    public double GetReproductionSpeed()
    {
        return reproductionSpeed;
    }

    public void SetOverlayVariable(boolean enable)
    {
        shouldShowOverlay = enable;

        // Redraws here only when no draw thread is running, because a running loop repaints on its
        // own.
        if (controller == null || !controller.isAlive())
            PulseDraw(PulseDrawType.INITIAL_STATE);
    }

    public boolean GetOverlayVariable()
    {
        return shouldShowOverlay;
    }

        public void QueueWasClose()
    {
        PulseDraw(PulseDrawType.INITIAL_STATE);
        delegate.CommunicateStop(PlayerViewController.StopType.DEEP);
    }

    public void WaitTookToLong()
    {
        delegate.CommunicateStop(PlayerViewController.StopType.NORMAL);
        PulseDraw(PulseDrawType.INITIAL_STATE);
    }

    Date timePlayStart, timeFirstFrame;


    /**
     * A null time means UTC now. The chosen time goes through GetDateFormatted and
     * FormatAndGetDateFormatted, so TimeStampSelected holds the re-parsed value. Elapsed playback
     * is then measured from a fresh timePlayStart.
     */
    public void SetTimeStamp(Date t)
    {

        synchronized (_mutexObject)
        {
            if (t == null)
            {
                Date nowTime = TimeStampUtility.GetDateNowDate();
                String formattedDate = TimeStampUtility.GetDateFormatted(nowTime);
                t = TimeStampUtility.AdjustLocalToUTC(formattedDate);
            }
            TimeStampSelected = t;
            String formattedDate = TimeStampUtility.GetDateFormatted(TimeStampSelected);
            TimeStampSelected = TimeStampUtility.FormatAndGetDateFormatted(formattedDate);

            timePlayStart = TimeStampUtility.GetDateNowDate();


            // Every call, the first too, anchors timeFirstFrame to the requested time t (UTC now
            // for null).
            timeFirstFrame = t;

        }

        // Read by StartFillBuffer, which starts item streaming only while this is true.
        shouldStartBuffering = true;
    }

    /**
     * Sleep between passes of the draw and forward-step threads, so at most about 50 passes per
     * second.
     */
    private final int mFrameInterval = 20;

    public Date GetTimeStamp()
    {
        // Lazy set-up; FrameFetcher calls this without holding _mutexObject.
        if (TimeStampSelected == null)
            SetTimeStamp(null);

        return TimeStampSelected;
    }

    boolean blinkFlag;
    long mRecTimerFlag;

    public LivePanelRecorded(Panel surface, LivePanelRecordedDelegate _delegate)
    {
        mSurface = surface;
        // Must exist before SetupVariables, which synchronizes on it; mSurface must also be set
        // first, because its size sizes the layer.
        _mutexObject = new Object();

        delegate = _delegate;

        mViewItems = new Hashtable<Integer, RecordedCameraItem>();
        mViewOff = new View();

        SetupVariables();

        // For example, density 3.0 gives (int)(3.5) = 3 pixels.
        dp = (int)(1 * AppDelegate.getAppContext().getResources().getDisplayMetrics().density + 0.5f);

        reproductionSpeed = 1;

        mFrameThread = new FrameFetcher();
        // The frame fetcher runs apart from the draw loop, until the panel's surface is destroyed;
        // a new surface starts it again.
        mFrameThread.start();
    }
    FrameFetcher mFrameThread;


    /**
     * Stops the frame fetcher and waits for it to end.
     */
    @Override
    protected void finalize() throws Throwable
    {
        mFrameThread.alive = false;

        try
        {
            mFrameThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void NoDataFound()
    {
        delegate.CommunicateStop(PlayerViewController.StopType.DEEP);
    }

    /**
     * Re-anchors the clock: elapsed time is counted from now and added to the current selected
     * time, so playback continues from where it stands instead of jumping.
     */
    public void ResetTimePlayStart()
    {
        timePlayStart = TimeStampUtility.GetDateNowDate();

        timeFirstFrame = GetTimeStamp();
    }
    int count = 1;
    long start = 0;
    /**
     * Offset in ms that the last pass added to timeFirstFrame; the next pass may exceed it by at
     * most 1000.
     */
    long oldDiff;

    boolean shouldSkipAddToTime;

    /**
     * Each item's pass sets TimeStampSelected = timeFirstFrame + (now - timePlayStart) * speed.
     * For example, at speed 2 with 300 ms elapsed and oldDiff 0, addiTime is 600. After a 5000 ms
     * stall at speed 1 with oldDiff 2000, the 3000 ms gap is capped, so addiTime = 3000.
     */
    public void DrawToBufferAsync(Canvas canvas)
    {

        if (TimeStampSelected == null)
            SetTimeStamp(null);

        mNeedDisplay = false;
        synchronized(_mutexObject)
        {
            boolean addedSecond = false;

            for (RecordedCameraItem viewCamItem : mViewItems.values())
            {
                // Computed inside the loop, so every item gets practically the same time.
                double millisecondInterval = System.currentTimeMillis() - timePlayStart.getTime();

                double rSpeed = GetReproductionSpeed();


                long addiTime = (long) (millisecondInterval * rSpeed);

                // advance by at most one second per step
                if ((addiTime - oldDiff) > 1000)
                    addiTime = oldDiff + 1000;

                // The pass after a speed change: no time is added, and addedSecond stays false for
                // this item.
                if (mAddTime == AddTimeMode.NONE)
                {
                    addiTime = oldDiff;

                    shouldSkipAddToTime = false;

                    mAddTime = AddTimeMode.ADD;

                    TimeStampSelected = GetTimeStamp();
                }
                else
                {
                    Date timeUpdated = TimeStampUtility.AddMillisecondsToDate(timeFirstFrame, addiTime);

                    // Date.getSeconds compares only the 0–59 seconds field, e.g. 12:00:04.900 to
                    // 12:00:05.100 changes 4 to 5 and counts as a new second.
                    if (TimeStampSelected.getSeconds() != timeUpdated.getSeconds())
                        addedSecond = true;

                    TimeStampSelected = timeUpdated;
                }
                oldDiff = addiTime;
                // Any item that drew makes the pass copy the layer, so |= keeps an earlier item's
                // frame when a later one drew nothing.
                mNeedDisplay |= viewCamItem.Draw(canvas, TimeStampSelected, shouldWaitFromBuffer);
            }

            // The time is reported only when something drew and a whole second ticked over, or
            // when a SOFT start forced it, so the delegate gets at most about one update per
            // second.
            if ((mNeedDisplay && addedSecond) || forceCommunicate)
            {
                delegate.CommunicateCurrentTime(TimeStampSelected);
                forceCommunicate = false;
            }
        }
    }

    /**
     * Set by a SOFT start; cleared after the next time report.
     */
    boolean forceCommunicate = false;

    /**
     * Only one draw thread runs: a new one starts only when none is alive, and NORMAL registers
     * all items first.
     */
    public void StartOffScreenloop(ExecutionStyle style)
    {
        if (controller == null || !controller.isAlive())
        {
            switch (style)
            {
                case NORMAL:
                    StartStreamingForAllViewCamItems();
                    break;
                case SOFT:
                    forceCommunicate = true;
                    break;
            }

            controller = new Controller();
            controller.setName("PanelT");
            controller.start();
        }

        // Ends any pending seek before the loop takes over.
        mShouldFetchFrame = false;
        if (style == ExecutionStyle.NORMAL)
            timePlayStart = TimeStampUtility.GetDateNowDate();
    }

    boolean shouldStartBuffering;

    /**
     * Waits until the draw thread has ended, retrying the join if interrupted, so no pass overlaps
     * the recycle below.
     */
    public void StopOffScreenloop(ExecutionStyle style)
    {
        if (controller != null)
        {
            boolean retry = true;
            controller.alive = false;
            // Makes the loop's finally block post a canvas that it holds at this moment.
            controller.shouldUnloak = true;
            while (retry)
            {
                try
                {
                    controller.join();
                    retry = false;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if (style == ExecutionStyle.NORMAL)
            {
                mOffScreenBuffer = null;
                // Waits for any copy in progress to finish; after this, copies skip the recycled
                // layer until SetupVariables builds a new one.
                synchronized (mSurface)
                {
                    mOffScreenLayer.recycle();
                }
                StopStreamingForAllViewCamItems();
            }
        }
    }

    class Controller extends Thread
    {
        boolean alive = true;
        boolean shouldUnloak = false;

        @Override
        public void run()
        {
            while (alive)
            {
                Canvas canvas = null;
                try
                {
                    synchronized (_mutexObject)
                    {
                        // Runs on this thread; DrawToBufferAsync takes the same lock again, which
                        // Java allows for the same thread.
                        DrawToBufferAsync(mOffScreenBuffer);
                    }
                    // forceRedraw copies the layer even when no item drew, e.g. after a resize or
                    // reset.
                    if (mNeedDisplay || forceRedraw)
                    {
                        // A null canvas means no surface is available, and this frame is skipped.
                        canvas = mSurface.getSurfaceHolderCanvans();

                        if (canvas != null)
                        {
                            // Same monitor as the recycle in StopOffScreenloop and SetupVariables,
                            // so the layer cannot be recycled between the check and the draw.
                            synchronized (mSurface)
                            {
                                if (!mOffScreenLayer.isRecycled())
                                    canvas.drawBitmap(mOffScreenLayer, 0, 0, null);

                                forceRedraw = false;

                                shouldUnloak = true;
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    // a failed frame is dropped, the loop goes on
                }
                finally {
                    // A canvas is posted back only when the flag is set; the flag is cleared
                    // either way for the next pass.
                    if(canvas != null){
                        if(shouldUnloak){
                            mSurface.PostCanvansToSurface(canvas);
                            shouldUnloak = false;
                        }else{
                            shouldUnloak = false;
                        }
                    }
                }

                try {
                    Thread.sleep(mFrameInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void StartStreamingForAllViewCamItems()
    {
        synchronized (_mutexObject)
        {
            for (RecordedCameraItem viewCamItem : mViewItems.values())
            {
                // Each item is registered while the lock is held, so the set of items cannot
                // change during the loop.
                viewCamItem.RegisterThisItem();
            }
        }
    }

    /**
     * Sets up the time before FrameFetcher reads it, then sets the flag that the fetcher polls for
     * a seek.
     */
    public void RestartRecordedForAllViewCamItem() {
        synchronized (_mutexObject) {
            if (TimeStampSelected == null)
                SetTimeStamp(null);

            mShouldFetchFrame = true;
        }
    }

    public void StopStreamingForAllViewCamItems()
    {
        synchronized (_mutexObject)
        {
            for (RecordedCameraItem viewCamItem : mViewItems.values())
            {
                viewCamItem.UnregisterThisItem();
            }
        }
    }

    public void StopRecordedForAllViewCamItems()
    {
        synchronized (_mutexObject)
        {
            for (RecordedCameraItem viewCamItem : mViewItems.values())
            {
                viewCamItem.StopRecordedStreaming();
            }
        }
    }

    /**
     * Runs on bufferHandler's thread and starts recorded streaming for each item while
     * shouldStartBuffering is true; runnableInAction marks a start in progress.
     */
    private class StartFillBuffer implements Runnable
    {
        @Override
        public void run() {

            for (RecordedCameraItem viewCamItem : mViewItems.values())
            {
                if (shouldStartBuffering)
                {
                    runnableInAction = true;
                    viewCamItem.StartRecordedStreaming(false);
                    runnableInAction = false;
                }
            }
        }
    }

    boolean runnableInAction;
    StartFillBuffer bufferHandlerTask = new StartFillBuffer();
    /**
     * A Handler made with no arguments uses the Looper of the thread that constructs this panel,
     * so the fill task runs there.
     */
    Handler bufferHandler = new Handler();

    /**
     * Cancels a fill that is still waiting, so a new seek does not start buffering for the old
     * time.
     */
    public void RemoveCallback()
    {
        bufferHandler.removeCallbacks(bufferHandlerTask);
    }

    public void SetCallback()
    {
        // Buffering starts 300 ms after the requested frame has been served.
        bufferHandler.postDelayed(bufferHandlerTask, 300);
    }

    boolean shouldWaitFromBuffer;

    /**
     * PulseDraw already walks every item, so it runs once, when any item has queued frames.
     */
    public void GetNextRecordedFrameForAllViewCamItems()
    {
        synchronized (_mutexObject)
        {
            for (RecordedCameraItem viewCamItem : mViewItems.values())
            {
                if (viewCamItem.GetCamera().mBufferQueue.GetQueueSize() != 0)
                {
                    // PulseDraw takes _mutexObject again on this same thread, which is allowed.
                    PulseDraw(PulseDrawType.NEXT_FRAME);
                    break;
                }
            }
        }
    }

    /**
     * true starts a "PanelF" thread if none is alive; false clears its flag and waits for it to
     * end, retrying on interrupt.
     */
    public void ContinuosStepForwardRecordedFrameForAllViewCamItems(boolean on)
    {
        if (on)
        {
            if (forwardController == null || !forwardController.isAlive())
            {
                forwardController = new ControllerForward();
                forwardController.setName("PanelF");
                forwardController.isAlive = on;
                forwardController.start();
            }
        }
        else
        {
            if (forwardController != null)
            {
                forwardController.isAlive = on;

                boolean retry = true;
                while (retry)
                {
                    try
                    {
                        forwardController.join();
                        retry = false;
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The isAlive field is separate from Thread.isAlive(); the start check uses the method, and
     * the loop uses the field.
     */
    class ControllerForward extends Thread
    {
        boolean isAlive = false;

        @Override
        public void run() {
            // A do-while loop, so at least one step runs even if the flag was cleared before the
            // loop began.
            do {
                GetNextRecordedFrameForAllViewCamItems();
                try {
                    Thread.sleep(mFrameInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while (isAlive);
        }
    }

    /**
     * Set when a seek's frames have been requested; FrameFetcher does nothing while it is set.
     */
    public boolean isVideoFrameRequestPending;

    /**
     * Polls every 100 ms while the panel has a surface. An interrupt ends the thread.
     */
    class FrameFetcher extends Thread {
        volatile boolean alive = true;
        @Override
        public void run() {
            while (alive) {
                // Example: after a seek, the first poll finds requestedTime different from the
                // selected time, so it requests frames and sets pending. Once
                // PulseDraw(VIDEO_FRAME) clears pending, the next poll finds the two equal, ends
                // the seek and schedules the buffer fill.
                if (!isVideoFrameRequestPending && mShouldFetchFrame) {
                    boolean shouldNotifithread = true;
                    if (requestedTime.getTime() == GetTimeStamp().getTime()) {
                        mShouldFetchFrame = false;
                        SetCallback();
                        shouldNotifithread = false;
                    }

                    if (shouldNotifithread) {
                        // Each item's buffer is closed and cleaned before the frame for the new
                        // time is asked for; any fill still waiting is cancelled first.
                        synchronized (_mutexObject) {
                            requestedTime = GetTimeStamp();
                            RemoveCallback();
                            for (RecordedCameraItem viewCamItem : mViewItems.values()) {
                                viewCamItem.CloseVideoFrameBuffer();
                                viewCamItem.CleanBeforeRebuffering();
                                viewCamItem.GetFrameAssociateWithTimeStamp(requestedTime);
                            }
                            SetVideoFrameRequestPending(true);
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    alive = false;
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Starts at construction time, so a first seek normally differs from it and issues a request.
     */
    Date requestedTime = new Date(); //Current Time.

    /**
     * Rebuilds the layer at the current surface size, reloading mSize from mSurface and replacing
     * the values set by surfaceChanged.
     */
    public void SetupVariables()
    {
        synchronized (_mutexObject)
        {
            // Under mSurface, as the copies to the surface are, so none of them draws the bitmap
            // between its recycled check and the draw.
            if (mOffScreenLayer != null)
                synchronized (mSurface)
                {
                    mOffScreenLayer.recycle();
                }

            mSize = mSurface.getSurfaceSize();

            // Bitmap.createBitmap rejects a zero width or height, so an unsized surface gets a 1×1
            // layer.
            if (mSize.GetWidth() == 0 || mSize.GetHeight() == 0)
            {
                mSize.SetWidth(1);
                mSize.SetHeight(1);
            }

            mOffScreenLayer = Bitmap.createBitmap((int)mSize.GetWidth(), (int)mSize.GetHeight(), Bitmap.Config.ARGB_8888);
            mOffScreenBuffer = new Canvas(mOffScreenLayer);
            mOffScreenBuffer.drawColor(Color.parseColor("#363636"));
        }
        // The new layer must reach the surface even if no item draws.
        forceRedraw = true;
    }


    /**
     * A null view leaves the current items as they are. Otherwise the items are replaced, one per
     * cell, keyed by view item ID, so a repeated ID keeps only the last item.
     */
    public void CreateViewContentWithView(View vOff)
    {
        if (mViewOff != null)
            System.out.println("ViewOFF "+mViewOff.getmID());
        if (vOff == null)
            return;

        synchronized (_mutexObject)
        {
            SetupVariables();

            mViewOff = vOff;

            mViewItems.clear();

            for (ViewItem viewItem : vOff.getmViewItems().getmViewItemCollection())
            {
                // Cells are 1/cols of the width, inset by dp on each side. For example, width
                // 1080, 3 columns, dp 2, column 2: xOff = 360 + 2 = 362, xOffEnd = 362 + 360 - 4 =
                // 718.
                int xOff = ((int)(((viewItem.getmCol() - 1) * mSize.GetWidth()) / vOff.getmCols())) + 1 * dp;
                int xOffEnd = (int)(xOff + mSize.GetWidth() / vOff.getmCols() - 2 * dp);

                int yOff = ((int)(((viewItem.getmRow() - 1) * mSize.GetHeight()) / vOff.getmRows())) + 1 * dp;
                int yOffEnd = (int)(yOff + mSize.GetHeight() / vOff.getmRows() - 2 * dp);

                Rect frame = new Rect(
                        xOff,
                        yOff,
                        xOffEnd,
                        yOffEnd
                );

                RecordedCameraItem viewCamItem = new RecordedCameraItem(frame, viewItem, this);

                mViewItems.put(viewItem.getmID(), viewCamItem);
            }
        }
        forceRedraw = true;
    }

    boolean shouldResetView;

    /**
     * Keeps the existing layer and paints over it, unlike resetViewAndForceRedraw, which rebuilds
     * the layer.
     */
    public void resetView()
    {
        synchronized (_mutexObject)
        {
            /***
             *
             *  Calling clear on collection.
             *
             */
            mViewItems.clear();

            mViewOff = null;

            forceRedraw = true;
            /**
             *
             *  Clean the buffer with dark gray after the reset.
             *
             */

            if (mOffScreenBuffer != null) {
                mOffScreenBuffer.drawColor(Color.DKGRAY);
            }
        }
    }

    public void resetViewAndForceRedraw()
    {
        synchronized (_mutexObject)
        {
            mViewItems.clear();
            mViewOff = null;
            shouldResetView = true;
            forceRedraw = true;
            mSurface.InvalidatePanel();
            SetupVariables();
        }
    }

    public void cleanAndForceRedraw()
    {
        synchronized (_mutexObject)
        {
            mSurface.InvalidatePanel();
            SetupVariables();
        }
    }

    /**
     * The layer is rebuilt under the lock; the tiles are then laid out again with the same formula
     * as CreateViewContentWithView.
     */
    public void NotifyScreenRotation()
    {
        synchronized (_mutexObject)
        {
            SetupVariables();
        }

        ApplyRotationToSubViews();
    }

    public void ApplyRotationToSubViews()
    {
        // Items exist only while mViewOff is set, because every reset clears both, so mViewOff is
        // non-null inside this loop.
        for (ViewCameraItem viewCamItem : mViewItems.values())
        {
            ViewItem viewItem = viewCamItem.GetViewItem();

            int xOff = (int)(((viewItem.getmCol() - 1) * mSize.GetWidth()) / mViewOff.getmCols() + 1 * dp);
            int xOffEnd = (int)(xOff + mSize.GetWidth() / mViewOff.getmCols() - 2 * dp);

            int yOff = (int)(((viewItem.getmRow() - 1) * mSize.GetHeight()) / mViewOff.getmRows() + 1 * dp);
            int yOffEnd = (int)(yOff + mSize.GetHeight() / mViewOff.getmRows() - 2 * dp);

            Rect frame = new Rect(
                    xOff,
                    yOff,
                    xOffEnd,
                    yOffEnd
            );

            viewCamItem.SetFrame(frame);
        }
    }

    /**
     * Selects every item whose frame overlaps the touch rect, so a rect spanning cells selects
     * several, and deselects the others.
     */
    private void SelectViewItem(Rect touchPoint)
    {

        for (ViewCameraItem viewCamItem : mViewItems.values())
        {
            if (android.graphics.Rect.intersects(viewCamItem.GetFrame(), touchPoint))
                viewCamItem.Select();
            else if (viewCamItem.isSelect())
                viewCamItem.Deselect();
            else
                continue;
        }
    }

    /**
     * Returns the first selected item in Hashtable iteration order, which is not insertion order,
     * or else any item, or null when there are none.
     */
    private ViewCameraItem GetSelectedViewCameraItem()
    {
        if (mViewItems.size() != 0)
        {
            for (ViewCameraItem value : mViewItems.values())
            {
                if (value.isSelect())
                {
                    return value;
                }
            }

            // nothing selected: fall back to the first item
            Iterator<RecordedCameraItem> iterator = mViewItems.values().iterator();
            if (iterator.hasNext())
            {
                return iterator.next();
            }
        }
        return null;
    }

    public void SetCamForSelectedCameraItem(Camera camera){
        ViewCameraItem viewCamItem = GetSelectedViewCameraItem();
        if (viewCamItem != null)
        {
            viewCamItem.SetCameraObj(camera);
        }

    }


    public void UnRegisterCamera() {
        ViewCameraItem viewCamItem = GetSelectedViewCameraItem();

        if (viewCamItem != null) {
            viewCamItem.UnregisterThisItem();
        }
    }

    /**
     * Each item's status is updated first, then one pulse repaints them all.
     */
    public void UpdateConnectionStatus()
    {
        for (ViewCameraItem viewCamItem : mViewItems.values())
        {
            viewCamItem.UpdateConnectionStatus();
        }
        PulseDraw(PulseDrawType.INITIAL_STATE);
    }

    public void NotifyConnectionStatus(Boolean connectionLost)
    {
        for (ViewCameraItem viewCamItem : mViewItems.values())
        {
            viewCamItem.isConnectionLost = connectionLost;
        }
        PulseDraw(PulseDrawType.INITIAL_STATE);
    }

    /**
     * Set after layout or layer changes; cleared only once a copy has reached a surface canvas.
     */
    boolean forceRedraw;

    /**
     * A single draw on the caller's thread. A canvas is requested only when something needs
     * display, and it is posted in the finally block only if the copy ran.
     */
    public void PulseDraw(PulseDrawType type)
    {
        boolean isEnable = false;
        Canvas canvas = null;

        try
        {
            synchronized (_mutexObject)
            {
                Iterator<RecordedCameraItem> iterator = mViewItems.values().iterator();
                RecordedCameraItem viewCamItem;
                // Any item's pulse that needs display gets the layer copied, not only the last's.
                mNeedDisplay = false;
                while (iterator.hasNext())
                {
                    viewCamItem = iterator.next();
                    mNeedDisplay |= viewCamItem.DrawPulse(mOffScreenBuffer, type);
                    if (type == PulseDrawType.NEXT_FRAME) {
                        // Inside the loop, so the unchanged time is reported once per item.
                        delegate.CommunicateCurrentTime(TimeStampSelected);
                    }
                }
            }

            boolean draw = mNeedDisplay || forceRedraw;
            if (draw)
            {
                canvas = mSurface.getSurfaceHolderCanvans();
            }

            if (canvas != null)
            {
                synchronized (mSurface)
                {
                    if (!mOffScreenLayer.isRecycled()) {
                        canvas.drawBitmap(mOffScreenLayer, 0, 0, null);
                    }
                    isEnable = true;
                    forceRedraw = false;
                }
            }
        }finally
        {
            if (canvas != null && isEnable)
            {
                mSurface.PostCanvansToSurface(canvas);
            }
        }
        // Clearing the pending flag only after the draw lets FrameFetcher move on to its next
        // check.
        if (type == PulseDrawType.VIDEO_FRAME)
        {
            SetVideoFrameRequestPending(false);
        }
    }

    public interface LivePanelRecordedDelegate
    {
        public void EnablePlayerCmds();
        public void CommunicateStop(PlayerViewController.StopType t);
        public void CommunicateBufferSize(int size);
        public void CommunicateCurrentTime(Date time);
        public void OnSizeChanged();
    }

    public void UpdateBufferSize(int size)
    {
        delegate.CommunicateBufferSize(size);
    }

    @Override
    public void surfaceCreated() {
        // surfaceDestroyed clears the flag, so a new fetcher starts only after an old one was told
        // to end.
        if (!mFrameThread.alive)
        {
            mFrameThread = new FrameFetcher();
            mFrameThread.start();
        }
    }

    @Override
    public void surfaceChanged(int w, int h) {
        // SetupVariables, reached through NotifyScreenRotation, reloads mSize from mSurface, so
        // the size comes from there.
        mSize = new CGSize(w, h);
        NotifyScreenRotation();
        delegate.OnSizeChanged();
        PulseDraw(PulseDrawType.INITIAL_STATE);
    }

    /**
     * NORMAL also recycles the layer and unregisters every item. The frame fetcher ends too: it
     * holds this panel, so finalize could never end it once the screen is gone.
     */
    @Override
    public void surfaceDestroyed() {
        StopOffScreenloop(ExecutionStyle.NORMAL);
        mFrameThread.alive = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onLongClick() {
        return false;
    }
}
