/*
 * Holds one alarm definition read from an XML element, plus its latest state and timestamp, and
 * turns them into display text. An Alarm reaches server-wide data through a weak reference to its
 * AlarmDefinitions and from there to the EServer. Group lookups, the context key, the camera
 * checks in ConsideredActive and the names in GetAlarmObjs all follow that chain. The parent must
 * therefore be set, by InitWithXmlAndParent or InitAsServerCommError, before any of them is
 * called. State changes arrive through UpdateAlarmState, which broadcasts an
 * ActiveAlarmsNotification, and compareTo orders alarms by timestamp.
 */
package com.talrevex.main.Alarms;

import com.talrevex.main.AppDelegate;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.R;
import com.talrevex.main.Utility.ObservationManager;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Alarm.java - This is the data class for individual alarms
 * Each alarm is defined by ID, Severity, Type, and Text
 */
public class Alarm implements Comparable<Alarm> {

    int mID;
    int mSeverity;
    String mName;
    String mType;
    String mText;
    String mTimestamp;
    int mState;
    /**
     * Maps a group ID to the group object looked up on the server; each init method adds at most
     * one entry.
     */
    HashMap<Integer, AlarmGroup> mGroupsCollection = new HashMap<Integer, AlarmGroup>();
    /**
     * Maps a camera server ID to itself, used as a set: a camera listed twice in the XML is stored
     * once.
     */
    HashMap<Integer, Integer> mCamsCollection = new HashMap<Integer, Integer>();
    /**
     * Weak, so an alarm does not keep its definitions alive; get() returns null once they are
     * collected, and every chained lookup below would then throw.
     */
    WeakReference<AlarmDefinitions> mParent;

    /**
     * State codes as sent by the server; ACKED, UNACKED and ACTIVE lie strictly between INACTIVE
     * and BLOCKED, which the range test in ConsideredActive relies on.
     */
    public static final int INACTIVE = 0;
    public static final int ACKED = 1;
    public static final int UNACKED = 2;
    public static final int ACTIVE = 3;
    public static final int BLOCKED = 4;

    /**
     * XML attribute names read by the init methods.
     */
    static String attID = "ID";
    static String attName = "Name";
    static String attType = "Type";
    static String attText = "Text";
    static String attSeverity = "Severity";
    static String attAlarmGroup = "AlarmGroup";
    static String attCameraRefID = "CameraRefID";
    /**
     * Millisecond pattern shared by GetAdjustedTimeStamp and compareTo for parsing and formatting.
     */
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss.SSS";

    public AlarmDefinitions getmParent() {
        return mParent.get();
    }

    public int getmID() {
        return mID;
    }

    public void setmID(int mID) {
        this.mID = mID;
    }

    public int getmSeverity() {
        return mSeverity;
    }

    public void setmSeverity(int mSeverity) {
        this.mSeverity = mSeverity;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmText() {
        return mText;
    }

    public void setmText(String mText) {
        this.mText = mText;
    }

    public String getmTimestamp() {
        return mTimestamp;
    }

    public void setmTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }


    /**
     * True for ACKED, UNACKED and ACTIVE; INACTIVE, BLOCKED and any unknown code give false.
     */
    public boolean isActive() {
        int state = this.mState;
        if (state == Alarm.UNACKED || state == Alarm.ACKED || state == Alarm.ACTIVE)
            return true;
        else
            return false;
    }

    /**
     * True only for ACTIVE (3); an UNACKED (2) alarm gives false here.
     */
    public boolean isActiveUnacked() {
        return (this.mState == Alarm.ACTIVE) ? true : false;
    }

