/*
 * Central entry point that turns incoming frames into GLSurfaceView draws and drives video
 * recording. init wires a GLES 2 renderer into the view in render-when-dirty mode. After that, the
 * feed methods copy or decode each frame on the caller's thread and queue a task that hands it to
 * the renderer on the GL thread and requests a redraw. Filter and zoom changes take the same
 * queued path. Recording goes through the shared VideoRecorder: startRecording prepares it, and
 * the encoder callbacks hand over the EGL context, report start and stop on the main thread, and
 * finish the file.
 */
package com.valdelix.baselibrary.render.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.capture.ResolutionHelper;
import com.valdelix.baselibrary.photo.capture.PhotographUtils;
import com.valdelix.baselibrary.render.encoder.VideoEncoder;
import com.valdelix.baselibrary.render.filter.type.FilterType;
import com.valdelix.baselibrary.render.renderer.GlRenderer;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.ZoomLevel;
import com.valdelix.macrochip.sdk.FFmpegJni;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 绘制帧总入口
 */

public class DrawManager {

    private String TAG = "DrawManager";
    private GLSurfaceView glSurfaceView;
    private GlRenderer renderer;

    private FilterType filterType;
    private float zoomScale;

    private FrameListener frameListener;
    private RecordListener recordListener;
    /**
     * Plane buffers of the latest YUV frame. They are null after release, which makes feedYuvFrame
     * return early.
     */
    private ByteBuffer[] yuvPlanes;
    private Bitmap bitmap;

    private Context context;

    /**
     * Frame size set through setFrameSize. feedYuvFrame splits frames by these values, so they
     * must be set before frames arrive.
     */
    private int frameWidth;
    private int frameHeight;

    private int frameCount = 0;

    /**
     * Set true only once the encoder reports it is prepared, and set false again in onRelease.
     */
    private boolean recording = false;//录像中标志

    private String bgMusicPath;//背景音
    private String mixOutputPath;//背景音混合输出文件
    private boolean hasBgMusic = false;

    private static DrawManager instance;

    /**
     * When false, both feed methods drop frames.
     */
    private boolean rendering = true;
    private DrawManager(){

    }

    /**
     * Creates the single shared instance on first call.
     */
    public static DrawManager getInstance(){
        if(instance == null){
            instance = new DrawManager();
        }
        return instance;
    }

    public void init(GLSurfaceView glSurfaceView,GlRenderer renderer){
        this.glSurfaceView = glSurfaceView;
        this.renderer = renderer;
        yuvPlanes = new ByteBuffer[3];
        // The client version must be set before setRenderer. In render-when-dirty mode the view
        // draws only on requestRender, which each queued task below calls.
        glSurfaceView.setEGLContextClientVersion(2);
        this.glSurfaceView.setRenderer(this.renderer);
        this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        AppContextHolder.context = this.context = this.glSurfaceView.getContext();
    }

    public void startRecording(String outPath, boolean hasAudio, final RecordListener recordListener) {
        // Does nothing while recording. Otherwise it clears an earlier cancel and prepares the
        // recorder at the ResolutionHelper size; the recording flag is set later, in onPrepared.
        if(recording){
            return;
        }
        discardRecording = false;

        this.recordListener = recordListener;

        VideoRecorder.getInstance().reset();
        VideoRecorder.getInstance().setAudioEnabled(hasAudio);
        VideoRecorder.getInstance().setMirror(false);

        VideoRecorder.getInstance().setOutputPath(outPath);
        //准备视频编码器
        VideoRecorder.getInstance().prepare(ResolutionHelper.width, ResolutionHelper.height, encoderListener);

    }

    public void stopRecording() {
        if (renderer == null) {
            return;
        }

        // The renderer's recording flag is cleared before the encoder is stopped.
        renderer.setRecording(false);

        //停止视频编码器
        VideoRecorder.getInstance().stop();

    }


    public void setBgMusic(String path){
        // The flag is cleared only after a successful mix in onRelease. Until then, later
        // recordings are mixed with this track too.
        hasBgMusic = true;
        bgMusicPath = path;
    }

