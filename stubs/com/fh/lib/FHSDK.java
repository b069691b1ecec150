/*
 * Stand-in for the camera vendor's native SDK (not rebuilt here). Playing is real: startPlay
 * reads the stand-in camera module's video stream from PlayInfo.targetIpAddr, port STREAM_PORT,
 * and hands each frame to the handle's callbacks. The stream starts with a header, the device type
 * (1 byte, PlayInfo.udpDevType), the frame size (2 + 2 bytes, big-endian) and the device's
 * PlayInfo.DeviceType name (modified UTF-8, empty when unnamed), written into PlayInfo, which
 * readDeviceInfo also does as soon as the app reaches the module; each frame follows as a 4-byte big-endian length and the bytes: planar I420 frames for
 * update(), JPEG frames for StreamDataCallBack when the device type is 10 or 11. A local MP4
 * recording writes the frames it receives to its path. The AAC and VR-window calls are plain.
 */
package com.fh.lib;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class FHSDK {
    public static final int STREAM_PORT = 8060;

    public static long handle;
    public static List<Long> handles = new CopyOnWriteArrayList<>();

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> windowModes = new ConcurrentHashMap<>();

    private static class Session {
        volatile Define.CbDataInterface notifyCallback;
        volatile Define.YUVDataCallBackInterface updateCallback;
        volatile Define.StreamDataCallBackInterface streamCallback;
        volatile Socket socket;
        volatile OutputStream recording;
    }

    private static Session session(long h) {
        return sessions.computeIfAbsent(h, k -> new Session());
    }

    public static long createPlayHandle() {
        long h = nextId.getAndIncrement();
        session(h);
        return h;
    }

    public static void setPlayInfo(long h, PlayInfo info) {
        session(h);
    }

    public static void registerNotifyCallBack(long h, Define.CbDataInterface callback) {
        session(h).notifyCallback = callback;
    }

    public static void registerUpdateCallBack(long h, Define.YUVDataCallBackInterface callback) {
        session(h).updateCallback = callback;
    }

    public static void registerStreamDataCallBack(long h, Define.StreamDataCallBackInterface callback) {
        session(h).streamCallback = callback;
    }

    public static void unRegisterNotifyCallBack(long h) {
        session(h).notifyCallback = null;
    }

    public static void unRegisterUpdateCallBack(long h) {
        session(h).updateCallback = null;
    }

    public static void unRegisterStreamDataCallBack(long h) {
        session(h).streamCallback = null;
    }

    /** Learns the module's device from its stream header; without a stream PlayInfo stays as it is. */
    public static void readDeviceInfo() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(PlayInfo.targetIpAddr, STREAM_PORT), 1000);
            readHeader(new DataInputStream(socket.getInputStream()));
        } catch (IOException e) {
            // No stream here.
        }
    }

    private static void readHeader(DataInputStream in) throws IOException {
        PlayInfo.udpDevType = in.readUnsignedByte();
        PlayInfo.frameWidth = in.readUnsignedShort();
        PlayInfo.frameHeight = in.readUnsignedShort();
        String device = in.readUTF();
        PlayInfo.deviceType = device.isEmpty() ? null : PlayInfo.DeviceType.valueOf(device);
    }

    /** Receives the stream on a thread of its own until stopPlay. */
    public static void startPlay(final long h) {
        final Session session = session(h);
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket(PlayInfo.targetIpAddr, STREAM_PORT)) {
                session.socket = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                readHeader(in);
                int width = PlayInfo.frameWidth;
                int height = PlayInfo.frameHeight;
                boolean jpeg = PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11;
                boolean sizeSent = false;
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    OutputStream recording = session.recording;
                    if (recording != null) {
                        recording.write(frame);
                    }
                    Define.StreamDataCallBackInterface stream = session.streamCallback;
                    Define.YUVDataCallBackInterface update = session.updateCallback;
                    if (jpeg) {
                        if (stream != null) {
                            stream.StreamDataCallBack((int) h, 0, new Define.FrameHead(), frame, frame.length);
                        }
                    } else if (update != null) {
                        if (!sizeSent) {
                            update.update(width, height);
                            sizeSent = true;
                        }
                        update.update(frame);
                    }
                }
            } catch (IOException e) {
                // The stream ended or stopPlay closed it.
            } finally {
                session.socket = null;
            }
        }, "fhsdk-play-" + h);
        thread.setDaemon(true);
        thread.start();
    }

    public static void stopPlay(long h) {
        Session session = sessions.get(h);
        Socket socket = session == null ? null : session.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void cleanPlayHandle(long h) {
        stopPlay(h);
        sessions.remove(h);
    }

    /** Writes the frames received from now on to path. */
    public static boolean startLocalRecordMP4Ex(long h, int width, int height, int frameRate, String path) {
        try {
            session(h).recording = new FileOutputStream(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void stopLocalRecordMP4Ex(long h) {
        Session session = session(h);
        OutputStream recording = session.recording;
        session.recording = null;
        if (recording != null) {
            try {
                recording.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void faacCreateEncoder(long h, int sampleRate, int channelConfig, int channelCount) {
    }

    public static void faacEncode(long h, byte[] pcm, int length) {
    }

    public static void faacDeleteEncoder(long h) {
    }

    public static void init(int width, int height) {
    }

    public static long createBuffer(int type) {
        return nextId.getAndIncrement();
    }

    public static void destroyBuffer(long buffer) {
    }

    public static long createWindow(int displayMode) {
        long window = nextId.getAndIncrement();
        windowModes.put(window, displayMode);
        return window;
    }

    public static void destroyWindow(long window) {
        windowModes.remove(window);
    }

    public static int getDisplayMode(long window) {
        Integer mode = windowModes.get(window);
        return mode == null ? -1 : mode;
    }

    public static void bind(long window, long buffer) {
    }

    public static void unbind(long window) {
    }

    public static void update(long buffer, byte[] data, int width, int height) {
    }

    public static void setStandardCircle(long window, float x, float y, float z) {
    }

    public static void clear() {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void setImagingType(long window, int type) {
    }

    public static void draw(long window) {
    }

    public static void expandLookAt(long window, float expand) {
    }

    public static void eyeLookAt(long window, float verticalAngle, float horizontalAngle, float depth) {
    }

    public static float getMaxVDegress(long window) {
        return -60f;
    }

    public static float getMaxZDepth(long window) {
        return -1f;
    }

    /** RGBA, w × h × 4 bytes. */
    public static byte[] snapshot(int x, int y, int width, int height) {
        return new byte[width * height * 4];
    }
}