    /**
     * Reads ID, name, type, text and severity from the element, and ID and Severity must be
     * integers or parseInt throws. Unlike InitWithXmlAndParent it sets no parent, so mParent must
     * already be set for the group lookup.
     */
    public void InitWithXml(Element elem) {

        this.mID = Integer.parseInt(elem.getAttribute(attID));
        this.mName = elem.getAttribute(attName);
        this.mType = elem.getAttribute(attType);
        this.mText = elem.getAttribute(attText);
        this.mSeverity = Integer.parseInt(elem.getAttribute(attSeverity));
        // An empty Text attribute falls back to the name, so display code has text whenever Name
        // is set.
        if (this.mText.isEmpty()) this.mText = this.mName;
        //Get alarm group Association
        String alarmGroupID = elem.getAttribute(attAlarmGroup);
        // Only a single group ID is stored; a comma-separated list leaves the alarm without a
        // group.
        if (!alarmGroupID.contains(",")) {
            this.mGroupsCollection.put(Integer.parseInt(alarmGroupID), this.GetAssociateAlarmGroup(Integer.parseInt(alarmGroupID)));
        }
        if (elem.hasChildNodes()) {
            // getElementsByTagName searches all descendants, not only direct children, so nested
            // Camera elements count too.
            NodeList nChildNodeList = elem.getElementsByTagName("Camera");

            for (int i = 0; i < nChildNodeList.getLength(); i++) {
                Element cameraElement = (Element) nChildNodeList.item(i);

                int camID = Integer.parseInt(cameraElement.getAttribute(attCameraRefID));
                this.mCamsCollection.put(camID, camID);
            }
        }
    }

    //use group id
    //get camera element
    public void InitWithXmlAndParent(Element elem, AlarmDefinitions parent) {
        //Set parent
        this.mParent = new WeakReference<AlarmDefinitions>(parent);

        // Same parsing as InitWithXml, but with the parent set first, so the group lookup below
        // can reach the server's group list.
        this.mID = Integer.parseInt(elem.getAttribute(attID));
        this.mName = elem.getAttribute(attName);
        this.mType = elem.getAttribute(attType);
        this.mText = elem.getAttribute(attText);
        this.mSeverity = Integer.parseInt(elem.getAttribute(attSeverity));
        if (this.mText.isEmpty()) this.mText = this.mName;
        //Get alarm group Association
        String alarmGroupID = elem.getAttribute(attAlarmGroup);
        // A list such as "1,2" or an unknown group stores no group; the getters then return "".
        if (!alarmGroupID.contains(",") && this.GetAssociateAlarmGroup(Integer.parseInt(alarmGroupID)) != null) {
            this.mGroupsCollection.put(Integer.parseInt(alarmGroupID), this.GetAssociateAlarmGroup(Integer.parseInt(alarmGroupID)));
        }

        if (elem.hasChildNodes()) {
            NodeList nChildNodeList = elem.getElementsByTagName("Camera");

            for (int i = 0; i < nChildNodeList.getLength(); i++) {
                Element cameraElement = (Element) nChildNodeList.item(i);

                int camID = Integer.parseInt(cameraElement.getAttribute(attCameraRefID));
                this.mCamsCollection.put(camID, camID);
            }
        }
    }

    /**
     * This will init an Communication Error alarm
     */
    public void InitAsServerCommError(AlarmDefinitions parent) {
        // Builds the built-in alarm under ID 0 that stands for losing contact with the server:
        // named after the server's local name, severity 10, tied to group 0. AlarmDefinitions
        // keeps this entry across reloads.
        String eServerName;
        this.mParent = new WeakReference<AlarmDefinitions>(parent);
        eServerName = mParent.get().getmParent().mELocalName;
        this.mID = 0;
        this.mName = eServerName;
        this.mType = "ServerCommunicationError";
        this.mText = eServerName;
        this.mSeverity = 10;
        this.mGroupsCollection.put(0, this.GetAssociateAlarmGroup(0));
    }

    /**
     * Stores the timestamp before the state, so observers notified by UpdateAlarmState already see
     * the new time.
     */
    public void UpdateAlarmTimestampAndState(String timeStamp, String alarmState) {
        this.mTimestamp = timeStamp;
        this.UpdateAlarmState(alarmState);
    }

    public void UpdateAlarmTimestampAndState(String timeStamp, Integer alarmState) {
        this.mTimestamp = timeStamp;
        this.UpdateAlarmState(alarmState);
    }

    public void UpdateAlarmState(String newState) {
        // A non-numeric state string makes parseInt throw NumberFormatException before any
        // notification is sent.
        int intState = Integer.parseInt(newState);
        this.UpdateAlarmState(intState);
    }

