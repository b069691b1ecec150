/*
 * Keeps a live copy of a MAVLink vehicle's state for the rest of the app: the heartbeat arm bit,
 * attitude in degrees, battery readings, and numbered parameter values returned in COMMAND_LONG
 * replies. Bytes arrive by two routes. One is a TCP socket that OtherWifiThread opens on a
 * background thread at startup; the other is the onReceiveData callback overridden from
 * BaseApplication. Both routes feed the same Parser and write the same fields through nearly
 * identical dispatch switches. Each decoded message sets a get_* flag, and callers poll isGet_*,
 * read the value through its getter, then call the matching reset_* so the next reply can be
 * noticed. onCreate also chooses the decode type from the device's codec list and a short list of
 * device exceptions.
 */
package com.lansalix.main;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_attitude;
import com.MAVLink.common.msg_attitude_quaternion;
import com.MAVLink.common.msg_battery_status;
import com.MAVLink.common.msg_command_ack;
import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_heartbeat;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Application subclass that holds all received vehicle state as plain fields. Those fields are
 * written by the socket receive task and by onReceiveData, and read through the getters below.
 */
public class MainApplication extends BaseApplication {

    /**
     * Assigned in onCreate before the socket thread starts, so it is null only before the
     * application object has been created.
     */
    static MainApplication instance;

    int flag = 0;

    // 建立这个别连接
    boolean linkBool = false;


    /**
     * Host and port of the socket link. OtherWifiThread.run fills them in just before connecting,
     * so they keep their defaults, null and 0, until that thread runs.
     */
    String ip;
    int port;
    /**
     * A new Socket is made on each run of OtherWifiThread. The receive task closes it when a read
     * fails or the stream ends.
     */
    Socket socket;
    /**
     * Both streams stay null if the connect times out or fails, so anything that touches them has
     * to allow for null.
     */
    OutputStream os = null;
    InputStream is = null;

    /**
     * Created and started once in onCreate on its own Thread. The reference is kept so the running
     * instance stays reachable from the application.
     */
    OtherWifiThread otherWifiThread;

    // 写参数
    public void reset_sendBool() { sendBool = false; }
    /**
     * Each reset_sendBoolN sets only its matching sendBoolN to false and has no other effect. The
     * unnumbered reset_sendBool above does the same for sendBool.
     */
    public void reset_sendBool1() { sendBool1 = false; }
    public void reset_sendBool2() { sendBool2 = false; }
    public void reset_sendBool3() { sendBool3 = false; }
    public void reset_sendBool4() { sendBool4 = false; }
    public void reset_sendBool5() { sendBool5 = false; }
    public void reset_sendBool6() { sendBool6 = false; }
    public void reset_sendBool7() { sendBool7 = false; }
    public void reset_sendBool8() { sendBool8 = false; }
    public void reset_sendBool9() { sendBool9 = false; }
    public void reset_sendBool10() { sendBool10 = false; }
    public void reset_sendBool11() { sendBool11 = false; }
    public void reset_sendBool12() { sendBool12 = false; }
    public void reset_sendBool13() { sendBool13 = false; }
    public void reset_sendBool14() { sendBool14 = false; }
    public void reset_sendBool15() { sendBool15 = false; }
    public void reset_sendBool16() { sendBool16 = false; }
    public void reset_sendBool17() { sendBool17 = false; }
    public void reset_sendBool18() { sendBool18 = false; }
    public void reset_sendBool19() { sendBool19 = false; }
    public void reset_sendBool20() {
        sendBool20 = false;
    }
    public void reset_sendBool21() {
        sendBool21 = false;
    }
    public void reset_sendBool22() {
        sendBool22 = false;
    }
    public void reset_sendBool23() {
        sendBool23 = false;
    }

    /**
     * Twenty-four flags, sendBool plus sendBool1 through sendBool23, each paired with the reset
     * method of the same suffix above. All of them start false.
     */
    boolean sendBool = false;
    boolean sendBool1 = false;
    boolean sendBool2 = false;
    boolean sendBool3 = false;
    boolean sendBool4 = false;
    boolean sendBool5 = false;
    boolean sendBool6 = false;
    boolean sendBool7 = false;
    boolean sendBool8 = false;
    boolean sendBool9 = false;
    boolean sendBool10 = false;
    boolean sendBool11 = false;
    boolean sendBool12 = false;
    boolean sendBool13 = false;
    boolean sendBool14 = false;
    boolean sendBool15 = false;
    boolean sendBool16 = false;
    boolean sendBool17 = false;
    boolean sendBool18 = false;
    boolean sendBool19 = false;
    boolean sendBool20 = false;
    boolean sendBool21 = false;
    boolean sendBool22 = false;
    boolean sendBool23 = false;

    /**
     * The most recent decoded message of each type. Each one is replaced by a new object whenever
     * a packet of that type arrives on either receive path.
     */
    msg_heartbeat heartbeat;
    msg_attitude attitude;
    msg_attitude_quaternion attitude_quaternion;
    msg_battery_status batterySta;

    /**
     * The most recent COMMAND_LONG and COMMAND_ACK. The dispatch reads their command and param
     * fields right after building them.
     */
    msg_command_long command_long;
    msg_command_ack ack;
    /**
     * Holds either 0 or 128: the heartbeat's base_mode masked with 0x80 and not shifted down.
     */
    int armed;
    /**
     * Degrees, converted from the radians carried by the ATTITUDE message.
     */
    float roll, pitch, yaw;
    /**
     * Also in degrees, but computed from the ATTITUDE_QUATERNION message instead of ATTITUDE.
     */
    float roll_current, pitch_current, yaw_current;
    /**
     * Battery values scaled down from the integer fields of BATTERY_STATUS. The worked numbers are
     * given where they are assigned.
     */
    float mcontroVoltage, batteryVoltage, batteryCurrent, batteryVoltageWhole;
    float batteryTemper;

    /**
     * The last value returned by is.read(): 0..255 for a data byte, or -1 at end of stream.
     */
    int receivedByte;

    /**
     * The parser's result for the byte just fed in. It is null until a whole packet has been
     * assembled. The socket task and onReceiveData both use this field.
     */
    private MAVLinkPacket mavLinkPacket = null;
    /**
     * A single Parser keeps partial-packet state between calls, so a packet split across several
     * reads or onReceiveData chunks is still assembled. Both receive paths feed this same
     * instance.
     */
    Parser parser = new Parser();

