/*
 * Holds the display settings for one grid cell's camera: whether its name and a cross are shown,
 * and the referenced camera ID, where 0 means no camera.
 */
package com.talrevex.main.RootViews;

import org.w3c.dom.Element;

public class CameraNode {
    boolean mShowCameraName;
    boolean mShowCross;
    int mCameraRefID = 0;

    public boolean isShowCameraName() {
        return mShowCameraName;
    }

    public void setShowCameraName(boolean mShowCameraName) {
        this.mShowCameraName = mShowCameraName;
    }
    public boolean isShowCross() {
        return mShowCross;
    }

    public void setShowCross(boolean mShowCross) {
        this.mShowCross = mShowCross;
    }

    public int getmCameraRefID() {
        return mCameraRefID;
    }

    public void setmCameraRefID(int mCameraRefID) {
        this.mCameraRefID = mCameraRefID;
    }

    /**
     * parseBoolean yields true only for the text "true" in any letter case, so any other value
     * reads as false; a CameraRefID that is not an integer throws NumberFormatException.
     */
    public void InitializeWithXml(Element element) {
        mShowCameraName = Boolean.parseBoolean(element.getAttribute("ShowCameraName"));
        mShowCross = Boolean.parseBoolean(element.getAttribute("ShowCross"));
        mCameraRefID = Integer.parseInt(element.getAttribute("CameraRefID"));
    }

    public void InitializeSimple() {
        mShowCameraName = false;
        mShowCross = false;
        mCameraRefID = 0;
    }
}
