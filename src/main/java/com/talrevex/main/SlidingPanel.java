/*
 * Builds a side panel that lists camera views, PTZ presets or IO buttons in a vertical scroll
 * list, shows and hides it, and can hide itself after a timeout. Each Init method rebuilds the
 * same ScrollView, vertical LinearLayout and inflated-row structure, tags every row with its
 * item's ID, and sizes the panel to its widest row. View and preset rows report a click to the
 * delegate as a Message whose arg1 is that ID. IO rows set or toggle the server's IO state
 * directly and are repainted from "IOUpdated" notifications. Auto-closing uses a java.util.Timer
 * whose task returns to the panel's thread through a Handler before hiding the panel.
 */
package com.talrevex.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrevex.main.Cam.PTZPreset;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.IO.IOButton;
import com.talrevex.main.IO.IOButtons;
import com.talrevex.main.IO.IOState;
import com.talrevex.main.Utility.ObservationManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class SlidingPanel extends RelativeLayout implements Observer
{
    /**
     * Selections arrive through the Handler's dispatchMessage, which runs synchronously on the
     * clicking thread. A subclass therefore receives the clicked item's ID in msg.arg1 by
     * overriding handleMessage; this class never calls SlidingPanelDidSelection.
     */
    public static class SlidingPanelDelegate extends Handler
    {
        public void SlidingPanelDidSelection(Object theSelection) {}
    }
    
    /**
     * Delay in milliseconds between OpenView and the automatic close, here 10 000 ms, or 10
     * seconds.
     */
    int	AUTO_CLOSE_TIME         = ( 10 * 1000 );
    
    /**
     * Null while no timer exists. A cancelled Timer cannot take new tasks, so CloseView and
     * onDetachedFromWindow null this field, and InitAutoClosing then creates a fresh Timer.
     */
    Timer	mAutoClose;
    /**
     * Created on the thread that constructs the panel and bound to that thread's Looper, so
     * AutoClosingCallback, and with it CloseView, runs there rather than on the Timer's thread.
     */
    Handler     AutoClosingHandler        = new Handler(new AutoClosingCallback());
    
    /**
     * When false, clicking a row leaves the panel open and OpenView schedules no close. Only
     * InitWithViewCollection sets it to true.
     */
    boolean                     mShouldAutoClose        = true;
    
    public enum AnimationStyle
    {
        LEFT_RIGHT, RIGHT_LEFT;
        
        /**
         * Maps 0 to LEFT_RIGHT and 1 to RIGHT_LEFT; any other value gives null.
         */
        public static AnimationStyle of(int theValue)
        {
            switch(theValue) {
                case 0: return LEFT_RIGHT;
                case 1: return RIGHT_LEFT;
                default:return null;
            }
        }
    }
    
    /**
     * SlideSlidingPanel switches on this field, so SetAnimationStyle must be called with a
     * non-null style before the panel is toggled.
     */
    AnimationStyle	mAnimationStyle;
    Animation	mAnimation;
    
    SlidingPanelDelegate	mDelegate;
    
    public SlidingPanel(Context theContext)
    {
        super(theContext);
    }
    
    public SlidingPanel(Context theContext, AttributeSet theAttributeSet)
    {
        super(theContext, theAttributeSet);
    }
    
    public SlidingPanel(Context theContext, AttributeSet theAttributeSet, int theStyle)
    {
        super(theContext, theAttributeSet, theStyle);
    }
    
    public void SetAnimationStyle(AnimationStyle theStyle)
    {
        mAnimationStyle	= theStyle;
    }
    
    public void SetDelegate(SlidingPanelDelegate theDelegate)
    {
        mDelegate = theDelegate;
    }
    
    /**
     * Rows follow the HashMap's key iteration order, not sorted key order. The panel's layout
     * params are cast to RelativeLayout.LayoutParams, so the panel must already sit in a
     * RelativeLayout parent when this is called. An empty map leaves an empty list and a panel
     * width of 0.
     */
    public void InitWithViewCollection(HashMap<Integer, com.talrevex.main.RootViews.View> theViews)
    {
        removeAllViews();
        
        ObservationManager mgr  = ObservationManager.getInstance();
        // Each Init drops the IO registration first, and only InitWithIOCollection adds it back,
        // so view and preset lists are not repainted by IO updates.
        mgr.RemoveObserver("IOUpdated", SlidingPanel.this);
        
        InitAutoClosing();
        
        mShouldAutoClose        = true;
        
        RelativeLayout.LayoutParams myLayout = (RelativeLayout.LayoutParams)SlidingPanel.this.getLayoutParams();
        // A value of 0 clears the left-alignment rule that InitWithIOCollection may have set;
        // otherwise both rules would apply and the panel would stretch between the parent's edges.
        myLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        myLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        ScrollView  sv  = new ScrollView(SlidingPanel.this.getContext());
        LinearLayout    container       = new LinearLayout(SlidingPanel.this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams   layout      =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        container.setLayoutParams(layout);
        sv.setLayoutParams(layout);
        
        int                         i               = 0;
        int                         maxWidth        = 0;
        for (Integer key : theViews.keySet())
        {
            com.talrevex.main.RootViews.View                curView         = theViews.get(key);
            
            LayoutInflater inflater = (LayoutInflater)AppDelegate.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View frame       = inflater.inflate(R.layout.sliding_std_element, SlidingPanel.this, false);
            
            ImageView    imageView       = frame.findViewById(R.id.imageSlidingElement);
            // The icon shows the grid shape as columns by rows. For example, a view with 2 columns
            // and 3 rows gets camview2x3, while any shape not listed here, such as 1 by 4, falls
            // through to the generic camview image.
            if ((curView.getmCols() == 1) && (curView.getmRows() == 1))
            {
                imageView.setImageResource(R.drawable.camview1x1);
            }
            else if ((curView.getmCols() == 1) && (curView.getmRows() == 2))
            {
                imageView.setImageResource(R.drawable.camview1x2);
            }
            else if ((curView.getmCols() == 1) && (curView.getmRows() == 3))
            {
                imageView.setImageResource(R.drawable.camview1x3);
            }
            else if ((curView.getmCols() == 2) && (curView.getmRows() == 2))
            {
                imageView.setImageResource(R.drawable.camview2x2);
            }
            else if ((curView.getmCols() == 2) && (curView.getmRows() == 3))
            {
                imageView.setImageResource(R.drawable.camview2x3);
            }
            else if ((curView.getmCols() == 2) && (curView.getmRows() == 4))
            {
                imageView.setImageResource(R.drawable.camview2x4);
            }
            else if ((curView.getmCols() == 2) && (curView.getmRows() == 5))
            {
                imageView.setImageResource(R.drawable.camview2x5);
            }
            else if ((curView.getmCols() == 3) && (curView.getmRows() == 3))
            {
                imageView.setImageResource(R.drawable.camview3x3);
            }
            else if ((curView.getmCols() == 3) && (curView.getmRows() == 4))
            {
                imageView.setImageResource(R.drawable.camview3x4);
            }
            else if ((curView.getmCols() == 3) && (curView.getmRows() == 5))
            {
                imageView.setImageResource(R.drawable.camview3x5);
            }
            else if ((curView.getmCols() == 3) && (curView.getmRows() == 6))
            {
                imageView.setImageResource(R.drawable.camview3x6);
            }
            else
            {
                imageView.setImageResource(R.drawable.camview);
            }
            
            TextView     textView        = frame.findViewById(R.id.textSlidingElement);
            textView.setText(curView.getmName());
            
            // The tag carries the view's ID to SelectViewFromCollection, which forwards it as the
            // message's arg1.
            frame.setTag(Integer.valueOf(curView.getmID()));
            frame.setOnClickListener(SelectViewFromCollection);
            
            // Only the first row gets a 50 dp top margin, converted to pixels and rounded. At
            // density 2.0, for example, 50 * 2.0 + 0.5 = 100.5, which truncates to 100 px.
            if (i == 0)
            {
                LinearLayout.LayoutParams lp    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin    = (int)(50 * SlidingPanel.this.getResources().getDisplayMetrics().density + 0.5f);
                container.addView(frame, lp);
            }
            else
            {
                container.addView(frame);
            }
            
            // MeasureSpec.UNSPECIFIED has the value 0, so passing it straight in equals
            // makeMeasureSpec(0, UNSPECIFIED). The row then reports its natural width,
            // unconstrained by the panel.
            frame.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            maxWidth    = Math.max(frame.getMeasuredWidth(), maxWidth);
            
            i++;
        }
        
        // The panel is as wide as its widest row, capped at 70 percent of the screen width. On a
        // screen 1080 px wide, for example, the cap is 756, so a 900 px row gives a 756 px panel.
        myLayout.width = Math.min(maxWidth, (int)(SlidingPanel.this.getResources().getDisplayMetrics().widthPixels * 0.7));
        
        sv.addView(container);
        SlidingPanel.this.addView(sv);
    }
    
    public void InitWithPTZPresetCollection(HashMap<Integer, PTZPreset> thePresets)
    {
        removeAllViews();
        
        ObservationManager mgr  = ObservationManager.getInstance();
        mgr.RemoveObserver("IOUpdated", SlidingPanel.this);
        
        InitAutoClosing();
        
        // Preset lists stay open after a selection and never close on a timer.
        mShouldAutoClose    = false;
        
        RelativeLayout.LayoutParams myLayout = (RelativeLayout.LayoutParams)SlidingPanel.this.getLayoutParams();
        myLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        myLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        ScrollView  sv  = new ScrollView(SlidingPanel.this.getContext());
        LinearLayout    container       = new LinearLayout(SlidingPanel.this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams   layout      =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        container.setLayoutParams(layout);
        sv.setLayoutParams(layout);
        
        int                         i               = 0;
        int                         maxWidth        = 0;
        // Same row construction as InitWithViewCollection, except every row shows the preset icon
        // and is tagged with the preset ID.
        for (Integer key : thePresets.keySet())
        {
            PTZPreset                curPreset       = thePresets.get(key);
            
            LayoutInflater inflater = (LayoutInflater)AppDelegate.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View frame       = inflater.inflate(R.layout.sliding_std_element, SlidingPanel.this, false);
            
            ImageView    imageView       = frame.findViewById(R.id.imageSlidingElement);
            
            imageView.setImageResource(R.drawable.preset_position);
            
            TextView     textView        = frame.findViewById(R.id.textSlidingElement);
            textView.setText(curPreset.GetPresetName());
            
            frame.setTag(Integer.valueOf(curPreset.getmPresetID()));
            frame.setOnClickListener(SelectViewFromCollection);
            
            if (i == 0)
            {
                LinearLayout.LayoutParams lp    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin    = (int)(50 * SlidingPanel.this.getResources().getDisplayMetrics().density + 0.5f);
                container.addView(frame, lp);
            }
            else
            {
                container.addView(frame);
            }
            
            frame.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            maxWidth    = Math.max(frame.getMeasuredWidth(), maxWidth);
            
            i++;
        }
        
        myLayout.width = Math.min(maxWidth, (int)(SlidingPanel.this.getResources().getDisplayMetrics().widthPixels * 0.7));
        
        sv.addView(container);
        SlidingPanel.this.addView(sv);
    }
    
    public void InitWithIOCollection(HashMap<Integer, IOButton> theButtons)
    {
        removeAllViews();
        
        ObservationManager mgr  = ObservationManager.getInstance();
        mgr.RemoveObserver("IOUpdated", SlidingPanel.this);
        
        InitAutoClosing();
        
        mShouldAutoClose    = false;
        
        RelativeLayout.LayoutParams myLayout = (RelativeLayout.LayoutParams)SlidingPanel.this.getLayoutParams();
        // IO lists are mirrored to the left edge: the right-alignment rule is cleared before the
        // panel is aligned left.
        myLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        myLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        ScrollView  sv  = new ScrollView(SlidingPanel.this.getContext());
        LinearLayout    container       = new LinearLayout(SlidingPanel.this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams   layout      =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        container.setLayoutParams(layout);
        sv.setLayoutParams(layout);
        
        int                         i               = 0;
        int                         maxWidth        = 0;
        for (Integer key : theButtons.keySet())
        {
            IOButton                curButton       = theButtons.get(key);
            
            LayoutInflater inflater = (LayoutInflater)AppDelegate.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View frame       = inflater.inflate(R.layout.sliding_std_element, SlidingPanel.this, false);
            
            TextView     textView        = frame.findViewById(R.id.textSlidingElement);
            textView.setText(curButton.getmName());
            
            frame.setTag(Integer.valueOf(curButton.getmID()));
            
            // Toggle buttons flip state on each click. Other buttons are momentary: they stay on
            // only while pressed, so they need the raw touch events.
            if (curButton.IsToggle())
            {
                frame.setOnClickListener(ClickButton);
            }
            else
            {
                frame.setOnTouchListener(TouchButton);
            }
            
            if (i == 0)
            {
                LinearLayout.LayoutParams lp    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin    = (int)(50 * SlidingPanel.this.getResources().getDisplayMetrics().density + 0.5f);
                container.addView(frame, lp);
            }
            else
            {
                container.addView(frame);
            }
            
            frame.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            maxWidth    = Math.max(frame.getMeasuredWidth(), maxWidth);
            
            i++;
        }
        
        myLayout.width = Math.min(maxWidth, (int)(SlidingPanel.this.getResources().getDisplayMetrics().widthPixels * 0.7));
        
        sv.addView(container);
        SlidingPanel.this.addView(sv);
        
        // The rows exist by now, so UpdateIO can paint each one from the current server state
        // before later changes arrive through update.
        UpdateIO();
        mgr.AddObserver("IOUpdated", SlidingPanel.this);
    }
    
    /**
     * Sends the clicked row's tag to the delegate, then hides the panel when auto-close mode is
     * on. SetDelegate must have been called before any row can be clicked.
     */
    private OnClickListener SelectViewFromCollection = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Message         theMessage      = Message.obtain();
            theMessage.arg1	= (Integer)v.getTag();
            
            mDelegate.dispatchMessage(theMessage);
            
            if (mShouldAutoClose)
            {
                SlideSlidingPanel();
            }
        }
    };
    
    private OnClickListener ClickButton = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each lookup goes from the row's tag to a button in the configuration server's list,
            // and from the button's server reference to an active server. A button that is not
            // found leaves the click without effect.
            Integer             tag             = (Integer)v.getTag();
            
            IOButtons           buttons         = AppContext.getInstance().getmAppSettings().getmServers().getmConfigurationServer().getmConfig().getmButtons();
            IOButton            theButton       = buttons.GetButtonWithID(tag);
            
            if (theButton != null)
            {
                EServer             theServer       = AppContext.getInstance().getmAppSettings().getmServers().getmActiveServerWithClientID(theButton.getmServerRefID());
                if (theServer == null)
                {
                    return;
                }
                
                IOState             theState        = theServer.GetIOState(theButton.getmVarID());
                // The image is switched to the opposite of the current state right away, before
                // ToggleIO, so the row responds at once. Later "IOUpdated" notifications repaint
                // it from the server's actual state.
                SetButtonImage(v, !theState.mCurrentState);
                theServer.ToggleIO(theButton.getmVarID());
            }
        }
    };
    
    /**
     * Pressing sets the IO on and releasing, cancelling or moving outside sets it off. Every event
     * returns true so the row consumes ACTION_DOWN; a view that does not consume it receives none
     * of the gesture's later events, including the ACTION_UP that switches the output off.
     */
    private OnTouchListener TouchButton = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Integer             tag             = (Integer)v.getTag();
            
            IOButtons           buttons         = AppContext.getInstance().getmAppSettings().getmServers().getmConfigurationServer().getmConfig().getmButtons();
            IOButton            theButton       = buttons.GetButtonWithID(tag);
            
            if (theButton != null)
            {
                EServer theServer = AppContext.getInstance().getmAppSettings().getmServers().getmActiveServerWithClientID(theButton.getmServerRefID());
                if (theServer == null)
                {
                    return true;
                }
                
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    SetButtonImage(v, true);
                    theServer.SetIO(theButton.getmVarID(), true);
                }
                else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE))
                {
                    SetButtonImage(v, false);
                    theServer.SetIO(theButton.getmVarID(), false);
                }
            }
            
            return true;
        }
    };
    
    /**
     * Walks the structure that the Init methods build (panel, then ScrollView, then LinearLayout,
     * then one row per item) and repaints each IO row. Rows whose tag matches no configured button
     * are skipped.
     */
    private void UpdateIO()
    {
        // *** sanity checks
        if (getChildCount() < 1)
        {
            return;
        }
        
        ScrollView          container       = (ScrollView)getChildAt(0);
        if (container.getChildCount() < 1)
        {
            return;
        }
        
        // Buttons are looked up in the configuration server's list, but each button's state is
        // read from the active server that the button refers to.
        EServer             currentServer   = AppContext.getInstance().getmAppSettings().getmServers().getmConfigurationServer();
        if (currentServer == null)
        {
            return;
        }
        IOButtons           buttons         = currentServer.getmConfig().getmButtons();
        if (buttons == null)
        {
            return;
        }
        
        // *** update the subviews
        LinearLayout        list            = (LinearLayout)container.getChildAt(0);
        for (int i = 0; i != list.getChildCount(); i++)
        {
            View            view            = list.getChildAt(i);
            IOButton        button          = buttons.GetButtonWithID((Integer)view.getTag());
            if (button == null)
            {
                continue;
            }
            
            EServer         server          = AppContext.getInstance().getmAppSettings().getmServers().getmActiveServerWithClientID(button.getmServerRefID());
            if (server != null)
            {
                IOState     state           = server.GetIOState(button.getmVarID());
                SetButtonImage(view, state.mCurrentState);
            }
            else
            {
                // No active server for the button, so the row shows the neutral image instead of
                // on or off.
                SetDefaultButtonImage(view);
            }
        }
    }
    
    private void SetDefaultButtonImage(View theView)
    {
        ImageView imageView = theView.findViewById(R.id.imageSlidingElement);
        imageView.setImageResource(R.drawable.emio);
    }
    
    /**
     * Chooses between the "on" and "off" images for a row from the given state.
     */
    private void SetButtonImage(View theView, boolean isOn)
    {
        ImageView           imageView   = theView.findViewById(R.id.imageSlidingElement);
        
        if (isOn)
        {
            imageView.setImageResource(R.drawable.emi_);
        }
        else
        {
            imageView.setImageResource(R.drawable.em_o);
        }
    }
    
    /**
     * Cancelling and purging the Timer drops any pending auto-close task and ends its thread.
     * INVISIBLE keeps the panel's layout space, so siblings do not shift when it hides.
     */
    public void CloseView()
    {
        if (mAutoClose != null)
        {
            mAutoClose.cancel();
            mAutoClose.purge();
            mAutoClose  = null;
        }
        
        setVisibility(View.INVISIBLE);
        invalidate();
    }
    
    /**
     * When auto-close mode is on, a one-shot close is scheduled AUTO_CLOSE_TIME after each open.
     * InitAutoClosing runs first because CloseView leaves mAutoClose null.
     */
    public void OpenView()
    {
        setVisibility(View.VISIBLE);
        
        if (mShouldAutoClose)
        {
            InitAutoClosing();
            mAutoClose.schedule(new AutoCloseTask(), AUTO_CLOSE_TIME);
        }
        
        invalidate();
    }
    
    /**
     * Both styles currently show the panel when it is not visible and hide it otherwise. A null
     * mAnimationStyle fails at the switch.
     */
    public void SlideSlidingPanel()
    {
        switch (mAnimationStyle)
        {
            case RIGHT_LEFT:
                // *** slide right - left
                if (getVisibility() != View.VISIBLE)
                {
                    OpenView();
                }
                else
                {
                    CloseView();
                }
                break;
                
            case LEFT_RIGHT:
                // *** slide left - right
                if (getVisibility() != View.VISIBLE)
                {
                    OpenView();
                }
                else
                {
                    CloseView();
                }
                break;
                
            default:
                break;
        }
    }
    
    // ** ****************** **
    // * Handling auto close *
    // ** ****************** **
    
    private void InitAutoClosing()
    {
        if (mAutoClose == null)
        {
            mAutoClose	= new Timer();
        }
    }
    
    /**
     * Runs on the Timer's own thread, so it only posts a message; the view is changed in
     * AutoClosingCallback on the Handler's thread.
     */
    private class AutoCloseTask extends TimerTask
    {
        public void run()
        {
            AutoClosingHandler.sendEmptyMessage(1);
        }
    }
    
    class AutoClosingCallback implements Handler.Callback
    {
        
        @Override
        public boolean handleMessage(Message msg)
        {
            CloseView();
            return true;
        }
    };
    
    // ** ************ **
    // * Notification *
    // ** ************ **
    
    @Override
    public void update(Observable observable, Object data)
    {
        // The notification payload is expected to be a map whose keys name the event; only the
        // presence of the "IOUpdated" key is checked, not its value.
        HashMap<String, Object> userinfo = (HashMap<String, Object>)data;
        
        if (userinfo.containsKey("IOUpdated"))
        {
            // Observers may be notified on any thread, so the repaint is posted to the view's UI
            // thread.
            post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    UpdateIO();
                }
            });
        }
    }
    
    /**
     * The panel leaves the window only when its screen is destroyed: it stops hearing IO updates,
     * and the auto-close Timer's thread, which every Init* starts, ends.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        ObservationManager.getInstance().RemoveObserver("IOUpdated", SlidingPanel.this);
        if (mAutoClose != null)
        {
            mAutoClose.cancel();
            mAutoClose  = null;
        }
        super.onDetachedFromWindow();
    }
}
