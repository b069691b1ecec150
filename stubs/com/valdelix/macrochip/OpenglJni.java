/*
 * Stand-in for a native renderer (a JNI library, not rebuilt here): the calls that the project
 * makes, doing nothing.
 */
package com.valdelix.macrochip;

import android.view.Surface;

public class OpenglJni {
    public static void init(Surface surface, int videoWidth, int videoHeight) {
    }

    public static void destroyed() {
    }

    public static void play(byte[] yuv, int screenWidth, int screenHeight) {
    }

    public static void VrPlay(byte[] yuv, int screenWidth, int screenHeight) {
    }

    public static void playAngleInit(byte[] yuv, int rotation, float scale, float offsetX, float offsetY, float aspect) {
    }
}
