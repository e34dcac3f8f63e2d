/*
 * Shows a modal, untitled dialog with a given message, a cancel button that dismisses it and a
 * confirm button that has no listener here, so the caller sets its click action through
 * confirmButton after showDialog returns.
 */
package com.galrinix.cyfrrandommessenger;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ConfirmDialog {
    public Dialog dialog;
    /**
     * Null until showDialog runs, and replaced on every call, so a listener must be attached after
     * each call.
     */
    RelativeLayout confirmButton;

    public void showDialog(Activity activity, String message) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close the dialog; cancel is the only dismissal set
        // up here.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.delete_dialog);

        TextView text = dialog.findViewById(R.id.text_dialog);
        text.setText(message);

        confirmButton = dialog.findViewById(R.id.btn_dialog);
        RelativeLayout cancelButton = dialog.findViewById(R.id.btn_dialog2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
