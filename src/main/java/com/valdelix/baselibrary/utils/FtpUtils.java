/*
 * Moves files between device storage and an FTP server through one shared static FTPClient, so
 * uploads, folder walks, listings and downloads all drive a single connection and its remote
 * working directory. connectAndLogin opens and configures the session. uploadFile and
 * uploadFileWithProgress call it themselves when the client is not connected, while the listing,
 * download and checkFileExists methods use whatever session already exists. currentDir tracks the
 * remote working directory by name, which lets listRemoteFiles skip a redundant directory change,
 * and uploadDirectory saves and restores it around each nested folder. Results reach callers as
 * return values, as Handler messages, or through a ResultListener posted to the main looper.
 */
package com.valdelix.baselibrary.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtils {
    /**
     * The server address can be overridden through the device.host system property, which is read
     * once when the class loads.
     */
    private static final String HOST = System.getProperty("device.host", "172.16.10.1");
    private static final int PORT = 8021;
    private static final String USERNAME = "ftp";
    private static String password;
    /**
     * Message what codes that downloadFile sends to its Handler: progress carries an Integer
     * percent, complete carries the saved File, and failed has no payload.
     */
    public static final int MSG_DOWNLOAD_PROGRESS = 9002;
    public static final int MSG_DOWNLOAD_COMPLETE = 9003;
    public static final int MSG_DOWNLOAD_FAILED = 9004;
    /**
     * Used only to build the currentDir bookkeeping string in uploadDirectory. Remote folders are
     * created and entered one name at a time, never by a joined path.
     */
    private static final String SEPARATOR = "\\";

    /**
     * Shared by every method, so calls from different threads act on one connection, one reply
     * state and one working directory.
     */
    private static FTPClient ftpClient;
    /**
     * The last remote directory name set by these helpers. listRemoteFiles skips the changeWorkingDirectory call when
     * the requested name already equals it.
     */
    private static String currentDir;
    /**
     * Guards uploadFile's single retry after an IOException. While it is set, a further failure
     * returns false instead of recursing again.
     */
    private static boolean uploadRetrying;

    static {
        ftpClient = new FTPClient();
        currentDir = "";
    }

    /**
     * Returns the result of the login call. Any IOException is swallowed, so a failure before that
     * call returns false. currentDir is reset only after both reply checks pass.
     */
    public static boolean connectAndLogin() {
        int reply;
        boolean loginSuccess = false;

        try {
            ftpClient.setControlEncoding("UTF-8");
            // The 1500 ms connect timeout bounds how long the caller blocks when the server cannot
            // be reached.
            ftpClient.setConnectTimeout(1500);
            ftpClient.connect(FtpUtils.HOST, PORT);
            reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                // Disconnecting before throwing leaves isConnected() false, so the next uploadFile
                // or uploadFileWithProgress call takes its reconnect path.
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            } else {
                loginSuccess = ftpClient.login(FtpUtils.USERNAME, FtpUtils.password);//登录
                reply = ftpClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftpClient.disconnect();
                    throw new IOException("connect fail: " + reply);
                } else {
                    // Passive mode and binary type are set once per session here, and the upload
                    // methods set them again before each transfer.
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                    LogUtils.print("login");
                    // A fresh login starts in the server's initial directory, so a cached name
                    // left over from an earlier session would make listRemoteFiles skip a
                    // directory change it needs.
                    currentDir = "";
                }
            }
        } catch (IOException e) {
        }

        return loginSuccess;
    }

    /**
     * Runs only when isConnected() is true. The disconnect in finally runs even if logout throws.
     */
    public static void logout() {
        if (ftpClient.isConnected()) {
            try {

                ftpClient.logout();
                LogUtils.print("logout");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    ftpClient.disconnect();// 最后断开FTP服务器
                    LogUtils.print("disconnect");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public static boolean isConnected() {
        return ftpClient.isConnected();
    }

    /**
     * Retries itself once with the same arguments after an IOException. When isConnected() is false,
     * it reconnects and retries only if connectAndLogin returns true; otherwise it returns false.
     */
    public static boolean uploadFile(File localFile, String remoteDir) {
        LogUtils.print("----upload----");
        boolean uploadFlag = false;

        if (isConnected()) {//如果已连接
            try {
                // Set before it is known whether that remote folder exists. uploadDirectory
                // appends nested folder names to this value.
                currentDir = remoteDir;
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);

                // changeWorkingDirectory is called only when a listed entry's name equals remoteDir exactly. Otherwise
                // the upload targets whatever remote directory is current.
                if (!TextUtils.isEmpty(remoteDir)) {
                    // Lists the current remote directory to check whether remoteDir is one of its
                    // direct children.
                    FTPFile[] ftpFiles = ftpClient.listFiles();
                    for (FTPFile ftpFile : ftpFiles) {
                        if (remoteDir.equals(ftpFile.getName())) {//如果远程文件存在
                            ftpClient.changeWorkingDirectory(ftpFile.getName());
                            break;
                        }

                    }
                }


                // A local folder is recreated remotely inside the current remote folder, and a
                // single file is stored under its local name.
                if (localFile.isDirectory()) {//如果是目录，递归调用
                    uploadFlag = uploadDirectory(localFile);
                } else {
                    uploadFlag = uploadSingleFile(localFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                logout();
                // One retry: a failure during it ends the upload with false.
                if (uploadRetrying) {
                    return false;
                }
                uploadRetrying = true;
                try {
                    // After logout, isConnected() is false, so this call takes the reconnect
                    // branch and then uploads in a fresh frame that still sees uploadRetrying set.
                    return uploadFile(localFile, remoteDir);
                } finally {
                    uploadRetrying = false;
                }
            }
        } else {//如果未连接
            logout();
            if (connectAndLogin()) {
                return uploadFile(localFile, remoteDir);
            }
        }

        return uploadFlag;
    }

    /**
     * Reports through callbackHandler: WifiDeviceUpgradeUtils.UPLOAD_PROGRESS with an Integer percent during reading, then WifiDeviceUpgradeUtils.UPLOAD_COMPLETE if storeFile
     * returned true or WifiDeviceUpgradeUtils.UPLOAD_FAIL otherwise. It always logs out after one attempt.
     */
    public static void uploadFileWithProgress(final File localFile, final Handler callbackHandler) {
        if (isConnected()) {
            boolean uploadFlag = false;

            try {
                // currentDir is cleared and no directory change is made, so the file is stored
                // under its local name in whatever remote directory the session is in.
                currentDir = "";
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
                // fileSize is the divisor for the percent. For example, a 2000-byte file after
                // reads requesting 1024 bytes in total gives (1024 / 2000) * 100 = 51.
                final long fileSize = localFile.length();
                InputStream inputStream = new FileInputStream(localFile) {
                    private int totalRead = 0;
                    private int lastProgress = 0;
                    @Override
                    public int read(byte[] buffer, int off, int len) throws IOException {
                        totalRead += len;
                        int progress = (int) (((double) totalRead / fileSize) * 100);
                        // A message is sent only when the whole-number percent differs from the
                        // last one computed, which limits the handler to roughly one message per
                        // percent step.
                        if (lastProgress != progress) {
                            Message message = new Message();
                            message.what = WifiDeviceUpgradeUtils.UPLOAD_PROGRESS;
                            message.obj = progress;
                            callbackHandler.sendMessage(message);
                        }
                        lastProgress = progress;
                        return super.read(buffer, off, len);
                    }
                };

                uploadFlag = ftpClient.storeFile(localFile.getName(), inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs whether storeFile succeeded, returned false or threw, so the handler always
                // gets one final message after the connection is closed.
                logout();
                if (uploadFlag) {
                    callbackHandler.sendEmptyMessage(WifiDeviceUpgradeUtils.UPLOAD_COMPLETE);
                } else {
                    callbackHandler.sendEmptyMessage(WifiDeviceUpgradeUtils.UPLOAD_FAIL);
                }
            }
        } else {//如果未连接
            // If connecting fails, WifiDeviceUpgradeUtils.UPLOAD_FAIL is sent at once with no further attempt.
            if (connectAndLogin()) {
                // After a successful login the recursive call takes the connected branch, which
                // performs the upload and reports the result.
                uploadFileWithProgress(localFile, callbackHandler);
            } else {
                callbackHandler.sendEmptyMessage(WifiDeviceUpgradeUtils.UPLOAD_FAIL);
            }
        }
    }

    /**
     * Stores the file under its local name in the current remote directory and returns storeFile's
     * result.
     */
    private static boolean uploadSingleFile(File localFile) throws IOException {
        InputStream inputStream = new FileInputStream(localFile);
        boolean flag = ftpClient.storeFile(localFile.getName(), inputStream);
        inputStream.close();
        return flag;
    }

    /**
     * Mirrors a local folder tree on the server and skips hidden entries. The flag starts true, so
     * an empty or all-hidden folder yields true, and each visited entry overwrites it, so the
     * return value reflects the last entry uploaded.
     */
    private static boolean uploadDirectory(File localDir) throws IOException {
        boolean uploadFlag = true;
        // parentDir is restored at the end so sibling folders extend the same base. For example,
        // with currentDir "up", folder "a" makes it "up\a" during its walk and "up" again
        // afterwards.
        String parentDir = currentDir;
        if (!currentDir.equals(SEPARATOR))
            currentDir = currentDir + SEPARATOR + localDir.getName();
        else
            currentDir = currentDir + localDir.getName();
        // The client already stands in the parent folder, so the folder is made and entered by
        // its own name, and left again when its entries are done.
        ftpClient.makeDirectory(localDir.getName());
        ftpClient.changeWorkingDirectory(localDir.getName());
        File[] subFiles = localDir.listFiles();
        for (File subFile : subFiles) {
            if (!subFile.isHidden()) {
                if (subFile.isDirectory()) {
                    uploadFlag = uploadDirectory(subFile);
                } else {
                    uploadFlag = uploadSingleFile(subFile);
                }
            }
        }

        // Returns the client to the parent folder so the caller's next entry is stored beside this
        // folder rather than inside it.
        ftpClient.changeToParentDirectory();
        currentDir = parentDir;
        return uploadFlag;
    }

    /**
     * Returns null on IOException. For "video" and "picture", changeWorkingDirectory is first called with "../".
     * currentDir is updated even when changeWorkingDirectory returns false.
     */
    private static FTPFile[] listRemoteFiles(String dirPath) {
        FTPFile[] ftpFiles;
        try {
            // When dirPath equals the cached name, no server command is sent. This relies on
            // currentDir matching the server's real working directory.
            if (!dirPath.equals(currentDir)) {
                if (dirPath.equals("video") || dirPath.equals("picture")) {
                    // Steps up one level first so that switching between the sibling folders video
                    // and picture works from inside either of them.
                    ftpClient.changeWorkingDirectory("../");
                }
                boolean result = ftpClient.changeWorkingDirectory(dirPath);
                LogUtils.i("changeWorkingDirectory", result);
            }
            currentDir = dirPath;
            ftpClient.enterLocalPassiveMode();
            // With remote verification off, commons-net accepts data connections from an address
            // other than the control connection's host.
            ftpClient.setRemoteVerificationEnabled(false);
            ftpFiles = ftpClient.listFiles();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ftpFiles;
    }

    /**
     * Lists the picture folder and walks it from the last entry to the first, logging each name
     * that does not end in .jpg, .png or .bmp and passing over image names. The closing log line
     * is written only when the listing is non-empty.
     */
    public static void logNonPictureFiles(Handler callBackHandler) {
        FTPFile[] ftpFiles = listRemoteFiles("picture");
        if (ftpFiles == null || ftpFiles.length <= 0) {//如果目录不存在或者该目录下文件个数为0
        } else {
            for (int i = ftpFiles.length - 1; i >= 0; i--) {
                FTPFile ftpFile = ftpFiles[i];
                String ftpFileName = ftpFile.getName();
                if (ftpFileName.endsWith(".jpg") || ftpFileName.endsWith(".png") || ftpFileName.endsWith(".bmp")) {

                } else {
                    LogUtils.print("不是照片 跳过", ftpFileName);
                }
            }
            LogUtils.i("DOWNLOAD_COMPLETE");
        }
    }


    /**
     * Switches to the video folder, walks its listing backwards and hands every name containing
     * "thm" to downloadToDcim, which lists the same directory again to find that entry.
     */
    public static void downloadThumbnails() {
        FTPFile[] ftpFiles = listRemoteFiles("video");
        if (ftpFiles == null) {
            LogUtils.i("ftpFiles == null");
        } else {
            for (int i = ftpFiles.length - 1; i >= 0; i--) {
                FTPFile ftpFile = ftpFiles[i];
                String ftpFileName = ftpFile.getName();
                LogUtils.print("ftpFileName", ftpFileName);
                if (ftpFileName.contains("thm")) {
                    downloadToDcim(ftpFileName);
                }
            }
        }
    }

    /**
     * Switches to the picture folder and logs each entry name, from last to first.
     */
    public static void listPictureFiles() {
        FTPFile[] ftpFiles = listRemoteFiles("picture");
        if (ftpFiles == null) {
            LogUtils.i("ftpFiles == null");
        } else {
            for (int i = ftpFiles.length - 1; i >= 0; i--) {
                FTPFile ftpFile = ftpFiles[i];
                String ftpFileName = ftpFile.getName();
                LogUtils.print("ftpFileName", ftpFileName);
            }
        }
    }

    /**
     * Finds fileName in the current remote directory, so a prior listRemoteFiles call decides the
     * folder, and copies the first exact match into the public DCIM folder.
     */
    public static void downloadToDcim(String fileName) {
        ftpClient.enterLocalPassiveMode();
        ftpClient.setRemoteVerificationEnabled(false);
        FTPFile[] ftpFiles;

        try {
            ftpFiles = ftpClient.listFiles();

            LogUtils.print("---download--", currentDir, ftpFiles.length);
            for (FTPFile ftpFile : ftpFiles) {
                // 如果是所需要下载的文件
                if (fileName.equals(ftpFile.getName())) {
                    LogUtils.i(ftpFile.toString(), ftpFile.getSize());
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // Every "thm" in the name becomes "jpg"; for example, "A001.thm" is saved as
                    // "A001.jpg".
                    String saveName = ftpFile.getName().replace("thm", "jpg");
                    // Rejects names that are empty, "." or "..", or that contain a directory part,
                    // so the file is created directly inside DCIM. The exception is caught below
                    // and ends the method.
                    if (!isPlainFileName(saveName)) {
                        throw new IOException("invalid file name: " + saveName);
                    }
                    File saveFile = new File(dir, saveName);

                    LogUtils.print("saveFile.exists()", saveFile.exists(), saveFile.length());
                    if (saveFile.exists()) //如果文件已经存在，则先删除
                    {
                        saveFile.delete();
                    }
                    long lastTime = System.currentTimeMillis();
                    FileOutputStream os = new FileOutputStream(saveFile);
                    InputStream inputStream = ftpClient.retrieveFileStream(ftpFile.getName());

                    byte[] temp = new byte[1024];
                    long totalRead = 0;
                    long fileSize = ftpFile.getSize();
                    int len;
                    while ((len = inputStream.read(temp)) != -1) {
                        os.write(temp, 0, len);
                        totalRead += len;
                    }
                    os.flush();
                    os.close();
                    inputStream.close();

                    LogUtils.print("下载完成：", System.currentTimeMillis() - lastTime, saveFile.length());
                    Message message = new Message();
                    message.what = MSG_DOWNLOAD_COMPLETE;
                    message.obj = saveFile;
                    // Reads the server's final reply for the transfer after the data stream is
                    // closed. Without this call, the next command on this client would receive
                    // that leftover reply.
                    ftpClient.completePendingCommand();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * new File(name).getName() equals name only when the name has no separator, so "a.jpg" passes
     * and "x/a.jpg" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * The server call runs on the calling thread, and the boolean is then posted to the main
     * looper so the listener runs on the UI thread. An IOException leaves the result false, and a
     * null listener is skipped.
     */
    public static void checkFileExists(String filePathName, ResultListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean existResult = false;
        try {
            existResult = ftpClient.deleteFile(filePathName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean finalExistResult = existResult;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(finalExistResult);
                }
            }
        });

    }

    /**
     * Searches the current remote directory for fileName and streams the first exact match into
     * BaseApplication.SAVE_PATH, reporting progress and completion to callBackHandler. If no entry
     * matches or anything throws, MSG_DOWNLOAD_FAILED is sent instead, and a partly written file
     * is deleted when the failure was an exception.
     */
    public static void downloadFile(String fileName, Handler callBackHandler) {
        File saveFile = null;
        InputStream inputStream = null;
        FileOutputStream os = null;
        try {
            ftpClient.enterLocalPassiveMode();
            ftpClient.setRemoteVerificationEnabled(false);
            FTPFile[] ftpFiles = ftpClient.listFiles();
            LogUtils.print("---download--", currentDir, ftpFiles.length);
            for (FTPFile ftpFile : ftpFiles) {
                if (fileName.equals(ftpFile.getName())) {
                    LogUtils.i(ftpFile.toString(), ftpFile.getSize());
                    if (!isPlainFileName(ftpFile.getName())) {
                        throw new IOException("invalid file name: " + ftpFile.getName());
                    }
                    // Saved into the app's media folder, e.g. "a.mp4" becomes SAVE_PATH + "/a.mp4".
                    saveFile = new File(BaseApplication.SAVE_PATH, ftpFile.getName());
                    LogUtils.print("saveFile.exists()", saveFile.exists(), saveFile.length());
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    long lastTime = System.currentTimeMillis();
                    os = new FileOutputStream(saveFile);
                    inputStream = ftpClient.retrieveFileStream(ftpFile.getName());
                    byte[] temp = new byte[1024];
                    long totalRead = 0;
                    long fileSize = ftpFile.getSize();
                    int len;
                    while ((len = inputStream.read(temp)) != -1) {
                        os.write(temp, 0, len);
                        totalRead += len;
                        // A message is sent after every read, even when the percent has not
                        // changed. For example, 5120 of 10240 bytes gives 50.
                        int progress = (int) ((double) totalRead / fileSize * 100);
                        Message message = new Message();
                        message.what = MSG_DOWNLOAD_PROGRESS;
                        message.obj = progress;
                        callBackHandler.sendMessage(message);
                    }
                    os.flush();
                    os.close();
                    inputStream.close();
                    LogUtils.print("下载完成：", System.currentTimeMillis() - lastTime, saveFile.length());
                    Message message = new Message();
                    message.what = MSG_DOWNLOAD_COMPLETE;
                    message.obj = saveFile;
                    callBackHandler.sendMessage(message);
                    ftpClient.completePendingCommand();
                    // Returning here skips the failure message at the end of the method.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.print("---Exception--");
            // saveFile is assigned only once a match is found, so a failure before that point
            // deletes nothing.
            if (saveFile != null && saveFile.exists()) {
                saveFile.delete();
            }
        }

        callBackHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
    }
}
