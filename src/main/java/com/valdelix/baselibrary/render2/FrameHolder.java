/*
 * Plain mutable holder that pairs an array of ByteBuffers and a Bitmap with a width and height;
 * each setter stores the given reference as is, so the holder shares those objects with its
 * caller, and nothing checks that the sizes match the buffers or the bitmap.
 */
package com.valdelix.baselibrary.render2;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class FrameHolder {
    private ByteBuffer[] buffers;
    private Bitmap bitmap;
    private int width;
    private int height;

    public ByteBuffer[] getBuffers() {
        return buffers;
    }

    public void setBuffers(ByteBuffer[] byteBuffers) {
        this.buffers = byteBuffers;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
