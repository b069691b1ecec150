/*
 * Plays a video file from a path through MediaPlayer into the surface texture that
 * VideoSurfaceView's renderer provides, with top and bottom control bars over the picture.
 * onCreate binds the views and configures the player. When the renderer reports its texture ready,
 * the player is attached and prepared asynchronously. onPrepared starts playback and a background
 * thread that posts a progress tick to the main-thread handler every second. The same handler
 * flips the controls between shown and hidden on a touch, on a timer or after a seek, and the
 * activity finishes when playback completes.
 */
package com.valdelix.baselibrary.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.render.draw.AppContextHolder;
import com.valdelix.baselibrary.render.video.VideoRenderer;
import com.valdelix.baselibrary.egl.view.VideoSurfaceView;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoPlayFilterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once in initViews, so a change affects only activities created afterwards.
     */
    public static boolean SHOW_VR_BUTTON = true;

    private VideoSurfaceView surfaceView;

    private ImageButton backButton, vrButton, shareButton;

    private ImageButton playButton, reverseButton, forwardButton;

    private TextView titleView, currentTimeView, totalTimeView;

    private SeekBar seekBar;

    private View topLayout, bottomLayout;

    /**
     * Flipped by the VR button and pushed to the renderer on each press.
     */
    private boolean vrEnabled;

    private String videoPath;

    private MediaPlayer mediaPlayer;

    private Thread progressThread;

    /**
     * Counts frames delivered to the surface texture; the running total is handed to the renderer
     * before each render request.
     */
    private int frameCount;

    private final int MSG_UPDATE_PROGRESS = 100;

    private final int MSG_HIDE_CONTROLS = 101;

    /**
     * Loop condition of the progress thread: set true in onPrepared before the thread starts and
     * false in onDestroy.
     */
    private boolean running = false;

    /**
     * Gates progress ticks: while paused, the thread keeps sleeping and looping but posts nothing.
     */
    private boolean playbackActive = false;

    /**
     * Target state of the control bars; every MSG_HIDE_CONTROLS flips it before animating, so that
     * message toggles rather than only hides.
     */
    private boolean controlsVisible = true;

    /**
     * When false, a progress tick updates the time label but leaves the seek bar alone.
     */
    private boolean progressEnabled = true;

    /**
     * Milliseconds jumped by the reverse and forward buttons, set to duration/30 once prepared,
     * e.g. 90000 ms gives 3000 ms. Until then it is 0, so those buttons seek to the current
     * position.
     */
    private int seekStep = 0;

    /**
     * The extra is read back by initPlayer as a file path for the data source, the title and
     * sharing.
     */
    public static Intent createIntent(Context context, String videoUrl) {
        Intent i = new Intent(context, VideoPlayFilterActivity.class);
        i.putExtra("VIDEO_URL", videoUrl);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_video_play_filter);

        // Must run before initPlayer, which writes to titleView and wires surfaceView and seekBar.
        initViews();

        initPlayer();

    }

    private void initViews() {
        surfaceView = findViewById(R.id.video_surface_view);
        backButton = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.tv_name);
        vrButton = findViewById(R.id.btn_vr);
        shareButton = findViewById(R.id.btn_share);
        playButton = findViewById(R.id.btn_play);
        currentTimeView = findViewById(R.id.tv_current_time);
        seekBar = findViewById(R.id.seek_bar);
        totalTimeView = findViewById(R.id.tv_total_time);

        topLayout = findViewById(R.id.layout_top);
        bottomLayout = findViewById(R.id.layout_bottom);

        reverseButton = findViewById(R.id.btn_reverse);
        forwardButton = findViewById(R.id.btn_forward);

        backButton.setOnClickListener(this);
        vrButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        reverseButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        vrButton.setVisibility(SHOW_VR_BUTTON ? View.VISIBLE : View.GONE);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down flips the controls at once; the pending timed toggle is dropped first so it
        // cannot flip them straight back.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendEmptyMessage(MSG_HIDE_CONTROLS);
        }
        return super.onTouchEvent(event);
    }

    private void initPlayer() {
        // The player is only configured here. Preparing waits for the renderer's surface texture
        // in surfaceListener, which is not set when the video can't be opened.
        videoPath = getIntent().getStringExtra("VIDEO_URL");
        // Shows only the last path segment, e.g. /sdcard/Movies/clip.mp4 gives clip.mp4.
        titleView.setText(new File(videoPath).getName());
        AppContextHolder.context = this;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            // Video dimensions reach the renderer through videoSizeListener, which forwards them
            // on the GL thread.
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(e);
            // Returning here also skips the seek bar and completion listeners and the first hide
            // timer, so the controls stay shown.
            return;
        }
        surfaceView.getSurfaceRenderer().setSurfaceTextureCallback(surfaceListener);

        seekBar.setOnSeekBarChangeListener(seekChangeListener);
        mediaPlayer.setOnCompletionListener(completionListener);

        // The first toggle after 2 s flips controlsVisible from true to false and hides the bars.
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 2000);
    }

    /**
     * Finishing leads to onDestroy, which stops and releases the player.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    };

    SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek; the handler's own setProgress calls arrive with
            // fromUser false, and a drag to position 0 is ignored.
            if (fromUser && progress > 0) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    if (mediaPlayer.isPlaying()) {
                        scheduleHideControls();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pausing during a drag also cancels the hide timer; on release, startPlayback resumes
            // and hides the controls after 3 s.
            pausePlayback();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            startPlayback();
        }
    };

    VideoRenderer.SurfaceTextureCallback surfaceListener = new VideoRenderer.SurfaceTextureCallback() {
        @Override
        public void onSurfaceTextureReady(SurfaceTexture surfaceTexture) {
            // The frame listener is installed before the player gets the surface, so the first
            // decoded frame already triggers a render.
            surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();

            // Preparation starts only once an output texture exists, so onPrepared can start
            // playback immediately.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(preparedListener);
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The seek bar range is the duration in milliseconds, matching the positions later
            // passed to seekTo and setProgress. running is set before startProgressThread because
            // the thread's loop exits at once if it is false.
            mediaPlayer.start();
            seekBar.setProgress(0);
            seekBar.setMax(mediaPlayer.getDuration());
            seekStep = mediaPlayer.getDuration() / 30;
            running = true;
            playbackActive = true;
            totalTimeView.setText(formatTime(mediaPlayer.getDuration()));
            startProgressThread();
        }
    };

    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
            // Renderer state is changed on the GL thread through queueEvent, not on the player's
            // callback thread.
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    surfaceView.getSurfaceRenderer().setVideoSize(width, height);
                }
            });
        }
    };

    SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            frameCount++;
            surfaceView.getSurfaceRenderer().setFrameCount(frameCount);
            // Each new frame asks the view to draw again with the updated count.
            surfaceView.requestRender();
        }
    };

    /**
     * The background thread only posts messages; the main-thread handler does the view updates. An
     * interrupt from onDestroy wakes the sleep, the exception is caught, and the loop then sees
     * running false and exits.
     */
    private void startProgressThread() {
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    if (playbackActive) {
                        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        progressThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressThread != null) {
            // running is cleared before the interrupt so the woken thread finds it false on its
            // next check.
            running = false;
            progressThread.interrupt();
        }
        if (mediaPlayer != null) {
            // stop() is valid only once the player was prepared, which also started the
            // progress thread.
            if (progressThread != null) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A progress tick still queued would read the released player.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        // Playback is not resumed automatically later; the play button or releasing the seek bar
        // restarts it.
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_vr) {
            vrEnabled = !vrEnabled;
            surfaceView.getSurfaceRenderer().setVrMode(vrEnabled);
            scheduleHideControls();
        } else if (id == R.id.btn_share) {
            // Cancelling the hide timer keeps the controls visible when the user returns from the
            // chooser.
            shareVideo(this, new File(videoPath));
            cancelHideControls();
        } else if (id == R.id.btn_play) {
            // Chooses pause or play from the player's own state, not from playbackActive.
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        } else if (id == R.id.btn_reverse) {
            if (mediaPlayer != null) {
                // For example, at 10000 ms with a 3000 ms step it seeks to 7000 ms. The immediate
                // tick refreshes the seek bar and the label without waiting up to a second for the
                // thread.
                int pos = mediaPlayer.getCurrentPosition() - seekStep;
                mediaPlayer.seekTo(pos);
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                scheduleHideControls();
            }
        } else if (id == R.id.btn_forward) {
            if (mediaPlayer != null) {
                int pos = mediaPlayer.getCurrentPosition() + seekStep;
                mediaPlayer.seekTo(pos);
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                scheduleHideControls();
            }
        }
    }

    /**
     * Resumes progress ticks, shows the pause icon and hides the controls after 3 s.
     */
    private void startPlayback() {
        mediaPlayer.start();
        playbackActive = true;
        playButton.setImageResource(R.drawable.ic_media_pause);
        scheduleHideControls();
    }

    /**
     * Stops progress ticks and cancels the hide timer, so the controls stay up while paused.
     */
    private void pausePlayback() {
        mediaPlayer.pause();
        playbackActive = false;
        playButton.setImageResource(R.drawable.ic_media_play);
        cancelHideControls();
    }

    public static void shareVideo(Context context, File videoFile) {
        Uri uri = Uri.fromFile(videoFile);

        Intent action = new Intent();
        action.setAction(Intent.ACTION_SEND);
        action.putExtra(Intent.EXTRA_STREAM, uri);
        action.setType("video/*");
        context.startActivity(Intent.createChooser(action, "share"));
    }

    /**
     * Treats milliseconds as an offset from the epoch and prints minutes and seconds, e.g. 125000
     * gives 02:05. The pattern has no hour field, so values of an hour or more show only the
     * minutes and seconds within the hour.
     */
    public static String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        // A duration, not a time of day: no zone offset may shift the minutes.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(time);
    }

    /**
     * Created on the thread constructing the activity, the main thread, so both message kinds run
     * where views may be touched. Returning false lets the Handler's own handleMessage run too.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // The time label is updated on every tick, even while progressEnabled keeps the
                // seek bar still.
                case MSG_UPDATE_PROGRESS:
                    if (progressEnabled) {
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                    currentTimeView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                    break;

                case MSG_HIDE_CONTROLS:
                    controlsVisible = !controlsVisible;
                    if (controlsVisible) {
                        showControls();
                        // Showing the controls also queues the next toggle 3 s later, so shown
                        // controls fade out again unless something cancels it.
                        scheduleHideControls();
                    } else {
                        hideControls();
                    }
                    break;
            }
            return false;
        }
    });

    private void hideControls() {
        ObjectAnimator alphaTop = ObjectAnimator.ofFloat(topLayout, "alpha", 1f, 0f);
        ObjectAnimator alphaBottom = ObjectAnimator.ofFloat(bottomLayout, "alpha", 1f, 0f);
        // The top bar slides up by its own height while fading out.
        ObjectAnimator translateTop = ObjectAnimator.ofFloat(topLayout, "translationY",
                0f, -topLayout.getHeight());
        // The bottom bar's path is computed from the top bar's geometry, e.g. a top bar at 0 with
        // height 120 px moves the bottom bar from 0 to 120 px down.
        ObjectAnimator translateBottom = ObjectAnimator.ofFloat(bottomLayout, "translationY", topLayout.getTop(),
                topLayout.getHeight());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaTop, alphaBottom, translateTop, translateBottom);
        set.setDuration(500);
        set.start();
    }

    private void showControls() {
        ObjectAnimator alphaTop = ObjectAnimator.ofFloat(topLayout, "alpha", 0f, 1f);
        ObjectAnimator alphaBottom = ObjectAnimator.ofFloat(bottomLayout, "alpha", 0f, 1f);
        ObjectAnimator translateTop = ObjectAnimator.ofFloat(topLayout, "translationY",
                -topLayout.getHeight(), 0f);
        // This reverses hideControls: the bottom bar moves from the top bar's top plus its height
        // back to the top bar's top.
        ObjectAnimator translateBottom = ObjectAnimator.ofFloat(bottomLayout, "translationY",
                topLayout.getTop() + topLayout.getHeight(), topLayout.getTop());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaTop, alphaBottom, translateTop, translateBottom);
        set.setDuration(500);
        set.start();
        // The listener toggles progressEnabled around the animation: off on start, back on at end
        // or cancel.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressEnabled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                progressEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Leaves the bars as they are on screen and only records them as visible, so the next toggle
     * hides them.
     */
    private void cancelHideControls() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        controlsVisible = true;
    }

    /**
     * Keeps at most one pending toggle: each call restarts the 3 s countdown.
     */
    private void scheduleHideControls() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 3000);
    }
}
