/*
 * Builds View objects: fixed grids of empty cells, one-cell dynamic views, and deep copies of
 * existing views. Grid views draw fresh IDs from the shared MaxID counter in the server settings,
 * incrementing it once for the view and once per cell. Dynamic views get ID -1, and their cell
 * takes the current MaxID without incrementing it. CopyView also stores its copy as the current
 * dynamic view and writes the settings.
 */
package com.talrevex.main.RootViews;

import com.talrevex.main.AppContext;
import com.talrevex.main.Cam.Camera;

public class RootViewsFactory {

    /**
     * Created by GetInstance on its first call and shared after that.
     */
    private static RootViewsFactory instance = null;
    private AppContext mContext = null;
    /**
     * Caches the application context so every factory method reads the same server settings.
     */
    protected RootViewsFactory() {
        mContext = AppContext.getInstance();
    }
    public static RootViewsFactory GetInstance()
    {
        if(instance == null) {
            instance = new RootViewsFactory();
        }
        return instance;
    }

    /**
     * Cells are added row by row, left to right, with 1-based positions. Each starts with camera
     * reference 0, the name shown and no cross. Example: with MaxID at 10, CreateStandardView(2,3)
     * names the view "2x3", gives it ID 11 and six cells with IDs 12 to 17, leaving MaxID at 17.
     */
    View CreateStandardView(int iColumns, int iRows) {
        View view = new View();

        // The counter is incremented before it is read, so the view never gets an ID already
        // handed out from this counter.
        mContext.getmAppSettings().getmServers().MaxID++;

        view.mID = mContext.getmAppSettings().getmServers().MaxID;
        view.mName = iColumns + "x" + iRows;

        view.mRows = iRows;
        view.mCols = iColumns;

        for(int rCount = 1; rCount <= view.mRows; rCount++) {
            for(int cCount = 1; cCount <= view.mCols; cCount++){
                CameraNode cameraNode = new CameraNode();
                cameraNode.mCameraRefID = 0;
                cameraNode.mShowCameraName = true;
                cameraNode.mShowCross = false;
                ViewItem viewItem = new ViewItem();
                viewItem.mCameraItem = cameraNode;
                viewItem.mCol = cCount;
                viewItem.mRow = rCount;
                viewItem.mHeight = 1;
                viewItem.mWidth = 1;

                mContext.getmAppSettings().getmServers().MaxID++;
                viewItem.mID = mContext.getmAppSettings().getmServers().MaxID;

                view.mViewItems.AddViewItem(viewItem);
            }
        }
        return view;
    }

    /**
     * Produces a 1x1 view whose single empty cell takes the current MaxID as its ID; the counter
     * is left unchanged.
     */
    public View CreateDynamicView() {
        View view = new View();

        view.mID = -1;
        view.mName = "Dynamic";

        view.mRows = 1;
        view.mCols = 1;

        CameraNode cameraNode = new CameraNode();
        cameraNode.mCameraRefID = 0;
        cameraNode.mShowCameraName = true;
        cameraNode.mShowCross = false;
        ViewItem viewItem = new ViewItem();
        viewItem.mCameraItem = cameraNode;
        viewItem.mCol = 1;
        viewItem.mRow = 1;
        viewItem.mHeight = 1;
        viewItem.mWidth = 1;

        viewItem.mID = mContext.getmAppSettings().getmServers().MaxID;

        view.mViewItems.AddViewItem(viewItem);

        return view;
    }
    /**
     * Reuses the given view rather than creating one: its ID, name and size are overwritten, and a
     * new empty cell is appended after any cells it already has.
     */
    public View CreateDynamicViewWithCollection(View view) {
        view.mID = -1;
        view.mName = "Dynamic";

        view.mRows = 1;
        view.mCols = 1;

        CameraNode cameraNode = new CameraNode();
        cameraNode.mCameraRefID = 0;
        cameraNode.mShowCameraName = true;
        cameraNode.mShowCross = false;
        ViewItem viewItem = new ViewItem();
        viewItem.mCameraItem = cameraNode;
        viewItem.mCol = 1;
        viewItem.mRow = 1;
        viewItem.mHeight = 1;
        viewItem.mWidth = 1;

        viewItem.mID = mContext.getmAppSettings().getmServers().MaxID;

        view.mViewItems.AddViewItem(viewItem);

        return view;
    }

    public View CreateDynamicViewWithCollection(Camera cameraGroup) {
        View view = new View();

        view.mID = -1;
        view.mName = "Dynamic";

        view.mRows = 1;
        view.mCols = 1;

        CameraNode cameraRefItem = new CameraNode();
        cameraRefItem.mCameraRefID = 0;
        cameraRefItem.mShowCameraName = true;
        cameraRefItem.mShowCross = false;
        ViewItem viewItem = new ViewItem();
        viewItem.mCameraItem = cameraRefItem;
        viewItem.mCol = 1;
        viewItem.mRow = 1;
        viewItem.mHeight = 1;
        viewItem.mWidth = 1;

        CameraNode cameraNode = new CameraNode();
        // When cameraGroup is null the cell's camera reference stays 0, leaving the cell empty;
        // otherwise it points at the camera's local ID.
        if(cameraGroup != null){
            cameraNode.mCameraRefID = cameraGroup.getmLocalCameraID();
        }else {
            cameraNode.mCameraRefID = 0;
        }
        cameraNode.mShowCameraName = true;
        cameraNode.mShowCross = false;
        viewItem.setmCameraItem(cameraNode);

        viewItem.mID = mContext.getmAppSettings().getmServers().MaxID;

        view.mViewItems.AddViewItem(viewItem);

        return view;
    }

    /**
     * Each cell and its camera node are copied into new objects that keep their IDs, so edits to
     * the copy don't reach the source; each source cell must have a camera node.
     */
    public View CopyView(View sourceView){
        View newView = new View();
        newView.mID= sourceView.mID;
        newView.mName = sourceView.mName;
        newView.mRows = sourceView.mRows;
        newView.mCols = sourceView.mCols;
        for(ViewItem viewItem : sourceView.getmViewItems().getmViewItemCollection()){
            ViewItem newViewItem = new ViewItem();
            newViewItem.mID = viewItem.mID;
            newViewItem.mRow = viewItem.mRow;
            newViewItem.mCol = viewItem.mCol;
            newViewItem.mHeight = viewItem.mHeight;
            newViewItem.mWidth = viewItem.mWidth;
            newViewItem.mCameraItem = new CameraNode();
            newViewItem.mCameraItem.mShowCameraName = viewItem.mCameraItem.mShowCameraName;
            newViewItem.mCameraItem.mShowCross = viewItem.mCameraItem.mShowCross;
            newViewItem.mCameraItem.mCameraRefID = viewItem.mCameraItem.mCameraRefID;
            newView.mViewItems.AddViewItem(newViewItem);
        }

        // Store the copy as the current dynamic view and persist the settings
        AppContext.getInstance().getmAppSettings().getmServers().getmConfigurationServer().SetCurrentDynamicView(newView);
        AppContext.getInstance().getmAppSettings().WriteSettings();
        return newView;
    }
}
