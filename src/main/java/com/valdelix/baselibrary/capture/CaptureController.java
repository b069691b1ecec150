/*
 * Turns UI actions into calls on the drawing pipeline, the camera link over wifi and the native
 * SDK, all through static methods and static state shared by every caller. Photo and video methods
 * set a size through ResolutionHelper and then hand work to DrawManager, PhotographUtils,
 * PictureDownloader or FHSDK, while BaseApplication sends the camera-side record commands. The
 * recording methods that go through DrawManager store the caller's OnRecordListener so reportError
 * can later cancel the recording and forward the error on the main thread. The mirror and VR
 * toggles keep their state in static flags, and the screen-scale and orientation methods rebuild
 * vertex arrays and push them into RendererManager.
 */
package com.valdelix.baselibrary.capture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BasePlayActivity;
import com.valdelix.baselibrary.render2.RendererManager;
import com.valdelix.baselibrary.render.filter.type.FilterType;
import com.valdelix.baselibrary.photo.capture.DefaultMatrices;
import com.valdelix.baselibrary.photo.capture.PhotographUtils;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.OrientationUtils;
import com.valdelix.baselibrary.model.ScreenScaleType;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.render.draw.AppContextHolder;
import com.valdelix.baselibrary.render.draw.DrawManager;
import com.valdelix.baselibrary.transfer.PictureDownloader;
import com.valdelix.baselibrary.utils.AacRecordThread;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.ScreenUtils;
import com.valdelix.baselibrary.utils.ZoomLevel;

import java.io.File;

public class CaptureController {

    /**
     * True while a mirror toggle's delay is pending; toggleMirrorWithDelay ignores calls made
     * during that window, so rapid taps send only one command.
     */
    private static boolean isDelaying = false;


    /**
     * Current VR state, shared by both VR toggle methods; it starts false, so the first toggle
     * switches VR on.
     */
    private static boolean isVrMode = false;


    /**
     * Created on the first recordLocalMp4 start that asks for audio and then reused for later
     * recordings; it is stopped on every recordLocalMp4 stop.
     */
    private static AacRecordThread audioRecorder;
    /**
     * MP4 path handed to FHSDK by the latest recordLocalMp4 start.
     */
    private static String recordFilePath;

    /**
     * Same as takePhotoWithWatermark with no watermark.
     */
    public static void takePhoto(final BasePlayActivity playActivity,
                                 MediaPixel mediaPixel,
                                 final MediaSave mediaSave,
                                 final String path,
                                 final OnPhotographListener listener
    ) {
        takePhotoWithWatermark(playActivity,mediaPixel,mediaSave,null,path,listener);
    }

    /**
     * REMOTE saving starts a PictureDownloader instead of a local capture. Any other mode
     * configures the static PhotographUtils settings and then gives DrawManager the output file,
     * so for local saves the listener is reported through PhotographUtils rather than here.
     */
    public static void takePhotoWithWatermark(final BasePlayActivity playActivity,
                                              MediaPixel mediaPixel,
                                              MediaSave mediaSave,
                                              Watermark watermark,
                                              final String path,
                                              final OnPhotographListener listener
    ) {

        // A null save mode defaults to LOCAL_REMOTE, which takes the local branch below.
        if(mediaSave == null) mediaSave = MediaSave.LOCAL_REMOTE;

        if (mediaSave == MediaSave.REMOTE) {
            PictureDownloader pictureDownloader = new PictureDownloader();
            pictureDownloader.setSavePath((String)null);
            pictureDownloader.setSaveImage(false);

            // onSuccess is called as soon as start() returns, not from a downloader callback.
            pictureDownloader.start();
            if (listener != null)
                listener.onSuccess();
        } else {

            // Scaling stays on only when a pixel size was given; with null, setResolution falls
            // back to the camera's frame size, so the photo keeps that size.
            PhotographUtils.setScaleEnabled(true);
            if(mediaPixel == null)
                PhotographUtils.setScaleEnabled(false);
            ResolutionHelper.setResolution(mediaPixel);
            PhotographUtils.setMediaSave(mediaSave);
            PhotographUtils.setWatermark(watermark);
            PhotographUtils.setPhotographListener(listener);
            // DrawManager receives the output file only after the size, save mode, watermark and
            // listener are already set.
            DrawManager.getInstance().setOutputFile(new File(path));
        }
    }


    /**
     * Delegates with a null pixel size (camera frame size) and a null save mode (LOCAL_REMOTE).
     */
    public static void recordVideo(final BasePlayActivity playActivity,
                                   boolean isRecoding,
                                   final boolean isAudio,
                                   final String saveDirPath,
                                   final OnRecordListener onRecordListener
    ) {
        recordVideoWithOptions(playActivity,isRecoding,isAudio,null,null,saveDirPath,onRecordListener);
    }

