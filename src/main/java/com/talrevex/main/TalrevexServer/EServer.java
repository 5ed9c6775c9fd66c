/*
 * Holds one server's settings and runs its session over MainCommunication. Connect sends
 * CreateSession, LogON and QueryServer in turn through Ask, which sends a request and blocks until
 * Deposit stores a reply element with the same tag name, or until 15 s pass. The Parse methods
 * feed replies and events into the camera, alarm, IO and configuration collections, and results
 * are posted as ObservationManager keys. A daemon timer ticks every 10 s: it sends keep-alives
 * while subscribed and reconnects while the server should be connected and its socket is down.
 * CloseSession resets the flags, both sockets and the collections; PTZ and IO commands go out one
 * at a time through a single-worker queue.
 */
package com.talrevex.main.TalrevexServer;

import com.talrevex.StreamingHandlers.LiveStreamingHandler;
import com.talrevex.StreamingHandlers.RecordedStreamingHandler;
import com.talrevex.StreamingHandlers.TimeLineDataHandler;
import com.talrevex.StreamingHandlers.VideoFrameHandler;
import com.talrevex.main.AppContext;
import com.talrevex.main.Alarms.Alarm;
import com.talrevex.main.Alarms.AlarmDefinitions;
import com.talrevex.main.Alarms.AlarmGroups;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.Cam.Cameras;
import com.talrevex.main.Communication.MainCommunication;
import com.talrevex.main.Configuration.ClientConfig;
import com.talrevex.main.Configuration.ConfigListItem;
import com.talrevex.main.Configuration.SettingsXmlParser;
import com.talrevex.main.IO.IOState;
import com.talrevex.main.RootViews.View;
import com.talrevex.main.RootViews.Views;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.TimeStampUtility;

import android.os.Handler;
import android.os.Looper;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One server: its settings, its session (main and aux sockets through MainCommunication), and what
 * the session delivers (cameras, alarms, IO, licence). Replies are told apart by their element
 * name, since aux replies are parsed each on its own thread.
 */
public class EServer {

	public int mESID;
	public String mESName = "";
	public String mESDisplayIP = "";
	public int mESDisplayPort;
	/**
	 * The local and external address pairs are alternatives, chosen by mUsingExternal; a name with
	 * port 0 is resolved through GetDNSEntry instead of being used directly.
	 */
	public String mESLocalIP = "";
	public int mESLocalPort;
	public Boolean mESUseEAS = false;
	public String mESExternalIP = "";
	public int mESExternalPort;
	public Boolean mUsingExternal = false;
	public String mClientConfigID = "";
	/**
	 * Filled only when the login is remembered (see SetLogin) and read back from the settings XML.
	 */
	public String mStoredUsername = "";
	public String mStoredPassword = "";
	public Boolean mRememberLogin = false;
	public Boolean mUsesSSL = false;
	/**
	 * The credentials for the next login, set by SetLogin or RestoreLogin.
	 */
	public String mCurrentUsername = "";
	public String mCurrentPassword = "";
	/**
	 * Taken from the CreateSession reply and emptied by CloseSession; SendCommand reads it when
	 * each queued command runs.
	 */
	public String mSessionID = "";
	/**
	 * Defaults to mESName at the first Connect; SetAlarm0 uses it as the name and text of alarm 0.
	 */
	public String mELocalName = "";
	public int mESClientID;

	/**
	 * Milliseconds, used as both the first delay and the period of the keep-alive timer.
	 */
	static final int KEEPALIVE_PERIOD = 10000;
	/**
	 * Milliseconds that Ask waits for each reply.
	 */
	static final int REPLY_TIMEOUT = 15000;

	private Servers mParent;
	private Cameras mCameras;
	private AlarmGroups mAlarmGroups;
	private AlarmDefinitions mAlarmDefinitions;
	private ClientConfig mConfig;
	private MainCommunication mComm;
	private Views mLegacyViews = new Views();
	private HashMap<String, View> mDynamicViews = new HashMap<String, View>();
	private ArrayList<ConfigListItem> mConfigList = new ArrayList<ConfigListItem>();
	private HashMap<Integer, IOState> mIOStates = new HashMap<Integer, IOState>();
	private HashMap<String, MainCommunication.DNSEntry> mDNSEntries = new HashMap<String, MainCommunication.DNSEntry>();
	/**
	 * Holds the latest unconsumed reply for each tag name, and is also the monitor that Ask waits
	 * on and Deposit notifies.
	 */
	private final HashMap<String, Element> mReplies = new HashMap<String, Element>();
	/**
	 * Serializes Connect between the connecting thread and Tick, so two handshakes never run on
	 * one socket.
	 */
	private final Object mConnectLock = new Object();
	/**
	 * Keeps two CompleteConnection threads from interleaving their QueryCamera and Subscribe
	 * exchanges.
	 */
	private final Object mCompleteLock = new Object();
	// One worker at most keeps commands in call order; it ends when idle.
	private final ExecutorService mCmdQueue = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private Timer mTimer;
	/**
	 * The latest thread started by Disconnect; Connect joins it for up to 5 s before opening a
	 * socket.
	 */
	private Thread mCloser;

