/*
 * Displays video frames that a producer writes into a SurfaceTexture wrapped around an external
 * OES texture. onSurfaceCreated builds the texture, the filter and the SurfaceTexture, then hands
 * the SurfaceTexture to the callback; if the callback is set later, setSurfaceTextureCallback
 * hands it over at once. onSurfaceChanged and setVideoSize both call updateProjection, which waits
 * until both sizes are known before it scales the quad. onDrawFrame latches a new image only when
 * setFrameCount has announced more frames than were drawn, then draws it once, or side by side in
 * VR mode.
 */
package com.valdelix.baselibrary.render.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.photo.capture.BufferUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a video decoded into a SurfaceTexture of its own: the texture is handed out when the GL
 * surface exists, and each new frame is drawn with the video's aspect kept, side by side in VR.
 */
public class VideoRenderer implements GLSurfaceView.Renderer {

    public interface SurfaceTextureCallback {
        void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
    }

    /**
     * samplerExternalOES needs the extension directive on the first line, and vCoordinate must
     * match the varying written by GlFilter's VERTEX_SHADER or the program will not link.
     */
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vCoordinate;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vCoordinate);\n"
            + "}\n";

    private SurfaceTextureCallback callback;
    private SurfaceTexture surfaceTexture;
    private GlFilter filter;
    private int texture;
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * frameCount and vrMode are volatile because they may be set off the GL thread; drawnFrames is
     * touched only in onDrawFrame.
     */
    private volatile int frameCount;
    private int drawnFrames;
    private volatile boolean vrMode;

    public VideoRenderer(Context context) {
    }

    public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
        this.callback = callback;
        if (surfaceTexture != null) {
            callback.onSurfaceTextureReady(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        texture = BufferUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        filter = new OesFilter();
        // Each new GL surface gets a new texture and SurfaceTexture, and the callback is told
        // again.
        surfaceTexture = new SurfaceTexture(texture);
        if (callback != null) {
            callback.onSurfaceTextureReady(surfaceTexture);
        }
    }

    /** Samples the player's external texture. */
    private static class OesFilter extends GlFilter {
        OesFilter() {
            super(VERTEX_SHADER, OES_FRAGMENT_SHADER);
        }

        @Override
        public int getTextureTarget() {
            return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        filter.onOutputSizeChanged(width, height);
        // The image fills the whole view; the aspect ratio is kept by the projection, not here.
        filter.setImageSize(width, height);
        updateProjection();
    }

    /** GL thread. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateProjection();
    }

    /** Letterboxes the video inside the view. */
    private void updateProjection() {
        if (filter == null || videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float videoAspect = (float) videoWidth / videoHeight;
        float viewAspect = (float) viewWidth / viewHeight;
        float[] projection = new float[16];
        // Example: 1920×1080 video (aspect 1.78) in a 1080×1920 view (aspect 0.5625) gives h =
        // 3.16, so the unit quad covers about 32% of the height at full width. A relatively wider
        // view instead widens x and leaves bars at the sides.
        if (videoAspect > viewAspect) {
            float h = videoAspect / viewAspect;
            Matrix.orthoM(projection, 0, -1, 1, -h, h, -1, 1);
        } else {
            float w = viewAspect / videoAspect;
            Matrix.orthoM(projection, 0, -w, w, -1, 1, -1, 1);
        }
        filter.setProjectionMatrix(projection);
    }

    /** The number of frames the player has made so far; the next draw takes the newest. */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setVrMode(boolean vrMode) {
        this.vrMode = vrMode;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        // A count set below drawnFrames latches nothing until it passes drawnFrames again; without
        // a latch, the last image is drawn again.
        if (drawnFrames < frameCount) {
            surfaceTexture.updateTexImage();
            drawnFrames = frameCount;
        }
        if (vrMode) {
            filter.drawSideBySide(texture);
        } else {
            filter.draw(texture);
        }
    }
}
