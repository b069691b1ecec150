/*
 * Hosts a single RockerView inside a FrameLayout and turns a touch anywhere in the group into a
 * joystick gesture. On DOWN the rocker is moved so its centre sits under the finger, and it
 * receives a synthetic DOWN at its own centre. Each MOVE is forwarded as that centre plus the
 * finger's travel since DOWN. On UP or CANCEL the rocker gets an UP and goes back to the gravity
 * and margins read from attributes. The remaining public methods pass straight through to the
 * RockerView.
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

public class RockerGroupView2 extends FrameLayout {
    private int rockerWidth;
    private int rockerHeight;
    private int gravity = Gravity.CENTER;
    private int topMargin, bottomMargin, leftMargin, rightMargin;

    private RockerView rockerView;
    /**
     * Finger position at the last DOWN, in group coordinates; MOVE events are measured from it.
     */
    private int touchX, touchY;
    /**
     * Rocker centre in its own coordinates, where synthetic events are aimed.
     */
    private int halfRockerWidth, halfRockerHeight;

    private OnRockerGroupTouchListener listener;

    /**
     * When false the group notifies the listener, then leaves the event to FrameLayout's handling.
     */
    private boolean touchEnabled = true;

    public RockerGroupView2(Context context) {
        super(context);
        initView(context, null);
    }

    public RockerGroupView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RockerGroupView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The rocker is given the group's AttributeSet, so its ball and background attributes can
        // be set on the group's XML tag.
        rockerView = new RockerView(context, attrs);

        if (attrs != null) {
            TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.RockerGroupView);
            rockerWidth = (int) tArray.getDimension(R.styleable.RockerGroupView_rocker_width, ViewUtils.dpToPx(context, 120));
            rockerHeight = (int) tArray.getDimension(R.styleable.RockerGroupView_rocker_height, ViewUtils.dpToPx(context, 120));

            //根据设置摇杆的位置
            gravity = tArray.getInt(R.styleable.RockerGroupView_default_gravity, Gravity.CENTER);
            topMargin = (int) tArray.getDimension(R.styleable.RockerGroupView_default_top_margin, 0);
            bottomMargin = (int) tArray.getDimension(R.styleable.RockerGroupView_default_bottom_margin, 0);
            leftMargin = (int) tArray.getDimension(R.styleable.RockerGroupView_default_left_margin, 0);
            rightMargin = (int) tArray.getDimension(R.styleable.RockerGroupView_default_right_margin, 0);

            tArray.recycle();

        } else {
            // Without attributes, gravity stays CENTER and all margins stay 0.
            rockerWidth = ViewUtils.dpToPx(context, 120);
            rockerHeight = ViewUtils.dpToPx(context, 120);
        }

        addView(rockerView);// 添加进父控件

        setRockerVisible(true);
        rockerView.setBackgroundColor(Color.TRANSPARENT);
        // The size, gravity and margins applied here are the resting place the rocker returns to
        // after each gesture.
        applyLayoutParams();

        // Computed from the final rocker size; every synthetic event's coordinates depend on
        // these.
        halfRockerWidth = rockerWidth / 2;
        halfRockerHeight = rockerHeight / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener sees the real event in group coordinates before anything else, whether or
        // not touch is enabled.
        if (null != listener) {
            listener.onTouch(this, event);
        }

        /**
         * 摇杆圆不必完全包含接触点，所以利用模拟点：摇杆圆的中心点，进行touch事件仿造
         */
        if (touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 按下
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    // 设置摇杆的位置
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rockerWidth, rockerHeight);
                    // Centres the rocker on the finger. Example: a 240 px rocker and a touch at
                    // (500, 300) give margins 380 and 180.
                    lp.leftMargin = touchX - lp.width / 2;
                    lp.topMargin = touchY - lp.height / 2;
                    // The DOWN sent next is at (halfRockerWidth, halfRockerHeight), the rocker's
                    // own centre, so it passes the rocker's hit test and starts with the ball
                    // centred.
                    rockerView.setLayoutParams(lp);
                    // 事件仿造
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            MotionEvent.ACTION_DOWN,
                            halfRockerWidth,
                            halfRockerHeight,
                            0));
                    break;
                // The rocker's release handling ignores coordinates, so UP is sent at (0, 0);
                // afterwards applyLayoutParams puts the rocker back at its default gravity and
                // margins.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 事件仿造加归位
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            MotionEvent.ACTION_UP,
                            0,
                            0,
                            0));
                    // 还原缺省
                    lp = new FrameLayout.LayoutParams(rockerWidth, rockerHeight);
                    lp.gravity = Gravity.CENTER;
                    rockerView.setLayoutParams(lp);
                    applyLayoutParams();
                    setRockerVisible(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The finger's travel since DOWN is added to the rocker centre. Example: with
                    // halfRockerWidth 120, DOWN at x 500 and MOVE at x 530 give x 150, a 30 px
                    // offset, which matches the finger's position relative to the rocker's moved
                    // left edge.
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            MotionEvent.ACTION_MOVE,
                            halfRockerWidth - (touchX - event.getX()),
                            halfRockerHeight - (touchY - event.getY()),
                            0));
                    break;
            }
            // Consumed so the whole gesture stays with the group.
            return true;
        }


        return super.onTouchEvent(event);
    }

    /*
     * 设置摇杆的默认布局参数
     */
    /** Hands the rocker a synthetic event, then returns the event to its pool. */
    private void sendToRocker(MotionEvent event) {
        // A direct call, so the rocker handles exactly the coordinates chosen here; recycling
        // right after is possible because RockerView reads the event only during the call and does
        // not store it.
        rockerView.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Builds the resting layout: rocker size plus the gravity and margins from attributes.
     */
    private void applyLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rockerWidth, rockerHeight);// 设置大小

        layoutParams.gravity = gravity;
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;


        rockerView.setLayoutParams(layoutParams);
    }

    /**
     * 设置摇杆可见性
     **/
    public void setRockerVisible(boolean visible) {
        if (visible) {
            rockerView.setVisibility(View.VISIBLE);
        } else {
            rockerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 将摇杆限制在可移动范围内并重绘
     **/
    public void resetRocker() {
        rockerView.limitToRadius();
    }

    /**
     * 设置X y值 = maxXY/2时的位置
     **/
    public void setCentre(boolean on) {
        rockerView.setCentre(on);
    }

    /**
     * 设置摇杆是否响应触摸
     **/
    public void setManual(boolean on) {
        rockerView.setManual(on);
    }

    /**
     * 返回y 取值范围
     **/
    public int getMaxY() {
        return rockerView.getMaxY();
    }

    public void setMaxY(int max) {
        rockerView.setMaxY(max);
    }

    /**
     * 返回x 取值范围
     **/
    public int getMaxX() {
        return rockerView.getMaxX();
    }

    public void setMaxX(int max) {
        rockerView.setMaxX(max);
    }

    /**
     * 设置摇杆当前X、Y坐标值
     **/
    public void setXV(int xv) {
        // The rocker does not redraw on setXV; resetRocker does, through limitToRadius.
        rockerView.setXV(xv);
    }

    public float getXV() {
        return rockerView.getXV();
    }

    public void setYV(int yv) {
        rockerView.setYV(yv);
    }

    public float getYV() {
        return rockerView.getYV();
    }

    /**
     * Affects only this group's own touch handling; setManual controls the rocker's.
     */
    public void setTouch(boolean on) {
        touchEnabled = on;
    }

    public void setOnRockerGroupTouchListener(OnRockerGroupTouchListener onRockerTouchListener) {
        this.listener = onRockerTouchListener;
    }

    public interface OnRockerGroupTouchListener {
        void onTouch(View view, MotionEvent event);
    }
}
