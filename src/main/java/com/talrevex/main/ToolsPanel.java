/*
 * A translucent, draggable panel of action buttons laid over a parent view. Init inflates either
 * the standard layout or the one with a digital PTZ button, wires each button to a listener that
 * calls the matching ToolsPanelDelegate method, and centres the panel. SetEnableDigitalPtz and
 * SetDelegate must be called before Init and before the first tap, since the flag is read only
 * during inflation and the listeners call mDelegate directly. Touches move the panel by changing
 * its RelativeLayout margins, clamped to the parent's bounds.
 */
package com.talrevex.main;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrevex.main.Utility.CGSize;

public class ToolsPanel extends RelativeLayout {

    /**
     * Read only when the PTZ layout is inflated; changing it later has no effect until Init runs
     * again.
     */
    boolean mDigitalPtzEnable;

    ToolsPanelDelegate mDelegate;

    public ToolsPanel(Context context) {
        super(context);
    }

    public ToolsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public enum ToolsPanelType {
        STANDARD_TOOLS, WITH_DIGITAL_PTZ
    }

    public void SetEnableDigitalPtz(boolean isEnable) {
        mDigitalPtzEnable = isEnable;
    }

    public void SetDelegate(ToolsPanelDelegate delegate) {
        mDelegate = delegate;
    }

    public void Init() {
        InitStdTools();
    }

    public void Init(ToolsPanelType type) {
        //STANDARD_TOOLS
        if (type == ToolsPanelType.STANDARD_TOOLS)
            InitStdTools();
            //WITH_DIGITAL_PTZ
        else
            InitDigitalPtzTools();
    }


    private void InitStdTools() {
        // Clears any earlier layout, so calling Init again replaces the buttons rather than
        // stacking them.
        this.removeAllViews();

        LayoutInflater vi = (LayoutInflater) AppDelegate.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.sample_tools_panel, this, false);

        this.addView(view);

        // Alpha 40 of 255 makes the background mostly transparent; the view needs a background
        // set, or getBackground returns null.
        this.getBackground().setAlpha(40);


        ImageButton btnMail = view.findViewById(R.id.imageBtnEmail);
        ImageButton btnRec = view.findViewById(R.id.imageBtnRec);
        ImageButton btnSnap = view.findViewById(R.id.imageBtnSnap);
        btnMail.setOnClickListener(SelectSendMail);
        btnRec.setOnClickListener(SelectManRec);
        btnSnap.setOnClickListener(SelectSavePic);

        ImageView tim = view.findViewById(R.id.imageTim);
        // ImageView.setAlpha(int) also takes a value from 0 to 255.
        tim.setAlpha(70);

