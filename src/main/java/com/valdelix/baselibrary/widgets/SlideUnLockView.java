/*
 * A pill-shaped slide-to-unlock control: the user drags a ball bitmap from left to right over a
 * track with centred text, and a coloured fill follows the ball's right edge. onLayout decodes the
 * ball image and scales it to the view height. onTouchEvent moves the ball through
 * updateSlidePosition and calls OnUnLockListener.onSuccess once the ball reaches the right end.
 * Releasing earlier runs startResetAnimation, which slides the ball back to 0. The ball attribute
 * is required, so inflating without it throws.
 */
package com.valdelix.baselibrary.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;

/**
 * 一个带圆角的控件 支持通过ball的属性更换bitmap 使其左右滑动
 */
public class SlideUnLockView extends View {

    private int defaultColor;
    private int slideColor;
    private int ballResId;
    private String text;
    private int textSize;
    private int textColor;

    private Bitmap ballBitmap;
    private Paint defaultPaint;
    private Paint slidePaint;
    private Paint textPaint;
    private RectF defaultRect;
    private RectF slideRect;
    private Rect textBounds = new Rect();
    /**
     * Left x of the ball in px; onDraw clamps it to the range 0 to width minus ball width when
     * drawing.
     */
    private float slideOffset;
    /**
     * True only while a drag that began on the ball is in progress; unlocking clears it.
     */
    private boolean isSliding = false;

    /**
     * Half the inner height, so the rounded rectangles end in semicircles.
     */
    private int cornerRadius;

    public SlideUnLockView(Context context) {
        this(context, null);
    }

