/*
 * Static helpers for rectangle math on Android Rect, RectF and Point: half sizes, centers,
 * recentering, a vertical offset against a parent, and linear interpolation of a scale factor
 * along a reference range. Each method only reads its arguments and returns a new value.
 */
package com.talrevex.main.Utility;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public class EMGeometry {

    public static float RectGetRelativeMidX(Rect r)
    {
        // The integer division happens before the float conversion, so a width of 7 gives 3.0, not
        // 3.5.
        return (r.width() / 2);
    }

    public static float RectGetRelativeMidY(Rect r)
    {
        return (r.height() / 2);
    }

    public static float RectGetMaxRelativeOffSetX(Rect childRect, Rect parentRect)
    {
        // Child half-width minus parent half-width: a child 200 wide in a parent 100 wide gives
        // 100 - 50 = 50; the result is negative when the child is narrower.
        return RectGetRelativeMidX(childRect) - RectGetRelativeMidX(parentRect);
    }

    public static float RectGetMaxRelativeOffSetY(Rect childRect, Rect parentRect)
    {
        return RectGetRelativeMidY(childRect) - RectGetRelativeMidY(parentRect);
    }

    public static Point RectGetCenter(Rect rect){
    	return new Point(rect.centerX(), rect.centerY());
    }

    public static Point RectFGetCenter(RectF rect){
    	// The casts truncate toward zero, so a center at 10.7 becomes 10.
    	return new Point((int)rect.centerX(), (int)rect.centerY());
    }
    
    public static RectF RectMoveToCenter(RectF initialRect, Point targetCenter){
    	// Keeps the size and centers it on the point: a 40 by 20 rectangle moved to (100, 50)
    	// becomes (80, 40, 120, 60).
    	return new RectF(targetCenter.x - initialRect.width() / 2, targetCenter.y - initialRect.height() / 2, targetCenter.x + initialRect.width() / 2, targetCenter.y + initialRect.height() / 2);
    }
    
    public static float AdjustHeightAccordingToRef(Rect childRect, Rect parentRect)
    {
        // Parent top plus parent height minus the child's bottom edge: a parent at top 0 with
        // height 500 and a child at top 100 with height 50 give 350.
        return (parentRect.top + (parentRect.height() - (childRect.top + childRect.height())));
    }

    public static float AdjustScaleFactorToNewScale(float offset, float refMinPos, float refMaxPos, float oldScale, float newScale)
    {
        // All four branches reduce to oldScale + (offset - refMinPos) / (refMaxPos - refMinPos) *
        // (newScale - oldScale): offset 150 in the range 100 to 200, with old 1 and new 3, gives 1
        // + 0.5 * 2 = 2. The fraction is not clamped, so offsets outside the range extrapolate.
        float newOffset = 0;

        //zooming out
        if (oldScale < newScale)
        {
            // start to grow
            if (refMinPos < refMaxPos)
            {
                newOffset += ((offset - refMinPos) * (newScale - oldScale)) / (refMaxPos - refMinPos);
            }
            else if (refMinPos > refMaxPos)
            {
                    //start to diminush
                newOffset += ((refMinPos - offset) * (newScale - oldScale)) / (refMinPos - refMaxPos);
            }
            else
            {
                // An empty reference range would divide by zero, so the scale stays as it is.
                return oldScale;
            }

            return oldScale + newOffset;

        }
        else if (oldScale > newScale)
        {
            //start to diminush
            if (refMinPos < refMaxPos)
            {
                newOffset += ((offset - refMinPos) * (oldScale - newScale)) / (refMaxPos - refMinPos);
            }
            else if (refMinPos > refMaxPos)
            {
                    // start to grow
                newOffset += ((refMinPos - offset) * (oldScale - newScale)) / (refMinPos - refMaxPos);
            }
            else
            {
                return oldScale;
            }

            // The scale falls from oldScale toward newScale.
            return oldScale - newOffset;
        }

        // Equal scales need no adjustment.
        return oldScale;
    }

}
