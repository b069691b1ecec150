/*
 * Lists capture resolutions, picks a default from the SDK's detected device type, and lets CUSTOM
 * carry caller-supplied dimensions.
 */
package com.valdelix.baselibrary.model;

import com.fh.lib.PlayInfo;

@SuppressWarnings("all")
public enum MediaPixel {
    P_VGA,P_480,P_720 ,P_1080 ,P_2K,P_2K_2048,P_27K,P_4K,P_4K_4096,P_4K_4096_2160,P_4K_4800_2700,P_4K_5184_3040,P_6K,P_6K_6144_3456,CUSTOM ;

    /**
     * These fields are only meaningful on CUSTOM. Enum constants are singletons, so the values are
     * shared process-wide and each setCustom call overwrites the last.
     */
    public int customWidth = 0;
    public int customHeight = 0;


    /**
     * VGA devices get P_VGA, the four listed UDP and 720 types get P_720, and every other device
     * type gets P_1080.
     */
    public static MediaPixel getDefault() {
        if (PlayInfo.DeviceType.VGA == PlayInfo.deviceType)
            return P_VGA;
        else if (PlayInfo.DeviceType.UDP_720 == PlayInfo.deviceType
                || PlayInfo.DeviceType.HZ_5G_720_1 == PlayInfo.deviceType
                || PlayInfo.DeviceType.HZ_5G_720_2 == PlayInfo.deviceType
                || PlayInfo.DeviceType.UDP_1080 == PlayInfo.deviceType)
            return P_720;
        return MediaPixel.P_1080;
    }

    public static MediaPixel setCustom(int w, int h){
        CUSTOM.customWidth = w;
        CUSTOM.customHeight = h;
        return CUSTOM;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public int getCustomHeight() {
        return customHeight;
    }
}
