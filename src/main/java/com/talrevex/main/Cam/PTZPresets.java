/*
 * Collects a camera's PTZ presets in a map keyed by preset ID, filled either from the child
 * elements of an XML element or added one at a time.
 */
package com.talrevex.main.Cam;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//摄像头所有的预设点管理对象
public class PTZPresets {
    HashMap<Integer, PTZPreset> mPresets = new HashMap(); //存放所有预设点
    public HashMap<Integer, PTZPreset> GetPresets() {
        return mPresets;
    }

    public void InitializeWithXml(Element e) {
        // Existing presets are not cleared, so repeated loads merge, and a preset whose ID is
        // already present replaces the old one.
        if (!e.hasChildNodes())
            return;
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text between the preset elements (line breaks, indentation) is passed over.
            if (!(children.item(i) instanceof Element))
                continue;
            Element presetElement = (Element) children.item(i);
            PTZPreset preset = new PTZPreset();
            preset.InitializeWithXml(presetElement);
            AddPresetWithID(preset);
        }
    }

    public void AddPresetWithID(PTZPreset p) {
        mPresets.put(p.mPresetID, p);
    }

    public void AddPresetWithNameAndID(String pName, int pID) {
        PTZPreset p = new PTZPreset();
        p.mPresetName = pName;
        // Fields are set directly because PTZPreset's setters are private.
        p.mPresetID = pID;
        mPresets.put(p.mPresetID, p);
    }

    public PTZPreset GetPresetWithID(int iID) {
        return mPresets.get(iID);
    }
}
