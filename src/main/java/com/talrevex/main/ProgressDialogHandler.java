/*
 * Android Handler that closes the stored progress dialog when it receives a message whose what is
 * 1.
 */
package com.talrevex.main;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class ProgressDialogHandler extends Handler {

    ProgressDialog mProgressDialog;

    public ProgressDialog getmProgressDialog() {
        return mProgressDialog;
    }

    public void setmProgressDialog(ProgressDialog mProgressDialog) {
        this.mProgressDialog = mProgressDialog;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every other message code is ignored; the dialog must be set before a code-1 message
        // arrives.
        if (msg.what == 1)
            getmProgressDialog().dismiss();
    }

}