	/**
	 * True from a successful main-socket open until CloseSession runs; Tick reconnects only while
	 * it is false.
	 */
	private volatile boolean mSocketUp;
	/**
	 * True only after QueryServer succeeds; CompleteConnection checks it before and after its
	 * queries, so a Disconnect in between stops the OK post.
	 */
	private volatile boolean mIsConnect;
	/**
	 * The wanted state: while true, failures are not posted, Tick reconnects, and CloseSession
	 * raises alarm 0.
	 */
	private volatile boolean mShouldBeConnect;
	/**
	 * Subscribe is sent once per session; CloseSession clears this flag, and Tick sends
	 * keep-alives only while it is set.
	 */
	private volatile boolean mSubscribed;
	/**
	 * Set by BadNews and consumed by InternalDisconnect, marking the next disconnect notice as a
	 * real drop.
	 */
	private volatile boolean mBadNews;
	private boolean mIsConfigurationServer;
	private boolean mIsActiveServer;
	private boolean mIsSecurityServer;
	/**
	 * From the QueryServer LegacyConfig attribute; parseBoolean makes a missing attribute false.
	 */
	private boolean mLegacyConfig;

	private String mVersion = "";
	private String mServerConfigID = "";
	private String mServerStatus = "";
	private String mProductCode = "";
	private String mLicenseCode = "";
	private String mLicenseLevel = "";
	private String mLicenseVersion = "";
	private int mMaxCameras;
	private int mMaxClients;
	/**
	 * Milliseconds between the Timestamp in a Time or KeepAlive reply and its arrival.
	 */
	private long mRTT;

	/**
	 * The collections receive back references to this server; MainCommunication is built last so
	 * that it sees them already set.
	 */
	public EServer() {
		mCameras = new Cameras();
		mCameras.SetParent(this);
		mAlarmGroups = new AlarmGroups();
		mAlarmGroups.setmParent(new WeakReference<EServer>(this));
		// Alarm 0 is built here and looks up group 0, so the groups come first.
		mAlarmDefinitions = new AlarmDefinitions();
		mAlarmDefinitions.setmParent(new WeakReference<EServer>(this));
		mConfig = new ClientConfig();
		mComm = new MainCommunication(this);
	}

	public void setmParent(Servers parent) { mParent = parent; }

	/*** Login and connection ***/

	public void SetLogin(String user, String pass, boolean remember) {
		mCurrentUsername = user;
		mCurrentPassword = pass;
		mRememberLogin = remember;
		// With remember false, the stored pair is emptied, so a later RestoreLogin yields empty
		// credentials.
		mStoredUsername = remember ? user : "";
		mStoredPassword = remember ? pass : "";
	}

	public void RestoreLogin() {
		mCurrentUsername = mStoredUsername;
		mCurrentPassword = mStoredPassword;
	}

	/**
	 * Connects the configuration server on the caller's thread, then loads its client config
	 * (legacy, stored ID, or none: the picker follows ConnectionResultOK). Results are posted.
	 */
	public void SingleConnect() {
		// Blocks the caller for the whole handshake, up to three 15 s replies plus a 5 s join;
		// config results arrive as posts.
		if (Connect()) LoadConfiguration();
	}

	public void StartConnect() {
		// The flag and the timer are set before connecting, so a failed first attempt posts
		// nothing and Tick retries every 10 s.
		mShouldBeConnect = true;
		StartTimer();
		new Thread(new Runnable() {
			public void run() {
				if (Connect()) CompleteConnection();
			}
		}, "ConnectT " + mESName).start();
	}

	/**
	 * Three cases. Legacy servers load locally. A chosen ID on a non-Free server is fetched from
	 * the server. Otherwise the server stays connected without any configuration.
	 */
	private void LoadConfiguration() {
		if (mLegacyConfig) {
			mConfig.LoadLegacy();
		} else if (!mClientConfigID.isEmpty() && !IsFree()) {
			FetchConfig();
		} else {
			// No configuration chosen, or a Free server, which serves none: it stays connected.
			mShouldBeConnect = true;
			StartTimer();
			// A non-empty ID reaches this branch only on a Free server, so that case posts
			// ConnectionDidFailedServerFree; an empty ID posts ConnectionResultOK.
			Post(mClientConfigID.isEmpty() ? "ConnectionResultOK" : "ConnectionDidFailedServerFree", null);
		}
	}

