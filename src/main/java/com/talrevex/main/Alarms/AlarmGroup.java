/*
 * Holds one alarm group's ID, name and display colour, filled from an XML element or with the
 * built-in System Failure defaults. Alarm reads the name and colour for display.
 * updateAlarmGroupStatus ignores its arguments and only broadcasts an
 * AlarmGroupStatusNotification.
 */
package com.talrevex.main.Alarms;

import android.graphics.Color;

import com.talrevex.main.Utility.ObservationManager;

import java.lang.ref.WeakReference;

import org.w3c.dom.Element;

public class AlarmGroup {
	int mID;
	String gName;
	String dispColor;
	WeakReference<AlarmGroups> mParent;

	static String attID = "ID";
	static String attName = "Name";
	static String attDisplayColor = "DisplayColor";

		
	public AlarmGroups getmParent() {
		return mParent.get();
	}

	public void setmParent(WeakReference<AlarmGroups> mParent) {
		this.mParent = mParent;
	}

	public int getmID() {
		return mID;
	}

	public void setmID(int mID) {
		this.mID = mID;
	}

	public String getgName() {
		return gName;
	}

	public void setgName(String gName) {
		this.gName = gName;
	}

	public String getDispColor() {
		return dispColor;
	}

	public void setDispColor(String dispColor) {
		this.dispColor = dispColor;
	}

	public void InitDefault() {
		this.mID = 0;
		this.gName = "System Failure";
		// Color.RED is 0xFFFF0000, so the colour string is "ffff0000", alpha first, without a
		// leading #.
		this.dispColor = Integer.toHexString(Color.RED);
	}
	
	public void InitWithXmlElement (Element elem) {
		// A null element leaves all fields unchanged; a non-numeric ID makes Integer.valueOf
		// throw.
		if (elem != null) {
			this.mID = Integer.valueOf(elem.getAttribute(attID));	
			this.gName = elem.getAttribute(attName);
			this.dispColor = elem.getAttribute(attDisplayColor);
		}		
	}

	public void updateAlarmGroupStatus(String active, String activeUnacked) {
		ObservationManager.getInstance().NotifyObserver("AlarmGroupStatusNotification", null);
	}
	
	//Prints the group for debugging
	public void PrettyPrint () {
		System.out.println("AlarmGroup with ID:" + this.mID +" Name:" + this.gName
				+ " DisplayColor:" + this.dispColor );
	}

}
