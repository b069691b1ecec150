/*
 * Draws a joystick ball over a square background and keeps the ball's position as a pixel offset
 * from the view centre, with y positive upward, bounded by a circle of radius pixels.
 * onSizeChanged fixes the sizes, radius and centre and prepares the bitmaps; onTouchEvent moves
 * the offset and onDraw paints from it. getXV and getYV scale the offset to 0..max per axis, and
 * setXV and setYV invert that scaling, so reads and writes are meaningful only after the first
 * size change.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

public class RockerView extends View {

    private Context context;

    /**
     * ARGB colours with alpha 0x8F for the solid bitmaps made when no image is set.
     */
    static final int ballColor = 0x8F3366FF;
    static final int bgColor = 0x8FECECEC;
    private Bitmap bgBitmap = null;
    private Bitmap ballBitmap = null;

    private int viewWidth;
    private int viewHeight;

    private int bgSize;
    private int ballSize;
    private int radius;

    /**
     * View centre in pixels, set in onSizeChanged.
     */
    private int[] centerPos = new int[2];
    /**
     * Ball centre minus view centre; x grows to the right and y grows upward, which is why the
     * touch and draw code flip the sign of y.
     */
    private int[] offset = new int[]{0, 0};

    private Paint paint;

    /**
     * Per-axis value range used only by getXV/getYV and setXV/setYV; changing it rescales the
     * values read without moving the ball.
     */
    private int maxX = 255;
    private int maxY = 255;

    private boolean touching = false;
    /**
     * When false, release recentres only the x axis and y keeps its last offset.
     */
    private boolean centreOnRelease = true;
    private boolean manual = true;// 是否允许手动拖动

    public RockerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Scales the decoded image to the current bgSize, then clamps the ball and redraws.
     */
    public void setBackgroundId(int resId) {
        bgBitmap = BitmapFactory.decodeResource(getResources(), resId);

        if (null == bgBitmap) {
            paint.setColor(bgColor);
            bgBitmap = BitmapUtils.createSolidBitmap(bgSize, paint);
        } else {
            bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgSize, bgSize);
        }
        limitToRadius();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;

        if (null != attrs) {
            // Only the ball size and the two images come from attributes; the background size is
            // always derived from the view size.
            TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.RockerView);
            bgBitmap = BitmapUtils.toBitmap(tArray.getDrawable(R.styleable.RockerView_bg_image));
            ballBitmap = BitmapUtils.toBitmap(tArray.getDrawable(R.styleable.RockerView_ball));
            ballSize = (int) tArray.getDimension(R.styleable.RockerView_ball_size, ViewUtils.dpToPx(this.context, 40));
        } else {
            ballSize = ViewUtils.dpToPx(context, 40);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    /**
     * bgSize stays 0 until onSizeChanged, which also sets radius, so this returns 0 before the
     * view has a size.
     */
    public float getXV() {
        if (bgSize <= 0)
            return 0;

        // Integer arithmetic, with offset times max halved before dividing by radius. Example:
        // maxX 255 and radius 80: offset 80 gives 10200 / 80 + 127 = 254, offset 0 gives 127, and
        // offset -80 gives -127 + 127 = 0.
        return (offset[0] * maxX / 2) / radius + maxX / 2;
    }

    public void setXV(int xv) {
        // This is the inverse of getXV, with no clamping and no redraw. Example: maxX 255 and
        // radius 40 make xv 255 give 128*40/127 = 40. A maxX below 2 makes the divisor zero.
        offset[0] = (xv - maxX / 2) * radius / (maxX / 2);
    }

    public float getYV() {
        if (bgSize <= 0)
            return 0;
        // Same scaling as getXV on the vertical axis; offsets above the centre give values above
        // maxY/2.
        return (offset[1] * maxY / 2) / radius + maxY / 2;
    }

    public void setYV(int yv) {
        // Same inverse as setXV for the y axis; the ball moves only at the next redraw.
        offset[1] = (yv - maxY / 2) * radius / (maxY / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtils.d("--onSizeChanged--");

        {
            // The laid-out size, so match_parent and wrap_content work as well as exact pixels.
            viewHeight = h;
            viewWidth = w;
        }

        // The background is square on the shorter side, drawn centred, and radius keeps the whole
        // ball inside it.
        // Example: a 240 px view and an 80 px ball give radius 80.
        bgSize = viewWidth > viewHeight ? viewHeight : viewWidth;
        radius = bgSize / 2 - ballSize / 2;

        // Bitmaps are rebuilt or rescaled on every size change, so the images follow the new
        // bgSize and ballSize.
        if (null == bgBitmap) {
            paint.setColor(bgColor);
            bgBitmap = BitmapUtils.createSolidBitmap(bgSize, paint);

        } else {
            bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgSize, bgSize);
        }

        if (null == ballBitmap) {
            paint.setColor(ballColor);
            ballBitmap = BitmapUtils.createSolidBitmap(ballSize, paint);

        } else {
            ballBitmap = BitmapUtils.scaleBitmap(ballBitmap, ballSize, ballSize);
        }

        // Example: a 300 by 240 view gives centre (150, 120) and bgSize 240.
        centerPos[0] = viewWidth / 2;
        centerPos[1] = viewHeight / 2;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // y is subtracted because offset[1] grows upward while canvas y grows downward.
        int ballX = centerPos[0] - ballSize / 2 + offset[0];
        int ballY = centerPos[1] - ballSize / 2 - offset[1];

        canvas.drawBitmap(bgBitmap, centerPos[0] - bgSize / 2, centerPos[1] - bgSize / 2, null);
        canvas.drawBitmap(ballBitmap, ballX, ballY, null);

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (manual) {
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press counts only inside a square of half-side bgSize/2 around the ball's
                    // current centre; otherwise touching stays false and later MOVE events are
                    // ignored until the next press.
                    if (Math.abs(touchX - (centerPos[0] + offset[0])) < (bgSize / 2) &&
                            Math.abs(touchY - (centerPos[1] - offset[1])) < (bgSize / 2)) {
                        touching = true;
                        offset[0] = touchX - centerPos[0];
                        offset[1] = centerPos[1] - touchY;

                        LogUtils.print((Math.pow(offset[0], 2) + Math.pow(offset[1], 2)) > Math.pow(radius, 2));

                        // Example: radius 80 and a touch offset (120, 160) of length 200 scale to
                        // (48, 64) on the circle; the int casts truncate toward zero.
                        if ((Math.pow(offset[0], 2) + Math.pow(offset[1], 2)) > Math.pow(radius, 2)) {
                            float dis = (float) Math.sqrt(Math.pow(offset[0], 2) + Math.pow(offset[1], 2));
                            offset[0] = (int) (offset[0] / dis * radius);
                            offset[1] = (int) (offset[1] / dis * radius);
                        } else {
                            if (Math.abs(offset[0]) > radius) {
                                offset[0] = (offset[0] > 0) ? radius : -radius;
                            }

                            if (Math.abs(offset[1]) > radius) {
                                offset[1] = (offset[1] > 0) ? radius : -radius;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only a gesture that started with an accepted press moves the ball.
                    if (touching) {
                        //改变摇杆的坐标
                        offset[0] = touchX - centerPos[0];
                        offset[1] = centerPos[1] - touchY;

                        //用勾股定理计算触摸点与摇杆中心的距离
                        //判断该距离是否在摇杆有效移动的范围内
                        if ((Math.pow(offset[0], 2) + Math.pow(offset[1], 2)) > Math.pow(radius, 2)) {
                            float dis = (float) Math.sqrt(Math.pow(offset[0], 2) + Math.pow(offset[1], 2));
                            offset[0] = (int) (offset[0] / dis * radius);
                            offset[1] = (int) (offset[1] / dis * radius);
                        } else {
                            if (Math.abs(offset[0]) > radius) {
                                offset[0] = (offset[0] > 0) ? radius : -radius;
                            }

                            if (Math.abs(offset[1]) > radius) {
                                offset[1] = (offset[1] > 0) ? radius : -radius;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // x always recentres on release; y does so only when centreOnRelease is set.
                    offset[0] = 0;
                    if (centreOnRelease)
                        offset[1] = 0;
                    touching = false;
                    break;
                default:
                    break;
            }
            // Redraws after every event, and the event is consumed even when a press missed the
            // ball.
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 偏移超出半径时按比例缩回到圆周上，并重绘
     */
    public void limitToRadius() {
        // Keeps the direction and truncates each component toward zero; the redraw happens even
        // when nothing moved.
        if ((Math.pow(offset[0], 2) + Math.pow(offset[1], 2)) > Math.pow(radius, 2)) {
            float dis = (float) Math.sqrt(Math.pow(offset[0], 2) + Math.pow(offset[1], 2));
            offset[0] = (int) (offset[0] / dis * radius);
            offset[1] = (int) (offset[1] / dis * radius);

        }

        invalidate();
    }

    /**
     * 设置X y值 = maxXY/2时的位置
     **/

    public void setCentre(boolean on) {
        // Turning it on also recentres the ball at once; turning it off leaves the ball where it
        // is.
        centreOnRelease = on;
        if (centreOnRelease) {
            offset[0] = 0;
            offset[1] = 0;

            limitToRadius();
        }
    }

    /**
     * 设置摇杆是否响应触摸
     **/
    public void setManual(boolean on) {
        // When false, touches fall through to View's default handling and the ball stays put.
        manual = on;
    }

    /**
     * 返回y 取值范围
     **/
    public int getMaxY() {
        return maxY;
    }

    public void setMaxY(int max) {
        maxY = max;
    }

    /**
     * 返回x 取值范围
     **/
    public int getMaxX() {
        return maxX;
    }

    /**
     * Does not move the ball; the next getXV reads the same offset on the new scale.
     */
    public void setMaxX(int max) {
        maxX = max;
    }
}
