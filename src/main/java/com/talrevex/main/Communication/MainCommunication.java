/*
 * Talks to a media server over several socket connections on behalf of a parent server object. A
 * long-lived main socket carries session creation, keep-alives and the subscribe event stream. A
 * short-lived aux socket carries one-off queries and commands. Each live video, recorded video,
 * single frame or timeline request opens its own queued socket, and its replies go to a handler
 * the caller supplies. Commands are built with ServerCommand and written with an integer tag, and
 * the matching read carries a tag that DidReadWithTag maps through QueryTag.of to the parent's
 * parse method. The parent is held weakly, so every getmParent() call needs it to still be alive.
 */
package com.talrevex.main.Communication;

import android.os.Build;
import android.os.Handler;

import com.talrevex.StreamingHandlers.StreamingHandler;
import com.talrevex.main.AppContext;
import com.talrevex.main.AppDelegate;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.MainActivity;
import com.talrevex.main.TimeLine.TimeLineTracking;
import com.talrevex.main.Utility.CGSize;
import com.talrevex.main.Utility.ConnectionsUtility;
import com.talrevex.main.Utility.TimeStampUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Delegate for the main and aux sockets, which are both created with this object as their
 * delegate; the queued streaming sockets report to their own handlers instead.
 */
public class MainCommunication implements EMAsyncSocket.EMAsyncSocketDelegate {

    /**
     * Weak, so this object does not keep its parent server reachable; get() returns null once the
     * parent is collected.
     */
    WeakReference<EServer> mParent;
    EMAsyncSocket mSocket;
    EMAsyncSocket mAuxSocket;
    /**
     * Passed as the timeout to every connect, write and read on the main socket and on the
     * per-request streaming sockets.
     */
    final int TIMEOUT = 5000;
    final int AUXTIMEOUT = 5000;
    /**
     * Makes sure BadNews("ConnectionDidTimeOut") fires at most once per main-socket connection;
     * InitializeMainSocket clears it.
     */
    boolean errorFromSocketMainAlreadyFired;
    final int LONGTIMEOUT = 10000;
    /**
     * Static, so all instances share one handler; it must be assigned before InitializeAuxSocket
     * or DisconnectAuxSocket run, since both call it without a null check.
     */
    public static Handler closeAuxSocketHandler;

    /**
     * A single task instance per object, so removeCallbacks(mHandlerTask) cancels exactly the
     * close that this object posted earlier.
     */
    CloseAuxSocketTask mHandlerTask = new CloseAuxSocketTask();

    public MainCommunication(EServer parent) {
        setmParent(parent);
    }

    public EServer getmParent() {
        return mParent.get();
    }

    public void setmParent(EServer mParent) {
        this.mParent = new WeakReference<>(mParent);
    }

