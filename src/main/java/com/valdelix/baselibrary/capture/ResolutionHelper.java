/*
 * Turns a MediaPixel preset into a width and height held in public static fields that other code
 * reads after setResolution. A null or unmatched preset falls back to the camera's current frame
 * size from PlayInfo, and so does any preset when streamMode is 1 and
 * ConfigureInfo.SUB_CAMERA_SCALE is off. CUSTOM takes its size from the constant's own customWidth
 * and customHeight.
 */
package com.valdelix.baselibrary.capture;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaPixel;

public class ResolutionHelper {
    /**
     * 1280x720 holds until the first setResolution call.
     */
    public static int width = 1280;
    public static int height = 720;

    public static void setResolution(MediaPixel mediaPixel) {
        // With the sub stream and sub-camera scaling off, every preset is ignored and the frame
        // size is used.
        if(PlayInfo.streamMode == 1 && !ConfigureInfo.SUB_CAMERA_SCALE)
            mediaPixel = null;
        if (null == mediaPixel) {
            width = PlayInfo.frameWidth;
            height = PlayInfo.frameHeight;
        } else {
            if (MediaPixel.P_VGA == mediaPixel) {
                width = 640;
                height = 360;
            } else if (MediaPixel.P_480 == mediaPixel) {
                width = 640;
                height = 480;
            } else if (MediaPixel.P_720 == mediaPixel) {
                width = 1280;
                height = 720;
            } else if (MediaPixel.P_1080 == mediaPixel) {
                width = 1920;
                height = 1080;
            } else if (MediaPixel.P_2K_2048 == mediaPixel) {
                width = 2048;
                height = 1152;
            } else if (MediaPixel.P_2K == mediaPixel) {
                width = 2592;
                height = 1520;
            }else if (MediaPixel.P_27K == mediaPixel) {
                width = 2720;
                height = 1530;
            } else if (MediaPixel.P_4K == mediaPixel) {
                width = 3840;
                height = 2160;
            } else if (MediaPixel.P_4K_4096 == mediaPixel) {
                width = 4096;
                height = 3072;
            }else if (MediaPixel.P_4K_4096_2160 == mediaPixel) {
                width = 4096;
                height = 2160;
            }else if (MediaPixel.P_4K_4800_2700 == mediaPixel) {
                width = 4800;
                height = 2700;
            }else if (MediaPixel.P_4K_5184_3040 == mediaPixel) {
                width = 5184;
                height = 3040;
            }
            else if (MediaPixel.P_6K_6144_3456 == mediaPixel) {
                width = 6144;
                height = 3456;
            } else if (MediaPixel.CUSTOM == mediaPixel) {
                width = mediaPixel.customWidth;
                height = mediaPixel.customHeight;
            } else {
                width = PlayInfo.frameWidth;
                height = PlayInfo.frameHeight;
            }
        }
    }
}
