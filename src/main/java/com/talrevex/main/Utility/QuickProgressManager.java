/*
 * Shows and hides a single non-cancelable progress dialog from any thread by posting work to the
 * main looper through a Handler. A context and handler must be set, by InitilaizeWithContext,
 * ForceInizializeWithNewContext or the two-argument ShowProgressNotification, before the
 * one-argument show or CloseProgressNotification is used.
 */
package com.talrevex.main.Utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class QuickProgressManager {
	private static QuickProgressManager mInstance;
	private Context mProgressContext;
	private String mMessage;
	private Handler mNotifycationHandler;
	private ProgressDialog mDialog;
	private boolean isOpen;
	

	Progress mProgress = new Progress();
	
	public class Progress implements Runnable{

		@Override
		public void run() {
			// A dialog that is not showing is made anew, on the context last given.
			if(mDialog == null || !isOpen)
				mDialog = new ProgressDialog(mProgressContext);
			
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMessage(mMessage);
			mDialog.show();
			isOpen = true;
		}
		
	}
	

	//singlton
	protected QuickProgressManager(){}	
	protected QuickProgressManager(Context context){
		mProgressContext = context;
		mNotifycationHandler = new Handler(mProgressContext.getMainLooper());
	}
	
	public static QuickProgressManager getInstance(){		
		if(mInstance == null)			
			mInstance = new QuickProgressManager();
		
		return mInstance;
	}
	
	public static void InitilaizeWithContext(Context context){
		// Does nothing if an instance already exists, including one made by getInstance without a
		// context.
		if(mInstance == null)			
			mInstance = new QuickProgressManager(context);
	}
	
	public static void ForceInizializeWithNewContext(Context context){
		// Replaces any instance, so a dialog shown by the old one can no longer be reached through
		// the manager.
		mInstance = new QuickProgressManager(context);
	}
	
	public void ShowProgressNotification(String message, Context context){
		mMessage = message;
		mProgressContext = context;
		// The handler is rebuilt on the new context's main looper and kept for later one-argument
		// calls.
		mNotifycationHandler = new Handler(context.getMainLooper());		
		mNotifycationHandler.post(mProgress);
	}
	
	public void ShowProgressNotification(String message){
		mMessage = message;	
		mNotifycationHandler.post(mProgress);
	}
	
	public void CloseProgressNotification(){
		mNotifycationHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mDialog != null)
					mDialog.dismiss();
				
				// Cleared so that the next show builds a new dialog.
				isOpen = false;
			}
		});
		
	}
	
}
