package com.talrevex.main.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Keeps the compressed image bytes and decodes them into a Bitmap only on request; the options
 * object is reused for every bounds probe and decode.
 */
public class SoftMemoryBitmap {

    byte[] mDataSource;
    BitmapFactory.Options mPicOptions;
    Bitmap mRenderedPic;
    CGSize mFrameSize;


    public Bitmap GetRenderdBitmap()
    {
        return mRenderedPic;
    }

    public Bitmap GetBitmap()
    {
        // Decodes again on every call while the bytes are kept, replacing any earlier rendered
        // bitmap; once a downsampled decode has dropped them, the rendered bitmap is returned.
        if (mDataSource != null)
            DecodeToBitmap(mFrameSize);

        return mRenderedPic;
    }

    public void SetFrameSize(CGSize FrameSize)
    {
        mFrameSize = FrameSize;
    }

    public int GetWidth()
    {
        if (mDataSource != null)
        {
            // Bounds-only decode fills outWidth and outHeight without allocating pixels; once the
            // bytes are released this returns 0.
            mPicOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mDataSource, 0, mDataSource.length,mPicOptions);
            return mPicOptions.outWidth;
        }
        else
            return 0;
    }

    public int GetHeight()
    {
        if (mDataSource != null)
        {
            mPicOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mDataSource, 0, mDataSource.length,mPicOptions);
            return mPicOptions.outHeight;
        }
        else
            return 0;
    }

    public long GetDataSourceSize()
    {
        return mDataSource.length;
    }

    public SoftMemoryBitmap(byte[] PicData,CGSize FrameSize)
    {
        mDataSource = PicData;
        mFrameSize = FrameSize;

        mPicOptions = new BitmapFactory.Options();
        // Reads only the image dimensions so they can be compared with the frame size.
        mPicOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(PicData, 0, PicData.length, mPicOptions);

        if (mPicOptions.outWidth != FrameSize.GetWidth() || mPicOptions.outHeight != FrameSize.GetHeight())
        {
            // Image size over frame size, so only an image at least twice the frame on both sides
            // gets a sample size above 1.
            float widthScale = mPicOptions.outWidth / FrameSize.GetWidth();
            float heightScale = mPicOptions.outHeight / FrameSize.GetHeight();

            float scale = Math.min(widthScale, heightScale);

            mPicOptions.inSampleSize = (int)scale;
        }

    }

    private void DecodeToBitmap(CGSize TargetSize)
    {
        mPicOptions.inJustDecodeBounds = true;

        // If either side already fits the target, the image is decoded at full size with default
        // options.
        if (mPicOptions.outWidth <= TargetSize.GetWidth() || mPicOptions.outHeight <= TargetSize.GetHeight())
        {
            mRenderedPic = BitmapFactory.decodeByteArray( mDataSource, 0, mDataSource.length);
        }
        else
        {


            // Image size over target size, for example 2 for a 640x480 image in a 320x240 target.
            float widthScale = mPicOptions.outWidth / TargetSize.GetWidth();
            float heightScale = mPicOptions.outHeight / TargetSize.GetHeight();

            float scale = Math.min(widthScale, heightScale);

            mPicOptions.inSampleSize = (int)scale;
            mPicOptions.inJustDecodeBounds = false;
            mRenderedPic = BitmapFactory.decodeByteArray( mDataSource, 0, mDataSource.length, mPicOptions );
            // Bytes are dropped after a downsampled decode; later GetWidth and GetHeight report 0.
            mDataSource = null;
        }
    }
}
