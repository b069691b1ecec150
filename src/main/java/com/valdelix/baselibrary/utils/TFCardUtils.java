/*
 * Sends three five-byte requests through BaseApplication.sendData. They share the same first four
 * bytes and differ only in the last byte: 1 for getStatus, 2 for format and 3 for getSpace. Three
 * public static fields are exposed through getters. The request methods return right after sending
 * and don't touch the fields, so the getters report whatever was last stored in them.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

public class TFCardUtils {

    public static boolean EXIST_CARD = false;

    public static int TOTAL_SPACE;
    public static int REMAIN_SPACE;

    public static boolean isExistCard() {
        return EXIST_CARD;
    }

    public static int getTotalSpace() {
        return TOTAL_SPACE;
    }

    public static int getRemainSpace() {
        return REMAIN_SPACE;
    }

    public static void getStatus() {
        byte[] data = new byte[5];
        data[0] = (byte) 0xFF;
        data[1] = 0x53;
        data[2] = 0x54;
        data[3] = 0x00;
        data[4] = 0x01;
        BaseApplication.getInstance().sendData(true, data);
    }

    public static void format() {
        byte[] data = new byte[5];
        data[0] = (byte) 0xFF;
        data[1] = 0x53;
        data[2] = 0x54;
        data[3] = 0x00;
        data[4] = 0x02;
        BaseApplication.getInstance().sendData(true, data);
    }

    public static void getSpace() {
        byte[] data = new byte[5];
        data[0] = (byte) 0xFF;
        data[1] = 0x53;
        data[2] = 0x54;
        data[3] = 0x00;
        data[4] = 0x03;
        BaseApplication.getInstance().sendData(true, data);
    }

}
