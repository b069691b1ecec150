/*
 * Hosts one AngleRockerView inside a FrameLayout and drives it from touches anywhere in the group.
 * The constructor reads the rocker size, default gravity, margins, visibility and an
 * edge_reposition mode from XML. On a press, the rocker can jump so its centre sits under the
 * finger, clamped away from the chosen edges, and it receives synthetic events in its own
 * coordinates. On release it returns to its XML position and is hidden unless visibleOnRelease is
 * set. Value accessors pass straight through to the rocker.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewUtils;

public class MyRockerGroupView extends FrameLayout {


    /**
     * Press point in group coordinates after edge clamping; move events are measured from it.
     */
    private int touchDownX;
    private int touchDownY;

    //外观
    private int gravity = Gravity.CENTER;
    private boolean showRocker = true; //是否显示
    private boolean visibleOnRelease = false;
    private boolean touchEnabled = true;
    private boolean canMove = true;

    private RockerTouchListener rockerTouchListener;
    private AngleRockerView rocker;


    //位置调整
    private int defaultTopMargin;
    private int defaultBottomMargin;
    private int defaultLeftMargin;
    private int defaultRightMargin;
    private boolean alignTop;
    private boolean alignBottom;
    private boolean alignLeft;
    private boolean alignRight;

    private int rockerSize;

    /**
     * Rocker centre in its own coordinates and the clamp margin from each aligned edge; integer
     * division, so a size of 121 gives 60.
     */
    private int halfSize;


    public MyRockerGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRockerGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The rocker is built from the same attribute set, so it reads its own attributes from the
        // same XML tag.
        rocker = new AngleRockerView(context, attrs);
        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.MyRockerGroupView);
        rockerSize = (int) tArray.getDimension(R.styleable.MyRockerGroupView_rocker_size, ViewUtils.dpToPx(context, 120.0F));
        gravity = tArray.getInt(R.styleable.MyRockerGroupView_default_gravity, Gravity.CENTER);
        defaultTopMargin = (int) tArray.getDimension(R.styleable.MyRockerGroupView_default_top_margin, 0);
        defaultBottomMargin = (int) tArray.getDimension(R.styleable.MyRockerGroupView_default_bottom_margin, 0);
        defaultLeftMargin = (int) tArray.getDimension(R.styleable.MyRockerGroupView_default_left_margin, 0);
        defaultRightMargin = (int) tArray.getDimension(R.styleable.MyRockerGroupView_default_right_margin, 0);
        showRocker = tArray.getBoolean(R.styleable.MyRockerGroupView_show_rocker, true);
        // Matched against Gravity constants below; values with no case, such as BOTTOM|LEFT, leave
        // every align flag false.
        int edgeReposition = tArray.getInt(R.styleable.MyRockerGroupView_edge_reposition, 0);
        tArray.recycle();

        switch (edgeReposition) {
            case Gravity.NO_GRAVITY:
                break;
            case Gravity.LEFT:
                alignLeft = true;
                break;
            case Gravity.RIGHT:
                alignRight = true;
                break;
            case Gravity.TOP:
                alignTop = true;
                break;
            case Gravity.BOTTOM:
                alignBottom = true;
                break;
            case Gravity.TOP | Gravity.LEFT:
                alignTop = true;
                alignLeft = true;
                break;
            case Gravity.TOP | Gravity.RIGHT:
                alignTop = true;
                alignRight = true;
                break;
            case Gravity.FILL:
                alignTop = true;
                alignBottom = true;
                alignLeft = true;
                alignRight = true;
                break;
        }

        halfSize = rockerSize / 2;

        // Added at the fixed size first; applyLayoutParams then replaces these params with the XML
        // gravity and margins.
        addView(rocker, new LayoutParams(rockerSize, rockerSize));
        applyLayoutParams();
        setRockerVisible(showRocker);
        rocker.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener sees every event, even while touch handling is disabled.
        if (rockerTouchListener != null)
            rockerTouchListener.onTouch(event);

        if (touchEnabled) {
            // getAction is not masked, so second-finger down and up events match no case and are
            // consumed without effect.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();


                    // Clamping keeps the rocker inside aligned edges: with halfSize 60 and
                    // alignTop, a press at y 20 becomes 60, putting the rocker's top at 0.
                    if (alignTop && touchDownY < halfSize)
                        touchDownY = halfSize;

                    if (alignLeft && touchDownX < halfSize)
                        touchDownX = halfSize;

                    if (alignRight && touchDownX > getWidth() - halfSize)
                        touchDownX = getWidth() - halfSize;

                    if (alignBottom && touchDownY > getHeight() - halfSize)
                        touchDownY = getHeight() - halfSize;

                    if (canMove) {
                        LayoutParams layoutParams = new LayoutParams(rockerSize, rockerSize);
                        // Margins from the top-left corner put the rocker's centre on the clamped
                        // press point.
                        layoutParams.leftMargin = touchDownX - layoutParams.width / 2;
                        layoutParams.topMargin = touchDownY - layoutParams.height / 2;
                        rocker.setLayoutParams(layoutParams);
                    }
                    // The rocker is pressed at its own centre, so it starts at rest wherever the
                    // finger lands.
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, halfSize, halfSize, 0));
                    setRockerVisible(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Finger offsets are added to the rocker centre: a press at (200,300), finger
                    // at (230,290) and halfSize 60 give (90,50), which is 30 right of and 10 above
                    // the centre.
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, halfSize - (touchDownX - event.getX()), halfSize - (touchDownY - event.getY()), 0));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    sendToRocker(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    // On release the rocker returns to the XML gravity and margins applied in the
                    // constructor, the group's centre when none are set.
                    if (canMove) {
                        LayoutParams layoutParams = new LayoutParams(rockerSize, rockerSize);
                        layoutParams.gravity = Gravity.CENTER;
                        rocker.setLayoutParams(layoutParams);
                        applyLayoutParams();
                    }
                    // Without visibleOnRelease, the rocker is hidden after each release and only
                    // reappears on the next press.
                    if (visibleOnRelease)
                        setRockerVisible(true);
                    else
                        setRockerVisible(false);
                    break;
            }
            return true;
        } else
            return super.onTouchEvent(event);
    }

    /**
     * Rebuilt from the constructor values each time, so margins set during a drag do not carry
     * over.
     */
    private void applyLayoutParams() {

        LayoutParams layoutParams = new LayoutParams(rockerSize, rockerSize);
        layoutParams.gravity = gravity;
        layoutParams.topMargin = defaultTopMargin;
        layoutParams.bottomMargin = defaultBottomMargin;
        layoutParams.leftMargin = defaultLeftMargin;
        layoutParams.rightMargin = defaultRightMargin;

        rocker.setLayoutParams(layoutParams);
    }


    /** Hands the rocker a synthetic event, then returns the event to its pool. */
    private void sendToRocker(MotionEvent event) {
        rocker.onTouchEvent(event);
        event.recycle();
    }

    //摇杆是否显示
    public void setRockerVisible(boolean show) {
        // INVISIBLE rather than GONE keeps the rocker laid out at its size while hidden.
        showRocker = show;
        rocker.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    //摇杆放开时显示 始终显示摇杆
    public void setVisibleOnRelease(boolean up) {
        visibleOnRelease = up;
    }


    //点击是否移动摇杆
    public void setCanMove(boolean move) {
        this.canMove = move;
    }

    //点击时 摇杆是否相应
    public void setCanTouch(boolean canTouch) {
        // When false, onTouchEvent defers to FrameLayout but still notifies the listener.
        touchEnabled = canTouch;
    }

    //设置摇杆值范围
    public void setValueMax(int max) {
        // The range is held by the rocker; the group keeps no copy.
        rocker.setValueMax(max);
    }

    public int getValueMax() {
        return rocker.getValueMax();
    }

    public int getValueX() {
        return rocker.getValueX();
    }

    public int getValueY() {
        return rocker.getValueY();
    }

    public void setValueX(int value) {
        rocker.setValueX(value);
    }

    public void setValueY(int value) {
        rocker.setValueY(value);
    }


    public AngleRockerView getRockerView() {
        return rocker;
    }

    public void setOnRockerTouchListener(RockerTouchListener onRockerTouchListener) {
        this.rockerTouchListener = onRockerTouchListener;
    }
}
