// Stand-in for the ProgressHUD library dialog (com.belbezo.android), which no registry serves: a
// spinner and a message on the library's shipped R (layout progress_hud, style ProgressHUD).
package com.belbezo.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ProgressHUD extends Dialog {

    private ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
    }

    /**
     * Shows a centred spinner with the message (hidden when empty). The spinner always turns, so
     * indeterminate changes nothing.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setContentView(R.layout.progress_hud);
        TextView messageView = (TextView) dialog.findViewById(R.id.message);
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        ImageView spinner = (ImageView) dialog.findViewById(R.id.spinnerImageView);
        ((AnimationDrawable) spinner.getBackground()).start();
        return dialog;
    }
}
