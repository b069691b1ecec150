/*
 * Shows a dialog with the dialog_media_prog layout. Each time it starts, its window is made
 * transparent, undimmed, centred and sized to fill its parent, and the dialog can be cancelled by
 * back or by an outside tap.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.valdelix.baselibrary.R;

public class MediaProgressDialog extends Dialog {

    private Window window;

    public MediaProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_media_prog);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so these window settings are reapplied each time the dialog appears.
        window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // FLAG_NOT_TOUCH_MODAL passes touches that fall outside this window's bounds to the
        // windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
    }


}
