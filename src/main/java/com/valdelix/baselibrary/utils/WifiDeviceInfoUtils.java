/*
 * Sends device info and version requests through BaseApplication.sendData, holds a public byte
 * array that getData returns as is, and compares version strings.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

public class WifiDeviceInfoUtils {


    public static void getInfo() {
        byte[] data = new byte[5];
        data[0] = (byte) 0xFF;
        data[1] = 0x53;
        data[2] = 0x54;
        // Shares its first three bytes with the TFCardUtils requests, with 0x18 in the fourth byte
        // and 1 in the last.
        data[3] = 0x18;
        data[4] = 0x01;
        BaseApplication.getInstance().sendData(true, data);
    }

    public static byte[] data;

    public static void getVersion() {
        byte[] buff = new byte[]{40};
        BaseApplication.getInstance().sendData(true, buff);
    }

    public static byte[] getData() {
        return data;
    }

    /**
     * Compares firmware versions such as "V3.1.6" number by number, so "V3.1.10" is the newer;
     * a missing or empty part counts as 0.
     */
    public static int compareVersion(String a, String b) {
        // Keeping only digits and dots turns "V3.1.10" into "3.1.10". Against "V3.1.6" the loop
        // finds 3 and 1 equal and returns -1 at 6 < 10, while "3.1" and "3.1.0" compare equal.
        String[] partsA = a.replaceAll("[^0-9.]", "").split("\\."), partsB = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // A part beyond int range throws NumberFormatException.
            int partA = i < partsA.length && !partsA[i].isEmpty() ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length && !partsB[i].isEmpty() ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) {
                return Integer.compare(partA, partB);
            }
        }
        return 0;
    }
}
