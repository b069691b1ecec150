/*
 * A joystick that appears where the finger presses. At rest, the rocker image sits in the
 * bottom-left or bottom-right corner set by gravity and the margins. Touch-down moves its centre
 * to the finger, moves drag the ball within maxRadius of that centre, and release or cancel
 * returns both to the corner. Sizes and images come from XML attributes and are scaled once in
 * initAttributes. getXV and getYV map the ball's offset from the centre into the 0 to maxValue
 * range, and setXV and setYV do the reverse.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

/**
 * 摇杆视图 按下时摇杆移动到触摸位置
 */
public class TelloRockerView extends View {
    /**
     * 摇杆图像
     */
    private Bitmap bgBitmap;
    /**
     * 摇杆中的指针图像
     */
    private Bitmap ballBitmap;
    /**
     * 角度图像
     */
    private Bitmap angleBitmap;


    /**
     * 默认位于左下角
     */
    private int gravity = Gravity.LEFT;

    /**
     * 摇杆图像的中心位置
     */
    private int[] centerPos = new int[2];
    /**
     * 摇杆中心球的位置
     * (ballX,ballY)
     */
    private int[] ballPos = new int[2];

    /**
     * 摇杆图像到边界的距离
     */
    private int marginBottom;
    /**
     * Only the margin on the side that matches gravity is used.
     */
    private int marginLeft;
    private int marginRight;

    /**
     * 摇杆的外形尺寸px
     */
    private int rockerSize;
    /**
     * 摇杆中中心指针尺寸px
     */
    private int ballSize;

    /**
     * Side of the optional angle overlay; by default it is a square 40 dp larger than the rocker.
     */
    private int angleImageSize;
    /**
     * 画笔对象
     */
    private Paint paint;

    /**
     * 摇杆的最大位移半径
     */
    private int maxRadius;

    /**
     * 摇杆中心球 与摇杆图像中心X轴的偏移量 范围{-maxRadius，maxRadius}
     */
    private int offsetX;
    /**
     * 摇杆中心球 与摇杆图像中心Y轴的偏移量 范围{-maxRadius，maxRadius}
     */
    private int offsetY;


    /**
     * 输出值的最大值
     */
    private int maxValue = 255;

    /**
     * 摇杆是否释放
     */
    private boolean isReleased = true;


    public TelloRockerView(Context context) {
        this(context, null);
    }

