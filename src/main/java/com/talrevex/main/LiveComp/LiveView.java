package com.talrevex.main.LiveComp;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talrevex.main.AppContext;
import com.talrevex.main.AppDelegate;
import com.talrevex.main.Cam.Camera;
import com.talrevex.main.LivePanel;
import com.talrevex.main.Panel;
import com.talrevex.main.ViewCameraItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Double tap selects the camera. A vertical release outside the surface removes the selected
 * camera. A horizontal swipe pages through the cameras, and a drag onto another item swaps the two
 * items.
 */
public class LiveView extends LivePanel
{
	private int touchDownLeft = 0;
	private int touchDownTop = 0;
        /**
         * Set as soon as a second pointer appears, and cleared only on a one-finger down. This
         * stops the release of a pinch from being read as a swipe.
         */
        private Boolean mBlockSwipe = false;

	private GestureDetector gd = new GestureDetector(AppDelegate.getAppContext(),new GestureListener());
	
	public LiveView (Panel parent)
	{
		super(parent);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent ev)
		{
			// Returning true makes the detector report the down as consumed, so the rest of the
			// gesture keeps reaching it.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent ev)
		{
			if(GetSelectedViewCameraItem()!=null){
				Camera camera = GetSelectedViewCameraItem().GetCamera();
				if(camera!=null){
					mDelegate.LivePanelDidSelection(camera);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent ev){
			
			// Consumes the second tap's release, so onTouchEvent does not also treat it as a
			// swipe.
			return true;
		}
	}
	
	/**
	 * Swaps the cameras of two view items, or clears the first item when there is no second one.
	 */
	private void SwapCameras(ViewCameraItem aItem1, ViewCameraItem aItem2) 
	{
		int cam1RefID, cam2RefID;
		Camera cam1, cam2;

		
		// A null second item means the first item is cleared instead of swapped.
		if(aItem2 != null)
		{	
			//set target and destination camera reference
			cam1RefID = aItem1.GetCameraRefID();
			cam2RefID = aItem2.GetCameraRefID();
			
			//get master camera object target and destination
			cam1 = aItem1.GetCamera();
			cam2 = aItem2.GetCamera();
			
			//do not swap if the cameras selected is the same
			if(cam1RefID == 0 || cam2RefID == 0 || cam1RefID != cam2RefID)
			{
				// register the view camera item to the fresh camera objects
				if(cam1 != null)
				{
					// Each camera registers its new item before dropping the old one.
					cam1.RegisterViewCameraItem(aItem2);
				}
				if(cam2 != null)
				{
					cam2.RegisterViewCameraItem(aItem1);
				}

				//delete this view camera item from the previous master
				if(cam1 != null)
				{
					cam1.DeleteViewCameraItem(aItem1);
				}
				if(cam2 != null)
				{
					cam2.DeleteViewCameraItem(aItem2);
				}
				//Initialize local camera objects from master camera object
				aItem1.HotSwapCamObj(cam2RefID);
				aItem2.HotSwapCamObj(cam1RefID);
				
				//Update  control 
				aItem1.Deselect();
				aItem2.Select();
			}
	
			// update settings for changing camera to master
			AppContext.getInstance().getmAppSettings().WriteSettings();
		}else
		{
			// delete camera object from here camera object
			aItem1.UnregisterThisItem();
			aItem1.RemoveCameraObj();    		
		}
	}

	private void SwapCamerasForView(boolean forward)
	{
		AppContext aAppCtx = AppContext.getInstance();

		//Check if the installation setting is allowed, there nothing to do
		if(!aAppCtx.getmAppSettings().getmServers().getmGlobalPrivileges().isClientShowCameraList())
			return;
		ViewCameraItem selViewCamItem = GetSelectedViewCameraItem();
		if(selViewCamItem == null)
			return;

		if(aAppCtx.getmAppSettings().getmServers().isAServerConnect())
		{
			Camera cam = selViewCamItem.GetCamera();

			if(cam != null)
			{
				//Get the camera list
				ArrayList<Integer> camList = aAppCtx.getmAppSettings().getmServers().GetAllCameraKeys();
				// Paging only makes sense when there are more cameras than view items.
				if(camList.size() > GetNumberOfViewItems())
				{
					//Get viewable camera item from here
					Iterator<ViewCameraItem> iter = GetViewItems().iterator();

					boolean consecutiveDisplay = true;
					int nextIndex = -1;
					int firstIndex = -1;
					// Checks whether the items show consecutive entries of camList, starting at
					// the first item's index and wrapping at the end.
					while(iter.hasNext())
					{
						ViewCameraItem viewItem = iter.next();
						if(nextIndex == -1)
						{
							if(viewItem.GetCamera() != null)
							{
								int itemIndex = camList.indexOf(viewItem.GetCamera().getmLocalCameraID());
								nextIndex = itemIndex;
								firstIndex = itemIndex;
							}
							else
								consecutiveDisplay = false;
						}
						else 
						{
							// Set to -1 so the increment below wraps it to 0.
							if(nextIndex >= camList.size() - 1)
								nextIndex = -1;

							//check the current view camera id against the next camera in the list
							boolean isNextCamera = false;
							if(viewItem.GetCamera() != null)
							{
								int itemID = viewItem.GetCamera().getmLocalCameraID();
								nextIndex++;
								isNextCamera = itemID == camList.get(nextIndex);
							}
							consecutiveDisplay &= isNextCamera;
						}
					}

					if(!consecutiveDisplay)
					{
						firstIndex = 0;
						nextIndex = GetNumberOfViewItems() - 1;
					}

					if(!forward)
					{
						// The loop below pre-increments, so loading starts at firstIndex - N, the
						// previous page. Example with 10 cameras and 4 items, firstIndex 1: 1-5 =
						// -4, plus 10 gives 6, so items load cameras 7, 8, 9 and 0.
						nextIndex = firstIndex - GetNumberOfViewItems() - 1;
						if(nextIndex < 0)
							nextIndex += camList.size();
					}

					iter = GetViewItems().iterator();
					while(iter.hasNext())
					{
						ViewCameraItem viewItem = iter.next();    				

						//Get the next item id
						nextIndex++;
						// Wraps forward paging past the last camera back to the first.
						if(nextIndex > camList.size() - 1)
							nextIndex = 0;

						//Load the next item id
						int itemID = camList.get(nextIndex);
						viewItem.SetCameraObj(aAppCtx.getmAppSettings().getmServers().GetCameraWithID(itemID));
					}
				}
			}
		}

		//Update the local setting to reflect the new settings
		AppContext.getInstance().getmAppSettings().WriteSettings();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	if(event.getPointerCount() > 1)
			mBlockSwipe = true;
		boolean eventStatus = gd.onTouchEvent(event);
		
		//If the gesture detector did not consume the release, continue with the drag/swipe
		if(!eventStatus && event.getAction() == MotionEvent.ACTION_UP)
		{
			float deltaX = Math.abs(this.touchDownLeft - event.getX());
			float deltaY = Math.abs(this.touchDownTop - event.getY());    		

			//Create the surface rect
			Rect surfaceRect = new Rect(1,1,(int)(mSize.GetWidth() + 0.5),(int)(mSize.GetHeight() + 0.5));    		
			int refX = (int)(event.getX() + 0.5);
			int refY = (int)(event.getY() + 0.5);
			
			
			// X-axis
			int left, right, xLength, yLength;
			// The probe is 6 px wide, starting 1 px left of the touch. At the right surface edge
			// it is instead taken from 6 px left to 1 px right.
			left = (refX == surfaceRect.right)?(refX - 6):(refX - 1);
			xLength = 6;
			if(refX == surfaceRect.right)
				xLength = 1;
			
			right = refX + xLength;

			//Y-axis
			int top = refY;
			yLength = 6;
			int bottom = top + yLength;
			
			Rect touchEventRect = new Rect(left,top,right, bottom);
    		// Rect.intersect also clips touchEventRect to the surface, so the item lookup below
    		// receives the clipped rect.
    		if(deltaY > deltaX && !touchEventRect.intersect(surfaceRect))
			{
				//Remove the camera from the channel
				int noOfViewCameras = GetNumberOfViewCameras();
				// The last remaining camera is never removed this way.
				if(noOfViewCameras > 1)
				{
					ViewCameraItem selViewCamItem = GetSelectedViewCameraItem();
					if(selViewCamItem != null)
					{
						//remove the camera from the view
						selViewCamItem.UnregisterThisItem();
						selViewCamItem.RemoveCameraObj();
						AppContext.getInstance().getmAppSettings().WriteSettings();
					}
				}
			}
			else if(touchEventRect.intersect(surfaceRect) && !mBlockSwipe)
			{
				//Swipe inside the view: scroll through the cameras or swap two view items
				ViewCameraItem selViewCamItem = GetSelectedViewCameraItem();
				ViewCameraItem targetViewCamItem = GetViewCameraItemAssociatedWithRect(touchEventRect);
				if(selViewCamItem == targetViewCamItem)
				{
					int swipeDelta = (int)event.getX() - touchDownLeft;
					// Swipes of 100 px or less are ignored. A leftward swipe (delta ≤ 0) pages
					// forward.
					if(Math.abs(swipeDelta) > 100)
						SwapCamerasForView(swipeDelta <= 0);
				}
				else if(selViewCamItem != null && targetViewCamItem != null)
				{
					SwapCameras(selViewCamItem, targetViewCamItem);
				}
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(event.getPointerCount() == 1)
				mBlockSwipe = false;
			//The down action on the either side of the view needs to be checked
			int left = (int)event.getX();
			int top =  (int)event.getY();
			int right = left + 4;
			int bottom = top + 4;
			Rect clickRect = new Rect(left,top,right, bottom );
			SelectViewItem(clickRect);
			
			// Origin for the delta and swipe measurements made on release.
			touchDownLeft = (int)event.getX();
			touchDownTop = (int)event.getY();
		}
		
		//notify about the touch action
		mDelegate.LivePanelOnTouch(event.getAction());
		
		return eventStatus;
	}
	
	@Override
	public boolean onLongClick()
	{
		mDelegate.LivePanelDidLongClick();
		return true;
	}
}
