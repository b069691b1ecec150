/*
 * A horizontal fine-tune control: a ball image over a background track moves one step left or
 * right per tap of the side buttons, and every 200 ms while one is held. The constructor applies
 * styled attributes to the inflated children and starts at the middle step. onLayout turns the
 * track width into pixels per step and places the ball from position. Taps, held presses and
 * setPosition share position and pixelsPerStep. Each button step plays the click sound, or the
 * centre sound on the middle step.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.SoundUtils;

/**
 * 横向微调布局
 */
public class HorizontalTrimView extends LinearLayout {
    /**
     * Step index; the buttons keep it within 0 to max.
     */
    private int position;
    private int max;
    private ImageView ballIv;
    private CustomButton leftBtn;
    private CustomButton rightBtn;
    private ImageView backgroundIv;


    private float pixelsPerStep = 0f; // 每步需要移动的像素值
    private int centrePosition = 0; // 使位置居中的position值


    public HorizontalTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_auto_trim, this);

        //加载配置
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrimView);
        // Defaults to 32 steps; onLayout divides the track width by it, e.g. 320 px over 32 steps
        // gives 10 px per step.
        max = ta.getInt(R.styleable.TrimView_max, 32);
        Drawable ballDrawable = ta.getDrawable(R.styleable.TrimView_ball);
        Drawable leftDrawable = ta.getDrawable(R.styleable.TrimView_left_bg);
        Drawable rightDrawable = ta.getDrawable(R.styleable.TrimView_right_bg);
        Drawable backgroundDrawable = ta.getDrawable(R.styleable.TrimView_background);

        // Truncated to whole pixels; 0 means not set and leaves the layout file's value in place.
        int buttonMargin = (int) ta.getDimension(R.styleable.TrimView_button_margin, 0);
        int buttonSize = (int) ta.getDimension(R.styleable.TrimView_button_size, 0);
        int bgWidth = (int) ta.getDimension(R.styleable.TrimView_bg_width, 0);

        ta.recycle();

        //初始化view

        leftBtn = findViewById(R.id.left_btn);
        rightBtn = findViewById(R.id.right_btn);

        backgroundIv = findViewById(R.id.background_iv);
        ballIv = findViewById(R.id.ball_iv);

        ballIv.setImageDrawable(ballDrawable);
        leftBtn.setImageDrawable(leftDrawable);
        rightBtn.setImageDrawable(rightDrawable);

        // With no track width the drawable becomes the image content. Otherwise it becomes the
        // background and the width is forced, and this cast needs the track to sit inside a
        // RelativeLayout.
        if (bgWidth == 0) {
            backgroundIv.setImageDrawable(backgroundDrawable);
        } else {
            backgroundIv.setBackground(backgroundDrawable);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backgroundIv.getLayoutParams();
            layoutParams.width = bgWidth;

        }

        LinearLayout.LayoutParams leftBtnLp = (LinearLayout.LayoutParams) leftBtn.getLayoutParams();
        LinearLayout.LayoutParams rightBtnLp = (LinearLayout.LayoutParams) rightBtn.getLayoutParams();

        // The params are edited before the first measure, so that pass picks them up.
        if (buttonMargin != 0) {
            leftBtnLp.rightMargin = buttonMargin;
            rightBtnLp.leftMargin = buttonMargin;
        }

        if (buttonSize != 0) {
            leftBtnLp.width = buttonSize;
            leftBtnLp.height = buttonSize;
            rightBtnLp.width = buttonSize;
            rightBtnLp.height = buttonSize;
        }

        // Middle step, e.g. 16 of 32 or 15 of 31, the same value onLayout stores as
        // centrePosition.
        position = max / 2;


        //绑定监听器
        bindListeners();

        //设置音效
        setSoundIds(R.raw.btn_trim_click, R.raw.btn_trim_centre);

    }

    private void bindListeners() {
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves relative to the ball's current x instead of recomputing from position, so
                // it relies on onLayout having placed the ball from position.
                if (position > 0) {//还没有到最左端
                    position--;
                    ballIv.setX(ballIv.getX() - pixelsPerStep);
                    //播放音效
                    playSound();
                }
            }
        });

        // 长按事件
        leftBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts the repeat loop at once; returning true consumes the long click so no
                // single click fires on release.
                leftLongPressed = true;
                handler.post(repeatRunnable);
                return true;
            }
        });

        // 触摸事件
        leftBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release or cancel stops the shared repeat loop; returning false keeps the
                // button's own pressed state, click and long-click handling.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    leftLongPressed = false;
                    handler.removeCallbacks(repeatRunnable);
                }
                return false;
            }
        });


        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < max) {//还没有到最右端
                    position++;
                    ballIv.setX(ballIv.getX() + pixelsPerStep);
                    //播放音效
                    playSound();
                }
            }
        });

        // 长按事件
        rightBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rightLongPressed = true;
                handler.post(repeatRunnable);
                return true;
            }
        });

        // 触摸事件
        rightBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    rightLongPressed = false;
                    handler.removeCallbacks(repeatRunnable);
                }
                return false;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LogUtils.print(getClass().getName(), "--onLayout--");

        // Recomputed on every layout pass, then the ball is re-placed from position, which
        // discards any drift from relative moves.
        pixelsPerStep = backgroundIv.getWidth() / (float) max;
        centrePosition = max / 2;
        // Centres the ball on the step: a 10 px step, position 16 and a 40 px ball give x = 160 -
        // 20 = 140.
        ballIv.setX(pixelsPerStep * position - ballIv.getWidth() / 2);
    }


    /**
     * 设置滑块位置
     *
     * @param position 位置
     */
    public void setPosition(int position) {
        // Stored without a range check. Before the first layout pixelsPerStep is 0, but onLayout
        // then re-places the ball from this value.
        this.position = position;
        ballIv.setX(pixelsPerStep * position - ballIv.getWidth() / 2);
    }

    /**
     * 获取当前position
     *
     * @return 位置
     */
    public int getPosition() {
        return position;
    }

    public int getMax() {
        return max;
    }


    /**
     * 播放音效
     */
    private void playSound() {
        // A click id of 0 silences every step, the centre one included.
        if (clickSoundId != 0) { // 先设置的点击音效
            if (centreSoundId != 0 && position == centrePosition) {// 同时滑块到达中点,同时设置中间声音，那么播放中间声音
                SoundUtils.play(getContext(), centreSoundId);
            } else {//通用的点击声音
                SoundUtils.play(getContext(), clickSoundId);
            }
        }
    }

    /**
     * 设置微调时的音效
     *
     * @param clickSoundId  点击效果
     * @param centreSoundId 回到中位状态效果
     */
    public void setSoundIds(int clickSoundId, int centreSoundId) {
        this.clickSoundId = clickSoundId;
        this.centreSoundId = centreSoundId;
    }


    /**
     * Set to the library defaults by the constructor; setSoundIds replaces both.
     */
    private int clickSoundId;
    private int centreSoundId;

    // 处理左边按钮长按事件的变量
    private boolean leftLongPressed = false;
    // 处理右边按钮长按事件的变量
    private boolean rightLongPressed = false;

    //通过Handle 执行左右移动滑块的操作.
    private Handler handler = new Handler();

    /**
     * Serves both buttons with left checked first. It reposts itself every 200 ms, even at an end
     * stop, until a release or cancel removes it.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (leftLongPressed) {
                if (position > 0) {// leftButton连续按
                    position--;
                    ballIv.setX(ballIv.getX() - pixelsPerStep);
                    playSound();
                }
            } else if (rightLongPressed) {
                if (position < max) {// rightButton连续按
                    position++;
                    ballIv.setX(ballIv.getX() + pixelsPerStep);
                    playSound();
                }
            }
            handler.postDelayed(this, 200); // 勿忘给handler设定一个延迟的事件，否则这个runnable只执行一次
        }
    };
}
