/*
 * Checks how the library and the control screen behave when no module answers at first. One test
 * expects each call to fail, through a failure code, false or null. The other two start a
 * streaming module partway through, wait for the app's retried link to reach it, and then check
 * playback or device detection. Each module built here is stopped in a finally block, and the
 * PlayInfo statics a test changes are reset there too.
 */
package com.valdelix.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.lansalix.standin.ModuleStandIn;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.render.draw.DrawManager;
import com.valdelix.baselibrary.render.renderer.GlRenderer2;
import com.valdelix.baselibrary.utils.FtpUtils;
import com.valdelix.baselibrary.utils.WifiDeviceAlbumUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import com.lansalix.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * No camera module runs when each test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleUnreachableTest {

    @Test
    public void everyCallReportsFailure() throws Exception {
        Messages messages = new Messages();
        WifiDeviceAlbumUtils.getAllPictureCount(messages.handler);
        // With nothing listening, the count call reports CONNECT_FAIL instead of GET_TOTAL_COUNT.
        messages.next(WifiDeviceAlbumUtils.CONNECT_FAIL);

        // An empty temp file serves as the firmware for the upload and FTP calls.
        File firmware = Files.createTempFile("fw", ".bin").toFile();
        new WifiDeviceUpgradeUtils(messages.handler).uploadFirmware(firmware.getPath());
        messages.next(WifiDeviceUpgradeUtils.UPLOAD_FAIL);
        assertFalse(FtpUtils.uploadFile(firmware, "upload"));

        // null means the downloader fell back to onScreenshots instead of delivering the original.
        assertNull(Messages.fetchOriginal());
        assertFalse(BaseApplication.isDeviceConnected());
    }

    /** A module that streams the given bytes as a device of this type and name. */
    private static ModuleStandIn streaming(int type, String device, byte[] stream) throws Exception {
        File folder = Files.createTempDirectory("module").toFile();
        ModuleStandIn module = new ModuleStandIn(folder);
        module.streamFile = new File(folder, "stream");
        Files.write(module.streamFile.toPath(), stream);
        module.streamType = type;
        module.device = device;
        // Every stream here claims 16 x 16, which lets the JPEG test tell the header's size apart
        // from the picture's own 8 x 6.
        module.streamWidth = 16;
        module.streamHeight = 16;
        return module.start();
    }

    /** Waits for the app's failed link to retry (every 5 s) and reach the module. */
    private static void awaitModuleLink() throws InterruptedException {
        // Advances the main looper's clock by the 5 s retry interval so the scheduled retry runs,
        // then waits until the link is up.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Messages.idleUntil(BaseApplication::isDeviceConnected);
    }

    @Test
    public void theControlScreenOpensWithNoVideoAndPlaysOnceTheModuleComesUp() throws Exception {
        List<String> frames = new CopyOnWriteArrayList<>();
        // Records each drawn frame as "WxH" so the test can wait for a 16 x 16 frame.
        DrawManager.getInstance().setOnFrameUpdateListener((data, w, h) -> frames.add(w + "x" + h));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no module running, the screen opens with no surface bound and nothing playing.
        assertFalse(controller.get().isBindSurfaceViewed());
        assertFalse(controller.get().isStartPlayed());

        // 16 * 16 * 3 / 2 = 384 bytes, the size of one 16 x 16 frame at 1.5 bytes per pixel.
        ModuleStandIn module = streaming(1, "", new byte[16 * 16 * 3 / 2]);
        try {
            awaitModuleLink();
            // The screen's connection poll runs once a second and recreates it.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertTrue(controller.get().isStartPlayed());
            Messages.idleUntil(() -> frames.contains("16x16"));
        } finally {
            // The screen is torn down before the module stops, whether or not the test passed.
            controller.pause().stop().destroy();
            module.stop();
        }
    }

    @Test
    public void aJpegFiveGDeviceIsKnownBeforeTheControlScreenOpens() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 x 6 JPEG encoded in memory serves as the stream, with type 10 and a device name.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ModuleStandIn module = streaming(10, "HZ_5G_720_1", jpeg.toByteArray());
        try {
            awaitModuleLink();
            // The device type is known from the link alone, before any screen opens.
            assertEquals(PlayInfo.DeviceType.HZ_5G_720_1, PlayInfo.deviceType);
            assertTrue(PlayInfo.is5G());

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Reads the private renderer field by reflection: this device type draws through
            // GlRenderer2.
            Field renderer = DrawManager.class.getDeclaredField("renderer");
            renderer.setAccessible(true);
            assertTrue(renderer.get(DrawManager.getInstance()) instanceof GlRenderer2);
            // The 8 x 6 picture, not the stream header's 16 x 16, once a frame is drawn: frames
            // are taken from 200 ms after the screen opens.
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Messages.idleUntil(() -> PlayInfo.frameWidth == 8 && PlayInfo.frameHeight == 6);
            controller.pause().stop().destroy();
        } finally {
            module.stop();
            // Clears the device statics so later tests don't see a 5G device.
            PlayInfo.deviceType = null;
            PlayInfo.udpDevType = 0;
        }
    }
}
