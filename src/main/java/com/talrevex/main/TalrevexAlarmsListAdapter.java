/*
 * Builds the alarm list rows: each row shows one alarm's time, its localized type text, its
 * objects and a state icon, plus an info button and a selection box. The info button sends message
 * 1, carrying the alarm, to a delegate Handler. Checkbox clicks toggle the alarm in
 * mSelectedAlarms, which the caller reads through getmSelectedAlarms. getView syncs each box with
 * that list and drops acknowledged alarms from it. RefreshList swaps in the servers' active alarms
 * and redraws.
 */
package com.talrevex.main;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevex.main.Alarms.Alarm;

import java.util.ArrayList;

public class TalrevexAlarmsListAdapter extends ArrayAdapter<Alarm> {

	private AppContext mContext;
	/**
	 * Static, so each new adapter replaces the delegate for every existing one.
	 */
	private static AlarmsPanelViewController.AlarmListAdapterDelegateHandler mDelegate;
	/**
	 * Row source for getCount and getView; RefreshList replaces it without touching the list
	 * passed to the superclass.
	 */
	private ArrayList<Alarm> mAlarms;
	
	//Selected elements
	private ArrayList<Alarm> mSelectedAlarms;
	
	public TalrevexAlarmsListAdapter(Context context, AlarmsPanelViewController.AlarmListAdapterDelegateHandler Delegate, AppContext appContext, ArrayList<Alarm> pAlarms) {
		super(context, R.layout.row_alarms,pAlarms);
		
		TalrevexAlarmsListAdapter.mDelegate = Delegate;
		mContext = appContext;
		mAlarms = pAlarms;
		
		// Alarm selection init
		mSelectedAlarms = new ArrayList<Alarm>();
	}
	
	//Getters for selected elements
	public ArrayList<Alarm> getmSelectedAlarms(){
		// Returns the list itself, not a copy, so the caller's changes show in the rows.
		return mSelectedAlarms;
	}
	
	
	@Override
	public int getCount() {
		return mAlarms.size();	
	}
	
	private Alarm getItemFromPos(int pos){
		// A position past the end gives null, and getView then returns the inflated row unfilled.
		if(pos < mAlarms.size()){
			return mAlarms.get(pos);
		}
		return null;
	}
	
	private View.OnClickListener ShowAlarmDetails = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ImageButton btn = (ImageButton) v;	
			Alarm pAlarm = (Alarm) btn.getTag();
			
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = pAlarm;
			
			// Message 1, with the alarm as obj, is what the delegate receives for a details
			// request.
			mDelegate.sendMessage(msg);
		}
	};
	
	private View.OnClickListener SelectAlarmFromCollection = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckBox btn = (CheckBox) v;	
			Alarm pAlarm = (Alarm) btn.getTag();
			
			// Each click toggles: a selected alarm is removed, any other is added.
			if(mSelectedAlarms.contains(pAlarm)){
				mSelectedAlarms.remove(pAlarm);
			}
			else{
				mSelectedAlarms.add(pAlarm);
			}
		}
	};
	

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater)AppDelegate.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_alarms, parent , false);
		
		
		Alarm pAlarm = getItemFromPos(position);
		if(pAlarm != null){
			TextView txtTimeStamp = (TextView) rowView.findViewById(R.id.txtTimeStamp);
			TextView txtAlaram = (TextView) rowView.findViewById(R.id.txtAlarm);
			TextView txtObject = (TextView) rowView.findViewById(R.id.txtObject);
			ImageView imgStatus = (ImageView) rowView.findViewById(R.id.imgAlarmStatus);
			
			
			// TXT TimeStamp
			txtTimeStamp.setText(pAlarm.GetAdjustedTimeStamp());
			
			// Use the localized text for the type if there is one
			String strType = pAlarm.getmType();
			// The alarm type is looked up as the name of a string resource in the app package; id
			// 0 means there is no such resource, so the alarm's own text is shown instead.
			int id = rowView.getResources().getIdentifier(strType, "string", AppDelegate.packageName);
			if(id == 0)
			{
				txtAlaram.setText(pAlarm.getmText());
			}
			else
			{
				txtAlaram.setText(rowView.getResources().getString(id));
			}

			
			
			// TXT Objects Number
			String strObjects = pAlarm.GetAlarmObjs();
			txtObject.setText(strObjects);
			
			// IMG Icon State
			imgStatus.setImageResource(GetIconStatus(pAlarm.getmState()));
			
			rowView.setOnCreateContextMenuListener(null);
			
			// Alarm Details
			ImageButton btnAlarmInfo = (ImageButton) rowView.findViewById(R.id.btnAlarmInfo);
			btnAlarmInfo.setTag(pAlarm);
			btnAlarmInfo.setOnClickListener(ShowAlarmDetails);
			
			// Alarm Selection
			CheckBox checkAlarmSelection = (CheckBox) rowView.findViewById(R.id.checkAlarm);
			checkAlarmSelection.setTag(pAlarm);
			checkAlarmSelection.setOnClickListener(SelectAlarmFromCollection);
			
			//Alarm information
			if(mSelectedAlarms.contains(pAlarm)){
				checkAlarmSelection.setChecked(true);
			}
			else{
				checkAlarmSelection.setChecked(false);
			}
			
			// An acknowledged alarm's box is forced unchecked and disabled, so the alarm leaves
			// mSelectedAlarms.
			if (pAlarm.getmState() == Alarm.ACKED)
				mSelectedAlarms.remove(pAlarm);
			ConfigureCheckBoxWAlarmStatus(pAlarm.getmState(), checkAlarmSelection);
		}
		
		return rowView;
	}
	
	/**
	 * ACKED forces the box unchecked and disabled; any other state only re-enables it, keeping the
	 * checked state set before the call.
	 */
	private void ConfigureCheckBoxWAlarmStatus(int status, CheckBox checkBox){
		switch(status){
		case Alarm.ACKED:
			checkBox.setChecked(false);
			checkBox.setEnabled(false);
			break;
		default:
			checkBox.setEnabled(true);
			break;
		}
	}

	public void RefreshList() {
		// Takes the servers' current active alarms; mSelectedAlarms is left as it is.
		mAlarms = mContext.getmAppSettings().getmServers().getAllActiveAlarms();
		notifyDataSetChanged();
	}
	
	/**
	 * Maps the active, unacknowledged and acknowledged states to icons. Any other state gives 0, which leaves the image empty.
	 */
	private int GetIconStatus(int status) {
        
        int icon = 0;
        switch (status) {
            case Alarm.ACTIVE:
                icon = R.drawable.alarmactive_icon;
                break;
            case Alarm.UNACKED:
                icon = R.drawable.alarmunacked_icon;
                break;
            case Alarm.ACKED:
                icon = R.drawable.alarmacked_icon;
                break;
        }
        return icon;
    }


}
