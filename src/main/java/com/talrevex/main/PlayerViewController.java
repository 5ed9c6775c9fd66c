/*
 * Drives recorded-video playback for one selected camera: it wires the shared panel from
 * MainActivity into a PlayerView, binds a timeline, a pop-up toolbar and a row of transport
 * buttons, and keeps the camera choice in a retained fragment so it survives activity recreation.
 * Work started on executor threads or in panel and timeline callbacks reaches the UI through
 * backgroudWorkHandler, which receives PlayerBackgroundTask ordinals as Message.what and maps them
 * back with of(). On resume the activity attaches the panel and then either opens the camera
 * picker or schedules INITIALIZE, and on pause it stops the loops and detaches the panel again.
 * Every seek goes through SetTimeAndStartBuffering, which posts the timestamp text, sets the panel
 * time, optionally posts a timeline sync and restarts the recorded items. Server notifications
 * arrive through update, which can schedule INITIALIZE again or call CleanPlayer.
 */
package com.talrevex.main;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.LiveComp.PlayerView;
import com.talrevex.main.RootViews.RootViewsFactory;
import com.talrevex.main.TimeLine.TimeLine;
import com.talrevex.main.Utility.ExecutorPoolDispatcher;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.main.Utility.QuickToastManager;
import com.talrevex.main.Utility.TimeStampUtility;
import com.talrevex.main.widgets.DateSlider.DateSlider;
import com.talrevex.main.widgets.DateSlider.DateTimeSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class PlayerViewController extends FragmentActivity implements CamerasPanelViewController.CamerasPanelDelegate, LivePanelRecorded.LivePanelRecordedDelegate, TimeLine.TimeLineDelegate, Observer  {
	
	//constant
	private static final int DATE_TIME_SLIDER = 1;
	/**
	 * Tag used to find the retained fragment again after recreation; onCreate looks it up and adds
	 * it under this same tag.
	 */
	private static final String TAG_RETAINED_FRAGMENT = "RetainedFragment";
	
	/**
	 * FULLSCREEN records that AdjustPlayerCmdsToLayout hid the parent's tab bar; onBackPressed,
	 * switchToNearTab and the non-landscape branch make the tabs visible again and go back to
	 * NORMAL.
	 */
	public static enum ScreenMode{
		
		NORMAL,
		FULLSCREEN
	};
	
	/**
	 * Direction for NotifyTimespanChange: SHRINK moves one step down the interval ladder and
	 * EXPAND one step up.
	 */
	public static enum TimespanChangeType{
		
		EXPAND,
		SHRINK
	};
	
	/**
	 * Carried as msg.obj of a STOP message; both kinds stop the soft loop, and DEEP also calls
	 * StopRecordedForAllViewCamItems.
	 */
	public static enum StopType{
		
		NORMAL,
		DEEP
	};
	/**
	 * Ordinals are sent as Message.what and decoded by of(), so the order of these constants is
	 * part of the message protocol.
	 */
	public static enum PlayerBackgroundTask{
		
		STOP,
		INITIALIZE,
		CLEAN,
		BLOCK,
		UPDATE_PROGRESS,
		SET_TIME,
		UPDATE_CMDS_STATUS,
		UPDATE_TIMESTAMP_PANEL;
		
		/**
		 * Cases 0 to 7 follow the declaration order, so of(x.ordinal()) == x for every constant;
		 * any other value returns null, and reordering or inserting constants without updating the
		 * cases breaks the round trip.
		 */
		public static PlayerBackgroundTask of(int value){
			
			switch (value) {
			case 0:
				
				return STOP;
			case 1:
				
				return INITIALIZE;
				
			case 2:
				
				return CLEAN;
				
			case 3:
				
				return BLOCK;
				
			case 4:
				
				return UPDATE_PROGRESS;
				
			case 5:
				
				return SET_TIME;
				
			case 6:
				
				return UPDATE_CMDS_STATUS;
			case 7:
				
				return UPDATE_TIMESTAMP_PANEL;	
				
			default:
				return null;
			}
		}
	};
	
	//ui;
	private LinearLayout panelLayout;
	private ImageButton gotoNowBtn;
	private ImageButton playBtn;
	private ImageButton stepBackwardBtn;
	private ImageButton stepForwwardBtn;
	private ImageButton continuosFastForward;
	private ImageButton selectTimeBtn;
	private ImageButton selectTimeSpanBtn;
	private ImageButton selectSpeed;
	private ImageButton expandTimeSpan;
	private ImageButton shrinkTimeSpan;
	private ImageButton searchForward;
	private ImageButton searchBackward;
	private ProgressBar progressBarBuffer;
	private Toolbar toolbar;
	private TextView txtTimeStampPanel;
	private RelativeLayout timestampPanel;
	
	/**
	 * Progress drawable bounds cached by UpdateProgressBar on pre-Ice Cream Sandwich devices; it
	 * is read again only while its width is zero or it is still null.
	 */
	Rect progressBounds;
	
	private Panel panel;
	/**
	 * Built in onCreate over the shared panel and registered as that panel's delegate;
	 * InitializePlayer also uses it through a cast to LivePanelRecorded.
	 */
	PlayerView playerPanel;
	TimeLine timeLine;
	
	/**
	 * Created once per activity instance in onCreate and handed to CreateViewContentWithView on
	 * every resume.
	 */
	com.talrevex.main.RootViews.View dynamicPlayerView;
	/**
	 * Stays null until the first onResume sets NORMAL; the layout code compares against it before
	 * that is guaranteed.
	 */
	ScreenMode screenMode;
	/**
	 * Starts true; each ShowHideOverlay call flips it and pushes the new value to the player
	 * panel.
	 */
	boolean isShowingOverlays = true;
	/**
	 * Set by TimeLineChangedCurrentTime when it posts UPDATE_CMDS_STATUS; while it is true further
	 * timeline changes are ignored, until ChangePlayBtnStatus clears it on the handler.
	 */
	boolean flagTimeLineNotifyHChange = false;
	
	/**
	 * Assigned near the end of onCreate, so nothing that runs earlier in onCreate may read it.
	 */
	AppContext context;
	
	//retaind
	private RetainedFragment mFragment;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so every
	 * case below runs there and may touch views even when the message was sent from an executor
	 * thread.
	 */
	Handler backgroudWorkHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
		
			// The switch relies on msg.what holding an ordinal between 0 and 7; every sender in
			// this class uses PlayerBackgroundTask ordinals.
			switch (PlayerBackgroundTask.of(msg.what)) {
			case STOP:
				
				playBtn.setSelected(false);
				//stop playAll;
				playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
				// CommunicateStop always fills obj with a StopType, which is what makes this cast
				// hold.
				if((StopType)msg.obj == StopType.DEEP)
					playerPanel.StopRecordedForAllViewCamItems();
				
				break;
				
			case INITIALIZE:
				
				InitializePlayer();
				
				break;
				
			case CLEAN:
				
				CleanPlayer();
				
				break;
				
			case BLOCK:
				
				// obj must be a Boolean: true enables the transport buttons and false disables
				// them.
				BlockPlayerCmds((Boolean)msg.obj);
				
				break;
				
			case UPDATE_PROGRESS:
				
				// arg1 is the buffered percentage; the progress bar max is 100, so values are read
				// in that 0 to 100 range.
				UpdateProgressBar(msg.arg1);
				break;
				
			case SET_TIME:
				
				// Reads the panel timestamp when the message is handled, not when it was posted,
				// so the SetTimeStamp that runs before the post is what the timeline receives.
				timeLine.SetCurrentTime(playerPanel.GetTimeStamp(), PlayerStatuses.ExecutionType.EXECUTE_ASYNC);
				break;
			case UPDATE_CMDS_STATUS:
				
				ChangePlayBtnStatus();
				break;
				
			case UPDATE_TIMESTAMP_PANEL:
				
				UpdateTimeStampPanel((String)msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Press-and-hold control: ACTION_DOWN starts continuous forward stepping and ACTION_UP stops
	 * it. The listener returns true on every event so the view keeps receiving the rest of the
	 * gesture, including ACTION_UP.
	 */
	View.OnTouchListener continuosStepForwardListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Without a selected camera a press only shows the error toast, but it is still marked
			// pressed.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				
				if(CameraSelected()){
				
					if(playBtn.isSelected()){
						
						// Stops the play loop and clears the play button first, so continuous
						// stepping does not run alongside normal playback.
						playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
						playBtn.setSelected(false);
					}
					
					playerPanel.ContinuosStepForwardRecordedFrameForAllViewCamItems(true);
				}else{
					
					ShowNoCameraMessage();
				}
				
				// The event is consumed here, so the pressed state has to be set by hand for the
				// button drawable to change.
				v.setPressed(true);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				
				v.setPressed(false);
				// Sent on every release, even when the press only showed the no-camera message.
				playerPanel.ContinuosStepForwardRecordedFrameForAllViewCamItems(false);
			}
			
			return true;
		}
	};
	
	/**
	 * Called when the date-time dialog is confirmed; the seek runs on the executor, and its UI
	 * changes come back through backgroudWorkHandler messages.
	 */
	private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {
		
		@Override
		public void onDateSet(DateSlider view, final Calendar selectedDate) {
			
			ExecutorPoolDispatcher.Dispatcher().Execute(new Runnable() {
				
				@Override
				public void run() {
					
					// The slider works in local time and the player in UTC, so the chosen date is
					// converted before it is used; UpdateTimeOfDateTimeSlider does the opposite
					// conversion when the slider is filled.
					final Date selectedDateAdjusted = TimeStampUtility.AdjustLocalToUTC(TimeStampUtility.GetDateFormatted(selectedDate.getTime()));
					
					// Set before the seek so that the SET_TIME message posted by
					// SetTimeAndStartBuffering reaches a timeline that already has the force flag
					// on.
					timeLine.SetShouldForceSetDate(true);
					SetTimeAndStartBuffering(selectedDateAdjusted, true);
				}
			});
		}
	};
	
	/**
	 * Toolbar buttons that open another screen or menu close the toolbar, while those that act in
	 * place (expand, shrink, overlay) only call ResetTimer.
	 */
	private View.OnClickListener SelectTimespanListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			toolbar.Closetoolbar();
			OpenTimeSpanMenu();
		}
	};
	
	private View.OnClickListener SelectTimeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			toolbar.Closetoolbar();
			OpenTimeSelectorPanel();
		}
	};
	
	/**
	 * Same step as ExpandTimeSpan, plus a timer reset on the toolbar.
	 */
	private View.OnClickListener ExpandListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			toolbar.ResetTimer();
			NotifyTimespanChange(TimespanChangeType.EXPAND);
		}
	};
	
	private View.OnClickListener ShrinkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			//shrink span
			toolbar.ResetTimer();
			NotifyTimespanChange(TimespanChangeType.SHRINK);
		}
	};
	
	private View.OnClickListener OverlayListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			toolbar.ResetTimer();
			ShowHideOverlay();
		}
	};
	
	
	private View.OnClickListener CamerasListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			toolbar.Closetoolbar();
			OpenCamerasPanel();
		}
	};
	
	/**
	 * Selected Camera storage;
	 */
	private boolean CameraSelected(){
		
		// -1 is the "no camera" sentinel that onCreate and CleanPlayer write into the retained
		// fragment.
		return mFragment.selectedCameraID != -1;
	}
	
	/**
	 * Returns null without a selection; otherwise it returns whatever GetCameraWithID finds for
	 * the stored id.
	 */
	private Camera GetSelectedCamera(){
		
		if(mFragment.selectedCameraID == -1)
			return null;
		
		return context.getmAppSettings().getmServers().GetCameraWithID(mFragment.selectedCameraID);
	}
	
	
	//LIVE
	boolean shouldConserveSurface;
	
	/**
	 * Order matters: the retained fragment is looked up before anything reads the selection, and
	 * the panel is created on demand before PlayerView wraps it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_view_controller);
		
		//init variables;
		
		panel = MainActivity.GetWeakRef().GetPanel();
		
		// find the retained fragment
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change this returns the instance kept by setRetainInstance, so the
        // previous selectedCameraID comes back with it.
        mFragment = (RetainedFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);

        // create the fragment the first time
        if (mFragment == null) {
            // add the fragment
            mFragment = new RetainedFragment();
            // commit() is asynchronous, but the new instance is already held in mFragment, so its
            // fields can be used right away.
            fm.beginTransaction().add(mFragment, TAG_RETAINED_FRAGMENT).commit();
            
            mFragment.selectedCameraID = -1;
        }
		
		//check if the panel is not init
		if(panel == null)
		{
			// When MainActivity has not built the shared panel yet, it is asked to initialize with
			// this activity as the argument, and the panel is fetched again.
			MainActivity.GetWeakRef().InitializeParameter(this);
			panel = MainActivity.GetWeakRef().GetPanel();
		}
		
		panelLayout = (LinearLayout)findViewById(R.id.panel_view);
		
		//add player implementation;
		playerPanel = new PlayerView(panel, this);
		// The delegate keeps only a weak reference to this activity; see PlayerPanelDelegateImp.
		playerPanel.mDelegate = new PlayerPanelDelegateImp(this);
		
		//register to the global panel;
		panel.SetDelegate(playerPanel);
		
		//anchor all UI Controls;		
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.Init();
		
		ImageButton timeSpanBtn = (ImageButton)findViewById(R.id.btnSelectTimespan);
		ImageButton timeBtn = (ImageButton)findViewById(R.id.btnSelectTime);
		ImageButton expandBtn = (ImageButton)findViewById(R.id.btnExpandTimespan);
		ImageButton shrinkBtn = (ImageButton)findViewById(R.id.btnShrinkTimespan);
		ImageButton overlayBtn = (ImageButton)findViewById(R.id.btnOverlay);
		ImageButton camerasBtn = (ImageButton)findViewById(R.id.btnCameras);
		
		timeSpanBtn.setOnClickListener(SelectTimespanListener);
		timeBtn.setOnClickListener(SelectTimeListener);
		expandBtn.setOnClickListener(ExpandListener);
		shrinkBtn.setOnClickListener(ShrinkListener);
		overlayBtn.setOnClickListener(OverlayListener);
		camerasBtn.setOnClickListener(CamerasListener);
		
		gotoNowBtn = (ImageButton)findViewById(R.id.btn_goto_now);
		playBtn = (ImageButton)findViewById(R.id.btn_play);
		stepBackwardBtn = (ImageButton)findViewById(R.id.btn_step_backward);
		stepForwwardBtn = (ImageButton)findViewById(R.id.btn_step_forward);
		selectSpeed = (ImageButton)findViewById(R.id.btn_play_speed);
		selectTimeBtn = (ImageButton)findViewById(R.id.btn_select_time);
		continuosFastForward = (ImageButton)findViewById(R.id.btn_c_step_forward);
		// The only button with a touch listener, because it has to react to press and release
		// separately.
		continuosFastForward.setOnTouchListener(continuosStepForwardListener);
		selectTimeSpanBtn = (ImageButton)findViewById(R.id.btn_select_timespan);
		expandTimeSpan = (ImageButton)findViewById(R.id.btn_select_expand_time);
		shrinkTimeSpan = (ImageButton)findViewById(R.id.btn_select_shrink_time);
		searchForward = (ImageButton)findViewById(R.id.btn_search_forward);
		searchBackward = (ImageButton)findViewById(R.id.btn_search_backward);
		
		progressBarBuffer = (ProgressBar)findViewById(R.id.player_buff_bar);
		// The tag is still null at this point, so the first UpdateProgressBar call (onResume with
		// 0) sets the red drawable again and stores identity 1.
		progressBarBuffer.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
		progressBarBuffer.getProgressDrawable().setLevel(0);
		// With max 100, the values passed to UpdateProgressBar are treated as percentages.
		progressBarBuffer.setMax(100);
		
		timeLine = (TimeLine)findViewById(R.id.timeline);
		timeLine.InitTimeLine(this);
		
		//set timestamp panel;
		timestampPanel = (RelativeLayout)findViewById(R.id.timestamp_panel);
		txtTimeStampPanel = (TextView)findViewById(R.id.txtTimeStampPanel);
		// INVISIBLE keeps the panel's space in the layout; ShowHideTimeStampPanel toggles only
		// between INVISIBLE and VISIBLE.
		timestampPanel.setVisibility(View.INVISIBLE);
		
		// Both buttons share onCreateContextMenu and onContextItemSelected, which tell them apart
		// by view id and by menu item id.
		registerForContextMenu(selectSpeed);
		registerForContextMenu(selectTimeSpanBtn);
		
		//register variables;
		
		shouldConserveSurface = false;
		
		
		// The field is always null on a new instance, so a fresh dynamic view is made for each
		// activity instance.
		if(dynamicPlayerView == null)
			dynamicPlayerView = RootViewsFactory.GetInstance().CreateDynamicView();
		
		
		//Local Initialization;
		
		context = AppContext.getInstance();
		
		// update handles this key by calling CleanPlayer; onDestroy removes the registration.
		ObservationManager.getInstance().AddObserver("SelectedServerDisconnected", this);
	}
	
	//flows
	@Override
	public void onResume() {
		
		// onPause removed every child of panelLayout, so the shared panel is re-added and its
		// delegate set again on each resume.
		super.onResume();
		
		//loading bar;
		UpdateProgressBar(0);
		
		panelLayout.addView(panel);
		panel.SetDelegate(playerPanel);
		
		//inject global panel;
		playerPanel.SetupVariables();
		playerPanel.CreateViewContentWithView(dynamicPlayerView);
		
		// Registration lasts only while the activity is resumed; onPause deletes it.
		context.getmAppSettings().getmServers().RegisterObserver(this);
		
		//keep awake;
		if(AppContext.getInstance().getmUserSettings().mStayAwake())
			AppDelegate.TurnStayAwakeON(this.getParent());
		
		//initializePlayer;
		if(!CameraSelected() && !isAlreadyFiredCameraPanel)
		{
			// The picker opens only when no camera is chosen, it has not been opened yet and a
			// server is connected. Returning from the picker resumes this activity again; by then
			// a selection or the fired flag leads to the else branch, which schedules INITIALIZE
			// after 300 ms.
			if(context.getmAppSettings().getmServers().isAServerConnect())
			{
				isAlreadyFiredCameraPanel = true;
				OpenCamerasPanel();
			}
		}
		
		else
			backgroudWorkHandler.sendEmptyMessageDelayed(PlayerBackgroundTask.INITIALIZE.ordinal(), 300);
		
		// First resume default; later resumes keep whatever mode the layout code last set.
		if(screenMode == null)
			screenMode = ScreenMode.NORMAL;
		
		// The argument is not read; AdjustPlayerCmdsToLayout decides the orientation from the
		// display dimensions.
		AdjustPlayerCmdsToLayout(0);
		// Paired with ResetHandler in onPause.
		timeLine.StartHandler();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		AdjustPlayerCmdsToLayout(newConfig.orientation);
	}
	
	/**
	 * Soft stop, stop recorded items, unregister the camera and normal stop are all done before
	 * the panel is detached, so it can be re-added cleanly on the next resume.
	 */
	@Override
	public void onPause() {
		
		//stop BufferingThread and all Decodings;
		
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
		playerPanel.StopRecordedForAllViewCamItems();
		playerPanel.UnRegisterCamera();
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.NORMAL);
		
		// A view can have only one parent, and addView in onResume would throw if the panel were
		// still attached here.
		panelLayout.removeAllViews();
		
		playBtn.setSelected(false);
		
		context.getmAppSettings().getmServers().DeleteObserver(this);
		timeLine.ResetHandler();
		
		AppDelegate.TurnStayAwakeOFF(this.getParent());
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with AddObserver in onCreate.
		ObservationManager.getInstance().RemoveObserver("SelectedServerDisconnected", this);
		super.onDestroy();
	}
	
	/**
	 * super is not called, so Back never finishes this activity: it restores the tab bar if it was
	 * hidden and switches the host to tab 0.
	 */
	@Override
	public void onBackPressed() {
		
		if(screenMode == ScreenMode.FULLSCREEN)
		{
			TabWidget tabsContainer = (TabWidget)this.getParent().findViewById(android.R.id.tabs);
			tabsContainer.setVisibility(TabWidget.VISIBLE);
		}
		
		screenMode = ScreenMode.NORMAL;
		switchTabInActivity(0);
	}
	
	/**
	 * The cameras button is shown only when a configuration server exists and GetCameras returns
	 * at least one camera after filtering; INVISIBLE keeps its slot in the toolbar layout.
	 */
	public void PrepareToolbar(){
		
		
		EServer conf = AppContext.getInstance().getmAppSettings().getmServers().getmConfigurationServer();
		boolean shouldShowCameras = conf != null && !GetCameras().isEmpty();
		ImageButton camerasBtn = (ImageButton)findViewById(R.id.btnCameras);
		
		if(shouldShowCameras)
			camerasBtn.setVisibility(View.VISIBLE);
		else
			camerasBtn.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		
		// The timespan button gets the interval menu; any other registered view, which is the
		// speed button, gets the speed menu.
		if(v.getId() == selectTimeSpanBtn.getId()){
			
			inflater.inflate(R.menu.activity_player_view_controller_context_ts_menu, menu);
			
			// The checked index assumes the menu items are in T10MIN to T1WEEK order; intervals
			// reached only through expand or shrink, such as T15MIN, fall to default and leave
			// nothing checked.
			TimeLine.TimeIntervalDef selectedItem = TimeLine.TimeIntervalDef.of((int)timeLine.interval);
			
			switch (selectedItem) {
			case T10MIN:
				
				menu.getItem(0).setChecked(true);
				break;
				
			case T30MIN:
				
				menu.getItem(1).setChecked(true);
				break;
				
			case T1HOUR:
				
				menu.getItem(2).setChecked(true);
				break;
				
			case T12HOUR:
				
				menu.getItem(3).setChecked(true);
				break;
				
			case T1DAY:
				
				menu.getItem(4).setChecked(true);
				break;
				
			case T2DAY:
				
				menu.getItem(5).setChecked(true);
				break;
				
			case T1WEEK:
				
				menu.getItem(6).setChecked(true);
				break;
			default:
				break;
			}
		}else{
			
			inflater.inflate(R.menu.activity_player_view_controller_context_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Each speed item pairs an icon with a factor, for example menu_player_speed_12 gives 0.5
		// and menu_player_speed_14 gives 0.25.
		switch (item.getItemId()) {
		case R.id.menu_player_speed_8:
			
			return ChangeReproductionSpeed(R.drawable.em_btn_speed_8, 8.0);
			
		case R.id.menu_player_speed_4:
			
			return ChangeReproductionSpeed(R.drawable.em_btn_speed_4, 4.0);
			
		case R.id.menu_player_speed_2:
			
			return ChangeReproductionSpeed(R.drawable.em_btn_speed_2, 2.0);
			
		case R.id.menu_player_speed_1:
			
			return ChangeReproductionSpeed(R.drawable.em_btn_speed_1, 1.0);
			
		case R.id.menu_player_speed_12:
			
			return ChangeReproductionSpeed(R.drawable.em_btn_speed_12, 0.5);
			
		case R.id.menu_player_speed_14:
			
			return ChangeReproductionSpeed(R.drawable.em_btn_speed_14, 0.25);
			
		// Interval items change the timeline directly, without the camera check that
		// NotifyTimespanChange does.
		case R.id.menu_player_time10m:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T10MIN.Value());
			return true;
			
		case R.id.menu_player_time30m:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T30MIN.Value());
			return true;
			
		case R.id.menu_player_time1h:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T1HOUR.Value());
			return true;
			
		case R.id.menu_player_time12h:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T12HOUR.Value());
			return true;
			
		case R.id.menu_player_time1d:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T1DAY.Value());
			return true;
			
		case R.id.menu_player_time2d:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T2DAY.Value());
			return true;
			
		case R.id.menu_player_time1w:
			
			timeLine.ChangeTimeInterval(TimeLine.TimeIntervalDef.T1WEEK.Value());
			return true;
		default:
			break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Updates the icon and the speed, resumes playback if OpenSpeedDialog found it running, then
	 * resets the play start time; it returns true so the menu event counts as handled.
	 */
	private boolean ChangeReproductionSpeed(int resource,  double speed){
		
		selectSpeed.setBackgroundResource(resource);
		playerPanel.SetReproductionSpeed(speed);
		
		// Runs before ResetTimePlayStart, but its StartOffScreenloop is queued on the executor, so
		// the two calls can finish in either order.
		RestartPlayerIfNeeded();
		playerPanel.ResetTimePlayStart();
		return true;
	}
	
	/**
	 * Estimates the toolbar width as 13 copies of the go-to-now icon and shows or hides the time
	 * controls to fit. Orientation comes from the display: getWidth greater than getHeight is
	 * treated as landscape. Example: 48 px icons give 624 px; on an 800x480 landscape screen 624 <
	 * 800 shows the time buttons, and at 480 px portrait width 624 > 480 hides them.
	 */
	public void AdjustPlayerCmdsToLayout(int orientation){
		
		
		//compute require size;
		int portraitWidth  = this.getWindowManager().getDefaultDisplay().getWidth(); 
		int landScapeWidth  = this.getWindowManager().getDefaultDisplay().getHeight();
		
		Drawable sample = getResources().getDrawable(R.drawable.player_goto_now);
		// Ten single widths plus one triple width add up to 13 icon widths.
		int width = 1 * sample.getIntrinsicWidth();
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (1 * sample.getIntrinsicWidth());
		width += (3 * sample.getIntrinsicWidth());
		
		// portraitWidth holds the current display width, so this branch runs when the screen is
		// wider than it is tall.
		if(portraitWidth > landScapeWidth)
		{
			if(width < portraitWidth){
				
				selectTimeBtn.setVisibility(View.VISIBLE);
				selectTimeSpanBtn.setVisibility(View.VISIBLE);
				expandTimeSpan.setVisibility(View.VISIBLE);
				shrinkTimeSpan.setVisibility(View.VISIBLE);
			}
			
			// In landscape, selectTimeBtn is shown whenever the continuous-forward button is GONE,
			// even when the fit test above failed.
			if(continuosFastForward.getVisibility() == View.GONE){
				selectTimeBtn.setVisibility(View.VISIBLE);
			}
			
			if(selectSpeed.getVisibility() == View.GONE){
				
				selectSpeed.setVisibility(View.VISIBLE);
			}
			
			//hide tabs;
			if(screenMode == ScreenMode.NORMAL && AppContext.getInstance().getmUserSettings().mHideTabsInLandscape())
			{
				// Tabs are hidden only from NORMAL; switching to FULLSCREEN marks that they must
				// be restored later.
				TabWidget tabsContainer = (TabWidget)this.getParent().findViewById(android.R.id.tabs);
				tabsContainer.setVisibility(TabWidget.GONE);
				screenMode = ScreenMode.FULLSCREEN;
			}
		}
		else
		{
			// The time buttons are hidden only when the estimate exceeds the width; when it fits
			// they keep whatever visibility they had before.
			if(width > portraitWidth){
				
				selectTimeBtn.setVisibility(View.GONE);
				selectTimeSpanBtn.setVisibility(View.GONE);
				expandTimeSpan.setVisibility(View.GONE);
				shrinkTimeSpan.setVisibility(View.GONE);	
				
				// Uses the bounds from the last layout pass; a width of 0 means the button was not
				// laid out yet, so only a laid-out width under 10 px hides it.
				Rect rect = new Rect(selectSpeed.getLeft(), selectSpeed.getTop(), selectSpeed.getRight(), selectSpeed.getBottom());
				if(rect.width() < 10 && rect.width() != 0)
					selectSpeed.setVisibility(View.GONE);
			}
			//show tabs;
			if(screenMode == ScreenMode.FULLSCREEN)
			{
				// Leaving landscape while in FULLSCREEN puts the tab bar back and returns to
				// NORMAL.
				TabWidget tabsContainer = (TabWidget)this.getParent().findViewById(android.R.id.tabs);
				tabsContainer.setVisibility(TabWidget.VISIBLE);
				screenMode = ScreenMode.NORMAL;
			}
		}
	}
	
	//realize
	private void InitializePlayer(){
		
		
		//when connected and clients allow the player to be seen then start reproduction;
		if(  context.getmAppSettings().getmServers().isAServerConnect() && context.getmAppSettings().getmServers().getmGlobalPrivileges().isClientShowPlayer())
		{
			// Needs a connected server and the isClientShowPlayer privilege; without a camera, and
			// when the picker has not been opened yet, it opens the picker instead of starting
			// playback.
			if(!CameraSelected() && !isAlreadyFiredCameraPanel)
			{
				isAlreadyFiredCameraPanel = true;
				OpenCamerasPanel();
			}else{
				
				//start player;
				//from camera selection;
				if(CameraSelected())
				{
					Camera selectedCam = GetSelectedCamera();
					
					if(selectedCam != null)
					{
						// Binds the chosen camera to both the panel and the timeline, so the two
						// use the same local camera id.
						playerPanel.SetCamForSelectedCameraItem(selectedCam);
						timeLine.SetCamID(selectedCam.getmLocalCameraID());
					}
				}
				
				// After streaming starts, BlockPlayerCmds(true) enables the transport buttons;
				// true means enable.
				playerPanel.StartStreamingForAllViewCamItems();
				BlockPlayerCmds(true);
				
				// Runs off the UI thread; the seek inside reaches the views only through handler
				// messages.
				ExecutorPoolDispatcher.Dispatcher().Execute(new Runnable() {
					
					@Override
					public void run() {
						
						// Clears the pending flag before the new time is requested, so that
						// request is not skipped as already in flight.
						playerPanel.isVideoFrameRequestPending = false;
						((LivePanelRecorded) playerPanel).requestedTime = new Date(0); // the (new) items have no picture yet: ask the frame again
						
						// The timeline is reset to 0 before the seek, so the SET_TIME message that
						// follows repositions it from scratch.
						if(timeLine != null)
							timeLine.ResetCurrentTime(0);
						
						//set time faster on timeline;
						SetTimeAndStartBuffering(playerPanel.GetTimeStamp(), true);
					}
				});
				
				// Cleared so a later INITIALIZE or resume may open the picker again if the
				// selection is lost.
				isAlreadyFiredCameraPanel = false;
			}
		}
		
		// Connected but without the privilege to see the player, the host switches to a visible
		// tab below index 3.
		if(!context.getmAppSettings().getmServers().getmGlobalPrivileges().isClientShowPlayer() && context.getmAppSettings().getmServers().isAServerConnect()){
			
			switchToNearTab(3);
		}
		
		// Disconnected: disables the transport buttons and clears play.
		if(!context.getmAppSettings().getmServers().isAServerConnect())
			BlockPlayerCmds(false);
		
		if(playBtn !=null)
			playBtn.setSelected(false);
	}
	
	/**
	 * Called from the CLEAN message and from update on SelectedServerDisconnected; it stops the
	 * loops, forgets the camera and clears the picker flag, so the next connection opens the
	 * picker again.
	 */
	private void CleanPlayer(){
		
		playerPanel.UnRegisterCamera();
		
		//all stop signals;
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.NORMAL);
		
		// Back to the -1 sentinel, so CameraSelected is false and every transport action shows the
		// no-camera toast.
		mFragment.selectedCameraID = -1;
		playBtn.setSelected(false);
		isAlreadyFiredCameraPanel = false;
		
		// drop the retained fragment when the activity is going away
       if(isFinishing())
			getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
	}
	
	/**
	 * true enables and false disables playBtn, the two step buttons, speed, continuous forward and
	 * go-to-now; the search, time and timespan buttons are not touched.
	 */
	private void BlockPlayerCmds(boolean value){
		
		
		// Disabling also deselects play, so a disabled play button never stays in the playing
		// state.
		if(!value)
			playBtn.setSelected(false);
		
		playBtn.setEnabled(value);
		stepBackwardBtn.setEnabled(value);
		stepForwwardBtn.setEnabled(value);
		selectSpeed.setEnabled(value);
		continuosFastForward.setEnabled(value);
		gotoNowBtn.setEnabled(value);
	}
	
	/**
	 * Playback is stopped and the slider is synced to the current panel time before the dialog
	 * shows.
	 */
	private void OpenTimeSelectorPanel(){
		
		playBtn.setSelected(false);
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
		UpdateTimeOfDateTimeSlider();
		// The first call creates the dialog through onCreateDialog; later calls reuse that managed
		// dialog, which is why the slider was refreshed just before.
		showDialog(DATE_TIME_SLIDER);
	}
	
	/**
	 * Requires the parent to be a TabActivity; the cast fails otherwise.
	 */
	public void switchTabInActivity(int indexTabToSwitchTo){
		
		TabActivity parentActivity = (TabActivity)this.getParent();
		parentActivity.getTabHost().setCurrentTab(indexTabToSwitchTo);
	}
	
	/**
	 * True from the moment the picker is opened until InitializePlayer goes on to start playback
	 * or CleanPlayer runs; it stops onResume, InitializePlayer and update from opening the picker
	 * again.
	 */
	boolean isAlreadyFiredCameraPanel;
	
	/**
	 * The static delegate is set before the activity starts, so the picker can call GetCameras,
	 * MaxAllowedSelection and PanelDidSelectCameras on this instance.
	 */
	private void OpenCamerasPanel(){
		
		CamerasPanelViewController.mDelegate = this;
		startActivity(new Intent(this, CamerasPanelViewController.class));
		
		shouldConserveSurface = true;
	}
	//step player actions
	public void OpenSpeedDialog(View sender){
		
		// Saves the play state before the loop is stopped, so ChangeReproductionSpeed can resume
		// playback after a speed is picked.
		wasPlayingBeforeSpeedMenu = playBtn.isSelected();
		playBtn.setSelected(false);
		
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
		
		openContextMenu(sender);
	}
	
	/**
	 * Restores the tabs, then does nothing unless the current tab index is at least index;
	 * otherwise it walks down from index - 1 to the first shown tab. Example: with index 3 and tab
	 * 2 hidden, tab 1 is selected.
	 */
	public void switchToNearTab(int index){
		
		if(screenMode == ScreenMode.FULLSCREEN)
		{
			TabWidget tabsContainer = (TabWidget)this.getParent().findViewById(android.R.id.tabs);
			tabsContainer.setVisibility(TabWidget.VISIBLE);
			screenMode = ScreenMode.NORMAL;
		}
		
		TabActivity parentActivity = (TabActivity)this.getParent();
		if(parentActivity.getTabHost().getCurrentTab() < index)
			return;
		
		TabWidget tw = parentActivity.getTabWidget();
		
		// Each pass lowers index before the check, so the tab at the original index itself is
		// never picked.
		while(true){
			
			index--;
			if(tw.getChildAt(index).isShown())
				break;
		}
		
		parentActivity.getTabHost().setCurrentTab(index);
	}
	
	/**
	 * The play button's selected state is the play flag used across the class; start resets the
	 * play start time before the soft loop begins.
	 */
	public void Play(View sender){
		
		if(CameraSelected())
		{
			if(playBtn.isSelected())
			{
				//stop;
				playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
				playBtn.setSelected(false);
			}
			else
			{
				//start;
				playerPanel.ResetTimePlayStart();
				playerPanel.StartOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
				playBtn.setSelected(true);
			}
		}else
		{
			ShowNoCameraMessage();
		}
	}
	
	/**
	 * Asks the user to pick a camera when a server is connected, and to connect otherwise.
	 */
	private void ShowNoCameraMessage(){
		
		String message = AppContext.getInstance().getmAppSettings().getmServers().isAServerConnect() 
				? getString(R.string.PlayerSelectCamera) : getString(R.string.PlayerConnectToServer); 
		
		QuickToastManager.getInstance().Show(message, QuickToastManager.ToastType.ToastTypeError);	
	}
	
	/**
	 * Jumps to the timeline's event before the current panel time; a null result means there is
	 * none and nothing changes. The play button is cleared here, and the soft loop is stopped
	 * inside SetTimeAndStartBuffering.
	 */
	public void SearchBackward(View sender){
		
		if(CameraSelected())
		{
			final Date timeStamp = playerPanel.GetTimeStamp();
			// The lookup runs on the calling thread; only the seek itself goes to the executor.
			Date prevEvent = timeLine.GetPreviousEvent(timeStamp);
			
			if(prevEvent != null)
			{
				if(playBtn.isSelected())
					playBtn.setSelected(false);
				
				timeLine.SetIsJustInitiated(true);
				timeLine.MoveTimelineMarkerOnNewSegment();
				// Runs after the timeline is flagged as just initiated and its marker moved to the
				// new segment, so the SET_TIME sync from the seek lands on that state.
				SetTimeAndStartBufferingAsync(prevEvent, true);
			}
		}else
		{
			ShowNoCameraMessage();			
		}
	}
	
	public void SearchForward(View sender){
		
		if(CameraSelected())
		{
			final Date timeStamp = playerPanel.GetTimeStamp();
			Date nextEvent = timeLine.GetNextEvent(timeStamp);
			
			if(nextEvent != null)
			{
				if(playBtn.isSelected())
					playBtn.setSelected(false);
				timeLine.SetIsJustInitiated(true);
				timeLine.MoveTimelineMarkerOnNewSegment();
				SetTimeAndStartBufferingAsync(nextEvent, true);
			}
		}else
		{
			ShowNoCameraMessage();			
		}
	}
	
	/**
	 * Stops playback, then advances one recorded frame on every camera item.
	 */
	public void StepForward(View sender){
		
		if(CameraSelected())
		{
			if(playBtn.isSelected())
			{
				//stop;
				playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
				playBtn.setSelected(false);
			}
			
			playerPanel.GetNextRecordedFrameForAllViewCamItems();
		}
		else
		{
			ShowNoCameraMessage();
		}
	}
	
	/**
	 * Seeks to one second before the current time on the calling thread, for example from 12:00:05
	 * to 12:00:04.
	 */
	public void StepBackward(View sender){
		
		if(CameraSelected())
		{
			if(playBtn.isSelected())
				playBtn.setSelected(false);
			
			SetTimeAndStartBuffering(TimeStampUtility.AddMillisecondsToDate(playerPanel.GetTimeStamp(), -1000), true);	
		}else
		{
			ShowNoCameraMessage();
		}
	}
	
	/**
	 * Jumps to now. If the current position would fall outside a window of the timeline's length
	 * that ends at now, the timeline data is cleared first.
	 */
	public void GoToNow(View sender){
		
		if(CameraSelected())
		{
			if(playBtn.isSelected())
				playBtn.setSelected(false);
			
			// Now in UTC, converted the same way as dates picked in the slider.
			final Date originalTimeNow = TimeStampUtility.AdjustLocalToUTC(TimeStampUtility.GetDateFormatted(TimeStampUtility.GetDateNowDate()));
			// Shift needed to move the timeline's end to now; example: timeline 10:00 to 11:00 and
			// now 11:30 give diff = 30 minutes.
			final long diff = originalTimeNow.getTime() - timeLine.GetEndDate().getTime();
			final Date timeLineClone = TimeStampUtility.AddMillisecondsToDate(timeLine.GetStartDate(), diff);
			// Continuing the example, the shifted start is 10:30, so the window 10:30 to 11:30 and
			// the panel time are passed to isTimeinInterval.
			final boolean isInView = TimeStampUtility.isTimeinInterval(timeLineClone, originalTimeNow, playerPanel.GetTimeStamp());
			
			//adjust timeline;
			if(!isInView){
				
				// Cleared only when isTimeinInterval returns false for that window.
				timeLine.CleanDataForTimeLine();
			}
			
			//jump to now;
			SetTimeAndStartBufferingAsync(originalTimeNow, true); 
		}else
		{
			ShowNoCameraMessage();
		}
	}
	public void OpenTimeSelector(View sender){
		
		OpenTimeSelectorPanel();
	}
	
	public void OpenTimeSpanSelector(View sender){
		
		OpenTimeSpanMenu();
	}
	
	/**
	 * Unlike OpenSpeedDialog, it does not save the play state, so picking an interval does not
	 * resume playback.
	 */
	public void OpenTimeSpanMenu(){
		
		playBtn.setSelected(false);
		playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
		
		openContextMenu(selectTimeSpanBtn);
	}
	
	public void ShrinkTimeSpan(View sender){
	
		NotifyTimespanChange(TimespanChangeType.SHRINK);
	}
	
	public void ExpandTimeSpan(View sender){
		
		NotifyTimespanChange(TimespanChangeType.EXPAND);
	}
	
	/**
	 * Moves one rung on the ladder T2MIN, T5MIN, T10MIN, T15MIN, T30MIN, T1HOUR, T3HOUR, T6HOUR,
	 * T12HOUR, T1DAY, T2DAY, T4DAY, T1WEEK. Shrinking from T2MIN halves it, which is the lowest
	 * rung, and expanding at T1WEEK does nothing.
	 */
	private void NotifyTimespanChange(TimespanChangeType type){
		
		if(CameraSelected())
		{
			if(playBtn.isSelected())
			{
				//stop;
				playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
				playBtn.setSelected(false);
			}
			
			// The interval is truncated to int before it is matched and before it is passed back
			// to ChangeTimeInterval.
			int current = (int)timeLine.interval;
			boolean changed = false;
			
			// Only the named cases are matched through of(); the other rungs are compared against
			// Value() in the default branch.
			switch (TimeLine.TimeIntervalDef.of(current)) {
			case T30MIN:
				
				current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T15MIN.Value() : TimeLine.TimeIntervalDef.T1HOUR.Value();
				changed = true;
				break;
				
			case T1HOUR:
				
				current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T30MIN.Value() : TimeLine.TimeIntervalDef.T3HOUR.Value();
				changed = true;
				break;
				
			case T12HOUR:
				
				current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T6HOUR.Value() : TimeLine.TimeIntervalDef.T1DAY.Value();
				changed = true;
				break;
				
			case T1DAY:
				
				current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T12HOUR.Value() : TimeLine.TimeIntervalDef.T2DAY.Value();
				changed = true;
				break;
				
			case T2DAY:
				
				current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T1DAY.Value() : TimeLine.TimeIntervalDef.T4DAY.Value();
				changed = true;
				break;
				
			case T1WEEK:
				
				// T1WEEK is the top rung: only SHRINK changes it, to T4DAY.
				if(type == TimespanChangeType.SHRINK)
				{
					current = TimeLine.TimeIntervalDef.T4DAY.Value();
					changed = true;
					break;
				}
				
				break;
				
			// Values not matched as named cases are handled here.
			default:{//test for minutes mode and others values;
					
					if(current == TimeLine.TimeIntervalDef.T10MIN.Value()){
						
						current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T5MIN.Value() : TimeLine.TimeIntervalDef.T15MIN.Value();
						changed = true;
					}
					else if(current == TimeLine.TimeIntervalDef.T5MIN.Value()){
						
						current = type == TimespanChangeType.SHRINK ?  TimeLine.TimeIntervalDef.T2MIN.Value() : TimeLine.TimeIntervalDef.T10MIN.Value();
						changed = true;
					}
					
					else if(current == TimeLine.TimeIntervalDef.T15MIN.Value()){
						
						current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T10MIN.Value() : TimeLine.TimeIntervalDef.T30MIN.Value();
						changed = true;
					}
					
					else if(current == TimeLine.TimeIntervalDef.T3HOUR.Value()){
						
						current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T1HOUR.Value() : TimeLine.TimeIntervalDef.T6HOUR.Value();
						changed = true;
					}
					
					else if(current == TimeLine.TimeIntervalDef.T6HOUR.Value()){
						
						current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T3HOUR.Value() : TimeLine.TimeIntervalDef.T12HOUR.Value();
						changed = true;
					}
					
					else if(current == TimeLine.TimeIntervalDef.T4DAY.Value()){
						
						current = type == TimespanChangeType.SHRINK ? TimeLine.TimeIntervalDef.T2DAY.Value() : TimeLine.TimeIntervalDef.T1WEEK.Value();
						changed = true;
					}
					
					//first step;
					else if(current == TimeLine.TimeIntervalDef.T2MIN.Value()){
						
						// From T2MIN, EXPAND goes to T5MIN and SHRINK halves the value.
						if(type == TimespanChangeType.EXPAND){
							
							current = TimeLine.TimeIntervalDef.T5MIN.Value();
							changed = true;
						}else {
							
							// Example: if T2MIN.Value() were 120, the new interval would be 60,
							// which the EXPAND branch below maps back to T2MIN.
							current = current/2;
							changed = true;
						}
					}else if(type == TimespanChangeType.EXPAND){
						
						// EXPAND from any other unmatched value marks a change; only half of T2MIN
						// is mapped up, and other values are passed back unchanged. SHRINK from
						// such values changes nothing.
						if(current == TimeLine.TimeIntervalDef.T2MIN.Value()/2)
							current = TimeLine.TimeIntervalDef.T2MIN.Value();
						changed = true;
					}
				}
			break;
			}
			
			// Applied only when a rung moved or EXPAND hit the fallback above.
			if(changed)
				timeLine.ChangeTimeInterval(current);
		}else
		{
			ShowNoCameraMessage();
		}
	}
	
	public void ActiveOverlay(View sender){
		
		ShowHideOverlay();
	}
	
	/**
	 * Flips the flag and sends the new state to the panel; it needs no camera check.
	 */
	private void ShowHideOverlay(){
		
		isShowingOverlays = !isShowingOverlays;
		playerPanel.SetOverlayVariable(isShowingOverlays);
	}
	
	//Player Progress Bar;
	private void UpdateProgressBar(int buffer){
		
		// The tag holds the colour band now applied: 1 red for buffer <= 25, 2 yellow for 26 to
		// 50, 3 green above 50, and 0 when no tag is set. The drawable is swapped only when the
		// band changes; example: 20 gives red, 40 swaps to yellow, 45 keeps yellow with no swap.
		Integer identity = (Integer)progressBarBuffer.getTag();
		identity = identity == null ? 0 : identity;
		Drawable progressDrawable;
		boolean mustChangeIdentity=true;
		
		// When the band is unchanged, progressDrawable stays null and mustChangeIdentity is false,
		// so the null is never used.
		if(buffer <= 25){
			
			if(identity == 1)
			{
				progressDrawable = null;
				mustChangeIdentity = false;
			}
			else{
				
				progressDrawable = getResources().getDrawable(R.drawable.red_progress);
				identity = 1;
			}
		}else if(buffer <=50){
			
			if(identity == 2){
				progressDrawable = null;
				mustChangeIdentity = false;
			}
			else{
				
				progressDrawable = getResources().getDrawable(R.drawable.yellow_progress);
				identity = 2;
			}
		}else if(identity == 3){
			
			progressDrawable = null;
			mustChangeIdentity = false;
		}
		
		else{
			
				progressDrawable = getResources().getDrawable(R.drawable.green_progress);
				identity = 3;
		}
		
		// Before Ice Cream Sandwich the replacement drawable gets the bounds of the current one,
		// cached in progressBounds once they have a nonzero width.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && mustChangeIdentity)
		{	
			if(progressBounds == null || progressBounds.width() == 0)
				progressBounds = progressBarBuffer.getProgressDrawable().getBounds();
			progressDrawable.setBounds(progressBounds);
		}
		
		if(mustChangeIdentity){
			
			progressBarBuffer.setTag(identity);
			progressBarBuffer.setProgressDrawable(progressDrawable);
		}
		
		// Progress is set on every call, whether or not the drawable changed.
		progressBarBuffer.setProgress(buffer);
	}
	
	/**
	 * May run on any thread: the timestamp text goes through a message, and timelineSet decides
	 * whether the timeline is told the new time. TimeLineChangedCurrentTime passes false because
	 * the change came from the timeline itself.
	 */
	private void SetTimeAndStartBuffering(final Date timestamp, boolean timelineSet){
		
		//set timestamp panel;
		
		//adjust to local date format;
		String dateTime = TimeStampUtility.GetDateFormattedToSecondPrecison(TimeStampUtility.AdjustUTCToLocalClipOnSecond(TimeStampUtility.GetDateFormattedToSecondPrecison(timestamp)));
		// The text is formatted to seconds, converted from UTC to local clipped on the second, and
		// formatted again before it is posted.
		Message msg = Message.obtain();
		msg.what = PlayerBackgroundTask.UPDATE_TIMESTAMP_PANEL.ordinal();
		msg.obj = dateTime;
		backgroudWorkHandler.sendMessage(msg);
		
		if(CameraSelected())
			playerPanel.StopOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
		
		// Must come before the SET_TIME post, because the handler reads GetTimeStamp when it runs.
		playerPanel.SetTimeStamp(timestamp);
		
		// Sends no timeline update when the timeline is the source of the change.
		if(timelineSet)
			backgroudWorkHandler.sendEmptyMessage(PlayerBackgroundTask.SET_TIME.ordinal());
		
		// The restart happens only with a camera, matching the soft stop above, so the items
		// restart at the new time.
		if(CameraSelected())
			playerPanel.RestartRecordedForAllViewCamItem();
	}
	
	/**
	 * Runs SetTimeAndStartBuffering on the executor, so callers on the UI thread return at once.
	 */
	private void SetTimeAndStartBufferingAsync(final Date timestamp, final boolean timelineSet){
		
		ExecutorPoolDispatcher.Dispatcher().Execute(new Runnable() {
			
			@Override
			public void run() {
				
				SetTimeAndStartBuffering(timestamp, timelineSet);
			}
		});
	}
	
	
	private void ChangePlayBtnStatus(){
		
		// Deselecting play and clearing the flag re-arms TimeLineChangedCurrentTime.
		flagTimeLineNotifyHChange = false;
		playBtn.setSelected(false);
	}
	
	
	/**
	 * Resumes playback only when OpenSpeedDialog found it running; the flag is not cleared here.
	 */
	private void RestartPlayerIfNeeded(){
		
		if(wasPlayingBeforeSpeedMenu){
			
			// The loop is started on the executor while the button is marked selected at once on
			// the calling thread.
			ExecutorPoolDispatcher.Dispatcher().Execute(new Runnable() {
				
				@Override
				public void run() {
				
					playerPanel.StartOffScreenloop(LivePanelRecorded.ExecutionStyle.SOFT);
				}
			});
			
			//UI 
			playBtn.setSelected(true);
		}
	}
	
	//play state saved while the speed menu is open;
	boolean wasPlayingBeforeSpeedMenu = false;
	//DateTimeSlider;
	DateTimeSlider dateTimeSlider;
	
	
	/**
	 * The slider is built once, starting at now, and then reset to the panel time; later calls
	 * with any id return the same instance.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Calendar dt = Calendar.getInstance();
		
		// Reused across calls, so UpdateTimeOfDateTimeSlider can refresh the same dialog from
		// OpenTimeSelectorPanel.
		if (dateTimeSlider == null){
			dateTimeSlider = new DateTimeSlider(this, mDateTimeSetListener, dt);
		}
		
		UpdateTimeOfDateTimeSlider();
		return dateTimeSlider;
	}
	
	
	/**
	 * Builds the picker's list from every camera key and removes, through the iterator, each
	 * camera whose owning server has the "Free" license level or fails verifyVersion(5, 10).
	 */
	@Override
	public ArrayList<Integer> GetCameras() {
		
		ArrayList<Integer> list =  context.getmAppSettings().getmServers().GetAllCameraKeys();
		
		//filter cameras;
		for (Iterator<Integer> iterator = list.iterator(); iterator.hasNext();) {
			
			Integer cameraKey = iterator.next();
			EServer server = context.getmAppSettings().getmServers().GetCameraWithID(cameraKey).getOwningServer();
			
			// Removing through the iterator avoids ConcurrentModificationException while the list
			// is being walked.
			if(server.getmLicenseLevel().equals("Free") || !server.verifyVersion(5, 10))
				iterator.remove();
		}
		
		return list;
	}
	
	/**
	 * Only the first camera is kept, which matches MaxAllowedSelection; an empty list leaves the
	 * previous selection as it was.
	 */
	@Override
	public void PanelDidSelectCameras(Object selection) {
		
		@SuppressWarnings("unchecked")
		ArrayList<Camera> selections = (ArrayList<Camera>)selection;
		
		if(!selections.isEmpty())
		{
			 
			// The selection is stored in the retained fragment, so it survives recreation, and it
			// is pushed to the timeline right away.
			Camera camera = selections.get(0);
			mFragment.selectedCameraID = camera.getmLocalCameraID();
			
			timeLine.SetCamID(camera.getmLocalCameraID());
		}
	}
	
	@Override
	public void EnablePlayerCmds() {

	}

	/**
	 * The picker may return at most one camera.
	 */
	@Override
	public int MaxAllowedSelection() {
		
		return 1;
	}
	
	//panelDelegate;
	
	@Override
	public void CommunicateStop(StopType type) {
		
		// Hands the stop to backgroudWorkHandler, so the play button and panel calls in the STOP
		// case run on the handler's thread.
		Message msg = Message.obtain();
		msg.what = PlayerBackgroundTask.STOP.ordinal();
		msg.obj = type;
		backgroudWorkHandler.sendMessage(msg);
	}
	
	@Override
	public void CommunicateBufferSize(int bufferedSize) {
		
		// The buffered size goes in arg1, and the UPDATE_PROGRESS case passes it to
		// UpdateProgressBar.
		Message msg = Message.obtain();
		msg.what = PlayerBackgroundTask.UPDATE_PROGRESS.ordinal();
		msg.arg1 = bufferedSize;
		backgroudWorkHandler.sendMessage(msg);
	}
	
	/**
	 * This class provides an implementation for LivePanelRecorded.LivePanelDelegate
	 * 
	 */
	public static class PlayerPanelDelegateImp extends LivePanelRecorded.LivePanelDelegate{
		
		/**
		 * A weak reference lets the activity be collected even though playerPanel keeps this
		 * delegate.
		 */
		WeakReference<PlayerViewController> mRef;

		public PlayerPanelDelegateImp(PlayerViewController controller) {
			
			mRef = new WeakReference<PlayerViewController>(controller);
		}
		
		/**
		 * Every touch action closes the toolbar, whatever actionId is.
		 */
		@Override
		public void LivePanelOnTouch(int actionId) {
			
			if(actionId == MotionEvent.ACTION_DOWN)
				mRef.get().toolbar.Closetoolbar();
			
			mRef.get().toolbar.Closetoolbar();
		}
		
		/**
		 * Refreshes the cameras button visibility before the toolbar opens, so a long press shows
		 * it up to date.
		 */
		@Override
		public void LivePanelDidLongClick() {
			
			mRef.get().PrepareToolbar();
			mRef.get().toolbar.Opentoolbar();	
		}
	}
	
	/**
	 * Re-runs the layout fit from the current display dimensions.
	 */
	@Override
	public void OnSizeChanged() {
		
		AdjustPlayerCmdsToLayout(0);
	}

	/**
	 * Reacts to server connection notifications.
	 * 
	 */
	@Override
	public void update(Observable observable, Object data) {
		
		// data is read as a map keyed by notification name, and only the presence of a key
		// matters; the first matching key wins. The servers observer and ObservationManager both
		// deliver here.
		HashMap<String, Object> info = (HashMap<String, Object>)data;
		
		// A successful connection schedules INITIALIZE after 200 ms, unless the picker is already
		// open.
		if(info.containsKey("ConnectionResultOK"))
		{
			if(!isAlreadyFiredCameraPanel)
			{
				backgroudWorkHandler.sendEmptyMessageDelayed(PlayerBackgroundTask.INITIALIZE.ordinal(), 200);
			}
		}
		
		else if(info.containsKey("ConnectionDidFailed"))
		{
			playerPanel.UpdateConnectionStatus();
		}
		
		else if(info.containsKey("ConnectionDidFailedForToManyClients"))
		{
			playerPanel.UpdateConnectionStatus();
		}
		
		else if(info.containsKey("ConfigLoadFailed"))
		{
			playerPanel.UpdateConnectionStatus();
		}
		
		else if(info.containsKey("ConnectionDidTimeOut"))
		{
			playerPanel.UpdateConnectionStatus();
		}
		
		else if(info.containsKey("AuthorizationFailure"))
		{
			playerPanel.UpdateConnectionStatus();
		}
		
		else if(info.containsKey("LoginDidFailed"))
		{
			//nothing to do on login failure
		}
		
		//clean				
		else if(info.containsKey("SelectedServerDisconnected")){
			
			// Stops playback and forgets the selection when the selected server goes away.
			CleanPlayer();
		}
		
		else
		 playerPanel.NotifyConnectionStatus(false);
	}
	
	
	/**
	 * Passes the panel's time to the timeline, which updates it asynchronously.
	 */
	@Override
	public void CommunicateCurrentTime(Date time) {
		
		timeLine.SetCurrentTime(time,PlayerStatuses.ExecutionType.EXECUTE_ASYNC);
	}
	
	/**
	 * Called when the timeline moves the current time. If playing, it posts UPDATE_CMDS_STATUS
	 * once and sets the flag, so later changes are ignored until the handler clears it; after that
	 * each change only seeks.
	 */
	@Override
	public void TimeLineChangedCurrentTime(Date time) {
	
		if(CameraSelected() && !flagTimeLineNotifyHChange)
		{
			//change btn status
			if(playBtn.isSelected()){
				 
				// Play is deselected through the handler, so this callback does not change the
				// button itself.
				backgroudWorkHandler.sendEmptyMessage(PlayerBackgroundTask.UPDATE_CMDS_STATUS.ordinal());
				flagTimeLineNotifyHChange = true;
			}
			
			// Passes false so the seek is not echoed back to the timeline.
			SetTimeAndStartBuffering(time, false);
		}
	}
	
	@Override
	public void TimeLineInEditMode(boolean value) {
	
		ShowHideTimeStampPanel(value);
	}
	
	/**
	 * Shows the panel only when it is invisible, a server is connected and a camera is chosen; the
	 * text is filled in before it becomes visible, so stale text is never shown.
	 */
	public void ShowHideTimeStampPanel(boolean show){
		
		if(show)
		{
			// Both checks are needed because the panel time has no meaning without a connection
			// and a selection.
			if(timestampPanel.getVisibility() == View.INVISIBLE && context.getmAppSettings().getmServers().isAServerConnect() && CameraSelected())
			{
				//adjust to local date format;
				String dateTime = TimeStampUtility.GetDateFormattedToSecondPrecison(TimeStampUtility.AdjustUTCToLocalClipOnSecond(TimeStampUtility.GetDateFormattedToSecondPrecison(playerPanel.GetTimeStamp())));
				
				UpdateTimeStampPanel(dateTime);
				timestampPanel.setVisibility(View.VISIBLE);
			}
		}else if(timestampPanel.getVisibility() == View.VISIBLE)
			timestampPanel.setVisibility(View.INVISIBLE);
	}
	
	public void UpdateTimeStampPanel(String date){
		
		txtTimeStampPanel.setText(date);
	}
	
	/**
	 * Does nothing until onCreateDialog has built the slider; converts the panel's UTC time to
	 * local for display.
	 */
	private void UpdateTimeOfDateTimeSlider(){
		
		if(dateTimeSlider != null)
		{
			Calendar dt = Calendar.getInstance();
			dt.setTime(TimeStampUtility.AdjustUTCToLocal(TimeStampUtility.GetDateFormatted(playerPanel.GetTimeStamp())));
			dateTimeSlider.setTime(dt);
		}
	}
	
	/**
	 * This class provides a fragment that retains the camera selection across activity recreation.
	 * 
	 *
	 */
	public static class RetainedFragment extends Fragment {
    
        
        // selected camera
		public int selectedCameraID = -1;
        
        
        /**
         * setRetainInstance(true) keeps this instance, and its selectedCameraID, when the activity
         * is recreated; onCreate finds it again through TAG_RETAINED_FRAGMENT.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            
        	super.onCreate(savedInstanceState);

            // retain this fragment
            setRetainInstance(true);
        }
    }

}
