/*
 * Renders a grid of camera tiles into an off-screen bitmap on a background thread, and copies that
 * bitmap onto the panel's surface whenever a tile reports a change or a redraw is forced. A layout
 * View supplies the column and row counts and the view items. Each item becomes a ViewCameraItem
 * whose frame is computed from the surface size. The item list, the current layout, and the bitmap
 * with its canvas are shared with the Controller thread under _mutexObject. Rebuilding content
 * stops the loop, recreates the bitmap and items, then restarts the loop, which registers every
 * item for streaming; stopping unregisters them and releases the bitmap.
 */
package com.talrevex.main;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.RootViews.RootViewsFactory;
import com.talrevex.main.RootViews.View;
import com.talrevex.main.RootViews.ViewItem;
import com.talrevex.main.Utility.CGSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

public class LivePanel implements Panel.PanelDelegate
{
	public boolean isGoingFullScreen;
	/**
	 * Pause in milliseconds after each Controller tick; with drawing time added, the loop runs at
	 * most about 50 times a second.
	 */
	private final int mFrameInterval = 20;
	SurfaceHolder mSurfaceHolder;	
	Canvas mOffScreenBuffer;
	Bitmap mOffScreenLayer;
	boolean forceRedraw;
	boolean shouldResetView;
	/**
	 * Time of the last blinkFlag toggle; DrawToBufferAsync flips blinkFlag once 250 ms or more
	 * have passed, so each item's CheckForRecFlag sees a 500 ms on/off cycle.
	 */
	long mRecTimerFlag;
	boolean blinkFlag;

	public View mViewOff;	
	Controller mController;
	public CGSize mSize;
	/**
	 * Guards mViewItems, mViewOff and the off-screen bitmap and canvas between the public methods
	 * and the Controller thread; Java monitors are reentrant, so the nested locks taken here do
	 * not block their own thread.
	 */
	Object _mutexObject;

	public Panel mSurface;
	public LivePanelDelegate mDelegate;

	Vector<ViewCameraItem> mViewItems;
	volatile boolean shouldRun;
	int mDp;
	/**
	 * Set by DrawToBufferAsync when any item's Draw returns true; Controller copies the bitmap to
	 * the surface only when this or forceRedraw is true.
	 */
	boolean mNeedDisplay;

