/*
 * Keeps the server's alarm groups in a map keyed by each group's ID, starting with one default
 * group and rebuilding the map from an XML element whose child elements each describe a group.
 * Status updates arrive as a second XML element and are routed to existing groups by ID. A
 * disconnection empties the map and notifies observers. Groups created here get a weak reference
 * back to this collection before they are initialised.
 */
package com.talrevex.main.Alarms;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.Utility.ObservationManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlarmGroups {
    WeakReference<EServer> mParent;
    HashMap<Integer, AlarmGroup> mGroupsCollection = new HashMap<>();

    public HashMap<Integer, AlarmGroup> getmGroupsCollection() {
        return mGroupsCollection;
    }

    public void setmGroupsCollection(HashMap<Integer, AlarmGroup> mGroupsCollection) {
        this.mGroupsCollection = mGroupsCollection;
    }

    public EServer getmParent() {
        return mParent.get();
    }

    public void setmParent(WeakReference<EServer> mParent) {
        this.mParent = mParent;
    }

    public AlarmGroups() {
        AlarmGroup ag = new AlarmGroup();
        ag.setmParent(new WeakReference<AlarmGroups>(this));
        // A new collection therefore holds exactly one group, stored under whatever ID InitDefault
        // gives it.
        ag.InitDefault();
        AddAlarmGroup(ag);

    }

    //init alarm groups with xml
    public void InitWithXmlElement(Element element) {
        // Clearing happens before the child check, so an element with no children leaves no groups
        // at all, not even the default one.
        mGroupsCollection.clear();
        if (!element.hasChildNodes())
            return;
        NodeList childNodes = element.getChildNodes();
        // Text between the group elements (line breaks, indentation) is passed over.
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (!(childNodes.item(i) instanceof Element))
                continue;
            AlarmGroup ag = new AlarmGroup();
            ag.setmParent(new WeakReference<AlarmGroups>(this));
            ag.InitWithXmlElement((Element) childNodes.item(i));
            AddAlarmGroup(ag);
        }
    }

    //add alarm group
    public void AddAlarmGroup(AlarmGroup ag) {
        if (ag != null) {
            // A group whose ID is already present replaces the earlier one; null is ignored.
            mGroupsCollection.put(ag.mID, ag);
        }
    }

    //get alarm group with groupID
    public AlarmGroup GetAlarmGroupWithID(int iID) {
        return mGroupsCollection.get(iID);
    }

    //update alarm group
    public void UpdateAlarmGroup(Element e) {
        if (!e.hasChildNodes())
            return;

        NodeList alarmGroupCollection = e.getChildNodes();
        for (int i = 0; i < alarmGroupCollection.getLength(); i++) {
            if (!(alarmGroupCollection.item(i) instanceof Element))
                continue;
            Element alarmGroupItem = (Element) alarmGroupCollection.item(i);
            // A non-numeric ID makes parseInt throw, which stops the loop so later groups keep
            // their old status; IDs with no matching group are skipped.
            AlarmGroup ag = GetAlarmGroupWithID(Integer.parseInt(alarmGroupItem.getAttribute(attID)));
            if (ag != null)
                ag.updateAlarmGroupStatus(alarmGroupItem.getAttribute(attActive), alarmGroupItem.getAttribute(attActiveUnacked));
        }
    }

    static String attActive = "Active";
    static String attActiveUnacked = "ActiveUnacked";
    static String attID = "ID";

    public void CleanAlarmGroupsCauseDisconnection() {
        mGroupsCollection.clear();
        // The notification carries no payload; after it the map holds no groups.
        ObservationManager.getInstance().NotifyObserver("AlarmGroupStatusNotification", null);
    }

    public void PrettyPrint(){
        // HashMap key order is unspecified, so groups print in no particular ID order.
        for(int k : mGroupsCollection.keySet()){
            AlarmGroup ag = mGroupsCollection.get(k);
            ag.PrettyPrint();
        }
    }
}