    /**
     * These flags go true when their message arrives and go back to false only through the reset_*
     * methods.
     */
    boolean get_heartbeat = false;
    boolean get_attitude = false;

    /**
     * One flag per param1 slot of a command 180 reply: 1 zwRoll, 2 zwPitch, 3 zwYaw, 4 rollSpeed,
     * 5 pitchSpeed, 6 yawSpeed, 7 xtPid, 8 verSpeed, 9 xtSpeed, 10 horiPosi, 11 horiSpeed. get_mag
     * comes from command 241, and get_ack from a 241 acknowledgement.
     */
    boolean get_zwRoll = false;
    boolean get_zwPitch = false;
    boolean get_zwYaw = false;
    boolean get_xtPid = false;
    boolean get_verSpeed = false;
    boolean get_rollSpeed = false;
    boolean get_pitchSpeed = false;
    boolean get_yawSpeed = false;
    boolean get_xtSpeed = false;
    boolean get_horiPosi = false;
    boolean get_horiSpeed = false;
    boolean get_mag = false;
    boolean get_ack = false;

    // 接收
    boolean get_batteryStatus = false;


    // 姿态
    float edit_zw_roll_value, edit_zw_pitch_value, edit_zw_yaw_value = 0;
    /**
     * Together with the three values above, these single values are stored rounded to four decimal
     * places. Each stays 0 until its slot arrives: 1 to 3 for the three above, 7 for xt_pid, 8 for
     * ver_speed.
     */
    float edit_xt_pid_value;
    float edit_ver_speed_value;

    // 四个speed
    float roll_speed_p_value;
    /**
     * Slots 4, 5, 6 and 9 each fill five fields from param2 through param6, in the order p, i, d,
     * imax, filt. This covers roll, pitch, yaw and xt in turn.
     */
    float roll_speed_i_value;
    float roll_speed_d_value;
    float roll_speed_imax_value;
    float roll_speed_filt_value;
    float pitch_speed_p_value;
    float pitch_speed_i_value;
    float pitch_speed_d_value;
    float pitch_speed_imax_value;
    float pitch_speed_filt_value;
    float yaw_speed_p_value;
    float yaw_speed_i_value;
    float yaw_speed_d_value;
    float yaw_speed_imax_value;
    float yaw_speed_filt_value;
    float xt_speed_p_value;
    float xt_speed_i_value;
    float xt_speed_d_value;
    float xt_speed_imax_value;
    float xt_speed_filt_value;
    /**
     * Filled from param2 of slot 10.
     */
    float edit_hori_posi_value;
    /**
     * Slot 11 fills six fields from param2 through param7. Its extra sixth field, filtd, comes
     * from param7.
     */
    float hori_speed_p_value;
    float hori_speed_i_value;
    float hori_speed_d_value;
    float hori_speed_imax_value;
    float hori_speed_filt_value;
    float hori_speed_filtd_value;
    /**
     * Copied raw from param2 of command 241 when param1 rounds to 2. Unlike the slot values, it is
     * not rounded to four decimals.
     */
    float mag_calibration_progress;

    // 摇杆灵敏度
    float yaw_expo_value;
    /**
     * Together with yaw_expo_value above, these come from param2 of slots 12, 13 and 14, in
     * declaration order.
     */
    float yaw_rate_expo_value;
    float thr_mid_zone_value;

    // 最大速度
    float tar_v_up_max_value;
    /**
     * tar_v_down_max_value above comes from slot 15, and this one from slot 16.
     */
    float tar_v_down_max_value;

    // 其它
    float rangefinder_gain_value;
    /**
     * Together with rangefinder_gain_value above, these fields are slots 17 to 22 in declaration
     * order: rangefinder_gain 17 through manual_thr_filt 22.
     */
    float lean_angle_max_value;
    float accelz_max_value;
    float takeoff_alt_value;
    float spool_up_time_value;
    float manual_thr_filt_value;

    // 悬停
    float hover_update_min_value;
    /**
     * hover_update_min_value above is slot 23, and this one is slot 24.
     */
    float hover_update_max_value;

    /**
     * Flags for slots 12 to 24. Each is set by its slot in a command 180 reply and cleared by the
     * reset_* method of the same name.
     */
    boolean get_yaw_expo = false, get_yaw_rate_expo = false, get_thr_mid_zone = false, get_tar_v_down_max = false,
            get_tar_v_up_max = false, get_rangefinder_gain = false, get_lean_angle_max = false, get_accelz_max = false,
            get_takeoff_alt = false, get_spool_up_time = false, get_manual_thr_filt = false,
        get_hover_update_min = false, get_hover_update_max = false;
    /**
     * The isGet_* methods only read a flag and never clear it. A caller that wants to notice the
     * next message must call the matching reset_* after handling this one.
     */
    public boolean isGet_heartbeat() {
        return get_heartbeat;
    }

    public boolean isGet_attitude() {
        return get_attitude;
    }

    public boolean isGet_batteryStatus() {
        return get_batteryStatus;
    }

    public boolean isGet_zwRoll() {
        return get_zwRoll;
    }

    public boolean isGet_zwPitch() {
        return get_zwPitch;
    }

    public boolean isGet_zwYaw() {
        return get_zwYaw;
    }

    public boolean isGet_xtPid() {
        return get_xtPid;
    }

    public boolean isGet_verSpeed() {
        return get_verSpeed;
    }

    public boolean isGet_rollSpeed() {
        return get_rollSpeed;
    }

    public boolean isGet_pitchSpeed() {
        return get_pitchSpeed;
    }

    public boolean isGet_yawSpeed() {
        return get_yawSpeed;
    }

    public boolean isGet_xtSpeed() {
        return get_xtSpeed;
    }

    public boolean isGet_horiPosi() {
        return get_horiPosi;
    }

    public boolean isGet_horiSpeed() {
        return get_horiSpeed;
    }

    public boolean isGet_mag() {
        return get_mag;
    }

    public boolean isGet_ack() {
        return get_ack;
    }


