/*
 * Fetches one image frame over TCP and saves it as a JPEG at savePath, reporting start, completion
 * and failure to an OnHandleListener on the main thread. startSave() posts onStart, then starts a
 * SocketReceiver thread that sends a fixed request and reassembles one length-prefixed frame. Its
 * FrameCallback fires once, with the frame bytes or with null on timeout, error or close. A
 * received frame goes to a SaveFileThread, which rewrites it at savePath and may upload it. When
 * no frame arrives and saveLocally is set, the local NV21 snapshot is compressed to JPEG and saved
 * the same way. startTime is shared so the save thread can log the total time.
 */
package com.valdelix.baselibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.listeners.OnHandleListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * describe：从Socket接收帧并保存为图片
 */
public class FrameSaver {

    /*** true: 接收失败时用本地nv21数据保存图片，false: 接收失败时回调失败 */
    public static boolean saveLocally = true;
    /*** true: 存在TF卡时上传保存的图片 */
    public static boolean uploadEnabled = false;

    /**
     * Set in startSave() and read by SaveFileThread for the total elapsed time it logs.
     */
    private long startTime;
    /**
     * Used only as the fallback image when no frame arrives; it is compressed as NV21 using width
     * and height.
     */
    private byte[] nv21Data;//nv21数据
    private int width, height;//图像的宽高

    private Handler mainHandler;
    private String savePath;
    private OnHandleListener listener;

