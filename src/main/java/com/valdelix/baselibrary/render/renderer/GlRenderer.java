package com.valdelix.baselibrary.render.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.photo.capture.PhotographUtils;
import com.valdelix.baselibrary.render.draw.FilterFactory;
import com.valdelix.baselibrary.render.draw.VideoRecorder;
import com.valdelix.baselibrary.render.filter.type.FilterType;
import com.valdelix.baselibrary.render2.RendererManager;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ZoomLevel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws each incoming frame into a texture (the subclass's job), then onto the screen through the
 * current filter with zoom and VR. A pending photo is read back after the frame is drawn, and
 * while recording each frame's texture also goes to the recorder.
 */
public abstract class GlRenderer implements GLSurfaceView.Renderer {
    private GlFilter displayFilter;
    private FilterType filterType = FilterType.SOURCE;
    private ZoomLevel zoomLevel = ZoomLevel.CENTER_VARIABLE;
    private float zoomScale = 1.0f;
    private volatile boolean vrMode;
    private volatile boolean recording;
    private volatile File outputFile;
    private volatile boolean released;
    protected int surfaceWidth;
    protected int surfaceHeight;

    /** Makes the subclass's input filter and textures; runs on the GL thread. */
    protected abstract void onCreateInput();

    /** Draws the latest frame into a texture, or returns -1 when there is none yet. */
    protected abstract int drawInput();

    /** Frees the subclass's GL objects; runs on the GL thread. */
    protected abstract void destroyInput();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        released = false;
        onCreateInput();
        displayFilter = FilterFactory.createFilter(filterType);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        sizeDisplayFilter();
    }

    private void sizeDisplayFilter() {
        displayFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
        displayFilter.setImageSize(surfaceWidth, surfaceHeight);
        displayFilter.setScale(zoomLevel, zoomScale);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (released) {
            if (displayFilter != null) {
                displayFilter.destroy();
                destroyInput();
                displayFilter = null;
            }
            return;
        }
        int texture = drawInput();
        if (texture == -1) {
            return;
        }
        RendererManager coords = RendererManager.getInstance();
        FloatBuffer vertices = coords.getVertexBuffer() == null ? displayFilter.getVertexBuffer() : coords.getVertexBuffer();
        FloatBuffer textures = coords.getTextureBuffer() == null ? displayFilter.getTextureBuffer() : coords.getTextureBuffer();
        if (vrMode) {
            displayFilter.drawSideBySide(texture, vertices, textures);
        } else {
            displayFilter.draw(texture, vertices, textures);
        }
        File file = outputFile;
        if (file != null) {
            outputFile = null;
            try {
                PhotographUtils.saveGlPixels(file, surfaceWidth, surfaceHeight);
            } catch (IOException e) {
                LogUtils.e(e);
            }
        }
        if (recording) {
            VideoRecorder.getInstance().frameAvailable(texture);
        }
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** The next drawn frame is saved to this file. */
    public void setOutputFile(File file) {
        outputFile = file;
    }

    public void setVrMode(boolean vrMode) {
        this.vrMode = vrMode;
    }

    /** GL thread. */
    public void setFilter(FilterType filterType) {
        this.filterType = filterType;
        if (displayFilter != null) {
            displayFilter.destroy();
            displayFilter = FilterFactory.createFilter(filterType);
            sizeDisplayFilter();
        }
    }

    /** GL thread. */
    public void setZoom(ZoomLevel zoomLevel, float scale) {
        this.zoomLevel = zoomLevel;
        this.zoomScale = scale;
        if (displayFilter != null) {
            displayFilter.setScale(zoomLevel, scale);
        }
    }

    /** A planar I420 frame; GL thread. Renderers of other frames ignore it. */
    public void setFrameData(ByteBuffer[] planes, int width, int height) {
    }

    /** A decoded frame; GL thread. Renderers of other frames ignore it. */
    public void setBitmap(Bitmap bitmap, int width, int height) {
    }

    /** Called off the GL thread: the GL objects are freed at the next draw. */
    public void release() {
        released = true;
        recording = false;
    }
}
