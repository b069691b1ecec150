/*
 * Decodes the first audio track of one file into raw decoded bytes written to another file, in a
 * single pass on its own thread. The constructor opens the output stream and the extractor and
 * starts the codec. run() feeds samples until the extractor is empty and then queues an
 * end-of-stream buffer. It keeps draining output until a buffer carries the end-of-stream flag,
 * then flushes and closes the output and releases the extractor and codec.
 */
package com.valdelix.baselibrary.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * describe：音频文件解码线程
 */
public class AudioFileDecodeThread extends Thread{
    /**
     * No method in this class clears it after construction; it is false only when no decoder could
     * be created.
     */
    private boolean running = true;
    private String outputPath;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private FileOutputStream outputStream;

    /**
     * If opening the output path throws, setDataSource is never reached, decoder stays null, and
     * run() goes straight to cleanup.
     */
    public AudioFileDecodeThread(String filePath, String outputPath) {
        try {
            extractor = new MediaExtractor();
            // Opened first: without an output there is nothing to decode for.
            outputStream = new FileOutputStream(outputPath);
            extractor.setDataSource(filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mine = format.getString(MediaFormat.KEY_MIME);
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
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        }
    }

    @Override
    public void run() {
        super.run();
        LogUtils.i("-----开始解码----");
        long timeoutUs = -1;
        // count starts at 1 so that the loop runs at least once when a decoder was made. After the
        // first read that returns no data the end of stream is queued, and the loop ends once
        // the decoder hands back its last output.
        int count = 1;
        boolean ended = false;
        try {
            while (running && !ended) {
                // Once a read has returned no data, count is 0 or less and no input buffer is
                // requested again. Later passes only drain output while waiting for the flagged
                // buffer.
                int intputIndex = count > 0 ? decoder.dequeueInputBuffer(timeoutUs) : -1;
                if (intputIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[intputIndex];
                    inputBuffer.clear();
                    // readSampleData returns -1 when the selected track has no more samples. That
                    // value both queues the end-of-stream buffer below and stops further input
                    // requests.
                    count = extractor.readSampleData(inputBuffer, 0);
                    if (count > 0) {
                        decoder.queueInputBuffer(intputIndex, 0, count, 0, 0);
                        extractor.advance();
                    } else {
                        LogUtils.i("数据取完啦");
                        decoder.queueInputBuffer(intputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
                // The same index variable is reused for output; a 10000 µs wait that returns a
                // negative value ends the inner drain loop for this pass.
                intputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                while (intputIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[intputIndex];
                    final int size = bufferInfo.size;
                    if (size != 0) {
                        // A fresh array sized from bufferInfo.size copies the decoded bytes out of
                        // the codec buffer before that buffer is released.
                        byte[] temp = new byte[size];
                        outputBuffer.get(temp);
                        outputStream.write(temp);
                    }
                    // Rechecked for every drained buffer, so the outer loop ends after the pass in
                    // which the flagged buffer is drained.
                    ended = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    decoder.releaseOutputBuffer(intputIndex, false);
                    intputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                }
            }
            // Reached after the flagged buffer is drained, or at once when no decoder was made; in
            // that case only the stream and the extractor are released.
            LogUtils.i("----解码完成---");
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            extractor.release();
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
