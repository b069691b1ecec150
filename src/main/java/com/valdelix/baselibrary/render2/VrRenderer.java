/*
 * Drives a GLSurfaceView through the FHSDK library: decoded frames arrive through yuvCallback and
 * are copied into a shared static buffer, then onDrawFrame uploads the newest one and draws it in
 * a layout chosen by displayMode, subMode, splitView and the preview controller's screen mode.
 * Most view state is public static, so other code can change angles, zoom and modes while the GL
 * thread reads them on the next frame. A 40 ms Handler loop turns fling velocities into decaying
 * angle or zoom steps, and flingRunnable animates eye depth when resetPending is set. takePhoto
 * flags a snapshot that the next drawn frame reads back and a background thread saves as a JPEG.
 */
package com.valdelix.baselibrary.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.preview.PreviewController;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.encoder.GlHelper;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VrRenderer implements GLSurfaceView.Renderer {
    //-------------------------常量参数
    /** 子模式: 单视角 */
    private static final int VIEW_SINGLE = 0;
    /** 子模式: 四视角, 水平角度依次相差90度 */
    private static final int VIEW_QUAD_ROTATE = 1;
    /** 子模式: 四视角, 使用viewAngles中的固定角度 */
    private static final int VIEW_QUAD_FIXED = 2;
    /** 子模式: 左右双视角 */
    private static final int VIEW_DUAL = 3;

    //--------------------屏幕参数
    public static int screenWidth,screenHeight;
    /**
     * Drawing rectangle used by the VR layouts and snapshots; onSurfaceChanged resets it to the
     * whole surface.
     */
    private int viewWidth,viewHeight;
    private int viewX,viewY;
    //--------------------图像参数
    public static int yuvWidth,yuvHeight;
    /**
     * Shared frame buffer, reallocated by yuvCallback whenever the frame size changes; every read
     * and write of it here happens under yuvCallback's lock.
     */
    public static byte[] yuvData;

    //--------------------标志图片信息
    private byte[] signData;
    private int signBitmapWidth,signBitmapHeight;
    /**
     * Set by setSignBitmap on any thread so the actual upload to signBuffer happens later on the
     * GL thread in onDrawFrame.
     */
    private boolean signDirty;
    //-----------------------工作句柄
    /** 当前模式 */
    public static int displayMode = 0;
    /**
     * Static, so a request made through any instance is served by whichever renderer draws next.
     */
    private static boolean snapshotPending = false;
    private static VrRenderer instance;
    private Context context;
    public static VrRenderer getInstance(){
        return instance;
    }
    /** 标准视觉圆参数 */
    public static float circleX,circleY,circleZ;
    public static boolean landscapeMode = false;
    /**
     * frameDirty means a new frame was copied but not yet uploaded; frameReady stays false after a
     * surface change until the first upload, and onDrawFrame draws nothing while it is false.
     */
    private boolean frameDirty,frameReady;//FHSDK 画面是否刷新
    private static YuvUpdateListener yuvListener;
    // ----------------------视角调整参数
    /** 眼睛的垂直旋转角度 */
    public static  float eyeVerticalAngle = 0;
    /** 眼睛的水平旋转角度 */
    public static float eyeHorizontalAngle = 0;
    /**窗口缩放参数 */
    public static float lookAtExpand = 0;
    /**模拟滑屏动画,滑动时水平方向的速度分量*/
    private static float horizontalVelocity = 0;
    /**模拟滑屏动画,滑动时垂直方向的速度分量*/
    private static float verticalVelocity = 0;

    /**
     * Initial per-tick decay for a fling: the fast value when the fling speed exceeds 3000, the
     * slow one otherwise.
     */
    private static final float FLING_SPEED_FAST = 200;
    private static final float FLING_SPEED_SLOW = 100;

    /**
     * Converts flingDecay into per-tick change: zoom moves by flingDecay/1000 and angles by
     * flingDecay/1000*50, so a decay of 200 turns the view 10 degrees in one tick.
     */
    private static final float SPEED_SCALE = 1000.0f;//速度缩放因子
    /**
     * Subtracted from flingDecay every 40 ms tick; both 200 and 100 are multiples of it, so the
     * decay lands exactly on 0 and then stops changing.
     */
    private static final float FLING_DECAY_STEP = 5.0f;
    public static float flingDecay =0;

    private EGLConfig eglConfig;
    /**
     * Written on the GL thread after a frame is drawn and read by SnapshotSaver on its own thread.
     */
    private byte[] snapshotData = null;//截图的图像数据数据

    /** 当前模式的子模式 */
    public static int subMode = VIEW_SINGLE;
    /**
     * Per-quadrant horizontal angles for the fixed quad layout; horizontal flings adjust only the
     * entry at viewAngleIndex.
     */
    public static float[] viewAngles = {0, 90, 180, 270};
    public static int viewAngleIndex = 0;
    public static boolean resetPending = false;
    public static boolean reverseDirection = false;
    /**窗口句柄*/
    public static long windowHandle = 0L;//显示句柄
    /**
     * Buffer and window handles are created once in onSurfaceChanged and kept across surface
     * changes because they are static and only replaced when zero.
     */
    public static long bufferHandle = 0L;
    public static long[] viewHandles = new long[4];
    public static boolean splitView = false;
    public static int frameCounter = 0;
    public static boolean showSign = false;
    private long signWindow,signBuffer;
    public static boolean yuvUpdateEnabled = true;
    private boolean signVisible;
    private int signX,signY,signWidth,signHeight;

    private Handler handler = null;
    private OnPhotographListener photographListener;
    private SnapshotSaver snapshotSaver;
    /**
     * Uses the calling thread's Handler, so that thread needs a Looper. The animation loop started
     * here reposts itself every 40 ms until a newer renderer replaces this one.
     */
    public VrRenderer(Context ctx, GLSurfaceView glSurfaceView, DisplayMetrics displayMetrics){
        // Stops the previous renderer's animation loop so only one 40 ms loop updates the shared
        // static state.
        if (instance != null) {
            instance.handler.removeCallbacks(instance.animationRunnable);
        }
        instance = this;
        this.context = ctx;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Registers yuvCallback so decoded frames start flowing into yuvData; registerYuvCallback
        // repeats this later if needed.
        FHSDK.registerUpdateCallBack(FHSDK.handle, yuvCallback);
        // Bound to the constructing thread's Looper; animationRunnable and flingRunnable both run
        // there, not on the GL thread.
        handler = new Handler();
        handler.post(animationRunnable);
        snapshotSaver = new SnapshotSaver();
    }
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Every new GL surface resets the mode to 9, overriding any mode chosen before.
        displayMode = 9;
        this.eglConfig = eglConfig;
    }
    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        LogUtils.d(w,h);
        GlHelper.init(w,h,eglConfig);
        // Hides the picture until a frame is uploaded into the new surface, since onDrawFrame
        // returns early while this is false.
        frameReady = false;
        screenWidth = w;
        screenHeight = h;
        viewX = 0;
        viewY = 0;
        viewWidth = w;
        viewHeight = h;
        FHSDK.init(w,h);
        if (0 == bufferHandle)
            bufferHandle = FHSDK.createBuffer(0);
        if (0 == windowHandle)
            windowHandle = FHSDK.createWindow(displayMode);
        // Rebinding after unbind attaches the long-lived buffer to the window again on the new
        // surface.
        FHSDK.unbind(windowHandle);
        FHSDK.bind(windowHandle, bufferHandle);
        // Starts the eye at the window's maximum depth, which makes the next reset animate back
        // toward depth 0 (see animationRunnable).
        eyeDepth = FHSDK.getMaxZDepth(windowHandle);
        //设置定制图标
        if (showSign) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_media_vr_off);
            signBitmapWidth = bitmap.getWidth();
            signBitmapHeight = bitmap.getHeight();
            // Old sign buffer and window are destroyed before new ones are created, so repeated
            // surface changes do not leave extra handles behind.
            if (0L != signBuffer)
                FHSDK.destroyBuffer(signBuffer);
            signBuffer = FHSDK.createBuffer(3);
            if (0L != signWindow)
                FHSDK.destroyWindow(signWindow);
            signWindow = FHSDK.createWindow(9);
            FHSDK.bind(signWindow, signBuffer);
            // Four bytes per pixel; the whole pixel array is kept in signData so onDrawFrame can
            // upload it again when signDirty is set.
            ByteBuffer imageBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight()* 4);
            bitmap.copyPixelsToBuffer(imageBuffer);
            signData = imageBuffer.array();
            FHSDK.update(signBuffer, signData, signBitmapWidth, signBitmapHeight);
            // The decoded resource bitmap is no longer needed once its pixels are copied into
            // signData.
            bitmap.recycle();
        }
    }
    /**
     * Current eye depth used by the single VR view; flingRunnable moves it between getMaxZDepth
     * and 0.
     */
    public static float eyeDepth = 0;

    @Override
    public void onDrawFrame(GL10 gl10) {

        // Applies a watermark set through setSignBitmap on the GL thread, where the upload is
        // done.
        if(signDirty){
            FHSDK.update(signBuffer, signData, signBitmapWidth, signBitmapHeight);
            signDirty = false;
        }

        if(landscapeMode){
            GlHelper.setLandscape();
        }else {
            GlHelper.setPortrait();
        }
        GlHelper.beginFrame();

        //切换窗口
        if (displayMode != FHSDK.getDisplayMode(windowHandle)) {
            FHSDK.unbind(windowHandle);
            FHSDK.destroyWindow(windowHandle);
            windowHandle = FHSDK.createWindow(displayMode);
            FHSDK.bind(windowHandle, bufferHandle);
        }
        //设置标准视觉圆
        FHSDK.setStandardCircle(windowHandle, circleX, circleY, circleZ);

        //判断逻辑 更新buf数据
        // Under the callback's lock, so a size change can't pair the new size with the old buffer.
        synchronized (yuvCallback) {
            if (null != yuvData && frameDirty) {
                FHSDK.update(bufferHandle, yuvData, yuvWidth, yuvHeight);
                frameDirty = false;
                frameReady = true;
            }
        }
        // Returning here also skips endFrame and any pending snapshot, which stays flagged until a
        // frame has been drawn.
        if(!frameReady)
            return;
        //清空GL
        FHSDK.clear();
        //判断逻辑 是否四分屏
        if (splitView) {
            // Splits the view rectangle into four equal cells; with viewX=0, viewY=0 and a
            // 1080x1920 view, x is {0,540,0,540}, y is {0,0,960,960} and each cell is 540x960.
            int[] x = new int[4];
            x[0] = viewX;
            x[1] = x[0] + viewWidth / 2;
            x[2] = viewX;
            x[3] = x[0] + viewWidth / 2;
            int[] y = new int[4];
            y[0] = viewY;
            y[1] = viewY;
            y[2] = viewY + viewHeight / 2;
            y[3] = viewY + viewHeight / 2;
            //四个窗口分别绘制
            for (int i = 0; i < 4; i++) {
                FHSDK.setStandardCircle(viewHandles[i], circleX, circleY, circleZ);
                FHSDK.viewport(x[i], y[i], viewWidth / 2, viewHeight / 2);
                // Only the second cell (index 1) gets imaging type 1; the other three keep their
                // own setting.
                if (1 == i) {
                    FHSDK.setImagingType(viewHandles[i], 1);
                }
                FHSDK.draw(viewHandles[i]);
            }
        }
        //单视窗绘制
        else {
            //2D模式
            if (displayMode != 0 && 6 != displayMode) {

                // Side-by-side layout for modes other than 0 and 6: two half-width viewports at
                // the frame's aspect ratio, centred vertically. A 1920x1080 screen with 1280x720
                // frames gives videoWidth 960, videoHeight 540 and y 270 for both.
                if (PreviewController.SPLIT_SCREEN == PreviewController.getInstance().getScreenMode()) {
                    int x[] = new int[2];
                    x[0] = 0;
                    x[1] = x[0] + screenWidth / 2;
                    int y[] = new int[2];
                    //视频宽高比
                    int videoWidth = screenWidth / 2;
                    int videoHeight = (int) (videoWidth * ((float) yuvHeight / (float) yuvWidth));
                    y[0] = (screenHeight - videoHeight) / 2;
                    y[1] = (screenHeight - videoHeight) / 2;
                    //左右眼分开绘制
                    for (int i = 0; i < x.length; i++) {
                        FHSDK.viewport(x[i], y[i], videoWidth, videoHeight);
                        FHSDK.draw(windowHandle);
                    }
                } else {
                    // Full-screen draw with the zoom from lookAtExpand, which horizontal flings
                    // change in these modes.
                    FHSDK.viewport(0, 0, screenWidth, screenHeight);
                    FHSDK.expandLookAt(windowHandle, lookAtExpand);
                    FHSDK.draw(windowHandle);

                    if (signVisible) {
                        //设置水印可见区域
                        FHSDK.viewport(signX, signY, signWidth, signHeight);
                        FHSDK.draw(signWindow);
                        // Restores the full-screen viewport after drawing the watermark in its own
                        // rectangle.
                        FHSDK.viewport(0, 0, screenWidth, screenHeight);
                    }
                }
            }
            //VR模式
            else {
                //视角调整 单视角
                if (subMode == VIEW_SINGLE) {
                    // Only this layout uses eyeDepth; the quad layouts below pass depth 0 and the
                    // vertical angle from getMaxVDegress.
                    FHSDK.viewport(viewX, viewY, viewWidth, viewHeight);
                    FHSDK.eyeLookAt(windowHandle, eyeVerticalAngle, eyeHorizontalAngle, eyeDepth);
                    FHSDK.draw(windowHandle);
                }
                // 多单视角
                else if (subMode == VIEW_QUAD_ROTATE) {
                    int[] x = new int[4];
                    x[0] = viewX;
                    x[1] = x[0] + viewWidth / 2;
                    x[2] = viewX;
                    x[3] = x[0] + viewWidth / 2;
                    int[] y = new int[4];
                    y[0] = viewY;
                    y[1] = viewY;
                    y[2] = viewY + viewHeight / 2;
                    y[3] = viewY + viewHeight / 2;
                    //四个窗口分别绘制
                    for (int i = 0; i < 4; i++) {
                        FHSDK.viewport(x[i], y[i], viewWidth / 2, viewHeight / 2);
                        // Four views 90 degrees apart starting at eyeHorizontalAngle: an angle of
                        // 30 gives 30, 120, 210 and 300.
                        FHSDK.eyeLookAt(windowHandle, FHSDK.getMaxVDegress(windowHandle), eyeHorizontalAngle + i * 90, 0);
                        FHSDK.draw(windowHandle);
                    }
                }
                // 多广角视角
                else if (subMode == VIEW_QUAD_FIXED) {
                    int[] x = new int[4];
                    x[0] = viewX;
                    x[1] = x[0] + viewWidth / 2;
                    x[2] = viewX;
                    x[3] = x[0] + viewWidth / 2;
                    int[] y = new int[4];
                    y[0] = viewY;
                    y[1] = viewY;
                    y[2] = viewY + viewHeight / 2;
                    y[3] = viewY + viewHeight / 2;
                    //四个窗口分别绘制
                    for (int i = 0; i < 4; i++) {
                        FHSDK.viewport(x[i], y[i], viewWidth / 2, viewHeight / 2);
                        // Each cell uses its own fixed angle from viewAngles instead of an offset
                        // from eyeHorizontalAngle.
                        FHSDK.eyeLookAt(windowHandle, FHSDK.getMaxVDegress(windowHandle), viewAngles[i], 0);
                        FHSDK.draw(windowHandle);
                    }
                }
                // 双视角
                else if (subMode == VIEW_DUAL) {
                    int[] x = new int[2];
                    x[0] = viewX;
                    x[1] = x[0] + viewWidth / 2;

                    int[] y = new int[2];
                    y[0] = viewY;
                    y[1] = viewY;
                    //左右眼分开绘制
                    for (int i = 0; i < 2; i++) {
                        // Both halves get the same eye angles, so the left and right views show
                        // the same picture.
                        FHSDK.viewport(x[i], y[i], viewWidth / 2, viewHeight);
                        FHSDK.eyeLookAt(windowHandle, eyeVerticalAngle, eyeHorizontalAngle, 0);
                        FHSDK.draw(windowHandle);
                    }
                }
            }
        }
        GlHelper.endFrame();
        //截图处理
        if (snapshotPending) {
            snapshotPending = false;
            snapshotData = FHSDK.snapshot(viewX, viewY, viewWidth, viewHeight);
            snapshotSaver.saveImage();
        }
    }

    /**
     * Sets the shared flingDecay, so starting a horizontal fling also restarts the decay of any
     * vertical fling still in progress.
     */
    public static void startHorizontalFling(float velocityX) {
        horizontalVelocity = velocityX;
        if (Math.abs(velocityX) > 3000) {
            flingDecay = FLING_SPEED_FAST;
        }else{
            flingDecay = FLING_SPEED_SLOW;
        }
    }
    /**
     * Same threshold as the horizontal fling: a speed above 3000 starts with a decay of 200,
     * otherwise 100.
     */
    public static void startVerticalFling(float velocityY) {
        verticalVelocity = velocityY;
        if (Math.abs(velocityY) > 3000) {
            flingDecay = 200.0f;
        }else{
            flingDecay = FLING_SPEED_SLOW;
        }
    }

    /**
     * Saves one snapshot per call on a new thread; locking on the single saver instance makes
     * saves run one at a time.
     */
    private class SnapshotSaver implements Runnable {
        public void saveImage() {
            Thread thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            synchronized (this) {
                LogUtils.i(snapshotData.length);
                byte[] data = new byte[snapshotData.length];
                // GL读出的像素行自下而上, 需上下翻转
                for (int i = 0; i < viewHeight; i++) {
                    int row_start = viewWidth * i * 4;
                    int reverse_start = (viewHeight - i - 1) * viewWidth * 4;
                    for (int j = 0; j < viewWidth * 4; j++) {
                        data[reverse_start + j] = snapshotData[row_start + j];
                    }
                }
                ByteBuffer btBuf = ByteBuffer.wrap(data);
                btBuf.order(ByteOrder.LITTLE_ENDIAN);
                btBuf.rewind();
                File image = MediaFileUtils.createImageFile(BaseApplication.SAVE_PATH);
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(image));
                    Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(btBuf);
                    // JPEG at quality 100; onSuccess is called on this saving thread, and is not
                    // called if any step throws, since the exception is only printed.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    bitmap.recycle();
                    if(photographListener != null){
                        photographListener.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether or not writing succeeded.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }
    /**
     * Steps eye depth and angles once per 40 ms toward one end and clamps them into the range from
     * the window's maximum up to 0. Forward steps are four times as large: if getMaxZDepth
     * returned -10, stepZ is 0.2, so going forward takes 13 ticks and going back takes 50.
     */
    private Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            float stepPh = Math.abs(FHSDK.getMaxVDegress(windowHandle) / 50.0f);
            float stepZ = Math.abs(FHSDK.getMaxZDepth(windowHandle) / 50.0f);
            float stepHz = 1.8f;
            if (reverseDirection) {
                eyeVerticalAngle = eyeVerticalAngle - stepPh;
                eyeHorizontalAngle = eyeHorizontalAngle + stepHz;
                eyeDepth = eyeDepth + stepZ ;
            } else {
                float speed = 4.0f;
                eyeVerticalAngle = eyeVerticalAngle + stepPh * speed;
                eyeHorizontalAngle = eyeHorizontalAngle - stepHz * speed;
                eyeDepth = eyeDepth - stepZ * speed;
            }
            if (eyeVerticalAngle < FHSDK.getMaxVDegress(windowHandle)) {
                eyeVerticalAngle = FHSDK.getMaxVDegress(windowHandle);
            } else if (eyeVerticalAngle > 0) {
                eyeVerticalAngle = 0;
            }
            if (eyeDepth < FHSDK.getMaxZDepth(windowHandle)) {
                eyeDepth = FHSDK.getMaxZDepth(windowHandle);
            } else if (eyeDepth > 0) {
                eyeDepth = 0;
            }
            // Stops reposting once depth has reached its target end: 0 when going back, the
            // maximum depth when going forward.
            if ((reverseDirection && eyeDepth != 0) || (!reverseDirection && eyeDepth != FHSDK.getMaxZDepth(windowHandle))) {
                handler.postDelayed(flingRunnable, 40);
            }
        }
    };


    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Modes other than 0 and 6 support only the single view, so the sub-mode is forced
            // back to it.
            if (displayMode != 0 && 6 != displayMode) {
                subMode = VIEW_SINGLE;
            }
            //全景自动
            if (resetPending && ((displayMode == 0 && subMode == VIEW_SINGLE) || 6 == displayMode)) {
                resetPending = false;
                if (eyeDepth != FHSDK.getMaxZDepth(windowHandle)) {
                    reverseDirection = false;
                } else {
                    reverseDirection = true;
                }
                handler.post(flingRunnable);
            }
            //处理滑屏水平动画情况
            if (horizontalVelocity > 0) {
                // Velocity only sets how long the fling lasts; the step size comes from
                // flingDecay. A velocity of 4000 with a decay of 200 loses 200, then 195 and so
                // on, and the angle still moves in the tick where the velocity is clamped to 0.
                horizontalVelocity -= flingDecay;
                // Once flingDecay falls below 5, which with steps of 5 means 0, any remaining
                // velocity is dropped.
                if (horizontalVelocity < 0 || (flingDecay / SPEED_SCALE) < 0.005f)
                    horizontalVelocity = 0;
                // Horizontal flings zoom in modes other than 0 and 6; in those two modes they turn
                // the view or the selected fixed quadrant angle.
                if (displayMode != 0 && 6 != displayMode) {
                    lookAtExpand = lookAtExpand - flingDecay / SPEED_SCALE;
                }else{
                    if ((subMode == VIEW_SINGLE || subMode == VIEW_QUAD_ROTATE)) {
                        eyeHorizontalAngle = eyeHorizontalAngle - flingDecay / SPEED_SCALE * 50;
                    }else if(subMode == VIEW_QUAD_FIXED){
                        viewAngles[viewAngleIndex] = viewAngles[viewAngleIndex] - flingDecay / SPEED_SCALE * 50;
                    }
                }
            }else if(horizontalVelocity < 0){
                horizontalVelocity += flingDecay;
                if (horizontalVelocity > 0 || (flingDecay / SPEED_SCALE < 0.005f))
                    horizontalVelocity = 0;
                if (displayMode != 0 && 6 != displayMode) {
                    lookAtExpand += flingDecay / SPEED_SCALE;
                } else {
                    if ((subMode == VIEW_SINGLE || subMode == VIEW_QUAD_ROTATE)) {
                        eyeHorizontalAngle += flingDecay / SPEED_SCALE * 50;
                    }else if(subMode == VIEW_QUAD_FIXED){
                        viewAngles[viewAngleIndex] = viewAngles[viewAngleIndex] + flingDecay / SPEED_SCALE * 50;
                    }
                }
            }
            //处理滑屏垂直动画情况
            if (verticalVelocity > 0) {
                verticalVelocity -= flingDecay;
                if (verticalVelocity < 0 || (flingDecay / SPEED_SCALE) < 0.005f)
                    verticalVelocity = 0;
                // Vertical flings tilt the eye only in mode 6; in every other mode they change the
                // zoom instead.
                if (6 == displayMode) {
                    eyeVerticalAngle = eyeVerticalAngle - flingDecay / SPEED_SCALE * 50;
                }else{
                    lookAtExpand = lookAtExpand - flingDecay / SPEED_SCALE;
                }
            }else if(verticalVelocity < 0){
                verticalVelocity += flingDecay;
                if (verticalVelocity > 0 || (flingDecay / SPEED_SCALE < 0.005f))
                    verticalVelocity = 0;
                if (6 == displayMode) {
                    eyeVerticalAngle = eyeVerticalAngle + flingDecay / SPEED_SCALE * 50;
                }else{
                    lookAtExpand = lookAtExpand + flingDecay / SPEED_SCALE;
                }
            }
            // Decays once per tick for both directions, since horizontal and vertical flings share
            // this value.
            if(flingDecay > 0)
                flingDecay -= FLING_DECAY_STEP;
            handler.postDelayed(animationRunnable, 40);
        }
    };

    /**
     * Both methods lock this callback object, and onDrawFrame locks it too, so reallocation, copy
     * and upload never overlap.
     */
    public Define.YUVDataCallBackInterface yuvCallback = new Define.YUVDataCallBackInterface() {
        @Override
        public synchronized void update(int w, int h) {
            // Sizes of zero or below are ignored, and an unchanged size keeps the existing buffer;
            // a 1280x720 frame gets 1280*720*3/2 = 1382400 bytes.
            if (w > 0 && h > 0 && (w != yuvWidth || h != yuvHeight)) {
                //重设YUV缓存
                yuvWidth = w;
                yuvHeight = h;
                yuvData = new byte[w * h * 3 / 2];
            }
        }

        @Override
        public void update(byte[] data) {
            synchronized (this){
                // Frames whose length differs from the current buffer, or that arrive before a
                // size has been set or while updates are disabled, are dropped.
                if (null != yuvData && data.length == yuvData.length && yuvUpdateEnabled) {
                    System.arraycopy(data, 0, yuvData, 0, yuvData.length);
                    frameDirty = true;
                    if(yuvListener != null){
                        // The listener is called on the callback's thread, inside the lock, and
                        // receives the shared buffer itself, which the next frame overwrites, so
                        // it must copy the data to keep it.
                        yuvListener.onYuvUpdate(yuvData,yuvWidth,yuvHeight);
                    }
                }
            }

        }
    };

    public void setYuvListener(YuvUpdateListener yuvListener){
        // Stored in a static field, so the listener applies to whichever renderer instance is
        // current.
        this.yuvListener = yuvListener;
    }

    public void setSignBitmap(Bitmap bitmap) {
        signBitmapWidth = bitmap.getWidth();
        signBitmapHeight = bitmap.getHeight();
        ByteBuffer imageBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight()* 4);
        bitmap.copyPixelsToBuffer(imageBuffer);
        signData = imageBuffer.array();
        // Recycles the caller's bitmap, so the caller must not use it after this call.
        bitmap.recycle();
        LogUtils.i(signWindow);
        // The upload goes to signBuffer on the next frame; that buffer is created in
        // onSurfaceChanged only when showSign is set.
        signDirty = true;
    }

    /**
     * Rectangle and visibility for the watermark, which is drawn only in the full-screen layout
     * for modes other than 0 and 6.
     */
    public void setSignLayout(boolean showSignImage, int x, int y, int w, int h) {
        signVisible = showSignImage;
        signX = x;
        signY = y;
        signWidth = w;
        signHeight = h;
    }


    public void takePhoto(OnPhotographListener listener){
        this.photographListener = listener;
        // The snapshot is taken at the end of the next frame that is actually drawn, and a later
        // call before then replaces the listener.
        snapshotPending = true;
    }

    public  interface YuvUpdateListener{
        void onYuvUpdate(byte[] data, int width, int height);
    }

    public void registerYuvCallback(){
        // Registers the same yuvCallback again, so frames keep going into the existing buffer.
        FHSDK.registerUpdateCallBack(FHSDK.handle, yuvCallback);
    }
}
