/*
 * Holds the layouts keyed by view ID, so adding a view whose ID is already present replaces the
 * earlier one. Views are loaded from XML with a single default view as fallback, or a fixed set of
 * standard grids is added through RootViewsFactory where missing. getmViewCollection hands out a
 * copy sorted by the views' own ordering.
 */
package com.talrevex.main.RootViews;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Views {
    HashMap<Integer,View> mViewCollection = new HashMap<Integer, View>();

    /**
     * Each call builds a new map in sorted order; adding or removing entries in it leaves this
     * collection unchanged, though the View objects are shared.
     */
    public HashMap<Integer, View> getmViewCollection() {
        return sortByValueAscending(mViewCollection);
    }

    public void setmViewCollection(HashMap<Integer, View> mViewCollection) {
        this.mViewCollection = mViewCollection;
    }

    public void InitializeWithXml(Element node) {
        mViewCollection.clear();
        // getElementsByTagName matches nested View elements too, so the Type check keeps only
        // those marked "View". Order IDs count only the kept elements, giving 0, 1, 2 in document
        // order.
        NodeList childNodes = node.getElementsByTagName("View");
        int iOrderID = 0;
        for(int iCount = 0; iCount < childNodes.getLength(); iCount++) {
            Element viewElement = (Element) childNodes.item(iCount);
            if(viewElement.getAttribute("Type").equals("View")){
                View view = new View();
                view.InitializeWithXml(viewElement);
                view.setOrderID(iOrderID);
                AddView(view);
                iOrderID++;
            }
        }

        // Falling back here means the collection is never empty after loading.
        if (mViewCollection.isEmpty()) {
            InitializeSimple();
        }
    }

    public void InitializeSimple() {
        mViewCollection.clear();
        View newView = new View();
        newView.InitializeSimple();
        AddView(newView);
    }

    /**
     * Each grid is checked by its "cols x rows" name before it is created, so calling this again
     * adds only the missing ones. New grids take IDs from the shared MaxID counter.
     */
    public void InitializeLegacy() {
        RootViewsFactory rootViewsFactory = RootViewsFactory.GetInstance();

        if(!ViewExist(1,1)) {
            AddView(rootViewsFactory.CreateStandardView(1,1));
        }
        if(!ViewExist(1,2)) {
            AddView(rootViewsFactory.CreateStandardView(1,2));
        }
        if(!ViewExist(1,3)) {
            AddView(rootViewsFactory.CreateStandardView(1,3));
        }
        if(!ViewExist(2,2)) {
            AddView(rootViewsFactory.CreateStandardView(2,2));
        }
        if(!ViewExist(2,3)) {
            AddView(rootViewsFactory.CreateStandardView(2,3));
        }
        if(!ViewExist(2,4)) {
            AddView(rootViewsFactory.CreateStandardView(2,4));
        }
        if(!ViewExist(2,5)) {
            AddView(rootViewsFactory.CreateStandardView(2,5));
        }
        if(!ViewExist(3,3)) {
            AddView(rootViewsFactory.CreateStandardView(3,3));
        }
        if(!ViewExist(3,4)) {
            AddView(rootViewsFactory.CreateStandardView(3,4));
        }
        if(!ViewExist(3,5)) {
            AddView(rootViewsFactory.CreateStandardView(3,5));
        }
        if(!ViewExist(3,6)) {
            AddView(rootViewsFactory.CreateStandardView(3,6));
        }

    }
    /**
     * Matches by name, ignoring case, so a view named "2X3" also counts as the 2x3 grid.
     */
    public boolean ViewExist(int iColumns,int iRows) {
        String strName = iColumns +"x" + iRows;
        for (View view : mViewCollection.values()) {
            if (strName.equalsIgnoreCase(view.getmName())) {
                return true;
            }
        }
        return false;
    }
    public void AddView(View view) {
        mViewCollection.put(view.getmID(),view);
    }

    public View GetViewWithID(int iID){
        return mViewCollection.get(iID);
    }

    public void CleanCollection(){
        mViewCollection.clear();
    }
    /**
     * Sorts the entries by value using the value's compareTo, then copies them into a
     * LinkedHashMap. Its iteration order keeps the sorted order even though the declared type is
     * HashMap.
     */
    public static <K, V extends Comparable<? super V>> HashMap<K, V> sortByValueAscending(HashMap<K, V> map)
    {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>()
        {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo( o2.getValue() );
            }
        });

        HashMap<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list)
        {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }
}
