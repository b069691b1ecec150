/*
 * GLES 2.0 surface view that copies each decoded frame into separate Y, U and V buffers sized from
 * the SDK's size report, then requests a redraw. Surface creation registers it as the SDK's frame
 * callback. update(width, height) must run before frame data arrives, because update(byte[]) uses
 * the buffers without a null check. The SDK callback and the render thread share the buffers under
 * the view's own lock. Drawing only rewinds the buffers and clears the screen to black.
 */
package com.valdelix.baselibrary.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YuvGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, Define.YUVDataCallBackInterface {

    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    private int videoWidth;// 原视频的宽
    private int videoHeight;// 原视频的高

    public YuvGLSurfaceView(Context context) {
        this(context, null);
    }

    public YuvGLSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        //OpenGL ES VERSION 2.0
        setEGLContextClientVersion(2);

        //创建buffer 播放之前是不知道视频宽高的，所以buffer在update时创建

        setRenderer(this);
        //设置渲染模式
        setRenderMode(RENDERMODE_WHEN_DIRTY);

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        FHSDK.registerUpdateCallBack(FHSDK.handle, this);
        //设置清屏颜色
        GLES20.glClearColor(0f, 0f, 0f, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //设置画图区域
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            //将指针移动到最前端
            if (null != yBuffer) {
                yBuffer.position(0);
                uBuffer.position(0);
                vBuffer.position(0);
                GLES20.glClearColor(0f, 0f, 0f, 1);
                //清楚屏幕
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
    }

    @Override
    public void update(final byte[] data) {
        synchronized (this) {
            if (data != null) {
                //更新数据之前先将position移动到最前端
                yBuffer.clear();
                uBuffer.clear();
                vBuffer.clear();

                // The frame is read as a Y plane followed by quarter-size U and V planes. For
                // 640x480, Y is 307200 bytes and U and V are 76800 each, at offsets 0, 307200 and
                // 384000. Data shorter than 460800 bytes makes arraycopy throw.
                final int yarraySize = videoWidth * videoHeight;
                final int uvarraySize = yarraySize / 4;
                final byte[] y = new byte[yarraySize];
                final byte[] u = new byte[uvarraySize];
                final byte[] v = new byte[uvarraySize];
                System.arraycopy(data, 0, y, 0, y.length);
                System.arraycopy(data, y.length, u, 0, u.length);
                System.arraycopy(data, y.length+u.length, v, 0, v.length);

                yBuffer.put(y, 0, y.length);
                uBuffer.put(u, 0, u.length);
                vBuffer.put(v, 0, v.length);
            }
        }
        // Requested even when data is null, which redraws the previous buffers.
        requestRender();

    }


    /**
     * 重新创建yuv buffer
     */
    @Override
    public void update(int width, int height) {
        // Buffers are rebuilt when the width or the height differs from the current size. An
        // unchanged size keeps the existing buffers.
        if (width > 0 && height > 0 && (width != videoWidth || height != videoHeight)) {
            // Odd sizes truncate: 5x5 gives 25 Y bytes and 6 bytes each for U and V.
            videoWidth = width;
            videoHeight = height;
            final int yarraySize = videoWidth * videoHeight;
            final int uvarraySize = yarraySize / 4;
            synchronized (this) {
                yBuffer = ByteBuffer.allocate(yarraySize);
                uBuffer = ByteBuffer.allocate(uvarraySize);
                vBuffer = ByteBuffer.allocate(uvarraySize);
            }
        }
    }

}
