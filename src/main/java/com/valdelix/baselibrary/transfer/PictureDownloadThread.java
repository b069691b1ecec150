/*
 * Downloads one picture from the device over TCP. It connects to PlayInfo.targetIpAddr, sends a
 * request chosen by firmware version and device type, and reads a reply framed as a 0xFF 0xFF
 * marker, a 4-byte length and that many payload bytes. The listener gets onStart after the
 * request, onProgress as chunks arrive, then onSuccess with the assembled bytes. It gets
 * onScreenshots with the caller's screenshot, path and size instead when the stream ends, when
 * saving is off, or on an IOException. A 12 s timer closes everything, which makes a blocked read
 * fail and end in onScreenshots.
 */
package com.valdelix.baselibrary.transfer;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.EmptyUtils;
import com.valdelix.baselibrary.utils.WifiDeviceInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PictureDownloadThread extends Thread {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int expectedLength = 0, receivedLength = 0;
    private byte[] data;
    private boolean running = true, saveImage = true;
    private ByteArrayOutputStream screenshot;
    private String savePath;
    private Dimensions size;
    private DownloadListener listener;
    private Timer timer;
    /**
     * Fires once, 12 s after run() begins; the deadline is not pushed back as data arrives, and
     * close() cancels it.
     */
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            close();
        }
    };

    @Override
    public void run() {
        super.run();
        timer = new Timer();
        timer.schedule(timeoutTask, 12000L);
        try {
            socket = new Socket(PlayInfo.targetIpAddr, BaseApplication.TCP_PORT);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Versions compare number by number, so "V3.1.10" counts as newer than "V3.1.6".
            if (WifiDeviceInfoUtils.compareVersion("V3.1.6", PlayInfo.firmwareVer) <= 0 && PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080){
                byte[] getPhoto = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x17, 0x17};
                byte[] photoConfig = EmptyUtils.stringToBytes("name=ExampleBrand&model=QC 90 GPS");
                // command, then one length byte, then the config string
                byte[] buffer = new byte[getPhoto.length + 1 + photoConfig.length];
                buffer[0] = getPhoto[0];
                buffer[1] = getPhoto[1];
                buffer[2] = getPhoto[2];
                buffer[3] = getPhoto[3];
                buffer[4] = getPhoto[4];
                buffer[5] = getPhoto[5];
                buffer[6] = getPhoto[6];
                buffer[7] = getPhoto[7];
                buffer[8] = getPhoto[8];
                buffer[9] = getPhoto[9];
                buffer[10] = getPhoto[10];
                buffer[11] = getPhoto[11];
                // The cast keeps only the low 8 bits of the config length.
                buffer[12] = (byte) photoConfig.length;
                for (int i = 0; i < photoConfig.length; i++) {
                    buffer[i + 13] = photoConfig[i];
                }
                outputStream.write(buffer);
            }else{
                byte[] buffer = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x11, 0x11};
                outputStream.write(buffer);
            }
            if (listener != null) {
                listener.onStart(screenshot);
            }
            // With saveImage false the request is sent but nothing is read: the link closes and
            // onScreenshots reports the screenshot as the result.
            if (saveImage) {
                while (running) {
                    byte[] byteBuffer = new byte[1024 * 1024];
                    int bytesRead = inputStream.read(byteBuffer);
                    if (bytesRead > 0) {
                        final byte[] chunk = new byte[bytesRead];
                        System.arraycopy(byteBuffer, 0, chunk, 0, bytesRead);
                        // header: 0xFF 0xFF followed by the 4-byte payload length
                        if (chunk.length >= 6 && chunk[0] == -1 && chunk[1] == -1) {
                            expectedLength = EmptyUtils.bytesToInt(new byte[]{chunk[2], chunk[3], chunk[4], chunk[5]});
                            if (expectedLength < 0) {
                                throw new IOException("Invalid payload length: " + expectedLength);
                            }
                            data = new byte[Math.min(expectedLength, chunk.length - 6)];
                            if (chunk.length > 6) {
                                data = appendPayload(data, 0, chunk, 6, chunk.length - 6, expectedLength);
                                receivedLength = chunk.length - 6;
                            }
                        } else {
                            if (data == null) {
                                throw new IOException("Payload received before header");
                            }
                            data = appendPayload(data, receivedLength, chunk, 0, chunk.length, expectedLength);
                            receivedLength += bytesRead;
                        }
                        if (listener != null) {
                            // Integer percent, truncated: 994 of 100000 bytes is 0.994 %, reported
                            // as 0.
                            float fraction = receivedLength / (float) expectedLength;
                            listener.onProgress((int) (fraction * 100));
                        }
                        // A header announcing 0 with no payload, on a fresh transfer, reports
                        // progress 0 and completes at once with an empty array; 0/0.0 is NaN,
                        // which casts to 0.
                        if (receivedLength == expectedLength) {
                            expectedLength = 0;
                            receivedLength = 0;
                            if (listener != null) {
                                // Without a listener the loop keeps reading after a complete
                                // picture.
                                listener.onSuccess(data, savePath);
                                close();
                            }
                        }
                    } else {
                        // End of stream: the link closes and the screenshot is reported instead of
                        // a picture.
                        close();
                        if (listener != null) {
                            listener.onScreenshots(screenshot, savePath, size);
                        }
                    }
                }
            } else {
                close();
                if (listener != null) {
                    listener.onScreenshots(screenshot, savePath, size);
                }
            }
            close();
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onScreenshots(screenshot, savePath, size);
            }
        }
    }

    /**
     * Copies length bytes of chunk into buffer at offset and refuses anything beyond total. A
     * buffer that is too small grows to the larger of the needed size and twice its length, capped
     * at total, so small chunks cause few copies. For example, a 994-byte buffer given 2000 more
     * bytes grows to 2994, and the next 2000 grow it to 5988. Returns the buffer to use from then
     * on, which may be a new array.
     */
    private static byte[] appendPayload(byte[] buffer, int offset, byte[] chunk, int chunkOffset,
                                        int length, int total) throws IOException {
        // Written as a subtraction so that offset plus length cannot overflow int.
        if (offset < 0 || length > total - offset) {
            throw new IOException("Payload exceeds announced length");
        }
        int required = offset + length;
        if (buffer.length < required) {
            int grown = (int) Math.min((long) total, Math.max((long) required, buffer.length * 2L));
            buffer = Arrays.copyOf(buffer, grown);
        }
        System.arraycopy(chunk, chunkOffset, buffer, offset, length);
        return buffer;
    }

    /**
     * Stops the read loop and releases the socket, streams and timer. Each field is nulled, so a
     * second call does nothing. It runs from the timer thread as well as the download thread.
     */
    private void close() {
        running = false;
        try {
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
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setSaveImage(boolean saveImage) {
        this.saveImage = saveImage;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setSize(Dimensions size) {
        this.size = size;
    }

    public void setScreenshot(ByteArrayOutputStream screenshot) {
        this.screenshot = screenshot;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public static class Dimensions{
        private int width;
        private int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /**
     * onProgress receives a truncated percentage from 0 to 100; onScreenshots is the fallback for
     * the skip, end-of-stream and IOException paths.
     */
    public interface DownloadListener {
        void onProgress(int progress);

        void onScreenshots(ByteArrayOutputStream screenshot, String path, Dimensions size);

        void onSuccess(byte[] bytes, String path);

        void onStart(ByteArrayOutputStream screenshot);
    }
}
