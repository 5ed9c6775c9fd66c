/*
 * Keeps one server's alarms keyed by alarm ID and applies XML updates to them. setmParent must
 * come first: it links the owning server and, when the collection is empty, adds the built-in
 * communication-error alarm under ID 0. InitWithXmlElement then reloads all definitions but keeps
 * that entry, and UpdateAlarm later applies timestamp and state changes to alarms already defined.
 */
package com.talrevex.main.Alarms;

import com.talrevex.main.TalrevexServer.EServer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *	AlarmDefinitions.java - This class allocates a collection of Alarms
 *	*/

public class AlarmDefinitions {

	/**
	 * Key 0 is reserved for the server communication-error alarm.
	 */
	HashMap<Integer, Alarm> mAlarmDefsCollection = new HashMap<Integer, Alarm>();
    WeakReference<EServer> mParent;

    static String attID = "ID";
    static String attTimeStamp = "TimeStamp";
    static String attState = "State";

    public HashMap<Integer, Alarm> getmAlarmDefsCollection() {
		return mAlarmDefsCollection;
	}

	public void setmAlarmDefsCollection(HashMap<Integer, Alarm> mAlarmDefsCollection) {
		this.mAlarmDefsCollection = mAlarmDefsCollection;
	}

	public EServer getmParent() {
		return mParent.get();
	}

	public void setmParent(WeakReference<EServer> mParent) {
		this.mParent = mParent;

		//Add a system alarm for server communication errors
		if (this.mAlarmDefsCollection.isEmpty()) {
			Alarm serverCommError = new Alarm();
			serverCommError.InitAsServerCommError(this);
			this.mAlarmDefsCollection.put(serverCommError.mID, serverCommError);
		}
	}

	public void ClearDefinitions () { 
		synchronized (this.mAlarmDefsCollection){
			// Keeps only the entry at key 0 across the clear.
			Alarm serverCommError = this.mAlarmDefsCollection.get(0);
			this.mAlarmDefsCollection.clear();
			this.mAlarmDefsCollection.put(0, serverCommError);
		}
	}

	public void InitWithXmlElement(Element element)
	{
		this.ClearDefinitions();
		if (element.hasChildNodes()) {
			NodeList nChildNodeList = element.getChildNodes();

			for (int i = 0; i < nChildNodeList.getLength(); i++) {
				// Text between the alarm elements (line breaks, indentation) is passed over.
				if (!(nChildNodeList.item(i) instanceof Element))
					continue;
				//Each alarm keeps a reference to the definitions owning it
				Alarm alarm = new Alarm();
				alarm.InitWithXmlAndParent((Element) nChildNodeList.item(i), this);

				// XML alarms with ID 0 are dropped, so they cannot replace the communication-error
				// alarm.
				if (alarm.mID != 0) {
					// Under the lock that the readers on the main thread hold while iterating.
					synchronized (this.mAlarmDefsCollection) {
						this.mAlarmDefsCollection.put(alarm.mID, alarm);
					}
				}
			}
		}
	}

	public Alarm GetAlarmWithID (int id) {
		return this.mAlarmDefsCollection.get(id);
	}

	public void UpdateAlarm (Element element) {

		if (element.hasChildNodes()) {
			NodeList nChildNodeList = element.getChildNodes();

			for (int i = 0; i < nChildNodeList.getLength(); i++) {
				if (!(nChildNodeList.item(i) instanceof Element))
					continue;
				Element alarmElem = (Element) nChildNodeList.item(i);
				// Each child carries ID, TimeStamp and State; IDs not in the collection are
				// ignored.
				int id = Integer.parseInt(alarmElem.getAttribute(attID));
				Alarm targetAlarm = this.mAlarmDefsCollection.get(id);

				if (targetAlarm != null) {
					targetAlarm.UpdateAlarmTimestampAndState(alarmElem.getAttribute(attTimeStamp), alarmElem.getAttribute(attState));
				}
			}
		}
	}

	//Prints all alarms for debugging
	public void PrettyPrint() {
		
		Iterator<Integer> iterator = this.mAlarmDefsCollection.keySet().iterator();
		
		while (iterator.hasNext()) {
		   int key = iterator.next();
		   Alarm alarm = this.mAlarmDefsCollection.get(key);
		   alarm.PrettyPrint();
		}	
	}
}
