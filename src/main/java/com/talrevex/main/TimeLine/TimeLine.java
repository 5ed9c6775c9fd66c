/*
 * Shows a sliding time window with a marker for the current time, a tracking strip, start and end
 * labels and two step buttons, and keeps the window from running past the present. A move enters
 * through SetCurrentTime, GoToNow or the step and touch methods, goes through SetDataValues to
 * recompute startTime and endTime, and then UpdateComponents turns the change into messages for
 * GUIWorkHandler, which redraws the strip, moves the marker and refreshes the labels. Event
 * lookups are batched by a self-reposting 200 ms task that starts a background thread only when a
 * window change has set a flag. InitTimeLine creates the child views and data objects that most
 * methods dereference, so it must run before them.
 */
package com.talrevex.main.TimeLine;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.main.AppContext;
import com.talrevex.main.AppDelegate;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.PlayerStatuses;
import com.talrevex.main.R;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.TimeStampUtility;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class TimeLine extends RelativeLayout implements Observer {

	/**
	 * Visible window bounds. SetStartData and SetEndData replace these objects instead of mutating
	 * them, while GetEndLimit and SetDataValues mutate them in place.
	 */
	protected Calendar startTime;
	protected Calendar endTime;
	/**
	 * Latest upper bound for the window; it is overwritten on every GetEndLimit call.
	 */
	protected Calendar endLimit;

	/**
	 * Held weakly, so GetCam can return null once the camera object is collected even after a
	 * successful SetCamID.
	 */
	WeakReference<Camera> selectedCam;
	int camID;

	WeakReference<TimeLineDelegate> delegate;

	/**
	 * Receives marker time changes after user-driven steps and edit-mode switches; it is held
	 * through a weak reference set in InitTimeLine.
	 */
	public static interface TimeLineDelegate {
		public void TimeLineChangedCurrentTime(Date currentTime);
		public void TimeLineInEditMode(boolean isInEditMode);
	}

	// Navigation arrows
	ImageButton imgBtnStepIntervalBackward;
	ImageButton imgBtnStepIntervalForward;

	ImageView touchDOWN;

	/**
	 * Each value is a window length in milliseconds, e.g. T2MIN is 2000*60 = 120000 ms. The
	 * largest, T1WEEK, is 604800000, which still fits in an int.
	 */
	public enum TimeIntervalDef {
		T2MIN (2000*60),
		T5MIN (5000*60),
		T10MIN (10000*60),
		T15MIN (15000*60),
		T30MIN (30000*60), // Default
		T1HOUR (60000*60),
		T3HOUR (180000*60),
		T6HOUR (360000*60),
		T12HOUR (720000*60),
		T1DAY (1440000*60),
		T2DAY (2880000*60),
		T4DAY (5760000*60),
		T1WEEK (10080000*60),
		TNOSTANDARD (0);

		private final int _value;

		private TimeIntervalDef(int value) {
			_value = value;
		}

		public int Value() { return _value; }

		/**
		 * Maps only exact millisecond lengths back to a constant; any other length, such as 90000,
		 * gives TNOSTANDARD, whose value 0 ChangeTimeInterval treats as 30 minutes.
		 */
		public static TimeIntervalDef of(int i) {
			switch (i) {
			case 2000*60:
				return T2MIN;
			case 5000*60:
				return T5MIN;
			case 10000*60:
				return T10MIN;
			case 15000*60:
				return T15MIN;
			case 30000*60:
				return T30MIN;
			case 60000*60:
				return T1HOUR;
			case 180000*60:
				return T3HOUR;
			case 360000*60:
				return T6HOUR;
			case 720000*60:
				return T12HOUR;
			case 1440000*60:
				return T1DAY;
			case 2880000*60:
				return T2DAY;
			case 5760000*60:
				return T4DAY;
			case 10080000*60:
				return T1WEEK;
			default:
				return TNOSTANDARD;
			}
		}
	}

	/**
	 * Window length in milliseconds; the tracking strip is sized in seconds, as interval / 1000.
	 */
	public long interval = TimeIntervalDef.T30MIN.Value();

	/**
	 * Lets the next SetCurrentTime proceed even when the date falls in the marker's current
	 * second; it is cleared once used.
	 */
	boolean shouldForceSetDate;
	/**
	 * Asks UpdateComponents to move the marker to the offset of its date, used when the window is
	 * pinned to the end limit.
	 */
	boolean shouldMoveMarkerForward;
	/**
	 * Makes the next SetCurrentTime run even for an unchanged second, so a fresh or re-targeted
	 * timeline always lays itself out once.
	 */
	boolean isJustInitiated;
	/**
	 * Forces one strip redraw in the next UpdateComponents even if the matrix refill reports no
	 * change.
	 */
	boolean changeIntervalForceRedraw;
	boolean movementDone;

	ImageView imgTimeLineLine;

	TimeLineTracking timeLineTracking;
	TimeLineData timeLineData;
	TimeLineMarker timeLineMarker;
	ImageView imgTimeLineMarker;
	TextView txtTimeStart;
	TextView txtTimeEnd;

	/**
	 * Set by every window change and consumed by the polling task, so several moves between two
	 * polls cause only one lookup.
	 */
	boolean shouldCheckForEventsInCollection = false;
	CheckData bufferHandlerTask = new CheckData();

	private class CheckData implements Runnable {
		@Override
		public void run() {
			CheckForDateInCollection();
		}
	}

	/**
	 * Stops the event-lookup polling; because the task reposts itself, it runs until removed here.
	 */
	public void ResetHandler() {
		if (GUIWorkHandler != null) {
			GUIWorkHandler.removeCallbacks(bufferHandlerTask);
		}
	}

	/**
	 * Starts polling; calling it while a task is already queued adds a second one, which
	 * CheckForDateInCollection later collapses through removeCallbacks.
	 */
	public void StartHandler() {
		if (GUIWorkHandler != null) {
			GUIWorkHandler.postDelayed(bufferHandlerTask, 200);
		}
	}

	public void SetStartData(long startData) {
		Calendar startTimeTemp = Calendar.getInstance();
		startTimeTemp.setTimeInMillis(startData);
		startTime = startTimeTemp;
	}

	public void SetEndData(long endData) {		
		Calendar endTimeTemp = Calendar.getInstance();
		endTimeTemp.setTimeInMillis(endData);
		endTime = endTimeTemp;
	}

	public Date GetStartDate() {
		return startTime.getTime();
	}
	public Date GetEndDate() {
		return endTime.getTime();
	}

	public void SetIsJustInitiated(boolean just) {
		isJustInitiated = just;
	}

	/**
	 * The camera is looked up only when a server is connected; if none is connected or no camera
	 * matches, the previous camera and its data are kept.
	 */
	public void SetCamID(int cameraID) {
		AppContext appctx = AppContext.getInstance();
		Camera camera = null;
		if (appctx.getmAppSettings().getmServers().isAServerConnect()) {
			camera = appctx.getmAppSettings().getmServers().GetCameraWithID(cameraID);
		}

		if (camera != null) {
			isJustInitiated = true;

			if (timeLineData != null) {
				timeLineData.CleanTimeLineData();
			}

			selectedCam = new WeakReference<>(camera);
		}
	}

	public Camera GetCam() {
		if (selectedCam != null) {
			return selectedCam.get();
		}
		else {
			return null;
		}
	}

	boolean isTimeLineInEditingMode;
	
	/**
	 * The delegate is told before the flag changes; leaving edit mode drops the accumulated
	 * target, so later steps start again from the marker time.
	 */
	public void SetTimeLineInEditMode(boolean inEditMode) {
		delegate.get().TimeLineInEditMode(inEditMode);
		isTimeLineInEditingMode = inEditMode;
		if (!inEditMode) {
			newCurrent = null;
		}
	}
	
	public boolean isTimeLineInEditingMode() {
		return isTimeLineInEditingMode;
	}

	/**
	 * Every call rereads the clock and overwrites endLimit, so two calls in one expression can
	 * differ by a few milliseconds.
	 */
	private Date GetEndLimit() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		endLimit = now;

		// End limit is now, converted from local time to UTC
		String nowStringLocal = TimeStampUtility.GetDateFormatted(endLimit.getTime());
		Date dateLocalEnd = TimeStampUtility.AdjustLocalToUTC(nowStringLocal);
		endLimit.setTime(dateLocalEnd);

		return endLimit.getTime();
	}

	public void SetShouldForceSetDate(boolean shouldForce) {
		shouldForceSetDate = shouldForce;
	}

	public boolean ShouldForceSetDate() {
		return shouldForceSetDate;
	}
	
	/**
	 * Can be called again: removeAllViews drops the previous inflated layout before a new one is
	 * added.
	 */
	public void InitTimeLine(TimeLineDelegate aDelegate) {

		delegate = new WeakReference<>(aDelegate);
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) AppDelegate.getAppContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.timeline_layout, this, false);
		this.addView(view);

		imgBtnStepIntervalBackward = view.findViewById(R.id.imgBtnStepIntervalBackward);
		imgBtnStepIntervalForward = view.findViewById(R.id.imgBtnStepIntervalForward);
		imgBtnStepIntervalBackward.setOnClickListener(SelectNavigationIntervalListener);
		imgBtnStepIntervalForward.setOnClickListener(SelectNavigationIntervalListener);
		// Tags are read back by SelectNavigationIntervalListener
		imgBtnStepIntervalBackward.setTag(TimelineActionDef.ChangeIntervalButtonsTag.BUTTON_INTERVAL_BACK.Value());
		imgBtnStepIntervalForward.setTag(TimelineActionDef.ChangeIntervalButtonsTag.BUTTON_INTERVAL_FORWARD.Value());

		touchDOWN = findViewById(R.id.imgTouchDOWN);

		timeLineTracking = view.findViewById(R.id.TimeLineTrackingLayout);

		timeLineMarker = view.findViewById(R.id.TimeLineMarkerLayout);
		timeLineMarker.Init(this);

		txtTimeStart = view.findViewById(R.id.txtTimeStart);
		txtTimeEnd = view.findViewById(R.id.txtTimeEnd);

		timeLineData = new TimeLineData(this);

		endLimit = Calendar.getInstance();
		startTime = Calendar.getInstance();
		endTime = Calendar.getInstance();

		endLimit.setTime(GetEndLimit());
		endTime.setTime(endLimit.getTime());

		// Initial window ends now and spans the default interval, e.g. 30 minutes back from the
		// adjusted current time.
		SetStartData(endTime.getTime().getTime() - interval);

		// Starting mOldestDate at the current time lets the first notification with any other date
		// trigger a recalculation.
		ObservationManager.getInstance().AddObserver("OldestDate", this);
		mOldestDate = new Date();

		Message msg = Message.obtain();
		// The width is read now, when the message is built, not when the handler runs 200 ms
		// later.
		msg.arg1 = timeLineTracking.getWidth(); 
		msg.obj = true;
		msg.what = TimelineActionDef.TimelineGUIAction.UPDATE_TIMEMARKER_MOVE.ordinal();
		GUIWorkHandler.sendMessageDelayed(msg, 200);

		// We init the DataVector here, to start storing the raw timetracking in it
		timeLineTracking.InitTimeLineTracking(interval / 1000, this);

		// Set so that the SetCurrentTime below runs even though it passes the marker's own time.
		isJustInitiated = true;

		SetCurrentTime(timeLineMarker.currentTime, PlayerStatuses.ExecutionType.EXECUTE_ASYNC);
	}

	public void CleanDataForTimeLine() {
		if (timeLineData != null) {
			timeLineData.CleanTimeLineData();
		}
	}

	public void MoveTimelineMarkerOnNewSegment() {
		// Keep the marker between a quarter and two thirds of the width
		if (timeLineMarker != null) {
			// Clearing this lets the next UpdateComponents move the marker if
			// shouldMoveMarkerForward is set.
			movementDone = false;
			// On a width of 1200 the marker is kept between 300 and 800.
			int screenThird = getWidth() / 3;
			int screenFourth = getWidth() / 4;
			if (timeLineMarker.getLeftMargin() > (screenThird * 2)) {
				timeLineMarker.MoveToOffset(screenThird * 2, false);
			}
			else if(timeLineMarker.getLeftMargin() < screenFourth) {
				timeLineMarker.MoveToOffset(screenFourth, false);
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that builds this view. SetCurrentTime's asynchronous SetDataValues runs there too.
	 */
	private final Handler GUIWorkHandler = new Handler() {
		public void handleMessage(Message msg) {
			TimelineActionDef.TimelineGUIAction what = TimelineActionDef.TimelineGUIAction.of(msg.what);

			switch(what) {
			case UPDATE_TIMETRACKING:
			{
				if (timeLineTracking != null) {
					timeLineTracking.Draw();
				}
			}break;
			case UPDATE_TIME_LABELS:
			{
				SetStartTimeText();
				SetEndTimeText();
			}break;
			// A non-raw move also refreshes markerPositionPercent, so later window calculations
			// use the new position.
			case UPDATE_TIMEMARKER_MOVE:
			{
				int offset = msg.arg1;
				boolean forceRaw = (Boolean)msg.obj;
				timeLineMarker.MoveToOffset(offset, forceRaw);
				if(!forceRaw) GetRelativePercentOfMarker();
			}break;
			default:break;
			}
		}
	};
	
	public void SetCurrentTime(final Date currentDate, PlayerStatuses.ExecutionType execType) {
		// Times are compared to the second, so 12:00:00.100 and 12:00:00.900 count as equal and
		// the call returns early unless a flag forces it.
		boolean skip = true;
		if ((currentDate.getTime() / 1000) != (timeLineMarker.currentTime.getTime() / 1000)
				|| isJustInitiated || shouldForceSetDate) {
			skip = false;
		}

		if (skip) {
			return;
		}

		if (isJustInitiated) {
			isJustInitiated = false;
			// This stores false, since isJustInitiated has just been cleared.
			timeLineData.requestPending = isJustInitiated;
		}

		// Both flags are cleared before any work runs, even in the asynchronous case.
		if (shouldForceSetDate) {
			shouldForceSetDate = false;
		}		

		switch (execType) {
		case EXECUTE_ASYNC:
		{
			// Queued to the view's own thread, where the labels, the marker moves and the synchronous
			// sets also change the window, so none of them sees it half-updated.
			GUIWorkHandler.post(new Runnable() {
				@Override
				public void run() {
					SetDataValues(currentDate.getTime());
				}
			});
		}
		break;
		case EXECUTE_SYNC:
		{
			SetDataValues(currentDate.getTime());
		}
		break;
		// Other execution types return here having only cleared the flags.
		default:
			break;
		}
	}

	/**
	 * Changes only the stored marker time; the marker is not moved and the window is not
	 * recomputed.
	 */
	public void ResetCurrentTime(long currentDate) {
		Date markerTime = new Date(currentDate);
		if (timeLineMarker != null) {
			timeLineMarker.currentTime = markerTime;
		}		
	}

	/**
	 * The window is rebuilt around the marker time at the marker's current fraction of the strip,
	 * and the strip is redrawn.
	 */
	public void ChangeTimeInterval(long intervalInMillis) {
		if (intervalInMillis == 0)
			intervalInMillis = TimeIntervalDef.T30MIN.Value();

		interval = intervalInMillis;

		timeLineTracking.GenerateDataVector(interval / 1000);
		timeLineData.UseListToFillMatrix(timeLineTracking);

		SetDataValues(timeLineMarker.currentTime.getTime());
		GUIWorkHandler.sendEmptyMessage(TimelineActionDef.TimelineGUIAction.UPDATE_TIMETRACKING.ordinal());
	}

	/**
	 * At or past the end limit the window is pinned to end at the limit and the marker is clamped
	 * there. Otherwise the marker keeps its fraction: with a 30 minute interval, marker at 0.25
	 * and time 12:00, end is 12:00 plus 1350000 ms, that is 12:22:30, and start is 11:52:30.
	 */
	private void SetDataValues(long currentDate) {
		Date currentDateConverted = new Date(currentDate);

		timeLineMarker.SetCurrentTime(currentDateConverted);

		if (currentDateConverted.after(GetEndLimit()) || currentDateConverted.equals(GetEndLimit())) {
			endTime.setTime(GetEndLimit());
			SetStartData(endTime.getTime().getTime() - interval);

			Message msg = Message.obtain();
			msg.arg1 = timeLineTracking.getWidth(); 
			msg.obj = true;
			msg.what = TimelineActionDef.TimelineGUIAction.UPDATE_TIMEMARKER_MOVE.ordinal();
			GUIWorkHandler.sendMessage(msg);
			timeLineMarker.SetCurrentTime(endTime.getTime());
		}
		else {
			double marker = GetRelativePercentOfMarker();
			SetEndData(currentDate + (long)(interval * (1 - marker)));

			// If keeping the fraction would push the end past now, the window is pinned to the
			// limit and the marker is moved to where its date falls instead.
			if(endTime.getTime().after(GetEndLimit())) {
				endTime.setTime(GetEndLimit());
				SetStartData(endTime.getTimeInMillis() - interval);
				shouldMoveMarkerForward = true;
				movementDone = false;
			}
			else {
				SetStartData(currentDate - (long)(interval * marker));
				shouldMoveMarkerForward = false;
				movementDone = true;
			}
		}
		// The event check is left to the polling task, so UpdateComponents is told to skip it.
		shouldCheckForEventsInCollection = true;
		UpdateComponents(true);
	}

	/**
	 * Uses currentDate as the window start, not as the marker time, and asks for the marker to be
	 * moved to its own date.
	 */
	public void SetDataValuesNow(Date currentDate, Date endDate) {
		SetEndData(endDate.getTime());
		SetStartData(currentDate.getTime());
		shouldMoveMarkerForward = true;
		shouldCheckForEventsInCollection = true;

		UpdateComponents(true);
	}

	private void UpdateComponents(boolean skipEventCheck) {
		// The data vector is regenerated for the current interval only when the reset reports that
		// it is needed.
		if (timeLineTracking.ResetDataVector(0)) {
			timeLineTracking.GenerateDataVector(interval / 1000);
		}

		// The strip is redrawn when the refill reports a change, after a completed movement or
		// after a step; the one-shot flags are then cleared.
		if (timeLineData.UseListToFillMatrix(timeLineTracking) || movementDone || changeIntervalForceRedraw) {
			GUIWorkHandler.sendEmptyMessage(TimelineActionDef.TimelineGUIAction.UPDATE_TIMETRACKING.ordinal());
			movementDone = false;
			changeIntervalForceRedraw = false;
		}

		if(shouldMoveMarkerForward && !movementDone) {
			Message msg = Message.obtain();
			int offset = timeLineTracking.OffsetAssociatedWithDate(timeLineMarker.currentTime);
			// Offsets beyond the strip width are not sent, and movementDone stays false so a later
			// update can try again.
			if (offset <= timeLineTracking.getWidth()) {
				msg.arg1 = offset; 
				msg.obj = false;
				msg.what = TimelineActionDef.TimelineGUIAction.UPDATE_TIMEMARKER_MOVE.ordinal();
				GUIWorkHandler.sendMessage(msg);
				movementDone = true;
			}
		}

		GUIWorkHandler.sendEmptyMessage(TimelineActionDef.TimelineGUIAction.UPDATE_TIME_LABELS.ordinal());
		
		// Only TimeLineTrackingDidSizeChange passes false, and then the lookup runs on the calling
		// thread.
		if (!skipEventCheck) {
			timeLineData.CheckForDateInCollection(startTime.getTime(), endTime.getTime(), interval);
		}
	}

	private void CheckForDateInCollection() {
		if (shouldCheckForEventsInCollection) {
			
			// Event lookup runs off the handler thread and only when a window change set the flag.
			// Repeated moves within 200 ms therefore trigger one lookup. The window is read here, on
			// the thread that changes it.
			final Date start = startTime.getTime(), end = endTime.getTime();
			final long span = interval;
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					timeLineData.CheckForDateInCollection(start, end, span);
				}
			});
			th.start();
			
			shouldCheckForEventsInCollection = false;
		}

		// Removing before posting keeps a single task queued however many times the polling was
		// started.
		GUIWorkHandler.removeCallbacks(bufferHandlerTask);
		GUIWorkHandler.postDelayed(bufferHandlerTask, 200);
	}

	private double markerPositionPercent; // A number from _0.0_ to _1.0_

	// Returns a double representing the position of the marker in the timeline as an indexed percent of the width;
	// If marker is at the end of the timeline, return will be _1.0_
	// If marker is at the beginning of the timeline, return will be _0.0_
	private double GetRelativePercentOfMarker() {
		markerPositionPercent = ((double)timeLineMarker.getLeftMargin())/((double)timeLineTracking.getWidth());
		return markerPositionPercent;
	}

	/**
	 * Used after a resize to keep the marker at the same fraction, e.g. 0.5 on a new width of 800
	 * gives 400.
	 */
	private int ComputeMarkerOffsetBasedOnPercent() {
		return (int) (timeLineTracking.getWidth() * markerPositionPercent);
	}

	/**
	 * Refills the matrix from timeLineData and queues a strip redraw.
	 */
	public void DataFetched(LinkedList<TimeLineDataBlock> timelineDataList) {
		timeLineData.UseListToFillMatrix(timeLineTracking);
		GUIWorkHandler.sendEmptyMessage(TimelineActionDef.TimelineGUIAction.UPDATE_TIMETRACKING.ordinal());
	}

	/**
	 * The start time is formatted to the second, converted from UTC to local, then formatted again
	 * for the label.
	 */
	private void SetStartTimeText() {
		if (txtTimeStart != null && startTime != null) {
			String time = TimeStampUtility.GetDateFormattedToSecondPrecison(startTime.getTime());

			time = TimeStampUtility.GetDateFormattedToSecondPrecison(TimeStampUtility
					.AdjustUTCToLocalClipOnSecond(time));
			txtTimeStart.setText(time);
			Rect rect = new Rect(
					txtTimeStart.getLeft(),
					txtTimeStart.getTop(),
					txtTimeStart.getRight(),
					txtTimeStart.getBottom());
			txtTimeStart.invalidate(rect);
		}
	}

	private void SetEndTimeText() {
		if (txtTimeStart != null && startTime != null) {
			String time = TimeStampUtility.GetDateFormattedToSecondPrecison(endTime.getTime());

			time = TimeStampUtility.GetDateFormattedToSecondPrecison(TimeStampUtility
					.AdjustUTCToLocalClipOnSecond(time));
			txtTimeEnd.setText(time);
			Rect rect = new Rect(
					txtTimeEnd.getLeft(),
					txtTimeEnd.getTop(),
					txtTimeEnd.getRight(),
					txtTimeEnd.getBottom());
			txtTimeEnd.invalidate(rect);
		}
	}

	/**
	 * Runs the event check synchronously, then puts the marker at its stored fraction of the new
	 * width.
	 */
	public void TimeLineTrackingDidSizeChange() {
		UpdateComponents(false);
		Message msg = Message.obtain();
		msg.arg1 = ComputeMarkerOffsetBasedOnPercent(); 
		msg.obj = false;
		msg.what = TimelineActionDef.TimelineGUIAction.UPDATE_TIMEMARKER_MOVE.ordinal();
		GUIWorkHandler.sendMessage(msg);
	}

	private View.OnClickListener SelectNavigationIntervalListener = new OnClickListener() {
		@Override
		public void onClick(View button) {
			// The tag is the integer set in InitTimeLine; the cast expects an Integer tag.
			TimelineActionDef.ChangeIntervalButtonsTag tag = TimelineActionDef.ChangeIntervalButtonsTag.of((Integer)button.getTag());
			switch (tag) {
			case BUTTON_INTERVAL_BACK:
				ChangeIntervalDirection(PlayerStatuses.IntervalDirection.BACKWARD);
				break;
			case BUTTON_INTERVAL_FORWARD:
				ChangeIntervalDirection(PlayerStatuses.IntervalDirection.FORWARD);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Target time accumulated during edit mode, so repeated steps add to the last target rather
	 * than to the marker, which may have been clamped to now.
	 */
	Date newCurrent;

	/**
	 * Steps by one full interval. For example, in edit mode with marker 12:00 and a 30 minute
	 * interval, two forward steps target 12:30 and then 13:00; outside edit mode the target is
	 * cleared after each step.
	 */
	public void ChangeIntervalDirection(PlayerStatuses.IntervalDirection dir) {
		long increment = interval;
		changeIntervalForceRedraw = true;
		if (dir == PlayerStatuses.IntervalDirection.BACKWARD) {
			increment = -increment;
		}
		if (newCurrent == null) {
			newCurrent = TimeStampUtility.AddMillisecondsToDate(timeLineMarker.currentTime, increment);
		}
		else {
			newCurrent = TimeStampUtility.AddMillisecondsToDate(newCurrent, increment);
		}

		// Forcing the set makes a step take effect even when the target lands in the marker's
		// current second.
		shouldForceSetDate = true;
		SetCurrentTime(newCurrent, PlayerStatuses.ExecutionType.EXECUTE_SYNC);
		delegate.get().TimeLineChangedCurrentTime(timeLineMarker.currentTime);
		if (!isTimeLineInEditingMode) {
			newCurrent = null;
		}
	}

	/**
	 * With useTimeMarker the marker keeps its time and the given window is applied. Without it,
	 * SetCurrentTime may run SetDataValues, which recomputes the window from the marker fraction
	 * and replaces the dates just set.
	 */
	public void GoToNow(Date currentDate, Date startDate, Date endDate, boolean useTimeMarker) {

		if (useTimeMarker) {
			timeLineMarker.SetCurrentTime(timeLineMarker.currentTime);
			SetEndData(endDate.getTime());
			SetStartData(startDate.getTime());
			shouldMoveMarkerForward = true;
		}
		else {
			timeLineMarker.SetCurrentTime(currentDate);
			SetEndData(endDate.getTime());
			SetStartData(startDate.getTime());
			SetCurrentTime(currentDate, PlayerStatuses.ExecutionType.EXECUTE_SYNC);
			shouldMoveMarkerForward = false;
		}

		shouldCheckForEventsInCollection = true;

		UpdateComponents(true);

		GetRelativePercentOfMarker();

		delegate.get().TimeLineChangedCurrentTime(timeLineMarker.currentTime);
	}

	/**
	 * Does nothing outside edit mode; changeInterval is in milliseconds, and no force flag is set,
	 * so a target in the marker's current second is skipped.
	 */
	public void TimeLineTrackingRequestChangeIntervalFromTouch(long changeInterval) {

		if (isTimeLineInEditingMode()) {

			if (newCurrent == null) {
				newCurrent = TimeStampUtility.AddMillisecondsToDate(timeLineMarker.currentTime, changeInterval);
			}
			else {
				newCurrent = TimeStampUtility.AddMillisecondsToDate(newCurrent, changeInterval);
			}

			SetCurrentTime(newCurrent, PlayerStatuses.ExecutionType.EXECUTE_SYNC);

			delegate.get().TimeLineChangedCurrentTime(timeLineMarker.currentTime);
		}
	}	

	/**
	 * Converts an x position to a date through the tracking strip, clamped to the visible window.
	 */
	public Date MarkerHasMoved(int newX) {
		GetRelativePercentOfMarker();
		if (timeLineTracking != null && startTime != null) {
			Date current = timeLineTracking.GetAdjustedDateFromMatrix(startTime.getTime(), newX);
			if (current.before(startTime.getTime())) {
				current = startTime.getTime();
			}
			else if (current.after(endTime.getTime())) {
				current = endTime.getTime();
			}
			return current;
		}
		// Without the tracking strip or a start time, the current clock time is returned.
		return new Date(System.currentTimeMillis());
	}

	public void ChangeTouchImagesState(boolean doShow) {
		if (touchDOWN != null) {
			touchDOWN.setVisibility(doShow ? View.VISIBLE : View.GONE);	
		}
	}

	/**
	 * Constructors only build the layout; InitTimeLine must still be called to create the
	 * children.
	 */
	public TimeLine(Context context) {
		super(context);
	}

	public TimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns null until InitTimeLine has created timeLineData.
	 */
	public Date GetPreviousEvent(Date currentDate) {
		if (timeLineData != null) {
			return timeLineData.SearchPreviousEvent(currentDate);	
		}
		else {
			return null;
		}		
	}

	public Date GetNextEvent(Date currentDate) {
		if (timeLineData != null) {
			return timeLineData.SearchNextEvent(currentDate);
		}
		else {
			return null;
		}
	}

	protected Date mOldestDate;

	@Override
	public void update(Observable observable, Object data) {
		// Expects a HashMap whose "OldestDate" entry is another HashMap holding a Date under the
		// same key; other shapes fail the casts.
		HashMap message = (HashMap) data;
		if(message.containsKey("OldestDate")) {
			HashMap dateObject = (HashMap) message.get("OldestDate");
			Date date = (Date)dateObject.get("OldestDate");
			if (date == null || mOldestDate.equals(date)) {
				/* Swallow message since oldest date has not changed yet */
				return;
			}
			mOldestDate = date;
			// The oldest-data index is recalculated against the current window and the strip is
			// redrawn.
			timeLineTracking.CalculateOldestDataIndex(mOldestDate, startTime.getTime(), endTime.getTime());
			GUIWorkHandler.sendEmptyMessage(TimelineActionDef.TimelineGUIAction.UPDATE_TIMETRACKING.ordinal());
		}
	}
}
