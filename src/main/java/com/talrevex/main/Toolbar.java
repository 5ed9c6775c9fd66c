/*
 * Implements a collapsible toolbar whose height animates between 1 px and its natural height, and
 * that closes itself 5 seconds after opening. Init must run first: it records the natural height
 * and collapses the bar. Opening starts a Timer, whose task sends a Handler message that calls
 * Closetoolbar on the Handler's thread. mOpen is flipped when an animation starts, not when it
 * ends.
 */
package com.talrevex.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class Toolbar extends RelativeLayout
{
    public static class ToolbarDelegate extends Handler
    {
        public void ToolbarPressedButton(String theButton) {}
    }
    
    int	mOriginalHeight;
    boolean	mOpen;
    Timer	mAutoCloseTimer;
    
    ToolbarDelegate	mDelegate;
    
    Handler AutoClosingHandler      = new Handler(new AutoClosingCallback());
    
    public Toolbar(Context theContext)
    {
        super(theContext);
    }
    
    public Toolbar(Context theContext, AttributeSet theAttributeSet)
    {
        super(theContext, theAttributeSet);
    }
    
    public Toolbar(Context theContext, AttributeSet theAttributeSet, int theStyle)
    {
        super(theContext, theAttributeSet, theStyle);
    }
    
    public void SetDelegate(ToolbarDelegate theDelegate)
    {
        mDelegate	= theDelegate;
    }
    
    public void Init()
    {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        // The stored height is the measured height plus 5 px; a measured 120 px, for example,
        // gives 125. Setting the height to 1 px hides the bar without taking it out of the layout.
        mOriginalHeight	= getMeasuredHeight()+5;
        ViewGroup.LayoutParams   params  = getLayoutParams();
        params.height	= 1;
        mOpen = false;
    }
    
    public void ToggleOpentoolbar()
    {
        if (mOpen)
        {
            Closetoolbar();
        }
        else
        {
            Opentoolbar();
        }
    }
    
    public void Opentoolbar()
    {
        if (mOpen)
        {
            return;
        }
        
        // ResizeAnimation takes its target height before its start height, so this grows the bar
        // from 1 px to mOriginalHeight over 200 ms.
        ResizeAnimation anim    = new ResizeAnimation(this, mOriginalHeight, 1);
        anim.setDuration(200);
        startAnimation(anim);
        
        mOpen = true;
        
        ResetTimer();
    }
    
    public void Closetoolbar()
    {
        if (!mOpen)
        {
            return;
        }
        
        // Stops the pending auto-close so it cannot fire after a manual close.
        if (mAutoCloseTimer != null)
        {
            mAutoCloseTimer.cancel();
        }
        
        ResizeAnimation anim    = new ResizeAnimation(this, 1, mOriginalHeight);
        anim.setDuration(200);
        startAnimation(anim);
        
        mOpen = false;
    }
    
    /**
     * A cancelled Timer cannot be reused, so each reset creates a new Timer and schedules one
     * close 5000 ms later. Opening again before it fires restarts the 5 seconds.
     */
    public void ResetTimer()
    {
        if (mAutoCloseTimer != null)
        {
            mAutoCloseTimer.cancel();
        }
        
        mAutoCloseTimer	= new Timer();
        mAutoCloseTimer.schedule(new AutoCloseTask(), 5000);
    }
    
    private class AutoCloseTask extends TimerTask
    {
        public void run()
        {
            AutoClosingHandler.sendEmptyMessage(1);
        }
    }
    
    /**
     * Runs on the Handler's thread, so the animation in Closetoolbar starts there rather than on
     * the Timer's thread.
     */
    class AutoClosingCallback implements Handler.Callback
    {
        
        @Override
        public boolean handleMessage(Message msg)
        {
            Closetoolbar();
            return true;
        }
    };
    
    private OnClickListener ButtonClicked	= new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mDelegate.ToolbarPressedButton((String)v.getTag());
        }
    };
    
    private class ResizeAnimation extends Animation
    {
        final int targetHeight;
        View view;
        int startHeight;
        
        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Height is interpolated linearly from startHeight to targetHeight. Growing from 1 to
            // 125 px, for example, gives 1 + 124 * 0.5 = 63 px halfway through.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }
        
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
        
        @Override
        public boolean willChangeBounds() {
            // Returning true declares that the animation changes the view's bounds; the
            // requestLayout call on each frame lays the parent out again at the new height.
            return true;
        }
    }
}
