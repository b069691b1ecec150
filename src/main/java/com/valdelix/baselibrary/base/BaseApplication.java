package com.valdelix.baselibrary.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.transfer.CommandSocket;
import com.valdelix.baselibrary.transfer.UdpClient;
import com.valdelix.baselibrary.utils.LogUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The app's link to the camera module at the {@code device.host} setting: UDP commands to port
 * 8080 and the TCP command socket on port 8888. Every byte the module sends back, on either
 * channel, reaches {@link #onReceiveData(byte[])}.
 */
public class BaseApplication extends Application {
    public static final int UDP_PORT = 8080;
    public static final int TCP_PORT = 8888;

    private static BaseApplication instance;
    private static volatile boolean deviceConnected;

    private final String deviceHost = System.getProperty("device.host", "172.16.10.1");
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
                    deviceConnected = true;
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
        udpClient = new UdpClient(handler);
        commandSocket = new CommandSocket();
        commandSocket.setHost(deviceHost);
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
            udpClient.send(data, InetAddress.getByName(deviceHost), UDP_PORT);
        } catch (UnknownHostException e) {
            LogUtils.e(e);
        }
    }

    /** Called on the main thread with each block of bytes the camera module sends. */
    protected void onReceiveData(byte[] bytes) {
    }

    /** true picks MediaCodec decoding (PlayInfo.decodeType 4), false the SDK's own (0). */
    public void setDecodeType(boolean hardware) {
        PlayInfo.decodeType = hardware ? 4 : 0;
    }
}
