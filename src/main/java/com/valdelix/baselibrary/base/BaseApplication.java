package com.valdelix.baselibrary.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.transfer.CommandSocket;
import com.valdelix.baselibrary.transfer.UdpClient;
import com.valdelix.baselibrary.utils.AppInfoUtils;
import com.valdelix.baselibrary.utils.CrashHandler;
import com.valdelix.baselibrary.utils.EmptyUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.TFCardUtils;
import com.valdelix.baselibrary.utils.WifiDeviceInfoUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's link to the camera module at PlayInfo.targetIpAddr (the {@code device.host}
 * setting): UDP commands to port 8080 and the TCP command socket on port 8888. Every byte the
 * module sends back, on either channel, reaches {@link #onReceiveData(byte[])}.
 */
public class BaseApplication extends Application {
    public static final int UDP_PORT = 8080;
    public static final int TCP_PORT = 8888;

    /** The folder photos, videos and downloads are saved in; made in onCreate. */
    public static String SAVE_PATH;
    /** The country code last sent to the module. */
    public static String countryCode;

    private static BaseApplication instance;
    private static volatile boolean deviceConnected;

    private final List<Activity> activities = new ArrayList<>();
    private int startedActivities;
    private final Runnable autoExit = this::exitApp;

    private UdpClient udpClient;
    private CommandSocket commandSocket;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UdpClient.MSG_DATA_RECEIVED:
                case CommandSocket.MSG_DATA:
                    onReceiveData((byte[]) msg.obj);
                    break;
                case CommandSocket.MSG_CONNECTED:
                    // The SDK learns the device type before any screen sees the link up.
                    new Thread(() -> {
                        FHSDK.readDeviceInfo();
                        deviceConnected = true;
                    }).start();
                    break;
                case CommandSocket.MSG_HEARTBEAT:
                    deviceConnected = false;
                    commandSocket.connect();
                    break;
            }
        }
    };

    public static BaseApplication getInstance() {
        return instance;
    }

    /** True while the command socket to the camera module is connected. */
    public static boolean isDeviceConnected() {
        return deviceConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        deviceConnected = false;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        AppInfoUtils.init(this);
        File saveDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (saveDir == null) {
            saveDir = new File(getFilesDir(), Environment.DIRECTORY_DCIM);
        }
        saveDir.mkdirs();
        SAVE_PATH = saveDir.getAbsolutePath();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        udpClient = new UdpClient(handler);
        commandSocket = new CommandSocket();
        commandSocket.setHost(PlayInfo.targetIpAddr);
        commandSocket.setPort(TCP_PORT);
        commandSocket.setHandler(handler);
        commandSocket.connect();
    }

    /**
     * @param isUDP true for a datagram to port 8080, false for the TCP command socket
     */
    public void sendData(boolean isUDP, byte[] data) {
        if (!isUDP) {
            commandSocket.send(data);
            return;
        }
        try {
            udpClient.send(data, InetAddress.getByName(PlayInfo.targetIpAddr), UDP_PORT);
        } catch (UnknownHostException e) {
            LogUtils.e(e);
        }
    }

    /**
     * Called on the main thread with each block of bytes the camera module sends. Hands the
     * module's replies to the TF-card, device-info, upgrade and version holders.
     */
    protected void onReceiveData(byte[] bytes) {
        if (bytes.length > 1 && bytes[0] == 40) {
            PlayInfo.firmwareVer = new String(bytes, 1, bytes.length - 1, StandardCharsets.US_ASCII);
            return;
        }
        if (bytes.length < 5 || bytes[0] != (byte) 0xFF || bytes[1] != 0x53 || bytes[2] != 0x54) {
            return;
        }
        switch (bytes[3]) {
            case 0x00:
                if (bytes[4] == 0x01 && bytes.length > 5) {
                    TFCardUtils.EXIST_CARD = bytes[5] == 1;
                } else if (bytes[4] == 0x03 && bytes.length >= 13) {
                    TFCardUtils.TOTAL_SPACE = EmptyUtils.bytesToInt(Arrays.copyOfRange(bytes, 5, 9));
                    TFCardUtils.REMAIN_SPACE = EmptyUtils.bytesToInt(Arrays.copyOfRange(bytes, 9, 13));
                }
                break;
            case 0x18:
                WifiDeviceInfoUtils.data = Arrays.copyOfRange(bytes, 4, bytes.length);
                break;
            case 0x19:
                if (WifiDeviceUpgradeUtils.getInstance() != null) {
                    WifiDeviceUpgradeUtils.getInstance().onStatusReceive(bytes[4]);
                }
                break;
        }
    }

    /** Sends FF 53 54 cmd arg... to the module over UDP. */
    private void sendCommand(int cmd, byte... arg) {
        byte[] data = new byte[4 + arg.length];
        data[0] = (byte) 0xFF;
        data[1] = 0x53;
        data[2] = 0x54;
        data[3] = (byte) cmd;
        System.arraycopy(arg, 0, data, 4, arg.length);
        sendData(true, data);
    }

    public void requestVideoData(boolean start) {
        sendCommand(0x10, (byte) (start ? 1 : 0));
    }

    public void requestIFrame() {
        sendCommand(0x11, (byte) 1);
    }

    public void wifiStartRecord() {
        sendCommand(0x12, (byte) 1);
    }

    public void wifiStopRecord() {
        sendCommand(0x12, (byte) 0);
    }

    public void setCountryCode(String code) {
        countryCode = code;
        sendCommand(0x13, code.getBytes(StandardCharsets.US_ASCII));
    }

    /** Finishes the app's screens and ends the process. */
    public void exitApp() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Keeps the app's screens for exitApp, and with ConfigureInfo.AUTO_EXIT ends the app once none
     * has been visible for ConfigureInfo.EXIT_DELAYED ms.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            handler.removeCallbacks(autoExit);
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0 && ConfigureInfo.AUTO_EXIT) {
                handler.postDelayed(autoExit, ConfigureInfo.EXIT_DELAYED);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }

    /** true picks MediaCodec decoding (PlayInfo.decodeType 4), false the SDK's own (0). */
    public void setDecodeType(boolean hardware) {
        PlayInfo.decodeType = hardware ? 4 : 0;
    }
}
