package com.valdelix.baselibrary.ftp;

import com.valdelix.baselibrary.utils.LogUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * Each instance owns one FTPClient bound to a fixed host and port. The directory passed in is used
 * after login.
 */
public class FtpClient {

    private final String directoryName;
    private static final int PORT = 8021;
    private static final String HOST = System.getProperty("device.host", "172.16.10.1");

    private final FTPClient ftpClient;

    public FtpClient(String directoryName) {
        super();
        this.directoryName = directoryName;
        ftpClient = new FTPClient();
    }

    /**
     * Returns the login result, or false when any step throws. A non-positive reply after connect
     * or login disconnects and aborts.
     */
    public boolean connect() {
        try {
            // The control encoding has to be set before connect to take effect.
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.setConnectTimeout(1500);
            ftpClient.connect(HOST, PORT);
            int reply;
            reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            }

            boolean login = ftpClient.login("ftp", "");
            reply = ftpClient.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            }

            ftpClient.enterLocalPassiveMode();
            // Binary type keeps transferred files byte-exact, with no line-ending conversion.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            LogUtils.print("login");
            ftpClient.changeWorkingDirectory(this.directoryName);
            LogUtils.i("FTP connect", login);
            return login;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void disconnect() {
        LogUtils.i("FTP disconnect", ftpClient.isConnected());

        // If logout fails, the finally block still closes the socket.
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
                LogUtils.print("logout");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    ftpClient.disconnect();
                    LogUtils.print("disconnect");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isConnected() {
        return ftpClient.isConnected();
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /**
     * Returns null when listing throws, which is distinct from an empty array.
     */
    public FTPFile[] listFiles() {
        FTPFile[] listFiles = null;
        try {
            listFiles = ftpClient.listFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listFiles;
    }
}