    /**
     * Connects the main socket to the parent's current IP and port and blocks until ConnectToHost
     * returns. Any exception, including a failed host lookup in InetAddress.getByName, is logged
     * and turns into a false result. CreateSession and QuerySubscribe write to mSocket, so this
     * must succeed first.
     */
    public boolean InitializeMainSocket() {
        MainActivity.GetWeakRef().appendLog("MainCommunication.InitializeMainSocket", "Connect main socket, server: " + getmParent().mESName);
        boolean connected = false;
        // Reset before connecting so that a disconnect on this new socket can report an error
        // again.
        errorFromSocketMainAlreadyFired = false;
        // 20 core and 80 maximum threads, idle threads kept for 10 s above the core, and room for
        // 10 queued tasks.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(20, 80, 10000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
        mSocket = new EMAsyncSocket(this, exec);
        mSocket.socketName = "MainSocket " + mParent.get().mESName;
        try {
            connected = mSocket.ConnectToHost(new InetSocketAddress(InetAddress.getByName(getmParent().GetCurrentIP()),getmParent().GetCurrentPort()), TIMEOUT, getmParent());
        } catch(Exception e) {
            MainActivity.GetWeakRef().appendLog("MainCommunication.InitializeMainSocket", "Exception calling ConnectToHost");
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Synchronized because each SendAuxCommand runs on its own thread; without the lock, two
     * commands sent together could each build a separate aux socket. A connected socket is reused
     * and only gets its idle close pushed back. Otherwise a new socket is built and connected. The
     * result is the connection state after either path.
     */
    public synchronized boolean InitializeAuxSocket() {
        if (mAuxSocket != null && mAuxSocket.isSocketConnect()) {
            // Sliding idle timeout: for example, commands at 0 s and 15 s move the close from 20 s
            // to 35 s.
            closeAuxSocketHandler.removeCallbacks(mHandlerTask);
            closeAuxSocketHandler.postDelayed(mHandlerTask, 1000*20);
        } else {
            MainActivity.GetWeakRef().appendLog("MainCommunication.InitializeAuxSocket", "Connecting Aux socket...");
            ThreadPoolExecutor exec = new ThreadPoolExecutor(20, 80, 10000L, TimeUnit.MICROSECONDS, new ArrayBlockingQueue<Runnable>(5));
            mAuxSocket = new EMAsyncSocket(this, exec);
            mAuxSocket.socketName = "AuxSocket " + mParent.get().mESName;
            // Posted before the connect, so the close is scheduled even when the connect then
            // fails.
            closeAuxSocketHandler.postDelayed(mHandlerTask, 1000*20);
            mAuxSocket.ConnectToHost(new InetSocketAddress(getmParent().GetCurrentIP(), getmParent().GetCurrentPort()), AUXTIMEOUT, getmParent());
        }
        return( (mAuxSocket != null) && mAuxSocket.isSocketConnect() );
    }

    /**
     * Runs on closeAuxSocketHandler's thread 20 s after the last aux use and closes the aux
     * socket.
     */
    private class CloseAuxSocketTask implements Runnable {
        @Override
        public void run() {
            if(mAuxSocket!=null)
                DisconnectAuxSocket();
        }
    }

    /**
     * Uses one tag for both the write and the read, so the reply is routed by the same QueryTag
     * that sent it.
     */
    public void SendAuxCommand(ServerCommand cmd, int tag) {
        SendAuxCommand(cmd, tag, tag);
    }

    /**
     * Returns at once. A new thread opens or reuses the aux socket, writes the command, and queues
     * a read up to the end delimiter; the reply reaches DidReadWithTag under tagRead. If the
     * socket cannot connect, the thread returns and the command is dropped without any callback.
     */
    public void SendAuxCommand(ServerCommand cmd, int tagWrite, int tagRead) {
        class OneShotTask implements Runnable {
            ServerCommand mCmd;
            int mWriteTag, mReadTag;
            OneShotTask(ServerCommand cmd, int writeTag, int readTag) {
                mCmd = cmd;
                mWriteTag = writeTag;
                mReadTag = readTag;
            }
            public void run() {
                if (!InitializeAuxSocket()) return;

                try {
                    mAuxSocket.WriteDataWithTag(mCmd.GetProduct(), AUXTIMEOUT, mWriteTag);
                    mAuxSocket.ReadDataToData(ServerCommand.GetEndDelimiter(), AUXTIMEOUT, mReadTag);
                } catch (CharacterCodingException e) { e.printStackTrace(); }
            }
        }
        ;
        new Thread(new OneShotTask(cmd, tagWrite, tagRead)).start();
    }

    public void disconnectMainSocket() {
        if (mSocket != null)
            mSocket.Disconnect();
    }
    /**
     * Cancels the pending close first, so a timer that is still queued does not run against a
     * socket that has already been closed.
     */
    public void DisconnectAuxSocket() {
        closeAuxSocketHandler.removeCallbacks(mHandlerTask);
        if (mAuxSocket != null)
            mAuxSocket.Disconnect();
    }

    /**
     * Opens the session on the main socket and routes the reply with QUERY_CREATE_SESSION to
     * ParseSessionSocketCmd. The mSessionID read by every later command is presumably filled in
     * from that reply.
     */
    public void CreateSession() {
        ServerCommand cmd = new ServerCommand();
        // The character coding is static, so it applies to this command and to every later command
        // that any ServerCommand builds.
        ServerCommand.SetCharacterCoding("UTF-16LE");

        cmd.AddProductIdentity("CreateSession");
        cmd.AddAttribute("Client=TalrevexMobile");
        cmd.AddAttribute("Platform=Android " + android.os.Build.VERSION.RELEASE);
        cmd.AddAttribute("Manufacturer=" + Build.MANUFACTURER);
        cmd.AddAttribute("Model=" + Build.MODEL);
        cmd.AddAttribute("Version=" + AppDelegate.APP_VERSION);
        // Every builder here ends the command with exactly one of AddLastAttribute or
        // AppendEndTag, never both.
        cmd.AddLastAttribute("HostName=" + getmParent().getDeviceName() + " (" + getmParent().getLocalIpAddress() + ")");

        try {
            mSocket.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, QueryTag.QUERY_CREATE_SESSION.ordinal());
            mSocket.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, QueryTag.QUERY_CREATE_SESSION.ordinal());
        } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * Sends the stored username and password joined as "user:password" over the aux socket. If
     * building the attribute throws CharacterCodingException, the method returns without sending
     * anything.
     */
    public void LogON() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("LogON");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);

