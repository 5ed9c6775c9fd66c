package com.talrevex.main.LiveComp;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.LivePanel;
import com.talrevex.main.Panel;
import com.talrevex.main.Utility.EMGeometry;

/**
 * Pinch and drag act on the selected item. Without optical mode they scale and offset the picture.
 * With optical mode they send PTZ commands through the delegate. Input is ignored until
 * SetShouldGetTouch(true).
 */
public class LiveViewPTZ extends LivePanel
{
	private float scaleFactor = 1.f;
	private float detScaleFactor;
	private static float MIN_ZOOM = 1.0f;
	private static float MAX_ZOOM = 6.0f;
	boolean shouldUseOptical;//set true if optical zoom should be used or not
	boolean scaleFlag; // needed to check if with scaling touch move should happen or not
	boolean shouldGetTouch; // set by live panel controller to identify when touch should be taken by the view or not
	private float scaleOpticFactor = 1.0f;// used to get the delta value for optical zoom


	/**
	 * point for digital offset 
	 */
	Point oldOffSet = new Point(0,0);

	/**
	 * focus point for digital zoom
	 */
	Point oldFocuspoint = new Point(0,0);

	/**
	 * enum for checking which to do drag or zoom
	 */
	public enum OpticPtzMode
	{
		NONE,
		DRAG,
		ZOOM
	};
	OpticPtzMode mMode = OpticPtzMode.NONE;

	/**
	 * Field initializers run after the LivePanel constructor, so these need mSurface to be set
	 * there.
	 */
	private ScaleGestureDetector detector = new ScaleGestureDetector(mSurface.getContext(), new ScaleListener());
	private GestureDetector doubleTapDetector =  new GestureDetector(mSurface.getContext(), new GestureListener());
	public LiveViewPTZ (Panel parent)
	{
		super(parent);
		SetShouldGetTouch(false);
	}
	public void SetShouldGetTouch(boolean status){
		shouldGetTouch = status;
	}
	public void SetShouldUseOptical(boolean status){
		shouldUseOptical = status;
	}
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{

		float span;
		//Called when a pinch is started. This is used to get the current span.
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			if(shouldUseOptical){
				// The start span is only needed for the optical zoom decision in onScaleEnd.
				span = detector.getCurrentSpan();
			}
			Point focusPoint = new Point((int)detector.getFocusX(),(int)detector.getFocusY());
			if(!focusPoint.equals(oldFocuspoint.x, oldFocuspoint.y)){
				oldFocuspoint = focusPoint;
			}
			mMode = OpticPtzMode.ZOOM;
			return true;
		}

		//This is normal on scale it gives the running scale factor while the pinch changes.
		@Override
		public boolean onScale(ScaleGestureDetector detector){

			float stepFactor = detector.getScaleFactor();
			// A repeated factor is ignored. scaleFlag tells onTouchEvent that a scale step
			// happened, so it skips its down and up handling for that event.
			if(stepFactor != detScaleFactor) {
				detScaleFactor = stepFactor;
				if (!shouldUseOptical)
					DigitalZoom();
				scaleFlag = true;
			}else{
				scaleFlag = false;
			}
			return scaleFlag;
		}

