/*
 * Shows a dialog with the view_custom_dialog layout on a transparent window background, putting a
 * stored message in title_tv or hiding that view when the message is empty.
 */
package com.valdelix.baselibrary.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.EmptyUtils;

public class MessageDialog extends Dialog {

    private String message;
    private TextView titleView;

    public MessageDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        titleView = findViewById(R.id.title_tv);
        // The message is read only here, and onCreate runs once on first show, so setMessage must
        // be called before show; later calls do not change the displayed text.
        if (EmptyUtils.isEmpty(message)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(message);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(int resId) {
        this.message = getContext().getString(resId);
    }
}
