/*
 * Shows a custom toast with an icon and a message, only while the screen is on, posting the UI
 * work to the main looper. A single instance made by InitilaizeWithContext holds the context and
 * the Toast, and getInstance returns null until then. The Toast object is reused while the message
 * stays the same, ignoring case, and rebuilt when the message changes.
 */
package com.talrevex.main.Utility;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.main.R;

public class QuickToastManager {
	private static QuickToastManager mInstance;
    private Toast mQuickToast;
    private Context mToastContext;
    private String mMessage = "";
    private ToastType mType;
    private Handler mNotifycationHandler;
    private boolean mRefresh;
    
    
    public enum ToastType{
        ToastTypeSuccess,
        ToastTypeInfo,
        ToastTypeNotice,
        ToastTypeWarning,
        ToastTypeError,
        ToastTypeNone
    }
	
    //singlton
	protected QuickToastManager(Context context){
        mToastContext = context;
        mQuickToast = new Toast(mToastContext);
	}	
	
	public static QuickToastManager getInstance(){		
		return mInstance;
	}
	
	public static void InitilaizeWithContext(Context context){
		if(mInstance == null)			
			mInstance = new QuickToastManager(context);
	}
		
    public void SetMessage(String message){
        // This changes the text that Show compares against, so it decides whether the next Show
        // rebuilds the Toast.
        mMessage = message;
    }
    
    public void SetType(ToastType type){
        mType = type;
    }

    public void Show(String message, ToastType type){
    	//manage screen on
    	PowerManager powerManager = (PowerManager) mToastContext.getSystemService(Context.POWER_SERVICE);
		
    	if(powerManager.isScreenOn()){
    		// The message must not be null. "Saved" after "saved" compares equal, so the existing
    		// Toast is reused.
    		if(message.compareToIgnoreCase(mMessage) != 0)
                mRefresh = true;
        
            mMessage = message;
            mType = type;
            
            mNotifycationHandler = new Handler(mToastContext.getMainLooper());	
            // The runnable reads mMessage and mType when it runs, not when it is posted, so two
            // quick Show calls both display the later values.
            mNotifycationHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				LayoutInflater inflater = (LayoutInflater)mToastContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    				// A fresh layout is inflated on each show, so hiding the icon for
    				// ToastTypeNone does not carry over to the next toast.
    				View layout = inflater.inflate(R.layout.custom_toast_layout,null);
    				ImageView img = layout.findViewById(R.id.imageViewCustomToast);
    				setImageForType(img, mType);
    				
    				TextView tv = layout.findViewById(R.id.textViewCustomToast);
    				tv.setText(mMessage);
    				
    				if(mRefresh)
                        mQuickToast = new Toast(mToastContext);
                                    
                    mQuickToast.setView(layout);
                    mQuickToast.setDuration(Toast.LENGTH_SHORT);
                    mQuickToast.show();
    				
                    mRefresh = false;
                    
    			}
            });
    	}    	
    }

    /**
     * Only Success, Error and None change the icon; Info, Notice, Warning and null keep the
     * layout's default image.
     */
    private void setImageForType(ImageView imageView, ToastType type){
        if(type == ToastType.ToastTypeSuccess)
            imageView.setImageResource(R.drawable.success);
        else if(type == ToastType.ToastTypeError)
        	imageView.setImageResource(R.drawable.error);
        else if(type == ToastType.ToastTypeNone)
        	imageView.setVisibility(View.GONE);
    }
    
 
}
