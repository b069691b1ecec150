/*
 * Shows an interactive guide to drone parts: a NumberPicker scrolls through nine part names, and
 * each choice swaps the picture and the explanatory text. The picker index is the shared state:
 * currentValue starts at 4, the controller, and onCreate sets the matching image and text directly
 * before any scroll happens. Each change plays a click from a SoundPool and calls showPictureText,
 * which maps the index to a drawable and text. The pool is released in onDestroy.
 */
package com.lansalix.main;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BuildingView extends AppCompatActivity {

    ImageView imageView;
    TextView textView;
    NumberPicker np;
    DisplayMetrics display;

    SoundPool soundPool;
    int keySound,numberpicker_music;

    /**
     * Must stay in step with the entries of part; index 4 is 控制器, matching the image and text set
     * in onCreate.
     */
    private int currentValue = 4; // 记录当前值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_building_view);

        display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);

        // Up to 10 simultaneous streams on the music stream; load returns sound ids used later by
        // play.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        numberpicker_music=soundPool.load(this, R.raw.numberpicker_sound, 1);
        keySound=soundPool.load(this, R.raw.key_sound1, 1);

        ImageView building_back =findViewById(R.id.building_back);
        building_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are full left and right volume, priority 0, no loop and normal rate.
                soundPool.play(keySound,1,1,0,0,1);
                // Starts MainActivity without finishing this one, so this screen stays on the back
                // stack.
                Intent intent = new Intent(BuildingView.this,MainActivity.class);
                startActivity(intent);
            }
        });

        np = findViewById(R.id.numberpicker_building);
        imageView = findViewById(R.id.imageView_controller);
        textView = findViewById(R.id.textView_controller);


        ViewGroup.LayoutParams lp_img = imageView.getLayoutParams();
        // Integer division happens first; on a 1080-pixel-wide screen the width is 1080/5*2 = 432
        // and the height is 1080/5*10/8 = 270.
        lp_img.width = display.widthPixels/5*2;
        lp_img.height = display.widthPixels/5*10/8;
        imageView.setLayoutParams(lp_img);

        ViewGroup.LayoutParams lp_txt = textView.getLayoutParams();
        // The text box is 40 pixels wider than the image, 472 on a 1080-pixel screen, and its
        // height follows the text.
        lp_txt.width = display.widthPixels/5*2 + 40;
        lp_txt.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        textView.setLayoutParams(lp_txt);

        imageView.setBackgroundResource(R.drawable.controller);
        textView.setText("控制器对无人机进行控制， 是无人机的大脑。");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);


        // Order matters: the index of each name is the case number in showPictureText.
        String[]part={"螺旋桨","电机","机臂","机身","控制器","电池","驱动器","舵机","保护罩"};

        np.setDisplayedValues(part);
        np.setMinValue(0);
        // Range 0 to 8 covers the nine names, so every picker value has a case below.
        np.setMaxValue(part.length-1);
        np.setValue(currentValue);

        np.setTextSize(58);
        // Blocking focus on the child editor stops the keyboard from opening for typed input.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止点击
        // Without wrapping, scrolling stops at 螺旋桨 and 保护罩 instead of cycling round.
        np.setWrapSelectorWheel(false);  // 设置是否循环滚动
        np.setSelectionDividerHeight(0); //去除上下两条分割线，让numberpicker更美观(默认蓝线)

        // 监听 NumberPicker 的值变化
        np.setOnValueChangedListener((picker, oldVal, newVal) -> {
            soundPool.play(numberpicker_music,1,1,0,0,1);
            // 更新当前值
            currentValue = newVal;
            // 根据当前值设置 ImageView 的图片和 TextView 的文字
            showPictureText();
        });

    }
    /**
     * Reads currentValue, not the picker, so callers must update the field first; a value outside
     * 0 to 8 leaves the view unchanged.
     */
    private void showPictureText() {
        switch (currentValue) {
            case 0:
                // 设置螺旋桨的图片和文字
                imageView.setBackgroundResource(R.drawable.propeller);
                textView.setText("螺旋桨旋转的时候会对空气产生推力，因为力的反作用，空气又会对无人机产生推力，使得无人机运动。其材质一般为塑料。");
                // The longer texts (cases 0, 5 and 8) are left-aligned, and the short ones are
                // centred.
                textView.setGravity(Gravity.LEFT);
                break;
            case 1:
                // 设置电机的图片和文字
                imageView.setBackgroundResource(R.drawable.motor);
                textView.setText("电机为螺旋桨提供旋转的动力。");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 2:
                // 设置机臂的图片和文字
                imageView.setBackgroundResource(R.drawable.arm);
                textView.setText("机臂撑起了无人机的结构，是无人机的骨骼。");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 3:
                // 设置机身的图片和文字
                imageView.setBackgroundResource(R.drawable.body);
                textView.setText("机身对无人机进行装饰，是无人机的皮肤。");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 4:
                // 设置控制器的图片和文字
                imageView.setBackgroundResource(R.drawable.controller);
                textView.setText("控制器对无人机进行控制， 是无人机的大脑。");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 5:
                // 设置电池的图片和文字
                imageView.setBackgroundResource(R.drawable.battery);
                textView.setText("电池为各部件的工作提供动力，是无人机的能量来源。");
                textView.setGravity(Gravity.LEFT);
                break;
            case 6:
                // 设置驱动器的图片和文字
                imageView.setBackgroundResource(R.drawable.driver);
                textView.setText("驱动器为电机的工作保驾护航。");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 7:
                // 设置舵机的图片和文字
                imageView.setBackgroundResource(R.drawable.steering_engine);
                textView.setText("舵机用于机器转向，不同于电机。");
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 8:
                // 设置保护罩的图片和文字
                imageView.setBackgroundResource(R.drawable.shield);
                textView.setText("保护螺旋桨及其保护操作者的安全，防止被旋转的螺旋桨打伤。");
                textView.setGravity(Gravity.LEFT);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded sounds; after this the pool cannot play them.
        soundPool.release();
    }
}
