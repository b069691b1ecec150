/*
 * Downloads a picture over TCP. It connects to PlayInfo.targetIpAddr, sends a fixed 14-byte
 * request, and assembles a reply framed as a 0xFF 0xFF marker, a 4-byte length and the payload.
 * The 2 s TIMEOUT is an idle limit: each accepted chunk cancels the pending TimeoutTask and
 * schedules a new one. When a task fires, close() makes the blocked read fail. The listener hears
 * onStart, progress, and then onSuccess or the onScreenshots fallback.
 */
package com.valdelix.baselibrary.transfer;

import android.graphics.Bitmap;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.utils.EmptyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PictureDownloader extends Thread {
    public static final int TIMEOUT = 2000;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int expectedLength = 0, receivedLength = 0;
    private byte[] data;
    private boolean running = true, saveImage = true;
    private Bitmap screenshot;
    private String savePath;
    private ImageSize size;
    private PictureListener listener;
    /**
     * Static, so the last setConfig call applies to every downloader.
     */
    private static PictureConfig config;

    @Override
    public void run() {
        super.run();
        // The timer is local to run(), so it is cancelled on each exit path below rather than by
        // close().
        Timer timer = new Timer();
        TimerTask timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, TIMEOUT);
        try {
            socket = new Socket(PlayInfo.targetIpAddr, BaseApplication.TCP_PORT);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            outputStream.write(new byte[]{0x00, 0x01, 0x02, 0x03, 0x04,
                    0x05, 0x06, 0x07, 0x08, 0x09,
                    0x11, 0x11, 0x00, 0x00});

            if (listener != null) {
                listener.onStart(screenshot);
            }
            // With saveImage false nothing is read: the link closes and the screenshot is
            // reported.
            if (saveImage) {
                while (running) {
                    byte[] byteBuffer = new byte[1024 * 1024];
                    int bytesRead = inputStream.read(byteBuffer);
                    if (bytesRead > 0) {
                        final byte[] chunk = new byte[bytesRead];
                        System.arraycopy(byteBuffer, 0, chunk, 0, bytesRead);
                        // header: 0xFF 0xFF followed by the 4-byte payload length, only between
                        // pictures; mid-transfer the same bytes are payload.
                        if (expectedLength == 0 && chunk.length >= 6 && chunk[0] == -1 && chunk[1] == -1) {
                            expectedLength = 
                                EmptyUtils.bytesToInt(new byte[]{chunk[2], chunk[3], chunk[4], chunk[5]});
                            if (expectedLength < 0) {
                                throw new IOException("Invalid payload length: " + expectedLength);
                            }
                            data = new byte[Math.min(expectedLength, chunk.length - 6)];
                            if (chunk.length > 6) {
                                data = appendPayload(data, 0, chunk, 6, chunk.length - 6, expectedLength);
                                receivedLength = chunk.length - 6;
                            }
                        } else {
                            // A non-header chunk before any picture has started ends the download
                            // quietly with onScreenshots rather than an exception; the close and
                            // timer cancel after the loop still run.
                            if (data == null) {
                                if (listener != null) {
                                    listener.onScreenshots(screenshot, savePath, size);
                                }
                                break;
                            }
                            data = appendPayload(data, receivedLength, chunk, 0, chunk.length, expectedLength);
                            receivedLength += bytesRead;
                        }
                        // A cancelled TimerTask cannot be scheduled again, so a fresh one is made
                        // for each chunk; a pause of more than 2 s between chunks closes the link.
                        timeoutTask.cancel();
                        timeoutTask = new TimeoutTask();
                        timer.schedule(timeoutTask, TIMEOUT);
                        if (listener != null) {
                            // Integer percent, truncated, so it stays 0 until at least 1 % of the
                            // announced length has arrived.
                            float fraction = receivedLength / (float) expectedLength;
                            listener.onProgress((int) (fraction * 100));
                        }
                        // The counters return to 0 after a complete picture, so without a listener
                        // the loop keeps reading and the next marker chunk starts another picture.
                        if (receivedLength == expectedLength) {
                            expectedLength = 0;
                            receivedLength = 0;
                            if (listener != null) {
                                listener.onSuccess(data, savePath);
                                close();
                            }
                        }
                    } else {
                        // End of stream closes the link and reports the screenshot; running is now
                        // false, so the loop ends.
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
            timer.cancel();
        } catch (IOException e) {
            close();
            timer.cancel();
            if (listener != null) {
                listener.onScreenshots(screenshot, savePath, size);
            }
        }
    }

    public class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            close();
        }
    }

    /**
     * Grows the buffer to the larger of the needed size and twice its length, never past total.
     * With total 5000, a 994-byte buffer taking 2000 more bytes gives min(5000, max(2994, 1988)) =
     * 2994. Throws when the chunk would run past the announced length.
     */
    private static byte[] appendPayload(byte[] buffer, int offset, byte[] chunk, int chunkOffset,
                                        int length, int total) throws IOException {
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
     * Called from the timer thread as well as run(); nulling each field makes repeated calls
     * harmless.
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

    public void setSize(ImageSize size) {
        this.size = size;
    }

    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
    }

    public void setListener(PictureListener listener) {
        this.listener = listener;
    }

    public static class ImageSize{
        private int width;
        private int height;

        public ImageSize(int width, int height) {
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

    public interface PictureListener {
        void onStart(Bitmap screenshot);

        void onProgress(int progress);

        void onScreenshots(Bitmap screenshot, String path, ImageSize size);

        void onSuccess(byte[] bytes, String path);
    }

    public static void setConfig(PictureConfig pictureConfig){
        config = pictureConfig;
    }

    /**
     * Holder stored by setConfig: enabled starts as true and pixel as null.
     */
    public static class PictureConfig {
        public boolean enabled = true;
        public MediaPixel pixel;
    }
}
