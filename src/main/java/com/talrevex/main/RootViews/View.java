/*
 * Describes one layout: its ID, name, row and column counts, order position and cells. It is
 * filled from a View XML element or from simple defaults, and compareTo sorts views first by order
 * position and then by cell count.
 */
package com.talrevex.main.RootViews;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class View implements Comparable<View> {
    int mID;
    String mName;
    int mRows;
    int mCols;
    /**
     * Views sets this while loading, to the view's position among the loaded views; it is not read
     * from the XML.
     */
    int mOrderID;
    ViewItems mViewItems = new ViewItems();

    public int getmID() {
        return mID;
    }

    public void setmID(int mID) {
        this.mID = mID;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public int getmRows() {
        return mRows;
    }

    public void setmRows(int mRows) {
        this.mRows = mRows;
    }

    public int getmCols() {
        return mCols;
    }

    public void setmCols(int mCols) {
        this.mCols = mCols;
    }

    public int getOrderID() {
        return mOrderID;
    }

    public void setOrderID(int mOrderID) {
        this.mOrderID = mOrderID;
    }

    public ViewItems getmViewItems() {
        return mViewItems;
    }

    public void setmViewItems(ViewItems mViewItems) {
        this.mViewItems = mViewItems;
    }
    /**
     * Only the first ViewItems descendant is read, and the cell list is replaced first so loading
     * twice doesn't duplicate cells.
     */
    public void InitializeWithXml(Element node) {
        mID = Integer.valueOf(node.getAttribute("ID"));
        mName = node.getAttribute("Name");
        mRows = Integer.valueOf(node.getAttribute("Rows"));
        mCols = Integer.valueOf(node.getAttribute("Cols"));
        mViewItems = new ViewItems();
        NodeList childNodes = node.getElementsByTagName("ViewItems");
        if(childNodes.getLength() > 0) {
            mViewItems.InitializeWithXml((Element)childNodes.item(0));
        }

    }

    /**
     * Gives a single 1x1 view with ID 1 and one default cell.
     */
    public void InitializeSimple() {
        mID = 1;
        mName = "View";
        mRows = 1;
        mCols = 1;
        mViewItems = new ViewItems();
        mViewItems.InitializeSimple();
    }
    public void InitializeDefault(ArrayList<Integer> cameraGroups) {
        mViewItems.InitializeDefault(cameraGroups);
    }

    public boolean isVewPopulated() {

        return mViewItems.isViewPopulated();
    }
    /**
     * Equal order IDs fall back to cell count. With both at 0, a view of 4 cells sorts before one
     * of 9, and a null argument compares as equal.
     */
    @Override
    public int compareTo(View item) {
        if (item != null) {
            if(this.mOrderID < item.mOrderID)
                return -1;
            else if(this.mOrderID > item.mOrderID)
                return 1;
            else {
                int itemCount = this.getmViewItems().getmViewItemCollection().size();
                int otherItemCount = item.getmViewItems().getmViewItemCollection().size();
                if(itemCount < otherItemCount)
                    return -1;
                else if(itemCount > otherItemCount)
                    return 1;
                else
                    return 0;
            }
        }
        return 0;
    }
}