    public void setOutputFile(File file){
        if (renderer == null) {
            return;
        }

        renderer.setOutputFile(file);
    }


    public void setVrMode(boolean vrMode){
        if (renderer == null) {
            return;
        }
        renderer.setVrMode(vrMode);
    }

    public void setRendering(boolean rendering){
        this.rendering = rendering;
    }

    public void setFilter(FilterType filterType){
        if (renderer == null) {
            return;
        }
        this.filterType = filterType;
        // Photos are filtered the same way as the preview.
        PhotographUtils.setFilterType(filterType);
        // Renderer state changes on the GL thread. The task reads the field when it runs, so after
        // quick successive calls the latest filter is applied.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(DrawManager.this.filterType);
                glSurfaceView.requestRender();
            }
        });
    }

    public void setZoom(final ZoomLevel zoomLevel,float zoomScale){
        if (renderer == null) {
            return;
        }
        this.zoomScale = zoomScale;
        // The level is captured per call, but the scale is read from the field when the task runs.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setZoom(zoomLevel,DrawManager.this.zoomScale);
                glSurfaceView.requestRender();
            }
        });

    }

    public void feedYuvFrame(byte[] frame){
        if (renderer == null||!rendering) {
            return;
        }
        if(yuvPlanes == null){
            return;
        }
        // Null or empty frames are ignored.
        if (frame != null && frame.length > 0){
            // Splits a planar frame laid out as Y, then U, then V. For 640x480 that is 307200,
            // 76800 and 76800 bytes, 460800 in all. A frame shorter than width*height*3/2 makes
            // arraycopy throw.
            byte[] bufY = new byte[frameWidth*frameHeight];
            byte[] bufU = new byte[frameWidth*frameHeight/4];
            byte[] bufV = new byte[frameWidth*frameHeight/4];
            System.arraycopy(frame,0,bufY,0,bufY.length);
            System.arraycopy(frame,bufY.length,bufU,0,bufU.length);
            System.arraycopy(frame,bufY.length+bufU.length,bufV,0,bufV.length);

            yuvPlanes[0] = ByteBuffer.wrap(bufY);
            yuvPlanes[1] = ByteBuffer.wrap(bufU);
            yuvPlanes[2] = ByteBuffer.wrap(bufV);

            // The listener gets the raw frame on the feeding thread, before the GL upload.
            if(frameListener != null){
                frameListener.onFrameUpdate(frame,frameWidth,frameHeight);
            }

            // The task reads the planes array when it runs, so a later frame may already have
            // replaced the planes; release() leaves the array to a task queued before it. clear()
            // only resets position and limit; the bytes the renderer holds are kept.
            final ByteBuffer[] planes = yuvPlanes;
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setFrameData(planes,frameWidth,frameHeight);
                    glSurfaceView.requestRender();
                    planes[0].clear();
                    planes[1].clear();
                    planes[2].clear();
                }
            });

        }
    }

    public void feedBitmapFrame(byte[] frame){
        if (renderer == null||!rendering) {
            return;
        }

        if (frame != null){
            // Undecodable data is logged and dropped. The frame size follows each decoded bitmap.
            bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);

            if(bitmap == null){
                LogUtils.print("mBitmap == null");
                return;
            }
            DrawManager.getInstance().setFrameSize(bitmap.getWidth(),bitmap.getHeight());

            // The task reads the bitmap field when it runs, so it draws the most recently decoded
            // bitmap.
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setBitmap(bitmap,frameWidth,frameHeight);
                    glSurfaceView.requestRender();
                }
            });

        }

    }

    public void setFrameSize(int width,int height){
        // PlayInfo receives the size on every call. The local fields, which feedYuvFrame uses to
        // split planes, change only when the size differs.
        PlayInfo.frameWidth = width;
        PlayInfo.frameHeight = height;
        if (frameWidth != width || frameHeight != height){
            frameWidth = width;
            frameHeight = height;
        }
    }

    /**
     * The renderer field is kept, so later calls still reach the released renderer.
     */
    public void release(){
        if (renderer == null) {
            return;
        }
        renderer.release();

        if(yuvPlanes != null){
            yuvPlanes = null;
        }
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
    }


    private boolean discardRecording = false;//是否放弃录制
    /**
     * Only sets a flag. It takes effect in onRelease, which then deletes the output file instead
     * of scanning it.
     */
    public void cancelRecording(){
        this.discardRecording = true;
    }

    /**
     * Callbacks from the recorder's encoder, which drive the recording flag and the file handling.
     */
    private VideoEncoder.EncoderListener encoderListener = new VideoEncoder.EncoderListener() {

        @Override
        public void onPrepared(VideoEncoder encoder) {
            Log.d(TAG, "录制器准备完成");
            // 在GL线程获取EGL上下文并发送给录制器
            if(!recording) {
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "启动录制，发送EGL上下文");
                        VideoRecorder.getInstance().setEglContext(EGL14.eglGetCurrentContext());
                    }
                });
            }
            // The renderer is switched to recording only after the encoder is prepared.
            renderer.setRecording(true);
            recording = true;
            if(hasBgMusic){
                // new Handler() binds to the looper of the thread calling onPrepared. The mix
                // output path is created one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mixOutputPath = MediaFileUtils.createGlFilePath(BaseApplication.SAVE_PATH);
                    }
                },1000);
            }
        }

        @Override
        public void onStart(VideoEncoder encoder) {
            Log.d(TAG, "录制器开始录制");
            // RecordListener callbacks are posted to the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(recordListener != null){
                        recordListener.onRecordStarted();
                    }
                }
            });
        }

        @Override
        public void onStop(VideoEncoder encoder) {
            Log.d(TAG, "录制器停止录制");
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(recordListener != null){
                        recordListener.onRecordStopped();
                    }
                }
            });
        }

        @Override
        public void onRelease(VideoEncoder encoder) {
            Log.d(TAG, "录制器释放");
            // A cancelled recording is deleted and the flags reset, which skips the media scan and
            // the music mix.
            if(discardRecording){
                MediaFileUtils.deleteFile(VideoRecorder.getInstance().getOutputPath());
                discardRecording = false;
                recording = false;
                return;
            }
            // Registers the finished file with the media scanner.
            if(!TextUtils.isEmpty(VideoRecorder.getInstance().getOutputPath())){
                MediaFileUtils.scanMediaFile(VideoRecorder.getInstance().getOutputPath());
            }

            //有背景音则走添加背景音逻辑
            if(hasBgMusic){
                // The paths are taken now, so a recording started during the mix keeps its own.
                final String outputPath = VideoRecorder.getInstance().getOutputPath();
                final String mixPath = mixOutputPath;
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        LogUtils.d("开始添加音乐");
                        // The mix runs on its own thread, and a status of 0 counts as success.
                        int status = FFmpegJni.addBgMusic(outputPath,bgMusicPath,mixPath);
                        LogUtils.d("添加音乐完毕", status);
                        if (status == 0){
                            if(!TextUtils.isEmpty(mixPath)){
                                MediaFileUtils.scanMediaFile(mixPath);
                            }
                            //删除原始录像文件
                            MediaFileUtils.deleteFile(outputPath);

                            // After a failed mix these stay set, so the next recording is mixed
                            // with the same track.
                            hasBgMusic = false;
                            bgMusicPath = null;
                            mixOutputPath = null;
                        }

                    }
                }.start();

            }

            // Cleared without waiting for the mix thread, so a new recording can start while
            // mixing continues.
            recording = false;

        }

    };


    public void setOnFrameUpdateListener(FrameListener listener){
        frameListener = listener;
    }

    public GLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }


    public Context getContext() {
        return context;
    }

    public interface RecordListener{
        void onRecordStarted();
        void onRecordStopped();
    }

    public interface FrameListener{
        void onFrameUpdate(byte[] frame, int width, int height);
    }

}
