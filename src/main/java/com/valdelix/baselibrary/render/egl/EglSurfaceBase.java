/*
 * Wraps one EGL surface, window or offscreen, that belongs to an EglCore, and exposes its size,
 * make-current, swap and pixel read-back. A surface can be created only once, and releaseEgl
 * returns the object to the empty state so another can be created. saveFrame and toBitmap read the
 * color buffer through glReadPixels, so this surface must be current on the calling thread.
 */
package com.valdelix.baselibrary.render.egl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.valdelix.baselibrary.photo.capture.BufferUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EglSurfaceBase {
    protected static final String TAG = "GlUtils";

    // EglCore object we're associated with.
    protected EglCore eglCore;

    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * -1 means the size is unknown and must be queried from EGL. Offscreen surfaces cache the size
     * they were created with.
     */
    private int width = -1;
    private int height = -1;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public void createSurface(Object surface){
        // Creating a second surface throws, so releaseEgl must be called first.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createOffscreenSurface(width, height);
        this.width = width;
        this.height = height;
    }

    public int getWidth(){
        if (width < 0) {
            return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
        } else {
            return width;
        }
    }

    public int getHeight(){
        if (height < 0) {
            return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        } else {
            return height;
        }
    }


    public void releaseEgl() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        // Resetting the cached size makes getWidth and getHeight query the next surface.
        height = width = -1;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }


    /**
     * Draws into this surface while reading from readSurface.
     */
    public void makeCurrentWithRead(EglSurfaceBase readSurface) {
        eglCore.makeCurrent(eglSurface, readSurface.eglSurface);
    }

    /**
     * A failed swap is only logged, so the caller must check the result.
     */
    public boolean swapBuffers2() {
        boolean result = eglCore.swapBuffers(eglSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }


    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }


    public void saveFrame(String filename) throws IOException {
        if (!eglCore.isCurrent(eglSurface)) {
            throw new RuntimeException("Expected EGL context/surface is not current");
        }

        // glReadPixels fills in a "direct" ByteBuffer with what is essentially big-endian
        // RGBA data (i.e. a byte of red, followed by a byte of green...).  While the Bitmap
        // constructor that takes an int[] wants little-endian ARGB (blue/red swapped), the
        // Bitmap "copy pixels" method wants the same format GL provides.
        //
        // GL's origin is at the bottom left, so the output is upside down relative to
        // what appears on screen.

        int width = getWidth();
        int height = getHeight();
        // Four bytes per RGBA pixel, so 1280x720 needs 3686400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        BufferUtils.checkGlError("glReadPixels");
        // Rewinding sets the position to 0, so copyPixelsFromBuffer starts at the first pixel.
        buf.rewind();

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            // The image is written as JPEG at quality 100, so the alpha channel is dropped.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bmp.recycle();
        } finally {
            // The stream is closed even if writing fails.
            if (bos != null) bos.close();
        }
        Log.d(TAG, "Saved " + width + "x" + height + " frame as '" + filename + "'");
    }


    public Bitmap toBitmap() {
        if (!eglCore.isCurrent(eglSurface)) {
            throw new RuntimeException("Expected EGL context/surface is not current");
        }
        int width = getWidth();
        int height = getHeight();
        // This does the same read-back as saveFrame, with rows in the same bottom-up order. The
        // caller owns the returned bitmap.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        BufferUtils.checkGlError("glReadPixels");
        buf.rewind();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        Log.d(TAG, "Saved " + width + "x" + height + " bmp as '" + bmp + "'");
        return bmp;
    }
}
