/*
 * Plays live video from a device through FHSDK. A subclass binds a GLSurfaceView, which sets up
 * DrawManager with a renderer chosen by PlayInfo.udpDevType, then calls startPlay, which queues
 * handle creation and callback registration on one static worker thread. Frames reach DrawManager
 * by two paths: device types 10 and 11 push bitmap frames directly once the stream-ready delay has
 * passed, while other types come through the update callbacks, with an H264Decoder in between when
 * the decode type is 4. A main-thread Handler drives connection polling, the self-closing loading
 * dialog, the snapshot overlay and the stream-ready flag. stopPlay queues teardown of every handle
 * in FHSDK.handles ahead of any new start, and onDestroy releases the renderer, the decoder and
 * any pending messages.
 */
package com.valdelix.baselibrary.base;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.capture.CaptureController;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchCameraListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.Country;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.render.draw.DrawManager;
import com.valdelix.baselibrary.photo.capture.PhotographUtils;
import com.valdelix.baselibrary.render.renderer.FrameRenderer;
import com.valdelix.baselibrary.render.renderer.GlRenderer2;
import com.valdelix.baselibrary.utils.CountryResolver;
import com.valdelix.baselibrary.utils.EmptyUtils;
import com.valdelix.baselibrary.utils.H264Decoder;
import com.valdelix.baselibrary.utils.LocationHelper;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.ScreenUtils;
import com.valdelix.baselibrary.utils.ZoomLevel;
import com.valdelix.baselibrary.widgets.MediaProgressDialog;
import com.valdelix.baselibrary.widgets.MultiTouchGestureDetector;
import com.valdelix.baselibrary.widgets.squareprogressbar.SquareProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 包含视频播放的公共操作
 */
public class BasePlayActivity extends AppCompatActivity implements Define.CbDataInterface, Define.YUVDataCallBackInterface, Define.StreamDataCallBackInterface {

    /**
     * Message codes for the Handler below. Because the handler is private, every message it
     * receives is sent from this class.
     */
    private static final int MSG_CHECK_CONNECTION = 1;
    private static final int MSG_RESERVED_2 = 2;
    private static final int MSG_SNAPSHOT_START = 3;
    private static final int MSG_SNAPSHOT_END = 4;
    private static final int MSG_SHOW_LOADING = 5;
    private static final int MSG_HIDE_LOADING = 6;
    private static final int MSG_STREAM_READY = 7;

    protected FrameLayout mLayout;
    protected MultiTouchGestureDetector mMultiTouchGestureDetector;
    protected H264Decoder h264Decoder;
    protected View contentView;              //视图
    protected View snapshotView;             //拍照需要的UI
    private GLSurfaceView surfaceView;
    private MediaProgressDialog waitingDialog;
    private SquareProgressBar snapshotProgressBar;
    private AnimatorSet snapshotAnimator;
    private boolean snapshotAnimEnabled = false;
    private boolean touchZoomScale = false;
    /**
     * Checked only when PlayInfo.is5G() is true. Any that are not yet granted are collected in
     * failPermissions and requested together.
     */
    protected String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    protected List<String> failPermissions = new ArrayList<>();
    /**
     * surfaceBound is set only by a successful bindSurfaceView and cleared by unbindSurfaceView.
     * playStarted becomes true when the start task is queued, not when the SDK has actually
     * started.
     */
    private boolean surfaceBound = false;
    private boolean playStarted = false;


