package com.lansalix.main;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.WindowManager;

import com.valdelix.baselibrary.base.BasePlayActivity;

/**
 * The control screen: the camera module's live video.
 */
public class MainActivity extends BasePlayActivity {
    GLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        glSurfaceView = findViewById(R.id.gl_surface_view);
        // Binding needs the module's link; without it the screen opens with no video.
        if (bindSurfaceView(glSurfaceView)) {
            startPlay();
        }
    }

    // A GLSurfaceView without a renderer has no GL thread to resume or pause.
    @Override
    protected void onResume() {
        super.onResume();
        if (isBindSurfaceViewed()) {
            glSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (isBindSurfaceViewed()) {
            glSurfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopPlay();
        super.onDestroy();
    }
}
