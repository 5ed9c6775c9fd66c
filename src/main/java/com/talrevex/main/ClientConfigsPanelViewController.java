/*
 * Lists the configurations of the configuration server and reports the user's choice to a static
 * delegate, which callers set through setmHandler before opening the panel. onCreate installs the
 * list adapter and sends a query only when a configuration server exists. While resumed, the panel
 * observes "ConfigsReceived". Each notification, and each resume with an adapter, posts
 * REFRESH_ADAPTER to a Handler that reloads the list on the UI thread. Back reports
 * PanelDidCancel, a tapped row reports PanelDidSelectConfig with its ID, and both then finish.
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

import com.talrevex.main.Configuration.ConfigListItem;
import com.talrevex.main.Utility.ObservationManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ClientConfigsPanelViewController extends Activity implements
		Observer {

	/**
	 * True only between onResume and onPause of the panel.
	 */
	public static boolean IsOpen;

	private View.OnClickListener BackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	AppContext mContext;

	// Adapter
	ListView mConfigsList;
	TextView mTxtNoConfigs;
	public enum BackGroundWorkType  {
		REFRESH_ADAPTER;
		/**
		 * Maps a message code back to its constant; only 0 is known, and any other value gives
		 * null.
		 */
		public static BackGroundWorkType of(int value) {
			switch (value) {
			case 0:
				return REFRESH_ADAPTER;
			default:
				return null;
			}
		}
	}

	Handler backgroundWorkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Switching on a null constant throws NullPointerException, so only REFRESH_ADAPTER's
			// ordinal may be sent here.
			switch (BackGroundWorkType.of(msg.what)) {
			case REFRESH_ADAPTER: {
				ArrayList<ConfigListItem> configs;
				if (mContext.getmAppSettings().getmServers()
						.getmConfigurationServer() != null) {
					configs = mContext.getmAppSettings().getmServers()
							.getmConfigurationServer().getmConfigList();
				} else {
					// Without a configuration server, the list is refreshed with an empty list,
					// which shows the no-configs text.
					configs = new ArrayList<ConfigListItem>();
				}
				
				if (configs.size() > 0) {
					mTxtNoConfigs.setVisibility(View.GONE);
				} else {
					mTxtNoConfigs.setVisibility(View.VISIBLE);
				}
				((TalrevexConfigsListAdapter) mConfigsList.getAdapter())
						.RefreshList(configs);
				break;
			}
			default:
				break;
			}
		}
	};

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_client_configs_panel_view_controller);

		View emptyView = findViewById(R.id.row_empty);
		mConfigsList = (ListView) findViewById(R.id.listViewConfigs);
		// The list view shows row_empty while it has no adapter or no rows.
		mConfigsList.setEmptyView(emptyView);

		// Context
		mContext = AppContext.getInstance();

		// Init Configs Adapter
		if (mContext.getmAppSettings().getmServers()
				.getmConfigurationServer() != null) {

			TalrevexConfigsListAdapter configsAdapter = new TalrevexConfigsListAdapter(
					ClientConfigsPanelViewController.this, mContext);
			configsAdapter.setOnSelectListener(SelectListener);
			mConfigsList.setAdapter(configsAdapter);
			// Queried only when a configuration server exists; without one the adapter stays unset
			// and onResume sends no refresh.
			mContext.getmAppSettings().getmServers()
					.getmConfigurationServer().QueryConfigs();
		}

		// Init UI Elements
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		this.mTxtNoConfigs = (TextView) findViewById(R.id.txtNoConfigs);
		// Create Listeners
		btnBack.setOnClickListener(BackListener);
	}

	// Counted like MainActivity, so opening this panel does not make the app count as backgrounded.
	@Override
	public void onStart() {
		super.onStart();
		AppDelegate.incrementCount();
	}

	@Override
	public void onStop() {
		super.onStop();
		AppDelegate.decrementCount();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onResume() {
		super.onResume();
		IsOpen = true;
		// Notifications are received only while this panel is resumed; a reply that came earlier
		// is shown by one refresh here.
		ObservationManager.getInstance().AddObserver("ConfigsReceived", this);
		if (mConfigsList.getAdapter() != null)
			backgroundWorkHandler.sendEmptyMessage(BackGroundWorkType.REFRESH_ADAPTER.ordinal());
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void onPause() {
		super.onPause();
		IsOpen = false;
		ObservationManager.getInstance().RemoveObserver(
				"ConfigsReceived", this);
	}

	@Override
	public void onBackPressed() {
		// mDelegate must already be set through setmHandler; both the Back button and the system
		// back key report cancel here.
		mDelegate.PanelDidCancel();
		finish();
	}

	/** CALL BACK **/
	private static ConfViewController.ClientConfigDelegateHandler mDelegate;

	/**
	 * Static, so the delegate is shared by every instance and outlives each panel until it is
	 * replaced.
	 */
	public static void setmHandler(ConfViewController.ClientConfigDelegateHandler handler) {
		mDelegate = handler;
	}

	/** NOTIFICATIONS **/
	@Override
	public void update(Observable observable, Object object) {
		// Only posts; the Handler rebuilds the list.
		backgroundWorkHandler
				.sendEmptyMessage(BackGroundWorkType.REFRESH_ADAPTER.ordinal());
	}

	private TalrevexConfigsListAdapter.OnSelectListener SelectListener = new TalrevexConfigsListAdapter.OnSelectListener() {

		@Override
		public void onSelect(ConfigListItem item) {
			// Reports only the selected item's ID, then closes the panel.
			mDelegate.PanelDidSelectConfig(item.ID);
			finish();
		}
	};
}
