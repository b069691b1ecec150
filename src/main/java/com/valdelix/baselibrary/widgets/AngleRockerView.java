/*
 * Draws a joystick: a square background bitmap with a ball bitmap on top and, while touched with
 * showAngle set, a direction bitmap rotated to the compass angle of the finger. onLayout sizes and
 * centres both bitmaps and fixes the travel radius and the pixels-per-unit scale. onTouchEvent
 * then moves the ball within that radius and recomputes valueX and valueY from the ball's top-left
 * corner through updateValue. setValueX and setValueY map values back to ball positions, so they
 * depend on onLayout having run first. The listener sees each raw touch event before the view
 * handles it.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

/**
 * 虚拟方向键
 */
public class AngleRockerView extends View {

    /**
     * Upper end of the value range on each axis; pixelPerUnit is derived from it only in onLayout,
     * so setValueMax takes effect at the next layout.
     */
    private int valueMax = 255;
    /**
     * Current axis values, computed by updateValue from the ball's top-left corner relative to the
     * background's: 0 at the left or top edge, valueMax at the opposite edge.
     */
    private int valueX, valueY;

    private Bitmap ballBitmap;
    private Bitmap bgBitmap;
    private float ballSize;
    private float bgSize;

    private float bgLeft, bgTop;
    private float pixelPerUnit = 0;
    /**
     * Top-left corner of the ball in view pixels, not its centre.
     */
    private float ballX, ballY;
    private float ballDefaultX, ballDefaultY;
    private float centerX, centerY;

    /**
     * Last touch point, kept so getAngle can use it during onDraw.
     */
    private int touchX, touchY;
    private boolean touching = false;

    private boolean showAngle = false;
    private Bitmap angleBitmap;
    private Bitmap angleEdgeBitmap;
    /**
     * Set when the last DOWN or MOVE landed beyond moveRadius; it selects angleEdgeBitmap in
     * onDraw.
     */
    private boolean outsideRing = false;
    private boolean canTouch = true;

    private RockerTouchListener rockerTouchListener;

    public AngleRockerView(Context context) {
        this(context, null);
    }

