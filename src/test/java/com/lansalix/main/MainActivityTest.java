/*
 * Runs MainActivity under Robolectric against one camera-module object, given a temporary folder
 * and a two-frame 16×16 YUV stream file. The tests check that frames reach DrawManager's listener
 * and stop on close, and that the controls send commands to the module. They also check that a
 * cancelled recording does not block the next one, and that destroying the screen with GL work
 * queued throws nothing. Each test first waits in open for the module connection, and only then
 * builds the screen.
 */
package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.lansalix.standin.ModuleStandIn;
import com.valdelix.baselibrary.Messages;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.capture.CaptureController;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.render.draw.DrawManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The control screen against the stand-in camera module and its video stream.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by all tests; its commands list collects what the app sends.
     */
    static ModuleStandIn module;

    @BeforeClass
    public static void startModule() throws Exception {
        File folder = Files.createTempDirectory("module").toFile();
        module = new ModuleStandIn(folder);
        module.streamFile = new File(folder, "video.yuv");
        // Two 16 x 16 I420 frames, one dark and one light.
        byte[] frames = new byte[2 * 16 * 16 * 3 / 2];
        // One I420 frame is 16·16 bytes of Y plus two 8·8 chroma planes, 384 bytes in all. Filling
        // from byte 384 to 768 makes the second frame all 200 and leaves the first all 0.
        java.util.Arrays.fill(frames, frames.length / 2, frames.length, (byte) 200);
        Files.write(module.streamFile.toPath(), frames);
        module.streamWidth = 16;
        module.streamHeight = 16;
        module.start();
    }

    @AfterClass
    public static void stopModule() throws Exception {
        module.stop();
    }

    private static ActivityController<MainActivity> open() throws Exception {
        // Waits for the module connection before building the screen, so the screen starts with a
        // connected device.
        Messages.idleUntil(BaseApplication::isDeviceConnected);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void framesFromTheStreamReachTheScreen() throws Exception {
        List<String> frames = new CopyOnWriteArrayList<>();
        ActivityController<MainActivity> controller = open();
        // Each frame is logged as width x height, byte count and first byte.
        DrawManager.getInstance().setOnFrameUpdateListener((data, w, h) -> frames.add(w + "x" + h + ":" + data.length + ":" + (data[0] & 0xff)));
        // Waiting for three frames gives both frames in the file time to arrive; the assertion
        // then needs one of each.
        AppStartTest.waitFor(() -> frames.size() >= 3);
        assertTrue(frames.toString(), frames.containsAll(List.of("16x16:384:0", "16x16:384:200")));
        assertEquals(1, PlayInfo.udpDevType);
        assertTrue(module.commands.contains("FF53541001"));

        // A camera switch that rebuilds the handle lists only the new one, which closing stops.
        PlayInfo.doubleCameraType = 0;
        controller.get().switchCamera();
        assertEquals(List.of(FHSDK.handle), FHSDK.handles);

        // Closing the screen stops the stream.
        controller.pause().stop().destroy();
        // The first pause lets frames already in flight land; the second, during which no new
        // frame may arrive, shows the stream stopped.
        Thread.sleep(200);
        int seen = frames.size();
        Thread.sleep(300);
        assertEquals(seen, frames.size());
    }

    @Test
    public void deviceCommandsFromTheControls() throws Exception {
        MainActivity screen = open().get();
        AppStartTest.waitFor(() -> PlayInfo.udpDevType != 0);
        // Cleared so the later wait matches only commands sent by this test's controls.
        module.commands.clear();

        // A recording kept on the device only.
        String[] events = {"", ""};
        // Both slots of events are reused below, since the photo and VR callbacks overwrite them,
        // so each check reads right after its action.
        OnRecordListener recording = new OnRecordListener() {
            @Override
            public void onStart() {
                events[0] = "started";
            }

            @Override
            public void onStop() {
                events[1] = "stopped";
            }
        };
        String path = new File(BaseApplication.SAVE_PATH, "clip.mp4").getPath();
        // The first call starts and the second stops; the asserts right after them need both
        // listener calls to have run by the time the calls return.
        CaptureController.recordVideoWithOptions(screen, true, false, null, MediaSave.REMOTE, path, recording);
        CaptureController.recordVideoWithOptions(screen, false, false, null, MediaSave.REMOTE, path, recording);
        assertEquals("started", events[0]);
        assertEquals("stopped", events[1]);

        // A photo kept on the device: the module is asked for its original over port 8888.
        CaptureController.takePhoto(screen, null, MediaSave.REMOTE, null, () -> events[0] = "photo");
        assertEquals("photo", events[0]);

        // Mirror, then camera switch on a device that switches by itself.
        PlayInfo.mirror = false;
        CaptureController.toggleMirror(null);
        PlayInfo.doubleCameraType = 1;
        screen.switchCamera();
        // Waits until the module has seen all four listed commands plus one that begins with the
        // given prefix.
        Messages.idleUntil(() -> module.commands.containsAll(List.of("FF53541201", "FF53541200", "02", "0B01"))
                && module.commands.stream().anyMatch(c -> c.startsWith("00010203040506070809111100")));

        // VR on and off.
        CaptureController.toggleVrMode(new OnSwitchVRModeListener() {
            @Override
            public void onOpen() {
                events[0] = "vr on";
            }

            @Override
            public void onClose() {
                events[1] = "vr off";
            }
        });
        // Only the open callback is checked here.
        assertEquals("vr on", events[0]);
        // The mirror and camera switch resume the paused preview.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    @Test
    public void aCancelledRecordingLeavesTheNextOneFree() throws Exception {
        open();
        List<String> events = new CopyOnWriteArrayList<>();
        DrawManager.RecordListener listener = new DrawManager.RecordListener() {
            @Override
            public void onRecordStarted() {
                events.add("started");
            }

            @Override
            public void onRecordStopped() {
                events.add("stopped");
            }
        };
        File folder = Files.createTempDirectory("clips").toFile();
        // Each recording writes to its own file in a fresh temporary folder.
        DrawManager.getInstance().startRecording(new File(folder, "a.mp4").getPath(), false, listener);
        Messages.idleUntil(() -> events.contains("started"));
        DrawManager.getInstance().cancelRecording();
        // Cancel is followed by stop, and the test waits for the stopped event before starting the
        // second recording.
        DrawManager.getInstance().stopRecording();
        Messages.idleUntil(() -> events.contains("stopped"));
        Thread.sleep(300);
        // Cleared so the next started event can only come from the second recording.
        events.clear();
        DrawManager.getInstance().startRecording(new File(folder, "b.mp4").getPath(), false, listener);
        Messages.idleUntil(() -> events.contains("started"));
        DrawManager.getInstance().stopRecording();
    }

    @Test
    public void closingWithAFrameQueuedEndsQuietly() throws Exception {
        ActivityController<MainActivity> controller = open();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects uncaught exceptions from any thread, such as the GL thread, instead of letting
        // them end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AtomicInteger frames = new AtomicInteger();
        DrawManager.getInstance().setOnFrameUpdateListener((data, w, h) -> frames.incrementAndGet());
        // The GL thread is held while frames queue their tasks, and runs them after onDestroy,
        // before the view leaves the window and ends the thread.
        CountDownLatch held = new CountDownLatch(1);
        // This task blocks the GL thread until the latch opens, so frame tasks pile up behind it.
        controller.get().glSurfaceView.queueEvent(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        AppStartTest.waitFor(() -> frames.get() >= 2);
        // onDestroy is called straight on the activity, outside the controller, while the GL
        // thread is still held.
        controller.get().onDestroy();
        held.countDown();
        Thread.sleep(300);
        // No thread may have thrown by the time the queued tasks have run.
        assertEquals(List.of(), crashes);
    }
}