    // 重新设置get参数
    public void reset_heartbeat() {
        // Clearing a flag leaves the stored value in place, so the getters still return the last
        // received value after a reset.
        get_heartbeat = false;
    }
    public void reset_attitude() {
        get_attitude = false;
    }
    public void reset_batteryStatus() {
        get_batteryStatus = false;
    }
    public void reset_zwRoll() {
        get_zwRoll = false;
    }
    public void reset_zwPitch() {
        get_zwPitch = false;
    }
    public void reset_zwYaw() {
        get_zwYaw = false;
    }
    public void reset_xtPid() {
        get_xtPid = false;
    }
    public void reset_verSpeed() {
        get_verSpeed = false;
    }
    public void reset_rollSpeed() {
        get_rollSpeed = false;
    }
    public void reset_pitchSpeed() {
        get_pitchSpeed = false;
    }
    public void reset_yawSpeed() {
        get_yawSpeed = false;
    }
    public void reset_xtSpeed() {
        get_xtSpeed = false;
    }
    public void reset_horiPosi() {
        get_horiPosi = false;
    }
    public void reset_horiSpeed() {
        get_horiSpeed = false;
    }
    public void reset_mag() {
        get_mag = false;
    }
    public void reset_ack() {
        get_ack = false;
    }
    public void reset_yaw_expo() {
        get_yaw_expo = false;
    }
    public void reset_yaw_rate_expo() {
        get_yaw_rate_expo = false;
    }
    public void reset_thr_mid_zone() {
        get_thr_mid_zone = false;
    }
    public void reset_tar_v_down_max() {
        get_tar_v_down_max = false;
    }
    public void reset_tar_v_up_max() {
        get_tar_v_up_max = false;
    }
    public void reset_rangefinder_gain() {
        get_rangefinder_gain = false;
    }
    public void reset_lean_angle_max() {
        get_lean_angle_max = false;
    }
    public void reset_accelz_max() {
        get_accelz_max = false;
    }
    public void reset_takeoff_alt() {
        get_takeoff_alt = false;
    }
    public void reset_spool_up_time() {
        get_spool_up_time = false;
    }
    public void reset_manual_thr_filt() {
        get_manual_thr_filt = false;
    }
    public void reset_hover_update_min() {
        get_hover_update_min = false;
    }
    public void reset_hover_update_max() {
        get_hover_update_max = false;
    }

    /**
     * Returns 0 when bit 7 of base_mode is clear and 128 when it is set. Test it against 0, not
     * against 1.
     */
    public int get_armed() {
        return armed;
    }

    /**
     * Degrees from the latest ATTITUDE message, or 0 if none has arrived yet. These getters do not
     * check get_attitude.
     */
    public float get_roll() {
        return roll;
    }
    public float get_pitch() {
        return pitch;
    }
    public float get_yaw() {
        return yaw;
    }

    /**
     * The value getters return whatever either receive path last stored, already rounded. They do
     * not check the matching get_* flag, so they return 0 before the first reply.
     */
    public float get_edit_zw_roll_value() {
        return edit_zw_roll_value;
    }
    public float get_edit_zw_pitch_value() {
        return edit_zw_pitch_value;
    }
    public float get_edit_zw_yaw_value() {
        return edit_zw_yaw_value;
    }
    public float get_edit_xt_pid_value() {
        return edit_xt_pid_value;
    }
    public float get_edit_ver_speed_value() {
        return edit_ver_speed_value;
    }
    public float get_roll_speed_p_value() {
        return roll_speed_p_value;
    }
    public float get_roll_speed_i_value() {
        return roll_speed_i_value;
    }
    public float get_roll_speed_d_value() {
        return roll_speed_d_value;
    }
    public float get_roll_speed_imax_value() {
        return roll_speed_imax_value;
    }
    public float get_roll_speed_filt_value() {
        return roll_speed_filt_value;
    }
    public float get_pitch_speed_p_value() {
        return pitch_speed_p_value;
    }
    public float get_pitch_speed_i_value() {
        return pitch_speed_i_value;
    }
    public float get_pitch_speed_d_value() {
        return pitch_speed_d_value;
    }
    public float get_pitch_speed_imax_value() {
        return pitch_speed_imax_value;
    }
    public float get_pitch_speed_filt_value() {
        return pitch_speed_filt_value;
    }
    public float get_yaw_speed_p_value() {
        return yaw_speed_p_value;
    }
    public float get_yaw_speed_i_value() {
        return yaw_speed_i_value;
    }
    public float get_yaw_speed_d_value() {
        return yaw_speed_d_value;
    }
    public float get_yaw_speed_imax_value() {
        return yaw_speed_imax_value;
    }
    public float get_yaw_speed_filt_value() {
        return yaw_speed_filt_value;
    }
    public float get_xt_speed_p_value() {
        return xt_speed_p_value;
    }
    public float get_xt_speed_i_value() {
        return xt_speed_i_value;
    }
    public float get_xt_speed_d_value() {
        return xt_speed_d_value;
    }
    public float get_xt_speed_imax_value() {
        return xt_speed_imax_value;
    }
    public float get_xt_speed_filt_value() {
        return xt_speed_filt_value;
    }
    public float get_edit_hori_posi_value() {
        return edit_hori_posi_value;
    }
    public float get_hori_speed_p_value() {
        return hori_speed_p_value;
    }
    public float get_hori_speed_i_value() {
        return hori_speed_i_value;
    }
    public float get_hori_speed_d_value() {
        return hori_speed_d_value;
    }
    public float get_hori_speed_imax_value() {
        return hori_speed_imax_value;
    }
    public float get_hori_speed_filt_value() {
        return hori_speed_filt_value;
    }
    public float get_hori_speed_filtd_value() {
        return hori_speed_filtd_value;
    }
    /**
     * The raw param2 value from the last command 241 with param1 2, without rounding.
     */
    public float get_mag_calibration_progress() {
        return mag_calibration_progress;
    }

    /**
     * instance is assigned first, so it is set before the socket thread starts. That thread is
     * started before the config and decoder setup, so it may already be connecting while those
     * lines run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance =this;

        // 起线程
        otherWifiThread = new OtherWifiThread();
        // The connect runs on a plain Thread so its blocking 1000 ms timeout does not hold up
        // onCreate. The Runnable connects only once per start.
        new Thread(otherWifiThread).start();


        Log.i("mainapplication_test", "mainapplication_test");
        ConfigureInfo.AUTO_EXIT=true;	//开启APP退出功能
        // 10*60*1000 evaluates to 600000 milliseconds.
        ConfigureInfo.EXIT_DELAYED=10*60*1000;	//10分钟后退出APP

        // The switch covers LogUtils only. The Log.i calls in this class go straight to
        // android.util.Log and are not affected by it.
        LogUtils.setShowLog(BuildConfig.DEBUG);	//设置日志显示与否

        // Runs last in onCreate and only reads the codec list and Build fields, so it does not
        // depend on the socket link.
        initDecodeType();	//初始化解码方式

    }
    /**
     * An inner class, so it writes the application's fields directly. run connects once and then
     * hands reading to a single-thread scheduled executor. If the connect fails, nothing is
     * scheduled and the received-state fields keep their defaults.
     */
    public class OtherWifiThread implements Runnable {