    public void UpdateAlarmState(Integer newState) {
        // Notifies on every call, even when the state is unchanged.
        mState = newState;
        this.NotifyChangeStatus();
    }

    /**
     * Generates a key from eServerSQLID and AlarmID that is used to uniquely identify this alarm
     *
     * @return String of format [ServerID]-[AlarmID]
     */
    public String ContextKeyGenerator() {
        // E.g. server SQL ID 5 and alarm ID 12 give "5-12".
        return String.format("%d-%d", this.mParent.get().getmParent().mESID, this.mID);
    }

    public AlarmGroup GetAssociateAlarmGroup(int id) {
        // Follows alarm to definitions to server to its group list; InitWithXmlAndParent stores a
        // group only when this returns non-null.
        return this.mParent.get().getmParent().getmAlarmGroups().GetAlarmGroupWithID(id);
    }

    public boolean ConsideredActive() {

        // Every referenced camera must be known to the server's camera list; one missing camera
        // makes the alarm count as not active, whatever its state.
        Iterator<Integer> it = this.mCamsCollection.keySet().iterator();
        while (it.hasNext()) {
            int camID = it.next();
            Camera targetCam = this.mParent.get().getmParent().getmCameras().GetCameraWithServerID(this.mCamsCollection.get(camID));
            if (targetCam == null) {
                return false;
            }
        }


        // Then the state must be 1 to 3 and the severity positive: e.g. UNACKED (2) with severity
        // 3 gives true, while BLOCKED (4) or severity 0 gives false.
        if (this.mState > Alarm.INACTIVE && this.mState < Alarm.BLOCKED && this.mSeverity > 0) {
            return true;
        }
        return false;
    }

    public void NotifyChangeStatus() {
        // Observers get only the notification name with a null payload and must re-read alarm data
        // themselves.
        ObservationManager.getInstance().NotifyObserver("ActiveAlarmsNotification", null);
    }

    //  Returns the timestamp from the xml (UTC time, e.g. "2011-06-07 13:45:59.984")
    //  converted to the current time zone - e.g "2011-06-07 06:45:59.984"
    public String GetAdjustedTimeStamp() {
        String alarmOriginaltime = mTimestamp;
        SimpleDateFormat formatterOrig = new SimpleDateFormat(DATE_FORMAT_NOW);
        formatterOrig.setTimeZone(TimeZone.getTimeZone("UTC"));

        //Convert to time in UTC to avoid processing our date object without timezone
        Date dateOrig = null;
        try {
            dateOrig = formatterOrig.parse(alarmOriginaltime);
        } catch (ParseException e) {
            e.printStackTrace();
            // A missing or malformed timestamp is returned as it came.
            return alarmOriginaltime;
        }

        // The parsed instant is printed with the same pattern in the device's default time zone,
        // so only the clock time, and possibly the date, shift.
        SimpleDateFormat formatterCurrent = new SimpleDateFormat(DATE_FORMAT_NOW);
        formatterCurrent.setTimeZone(TimeZone.getDefault());
        return formatterCurrent.format(dateOrig);
    }

    public String GetAlarmGroupIdentity() {

        // Returns "" when no group is stored; with several entries, the last one in HashMap
        // iteration order wins.
        String group = "";
        Iterator<Integer> it = this.mGroupsCollection.keySet().iterator();
        while (it.hasNext()) {
            int groupID = it.next();
            group = this.mGroupsCollection.get(groupID).gName;
        }

        // Names containing "System Failure", such as the group from AlarmGroup.InitDefault, are
        // replaced with the localized resource text.
        if (group.contains("System Failure"))
            group = AppDelegate.getAppContext().getString(R.string.SystemFailureGroup);

        return group;
    }

    //Retrieve the display color of this alarm
    public String GetAlarmGroupColor() {
        // Same selection as GetAlarmGroupIdentity: "" with no group, else the stored colour
        // string.
        String groupColor = "";

        Iterator<Integer> it = this.mGroupsCollection.keySet().iterator();
        while (it.hasNext()) {
            int groupID = it.next();
            groupColor = this.mGroupsCollection.get(groupID).dispColor;
        }
        return groupColor;
    }

