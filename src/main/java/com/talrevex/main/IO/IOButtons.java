/*
 * Keeps IOButton objects keyed by button id, built from the View elements of type IOButton inside
 * an XML element. Each parsed button gets an order id that follows document order.
 * getmButtonCollection returns the buttons sorted by that order, and GetButtonsForServer filters a
 * copy of the map by server reference.
 */
package com.talrevex.main.IO;

import com.talrevex.main.TalrevexServer.EServer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IOButtons
{
	WeakReference<EServer> mParent;
	HashMap<Integer, IOButton> mButtons = new HashMap<Integer, IOButton>();

	public IOButtons()
	{
	}

    /**
     * Builds a new map on each call, iterating in ascending mOrderID.
     */
    public HashMap<Integer, IOButton> getmButtonCollection() {
        return sortByValueAscending(mButtons);
    }

	public void InitializeWithXml(org.w3c.dom.Element element)
	{
		// Clearing first means a reload keeps no buttons from the previous XML.
		mButtons.clear();
        NodeList viewNodes = element.getElementsByTagName("View");
        // Counts only IOButton views, so Views typed IOButton, Other and IOButton get order ids 0
        // and 1.
        int orderID = 0;
        for (int i = 0; i < viewNodes.getLength(); i++) {
            Element nxtNode = (Element) viewNodes.item(i);
            String nxtStrType = nxtNode.getAttribute("Type");
            if (nxtStrType.equals("IOButton")) {
                IOButton newButton = new IOButton();
                newButton.InitializeWithXml(nxtNode);
                newButton.mOrderID = orderID;
                AddButton(newButton);
                orderID++;
            }
        }
	}

	public void AddButton(IOButton newButton)
	{
		// A button with an id already present replaces the earlier one.
		mButtons.put(newButton.getmID(), newButton);
	}

	public IOButton GetButtonWithID(int ioButtonID)
	{	
		// Returns null when no button has that id.
		return mButtons.get(ioButtonID);
	}

    public HashMap<Integer, IOButton> GetButtonsForServer(int serverRefID) {
        // Filters a copy so mButtons is untouched, removing through the iterator to avoid
        // ConcurrentModificationException.
        HashMap<Integer, IOButton> toReturn = new HashMap<Integer, IOButton>(mButtons);
        Iterator<Map.Entry<Integer, IOButton>> it = toReturn.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, IOButton> entry = it.next();
            IOButton aButton = entry.getValue();
            if(aButton.getmServerRefID() != serverRefID)
            {
                it.remove();
            }
        }
        return toReturn;
    }

    public static <K,V extends Comparable<? super V>>
    HashMap<K,V> sortByValueAscending(HashMap<K, V> map)
    {
        List<Map.Entry<K,V>> list =
                new LinkedList<Map.Entry<K,V>>( map.entrySet() );
        // Collections.sort is stable, so entries that compare equal keep their map iteration
        // order.
        Collections.sort( list, new Comparator<Map.Entry<K,V>>()
        {
            @Override
            public int compare( Map.Entry<K,V> o1, Map.Entry<K,V> o2 )
            {
                return o1.getValue().compareTo( o2.getValue() );
            }
        } );

        // A LinkedHashMap keeps the sorted insertion order even though the declared type is
        // HashMap.
        HashMap<K,V> result = new LinkedHashMap<K,V>();
        for (Map.Entry<K,V> entry : list)
        {
            result.put( entry.getKey(), entry.getValue() );
        }
        return result;
    }
}