        /**
         * Created only after a successful connect. The receive task shuts it down itself when a
         * read fails.
         */
        private ScheduledExecutorService receiveExecutor;
        private Runnable receiveRunnable;
        private ScheduledExecutorService otherWifiLinkExecutor;
        private Runnable otherWifiLinkRunnable;

        @Override
        public void run() {
            // The host is the drone.host setting, and the connection is attempted once per run.
            ip = System.getProperty("drone.host", "192.168.4.1");
            // The port is fixed; only the host can be changed, through the property read above.
            port = 333;

            Log.i("link_test", "link_test");
            try {
                // The Socket is created unconnected so that connect can take a timeout. After 1000
                // ms without a connection, connect throws SocketTimeoutException, which the first
                // catch below handles.
                socket = new Socket();

                SocketAddress address = new InetSocketAddress(ip, port);

                socket.connect(address, 1000);

                // The streams are obtained only after connect has succeeded. Both are assigned
                // before linkBool is set.
                os=socket.getOutputStream();
                is =socket.getInputStream();

                // Set only after both streams exist, so a true value means the socket connected.
                // The receive task does not set it back on error.
                linkBool = true;


                Log.i("link1234", "link" + os);

                // Each run handles one byte. is.read() blocks until a byte arrives, the parser
                // consumes it, and a completed packet is dispatched. The executor has one thread
                // and runs at a fixed rate, so runs never overlap. Once behind schedule, the next
                // run starts as soon as the previous one returns, which turns this task into a
                // read loop.
                receiveRunnable =new Runnable() {
                    @Override
                    public void run() {
                        try {

                                // is.read() already returns 0..255, so no 0xff mask is needed here
                                // as it is in onReceiveData. At end of stream it returns -1, and
                                // the connection ends as on a read error below.
                                if ((receivedByte = is.read()) > -1) {
                                    // Returns a packet only on the byte that completes one. Every
                                    // earlier byte of the packet only advances the parser's
                                    // internal state.
                                    mavLinkPacket = parser.mavlink_parse_char(receivedByte);
                                } else {
                                    throw new EOFException();
                                }

                            // This logs once per byte received, with null for every byte that does
                            // not complete a packet.
                            Log.i("receive_test", "receive_test:" + mavLinkPacket);

                            // Most bytes end here. Returning ends this run only, and the schedule
                            // calls the task again for the next byte.
                            if (mavLinkPacket == null)
                                return;

                            switch (mavLinkPacket.msgid) {
                            case msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT:
                                heartbeat = new msg_heartbeat(mavLinkPacket);
                                get_heartbeat = true;
                                // Keeps only bit 7 of base_mode. For example, base_mode 0x81 gives
                                // 0x80, which is 128, and 0x01 gives 0.
                                armed = heartbeat.base_mode & 0x80;
                                Log.i("custom_mode", "byte:" + heartbeat.custom_mode);

                                Log.i("receive_heartbeat", "receive_heartbeat:" + get_heartbeat);
                                break;
                            case msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG:
                                Log.i("wsg", "wsgwsg");


                                command_long = new msg_command_long(mavLinkPacket);



                                // Only commands 180 and 241 are handled. A COMMAND_LONG carrying
                                // any other command updates command_long and nothing else.
                                switch (command_long.command) {
                                case 180:   // 获取单个参数

                                    Log.i("command_long.param100", "byte:" + command_long.param2);


                                    // param1 is a float, so it is rounded to choose the slot: 3.6
                                    // becomes 4, and 0.4 becomes 0. A slot with no case, such as 0
                                    // or 25, leaves every field and flag unchanged.
                                    switch (Math.round(command_long.param1)) {
                                    case 1:    // 姿态 zw_roll
                                        Log.i("print1", "1:" + command_long.param2);
                                        get_zwRoll = true;
                                        // Rounding to four decimals: 0.123456f * 10000 = 1234.56,
                                        // Math.round gives the int 1235, and 1235 / 10000.0F =
                                        // 0.1235. Math.round(float) saturates at the int limits,
                                        // so magnitudes above about 214748.36 come back clamped
                                        // near that value, and NaN becomes 0.
                                        edit_zw_roll_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;

                                        // This is integer division, so 1235 / 10000 is 0 and this
                                        // copy keeps only the whole part. It is used only in the
                                        // log line below.
                                        float edit_zw_roll_value2 = Math.round(command_long.param2 * 10000.0F)/10000;


                                        Log.i("测试float2", "1:" + edit_zw_roll_value + "2:" + edit_zw_roll_value2);

                                        break;

                                    case 2:
                                        Log.i("print2", "2:" + command_long.param2);
                                        get_zwPitch = true;
                                        edit_zw_pitch_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("edit_zw_pitch_value_test", "round" + command_long.param2 + "roll_speed_p_value" + edit_zw_pitch_value);

                                        break;

                                    case 3:
                                        Log.i("print3", "3:" + command_long.param2);
                                        get_zwYaw = true;
                                        edit_zw_yaw_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        break;

                                    case 4:
                                        Log.i("print4", "4:" + command_long.param2);
                                        get_rollSpeed = true;
                                        // Slot 4 fills p here and then i, d, imax and filt from
                                        // param3 to param6 below. All five share the single
                                        // get_rollSpeed flag.
                                        roll_speed_p_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("roll_speed_p_value_test", "round" + command_long.param2 + "roll_speed_p_value" + roll_speed_p_value);

                                        roll_speed_i_value = Math.round(command_long.param3 * 10000.0F)/10000.0F;
                                        roll_speed_d_value = Math.round(command_long.param4 * 10000.0F)/10000.0F;
                                        roll_speed_imax_value = Math.round(command_long.param5 * 10000.0F)/10000.0F;
                                        roll_speed_filt_value = Math.round(command_long.param6 * 10000.0F)/10000.0F;
                                        break;

                                    case 5:
                                        Log.i("print5", "5:" + command_long.param2);
                                        get_pitchSpeed = true;
                                        pitch_speed_p_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        pitch_speed_i_value = Math.round(command_long.param3 * 10000.0F)/10000.0F;
                                        pitch_speed_d_value = Math.round(command_long.param4 * 10000.0F)/10000.0F;
                                        pitch_speed_imax_value = Math.round(command_long.param5 * 10000.0F)/10000.0F;
                                        pitch_speed_filt_value = Math.round(command_long.param6 * 10000.0F)/10000.0F;
                                        break;

                                    case 6:
                                        Log.i("print6", "6:" + command_long.param2);
                                        get_yawSpeed = true;
                                        yaw_speed_p_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        yaw_speed_i_value = Math.round(command_long.param3 * 10000.0F)/10000.0F;
                                        yaw_speed_d_value = Math.round(command_long.param4 * 10000.0F)/10000.0F;
                                        yaw_speed_imax_value = Math.round(command_long.param5 * 10000.0F)/10000.0F;
                                        yaw_speed_filt_value = Math.round(command_long.param6 * 10000.0F)/10000.0F;
                                        break;

                                    case 7:
                                        Log.i("print7", "7:" + command_long.param2);
                                        get_xtPid = true;
                                        edit_xt_pid_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        break;

                                    case 8:
                                        Log.i("print8", "8:" + command_long.param2);
                                        get_verSpeed = true;
                                        edit_ver_speed_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        break;

                                    case 9:
                                        Log.i("print9", "9:" + command_long.param2);
                                        get_xtSpeed = true;
                                        xt_speed_p_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        xt_speed_i_value = Math.round(command_long.param3 * 10000.0F)/10000.0F;
                                        xt_speed_d_value = Math.round(command_long.param4 * 10000.0F)/10000.0F;
                                        xt_speed_imax_value = Math.round(command_long.param5 * 10000.0F)/10000.0F;
                                        xt_speed_filt_value = Math.round(command_long.param6 * 10000.0F)/10000.0F;
                                        break;

                                    case 10:
                                        get_horiPosi = true;
                                        edit_hori_posi_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        break;

                                    case 11:
                                        get_horiSpeed = true;
                                        hori_speed_p_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        hori_speed_i_value = Math.round(command_long.param3 * 10000.0F)/10000.0F;
                                        hori_speed_d_value = Math.round(command_long.param4 * 10000.0F)/10000.0F;
                                        hori_speed_imax_value = Math.round(command_long.param5 * 10000.0F)/10000.0F;
                                        hori_speed_filt_value = Math.round(command_long.param6 * 10000.0F)/10000.0F;
                                        // param7 is read only by slot 11. Every other slot stops
                                        // at param6 or earlier.
                                        hori_speed_filtd_value = Math.round(command_long.param7 * 10000.0F)/10000.0F;
                                        break;

                                    case 12:
                                        get_yaw_expo = true;
                                        yaw_expo_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("yaw_expo_value", "yaw_expo_value:" + yaw_expo_value);
                                        break;

                                    case 13:
                                        get_yaw_rate_expo = true;
                                        yaw_rate_expo_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("yaw_rate_expo_value", "yaw_rate_expo_value:" + yaw_rate_expo_value);
                                        break;

                                    case 14:
                                        get_thr_mid_zone = true;
                                        thr_mid_zone_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("thr_mid_zone_value", "thr_mid_zone_value:" + thr_mid_zone_value);
                                        break;

                                    case 15:
                                        get_tar_v_down_max = true;
                                        tar_v_down_max_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("tar_v_down_max_value", "tar_v_down_max_value:" + tar_v_down_max_value);
                                        break;

                                    case 16:
                                        get_tar_v_up_max = true;
                                        tar_v_up_max_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("tar_v_up_max_value", "tar_v_up_max_value:" + tar_v_up_max_value);
                                        break;

                                    case 17:
                                        get_rangefinder_gain = true;
                                        rangefinder_gain_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("rangefinder_gain_value", "rangefinder_gain_value:" + rangefinder_gain_value);
                                        break;
                                    case 18:
                                        get_lean_angle_max = true;
                                        lean_angle_max_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("lean_angle_max_value", "lean_angle_max_value:" + lean_angle_max_value);
                                        break;

                                    case 19:
                                        get_accelz_max = true;
                                        accelz_max_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("accelz_max_value", "accelz_max_value:" + accelz_max_value);
                                        break;

                                    case 20:
                                        get_takeoff_alt = true;
                                        takeoff_alt_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("takeoff_alt_value", "takeoff_alt_value:" + takeoff_alt_value);
                                        break;

                                    case 21:
                                        get_spool_up_time = true;
                                        spool_up_time_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("spool_up_time_value", "spool_up_time_value:" + spool_up_time_value);
                                        break;

                                    case 22:
                                        get_manual_thr_filt = true;
                                        manual_thr_filt_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("manual_thr_filt_value", "manual_thr_filt_value:" + manual_thr_filt_value);
                                        break;

                                    case 23:
                                        get_hover_update_min = true;
                                        hover_update_min_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("hover_update_min_value", "hover_update_min_value:" + hover_update_min_value);
                                        break;

                                    case 24:
                                        get_hover_update_max = true;
                                        hover_update_max_value = Math.round(command_long.param2 * 10000.0F)/10000.0F;
                                        Log.i("hover_update_max_value", "hover_update_max_value:" + hover_update_max_value);
                                        break;

                                    }
                                    break;

                                // Only the param1 value 2 is acted on. Other values of param1
                                // leave get_mag and the progress value untouched.
                                case 241:
                                    if (Math.round(command_long.param1) == 2) {
                                        Log.i("mag_calibration", "mag:" + command_long.param2);
                                        get_mag = true;
                                        mag_calibration_progress = command_long.param2;
                                    }
                                    break;
                                }
                                break;

                            // Only acknowledgements whose command is 241 are examined. All other
                            // ACKs stop at the assignment to ack.
                            case msg_command_ack.MAVLINK_MSG_ID_COMMAND_ACK:
                                ack = new msg_command_ack(mavLinkPacket);
                                switch (ack.command) {
                                case 241:
                                    Log.i("ack_result", "ack.result:" + ack.result + ", MAV_CMD_ACK:1");
                                    // Only a result value of 1 sets get_ack. Any other result,
                                    // including 0, is only logged.
                                    if (ack.result == 1) {
                                        get_ack = true;
                                        Log.i("get_ack", "get_ack:" + get_ack);
                                    }
                                    break;
                                }
                                break;

                            case msg_attitude.MAVLINK_MSG_ID_ATTITUDE:
                                attitude = new msg_attitude(mavLinkPacket);
                                get_attitude = true;

                                // Radians to degrees: 0.5 rad gives about 28.65, and π/2 gives
                                // exactly 90.
                                roll = (float) (attitude.roll / Math.PI * 180);
                                pitch = (float) (attitude.pitch / Math.PI * 180);
                                yaw = (float) (attitude.yaw / Math.PI * 180);

                                Log.i("attitude2", "roll:" + roll + ", yaw:" + yaw + ",pitch:" + pitch);
                                break;

                            case msg_attitude_quaternion.MAVLINK_MSG_ID_ATTITUDE_QUATERNION:
                                attitude_quaternion = new msg_attitude_quaternion(mavLinkPacket);


                                // Copies the four components into locals so the three formulas
                                // below read each component once.
                                float q1 = attitude_quaternion.q1;
                                float q2 = attitude_quaternion.q2;
                                float q3 = attitude_quaternion.q3;
                                float q4 = attitude_quaternion.q4;

                                // q1 is used as the scalar part. Math.atan2 gives roll_current and
                                // yaw_current their full -180..180 degree range. The identity
                                // quaternion (1, 0, 0, 0) gives 0 for all three angles.
                                roll_current = (float) ((Math.atan2(2 * (q1 * q2 + q3 * q4), 1 - 2 * (q2 * q2 + q3 * q3)) / Math.PI) * 180);
                                // asin of a value outside -1..1 gives NaN, which a quaternion that
                                // is not of unit length can produce. Otherwise the result lies in
                                // -90..90. For example, q = (1/√2, 0, 1/√2, 0) gives asin(1),
                                // which is 90.
                                pitch_current = (float) ((Math.asin(2 * (q1 * q3 - q4 * q2)) / Math.PI) * 180);
                                // Example: q = (1/√2, 0, 0, 1/√2) gives atan2(1, 0), so
                                // yaw_current is 90 while roll_current and pitch_current are 0.
                                yaw_current = (float) ((Math.atan2(2 * (q1 * q4 + q2 * q3), 1 - 2 * (q3 * q3 + q4 * q4)) / Math.PI) * 180);
                                break;

                            case msg_battery_status.MAVLINK_MSG_ID_BATTERY_STATUS:
                                batterySta = new msg_battery_status(mavLinkPacket);
                                get_batteryStatus = true;

                                // The first two voltages entries are divided by 1000, so 12600
                                // becomes 12.6. Entry 0 goes to mcontroVoltage and entry 1 to
                                // batteryVoltage.
                                mcontroVoltage = batterySta.voltages[0] / 1000.0f;
                                batteryVoltage = batterySta.voltages[1] / 1000.0f;
                                // type is multiplied by 4.2 in double arithmetic and then cast to
                                // float, so a type of 3 gives about 12.6.
                                batteryVoltageWhole = (float) (batterySta.type * 4.2);
                                // Both are divided by 100: a current_battery of 1550 becomes 15.5,
                                // and a temperature of 2500 becomes 25.0. A value of -1 becomes
                                // -0.01.
                                batteryCurrent = batterySta.current_battery / 100.0f;
                                batteryTemper=batterySta.temperature/100.0f;

                                Log.i("batteryStatus", "mcontroVoltage:" + mcontroVoltage + ", batteryVoltage:" + batteryVoltage + ", batteryCurrent:" + batteryCurrent+ ", batteryVoltageWhole" + batteryVoltageWhole);
                                break;


                            }




                            // Reached only after a completed packet has been dispatched. It clears
                            // the field so the handled packet is not kept while the next byte is
                            // read.
                            mavLinkPacket = null;

                        } catch (IOException e) {
                            // Only IOException is caught: the connection has ended, so the
                            // socket closes and the task stops. Any other exception that escapes
                            // this run cancels all further runs of the fixed-rate task, as
                            // ScheduledExecutorService does.
                            e.printStackTrace();
                            // Closing the socket also closes both streams. A failure while closing
                            // is ignored, because the link is being torn down anyway.
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                            // Stops the fixed-rate schedule so no later run reads from the closed
                            // stream. Nothing here reconnects, so the socket link stays down until
                            // OtherWifiThread.run is called again.
                            receiveExecutor.shutdown();
                        }
                    }
                };
                // Single-threaded, so only one byte read can be in progress at a time, and bytes
                // reach the parser in stream order.
                receiveExecutor = Executors.newSingleThreadScheduledExecutor();
                // The period is 10 microseconds, far shorter than a blocking read. In practice
                // each run starts right after the previous one returns.
                receiveExecutor.scheduleAtFixedRate(receiveRunnable, 0, 10, TimeUnit.MICROSECONDS);


            } catch (SocketTimeoutException e)

            {

                // Printed to standard output, not to Log. The thread then ends with linkBool false
                // and both streams null.
                System.out.println("网络连接超时！！");

            } catch (Exception e) {

                // Any other failure, such as an unresolved host or a refused connection, is
                // printed here. The thread ends without scheduling the receive task.
                e.printStackTrace();
            }

            // Logs null when the connection did not succeed.
            Log.i("os_print", "os_print:" + os);
        }
    }

