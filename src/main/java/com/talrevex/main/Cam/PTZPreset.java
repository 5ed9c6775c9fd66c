/*
 * Holds one camera preset's name and numeric ID, read from an element's Name and ID attributes.
 */
package com.talrevex.main.Cam;

import org.w3c.dom.Element;

public class PTZPreset {
    String mPresetName;

    public String GetPresetName() {
        return mPresetName;
    }

    private void SetPresetName(String sName) {
        mPresetName = sName;
    }

    public int getmPresetID() {
        return mPresetID;
    }

    private void SetPresetID(int iID) {
        mPresetID = iID;
    }

    int mPresetID;

    public void InitializeWithXml(Element pe) {
        SetPresetName(pe.getAttribute("Name"));
        // A non-numeric ID throws after the name is already set.
        SetPresetID(Integer.valueOf(pe.getAttribute("ID")));
    }
}
