/*
 * Stand-in for the camera SDK's settings class (a vendor's native SDK, not rebuilt here): the
 * static fields that the project reads and writes, with plain defaults.
 */
package com.fh.lib;

import com.valdelix.baselibrary.model.ScreenScaleType;

public class PlayInfo {
    public enum DeviceType {
        VGA, VGA2, VGA2_872ET_320_320, VGA2_872AT_640_640, UDP_720, UDP_1080, UDP_2K_30, UDP_4K,
        HZ_5G_720_1, HZ_5G_720_2, HZ_5G_1080_1, HZ_5G_1080_2, RTSP_1080, I_1080
    }

    public enum DeviceId {
        _872_720(1), _872_DOUBLE_CAMERA(2);

        private final int id;

        DeviceId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static int udpDevType;
    public static DeviceType deviceType;
    public static int deviceId;
    public static int frameWidth;
    public static int frameHeight;
    public static int streamMode;
    public static int frameCacheNum;
    public static int doubleCameraType;
    public static int decodeType;
    public static int transMode;
    public static String targetIpAddr = System.getProperty("device.host", "172.16.10.1");
    public static String firmwareVer = "";
    public static boolean mirror;
    public static ScreenScaleType screenScaleType;

    public static boolean is5G() {
        return deviceType != null && deviceType.name().startsWith("HZ_5G");
    }
}