        // Centres the panel; the parent must be attached and give this view
        // RelativeLayout.LayoutParams.
        ResetStartpoint();
    }

    private void InitDigitalPtzTools() {
        this.removeAllViews();

        LayoutInflater vi = (LayoutInflater) AppDelegate.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.digi_tools_panel, this, false);

        this.addView(view);

        this.getBackground().setAlpha(40);

        ImageButton btnMail = view.findViewById(R.id.imageBtnEmail);
        ImageButton btnRec = view.findViewById(R.id.imageBtnRec);
        ImageButton btnSnap = view.findViewById(R.id.imageBtnSnap);
        ImageButton btnDigiPtz = view.findViewById(R.id.imageBtnDigi);

        btnMail.setOnClickListener(SelectSendMail);
        btnRec.setOnClickListener(SelectManRec);
        btnSnap.setOnClickListener(SelectSavePic);

        ImageView tim = view.findViewById(R.id.imageTim);
        tim.setAlpha(70);

        // When disabled, the button gets no listener and is shown disabled and selected.
        if (this.mDigitalPtzEnable)
            btnDigiPtz.setOnClickListener(SelectChangeDig);
        else {
            btnDigiPtz.setEnabled(this.mDigitalPtzEnable);
            btnDigiPtz.setSelected(true);
        }

        ResetStartpoint();
    }

    private View.OnClickListener SelectSendMail = new View.OnClickListener() {
        public void onClick(View v) {
            mDelegate.ToolsPanelDidEmail();
        }
    };

    private View.OnClickListener SelectManRec = new View.OnClickListener() {
        public void onClick(View v) {
            mDelegate.ToolsPanelDidManualRec();
        }
    };

    private View.OnClickListener SelectSavePic = new View.OnClickListener() {
        public void onClick(View v) {
            mDelegate.ToolsPanelDidSnap();
        }
    };


    private View.OnClickListener SelectChangeDig = new View.OnClickListener() {
        public void onClick(View v) {
            // Passes the selection state from before the toggle: an unselected button reports
            // false and then becomes selected, so the next tap reports true.
            mDelegate.ToolsPanelDidDig(v.isSelected());
            v.setSelected(!v.isSelected());
        }
    };

    /**
     * GONE also counts as not visible, so it becomes VISIBLE. Each toggle re-centres the panel and
     * discards any position set by dragging.
     */
    public void SlideToolsPanel() {
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
        else {
            this.setVisibility(View.INVISIBLE);
        }

        this.ResetStartpoint();
        this.invalidate();
    }

    /**
     * Extends Handler with empty callbacks; subclasses override only the actions they handle.
     */
    public static class ToolsPanelDelegate extends Handler{
        public void ToolsPanelDidEmail() {}
        public void ToolsPanelDidManualRec() {}
        public void ToolsPanelDidSnap() {}
        public void ToolsPanelDidDig(boolean isDig) {}
    }

    /**
     * Offset between the finger's raw screen position and the panel's margins at ACTION_DOWN, kept
     * so the panel does not jump when the drag starts.
     */
    int _xDelta;
    int _yDelta;

    //drag gesture for the tool panel
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        // Masking strips the pointer index so multi-touch actions match these cases; only the
        // first finger's down and move drive the drag.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.CalculateXDelta(X);
                this.CalculateYDelta(Y);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                this.CalculateMove(X, Y);
                break;
        }

        // Consumes every event, ACTION_DOWN included, so the panel keeps receiving the MOVE events
        // of the gesture.
        return true;
    }

    private void CalculateXDelta(int x) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ToolsPanel.this.getLayoutParams();
        _xDelta = x - lp.leftMargin;
    }

    private void CalculateYDelta(int y) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ToolsPanel.this.getLayoutParams();
        _yDelta = y - lp.topMargin;
    }

    private void CalculateMove(int x, int y) {

        View lay = (View) ToolsPanel.this.getParent();
        CGSize frameSize = new CGSize(lay.getWidth(), lay.getHeight());

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) ToolsPanel.this.getLayoutParams();

        // E.g. margin 100 and a touch at raw x 250 give a delta of 150; moving the finger to 400
        // puts the margin at 250.
        int xCoordinate = x - _xDelta;
        int yCoordinate = y - _yDelta;

        // Clamped to the range 0 to parent width minus panel width: with parent 1000 and panel
        // 400, x 700 becomes 600 and x -20 becomes 0.
        if (xCoordinate > (frameSize.GetWidth() - ToolsPanel.this.getWidth())) {
            xCoordinate = (int) (frameSize.GetWidth() - ToolsPanel.this.getWidth());
        } else if (xCoordinate < 0) {
            xCoordinate = 0;
        }

        if (yCoordinate > (frameSize.GetHeight() - ToolsPanel.this.getHeight())) {
            yCoordinate = (int) (frameSize.GetHeight() - ToolsPanel.this.getHeight());
        } else if (yCoordinate < 0) {
            yCoordinate = 0;
        }

        lParams.leftMargin = xCoordinate;
        lParams.topMargin = yCoordinate;
        ToolsPanel.this.setLayoutParams(lParams);

    }

    private void ResetStartpoint() {
        View lay = (View) ToolsPanel.this.getParent();
        CGSize frameSize = new CGSize(lay.getWidth(), lay.getHeight());

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) ToolsPanel.this.getLayoutParams();

        // E.g. a 1000 by 600 parent and a 400 by 100 panel give margins 300 and 250; both sizes
        // are read as currently laid out.
        int newXPosition = (int) (frameSize.GetWidth() - ToolsPanel.this.getWidth()) / 2;
        int newYPosition = (int) (frameSize.GetHeight() - ToolsPanel.this.getHeight()) / 2;

        lParams.leftMargin = newXPosition;
        lParams.topMargin = newYPosition;
        ToolsPanel.this.setLayoutParams(lParams);
    }
}
