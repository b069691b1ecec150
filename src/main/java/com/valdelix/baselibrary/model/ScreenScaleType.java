/*
 * Display scaling modes, each carrying an integer code, with lookup by code and a default chosen
 * from the current frame's aspect ratio.
 */
package com.valdelix.baselibrary.model;

import com.fh.lib.PlayInfo;

@SuppressWarnings("all")
public enum ScreenScaleType {


    FULL(0),
    FULL_16_TO_9(5),
    FULL_4_TO_3(10),
    CUT_9_TO_16(14),
    CUT_3_TO_4(15),
    CUT_1_TO_1(20);

    private final int value;

    ScreenScaleType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    /**
     * Returns null rather than throwing when no constant has the given code.
     */
    public static ScreenScaleType valueOf(int value) {
        for (ScreenScaleType type : ScreenScaleType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    public static ScreenScaleType getDefault(){
        // For 1920x1080 the ratio is 1.78, within 0.2 of 1.77, so 16:9 is chosen. For 640x480 it
        // is 1.33, so 4:3. An unknown size or any other ratio falls back to 16:9.
        if (PlayInfo.frameWidth!=0&&PlayInfo.frameHeight!=0){
            float scale =(float) PlayInfo.frameWidth/(float) PlayInfo.frameHeight;
            if (Math.abs(scale-1.77f)<0.2){
                return FULL_16_TO_9;
            }else if (Math.abs(scale-1.33f)<0.2){
                return FULL_4_TO_3;
            }
        }

        return FULL_16_TO_9;
    }
}
