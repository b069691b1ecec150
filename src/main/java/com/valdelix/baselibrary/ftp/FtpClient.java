/*
 * Wraps one Apache Commons Net FTP client tied to a working directory on a host taken from a
 * system property and a fixed port. connect() must succeed before listFiles or any transfer made
 * through getFtpClient. It sets encoding and timeout, checks the reply codes after connecting and
 * after login, switches to passive binary mode and enters the directory. disconnect() logs out and
 * closes the socket, and closeFailedTransfer cleans up after a transfer driven directly on the
 * underlying client.
 */
package com.valdelix.baselibrary.ftp;

import com.valdelix.baselibrary.utils.LogUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FtpClient {

    private final String directoryName;
    private static final int PORT = 8021;
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final String HOST = System.getProperty("device.host", "172.16.10.1");

    /**
     * One client per instance, reused by every connect and disconnect on it.
     */
    private final FTPClient ftpClient;

    public FtpClient(String directoryName) {
        super();
        this.directoryName = directoryName;
        ftpClient = new FTPClient();
    }

    /**
     * Returns the login result, or false when any step throws or the directory can't be entered;
     * a failure after the socket connected disconnects it.
     */
    public boolean connect() {
        try {
            // Both settings only take effect if made before the socket is opened.
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.setConnectTimeout(1500);
            ftpClient.connect(HOST, PORT);
            int reply;
            reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                // The catch below calls disconnect() again, which then does nothing because the
                // client is no longer connected.
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            }

            // The reply-code check below, not this flag, decides failure; the flag is only what
            // connect() returns on success.
            boolean login = ftpClient.login("ftp", "");
            reply = ftpClient.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            }

            // Passive mode and binary type apply to every later data transfer, so file bytes
            // arrive unaltered.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            LogUtils.print("login");
            if (!ftpClient.changeWorkingDirectory(this.directoryName)) {
                throw new IOException("no directory: " + this.directoryName);
            }
            LogUtils.i("FTP connect", login);
            return login;
        } catch (IOException e) {
            e.printStackTrace();
            // A step after the socket connected failed: the socket closes too.
            disconnect();
        }
        return false;
    }

    public void disconnect() {
        LogUtils.i("FTP disconnect", ftpClient.isConnected());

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

    /**
     * After a transfer failed partway: closes both streams and reads the server's reply to the
     * transfer, so the next command on this connection gets its own reply.
     */
    static void closeFailedTransfer(FTPClient client, OutputStream out, InputStream in) {
        Util.closeQuietly(out);
        // Only a transfer whose input stream was opened has a server reply pending to read.
        if (in != null) {
            Util.closeQuietly(in);
            try {
                client.completePendingCommand();
            } catch (IOException ignored) {
            }
        }
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /**
     * Lists the working directory entered by connect(); returns null when the listing throws.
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
