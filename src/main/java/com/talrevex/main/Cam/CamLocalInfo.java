package com.talrevex.main.Cam;

//this class used for store local camera id and name from server
// and local camera list order id.
public class CamLocalInfo {
    public int mLocalID;
    /**
     * Zero-based position of this camera's element in the local list.
     */
    public int mOrderID;
    public String mLocalName;
}
