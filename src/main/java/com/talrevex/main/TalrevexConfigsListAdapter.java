/*
 * Lists the configuration server's client configurations as rows showing each name, highlights the
 * one whose ID matches the server's mClientConfigID, and passes a tapped row's item to the
 * OnSelectListener. The row count comes from mConfigs. That list is filled at construction only
 * when the configuration server exists and is connected, and afterwards by RefreshList; until then
 * the list shows no rows.
 */
package com.talrevex.main;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrevex.main.Configuration.ConfigListItem;
import com.talrevex.main.TalrevexServer.EServer;

import java.util.ArrayList;

public class TalrevexConfigsListAdapter extends ArrayAdapter<ConfigListItem> {
	
	private ArrayList<ConfigListItem> mConfigs;
	private AppContext mContext;
	private final Context mActivityContext;
	public void setOnSelectListener(OnSelectListener listener) {
		mListener = listener;
	}
	private OnSelectListener mListener;
	
	public interface OnSelectListener
	{
		void onSelect(ConfigListItem item);
	}
	
	private View.OnClickListener SelectConfig = new View.OnClickListener() {
		
		@Override
		public void onClick(View clickedView) {
			ConfigListItem config=(ConfigListItem) clickedView.getTag();
			// Taps are ignored until setOnSelectListener has supplied a listener.
			if(mListener != null)
				mListener.onSelect(config);
		}
	};
	
	public TalrevexConfigsListAdapter(Context context, AppContext appContext)
	{
		// An empty list is passed when there is no configuration server, so the base adapter never
		// receives null.
		super(context, R.layout.row_eserver,appContext.getmAppSettings().getmServers().getmConfigurationServer() == null
				? new ArrayList<ConfigListItem>()
				: appContext.getmAppSettings().getmServers().getmConfigurationServer().getmConfigList());
		mActivityContext=context;		
		EServer confsrv = appContext.getmAppSettings().getmServers().getmConfigurationServer();		
		if(confsrv!=null&&confsrv.getIsServerConnect())
			mConfigs =confsrv.getmConfigList();		
		mContext=appContext;
		
	}
	
	@Override
	public int getCount() 
	{
		return  mConfigs == null ? 0 : mConfigs.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		 LayoutInflater inflater = (LayoutInflater) mActivityContext 
		         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_client_configs, parent, false);	
		
		
		// A position past the end of the list gets a hidden row instead of bound data.
		if(mConfigs.size()<position)
		{
			rowView.setVisibility(View.GONE);
			return rowView;
		}
		
		ConfigListItem curItem=mConfigs.get(position);
		
        TextView configName = (TextView) rowView.findViewById(R.id.txtConfigName);
        configName.setText(curItem.Name);
        rowView.setOnClickListener(SelectConfig);
					

		
		// The current client configuration is marked by painting its row in the focused button
		// colour.
		if(mContext.getmAppSettings().getmServers().getmConfigurationServer().mClientConfigID.equals(curItem.ID))
		{
			int color=rowView.getResources().getColor(R.color.em_standard_btn_background_focus);
			rowView.setBackgroundColor(color);
		}
		
		rowView.setOnCreateContextMenuListener(null);
		// The tag carries the item so the shared SelectConfig listener knows which configuration
		// was tapped.
		rowView.setTag(curItem);		
		return rowView;
	}
	
	public void RefreshList(ArrayList<ConfigListItem> configList)
	{
		// Replaces the whole list; getCount and getView read the new list on the next layout pass.
		mConfigs=configList;
		this.notifyDataSetChanged();
	}

	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
	}
}
