/*
 * Shows the active alarms of all servers in a list, lets the user acknowledge the selected ones,
 * and opens a details screen for an alarm the adapter reports. Notifications from
 * ObservationManager and from the server collection arrive through update(), which only posts
 * messages to backgroudWorkHandler; the handler then refreshes the adapter or rechecks privileges.
 * A reported alarm reaches OpenAlarmDetails through AlarmListAdapterDelegateHandler, which stores
 * it in AlarmDetailsViewController's static weak reference before that activity starts.
 * Acknowledgement copies the adapter's selection and hands it to the server collection on a new
 * thread. The activity runs inside a TabActivity parent and switches that parent's tabs.
 */
package com.talrevex.main;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabWidget;

import com.talrevex.main.Alarms.Alarm;
import com.talrevex.main.Utility.ObservationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AlarmsPanelViewController extends Activity implements Observer {

    private AppContext mContext;
    private ListView mList;

    /**
     * Built with the no-argument constructor during activity construction, so it handles messages
     * on the thread that created the activity, where adapter and tab changes are made.
     */
    Handler backgroudWorkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlarmPanelUpdateDef updateDef = AlarmPanelUpdateDef.of(msg.what);
            switch (updateDef) {
                case LIST_ADAPTER_REFRESH:
                    // The selection is cleared before the refresh, so alarms picked before the
                    // list changed are not acknowledged afterwards.
                    TalrevexAlarmsListAdapter adapter = ((TalrevexAlarmsListAdapter) mList.getAdapter());

                    if (adapter != null){
                        adapter.getmSelectedAlarms().clear();
                        adapter.RefreshList();
                    }

                    break;
                case ALARM_LIST_INITIALIZE_CONTROLLER:
                    InitializeController();
                    break;
            }

        }
    };

    /**
     * Message codes are the constants' ordinals: update() sends ordinal(), and of() turns 0 and 1
     * back into the constants; any other number gives null.
     */
    public enum AlarmPanelUpdateDef {
        LIST_ADAPTER_REFRESH, ALARM_LIST_INITIALIZE_CONTROLLER;

        public static AlarmPanelUpdateDef of(int num) {
            switch (num) {
                case 0: return LIST_ADAPTER_REFRESH;
                case 1: return ALARM_LIST_INITIALIZE_CONTROLLER;
            }
            return null;
        }
    }

    /*** Overridden Methods ***/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarms_panel_view_controller);

		//Get the app context.
        mContext = AppContext.getInstance();

        //Initialize master list.
        mList = (ListView)findViewById(R.id.listViewActiveAlarms);
		// The adapter gets a delegate handler rather than this activity, and sends it a Message
		// whose obj is the chosen Alarm.
		mList.setAdapter(new TalrevexAlarmsListAdapter(this, new AlarmListAdapterDelegateHandler(this),mContext, mContext.getmAppSettings().getmServers().getAllActiveAlarms()));

        //Listen to Observers.
        ObservationManager notificationMgr = ObservationManager.getInstance();
        // The same three names, plus the server collection observer, are removed in onDestroy, so
        // registration lasts for the activity's whole life.
        notificationMgr.AddObserver("ActiveAlarmsNotification", this);
        notificationMgr.AddObserver("SelectedServerDisconnected", this);
        notificationMgr.AddObserver("PrivilegesNotification", this);
		mContext.getmAppSettings().getmServers().RegisterObserver(this);

        ImageButton ackBtn = (ImageButton) findViewById(R.id.btnAcknowledge);
        ackBtn.setOnClickListener(AckKnowledgeListener);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.RemoveObserver("ActiveAlarmsNotification", this);
        notificationMgr.RemoveObserver("SelectedServerDisconnected", this);
        notificationMgr.RemoveObserver("PrivilegesNotification", this);
		mContext.getmAppSettings().getmServers().DeleteObserver(this);
	}

    @Override
    public void onResume() {
        super.onResume();
        // The privilege check runs on every resume as well as when a privileges notification
        // arrives, so a change made while the panel was hidden still takes effect.
        InitializeController();
	}

    @Override
    public void onPause() {
        super.onPause();
	}

    @Override
    public void onStop() {
        super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back goes to tab 0 of the parent instead of finishing this activity.
		switchTabInActivity(0);
	}

    public void switchTabInActivity(int indexTabToSwitch) {
        // The parent activity must be a TabActivity, or the cast fails.
        TabActivity parentActivity =(TabActivity) this.getParent();
        parentActivity.getTabHost().setCurrentTab(indexTabToSwitch);
    }

	public void switchToNearTab(int indexTabToSwitch){
		// Move at least one tab to the left, to the nearest visible one

		TabActivity parentActivity =(TabActivity) this.getParent();

		// Nothing happens when the current tab is already left of the given index.
		if (parentActivity.getTabHost().getCurrentTab() < indexTabToSwitch)
			return;

		TabWidget tabWidget = parentActivity.getTabWidget();
		boolean isVisible;
		// Example: index 3 with tab 2 hidden and tab 1 shown checks 2, then 1, and selects 1; the
		// loop stops at index 0 even when tab 0 is not shown.
		do {
			indexTabToSwitch--;
			View tab = tabWidget.getChildAt(indexTabToSwitch);
			isVisible = tab != null && tab.isShown();
		} while (!isVisible && indexTabToSwitch > 0);

		parentActivity.getTabHost().setCurrentTab(indexTabToSwitch);
	}

	public void OpenAlarmDetails(Alarm alarm) {
        // The alarm is passed through the static weak reference, not through the Intent.
        AlarmDetailsViewController.setSelectedAlarm(alarm);
		AlarmsPanelViewController.this.startActivity(new Intent(AlarmsPanelViewController.this, AlarmDetailsViewController.class));
	}

    private void InitializeController (){
        // Applies only while a server is connected and the global privileges disallow the alarm
        // list; the panel then moves to the nearest visible tab left of index 2.
        if (mContext.getmAppSettings().getmServers().isAServerConnect() && !mContext.getmAppSettings().getmServers().getmGlobalPrivileges().isClientShowAlarmList()){
            switchToNearTab(2);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;	
	}
	     
	/*** Inner Classes ***/
	static class AlarmListAdapterDelegateHandler extends Handler {
		
		/**
		 * Holds the activity weakly so the handler does not keep a destroyed activity in memory.
		 */
		WeakReference<AlarmsPanelViewController> mDelegateParent;
		
		public AlarmListAdapterDelegateHandler(AlarmsPanelViewController parent) {
			this.mDelegateParent = new WeakReference<AlarmsPanelViewController>(parent);
		}
				
		@Override
		public void handleMessage(Message msg) {				
			mDelegateParent.get().OpenAlarmDetails((Alarm) msg.obj);		
		}		
    }

    private View.OnClickListener AckKnowledgeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TalrevexAlarmsListAdapter adapter = ((TalrevexAlarmsListAdapter) mList.getAdapter());
            int count = adapter.getmSelectedAlarms().size();
            // With nothing selected, no thread is started.
            if(count > 0){
                new RunnableCmd("Ack");
            }
        }
    };

    /**
     * The field initializer runs before either constructor body, so the copy of the selection
     * exists before the thread starts.
     */
    class RunnableCmd implements Runnable {

        Thread runner;
        // Copied on the UI thread before the thread starts, because a list refresh clears the selection.
        ArrayList<Alarm> alarmsList = new ArrayList<Alarm>(((TalrevexAlarmsListAdapter) mList.getAdapter()).getmSelectedAlarms());

        /**
         * This constructor only copies the selection; it starts no thread.
         */
        public RunnableCmd (){}
        public RunnableCmd(String threadName)
        {
            runner = new Thread(this,threadName);
            runner.start();
        }

        /**
         * Runs on the thread named by the constructor, off the UI thread, with the list copied at
         * construction.
         */
        public void run() {
            AppContext appContext = AppContext.getInstance();
            appContext.getmAppSettings().getmServers().AcknowledgeAlarms(alarmsList);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Observers are expected to pass a map whose keys name the notification.
        HashMap<String, Object> result = (HashMap<String, Object>) data;

        // Posted with a 200 ms delay rather than at once.
        if (result.containsKey("PrivilegesNotification"))
            backgroudWorkHandler.sendEmptyMessageDelayed(AlarmPanelUpdateDef.ALARM_LIST_INITIALIZE_CONTROLLER.ordinal(), 200);

        // Any connection result or the disconnection of the selected server changes which alarms
        // are active, so the list is refreshed.
        if (result.containsKey("ConnectionResultOK")
                || result.containsKey("ConnectionDidTimeOut")
                || result.containsKey("ConnectionDidFailed")
                || result.containsKey("ConnectionDidFailedForToManyClients")
                || result.containsKey("ConnectionDidFailedServerFree")
                || result.containsKey("SelectedServerDisconnected")
                ) {

            backgroudWorkHandler.sendEmptyMessage(AlarmPanelUpdateDef.LIST_ADAPTER_REFRESH.ordinal());
        }

        // Checked separately, so a map holding both a connection key and this key posts two
        // refreshes.
        if (result.containsKey("ActiveAlarmsNotification")) {
            backgroudWorkHandler.sendEmptyMessage(AlarmPanelUpdateDef.LIST_ADAPTER_REFRESH.ordinal());
        }
    }
}
