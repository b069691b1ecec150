/*
 * An ImageButton with only the two-argument constructor that a layout inflater uses; it adds no
 * behaviour.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The trim views' arrow buttons.
 */
public class CustomButton extends ImageButton {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
