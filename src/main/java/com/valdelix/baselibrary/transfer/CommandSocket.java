/*
 * Keeps one TCP command link to a configured host and port. A background thread reads from the
 * link, and a second thread drains a write queue into it. setHost, setPort and setHandler come
 * before connect(), which opens the link, posts MSG_CONNECTED and passes received chunks to the
 * handler as MSG_DATA. MSG_HEARTBEAT is re-armed for 10 s after each read pass while checkTcp is
 * set, and for 5 s after a failure, so the handler hears of silence or loss. send() appends to the
 * shared queue and starts a writer only when none is running.
 */
package com.valdelix.baselibrary.transfer;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.model.ConfigureInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

public class CommandSocket extends Socket {
    private String host;
    private int port;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Handler handler;
    public static final int MSG_CONNECTED = 2701;
    public static final int MSG_DATA = 2702;
    public static final int MSG_HEARTBEAT = 2703;
    /**
     * Pending outgoing payloads, shared with WriteThread and guarded by the queue's own lock.
     */
    private final Queue<byte[]> queue = new LinkedList<>();
    private boolean connected = false;
    private WriteThread writeThread;

    public void connect() {
        queue.clear();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Tears down any earlier link first, and anything still queued at this point is
                // dropped. The older reader thread then fails on its closed socket and returns
                // through the ownership check below.
                close();
                Socket own = null;
                try {
                    own = socket = new Socket(host, port);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    if (handler != null) {
                        handler.removeMessages(MSG_HEARTBEAT);
                        handler.sendEmptyMessage(MSG_CONNECTED);
                    }
                    connected = true;
                    while (connected) {
                        if (ConfigureInfo.checkTcp){
                            handler.removeMessages(MSG_HEARTBEAT);
                            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 10000L);
                        }
                        byte[] data = null;
                        byte[] byteBuffer = new byte[1024 * 1024];
                        // A fresh 1 MB buffer is used on each pass, and the bytes are copied out,
                        // so each MSG_DATA carries only what was read: 37 bytes read gives a
                        // 37-byte array.
                        int bytesRead = inputStream.read(byteBuffer);
                        // -1 is the module closing the link: fail, so the heartbeat reconnects.
                        if (bytesRead < 0) {
                            throw new java.io.EOFException();
                        }
                        if (handler != null && bytesRead > 0) {
                            data = new byte[bytesRead];
                            System.arraycopy(byteBuffer, 0, data, 0, bytesRead);
                            Message msg = new Message();
                            msg.obj = data;
                            msg.what = MSG_DATA;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // A newer connect owns the fields by now; its link stays up.
                    if (socket != own) {
                        return;
                    }
                    // Only the thread whose socket is still current gets here, and it re-arms
                    // MSG_HEARTBEAT at 5 s instead of 10 s. An outside close() nulls socket, so
                    // that case returns above and schedules nothing.
                    connected = false;
                    close();
                    if (handler != null) {
                        handler.removeMessages(MSG_HEARTBEAT);
                        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000L);
                    }
                }
            }
        }.start();
    }

    @Override
    public void close() {
        // Clears pending writes and interrupts the writer, which stops before its next payload.
        // Closing the socket makes the blocked reader throw. Any failure while closing is ignored.
        queue.clear();
        try {
            if (writeThread!=null){
                writeThread.interrupt();
                writeThread = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    public void send(byte[] data) {
        // The check and start run under the same lock that the writer holds while draining and
        // while clearing writeThread. A payload is therefore either written by the running drain
        // or starts a new writer, and send waits while a drain is in progress.
        synchronized (queue) {
            queue.offer(data);
            if (writeThread==null) {
                writeThread = new WriteThread();
                writeThread.start();
            }
        }
    }

    class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            synchronized (queue) {
                while (!Thread.interrupted() && !queue.isEmpty()) {
                    try {
                        outputStream.write(queue.poll());
                        outputStream.flush();
                    } catch (Exception e) {
                    }
                }
                writeThread = null;
            }
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
