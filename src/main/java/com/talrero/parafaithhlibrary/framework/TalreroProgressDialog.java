package com.talrero.parafaithhlibrary.framework;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner dialog with a message, shown while a background task runs. The user cannot dismiss
 * it; the task does when it ends.
 */
public class TalreroProgressDialog extends ProgressDialog {

    public TalreroProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
    }
}
