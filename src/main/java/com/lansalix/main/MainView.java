/*
 * Lets the user pick a robot frame by tapping one of two frame images and a motor type with two
 * mutually exclusive checkboxes, and opens the building, coding and control screens. Checking a
 * motor box posts message 409 to a worker thread that has its own looper. That thread calls
 * set_mode to pack robot_type and motor_type into a MAVLink set-mode packet. It then sends the
 * packet through MainApplication.instance.os or through sendData, depending on linkBool. The UI
 * thread writes robot_type and motor_type, the worker reads them and advances seqid, and the
 * worker is started in onCreate and its looper quit in onDestroy.
 */
package com.lansalix.main;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_set_mode;

import java.io.IOException;

public class MainView extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each value is the number set_mode packs into bits 16 to 23 of custom_mode; this screen only
     * ever assigns ESC and BRUSH, never SERVO.
     */
    public enum MotorType {
        ESC(0),
        BRUSH(1),
        SERVO(2);

        private int value;

        private MotorType(int value) {
            this.value = value;
        }
    }

    /**
     * Each value is the number set_mode packs into the top byte of custom_mode; this screen only
     * selects UAV_8_H and UAV_4_X.
     */
    public enum RobotType {
        UAV_8_H(0),
        UAV_4_X(1),
        UGV_4(2),
        UGV_2(3),
        USER_DEFINED(4);

        private int value;

        private RobotType(int value) {
            this.value = value;
        }
    }
    MainApplication mainApplication;//应用程序全局变量
    MainviewThread mainviewThread;
    MainApplication.OtherWifiThread otherWifiThread;
    Handler myHandler;
    Message msg;
    Message msg_send;
    /**
     * Copied from MainApplication at each frame tap; a tap that selects a frame without a
     * heartbeat returns before the motor boxes appear or reset_heartbeat is called.
     */
    Boolean get_heartbeat;
    SoundPool soundPool;//声明一个SoundPool
    int keySound;
    CheckBox motor_brush;
    CheckBox motor_brushless;
    Boolean motor_brush_checked = false;
    Boolean motor_brushless_checked = false;
    ImageView uav_8_h;
    ImageView uav_4_x;

    /**
     * Selection state of each frame image; a tap that gets past the heartbeat check clears the
     * other frame's flag and image.
     */
    Boolean uav_8_h_down = false;
    Boolean uav_4_x_down = false;
    /**
     * Starts at -1 so the first packet sent gets sequence number 0.
     */
    int seqid = -1;
    /**
     * Read on the worker thread by set_mode, so a 409 message sends whatever robot_type and
     * motor_type the UI thread last set.
     */
    int robot_type = RobotType.UAV_8_H.value;//初始机器人类型为UAV_8_H
    int motor_type = MotorType.ESC.value;//初始电机类型为ESC
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_view);
        //接收主程序全局变量
        mainApplication = (MainApplication) getApplication();
        uav_4_x = findViewById(R.id.uav_4_x);
        uav_8_h = findViewById(R.id.uav_8_h);
        Log.i("mainapplication_test2","mainapplication_test2");
        Button button_control = findViewById(R.id.button_control);
        Button button_building = findViewById(R.id.button_building);
        Button button_coding = findViewById(R.id.button_coding);
        motor_brush = findViewById(R.id.motor_brush);
        motor_brushless = findViewById(R.id.motor_brushless);
        mainviewThread = new MainviewThread();
        new Thread(mainviewThread).start();
        uav_4_x.setOnClickListener(this);
        uav_8_h.setOnClickListener(this);
        button_control.setOnClickListener(this);
        button_building.setOnClickListener(this);
        button_coding.setOnClickListener(this);
        // Up to 10 streams at once; each click plays keySound at full volume on both channels,
        // priority 0, no loop, normal rate.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        keySound = soundPool.load(this, R.raw.key_sound1, 1);
        // The motor boxes stay hidden until a frame is selected while a heartbeat is present.
        motor_brush.setVisibility(View.INVISIBLE);
        motor_brushless.setVisibility(View.INVISIBLE);
        motor_brush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    soundPool.play(keySound, 1, 1, 0, 0, 1);
                    motor_brush_checked = true;
                    // Unchecking the other box fires its listener with false, which only clears
                    // its flag, so motor_type still ends as BRUSH.
                    motor_brushless.setChecked(false);
                    motor_type = MotorType.BRUSH.value;//改变电机类型
                    Log.i("motor_type1","motor_type:"+motor_type);
                    // 发送设置机器人类型命令
                    mainviewThread.mainViewHandler.sendEmptyMessage(409);
                }else {
                        // Reached when the user unchecks this box, or when the brushless box or
                        // onClick unchecks it; motor_type falls back to ESC but no packet is sent.
                        motor_brush_checked = false;
                        motor_type = MotorType.ESC.value;//改变电机类型
                }
            }
        });
        motor_brushless.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    soundPool.play(keySound, 1, 1, 0, 0, 1);
                    motor_brushless_checked = true;
                    // This fires the brush listener's unchecked branch, which also sets ESC, so
                    // motor_type is ESC either way.
                    motor_brush.setChecked(false);
                    motor_type = MotorType.ESC.value;//改变电机类型
                    Log.i("motor_type2","motor_type:"+motor_type);
                    mainviewThread.mainViewHandler.sendEmptyMessage(409);
                }else {
                    // Unlike the brush box, unchecking here leaves motor_type unchanged and sends
                    // nothing.
                    motor_brushless_checked = false;
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("onRestart_Test","-------onRestart-----");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.uav_8_h){
            // Example: with 8-H unselected and a heartbeat present, a tap fills it, sets
            // robot_type 0, clears the 4-X image and flag, shows both motor boxes and calls
            // reset_heartbeat.
            uav_8_h_down = !uav_8_h_down;
            get_heartbeat = mainApplication.isGet_heartbeat();
            soundPool.play(keySound, 1, 1, 0, 0, 1);
            executeAnimation(uav_8_h);
            if(uav_8_h_down){
                uav_8_h.setImageResource(R.drawable.uav_8_h_fill);
                robot_type = RobotType.UAV_8_H.value;
                if(!get_heartbeat){//还没连接设备则直接返回
                    return;
                }
            }else{
                uav_8_h.setImageResource(R.drawable.uav_8_h);
            }
            Log.i("getTag","getTag:"+uav_8_h.getTag());
            uav_4_x.setImageResource(R.drawable.uav_4_x);
            uav_4_x_down = false;
            // The 4-X flag was just cleared, so this tests only uav_8_h_down; unchecking the boxes
            // before hiding them fires their listeners, so a checked brush box returns motor_type
            // to ESC.
            if(uav_8_h_down|uav_4_x_down){
                motor_brush.setVisibility(View.VISIBLE);
                motor_brushless.setVisibility(View.VISIBLE);
            }else{
                motor_brush.setChecked(false);
                motor_brushless.setChecked(false);
                motor_brush.setVisibility(View.INVISIBLE);
                motor_brushless.setVisibility(View.INVISIBLE);
            }
            //重新连接
            mainApplication.reset_heartbeat();
        }
        if(id==R.id.uav_4_x){
            uav_4_x_down = !uav_4_x_down;
            get_heartbeat = mainApplication.isGet_heartbeat();
            soundPool.play(keySound, 1, 1, 0, 0, 1);
            Log.i("test100","uav_4_x:"+robot_type);
            executeAnimation(uav_4_x);
            if(uav_4_x_down){
                uav_4_x.setImageResource(R.drawable.uav_4_x_fill);
                robot_type = RobotType.UAV_4_X.value;
                if(!get_heartbeat){//还没连接设备则直接返回
                    return;
                }
            }else{
                uav_4_x.setImageResource(R.drawable.uav_4_x);
                // Deselecting 4-X restores the default robot_type UAV_8_H, while deselecting 8-H
                // leaves robot_type as it was.
                robot_type = RobotType.UAV_8_H.value;
            }
            uav_8_h.setImageResource(R.drawable.uav_8_h);
            uav_8_h_down = false;
            if(uav_8_h_down|uav_4_x_down){
                motor_brush.setVisibility(View.VISIBLE);
                motor_brushless.setVisibility(View.VISIBLE);
            }else{
                motor_brush.setChecked(false);
                motor_brushless.setChecked(false);
                motor_brush.setVisibility(View.INVISIBLE);
                motor_brushless.setVisibility(View.INVISIBLE);
            }
            //重新连接
            mainApplication.reset_heartbeat();
        }
        if(id==R.id.button_building){
            soundPool.play(keySound, 1, 1, 0, 0, 1);
            Intent intent = new Intent(this, BuildingView.class);
            startActivity(intent);
        }
        if(id==R.id.button_coding){
            soundPool.play(keySound, 1, 1, 0, 0, 1);
            Intent intent = new Intent(this, BlocklyActivity.class);
            startActivity(intent);
        }
        if(id==R.id.button_control){
            soundPool.play(keySound, 1, 1, 0, 0, 1);
            // The control screen opens only when MainApplication reports a connected device;
            // otherwise a short toast says the phone is not on the module's Wi-Fi.
            if (MainApplication.isDeviceConnected()){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(this,"手机未连接Mlink-video图传模块的Wi-Fi",Toast.LENGTH_SHORT).show();

            }
        }
    }

    public class MainviewThread implements Runnable{
        /**
         * Assigned on the worker thread inside run, so it stays null until that thread has
         * prepared its looper; onDestroy checks for this before quitting.
         */
        private Handler mainViewHandler;
        private Message msg;
        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare, so this handler is bound to the worker's looper and
            // handleMessage, including the stream write, runs off the UI thread.
            mainViewHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what){
                        case 409://发送设置机器人类型命令
                            byte[] byte_set_mode = set_mode();//要发送的模式消息
                            Log.i("motor_type_test","motor_type:"+motor_type+","+"byte_set_mode:"+byte_set_mode);
                            // When linkBool is set the bytes go straight to
                            // MainApplication.instance.os and an IOException is only printed;
                            // otherwise they go through sendData with true as its first argument.
                            if(mainApplication.linkBool){
                                try {
                                    MainApplication.instance.os.write(byte_set_mode);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                MainApplication.getInstance().sendData(true,byte_set_mode);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // This call blocks and dispatches messages until onDestroy quits the looper.
            Looper.loop();
        }
    }

    /**
     * Builds one encoded set-mode packet for target system 1. Example: robot_type UAV_4_X (1) and
     * motor_type BRUSH (1) give custom_mode 1<<24 | 1<<16 = 16842752 (0x01010000), and the low 16
     * bits stay zero.
     */
    public byte[] set_mode(){
        msg_set_mode message = new msg_set_mode();
        message.custom_mode = robot_type<<24|motor_type<<16;
        message.target_system = 1;
        MAVLinkPacket packet = message.pack();
        // Each packet takes the next seqid before the wrap check below, so 256 goes out as 0 and
        // the reset makes the next packet 1.
        packet.seq = ++seqid;
        if(seqid>255){
            seqid =0;
        }
        return packet.encodePacket();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pool and the key sound loaded into it.
        soundPool.release();
        // Each creation starts a send thread, so its looper ends with this screen.
        if (mainviewThread.mainViewHandler != null) {
            mainviewThread.mainViewHandler.getLooper().quit();
        }
    }

    /**
     * Shrinks the view to 85% about its centre over 100 ms, then one reverse repeat grows it back,
     * giving a 200 ms press effect.
     */
    private void executeAnimation(View view) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f,.85f,1f,.85f,Animation.RELATIVE_TO_SELF, .5f,Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(scaleAnimation);
    }
}
