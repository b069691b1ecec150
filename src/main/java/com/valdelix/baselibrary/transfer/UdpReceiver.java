/*
 * Listens for UDP datagrams on a given local port through an NIO channel and passes each one to
 * the handler as MSG_DATA with its bytes. The constructor binds the channel and starts the receive
 * thread; close() interrupts that thread and closes the channel.
 */
package com.valdelix.baselibrary.transfer;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class UdpReceiver {
    private Handler handler;
    private DatagramChannel channel;
    private ReceiveThread receiveThread;
    public static final int MSG_DATA = 20001;

    public UdpReceiver(Handler handler, int port) {
        this.handler = handler;
        try {
            channel = DatagramChannel.open();
            channel.socket().bind(new InetSocketAddress(port));
            receiveThread = new ReceiveThread();
            receiveThread.start();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    class ReceiveThread extends Thread{
        @Override
        public void run() {
            // Datagrams longer than 10240 bytes are cut to their first 10240, because
            // DatagramChannel drops whatever does not fit the buffer.
            ByteBuffer buffer = ByteBuffer.allocate(1024*10);
            try {
                while (!this.isInterrupted()) {
                    buffer.clear();
                    channel.receive(buffer);
                    // flip sets the limit to the number of bytes received, so byteRead holds
                    // exactly one datagram.
                    buffer.flip();
                    byte[] byteRead = new byte[buffer.limit()];
                    buffer.get(byteRead, 0, byteRead.length);
                    if (handler!=null){
                        final Message msg = new Message();
                        msg.obj = byteRead;
                        msg.what = MSG_DATA;
                        handler.sendMessage(msg);
                    }
                }
            }catch (Exception e){
                LogUtils.e(e);
            }
        }
    }

    public void close(){
        try {
            if (receiveThread != null) {
                // Interrupting a thread blocked in an NIO receive closes the channel and throws,
                // which ends the loop through the catch.
                receiveThread.interrupt();
                receiveThread = null;
            }
            if (channel != null) {
                channel.close();
                channel = null;
            }
        }catch (IOException e){
            e.printStackTrace();
        }

    }
}