		/**
		 * Called when the pinch on screen is done; compares the span at the start and at the end
		 * of the gesture to zoom in or out optically.
		 * @param detector
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector){
			if(shouldUseOptical){
				// Closing the fingers ends up sending a negative zoom, and spreading them a
				// positive one.
				if(span>detector.getCurrentSpan()){
					OpticZoomInOut(detector.getCurrentSpan(), span, false);
				}else{
					OpticZoomInOut(detector.getCurrentSpan(), span, true);
				}
			}
		}

	}; // scale listener class

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent ev)
		{
			return false;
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

			return true;
		}
	}; //gesture listener class


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(shouldGetTouch){
			detector.onTouchEvent(event);
			doubleTapDetector.onTouchEvent(event);
			// getAction() is not masked, so secondary-pointer down and up events never match these
			// branches.
			if(!scaleFlag&&event.getAction() == MotionEvent.ACTION_DOWN){
				oldOffSet = new Point((int)event.getX(), (int)event.getY());
			}else if(mMode!=OpticPtzMode.ZOOM&&event.getAction() == MotionEvent.ACTION_MOVE){
				if(shouldUseOptical){
					// Optical pan starts only beyond 20 px from the touch-down point. oldOffSet is
					// not moved here, so each command uses the total drag distance.
					if(event.getX() - oldOffSet.x > 20 || event.getX() - oldOffSet.x < -20
						|| event.getY() - oldOffSet.y > 20 || event.getY()-oldOffSet.y < -20){
						OpticPan(new Point((int) event.getX() - oldOffSet.x, (int) event.getY() - oldOffSet.y) );
					}
					mMode = OpticPtzMode.DRAG;
				}else{
					DigitalPan((int) event.getX(), (int) event.getY());
				}
			}else if(!scaleFlag&&event.getAction() == MotionEvent.ACTION_UP){

				if(mMode==OpticPtzMode.DRAG){
					// Ending an optical drag sends a 0,0 pan for the selected camera.
					if(mDelegate!=null&&GetSelectedViewCameraItem().GetCamera()!=null)
						mDelegate.LivePanelDidOpticPan(0, 0, GetSelectedViewCameraItem().GetCamera());
				}
				mMode=OpticPtzMode.NONE;
			}
			// Cleared after every event, so only the event that carried a scale step is affected.
			scaleFlag = false;
		}

		mDelegate.LivePanelOnTouch(event.getAction());
		// Always consumed, even when touch is disabled.
		return true;
	}

	@Override
	public boolean onLongClick()
	{
		mDelegate.LivePanelDidLongClick();
		return true;
	}


	//To pan the camera in 4 directions, digitally
	private void DigitalPan(int x,int y){

		if(oldOffSet==null)
			oldOffSet = new Point(0,0);
		// The delta is measured from the previous move, not from touch-down. The origin then
		// advances to the current point.
		int deltaX = x-oldOffSet.x;
		int deltaY = y-oldOffSet.y;

		//update the offset point for the camera
		if(super.GetSelectedViewCameraItem()!=null)
			super.GetSelectedViewCameraItem().SetOffset(new Point(deltaX,deltaY));

		oldOffSet = new Point(x,y);
	}


	//To pan the camera in 4 directions, optical
	private void OpticPan(Point point){

		// Scales the drag to a fraction of the view in steps of 1/20, with integer division
		// truncating toward zero, then squares it keeping the sign. Example: a 150 px drag on a
		// 300 px wide view gives 10, which becomes 100.
		int opticX = (point.x*20)/mSurface.getWidth();
		int opticY = (point.y*20)/mSurface.getHeight();

		opticX = opticX<0? opticX*opticX*(-1) : opticX*opticX;
		opticY = opticY<0? opticY*opticY*(-1) : opticY*opticY;

		if(mDelegate!=null)
			mDelegate.LivePanelDidOpticPan(opticX, opticY*(-1), GetSelectedViewCameraItem().GetCamera());

	}

	//To zoom in the camera digitally
	private void DigitalZoom(){
		// The zoom accumulates over the pinch and is clamped to 1..6. Example: 1.5 × 5 = 7.5
		// becomes 6.
		scaleFactor*=detScaleFactor;
		scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

		//update the scale factor for the camera
		if(super.GetSelectedViewCameraItem()!=null)
			super.GetSelectedViewCameraItem().SetScale(scaleFactor,oldFocuspoint);

	}

	//To zoom in the camera optically
	private void OpticZoom(){
		float newOpticScale= detScaleFactor*scaleOpticFactor;
		if(newOpticScale>=scaleOpticFactor){
			float finalscaleFactor = EMGeometry.AdjustScaleFactorToNewScale(newOpticScale-scaleOpticFactor,0.0f,5.0f, 1.0f,10.0f);
			mDelegate.LivePanelDidOpticZoom((int)finalscaleFactor*(100), GetSelectedViewCameraItem().GetCamera());
		}else if(newOpticScale<scaleOpticFactor){
			float finalscaleFactor = EMGeometry.AdjustScaleFactorToNewScale(newOpticScale-scaleOpticFactor, 0.0f, 5.0f, -10.0f, -1.f);
			mDelegate.LivePanelDidOpticZoom((int)finalscaleFactor*(100), GetSelectedViewCameraItem().GetCamera());
		}
		scaleOpticFactor = newOpticScale;
	}

	/**
	 * To zoom in/out optically
	 * @param currentSpan is the latest span when the scale gesture is ended
	 * @param prevSpan is the span when the gesture is started
	 */
	private void OpticZoomInOut(float currentSpan, float prevSpan, boolean zoomOut){
		// The ratio of the end span to the start span, clamped to 0..5, before it is rescaled by
		// EMGeometry.
		float deltaScale = Math.max(0,Math.min(currentSpan/prevSpan, 5.0f));
		if(zoomOut){
			float scaleDelta = EMGeometry.AdjustScaleFactorToNewScale(deltaScale, 0.0f, 5.0f, 0.0f, 1000.0f);
			mDelegate.LivePanelDidOpticZoom( (int)scaleDelta, GetSelectedViewCameraItem().GetCamera());
		}else{

			float scaleDelta = EMGeometry.AdjustScaleFactorToNewScale(deltaScale, 0.6f, 0.1f, 0.0f, 1000.0f);
			mDelegate.LivePanelDidOpticZoom(-1 * (int)scaleDelta, GetSelectedViewCameraItem().GetCamera());
		}
	}

}
