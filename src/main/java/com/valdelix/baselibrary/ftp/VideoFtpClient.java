/*
 * Runs jobs against a device's FTP video directory as Runnable tasks, each building its own
 * VideoFtpClient, connecting, doing its work and disconnecting, with results posted to an Android
 * Handler under message codes from WifiDeviceAlbumUtils. Counting and album loading treat a .mp4
 * entry as a video only when the same listing has no entry named the .mp4 name plus ".idx". Album
 * loading fetches an info .ini file and .thm thumbnails into a local directory and fills
 * WifiDeviceAlbumBean fields from that file. Deletion removes each album's .mp4 and .thm, and
 * downloading streams chosen .mp4 files to disk with progress messages. Album loading and video
 * downloading poll the shared static flag WifiDeviceAlbumUtils.isNeedTeardown to stop early.
 */
package com.valdelix.baselibrary.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.Util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valdelix.baselibrary.model.WifiDeviceAlbumBean;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.WifiDeviceAlbumUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频ftp客户端
 * 一、数据加载
 * 遍历视频目录下所有视频，返回全视频总数量
 * 根据起始索引加载部分视频，包括缩略图、信息
 * <p>
 * 二、视频下载
 * 下载缩略图
 * 下载指定视频
 * <p>
 * 三、视频校验
 * 校验视频
 *
 */
public class VideoFtpClient extends FtpClient {

    /**
     * Remote directory name handed to the FtpClient constructor. Every task below works on the
     * listing the base client returns for it.
     */
    private final static String VIDEO_DIRECTORY = "video";

    public VideoFtpClient() {
        super(VIDEO_DIRECTORY);
    }

