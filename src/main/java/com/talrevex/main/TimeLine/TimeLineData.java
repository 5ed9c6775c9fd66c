package com.talrevex.main.TimeLine;

import android.graphics.Bitmap;

import com.talrevex.StreamingHandlers.TimeLineDataHandler;
import com.talrevex.main.AppContext;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Utility.ExecutorPoolDispatcher;
import com.talrevex.main.Utility.TimeStampUtility;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimeLineData implements TimeLineDataHandler.TimeLineDataHandlerDelegate {

  public interface TimeLineDataDelegate {

    void ReturnImage(Bitmap aImage);

    void TimeLineDateRequestComplete();
  }

  public class LastRequest {

    public LastRequest(Date startTime, Date endTime) {
      this.startTime = startTime;
      this.endTime = endTime;
    }

    Date startTime;
    Date endTime;
  }

  public enum BlockActionDef {
    IDLE, EVENT, CONTINUOS, BOTH, DELETED;

    /**
     * Codes outside 0–4 return null, so a block's action may be null.
     */
    public static BlockActionDef of(int aValue) {
      switch (aValue) {
        case 0:
          return IDLE;
        case 1:
          return EVENT;
        case 2:
          return CONTINUOS;
        case 3:
          return BOTH;
        case 4:
          return DELETED;
      }
      return null;
    }
  }

  //==================================================================================================================
  //Internal variables
  //==================================================================================================================
  WeakReference<TimeLine> parent;

  AppContext context;

  TimeLineDataDelegate delegate;

  TimeLineDataHandler handler;

  /// mDataCollection contains the event found on the server for the selected time period
  /// keyed by the block timestamp in milliseconds to make the list values unique
  SortedMap<Long, TimeLineDataBlock> mDataCollection = new TreeMap<Long, TimeLineDataBlock>();

  public boolean requestPending;
  boolean aRequestSendt = false;

  LastRequest lastRequest;

  Object lock;

  //==================================================================================================================
  //Internal methods
  //==================================================================================================================
  public TimeLineData(TimeLine aParent) {
    // The parent is held weakly so this object does not keep the TimeLine alive.
    parent = new WeakReference<TimeLine>(aParent);
    context = AppContext.getInstance();
    lock = new Object();
  }

  //==================================================================================================================
  //public methods
  //==================================================================================================================

  public LinkedList<TimeLineDataBlock> GetTimeLineData() {
    // This copies the values, but the copy is taken without the lock.
    return new LinkedList<TimeLineDataBlock>(mDataCollection.values());
  }

  public Collection<TimeLineDataBlock> GetTimeLineDataCollection() {
    // This is a live view backed by the map, not a copy.
    return mDataCollection.values();
  }

  //******************************************************************************************************************
  /// <summary>
  /// Remove all saved data
  /// </summary>
  public void CleanTimeLineData() {
    // The request flags are left as they are. The map is cleared under the lock that its readers
    // and FillTimeLineData hold.
    synchronized (lock) {
      mDataCollection.clear();
    }
    lastRequest = null;
  }

  //******************************************************************************************************************

  //==================================================================================================================
  //
  //Supporting methods
  //
  //==================================================================================================================

  /// <summary>
  /// Input is a List that is converted into a matrix for quick painting on screen
  /// </summary>
  /// <param name="aSecondTracking"> "aSecondTracking"	TimeLineTracking</param>
  public boolean UseListToFillMatrix(TimeLineTracking aSecondTracking) {
    // The lock keeps incoming blocks from changing the map while FillVector iterates the live
    // view.
    synchronized (lock) {
      return aSecondTracking.FillVector(GetTimeLineDataCollection());
    }
  }

  //******************************************************************************************************************
  /// <summary>
  /// Send a request for the interval "startTime" to "endTime" on the server to facilitate drawing on timeline
  /// The Input time are on UTC format
  /// </summary>
  /// <param name="startTime"> "startTime"	The start time</param>
  /// <param name="endTime">	"endTime"	The end time</param>
  private void RequestData(Date startTime, Date endTime) {
    if (startTime != null && endTime != null) { //check for valid timestamps
      // A new handler is built when the current one has no socket, its socket is disconnected, or
      // no request is marked as sent. Only a request already running on a connected socket makes
      // this call pending instead of sending.
      if (handler == null || handler.GetDataSocket() == null || !handler.GetDataSocket().isSocketConnect() || !aRequestSendt) { //create a new socket handler unless a request is already running on a connected one
        handler = new TimeLineDataHandler(this);
      } else {
        requestPending = true;
      }

      if (context.getmAppSettings().getmServers().isAServerConnect()) { //check if we are connected to a server
        if (!requestPending) {

          // The stored window is replaced only when either end moves by 1000 ms or more. Example:
          // start moves 400 ms and end moves 999 ms, so the previous window is sent again
          // unchanged.
          if (lastRequest == null) { //this is the first time we are calling the server
            lastRequest = new LastRequest(startTime, endTime);
          } else { // modify the timestemps only if differ for more than a sec
            if (Math.abs(startTime.getTime() - lastRequest.startTime.getTime()) >= 1000 || Math
                .abs(endTime.getTime() - lastRequest.endTime.getTime()) >= 1000) {
              lastRequest.startTime = startTime;
              lastRequest.endTime = endTime;
            }
          }
        }

        if (!requestPending) {
          // This stays true until the streaming-complete or no-data callback clears it, so later
          // calls go to the pending branch meanwhile.
          aRequestSendt = true;
          final Camera cam = parent.get().GetCam();
          if (cam != null) {
            // The handler and the times (lastRequest's, not the arguments passed in) are taken when
            // the task is queued: a clean or a later request may replace them before the pool
            // thread runs.
            final TimeLineDataHandler requestHandler = handler;
            final Date requestStart = lastRequest.startTime;
            final Date requestEnd = lastRequest.endTime;
            ExecutorPoolDispatcher.Dispatcher().Execute(new Runnable() {

              @Override
              public void run() {
                cam.getOwningServer()
                    .ReadTimeLineData(cam.getmServerCameraID(), requestHandler, requestStart,
                        requestEnd, true);
              }
            });
          }
        }
      }
    }
  }

  //******************************************************************************************************************
  /// <summary>
  /// Check if the input startDate and endDate is within the already retrieved time period, if so then do nothing. if
  /// not then update the requested time period
  /// </summary>
  /// <param name="startDate"> "startDate"	The start date.</param>
  /// <param name="endDate">	"endDate"	The end date.</param>
  /// <param name="timeInterval">	"timeInterval"	The time interval.</param>
  public void CheckForDateInCollection(Date startDate, Date endDate, long timeInterval) {
    if (lastRequest != null) {
      //check if requested time is less than what we have save on the mDataCollection
      if (startDate.getTime() < lastRequest.startTime.getTime() || endDate.getTime() > lastRequest.endTime.getTime()) { //retrieve some more data from the server else leave everything as it is

        //collect data on both sience to be on the safe side
        startDate = TimeStampUtility.AddMillisecondsToDate(startDate, -1 * timeInterval);
        endDate = TimeStampUtility.AddMillisecondsToDate(endDate, timeInterval);
      }

      /// Make sure that we are not requesting time outside the allowed search window
      if (endDate.getTime() > parent.get().endLimit.getTime().getTime()) {
        endDate = parent.get().endLimit.getTime();
      }

      // Only the uncovered part is fetched: the whole range when it overhangs both sides,
      // otherwise just the gap up to or from the stored boundary. Nothing is sent when the range
      // lies inside.
      if (startDate.getTime() < lastRequest.startTime.getTime() && endDate.getTime() > lastRequest.endTime
          .getTime()) { //the requested time is bigger than what we have so request all of it
        RequestData(startDate, endDate);
      } else if (startDate.getTime() < lastRequest.startTime.getTime()) { //just request the time up till the last requested time
        // RequestData may then store just this gap as lastRequest, so lastRequest describes the
        // last request rather than everything fetched.
        RequestData(startDate, lastRequest.startTime);
      } else if (endDate.getTime() > lastRequest.endTime.getTime()) {
        RequestData(lastRequest.endTime, endDate);
      }
    } else { //first time we are calling this function

      //get at least a day of empty space around the request in each direction
      if (timeInterval < TimeLine.TimeIntervalDef.T1DAY.Value()) {
        timeInterval = TimeLine.TimeIntervalDef.T1DAY.Value();
      }

      Date requestStart = TimeStampUtility.AddMillisecondsToDate(startDate, -1 * timeInterval);
      Date requestEnd = TimeStampUtility.AddMillisecondsToDate(endDate, timeInterval);

      if (requestEnd.getTime() > parent.get().endLimit.getTime().getTime()) {
        requestEnd = parent.get().endLimit.getTime();
      }

      RequestData(requestStart, requestEnd);
    }
  }

  //******************************************************************************************************************
  /// <summary>
  /// Searches for previous event.
  /// </summary>
  /// <param name="aTargetTime"> "aTargetTime"	The target time to search for.</param>
  /// <returns>The previous event data time.</returns>
  public Date SearchPreviousEvent(Date aTargetTime) {
    synchronized (lock) {
      Date lastBlockActionValue = null;

      if (mDataCollection.size() != 0) {
        // TreeMap values run in ascending timestamp order. This keeps the latest non-IDLE block
        // strictly before the target and stops at the first block at or after it.
        for (TimeLineDataBlock item : mDataCollection.values()) {
          if (item.GetTimestamp().before(aTargetTime)) {
            if (item.GetBlockAction() != BlockActionDef.IDLE) {
              lastBlockActionValue = item.GetTimestamp();
            }
          } else {
            break;
          }
        }

        return lastBlockActionValue;
      } else {
        return null;
      }
    }
  }

  //******************************************************************************************************************
  /// <summary>
  /// Searches for next event.
  /// </summary>
  /// <param name="aTargetTime"> "aTargetTime"	The target time to search for.</param>
  /// <returns>The next event data time.</returns>
  public Date SearchNextEvent(Date aTargetTime) {
    synchronized (lock) {
      Date lastBlockActionValue = null;

      if (mDataCollection.size() != 0) {
        // Returns the first non-IDLE block strictly after the target. A block exactly at the
        // target is skipped.
        for (TimeLineDataBlock item : mDataCollection.values()) {
          if (item.GetTimestamp().after(aTargetTime)) {
            if (item.GetBlockAction() != BlockActionDef.IDLE) {
              lastBlockActionValue = item.GetTimestamp();
              break;
            }

          }
        }

        return lastBlockActionValue;
      } else {
        return null;
      }
    }
  }
  //******************************************************************************************************************

  //==================================================================================================================
  //                                Delegate for receving results from network streaming
  //==================================================================================================================
  @Override
  public void FillTimeLineData(TimeLineDataBlock aTimeLineDataBlock) {
    if (mDataCollection != null) {
      synchronized (lock) {
        // Blocks are keyed by millisecond timestamp, so a block with the same timestamp replaces
        // the earlier one. Writing under the lock keeps FillVector and the searches from seeing
        // the map change mid-iteration.
        mDataCollection.put(aTimeLineDataBlock.timestamp.getTime(), aTimeLineDataBlock);
      }
    }
  }

  @Override
  public void TimeLineDataStreamingComplete() {
    // Clearing both flags lets the next RequestData build a new handler and send again.
    requestPending = false;
    aRequestSendt = false;
    // The timeline is held weakly: once it is gone, there is nothing to redraw.
    TimeLine timeLine = parent.get();
    if (timeLine != null) {
      timeLine.DataFetched(null);
    }
  }

  @Override
  public void NodataForTheSelectedInterval() {
    // Here the parent, if it still exists, is notified before the flags are cleared.
    TimeLine timeLine = parent.get();
    if (timeLine != null) {
      timeLine.DataFetched(null);
    }
    requestPending = false;
    aRequestSendt = false;
  }


  //==================================================================================================================
  //                                Debug methods
  //==================================================================================================================
  public void PrettyPrintTimeLineData() {
    System.out.println(">>>>>>> TimeLineBlock time pretty print <<<<<<<<<<<<");
    for (TimeLineDataBlock item : GetTimeLineData()) {
      System.out
          .println("TimeLineBlock time " + TimeStampUtility.GetDateFormatted(item.GetTimestamp())
              + " and Action " + item.GetBlockAction());
    }
  }

}