    /**
     * The handler is created while the activity is being constructed, so it handles messages on
     * the main thread, where it is safe to touch the views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Polls once a second until the device connects. recreate() then rebuilds the
                // activity, so onCreate and the subclass's binding run again.
                case MSG_CHECK_CONNECTION:
                    if (BaseApplication.isDeviceConnected()) {
                        handler.removeMessages(MSG_CHECK_CONNECTION);
                        BasePlayActivity.this.recreate();
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 1000);
                    }
                    break;
                case MSG_SNAPSHOT_START:
                    snapshotView.setVisibility(View.VISIBLE);
                    // obj must be the Bitmap passed in by onStartAnim.
                    snapshotProgressBar.setImageBitmap((Bitmap) message.obj);
                    snapshotAnimator.start();
                    break;
                case MSG_SNAPSHOT_END:
                    snapshotView.setVisibility(View.INVISIBLE);
                    snapshotProgressBar.setImageBitmap(null);
                    break;
                case MSG_SHOW_LOADING:
                    // A second show that arrives while the dialog is open does not keep it open
                    // longer. The hide scheduled 1 s after the first show closes it, and later
                    // hides find nothing to close.
                    if (waitingDialog == null) {
                        waitingDialog = new MediaProgressDialog(BasePlayActivity.this);
                        waitingDialog.show();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 1000);
                    break;
                case MSG_HIDE_LOADING:
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        waitingDialog = null;
                    }
                    break;
                case MSG_STREAM_READY:
                    // Until this flag is set, bitmap frames from device types 10 and 11 are
                    // dropped in StreamDataCallBack.
                    streamReady = true;
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A black FrameLayout is the real root view. Layouts from subclasses are stacked inside it
        // by the int overload of setContentView below.
        mLayout = new FrameLayout(this);
        mLayout.setBackgroundColor(Color.BLACK);
        snapshotView = LayoutInflater.from(this).inflate(R.layout.layout_screenshots, null);
        snapshotProgressBar = snapshotView.findViewById(R.id.squareprogressbar);
        snapshotProgressBar.setWidth(10);
        snapshotProgressBar.setColor("#FFFFFF");
        snapshotProgressBar.setRoundedCorners(true, 40);
        snapshotProgressBar.setProgress(100);
        snapshotView.setVisibility(View.INVISIBLE);
        // This calls the View overload, not the overridden int overload, so mLayout becomes the
        // window content once. It must exist before a subclass calls setContentView(int).
        setContentView(mLayout);
        // snapshotAnimEnabled is false as initialised, so the snapshot listener and animator are
        // set up here only if that initial value is changed.
        if (snapshotAnimEnabled) {
            startSnapshotAnimation();
        }
        checkPermissions();
        // Sets streamReady 200 ms after onCreate.
        handler.sendEmptyMessageDelayed(MSG_STREAM_READY, 200);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawManager.getInstance().release();
        if (h264Decoder != null) {
            // Released after the stop tasks already queued, so no frame reaches a released codec.
            PLAY_EXECUTOR.execute(h264Decoder::release);
            h264Decoder = null;
        }
        if (handler != null) {
            // Drops any pending connection polls, loading hides and snapshot messages, so none of
            // them reach an activity that has been destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated with no parent, so the layout_ attributes on its XML root are not
        // applied. Each call adds another child on top of the earlier ones.
        contentView = LayoutInflater.from(this).inflate(layoutResID, null);
        mLayout.addView(contentView);
    }

    @Override
    public void cb_data(int cmd_type, byte[] data, int data_length) {
        onCbData(cmd_type, data, data_length);
    }

    /**
     * Code 0 carries a file path, decoded from the whole array with the default charset, which is
     * then sent to the media scanner. Code 4 asks the device for an I-frame. Other codes,
     * including the 5 sent for each bitmap frame, are ignored here unless a subclass overrides
     * this method.
     */
    public void onCbData(int cmd_type, byte[] data, int data_length) {
        switch (cmd_type) {
            case 0:
                String path = new String(data, 0, data.length);
                if (!EmptyUtils.isEmpty(path)) {
                    MediaFileUtils.broadcastMediaScan(this, new File(path));
                }
                break;
            case 4:
                //请求I帧
                BaseApplication.getInstance().requestIFrame();
                break;
        }
    }

    /**
     * When enabled, frames from DrawManager are routed to onUpdateFrame.
     */
    public void setOutputFrame(boolean isEnable) {
        if (isEnable) {
            DrawManager.getInstance().setOnFrameUpdateListener(frameListener);
        } else {
            DrawManager.getInstance().setOnFrameUpdateListener(null);
        }
    }

    /**
     * Only onRecordStopped does anything: it shows the loading dialog, which hides itself after 1
     * s.
     */
    DrawManager.RecordListener cameraSwitchListener = new DrawManager.RecordListener() {
        @Override
        public void onRecordStarted() {

        }

        @Override
        public void onRecordStopped() {
            handler.sendEmptyMessage(MSG_SHOW_LOADING);
        }
    };

