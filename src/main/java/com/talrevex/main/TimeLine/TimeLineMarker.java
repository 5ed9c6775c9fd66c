/*
 * Draggable marker on the timeline that shows the time at its position. A drag or a call to
 * MoveToOffset sets the marker's left margin, clamped to the parent's width. The parent TimeLine
 * turns that margin into a time through MarkerHasMoved, and SetCurrentTime stores it and shows it.
 * While the timeline is in editing mode, which touch down turns on and touch up or cancel turns
 * off, each new time is also passed to the parent's delegate. Init must run first: it sets the
 * parent, the text view and the touch listener, and it gives currentTime the non-null value
 * SetCurrentTime needs.
 */
package com.talrevex.main.TimeLine;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.main.R;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.TimeStampUtility;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;


public class TimeLineMarker extends LinearLayout {

  int _xDelta;
  int compX;
  TextView txtTimeLineMarker;
  WeakReference<TimeLine> parent;
  Date currentTime;
  boolean shouldNotify = false;
  long lastNotification;
  int move = 0;

  /**
   * Messages with what 1 run UpdateCurrentTime on the thread whose looper this handler was built
   * on; other codes are ignored.
   */
  private Handler notifycationHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          UpdateCurrentTime();
          break;
        default:
          break;
      }
    }
  };

  public TimeLineMarker(Context aContext, AttributeSet anAttributeSet) {
    super(aContext, anAttributeSet);
  }

  public TimeLineMarker(Context aContext) {
    super(aContext);
  }

  /**
   * The calendar is set to 1 ms after the epoch only so that currentTime is non-null;
   * SetCurrentTime does nothing until then.
   */
  public void Init(TimeLine aParent) {
    parent = new WeakReference<TimeLine>(aParent);
    txtTimeLineMarker = findViewById(R.id.txtTimeLineMarker);
    setOnTouchListener(timeLineMarkerTouchListener);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(1);
    currentTime = TimeStampUtility.AdjustLocalToUTC(calendar.getTime());
  }

  /**
   * With a parent 1000 px wide and a marker 100 px wide, an offset of 950 becomes 900 and -20
   * becomes 0.
   */
  public void MoveToOffset(int offset, boolean updateTime) {
    RelativeLayout.LayoutParams params;

    View parentView = (View) this.getParent();
    CGSize parentSize = new CGSize(parentView.getWidth(), parentView.getHeight());

    params = (RelativeLayout.LayoutParams) this.getLayoutParams();

    // keep the marker inside the parent view
    if (offset > parentSize.GetWidth() - this.getWidth()) {
      offset = (int) (parentSize.GetWidth() - this.getWidth());
    } else if (offset < 0) {
      offset = (0);
    }

    params.leftMargin = offset;
    this.setLayoutParams(params);
    compX = params.leftMargin;

    if (updateTime) { //update the current time
      SetCurrentTime(parent.get().MarkerHasMoved(compX));
    }
  }


  /**
   * The new time is only stored and shown once Init has set currentTime.
   */
  public void SetCurrentTime(Date aCurrentTime) {
    if (currentTime != null) {
      currentTime = aCurrentTime;
      if (parent.get().isTimeLineInEditingMode()) {
        parent.get().delegate.get().TimeLineChangedCurrentTime(currentTime);
      }

      // The thread is picked by name: a thread whose name contains "main" updates the text
      // directly, and any other posts message 1.
      if (Thread.currentThread().getName().contains("main")) {
        UpdateCurrentTime();
      } else {
        notifycationHandler.sendEmptyMessage(1);
      }
    }
  }

  public int getLeftMargin() {
    RelativeLayout.LayoutParams params;
    params = (RelativeLayout.LayoutParams) this.getLayoutParams();
    return params.leftMargin;
  }

  /**
   * The UTC time is cut to whole seconds and shifted to local time before it is formatted; only
   * the text view's own bounds are redrawn.
   */
  private void UpdateCurrentTime() {
    Date localTime = TimeStampUtility.AdjustUTCToLocalClipOnSecond(
        TimeStampUtility.GetDateFormattedToSecondPrecison(currentTime));
    txtTimeLineMarker.setText(TimeStampUtility.GetDateFormattedToSecondPrecison(localTime));
    Rect bound = new Rect(txtTimeLineMarker.getLeft(), txtTimeLineMarker.getTop(),
        txtTimeLineMarker.getRight(), txtTimeLineMarker.getBottom());
    txtTimeLineMarker.invalidate(bound);
  }

  /**
   * Pointer down and up are ignored. Every event redraws the parent and is consumed by returning
   * true.
   */
  View.OnTouchListener timeLineMarkerTouchListener = new View.OnTouchListener() {
    public boolean onTouch(View view, MotionEvent event) {
      // Raw X is in screen coordinates, so it stays steady while the marker itself moves under the
      // finger.
      final int X = (int) event.getRawX();
      switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
          //update the delta from where the touch is to the left edge of the marker
          CalculateXDelta(X);
          parent.get().SetTimeLineInEditMode(true);
          break;

        case MotionEvent.ACTION_POINTER_UP:
          break;

        case MotionEvent.ACTION_UP:
          parent.get().SetTimeLineInEditMode(false);
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          break;

        case MotionEvent.ACTION_MOVE:
          CalculateMove(X);
          break;
        case MotionEvent.ACTION_CANCEL:
          parent.get().SetTimeLineInEditMode(false);
          break;
      }
      parent.get().invalidate();
      return true;
    }
  };

  private void CalculateXDelta(int X) {
    RelativeLayout.LayoutParams params;

    //update the delta from where the touch is to the left edge of the marker
    params = (RelativeLayout.LayoutParams) this.getLayoutParams();
    // This is the finger's offset from the marker's left edge, so dragging keeps the marker from
    // jumping under the finger. The drag's moves are filtered against where the marker is now,
    // which MoveToOffset may have changed since the last drag.
    _xDelta = X - params.leftMargin;
    move = params.leftMargin;
  }

  private void CalculateMove(int moveX) {
    RelativeLayout.LayoutParams params;
    View parentView = (View) this.getParent();
    CGSize parentSize = new CGSize(parentView.getWidth(), parentView.getHeight());

    params = (RelativeLayout.LayoutParams) this.getLayoutParams();

    // ignore moves smaller than 5 pixels
    if (Math.abs(moveX - _xDelta - move) < 5) {
      return;
    }
    move = (moveX - _xDelta);

    if (move > parentSize.GetWidth() - this.getWidth()) {
      move = (int) (parentSize.GetWidth() - this.getWidth());
    } else if (move < 0) {
      move = 0;
    }

    params.leftMargin = move;
    this.setLayoutParams(params);
    compX = params.leftMargin;
    // Unlike MoveToOffset, a drag always asks the parent for the time at the new position.
    SetCurrentTime(parent.get().MarkerHasMoved(compX));
  }
}
