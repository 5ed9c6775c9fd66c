/*
 * Pairs a SoftMemoryBitmap with the timestamp it belongs to and passes bitmap and size queries
 * through to it. Dispose drops both references, and the pass-through getters cannot be used after
 * that.
 */
package com.talrevex.main.Utility;

import android.graphics.Bitmap;

import java.util.Date;

public class TalrevexBitmap
{
	private SoftMemoryBitmap mSoftBitmap;
    private Date mTimestamp;

    /****************************
     * Getters
     ****************************/

    public Bitmap GetBitmap() { return mSoftBitmap.GetBitmap();}
    public SoftMemoryBitmap GetSoftBitmap(){return mSoftBitmap;}
    public Date GetTimeStamp() {return mTimestamp;}
    public long GetDataSourceSize(){return mSoftBitmap.GetDataSourceSize();}


	public TalrevexBitmap(SoftMemoryBitmap mSoftBitmap, Date timeStamp) {
		super();
		this.mSoftBitmap = mSoftBitmap;
		mTimestamp = timeStamp;
	}

	public void Dispose()
	{
		mTimestamp = null;
		if (mSoftBitmap != null)
        {
	        mSoftBitmap = null;
        }
	}
}
