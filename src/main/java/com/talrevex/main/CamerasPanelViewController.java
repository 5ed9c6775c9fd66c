/*
 * Lists the cameras supplied by the static delegate so the user can pick some, then returns the
 * picks to that delegate as camera objects looked up by ID. mDelegate must be set before the
 * activity starts, since onCreate reads its cameras. While the activity is resumed, a
 * CamerasCollectionUpdate notification posts a message that refreshes the adapter on the handler's
 * thread.
 */
package com.talrevex.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevex.main.Utility.ObservationManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class CamerasPanelViewController extends Activity implements Observer {

	ListView mCamerasList;
	AppContext mContext;

	
	/**
	 * Static and shared by every instance: it supplies the cameras in onCreate and receives the
	 * selection when Done is pressed.
	 */
	static CamerasPanelDelegate mDelegate;

    Handler backgroudWorkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BackGroundWorkType updateDef = BackGroundWorkType.of(msg.what);
            switch (updateDef) {
                case REFRESH_ADAPTER:
                    ((TalrevexCamerasListAdapter) mCamerasList.getAdapter()).RefreshList();
                    break;
            }
        }
    };

    public enum BackGroundWorkType {
        REFRESH_ADAPTER;

        /**
         * Only 0, the ordinal that update() sends, maps to a constant; any other number gives
         * null.
         */
        public static BackGroundWorkType of(int num) {
            switch (num) {
                case 0: return REFRESH_ADAPTER;
            }
            return null;
        }
    }

    public interface CamerasPanelDelegate extends TalrevexCamerasListAdapter.CameraModel {
		void PanelDidSelectCameras (Object cameras);
	}

	/*** Overridden Methods ***/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras_panel_view_controller);

        View emptyView = findViewById(R.id.row_empty);
        mCamerasList = (ListView) findViewById(R.id.listViewCameras);
        // The empty view is shown in place of the list when the adapter has no cameras.
        mCamerasList.setEmptyView(emptyView);


        mContext = AppContext.getInstance();

        mCamerasList.setAdapter(new TalrevexCamerasListAdapter(this, mContext, mDelegate, mDelegate.GetCameras()));
		TextView txtDone = (TextView) findViewById(R.id.txtDone);
		ImageButton backBtn = (ImageButton) findViewById(R.id.btnBack);
		txtDone.setOnClickListener(DoneListener);
		backBtn.setOnClickListener(BackListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ObservationManager notificationMgr = ObservationManager.getInstance();
        // Registered on resume and removed on pause, so refreshes happen only while the panel is
        // in the foreground.
        notificationMgr.AddObserver("CamerasCollectionUpdate", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ObservationManager notificationMgr = ObservationManager.getInstance();
        notificationMgr.RemoveObserver("CamerasCollectionUpdate", this);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private View.OnClickListener DoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

			GetSelectedCamerasFromAdapter();
			finish();
        }
    };
    private View.OnClickListener BackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Back closes the panel without telling the delegate anything.
        	finish();
        }
    };
	/**
	 * Each selected ID is resolved through the server collection, in the adapter's order; an empty
	 * selection still reaches the delegate as an empty list.
	 */
	private void GetSelectedCamerasFromAdapter() {
		TalrevexCamerasListAdapter adapter = (TalrevexCamerasListAdapter)mCamerasList.getAdapter();
		if (adapter != null) {
			ArrayList<Object> selectedCameras = new ArrayList<Object>();

			ArrayList<Integer> selectedIds = adapter.getmSelectedElements();
			for (Integer cameraID : selectedIds) {
				Object camera = mContext.getmAppSettings().getmServers().GetCameraWithID(cameraID.intValue());
				selectedCameras.add(camera);
			}
			
			// Called before finish(), so the delegate has the selection before this screen closes.
			mDelegate.PanelDidSelectCameras(selectedCameras);
		}		
	}

	@Override
	public void update(Observable observable, Object data) {
        // Any notification triggers a refresh; the data is not read.
        backgroudWorkHandler.sendEmptyMessage(BackGroundWorkType.REFRESH_ADAPTER.ordinal());
	}
}
