/*
 * Shows a YES/NO confirmation and allows only one at a time, using a static builder as the guard.
 * While a dialog from an earlier call is open, a new call is ignored, and its title, message and
 * listener are dropped. The guard is cleared when YES is pressed or the dialog is cancelled.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmeren.ApplicationContext;
import com.garmeren.R;

public class SingleAlertDialog {

    /**
     * Non-null exactly while a dialog shown by show() is open. It also holds the Context of the
     * call that created it.
     */
    private static AlertDialog.Builder builder;

    public static void show(Context context, String title, String message, final DialogInterface.OnClickListener confirmListner) {
        if (null == builder) {
            // Not cancelable, so the back key and outside taps cannot dismiss it; only the two
            // buttons end it.
            builder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The guard is cleared before the listener runs, so the listener can
                            // open another confirmation.
                            builder = null;
                            if (null != confirmListner) {
                                confirmListner.onClick(dialog, id);
                            }
                        }
                    })
                    .setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling, rather than only dismissing, triggers the cancel
                            // listener that resets the guard.
                            dialog.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // The guard is cleared here, on cancel, which the NO button
                            // triggers, and also when the YES button is pressed.
                            builder = null;
                        }
                    });
            builder.show();
        }
    }
}
