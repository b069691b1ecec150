/*
 * Runs the library's album, FTP, firmware, card and info, command, sender and UDP calls against
 * one ModuleStandIn that serves a temporary folder. The folder and module are built once in
 * startModule and stopped in stopModule, so every test sees the same module files. Each test
 * passes a Messages handler to a library call and waits for the expected message codes in order,
 * or uses idleUntil to poll shared static state and the module's recorded commands. It then checks
 * the files that landed locally or on the module side.
 */
package com.valdelix.baselibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fh.lib.PlayInfo;
import com.lansalix.standin.ModuleStandIn;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.WifiDeviceAlbumBean;
import com.valdelix.baselibrary.sender.ConnectProbe;
import com.valdelix.baselibrary.sender.IpBroadcastSender;
import com.valdelix.baselibrary.sender.IpKeepAliveSender;
import com.valdelix.baselibrary.transfer.PictureDownloadThread;
import com.valdelix.baselibrary.transfer.UdpReceiver;
import com.valdelix.baselibrary.utils.FtpUtils;
import com.valdelix.baselibrary.utils.TFCardUtils;
import com.valdelix.baselibrary.utils.WifiDeviceAlbumUtils;
import com.valdelix.baselibrary.utils.WifiDeviceInfoUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The library's device calls against the stand-in camera module.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * Root of the files the module serves; write puts files here, and assertions about uploads and
     * deletes read the module side through it.
     */
    static File folder;
    /**
     * Shared by all tests; its commands collection records what the library sent, which the
     * command and sender tests wait on.
     */
    static ModuleStandIn module;

    /**
     * Creates parent folders first so nested paths such as "picture/a.jpg" work, and returns the
     * File so a caller can change it further, as startModule does with setLastModified.
     */
    static File write(String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @BeforeClass
    public static void startModule() throws Exception {
        folder = Files.createTempDirectory("module").toFile();
        write("picture/a.jpg", "picture a");
        write("picture/a.thm", "thumb a");
        // b.jpg is stamped 5 s in the future so it is the newest picture: the album test expects
        // it before a.jpg, and the picture download test expects its content.
        write("picture/b.jpg", "picture b, newest").setLastModified(System.currentTimeMillis() + 5000);
        // Metadata is given for a.jpg only, so the album test checks resolution, date and format
        // on a's bean and not b's.
        write("picture/photo_file_information.ini",
                "name=a.jpg;resolving_power=1920x1080;date=2026-12-01;format=jpg;\n");
        write("video/v.mp4", "video v");
        write("video/v.thm", "thumb v");
        // w.mp4 with an empty .idx beside it is the video still being written; the count and video
        // album tests expect it to be left out.
        write("video/w.mp4", "video w, still recording");
        write("video/w.mp4.idx", "");
        write("video/video_file_information.ini",
                "name=v.mp4;resolving_power=1280x720;date=2026-12-02;duration=42;format=mp4;\n");
        // Empty target folder for uploadsAFileIntoAFolder.
        new File(folder, "upload").mkdirs();
        module = new ModuleStandIn(folder).start();
    }

    @AfterClass
    public static void stopModule() throws Exception {
        module.stop();
    }

    /**
     * Carries only the source file name, which is all the download and delete calls in these tests
     * are given.
     */
    static WifiDeviceAlbumBean bean(String name) {
        WifiDeviceAlbumBean bean = new WifiDeviceAlbumBean();
        bean.setSourceFileName(name);
        return bean;
    }

    @Test
    public void photoAlbumListsThumbnailsAndMetadata() throws Exception {
        File local = Files.createTempDirectory("album").toFile();
        Messages messages = new Messages();
        WifiDeviceAlbumUtils.downloadAllPictureThmToDirectory(local.getPath(), messages.handler);
        // Thumbnails arrive one DOWNLOAD_ONE_COMPLETE at a time, newest first, and
        // DOWNLOAD_TOTAL_COMPLETE follows the last. Messages.next skips other codes, so progress
        // messages in between don't disturb the order check.
        WifiDeviceAlbumBean b = (WifiDeviceAlbumBean) messages.next(WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE);
        WifiDeviceAlbumBean a = (WifiDeviceAlbumBean) messages.next(WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE);
        messages.next(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
        assertEquals("b.jpg", b.getSourceFileName());
        assertEquals("a.jpg", a.getSourceFileName());
        // The bean's local thumb path points at the downloaded copy of a.thm.
        assertEquals("thumb a", new String(Files.readAllBytes(new File(a.getLocalThumPath()).toPath())));
        assertEquals("1920x1080", a.getResolvingPower());
        assertEquals("2026-12-01", a.getDate());
        assertEquals("jpg", a.getFormat());
    }

    @Test
    public void videoAlbumListsThumbnailsAndMetadata() throws Exception {
        File local = Files.createTempDirectory("album").toFile();
        Messages messages = new Messages();
        WifiDeviceAlbumUtils.downloadAllVideoThmToDirectory(local.getPath(), messages.handler);
        // Only v.mp4 is listed, since w.mp4 is still being written, so a single
        // DOWNLOAD_ONE_COMPLETE comes before the total.
        WifiDeviceAlbumBean v = (WifiDeviceAlbumBean) messages.next(WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE);
        messages.next(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
        assertEquals("v.mp4", v.getSourceFileName());
        assertEquals("thumb v", new String(Files.readAllBytes(new File(v.getLocalThumPath()).toPath())));
        // Taken from the duration field of the video information file.
        assertEquals(42, v.getDuration());
        assertEquals("1280x720", v.getResolvingPower());
    }

    @Test
    public void countsSkipVideosStillBeingWritten() throws Exception {
        Messages messages = new Messages();
        WifiDeviceAlbumUtils.getAllPictureCount(messages.handler);
        // Two pictures, a.jpg and b.jpg: the .thm and .ini files are not counted.
        assertEquals(2, messages.next(WifiDeviceAlbumUtils.GET_TOTAL_COUNT));
        WifiDeviceAlbumUtils.getAllVideoCount(messages.handler);
        // One video: v.mp4 is counted and w.mp4, which has an .idx, is not.
        assertEquals(1, messages.next(WifiDeviceAlbumUtils.GET_TOTAL_COUNT));
    }

    @Test
    public void downloadsOriginalsAndReportsAMissingOne() throws Exception {
        File local = Files.createTempDirectory("download").toFile();
        Messages messages = new Messages();
        // gone.jpg is not on the module, so it fails on its own with DOWNLOAD_ONE_FAIL carrying
        // its bean, and the batch still ends with DOWNLOAD_TOTAL_COMPLETE.
        WifiDeviceAlbumUtils.downloadPictureSourceFiles(new ArrayList<>(List.of(bean("a.jpg"), bean("gone.jpg"))),
                local.getPath(), messages.handler);
        messages.next(WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE);
        assertEquals("gone.jpg", ((WifiDeviceAlbumBean) messages.next(WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL)).getSourceFileName());
        messages.next(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
        // The original is saved in the local folder under its source name.
        assertEquals("picture a", new String(Files.readAllBytes(new File(local, "a.jpg").toPath())));

        WifiDeviceAlbumUtils.downloadVideoSourceFiles(new ArrayList<>(List.of(bean("v.mp4"))), local.getPath(), messages.handler);
        messages.next(WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE);
        assertEquals("video v", new String(Files.readAllBytes(new File(local, "v.mp4").toPath())));
    }

    @Test
    public void deletesAFileWithItsThumbnail() throws Exception {
        // These files are added to the shared folder just for this test, and the test deletes them
        // itself.
        write("picture/d.jpg", "to delete");
        write("picture/d.thm", "to delete");
        write("video/d.mp4", "to delete");
        Messages messages = new Messages();
        WifiDeviceAlbumUtils.deletePictureSourceFiles(new ArrayList<>(List.of(bean("d.jpg"), bean("gone.jpg"))), messages.handler);
        messages.next(WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE);
        // gone.jpg yields DELETE_ONE_FAIL after d.jpg's success, and the batch still reports
        // DELETE_TOTAL_COMPLETE.
        messages.next(WifiDeviceAlbumUtils.DELETE_ONE_FAIL);
        messages.next(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE);
        assertFalse(new File(folder, "picture/d.jpg").exists());
        // Deleting a picture also removes its .thm on the module.
        assertFalse(new File(folder, "picture/d.thm").exists());
        WifiDeviceAlbumUtils.deleteVideoSourceFiles(new ArrayList<>(List.of(bean("d.mp4"))), messages.handler);
        messages.next(WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE);
        assertFalse(new File(folder, "video/d.mp4").exists());
    }

    @Test
    public void uploadsAFileIntoAFolder() throws Exception {
        File local = new File(Files.createTempDirectory("upload").toFile(), "up.jpg");
        Files.write(local.toPath(), "uploaded".getBytes());
        assertTrue(FtpUtils.uploadFile(local, "upload"));
        FtpUtils.logout();
        // The single file lands in the target folder under its own name.
        assertEquals("uploaded", new String(Files.readAllBytes(new File(folder, "upload/up.jpg").toPath())));

        // A folder keeps its layout, each subfolder inside the one above it.
        File set = Files.createTempDirectory("set").toFile();
        new File(set, "x").mkdirs();
        new File(set, "y").mkdirs();
        Files.write(new File(set, "x/a.jpg").toPath(), "a".getBytes());
        Files.write(new File(set, "y/b.jpg").toPath(), "b".getBytes());
        // For a directory, a folder named after it is created under the target, with x and y
        // inside that folder.
        assertTrue(FtpUtils.uploadFile(set, "upload"));
        FtpUtils.logout();
        assertEquals("a", new String(Files.readAllBytes(new File(folder, "upload/" + set.getName() + "/x/a.jpg").toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(folder, "upload/" + set.getName() + "/y/b.jpg").toPath())));

        // A file that can't be read fails after one retry.
        assertFalse(FtpUtils.uploadFile(new File(set, "missing.jpg"), "upload"));
        FtpUtils.logout();
    }

    @Test
    public void downloadsIntoTheSaveFolder() throws Exception {
        // The session is opened and the picture list fetched before downloadFile, which is the
        // order this test follows.
        assertTrue(FtpUtils.connectAndLogin());
        FtpUtils.listPictureFiles();
        Messages messages = new Messages();
        FtpUtils.downloadFile("a.jpg", messages.handler);
        // MSG_DOWNLOAD_COMPLETE carries the saved File, placed in BaseApplication.SAVE_PATH under
        // the remote name.
        File saved = (File) messages.next(FtpUtils.MSG_DOWNLOAD_COMPLETE);
        assertEquals(new File(BaseApplication.SAVE_PATH, "a.jpg"), saved);
        assertEquals("picture a", new String(Files.readAllBytes(saved.toPath())));
        // A name the module doesn't have ends in MSG_DOWNLOAD_FAILED instead.
        FtpUtils.downloadFile("gone.jpg", messages.handler);
        messages.next(FtpUtils.MSG_DOWNLOAD_FAILED);
        FtpUtils.logout();
    }

    @Test
    public void firmwareUploadThenUpgradeChecksTheSum() throws Exception {
        File firmware = new File(Files.createTempDirectory("fw").toFile(), "fw.bin");
        // Three bytes are uploaded; startUpgrade then compares the local file with what the module
        // stored.
        Files.write(firmware.toPath(), new byte[]{0x10, (byte) 0xF0, 0x05});
        Messages messages = new Messages();
        WifiDeviceUpgradeUtils upgrade = new WifiDeviceUpgradeUtils(messages.handler);
        upgrade.uploadFirmware(firmware.getPath());
        messages.next(WifiDeviceUpgradeUtils.UPLOAD_COMPLETE);
        upgrade.startUpgrade();
        // The upgrade's reply only arrives while the main looper runs, so idleUntil pumps it until
        // the handler has queued a message.
        Messages.idleUntil(() -> !messages.queue.isEmpty());
        // UPGRADE_START comes with no obj, which next returns as "".
        assertEquals("", messages.next(WifiDeviceUpgradeUtils.UPGRADE_START));

        // The local file no longer matches what was stored: the module refuses it.
        Files.write(firmware.toPath(), new byte[]{0x11});
        // The local file is now a single different byte, so the module's check fails and
        // UPGRADE_CHECK_ERROR follows.
        upgrade.startUpgrade();
        Messages.idleUntil(() -> !messages.queue.isEmpty());
        messages.next(WifiDeviceUpgradeUtils.UPGRADE_CHECK_ERROR);
    }

    @Test
    public void cardStatusSpaceInfoAndVersionComeFromTheModule() throws Exception {
        // The shared statics are cleared first so the wait below can only pass once the module's
        // answers have been stored.
        TFCardUtils.EXIST_CARD = false;
        PlayInfo.firmwareVer = "";
        TFCardUtils.getStatus();
        TFCardUtils.getSpace();
        WifiDeviceInfoUtils.getInfo();
        WifiDeviceInfoUtils.getVersion();
        // Each call fills static fields in the background; the wait needs all four results
        // present.
        Messages.idleUntil(() -> TFCardUtils.isExistCard() && TFCardUtils.getRemainSpace() != 0
                && WifiDeviceInfoUtils.getData() != null && !PlayInfo.firmwareVer.isEmpty());
        // These values come from the card state the module reports.
        assertEquals(30000, TFCardUtils.getTotalSpace());
        assertEquals(12000, TFCardUtils.getRemainSpace());
        assertArrayEquals(new byte[]{1, 2, 3}, WifiDeviceInfoUtils.getData());
        assertEquals("V3.1.6", PlayInfo.firmwareVer);
    }

    @Test
    public void deviceCommandsReachTheModule() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        // Each call sends one command to the module; the wait below ends when every expected hex
        // string has been recorded.
        app.requestVideoData(true);
        app.requestIFrame();
        app.wifiStartRecord();
        app.wifiStopRecord();
        app.setCountryCode("de");
        ConnectProbe.getInstance().startProbing();
        // The last expected string has its space removed before it is looked up.
        Messages.idleUntil(() -> module.commands.containsAll(List.of("FF53541001", "FF53541101", "FF53541201",
                "FF53541200", "FF5354136465")) && module.commands.contains("0001020304050607080925 25".replace(" ", "")));
        // Probing is stopped so it doesn't keep sending during later tests.
        ConnectProbe.getInstance().stopProbing();
        // setCountryCode also stores the code in the static countryCode.
        assertEquals("de", BaseApplication.countryCode);
        // The link counts as up once the SDK has looked for the device's stream.
        Messages.idleUntil(BaseApplication::isDeviceConnected);
    }

    @Test
    public void pictureDownloadsFetchTheNewestOriginal() throws Exception {
        // b.jpg is fetched because its later modification time makes it the newest picture.
        assertEquals("picture b, newest", new String(Messages.fetchOriginal()));

        CompletableFuture<byte[]> got2 = new CompletableFuture<>();
        PictureDownloadThread thread = new PictureDownloadThread();
        thread.setListener(new PictureDownloadThread.DownloadListener() {
            @Override public void onStart(ByteArrayOutputStream screenshot) { }
            @Override public void onProgress(int progress) { }
            @Override public void onSuccess(byte[] data, String path) { got2.complete(data); }
            @Override public void onScreenshots(ByteArrayOutputStream s, String path, PictureDownloadThread.Dimensions size) {
                got2.complete(null);
            }
        });
        // A 1080p device on firmware newer than V3.1.6 (V3.1.10) is asked with its own request.
        PlayInfo.firmwareVer = "V3.1.10";
        PlayInfo.DeviceType type = PlayInfo.deviceType;
        PlayInfo.deviceType = PlayInfo.DeviceType.UDP_1080;
        try {
            thread.start();
            assertEquals("picture b, newest", new String(got2.get(15, TimeUnit.SECONDS)));
        } finally {
            PlayInfo.deviceType = type;
        }
        // The request for this device type is recognised by the prefix it starts with in the
        // module's command log.
        assertTrue(module.commands.stream().anyMatch(c -> c.startsWith("000102030405060708091717")));
    }

    @Test
    public void sendersRepeatTheirPacketsWithTheSetAddress() throws Exception {
        // The expected commands end with the hex digits of the addresses set here, which shows
        // each sender uses the address set before startSending.
        IpKeepAliveSender.getInstance().setIp(0x7F000001);
        IpBroadcastSender.getInstance().setIp(0xC0A80402);
        IpKeepAliveSender.getInstance().startSending();
        IpBroadcastSender.getInstance().startSending();
        Messages.idleUntil(() -> module.commands.containsAll(List.of("097F000001", "08C0A80402")));
        // Both senders repeat until stopped, so they are stopped before the next test.
        IpKeepAliveSender.getInstance().stopSending();
        IpBroadcastSender.getInstance().stopSending();
    }

    @Test
    public void udpReceiverHandsOnEachDatagram() throws Exception {
        Messages messages = new Messages();
        // The receiver listens on local port 18090 and posts each datagram as MSG_DATA with its
        // bytes as obj.
        UdpReceiver receiver = new UdpReceiver(messages.handler, 18090);
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = {1, 2, 3, 4};
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 18090));
            assertArrayEquals(data, (byte[]) messages.next(UdpReceiver.MSG_DATA));
        } finally {
            // Closing in finally frees the port even when the assertion fails.
            receiver.close();
        }
    }
}
