/*
 * Draws a horizontal recording strip into an offscreen bitmap, where each pixel column stands for
 * secPx seconds of the parent TimeLine's window, and turns horizontal drags into requests to shift
 * that window. InitTimeLineTracking binds the parent and the ImageView, and onSizeChanged rebuilds
 * the bitmap and the per-column vector for the new width. FillVector maps time-stamped blocks into
 * dataVector and snapshots it into refDataVector when it changed. Draw then paints refDataVector
 * onto the bitmap and posts it to the view. _mutexObject guards the vector and bitmap and is
 * always taken before _drawingLock.
 */
package com.talrevex.main.TimeLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrevex.main.R;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.TimeStampUtility;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class TimeLineTracking extends LinearLayout {
	/**
	 * Seconds per pixel column. It is static, so every instance shares the value last set by
	 * GenerateDataVector.
	 */
	static public double secPx;
	Paint mPaint;
	// Master bitmaps
	CGSize panelSize;

	Bitmap imgTracking;

	Canvas layerTracking;
	ImageView imgTrackingView;

	/**
	 * One cell per pixel column. A value of -1 means no block starts in that column, so the
	 * previous column's action carries on.
	 */
	int[] dataVector;
	/**
	 * Snapshot of dataVector taken by FillVector and read by Draw and DrawOld, so FillVector must
	 * run before any drawing.
	 */
	int[] refDataVector;
	/**
	 * Column of the oldest data still available, or a negative OldestDataRef value when that date
	 * lies outside the window.
	 */
	int mOldestDataIndex;
	/**
	 * Action of the last block that starts before the window. Draw carries it from column 0
	 * onward.
	 */
	TimeLineData.BlockActionDef mAction;
	int carriedAction = 0;
	/**
	 * Last drag delta passed on to the parent, compared against the next delta in CheckMovement.
	 */
	int move = 0;

	WeakReference<TimeLine> parent;

	long lastTimeTouchNotify = 0;

	boolean ForceRedrawChangeInterval = false;

	Object _drawingLock;

	int prevIndex = -1;
	int timeMarkerPosition;

	private int event_Recording_Color;

	private int continuous_Recording_Color;

	RadialGradient gradient;
	int nodeState;
	int touchDownCordinate;
	int _xDelta;
	Object _mutexObject = new Object();

	public TimeLineTracking(Context context) {
		super(context);
	}

	public TimeLineTracking(Context context, AttributeSet attributes) {
		super(context, attributes);

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bitmap is rebuilt before the vector because the vector length comes from the new
		// panel width. The parent must already be bound by InitTimeLineTracking, since it is
		// dereferenced here.
		super.onSizeChanged(w, h, oldw, oldh);
		SetupVariables();
		GenerateDataVector(parent.get().interval);
		parent.get().TimeLineTrackingDidSizeChange();
	}

	@SuppressWarnings("ConstantConditions")
	public void InitTimeLineTracking(long initialInterval, TimeLine timeLine) {
		parent = new WeakReference<>(timeLine);
		_mutexObject = new Object();
		_drawingLock = new Object();
		imgTrackingView = findViewById(R.id.img_timeline_tracking);

		this.setOnTouchListener(timeLineTrackerTouchListener);

		SetupVariables();
		imgTrackingView.setImageBitmap(imgTracking);
		GenerateDataVector(initialInterval);


		event_Recording_Color = getResources().getColor(R.color.event_recording);
		continuous_Recording_Color = getResources().getColor(R.color.continuous_recording);


	}

	private void SetupVariables() {
		synchronized (_mutexObject) {
			this.requestLayout();
			// The strip uses the full width but only the upper half of the view's height.
			panelSize = new CGSize(getWidth(), getHeight() / 2);
			// Bitmap.createBitmap rejects zero sizes, so a view not yet laid out gets a 1x1 bitmap
			// until onSizeChanged rebuilds it.
			if (panelSize.GetWidth() == 0 || panelSize.GetHeight() == 0) {
				panelSize.SetWidth(1);
				panelSize.SetHeight(1);
			}
			imgTracking = Bitmap.createBitmap((int) panelSize.GetWidth(), (int) panelSize.GetHeight(),
					Bitmap.Config.ARGB_8888);
			layerTracking = new Canvas(imgTracking);
			ResetPic();
			SwitchPic();

		}
	}

	public void GenerateDataVector(long interval) {
		// For example, an interval of 3600 s over 360 px gives 10 seconds per column. Every cell
		// starts at -1.
		secPx = interval / panelSize.GetWidth();
		dataVector = new int[(int) panelSize.GetWidth()];
		Arrays.fill(dataVector, -1);
	}

	@SuppressWarnings("ConstantConditions")
	public boolean ResetDataVector(long newInterval) {
		// Clears every cell to -1. Returns false when no vector has been allocated yet.
		if (dataVector != null) {
			Arrays.fill(dataVector, -1);
			return true;
		}
		return false;
	}

	public boolean ResetDataVector() {
		if (dataVector != null) {
			Arrays.fill(dataVector, -1);
			return true;
		}
		return false;
	}

	public boolean FillVector(Collection<TimeLineDataBlock> array) {

		Date oldestDate = TimeStampUtility.GetDateNowDate();
		Date startTime = TimeStampUtility.GetDateNowDate();
		Date endTime = TimeStampUtility.GetDateNowDate();

		mAction = TimeLineData.BlockActionDef.IDLE;
		prevIndex = -1;

		// Without parent times, the start, end and oldest dates all default to now.
		if (parent.get().mOldestDate != null) {
			oldestDate = parent.get().mOldestDate;
		}
		if (parent != null && parent.get().startTime != null) {
			startTime = parent.get().startTime.getTime();
			endTime = parent.get().endTime.getTime();
		}

		// Computed before the loop so Draw knows which columns to shade as deleted.
		CalculateOldestDataIndex(oldestDate, startTime, endTime);
		synchronized (_mutexObject) {
			ResetDataVector();
			for (TimeLineDataBlock node : array) {
				if (TimeStampUtility.isTimeBefore(node.timestamp, startTime)) {
					// This block starts outsides the tracking bar. Its action
					// should be set in setMarkInVector
					// at the index -1
					SetMarkInVector(-1, node.blockAction);
					continue;
				}

				// The loop stops at the first block past endTime, so any blocks after it are not
				// read.
				if (TimeStampUtility.isTimeBefore(endTime, node.timestamp)) {
					break;
				}

				// The column is whole seconds since startTime divided by secPx. A block 125 s
				// after start with secPx 10 lands in column 12.
				int index = (int) ((TimeStampUtility.GetTimeDifferent(node.timestamp, startTime) / 1000L) / secPx);
				SetMarkInVector(index, node.blockAction);
			}
		}

		// Takes a new snapshot and returns true when the columns changed or the timeline is being
		// edited, telling the caller a redraw is due.
		if (refDataVector == null || !Arrays.equals(refDataVector, dataVector) || parent.get().isTimeLineInEditingMode) {
			refDataVector = Arrays.copyOf(dataVector, dataVector.length);

			return true;
		}

		return false;
	}

	public Date GetAdjustedDateFromMatrix(Date startDate, int beginningOffset) {
		// Inverse of the column mapping. An offset of 12 with secPx 10 gives startDate plus 120000
		// ms; the product is truncated to whole seconds first.
		return TimeStampUtility.AddMillisecondsToDate(startDate, (int) (beginningOffset * secPx) * 1000);
	}

	public int OffsetAssociatedWithDate(Date startDate) {
		// Stores the column of startDate relative to the parent's window start. A date 95 s after
		// the start with secPx 10 gives column 9.
		timeMarkerPosition = (int) (TimeStampUtility.GetTimeDifferent(startDate, parent.get().startTime.getTime())
				/ 1000 / secPx);

		return this.timeMarkerPosition;
	}

	/**
	 * Paints refDataVector using fixed codes rather than BlockActionDef. Code 1 is the event
	 * color, 2 is continuous, 3 is event on the top half and continuous on the bottom, 8 is dark
	 * gray, and 0 leaves the background. Painting starts from carriedAction.
	 */
	public void DrawOld() {
		ResetPic();
		GetStdDataPaint();

		synchronized (_mutexObject) {
			int action = this.carriedAction;
			if (layerTracking != null) {
				synchronized (_drawingLock) {
					for (int i = 0; i < refDataVector.length; i++) {

						if (refDataVector[i] != -1) {
							action = refDataVector[i];
						}

						if (action != 0) {
							final Paint p = GetStdDataPaint();
							if (action == 1) {
								p.setColor(event_Recording_Color);
								layerTracking.drawRect(i, 0, i + 1, imgTrackingView.getHeight(), p);
							} else if (action == 2) {
								p.setColor(continuous_Recording_Color);
								layerTracking.drawRect(i, 0, i + 1, imgTrackingView.getHeight(), p);
							} else if (action == 3) {
								p.setColor(event_Recording_Color);
								layerTracking.drawRect(i, 0, i + 1, imgTrackingView.getHeight() / 2, p);
								p.setColor(continuous_Recording_Color);
								layerTracking.drawRect(i, imgTrackingView.getHeight() / 2, i + 1,
										imgTrackingView.getHeight(), p);
							} else if (action == 8) {
								p.setColor(Color.DKGRAY);
								layerTracking.drawRect(i, 0, i + 1, imgTrackingView.getHeight(), p);
							}

						}

					}
				}
			}
			SwitchPic();
		}
	}

	public void Draw() {
		CleanTrackingImage();
		final Paint paint = GetPaint();

		synchronized (_mutexObject) {
			// Starts from the action carried in from before the window, so leading -1 cells are
			// painted with it.
			int previousAction = mAction.ordinal();
			if (layerTracking != null) {
				synchronized (_drawingLock) {
					for (int i = 0; i < refDataVector.length; i++) {
						// A cell set to -1 carries on the action of the previous
						// cell; any other value starts a new action
						if (refDataVector[i] != -1) {
							previousAction = refDataVector[i];
						}

						if (previousAction != TimeLineData.BlockActionDef.IDLE.ordinal()) {

							// A one-pixel-wide column spanning the ImageView height; the canvas
							// clips it to the bitmap.
							Rect rc = new Rect();
							rc.left = i;
							rc.top = 0;
							rc.right = i + 1;
							rc.bottom = imgTrackingView.getHeight();
							TimeLineData.BlockActionDef action = TimeLineData.BlockActionDef.of(previousAction);
							switch (action) {
								case EVENT:
									// Columns up to mOldestDataIndex are shaded gray, and so is
									// every column when the oldest data lies after the window. For
									// example, an index of 40 shades columns 0 to 40.
									// BEFORE_INTERVAL is -1, so with it every column keeps its
									// color.
									if (i > mOldestDataIndex && mOldestDataIndex != TimelineActionDef.OldestDataRef.AFTER_INTERVAL.Value()) {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.EVENT_COLOR);
									} else {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.DELETED_COLOR);
									}
									layerTracking.drawRect(rc, paint);
									break;
								case CONTINUOS:
									if (i > mOldestDataIndex && mOldestDataIndex != TimelineActionDef.OldestDataRef.AFTER_INTERVAL.Value()) {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.CONTINUOS_COLOR);
									} else {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.DELETED_COLOR);
									}

									layerTracking.drawRect(rc, paint);
									break;
								// BOTH splits the column: the top half is event-colored or light
								// gray, and the bottom half is continuous-colored or dark gray.
								case BOTH:
									if ((i > mOldestDataIndex) && (mOldestDataIndex != TimelineActionDef.OldestDataRef.AFTER_INTERVAL.Value())) {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.EVENT_COLOR);
									} else {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.DELETED_LIGHT_COLOR);
									}
									rc.bottom = imgTrackingView.getHeight() / 2;
									layerTracking.drawRect(rc, paint);

									if (i > mOldestDataIndex && mOldestDataIndex != TimelineActionDef.OldestDataRef.AFTER_INTERVAL.Value()) {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.CONTINUOS_COLOR);
									} else {
										SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.DELETED_COLOR);
									}
									rc.top = imgTrackingView.getHeight() / 2;
									rc.bottom = rc.top + imgTrackingView.getHeight() / 2;
									layerTracking.drawRect(rc, paint);
									break;
								case DELETED:
									SetPaintColor(paint, TimelineActionDef.BlockActionDefColor.DELETED_COLOR);
									layerTracking.drawRect(rc, paint);
									break;
							}
						}
					}
				}
			}

			// Hands the redrawn bitmap to the view under _drawingLock.
			PostOffscreenBuffer();
		}
	}

	private void ResetCarriedAction() {
		carriedAction = 0;
	}

	/**
	 * Paints slider_back over the strip area, erasing the previous columns before a redraw.
	 */
	private void ResetPic() {
		final Drawable background = getContext().getResources().getDrawable(R.drawable.slider_back);
		background.setBounds(0, 0, getWidth(), getHeight()/2);
		background.draw(layerTracking);
	}

	private void CleanTrackingImage() {
		final Drawable background = getContext().getResources().getDrawable(R.drawable.slider_back);
		background.setBounds(0, 0, getWidth(), getHeight()/2);
		background.draw(layerTracking);
	}

	private void SwitchPic() {
		if (imgTrackingView != null) {
			imgTrackingView.setImageBitmap(imgTracking);
		}
	}

	private void PostOffscreenBuffer() {

		synchronized (_drawingLock) {
			if (imgTrackingView != null) {
				imgTrackingView.setImageBitmap(imgTracking);
			}
		}
	}

	private Paint GetStdDataPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setStyle(Paint.Style.FILL);

		mPaint.setColor(Color.GRAY);

		mPaint.setStrokeWidth(1);
		return mPaint;
	}

	/**
	 * Reuses the single mPaint, resetting it to a gray fill on each call so no color carries over
	 * from the last column drawn.
	 */
	private Paint GetPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setStyle(Paint.Style.FILL);

		mPaint.setColor(Color.GRAY);

		mPaint.setStrokeWidth(1);
		return mPaint;
	}

	/**
	 * Always sets the color on the mPaint field; in Draw, the paint passed is mPaint itself.
	 * IDLE_COLOR has no case, so the color stays unchanged.
	 */
	private void SetPaintColor(Paint paint, TimelineActionDef.BlockActionDefColor color) {
		if (paint == null) {
			GetPaint();
		}
		switch (color) {
		case EVENT_COLOR:
			mPaint.setColor(event_Recording_Color);
			break;
		case CONTINUOS_COLOR:
			mPaint.setColor(continuous_Recording_Color);
			break;
		case DELETED_LIGHT_COLOR:
			mPaint.setColor(Color.LTGRAY);
			break;
		case DELETED_COLOR:
			mPaint.setColor(Color.DKGRAY);
			break;
		}
	}

	/**
	 * Integer-code variant. A negative index stores carriedAction for DrawOld, and indexes past
	 * the end are dropped. An occupied cell is OR-ed with the code, and code 0 also overwrites the
	 * next cell.
	 */
	private void SetMarkInVector(int index, int action) {
		if ((index < 0) || (index >= dataVector.length)) {
			if (index < 0) {
				this.carriedAction = action;
			}
		} else {
			if (dataVector[index] == -1) {
				dataVector[index] = action;
			} else {
				dataVector[index] |= action;

				// Fill intervals if interval (length) is not multiple of screen
				// width (px)
				if (action == 0) {
					if (dataVector.length > (index + 1)) {
						dataVector[index + 1] = action;
					}
				}
			}
		}

	}

	/**
	 * A negative index records mAction, so the action is carried in from column 0. Indexes past
	 * the last column are dropped.
	 */
	private void SetMarkInVector(int index, TimeLineData.BlockActionDef action) {
		if ((index < 0) || (index >= dataVector.length)) {
			if (index < 0) {
				mAction = action;
			}
			return;
		}

		if (dataVector[index] == -1) {
			dataVector[index] = action.ordinal();
		} else {
			// Two blocks in one column are merged by OR-ing their ordinals.
			dataVector[index] |= action.ordinal();
			// Fill intervals if interval (length) is not multiple of screen
			// width (px)

			if ((action == TimeLineData.BlockActionDef.IDLE) || action == TimeLineData.BlockActionDef.CONTINUOS) {
				if (dataVector.length > (index + 1)) {
					dataVector[index + 1] = action.ordinal();
				}
			}

		}
	}

	/**
	 * The sentinels -1 and -2 cannot clash with column indexes, which are 0 or more. An oldest
	 * date 400 s after start with secPx 10 gives index 40.
	 */
	public void CalculateOldestDataIndex(Date oldestDate, Date startTime, Date endTime) {
		// If Oldest Data is lesser than begin of window -> there are no lost
		// datas at all [Oldest Data ]----[----window----]
		if (TimeStampUtility.isTimeBefore(oldestDate, startTime)) {
			mOldestDataIndex = TimelineActionDef.OldestDataRef.BEFORE_INTERVAL.Value();
		}

		// If Oldest Data is greater than end of window -> there are no
		// available datas at all [----window----] ---- [Oldest Data]
		else if (TimeStampUtility.isTimeBefore(endTime, oldestDate)) {
			mOldestDataIndex = TimelineActionDef.OldestDataRef.AFTER_INTERVAL.Value();
		}

		else {
			mOldestDataIndex = (int) ((TimeStampUtility.GetTimeDifferent(oldestDate, startTime) / 1000L) / secPx);

		}

	}

	View.OnTouchListener timeLineTrackerTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int posToCommunicate;
			posToCommunicate = (int) event.getRawX();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// A press enters edit mode and records the raw screen x as the drag origin.
			case MotionEvent.ACTION_DOWN:
				parent.get().SetTimeLineInEditMode(true);
				parent.get().ChangeTouchImagesState(true);
				touchDownCordinate = posToCommunicate;
				CalculateXDelta(posToCommunicate);
				break;
			case MotionEvent.ACTION_UP:
				parent.get().SetTimeLineInEditMode(false);
				parent.get().ChangeTouchImagesState(false);
				break;

			case MotionEvent.ACTION_CANCEL:
				parent.get().SetTimeLineInEditMode(false);
				parent.get().ChangeTouchImagesState(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves reach CheckMovement only once 50 ms have passed since lastTimeTouchNotify;
				// a move inside that window just refreshes the stamp.
				if ((System.currentTimeMillis() - lastTimeTouchNotify) >= 50) {
					CheckMovement(posToCommunicate);
				} else {
					lastTimeTouchNotify = System.currentTimeMillis();
				}
				break;
			}

			// Always returns true, so this view consumes every touch event.
			return true;
		}
	};

	private void CalculateXDelta(int posToCommunicate) {
		_xDelta = posToCommunicate;
	}

	private void CheckMovement(int posToCommunicate) {
		int delta = posToCommunicate - _xDelta;
		// Changes of less than 2 px against the last reported delta are ignored.
		if (Math.abs(delta - move) >= 2) {
			move = delta;
			_xDelta = posToCommunicate;
			// Converts pixels to milliseconds and negates the result. Dragging 5 px right with
			// secPx 10 requests -50000 ms, shifting the window 50 s earlier.
			parent.get().TimeLineTrackingRequestChangeIntervalFromTouch((long) (delta * secPx * 1000) * -1);
		}

	}

	/**
	 * Debug dump of each block's timestamp and action to standard output.
	 */
	private void PrettyPrintBlocks(LinkedList<TimeLineDataBlock> blocks) {
		Iterator<TimeLineDataBlock> iteratorDataBlocks = blocks.iterator();
		TimeLineDataBlock block;
		System.out.println("TimeLine Draw data block");
		while (iteratorDataBlocks.hasNext()) {
			block = iteratorDataBlocks.next();
			System.out.println("TimeLineDraw data Block " + TimeStampUtility.GetDateFormatted(block.GetTimestamp())
					+ " action " + block.GetBlockAction());
		}

	}

	/**
	 * Debug dump of every dataVector cell to standard output.
	 */
	private void PrettyPrintDataArray() {
		System.out.println("<<<<<<<<<<< Pretty print data array >>>>>>>>>>>>>");
		for (int i = 0; i < dataVector.length; i++) {
			System.out.println("TimeLineDraw data array  Value " + dataVector[i] + " at index " + i);
		}

	}

	/**
	 * Debug dump of every refDataVector cell to standard output.
	 */
	private void PrettyPrintRefArray() {
		System.out.println("<<<<<<<<<<< Pretty print master array >>>>>>>>>>>>>");
		for (int i = 0; i < refDataVector.length; i++) {
			System.out.println("Value " + refDataVector[i] + " at index " + i);
		}

	}

}
