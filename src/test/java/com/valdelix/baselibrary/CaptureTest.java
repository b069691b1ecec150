package com.valdelix.baselibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fh.lib.PlayInfo;
import com.fh.lib.YUV2JPEG;
import com.lansalix.standin.ModuleStandIn;
import com.valdelix.baselibrary.listeners.OnHandleListener;
import com.valdelix.baselibrary.utils.FrameSaver;
import com.valdelix.baselibrary.utils.H264Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Saving frames as photos, with and without the camera module's original picture.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * An all-zero 8 × 8 NV21 frame holds 64 bytes of Y plus 32 bytes of interleaved V and U at
     * half resolution each way, 96 bytes in all.
     */
    private final byte[] nv21 = new byte[8 * 8 * 3 / 2];

    /**
     * Logs each callback as a word, so the order of start, complete and fall can be asserted.
     */
    private static OnHandleListener recorder(List<String> events) {
        return new OnHandleListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onFall() {
                events.add("fall");
            }
        };
    }

    /**
     * Encodes an 8 × 8 single-colour JPEG at full quality, used as the module's original so it can
     * be told apart from the frame.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void frameSaverKeepsTheModulesOriginal() throws Exception {
        File folder = Files.createTempDirectory("module").toFile();
        new File(folder, "picture").mkdirs();
        Files.write(new File(folder, "picture/original.jpg").toPath(), jpeg(0xFF336699));
        ModuleStandIn module = new ModuleStandIn(folder).start();
        try {
            List<String> events = new CopyOnWriteArrayList<>();
            File photo = new File(folder, "photo.jpg");
            new FrameSaver(nv21, 8, 8, photo.getPath(), recorder(events)).startSave();
            // idleUntil waits for the completion event before anything is checked.
            Messages.idleUntil(() -> events.contains("complete"));
            // Exactly start then complete, with no fall between them.
            assertEquals(List.of("start", "complete"), events);
            // The saved file is a 3840-pixel-wide picture, not the 8 × 8 frame passed in.
            assertEquals(3840, BitmapFactory.decodeFile(photo.getPath()).getWidth());
            // The module must have received this command during the save.
            assertTrue(module.commands.contains("000102030405060708091111"));
        } finally {
            module.stop();
        }
    }

    @Test
    public void withoutTheModuleTheFrameItselfIsSavedOrTheSaveFails() throws Exception {
        // No module is started here, so only the frame itself is available.
        File photo = new File(Files.createTempDirectory("photo").toFile(), "photo.jpg");
        List<String> events = new CopyOnWriteArrayList<>();
        new FrameSaver(nv21, 8, 8, photo.getPath(), recorder(events)).startSave();
        Messages.idleUntil(() -> events.contains("complete"));
        // With saveLocally on, the frame is written and the save completes even without the
        // module.
        assertTrue(photo.length() > 0);

        // Static switch, restored in finally so other tests keep the default.
        FrameSaver.saveLocally = false;
        try {
            events.clear();
            new FrameSaver(nv21, 8, 8, photo.getPath(), recorder(events)).startSave();
            // With saveLocally off and no module, the save must report fall.
            Messages.idleUntil(() -> events.contains("fall"));
        } finally {
            FrameSaver.saveLocally = true;
        }
    }

    @Test
    public void convertHandsTheFrameToTheDownloaderAndReportsTheCapture() throws Exception {
        File folder = Files.createTempDirectory("module").toFile();
        new File(folder, "picture").mkdirs();
        byte[] original = jpeg(0xFF996633);
        Files.write(new File(folder, "picture/original.jpg").toPath(), original);
        ModuleStandIn module = new ModuleStandIn(folder).start();
        try {
            boolean[] captured = {false};
            // A one-element array lets the lambda record that the photograph listener fired.
            YUV2JPEG.setOnPhotographListener(() -> captured[0] = true);
            File photo = new File(folder, "photo.jpg");
            // The return value is checked at once, and the file and listener call are awaited
            // after it.
            assertEquals(1, YUV2JPEG.convert(nv21, photo.getPath(), 8, 8, 0));
            Messages.idleUntil(() -> captured[0] && photo.length() > 0);
            // The file must match the module's original byte for byte, not a re-encoding of the
            // frame.
            assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
        } finally {
            module.stop();
        }
    }

    @Test
    public void theDecoderStartsOnMediaCodecAndReportsTheFrameSize() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Static settings that H264Decoder sees; decodeType must still be 4 afterwards and is set
        // back to 0 at the end.
        PlayInfo.decodeType = 4;
        PlayInfo.frameWidth = 640;
        PlayInfo.frameHeight = 480;
        List<String> sizes = new CopyOnWriteArrayList<>();
        H264Decoder decoder = new H264Decoder();
        decoder.setCallback(new com.fh.lib.Define.YUVDataCallBackInterface() {
            @Override
            public void update(byte[] frame) {
            }

            @Override
            public void update(int width, int height) {
                sizes.add(width + "x" + height);
            }
        });
        // startDecoder runs on its own thread, and join waits for it to return before sizes is
        // read.
        Thread worker = new Thread(() -> decoder.startDecoder(screen));
        worker.start();
        worker.join();
        // Exactly one size report, matching the PlayInfo size set above.
        assertEquals(List.of("640x480"), sizes);
        assertEquals(4, PlayInfo.decodeType);
        decoder.release();
        PlayInfo.decodeType = 0;
    }

    @Test
    public void anAudioFileIsDecodedToTheOutputFile() throws Exception {
        String source = Files.createTempFile("sound", ".m4a").toString();
        byte[] samples = new byte[600];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) i;
        }
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        // Registers a 16 kHz mono AAC track for this path whose samples are i cast to byte for i
        // from 0 to 599.
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                org.robolectric.shadows.util.DataSource.toDataSource(source), format, samples);
        File pcm = Files.createTempFile("sound", ".pcm").toFile();
        com.valdelix.baselibrary.utils.AudioFileDecodeThread decoder =
                new com.valdelix.baselibrary.utils.AudioFileDecodeThread(source, pcm.getPath());
        decoder.start();
        // Waits at most 10 s; the isAlive check fails the test if decoding hung.
        decoder.join(10000);
        org.junit.Assert.assertFalse(decoder.isAlive());
        // The output length equals the 600 input bytes.
        assertEquals(samples.length, pcm.length());
    }

    @Test
    public void audioDecodingOfAMissingFileEndsQuietly() throws Exception {
        String missing = new File(Files.createTempDirectory("sound").toFile(), "missing.m4a").getPath();
        File pcm = Files.createTempFile("sound", ".pcm").toFile();
        // run() is called directly, so both decoders work on the test thread; reaching the assert
        // means neither threw.
        new com.valdelix.baselibrary.utils.AudioFileDecodeThread(missing, pcm.getPath()).run();
        new com.valdelix.baselibrary.utils.AudioDecodeThread(missing).run();
        assertEquals(0, pcm.length());
    }

    /**
     * Uses Robolectric's native graphics mode for this test's bitmap and render work.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPhotoKeptOnBothSidesIsTheModulesOriginal() throws Exception {
        File folder = Files.createTempDirectory("module").toFile();
        new File(folder, "picture").mkdirs();
        Files.write(new File(folder, "picture/original.jpg").toPath(), jpeg(0xFF336699));
        ModuleStandIn module = new ModuleStandIn(folder).start();
        try {
            // Sets the static context holder and the LOCAL_REMOTE save mode before rendering.
            com.valdelix.baselibrary.render.draw.AppContextHolder.context = org.robolectric.RuntimeEnvironment.getApplication();
            com.valdelix.baselibrary.photo.capture.PhotographUtils.setMediaSave(com.valdelix.baselibrary.model.MediaSave.LOCAL_REMOTE);
            com.valdelix.baselibrary.render.renderer.GlRenderer renderer = new com.valdelix.baselibrary.render.renderer.FrameRenderer();
            // GL callbacks are called by hand with null GL objects and a 32 × 16 surface.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 32, 16);
            // Planes for a 32 × 16 frame: 512 bytes of Y and 128 each for the quarter-size U and V
            // planes (16 × 8).
            renderer.setFrameData(new java.nio.ByteBuffer[]{java.nio.ByteBuffer.allocate(512),
                    java.nio.ByteBuffer.allocate(128), java.nio.ByteBuffer.allocate(128)}, 32, 16);
            File photo = new File(folder, "photo.jpg");
            renderer.setOutputFile(photo);
            // Drawing with an output file set makes the capture, and the file then appears
            // asynchronously.
            renderer.onDrawFrame(null);
            Messages.idleUntil(() -> photo.length() > 0);
            // The module's 8 x 8 original, not the 32 x 16 screen.
            assertEquals(8, BitmapFactory.decodeFile(photo.getPath()).getWidth());

            // An original that can't be written, or that isn't a picture, is not reported saved.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The idle above drains main-thread work left by the first capture before this
            // listener is installed, so that capture's completion isn't counted.
            List<String> events = new CopyOnWriteArrayList<>();
            com.valdelix.baselibrary.photo.capture.PhotographUtils.setSavePicturesListener(
                    new com.valdelix.baselibrary.photo.capture.PhotographUtils.SavePicturesListener() {
                        @Override public void onStartAnim(Bitmap screenshots) { }
                        @Override public void onProgress(int progress) { }
                        @Override public void onComplete() { events.add("complete"); }
                    });
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            // Exceptions thrown on any thread during the two failing saves are collected here.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            // The folder named missing is never created, so nothing can be written at this path.
            File unwritable = new File(folder, "missing/photo.jpg");
            File garbled = new File(folder, "garbled.jpg");
            for (File target : List.of(unwritable, garbled)) {
                if (target == garbled) {
                    // For the second pass, the original is overwritten with text.
                    Files.write(new File(folder, "picture/original.jpg").toPath(), "not a picture".getBytes());
                }
                module.commands.clear();
                renderer.setOutputFile(target);
                renderer.onDrawFrame(null);
                // Once the module has had the request, the sleep and main-looper idle let the save
                // attempt finish and post any callbacks.
                Messages.idleUntil(() -> module.commands.stream().anyMatch(c -> c.startsWith("000102030405060708091111")));
                Thread.sleep(500);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                assertEquals(List.of(), events);
                assertEquals(List.of(), crashes);
                // Neither failure leaves a file behind.
                assertTrue(!target.exists());
            }
        } finally {
            module.stop();
        }
    }
}
