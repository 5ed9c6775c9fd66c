/*
 * Holds the server's cameras in a map keyed by local camera ID, plus a second map of local names
 * and list positions keyed by server camera ID. InitializeCamInfosWithXml has to run before
 * InitializeWithXml for cameras to get their local info, because each camera built from XML looks
 * it up by server ID at that moment and gets null otherwise. Privilege updates and lookups go
 * through the camera map. GetAllKeys gives the keys in display order, and
 * RemoveItemsFromCollection stops streaming and empties the map.
 */
package com.talrevex.main.Cam;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.Utility.ObservationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Cameras {
    WeakReference<EServer> mParent;//weak reference to eserver
    HashMap<Integer, Camera> mCameras = new HashMap(); //store all cameras
    /**
     * Keyed by server camera ID, unlike mCameras, which uses local IDs.
     */
    public HashMap<Integer, CamLocalInfo> mCamInfos = new HashMap();

    public EServer Parent() {
        // Returns null once the server has been collected, since only a weak reference is held.
        return mParent.get();
    }

    public void SetParent(EServer server) {
        mParent = new WeakReference(server);
    }

    public HashMap<Integer, Camera> GetCameras() {
        return mCameras;
    }

    public void SetCameras(HashMap<Integer, Camera> cameras) {
        mCameras = cameras;
    }

    public void InitializeCamInfosWithXml(Element e) {
        mCamInfos.clear();
        if (e == null)
            return;
        NodeList childList = e.getElementsByTagName("Camera");
        // Order IDs count Camera elements in document order, so three cameras get 0, 1 and 2;
        // getElementsByTagName also finds Camera elements nested deeper than direct children.
        int index = 0;
        for (int i = 0; i < childList.getLength(); i++) {
            Element ce = (Element) childList.item(i);
            CamLocalInfo ci = new CamLocalInfo();
            int serverID = Integer.parseInt(ce.getAttribute("TalrevexCameraID"));
            ci.mOrderID = index;
            index++;
            ci.mLocalID = Integer.parseInt(ce.getAttribute("ID"));
            ci.mLocalName = ce.getAttribute("Name");
            // A repeated server ID overwrites the earlier entry, yet the order index has still
            // advanced for it.
            mCamInfos.put(serverID, ci);
        }
    }

    public void InitializeWithXml(Element e) {
        synchronized (mCameras) {
            mCameras.clear();
            // Returning here inside the synchronized block still releases the lock, leaving an
            // empty map.
            if (!e.hasChildNodes())
                return;

            NodeList childList = e.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++) {
                // Text between the Camera elements (line breaks, indentation) is passed over.
                if (!(childList.item(i) instanceof Element))
                    continue;
                Element cameraElement = (Element) childList.item(i);
                Camera camera = new Camera(this);
                camera.InitializeWithXML(cameraElement);
                // Null when no info was loaded for this server ID.
                camera.mLocalInfo = mCamInfos.get(camera.mServerCameraID);
                AddCamera(camera);
            }
        }
    }

    public void UpdatePrivilegesForCollection(NodeList privilegeNodes) {
        for (int i = 0; i < privilegeNodes.getLength(); i++) {
            if (!(privilegeNodes.item(i) instanceof Element))
                continue;
            Element privilege = (Element) privilegeNodes.item(i);
            // Entries for cameras not in the map are skipped.
            Camera camera = GetCameraWithID(Integer.valueOf(privilege.getAttribute("CameraID")));
            if (camera != null)
                camera.UpdateCameraPrivilege(privilege);
        }
    }

    public void AddCamera(Camera camera) {
        mCameras.put(camera.getmLocalCameraID(), camera);
    }

    public Camera GetCameraWithID(int iID) {
        return mCameras.get(iID);
    }

    public CamLocalInfo GetCameraInfoWithID(int id) {
        // Linear scan by local ID, since this map is keyed by server ID; null if none matches.
        for (CamLocalInfo value : mCamInfos.values()) {
            if (value.mLocalID == id)
                return value;
        }
        return null;
    }

    public Camera GetCameraWithServerID(int iID) {
        synchronized (mCameras) {
            for (Camera camera : mCameras.values()) {
                if (camera.getmServerCameraID() == iID)
                    return camera;
            }
        }
        return null;
    }

    public void DeleteCameraWithID(int iID) {
        mCameras.remove(iID);
    }

    public int GetCameraCount() {
        return mCameras.size();
    }

    public ArrayList<Integer> GetAllKeys() {
        ArrayList<Integer> allKeys = new ArrayList<Integer>(mCameras.keySet());
        // Sorting by each camera's order ID gives the display order; Collections.sort is stable,
        // so equal order IDs keep the map's own key order.
        Collections.sort(allKeys, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                if (mCameras.get(o1).getmOrderID() > mCameras.get(o2).getmOrderID()) {
                    return 1;
                } else if (mCameras.get(o1).getmOrderID() < mCameras.get(o2).getmOrderID()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return allKeys;
    }

    public void RemoveItemsFromCollection() {
        ObservationManager observationManager = ObservationManager.getInstance();
        // Streams are stopped while the cameras are still reachable through the map, before
        // clearing drops them.
        DisconnectCameras();
        mCameras.clear();
        observationManager.NotifyObserver("CamerasCollectionUpdate", null);
    }

    private void DisconnectCameras() {
        for (Integer k : mCameras.keySet()) {
            mCameras.get(k).StopLiveStreaming();
        }
    }
}
