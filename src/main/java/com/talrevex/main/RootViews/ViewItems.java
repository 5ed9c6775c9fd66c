/*
 * Keeps one view's cells in insertion order. The list can be filled from XML, seeded with one
 * default cell, or given camera references in order while no cell has a camera yet.
 */
package com.talrevex.main.RootViews;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewItems {
    Vector<ViewItem>mViewItemCollection = new Vector<ViewItem>();

    public Vector<ViewItem> getmViewItemCollection() {
        return mViewItemCollection;
    }

    public void setmViewItemCollection(Vector<ViewItem> mViewItemCollection) {
        this.mViewItemCollection = mViewItemCollection;
    }

    public boolean isViewPopulated() {
        for(ViewItem viewItem : mViewItemCollection) {
            if(viewItem.isCameraDefined()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Runs only when every cell is empty, and it stops at whichever list ends first. Example: four
     * cells and two groups give cells one and two those groups, and cells three and four stay at
     * 0. An empty list changes nothing, but a null list throws.
     */
    public void InitializeDefault(ArrayList<Integer> cameraGroups) {
        if( !isViewPopulated()) {
            int iCount = 0;
            if(cameraGroups.size() > 0) {
                for (ViewItem viewItem : mViewItemCollection) {
                    viewItem.InitializeDefault(cameraGroups.get(iCount));
                    iCount++;
                    if(iCount >= cameraGroups.size()) {
                        break;
                    }
                }
            }
        }
    }
    /**
     * Appends to the current list, so a reload must start from a new collection;
     * getElementsByTagName also matches nested ViewItem elements.
     */
    public void InitializeWithXml(Element node) {
        if(node.hasChildNodes()) {
            NodeList childNodes = node.getElementsByTagName("ViewItem");
            for (int cnt = 0; cnt < childNodes.getLength(); cnt++) {
                ViewItem viewItem = new ViewItem();
                viewItem.InitializeWithXml((Element)childNodes.item(cnt));
                AddViewItem(viewItem);
            }
        }
    }

    public void InitializeSimple(){
        ViewItem viewItem = new ViewItem();
        viewItem.InitializeSimple();
        AddViewItem(viewItem);
    }

    public void AddViewItem(ViewItem viewItem) {
        mViewItemCollection.add(viewItem);
    }

    public void CleanViewCollection() {
        mViewItemCollection.clear();
    }
}
