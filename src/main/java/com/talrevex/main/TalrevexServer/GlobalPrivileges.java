/*
 * Holds the permission flags for one login, read from an XML element whose child elements each
 * name an operation and whether it is granted. InitializeWithXml first restores the defaults, then
 * passes each child element's Operation and Granted attributes to SetGenericPrivileges, which sets
 * the matching flag. Afterwards it publishes the alarm-list and player flags through the shared
 * ObservationManager under "PrivilegesNotification". Other code reads the flags through the
 * getters.
 */
package com.talrevex.main.TalrevexServer;

import com.talrevex.main.Utility.ObservationManager;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GlobalPrivileges {
	/**
	 * GRANTED and OPERATION are the attribute names read from each child element; the other
	 * constants are the Operation values that are recognised.
	 */
	static final String GRANTED = "Granted"; 
	static final String OPERATION = "Operation";
	static final String ACKNOWLEDGE_ALARM = "AcknowledgeAlarm";
	static final String BLOCK_ALARM = "BlockAlarm";
	static final String CLIENT_SHOW_ALARM_LIST = "ClientShowAlarmList";
	static final String CLIENT_SHOW_CAMERA_LIST = "ClientShowCameraList";
	static final String CLIENT_SHOW_PLAYER = "ClientShowPlayer";
	static final String CLIENT_START = "ClientStart";
	
	boolean acknowledgeAlarm;
	public boolean isBlockAlarm() {
		return blockAlarm;
	}
	public void setBlockAlarm(boolean blockAlarm) {
		this.blockAlarm = blockAlarm;
	}
	public boolean isAcknowledgeAlarm() {
		return acknowledgeAlarm;
	}
	public void setAcknowledgeAlarm(boolean acknowledgeAlarm) {
		this.acknowledgeAlarm = acknowledgeAlarm;
	}
	public boolean isClientShowAlarmList() {
		return clientShowAlarmList;
	}
	public void setClientShowAlarmList(boolean clientShowAlarmList) {
		this.clientShowAlarmList = clientShowAlarmList;
	}
	public boolean isClientShowCameraList() {
		return clientShowCameraList;
	}
	public void setClientShowCameraList(boolean clientShowCameraList) {
		this.clientShowCameraList = clientShowCameraList;
	}
	public boolean isClientShowPlayer() {
		return clientShowPlayer;
	}
	public void setClientShowPlayer(boolean clientShowPlayer) {
		this.clientShowPlayer = clientShowPlayer;
	}
	public boolean isClientStart() {
		return clientStart;
	}
	public void setClientStart(boolean clientStart) {
		this.clientStart = clientStart;
	}
	public GlobalPrivileges() {
		super();
	}
	boolean blockAlarm;  
	boolean clientShowAlarmList;
	/**
	 * Starts true, which matches the reset default; clientStart, by contrast, starts false at
	 * construction and becomes true only after ResetPrivileges.
	 */
	boolean clientShowCameraList = true;
	boolean clientShowPlayer;
	boolean clientStart;
	
	/**
	 * An unknown operation matches no branch and is ignored. new Boolean(String) gives true only
	 * for "true" in any letter case, so "True" grants, while "1", "yes" or a missing attribute
	 * (getAttribute returns "") denies.
	 */
	private void SetGenericPrivileges(String operation, String granted) 
	{ 
	     if (operation.equals(ACKNOWLEDGE_ALARM)) { 
	    	 setAcknowledgeAlarm(new Boolean(granted));
	     } 
	     else if (operation.equals(CLIENT_SHOW_ALARM_LIST)) {
	    	 setClientShowAlarmList(new Boolean(granted));
	     } 
	     else if (operation.equals(CLIENT_SHOW_CAMERA_LIST)) {
	    	 setClientShowCameraList(new Boolean(granted)); 
	     } 
	     else if (operation.equals(BLOCK_ALARM)) {
	    	 setBlockAlarm(new Boolean(granted));
	     } 
	     else if (operation.equals(CLIENT_SHOW_PLAYER)) {
	    	 setClientShowPlayer(new Boolean(granted)); 
	     } 
	     else if (operation.equals(CLIENT_START)) {
	    	 setClientStart(new Boolean(granted)); 
	     } 
	}
	
	public void InitializeWithXml(Element element)
	{
		// The reset comes first so that a flag absent from this element falls back to its default
		// instead of keeping the previous login's value; it runs even when the element has no
		// children.
		ResetPrivileges();
		if(element.hasChildNodes()){
			NodeList children = element.getChildNodes();
			int length = children.getLength();
			Element child;
			
			for (int i = 0; i < length; i++) {
				// A text or comment child between entries is passed over.
				if (!(children.item(i) instanceof Element))
					continue;
				child = (Element) children.item(i);
				String opAttr = child.getAttribute(OPERATION);
				String grantedAttr = child.getAttribute(GRANTED);
				SetGenericPrivileges(opAttr,grantedAttr);
			}
			// Only these two flags are published, and only when the element had children; they
			// carry the values after every entry has been applied.
			HashMap<String,Boolean> info = new HashMap<String, Boolean>();
			info.put(CLIENT_SHOW_ALARM_LIST,clientShowAlarmList);
			info.put(CLIENT_SHOW_PLAYER,clientShowPlayer);
			 
			ObservationManager.getInstance().NotifyObserver("PrivilegesNotification", info);
		}
		
	}
	/**
	 * Defaults deny everything except the camera list and client start.
	 */
	private void ResetPrivileges()
	{
		 setAcknowledgeAlarm(false);
		 setBlockAlarm(false);
		 setClientShowAlarmList(false);
		 setClientShowCameraList(true);
		 setClientShowPlayer(false);
		 setClientStart(true);
	}
}