    public AngleRockerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AngleRockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The sizes read here are only starting values: onLayout replaces bgSize with the view
        // width when showAngle is false.
        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.MyRockerView);
        ballBitmap = BitmapUtils.toBitmap(tArray.getDrawable(R.styleable.MyRockerView_ball));
        bgBitmap = BitmapUtils.toBitmap(tArray.getDrawable(R.styleable.MyRockerView_bg));
        ballSize = tArray.getDimension(R.styleable.MyRockerView_ball_size, ViewUtils.dpToPx(getContext(), 40));
        bgSize = tArray.getDimension(R.styleable.MyRockerView_bg_size, ViewUtils.dpToPx(getContext(), 130));
        valueMax = tArray.getInteger(R.styleable.MyRockerView_value_max, 255);
        showAngle = tArray.getBoolean(R.styleable.MyRockerView_show_angle, false);
        angleBitmap = BitmapUtils.toBitmap(tArray.getDrawable(R.styleable.MyRockerView_angle));
        angleEdgeBitmap = BitmapUtils.toBitmap(tArray.getDrawable(R.styleable.MyRockerView_angle_edge));
    }

    private float moveRadius;// 游戏摇杆背景半径

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景图
        canvas.drawBitmap(bgBitmap, bgLeft, bgTop, null);

        // 绘制遥控的球
        canvas.drawBitmap(ballBitmap, ballX, ballY, null);

        // The direction bitmap is drawn last so it sits above the ball, and only during a gesture,
        // since ACTION_UP clears touching.
        if (showAngle && touching) {
            if (angleEdgeBitmap != null && outsideRing) {// 显示点在范围外的矢量图
                // The same getAngle value is passed for either bitmap; angleEdgeBitmap is
                // optional, so without it the inner bitmap is used even outside the ring.
                BitmapUtils.drawRotated(canvas, null, angleEdgeBitmap, getAngle(), // 旋转
                        0, 0);
            } else {// 显示点在范围内的矢量图
                BitmapUtils.drawRotated(canvas, null, angleBitmap, getAngle(), 0, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs on every layout pass, so positions follow the current size and the ball returns to
        // the centre each time.
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.i("---onLayout---");
        //初始化中心坐标，背景，及摇杆的坐标
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        //计算摇控球的坐标左上角的坐标
        ballX = ballDefaultX = centerX - ballSize / 2;
        ballY = ballDefaultY = centerY - ballSize / 2;

        //计算背景左上角位置坐标
        bgLeft = centerX - bgSize / 2;
        bgTop = centerY - bgSize / 2;

        // With showAngle the direction bitmaps are stretched to the whole view and the background
        // keeps its attribute size; without it the background takes the view's width and starts at
        // the top-left corner.
        if (showAngle) {// 按照view的宽高缩放矢量图片
            angleBitmap = BitmapUtils.scaleBitmap(angleBitmap, getWidth(), getHeight());
            if (angleEdgeBitmap != null) {
                angleEdgeBitmap = BitmapUtils.scaleBitmap(angleEdgeBitmap, getWidth(), getHeight());
            }
        } else {
            bgSize = getWidth();
            bgLeft = 0;
            bgTop = 0;
        }

        //定义最大移动半径
        moveRadius = bgSize / 2 - ballSize / 2;
        //计算每个值所代表的像素数
        pixelPerUnit = (bgSize - ballSize) / valueMax;
        // moveRadius and pixelPerUnit use bgSize as the branch above left it. Example: bgSize
        // 260 px, ballSize 80 px and valueMax 255 give moveRadius 90 and pixelPerUnit about 0.706.

        if (null == ballBitmap) {
            // No ball image was given, so a solid blue square of ballSize is used instead.
            Paint ballPaint = new Paint();
            ballPaint.setColor(Color.BLUE);
            ballBitmap = BitmapUtils.createSolidBitmap((int) ballSize, ballPaint);
        } else {
            ballBitmap = BitmapUtils.scaleBitmap(ballBitmap, (int) ballSize, (int) ballSize);
        }

        if (null == bgBitmap) {
            Paint paint = new Paint();
            paint.setColor(0x8FECECEC);
            bgBitmap = BitmapUtils.createSolidBitmap((int) bgSize, paint);
        } else {
            bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, (int) bgSize, (int) bgSize);
        }

        // Gives readings for the centred ball. Example: a 260 px wide view, an 80 px ball and
        // bgLeft 0 put ballX at 90, and 90 / 0.706 gives 127.
        updateValue();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is called first and whatever canTouch is, so it also sees events the view
        // itself ignores.
        if (null != rockerTouchListener) {
            rockerTouchListener.onTouch(event);
        }

        if (canTouch) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            switch (event.getAction()) {
                // For DOWN and MOVE, ballX and ballY first hold the finger's offset from the view
                // centre, not a corner.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    //改变摇杆的坐标
                    ballX = touchX - centerX;
                    ballY = touchY - centerY;

                    //用勾股定理计算触摸点与摇杆中心的距离
                    //判断该距离是否在摇杆有效移动的范围内
                    if (Math.pow(ballX, 2) + Math.pow(ballY, 2) > Math.pow(moveRadius, 2)) {
                        // Outside the ring the offset is scaled onto the circle of moveRadius and
                        // turned back into a top-left corner. Example: centre (130, 130),
                        // moveRadius 90, ballSize 80 and a finger at (330, 130) give offset (200,
                        // 0), scaled to (90, 0), ball centre x 220 and ballX 180, which
                        // updateValue turns into 255.
                        float dis = (float) Math.sqrt(Math.pow(ballX, 2) + Math.pow(ballY, 2));
                        ballX = (int) (ballX / dis * moveRadius);
                        ballY = (int) (ballY / dis * moveRadius);
                        //注意这里坐标的换算。
                        ballX = ballX + centerX;
                        ballY = ballY + centerY;
                        ballX -= ballSize / 2;
                        ballY -= ballSize / 2;
                        outsideRing = true;
                    } else {// 由于按钮的中心点会随着触摸点坐标的变换而变换。
                        ballX = (event.getX() - ballSize / 2);
                        ballY = (event.getY() - ballSize / 2);
                        outsideRing = false;
                    }
                    touching = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    // Release restores the corner computed in onLayout, so the values go back to
                    // their centre reading.
                    ballX = ballDefaultX;
                    ballY = ballDefaultY;
                    break;
                default:
                    break;
            }

            // Values follow every event, including the reset on release.
            updateValue();

            /* 须调用invalidate()才能重绘视图，而invalidate()必须是在主线程使用，否则要用其它方法 此处是在主线程做的，所以直接用*/
            invalidate();
        } else {
            return super.onTouchEvent(event);
        }

        // Consuming the event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    /**
     * Compass angle of the last touch point around the view centre in whole degrees: 0 straight
     * up, increasing clockwise, so right is 90 and down 180. Each quadrant adds or subtracts the
     * arctangent of |dy|/|dx| to or from 90 or 270. Example: a touch 50 px right and 50 px above
     * the centre gives tan 1, 45 degrees, and 90 - 45 = 45. The first check avoids dividing by a
     * zero horizontal distance.
     */
    private int getAngle() {
        if (touchX == centerX) {
            return touchY <= centerY ? 0 : 180;
        } else if (touchY == centerY) {
            return touchX >= centerX ? 90 : 270;
        }
        float tan = Math.abs(touchY - centerY) / Math.abs(touchX - centerX);
        int angle = (int) (Math.atan(tan) / Math.PI * 180);
        if (touchX >= centerX && touchY <= centerY) {// 第一象限
            return 90 - angle;
        } else if (touchX > centerX && touchY > centerY) {// 第4象限
            return 90 + angle;
        } else if (touchX < centerX && touchY > centerY) {// 第3象限
            return 270 - angle;
        } else {// 第2象限
            return 270 + angle;
        }
    }

    /**
     * Distance of the ball's corner from the background's corner, counted in units of pixelPerUnit
     * from the last onLayout.
     */
    private void updateValue() {
        //根据球的位置计算当前值
        valueX = (int) ((ballX - bgLeft) / (pixelPerUnit));
        valueY = (int) ((ballY - bgTop) / (pixelPerUnit));
    }

    /**
     * Decodes the resource and scales it to the current bgSize; the next onLayout scales it again
     * to the size chosen there, and no redraw is requested here.
     */
    public void setBackground(int bgDrawableId){
        bgBitmap = BitmapFactory.decodeResource(getResources(), bgDrawableId);

        if (null == bgBitmap) {
            Paint paint = new Paint();
            paint.setColor(0x8FECECEC);
            bgBitmap = BitmapUtils.createSolidBitmap((int) bgSize, paint);
        } else {
            bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, (int) bgSize, (int) bgSize);
        }
    }

    public void setValueMax(int valueMax) {
        this.valueMax = valueMax;
    }

    public int getValueMax() {
        return valueMax;
    }

    public int getValueX() {
        return valueX;
    }

    /**
     * Clamps to 0..valueMax and places the ball's corner by the inverse of updateValue. Before the
     * first onLayout pixelPerUnit is 0, so every value puts the ball at bgLeft.
     */
    public void setValueX(int valueX) {
        if (valueX < 0) valueX = 0;
        else if (valueX > valueMax) valueX = valueMax;
        this.valueX = valueX;
        ballX = valueX * (pixelPerUnit) + bgLeft;
        invalidate();
    }

    public int getValueY() {
        return valueY;
    }

    public void setValueY(int valueY) {
        if (valueY < 0) valueY = 0;
        else if (valueY > valueMax) valueY = valueMax;
        this.valueY = valueY;
        ballY = valueY * (pixelPerUnit) + bgTop;
        invalidate();
    }

    /**
     * When false, onTouchEvent leaves the ball where it is and passes the event to View's default
     * handling, though the listener is still called.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setOnRockerTouchListener(RockerTouchListener onRockerTouchListener) {
        this.rockerTouchListener = onRockerTouchListener;
    }
}
