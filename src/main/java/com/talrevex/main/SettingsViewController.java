/*
 * Shows and edits the user's viewer settings held by the shared AppContext instance: stream frame
 * rate and image quality for WiFi and 3G, PTZ speed and transparency, display flags and master
 * credentials. onCreate binds the widgets and listeners, then LoadPreferences copies the stored
 * values into them. After that, checkbox handlers and seek bar release callbacks write each change
 * back to the settings object. While a seek bar is being dragged, the shared isSeekBarTracking
 * flag makes the scroll view swallow touches, and CleanFocusForEditText keeps the credential
 * fields from holding focus. Options menu items apply three presets that write fixed values and
 * refresh the widgets, and Back switches the parent tab host to its first tab.
 */
package com.talrevex.main;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsViewController extends Activity {

	/**
	 * Labels beside each seek bar; each shows a value derived from its bar's progress rather than
	 * the raw progress.
	 */
	TextView txtFrameWiFiValue;
	TextView txtFrame3GValue;
	TextView txtQuality3GValue;
	TextView txtQualityWiFiValue;
	TextView txtPTZSpeedValue;
	TextView txtPTZTrasparencyValue;
	
	EditText masterUserName;
	EditText masterPassword;
	
	CheckBox mcFlag;
	CheckBox customStreamFlag;
	CheckBox cameraNameFlag;
	CheckBox framePSecondFlag;
	CheckBox hideTabsFlag;
	CheckBox stayAwakeFlag;
	
	SeekBar fpsWiFi;
	SeekBar fps3G;
	SeekBar imgQWiFi;
	SeekBar imgQ3G;
	SeekBar ptzSpeed;
	SeekBar ptzTransparency;
	
	ScrollView scrollBar;
	
	/**
	 * Shared application state; every read and write of a setting on this screen goes through its
	 * user settings object.
	 */
	AppContext context;
	/**
	 * True between a seek bar's start and stop tracking callbacks; mScrollTouchEvent reads it to
	 * block scrolling during a drag.
	 */
	boolean isSeekBarTracking;
	
	/**
	 * Offset added to PTZ speed progress for display only; the stored value is the raw progress,
	 * so progress 0 shows 25.
	 */
	static final int MIN_PTZ_SPEED = 25;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_view_controller);
		
		// Must be set before LoadPreferences or any listener runs, since all of them read and
		// write settings through it.
		context = AppContext.getInstance();
		
		txtFrameWiFiValue = (TextView)findViewById(R.id.textValueFPSWiFi);
		txtFrame3GValue = (TextView)findViewById(R.id.textValueFPS3G);
		txtQuality3GValue = (TextView)findViewById(R.id.textQ3G);
		txtQualityWiFiValue = (TextView)findViewById(R.id.textQWIFI);
		txtPTZSpeedValue = (TextView)findViewById(R.id.textPTZSpeedPercent);
		txtPTZTrasparencyValue = (TextView)findViewById(R.id.textPTZTransparencyPercent);
		
		masterUserName = (EditText)findViewById(R.id.editTextUserName);
		masterPassword = (EditText)findViewById(R.id.editTextPassword);
		// The credential fields start non-focusable so the screen opens without focus in them. The
		// first touch makes a field focusable in touch mode, and returning false lets the touch go
		// on to normal handling so the field still receives it.
		masterUserName.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				masterUserName.setFocusableInTouchMode(true);
				return false;
			}
			
		});
		masterUserName.setFocusable(false);
		
		
		masterPassword.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				masterPassword.setFocusableInTouchMode(true);
				return false;
			}
			
		});
		masterPassword.setFocusable(false);
		
		mcFlag = (CheckBox)findViewById(R.id.btnFlagMC);
		
		fpsWiFi = (SeekBar)findViewById(R.id.seekBarFPSWIFI);
		fps3G = (SeekBar)findViewById(R.id.seekBarFPS3G);
		
		customStreamFlag = (CheckBox)findViewById(R.id.btnFlagCustomStreaming);
		imgQWiFi = (SeekBar)findViewById(R.id.seekBarQWIFI);
		imgQ3G = (SeekBar)findViewById(R.id.seekBarQ3G);
		
		ptzSpeed = (SeekBar)findViewById(R.id.seekBarPTZSpeed);
		ptzTransparency = (SeekBar)findViewById(R.id.seekBarPTZTransparency);
		cameraNameFlag = (CheckBox)findViewById(R.id.btnFlagCameraName);
		framePSecondFlag = (CheckBox)findViewById(R.id.btnFlagFrame);
		hideTabsFlag = (CheckBox)findViewById(R.id.btnFlagHideTabs);
		stayAwakeFlag = (CheckBox)findViewById(R.id.btnFlagStayAwake);
		
		scrollBar = (ScrollView)findViewById(R.id.scrollView1);
		// Scroll touches are consumed while isSeekBarTracking is true, so a drag that drifts
		// vertically moves the seek bar and not the page.
		scrollBar.setOnTouchListener(mScrollTouchEvent);
		
		fpsWiFi.setOnSeekBarChangeListener(mFpsValueWiFi);
		fps3G.setOnSeekBarChangeListener(mFpsValue3G);
		imgQWiFi.setOnSeekBarChangeListener(mQualityValueWiFi);
		imgQ3G.setOnSeekBarChangeListener(mQualityValue3G);
		ptzSpeed.setOnSeekBarChangeListener(mPTZSpeedValue);
		ptzTransparency.setOnSeekBarChangeListener(mPTZTransValue);
		
		// Runs last, after every widget and listener is bound; the setProgress calls inside it can
		// fire the listeners' onProgressChanged, which only updates labels and saves nothing.
		LoadPreferences();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Clears the drag flag on every resume so the scroll view does not start out blocked.
		isSeekBarTracking = false;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Typed credentials are saved only here and when mcFlag is toggled; ChangeUsernamePassword
		// drops them if mcFlag is unchecked.
		ChangeUsernamePassword(masterUserName.getText().toString(), masterPassword.getText().toString());
	}
	
	@Override
	public void onBackPressed(){
		
		// Instead of finishing the activity, Back moves the parent tab host to tab 0.
		switchTabInActivity(0);
	}
	
	/**
	 * Copies each stored value into its widget and label. Frame labels show progress plus one, or
	 * the TxtMax string at progress 25: stored 9 shows 10, stored 25 shows the max text.
	 */
	private void LoadPreferences(){
		masterUserName.setText(context.getmUserSettings().mUsername());
		masterPassword.setText(context.getmUserSettings().mPassword());
		mcFlag.setChecked(context.getmUserSettings().useMasterCredentials());
		
		int fps = context.getmUserSettings().mFrameWiFi();
		if(fps == 25){
			txtFrameWiFiValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrameWiFiValue.setText((String.format("%d",fps + 1)));
		}
		fpsWiFi.setProgress(fps);
		
		fps = context.getmUserSettings().mFrame3G();
		if(fps==25){
			txtFrame3GValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrame3GValue.setText(String.format("%d",fps + 1));
		}
		fps3G.setProgress(fps);
		
		
		// The quality bars stay disabled while the optimizer is off, but their progress and labels
		// are still filled in below.
		customStreamFlag.setChecked(context.getmUserSettings().useOptimizer());	
		if(!customStreamFlag.isChecked()){
			//Disable 
			imgQWiFi.setEnabled(false);
			imgQ3G.setEnabled(false);
		}
		
		imgQWiFi.setProgress(context.getmUserSettings().mQualityWiFi());	
		txtQualityWiFiValue.setText(String.format("%d", context.getmUserSettings().mQualityWiFi() + 1));
		
		imgQ3G.setProgress(context.getmUserSettings().mQuality3G());	
		txtQuality3GValue.setText(String.format("%d", context.getmUserSettings().mQuality3G() + 1));
		
		ptzSpeed.setProgress(context.getmUserSettings().mPTZSensibility());
		// The display adds the offset, so a stored sensitivity of 50 shows as 75.
		int PSensibility = context.getmUserSettings().mPTZSensibility() + MIN_PTZ_SPEED;
		txtPTZSpeedValue.setText(String.format("%d", PSensibility));
		
		ptzTransparency.setProgress(context.getmUserSettings().mPTZtransparancy());
		int PTransparency = context.getmUserSettings().mPTZtransparancy() + 1;
		txtPTZTrasparencyValue.setText(String.format("%d", PTransparency));
		
		cameraNameFlag.setChecked(context.getmUserSettings().mShowCameraName());
		framePSecondFlag.setChecked(context.getmUserSettings().mShowFPS());
		stayAwakeFlag.setChecked(context.getmUserSettings().mStayAwake());
		hideTabsFlag.setChecked(context.getmUserSettings().mHideTabsInLandscape());
		
		
		// Hides the custom stream checkbox while keeping its layout space and checked state; the
		// quality bars' enabled state still follows that checked state.
		customStreamFlag.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Each of these handlers ignores its View argument and writes the current state of its
	 * checkbox to the settings object.
	 */
	public void ChangeShowFrame(View v){
		
		context.getmUserSettings().UpdateShowFPS(framePSecondFlag.isChecked());
	}
	
	public void ChangeShowCameraName(View v){
		
		context.getmUserSettings().UpdateShowCameraName(cameraNameFlag.isChecked());
	}
	
	public void ChangeStayAwake(View v){
		
		context.getmUserSettings().UpdateStayAwake(stayAwakeFlag.isChecked());
	}
	
	public void ChangeHideTabs(View v){
		
		context.getmUserSettings().UpdateHideTabsInLandscape(hideTabsFlag.isChecked());
	}
	
	/**
	 * Besides saving the flag, this enables the quality bars when the box is checked and disables
	 * them otherwise, matching LoadPreferences.
	 */
	public void ChangeCustomStream(View v){
		
		context.getmUserSettings().UpdateOptimizer(customStreamFlag.isChecked());
		if(customStreamFlag.isChecked()){
			imgQWiFi.setEnabled(true);
			imgQ3G.setEnabled(true);
		}else{
			imgQWiFi.setEnabled(false);
			imgQ3G.setEnabled(false);
		}
	}
	
	/**
	 * Order matters: the credentials are written first, and only if mcFlag is already checked,
	 * then the flag itself is stored. Checking the box therefore saves the current text, while
	 * unchecking it leaves the stored credentials unchanged.
	 */
	public void ChangeMasterCredentials(View v){
		
		ChangeUsernamePassword(masterUserName.getText().toString(), masterPassword.getText().toString());
		context.getmUserSettings().UpdateMasteCredentials(mcFlag.isChecked());
	}
	
	/**
	 * Does nothing when mcFlag is unchecked; when it is checked, empty fields are saved as empty
	 * strings.
	 */
	private void ChangeUsernamePassword(String username, String password){
		if(mcFlag.isChecked()){
			context.getmUserSettings().UpdateUsername(username);
			context.getmUserSettings().UpdatePassword(password);
		}
	}
	
	/*--------------------LISTENERS---------------------------*/
	// Swallows scroll touches while a seek bar is being dragged
	View.OnTouchListener mScrollTouchEvent = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the event so the ScrollView does not scroll; returning false
			// passes it on.
			return isSeekBarTracking;
		}
		
	};
	
	/**
	 * Both frame rate bars use one mapping: progress 25 shows the max text, and any other progress
	 * p shows p + 1. The setting is saved with the raw progress only on release, so dragging
	 * changes just the label.
	 */
	SeekBar.OnSeekBarChangeListener mFpsValueWiFi =  new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(progress==25){
				txtFrameWiFiValue.setText(getString(R.string.TxtMax));
			}else{
				txtFrameWiFiValue.setText(String.format("%d",progress + 1));
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Focus is taken from the credential fields before the flag is raised, and given back
			// after the value is saved on release.
			CleanFocusForEditText(true);
			isSeekBarTracking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			context.getmUserSettings().UpdateFrameWiFi(seekBar.getProgress());	
			isSeekBarTracking = false;
			CleanFocusForEditText(false);
		}
	};
	
	/**
	 * Works like mFpsValueWiFi but drives the 3G label and setting.
	 */
	SeekBar.OnSeekBarChangeListener mFpsValue3G =  new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(progress==25){
				txtFrame3GValue.setText(getString(R.string.TxtMax));
			}else{
				txtFrame3GValue.setText(String.format("%d",progress + 1));
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			CleanFocusForEditText(true);
			isSeekBarTracking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			context.getmUserSettings().UpdateFrame3G(seekBar.getProgress());
			isSeekBarTracking = false;
			CleanFocusForEditText(false);
		}
	};
	
	/**
	 * The quality label is progress plus one, so progress 59 shows 60; the raw progress is saved
	 * on release.
	 */
	SeekBar.OnSeekBarChangeListener mQualityValueWiFi =  new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			txtQualityWiFiValue.setText(String.format("%d",progress + 1));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			CleanFocusForEditText(true);
			isSeekBarTracking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			context.getmUserSettings().UpdateQualityWiFi(seekBar.getProgress());
			isSeekBarTracking = false;
			CleanFocusForEditText(false);
		}
	};
	
	SeekBar.OnSeekBarChangeListener mQualityValue3G =  new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			txtQuality3GValue.setText(String.format("%d",progress + 1));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			CleanFocusForEditText(true);
			isSeekBarTracking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			context.getmUserSettings().UpdateQuality3G(seekBar.getProgress());
			isSeekBarTracking = false;
			CleanFocusForEditText(false);
		}
	};
	
	/**
	 * Displays progress + MIN_PTZ_SPEED but stores the raw progress; for example, progress 10
	 * shows 35 and saves 10.
	 */
	SeekBar.OnSeekBarChangeListener mPTZSpeedValue =  new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			txtPTZSpeedValue.setText(String.format("%d", progress + MIN_PTZ_SPEED));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			CleanFocusForEditText(true);
			isSeekBarTracking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			context.getmUserSettings().UpdatePTZSensibility(seekBar.getProgress());
			isSeekBarTracking = false;
			CleanFocusForEditText(false);
		}
	};
	
	/**
	 * The transparency label is progress plus one; the raw progress is saved on release.
	 */
	SeekBar.OnSeekBarChangeListener mPTZTransValue =  new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			txtPTZTrasparencyValue.setText(String.format("%d", progress + 1));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			CleanFocusForEditText(true);
			isSeekBarTracking = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			context.getmUserSettings().UpdatePTZTransparency(seekBar.getProgress());
			isSeekBarTracking = false;
			CleanFocusForEditText(false);
		}
	};
	
	/**
	 * With true, makes only a currently focused credential field non-focusable, which drops its
	 * focus. With false, makes both fields focusable again.
	 */
	private void CleanFocusForEditText(boolean clean){
		if(clean){
			if(masterUserName.isFocused()){
				masterUserName.setFocusable(false);
			}
			if(masterPassword.isFocused()){
				masterPassword.setFocusable(false);
			}
		}else{
			masterUserName.setFocusable(true);
			masterPassword.setFocusable(true);
		}
	}
	
	/**
	 * Default preset: writes frame rate 25, optimizer on and quality 59 for both networks, then
	 * reads each value back so the widgets show what the settings object holds. Frame labels show
	 * the max text, and quality labels become 60 through the seek bar listeners when setProgress
	 * changes the value.
	 */
	private void LoadSettingsDefault(){
		int fps = 25;
		
		context.getmUserSettings().UpdateFrameWiFi(fps);
		fps = context.getmUserSettings().mFrameWiFi();
		if(fps == 25){
			txtFrameWiFiValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrameWiFiValue.setText((String.format("%d",fps + 1)));
		}
		fpsWiFi.setProgress(fps);
		
		context.getmUserSettings().UpdateFrame3G(25);
		fps = context.getmUserSettings().mFrame3G();
		if(fps==25){
			txtFrame3GValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrame3GValue.setText(String.format("%d",fps + 1));
		}
		fps3G.setProgress(fps);
		
		
		// Forcing the optimizer on means the checked branch below runs, which re-enables the
		// quality bars.
		context.getmUserSettings().UpdateOptimizer(true);	
		customStreamFlag.setChecked(context.getmUserSettings().useOptimizer());	
		if(!customStreamFlag.isChecked()){
			//Disable 
			imgQWiFi.setEnabled(false);
			imgQ3G.setEnabled(false);
		}else{
			imgQWiFi.setEnabled(true);
			imgQ3G.setEnabled(true);
		}
		
		context.getmUserSettings().UpdateQualityWiFi(59);
		context.getmUserSettings().UpdateQuality3G(59);
		
		imgQWiFi.setProgress(context.getmUserSettings().mQualityWiFi());	
		imgQ3G.setProgress(context.getmUserSettings().mQuality3G());	
		
	}
	
	/**
	 * Quality preset: sets both frame rates to 10, shown as 11, and quality to 99, shown as 100.
	 * The remaining steps match LoadSettingsDefault.
	 */
	private void LoadSettingsQuality(){
		int fps = 10;
		
		context.getmUserSettings().UpdateFrameWiFi(fps);
		fps = context.getmUserSettings().mFrameWiFi();
		if(fps == 25){
			txtFrameWiFiValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrameWiFiValue.setText((String.format("%d",fps + 1)));
		}
		fpsWiFi.setProgress(fps);
		
		context.getmUserSettings().UpdateFrame3G(10);
		fps = context.getmUserSettings().mFrame3G();
		if(fps==25){
			txtFrame3GValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrame3GValue.setText(String.format("%d",fps + 1));
		}
		fps3G.setProgress(fps);
		
		
		context.getmUserSettings().UpdateOptimizer(true);
		customStreamFlag.setChecked(context.getmUserSettings().useOptimizer());	
		if(!customStreamFlag.isChecked()){
			//Disable 
			imgQWiFi.setEnabled(false);
			imgQ3G.setEnabled(false);
		}else{
			imgQWiFi.setEnabled(true);
			imgQ3G.setEnabled(true);
		}
		
		context.getmUserSettings().UpdateQualityWiFi(99);
		context.getmUserSettings().UpdateQuality3G(99);
		
		imgQWiFi.setProgress(context.getmUserSettings().mQualityWiFi());	
		imgQ3G.setProgress(context.getmUserSettings().mQuality3G());	
	}
	
	/**
	 * Speed preset: sets frame rates to 25, shown as the max text, and quality to 49, shown as 50.
	 */
	private void LoadSettingsSpeed(){
		int fps = 25;
		
		context.getmUserSettings().UpdateFrameWiFi(fps);
		fps = context.getmUserSettings().mFrameWiFi();
		if(fps == 25){
			txtFrameWiFiValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrameWiFiValue.setText((String.format("%d",fps + 1)));
		}
		fpsWiFi.setProgress(fps);
		
		context.getmUserSettings().UpdateFrame3G(25);
		fps = context.getmUserSettings().mFrame3G();
		if(fps==25){
			txtFrame3GValue.setText(getString(R.string.TxtMax));
		}else{
			txtFrame3GValue.setText(String.format("%d",fps + 1));
		}
		fps3G.setProgress(fps);
		
		
		context.getmUserSettings().UpdateOptimizer(true);	
		customStreamFlag.setChecked(context.getmUserSettings().useOptimizer());	
		if(!customStreamFlag.isChecked()){
			//Disable 
			imgQWiFi.setEnabled(false);
			imgQ3G.setEnabled(false);
		}else{
			imgQWiFi.setEnabled(true);
			imgQ3G.setEnabled(true);
		}
		
		context.getmUserSettings().UpdateQualityWiFi(49);
		context.getmUserSettings().UpdateQuality3G(49);
		
		imgQWiFi.setProgress(context.getmUserSettings().mQualityWiFi());	
		imgQ3G.setProgress(context.getmUserSettings().mQuality3G());	
	}
	
	/**
	 * Requires this activity to run inside a TabActivity; getParent must return one or the cast
	 * fails.
	 */
	public void switchTabInActivity(int indexTabToSwitchTo){
		  TabActivity parentActivity = (TabActivity) this.getParent();
		  parentActivity.getTabHost().setCurrentTab(indexTabToSwitchTo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings_view_controller, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each preset id applies its values immediately and consumes the event; any other item
		// goes to the base class.
		switch (item.getItemId()) {
	        case R.id.menu_settings_default:
	        	LoadSettingsDefault();
	             return true;
	 
	        case R.id.menu_settings_quality:
	        	LoadSettingsQuality();
	             return true;
	 
	        case R.id.menu_settings_speed:
	        	LoadSettingsSpeed();
	             return true;
	 
	        default:
	             return super.onOptionsItemSelected(item);
	    }
	}
	
}
