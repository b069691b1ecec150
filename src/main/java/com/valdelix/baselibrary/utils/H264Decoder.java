/*
 * Decodes H.264 frames with a MediaCodec decoder and passes the decoded bytes to a
 * YUVDataCallBackInterface callback. startDecoder must run before decode, because decode uses the
 * codec and BufferInfo it creates, and setCallback must come before startDecoder for the
 * frame-size notification to arrive. release stops and drops the codec.
 */
package com.valdelix.baselibrary.utils;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.fh.lib.Define;
import com.fh.lib.PlayInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class H264Decoder {
    private static final String MIME_AVC = "video/avc"; // H.264 Advanced Video Coding
    private static final long TIMEOUT_US = 10000;  // 超时时间
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private Define.YUVDataCallBackInterface callback;

    public void startDecoder(Activity activity) {
        try {
            // 创建解码器
            codec = MediaCodec.createDecoderByType(MIME_AVC);
            bufferInfo = new MediaCodec.BufferInfo();
            // The frame size comes from PlayInfo's static fields, so they must hold the stream's
            // dimensions when this line runs.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_AVC, PlayInfo.frameWidth, PlayInfo.frameHeight);

            // 设置数据的格式
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

            // 解码配置
            codec.configure(mediaFormat, null, null, 0);

            // 启动
            codec.start();

            if (null != callback) {
                callback.update(PlayInfo.frameWidth, PlayInfo.frameHeight);
            }

            logOutputFormat();
        } catch (Throwable throwable) {
            // Any failure, including the absence of an H.264 decoder, sets PlayInfo.decodeType to
            // 0 before the activity is recreated.
            PlayInfo.decodeType = 0;
            LogUtils.e(throwable);
            throwable.printStackTrace();
            // This runs on a worker thread; recreate only works on the UI thread.
            if (null != activity) {
                activity.runOnUiThread(activity::recreate);
            }
        }
    }

    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    private void logOutputFormat() {
        MediaFormat outputFormat = codec.getOutputFormat();
        outputFormat.getInteger("color-format");
    }

    public void setCallback(Define.YUVDataCallBackInterface callback) {
        this.callback = callback;
    }

    public void decode(byte[] buf) {
        // Waits up to TIMEOUT_US, 10 ms, for a free input buffer. If none is free in time, this
        // frame is dropped, but pending output is still drained below.
        int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffer(inputBufferIndex) : codec.getInputBuffers()[inputBufferIndex];
            if (inputBuffer != null) {
                ((Buffer) inputBuffer).clear(); // 在给指定Index的inputBuffer[]填充数据前，必须要调用clear()方法
                inputBuffer.put(buf, 0, buf.length);
                // Each call queues the whole array with presentation time 0, so buf must fit
                // within the input buffer's capacity.
                codec.queueInputBuffer(inputBufferIndex, 0, buf.length, 0, 0);
            }
        }

        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        // Drains every output buffer that becomes ready within the timeout, so one input frame can
        // lead to several callback calls or to none.
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer(outputBufferIndex) : codec.getOutputBuffers()[outputBufferIndex];
            if (outputBuffer != null) {
                ((Buffer) outputBuffer).position(0);  // TODO 是否必须
                ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                byte[] outData = new byte[outputBuffer.remaining()];
                outputBuffer.get(outData);
                if (null != callback) {
                    callback.update(outData);
                }
                // Released only after the copy, because the codec may overwrite the buffer as soon
                // as it gets the buffer back.
                codec.releaseOutputBuffer(outputBufferIndex, false);
                ((Buffer) outputBuffer).clear();
            }
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        }


    }
}