    /**
     * isRecoding true starts and false stops. LOCAL records through DrawManager into saveDirPath,
     * REMOTE only sends the wifi record command to the camera, and LOCAL_REMOTE does both. For the
     * local modes, start and stop are reported through DrawManager's RecordListener; REMOTE calls
     * onStart or onStop directly because there is no local recorder to report them.
     */
    public static void recordVideoWithOptions(final BasePlayActivity playActivity,
                                              boolean isRecoding,
                                              final boolean isAudio,
                                              MediaPixel mediaPixel,
                                              MediaSave mediaSave,
                                              final String saveDirPath,
                                              final OnRecordListener onRecordListener)
    {

        if(mediaSave == null) mediaSave = MediaSave.LOCAL_REMOTE;

        // Adapter that forwards DrawManager's record events to the caller's listener, skipping a
        // null listener.
        DrawManager.RecordListener onMediaListener = new DrawManager.RecordListener() {
            @Override
            public void onRecordStarted() {
                if(onRecordListener!= null)
                    onRecordListener.onStart();
            }

            @Override
            public void onRecordStopped() {
                if(onRecordListener!= null) onRecordListener.onStop();
            }
        };

        // With udpDevType 0 the method returns before storing the listener, so nothing is recorded
        // and no callback fires.
        if (PlayInfo.udpDevType == 0) {
            return;
        }

        // Kept for reportError, which cancels the recording and passes errors to this listener.
        recordListener = onRecordListener;
        if (isRecoding) {
            ResolutionHelper.setResolution(mediaPixel);
            if (mediaSave == MediaSave.LOCAL_REMOTE) {
                DrawManager.getInstance().startRecording(saveDirPath, isAudio, onMediaListener);
                // The wifi command is skipped for the three VGA2 device types and the two 872
                // device ids; for those, LOCAL_REMOTE behaves like LOCAL.
                if(PlayInfo.deviceType != PlayInfo.DeviceType.VGA2
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId()
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()
                )
                    BaseApplication.getInstance().wifiStartRecord();
            }else if(mediaSave == MediaSave.LOCAL){
                DrawManager.getInstance().startRecording(saveDirPath, isAudio, onMediaListener);
            }
            else if(mediaSave == MediaSave.REMOTE){
                if(PlayInfo.deviceType != PlayInfo.DeviceType.VGA2
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId()
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()
                )
                    BaseApplication.getInstance().wifiStartRecord();
                // REMOTE has no DrawManager callback, so onStart is reported directly after the
                // command is sent.
                if(onRecordListener!= null) onRecordListener.onStart();
            }
        } else {
            // The stop branches mirror the start branches: the same save modes and the same device
            // exclusions.
            if(mediaSave == MediaSave.LOCAL_REMOTE) {
                DrawManager.getInstance().stopRecording();
                if(PlayInfo.deviceType != PlayInfo.DeviceType.VGA2
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId()
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()
                )
                    BaseApplication.getInstance().wifiStopRecord();
            }else if(mediaSave == MediaSave.LOCAL){
                DrawManager.getInstance().stopRecording();
            }
            else if(mediaSave == MediaSave.REMOTE){
                if(PlayInfo.deviceType != PlayInfo.DeviceType.VGA2
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320
                        && PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId()
                        && PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()
                )
                    BaseApplication.getInstance().wifiStopRecord();
                if(onRecordListener != null) onRecordListener.onStop();
            }
        }
    }

    /**
     * Last listener stored by recordVideoWithOptions or recordWithMusicAndPixel. It is not cleared
     * on stop, so reportError still reaches it after a recording has ended.
     */
    private static OnRecordListener recordListener;


    /**
     * Delegates with a null pixel size, so the camera frame size is used.
     */
    public static void recordWithMusic(boolean isRecoding,
                                   final String musicPath,
                                   final OnRecordListener onRecordListener
    ){
        recordWithMusicAndPixel(isRecoding,musicPath,null,onRecordListener);
    }


