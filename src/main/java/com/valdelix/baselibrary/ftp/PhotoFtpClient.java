/*
 * Runs FTP jobs on a remote photo listing, each as a Runnable that reports to an Android Handler
 * through WifiDeviceAlbumUtils message codes. Each task builds its own PhotoFtpClient, connects,
 * takes one listing, works over it and calls disconnect at the end; a failed connect sends only
 * CONNECT_FAIL. PhotoCheckTask deletes photos and their .thm companions, ThumbLoadTask fetches
 * thumbnails plus metadata from a cached info file for a range of photos, PhotoDownloadTask saves
 * full photos, and PhotoCountTask counts them. The two download tasks share isInsideDirectory to
 * keep local writes under the chosen directory, and the static WifiDeviceAlbumUtils.isNeedTeardown
 * flag lets their loops stop early with TEARDOWN.
 */
package com.valdelix.baselibrary.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.Util;

import android.os.Handler;
import android.os.Message;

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
 * Adds only the type string passed to the base constructor; each nested task creates a fresh
 * instance, so no connection is shared between tasks.
 */
public class PhotoFtpClient extends FtpClient {
    private static final String PICTURE_TYPE = "picture";

    public PhotoFtpClient() {
        super(PICTURE_TYPE);
    }

    /**
     * Returns true only when the canonical path of file lies under the canonical form of
     * directoryUrl. Canonicalising resolves "..", so a remote name such as "../x.jpg" is rejected.
     * The separator is appended so that a sibling like "/sd/photos2/a.jpg" does not pass for base
     * "/sd/photos". Any IOException counts as outside, so the caller skips that file.
     */
    private static boolean isInsideDirectory(String directoryUrl, File file) {
        try {
            // Resolving "." inside the directory yields the directory's own canonical path.
            String base = new File(directoryUrl, ".").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes on the server the source file named by each bean, and reports one result per bean
     * followed by DELETE_TOTAL_COMPLETE.
     */
    public static class PhotoCheckTask implements Runnable {

        private Handler handler;
        /**
         * Each bean is handed back as msg.obj, so the receiver gets the same objects it passed in.
         */
        private List<WifiDeviceAlbumBean> albumBeans;

        public PhotoCheckTask(List<WifiDeviceAlbumBean> albumBeans, Handler handler) {
            this.albumBeans = albumBeans;
            this.handler = handler;
        }

        @Override
        public void run() {
            FtpClient ftpClient = new PhotoFtpClient();
            boolean connected = ftpClient.connect();
            if (connected) {
                FTPClient ftpClientInstance = ftpClient.getFtpClient();
                // Used only to check that the listing is non-empty; bean names are not matched
                // against it before deleting.
                FTPFile[] filesName = ftpClient.listFiles();
                for (WifiDeviceAlbumBean albumBean : albumBeans) {
                    // With a null or empty listing no per-photo message is sent; only DELETE_TOTAL_COMPLETE
                    // follows.
                    if (filesName != null && filesName.length > 0) {
                        boolean check = false;
                        String sourceName = albumBean.getSourceFileName();
                        // replace swaps every ".jpg" occurrence, so "IMG_7.jpg" becomes
                        // "IMG_7.thm"; a name without ".jpg" is left unchanged.
                        String thmName = albumBean.getSourceFileName().replace(".jpg", ".thm");
                        try {
                            // The ".thm" check runs only when the source check returns true, and
                            // its result does not affect the message. The message is DELETE_ONE_COMPLETE on true,
                            // and DELETE_ONE_FAIL on false or on IOException.
                            check = ftpClientInstance.deleteFile(sourceName);
                            if (check)
                                ftpClientInstance.deleteFile(thmName);
                            if (check) {
                                Message msg = new Message();
                                msg.what = WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE;
                                msg.obj = albumBean;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                                msg.obj = albumBean;
                                handler.sendMessage(msg);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                            msg.obj = albumBean;
                            handler.sendMessage(msg);
                        }
                    }
                }
                // Sent once the loop ends, even when some or all deletions failed.
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE);
            } else {
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            // Runs after either branch, so disconnect is also called on a client whose connect
            // returned false.
            ftpClient.disconnect();
        }
    }


    /**
     * Selects .jpg entries from the listing, fetches each one's .thm thumbnail into directoryUrl
     * under an "img_thm_" prefix, fills metadata from a locally cached info file, and posts each
     * bean with DOWNLOAD_ONE_COMPLETE.
     */
    public static class ThumbLoadTask implements Runnable {
        private String directoryUrl;
        private Handler handler;
        /**
         * startIndex and endIndex are inclusive positions among .jpg entries counted from the end
         * of the listing; -1 in either selects every .jpg.
         */
        private int startIndex;
        private int endIndex;

        public ThumbLoadTask(String directoryUrl, int startIndex, int endIndex, Handler handler) {
            this.directoryUrl = directoryUrl;
            this.handler = handler;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public void run() {
            FtpClient ftpClient = new PhotoFtpClient();
            boolean connected = ftpClient.connect();
            if (connected) {
                FTPClient ftpClientInstance = ftpClient.getFtpClient();
                FTPFile[] filesName = ftpClient.listFiles();
                if (filesName != null && filesName.length > 0) {
                    // Fetched only when no local copy exists, so an existing copy under
                    // directoryUrl is never refreshed by this task.
                    File iniFile = new File(directoryUrl, "photo_file_information.ini");
                    if (!iniFile.exists())
                        for (FTPFile info : filesName) {
                            if ("photo_file_information.ini".equals(info.getName())) {
                                FileOutputStream outputStream = null;
                                try {
                                    outputStream = new FileOutputStream(iniFile);
                                    // retrieveFile returns false when the server does not confirm
                                    // the transfer; throwing sends that case through the same
                                    // cleanup as a stream error.
                                    if (!ftpClientInstance.retrieveFile(info.getName(), outputStream)) {
                                        throw new IOException("info file not received");
                                    }
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // No partial file stays, so the next run fetches it again.
                                    Util.closeQuietly(outputStream);
                                    iniFile.delete();
                                }
                            }
                        }

                    List<WifiDeviceAlbumBean> wifiDeviceAlbumBeans = new ArrayList<>();

                    // Listing [a.jpg, b.thm, c.jpg, d.jpg] with startIndex 0 and endIndex 1 is
                    // walked from the end: d.jpg gets index 0 and c.jpg index 1, both kept, while
                    // a.jpg gets index 2 and is skipped. Non-.jpg entries do not advance nowIndex,
                    // and the scan continues to the start even after passing endIndex.
                    if (startIndex != -1 && endIndex != -1) {
                        int nowIndex = 0;
                        for (int i = filesName.length - 1; i >= 0; i--) {
                            FTPFile ftpFile = filesName[i];
                            String fileName = ftpFile.getName();
                            // The test is case-sensitive, so a name ending in ".JPG" is not
                            // selected.
                            if (fileName.endsWith(".jpg")) {
                                if (nowIndex >= startIndex && nowIndex <= endIndex) {
                                    WifiDeviceAlbumBean albumBean = new WifiDeviceAlbumBean();
                                    albumBean.setSourceFileName(fileName);
                                    long fileSize = ftpFile.getSize();
                                    albumBean.setSourceFileSize(fileSize);
                                    wifiDeviceAlbumBeans.add(albumBean);
                                }
                                nowIndex++;
                            }
                        }
                    } else {
                        // Same reverse walk as the ranged branch, so beans come out in the
                        // opposite order of the listing.
                        for (int i = filesName.length - 1; i >= 0; i--) {
                            FTPFile ftpFile = filesName[i];
                            String fileName = ftpFile.getName();
                            if (fileName.endsWith(".jpg")) {
                                WifiDeviceAlbumBean albumBean = new WifiDeviceAlbumBean();
                                albumBean.setSourceFileName(fileName);
                                long fileSize = ftpFile.getSize();
                                albumBean.setSourceFileSize(fileSize);
                                wifiDeviceAlbumBeans.add(albumBean);
                            }
                        }
                    }
                    for (WifiDeviceAlbumBean albumBean : wifiDeviceAlbumBeans) {

                        // Checked once per photo before its thumbnail. On teardown this returns
                        // early, so neither DOWNLOAD_TOTAL_COMPLETE nor the final disconnect below is reached.
                        if (WifiDeviceAlbumUtils.isNeedTeardown) {
                            ftpClient.disconnect();
                            handler.sendEmptyMessage(WifiDeviceAlbumUtils.TEARDOWN);
                            return;
                        }

                        String name = albumBean.getSourceFileName();
                        String srcThumbName = name.replace(".jpg", ".thm");
                        // "IMG_7.jpg" is saved locally as "img_thm_IMG_7.jpg" even though it holds
                        // the .thm bytes.
                        String localThumbName = "img_thm_" + name;
                        File thumbFile = new File(directoryUrl, localThumbName);
                        FTPFile thumbInfor = null;
                        // A linear search through the whole listing for each photo.
                        for (FTPFile tem : filesName) {
                            if (srcThumbName.equals(tem.getName())) {
                                thumbInfor = tem;
                                break;
                            }
                        }

                        // A photo without a matching ".thm" entry, or whose local path resolves
                        // outside directoryUrl, gets no thumbnail but is still reported with DOWNLOAD_ONE_COMPLETE.
                        if (thumbInfor != null && isInsideDirectory(directoryUrl, thumbFile)) {
                            FileOutputStream outputStream = null;
                            InputStream inputStream = null;
                            try {
                                // Passive mode has the client open the data connection and is set
                                // before each transfer; turning off remote verification accepts a
                                // data connection from a host other than the control connection's.
                                ftpClientInstance.enterLocalPassiveMode();
                                ftpClientInstance.setRemoteVerificationEnabled(false);
                                outputStream = new FileOutputStream(thumbFile);
                                inputStream = ftpClientInstance.retrieveFileStream(thumbInfor.getName());
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                long readSum = 0;
                                // A listed size of 0 makes the division below infinite, and the
                                // int cast then gives Integer.MAX_VALUE.
                                long fileSize = thumbInfor.getSize();
                                while ((len = inputStream.read(buffer)) != -1) {

                                    readSum += len;
                                    // The percentage is truncated to a whole number: 1023 of 2048
                                    // bytes gives 49, not 50. One DOWNLOAD_ONE_PROGRESS message goes out per buffer
                                    // read, so up to one per 1024 bytes.
                                    int percent = (int) (((double) readSum) / (double) fileSize * 100);

                                    outputStream.write(buffer, 0, len);

                                    Message msg = new Message();
                                    msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                                    msg.obj = percent;
                                    handler.sendMessage(msg);
                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                                // retrieveFileStream leaves the FTP command open;
                                // completePendingCommand, called after the stream is closed, reads
                                // the server's final reply so the next command on this connection
                                // stays in step.
                                ftpClientInstance.completePendingCommand();
                                // Set only after a full transfer, so on failure the bean gets no
                                // thumbnail path.
                                albumBean.setLocalThumPath(thumbFile.getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                                closeFailedTransfer(ftpClientInstance, outputStream, inputStream);
                            }
                        }

                        // Read resolution, date and format of this photo from the info file
                        try {
                            // If the info file was never fetched, FileReader throws and the
                            // exception is only printed, leaving the metadata unset.
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(iniFile));
                            String line = null;
                            while ((line = bufferedReader.readLine()) != null) {
                                // The first line containing the photo name anywhere is taken, so
                                // "A1.jpg" would also match a line for "BA1.jpg".
                                if (line.contains(name)) {
                                    String resolvingKey = "resolving_power=";
                                    // Each value runs from just after its key to the next ";": in
                                    // "x.jpg;resolving_power=4000x3000;date=D;format=F;" this
                                    // yields "4000x3000". A missing ";" makes substring throw, and
                                    // since the setters run only after all three parses, the bean
                                    // then gets none of the three.
                                    int resolvingStart = line.indexOf(resolvingKey) + resolvingKey.length();
                                    String resolvingPower = line.substring(resolvingStart, line.indexOf(";", resolvingStart));

                                    String dataKey = "date=";
                                    int dataStart = line.indexOf(dataKey) + dataKey.length();
                                    String data = line.substring(dataStart, line.indexOf(";", dataStart));

                                    String formatKey = "format=";
                                    int formatStart = line.indexOf(formatKey) + formatKey.length();
                                    String format = line.substring(formatStart, line.indexOf(";", formatStart));

                                    albumBean.setResolvingPower(resolvingPower);
                                    albumBean.setDate(data);
                                    albumBean.setFormat(format);

                                    break;
                                }
                            }
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Sent for every selected photo, whether or not its thumbnail or metadata
                        // was obtained.
                        Message msg = new Message();
                        msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                        msg.obj = albumBean;
                        handler.sendMessage(msg);
                    }
                }
                // Also reached with a null or empty listing, then with no per-photo messages
                // before it.
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
            } else {
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            ftpClient.disconnect();
        }

    }

    /**
     * Downloads each bean's full source file into directoryUrl under its remote name, posting
     * progress per buffer read and one result per bean.
     */
    public static class PhotoDownloadTask implements Runnable {
        private List<WifiDeviceAlbumBean> albumBeans;
        private String directoryUrl;
        private Handler handler;

        public PhotoDownloadTask(List<WifiDeviceAlbumBean> albumBeans, String directoryUrl, Handler handler) {
            this.albumBeans = albumBeans;
            this.directoryUrl = directoryUrl;
            this.handler = handler;
        }

        @Override
        public void run() {
            FtpClient ftpClient = new PhotoFtpClient();
            boolean connected = ftpClient.connect();
            if (connected) {
                FTPClient ftpClientInstance = ftpClient.getFtpClient();
                // One listing is taken up front and searched for each bean; files added to the
                // server afterwards are not seen.
                FTPFile[] filesName = ftpClient.listFiles();
                // Each photo gets exactly one result. It is DOWNLOAD_ONE_COMPLETE on success, and DOWNLOAD_ONE_FAIL when the
                // listing is null or empty, the entry is missing, the local path is outside
                // directoryUrl, or the transfer throws an IOException.
                for (WifiDeviceAlbumBean albumBean : albumBeans) {
                    if (filesName != null && filesName.length > 0) {
                        FTPFile sourceFileInfor = null;
                        for (FTPFile fileTem : filesName) {
                            if (albumBean.getSourceFileName().equals(fileTem.getName())) {
                                sourceFileInfor = fileTem;
                                break;
                            }
                        }
                        // The local name is the remote name as given, which is why
                        // isInsideDirectory guards against names that carry path parts.
                        File sourcefile = new File(directoryUrl, albumBean.getSourceFileName());
                        if (sourceFileInfor != null && isInsideDirectory(directoryUrl, sourcefile)) {
                            FileOutputStream outputStream = null;
                            InputStream inputStream = null;
                            try {
                                ftpClientInstance.enterLocalPassiveMode();
                                ftpClientInstance.setRemoteVerificationEnabled(false);
                                // Start time for the elapsed-time log after the transfer.
                                long begin = System.currentTimeMillis();
                                outputStream = new FileOutputStream(sourcefile);
                                inputStream = ftpClientInstance.retrieveFileStream(sourceFileInfor.getName());
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                long readSum = 0;
                                long fileSize = sourceFileInfor.getSize();
                                while ((len = inputStream.read(buffer)) != -1) {

                                    // Checked after every buffer. On teardown the partial local
                                    // file is deleted so no truncated photo stays behind, and DOWNLOAD_TOTAL_COMPLETE
                                    // is never sent.
                                    if (WifiDeviceAlbumUtils.isNeedTeardown) {
                                        sourcefile.delete();
                                        outputStream.close();
                                        inputStream.close();
                                        ftpClient.disconnect();
                                        handler.sendEmptyMessage(WifiDeviceAlbumUtils.TEARDOWN);
                                        return;
                                    }

                                    readSum += len;
                                    // Truncated like the thumbnail loop: 512 of 1000 bytes gives
                                    // 51.
                                    int percent = (int) (((double) readSum) / (double) fileSize * 100);
                                    outputStream.write(buffer, 0, len);
                                    Message msg = new Message();
                                    msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                                    msg.obj = percent;
                                    handler.sendMessage(msg);

                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                                ftpClientInstance.completePendingCommand();
                                long end = System.currentTimeMillis();
                                // Logs the elapsed milliseconds and the local file length.
                                LogUtils.print("下载完成：", end - begin, sourcefile.length());
                                // Set only on a completed transfer; the failure paths leave this
                                // field untouched.
                                albumBean.setLocalSourceFilePath(sourcefile.getAbsolutePath());
                                Message msg = new Message();
                                msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                                msg.obj = albumBean;
                                handler.sendMessage(msg);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // No truncated photo stays behind.
                                closeFailedTransfer(ftpClientInstance, outputStream, inputStream);
                                sourcefile.delete();
                                Message msg = new Message();
                                msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                                msg.obj = albumBean;
                                handler.sendMessage(msg);
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                            msg.obj = albumBean;
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                        msg.obj = albumBean;
                        handler.sendMessage(msg);
                    }

                }
                // Sent after the loop whatever the per-bean outcomes; skipped only when teardown
                // returned early.
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
            } else {
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            ftpClient.disconnect();
        }
    }

    /**
     * Counts the .jpg names in the listing and posts the count as GET_TOTAL_COUNT.
     */
    public static class PhotoCountTask implements Runnable {
        private Handler handler;

        public PhotoCountTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            FtpClient ftpClient = new PhotoFtpClient();
            boolean connected = ftpClient.connect();
            if (connected) {
                // Stays 0 for a null or empty listing, so the receiver gets a count of 0 rather
                // than a failure code.
                int number = 0;
                FTPFile[] filesName = ftpClient.listFiles();
                if (filesName != null && filesName.length > 0) {
                    for (FTPFile ftpFile : filesName) {
                        // Uses the same case-sensitive ".jpg" test ThumbLoadTask uses, so on the
                        // same listing the count equals the number of photos ThumbLoadTask selects
                        // with no range.
                        if (ftpFile.getName().endsWith(".jpg"))
                            number++;
                    }
                }

                Message msg = new Message();
                msg.obj = number;
                msg.what = WifiDeviceAlbumUtils.GET_TOTAL_COUNT;
                // The count travels in msg.obj as a boxed Integer.
                handler.sendMessage(msg);

            } else {
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.CONNECT_FAIL);
            }
            // Called after either branch, including when connect returned false.
            ftpClient.disconnect();
        }
    }
}
