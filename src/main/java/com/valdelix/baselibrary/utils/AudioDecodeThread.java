/*
 * Decodes the first audio track of a file on its own thread and hands each non-empty decoded
 * buffer to a DecodeDataListener. The constructor opens the file and starts the codec, so
 * setListener must be called before start(). run() feeds samples from the extractor into the codec
 * and drains its output. Once the bytes counted in the current window reach the per-second limit,
 * it stops doing so until the window resets. stopDecode() clears the volatile flag from any
 * thread, and run() releases the extractor and codec on its own way out.
 */
package com.valdelix.baselibrary.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * describe：音频解码线程
 */
public class AudioDecodeThread extends Thread {
    private volatile boolean running = true;//线程是否运行
    private String filePath;//文件路径
    private MediaCodec decoder;//解码器
    private MediaExtractor extractor;//读取文件的多媒体信息
    private MediaCodec.BufferInfo bufferInfo;//解码数据的信息
    private ByteBuffer[] inputBuffers;//解码器的输入buffer
    private ByteBuffer[] outputBuffers;//解码器的输出buffer
    private DecodeDataListener listener;//数据回调接口

    /**
     * When bytesThisSecond reaches this budget, run() stops feeding and draining the codec until
     * more than 1000 ms have passed since lastReportTime.
     */
    private long bytesPerSecondLimit = 176400;//每秒数据流量限制(字节)
    private long bytesThisSecond;//一秒内的数据
    /**
     * Starts at 0, so the first time the budget is reached the window resets at once, because the
     * current time minus 0 exceeds 1000.
     */
    private long lastReportTime;//上次报告流量的时间点 毫秒
    private int frameCount = 0;//帧数


    public AudioDecodeThread(String path) {
        filePath = path;
        initDecoder();
    }

    /**
     * Selects the first track whose MIME type starts with "audio" and configures a decoder with
     * that track's format. If setDataSource throws IOException or no audio track exists, decoder
     * stays null and running is set false, so run() skips its loop.
     */
    private void initDecoder() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mine = format.getString(MediaFormat.KEY_MIME);
                LogUtils.i("format", format.toString());
                if (mine.startsWith("audio")) {
                    extractor.selectTrack(i);
                    decoder = MediaCodec.createDecoderByType(mine);
                    decoder.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (decoder == null) {
            LogUtils.i("create mediaDecode failed");
            running = false;
        } else {
            running = true;
            decoder.start();
            // The buffer arrays are fetched once here; run() indexes them by the indices the codec
            // returns.
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        }
    }

    @Override
    public void run() {
        super.run();
        long timeoutUs = -1;
        while (running) {
            // While the budget is spent, the loop only checks the clock and does not touch the
            // codec. Example: with 4096-byte output buffers the count passes 176400 after 44
            // buffers (180224 bytes). It can overshoot because the inner drain loop finishes
            // before this check runs.
            if (bytesThisSecond >= bytesPerSecondLimit) {
                long time = System.currentTimeMillis();
                if ((time - lastReportTime) > 1000) {
                    LogUtils.i("一秒数据", bytesThisSecond, frameCount);
                    lastReportTime = time;
                    bytesThisSecond = 0;
                    frameCount = 0;
                }
            } else {
                //超时为-1，一直等待可用的输入buffer
                int inputIndex = decoder.dequeueInputBuffer(timeoutUs);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputIndex];//取到一个空的输入buffer
                    inputBuffer.clear();
                    int count = extractor.readSampleData(inputBuffer, 0);
                    // When the extractor has no more samples, the buffer goes back empty, so the
                    // codec keeps free buffers. The loop keeps going until stopDecode is called.
                    if (count > 0) {
                        decoder.queueInputBuffer(inputIndex, 0, count, 0, 0);//然后告诉底层去消费刚刚填充的buffer
                        extractor.advance();//然后读下一帧
                    } else {
                        LogUtils.i("数据取完啦");
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    }
                }
                // Waits at most 10000 µs for output; any negative result, including the codec's
                // informational codes, ends the drain loop until the next pass.
                int index = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                while (index >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[index];//得到音频原格式的数据
                    // Empty buffers add 0 here and are still released, but they are not passed to
                    // the listener.
                    bytesThisSecond += bufferInfo.size;
                    if (bufferInfo.size != 0) {
                        frameCount++;
                        listener.onDataAvailable(bufferInfo.size, outputBuffer);
                    }
                    // The buffer goes back to the codec as soon as the listener returns, so the
                    // listener must copy any bytes it keeps; render is false because no surface
                    // was configured.
                    decoder.releaseOutputBuffer(index, false);//释放
                    index = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                }
            }
        }
        // Release happens on this thread after the loop ends. The decoder, where one was made, is
        // stopped before it is released.
        extractor.release();
        if (decoder != null) {
            decoder.stop();
            decoder.release();
        }
    }

    /**
     * Only clears the flag; the loop sees it at its next check, and run() releases the codec and
     * extractor, not this method.
     */
    public void stopDecode() {
        running = false;
    }

    public void setListener(DecodeDataListener listener) {
        this.listener = listener;
    }

    public interface DecodeDataListener {
        void onDataAvailable(int reSampledBytesRead, ByteBuffer sampleBuffer);
    }

}
