/*
 * Supplies camera list rows keyed by integer camera keys, each showing the camera name, the owning
 * server name, a status image and a selection box. Cameras are resolved through the server list by
 * key when a row is drawn. The keys come from a CameraModel, which also caps how many may be
 * selected. Checkbox clicks add or remove keys in mSelectedElements, and past the cap the oldest
 * key is dropped. RefreshList re-reads the keys from the model.
 */
package com.talrevex.main;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevex.main.Cam.Camera;

import java.util.ArrayList;

public class TalrevexCamerasListAdapter extends ArrayAdapter<Integer>{

	// Attributes
	private final Context mActivityContext;
	// Camera Keys
	private ArrayList<Integer> mKeys;
	// Selected keys
	private ArrayList<Integer> mSelectedElements;
	
	private AppContext mContext;
	
	// Model
	CameraModel mModel;
	/**
	 * Implemented by the owner: GetCameras gives the current keys and MaxAllowedSelection the
	 * selection cap.
	 */
	public interface CameraModel{
		ArrayList<Integer> GetCameras();
		int MaxAllowedSelection();
	}
	
	public TalrevexCamerasListAdapter(Context activityContext, AppContext appContext, CameraModel model, ArrayList<Integer> pKeys) {
		// row_eserver is only the superclass's resource; getView inflates row_cameras.
		super(activityContext, R.layout.row_eserver, pKeys);
		this.mActivityContext = activityContext;
		this.mKeys = pKeys;
		this.mModel = model;
		
		mSelectedElements = new ArrayList<Integer>();
		
		mContext = appContext; 
	}
	
	//*************************//
	//	GETTERS & SETTERS	   //
	//*************************//
	public ArrayList<Integer> getmSelectedElements(){
		return mSelectedElements;
	}
	
	/**
	 * Replaces the list object, so later clicks edit the list passed in.
	 */
	public void setmSelectedElements(ArrayList<Integer> selectedElements){
		this.mSelectedElements = selectedElements;
	}
	
	@Override
	public int getCount() {
		// A null key list gives an empty list.
		return (mKeys == null)?0:mKeys.size();
	}

	@Override
	public long getItemId(int pos) {
		// The row id is the camera key itself.
		return mKeys.get(pos);
	}
	
	//*************************//
	//	TABLE VIEW SOURCE	   //
	//*************************//
	
	private View.OnClickListener SelectCamera = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			CheckBox chk = (CheckBox) v;
			Integer pKey = (Integer) chk.getTag();
			
			if(mSelectedElements.contains(pKey)){
				// If the user click on a selected element, deselect it
				chk.setChecked(false);
				mSelectedElements.remove(pKey);
			}
			else{	
				
				// If you can select the element
				if(mSelectedElements.size() < mModel.MaxAllowedSelection()){
					chk.setChecked(true);
					mSelectedElements.add(pKey);
				}
				else{
					// Drop the oldest selection and refresh
					mSelectedElements.remove(0);
					chk.setChecked(true);
					mSelectedElements.add(pKey);
					// Redraws so the row of the dropped key loses its check mark.
					notifyDataSetChanged();
				}
			}
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_cameras, parent , false);
		
		// Init row
		Integer pKey = mKeys.get(position);
		TextView txtCameraName = (TextView) rowView.findViewById(R.id.txtCameraName);
		TextView txtCameraServerOwner = (TextView) rowView.findViewById(R.id.txtServerName);
		ImageView imgCamera = (ImageView) rowView.findViewById(R.id.imgCameraStatus);
		CheckBox chkCamera = (CheckBox) rowView.findViewById(R.id.checkCam);
		
		// May be null; the name, server and image then stay as the layout defines them.
		Camera pCam = mContext.getmAppSettings().getmServers().GetCameraWithID(pKey);
		
		if(pCam != null){
			txtCameraServerOwner.setText(pCam.getOwningServer().mELocalName);

			// TXTCameraName
			txtCameraName.setText(pCam.getmCameraName());
			
			//Image Display
			if(pCam.ismPTZCam()){
				imgCamera.setImageResource(R.drawable.gallery_cam_ptz);
			}
			else{
				imgCamera.setImageResource(R.drawable.gallery_cam);
			}
			
			//Overwrite by status
			if(pCam.isComError() || !pCam.ismEnable() || pCam.getState().equals("InActive")){
				imgCamera.setImageResource(R.drawable.gallery_cam_comerr);
			}
			
			
		}

		// Check if camera is selected
		boolean selectInit = false;
		// Matches the resolved cameras' local camera IDs rather than keys; a key that no longer
		// resolves never matches.
		for(Integer selectedKey : mSelectedElements){
			Camera camSelected = mContext.getmAppSettings().getmServers().GetCameraWithID(selectedKey);
			
			if(pCam != null && camSelected != null && pCam.getmLocalCameraID() == camSelected.getmLocalCameraID()){
				selectInit = true;
			}
		}
		
		chkCamera.setOnClickListener(SelectCamera);
		chkCamera.setChecked(selectInit);
		// The tag carries the key that the click handler adds or removes.
		chkCamera.setTag(pKey);
		// Remove Menu View
		rowView.setOnCreateContextMenuListener(null);
		// The row's view id is set to the camera key.
		rowView.setId(pKey);
		return rowView;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
	
	public void RefreshList(){
		// Refresh the keys
		mKeys = mModel.GetCameras();
		notifyDataSetChanged();
	}
}