        String auth = getmParent().mCurrentUsername + ":" + getmParent().mCurrentPassword;
        try {
            // Servers from version 8.2 accept encrypted credentials
            if(getmParent().verifyVersion(8, 2)) {
                // The session ID is passed along with the credentials to the encrypting builder.
                cmd.AddEncryptedAttribute("Authentication=", auth, getmParent().mSessionID);
            } else {
                cmd.AddEncodedAttribute("Authorization=", auth);
            }
            cmd.AppendEndTag();
        } catch(CharacterCodingException e) { e.printStackTrace(); return; }

        // The reply is tagged QUERY_LOGON and handled by ParseSessionSocketCmd, the same as the
        // other session queries.
        SendAuxCommand(cmd, QueryTag.QUERY_LOGON.ordinal());
    }

    public void QueryServer() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("QueryServer");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AppendEndTag();

        SendAuxCommand(cmd, QueryTag.QUERY_SERVER.ordinal());
    }

    public void QueryConfigs() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("QueryConfigs");
        cmd.AddLastAttribute("SessionID=" + getmParent().mSessionID);

        SendAuxCommand(cmd, QueryTag.QUERY_CONFIGS.ordinal());
    }

    public void GetConfig(String id) {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("GetClientConfig");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("Type=Config");
        cmd.AddLastAttribute("ConfigID=" + id);

        SendAuxCommand(cmd, QueryTag.GET_CONFIG.ordinal());
    }

    public void QueryCamera() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("QueryCamera");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        // The IDs come from the parent's current camera map keys, so the request only covers
        // cameras already known to the parent.
        cmd.AddMultipleAttributeFromNumberCollection("CameraIDs=", mParent.get().getmCameras().mCamInfos.keySet());
        cmd.AppendEndTag();

        SendAuxCommand(cmd, QueryTag.QUERY_CAMERAS.ordinal());
    }

    public void QueryPrivileges() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("QueryPrivileges");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddMultipleAttributeFromNumberCollection("CameraIDs=", getmParent().getmCameras().mCamInfos.keySet());
        cmd.AppendEndTag();

        SendAuxCommand(cmd, QueryTag.QUERY_PRIVILEGES.ordinal());
    }

    /**
     * Subscribes on the main socket. Which event types are requested depends on the parent's
     * flags: with neither flag set, only the session ID is sent. After this first read,
     * DidReadWithTag queues a new QUERY_SUBSCRIBE read after each message, so the main socket
     * keeps listening for events.
     */
    public void QuerySubscribe(String IOEventsType) {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("Subscribe");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);

        if (!mParent.get().UsesLegacyConfig() && mParent.get().getIsConfigurationServer()) { //If ES is configuration server, subscribe to client config update and removal events
            cmd.AddAttribute("ClientConfigUpdate=True");
            cmd.AddAttribute("ClientConfigRemoved=True");
        }

        if (mParent.get().getIsActiveServer()) { //If ES is active then these events should be included
            cmd.AddAttribute("Configuration=True");
            cmd.AddAttribute("CameraActivation=True");
            cmd.AddAttribute("CameraRecording=True");
            cmd.AddAttribute("CameraComError=True");
            cmd.AddAttribute("IO=" + IOEventsType);
            cmd.AddAttribute("Alarm=True");
        }

        cmd.AppendEndTag();
        try {
            mSocket.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, QueryTag.QUERY_SUBSCRIBE.ordinal());
        } catch(CharacterCodingException e) { e.printStackTrace(); }

        try {
            mSocket.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, QueryTag.QUERY_SUBSCRIBE.ordinal());
        } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * Writes only and queues no read, so any reply is taken by whatever read is already pending on
     * the main socket, such as the one that QuerySubscribe keeps re-arming. The write tag has no
     * effect, because DidWriteWithTag ignores every write.
     */
    public void QueryKeepAlive() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("KeepAlive");
        cmd.AddLastAttribute("Timestamp=" + getmParent().GetDateNow());

        try {
            mSocket.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, QueryTag.QUERY_SUBSCRIBE.ordinal());
        } catch (CharacterCodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The read tag is QUERY_DISPOSABLE, which has no case in DidReadWithTag, so the reply is read
     * and then dropped.
     */
    public void QueryManualRecordingForCamera(int camID) {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("CameraRecord");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddLastAttribute("CameraID=" + camID);

        SendAuxCommand(cmd, QueryTag.QUERY_SUBSCRIBE.ordinal(), QueryTag.QUERY_DISPOSABLE.ordinal());
    }

    public void QueryGoToPreset(String goToPresetName, int camID) {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("GotoPreset");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("CameraID=" + camID);
        cmd.AddAttribute("PresetName=" + goToPresetName);
        // Asks the server not to respond; the reply read still uses QUERY_DISPOSABLE and is
        // ignored.
        cmd.AddLastAttribute("Response=False");

        SendAuxCommand(cmd, QueryTag.QUERY_SUBSCRIBE.ordinal(), QueryTag.QUERY_DISPOSABLE.ordinal());
    }

    /**
     * Each map entry pairs an alarm ID with the state to set for it, and all entries are sent in a
     * single States attribute.
     */
    public void QueryAcknowledgeAlarms(HashMap<Integer, String> selected){
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("AlarmStates");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddMultipleAttributeFromDictonary("States=", selected);
        cmd.AppendEndTag();

        SendAuxCommand(cmd, QueryTag.QUERY_SUBSCRIBE.ordinal(), QueryTag.QUERY_DISPOSABLE.ordinal());
    }

    /**
     * Unlike SendAuxCommand, this runs on the caller's thread and blocks while the aux socket
     * connects. A reply read tagged QUERY_COMMAND is queued only when listenForResponse is set,
     * and that reply goes to ParseSessionSocketCmd.
     */
    public void QueryServerCmd(ServerCommand.ServerCmdQueuePackaging itemToAdd) {
        if (!InitializeAuxSocket())
            return;

        try {
            mAuxSocket.WriteDataWithTag(itemToAdd.GetProductQueue(), TIMEOUT, QueryTag.QUERY_COMMAND.ordinal());
        } catch(CharacterCodingException e) { e.printStackTrace(); }

        if (itemToAdd.listenForResponse)
            try {
                mAuxSocket.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, QueryTag.QUERY_COMMAND.ordinal());
            } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * The reply is tagged QUERY_TIME and goes to ParseSubscribeCmd like an event, but no further
     * read is queued after it.
     */
    public void QueryTime() {
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("Time");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("Timestamp=" + TimeStampUtility.GetDateNowAsString(TimeStampUtility.SupportedDateFormat.DATE_MILLISECONDS));
        cmd.AppendEndTag();

        SendAuxCommand(cmd, QueryTag.QUERY_SUBSCRIBE.ordinal(), QueryTag.QUERY_TIME.ordinal());
    }

    /**
     * Runs StreamPic on a new thread, so the caller does not wait for the blocking connect.
     */
    public void DeferStreamPic(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand) {
        class OneShotTask implements Runnable {
            int mCamID;
            CGSize mFrameSize;
            EMAsyncSocketQueued.EMAsyncSocketDelegateQueue mHandler;
            OneShotTask(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand) {
                mCamID = camID;
                mFrameSize = frameSize;
                mHandler = hand;
            }
            public void run() {
                StreamPic(mCamID, mFrameSize, mHandler);
            }
        }
        ;
        new Thread(new OneShotTask(camID, frameSize, hand)).start();
    }

    /**
     * Opens a dedicated queued socket for one live stream, and hand receives all of its callbacks.
     * If the connect fails, the method returns without notifying hand. Frame rate and quality come
     * from the user settings for the current connection type; any other connection type sends only
     * size and camera.
     */
    public void StreamPic(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand) {
        MainActivity.GetWeakRef().appendLog("MainCommunication.StreamPic", "CameraID: " + String.valueOf(camID));
        AppContext appContext = AppContext.getInstance();

        ThreadPoolExecutor exec = new ThreadPoolExecutor(20, 80, 10000L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));

        EMAsyncSocketQueued conn = new EMAsyncSocketQueued(hand, exec);
        // The name is the camera ID alone, with no prefix, unlike the other streaming sockets.
        conn.socketName = camID + "";
        boolean connected = conn.ConnectToHost(new InetSocketAddress(getmParent().GetCurrentIP(),getmParent().GetCurrentPort()), TIMEOUT, getmParent());

        // Switched to EM_SYNC after the connect and before any write, so the request and the reads
        // below use that style.
        conn.setSocketStyleType(EMAsyncSocketQueued.SocketStyle.EM_SYNC);

        if (!connected) { return; }
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("LiveVideo");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("CameraID=" + camID);
        cmd.AddAttribute("ImageWidth=" + frameSize.GetWidth());
        cmd.AddAttribute("ImageHeight=" + frameSize.GetHeight());
        ConnectionsUtility.ConnectionType connType = ConnectionsUtility.CheckConnectionType();
        if (connType == ConnectionsUtility.ConnectionType.TYPE_WIFI) {
            int frameRateWiFi = appContext.getmUserSettings().mFrameWiFi();
            // The stored setting is sent plus one: a setting of 9 sends MaxFrameRate=10. A setting
            // of 25 or more sends no MaxFrameRate attribute at all.
            if(frameRateWiFi < 25)
                cmd.AddAttribute("MaxFrameRate=" + (frameRateWiFi+1));
            boolean useOptimizer = appContext.getmUserSettings().useOptimizer();
            // Transcode is sent either way; Quality is added only when the optimizer is on, again
            // as the stored value plus one.
            cmd.AddAttribute("Transcode=" + useOptimizer);
            if(useOptimizer)
                cmd.AddAttribute("Quality=" + (appContext.getmUserSettings().mQualityWiFi() + 1));
        } else if (connType == ConnectionsUtility.ConnectionType.TYPE_MOBILE) {
            int frameRate3G = appContext.getmUserSettings().mFrame3G();
            if(frameRate3G < 25)
                cmd.AddAttribute("MaxFrameRate=" + (frameRate3G+1));
            boolean useOptimizer = appContext.getmUserSettings().useOptimizer();
            cmd.AddAttribute("Transcode=" + useOptimizer);
            if(useOptimizer)
                cmd.AddAttribute("Quality=" + (appContext.getmUserSettings().mQuality3G() + 1));
        }
        cmd.AppendEndTag();

        try {
            conn.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
            // Only the XML header reply is read here; hand receives it under the XML streaming tag
            // and drives any further reads.
            conn.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
        } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * Runs StreamRecordedPic on a new thread, so the caller does not wait for the connect.
     */
    public void DeferStreamRecordedPic(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, int maxCount) {
        class OneShotTask implements Runnable {
            int mCamID;
            CGSize mFrameSize;
            EMAsyncSocketQueued.EMAsyncSocketDelegateQueue mHandler;
            Date mStartTime;
            int mMaxCount;
            OneShotTask(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, int maxCount) {
                mCamID = camID;
                mFrameSize = frameSize;
                mHandler = hand;
                mStartTime = startTime;
                mMaxCount = maxCount;
            }
            public void run() {
                StreamRecordedPic(mCamID, mFrameSize, mHandler, mStartTime, mMaxCount);
            }
        }
       new Thread(new OneShotTask(camID, frameSize, hand, startTime, maxCount)).start();
    }

    /**
     * Streams up to maxCount recorded frames from startTime on a dedicated queued socket whose
     * callbacks go to hand. Transcode is always requested. Quality depends on the connection type
     * and is sent only when the optimizer is on. A failed connect returns without notifying hand.
     */
    public void StreamRecordedPic(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, int maxCount) {
        AppContext appContext = AppContext.getInstance();

        ThreadPoolExecutor exec = new ThreadPoolExecutor(20, 80, 10000L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));
        EMAsyncSocketQueued conn = new EMAsyncSocketQueued(hand, exec);
        conn.socketName = "RecordedVideo " + camID;
        boolean connected = conn.ConnectToHost(new InetSocketAddress(getmParent().GetCurrentIP(), getmParent().GetCurrentPort()), TIMEOUT, getmParent());

        conn.setSocketStyleType(EMAsyncSocketQueued.SocketStyle.EM_SYNC);

        if (!connected) { return; }
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("RecordedVideo");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("CameraID=" + camID);
        cmd.AddAttribute("ImageWidth=" + frameSize.GetWidth());
        cmd.AddAttribute("ImageHeight=" + frameSize.GetHeight());
        cmd.AddAttribute("StartTime=" + TimeStampUtility.GetDateFormatted(startTime));
        cmd.AddAttribute("MaxCount=" + maxCount);
        cmd.AddAttribute("Transcode=True");
        ConnectionsUtility.ConnectionType connType = ConnectionsUtility.CheckConnectionType();
        boolean useOptimizer = appContext.getmUserSettings().useOptimizer();
        if (connType == ConnectionsUtility.ConnectionType.TYPE_WIFI) {
            if(useOptimizer)
                cmd.AddAttribute("Quality=" + (appContext.getmUserSettings().mQualityWiFi() + 1));
        } else if (connType == ConnectionsUtility.ConnectionType.TYPE_MOBILE) {
            if(useOptimizer)
                cmd.AddAttribute("Quality=" + (appContext.getmUserSettings().mQuality3G() + 1));
        }
        cmd.AppendEndTag();

        try {
            conn.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
            conn.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
        } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * Runs GetVideoFrame on a new thread; the final parameters let them be captured safely.
     */
    public void DeferGetVideoFrame(final int camID, final CGSize frameSize, final EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, final Date start, final int timeMargin) {
        class OneShotTask implements Runnable {
            int mCamID;
            CGSize mFrameSize;
            EMAsyncSocketQueued.EMAsyncSocketDelegateQueue mHandler;
            Date mStartTime;
            int mTimeMargin;
            OneShotTask(int camID, CGSize frameSize, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, int timeMargin) {
                mCamID = camID;
                mFrameSize = frameSize;
                mHandler = hand;
                mStartTime = startTime;
                mTimeMargin = timeMargin;
            }
            public void run() {
                GetVideoFrame(mCamID, mFrameSize, mHandler, mStartTime, mTimeMargin);
            }
        }
        ;
        new Thread(new OneShotTask(camID, frameSize, hand, start, timeMargin)).start();
    }

    /**
     * Requests a single recorded frame near start. Unlike the other streaming requests, a failed
     * connect is reported through hand.DidFailedToConnect. The quality is fixed at 50 and not
     * taken from the settings.
     */
    public void GetVideoFrame(final int camID, final CGSize frameSize, final EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, final Date start, final int timeMargin) {

        // The margin is two timeline pixels' worth of seconds, in milliseconds, and never less
        // than 1000. For example, secPx 3 gives 6000, while secPx 0.25 gives 500, which is raised
        // to 1000.
        long timeMarginMS = Math.round(((float) TimeLineTracking.secPx * 2.f * 1000.f));
        if(timeMarginMS < 1000) timeMarginMS = 1000;

        ThreadPoolExecutor exec = new ThreadPoolExecutor(20, 80, 10000L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));

        EMAsyncSocketQueued conn = new EMAsyncSocketQueued(hand, exec);
        conn.socketName = "VideoFrame " + camID;
        boolean connected = conn.ConnectToHost(new InetSocketAddress(getmParent().GetCurrentIP(),getmParent().GetCurrentPort()), TIMEOUT, getmParent());

        conn.setSocketStyleType(EMAsyncSocketQueued.SocketStyle.EM_SYNC);

        if (!connected) {
            hand.DidFailedToConnect(conn);
            return;
        }
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("VideoFrame");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("CameraID=" + camID);
        cmd.AddAttribute("TimeStamp=" + TimeStampUtility.GetDateFormatted(start));
        cmd.AddAttribute("TimeMargin=" + timeMarginMS);
        cmd.AddAttribute("Transcode=True");
        cmd.AddAttribute("ImageWidth=" + frameSize.GetWidth());
        cmd.AddAttribute("ImageHeight=" + frameSize.GetHeight());
        cmd.AddAttribute("Quality=" + 50);
        cmd.AppendEndTag();

        try {
            conn.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
            conn.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
        } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * Runs ReadTimeLineData on a new thread, so the caller does not wait for the connect.
     */
    public void DeferReadTimeLineData(int camID, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, Date endTime, boolean includeNeighbours) {
        class OneShotTask implements Runnable {
            int mCamID;
            EMAsyncSocketQueued.EMAsyncSocketDelegateQueue mHandler;
            Date mStartTime;
            Date mEndTime;
            boolean mIncludeNeighbours;
            OneShotTask(int camID, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, Date endTime, boolean includeNeighbours) {
                mCamID = camID;
                mHandler = hand;
                mStartTime = startTime;
                mEndTime = endTime;
                mIncludeNeighbours = includeNeighbours;
            }
            public void run() {
                ReadTimeLineData(mCamID, mHandler, mStartTime, mEndTime, mIncludeNeighbours);
            }
        }
        new Thread(new OneShotTask(camID, hand, startTime, endTime, includeNeighbours)).start();
    }

    /**
     * Requests recording data for one camera between two times, both formatted to whole seconds,
     * on a dedicated queued socket whose callbacks go to hand. A failed connect returns without
     * notifying hand.
     */
    public void ReadTimeLineData(int camID, EMAsyncSocketQueued.EMAsyncSocketDelegateQueue hand, Date startTime, Date endTime, boolean includeNeighbours) {
        ThreadPoolExecutor exec = new ThreadPoolExecutor(20, 80, 10000L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));

        EMAsyncSocketQueued conn = new EMAsyncSocketQueued(hand, exec);
        conn.socketName = "ReadData " + camID;
        boolean connected = conn.ConnectToHost(new InetSocketAddress(getmParent().GetCurrentIP(),getmParent().GetCurrentPort()), TIMEOUT, getmParent());

        conn.setSocketStyleType(EMAsyncSocketQueued.SocketStyle.EM_SYNC);

        if (!connected) { return; }
        ServerCommand cmd = new ServerCommand();

        cmd.AddProductIdentity("ReadData");
        cmd.AddAttribute("SessionID=" + getmParent().mSessionID);
        cmd.AddAttribute("CameraID=" + camID);
        cmd.AddAttribute("StartTime=" + TimeStampUtility.GetDateFormattedToSecondPrecison(startTime));
        cmd.AddAttribute("EndTime=" + TimeStampUtility.GetDateFormattedToSecondPrecison(endTime));
        cmd.AddAttribute("IncludeNeighbours=" + includeNeighbours);
        cmd.AppendEndTag();

        try {
            conn.WriteDataWithTag(cmd.GetProduct(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
            conn.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, StreamingHandler.StreamingTags.XML.Value());
        } catch(CharacterCodingException e) { e.printStackTrace(); }
    }

    /**
     * Write completions need no handling; all routing is done when the replies are read.
     */
    @Override
    public void DidWriteWithTag(EMAsyncSocket sock, int tag)
    { }

    /**
     * Decodes each reply and picks the parse step from the read tag. Tags without a case, such as
     * QUERY_DISPOSABLE, are decoded and then ignored.
     */
    @Override
    public void DidReadWithTag(EMAsyncSocket sock, ByteBuffer data, int tag) {
        //Parse Message
        String message = ConvertFromByteBufferToString(data);

        // Tags are sent as QueryTag ordinals, and of() maps them back in the same order.
        switch (QueryTag.of(tag)) {
            case QUERY_CREATE_SESSION:
            case QUERY_CAMERAS:
            case QUERY_PRIVILEGES:
            case QUERY_COMMAND:
            case QUERY_SERVER://Message contains generic results that needs to be parsed server side
            case QUERY_CONFIGS:
            case QUERY_LOGON:
                getmParent().ParseSessionSocketCmd(message);
                break;
            // Configuration arrives in two parts. When the parent accepts the first part, one more
            // read up to the client end delimiter is queued on the aux socket under READ_CONFIG,
            // and that second part is then handled below.
            case GET_CONFIG:
                if(getmParent().ParseGetConfigurationCmd(message)) {
                    try {
                        mAuxSocket.ReadDataToData(ServerCommand.GetEndClientDelimiter(), TIMEOUT, QueryTag.READ_CONFIG.ordinal());
                    } catch(CharacterCodingException e) { e.printStackTrace(); }
                }
                break;
            case READ_CONFIG: //Parse the last message
                getmParent().ParseReadConfigurationCmd(message);
                break;
            case QUERY_SUBSCRIBE:
                getmParent().ParseSubscribeCmd(message);
                try {
                    // Re-arming this read after each message is what keeps the main socket
                    // receiving subscribed events.
                    mSocket.ReadDataToData(ServerCommand.GetEndDelimiter(), TIMEOUT, QueryTag.QUERY_SUBSCRIBE.ordinal());
                } catch (CharacterCodingException e) {
                    e.printStackTrace();
                }
                break;
            case QUERY_TIME:
                getmParent().ParseSubscribeCmd(message);
                break;
        }
    }

    /**
     * Turns the bytes written so far into a command string. flip sets the limit to the current
     * position and the position to zero, and rewind then keeps the position at zero. For example,
     * 40 bytes written leaves position 40, so limit becomes 40 and all 40 bytes are copied. A
     * buffer that is already at position 0 yields an empty string. A decoding failure also returns
     * an empty string.
     */
    private String ConvertFromByteBufferToString(ByteBuffer data) {
        String result = "";

        try {
            ((Buffer) data).flip();
            ((Buffer) data).rewind();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes, 0, bytes.length);

            result = ServerCommand.GetStringCommand(bytes);
        } catch(UnsupportedEncodingException e) { e.printStackTrace(); }

        return result;
    }

    /**
     * Reacts only to the main socket, found by comparing socket names; the aux socket's name has a
     * different prefix, so its disconnects are ignored. An error disconnect reports BadNews and
     * sets the flag. A clean disconnect, with null e, still calls InternalDisconnect but leaves
     * the flag clear. Once the flag is set, later main-socket disconnects do nothing until
     * InitializeMainSocket resets it.
     */
    @Override
    public void DidDisconnect(EMAsyncSocket sock, Exception e) {
        if(mSocket.socketName.equals(sock.socketName)) {
            if (errorFromSocketMainAlreadyFired == false) {
                if (e != null) {
                    getmParent().BadNews("ConnectionDidTimeOut");
                    errorFromSocketMainAlreadyFired = true;
                }
                getmParent().InternalDisconnect();
            }
        }
    }

    /**
     * Caches the address and port that a lookup service returns for one name. The lookup is
     * repeated once getTooOld reports that the cached entry has expired.
     */
    public static class DNSEntry {
        private String dnsName;
        private String address;
        EMAsyncSocket mEasSocket;
        private long lifetime;
        private int port;
        private long lastCheck;
        private boolean lastCheckResolved;
        /**
         * STX and ETX frame the query text sent to the lookup service.
         */
        static final char STX = 0x02;
        static final char ETX = 0x03;

        public DNSEntry(String dnsName) {
            this.dnsName = dnsName;
            // The default lifetime is 5 minutes (300,000 ms); a successful reply can raise it.
            lifetime = 1000 * 60 * 5;
            port = 0;
            lastCheck = System.currentTimeMillis() - lifetime; //Init with time that has expired so it will always be resolved
            lastCheckResolved = false;
            mEasSocket = new EMAsyncSocket();
            mEasSocket.socketName = "DNS resolve socket ";
        }

        /**
         * Uses >=, so an entry checked exactly one lifetime ago already counts as too old.
         */
        public boolean getTooOld() { return  ((System.currentTimeMillis() - lastCheck) >= lifetime); }

        public boolean getLastCheckResolved() { return lastCheckResolved; }

        public String getAddress() { return  address; }

        public int getPort() { return port; }

        /**
         * Tries one of two lookup hosts, chosen by whether the current millisecond count is even,
         * then the other one; each connect uses port 51473 and a 3000 timeout. When both fail,
         * lastCheckResolved becomes false while address and port keep their previous values.
         * Because lastCheck is not updated, getTooOld stays true.
         */
        public boolean Resolve() {
            String query = STX + "Dns:" + dnsName + ETX;
            String dns1 = "dns1.provider.example";
            String dns2 = "dns2.provider.example";
            String resolveFrom = (((System.currentTimeMillis() % 2) == 0) ? dns1 : dns2);
            if (mEasSocket.ConnectToHost(new InetSocketAddress(resolveFrom, 51473), 3000)) {
                if(SendReceiveQuery(query)) return true;
            }

            // Swaps to whichever host was not tried first, so each Resolve call contacts each host
            // at most once.
            resolveFrom = (resolveFrom == dns1) ? dns2 : dns1;

            if (mEasSocket.ConnectToHost(new InetSocketAddress(resolveFrom, 51473), 3000)) {
                if(SendReceiveQuery(query)) return true;
            }
            lastCheckResolved = false;
            return false;
        }

        /**
         * Sends one query and disconnects, whatever the result. Any non-empty reply updates
         * lastCheck, even when it has too few fields to be used. For example, "a|8080|1" sets
         * address "a", port 8080 and a 3,600,000 ms lifetime. A non-numeric port makes
         * Integer.parseInt throw NumberFormatException out of Resolve.
         */
        private boolean SendReceiveQuery(String query) {
            String result = mEasSocket.SendQuery(query);
            mEasSocket.Disconnect();
            if (result.length() > 0) {
                lastCheck = System.currentTimeMillis();
                // Response format: address|port|flag
                String[] fields = result.split("\\|");
                if (fields.length >= 3) {
                    address = fields[0];
                    port = Integer.parseInt(fields[1]);
                    if ("1".equals(fields[2])) {
                        // Flag "1" keeps the entry for one hour; any other flag value keeps it for
                        // five minutes.
                        lifetime = 1000 * 60 * 60;
                    } else {
                        lifetime = 1000 * 60 * 5;
                    }
                    lastCheckResolved = true;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Ordinals are sent as socket tags and read back with of(), so inserting or reordering
     * constants changes the wire tags. Each new constant also needs a case in of(), or that tag
     * maps to null.
     */
    public enum QueryTag {
        QUERY_TAG,
        QUERY_CREATE_SESSION,
        QUERY_CAMERAS,
        QUERY_SERVER,
        QUERY_CONFIGS,
        GET_CONFIG,
        READ_CONFIG,
        QUERY_PRIVILEGES,
        QUERY_SUBSCRIBE,
        QUERY_COMMAND,
        QUERY_LOGON,
        QUERY_QUERY,
        QUERY_AUX_CMD,
        QUERY_TIME,
        QUERY_DISPOSABLE,
        QUERY_GENERAL,;

        /**
         * Maps a tag back to its constant by position, matching the declaration order; any value
         * outside 0 to 15 returns null.
         */
        public static QueryTag of(int value) {
            switch (value) {
                case 0: return QueryTag.QUERY_TAG;
                case 1: return QueryTag.QUERY_CREATE_SESSION;
                case 2: return QueryTag.QUERY_CAMERAS;
                case 3: return QueryTag.QUERY_SERVER;
                case 4: return QueryTag.QUERY_CONFIGS;
                case 5: return QueryTag.GET_CONFIG;
                case 6: return QueryTag.READ_CONFIG;
                case 7: return QueryTag.QUERY_PRIVILEGES;
                case 8: return QueryTag.QUERY_SUBSCRIBE;
                case 9: return QueryTag.QUERY_COMMAND;
                case 10: return QueryTag.QUERY_LOGON;
                case 11: return QueryTag.QUERY_QUERY;
                case 12: return QueryTag.QUERY_AUX_CMD;
                case 13: return QueryTag.QUERY_TIME;
                case 14: return QueryTag.QUERY_DISPOSABLE;
                case 15: return QueryTag.QUERY_GENERAL;
                default: return null;
            }
        }
    }
}
