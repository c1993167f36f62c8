/*
 * Builds and shows a one-button AlertDialog, and closes Closeables while turning an IOException
 * into a debug log. Both are static and keep no state apart from the logger.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.Closeable;
import java.io.IOException;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The start's alerts: a title, a message and one button; the dialog can't be cancelled, so the
 * button's listener always decides what comes next.
 */
public final class MaterialAlert {
    public static final Logger2 LOG = LoggerFactory.getLogger(MaterialAlert.class);

    public static AlertDialog show(Context context, String title, String message, String button, DialogInterface.OnClickListener listener) {
        // show() both creates and displays the dialog; the caller gets it back so it can dismiss
        // it later.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, listener)
                .show();
    }

    /** Closes the stream; a null one or a failing close is only logged. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Only IOException is caught, so a RuntimeException thrown by close still propagates
            // to the caller.
            LOG.debug("close quietly", e);
        }
    }
}