    /**
     * Returns true only when some ancestor of the file's canonical path equals the canonical
     * directory, so a name that resolves outside it is rejected. For example, with directory
     * "/data/album" and a name "../x.jpg", the canonical file is "/data/x.jpg", whose parents
     * "/data" and "/" never match, giving false. The directory itself is never an ancestor of
     * itself, so passing it as the file also gives false.
     */
    private static boolean isInsideDirectory(String directory, File file) {
        try {
            File base = new File(directory, ".").getCanonicalFile();
            // Walks up one parent at a time until the filesystem root, whose parent is null, ends
            // the loop.
            for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
                if (parent.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A failure to resolve either path falls through to false, so callers skip writing
            // that file.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取所有视频数量
     */
    public static class CountVideosTask implements Runnable {
        /**
         * Receives every result of this task. sendMessage queues each message to the handler's own
         * thread, so the handler sees them in the order sent.
         */
        private Handler callbackHandler;

        public CountVideosTask(Handler callbackHandler) {
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void run() {
            // A new client per run, so tasks share no connection state.
            VideoFtpClient videoFtpClient = new VideoFtpClient();
            boolean isConnected = videoFtpClient.connect();
            if (isConnected) {
                int count = 0;
                FTPFile[] files = videoFtpClient.listFiles();
                // An empty or null listing still reports a count of 0 with GET_TOTAL_COUNT.
                if (files != null && files.length > 0) {
                    for (FTPFile file : files) {
                        String fileName = file.getName();
                        // The match is case-sensitive, so a name ending in ".MP4" is not counted.
                        // Example: a listing of a.mp4, a.mp4.idx and b.mp4 counts a.mp4 up and
                        // back down, then b.mp4, for a total of 1.
                        if (fileName.endsWith(".mp4")) {
                            count++;
                            // 存在同名.idx文件的视频不计入
                            fileName = fileName + ".idx";
                            for (FTPFile file2 : files) {
                                if (fileName.equals(file2.getName())) {
                                    count--;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The count goes in obj with what = GET_TOTAL_COUNT. A failed connect sends CONNECT_FAIL instead.
                Message message = new Message();
                message.obj = count;
                message.what = WifiDeviceAlbumUtils.GET_TOTAL_COUNT;
                callbackHandler.sendMessage(message);
            } else {
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            // Runs on both branches, including after a failed connect.
            videoFtpClient.disconnect();
        }
    }

    /**
     * 加载指定范围视频的缩略图及信息
     * 含进度回调
     */
    public static class LoadAlbumTask implements Runnable {

        /**
         * Local directory that receives the info file and the thumbnails. It is also the base for
         * the isInsideDirectory check.
         */
        private String saveDirectory;
        private Handler callbackHandler;
        /**
         * Inclusive range of album positions to load. If either is -1, all albums are loaded.
         */
        private int startIndex, endIndex;

        public LoadAlbumTask(String absolutePath, int startIndex, int endIndex, Handler callbackHandler) {
            this.saveDirectory = absolutePath;
            this.callbackHandler = callbackHandler;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public void run() {
            // Typed as the base FtpClient. It uses only the base methods plus getFtpClient for the
            // raw commons-net client.
            FtpClient videoFtpClient = new VideoFtpClient();
            boolean isConnected = videoFtpClient.connect();
            if (isConnected) {
                FTPClient ftpClient = videoFtpClient.getFtpClient();
                //列出当前目录下所有文件
                FTPFile[] files = videoFtpClient.listFiles();
                if (files != null && files.length > 0) {
                    //下载视频信息文件
                    String infoFileName = "video_file_information.ini";
                    // A local copy left by an earlier run is reused as is, and only a missing one
                    // is fetched from the server.
                    File infoFile = new File(saveDirectory, infoFileName);
                    if (!infoFile.exists()) {
                        for (FTPFile file : files) {
                            if (infoFileName.equals(file.getName())) {
                                FileOutputStream outputStream = null;
                                try {
                                    //从FTP服务器获取文件
                                    outputStream = new FileOutputStream(infoFile);
                                    // retrieveFile reports a failed transfer by returning false,
                                    // so it is turned into an IOException to reach the cleanup in
                                    // the catch.
                                    if (!ftpClient.retrieveFile(file.getName(), outputStream)) {
                                        throw new IOException("info file not received");
                                    }
                                    //关闭流
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // No partial file stays, so the next run fetches it again.
                                    Util.closeQuietly(outputStream);
                                    infoFile.delete();
                                }
                            }
                        }
                    }

                    //获取全部album
                    List<WifiDeviceAlbumBean> albumList = new ArrayList<>();
                    // Walking the listing backwards puts the last listed .mp4 at position 0, which
                    // is what startIndex and endIndex refer to.
                    for (int i = files.length - 1; i >= 0; i--) {
                        FTPFile file = files[i];
                        String fileName = file.getName();
                        if (fileName.endsWith(".mp4")) {
                            WifiDeviceAlbumBean albumBean = new WifiDeviceAlbumBean();
                            albumBean.setSourceFileName(fileName);
                            albumBean.setSourceFileSize(file.getSize());
                            albumList.add(albumBean);

                            // 存在同名.idx文件的视频不加入列表
                            fileName = fileName + ".idx";
                            for (FTPFile file2 : files) {
                                if (fileName.equals(file2.getName())) {
                                    // The bean is added first and taken back out when a matching
                                    // .idx entry exists. For example, a.mp4 with a.mp4.idx present
                                    // leaves no album for a.mp4.
                                    albumList.remove(albumBean);
                                    break;
                                }
                            }
                        }
                    }

                    //获取指定范围album
                    List<WifiDeviceAlbumBean> albumList2 = new ArrayList<>();
                    // The range is clipped to the list size. For example, startIndex 0 and
                    // endIndex 9 with 4 albums copies positions 0 to 3, and a startIndex at or
                    // past the size copies nothing.
                    if (startIndex != -1 && endIndex != -1) {
                        for (int i = startIndex; i <= endIndex && i < albumList.size(); i++) {
                            albumList2.add(albumList.get(i));
                        }
                    } else {
                        albumList2.addAll(albumList);
                    }


                    //获取缩略图
                    for (WifiDeviceAlbumBean album : albumList2) {

                        // Checked before each album. On teardown it disconnects itself, sends TEARDOWN
                        // and returns, so DOWNLOAD_TOTAL_COMPLETE is never sent for this run.
                        if (WifiDeviceAlbumUtils.isNeedTeardown) {
                            videoFtpClient.disconnect();
                            callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.TEARDOWN);
                            return;
                        }


                        // Names are derived by text replacement. For example, "clip.mp4" looks for
                        // the remote "clip.thm" and saves it locally as "img_thm_clip.jpg".
                        String fileName = album.getSourceFileName();
                        String fileNameThm = fileName.replace(".mp4", ".thm");
                        String saveThmName = "img_thm_" + fileName.replace(".mp4", ".jpg");
                        File saveFile = new File(saveDirectory, saveThmName);
                        FTPFile targetFile = null;
                        for (FTPFile file : files) {
                            if (fileNameThm.equals(file.getName())) {
                                targetFile = file;
                                break;
                            }
                        }

                        // With no listed .thm, or a save path outside saveDirectory, no thumbnail
                        // is fetched. The album still gets its info and its DOWNLOAD_ONE_COMPLETE,
                        // but without a local thumbnail path.
                        if (targetFile != null && isInsideDirectory(saveDirectory, saveFile)) {
                            FileOutputStream outputStream = null;
                            InputStream inputStream = null;
                            try {
                                // Passive mode and disabled remote verification are set again
                                // before each transfer. With verification off, commons-net accepts
                                // a data connection from a host other than the control
                                // connection's.
                                ftpClient.enterLocalPassiveMode();
                                ftpClient.setRemoteVerificationEnabled(false);
                                outputStream = new FileOutputStream(saveFile);
                                // retrieveFileStream leaves the FTP transfer reply pending. After
                                // the stream is closed, completePendingCommand must read it before
                                // the next command on this connection.
                                inputStream = ftpClient.retrieveFileStream(targetFile.getName());
                                byte[] tempBytes = new byte[1024];
                                int c;
                                long fileTotalSize = targetFile.getSize();
                                long totalSize = 0;
                                while ((c = inputStream.read(tempBytes)) != -1) {
                                    outputStream.write(tempBytes, 0, c);
                                    totalSize += c;
                                    // Progress is a percentage of fileTotalSize and is truncated.
                                    // For example, 512 of 2048 bytes gives 25. A DOWNLOAD_ONE_PROGRESS message goes
                                    // out for every chunk read.
                                    int progress = (int) ((double) totalSize / (double) fileTotalSize * 100.0);
                                    Message message = new Message();
                                    message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                                    message.obj = progress;
                                    callbackHandler.sendMessage(message);
                                }

                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                                ftpClient.completePendingCommand();
                                // Set only after a full transfer, so a failed thumbnail leaves the
                                // album without a path.
                                album.setLocalThumPath(saveFile.getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Hands the client and both streams, either of which may still be
                                // null, to the shared failure cleanup. The loop then goes on to
                                // the info lookup for the same album.
                                closeFailedTransfer(ftpClient, outputStream, inputStream);
                            }
                        }

                        //设置视频信息
                        try {
                            // The info file is reread from the start for each album. If it was
                            // never fetched, opening it throws, the catch swallows the error and
                            // the album is sent without info.
                            BufferedReader reader = new BufferedReader(new FileReader(infoFile));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // The first line that contains the video name supplies its fields.
                                // Each field is read as key=value, ending at the next ';'.
                                if (line.contains(fileName)) {
                                    //获取分辨率
                                    String resolvingPower;
                                    // These locals shadow the task's startIndex and endIndex
                                    // fields. The added offsets are the key lengths: 16 for
                                    // "resolving_power=", 5 for "date=", 9 for "duration=" and 7
                                    // for "format=".
                                    int startIndex = line.indexOf("resolving_power=") + 16;
                                    int endIndex = line.indexOf(";", startIndex);
                                    resolvingPower = line.substring(startIndex, endIndex);
                                    //获取拍摄时间
                                    String createDate;
                                    startIndex = line.indexOf("date=") + 5;
                                    endIndex = line.indexOf(";", startIndex);
                                    createDate = line.substring(startIndex, endIndex);
                                    //获取视频时长
                                    String duration;
                                    startIndex = line.indexOf("duration=") + 9;
                                    endIndex = line.indexOf(";", startIndex);
                                    duration = line.substring(startIndex, endIndex);
                                    //获取视频格式
                                    String format;
                                    startIndex = line.indexOf("format=") + 7;
                                    endIndex = line.indexOf(";", startIndex);
                                    format = line.substring(startIndex, endIndex);

                                    // The setters run only after all four substrings parse. A
                                    // substring that throws leaves every info field of this album
                                    // unset.
                                    album.setResolvingPower(resolvingPower);
                                    album.setDate(createDate);
                                    album.setFormat(format);
                                    // An empty duration leaves the bean's duration untouched. A
                                    // non-numeric one throws into the catch after resolving power,
                                    // date and format are already set.
                                    if (!TextUtils.isEmpty(duration)) {
                                        album.setDuration(Integer.parseInt(duration));
                                    }
                                    break;
                                }
                            }
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent once for each album in the range, whether or not its thumbnail or
                        // info was obtained.
                        Message message = new Message();
                        message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                        message.obj = album;
                        callbackHandler.sendMessage(message);

                    }
                }
                // Also sent when the listing is null or empty, with no per-album messages before
                // it.
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
            } else {
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            videoFtpClient.disconnect();
        }
    }

    /**
     * Despite its name, this task deletes each given album's video, and on success its .thm, from
     * the server and reports each result.
     */
    public static class CheckExistenceTask implements Runnable {
        /**
         * Albums whose source file names are deleted remotely. Each bean is sent back as obj in
         * its per-album message.
         */
        private List<WifiDeviceAlbumBean> albumBeans;
        private Handler callbackHandler;

        public CheckExistenceTask(List<WifiDeviceAlbumBean> albumBeans, Handler callbackHandler) {
            this.albumBeans = albumBeans;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void run() {
            FtpClient videoFtpClient = new VideoFtpClient();
            boolean isConnected = videoFtpClient.connect();
            if (isConnected) {
                FTPClient ftpClient = videoFtpClient.getFtpClient();
                FTPFile[] targetFiles = videoFtpClient.listFiles();
                for (WifiDeviceAlbumBean albumBean : albumBeans) {

                    // With an empty or null listing, no per-album message is sent and only DELETE_TOTAL_COMPLETE
                    // follows.
                    if (targetFiles != null && targetFiles.length > 0) {
                        String targetName = albumBean.getSourceFileName();
                        // For example, "clip.mp4" gives "clip.thm".
                        String targetNameThm = albumBean.getSourceFileName().replace(".mp4", ".thm");
                        try {
                            // Only this result decides the reply: true gives DELETE_ONE_COMPLETE, and false or an
                            // IOException gives DELETE_ONE_FAIL. The result of the second call on the .thm
                            // name is ignored.
                            boolean result = ftpClient.deleteFile(targetName);
                            if (result) {
                                ftpClient.deleteFile(targetNameThm);
                                Message message = new Message();
                                message.what = WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE;
                                message.obj = albumBean;
                                callbackHandler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                                message.obj = albumBean;
                                callbackHandler.sendMessage(message);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            Message message = new Message();
                            message.what = WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                            message.obj = albumBean;
                            callbackHandler.sendMessage(message);
                        }
                    }
                }
                // Sent after every album has been tried, including when none were.
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE);
            } else {
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            videoFtpClient.disconnect();
        }
    }

    /**
     * 下载指定视频
     *
     */
    public static class DownloadVideoTask implements Runnable {

        /**
         * Albums to download. Each is matched by exact source file name against the remote
         * listing.
         */
        private List<WifiDeviceAlbumBean> albumBeans;
        /**
         * Local directory that receives each video under its remote file name.
         */
        private String saveDirectory;
        private Handler callbackHandler;

        public DownloadVideoTask(List<WifiDeviceAlbumBean> albumBeans, String saveDirectory, Handler callbackHandler) {
            this.albumBeans = albumBeans;
            this.saveDirectory = saveDirectory;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void run() {

            FtpClient videoFtpClient = new VideoFtpClient();
            boolean isConnected = videoFtpClient.connect();
            if (isConnected) {
                FTPClient ftpClient = videoFtpClient.getFtpClient();
                FTPFile[] files = videoFtpClient.listFiles();

                // Apart from teardown, each album gets exactly one reply: DOWNLOAD_ONE_COMPLETE with its local path
                // set, or DOWNLOAD_ONE_FAIL when the listing is empty, the file is not found or the download
                // throws.
                for (WifiDeviceAlbumBean album : albumBeans) {
                    if (files != null && files.length > 0) {
                        FTPFile targetFile = null;
                        for (FTPFile file : files) {
                            if (album.getSourceFileName().equals(file.getName())) {
                                targetFile = file;
                                break;
                            }
                        }

                        // The local name is the remote name unchanged, so a file already there is
                        // overwritten.
                        File saveFile = new File(saveDirectory, album.getSourceFileName());
                        // The file is written only when its name resolves under saveDirectory.
                        // Otherwise the album gets DOWNLOAD_ONE_FAIL like a file missing from the listing.
                        if (targetFile != null && isInsideDirectory(saveDirectory, saveFile)) {
                            FileOutputStream outputStream = null;
                            InputStream inputStream = null;
                            try {
                                // Set before every transfer, like the thumbnail download, because
                                // each video opens a new data connection.
                                ftpClient.enterLocalPassiveMode();
                                ftpClient.setRemoteVerificationEnabled(false);
                                // Start time for the elapsed-milliseconds figure logged after the
                                // transfer.
                                long startTime = System.currentTimeMillis();
                                outputStream = new FileOutputStream(saveFile);
                                inputStream = ftpClient.retrieveFileStream(targetFile.getName());
                                byte[] tempBytes = new byte[1024];
                                int c;
                                long fileTotalSize = targetFile.getSize();
                                long totalSize = 0;
                                while ((c = inputStream.read(tempBytes)) != -1) {
                                    // Teardown is checked after every read. It deletes the partial
                                    // file, closes both streams, disconnects, sends TEARDOWN and
                                    // returns, so neither DOWNLOAD_TOTAL_COMPLETE nor the final disconnect below
                                    // runs.
                                    if (WifiDeviceAlbumUtils.isNeedTeardown) {
                                        saveFile.delete();
                                        outputStream.close();
                                        inputStream.close();
                                        videoFtpClient.disconnect();
                                        callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.TEARDOWN);
                                        return;
                                    }
                                    outputStream.write(tempBytes, 0, c);
                                    totalSize += c;
                                    // Same truncated percentage as the thumbnail progress, taken
                                    // from the size in the listing, not from the bytes actually
                                    // read.
                                    int progress = (int) ((double) totalSize / (double) fileTotalSize * 100.0);

                                    Message message = new Message();
                                    message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                                    message.obj = progress;
                                    callbackHandler.sendMessage(message);

                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                                // Reads the transfer reply left pending by retrieveFileStream, so
                                // the next album's commands start on a clean control connection.
                                ftpClient.completePendingCommand();
                                LogUtils.print("下载完成：", System.currentTimeMillis() - startTime, saveFile.length());
                                // The local path is stored only after the full transfer and the
                                // closed streams.
                                album.setLocalSourceFilePath(saveFile.getAbsolutePath());

                                Message message = new Message();
                                message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                                message.obj = album;
                                callbackHandler.sendMessage(message);

                            } catch (IOException e) {
                                e.printStackTrace();
                                // No truncated video stays behind.
                                closeFailedTransfer(ftpClient, outputStream, inputStream);
                                saveFile.delete();

                                Message message = new Message();
                                message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                                message.obj = album;
                                callbackHandler.sendMessage(message);
                            }
                        } else {
                            // Reached when no listed file has the album's name, or when its save
                            // path falls outside saveDirectory.
                            Message message = new Message();
                            message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                            message.obj = album;
                            callbackHandler.sendMessage(message);
                        }
                    } else {
                        // Reached for every album when the listing is null or empty.
                        Message message = new Message();
                        message.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                        message.obj = album;
                        callbackHandler.sendMessage(message);
                    }
                }
                // Sent once after all albums, unless a teardown returned earlier.
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
            } else {
                callbackHandler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            // Runs after both the connected and the failed-connect branches.
            videoFtpClient.disconnect();
        }
    }
}
