/*
 * Builds the app's modal dialogs: a progress dialog that is returned to the caller, who must
 * dismiss it, and Success or Error alerts that all go through one private builder.
 * showResponseError turns a failed request's throwable into an error alert's text, so any
 * IOException shows one fixed message.
 */
package com.ralvero.ajinkyachem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import java.io.IOException;

public class ClassGlobal {

    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Without cancel, neither Back nor an outside tap removes it, so only dismiss on the
        // returned reference clears it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void showSuccessDialog(Context context, String message, View.OnClickListener listener) {
        showDialog(context, "Success", message, listener);
    }

    public static void showErrorDialog(Context context, String message, View.OnClickListener listener) {
        showDialog(context, "Error", message, listener);
    }

    /** Says why a request failed: the server could not be reached, else the throwable's message. */
    public static void showResponseError(Context context, Throwable t, View.OnClickListener listener) {
        String message = t instanceof IOException ? "The server could not be reached." : t.getMessage();
        showErrorDialog(context, message, listener);
    }

    /** OK dismisses the dialog, then calls the listener when there is one. */
    private static void showDialog(Context context, String title, String message, View.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
        // The handler is set after show because getButton gives the button only once the dialog is
        // shown; the null listener passed at build time leaves this handler in charge of OK.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }
}
