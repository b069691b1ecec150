/*
 * Runs a fullscreen screen where two groups of three text blocks can be shown by two buttons and
 * dragged with a finger. onCreate hides all six blocks and routes their touches to onTouch;
 * pressing a group button shows that group and, on its first press, records each block's layout
 * bounds as its home position. onTouch moves the touched block by re-laying out its frame as the
 * finger moves. On release it animates the block's translation either back to the recorded home or
 * to a column at 68% of the screen width, and in the second case hides the group's other two
 * blocks. Reset restarts the activity, which clears all of this state.
 */
package com.lansalix.main;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CodingView extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Animators from the most recent release; each release replaces both, so they only ever refer
     * to the last block that was let go.
     */
    ObjectAnimator animX;
    ObjectAnimator animY;
    ImageView coding_back;
    TextView coding_led,coding_motor,coding_led1,coding_motor1,coding_speaker,coding_speaker1;
    Button button1,button2,reset,start;

    /**
     * Drag state shared across touch events: lastX/lastY are the last raw pointer position,
     * left/top/right/bottom the touched block's current layout frame, and dx/dy the offset of the
     * last move.
     */
    int lastX, lastY, left,top,right,bottom,dx,dy;
    /**
     * startLeft to startBottom hold the touched block's frame at finger-down. The numbered sets
     * are the home frames of group one (suffixes 1, 2, 3) and group two (11, 21, 31), filled in by
     * the group buttons and read on release.
     */
    int startX,startY,startLeft,startRight,startTop,startBottom,startLeft1,startRight1,startTop1,startBottom1,startLeft11,startRight11,startTop11,startBottom11;
    int startLeft2,startRight2,startTop2,startBottom2,
    startLeft21,startRight21,startTop21,startBottom21,
            startLeft3,startRight3,startTop3,startBottom3,
    startLeft31,startRight31,startTop31,startBottom31;
    /**
     * Becomes true once any block is dropped on the right half and is never cleared in this
     * instance; after that, showing one group no longer hides the other.
     */
    Boolean dragflag = false;
    DisplayMetrics display;
    /**
     * Pixel size of the display, used in onTouch both to split the screen into halves and to place
     * the right-hand column.
     */
    int screenHeight,screenWidth;
    SoundPool soundPool;//声明一个SoundPool
    /**
     * Sample id returned by load, played when the back image is tapped.
     */
    int keySound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置当前窗体标志：全屏显示，隐藏所有窗口装饰（例如状态条）或其他窗口内容
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_coding_view);

        // The metrics are read once here, so onTouch keeps using this size for the life of the
        // instance.
        display = new DisplayMetrics();
        //获取显示器属性
        getWindowManager().getDefaultDisplay().getMetrics(display);
        //获取屏幕宽度
        screenWidth = display.widthPixels;
        //获取屏幕高度
        screenHeight = display.heightPixels;


        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        keySound = soundPool.load(this, R.raw.key_sound1, 1); //声音素材放在res/raw里，第2个参数即为资源文件，第3个为优先级



        // Each view looked up here is held in a field and shared by the click handlers and
        // onTouch.
        coding_back = findViewById(R.id.coding_back);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        coding_motor = findViewById(R.id.coding_motor);
        coding_led = findViewById(R.id.coding_led);
        coding_speaker = findViewById(R.id.coding_speaker);
        coding_motor1 = findViewById(R.id.coding_motor1);
        coding_led1 = findViewById(R.id.coding_led1);
        coding_speaker1 = findViewById(R.id.coding_speaker1);
        reset = findViewById(R.id.button_reset);
        start = findViewById(R.id.button_start);

        // All six blocks start hidden and only the group buttons make them visible, so a block
        // cannot be touched before its group's home bounds have been recorded.
        coding_motor.setVisibility(View.INVISIBLE);
        coding_led.setVisibility(View.INVISIBLE);
        coding_speaker.setVisibility(View.INVISIBLE);
        coding_motor1.setVisibility(View.INVISIBLE);
        coding_led1.setVisibility(View.INVISIBLE);
        coding_speaker1.setVisibility(View.INVISIBLE);

        //设置监听器，要求监听器符合标准OnTouchListener
        coding_motor.setOnTouchListener(this);
        coding_led.setOnTouchListener(this);
        coding_speaker.setOnTouchListener(this);
        coding_motor1.setOnTouchListener(this);
        coding_led1.setOnTouchListener(this);
        coding_speaker1.setOnTouchListener(this);


        // Read during onCreate, before the first layout pass, so these reflect the view's position
        // before it has been laid out.
        startX = (int)coding_motor.getX();
        startY = (int)coding_motor.getY();

        // Plays the key sound and starts MainView; this activity is not finished here, so it stays
        // on the back stack.
        coding_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //播放
                soundPool.play(keySound, 1, 1, 0, 0, 1);
                //跳转主界面
                Intent intent = new Intent(CodingView.this, MainView.class);
                startActivity(intent);
            }
        });
        //显示第一组模块并记录其初始位置
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches show group one; only before the first right-side drop does it also
                // hide group two, so until then the user sees one group at a time.
                if (dragflag) {
                    coding_motor.setVisibility(View.VISIBLE);
                    coding_led.setVisibility(View.VISIBLE);
                    coding_speaker.setVisibility(View.VISIBLE);
                }else{
                    coding_motor.setVisibility(View.VISIBLE);
                    coding_led.setVisibility(View.VISIBLE);
                    coding_speaker.setVisibility(View.VISIBLE);
                    coding_motor1.setVisibility(View.INVISIBLE);
                    coding_led1.setVisibility(View.INVISIBLE);
                    coding_speaker1.setVisibility(View.INVISIBLE);
                }
                // These bounds are the snap-back target for each block in this group. They stay 0
                // until this button has been pressed, and are read at the first press only: later
                // the layout frame is wherever the last drag released the block.
                if (startRight1 == 0) {
                    startLeft1 = coding_motor.getLeft();
                    startRight1 = coding_motor.getRight();
                    startTop1 = coding_motor.getTop();
                    startBottom1 = coding_motor.getBottom();

                    startLeft2 = coding_led.getLeft();
                    startRight2 = coding_led.getRight();
                    startTop2 = coding_led.getTop();
                    startBottom2 = coding_led.getBottom();

                    startLeft3 = coding_speaker.getLeft();
                    startRight3 = coding_speaker.getRight();
                    startTop3 = coding_speaker.getTop();
                    startBottom3 = coding_speaker.getBottom();
                }

            }
        });
        //显示第二组模块并记录其初始位置
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors button1 for group two, hiding group one only while dragflag is still
                // false.
                if (dragflag) {
                    coding_motor1.setVisibility(View.VISIBLE);
                    coding_led1.setVisibility(View.VISIBLE);
                    coding_speaker1.setVisibility(View.VISIBLE);
                }else{
                    coding_motor1.setVisibility(View.VISIBLE);
                    coding_led1.setVisibility(View.VISIBLE);
                    coding_speaker1.setVisibility(View.VISIBLE);
                    coding_motor.setVisibility(View.INVISIBLE);
                    coding_led.setVisibility(View.INVISIBLE);
                    coding_speaker.setVisibility(View.INVISIBLE);
                }
                // Same one-time capture as group one: a zero right edge is taken to mean the
                // bounds were never recorded, so later presses do not overwrite group two's home.
                if (startRight11 == 0) {
                    startLeft11 = coding_motor1.getLeft();
                    startRight11 = coding_motor1.getRight();
                    startTop11 = coding_motor1.getTop();
                    startBottom11 = coding_motor1.getBottom();

                    startLeft21 = coding_led1.getLeft();
                    startRight21 = coding_led1.getRight();
                    startTop21 = coding_led1.getTop();
                    startBottom21 = coding_led1.getBottom();

                    startLeft31 = coding_speaker1.getLeft();
                    startRight31 = coding_speaker1.getRight();
                    startTop31 = coding_speaker1.getTop();
                    startBottom31 = coding_speaker1.getBottom();
                }
            }
        });
        //重置
        reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reset works by finishing this instance and starting a new one from the same
                // intent, so every field, including home bounds, dragflag, the disabled buttons
                // and every block's translation, starts fresh.
                finish();
                startActivity(getIntent());//重置
            }});
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

            }
        });
    }

    //重加载
    public void refresh() {
        this.onCreate(null);
    }

    //实现OnTouchListener中的抽象函数onTouch，参数View v是被触摸的对象
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //getAction函数用于判断事件类型在MotionEvent类中定义，有多个，此处使用三种
        switch (event.getAction()) {
            // Finger-down snapshot: the block's current layout frame, which already includes
            // earlier drags because those move the frame through layout, and the raw screen
            // pointer that the first move's delta is measured from.
            case MotionEvent.ACTION_DOWN: {
                //获取按下时初始位置
                startLeft = v.getLeft();
                startRight = v.getRight();
                startTop = v.getTop();
                startBottom = v.getBottom();
                // A tap without a move ends with this frame, not the previous drag's.
                left = startLeft; right = startRight; top = startTop; bottom = startBottom;
                //getRawX和getRawY函数用于获取按下点在整个屏幕的位置
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                // Logs group one's recorded home edges; it has no effect on the drag.
                Log.i("animatorStartLeftRight1", "position"+startLeft1+", "+startRight1);
                break;
            }
            // On release the pointer's raw x picks the target: at or left of the screen midpoint
            // sends the block home, right of it sends the block to the right column. Both branches
            // animate translation only; the layout frame stays where the drag left it, so each
            // target is computed as a difference of centres.
            case MotionEvent.ACTION_UP: {
                //如果抬起点x值不超过屏幕一半，移回初始位置
                if(((int) event.getRawX())<=(screenWidth*0.5)) {
                    Log.i("animatordx2", "position"+dx+", "+dy);
                    Log.i("animator2", "position"+v.getLeft()+", "+top+", "+right+", "+bottom);
                    Log.i("animatorStartLeftRight2", "position"+startLeft1+", "+startRight1);
                    // Home target: translation equals the home centre minus the current frame
                    // centre, so the drawn block lands centred on home. Example: home 100..300
                    // (centre 200) and frame after drag 400..600 (centre 500) give translationX =
                    // -(500 - 200) = -300, drawing the block at 100..300. Centres use integer
                    // division, so an odd sum loses half a pixel.
                    if (v.getId() == coding_motor.getId()) {
                        animX = ObjectAnimator.ofFloat(coding_motor, "translationX",
                                -((left + right) / 2 - (startLeft1 + startRight1) / 2));
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_motor, "translationY",
                                -((top + bottom) / 2 - (startTop1 + startBottom1) / 2));
                        animY.setDuration(500);
                        animY.start();
                    }else if(v.getId() == coding_led.getId()){
                        animX = ObjectAnimator.ofFloat(coding_led, "translationX",
                                -((left + right) / 2 - (startLeft2 + startRight2) / 2));
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_led, "translationY",
                                -((top + bottom) / 2 - (startTop2 + startBottom2) / 2));
                        animY.setDuration(500);
                        animY.start();
                    }else if (v.getId() == coding_speaker.getId()) {
                        animX = ObjectAnimator.ofFloat(coding_speaker, "translationX",
                                -((left + right) / 2 - (startLeft3 + startRight3) / 2));
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_speaker, "translationY",
                                -((top + bottom) / 2 - (startTop3 + startBottom3) / 2));
                        animY.setDuration(500);
                        animY.start();
                    }else if(v.getId() == coding_motor1.getId()){
                        animX = ObjectAnimator.ofFloat(coding_motor1, "translationX",
                                -((left + right) / 2 - (startLeft11 + startRight11) / 2));
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_motor1, "translationY",
                                -((top + bottom) / 2 - (startTop11 + startBottom11) / 2));
                        animY.setDuration(500);
                        animY.start();
                    }else if(v.getId() == coding_led1.getId()){
                        animX = ObjectAnimator.ofFloat(coding_led1, "translationX",
                                -((left + right) / 2 - (startLeft21 + startRight21) / 2));
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_led1, "translationY",
                                -((top + bottom) / 2 - (startTop21 + startBottom21) / 2));
                        animY.setDuration(500);
                        animY.start();
                    }else if(v.getId() == coding_speaker1.getId()){
                        animX = ObjectAnimator.ofFloat(coding_speaker1, "translationX",
                                -((left + right) / 2 - (startLeft31 + startRight31) / 2));
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_speaker1, "translationY",
                                -((top + bottom) / 2 - (startTop31 + startBottom31) / 2));
                        animY.setDuration(500);
                        animY.start();
                    }
                    break;
                }else {
                    //如果抬起点x值大于屏幕一半，移到右侧
                    dragflag = true;
                    // Right target: (0.68w + 0.68w + width) / 2 is a centre at 0.68w + width / 2,
                    // so the block's left edge lands at 68% of the screen width. Example: w =
                    // 1000, width 200 and frame centre 500 give translationX = 780 - 500 = 280,
                    // drawing the block at 680..880. Vertically every group-one block is moved to
                    // the centre of the motor block's home row.
                    if (v.getId() == coding_motor.getId()) {
                        animX = ObjectAnimator.ofFloat(coding_motor, "translationX",
                                (float) (screenWidth * 0.68 + screenWidth * 0.68 + v.getWidth()) / 2 - (left + right) / 2);
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_motor, "translationY",
                                (startTop1 + startBottom1) / 2 - (top + bottom) / 2);
                        animY.setDuration(500);
                        animY.start();
                        // The other two blocks of the group are hidden and button1 is disabled, so
                        // this group cannot be shown again until the activity is reset.
                        coding_led.setVisibility(View.INVISIBLE);
                        coding_speaker.setVisibility(View.INVISIBLE);
                        button1.setEnabled(false);
                    }else if(v.getId() == coding_led.getId()){
                        animX = ObjectAnimator.ofFloat(coding_led, "translationX",
                                (float) (screenWidth * 0.68 + screenWidth * 0.68 + v.getWidth()) / 2 - (left + right) / 2);
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_led, "translationY",
                                (startTop1 + startBottom1) / 2 - (top + bottom) / 2);
                        animY.setDuration(500);
                        animY.start();
                        coding_motor.setVisibility(View.INVISIBLE);
                        coding_speaker.setVisibility(View.INVISIBLE);
                        button1.setEnabled(false);


                    }else if (v.getId() == coding_speaker.getId()) {
                        animX = ObjectAnimator.ofFloat(coding_speaker, "translationX",
                                (float) (screenWidth * 0.68 + screenWidth * 0.68 + v.getWidth()) / 2 - (left + right) / 2);
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_speaker, "translationY",
                                (startTop1 + startBottom1) / 2 - (top + bottom) / 2 );
                        animY.setDuration(500);
                        animY.start();
                        coding_motor.setVisibility(View.INVISIBLE);
                        coding_led.setVisibility(View.INVISIBLE);
                        button1.setEnabled(false);


                    }else if(v.getId() == coding_motor1.getId() ){
                        animX = ObjectAnimator.ofFloat(coding_motor1, "translationX",
                                (float) (screenWidth * 0.68 + screenWidth * 0.68 + v.getWidth()) / 2 - (left + right) / 2);
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_motor1, "translationY",
                                (startTop11 + startBottom11 ) / 2 - (top + bottom) / 2 + v.getHeight());
                        animY.setDuration(500);
                        animY.start();
                        coding_led1.setVisibility(View.INVISIBLE);
                        coding_speaker1.setVisibility(View.INVISIBLE);
                        button2.setEnabled(false);


                    }else if(v.getId() == coding_led1.getId()){
                        animX = ObjectAnimator.ofFloat(coding_led1, "translationX",
                                (float) (screenWidth * 0.68 + screenWidth * 0.68 + v.getWidth()) / 2 - (left + right) / 2);
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_led1, "translationY",
                                (startTop11 + startBottom11) / 2 - (top + bottom) / 2 + v.getHeight());
                        animY.setDuration(500);
                        animY.start();
                        coding_motor1.setVisibility(View.INVISIBLE);
                        coding_speaker1.setVisibility(View.INVISIBLE);
                        button2.setEnabled(false);


                    }else if(v.getId() == coding_speaker1.getId()){
                        animX = ObjectAnimator.ofFloat(coding_speaker1, "translationX",
                                (float) (screenWidth * 0.68 + screenWidth * 0.68 + v.getWidth()) / 2 - (left + right) / 2);
                        animX.setDuration(500);
                        animX.start();
                        animY = ObjectAnimator.ofFloat(coding_speaker1, "translationY",
                                (startTop11 + startBottom11) / 2 - (top + bottom) / 2  + v.getHeight());
                        animY.setDuration(500);
                        animY.start();
                        coding_motor1.setVisibility(View.INVISIBLE);
                        coding_led1.setVisibility(View.INVISIBLE);
                        button2.setEnabled(false);
                    }
                    break;
                }
            }
            // Dragging shifts the block's layout frame by the pointer movement since the previous
            // event. Raw coordinates are screen-based, so the delta is not disturbed by the block
            // itself moving under the finger.
            case MotionEvent.ACTION_MOVE: {
                //移动后位置-移动前位置，dx/dy是偏移的位置
                dx = (int) event.getRawX() - lastX;
                dy = (int) event.getRawY() - lastY;
                //v.getLeft()是获取当前View左边的位置
                left = v.getLeft() + dx;
                top = v.getTop() + dy;
                right = v.getRight() + dx;
                bottom = v.getBottom() + dy;

                Log.i("animatordx1", "position"+dx+", "+dy);
                //将左边位置，上边位置，右边位置，下边位置当做参数传参给layout方法
                v.layout(left, top, right, bottom);
                Log.i("animator1", "position"+left+", "+top+", "+right+", "+bottom);
                //还要重新获取当前手指的位置，因为每一次移动，都会产生偏移量，若不重新获取当前位置，就无法计算偏移量
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            }

        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this listener after the down.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound pool's resources when the activity goes away.
        soundPool.release();
    }
}
