/*
 * Draws one camera cell onto a Canvas and handles its digital zoom and pan. A weak reference holds
 * the Camera. Draw asks that Camera for its current frame through DrawInRect, passing the cell
 * rect, zoom scale and pan offset. It then adds status labels, the camera name, an FPS box, a
 * recording dot and a border, and returns whether anything was painted. SetScale and SetOffset
 * change the zoom state under _mutexObjDigi, while SetFrame and Draw run under _mutexObj and take
 * _mutexObjDigi only inside it. The register, swap and remove calls bind the cell to a camera and
 * keep the view item's camera ID in step, where 0 means no camera.
 */
package com.talrevex.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.talrevex.main.Cam.Camera;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.RootViews.ViewItem;
import com.talrevex.main.Utility.EMGeometry;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class ViewCameraItem {

    /**
     * Weak, so get() can return null once the Camera is gone; every GetCamera call reads it again,
     * and a null result makes Draw draw only the border.
     */
    WeakReference<Camera> mCam = new WeakReference<Camera>(null);
    ViewItem mViewItem;
    Rect mFrame;
    /**
     * Zoom factor, where 1 means the picture is fitted to the cell; it is read and written under
     * _mutexObjDigi.
     */
    volatile float mScale;
    /**
     * Pan of the zoomed picture in pixels. Clamping keeps each axis between minus the overhang and
     * 0, so the value is never positive.
     */
    volatile Point mOffset;

    /**
     * Guards the cell rect and the drawing state; Draw and SetFrame take it before _mutexObjDigi,
     * never the other way round.
     */
    Object _mutexObj;
    /**
     * Guards mScale, mOffset and the zoom anchor fields used by SetScale, SetOffset and
     * CheckScale.
     */
    Object _mutexObjDigi;

    Rect mCamNameFrame;
    Rect mCamStatusFrame;
    Rect mFpsFrame;
    Rect mTimeFrame;
    /**
     * Rect returned by the last DrawInRect, which is the picture as drawn, possibly larger than
     * the cell or shifted off it. SetScale and CheckScale use it as the picture at the current
     * scale.
     */
    Rect mPictureFrame;
    Rect mPtzRect;
    AppContext mContext;
    int mFrameCounter;
    Point mCenterPoint;
    boolean isSelfDirty;
    /**
     * Holds the frame counter value at the last FPS sample, not a rate; DrawFramePerSecond
     * subtracts it from the current count.
     */
    double mFramePerSecond;
    String mFrameLabel;
    long mStartTimeFrame;
    boolean isSelect;
    boolean isBackGroundCleanNeed;
    boolean shouldResetFrame;
    int mDp;
    int mDpi;
    String CameraDisabled;
    String CameraInactive;
    String ServerConnectionLost;
    String FormatNotSupported;
    String NotAuthorized;
    String CommunicationError;
    String TxtFPS;

    boolean isRegistred;
    boolean shouldShowFPS;
    boolean shouldShowCameraName;
    boolean shouldBeDraw;

    /**
     * Holds the last touch point passed to SetScale, used to notice when a pinch moves to a new
     * spot.
     */
    Point OldOffset;
    boolean forceCheckScale;
    boolean forcePictureRedraw;
    /**
     * Zoom anchor: the touched point in unzoomed picture coordinates, together with its screen
     * position in the next two fields.
     */
    float touchInsideImgX;
    float touchInsideImgY;
    float touchImgOnScreenX;
    float touchImgOnScreenY;
    boolean isDigitalZOOM;
    Paint mStdPaint;

    Bitmap icon = null;
    /**
     * Spinner step counter from 1 to 16, advanced on every DrawWaitingIcon call.
     */
    int progress = 1;
    boolean mRecFlag;
    boolean isConnectionLost;

    /**
     * Leaves _mutexObj, mFrame and mViewItem null, so Draw, SetFrame and the camera binding calls
     * need the two-argument constructor.
     */
    public ViewCameraItem(){

    }

    public boolean isSelect() {
        return isSelect;
    }

    public ViewCameraItem(Rect theFrame, ViewItem theViewItem){
        mContext = AppContext.getInstance();
        mViewItem = theViewItem;
        mScale = 1; // 1 == no scale
        mOffset = new Point(0,0);
        _mutexObj = new Object();
        _mutexObjDigi = new Object();
        mCamNameFrame = new Rect(0,0,0,0);
        mCamStatusFrame = new Rect(0,0,0,0);
        mFpsFrame = new Rect(0,0,0,0);
        mTimeFrame = new Rect(0,0,0,0);
        mPictureFrame = new Rect(0,0,0,0);
        mFrameCounter = 0;
        isSelfDirty = true;
        isBackGroundCleanNeed = true;
        shouldResetFrame = true;

        // Pixels per dp, rounded to nearest. Example: density 2.75 gives 2.75 + 0.5 = 3.25,
        // truncated to 3.
        mDp = (int) ((1 * AppDelegate.getAppContext().getResources().getDisplayMetrics().density) + 0.5f);
        mDpi =AppDelegate.getAppContext().getResources().getDisplayMetrics().densityDpi;

        // A camera reference ID of 0 means no camera, so mCam keeps its null referent.
        if(mViewItem.getmCameraItem().getmCameraRefID() != 0)
            mCam = new WeakReference<Camera>(mContext.getmAppSettings().getmServers().GetCameraWithID(mViewItem.getmCameraItem().getmCameraRefID()));
        // SetFrame runs after mCam is set so it can push the rect and density mode to the camera.
        SetFrame(theFrame);

        Context context = AppDelegate.getAppContext();

        CameraDisabled = context.getString(R.string.CameraDisabled);
        CameraInactive = context.getString(R.string.CameraInactive);
        ServerConnectionLost = context.getString(R.string.ServerConnectionLost);
        FormatNotSupported = context.getString(R.string.FormatNotSupported);
        NotAuthorized = context.getString(R.string.NotAuthorized);
        CommunicationError = context.getString(R.string.CommunicationError);
        TxtFPS = context.getString(R.string.TxtFPSLive);

        // Sets isConnectionLost before the first Draw.
        UpdateConnectionStatus();
    }

    public int GetCameraRefID(){
        return mViewItem.getmCameraItem().getmCameraRefID();
    }

    public Camera GetCamera() {
        return mCam.get();
    }

    public void SetCamera(Camera aCam) {
        mCam = new WeakReference<Camera>(aCam);
        UpdateConnectionStatus();
    }

    public ViewItem GetViewItem() {
        return mViewItem;
    }

    public void SetViewItem(ViewItem mViewItem) {
        this.mViewItem = mViewItem;
    }

    public Rect GetFrame() {
        return mFrame;
    }

    /**
     * The label rects are emptied so their positions are worked out again for the new cell on the
     * next draw.
     */
    public void SetFrame(Rect aFrame) {
        synchronized (_mutexObj)
        {
            mFrame = aFrame;
            mCamNameFrame = new Rect(0,0,0,0);
            mCamStatusFrame = new Rect(0,0,0,0);
            mTimeFrame = new Rect(0,0,0,0);
            // mCenterPoint is stored here but not read elsewhere in this class.
            mCenterPoint = EMGeometry.RectGetCenter(mFrame);
            isSelfDirty = true;
            isBackGroundCleanNeed = true;
            if (GetCamera() != null)
            {
                //Update density optimization for the current digital zoom level
                if (Scale() >= 2f)
                {
                    GetCamera().SetDensityOptimizationMode(Camera.DensityOptimizeMode.OPTIMIZE_OFF);
                }
                else
                {
                    GetCamera().SetDensityOptimizationMode(Camera.DensityOptimizeMode.OPTIMIZE_ON);
                }
                GetCamera().UpdateRect(mFrame);
            }

            // When zoomed, the pan is re-anchored and clamped for the new cell size.
            if (Scale() != 1f)
            {
                CheckScale(Scale());
            }
        }
    }

    public float Scale()
    {
        synchronized (_mutexObjDigi)
        {
            return mScale;
        }
    }

    public void SetScale(float value, Point touchPoint)
    {


        synchronized (_mutexObjDigi)
        {
            if (GetCamera() != null)
            {
                if (value >= 0)
                {

                    // Touches outside the drawn picture are ignored, as are negative scales and
                    // calls without a camera.
                    if (mPictureFrame.contains(touchPoint.x, touchPoint.y))
                    {
                        if (OldOffset == null)
                        {
                            OldOffset = new Point(0, 0);
                        }

                        // Point.equals(x, y) compares coordinates, so a pinch at a new spot while
                        // above 1x forces the anchor to be recomputed.
                        if (!touchPoint.equals(OldOffset.x, OldOffset.y) && value > 1)
                            forceCheckScale = true;

                        // Zooming out clamps the pan right away, because the smaller picture
                        // overhangs the cell less.
                        if (value < mScale)
                        {
                            isBackGroundCleanNeed = true;
                            CheckScale(value);
                        }

                        // Returning to 1x drops the pan and leaves zoom mode, which also turns the
                        // border back from yellow.
                        if (value == 1)
                        {
                            mOffset = new Point(0, 0);
                            isDigitalZOOM = false;
                            isBackGroundCleanNeed = true;
                        }

                        // Entered when zoom starts or the touch spot changed; forceCheckScale is
                        // cleared just below, so the inner test comes down to value above 1 with a
                        // touch off the origin.
                        if (value > 1 && !isDigitalZOOM || forceCheckScale)
                        {
                            isBackGroundCleanNeed = true;
                            isDigitalZOOM = true;
                            forceCheckScale = false;

                            //Calculate touch coords inside original image on dark background
                            if (value > 1 && !touchPoint.equals(0, 0) || forceCheckScale)
                            {
                                if (mPictureFrame.contains(touchPoint.x, touchPoint.y))
                                {
                                    // The three branches reduce to (touch - picture.left) / mScale
                                    // with the old scale, giving the point in unzoomed picture
                                    // units. Example: left -200, touch x 100, scale 2 gives (100 +
                                    // 200) / 2 = 150.
                                    if (mPictureFrame.left > 0)
                                    {
                                        touchInsideImgX = mPictureFrame.left;
                                        touchInsideImgX = (touchPoint.x - touchInsideImgX) / mScale;
                                    } else if (mPictureFrame.left == 0)
                                    {
                                        touchInsideImgX = touchPoint.x / mScale;
                                    } else
                                    {
                                        touchInsideImgX = Math.abs(mPictureFrame.left);
                                        touchInsideImgX = (touchPoint.x + touchInsideImgX) / mScale;
                                    }

                                    if (mPictureFrame.top > 0)
                                    {
                                        touchInsideImgY = mPictureFrame.top;
                                        touchInsideImgY = (touchPoint.y - touchInsideImgY) / mScale;
                                    } else if (mPictureFrame.top == 0)
                                    {
                                        touchInsideImgY = touchPoint.y / mScale;
                                    } else
                                    {
                                        touchInsideImgY = Math.abs(mPictureFrame.top);
                                        touchInsideImgY = (touchPoint.y + touchInsideImgY) / mScale;
                                    }
                                    // The screen position is kept so CheckScale can put the anchor
                                    // back under this spot.
                                    touchImgOnScreenX = touchPoint.x;
                                    touchImgOnScreenY = touchPoint.y;
                                }
                            }
                        }

                        if (mScale != value)
                        {
                            // CheckScale runs before mScale is assigned, so mPictureFrame and
                            // mScale still describe the old zoom.
                            if (value > 1 && !touchPoint.equals(0, 0) && value != mScale)
                            {
                                CheckScale(value);
                            }
                            // At 3x and above density optimization is turned off, and below 3x it
                            // is turned on. Each switch pushes the rect with UpdateRect and then
                            // stops and restarts the secondary stream, only when the mode actually
                            // changes.
                            if (value >= 3)
                            {
                                if (GetCamera().GetDensityOptimizationMode() == Camera.DensityOptimizeMode.OPTIMIZE_ON)
                                {
                                    GetCamera().SetDensityOptimizationMode(Camera.DensityOptimizeMode.OPTIMIZE_OFF);
                                    GetCamera().UpdateRect(mFrame);

                                    GetCamera().StopSecondaryStream();
                                    GetCamera().StartSecondaryStream();
                                }
                            } else if (value < 3)
                            {
                                if (GetCamera().GetDensityOptimizationMode() == Camera.DensityOptimizeMode.OPTIMIZE_OFF)
                                {
                                    GetCamera().SetDensityOptimizationMode(Camera.DensityOptimizeMode.OPTIMIZE_ON);
                                    GetCamera().UpdateRect(mFrame);

                                    GetCamera().StopSecondaryStream();
                                    GetCamera().StartSecondaryStream();
                                }
                            }

                        }
                        // The touch point, not an offset, is saved for the next comparison at the
                        // top of this method.
                        OldOffset = touchPoint;
                        mScale = value;
                        // Makes the next Draw repaint the picture even if no new frame arrived.
                        forcePictureRedraw = true;
                    }
                }
            }
        }
    }

    public Point Offset()
    {
        synchronized (_mutexObjDigi)
        {
            return mOffset;
        }
    }

    public void SetOffset(Point aPoint)
    {
        synchronized (_mutexObjDigi)
        {
            if (GetCamera() != null)
            {

                // Panning has effect only while zoomed; at 1x the offset stays as it is, but a
                // redraw is still requested.
                if (isDigitalZOOM)
                {
                    mOffset.x += aPoint.x;
                    mOffset.y += aPoint.y;
                    isBackGroundCleanNeed = true;
                    // Clamps the moved offset against the current picture so it cannot slide past
                    // an edge.
                    CheckTranslate();
                }
                forcePictureRedraw = true;
            }
        }
    }

    /**
     * Keeps the image point under the finger fixed while zooming to newScale, then clamps the
     * pan. It runs before mScale is updated, so mPictureFrame is still the picture as drawn at the
     * old scale.
     */
    private void CheckScale(float newScale)
    {
            Rect pictureFrame = mPictureFrame;
            // Ratio of the cell to the drawn picture, which undoes the current zoom. Example: cell
            // 400x300, picture 800x600 at 2x gives 0.5, and newScale 3 gives 1.5, so the new
            // picture is 1200x900, three times the fitted size.
            double picFrFitScaleCoff = Math.min((double) mFrame.width() / (double) pictureFrame.width(), (double) mFrame.height() / (double) pictureFrame.height());
            double newFittedScale = picFrFitScaleCoff * newScale;
            Rect newPictureFrame = new Rect(pictureFrame.left, pictureFrame.top, (pictureFrame.left + (int) (pictureFrame.width() * newFittedScale)), (pictureFrame.top + (int) (pictureFrame.height() * newFittedScale)));

            float touchedPointInNewframeY = touchInsideImgY * newScale;
            float touchedPointInNewframeX = touchInsideImgX * newScale;
            // Offset that puts the anchor point, scaled to newScale, back under the touch
            // position. Example: anchor x 200, scale 3, touch x 300 gives -300.
            float neededOffsetX = touchImgOnScreenX - touchedPointInNewframeX;
            float neededOffsetY = touchImgOnScreenY - touchedPointInNewframeY;
            // The offset is moved by the difference, which leaves it equal to the needed offset
            // except for truncation to int.
            int neededExtraOffsetX = (int) (neededOffsetX - mOffset.x);
            int neededExtraOffsetY = (int) (neededOffsetY - mOffset.y);

            mOffset.x += neededExtraOffsetX;
            mOffset.y += neededExtraOffsetY;

            // Overhang of the new picture past the cell; the clamps below keep the offset between
            // -overhang and 0. Example: width 1200 in a cell 400 gives 800, so -900 becomes -800
            // and 20 becomes 0.
            float widthDecrease = newPictureFrame.width() - mFrame.width();
            float heightDecrease = newPictureFrame.height() - mFrame.height();


            if (mOffset.x < -widthDecrease)
            {
                // Subtracting the excess sets the offset to exactly -widthDecrease. When the
                // picture is narrower than the cell this bound is positive, and the next check
                // pulls it back to 0.
                mOffset.x -= mOffset.x - (-widthDecrease);
            }

            if (mOffset.x > 0)
            {
                mOffset.x = 0;
            }

            if (mOffset.y < (-heightDecrease))
            {
                mOffset.y -= mOffset.y - (-heightDecrease);
            }

            if (mOffset.y > 0)
            {
                mOffset.y = 0;
            }

    }

    /**
     * Clamps against the picture as last drawn; a null mPictureFrame is replaced by an empty rect,
     * which gives a non-positive overhang and so forces the offset to 0.
     */
    private void CheckTranslate()
    {
        Rect frame = new Rect(0,0,0,0);
        Rect pictureFrame = mPictureFrame;

        if(pictureFrame != null)
            frame = pictureFrame;

        CheckForBounds(frame);
    }

    /**
     * Same clamp as at the end of CheckScale, but against the given frame's size instead of a
     * newly scaled one.
     */
    private void CheckForBounds(Rect frame) {

        float widthDecrease = frame.width() - mFrame.width();
        float heightDecrease = frame.height() - mFrame.height();


        if (mOffset.x < -widthDecrease)
        {
            mOffset.x -= mOffset.x - (-widthDecrease);
        }

        if (mOffset.x > 0)
        {
            mOffset.x = 0;
        }

        if (mOffset.y < (-heightDecrease))
        {
            mOffset.y -= mOffset.y - (-heightDecrease);
        }

        if (mOffset.y > 0)
        {
            mOffset.y = 0;
        }
    }

    /**
     * Returns true when anything was painted this call. Overlays are drawn in a fixed order, and
     * most state labels clear the cell first, so a later condition covers an earlier one.
     */
    public boolean Draw(Canvas canvas) {

        synchronized (_mutexObj) {
            shouldBeDraw = false;
            if(isBackGroundCleanNeed)
                CleanBackground(canvas);

            if(isConnectionLost)
            {
                DrawCamStateLabel(ServerConnectionLost, canvas);
                shouldBeDraw = true;
            }

            if (GetCamera() != null) {
                // The picture is repainted when the camera's frame count changed, when a redraw
                // was forced, or when the camera records while the recording flag is off.
                if (GetCamera().mFrameCount != mFrameCounter || (!mRecFlag && GetCamera().ismRecording()) || forcePictureRedraw) {
                    mFrameCounter = GetCamera().mFrameCount;

                    // DrawInRect reads mScale and mOffset, so it runs under the zoom lock to see a
                    // matching pair.
                    synchronized (_mutexObjDigi)
                    {
                        mPictureFrame = GetCamera().DrawInRect(mFrame, canvas, mScale, mOffset);
                        forcePictureRedraw = false;
                    }
                    if(shouldShowCameraName)
                        DrawCamNameLabel(GetCamera().getmCameraName(), canvas);

                    if(shouldShowFPS)
                        DrawFramePerSecond(canvas);

                    shouldBeDraw = true;
                    isSelfDirty = true;
                }

                // The spinner shows while no frame has arrived yet, unless the camera is in error,
                // inactive or disabled.
                if (GetCamera().mFrameCount == 0 && !GetCamera().isComError() && !"InActive".equals(GetCamera().getState()) && GetCamera().ismEnable()) {
                    DrawWaitingIcon(canvas);
                    DrawCamNameLabel(GetCamera().getmCameraName(), canvas);
                    shouldBeDraw = true;
                }

                if (!GetCamera().isCorrectFormat()) {
                    DrawCamStateLabel(FormatNotSupported, canvas);
                    DrawCamNameLabel(GetCamera().getmCameraName(), canvas);
                    shouldBeDraw = true;
                }

                if (GetCamera().isNotAuthorized()) {
                    CleanBackground(canvas);
                    DrawCamStateLabel( NotAuthorized, canvas);
                    DrawCamNameLabel(GetCamera().getmCameraName(), canvas);
                    shouldBeDraw = true;
                }
                if (!GetCamera().ismEnable()) {
                    CleanBackground(canvas);
                    DrawCamStateLabel(CameraDisabled, canvas);
                    DrawCamNameLabel(GetCamera().getmCameraName(), canvas);
                    shouldBeDraw = true;
                }

                if (GetCamera().getState().equals("InActive")) {
                    CleanBackground(canvas);
                    DrawCamStateLabel(CameraInactive, canvas);
                    DrawCamNameLabel(GetCamera().getmCameraName(), canvas);
                    shouldBeDraw = true;
                }
                // The not-authorized case is excluded so its own label above is not replaced by
                // the generic error.
                if (GetCamera().isComError() && !GetCamera().isNotAuthorized()) {
                    CleanBackground(canvas);
                    DrawCamStateLabel(CommunicationError, canvas);
                    DrawCamNameLabel(GetCamera().getmCameraName(), canvas);
                    shouldBeDraw = true;
                }

                if(GetCamera().ismRecording() && mRecFlag)
                {
                        // The dot is drawn only over a real picture: no error, at least one frame
                        // and a known picture rect.
                        if (mPictureFrame != null && !GetCamera().isComError() && GetCamera().mFrameCount != 0)
                        {
                            DrawRecCircle(canvas);
                            shouldBeDraw = true;
                        }
                }

                // The border is repainted on every call while a camera is bound but does not
                // change the return value.
                DrawSelectionFrame(canvas);
            } else if (isSelfDirty) {
                DrawSelectionFrame(canvas);
                shouldBeDraw = true;
                isSelfDirty = false;
            }
        }
        return  shouldBeDraw;
    }

    public void CleanBackground(Canvas canvas)
    {
        //Clean background
        Paint paint = new Paint();
        // Fills the whole cell with dark gray, wiping any picture, labels or letterbox margins.
        paint.setColor(Color.parseColor("#363636"));

        if(canvas != null)
            canvas.drawRect(mFrame, paint);

        isBackGroundCleanNeed = false;
        isSelfDirty = true;
    }

    /**
     * The label rect is measured and placed once, then reused until SetFrame, registration or a
     * camera swap empties it. It is centered horizontally and sits 2 dp above the cell's bottom
     * edge.
     */
    public void DrawCamNameLabel(String cameraName, Canvas canvas) {

        Paint paint = GetStdPaint();

        // Alpha 100 of 255 gives a translucent background behind the name.
        paint.setColor(Color.argb(100,92,92,92));


        Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getFontMetrics(fontMetrics);
        paint.setAntiAlias(true);
        //Get width of the camera name using Paint

        if(mCamNameFrame == null || mCamNameFrame.isEmpty()) {
            paint.getTextBounds(cameraName, 0, cameraName.length(), mCamNameFrame);

            //Draw text background
            mCamNameFrame.offsetTo((int) (mFrame.left + (mFrame.width() - mCamNameFrame.width()) / 2.0), mFrame.top + (mFrame.height() - mCamNameFrame.height()) - mDp * 2);
        }


        canvas.drawRect(mCamNameFrame, paint);

        paint.setColor(Color.WHITE);
        // Subtracting the mean of ascent and descent centers the glyphs vertically. Example:
        // ascent -30, descent 8 puts the baseline 11 px below the rect center.
        canvas.drawText(cameraName, mCamNameFrame.centerX(), mCamNameFrame.centerY() + -(fontMetrics.ascent + fontMetrics.descent) / 2, paint);
    }

    /**
     * Draws a black box with white text centered in the cell, shrinking the font until the box
     * fits the cell width.
     */
    public void DrawCamStateLabel(String cameraState, Canvas canvas) {


            Paint paint = GetStdPaint();

            paint.setColor(Color.BLACK);


            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);

            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

            int counter = 0;
            // The first pass keeps the size, then each pass cuts it by one more pixel than the
            // last: 0, 1, 2 and so on, so the total drop grows as 1, 3, 6. The smaller size stays
            // on the shared paint for later labels.
            do {
                paint.setTextSize(paint.getTextSize() - counter);
                //Calculate new text font
                paint.getFontMetrics(fontMetrics);
                //Get width of the camera state using Paint
                paint.getTextBounds(cameraState, 0, cameraState.length(), mCamStatusFrame);

                //Rect for text background
                mCamStatusFrame.set(mCamStatusFrame.left, mCamStatusFrame.top, mCamStatusFrame.right + mDp * 4, mCamStatusFrame.bottom + mDp * 4);
                counter++;
            } while (mCamStatusFrame.width() > mFrame.width()); //while camera state name frame is bigger then visible camera frame

            //Draw text background
            mCamStatusFrame.offsetTo((int) (mFrame.left + (mFrame.width() - mCamStatusFrame.width()) / 2.0), (int) (mFrame.top + (mFrame.height() - mCamStatusFrame.height()) / 2.0));

            canvas.drawRect(mCamStatusFrame, paint);

            paint.setColor(Color.WHITE);
            canvas.drawText(cameraState, mCamStatusFrame.centerX(), mCamStatusFrame.centerY() + -(fontMetrics.ascent + fontMetrics.descent) / 2, paint);
    }

    /**
     * Recomputes the rate at most once per second from the frame counter and draws it in a
     * fixed-size box at the top right.
     */
    public void DrawFramePerSecond(Canvas canvas)
    {
        //Initialization of FPS time and frame counter
        if(shouldResetFrame)
        {
            mFramePerSecond = mFrameCounter;
            shouldResetFrame = false;
        }

        //Calculation frame per second
        if (System.currentTimeMillis() - mStartTimeFrame >= 1000)
        {
            long currentTime = System.currentTimeMillis();
            double timeOfFrames = currentTime - mStartTimeFrame;
            double framesCount = mFrameCounter;
            // Frames since the last sample divided by elapsed seconds. Example: 330 now, 300
            // before, 1500 ms gives 30 / 1.5 = 20.0.
            double result = (framesCount - mFramePerSecond)/(timeOfFrames/1000);


            // A counter that went backwards gives a negative rate, which is shown as 0.
            if(result < 0)
                result = 0f;
            mFrameLabel = new DecimalFormat("#0.0 " + TxtFPS).format(result);
            mFramePerSecond = mFrameCounter;
            mStartTimeFrame = System.currentTimeMillis();
        }

        Paint paint = GetStdPaint();

        paint.setColor(Color.argb(255,92,92,92));


        Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getFontMetrics(fontMetrics);
        paint.setAntiAlias(true);
        //Get width of the fps label using Paint
        int fpsTemplateLength = 8;


        // Measures a fixed template string, so the box width does not follow the current value.
        paint.getTextBounds("88.8 fps", 0, fpsTemplateLength, mFpsFrame);
        //Draw text background
        mFpsFrame.set(mFpsFrame.left, mFpsFrame.top, mFpsFrame.right + mDp * 4, mFpsFrame.bottom + mDp * 4);
        // Puts the box 2 dp in from the right and top edges of the cell.
        mFpsFrame.offsetTo(mFrame.right - (mFpsFrame.width()+mDp*2), mFrame.top + mDp * 2);
        //Draw fps background
        canvas.drawRect(mFpsFrame, paint);

        paint.setColor(Color.WHITE);

        if (mFrameLabel !=null)
            canvas.drawText(mFrameLabel, mFpsFrame.centerX(), mFpsFrame.centerY() + -(fontMetrics.ascent + fontMetrics.descent) / 2, paint);

        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void DrawSelectionFrame(Canvas canvas)
    {
        Paint paint = GetStdPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * mDp);

        if(isSelect  )
        {
            paint.setColor(Color.GREEN);
        }
        else
        {
            paint.setColor(Color.GRAY);
        }

        // Yellow during digital zoom overrides the selected and unselected colors.
        if(isDigitalZOOM)
            paint.setColor(Color.YELLOW);

        canvas.drawRect(mFrame.left, mFrame.top, mFrame.right, mFrame.bottom, paint);

        // Puts the shared paint back to white fill, because the other draw methods expect fill
        // style from GetStdPaint.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(2);
    }

    public void DrawWaitingIcon(Canvas canvas)
    {
            // Only the listed steps load a new bitmap; in between, the last one is drawn again, so
            // each image lasts about two calls. The counter starts at 1, so icon is set before
            // first use.
            switch (progress)
            {
                case 1:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_0);
                    break;
                case 4:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_45);
                    break;
                case 6:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_90);
                    break;
                case 8:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_135);
                    break;
                case 10:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_180);
                    break;
                case 12:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_225);
                    break;
                case 14:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_270);
                    break;
                case 16:
                    icon = BitmapFactory.decodeResource(AppDelegate.getAppContext().getResources(), R.drawable.spinner_progress_315);
                    break;
            }

        float max = Math.max(mFrame.width(), mFrame.height());

        Rect spinnerFrame = new Rect(0,0,1,1);
        // The spinner side is 10% of the cell's longer side. Example: 640x360 gives a 64 px
        // square, centered in the cell.
        float spinnerSize = (int) (max * 0.1);

        //Get scalling coefficinets
        float scaleX = spinnerSize / icon.getWidth();
        // Scaling by spinnerSize over each dimension makes the result square whatever the bitmap's
        // aspect ratio.
        float scaleY = spinnerSize / icon.getHeight();

        //Set needed size for our bitmap
        float spinnerWidth = (int)(icon.getWidth()*scaleX);
        float spinnerHeight = (int)(icon.getHeight()*scaleY);



        spinnerFrame.left = (int)(mFrame.left + mFrame.width() / 2 - spinnerWidth / 2);
        spinnerFrame.top = (int)(mFrame.top + mFrame.height() / 2 - spinnerHeight / 2);
        spinnerFrame.right = (int)(spinnerFrame.left + spinnerWidth);
        spinnerFrame.bottom = (int)(spinnerFrame.top + spinnerHeight);

        // Steps 1 through 16, then wraps back to 1.
        if (progress < 16)
        {
            progress += 1;
        }
        else
        {
            progress = 1;
        }

        canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), spinnerFrame, null);
    }

    public void DrawRecCircle(Canvas canvas)
    {
        int x = 0;
        int y = 0;

        Paint paint = new Paint();

        paint.setColor(Color.RED);
        paint.setStrokeWidth(mDp * 1);

        // Picks the top-left corner of the visible picture: on each axis the picture's edge if it
        // lies inside the cell, within one pixel, otherwise the cell's edge.
        if(mPictureFrame.left + 1 >= mFrame.left && mPictureFrame.top + 1 >= mFrame.top)
        {
            x = mPictureFrame.left;
            y = mPictureFrame.top;
        }
        else if(mPictureFrame.top + 1 < mFrame.top && mPictureFrame.left + 1 < mFrame.left)
        {
            x = mFrame.left;
            y = mFrame.top;
        }
        else if(mPictureFrame.top + 1 >= mFrame.top && mPictureFrame.left + 1 < mFrame.left)
        {
            x = mFrame.left;
            y = mPictureFrame.top;
        }
        else if(mPictureFrame.top + 1 < mFrame.top && mPictureFrame.left + 1 >= mFrame.left)
        {
            x = mPictureFrame.left;
            y = mFrame.top;
        }

        // A 4 dp circle centered 8 dp in from that corner, with an orange to red gradient from
        // center to rim.
        Shader shader = new RadialGradient(x + mDp * 8, y + mDp * 8, mDp * 4, Color.rgb(244, 125, 34), Color.rgb(226, 64, 61), Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        canvas.drawCircle(x + mDp * 8, y + mDp * 8, mDp * 4, paint);

        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
    }

    /**
     * One paint is shared by all label and border drawing; callers change color, style and text
     * size on it, so each sets what it needs before drawing.
     */
    public Paint GetStdPaint()
    {
        if (mStdPaint == null)
        {
            mStdPaint = new Paint();

            mStdPaint.setTextAlign(Paint.Align.CENTER);
            mStdPaint.setTextSize(AppDelegate.getAppContext().getResources().getDimensionPixelSize(R.dimen.text_paint_dimension));
            mStdPaint.setTypeface(Typeface.DEFAULT);
            mStdPaint.setStyle(Paint.Style.FILL);
            mStdPaint.setColor(Color.WHITE);

            mStdPaint.setStrokeWidth(2);
            return mStdPaint;
        }
        else
        {
            return mStdPaint;
        }
    }

    /**
     * isSelfDirty lets Draw repaint the border even when no camera is bound.
     */
    public void Select()
    {
        isSelect = true;
        isSelfDirty = true;
    }

    public void Deselect()
    {
        isSelect = false;
        isSelfDirty = true;
    }

    /**
     * Uses the camera's owning server, or looks one up by the stored camera ID. A missing server
     * counts as connected.
     */
    public void UpdateConnectionStatus()
    {
        EServer server = null;

        if(mCam.get() != null)
            server = mCam.get().getOwningServer();

        if(server == null)
            server = mContext.getmAppSettings().getmServers().GetServerForCamera(mViewItem.getmCameraItem().getmCameraRefID());

        boolean connectionLost = (server != null && !server.getIsServerConnect());

        // Only a change marks the cell dirty, so repeated calls with the same state do not force a
        // redraw.
        if(isConnectionLost != connectionLost)
        {
            isConnectionLost = connectionLost;
            isSelfDirty = true;
        }

    }

    public void CheckForRecFlag(boolean flag)
    {
        mRecFlag = flag;
    }

    /**
     * Registration and the name and FPS options are applied only when a camera is present;
     * otherwise the flags keep their old values.
     */
    public void RegisterThisItem()
    {
        if(GetCamera() != null)
        {
            GetCamera().RegisterViewCameraItem(this);
            mCamNameFrame = new Rect(0,0,0,0);
            isSelfDirty = true;
            isBackGroundCleanNeed = true;
            isRegistred = true;

            shouldShowCameraName = mContext.getmUserSettings().mShowCameraName();
            shouldShowFPS = mContext.getmUserSettings().mShowFPS();

        }
    }

    /**
     * Hides the name and FPS labels and queues a background clear for the next draw.
     */
    public void UnregisterThisItem()
    {
        if(GetCamera() != null)
        {
            GetCamera().DeleteViewCameraItem(this);
            mCamNameFrame = new Rect(0,0,0,0);
            isSelfDirty = true;
            isBackGroundCleanNeed = true;
            isRegistred = false;

            shouldShowCameraName = false;
            shouldShowFPS = false;
        }
    }

    /**
     * Unregisters from the old camera before switching, so the item is registered with at most the
     * new one. The stored ID follows: the new camera's local ID, or 0.
     */
    public void SetCameraObj(Camera aCam)
    {
        synchronized (_mutexObj)
        {
            UnregisterThisItem();
            SetCamera(aCam);

            if (GetCamera() != null)
            {
                RegisterThisItem();
                mViewItem.getmCameraItem().setmCameraRefID(aCam.getmLocalCameraID());
            }
            else
            {
                mViewItem.getmCameraItem().setmCameraRefID(0);
            }
        }
    }

    /**
     * Switches the camera without registering or unregistering. aCam must not be null, because its
     * local ID is read.
     */
    public void SimpleSetCameraObj(Camera aCam)
    {
        synchronized (_mutexObj)
        {
                SetCamera(aCam);
                mViewItem.getmCameraItem().setmCameraRefID(aCam.getmLocalCameraID());
        }
    }

    /**
     * Clears only the weak reference and the stored ID, leaving registration and label flags as
     * they are.
     */
    public void RemoveCameraObj()
    {
        synchronized (_mutexObj)
        {
            mCam.clear();
        }

        mViewItem.getmCameraItem().setmCameraRefID(0);
    }


    /**
     * Looks up the camera by ID and binds it without registration calls. It also resets the frame
     * counter and FPS baseline so the rate starts fresh for the new camera.
     */
    public void HotSwapCamObj(int aCamID)
    {
        synchronized (_mutexObj)
        {
            SetCamera(mContext.getmAppSettings().getmServers().GetCameraWithID(aCamID));
            mViewItem.getmCameraItem().setmCameraRefID(aCamID);

            mCamNameFrame = new Rect(0,0,0,0);
            isSelfDirty = true;
            isBackGroundCleanNeed = true;


            mFrameCounter = 0;
            mFramePerSecond = 0.0;
            shouldResetFrame = true;
        }

        mViewItem.getmCameraItem().setmCameraRefID(aCamID);

        // The label options are reloaded only when the lookup found a camera.
        if(GetCamera() != null)
        {
            shouldShowCameraName = mContext.getmUserSettings().mShowCameraName();
            shouldShowFPS = mContext.getmUserSettings().mShowFPS();
        }
    }
}
