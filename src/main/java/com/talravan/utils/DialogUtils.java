/*
 * Wraps Toast and AlertDialog so a caller shows a short toast, a one-button message or a
 * two-button choice in one call. Both dialogs are built non-cancelable, so the back key or a tap
 * outside cannot close them and only a button dismisses them. showOkCancelDialog maps the two
 * platform click listeners onto one DialogListener, so callers implement both methods even when
 * one is left empty.
 */
package com.talravan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogUtils {

    public interface DialogListener {
        void onOkClick();

        void onCancelClick();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** A message with a single 确定 button that runs the given listener. */
    public static void showOkDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", listener)
                .show();
    }

    /** A message with two buttons; one of the two listener methods always runs. */
    public static void showOkCancelDialog(Context context, String msg, String okText, String cancelText, final DialogListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is only dereferenced here, at tap time, so passing null
                        // shows the dialog fine and then throws when a button is pressed.
                        listener.onOkClick();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelClick();
                    }
                })
                .show();
    }
}