    //Retrieve alarm status
    public String GetAlarmStatus() {
        // INACTIVE, BLOCKED and any unknown code return null, not "", so callers must check for
        // null.
        String alarmStatus = "";
        switch (mState) {
            case Alarm.ACKED:
                alarmStatus = AppDelegate.getAppContext().getString(R.string.TxtAlarmAcked);
                break;
            case Alarm.UNACKED:
                alarmStatus = AppDelegate.getAppContext().getString(R.string.TxtAlarmUnacked);
                break;
            case Alarm.ACTIVE:
                alarmStatus = AppDelegate.getAppContext().getString(R.string.TxtAlarmActive);
                break;
            default:
                alarmStatus = null;
                break;
        }
        return alarmStatus;
    }

    //Retrieve text alarm objects:
    //concatenates all the object names as strings.
    public String GetAlarmObjs() {

        // Branches in order: camera names first, then fixed placeholders by exact type, then a
        // single space for other types containing System or Alarm, else the alarm text, translated
        // if it names a string resource.
        String objDesc = "";
        if (this.mCamsCollection.size() >= 1) {

            //for each object in the alarm...
            Iterator<Integer> it = this.mCamsCollection.keySet().iterator();
            while (it.hasNext()) {
                int objID = it.next();
                //for each: determine whether the instance can be a camera from the active list
                Camera currCamera = this.mParent.get().mParent.get().getmCameras().GetCameraWithServerID(this.mCamsCollection.get(objID));
                if (objDesc != "") {
                    objDesc = objDesc + ", ";
                }
                if (currCamera != null)
                    objDesc = objDesc + currCamera.getmCameraName();
                else
                    objDesc = objDesc + "<" + AppDelegate.getAppContext().getString(R.string.TxtUnknown) + ">";
            }

        } else if (this.mType.equals("CameraRecordEvent") || this.mType.equals("CameraCommunicationError")) {

            objDesc = "<" + AppDelegate.getAppContext().getString(R.string.TxtUnknown) + ">";


        } else if (this.mType.equals("SystemInternalError") || this.mType.equals("SystemRestarted") || this.mType.equals("SystemClientKeepAliveTimeout")) {

            objDesc = "<" + AppDelegate.getAppContext().getString(R.string.TxtSeeLogForDetails) + ">";
        } else if (this.mType.contains("System") || this.mType.contains("Alarm")) {

            // Checked after the exact System types above, so those keep their see-log placeholder.
            objDesc = " ";

        }
        else {
            //use a translated string resource when the text names one
            int translateTextId = AppDelegate.getAppContext().getResources().getIdentifier(mText, "string", "com.talrevex.main");
            // getIdentifier returns 0 when no string resource has the name held in mText, so the
            // raw text is shown.
            if (translateTextId != 0)
                objDesc = AppDelegate.getAppContext().getResources().getString(translateTextId);
            else
                objDesc = mText;
        }

        return objDesc;
    }

    //Prints the alarm for debugging
    public void PrettyPrint() {
        // Writes to standard output, followed by one line per stored group ID and camera ID.
        System.out.println("Alarm with ID:" + this.mID + " /n Name:" + this.mName
                + " /n Type:" + this.mType + " Text:"
                + this.mText + " Severity:" + this.mSeverity);

        Iterator<Integer> iterator = this.mGroupsCollection.keySet().iterator();

        while (iterator.hasNext()) {
            int key = iterator.next();
            AlarmGroup alarmGroup = this.mGroupsCollection.get(key);
            System.out.println("AlarmGroup:" + alarmGroup.mID);
        }

        iterator = this.mCamsCollection.keySet().iterator();

        while (iterator.hasNext()) {
            int key = iterator.next();
            System.out.println("Cam:" + mCamsCollection.get(key));
        }
    }

    @Override
    public int compareTo(Alarm alarm) {

        // Orders by parsed timestamp, earliest first in an ascending sort; if either timestamp
        // fails to parse, the pair compares as equal (0).
        SimpleDateFormat formatterCurrent = new SimpleDateFormat(Alarm.DATE_FORMAT_NOW);
        int result = 0;
        try {
            result = formatterCurrent.parse(this.getmTimestamp()).compareTo(formatterCurrent.parse(alarm.getmTimestamp()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }
}