	/**
	 * Main socket, CreateSession, LogON and QueryServer, each waiting for its reply. Failures are
	 * posted only while the server is not meant to stay connected (no noise while reconnecting).
	 */
	private boolean Connect() {
		synchronized (mConnectLock) {
			// A close started by Disconnect must not hit the new session.
			if (mCloser != null) {
				try {
					// Waits up to 5 s so the closer's socket teardown cannot hit the socket opened
					// next.
					mCloser.join(5000);
				} catch (InterruptedException e) {
					// An interrupted wait gives up without posting anything or touching the
					// session.
					return false;
				}
			}
			if (mELocalName.isEmpty()) mELocalName = mESName;
			if (!mComm.InitializeMainSocket()) return Fail("ConnectionDidFailed");
			// Set before the first Ask so that a Tick during the handshake does not start a second
			// connect.
			mSocketUp = true;
			Element reply = Ask("CreateSession");
			// A null reply (timeout) reports a plain ConnectionDidFailed; only reply text
			// containing TooManyClients picks the client-limit key.
			if (!IsOK(reply))
				return Fail(reply != null && reply.getTextContent().contains("TooManyClients") ? "ConnectionDidFailedForToManyClients" : "ConnectionDidFailed");
			// Stored before LogON is sent, in the same session.
			mSessionID = reply.getAttribute("SessionID");
			mVersion = reply.getAttribute("Version");
			reply = Ask("LogON");
			// A timeout is a connection failure; a refused login is told apart by its text:
			// "Authorization failure" maps to AuthorizationFailure, anything else to
			// LoginDidFailed.
			if (reply == null) return Fail("ConnectionDidFailed");
			if (!IsOK(reply))
				return Fail(reply.getTextContent().contains("Authorization failure") ? "AuthorizationFailure" : "LoginDidFailed");
			reply = Ask("QueryServer");
			if (!IsOK(reply)) return Fail("ConnectionDidFailed");
			mServerStatus = reply.getAttribute("Status");
			mProductCode = reply.getAttribute("ProductCode");
			mLicenseCode = reply.getAttribute("LicenseCode");
			mLicenseLevel = reply.getAttribute("LicenseLevel");
			mLicenseVersion = reply.getAttribute("LicenseVersion");
			// Int turns a missing or non-numeric attribute into 0.
			mMaxCameras = Int(reply.getAttribute("MaxCameras"));
			mMaxClients = Int(reply.getAttribute("MaxClients"));
			mServerConfigID = reply.getAttribute("ConfigID");
			mLegacyConfig = Boolean.parseBoolean(reply.getAttribute("LegacyConfig"));
			// Set last, so getIsServerConnect turns true only after the full handshake.
			mIsConnect = true;
			return true;
		}
	}

	/**
	 * Posts the key only while the server is not meant to stay connected, and always closes the
	 * session. Returning false lets callers write return Fail(...).
	 */
	private boolean Fail(String key) {
		if (!mShouldBeConnect) Post(key, null);
		CloseSession();
		return false;
	}

	/**
	 * Cameras, privileges, Subscribe (once per session), keep-alive, then ConnectionResultOK. Runs
	 * on its own thread, so callers such as ClientConfig.LoadLegacy finish first.
	 */
	public void CompleteConnection() {
		// The work runs on a new thread, so a caller holding other locks returns first.
		new Thread(new Runnable() {
			public void run() {
				synchronized (mCompleteLock) {
					// The session may have dropped between the call and the start of this thread.
					if (!mIsConnect) return;
					// QueryCamera must answer OK, but for QueryPrivileges any reply counts, even
					// one that is not OK.
					if (!IsOK(Ask("QueryCamera")) || Ask("QueryPrivileges") == null) {
						Fail("ConnectionDidFailed");
						return;
					}
					if (!mSubscribed) {
						if (!IsOK(Ask("Subscribe"))) {
							Fail("ConnectionDidFailed");
							return;
						}
						mSubscribed = true;
					}
					// Checked again because Disconnect may run while the queries above are
					// waiting.
					if (!mIsConnect) return;
					// Clears the connection alarm; SetAlarm0 does nothing if it is already
					// inactive.
					SetAlarm0(Alarm.INACTIVE);
					// From here on, drops reconnect quietly through Tick instead of posting
					// failures.
					mShouldBeConnect = true;
					StartTimer();
					Post("ConnectionResultOK", null);
				}
			}
		}, "CompleteT " + mESName).start();
	}

	public void WriteConfiguration() {
		// Persists the settings of the whole app, not only this server's.
		AppContext.getInstance().getmAppSettings().WriteSettings();
	}

	public void Disconnect() {
		// Both flags are cleared first, so Tick stops reconnecting and CloseSession on the closer
		// thread does not raise alarm 0.
		mShouldBeConnect = false;
		mIsConnect = false;
		StopTimer();
		mCloser = new Thread(new Runnable() {
			public void run() {
				CloseSession();
			}
		}, "DisconnectT " + mESName);
		// Closing off the caller's thread keeps socket teardown from blocking it; Connect later
		// joins mCloser.
		mCloser.start();
	}

	public void DisconnectMe() {
		Disconnect();
		// Also drops the loaded client configuration, which Disconnect alone keeps.
		mConfig.Close();
	}