    /**
     * Records to a new MP4 in BaseApplication.SAVE_PATH, with the background music set on
     * DrawManager and microphone audio off. Unlike recordVideoWithOptions, the wifi start and stop
     * commands are sent for every device type.
     */
    public static void recordWithMusicAndPixel(boolean isRecoding,
                                       final String musicPath,
                                       MediaPixel pixel,
                                       final OnRecordListener onRecordListener
    ) {
        // A null music path returns before the listener is stored or any music is set.
        if(musicPath == null) return;

        DrawManager.RecordListener onMediaListener = new DrawManager.RecordListener() {
            @Override
            public void onRecordStarted() {
                if(onRecordListener!= null) onRecordListener.onStart();
            }

            @Override
            public void onRecordStopped() {
                if(onRecordListener!= null)onRecordListener.onStop();
            }
        };


        recordListener = onRecordListener;
        // The music is set before the device check, so it stays set on DrawManager even when the
        // method returns early below.
        DrawManager.getInstance().setBgMusic(musicPath);

        // Returns with no callback when udpDevType is 0 or 7 or no device is connected; the
        // listener has already been stored by then.
        if (PlayInfo.udpDevType == 0 || !BaseApplication.isDeviceConnected() || 7 == PlayInfo.udpDevType) return;
        if (isRecoding) {
            ResolutionHelper.setResolution(pixel);
            // A fresh file path is made for each start, so one recording never overwrites another.
            String savePath = MediaFileUtils.createMp4FilePath(BaseApplication.SAVE_PATH);
            DrawManager.getInstance().startRecording(savePath, false, onMediaListener);
            BaseApplication.getInstance().wifiStartRecord();

        } else {
            DrawManager.getInstance().stopRecording();
            BaseApplication.getInstance().wifiStopRecord();

        }


    }



    /**
     * Records straight through the native SDK into a new MP4 in SAVE_PATH, with no DrawManager.
     * The frame size and frame rate are picked from the device type, and audio comes from a
     * separate AacRecordThread.
     */
    public static void recordLocalMp4(final BasePlayActivity playActivity,
                                 boolean isRecoding,
                                 final boolean isAudio,
                                 final OnRecordListener onRecordListener
    ) {
        // With udpDevType 0, neither starting nor stopping does anything.
        if (PlayInfo.udpDevType == 0) {
            return;
        }

        if (isRecoding) {
            recordFilePath = MediaFileUtils
                    .createMp4FilePath(BaseApplication.SAVE_PATH);
            // The default is 1280x720 at 25 fps. udpDevType 1 gives 720x576 at 25 fps, RTSP_1080
            // and HZ_5G_1080_2 give 1920x1080 at 20 fps, and UDP_2K_30 and UDP_4K keep 1280x720
            // but raise the rate to 30 fps.
            int width = 1280;
            int height = 720;
            int frameRate = 25;
            if (PlayInfo.udpDevType == 1) {
                width = 720;
                height = 576;
            } else if (PlayInfo.deviceType == PlayInfo.DeviceType.RTSP_1080
                    || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_2) {
                width = 1920;
                height = 1080;
                frameRate = 20;
            } else if (PlayInfo.DeviceType.UDP_2K_30 == PlayInfo.deviceType
                    || PlayInfo.DeviceType.UDP_4K == PlayInfo.deviceType) {
                //UDP 2K30帧, 4K
                frameRate = 30;
            }

            // If the SDK refuses to start, no audio is recorded, no wifi command is sent and
            // onStart is not called.
            if(FHSDK.startLocalRecordMP4Ex(FHSDK.handle, width,
                    height, frameRate, recordFilePath)){
                if (isAudio){
                    // The thread is created once and restarted through start2 on each later audio
                    // recording.
                    if (audioRecorder == null) {
                        audioRecorder = new AacRecordThread();
                    }
                    audioRecorder.start2();
                }
                BaseApplication.getInstance().wifiStartRecord();
                if(onRecordListener!= null) onRecordListener.onStart();
            }
        } else {
            // The stop path runs whether or not a start succeeded, and onStop is always called.
            BaseApplication.getInstance().wifiStopRecord();
            FHSDK.stopLocalRecordMP4Ex(FHSDK.handle);
            if (audioRecorder != null) {
                audioRecorder.stop();
            }
            if(onRecordListener!= null) onRecordListener.onStop();

        }
    }

    /**
     * Uses a 1500 ms pause.
     */
    public static void toggleMirror(final OnRevListener listener) {
        toggleMirrorWithDelay(listener, 1500);

    }

