/*
 * Builds alert dialogs with a title, an optional message and an OK button. One constructor
 * replaces the standard title with a two-line custom view showing the title and a subtitle. The
 * overridden show keeps the created AlertDialog in the public dialog field, so setOnShowListener
 * can attach a listener to that dialog afterwards.
 */
package com.talrero.parafaithhlibrary.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TalreroAlertDialog extends AlertDialog.Builder {
    public AlertDialog dialog;

    public TalreroAlertDialog(Context context, String title, Spannable message) {
        super(context);
        setTitle(title);
        // The message is set only when it is non-null and non-empty, and passing the Spannable
        // keeps its styling. The OK button has no listener, so tapping it only dismisses the
        // dialog.
        if(message != null && message.toString().compareTo("") != 0)
            setMessage(message);
        setPositiveButton("OK", null);
    }

    public TalreroAlertDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        if(message != null && message.compareTo("") != 0)
            setMessage(message);
        setPositiveButton("OK", null);
    }

    public TalreroAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TalreroAlertDialog(Context context, String title, String subTitle, String message) {
        super(context);

        setTitle(title);
        // The custom title view takes the place of the plain title set just above when the dialog
        // is displayed.
        setSubtitle(context, title, subTitle);
        if(message != null && message.toString().compareTo("") != 0)
            setMessage(message);
        setPositiveButton("OK", null);

    }

    private void setSubtitle(Context context, String title, String subTitle) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are in pixels, while the setTextSize calls below take scaled pixels.
        linearLayout.setPadding(40, 30, 40, 30);

        TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        titleTextView.setTextSize(23);
        titleTextView.setTextColor(Color.parseColor("#46aec9"));
        titleTextView.setGravity(Gravity.LEFT);
        titleTextView.setPadding(0, 0, 0, 5);

        TextView subTitleTextView = new TextView(context);
        subTitleTextView.setText(subTitle);
        subTitleTextView.setTextSize(12);
        subTitleTextView.setTextColor(Color.WHITE);
        subTitleTextView.setGravity(Gravity.LEFT);

        linearLayout.addView(titleTextView);
        linearLayout.addView(subTitleTextView);

        setCustomTitle(linearLayout);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        // Before show has been called, dialog is null and the listener is silently ignored.
        if(dialog != null)
            dialog.setOnShowListener(onShowListener);
    }
}