	/**
	 * Called on every main-socket disconnect notice. Only a notice that followed BadNews is a real
	 * drop; the others echo a close this class made itself, which has already cleaned up.
	 */
	public void InternalDisconnect() {
		if (!mBadNews) return;
		mBadNews = false;
		CloseSession();
		// The timer keeps running while the server should be connected, so Tick reconnects.
		if (!mShouldBeConnect) StopTimer();
	}

	public void BadNews(String key) {
		mBadNews = true;
		// Only marks and posts; the cleanup waits for the disconnect notice that
		// InternalDisconnect handles.
		Post(key, null);
	}

	private void CloseSession() {
		// The flags are cleared before the sockets close, so Tick and CompleteConnection see the
		// session as down at once.
		mSocketUp = false;
		mIsConnect = false;
		mSubscribed = false;
		mSessionID = "";
		mComm.disconnectMainSocket();
		mComm.DisconnectAuxSocket();
		mCameras.RemoveItemsFromCollection();
		mAlarmGroups.CleanAlarmGroupsCauseDisconnection();
		mAlarmDefinitions.ClearDefinitions();
		// Known IO variables are shown as off while disconnected; their map entries stay for the
		// next Subscribe.
		for (IOState state : mIOStates.values()) state.mCurrentState = false;
		Post("IOUpdated", null);
		// Alarm 0 marks a lost connection only when reconnection is expected; Disconnect clears
		// the flag first and so skips it.
		if (mShouldBeConnect) SetAlarm0(Alarm.ACTIVE);
	}

	private void SetAlarm0(int state) {
		Alarm alarm = mAlarmDefinitions.GetAlarmWithID(0);
		// Does nothing when alarm 0 is absent or already in that state, so repeated closes do not
		// restamp it.
		if (alarm == null || alarm.getmState() == state) return;
		alarm.setmName(mELocalName);
		alarm.setmText(mELocalName);
		alarm.UpdateAlarmTimestampAndState(TimeStampUtility.GetUTCNowAsString(TimeStampUtility.SupportedDateFormat.DATE_MILLISECONDS), state);
	}

	private synchronized void StartTimer() {
		// Synchronized and idempotent: a second call while the timer runs keeps the existing
		// schedule. The Timer is a daemon.
		if (mTimer != null) return;
		mTimer = new Timer("KeepAlive " + mESName, true);
		mTimer.schedule(new TimerTask() {
			public void run() {
				Tick();
			}
		}, KEEPALIVE_PERIOD, KEEPALIVE_PERIOD);
	}

	private synchronized void StopTimer() {
		if (mTimer != null) mTimer.cancel();
		mTimer = null;
	}