    /**
     * Pauses rendering, sends the mirror command, and after duration ms resumes rendering and
     * calls onEnd. Calls made while a pause is pending are dropped with no callbacks. The
     * no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    public static void toggleMirrorWithDelay(final OnRevListener listener,int duration){
        if (!isDelaying) {
            if (listener != null)
                listener.onStart();
            DrawManager.getInstance().setRendering(false);
            // The flag is set before the command is sent and is cleared only by the delayed
            // runnable, which blocks re-entry in between.
            isDelaying = true;
            sendMirrorCommand();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDelaying = false;
                    DrawManager.getInstance().setRendering(true);
                    if (listener != null)
                        listener.onEnd();
                }
            }, duration);
        }
    }




    /**
     * Flips PlayInfo.mirror and sends the matching byte. For example, with mirror false, {0x02} is
     * sent and mirror becomes true; the next call sends {0x01} and sets it back to false.
     */
    private static void sendMirrorCommand() {
        boolean showImageBool = false;
        if (!PlayInfo.mirror) {
            showImageBool = true;
        }
        if (showImageBool) {
            BaseApplication.getInstance().sendData(true, new byte[]{0x02});
        } else {
            BaseApplication.getInstance().sendData(true, new byte[]{0x01});
        }
        PlayInfo.mirror = showImageBool;
    }


    /**
     * Shares isVrMode with toggleVrMode, so calls through either method flip the same state; the
     * listener hears onOpen or onClose to match the new state.
     */
    public static void toggleVrModeFromActivity(final BasePlayActivity playActivity,final OnSwitchVRModeListener listener){
        isVrMode = !isVrMode;
        DrawManager.getInstance().setVrMode(isVrMode);
        if(isVrMode){
            if(listener != null){
                listener.onOpen();
            }
        }else{
            if(listener != null){
                listener.onClose();
            }
        }
    }


    public static void toggleVrMode(final OnSwitchVRModeListener listener){
        isVrMode = !isVrMode;
        DrawManager.getInstance().setVrMode(isVrMode);
        if(isVrMode){
            if(listener != null){
                listener.onOpen();
            }
        }else{
            if(listener != null){
                listener.onClose();
            }
        }
    }

    /**
     * Passes the zoom straight to DrawManager.
     */
    public static void setZoom(ZoomLevel zoomLevel,float currentZoom) {
        DrawManager.getInstance().setZoom(zoomLevel, currentZoom);

    }

    /**
     * 设置渲染模式
     */
    public static void setRenderMode(FilterType filterType) {

        DrawManager.getInstance().setFilter(filterType);
    }

