/*
 * A GLSurfaceView that creates its own VideoRenderer, asks for an OpenGL ES 2 context and draws
 * only when a render is requested rather than continuously. The renderer is exposed through
 * getSurfaceRenderer so callers can reach it.
 */
package com.valdelix.baselibrary.egl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.valdelix.baselibrary.render.video.VideoRenderer;

public class VideoSurfaceView extends GLSurfaceView {
    private VideoRenderer renderer;

    private Context appContext;
    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        appContext = context;
        renderer =  new VideoRenderer(context);
        //直接设置GLSurfaceView 对应的上下文的版本 版本需要对应着色器脚本的版本
        int version = 2;
        // GLSurfaceView requires the client version to be set before setRenderer, so this order
        // must be kept.
        setEGLContextClientVersion(version);
        //设置一个渲染器
        setRenderer(renderer);
        //设置渲染模式
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public VideoRenderer getSurfaceRenderer() {
        return renderer;
    }
}
