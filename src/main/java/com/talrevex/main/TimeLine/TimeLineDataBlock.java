/*
 * Holds one timeline block as a timestamp and an action kind; blocks compare by timestamp alone.
 */
package com.talrevex.main.TimeLine;

import java.util.Date;

public class TimeLineDataBlock implements Comparable<TimeLineDataBlock> {

  Date timestamp;
  TimeLineData.BlockActionDef blockAction;

  public Date GetTimestamp() {
    return timestamp;
  }

  public TimeLineData.BlockActionDef GetBlockAction() {
    return blockAction;
  }


  public TimeLineDataBlock(Date aTimestamp, int aBlockAction) {
    timestamp = aTimestamp;
    // Codes outside 0 to 4 leave blockAction null, because BlockActionDef.of returns null for
    // them.
    blockAction = TimeLineData.BlockActionDef.of(aBlockAction);
  }


  @Override
  public int compareTo(TimeLineDataBlock another) {
    return GetTimestamp().compareTo(another.GetTimestamp());
  }
}
