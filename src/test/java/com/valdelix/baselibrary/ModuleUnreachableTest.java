package com.valdelix.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.transfer.PictureDownloader;
import com.valdelix.baselibrary.utils.FtpUtils;
import com.valdelix.baselibrary.utils.WifiDeviceAlbumUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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

        CompletableFuture<byte[]> got = new CompletableFuture<>();
        PictureDownloader downloader = new PictureDownloader();
        downloader.setListener(new PictureDownloader.PictureListener() {
            @Override public void onStart(android.graphics.Bitmap screenshot) { }
            @Override public void onProgress(int progress) { }
            @Override public void onSuccess(byte[] data, String path) { got.complete(data); }
            @Override public void onScreenshots(android.graphics.Bitmap s, String path, PictureDownloader.ImageSize size) {
                got.complete(null);
            }
        });
        downloader.start();
        assertNull(got.get(10, TimeUnit.SECONDS));
        assertFalse(BaseApplication.isDeviceConnected());
    }
}
