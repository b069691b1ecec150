package com.valdelix.baselibrary.render.draw;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.photo.capture.BufferUtils;
import com.valdelix.baselibrary.render.egl.EglCore;
import com.valdelix.baselibrary.render.egl.WindowSurface;
import com.valdelix.baselibrary.render.encoder.VideoEncoder;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;

/**
 * Records the renderer's frames into an MP4: prepare makes the encoder, setEglContext starts it on
 * the recorder's own thread with a context that shares the renderer's textures, each frame is
 * drawn into the encoder's input surface, and stop finishes and releases it. Every step is
 * reported to the listener.
 */
public class VideoRecorder {
    private static VideoRecorder instance;

    private boolean audioEnabled;
    private boolean mirror;
    private String outputPath;
    private int width;
    private int height;
    private VideoEncoder encoder;
    private VideoEncoder.EncoderListener listener;
    private Handler handler;
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private GlFilter drawFilter;
    private long startNs;

    private VideoRecorder() {
    }

    public static synchronized VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }
        return instance;
    }

    /** Clears the previous recording's settings. */
    public void reset() {
        audioEnabled = false;
        mirror = false;
        outputPath = null;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /** Flips the recorded picture left to right. */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** The MP4 file to write. */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Makes the encoder for width × height, then reports onPrepared. */
    public void prepare(int width, int height, VideoEncoder.EncoderListener listener) {
        this.width = width;
        this.height = height;
        this.listener = listener;
        try {
            encoder = new VideoEncoder(width, height, outputPath, audioEnabled);
        } catch (IOException | RuntimeException e) {
            LogUtils.e(e);
            encoder = null;
            return;
        }
        if (handler == null) {
            HandlerThread thread = new HandlerThread("video-recorder");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        listener.onPrepared(encoder);
    }

    /** Starts recording with a context that shares the renderer's; reports onStart. */
    public void setEglContext(final EGLContext sharedContext) {
        final VideoEncoder current = encoder;
        if (current == null) {
            return;
        }
        handler.post(() -> {
            try {
                eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
                windowSurface = new WindowSurface(eglCore, current.getInputSurface(), true);
                windowSurface.makeCurrent();
                drawFilter = new GlFilter();
                if (mirror) {
                    // The default quad's texture corners with u swapped.
                    drawFilter.setTextureBuffer(BufferUtils.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1}));
                }
                drawFilter.onOutputSizeChanged(width, height);
                drawFilter.setImageSize(width, height);
            } catch (RuntimeException e) {
                LogUtils.e(e);
            }
            current.start();
            startNs = System.nanoTime();
            listener.onStart(current);
        });
    }

    /** Called on the renderer's GL thread after it drew texture. */
    public void frameAvailable(final int texture) {
        final VideoEncoder current = encoder;
        if (current == null || handler == null) {
            return;
        }
        // The recorder's context reads the texture: the renderer's commands must be done first.
        GLES20.glFinish();
        handler.post(() -> {
            if (windowSurface == null || encoder != current) {
                return;
            }
            windowSurface.makeCurrent();
            GLES20.glViewport(0, 0, width, height);
            drawFilter.draw(texture);
            windowSurface.setPresentationTime(System.nanoTime() - startNs);
            windowSurface.swapBuffers2();
            current.drainVideo(false);
        });
    }

    /** Finishes the file (onStop), then frees the encoder (onRelease). */
    public void stop() {
        final VideoEncoder current = encoder;
        if (current == null) {
            return;
        }
        encoder = null;
        handler.post(() -> {
            current.stop();
            listener.onStop(current);
            if (drawFilter != null) {
                drawFilter.destroy();
                drawFilter = null;
            }
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            current.release();
            listener.onRelease(current);
        });
    }
}