    public SlideUnLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideUnLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideUnLockView);
        defaultColor = typedArray.getColor(R.styleable.SlideUnLockView_default_color, Color.GRAY);
        slideColor = typedArray.getColor(R.styleable.SlideUnLockView_slide_color, Color.GREEN);
        ballResId = typedArray.getResourceId(R.styleable.SlideUnLockView_ball, -1);
        text = typedArray.getString(R.styleable.SlideUnLockView_text);
        // The fallback of 12 is in px and is not scaled for density.
        textSize = typedArray.getDimensionPixelOffset(R.styleable.SlideUnLockView_text_size, 12);
        textColor = typedArray.getColor(R.styleable.SlideUnLockView_text_color, Color.BLACK);

        typedArray.recycle();
        // Only the resource id is kept at this point; decoding waits until onLayout.
        if (ballResId == -1) {
            throw new RuntimeException("未设置滑动解锁图片");
        }
        initPaints(context);
    }

    private void initPaints(Context context) {

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        defaultPaint = new Paint();
        defaultPaint.setColor(defaultColor);
        slidePaint = new Paint();
        slidePaint.setColor(slideColor);
        // Starts empty, so no fill is drawn until the first drag move or reset animation sets it.
        slideRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 绘制整体
        canvas.drawRoundRect(defaultRect, cornerRadius, cornerRadius, defaultPaint);

        canvas.drawRoundRect(slideRect, cornerRadius, cornerRadius, slidePaint);


        //先将画笔移动到中间
        canvas.getClipBounds(textBounds);
        // textBounds first receives the canvas clip size, which is copied out here before
        // getTextBounds overwrites it.
        int cHeight = textBounds.height();
        int cWidth = textBounds.width();

        textPaint.setTextAlign(Paint.Align.LEFT);
        // text must be non-null by now, set by the attribute or by setText, because its length is
        // read here.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Centres the text's measured box: with a 300x60 clip and bounds of width 100, left 2,
        // height 20 and bottom 5, x = 150 - 50 - 2 = 98 and y = 30 + 10 - 5 = 35.
        float x = ((float) cWidth / 2f) - ((float) textBounds.width() / 2f) - textBounds.left;
        float y = (cHeight / 2f) + ((float) textBounds.height() / 2f) - textBounds.bottom;

        canvas.drawText(text, x, y, textPaint);


        // Applies the same clamp as updateSlidePosition, because touch-down sets slideOffset
        // without clamping.
        int rightMax = getWidth() - ballBitmap.getWidth();
        if (slideOffset < 0) {
            canvas.drawBitmap(ballBitmap, 0, 0, textPaint);
        } else if (slideOffset > rightMax) {
            canvas.drawBitmap(ballBitmap, rightMax, 0, textPaint);
        } else {
            canvas.drawBitmap(ballBitmap, slideOffset, 0, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The track spans the full width, ignoring horizontal padding, and the inner height
        // between the top and bottom padding.
        defaultRect = new RectF(0f, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());

        cornerRadius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;


        // Each layout pass decodes a fresh copy, so the previous scaled bitmap is recycled first.
        if (ballBitmap != null) {
            ballBitmap.recycle();
        }

        ballBitmap = BitmapFactory.decodeResource(getResources(), ballResId);

        //动态调整一下bitmap是否适合高度原比例不变
        int width = ballBitmap.getHeight();
        // width holds the bitmap's height, and the scale is the full view height over it: a
        // 100x100 image in a 60 px tall view scales by 0.6 to 60x60.
        int height = getHeight();
        //计算缩放比例
        float scale = (height * 1.0f) / (width * 1.0f);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The whole image is scaled, so a ball that isn't square keeps its shape.
        ballBitmap = Bitmap.createBitmap(ballBitmap, 0, 0, ballBitmap.getWidth(), ballBitmap.getHeight(), matrix, true);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN returns true even when the touch misses the ball, so the view still
                // receives the gesture's later events, which then do nothing.
                float xPos = event.getX();
                if (isTouchOnBall(xPos)) {
                    // Centres the ball under the finger; integer division rounds half of an odd
                    // width down.
                    slideOffset = xPos - ballBitmap.getWidth() / 2;
                    isSliding = true;
                    invalidate();
                } else {
                    isSliding = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (isSliding) {
                    // The furthest-left x for the ball at which its right edge meets the view's
                    // right edge.
                    int rightMax = getWidth() - ballBitmap.getWidth();

                    //整体的偏移量
                    updateSlidePosition(event.getX(), rightMax);
                    invalidate();

                    // The fill runs from the left edge to the ball's right edge, and is kept
                    // between one ball width and the view width.
                    float slideRight = event.getX() + ballBitmap.getWidth() / 2;

                    if (slideRight < ballBitmap.getWidth()) {
                        slideRight = ballBitmap.getWidth();
                    } else if (slideRight > getWidth()) {
                        slideRight = getWidth();
                    }
                    slideRect.set(0, getPaddingTop(), slideRight, getHeight() - getPaddingBottom());
                    // Reaching the right end ends the drag, so the listener fires once; later
                    // moves and the release are ignored, and the ball stays at the end.
                    if (slideOffset >= rightMax) {
                        isSliding = false;
                        invalidate();
                        if (unLockListener != null) {
                            unLockListener.onSuccess();
                        }
                    }

                } else {
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                if (isSliding) {
                    // This case has no break, so a drag release starts the animation and then
                    // falls through to default, returning super.onTouchEvent's result.
                    startResetAnimation();
                } else {
                    return true;
                }
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * 复位动画
     */
    private void startResetAnimation() {
        // Animates slideOffset from its current value to 0 over 300 ms, rebuilding the fill up to
        // the ball's right edge on each frame, inset by the horizontal paddings.
        ValueAnimator animator = ValueAnimator.ofFloat(slideOffset, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideOffset = (float) animation.getAnimatedValue();
                slideRect.set(getPaddingLeft(), getPaddingTop(),
                        slideOffset + ballBitmap.getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                invalidate();
            }
        });
        animator.start();

    }


    /**
     * Centres the ball on the finger and clamps it: a width of 300 and a 60 px ball give rightMax
     * 240, and x = 290 gives 260, which is clamped to 240.
     */
    private void updateSlidePosition(float eventXPos, float rightMax) {
        slideOffset = eventXPos - ballBitmap.getWidth() / 2;

        if (slideOffset < 0) {
            slideOffset = 0;
        } else if (slideOffset > rightMax) {
            slideOffset = rightMax;
        }
    }

    /**
     * The bounds are exclusive, so a touch exactly on the ball's left or right edge does not start
     * a drag.
     */
    private boolean isTouchOnBall(float xPos) {
        float maxX = slideOffset + ballBitmap.getWidth();
        float minX = slideOffset;
        return xPos < maxX && xPos > minX;
    }

    private OnUnLockListener unLockListener;

    public void setOnUnLockListener(OnUnLockListener onUnLockListener) {
        this.unLockListener = onUnLockListener;
    }

    public interface OnUnLockListener {
        void onSuccess();
    }

    /**
     * Does not invalidate, so the new text appears at the next redraw.
     */
    public void setText(String _text) {
        text = _text;
    }
}
