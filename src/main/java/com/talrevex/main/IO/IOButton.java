/*
 * Holds one button's settings read from a View XML element: its id, name, toggle flag, and the
 * server and variable it drives, taken from the first IO child. Buttons are ordered by mOrderID,
 * which the caller assigns after parsing rather than reading it from the XML.
 */
package com.talrevex.main.IO;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IOButton implements Comparable<IOButton>
{
	int mID;
	String mName;
    int mOrderID;
	boolean mIsToggle;
	/**
	 * Stays 0 when the element has no IO child.
	 */
	int mServerRefID; //points to the server that holds the GPIO
	int mVarID; //points to the GPIO variable
	
	public IOButton()
	{

	}
	
	public int getmID()
	{
		return mID;
	}
	public int getmVarID()
	{
		return mVarID;
	}

	public int getmServerRefID()
	{
		return mServerRefID;
	}

	public String getmName()
	{
		return mName;
	}
	
	public boolean IsToggle()
	{
		return mIsToggle;
	}

    /*
    <View Type="IOButton" ID="1" Name="Button 1" Toggle="false">
      <IO ServerRefID="123" VariableID="24"/>
    </View>
    */

	public void InitializeWithXml(org.w3c.dom.Element element)
	{
		// A missing or non-numeric ID throws NumberFormatException, whereas Toggle becomes false
		// for any value other than "true" in any letter case.
		mID = Integer.valueOf(element.getAttribute("ID"));
		mName = element.getAttribute("Name");
		mIsToggle = Boolean.valueOf(element.getAttribute("Toggle"));
		// -1 marks a button with no IO child.
		mVarID = -1;

		// getElementsByTagName searches all descendants, and only the first match is read.
		NodeList iosList = element.getElementsByTagName("IO");
        if (iosList.getLength() > 0) {
            Element ioNode = (Element) iosList.item(0);

            mServerRefID = Integer.valueOf(ioNode.getAttribute("ServerRefID"));
            mVarID = Integer.valueOf(ioNode.getAttribute("VariableID"));
        }
	}

    @Override
    public int compareTo(IOButton other) {
        int compResult = 0;
        // A null argument compares as equal.
        if(other == null)
        {
            return compResult;
        }
        // Only the order id is compared, so two buttons with the same order id count as equal.
        if(mOrderID < other.mOrderID)
        {
            compResult = -1;
        }
        else if(mOrderID > other.mOrderID)
        {
            compResult = 1;
        }
        return compResult;
    }
}