    public TelloRockerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TelloRockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }


    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray tArray = context.obtainStyledAttributes(attrs,
                    R.styleable.TelloRockerView);

            // 外形尺寸
            rockerSize = (int) tArray.getDimension(R.styleable.TelloRockerView_rocker_size, ViewUtils.dpToPx(context, 120));
            // 默认图片
            ballBitmap = BitmapUtils.drawableToBitmap(tArray.getDrawable(R.styleable.TelloRockerView_ball));
            ballSize = (int) tArray.getDimension(R.styleable.TelloRockerView_ball_size, ViewUtils.dpToPx(context, 40));

            bgBitmap = BitmapUtils.drawableToBitmap(tArray.getDrawable(R.styleable.TelloRockerView_bg_image));

            angleBitmap = BitmapUtils.drawableToBitmap(tArray.getDrawable(R.styleable.TelloRockerView_angle_image));

            angleImageSize = (int) tArray.getDimension(R.styleable.TelloRockerView_angle_image_size, rockerSize + ViewUtils.dpToPx(context, 40));

            // Stored as an int Gravity constant; positioning handles only LEFT and RIGHT.
            gravity = tArray.getInt(R.styleable.TelloRockerView_default_gravity, Gravity.LEFT);

            // Margins default to 0 and set the distance from the resting rocker's edge to the
            // view's edges.
            marginBottom = (int) tArray.getDimension(R.styleable.TelloRockerView_default_bottom_margin, 0);
            marginLeft = (int) tArray.getDimension(R.styleable.TelloRockerView_default_left_margin, 0);
            marginRight = (int) tArray.getDimension(R.styleable.TelloRockerView_default_right_margin, 0);

            tArray.recycle();
        } else {
            // Without attributes, only the sizes get defaults; no images or margins are set here.
            rockerSize = ViewUtils.dpToPx(context, 120);
            ballSize = ViewUtils.dpToPx(context, 40);
        }

        //init
        bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, rockerSize, rockerSize);
        ballBitmap = BitmapUtils.scaleBitmap(ballBitmap, ballSize, ballSize);

        if (angleBitmap != null) {
            angleBitmap = BitmapUtils.transformBitmap(angleBitmap, 10);
            angleBitmap = BitmapUtils.scaleBitmap(angleBitmap, angleImageSize, angleImageSize);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Without images, as when built in code, the rocker and ball are plain squares in
        // RockerView's colours.
        if (bgBitmap == null) {
            paint.setColor(RockerView.bgColor);
            bgBitmap = BitmapUtils.createSolidBitmap(rockerSize, paint);
        }
        if (ballBitmap == null) {
            paint.setColor(RockerView.ballColor);
            ballBitmap = BitmapUtils.createSolidBitmap(ballSize, paint);
        }
        // Keeps the ball inside the rocker: sizes of 120 and 40 px give 60 - 20 = 40 px of travel.
        maxRadius = rockerSize / 2 - ballSize / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmaps are placed by their top-left corner, so each subtracts half its size to centre
        // on its position; the ball is drawn last, on top.
        canvas.drawBitmap(bgBitmap, centerPos[0] - rockerSize / 2, centerPos[1] - rockerSize / 2, null);
        if (angleBitmap != null) {
            canvas.drawBitmap(angleBitmap, centerPos[0] - angleImageSize / 2, centerPos[1] - angleImageSize / 2, null);
        }
        canvas.drawBitmap(ballBitmap, ballPos[0] - ballSize / 2, ballPos[1] - ballSize / 2, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 默认为左下角 有边距
        switch (gravity) {
            case Gravity.LEFT: {
                centerPos[0] = marginLeft + rockerSize / 2;
                centerPos[1] = h - marginBottom - rockerSize / 2;
                break;
            }
            case Gravity.RIGHT: {
                centerPos[0] = w - marginRight - rockerSize / 2;
                centerPos[1] = h - marginBottom - rockerSize / 2;
                break;
            }
        }

        // 摇杆中心块位置初始化
        ballPos[0] = centerPos[0];
        ballPos[1] = centerPos[1];
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 摇杆图像被按下
                isReleased = false;
                // The rocker jumps to the finger; y is never clamped, and x is clamped on one side
                // only.
                centerPos[0] = (int) event.getX();
                centerPos[1] = (int) event.getY();
                ballPos[0] = (int) event.getX();
                ballPos[1] = (int) event.getY();
                // A left-gravity rocker is kept from spilling past the right edge: width 500,
                // rockerSize 240 and x = 450 give 450 + 120 > 500, so the centre moves to 380. The
                // else branch, for RIGHT or any other gravity, protects the left edge instead.
                if (gravity == Gravity.LEFT) {
                    // 左侧摇杆
                    if (event.getX() + rockerSize / 2 > getWidth()) {
                        centerPos[0] = getWidth() - rockerSize / 2;
                        ballPos[0] = centerPos[0];
                    }
                } else {
                    if (event.getX() - rockerSize / 2 < 0) {
                        centerPos[0] = rockerSize / 2;
                        ballPos[0] = centerPos[0];
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Uses the same rest positions as onSizeChanged, read from the current size; for
                // other gravity values the centre stays where it was pressed, and only the ball
                // returns to it.
                switch (gravity) {
                    case Gravity.LEFT:
                        centerPos[0] = marginLeft + rockerSize / 2;
                        centerPos[1] = getHeight() - marginBottom - rockerSize / 2;
                        break;
                    case Gravity.RIGHT:
                        centerPos[0] = getWidth() - marginRight - rockerSize / 2;
                        centerPos[1] = getHeight() - marginBottom - rockerSize / 2;
                        break;
                }
                ballPos[0] = centerPos[0];
                ballPos[1] = centerPos[1];
                break;
            case MotionEvent.ACTION_MOVE:
                // 圆心位移量
                offsetX = (int) event.getX();
                offsetY = (int) event.getY();

                //偏移量为触摸点坐标与中心坐标的差值
                offsetX = offsetX - centerPos[0];
                // Offsets use screen axes, so y grows downward.
                offsetY = offsetY - centerPos[1];
                //防止出界
                if (Math.pow(offsetX, 2) + Math.pow(offsetY, 2) > Math.pow(maxRadius, 2)) {
                    // 触摸bitmap的偏移量的最大值不能超过范围半径
                    // 调整下偏移量
                    //原偏移量除以斜边就是cos和sin值 乘以maxRadius后 就是新偏移量
                    float ratio = (float) Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2));
                    // Projects the offset onto the circle: (60,80) with maxRadius 40 has length
                    // 100 and becomes (24,32).
                    offsetX = (int) ((offsetX / ratio) * maxRadius);
                    offsetY = (int) ((offsetY / ratio) * maxRadius);
                } else {
                    //调整偏移量


                    if (Math.abs(offsetX) > maxRadius) {
                        offsetX = offsetX > 0 ? maxRadius : -maxRadius;
                    }
                    if (Math.abs(offsetY) > maxRadius) {
                        offsetY = offsetY > 0 ? maxRadius : -maxRadius;
                    }

                }

                //调整变量
                ballPos[0] = offsetX + centerPos[0];
                ballPos[1] = offsetY + centerPos[1];

                break;


        }
        // Every event triggers a redraw and is consumed, including touches outside the rocker.
        invalidate();
        return true;
    }

    public float getXV() {
        int xOffset = ballPos[0] - centerPos[0];
        // Integer math runs left to right: with maxValue 255 and maxRadius 40, an offset of 40
        // gives 40 * 255 / 2 / 40 + 127 = 254, an offset of -40 gives 0, and the centre gives 127.
        // maxRadius must be above 0, or this divides by zero.
        return xOffset * maxValue / 2 / maxRadius + maxValue / 2;
    }

    /**
     * Moves the ball without clamping or redrawing: with maxValue 255 and maxRadius 40, xv 255
     * gives 128 * 40 / 127 = 40 px right of centre and xv 0 gives 40 px left. Values outside 0 to
     * maxValue land beyond maxRadius.
     */
    public void setXV(int xv) {
        //最大偏移量对应maxRadius
        ballPos[0] = centerPos[0] + (xv - maxValue / 2) * maxRadius / (maxValue / 2);
    }

    public float getYV() {
        int yOffset = ballPos[1] - centerPos[1];
        // As on x, a ball below the centre gives a larger value, because y grows downward.
        return yOffset * maxValue / 2 / maxRadius + maxValue / 2;
    }

    /**
     * Applies the same mapping on y; the view is not invalidated, so the change appears at the
     * next redraw.
     */
    public void setYV(int yv) {
        ballPos[1] = centerPos[1] + (yv - maxValue / 2) * maxRadius / (maxValue / 2);
    }

    /**
     * A maxValue below 2 makes maxValue / 2 zero, and setXV and setYV then divide by zero.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }
}