    private DrawManager.FrameListener frameListener = new DrawManager.FrameListener() {
        @Override
        public void onFrameUpdate(byte[] data, int width, int height) {
            onUpdateFrame(data, width, height);
        }
    };

    /**
     * 子类重写
     *
     * @param data
     */
    public void onUpdateFrame(byte[] data, int width, int height) {

    }

    protected void onSurfaceTouch(MotionEvent event) {

    }

    /**
     * 设置紧缩触摸缩放功能
     */
    protected void setTouchZoomScale(boolean enable) {
        this.touchZoomScale = enable;
    }


    /**
     * 切换摄像头
     */
    public void switchCamera() {
        switchCamera(null, 0);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(final OnSwitchCameraListener listener, int delay) {
        //先暂停画面渲染
        DrawManager.getInstance().setRendering(false);
        if (listener != null) {
            listener.onStart();
        }
        // With doubleCameraType 1 the device switches by itself: command 11 carries the target
        // mode, the opposite of streamMode, so streamMode 0 sends {11, 1}. The local streamMode is
        // left unchanged on this path.
        if (PlayInfo.doubleCameraType == 1) {
            byte[] cmd = {11, (byte) (PlayInfo.streamMode == 0 ? 1 : 0)};
            BaseApplication.getInstance().sendData(true, cmd);
        } else {
            // Otherwise the current handle is torn down, streamMode is toggled, and play restarts
            // on the calling thread rather than on PLAY_EXECUTOR. Mode 0 uses a frame cache of 0
            // and mode 1 a cache of 1.
            FHSDK.stopPlay(FHSDK.handle);
            FHSDK.unRegisterUpdateCallBack(FHSDK.handle);
            FHSDK.unRegisterNotifyCallBack(FHSDK.handle);
            FHSDK.cleanPlayHandle(FHSDK.handle);
            FHSDK.handles.remove(FHSDK.handle);
            PlayInfo.streamMode = PlayInfo.streamMode == 0 ? 1 : 0;
            if (PlayInfo.streamMode == 0) {
                PlayInfo.frameCacheNum = 0;
            } else {
                PlayInfo.frameCacheNum = 1;
            }
            // The new handle goes into FHSDK.handles with its device type's callbacks.
            new StartPlayTask().run();
        }
        //延时后恢复渲染
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //恢复渲染
                DrawManager.getInstance().setRendering(true);
                if (listener != null) {
                    listener.onEnd();
                }
            }
        }, delay);
    }

    /**
     * 开启截图动画
     */
    private void startSnapshotAnimation() {
        // onProgress updates the bar directly rather than through the handler. onComplete hides
        // the overlay 400 ms later.
        PhotographUtils.setSavePicturesListener(new PhotographUtils.SavePicturesListener() {
            @Override
            public void onStartAnim(Bitmap bm) {
                Message message = new Message();
                message.what = MSG_SNAPSHOT_START;
                message.obj = bm;
                handler.sendMessage(message);
            }

            @Override
            public void onProgress(int rate) {
                snapshotProgressBar.setProgress(rate);
            }

            @Override
            public void onComplete() {
                handler.sendEmptyMessageDelayed(MSG_SNAPSHOT_END, 400);
            }
        });
        // Shrinks the overlay to 20% while moving it up and to the right over 300 ms. On a
        // 1080x1920 screen the offsets are translationY -(960)+300 = -660 and translationX 540-400
        // = 140.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(snapshotView, "scaleX", 1f, 0.2f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(snapshotView, "scaleY", 1f, 0.2f);
        ObjectAnimator moveUpAnimator = ObjectAnimator.ofFloat(snapshotView, "translationY", 0, -(ScreenUtils.getScreenHeight(this) / 2) + 300);
        ObjectAnimator moveRightAnimator = ObjectAnimator.ofFloat(snapshotView, "translationX", 0, ScreenUtils.getScreenWidth(this) / 2 - 400);
        snapshotAnimator = new AnimatorSet();
        snapshotAnimator.playTogether(scaleXAnimator, scaleYAnimator, moveUpAnimator, moveRightAnimator);
        snapshotAnimator.setDuration(300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2019 is the request code used in checkPermissions. locateCountry runs whether or not the
        // permissions were granted.
        if (2019 == requestCode) {
            locateCountry();
        }
    }

    /**
     * 获取权限
     */
    private void checkPermissions() {
        if (PlayInfo.is5G()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    failPermissions.add(permission);
                }
            }
            if (EmptyUtils.isEmpty(failPermissions)) {
                locateCountry();
            } else {
                ActivityCompat.requestPermissions(this, failPermissions.toArray(new String[failPermissions.size()]), 2019);
            }
        }
    }

    /**
     * Returns without action if there is no last location, if the country cannot be resolved, or
     * if its lowercased id already equals BaseApplication.countryCode.
     */
    private void locateCountry() {
        LocationHelper helper = new LocationHelper(this);
        Location location = helper.getLastLocation();
        if (location != null) {
            Country country = CountryResolver.resolveCountry(this, location);
            if (country != null) {
                final String id = country.getId().toLowerCase();
                if (id.equals(BaseApplication.countryCode)) {
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // The post-decrement test passes for 3, 2, 1 and 0, so the code is sent
                        // four times, one second apart, on a background thread.
                        int timeout = 3;
                        while (timeout-- >= 0) {
                            BaseApplication.getInstance().setCountryCode(id);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    //解码上抛回调
    @Override
    public void update(byte[] out_data) {
        // Frames are dropped once the activity is finishing.
        if (out_data != null && !isFinishing()) {
            DrawManager.getInstance().feedYuvFrame(out_data);
        }
    }

    //解码上抛回调
    @Override
    public void update(int width, int height) {
        DrawManager.getInstance().setFrameSize(width, height);
    }

    private boolean streamReady = false;

    @Override
    public void StreamDataCallBack(int iPlayHandle, int nDataType, Define.FrameHead frameHead, byte[] out_data, int out_length) {
        // For device types 10 and 11 each frame goes to DrawManager as a bitmap, after an
        // onCbData(5) hook call. For other types the data is handed to the H264Decoder, which
        // exists only when StartPlayTask ran with decode type 4.
        if (PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11) {
            if (streamReady) {
                onCbData(5, null, 0);
                DrawManager.getInstance().feedBitmapFrame(out_data);
            }
        } else {
            if (h264Decoder != null) {
                h264Decoder.decode(out_data);
            }
        }
    }

    protected void switchVRMode(OnSwitchVRModeListener listener) {
        CaptureController.toggleVrModeFromActivity(this, listener);
    }

    protected void takePicture(MediaPixel mediaPixel, MediaSave mediaSave, String path, OnPhotographListener listener) {
        CaptureController.takePhoto(this, mediaPixel, mediaSave, path, listener);
    }

    protected void recordVideo(MediaPixel mediaPixel, MediaSave mediaSave, boolean isRecoding, boolean enableAudioRecord, String path, OnRecordListener listener) {
        // Note the argument order: CaptureController takes the recording flags before the pixel
        // and save options.
        CaptureController.recordVideoWithOptions(this, isRecoding, enableAudioRecord, mediaPixel, mediaSave, path, listener);
    }

    protected void switchRev() {
        // Toggles mirroring with no listener, so the caller is not told when it finishes.
        CaptureController.toggleMirror(null);
    }

    /**
     * Static, so starts and stops from every instance, including a recreated activity, run one at
     * a time in the order they were submitted.
     */
    private static final ExecutorService PLAY_EXECUTOR = Executors.newSingleThreadExecutor();

    private class StartPlayTask implements Runnable {
        @Override
        public void run() {
            LogUtils.print("---startPlay---");
            // Stores the new handle in the static FHSDK.handle, which switchCamera tears down
            // later, and also adds it to FHSDK.handles, which stopPlay clears.
            FHSDK.handle = FHSDK.createPlayHandle();
            long handle = FHSDK.handle;
            FHSDK.handles.add(handle);
            if (PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11) {
                FHSDK.registerStreamDataCallBack(handle, BasePlayActivity.this);
            } else {
                if (PlayInfo.decodeType == 4) {
                    // The decoder is created once per activity, reused across restarts, and
                    // released in onDestroy.
                    if (h264Decoder == null) {
                        h264Decoder = new H264Decoder();
                        h264Decoder.setCallback(BasePlayActivity.this);
                        h264Decoder.startDecoder(BasePlayActivity.this);
                    }
                    FHSDK.registerStreamDataCallBack(handle, BasePlayActivity.this);
                }
                FHSDK.registerUpdateCallBack(handle, BasePlayActivity.this);
            }
            // Only transport mode 0 asks the device for video data. StopPlayTask cancels that
            // request for every handle, whatever the mode.
            if (PlayInfo.transMode == 0) {
                BaseApplication.getInstance().requestVideoData(true);
            }
            FHSDK.setPlayInfo(handle, new PlayInfo());
            FHSDK.registerNotifyCallBack(handle, BasePlayActivity.this);
            FHSDK.startPlay(handle);
            LogUtils.print("---startPlay---end---");
        }
    }

    /**
     * Requires a prior successful bindSurfaceView. Without one it throws before anything is
     * queued.
     */
    protected void startPlay() {
        if (surfaceView == null) {
            throw new RuntimeException("Error no bind surfaceView");
        }
        // Stop and start run in order on one worker thread, so the old handles' teardown ends
        // before the new start.
        stopPlay();
        playStarted = true;
        PLAY_EXECUTOR.execute(new StartPlayTask());
    }

    /**
     * Static, and it holds only the handle, so a queued stop keeps no reference to the activity.
     */
    private static class StopPlayTask implements Runnable {
        private long handle;

        public StopPlayTask(long handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            LogUtils.print("---stopPlay---");
            FHSDK.stopPlay(handle);
            FHSDK.unRegisterNotifyCallBack(handle);
            FHSDK.unRegisterUpdateCallBack(handle);
            FHSDK.unRegisterStreamDataCallBack(handle);
            FHSDK.cleanPlayHandle(handle);
            BaseApplication.getInstance().requestVideoData(false);
            LogUtils.print("---stopPlay---end---");
        }
    }

    protected void stopPlay() {
        playStarted = false;
        if (!FHSDK.handles.isEmpty()) {
            for (long handle : FHSDK.handles) {
                PLAY_EXECUTOR.execute(new StopPlayTask(handle));
                // Only the handles given to a task leave the list; one that a start adds meanwhile
                // stays for the next stop.
                FHSDK.handles.remove(handle);
            }
        }
    }

    protected boolean bindSurfaceView(GLSurfaceView surfaceView) {
        // Without a connected device nothing is bound, the connection poll starts, and the previous
        // surfaceBound value is returned.
        if (BaseApplication.isDeviceConnected()) {
            // The renderer choice follows the same device-type split as the frame paths:
            // GlRenderer2 for the bitmap frames of types 10 and 11, FrameRenderer otherwise.
            // DrawManager is a singleton, so the last binding wins.
            if (PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11) {
                DrawManager.getInstance().init(surfaceView, new GlRenderer2());
            } else {
                DrawManager.getInstance().init(surfaceView, new FrameRenderer());
            }
            this.surfaceView = surfaceView;
            surfaceBound = true;
        } else {
            handler.sendEmptyMessage(MSG_CHECK_CONNECTION);
        }
        return surfaceBound;
    }

    protected void unbindSurfaceView() {
        // Releases DrawManager but keeps the surfaceView field, so a later startPlay still passes
        // its check.
        DrawManager.getInstance().release();
        surfaceBound = false;
    }

    protected void setZoomScale(ZoomLevel zoom, float scale) {
        DrawManager.getInstance().setZoom(zoom, scale);
    }

    protected void setZoomScale(float scale) {
        // ZoomLevel.CENTER_INVARIANT keeps the center of the picture fixed while it scales.
        DrawManager.getInstance().setZoom(ZoomLevel.CENTER_INVARIANT, scale); //默认不动点中心缩放
    }

    public boolean isBindSurfaceViewed() {
        return surfaceBound;
    }

    public boolean isStartPlayed(){
        return playStarted;
    }
}
