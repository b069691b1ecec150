/*
 * Surface view that receives decoded YUV frames from the SDK and passes each one to native OpenGL
 * calls, either as VR output or as normal playback with rotation, zoom and pan. Creating the
 * surface registers it as the SDK's frame callback. A size report rebuilds the native renderer on
 * this surface, and destroying the surface tears it down and switches the preview controller back
 * to normal mode. Gesture setters only store values that the next frame reads.
 */
package com.valdelix.baselibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.preview.PreviewController;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.OpenglJni;

@SuppressWarnings("all")
public class VideoSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback,Define.YUVDataCallBackInterface {

    /**
     * Static switch shared by all instances. When it is false, frames are dropped without
     * rendering and without reaching the listener.
     */
    public static boolean enabled = true;
    public int videoWidth = 0;//视频的真实宽度
    public int videoHeight = 0;//视频的真实高度
    private int screenWidth;//屏幕宽度
    private int screenHeight;//屏幕高度
    private float aspect;
    /**
     * 3 is the neutral zoom; update compares against it to choose the plain play path.
     */
    private float scaleFactor = 3f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float rotation = 0;
    private boolean clickEnabled = false;
    private int planeAngle = 0;
    private boolean gestureEnabled = true;

    /**
     * Static, so a listener set on one view receives frames from whichever instance gets them.
     */
    private static YuvUpdateListener yuvListener;

    public VideoSurfaceView2(Context context) {
        this(context,null);
    }

    public VideoSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnYuvUpdateListener(YuvUpdateListener onYuvUpdateListener){
        yuvListener = onYuvUpdateListener;
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.i("--surfacesssCreated-C--");
        registerYuvCallback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.i("---surfacesssDestroyed--C-");
        // VR mode is reset before the native renderer is destroyed.
        PreviewController.getInstance().setMode(PreviewController.MODE_NORMAL);
        OpenglJni.destroyed();
    }

    @Override
    public void update(byte[] yuvData) {
        if(yuvData != null && enabled ) {
            if (PreviewController.getInstance().getMode()==PreviewController.MODE_VR){
                OpenglJni.VrPlay(yuvData, screenWidth, screenHeight);
            }else {
                if (!clickEnabled) {
                    // With no rotation, neutral zoom and no horizontal pan, the plain path is used
                    // even if offsetY is set. Otherwise, at scale 3.2 an offsetX of 40 is sent as
                    // 20, at 3.5 as about 13.3, and below 3 as 40.
                    if (rotation == 0 && scaleFactor == 3f && offsetX == 0) {
                        OpenglJni.play(yuvData, screenWidth, screenHeight);
                    } else if (scaleFactor >= 3f && scaleFactor < 3.3f){
                        //缩放越大，偏移量缩小得越多
                        OpenglJni.playAngleInit(yuvData, (int)rotation, scaleFactor, offsetX/2, offsetY/2, aspect);
                    } else if (scaleFactor >= 3.3f) {
                        OpenglJni.playAngleInit(yuvData, (int)rotation, scaleFactor, offsetX/3, offsetY/3, aspect);
                    } else{
                        OpenglJni.playAngleInit(yuvData, (int) rotation, scaleFactor, offsetX, offsetY, aspect);
                    }
                } else {
                    //点击后复位旋转、缩放和水平偏移
                    rotation = 0;
                    scaleFactor = 3f;
                    offsetX = 0;
                    OpenglJni.playAngleInit(yuvData, (int)0, 3f, 0, offsetY, aspect);
                    // The flag is cleared after one frame, so each click resets the view once.
                    clickEnabled = false;
                }

            }
            // Runs for VR and normal frames alike, after rendering. Width and height are whatever
            // the last size report stored, and are 0 before any report.
            if (yuvListener!=null){
                yuvListener.onYuvData(yuvData,videoWidth,videoHeight);
            }

        }

    }

    @Override
    public void update(int width, int height) {
        // The native renderer is rebuilt on the holder's surface when either dimension changes and
        // neither is zero.
        if (width != 0 && height != 0 && (width != videoWidth || height != videoHeight)) {
            videoWidth = width;
            videoHeight = height;
            OpenglJni.destroyed();
            OpenglJni.init(getHolder().getSurface(), videoWidth, videoHeight);
        }
    }

    public void setClick(boolean click) {
        this.clickEnabled = click;
    }

    public void setPlaneAngle(int planeAngle) {
        // Stores half the given angle; integer division truncates, so 91 becomes 45.
        this.planeAngle = planeAngle/2;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public void setGesture(boolean isGesture) {
        this.gestureEnabled = isGesture;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.scaleFactor = mScaleFactor;
    }

    public void setmOffsetX(float mOffsetX) {
        this.offsetX = mOffsetX;
    }

    public void setmOffsetY(float mOffsetY) {
        this.offsetY = mOffsetY;
    }

    public void setmRotation(float mRotation) {
        this.rotation = mRotation;
    }

    public void setmScreenHeigh(int mScreenHeigh) {
        this.screenHeight = mScreenHeigh;
    }

    public void setmScreenWidth(int mScreenWidth) {
        this.screenWidth = mScreenWidth;
    }


    /**
     * Called from surfaceCreated. It passes the SDK's shared handle so that frames and size
     * reports reach this view.
     */
    public void registerYuvCallback() {
        FHSDK.registerUpdateCallBack(FHSDK.handle,this);
    }

    public interface YuvUpdateListener{
        void onYuvData(byte[] yuvData,int width,int height);
    }
}
