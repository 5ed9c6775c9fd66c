/*
 * One cell of a view grid: its row and column position, its height and width span, and the camera
 * node shown in it. Cells are filled from a ViewItem XML element or from defaults, and compareTo
 * orders them row by row, then by column.
 */
package com.talrevex.main.RootViews;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewItem implements Comparable<ViewItem> {
    int mID;
    int mRow;
    int mCol;
    int mHeight;
    int mWidth;
    /**
     * Null on a freshly constructed item until InitializeWithXml, InitializeSimple or the setter
     * assigns it; isCameraDefined and InitializeDefault need it set.
     */
    CameraNode mCameraItem;

    public int getmID() {
        return mID;
    }

    public void setmID(int mID) {
        this.mID = mID;
    }

    public int getmRow() {
        return mRow;
    }

    public void setmRow(int mRow) {
        this.mRow = mRow;
    }

    public int getmCol() {
        return mCol;
    }

    public void setmCol(int mCol) {
        this.mCol = mCol;
    }

    public int getmHeight() {
        return mHeight;
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getmWidth() {
        return mWidth;
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public CameraNode getmCameraItem() {
        return mCameraItem;
    }

    public void setmCameraItem(CameraNode mCameraItem) {
        this.mCameraItem = mCameraItem;
    }

    /**
     * A camera reference of 0 marks an empty cell.
     */
    public boolean isCameraDefined() {
        return mCameraItem.getmCameraRefID() != 0;
    }

    /**
     * A camera node is created in every case, so without a Camera child the cell is empty with
     * both flags false; integer attributes that don't parse throw NumberFormatException.
     */
    public void InitializeWithXml(Element node) {
        mID = Integer.parseInt(node.getAttribute("ID"));
        mRow = Integer.parseInt(node.getAttribute("Row"));
        mCol = Integer.parseInt(node.getAttribute("Col"));
        mHeight = Integer.parseInt(node.getAttribute("Height"));
        mWidth = Integer.parseInt(node.getAttribute("Width"));
        mCameraItem = new CameraNode();
        NodeList childNodes = node.getElementsByTagName("Camera");
        if(childNodes.getLength() > 0) {
            Element dataElement = (Element)childNodes.item(0);
            mCameraItem.InitializeWithXml(dataElement);
        }

    }

    public void InitializeSimple() {
        mID = 0;
        mRow = 1;
        mCol = 1;
        mHeight = 1;
        mWidth = 1;
        mCameraItem = new CameraNode();
        mCameraItem.InitializeSimple();
    }

    /**
     * Overwrites only the camera reference; position, size and flags stay as they are.
     */
    public void InitializeDefault(int cameraGroupID) {
        mCameraItem.setmCameraRefID(cameraGroupID);
    }

    /**
     * Example: a cell at row 1, column 3 sorts before one at row 2, column 1. The same row and
     * column, or a null argument, give 0.
     */
    @Override
    public int compareTo(ViewItem item) {
        if(item != null) {
            if (this.getmRow() < item.getmRow())
                return -1;
            else if (this.getmRow() > item.getmRow())
                return 1;
            else {
                if (this.getmRow() == item.getmRow()) {
                    if (this.getmCol() < item.getmCol())
                        return -1;
                    else if (this.getmCol() > item.getmCol())
                        return 1;
                    else if (this.getmCol() == item.getmCol())
                        return 0;
                }
            }
        }
        return 0;
    }
}