    public FrameSaver(byte[] nv21, int width, int height, String savePath, OnHandleListener listener) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.savePath = savePath;
        this.listener = listener;
        this.nv21Data = nv21;
        this.width = width;
        this.height = height;
    }

    public void startSave() {
        startTime = System.currentTimeMillis();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                }
            });
        }
        SocketReceiver receiver = new SocketReceiver(new FrameCallback() {
            @Override
            public void onFrame(byte[] imageData) {
                // A null frame means timeout, a socket error or a rejected frame. The fallback
                // compresses the full width-by-height NV21 image at JPEG quality 100. It runs on
                // whichever thread reported the null, timer or receiver, while that thread holds
                // the receiver's lock.
                if (imageData == null) {//本地nv21进行jpeg压缩
                    if (saveLocally) {
                        YuvImage yuvimage = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();// 创建字节输出流对象
                        yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);// 压缩成JPG
                        new SaveFileThread(baos.toByteArray()).start();
                    } else {
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFall();
                                }
                            });
                        }
                    }
                } else {
                    //保存文件线程
                    new SaveFileThread(imageData).start();
                }

            }
        });
        receiver.start();
    }

    /**
     * Invoked at most once per receiver: both call sites set the callback to null under the
     * receiver's lock right after invoking it.
     */
    interface FrameCallback {
        void onFrame(byte[] imageData);
    }

    /**
     * 从Socket接收图片线程
     */
    class SocketReceiver extends Thread {
        private String targetAddress;
        private Socket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * expectedLength and receivedLength track the body of the frame being reassembled; both
         * are reset to 0 once it completes.
         */
        private int expectedLength = 0;//期望数据大小
        private int receivedLength = 0;//接收数据大小
        private boolean running = true;

        private byte[] headerBuffer;
        private byte[] frameBuffer;
        private ByteArrayOutputStream frameStream;
        private int chunkSize;
        private int frameIndex;

        private FrameCallback callback;

        public SocketReceiver(FrameCallback listener) {
            this.callback = listener;
        }

        @Override
        public void run() {
            super.run();
            // Deadline of 2500 ms from the thread's start. close() then reports null if no frame
            // was delivered and closes the socket, which makes a blocked read fail into the catch
            // below.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    close();
                }
            }, 2500);
            //初始化数据
            try {
                socket = new Socket(PlayInfo.targetIpAddr, BaseApplication.TCP_PORT);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                long time = System.currentTimeMillis();
                byte[] buffer;
                // A fixed 12-byte request written once before reading; its contents are not
                // interpreted here.
                buffer = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x11, 0x11};
                outputStream.write(buffer);
                LogUtils.print("---开始接收---");
                while (running) {
                    // Each read allocates a new 1 MiB array and copies the bytes read into redata;
                    // reads that return 0 or less are ignored.
                    byte[] byteBuffer = new byte[1048576];//1M
                    int nums = inputStream.read(byteBuffer);
                    if (nums > 0) {
                        byte[] redata = new byte[nums];
                        System.arraycopy(byteBuffer, 0, redata, 0, nums);
                        // A read of at least 6 bytes that starts with two 0xFF bytes (-1 as signed
                        // Java bytes) starts a frame. Bytes 2 to 5 give the body length through
                        // EmptyUtils.bytesToInt, and the rest of the read is body. Example: a
                        // 1030-byte header read announcing 4096 leaves receivedLength at 1024. A
                        // following 3072-byte read brings it to 4096, and the frame completes.
                        if (redata.length >= 6 && redata[0] == -1 && redata[1] == -1) {//帧头
                            final byte[] dataLength = new byte[4];
                            dataLength[0] = redata[2];
                            dataLength[1] = redata[3];
                            dataLength[2] = redata[4];
                            dataLength[3] = redata[5];
                            expectedLength = EmptyUtils.bytesToInt(dataLength);
                            // Rejects a negative length, or a header read that already carries
                            // more body than it announced; the IOException ends in close(), which
                            // reports null.
                            if (expectedLength < 0 || redata.length - 6 > expectedLength) {
                                throw new IOException("invalid frame length: " + expectedLength);
                            }
                            frameStream = new ByteArrayOutputStream();
                            if (redata.length > 6) {
                                frameStream.write(redata, 6, redata.length - 6);
                            }
                            receivedLength = redata.length - 6;

                        } else {
                            // Continuation data is accepted only while a frame is open and only up
                            // to the announced length; the long cast keeps the sum from wrapping
                            // past Integer.MAX_VALUE.
                            if (frameStream == null || (long) receivedLength + nums > expectedLength) {
                                throw new IOException("unexpected frame data");
                            }
                            frameStream.write(redata, 0, redata.length);
                            receivedLength += nums;
                        }
                        // A header that announces length 0 and carries no body completes here at
                        // once, delivering an empty array.
                        if (frameStream != null && receivedLength == expectedLength) {
                            frameBuffer = frameStream.toByteArray();
                            frameStream = null;
                            long time2 = System.currentTimeMillis();
                            LogUtils.print("接收完成, time:" + (time2 - time));
                            expectedLength = 0;
                            receivedLength = 0;
                            // Under close()'s lock, so the timer can't report null meanwhile.
                            synchronized (this) {
                                if (callback != null) {
                                    callback.onFrame(frameBuffer);
                                    callback = null;
                                }
                            }
                            // After delivery close() finds the callback already null, so it only
                            // stops the loop and closes the socket and streams.
                            close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception leads here, including the failure caused by the timer closing the
                // socket; close() reports null if nothing was delivered yet.
                e.printStackTrace();
                close();
            }
        }

        /**
         * Reports null to a callback that has not fired yet, so a timeout or error still produces
         * a result. Repeated calls find the fields already null. Synchronized, as the timer and
         * the receiving thread both call it.
         */
        private synchronized void close() {
            try {
                if (callback != null) {
                    callback.onFrame(null);
                    callback = null;
                }
                running = false;
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                LogUtils.e(e);
            }
        }
    }

    /**
     * Rewrites one JPEG, received or locally compressed, to savePath, may upload it, and reports
     * the outcome once through the listener.
     */
    class SaveFileThread extends Thread {
        private byte[] imageData;//图片的二进制数据
        private File outputFile;
        /**
         * Decides between onComplete and onFall and whether the file is deleted; it stays false if
         * any IOException occurs before it is set.
         */
        private boolean saved = false;

        public SaveFileThread(byte[] imageData) {
            this.imageData = imageData;
        }

        @Override
        public void run() {
            super.run();
            try {
                long time = System.currentTimeMillis();
                // outputFile is assigned before the stream is opened, so a failed open still
                // reaches the delete and media-scan steps in finally.
                outputFile = new File(savePath);
                FileOutputStream outStream = new FileOutputStream(outputFile);
                Bitmap rawBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                // The decoded bitmap is passed to BitmapUtils.scaleBitmap with 3840 and 2160, and
                // that result is what gets compressed at JPEG quality 100.
                Bitmap bitmap = BitmapUtils.scaleBitmap(rawBitmap, 3840, 2160);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                bitmap.recycle();
                long time2 = System.currentTimeMillis();
                LogUtils.print(String.format("拉伸完成, time:%s existCard:%s", (time2 - time), TFCardUtils.EXIST_CARD));
                // Uploading requires both the static uploadEnabled flag and
                // TFCardUtils.EXIST_CARD; the FTP result then becomes saved, and otherwise a
                // written file counts as saved.
                if (uploadEnabled && TFCardUtils.EXIST_CARD) {
                    saved = FtpUtils.uploadFile(outputFile, "picture");
                    long time3 = System.currentTimeMillis();
                    LogUtils.print(String.format("上传结果:%s, time:%s", saved, (time3 - time2)));
                } else {
                    saved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (saved) {
                                listener.onComplete();
                            } else {
                                listener.onFall();
                            }
                        }
                    });
                }
                if (outputFile != null) {
                    // A file whose save or upload failed is deleted, but the media scan is
                    // broadcast for its path in both cases.
                    if (!saved) {
                        outputFile.delete();//删除无用文件
                    }
                    //扫描MediaStore
                    MediaFileUtils.broadcastMediaScan(BaseApplication.getInstance(), outputFile);
                }
                long endTime = System.currentTimeMillis();
                LogUtils.print(String.format("总耗时:%s", (endTime - startTime)));
            }
        }
    }


}
