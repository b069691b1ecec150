/*
 * A vertical fine-tune control: a ball image over a background track moves one step up per tap of
 * the top button and one step down per tap of the bottom button, repeating every 200 ms while
 * either is held. The constructor applies styled attributes to the inflated children and starts at
 * the middle step. onLayout turns the track height into pixels per step and places the ball from
 * position. Taps, held presses and setPosition share position and pixelsPerStep. Each button step
 * plays the click sound, or the centre sound on the middle step.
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
 * 纵向微调布局
 */
public class VerticalTrimView extends LinearLayout {
    /**
     * Step index, 0 at the top end; the buttons keep it within 0 to max.
     */
    private int position;
    private int max;
    private ImageView ballIv;
    private CustomButton topBtn;
    private CustomButton bottomBtn;
    private ImageView backgroundIv;


    private float pixelsPerStep = 0f; // 每步需要移动的像素值
    private int centrePosition = 0; // 使位置居中的position值


    public VerticalTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_auto_vertical_trim, this);

        //加载配置
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalTrimView);
        // Defaults to 32 steps; onLayout divides the track height by it, e.g. 640 px over 32 steps
        // gives 20 px per step.
        max = ta.getInt(R.styleable.VerticalTrimView_max, 32);
        Drawable ballDrawable = ta.getDrawable(R.styleable.VerticalTrimView_ball);
        Drawable topDrawable = ta.getDrawable(R.styleable.VerticalTrimView_top_bg);
        Drawable bottomDrawable = ta.getDrawable(R.styleable.VerticalTrimView_bottom_bg);
        Drawable backgroundDrawable = ta.getDrawable(R.styleable.VerticalTrimView_background);

        // Truncated to whole pixels; 0 means not set and leaves the layout file's value in place.
        int buttonMargin = (int) ta.getDimension(R.styleable.VerticalTrimView_button_margin, 0);
        int buttonSize = (int) ta.getDimension(R.styleable.VerticalTrimView_button_size, 0);
        int bgHeight = (int) ta.getDimension(R.styleable.VerticalTrimView_bg_height, 0);

        ta.recycle();
        LogUtils.i(bgHeight);
        //初始化view

        topBtn = findViewById(R.id.top_btn);
        bottomBtn = findViewById(R.id.bottom_btn);

        backgroundIv = findViewById(R.id.background_iv);
        ballIv = findViewById(R.id.ball_iv);

        ballIv.setImageDrawable(ballDrawable);
        topBtn.setImageDrawable(topDrawable);
        bottomBtn.setImageDrawable(bottomDrawable);

        // With no track height the drawable becomes the image content. Otherwise it becomes the
        // background and the height is forced, and this cast needs the track to sit inside a
        // RelativeLayout.
        if (bgHeight == 0) {
            backgroundIv.setImageDrawable(backgroundDrawable);
        } else {
            backgroundIv.setBackground(backgroundDrawable);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backgroundIv.getLayoutParams();
            layoutParams.height = bgHeight;

        }

        LinearLayout.LayoutParams topBtnLp = (LinearLayout.LayoutParams) topBtn.getLayoutParams();
        LinearLayout.LayoutParams bottomBtnLp = (LinearLayout.LayoutParams) bottomBtn.getLayoutParams();

        // The params are edited before the first measure, so that pass picks them up.
        if (buttonMargin != 0) {
            topBtnLp.bottomMargin = buttonMargin;
            bottomBtnLp.topMargin = buttonMargin;
        }

        if (buttonSize != 0) {
            topBtnLp.width = buttonSize;
            topBtnLp.height = buttonSize;
            bottomBtnLp.width = buttonSize;
            bottomBtnLp.height = buttonSize;
        }

        // Middle step, e.g. 16 of 32 or 15 of 31, matching the centrePosition that onLayout
        // computes.
        position = max / 2;


        //绑定监听器
        bindListeners();

        //设置音效
        setSoundIds(R.raw.btn_trim_click, R.raw.btn_trim_centre);

    }

    private void bindListeners() {
        topBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position falls toward 0 as the ball moves up, shifting y by one step from where
                // the ball is now rather than recomputing it from position.
                if (position > 0) {//还没有到最上端
                    position--;
                    ballIv.setY(ballIv.getY() - pixelsPerStep);
                    //播放音效
                    playSound();
                }
            }
        });

        // 长按事件
        topBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts the repeat loop at once; returning true consumes the long click so no
                // single click fires on release.
                topLongPressed = true;
                handler.post(repeatRunnable);
                return true;
            }
        });

        // 触摸事件
        topBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release or cancel stops the shared repeat loop; returning false keeps the
                // button's own pressed state, click and long-click handling.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    topLongPressed = false;
                    handler.removeCallbacks(repeatRunnable);
                }
                return false;
            }
        });


        bottomBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capped at max, so the ball can reach the bottom of the track but not go past it.
                if (position < max) {//还没有到最下端
                    position++;
                    ballIv.setY(ballIv.getY() + pixelsPerStep);
                    //播放音效
                    playSound();
                }
            }
        });

        // 长按事件
        bottomBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                bottomLongPressed = true;
                handler.post(repeatRunnable);
                return true;
            }
        });

        // 触摸事件
        bottomBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    bottomLongPressed = false;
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
        pixelsPerStep = backgroundIv.getHeight() / (float) max;
        centrePosition = max / 2;
        // Centres the ball on the step: a 20 px step, position 16 and a 40 px tall ball give y =
        // 320 - 20 = 300.
        ballIv.setY(pixelsPerStep * position - ballIv.getHeight() / 2);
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
        ballIv.setY(pixelsPerStep * position - ballIv.getHeight() / 2);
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

    // 处理上边按钮长按事件的变量
    private boolean topLongPressed = false;
    // 处理下边按钮长按事件的变量
    private boolean bottomLongPressed = false;

    //通过Handle 执行上下移动滑块的操作.
    private Handler handler = new Handler();

    /**
     * Serves both buttons with top checked first. It reposts itself every 200 ms, even at an end
     * stop, until a release or cancel removes it.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (topLongPressed) {
                if (position > 0) {// topButton连续按
                    position--;
                    ballIv.setY(ballIv.getY() - pixelsPerStep);
                    playSound();
                }
            } else if (bottomLongPressed) {
                if (position < max) {// bottomButton连续按
                    position++;
                    ballIv.setY(ballIv.getY() + pixelsPerStep);
                    playSound();
                }
            }
            handler.postDelayed(this, 200); // 勿忘给handler设定一个延迟的事件，否则这个runnable只执行一次
        }
    };
}
