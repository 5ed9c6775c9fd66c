/*
 * A SurfaceView that passes its surface lifecycle, touch and long-click events to one
 * PanelDelegate, and lets callers lock a canvas, draw on it and post it back. Every canvas from
 * getSurfaceHolderCanvans must go back through PostCanvansToSurface. The touch listener decides
 * whether a long click may reach the delegate. The delegate is dropped when the surface is
 * destroyed, so SetDelegate is needed again for a new surface.
 */
package com.talrevex.main;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.talrevex.main.Utility.CGSize;

public class Panel extends SurfaceView implements SurfaceHolder.Callback {
    
    private SurfaceHolder mSurfaceHolder = null;  
	private PanelDelegate mDelegate = null;
    
    /**
     * Both constructors register this view as its holder's callback, so the surface methods below
     * get called.
     */
    public Panel(Context context, AttributeSet attributes) {
		super(context, attributes);

        // get a holder for this surface
        mSurfaceHolder = getHolder();
        
        mSurfaceHolder.addCallback(this);
	}
    
    public Panel(Context context) {
        super(context);
        
        // get a holder for this surface
        mSurfaceHolder = getHolder();
        
        mSurfaceHolder.addCallback(this);
        
    }
	
	public void SetDelegate(PanelDelegate delegate) {
		mDelegate = delegate;
	}
	
    public CGSize getSurfaceSize() {
        return new CGSize(getWidth(), getHeight());
    }
    
    /**
     * The canvas stays locked until it is passed to PostCanvansToSurface.
     */
    public Canvas getSurfaceHolderCanvans() {
        return mSurfaceHolder.lockCanvas();
    }
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
    	if (mDelegate != null)
    		mDelegate.surfaceChanged(width, height);
	}
    
    @Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The touch and long-click listeners are attached only once the surface exists.
		setLongClickable(true);
		setOnLongClickListener(LongClickListener);
		setOnTouchListener(TouchListener);
		
    	if (mDelegate != null)
    		mDelegate.surfaceCreated();
	}
    
    /**
     * Worked out again on every touch event and read when a long click fires.
     */
    private Boolean mEnableLongClick;

    private MotionEvent.PointerCoords mDownPoint = new MotionEvent.PointerCoords();
     
    public View.OnTouchListener TouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reset on every event, then cleared by multi-touch or by moving too far. For example,
            // a down at (100,100) and a move to (130,140) give a distance of exactly 50, which is
            // not below 50, so the long click is blocked; a move to (120,120) gives about 28.3 and
            // keeps it.
            mEnableLongClick = true;
            if (event.getPointerCount() > 1)
            {
                mEnableLongClick = false;
            }
            
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                event.getPointerCoords(0, mDownPoint);
            }
            
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // a long click is only allowed while the finger stays near the down point
                double dis = Math.sqrt(Math.pow(mDownPoint.x - event.getX(), 2) + Math.pow(
                        mDownPoint.y - event.getY(), 2));
                mEnableLongClick = dis < 50;
            }
            
            if (mDelegate != null)
                mDelegate.onTouchEvent(event);
            
            // Returning false lets the view go on with its own touch handling, which is what
            // triggers the long-click listener.
            return false;
        }
    };
    
    public View.OnLongClickListener LongClickListener =  new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if ((mDelegate != null) && mEnableLongClick)
                mDelegate.onLongClick();
            
            // Returning false leaves the long click unconsumed, whether or not the delegate was
            // called.
            return false;
        }
    };
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Notify the delegate that the surface is gone
		if (mDelegate != null)
			mDelegate.surfaceDestroyed();
		
		// Drop the delegate reference
		mDelegate = null;
	}
	
	public void PostCanvansToSurface(Canvas canvas) {
		
		// Post changes to the surface
	    mSurfaceHolder.unlockCanvasAndPost(canvas);
	}
	
	public void InvalidatePanel() {
		invalidate();
	}
	
	/*
	 * Interface to notify about life cycle events of this panel
	 */
	public static interface PanelDelegate {
		public void surfaceChanged(int width, int height);
		public void surfaceCreated();
		public void surfaceDestroyed();
		public boolean onTouchEvent(MotionEvent event);
		public boolean onLongClick();
	}
}
