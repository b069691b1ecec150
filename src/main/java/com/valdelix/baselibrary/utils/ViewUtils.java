package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

public class ViewUtils {

    /**
     * A null EditText yields "". Otherwise the text is returned without leading or trailing
     * whitespace.
     */
    public static String getTrimmedText(EditText et) {
        String srt = "";
        if (et != null)
            srt = et.getText().toString().trim();
        return srt;
    }

    /**
     * Dimension converter
     */
    public static int dpToPx(Context context, float dp) {
        // The cast truncates. For example, 10 dp at density 1.5 gives 15 px, but 1.5 dp gives
        // 2.25, which becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                .getResources().getDisplayMetrics());
    }

    /***
     * Whether the view is visible
     */
    public static boolean isVisible(View v) {
        // A null view counts as not visible. INVISIBLE and GONE are both false.
        return v != null && v.getVisibility() == View.VISIBLE;
    }


    /***
     * Set the enable state of the control, which is accompanied by a change in transparency
     * 设置控件的enable状态，伴随透明度的变化
     */
    public static void setEnabledWithAlpha(View v, boolean enable) {
        // v must not be null. Disabled views are drawn at alpha 0.3 and enabled ones at 1.
        v.setEnabled(enable);
        if (enable) {
            v.setAlpha(1f);
        } else {
            v.setAlpha(0.3f);
        }
    }

    /***
     * Batch set the enable state of the control, which is accompanied by a change in transparency
     * 批量设置控件的enable状态，伴随透明度的变化
     */
    public static void setViewsEnabled(boolean enable, View... views) {
        // Applies the same rule as setEnabledWithAlpha to each view. Every element must be
        // non-null.
        for (View view : views) {
            view.setEnabled(enable);
            if (enable) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.3f);
            }
        }
    }

    /***
     * Set multiple views to be visible
     */
    public static void setVisible(View... views) {
        // A null array is ignored, but every element must be non-null. The same holds for
        // setInvisible and setGone.
        if (views == null) {
            return;
        }

        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /***
     * Set multiple views to be invisible
     */
    public static void setInvisible(View... views) {
        if (views == null) {
            return;
        }

        for (View view : views) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /***
     * Set multiple views to disappear
     */
    public static void setGone(View... views) {
        if (views == null) {
            return;
        }

        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the color through AppInfoUtils.getContext(). From M on, the theme-aware overload is
     * called with a null theme.
     */
    public static int getColor2(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppInfoUtils.getContext().getResources().getColor(id, null);
        } else {
            return AppInfoUtils.getContext().getResources().getColor(id);
        }
    }

}
