/*
 * Sends and receives UDP datagrams on one socket bound to a system-chosen local port. The
 * constructor opens the socket and starts a receive thread. That thread posts MSG_SOCKET_READY
 * once, then one MSG_DATA_RECEIVED per datagram with its bytes, whenever a handler is set. send()
 * queues packets for a writer thread started on demand. close() stops both sides, and closing the
 * socket is what unblocks a pending receive.
 */
package com.valdelix.baselibrary.transfer;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.utils.EmptyUtils;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

public class UdpClient {
    private DatagramSocket socket;
    private boolean running = true;
    private Handler handler;
    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private final Queue<DatagramPacket> sendQueue = new LinkedList<>();
    public static final int MSG_DATA_RECEIVED = 10001, MSG_SOCKET_READY = 10002;

    /**
     * If the socket cannot be opened, the error is only printed and no receive thread starts.
     */
    public UdpClient(Handler handler) {
        this.handler = handler;
        try {
            socket = new DatagramSocket();
            receiveThread = new ReceiveThread();
            receiveThread.start();
            sendQueue.clear();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] data, InetAddress address, int port) {
        // A null address is ignored without error.
        if (address!=null) {
            synchronized (sendQueue) {
                DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address, port);
                sendQueue.offer(datagramPacket);
                if (sendThread == null) {
                    sendThread = new SendThread();
                    sendThread.start();
                }
            }
        }
    }

    class SendThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Holds the queue lock for the whole drain and clears sendThread before releasing it.
            // A concurrent send() therefore either has its packet drained here or finds sendThread
            // null and starts a new one. A failed send drops that packet.
            synchronized (sendQueue) {
                while (!Thread.interrupted() && !sendQueue.isEmpty()) {

                    try {
                        final DatagramPacket datagramPacket = sendQueue.poll();
                        if (datagramPacket != null) {
                            socket.send(datagramPacket);
                        }
                    } catch (IOException e) {
                    }
                }
                sendThread = null;
            }
        }
    }

    class ReceiveThread extends Thread {

        @Override
        public void run() {
            byte[] message = new byte[1024 * 256];
            DatagramPacket dataPacket = new DatagramPacket(message, message.length);
            if (handler != null) {
                handler.sendEmptyMessage(MSG_SOCKET_READY);
            }
            try {
                while (running) {
                    if (socket != null) {
                        socket.receive(dataPacket);
                    }
                    // getLength() is the size of the datagram just received, so only its bytes go
                    // into the array the handler gets.
                    byte[] recData = new byte[dataPacket.getLength()];
                    System.arraycopy(dataPacket.getData(), 0, recData, 0, recData.length);
                    LogUtils.i("recData", recData.length, EmptyUtils.bytesToString(recData));
                    if (handler != null) {
                        final Message msg = new Message();
                        msg.obj = recData;
                        msg.what = MSG_DATA_RECEIVED;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // A socket closed by close() makes receive throw, which lands here and ends the
                // thread.
                LogUtils.e(e);
            }
        }
    }

    public void close() {
        running = false;
        receiveThread = null;
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        // Clearing waits for any drain in progress to release the lock.
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        if (socket != null) {
            socket.close();
        }
    }
}