	/**
	 * Every 10 s: keep-alive while subscribed, or a reconnection while the session is down and the
	 * server should be connected.
	 */
	private void Tick() {
		// Catches everything, because an uncaught exception would end the Timer thread and stop
		// all later ticks.
		try {
			if (mSubscribed) {
				mComm.QueryKeepAlive();
			} else if (mShouldBeConnect && !mSocketUp) {
				synchronized (mConnectLock) {
					// mSocketUp is checked again under the lock, because a connect that finished
					// while this tick waited must not be repeated.
					if (mSocketUp || !Connect()) return;
				}
				// A configuration server whose client config is not loaded goes back through
				// LoadConfiguration; all others go straight to CompleteConnection.
				if (!mIsConfigurationServer || mConfig.mLoaded) CompleteConnection();
				else LoadConfiguration();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getIsServerConnect() { return mIsConnect; }
	public boolean getShouldServerBeConnect() { return mShouldBeConnect; }
	public boolean getIsConfigurationServer() { return mIsConfigurationServer; }
	public void setIsConfigurationServer(boolean is) { mIsConfigurationServer = is; }
	public boolean getIsActiveServer() { return mIsActiveServer; }
	public void setIsActiveServer(boolean is) { mIsActiveServer = is; }
	public void setIsSecurityServer(boolean is) { mIsSecurityServer = is; }
	public boolean UsesLegacyConfig() { return mLegacyConfig; }

	/**
	 * True if the server version is at least major.minor, compared as numbers (5.10 > 5.9).
	 */
	public boolean verifyVersion(int major, int minor) {
		// Example: version "5.10" splits into 5 and 10, so verifyVersion(5, 9) is true. "6" gives
		// minor 0, and an empty version gives 0.0.
		String[] parts = mVersion.split("\\.");
		int serverMajor = Int(parts[0]);
		int serverMinor = parts.length > 1 ? Int(parts[1]) : 0;
		return serverMajor > major || (serverMajor == major && serverMinor >= minor);
	}

	/*** Endpoint, used by MainCommunication ***/

	public String GetCurrentIP() {
		MainCommunication.DNSEntry entry = GetDNSEntry();
		// A resolved relay entry overrides the configured address.
		if (entry != null) return entry.getAddress();
		return mUsingExternal ? mESExternalIP : mESLocalIP;
	}

	public int GetCurrentPort() {
		MainCommunication.DNSEntry entry = GetDNSEntry();
		if (entry != null) return entry.getPort();
		return mUsingExternal ? mESExternalPort : mESLocalPort;
	}

	/**
	 * Port 0 with a name means the name is resolved through the relay; one entry per name.
	 */
	private MainCommunication.DNSEntry GetDNSEntry() {
		String name = mUsingExternal ? mESExternalIP : mESLocalIP;
		// Example: the local pair "cam-host" and 0 uses an entry, while "cam-host" and 8080
		// returns null so the name is used directly.
		if ((mUsingExternal ? mESExternalPort : mESLocalPort) != 0 || name.isEmpty()) return null;
		// Synchronized so that concurrent callers share and resolve a single entry per name.
		synchronized (mDNSEntries) {
			MainCommunication.DNSEntry entry = mDNSEntries.get(name);
			if (entry == null) {
				entry = new MainCommunication.DNSEntry(name);
				mDNSEntries.put(name, entry);
			}
			if (entry.getTooOld()) entry.Resolve();
			// After a failed resolve the caller falls back to the configured name and port 0.
			return entry.getLastCheckResolved() ? entry : null;
		}
	}

	public String GetDateNow() {
		return TimeStampUtility.GetDateNowAsString(TimeStampUtility.SupportedDateFormat.DATE_MILLISECONDS);
	}

	public String getDeviceName() { return android.os.Build.MODEL; }

	public String getLocalIpAddress() {
		// Returns the first non-loopback IPv4 address found, or "" when there is none or
		// enumeration throws.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/*** Replies ***/

	/**
	 * Sends one request and waits for the reply element of the same name; null on timeout.
	 */
	private Element Ask(String name) {
		// A stale reply with the same name is dropped first, so the wait below cannot return an
		// answer to an earlier request.
		synchronized (mReplies) { mReplies.remove(name); }
		if (name.equals("CreateSession")) mComm.CreateSession();
		else if (name.equals("LogON")) mComm.LogON();
		else if (name.equals("QueryServer")) mComm.QueryServer();
		else if (name.equals("QueryCamera")) mComm.QueryCamera();
		else if (name.equals("QueryPrivileges")) mComm.QueryPrivileges();
		else if (name.equals("Subscribe")) {
			String io = "";
			// Example: IO IDs 3 and 7 give "3;7;"; the order follows HashMap iteration and is not
			// fixed.
			for (Integer varID : mIOStates.keySet()) io += varID + ";";
			mComm.QuerySubscribe(io);
		}
		// A fixed deadline: each wakeup, including those for other names, recomputes the remaining
		// time, so the total stays at 15 s.
		long end = System.currentTimeMillis() + REPLY_TIMEOUT;
		synchronized (mReplies) {
			while (!mReplies.containsKey(name)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				try {
					mReplies.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
			// Removing the reply consumes it, so each reply satisfies one Ask.
			return mReplies.remove(name);
		}
	}

	private void Deposit(Element reply) {
		synchronized (mReplies) {
			// Keyed by tag name: a second reply with the same name replaces an unconsumed first
			// one.
			mReplies.put(reply.getTagName(), reply);
			mReplies.notifyAll();
		}
	}

	private static boolean IsOK(Element reply) {
		return reply != null && "OK".equals(reply.getAttribute("Result"));
	}

	private static Document ParseDocument(String message) {
		// Text before the XML declaration is dropped; a parse failure returns null, and callers
		// treat that as no reply.
		int start = message.indexOf("<?xml");
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(start > 0 ? message.substring(start) : message)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first element inside the root of one reply or event.
	 */
	private static Element ParseReply(String message) {
		Document doc = ParseDocument(message);
		if (doc == null) return null;
		// Skips whitespace and other non-element nodes between the root and its first element.
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	private static Element Child(Element parent, String name) {
		// Only direct children are searched, and the first match wins.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
		return null;
	}

	private static int Int(String value) {
		try {
			// Example: " 12 " gives 12; null, "" or "x" give 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private void Post(String key, Object data) {
		ObservationManager.getInstance().NotifyObserver(key, data);
	}

	/**
	 * Aux and CreateSession replies, told apart by element name. Each may run on its own thread.
	 */
	public void ParseSessionSocketCmd(String message) {
		Element reply = ParseReply(message);
		if (reply == null) return;
		String name = reply.getTagName();
		if (IsOK(reply) && name.equals("QueryConfigs")) {
			// Rebuilt under its own monitor; holders of getmConfigList should lock it the same way
			// while iterating.
			synchronized (mConfigList) {
				mConfigList.clear();
				for (Node n = reply.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (!(n instanceof Element)) continue;
					ConfigListItem item = new ConfigListItem();
					item.ID = ((Element) n).getAttribute("ID");
					item.Name = ((Element) n).getAttribute("Name");
					mConfigList.add(item);
				}
			}
			Post("ConfigsReceived", null);
		} else if (IsOK(reply) && name.equals("QueryCamera")) {
			Element cams = Child(reply, "Cameras");
			if (cams != null) mCameras.InitializeWithXml(cams);
			Post("CamerasCollectionUpdate", null);
		} else if (IsOK(reply) && name.equals("QueryPrivileges")) {
			Element privileges = Child(reply, "Privileges");
			// Global privileges are applied only by the security server; camera privileges are
			// applied on every server.
			if (privileges != null && mIsSecurityServer && mParent != null)
				mParent.getmGlobalPrivileges().InitializeWithXml(privileges);
			Element camPrivileges = Child(reply, "CameraPrivileges");
			if (camPrivileges != null) mCameras.UpdatePrivilegesForCollection(camPrivileges.getChildNodes());
		}
		// Deposited after the collections are updated, so a waiting Ask returns with them filled.
		// Failed replies are deposited too, so Ask sees the refusal at once instead of timing out.
		Deposit(reply);
	}

	public boolean ParseGetConfigurationCmd(String message) {
		Element reply = ParseReply(message);
		// On failure the chosen ID is cleared and the reply text is posted, or "" when nothing
		// parsed.
		if (IsOK(reply)) return true;
		mClientConfigID = "";
		Post("ConfigLoadFailed", reply != null ? reply.getTextContent() : "");
		return false;
	}

	public void ParseReadConfigurationCmd(String message) {
		Document doc = ParseDocument(message);
		// A failed parse or load clears the choice; the error text comes from ClientConfig only
		// when a document parsed.
		if (doc != null && mConfig.Load(doc)) return;
		mClientConfigID = "";
		Post("ConfigLoadFailed", doc != null ? mConfig.getError() : "");
	}

	/**
	 * Everything read on main after Subscribe (the snapshot, events, keep-alive replies) and the
	 * aux Time reply.
	 */
	public void ParseSubscribeCmd(String message) {
		Element event = ParseReply(message);
		if (event == null) return;
		String name = event.getTagName();
		// The snapshot loads groups before definitions, and definitions before their states; the
		// reply is deposited afterwards, OK or not.
		if (name.equals("Subscribe")) {
			if (IsOK(event)) {
				Element part = Child(event, "AlarmGroups");
				if (part != null) mAlarmGroups.InitWithXmlElement(part);
				part = Child(event, "AlarmDefinitions");
				if (part != null) mAlarmDefinitions.InitWithXmlElement(part);
				part = Child(event, "AlarmStates");
				if (part != null) mAlarmDefinitions.UpdateAlarm(part);
				part = Child(event, "IOStates");
				if (part != null) {
					for (Node n = part.getFirstChild(); n != null; n = n.getNextSibling())
						if (n instanceof Element) UpdateIO((Element) n);
					Post("IOUpdated", null);
				}
			}
			Deposit(event);
		} else if (name.equals("CameraActivation") || name.equals("CameraRecording") || name.equals("CameraComError")) {
			Camera cam = mCameras.GetCameraWithServerID(Int(event.getAttribute("CameraID")));
			// Events for cameras not in the collection are ignored.
			if (cam == null) return;
			if (name.equals("CameraActivation")) {
				cam.setState(event.getAttribute("State"));
				cam.setmEnable(Boolean.parseBoolean(event.getAttribute("Enabled")));
			} else if (name.equals("CameraRecording")) {
				cam.setmRecording(Boolean.parseBoolean(event.getAttribute("Recording")));
			} else {
				cam.setComError(Boolean.parseBoolean(event.getAttribute("ComError")));
			}
			cam.UpdateStatus();
		} else if (name.equals("Configuration")) {
			// A configuration change triggers a camera re-query that nothing waits on.
			mComm.QueryCamera();
		} else if (name.equals("IO")) {
			UpdateIO(event);
			Post("IOUpdated", null);
		} else if (name.equals("AlarmStates")) {
			mAlarmDefinitions.UpdateAlarm(event);
		} else if (name.equals("AlarmGroupStates")) {
			mAlarmGroups.UpdateAlarmGroup(event);
		} else if (name.equals("ClientConfigUpdate")) {
			// Refetches only when a config is chosen and the event names it; an empty ConfigID
			// matches any.
			if (!mClientConfigID.isEmpty() && IsCurrentConfig(event)) FetchConfig();
		} else if (name.equals("ClientConfigRemoved")) {
			if (!IsCurrentConfig(event)) return;
			mConfig.Close();
			mClientConfigID = "";
			// Persisted at once, so the removed ID is not restored from settings.
			WriteConfiguration();
			Post("ConfigRemoved", null);
		} else if (name.equals("Time") || name.equals("KeepAlive")) {
			Date sent = TimeStampUtility.GetDateFormatted(event.getAttribute("Timestamp"), TimeStampUtility.SupportedDateFormat.DATE_MILLISECONDS);
			if (sent == null) return;
			// Example: a Timestamp 180 ms before arrival sets mRTT to 180; an unparsable timestamp
			// leaves it unchanged.
			mRTT = System.currentTimeMillis() - sent.getTime();
			Post("RTTNotification", null);
		}
	}

	private boolean IsCurrentConfig(Element event) {
		String configID = event.getAttribute("ConfigID");
		// An event without ConfigID applies to whatever config is current.
		return configID.isEmpty() || configID.equals(mClientConfigID);
	}

	/*** Client configurations ***/

	public ClientConfig getmConfig() { return mConfig; }
	public ArrayList<ConfigListItem> getmConfigList() { return mConfigList; }
	public String getServerConfigID() { return mServerConfigID; }

	public void QueryConfigs() { mComm.QueryConfigs(); }

	/**
	 * Answered later, as the server's reply is: a Free server's failure is queued on the main
	 * thread, so it comes after the caller has returned (ConfViewController clears its choice after
	 * this call, on that thread).
	 */
	public void FetchConfig() {
		if (IsFree()) {
			// Posted through the main looper, so the failure reaches observers only after the
			// caller has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Post("ConnectionDidFailedServerFree", null);
				}
			});
		} else {
			mComm.GetConfig(mClientConfigID);
		}
	}

	/** A server with a Free licence serves no client configuration. */
	private boolean IsFree() { return mLicenseLevel.equals("Free"); }

	public void CloseConfig() {
		// Also forgets the choice, so the next LoadConfiguration takes the no-config branch.
		mConfig.Close();
		mClientConfigID = "";
	}

	/*** Cameras, streams, PTZ ***/

	public Cameras getmCameras() { return mCameras; }

	public void StartStreaming(int camID, CGSize size, LiveStreamingHandler handler) {
		mComm.DeferStreamPic(camID, size, handler);
	}

	public void StartRecordedVideo(int camID, CGSize size, RecordedStreamingHandler handler, Date from, int maxCount) {
		mComm.StreamRecordedPic(camID, size, handler, from, maxCount);
	}

	public void GetVideoFrame(int camID, VideoFrameHandler handler, Date timeStamp, int margin, CGSize size) {
		mComm.GetVideoFrame(camID, size, handler, timeStamp, margin);
	}

	public void ReadTimeLineData(int camID, TimeLineDataHandler handler, Date start, Date end, boolean neighbours) {
		mComm.ReadTimeLineData(camID, handler, start, end, neighbours);
	}

	public void StartManualRecordingForCam(Camera cam) {
		mComm.QueryManualRecordingForCamera(cam.getmServerCameraID());
	}

	public void QueryGoToPreset(String name, int camID) {
		mComm.QueryGoToPreset(name, camID);
	}

	public void QueryPTZMove(int x, int y, int z, int camID) {
		// Absolute move; QueryPTZRMove sends the same fields as a relative move.
		SendCommand("PTZMove", "CameraID", "" + camID, "X", "" + x, "Y", "" + y, "Z", "" + z);
	}

	public void QueryPTZRMove(int x, int y, int z, int camID) {
		SendCommand("PTZRelativeMove", "CameraID", "" + camID, "X", "" + x, "Y", "" + y, "Z", "" + z);
	}

	/**
	 * A generic command (name/value pairs), answered by the server, sent in call order off the
	 * caller's thread.
	 */
	private void SendCommand(final String identity, final String... args) {
		// Commands queue here in call order; mSessionID is read when each command runs, not when
		// it is queued.
		mCmdQueue.execute(new Runnable() {
			public void run() {
				ServerCommand.ServerCmdQueuePackaging cmd = new ServerCommand().new ServerCmdQueuePackaging();
				cmd.SetCmdIdentity(identity);
				// Arguments are read as name/value pairs: SetIO gives VariableID=4 and Value=True,
				// and a trailing odd argument is ignored.
				for (int i = 0; i + 1 < args.length; i += 2) cmd.AddArgToCmd(args[i], args[i + 1]);
				cmd.listenForResponse = true;
				cmd.CreatePackagingForCmd(mSessionID);
				mComm.QueryServerCmd(cmd);
			}
		});
	}

	/*** IO ***/

	public void InitializeIO(ArrayList<Integer> varIDs) {
		HashMap<Integer, IOState> states = new HashMap<Integer, IOState>();
		for (Integer varID : varIDs)
			states.put(varID, mIOStates.containsKey(varID) ? mIOStates.get(varID) : new IOState(varID));
		mIOStates = states;
	}

	public IOState GetIOState(int varID) {
		IOState state = mIOStates.get(varID);
		// An unknown ID gets a new, unstored state, so updates never reach it.
		return state != null ? state : new IOState(varID);
	}

	public void SetIO(int varID, boolean on) {
		SendCommand("SetIO", "VariableID", "" + varID, "Value", on ? "True" : "False");
	}

	public void ToggleIO(int varID) {
		SendCommand("ToggleIO", "VariableID", "" + varID);
	}

	private void UpdateIO(Element io) {
		// Unknown variable IDs are ignored; Enabled is false only for "False", in any case, and a
		// missing attribute counts as enabled.
		IOState state = mIOStates.get(Int(io.getAttribute("VariableID")));
		if (state == null) return;
		state.mCurrentState = Boolean.parseBoolean(io.getAttribute("Value"));
		state.mEnabled = !"False".equalsIgnoreCase(io.getAttribute("Enabled"));
	}

	/*** Alarms ***/

	public AlarmDefinitions getmAlarmDefinitions() { return mAlarmDefinitions; }
	public AlarmGroups getmAlarmGroups() { return mAlarmGroups; }

	public void FillActiveAlarms(ArrayList<Alarm> out) {
		HashMap<Integer, Alarm> alarms = mAlarmDefinitions.getmAlarmDefsCollection();
		// Iterates under the collection's own monitor.
		synchronized (alarms) {
			for (Alarm alarm : alarms.values())
				if (alarm != null && alarm.ConsideredActive()) out.add(alarm);
		}
	}

	public void AcknowledgeRelevantAlarms(ArrayList<Alarm> alarms) {
		HashMap<Integer, String> selected = new HashMap<Integer, String>();
		for (Alarm alarm : alarms)
			if (alarm.getmParent() == mAlarmDefinitions && alarm.getmID() != 0) selected.put(alarm.getmID(), "Ack");
		if (!selected.isEmpty()) mComm.QueryAcknowledgeAlarms(selected);
	}

	/*** Views and settings ***/

	public Views getLegacyViews() { return mLegacyViews; }

	public void PopulateViewsLeaf() { mLegacyViews.InitializeLegacy(); }

	public Set<String> GetDynamicViewKeys() { return mDynamicViews.keySet(); }
	public View GetDynamicView(String configID) { return mDynamicViews.get(configID); }
	/**
	 * Views are keyed by the current client config ID, so each config keeps its own view.
	 */
	public void SetCurrentDynamicView(View view) { mDynamicViews.put(mClientConfigID, view); }
	public View GetCurrentDynamicView() { return mDynamicViews.get(mClientConfigID); }

	/**
	 * Reads one Server element as SettingsXmlParser.WriteSettings writes it. Runs while AppContext
	 * is being built, so it must not reach RootViewsFactory (no PopulateViewsLeaf here).
	 */
	public void InitializeClassWithXml(Element serverNode) {
		// Missing attributes become "" for strings, 0 for numbers and false for booleans.
		mESID = Int(serverNode.getAttribute("ID"));
		mESName = serverNode.getAttribute("Name");
		mESDisplayIP = serverNode.getAttribute("DisplayIP");
		mESDisplayPort = Int(serverNode.getAttribute("DisplayPort"));
		mESLocalIP = serverNode.getAttribute("IP");
		mESLocalPort = Int(serverNode.getAttribute("Port"));
		mESUseEAS = Boolean.parseBoolean(serverNode.getAttribute("UseEAS"));
		mESExternalIP = serverNode.getAttribute("ExternalIP");
		mESExternalPort = Int(serverNode.getAttribute("ExternalPort"));
		mUsingExternal = Boolean.parseBoolean(serverNode.getAttribute("UseExternal"));
		mClientConfigID = serverNode.getAttribute("ClientConfigID");
		mStoredUsername = serverNode.getAttribute("StoredUsername");
		mStoredPassword = serverNode.getAttribute("StoredPassword");
		mRememberLogin = Boolean.parseBoolean(serverNode.getAttribute("RememberLogin"));
		mUsesSSL = Boolean.parseBoolean(serverNode.getAttribute("UseSSL"));
		SettingsXmlParser.GetInstance().RetainViews(this, serverNode);
		Element dynamicViews = Child(serverNode, "DynamicViews");
		if (dynamicViews == null) return;
		for (Node n = dynamicViews.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			View view = new View();
			view.InitializeWithXml((Element) n);
			// Each view is keyed by its configID attribute; a repeated ID keeps the last one.
			mDynamicViews.put(((Element) n).getAttribute("configID"), view);
		}
	}

	/*** Server information ***/

	public String getmServerStatus() { return mServerStatus; }
	public String getmProductCode() { return mProductCode; }
	public String getmLicenseCode() { return mLicenseCode; }
	public String getmLicenseLevel() { return mLicenseLevel; }
	public String getmLicenseVersion() { return mLicenseVersion; }
	public int getmMaxCameras() { return mMaxCameras; }
	public int getmMaxClients() { return mMaxClients; }
	public long getRTT() { return mRTT; }

	/**
	 * The Time reply goes through ParseSubscribeCmd, which updates mRTT and posts RTTNotification.
	 */
	public void QueryTime() { mComm.QueryTime(); }
}
