package com.valdelix.baselibrary.encoder;

import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The GL frame around the camera SDK's draws: each frame starts with the viewport over the whole
 * surface, the longer side across in landscape and down in portrait, cleared to black, and ends
 * flushed.
 */
public class GlHelper {
    private static int width;
    private static int height;
    private static boolean landscape;

    public static void init(int w, int h, EGLConfig config) {
        width = w;
        height = h;
    }

    public static void setLandscape() {
        landscape = true;
    }

    public static void setPortrait() {
        landscape = false;
    }

    public static void beginFrame() {
        int across = landscape ? Math.max(width, height) : Math.min(width, height);
        int down = landscape ? Math.min(width, height) : Math.max(width, height);
        GLES20.glViewport(0, 0, across, down);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public static void endFrame() {
        GLES20.glFlush();
    }
}
