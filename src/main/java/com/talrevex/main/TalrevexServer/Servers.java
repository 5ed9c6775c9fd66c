/*
 * Keeps every configured server by ID, the list of currently active servers, the server selected
 * for configuration and the one chosen for editing. Configuration XML fills the dictionary through
 * AddServerWithXml. setSelectedServer picks the configuration server and empties the active list,
 * which AddActiveServer then refills. Camera and alarm lookups search only the active list, in
 * insertion order. Events go out through the shared ObservationManager, and the global privileges
 * decide whether alarms may be acknowledged.
 */
package com.talrevex.main.TalrevexServer;

import android.util.Pair;

import com.talrevex.main.Alarms.Alarm;
import com.talrevex.main.Cam.CamLocalInfo;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Utility.ObservationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Servers {
	
	/**
	 * Read from the XML ID attribute and raised by AddServer(server, key).
	 */
	public int MaxID;	
	private HashMap<Integer,EServer> mEServerDictionary = new HashMap<Integer, EServer>();    
	private ArrayList<EServer> mActiveServers = new ArrayList<EServer>();
	private EServer mConfigurationServer;
	
	public EServer mEditableServer;
	GlobalPrivileges mGlobalPrivileges = new GlobalPrivileges();

	/**
	 * Each active server appends its own alarms to the one list, in active-list order.
	 */
	public ArrayList<Alarm> getAllActiveAlarms() {
		ArrayList<Alarm> activeAlarms = new ArrayList<>();
		for (EServer server : mActiveServers
             ) {
			server.FillActiveAlarms(activeAlarms);
		}
		return activeAlarms;
	}

	/**
	 * Returns (any active, any active and unacknowledged), counting only alarms whose
	 * ConsideredActive is true. Both locks are held so that code taking the same locks, such as
	 * AddActiveServer, cannot change the collections mid-scan.
	 */
	public Pair<Boolean,Boolean> getAlarmState()
	{
		boolean activeAlarms = false;
		boolean unackedAlarms = false;
		synchronized (mActiveServers) {
			for (EServer server : mActiveServers ) {
				HashMap<Integer,Alarm> alarms = server.getmAlarmDefinitions().getmAlarmDefsCollection();
				synchronized (alarms)
				{
					for (Alarm al : alarms.values()) {
						if (al.ConsideredActive()==true) {
							if (al.isActive()) activeAlarms = true;
							if (al.isActiveUnacked()) unackedAlarms = true;
						}
					}
				}
			}
		}
		return new Pair<>(activeAlarms,unackedAlarms);
	}
	
	public HashMap<Integer, EServer> getmEServerDictionary() {
		return mEServerDictionary;
	}

	public void setmEServerDictionary(HashMap<Integer, EServer> mEServerDictionary) {
		this.mEServerDictionary = mEServerDictionary;
	}
	public GlobalPrivileges getmGlobalPrivileges() {
		return mGlobalPrivileges;
	}
	public void setmGlobalPrivileges(GlobalPrivileges mGlobalPrivileges) {
		this.mGlobalPrivileges = mGlobalPrivileges;
	}

	public boolean UsesLegacyConfig()
	{
		// False when no configuration server is selected.
		return mConfigurationServer != null && mConfigurationServer.UsesLegacyConfig();
	}

	public EServer getmConfigurationServer() {
		return mConfigurationServer;
	}
	

	public Servers() {
		super();
	}
	
	public int ActiveServerCount(){ return mActiveServers.size(); }
	public EServer getmActiveServer(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index<0 || index>=mActiveServers.size()) return null;
		else return mActiveServers.get(index);
	}
	public EServer getmActiveServerWithClientID(int clientID)
	{
		for (EServer server : mActiveServers)
			if (server.mESClientID==clientID) return server;
		return null;
	}
	public EServer getmEditableServer() {
		return mEditableServer;
	}

	/**
	 * Any connected active server gives true; only when none is connected does the configuration
	 * server's state decide.
	 */
	public boolean isAServerConnect(){
		for (EServer es : mActiveServers)
			if (es.getIsServerConnect()) return true;
		if (mConfigurationServer != null) return mConfigurationServer.getIsServerConnect();
		return false;
	}
	public void AddServerWithXml(Element element) {
		// ОБРАБОТКА XML
		if (element.hasChildNodes())
		{
			// Integer.parseInt throws NumberFormatException if the ID attribute is missing or is
			// not a number.
			MaxID = Integer.parseInt(element.getAttribute("ID"));
			NodeList children = element.getChildNodes();
			int length = children.getLength();
			EServer es;
			for (int i = 0; i < length; i++) {
				// Text between the Server elements (line breaks, indentation) is passed over.
				if (!(children.item(i) instanceof Element)) continue;
				es = new EServer();
				es.setmParent(this);
				es.InitializeClassWithXml((Element) children.item(i));
				// Keyed by the ID the server read from its own XML, so a later server with the
				// same ID replaces the earlier one.
				AddServer(es);
			}
		}
	}

	public void AddActiveServer(EServer server)
	{
		server.setmParent(this);
		// Under the lock that getAlarmState holds while iterating.
		synchronized (mActiveServers) {
			mActiveServers.add(server);
		}
	}
	
	
	public void UpdateMissingViews()
	{
		for (EServer serv : mEServerDictionary.values()) serv.PopulateViewsLeaf();
	}
	public void AddServer(EServer server){
		mEServerDictionary.put(server.mESID, server);
	}
	/**
	 * Unlike AddServer(server), this stores the server under the given key and raises MaxID by
	 * one.
	 */
	public void AddServer(EServer server, int key){
	  	mEServerDictionary.put(key, server);
	   	MaxID++;
	}
	
	public void RemoveEServer(EServer server){
		mEServerDictionary.remove(server.mESID);
	}
	public void RemoveServerWithID(int ID){
		mEServerDictionary.remove(ID);
	}
 
	public EServer GetServerWithID(int ID){
		return mEServerDictionary.get(ID);
	}
		
	public int GetServersCollectionCount(){
		return mEServerDictionary.size();
	}
	
	public ArrayList<Integer> GetAllKeys() {
		ArrayList<Integer> key = new ArrayList<Integer>(mEServerDictionary.keySet());
		// Sorted ascending, because the dictionary's own order is not.
		Collections.sort(key);
		return  key;
	}
	
	/**
	 * Keys are gathered per active server in list order and are not sorted.
	 */
	public ArrayList<Integer> GetAllCameraKeys() {
		ArrayList<Integer> allKeys = new ArrayList<>();
		for (EServer server : mActiveServers) {
			allKeys.addAll(server.getmCameras().GetAllKeys());
		}
		return allKeys;
	}
	public int GetAllCameraCount(){
		int count=0;
		for (EServer server : mActiveServers) {
			count += server.getmCameras().GetCameraCount();
		}
		return count;
	}
	
	
	/**
	 * The first active server in list order that knows the camera wins; null when none does.
	 */
	public EServer GetServerForCamera(int cameraID)
	  {
			for (EServer server : mActiveServers) {
				if (server.getmCameras().GetCameraInfoWithID(cameraID)!=null) return server;
			}
			return null;
	  }
	
	 public CamLocalInfo GetCameraInfoWithID(int cameraID)
	 {
		 for (EServer server : mActiveServers) 	{
			 CamLocalInfo info = server.getmCameras().GetCameraInfoWithID(cameraID);
			 if (info!=null) return  info;
		 }
		 return null;
	 }
	 public Camera GetCameraWithID(int cameraID)
	 {
		 for (EServer server : mActiveServers) {
			 Camera cam = server.getmCameras().GetCameraWithID(cameraID);
			 if (cam!=null) return  cam;
		 }
		 return null;
	 }

	 /**
	  * Active servers are cleared first in every case. A negative ID deselects; an ID not in the
	  * dictionary also leaves mConfigurationServer null and skips setting the flag.
	  */
	 public void setSelectedServer(int serverID){
		 ClearActiveServers();
		 if (serverID<0) mConfigurationServer = null;
		 else {
			 mConfigurationServer = mEServerDictionary.get(serverID);
			 if (mConfigurationServer == null) return;
			 mConfigurationServer.setIsConfigurationServer(true);
		 }
	 	}
	 public void ClearActiveServers()
	 {
		 // The configuration server stays connected; only the other active servers are
		 // disconnected before the list is emptied.
		 for (EServer server : mActiveServers)
			 if (!server.getIsConfigurationServer()) server.Disconnect();
		 synchronized (mActiveServers) {
			 mActiveServers.clear();
		 }
	 }

	public void setEditableServer(int serverID){
		mEditableServer=mEServerDictionary.get(serverID);
	}
	 
	public void DisconnectMe(){
		// The configuration server is disconnected before setSelectedServer(-1) drops the
		// reference to it.
		if (mConfigurationServer!= null) mConfigurationServer.DisconnectMe();
		setSelectedServer(-1);
		// With no login, no privilege hides a tab any more.
		HashMap<String, Boolean> info = new HashMap<String, Boolean>();
		// Uses the same notification key and map keys that GlobalPrivileges publishes, so
		// listeners handle both alike.
		info.put("ClientShowAlarmList", true);
		info.put("ClientShowPlayer", true);
		Notifydispatcher("PrivilegesNotification", info);
	}
	
	public void AcknowledgeAlarms(ArrayList<Alarm> alarms)
	{
		// Without the privilege the call does nothing and reports nothing.
		if (mGlobalPrivileges.isAcknowledgeAlarm())
			for (EServer server : mActiveServers)
				server.AcknowledgeRelevantAlarms(alarms);
	}
	 public void Notifydispatcher(String key){
		 Notifydispatcher(key,null);
	 }
	 public void Notifydispatcher(String key, Object data){
		 ObservationManager.getInstance().NotifyObserver(key,data);	 
	 }
	 
	 /**
	  * Subscribes to the same nine keys that DeleteObserver removes; a key added here must also be
	  * added there, or the observer stays registered for it.
	  */
	 public void RegisterObserver(Observer o){
		 ObservationManager obsSharedInstance = ObservationManager.getInstance();
		 obsSharedInstance.AddObserver("ConnectionResultOK", o);
		 obsSharedInstance.AddObserver("ConnectionDidTimeOut", o);
		 obsSharedInstance.AddObserver("ConnectionDidFailed", o);
		 obsSharedInstance.AddObserver("ConnectionDidFailedForToManyClients", o);
		 obsSharedInstance.AddObserver("ConnectionDidFailedServerFree", o);
		 obsSharedInstance.AddObserver("AuthorizationFailure", o);
		 obsSharedInstance.AddObserver("LoginDidFailed", o);
		 obsSharedInstance.AddObserver("ConfigLoadFailed", o);
		 obsSharedInstance.AddObserver("ConfigRemoved",o);
	 }
	 public void DeleteObserver(Observer o){
		 ObservationManager obsSharedInstance = ObservationManager.getInstance();
		 obsSharedInstance.RemoveObserver("ConnectionResultOK", o);
		 obsSharedInstance.RemoveObserver("ConnectionDidTimeOut", o);
		 obsSharedInstance.RemoveObserver("ConnectionDidFailed", o);
		 obsSharedInstance.RemoveObserver("ConnectionDidFailedForToManyClients", o);
		 obsSharedInstance.RemoveObserver("ConnectionDidFailedServerFree", o);
		 obsSharedInstance.RemoveObserver("AuthorizationFailure", o);
		 obsSharedInstance.RemoveObserver("LoginDidFailed", o);
		 obsSharedInstance.RemoveObserver("ConfigLoadFailed", o);
		 obsSharedInstance.RemoveObserver("ConfigRemoved",o);

	 }

}
