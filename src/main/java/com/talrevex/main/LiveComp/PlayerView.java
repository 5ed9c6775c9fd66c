/*
 * Recorded-playback panel built on LivePanelRecorded. It adds one behaviour: it forwards a long
 * click to its delegate and reports the click as consumed.
 */
package com.talrevex.main.LiveComp;

import com.talrevex.main.LivePanelRecorded;
import com.talrevex.main.Panel;
import com.talrevex.main.RecordedCameraItem;

import java.util.Hashtable;

public class PlayerView extends LivePanelRecorded
{
	Hashtable<Integer, RecordedCameraItem>	mViewItems;

	public PlayerView (Panel parent, LivePanelRecorded.LivePanelRecordedDelegate delegate)
	{
		super(parent,delegate);
	}

	@Override
	public boolean onLongClick()
	{
		// Returning true tells the caller the long click was handled.
		mDelegate.LivePanelDidLongClick();
		return true;
	}
}
