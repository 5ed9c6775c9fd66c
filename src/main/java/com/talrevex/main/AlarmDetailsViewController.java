package com.talrevex.main;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talrevex.main.Alarms.Alarm;

import java.lang.ref.WeakReference;

public class AlarmDetailsViewController extends Activity {
	
	ImageView alarmStatusIcon;
	EditText alarmGroup;
	EditText alarm;
	EditText alarmTime;
	EditText alarmSeverity;
	EditText alarmState;
	EditText alarmObject;
	EditText alarmServer;
	
	/**
	 * The selected alarm is held weakly, so this screen never keeps an alarm alive on its own. The
	 * caller sets it just before starting the activity.
	 */
	static WeakReference<Alarm> alarmRef;
	
	static void setSelectedAlarm(Alarm alarm) {
		alarmRef = new WeakReference<Alarm>(alarm);
	}
	
	static Alarm getSelectedAlarm() {
		// Returns null once the garbage collector has cleared the alarm, or in a new process.
		return alarmRef != null ? alarmRef.get() : null;
	}
	
	/*** Overridden Methods ***/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_details_view_controller);
		alarmStatusIcon = (ImageView) this.findViewById(R.id.imageViewAlarmStatus);
		alarmGroup = (EditText) this.findViewById(R.id.editTextAlarmGroup);
		alarm = (EditText) this.findViewById(R.id.editTextAlarm);
		alarmTime = (EditText) this.findViewById(R.id.editTextAlarmTime);
		alarmSeverity = (EditText) this.findViewById(R.id.editTextAlarmSeverity);
		alarmState = (EditText) this.findViewById(R.id.editTextAlarmState);
		alarmObject = (EditText) this.findViewById(R.id.editTextAlarmObject);
		alarmServer = (EditText) this.findViewById(R.id.editTextAlarmServer);
		// This must run after every field above is bound, because it writes into all of them.
		PopulateView();
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(BackListener);
	}
	private View.OnClickListener BackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	finish();
        }
    };
	
	/*** Private Methods ***/
	private void PopulateView() {
		Alarm selectedAlarm = AlarmDetailsViewController.getSelectedAlarm();
		// No alarm is left to show: the screen closes.
		if (selectedAlarm == null) {
			finish();
			return;
		}
		//Set alarm icon
		alarmStatusIcon.setImageResource(GetIconStatus(selectedAlarm.getmState()));
		
		//Set group color
		String color = "#" + selectedAlarm.GetAlarmGroupColor();
		// The group colour is stored without a leading '#', and Color.parseColor needs one. For
		// example, "FF0000" becomes "#FF0000". An alarm without a group keeps the default background.
		if (!color.equals("#")) alarmGroup.setBackgroundColor(Color.parseColor(color));
		alarmGroup.setText(selectedAlarm.GetAlarmGroupIdentity());
		
		//Set alarm name
		int stringId = this.getResources().getIdentifier(selectedAlarm.getmType(), "string", AppDelegate.packageName);
        // getIdentifier returns 0 when no string resource is named after the alarm type. In that
        // case the alarm's own text is shown.
        if (stringId != 0) {
            this.alarm.setText(this.getResources().getString(stringId));
        }
        else {
            this.alarm.setText(selectedAlarm.getmText());
        }
		
		//set alarm details
		alarmTime.setText(selectedAlarm.GetAdjustedTimeStamp());
		alarmSeverity.setText(String.format("%d",selectedAlarm.getmSeverity()));
		alarmState.setText(selectedAlarm.GetAlarmStatus());
		alarmObject.setText(selectedAlarm.GetAlarmObjs());
		// The server name is taken two parent levels up from the alarm.
		alarmServer.setText(selectedAlarm.getmParent().getmParent().mELocalName);
	}
	
	/**
	 * Maps the acknowledged, unacknowledged and active states to an icon. Any other state returns 0, which is not a drawable id.
	 */
	private int GetIconStatus(int alarmState) {
		int iconId = 0;
        switch (alarmState)
        {
           case Alarm.ACKED:
                iconId = R.drawable.alarmacked_icon;
                break;
            case Alarm.UNACKED:
            	iconId = R.drawable.alarmunacked_icon;
            	break;
            case Alarm.ACTIVE:
            	iconId = R.drawable.alarmactive_icon;
            	break;
        }
        return iconId;
		
	}
}