	public LivePanel(Panel surface) 
	{
		mSurface=surface;		
		_mutexObject=new Object();
		mViewItems = new Vector<ViewCameraItem>();
		mViewOff=new View();
		SetupVariables();

		Resources r = AppDelegate.getAppContext().getResources();
		// One density-independent pixel rounded to whole pixels, used as the gap around each tile;
		// density 2.0 gives 2.5 truncated to 2, density 3.0 gives 3.
		mDp = (int) (1 * r.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Called by Controller with the off-screen canvas; draws every item in list order and leaves
	 * mNeedDisplay true if at least one Draw call returned true.
	 */
	private void DrawToBufferAsync(Canvas canvas)
	{	
		mNeedDisplay=false;

		long currDate=System.currentTimeMillis();
		if((currDate-mRecTimerFlag)>=250)
		{
			blinkFlag=!blinkFlag;		
			mRecTimerFlag=System.currentTimeMillis();
		}

		synchronized(_mutexObject)
		{		
			for(ViewCameraItem viewCamItem : mViewItems)
			{
				viewCamItem.CheckForRecFlag(blinkFlag);

				// Once one item has reported a change, later items are still drawn but their
				// results no longer affect mNeedDisplay.
				if(!mNeedDisplay)
				{
					mNeedDisplay=viewCamItem.Draw(canvas);
				}else
				{
					viewCamItem.Draw(canvas);
				}
			}
		}
	}

	

	public void StartOffScreenloop() 
	{	
		// Only starts a thread when none exists or the last one has ended, so repeated calls never
		// run two loops; items are registered before the first tick draws them.
		if (mController == null || !mController.isAlive())
		{
			StartStreamingForAllViewCamItems();
			mController = new Controller();
			mController.setName("PanelT");
			mController.start();
		}
	}

	public void StopOffScreenloop()
	{		
		if (mController != null) 
		{
			// The thread leaves its loop at the next check of alive; setting shouldUnloak makes a
			// canvas it already holds get posted back to the surface.
			mController.alive = false;
			mController.shouldUnloak=true;
			boolean retry = true;
			// join is retried until it returns, so the thread has fully ended before items are
			// unregistered and the bitmap is released.
			while (retry) 
			{
				try 
				{					
					mController.join();
					retry = false;
				} catch (InterruptedException e) 
				{					
					e.printStackTrace();
				}
			}
			StopStreamingForAllViewCamItems();		
			mController = null;
		}
		mOffScreenBuffer=null;	
// The bitmap cannot be drawn again after this; SetupVariables must create a new one before the
// loop restarts, as the Create methods do.
mOffScreenLayer.recycle();
	}

	private void StartStreamingForAllViewCamItems()
	{
		synchronized(_mutexObject)
		{		
			for(ViewCameraItem viewCamItem : mViewItems)
			{
				viewCamItem.RegisterThisItem();
			}
		}
	}

	private void StopStreamingForAllViewCamItems()
	{		
		synchronized(_mutexObject)
		{
			for(ViewCameraItem viewCamItem : mViewItems)
			{
				viewCamItem.UnregisterThisItem();
			}
		}
	}

	private void SetupVariables()
	{
		synchronized(_mutexObject)
		{
			// The previous bitmap is released before a new one is built at the current surface
			// size.
			if(mOffScreenLayer!=null)
			{
				mOffScreenLayer.recycle();
				mOffScreenBuffer=null;
			}
					
			mSize=mSurface.getSurfaceSize();	
			// A zero width or height would make Bitmap.createBitmap throw, so a surface not yet
			// measured gets a 1x1 bitmap instead.
			if(mSize.GetWidth()==0||mSize.GetHeight()==0){
				mSize.SetWidth(1);
				mSize.SetHeight(1);
			}
			mOffScreenLayer = Bitmap.createBitmap((int)mSize.GetWidth(),(int)mSize.GetHeight(),Bitmap.Config.ARGB_8888);
			mOffScreenBuffer =new Canvas(mOffScreenLayer); 	
			mOffScreenBuffer.drawColor(Color.parseColor("#363636"));

		}
		// Makes the next tick post the freshly cleared bitmap even if no item reports a change.
		forceRedraw=true;
	}

	public void CreateViewContentWithCollection(Camera camera)
	{
		if(mViewOff!=null)
			System.out.println("ViewOFF "+mViewOff.getmID());
		// The loop is stopped first so the Controller thread never draws while the bitmap and
		// items are being replaced.
		StopOffScreenloop();
		synchronized(_mutexObject)
		{
			SetupVariables();
			mViewOff=RootViewsFactory.GetInstance().CreateDynamicViewWithCollection(camera);
			// mViewOff is assigned before the rect loop because CalcViewItemRect reads its column
			// and row counts.
			mViewItems.clear();

			Collection<ViewItem> items=mViewOff.getmViewItems().getmViewItemCollection();
			for (ViewItem currItemd : items) 
			{
				Rect currRect=CalcViewItemRect(currItemd);	
				ViewCameraItem camItem= new ViewCameraItem(currRect,currItemd);				
				mViewItems.add(camItem);				
			}	
		}
		forceRedraw=true;
		StartOffScreenloop();
	}

	public void CreateViewContentWithView(View view)
	{
		if(mViewOff!=null)
			System.out.println("ViewOFF "+mViewOff.getmID());

		// A null view is replaced by a simple one, and a view without items is filled with every
		// camera key known to the server settings.
		if(view==null){ view= new View(); view.InitializeSimple();}

		if(!view.isVewPopulated())
		{
			view.InitializeDefault(AppContext.getInstance().getmAppSettings().
					getmServers().GetAllCameraKeys());
		}
		StopOffScreenloop();
		synchronized(_mutexObject)
		{

			SetupVariables();
		// With the legacy configuration the caller's View object itself becomes mViewOff;
		// otherwise the object returned by RootViewsFactory.CopyView is used.
		if(AppContext.getInstance().getmAppSettings().getmServers().UsesLegacyConfig())
		{
			mViewOff=view;
		}
		else
		{
			mViewOff=RootViewsFactory.GetInstance().CopyView(view);
		}
			
			mViewItems.clear();
			Collection<ViewItem> items=mViewOff.getmViewItems().getmViewItemCollection();
			for (ViewItem currItemd : items) 
			{
				Rect currRect=CalcViewItemRect(currItemd);	
				ViewCameraItem camItem= new ViewCameraItem(currRect,currItemd);				
				mViewItems.add(camItem);				
			}	

		}
		forceRedraw=true;
		StartOffScreenloop();
	}

	public void ResetView()
	{
		// Does not stop the loop; the next tick posts the dark grey buffer because forceRedraw is
		// set and no items remain.
		synchronized(_mutexObject)
		{
			mViewItems.clear();
			mViewOff = null;
			forceRedraw=true;

			if(mOffScreenBuffer != null){
				mOffScreenBuffer.drawColor(Color.DKGRAY);  
			}
		}

	}
	public void ResetViewAndForceRedraw() 
	{
		synchronized(_mutexObject)
		{
			mViewItems.clear();
			mViewOff = null;
			// Unlike ResetView, this also invalidates the panel and rebuilds the bitmap, which
			// SetupVariables fills with the standard grey.
			shouldResetView=true;
			forceRedraw=true;	
			
			mSurface.InvalidatePanel();
			SetupVariables();
		}
		
	}
	public Collection<ViewCameraItem> GetViewItems()
	{
		synchronized(_mutexObject)
		{
			// Returns the live Vector itself, so later changes made by this class are visible
			// through it.
			return mViewItems;
		}		
	}	

	public void NotifyScreenRotation()
	{
		synchronized(_mutexObject)
		{
			SetupVariables();
		}
		// Frames are recomputed after the bitmap is rebuilt, so they use the new mSize.
		ApplyRotationToSubViews();
	}

	/**
	 * Frames use 1-based grid positions with an mDp gap on every side. Portrait, 1080x1920, 2
	 * cols, 2 rows, mDp 3, col 2 row 1: left 540+3=543, top 3, right 543+540-6=1077, bottom
	 * 3+960-6=957.
	 */
	private Rect CalcViewItemRect(ViewItem currViewItem)
	{
		int col=mViewOff.getmCols();
		int row=mViewOff.getmRows();
		int currCol=currViewItem.getmCol();
		int currRow=currViewItem.getmRow();

		int left=0;
		int top=0;
		int right=0;
		int bottom=0;

		if(mSize.GetHeight()>mSize.GetWidth())
		{				
			currCol=currCol-1;
			left=(int) (((((mSize.GetWidth())*(currCol))/(col))+(mDp*1)));
			currRow=currRow-1;
			top=(int) (((((mSize.GetHeight())*(currRow))/(row))+(mDp*1)));
			right=(int) (left+((mSize.GetWidth())/(col))-(mDp*2));
			bottom=(int) (top+((mSize.GetHeight())/(row))-(mDp*2));			
		}
		else
		{
			// Landscape swaps the axes: rows run left to right and columns bottom to top. For
			// 1920x1080, 2x2, mDp 3, row 1 col 2: left 3, top 1080*0/2+3=3, right 957, bottom 537.
			currRow=currRow-1;
			left=(int) (((((mSize.GetWidth())*(currRow))/(row))+(mDp*1)));

			top=(int) (((((mSize.GetHeight())*(col-currCol))/(col))+(mDp*1)));
			right=(int) (left+((mSize.GetWidth())/(row))-(mDp*2));
			bottom=(int) (top+((mSize.GetHeight())/(col))-(mDp*2));		
		}

		return new Rect(left,top,right,bottom);
	}

	private void ApplyRotationToSubViews() 
	{
		for(ViewCameraItem viewCamItem : mViewItems)
		{
			viewCamItem.SetFrame(CalcViewItemRect(viewCamItem.GetViewItem()));		
		}
	}



	/**
	 * Every item whose frame overlaps the given rect is selected, so a rect spanning two tiles
	 * selects both; all others are deselected.
	 */
	protected void SelectViewItem(Rect frame)
	{
		for(ViewCameraItem viewCamItem : mViewItems)
		{ 
			if(Rect.intersects(viewCamItem.GetFrame(), frame))
			{
				viewCamItem.Select();
			}
			else
			{
				if(viewCamItem.isSelect())
					viewCamItem.Deselect();
			}	 
		}	
	}

	/**
	 * Returns the first overlapping item in list order, or null when none overlaps or the list is
	 * empty.
	 */
	protected ViewCameraItem GetViewCameraItemAssociatedWithRect(Rect frame)
	{
		if(!(mViewItems.size()==0))
		{
			for(ViewCameraItem currViewCamItem : mViewItems)
			{ 
				if(Rect.intersects(currViewCamItem.GetFrame(), frame))
				{
					return currViewCamItem;
				}			
			}
		}
		return null;	
	}

	/**
	 * Counts only tiles that currently hold a camera; empty tiles are skipped.
	 */
	public int GetNumberOfViewCameras()
	{
		int numberOfViewCam=0;
		if(!(mViewItems.size()==0))
		{
			for(ViewCameraItem currViewCamItem : mViewItems)
			{ 
				if((currViewCamItem.GetCamera())!=null)
					numberOfViewCam+=1;			
			}
		}
		return numberOfViewCam;	
	}

	public ViewCameraItem GetSelectedViewCameraItem()
	{
		if(!(mViewItems.size()==0))
		{
			for(ViewCameraItem currViewCamItem : mViewItems)
			{ 
				if(currViewCamItem.isSelect())
				{
					return currViewCamItem;
				}						 
			}
			
			// nothing selected: fall back to the first item
			for(ViewCameraItem currViewCamItem : mViewItems)
			{ 
				if(currViewCamItem!=null)
				{
					currViewCamItem.isSelect();
					return currViewCamItem;
				}
				// The break ends the loop after its first element, so only the first item can be
				// returned here.
				break;		 
			}		
		}	
		return null;
	}

	
	public void SetCamForSelectedCameraItem(Camera cam)
	{
		ViewCameraItem selectedItem=GetSelectedViewCameraItem();
		if(selectedItem!=null)
		{
			selectedItem.SimpleSetCameraObj(cam);
		}
	}
	
	public void SetCamForSelectedCameraItemAndRegister(Camera cam)
	{
		ViewCameraItem selectedItem=GetSelectedViewCameraItem();
		if(selectedItem!=null)
		{
			selectedItem.SetCameraObj(cam);
		}
	}

	/**
	 * Cameras are assigned by position, so cameras.size() must not exceed the number of view items
	 * or Vector.get throws.
	 */
	public void SetCamsCollection(ArrayList<Camera> cameras)
	{	
		mViewOff.getmViewItems().getmViewItemCollection().iterator();
		for(int index=0;index<cameras.size();index++)
		{
			ViewCameraItem viewCamItem=mViewItems.get(index);
			if(viewCamItem!=null)
			{
				viewCamItem.SimpleSetCameraObj(cameras.get(index));
			}		
		}
	}	

	public int GetNumberOfViewItems()
	{	
		if(mViewItems!=null)
		{
			return mViewItems.size();
		}else
		{
			return 0;
		}	
	}

	public void NotifyConnectionStatus(Boolean con)
	{	
		// Locks the Vector's own monitor, the same one its own methods synchronize on, rather than
		// _mutexObject.
		synchronized (mViewItems)
		{
			for (ViewCameraItem currViewCamItem : mViewItems) 
			{
				currViewCamItem.UpdateConnectionStatus();	 
			}
		}
	}

	/**
	 * Draw thread: each tick redraws the buffer under the lock, copies it to a locked surface
	 * canvas only when needed, posts that canvas in the finally block, then sleeps mFrameInterval.
	 */
	class Controller extends Thread 
	{
		boolean alive = true;
		boolean shouldUnloak=false;

		@Override
		public void run() 
		{	
			while (this.alive) 
			{	
				Canvas canvas = null;
				try 
				{
					synchronized(_mutexObject)
					{
						DrawToBufferAsync(mOffScreenBuffer);//Need synchronized operation	
					}
					if (mNeedDisplay || forceRedraw)
					{			
						canvas = mSurface.getSurfaceHolderCanvans();	
						if (canvas != null)
						{	
							synchronized (_mutexObject) 
							{
								// SetupVariables recycles and replaces the bitmap under the same
								// lock, so it cannot be recycled between this check and the draw.
								if(!mOffScreenLayer.isRecycled()){
									canvas.drawBitmap(mOffScreenLayer, 0, 0, null);
								}
								forceRedraw=false;
								shouldUnloak=true;					
							}
						}
					}

				} finally 
				{							
					// A canvas obtained from the surface is posted only when shouldUnloak is set,
					// after a completed copy or by StopOffScreenloop; the flag is cleared for the
					// next tick.
					if (canvas != null) 
					{
						if(shouldUnloak)
						{	
							mSurface.PostCanvansToSurface(canvas);
						}						
						shouldUnloak=false;												
					}
				}				

				// An interrupted sleep is only logged; the loop continues until alive is false.
				try{Thread.sleep(mFrameInterval);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}	

	/*--------- default delegate methods ---------*/

	@Override
	public void surfaceChanged(int width, int height) 
	{		
		// NotifyScreenRotation rebuilds the bitmap from mSurface.getSurfaceSize() and then moves
		// every tile.
		mSize = new CGSize(width,height);
		NotifyScreenRotation();
	}

	@Override
	public void surfaceCreated() {
	}

	@Override
	public void surfaceDestroyed()
	{
		// The loop is stopped before the surface goes away so the thread does not keep drawing to
		// it.
		StopOffScreenloop();
	}


	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every touch event it receives.
		return true;
	}

	@Override
	public boolean onLongClick() {
		return true;
	}

	/**
	 * Handler subclass whose callbacks are empty; subclasses override the ones they need.
	 */
	public static class LivePanelDelegate extends Handler
	{
		public void LivePanelDidOpticPan(int x, int y, Camera cam)
		{
		};
		public void LivePanelDidOpticZoom(int zoom, Camera cam)
		{
		};
		public void LivePanelDidLongClick() 
		{									
		};

		public void LivePanelOnTouch(int action) 
		{			
		};
		public void LivePanelDidSelection(Object selection) 
		{			
		};
	}
}
