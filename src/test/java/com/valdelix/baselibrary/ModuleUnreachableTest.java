package com.valdelix.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.FtpUtils;
import com.valdelix.baselibrary.utils.WifiDeviceAlbumUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import com.lansalix.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * No camera module runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleUnreachableTest {

    @Test
    public void everyCallReportsFailure() throws Exception {
        Messages messages = new Messages();
        WifiDeviceAlbumUtils.getAllPictureCount(messages.handler);
        messages.next(WifiDeviceAlbumUtils.CONNECT_FAIL);

        File firmware = Files.createTempFile("fw", ".bin").toFile();
        new WifiDeviceUpgradeUtils(messages.handler).uploadFirmware(firmware.getPath());
        messages.next(WifiDeviceUpgradeUtils.UPLOAD_FAIL);
        assertFalse(FtpUtils.uploadFile(firmware, "upload"));

        assertNull(Messages.fetchOriginal());
        assertFalse(BaseApplication.isDeviceConnected());
    }

    @Test
    public void theControlScreenOpensWithNoVideo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(controller.get().isBindSurfaceViewed());
        assertFalse(controller.get().isStartPlayed());
        controller.pause().stop().destroy();
    }
}