    /**
     * 直接推送错误
     */
    public static void reportError(final Throwable throwable) {
        // Does nothing unless a recording method has stored a listener. The work is posted to the
        // main Looper, so the cancel, the stop and onError run on the main thread whichever thread
        // reports the error.
        if (recordListener != null) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The recording is cancelled before it is stopped, and the listener is told
                    // only after both.
                    DrawManager.getInstance().cancelRecording();
                    DrawManager.getInstance().stopRecording();
                    recordListener.onError(throwable);
                }
            });

        }
    }



    /**
     * Stores the scale type, then derives xScale, the quad's half-width in normalized coordinates,
     * from the screen width reshaped to the target ratio and divided by the screen height. The
     * FULL modes widen the quad and show the whole texture; the CUT modes also narrow the
     * texture's x range to 0.5 ± xScale/2. The integer division comes before the multiply: on a
     * 1920x1080 screen, FULL_16_TO_9 gives 1920/9 = 213, then 213*16 = 3408, and xScale =
     * 3408/1080 ≈ 3.16.
     */
    public static void setScreenScale(ScreenScaleType screenScaleType) {
        PlayInfo.screenScaleType = screenScaleType;

        // Clones keep the default case from handing the shared DefaultMatrices arrays themselves
        // to RendererManager.
        float[] verticesCube = DefaultMatrices.defaultCubeVertices.clone();
        float[] verticesTexture = DefaultMatrices.defaultTextureVertices.clone();
        Context context = AppContextHolder.context;

        int screenWidth;
        float xScale;
        switch (screenScaleType) {
            case FULL_16_TO_9:

                screenWidth = ((ScreenUtils.getScreenWidth(context) / 9) * 16);
                xScale = (float) (screenWidth)
                        / (ScreenUtils.getScreenHeight(context));
                LogUtils.i(ScreenUtils.getScreenWidth(context), screenWidth, xScale);
                verticesCube = new float[]{
                        -xScale, 1f,
                        -xScale, -1f,
                        xScale, 1f,
                        xScale, -1f
                };
                verticesTexture = new float[]{
                        0f, 0f,
                        0f, 1f,
                        1f, 0f,
                        1f, 1f
                };
                break;
            case FULL_4_TO_3:
                screenWidth = (ScreenUtils.getScreenWidth(context) / 3) * 4;
                xScale = (float) (screenWidth)
                        / (ScreenUtils.getScreenHeight(context));
                LogUtils.i(screenWidth, xScale);
                verticesCube = new float[]{
                        -xScale, 1f,
                        -xScale, -1f,
                        xScale, 1f,
                        xScale, -1f
                };
                verticesTexture = new float[]{
                        0f, 0f,
                        0f, 1f,
                        1f, 0f,
                        1f, 1f
                };
                break;
            // On a 1920x1080 screen: 1920/16 = 120, then 120*9 = 1080, so xScale = 1.0 and the
            // texture spans x from 0 to 1.
            case CUT_9_TO_16:
                screenWidth =
                        (ScreenUtils.getScreenWidth(context) / 16) * 9;
                xScale = (float) (screenWidth)
                        / (ScreenUtils.getScreenHeight(context));
                LogUtils.i(screenWidth, xScale);
                verticesCube = new float[]{
                        -xScale, 1f,
                        -xScale, -1f,
                        xScale, 1f,
                        xScale, -1f
                };
                verticesTexture = new float[]{
                        0.5f - xScale * 0.5f, 0f,
                        0.5f - xScale * 0.5f, 1f,
                        0.5f + xScale * 0.5f, 0f,
                        0.5f + xScale * 0.5f, 1f
                };
                break;
            case CUT_3_TO_4:
                screenWidth = (ScreenUtils.getScreenWidth(context) / 4) * 3;
                xScale = (float) (screenWidth)
                        / (ScreenUtils.getScreenHeight(context));
                LogUtils.i(screenWidth, xScale);
                verticesCube = new float[]{
                        -xScale, 1f,
                        -xScale, -1f,
                        xScale, 1f,
                        xScale, -1f
                };
                verticesTexture = new float[]{
                        0.5f - xScale * 0.5f, 0f,
                        0.5f - xScale * 0.5f, 1f,
                        0.5f + xScale * 0.5f, 0f,
                        0.5f + xScale * 0.5f, 1f
                };
                break;
            // On a 1920x1080 screen, xScale = 1920/1080 ≈ 1.78, so the texture x range becomes
            // about -0.39 to 1.39.
            case CUT_1_TO_1:
                screenWidth = ScreenUtils.getScreenWidth(context);
                xScale = (float) (screenWidth)
                        / (ScreenUtils.getScreenHeight(context));
                LogUtils.i(screenWidth, xScale);
                verticesCube = new float[]{
                        -xScale, 1f,
                        -xScale, -1f,
                        xScale, 1f,
                        xScale, -1f
                };
                verticesTexture = new float[]{
                        0.5f - xScale * 0.5f, 0f,
                        0.5f - xScale * 0.5f, 1f,
                        0.5f + xScale * 0.5f, 0f,
                        0.5f + xScale * 0.5f, 1f
                };
                break;
            // Any other type keeps the cloned default vertices.
            default:
                break;
        }

        // Texture coordinates go to setVertices and quad positions to setVerticesAlt; the same
        // pairing is used in setOrientation.
        RendererManager.getInstance()
                .setVertices(verticesTexture);
        RendererManager.getInstance()
                .setVerticesAlt(verticesCube);

    }

    /**
     * Stores the orientation. PORTRAIT narrows the texture x range with the same 9:16 arithmetic
     * as CUT_9_TO_16 but swaps its left and right edges, so the image is also flipped
     * horizontally. The quad positions always stay at the defaults.
     */
    public static void setOrientation(OrientationUtils.ScreenOrientation orientation) {

        OrientationUtils.ORIENTATION = orientation;
        float[] verticesCube = DefaultMatrices.defaultCubeVertices.clone();
        float[] verticesTexture = DefaultMatrices.defaultTextureVertices.clone();
        Context context = AppContextHolder.context;

        int screenWidth;
        float xScale;
        if (orientation == OrientationUtils.ScreenOrientation.PORTRAIT) {
            screenWidth =
                    (ScreenUtils.getScreenWidth(context) / 16) * 9;
            xScale = (float) (screenWidth)
                    / (ScreenUtils.getScreenHeight(context));
            verticesTexture = new float[]{
                    0.5f + xScale * 0.5f, 0f,

                    0.5f - xScale * 0.5f, 0f,

                    0.5f + xScale * 0.5f, 1f,

                    0.5f - xScale * 0.5f, 1f
            };
        } else {
            // Unlike the cloned defaults above, this passes the shared DefaultMatrices array
            // itself.
            verticesTexture = DefaultMatrices.defaultTextureVertices;
        }

        RendererManager.getInstance()
                .setVertices(verticesTexture);
        RendererManager.getInstance()
                .setVerticesAlt(verticesCube);


    }
}
