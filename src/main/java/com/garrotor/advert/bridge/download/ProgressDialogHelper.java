/*
 * Builds a horizontal, indeterminate progress dialog. Its Cancel button and a back press both end
 * in the one CancelListener callback.
 */
package com.garrotor.advert.bridge.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A cancellable progress dialog for a download.
 */
public class ProgressDialogHelper {

    public interface CancelListener {
        void onCancel();
    }

    public static ProgressDialog create(Context context, final CancelListener listener, String message, String cancelLabel) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        // The button's label comes from the caller, so the text is not fixed here.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel, unlike dismiss, fires the OnCancelListener, so the button and a back
                // press reach listener.onCancel the same way.
                dialog.cancel();
            }
        });
        return dialog;
    }
}
