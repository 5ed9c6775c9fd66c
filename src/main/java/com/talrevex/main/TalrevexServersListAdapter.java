/*
 * Lists the configured servers, one row per server key, each showing the name, the display
 * address, an edit button and a connect button whose icon shows the connection state. Each row is
 * looked up by key in the app's server collection when getView is called. Button taps carry the
 * row's server key as the Message obj and are sent to the delegate Handler as EDITSERVER or
 * CONNECT messages, so the adapter changes no server state itself. RefreshList must follow any
 * change to the set of servers, so that mKeys matches the count getCount reports.
 */
package com.talrevex.main;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrevex.main.TalrevexServer.EServer;

import java.util.ArrayList;

public class TalrevexServersListAdapter extends ArrayAdapter<Integer> implements
		View.OnCreateContextMenuListener {

	private AppContext mContext;
	private final Context mActivityContext;

	/**
	 * Static, so every instance shares it; each constructor call replaces it, and taps in any
	 * instance go to the most recently supplied handler.
	 */
	private static ConfViewController.ListAdapterDelegateHandler mDelegate;
	private ArrayList<Integer> mKeys;

	public TalrevexServersListAdapter(Context context,
			ConfViewController.ListAdapterDelegateHandler delegate, AppContext appContext) {
		super(context, R.layout.row_eserver, appContext.getmAppSettings()
				.getmServers().GetAllKeys());
		mActivityContext = context;
		mDelegate = delegate;
		mContext = appContext;
		// Snapshot of the server keys that row positions index into; getItemId returns the key
		// itself rather than the position.
		mKeys = appContext.getmAppSettings().getmServers().GetAllKeys();
	}

	@Override
	public int getCount() {
		return mContext.getmAppSettings().getmServers()
				.GetServersCollectionCount();
	}

	@Override
	public long getItemId(int position) {
		return mKeys.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mActivityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.row_servers, parent, false);

		Integer key = mKeys.get(position);
		EServer server = mContext.getmAppSettings().getmServers()
				.GetServerWithID(key);
		TextView serverName = (TextView) rowView.findViewById(R.id.txtServerName);
		TextView serverIP = (TextView) rowView.findViewById(R.id.txtServerIP);
		ImageButton edit = (ImageButton) rowView.findViewById(R.id.btnEditServer);
		ImageButton login = (ImageButton) rowView.findViewById(R.id.btnConnectServer);
		
		
		serverName.setText(server.mESName);
		serverIP.setText(server.mESDisplayIP);
		edit.setOnClickListener(EditListener);
		edit.setTag(key);

		// Status 1 means the server should not be connected, 2 means it should be and is, and 3
		// means it should be but is not yet; for example, shouldConnect true and isConnect false
		// gives 3.
		int status = 0;

		boolean shouldConnect = server.getShouldServerBeConnect();
		boolean isConnect = server.getIsServerConnect();
		if (shouldConnect) {
			if (isConnect) {
				status = 2;
			} else {
				status = 3;
			}
		} else {
			status = 1;
		}

		int resourceID = GetIconStatus(status);
		login.setImageResource(resourceID);
		
		// Status 3 installs connect_progress, which is cast to AnimationDrawable and started so
		// the icon animates while the connection is pending.
		if (status == 3) {			
			AnimationDrawable anim = (AnimationDrawable) login.getDrawable();
			anim.start();
		}
				
		login.setOnClickListener(LoginListener);
		login.setTag(key);
		rowView.setOnCreateContextMenuListener(null);
		// The server key doubles as the row's view id.
		rowView.setId(key);
		return rowView;
	}

	public void RefreshList() {
		mKeys = mContext.getmAppSettings().getmServers().GetAllKeys();
		this.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

	}

	private View.OnClickListener EditListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			// Message.obtain takes a message from the global pool; the handler receives it on its
			// own looper thread.
			Message mess = Message.obtain();
			mess.what = ConfViewController.ListAdapterDelegateHandler.MessageID.EDITSERVER
					.ordinal();
			mess.obj = clickedView.getTag();
			TalrevexServersListAdapter.mDelegate.sendMessage(mess);
		}
	};

	private View.OnClickListener LoginListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {
			Message mess = Message.obtain();
			mess.what = ConfViewController.ListAdapterDelegateHandler.MessageID.CONNECT.ordinal();
			mess.obj = clickedView.getTag();
			TalrevexServersListAdapter.mDelegate.sendMessage(mess);
		}
	};

	/**
	 * Maps the status codes set in getView to icon resources; any other value returns 0.
	 */
	private int GetIconStatus(int serverStatus) {
		int resourceID = 0;
		switch (serverStatus) {
		case 1:
			resourceID = R.drawable.em_btn_logoff_selector;
			break;

		case 2:
			resourceID = R.drawable.em_btn_login_selector;
			break;

		case 3:
			resourceID = R.drawable.connect_progress;
			break;
		}
		return resourceID;
	}

}