    /**
     * super runs first; then each byte of the chunk goes through the shared parser. A chunk may
     * complete zero, one or several packets. The start of a packet left at the end of a chunk
     * stays in the parser until the next call. bytes must not be null, because its length is read
     * at once.
     */
    @Override
    protected void onReceiveData(byte[] bytes) {
        super.onReceiveData(bytes);


        Log.i("receivedata","byte:"+bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xff mask turns the signed byte into 0..255, the same range the socket path
            // gets from is.read(). For example, (byte)0xFE, which is -2, becomes 254.
            mavLinkPacket = parser.mavlink_parse_char(bytes[i] & 0xff);
            Log.i("receive_test", "receive_test:" + mavLinkPacket);

            // Uses continue rather than return, because later bytes in the same chunk may still
            // complete a packet.
            if (mavLinkPacket == null) {
                continue;
            }

            // Handles the same message types with the same field updates as the socket path, in a
            // different case order. Each packet type writes the same fields, whichever path it
            // arrived on.
            switch (mavLinkPacket.msgid) {
                case msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT:
                    heartbeat = new msg_heartbeat(mavLinkPacket);
                    get_heartbeat = true;

                    armed = heartbeat.base_mode & 0x80;
                    Log.i("custom_mode", "byte:" + heartbeat.custom_mode);
                    Log.i("receive_heartbeat", "receive_heartbeat:" + get_heartbeat);
                    break;

                case msg_attitude.MAVLINK_MSG_ID_ATTITUDE:
                    attitude = new msg_attitude(mavLinkPacket);
                    get_attitude = true;

                    roll = (float) (attitude.roll / Math.PI * 180);
                    pitch = (float) (attitude.pitch / Math.PI * 180);
                    yaw = (float) (attitude.yaw / Math.PI * 180);

                    Log.i("attitude2", "roll:" + roll + ", yaw:" + yaw + ",pitch:" + pitch);
                    break;

                case msg_attitude_quaternion.MAVLINK_MSG_ID_ATTITUDE_QUATERNION:
                    attitude_quaternion = new msg_attitude_quaternion(mavLinkPacket);


                    float q1 = attitude_quaternion.q1;
                    float q2 = attitude_quaternion.q2;
                    float q3 = attitude_quaternion.q3;
                    float q4 = attitude_quaternion.q4;

                    // Same formulas as the socket path, with the same -180..180 range for
                    // roll_current and yaw_current.
                    roll_current = (float) ((Math.atan2(2 * (q1 * q2 + q3 * q4), 1 - 2 * (q2 * q2 + q3 * q3)) / Math.PI) * 180);
                    pitch_current = (float) ((Math.asin(2 * (q1 * q3 - q4 * q2)) / Math.PI) * 180);
                    yaw_current = (float) ((Math.atan2(2 * (q1 * q4 + q2 * q3), 1 - 2 * (q3 * q3 + q4 * q4)) / Math.PI) * 180);
                    break;

                case msg_battery_status.MAVLINK_MSG_ID_BATTERY_STATUS:
                    batterySta = new msg_battery_status(mavLinkPacket);
                    get_batteryStatus = true;

                    mcontroVoltage = batterySta.voltages[0] / 1000.0f;
                    batteryVoltage = batterySta.voltages[1] / 1000.0f;
                    batteryVoltageWhole = (float) (batterySta.type * 4.2);
                    batteryCurrent = batterySta.current_battery / 100.0f;
                    batteryTemper=batterySta.temperature/100.0f;

                    Log.i("batteryStatus", "mcontroVoltage:" + mcontroVoltage + ", batteryVoltage:" + batteryVoltage + ", batteryCurrent:" + batteryCurrent+ ", batteryVoltageWhole" + batteryVoltageWhole);
                    break;

                case msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG:
                    command_long = new msg_command_long(mavLinkPacket);

                    // Logs the target system and component of each COMMAND_LONG. The dispatch
                    // below does not check either value.
                    Log.i("command_long.command", "command_long.command" + command_long.target_system + ",target_com" + command_long.target_component);


                    switch (command_long.command) {
                    case 180:   // 获取单个参数

                        Log.i("command_long.param100", "byte:" + command_long.param2);

                        switch (Math.round(command_long.param1)) {
                        case 1:    // zw_roll
                            Log.i("print1", "1:" + command_long.param2);
                            get_zwRoll = true;
                            // The factor here is the int 10000, but param2 * 10000 is still float
                            // arithmetic, so results match the socket path: 0.123456 still gives
                            // 0.1235.
                            edit_zw_roll_value = Math.round(command_long.param2 * 10000)/10000.0F;

                            // As on the socket path, integer division leaves only the whole part,
                            // such as 0 for 1235. The value is only logged.
                            float edit_zw_roll_value2 = Math.round(command_long.param2 * 10000)/10000;


                            Log.i("测试float2", "1:" + edit_zw_roll_value + "2:" + edit_zw_roll_value2);


                            break;

                        case 2:
                            Log.i("print2", "2:" + command_long.param2);
                            get_zwPitch = true;
                            edit_zw_pitch_value = Math.round(command_long.param2 * 10000)/10000.0F;

                            Log.i("edit_zw_pitch_value_test", "round" + command_long.param2 + "roll_speed_p_value" + edit_zw_pitch_value);

                            break;

                        case 3:
                            Log.i("print3", "3:" + command_long.param2);
                            get_zwYaw = true;
                            edit_zw_yaw_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            break;

                        case 4:
                            Log.i("print4", "4:" + command_long.param2);
                            get_rollSpeed = true;
                            roll_speed_p_value = Math.round(command_long.param2 * 10000)/10000.0F;

                            Log.i("roll_speed_p_value_test", "round" + command_long.param2 + "roll_speed_p_value" + roll_speed_p_value);

                            roll_speed_i_value = Math.round(command_long.param3 * 10000)/10000.0F;
                            roll_speed_d_value = Math.round(command_long.param4 * 10000)/10000.0F;
                            roll_speed_imax_value = Math.round(command_long.param5 * 10000)/10000.0F;
                            roll_speed_filt_value = Math.round(command_long.param6 * 10000)/10000.0F;
                            break;

                        case 5:
                            Log.i("print5", "5:" + command_long.param2);
                            get_pitchSpeed = true;
                            pitch_speed_p_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            pitch_speed_i_value = Math.round(command_long.param3 * 10000)/10000.0F;
                            pitch_speed_d_value = Math.round(command_long.param4 * 10000)/10000.0F;
                            pitch_speed_imax_value = Math.round(command_long.param5 * 10000)/10000.0F;
                            pitch_speed_filt_value = Math.round(command_long.param6 * 10000)/10000.0F;
                            break;

                        case 6:
                            Log.i("print6", "6:" + command_long.param2);
                            get_yawSpeed = true;
                            yaw_speed_p_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            yaw_speed_i_value = Math.round(command_long.param3 * 10000)/10000.0F;
                            yaw_speed_d_value = Math.round(command_long.param4 * 10000)/10000.0F;
                            yaw_speed_imax_value = Math.round(command_long.param5 * 10000)/10000.0F;
                            yaw_speed_filt_value = Math.round(command_long.param6 * 10000)/10000.0F;
                            break;

                        case 7:
                            Log.i("print7", "7:" + command_long.param2);
                            get_xtPid = true;
                            edit_xt_pid_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            break;

                        case 8:
                            Log.i("print8", "8:" + command_long.param2);
                            get_verSpeed = true;
                            edit_ver_speed_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            break;

                        case 9:
                            Log.i("print9", "9:" + command_long.param2);
                            get_xtSpeed = true;
                            xt_speed_p_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            xt_speed_i_value = Math.round(command_long.param3 * 10000)/10000.0F;
                            xt_speed_d_value = Math.round(command_long.param4 * 10000)/10000.0F;
                            xt_speed_imax_value = Math.round(command_long.param5 * 10000)/10000.0F;
                            xt_speed_filt_value = Math.round(command_long.param6 * 10000)/10000.0F;
                            break;

                        case 10:
                            get_horiPosi = true;
                            edit_hori_posi_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            break;

                        case 11:
                            get_horiSpeed = true;
                            hori_speed_p_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            hori_speed_i_value = Math.round(command_long.param3 * 10000)/10000.0F;
                            hori_speed_d_value = Math.round(command_long.param4 * 10000)/10000.0F;
                            hori_speed_imax_value = Math.round(command_long.param5 * 10000)/10000.0F;
                            hori_speed_filt_value = Math.round(command_long.param6 * 10000)/10000.0F;
                            // As on the socket path, only slot 11 reads param7.
                            hori_speed_filtd_value = Math.round(command_long.param7 * 10000)/10000.0F;
                            break;


                            case 12:
                            get_yaw_expo = true;
                            yaw_expo_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("yaw_expo_value", "yaw_expo_value:" + yaw_expo_value);
                            break;

                        case 13:
                            get_yaw_rate_expo = true;
                            yaw_rate_expo_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("yaw_rate_expo_value", "yaw_rate_expo_value:" + yaw_rate_expo_value);
                            break;

                        case 14:
                            get_thr_mid_zone = true;
                            thr_mid_zone_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("thr_mid_zone_value", "thr_mid_zone_value:" + thr_mid_zone_value);
                            break;

                        case 15:
                            get_tar_v_down_max = true;
                            tar_v_down_max_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("tar_v_down_max_value", "tar_v_down_max_value:" + tar_v_down_max_value);
                            break;

                        case 16:
                            get_tar_v_up_max = true;
                            tar_v_up_max_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("tar_v_up_max_value", "tar_v_up_max_value:" + tar_v_up_max_value);
                            break;

                        case 17:
                            get_rangefinder_gain = true;
                            rangefinder_gain_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("rangefinder_gain_value", "rangefinder_gain_value:" + rangefinder_gain_value);
                            break;
                        case 18:
                            get_lean_angle_max = true;
                            lean_angle_max_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("lean_angle_max_value", "lean_angle_max_value:" + lean_angle_max_value);
                            break;

                        case 19:
                            get_accelz_max = true;
                            accelz_max_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("accelz_max_value", "accelz_max_value:" + accelz_max_value);
                            break;

                        case 20:
                            get_takeoff_alt = true;
                            takeoff_alt_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("takeoff_alt_value", "takeoff_alt_value:" + takeoff_alt_value);
                            break;

                        case 21:
                            get_spool_up_time = true;
                            spool_up_time_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("spool_up_time_value", "spool_up_time_value:" + spool_up_time_value);
                            break;

                        case 22:
                            get_manual_thr_filt = true;
                            manual_thr_filt_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("manual_thr_filt_value", "manual_thr_filt_value:" + manual_thr_filt_value);
                            break;

                        case 23:
                            get_hover_update_min = true;
                            hover_update_min_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("hover_update_min_value", "hover_update_min_value:" + hover_update_min_value);
                            break;

                        case 24:
                            get_hover_update_max = true;
                            hover_update_max_value = Math.round(command_long.param2 * 10000)/10000.0F;
                            Log.i("hover_update_max_value", "hover_update_max_value:" + hover_update_max_value);
                            break;


                        }
                        break;

                    case 241:
                        // Same rule as the socket path: only param1 rounding to 2 updates the
                        // calibration progress, and the value is stored raw.
                        if (Math.round(command_long.param1) == 2) {
                            Log.i("mag_calibration", "mag:" + command_long.param2);
                            get_mag = true;
                            mag_calibration_progress = command_long.param2;
                        }
                        break;
                    }
                    break;

                case msg_command_ack.MAVLINK_MSG_ID_COMMAND_ACK:
                    ack = new msg_command_ack(mavLinkPacket);
                    switch (ack.command) {
                    case 241:
                        Log.i("ack_result", "ack.result:" + ack.result + ", MAV_CMD_ACK:1");
                        // Only a result of 1 sets get_ack, matching the socket path.
                        if (ack.result == 1) {
                            get_ack = true;
                            Log.i("get_ack", "get_ack:" + get_ack);
                        }
                        break;
                    }
                    break;
            }


            // Cleared after each dispatched packet, so the next byte in the loop starts from null.
            mavLinkPacket = null;
        }

    }
/**
 * First sets the decode type from codec detection, then overrides it with false for the listed
 * devices. Because the override comes second, a listed device always ends up false even if a
 * matching codec was found.
 */
private void initDecodeType() {


        // The detection result comes from codec names only. See isSupportH264MediaCodec below.
        setDecodeType(isSupportH264MediaCodec());


        // 一些特殊的型号不支持硬解码，可以在这里添加。
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        manufacturer = manufacturer.toLowerCase();
        // Both strings are lowercased, so the checks below ignore case in Build.MANUFACTURER and
        // Build.MODEL.
        model = model.toLowerCase();
        // Uses contains, not equals, so any manufacturer string with this substring matches.
        if (manufacturer.contains("one")) {
            setDecodeType(false);
        } else if (manufacturer.contains("blackshark")) {
            setDecodeType(false);
        } else if (manufacturer.equals("xiaomi") &&
                (model.contains("k30") || model.contains("mi 10")) ) {
            // This third check needs an exact manufacturer match and at least one of the two model
            // substrings. Other models from that manufacturer keep the detected value.
            setDecodeType(false);
        }
    }
    @Override
    public void sendData(boolean isUDP,byte[] data) {
        // Passes isUDP and data through to BaseApplication unchanged, with no extra handling here.
        super.sendData(isUDP,data);
    }



    /**
     * Scans every codec the platform lists, encoders as well as decoders, and returns true at the
     * first whose name contains "264". It checks names only, not declared types, and returns false
     * when no name contains that text.
     */
    protected boolean isSupportH264MediaCodec() {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.getName().contains("264"))
                return true;
        }
        return false;
    }
}
