/*
 * Drives FilterFactory, the GL renderers, VideoRecorder and VideoPlayFilterActivity directly, with
 * no real surface. The renderer tests use surface to set the app context and a 32 x 16 size. They
 * then feed frame data, set an output file and call onDrawFrame, and check whether a photo was
 * written and the PhotographUtils listener was told. The recorder test collects encoder callbacks
 * from another thread. The player tests register media info or an exception with ShadowMediaPlayer
 * and read the activity's private MediaPlayer by reflection.
 */
package com.valdelix.baselibrary.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.activity.VideoPlayFilterActivity;
import com.valdelix.baselibrary.egl.view.VideoSurfaceView;
import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.filter.effect.BulgeFilter;
import com.valdelix.baselibrary.filter.effect.EmbossFilter;
import com.valdelix.baselibrary.filter.effect.PixelateFilter;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.photo.capture.PhotographUtils;
import com.valdelix.baselibrary.render.draw.AppContextHolder;
import com.valdelix.baselibrary.render.draw.FilterFactory;
import com.valdelix.baselibrary.render.draw.VideoRecorder;
import com.valdelix.baselibrary.render.encoder.VideoEncoder;
import com.valdelix.baselibrary.render.filter.type.FilterType;
import com.valdelix.baselibrary.render.renderer.FrameRenderer;
import com.valdelix.baselibrary.render.renderer.GlRenderer;
import com.valdelix.baselibrary.render.renderer.GlRenderer2;
import com.valdelix.baselibrary.utils.ZoomLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The renderers and filters driven directly: under Robolectric the GL calls do nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    @Test
    public void filterFactoryMakesEachEffect() {
        // SOURCE gives exactly GlFilter, not a subclass.
        assertEquals(GlFilter.class, FilterFactory.createFilter(FilterType.SOURCE).getClass());
        assertTrue(FilterFactory.createFilter(FilterType.BULGE) instanceof BulgeFilter);
        assertTrue(FilterFactory.createFilter(FilterType.EMBOSS) instanceof EmbossFilter);
        assertTrue(FilterFactory.createFilter(FilterType.PIXELATE) instanceof PixelateFilter);
    }

    /**
     * Sets AppContextHolder.context before the renderer uses it, then calls created and changed in
     * the order a real surface would, with a 32 x 16 size.
     */
    private static GlRenderer surface(GlRenderer renderer) {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 32, 16);
        return renderer;
    }

    @Test
    public void aPhotoIsSavedAfterTheNextDrawnFrame() throws Exception {
        File photo = new File(Files.createTempDirectory("photo").toFile(), "photo.jpg");
        // An array so the lambda can set the flag.
        boolean[] told = {false};
        PhotographUtils.setMediaSave(MediaSave.LOCAL);
        PhotographUtils.setPhotographListener(() -> told[0] = true);
        GlRenderer renderer = surface(new FrameRenderer());
        renderer.setOutputFile(photo);
        // No frame yet: nothing is drawn, so nothing is saved.
        renderer.onDrawFrame(null);
        assertFalse(photo.exists());

        // Planes for a 32 x 16 frame: 32 * 16 = 512 bytes for the first, and 8 * 16 = 128 bytes
        // each for the other two.
        ByteBuffer[] planes = {ByteBuffer.allocate(32 * 16), ByteBuffer.allocate(8 * 16), ByteBuffer.allocate(8 * 16)};
        renderer.setFrameData(planes, 32, 16);
        // The filter, zoom and VR mode are set before this draw so that saving runs with all of
        // them on.
        renderer.setFilter(FilterType.EMBOSS);
        renderer.setZoom(ZoomLevel.CENTER_INVARIANT, 2f);
        renderer.setVrMode(true);
        renderer.onDrawFrame(null);
        assertTrue(photo.length() > 0);
        // The listener is called through the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);

        // A photo that can't be written is not reported as taken.
        told[0] = false;
        // The folder "missing" doesn't exist, so the write fails and the listener must stay
        // silent.
        renderer.setOutputFile(new File(photo.getParentFile(), "missing/photo.jpg"));
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(told[0]);

        // Only the one frame is saved.
        photo.delete();
        // With the file deleted, another draw doesn't write it again: one output file gives one
        // save attempt.
        renderer.onDrawFrame(null);
        assertFalse(photo.exists());
        renderer.release();
        // A draw after release must not throw.
        renderer.onDrawFrame(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTopWatermarkStandsInsideThePicture() throws Exception {
        File photo = new File(Files.createTempDirectory("photo").toFile(), "photo.jpg");
        PhotographUtils.setMediaSave(MediaSave.LOCAL);
        GlRenderer renderer = surface(new FrameRenderer());
        // The planes are all zero; any pixel whose low byte (blue) is above 128 is taken as the
        // white watermark.
        renderer.setFrameData(new ByteBuffer[]{ByteBuffer.allocate(32 * 16), ByteBuffer.allocate(8 * 16), ByteBuffer.allocate(8 * 16)}, 32, 16);
        PhotographUtils.setWatermark(new Watermark("W", 12, 0xFFFFFFFF, 0, Watermark.Direction.LEFT_TOP));
        renderer.setOutputFile(photo);
        renderer.onDrawFrame(null);
        // Cleared right after the draw so later saves have no watermark.
        PhotographUtils.setWatermark(null);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(photo.getPath());
        int brightest = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                // & 0xFF keeps the blue channel of the ARGB pixel.
                brightest = Math.max(brightest, saved.getPixel(x, y) & 0xFF);
            }
        }
        assertTrue("no watermark drawn", brightest > 128);
    }

    @Test
    public void bitmapFramesDrawThroughTheirOwnRenderer() throws Exception {
        File photo = new File(Files.createTempDirectory("photo").toFile(), "photo.jpg");
        PhotographUtils.setMediaSave(MediaSave.LOCAL);
        GlRenderer renderer = surface(new GlRenderer2());
        // A YUV frame means nothing to it.
        renderer.setFrameData(new ByteBuffer[3], 32, 16);
        renderer.setOutputFile(photo);
        renderer.onDrawFrame(null);
        assertFalse(photo.exists());
        // A bitmap frame is what this renderer draws, so the next draw saves the photo.
        renderer.setBitmap(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888), 32, 16);
        renderer.onDrawFrame(null);
        assertTrue(photo.length() > 0);
    }

    @Test
    public void theRecorderReportsEachStepInOrder() throws Exception {
        java.util.List<String> steps = new java.util.concurrent.CopyOnWriteArrayList<>();
        VideoEncoder.EncoderListener listener = new VideoEncoder.EncoderListener() {
            @Override public void onPrepared(VideoEncoder encoder) { steps.add("prepared"); }
            @Override public void onStart(VideoEncoder encoder) { steps.add("start"); }
            @Override public void onStop(VideoEncoder encoder) { steps.add("stop"); }
            @Override public void onRelease(VideoEncoder encoder) { steps.add("release"); }
        };
        VideoRecorder recorder = VideoRecorder.getInstance();
        // The recorder is a singleton, so reset clears state left from earlier use.
        recorder.reset();
        recorder.setOutputPath(new File(Files.createTempDirectory("video").toFile(), "clip.mp4").getPath());
        recorder.prepare(32, 16, listener);
        recorder.setEglContext(null);
        recorder.stop();
        // The callbacks come from another thread, so this polls for up to 5 s until all four have
        // arrived.
        for (int i = 0; i < 100 && steps.size() < 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(java.util.List.of("prepared", "start", "stop", "release"), steps);
    }

    @Test
    public void theVideoScreenPlaysPausesAndSeeks() throws Exception {
        String path = "/sdcard/clip.mp4";
        // Registers a 90000 ms duration for the path so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(90000, 0));
        org.robolectric.android.controller.ActivityController<VideoPlayFilterActivity> controller = Robolectric.buildActivity(
                VideoPlayFilterActivity.class, new Intent().putExtra("VIDEO_URL", path)).setup();
        VideoPlayFilterActivity screen = controller.get();
        assertEquals("clip.mp4", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        // The GL surface comes up: its texture goes to the player, which prepares and plays.
        VideoSurfaceView view = screen.findViewById(R.id.video_surface_view);
        // Called by hand because no real GL thread creates the surface; the 100 ms idle then lets
        // the player prepare and start.
        view.getSurfaceRenderer().onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        MediaPlayer player = mediaPlayer(screen);
        assertTrue(player.isPlaying());

        ImageButton play = screen.findViewById(R.id.btn_play);
        play.performClick();
        assertFalse(player.isPlaying());
        // Pausing switches the button to the play icon.
        assertEquals(R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // One step is a thirtieth of the 90 s clip.
        int before = player.getCurrentPosition();
        screen.findViewById(R.id.btn_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 90000 / 30 = 3000 ms forward.
        assertEquals(before + 3000, player.getCurrentPosition());
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        // A progress tick still queued when the screen closes does nothing.
        screen.findViewById(R.id.btn_forward).performClick();
        // The screen is destroyed and the looper drained so any queued tick runs after destroy
        // without failing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Times are durations: a zone off by half an hour doesn't shift the minutes.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Asia/Kolkata is offset by a half hour from UTC; formatting 90000 ms as a time of day
        // would shift the minutes, while as a duration it gives 01:30.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("01:30", VideoPlayFilterActivity.formatTime(90000));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aVideoThatCannotBeOpenedPlaysNothing() throws Exception {
        String path = "/sdcard/missing.mp4";
        // Makes setting this data source throw an IOException, so the player is never prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new java.io.IOException("no such file"));
        org.robolectric.android.controller.ActivityController<VideoPlayFilterActivity> controller = Robolectric.buildActivity(
                VideoPlayFilterActivity.class, new Intent().putExtra("VIDEO_URL", path)).setup();
        VideoPlayFilterActivity screen = controller.get();
        VideoSurfaceView view = screen.findViewById(R.id.video_surface_view);
        view.getSurfaceRenderer().onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertFalse(mediaPlayer(screen).isPlaying());
        // Leaving the screen doesn't stop a player that was never prepared.
        shadowOf(mediaPlayer(screen)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.pause().stop().destroy();
    }

    private static MediaPlayer mediaPlayer(VideoPlayFilterActivity screen) throws Exception {
        // mediaPlayer is private, so it is read by reflection.
        java.lang.reflect.Field field = VideoPlayFilterActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(screen);
    }
}
