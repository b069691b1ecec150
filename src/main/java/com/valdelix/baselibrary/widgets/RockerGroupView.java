/*
 * Hosts one RockerView in a FrameLayout and drives it from touches anywhere in the group. The
 * rocker starts hidden and centred. A press moves it so its centre is under the finger, shows it
 * and sends it a down event at its own centre, and moves are passed on as offsets from the press
 * point. Release sends an up event, recentres the rocker and calls setCentre(true). Other public
 * methods pass straight through to the rocker.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

public class RockerGroupView extends FrameLayout {


    /**
     * Press point in group coordinates; each move is measured as an offset from it.
     */
    private int downX;
    private int downY;
    private int rockerWidth;
    private int rockerHeight;
    private int halfWidth;
    private int halfHeight;

    private boolean touchEnabled = true;

    private OnRockerGroupTouchListener touchListener;

    private RockerView rocker;

    public RockerGroupView(Context context) {
        super(context);
        init(context, null);
    }

    public RockerGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RockerGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Every constructor comes here; with no attribute set, both sides default to 120dp.
     */
    private void init(Context context, AttributeSet attrs) {

        rocker = new RockerView(context, attrs);
        if (attrs != null) {
            TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.RockerGroupView);
            rockerWidth = (int) tArray.getDimension(R.styleable.RockerGroupView_rocker_width, ViewUtils.dpToPx(context, 120.0F));
            rockerHeight = (int) tArray.getDimension(R.styleable.RockerGroupView_rocker_height, ViewUtils.dpToPx(context, 120.0F));
            tArray.recycle();
        } else {
            rockerWidth = ViewUtils.dpToPx(context, 120.0F);
            rockerHeight = ViewUtils.dpToPx(context, 120.0F);
        }
        LayoutParams layoutParams = new LayoutParams(rockerWidth, rockerHeight);

        layoutParams.gravity = Gravity.CENTER;

        // Added with FrameLayout's default params, which are replaced by the sized, centred ones
        // just below, before any layout pass.
        addView(rocker);

        // Hidden until the first press.
        setRockerVisible(false);

        rocker.setLayoutParams(layoutParams);
        rocker.setBackgroundColor(Color.TRANSPARENT);

        // Rocker centre in its own coordinates; a width of 240px gives 120.
        halfWidth = rockerWidth / 2;
        halfHeight = rockerHeight / 2;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener receives this group, not the rocker, and sees every event even while touch
        // is disabled.
        if(touchListener != null)
            touchListener.onTouch(this, event);

        if (touchEnabled) {
            LayoutParams layoutParams;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    layoutParams = new LayoutParams(rockerWidth, rockerHeight);
                    // No clamping here: a press near an edge leaves part of the rocker outside the
                    // group.
                    layoutParams.leftMargin = downX - layoutParams.width / 2;
                    layoutParams.topMargin = downY - layoutParams.height / 2;
                    rocker.setLayoutParams(layoutParams);
                    // Pressing the rocker at its own centre starts it at rest wherever the finger
                    // lands.
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, halfWidth, halfHeight, 0));
                    setRockerVisible(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: a press at (100,100), finger at (80,130) and half sizes 120 give
                    // (100,150), which is 20 left of and 30 below the centre.
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, halfWidth - (downX - event.getX()), halfHeight - (downY - event.getY()), 0));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    // Release recentres the rocker but leaves it visible.
                    layoutParams = new LayoutParams(rockerWidth, rockerHeight);
                    layoutParams.gravity = Gravity.CENTER;
                    rocker.setLayoutParams(layoutParams);
                    setCentre(true);
                    break;
            }
            return true;
        } else
            return super.onTouchEvent(event);
    }

    /** Hands the rocker a synthetic event, then returns the event to its pool. */
    private void sendToRocker(MotionEvent event) {
        rocker.onTouchEvent(event);
        event.recycle();
    }

    /**
     * INVISIBLE rather than GONE keeps the rocker laid out at its size while hidden.
     */
    public void setRockerVisible(boolean show) {
        if (show)
            rocker.setVisibility(VISIBLE);
        else
            rocker.setVisibility(INVISIBLE);
    }

    public void reset() {
        rocker.limitToRadius();
    }

    public void setCentre(boolean centre) {
        rocker.setCentre(centre);
    }

    public void setManual(boolean manual) {
        rocker.setManual(manual);
    }


    public int getMaxY() {
        return rocker.getMaxY();
    }

    public void setMaxY(int max) {
        rocker.setMaxY(max);
    }


    public int getMaxX() {
        return rocker.getMaxX();
    }

    public void setMaxX(int max) {
        rocker.setMaxX(max);
    }

    public void setXV(int xv) {
        rocker.setXV(xv);
    }

    public float getXV() {
        return rocker.getXV();
    }

    public void setYV(int yv) {
        rocker.setYV(yv);
    }

    public float getYV() {
        return rocker.getYV();
    }

    /**
     * When false, onTouchEvent defers to FrameLayout's handling; the listener is still called.
     */
    public void setTouch(boolean touch) {
        this.touchEnabled = touch;
    }

    public void setBackgroundId(int resId){
        rocker.setBackgroundId(resId);
    }


    public void setOnRockerGroupTouchListener(OnRockerGroupTouchListener touchListener){
        this.touchListener = touchListener;
    }

    public interface OnRockerGroupTouchListener{
       void onTouch(View v, MotionEvent event);
    }
}
