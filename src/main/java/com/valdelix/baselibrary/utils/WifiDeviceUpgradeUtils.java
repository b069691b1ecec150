/*
 * Uploads a firmware file over FTP on a background thread, then sends a six-byte upgrade command
 * whose last byte is an additive checksum of that file. Results go to the caller's Handler as
 * codes. uploadFirmware must run before startUpgrade, because it sets the path the checksum reads.
 */
package com.valdelix.baselibrary.utils;

import android.os.Handler;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WifiDeviceUpgradeUtils {


    /**
     * Each constructor call overwrites this, so getInstance returns the newest object, or null
     * before any is made.
     */
    private static WifiDeviceUpgradeUtils instance;

    public static final int UPLOAD_COMPLETE = 1005;
    public static final int UPLOAD_PROGRESS = 1001;
    public static final int UPLOAD_FAIL = 1010;
    public static final int UPGRADE_START = 1015;
    public static final int UPGRADE_CHECK_ERROR = 1020;
    private Handler callbackHandler;
    private String firmwareFilePath;


    public WifiDeviceUpgradeUtils(Handler callbackHandler) {
        instance = this;
        this.callbackHandler = callbackHandler;
    }

    public void uploadFirmware(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
        new Thread(new FirmwareUploadTask()).start();
    }


    public void startUpgrade() {
        byte[] data = new byte[6];
        data[0] = (byte) 0xFF;
        data[1] = 0x53;
        data[2] = 0x54;
        data[3] = 0x19;
        data[4] = 0x01;
        int flag = 0;
        // If uploadFirmware was never called, the path is null and new File throws
        // NullPointerException.
        File file = new File(firmwareFilePath);
        try {

            InputStream inputStream = new FileInputStream(file);

            byte[] buffer = new byte[1];

            while (inputStream.read(buffer) != -1) {
                // Bytes add as signed values, but the mask below keeps the same low eight bits as
                // an unsigned sum. For example, 0x80 and 0x90 give -240 here, and -240 & 0xFF is
                // 0x10, the same as 272 mod 256.
                flag += buffer[0];
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Without the whole file there is no checksum, so the device is not asked.
            if (callbackHandler != null)
                callbackHandler.sendEmptyMessage(UPGRADE_CHECK_ERROR);
            return;
        }

        data[5] = (byte) (flag & 0xFF);
        BaseApplication.getInstance().sendData(true, data);
    }


    public void onStatusReceive(byte data) {
        // Only 0x01 maps to UPGRADE_START; any other byte reports a check error, and with no
        // Handler nothing is sent.
        if (data == 0x01) {
            if (callbackHandler != null)
                callbackHandler.sendEmptyMessage(UPGRADE_START);
        } else {
            if (callbackHandler != null)
                callbackHandler.sendEmptyMessage(UPGRADE_CHECK_ERROR);
        }
    }

    public static WifiDeviceUpgradeUtils getInstance() {
        return instance;
    }

    private class FirmwareUploadTask implements Runnable {
        @Override
        public void run() {
            File firmwareFile = new File(firmwareFilePath);
            FtpUtils.uploadFileWithProgress(firmwareFile, callbackHandler);
        }
    }

}
