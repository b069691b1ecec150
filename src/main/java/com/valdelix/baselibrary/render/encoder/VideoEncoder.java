/*
 * Encodes video drawn into a Surface with MediaCodec and, when audio is on, microphone audio on
 * its own thread, writing both into one MP4 through MediaMuxer. The caller draws into
 * getInputSurface, calls start once, drainVideo(false) after each frame, stop once, and release
 * last. Output from both codecs goes through drain. The muxer starts only after every expected
 * track has reported its format; samples that come out before that are dropped. Every muxer call
 * is synchronized on the muxer, because the audio thread and the video caller write at the same
 * time.
 */
package com.valdelix.baselibrary.render.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.view.Surface;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 from an input surface and, when audio is on, AAC from the microphone, muxed into one MP4.
 */
public class VideoEncoder {
    public interface EncoderListener {
        void onPrepared(VideoEncoder encoder);

        void onStart(VideoEncoder encoder);

        void onStop(VideoEncoder encoder);

        void onRelease(VideoEncoder encoder);
    }

    private static final int FRAME_RATE = 25;
    private static final int SAMPLE_RATE = 44100;

    private final MediaCodec videoCodec;
    private final Surface inputSurface;
    private final MediaMuxer muxer;
    private MediaCodec audioCodec;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private volatile boolean audioRunning;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;

    public VideoEncoder(int width, int height, String outputPath, boolean audio) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // COLOR_FormatSurface means frames arrive through the input surface, not through input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second: 1280 × 720 gives 3,686,400 bit/s; an I-frame interval of
        // 1 asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start, which is the order here.
        inputSurface = videoCodec.createInputSurface();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (audio) {
            // Mono AAC-LC at 44.1 kHz and 64 kbit/s.
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // getMinBufferSize can return a small size or a negative error code; the max keeps the
            // record buffer at 4096 bytes or more in both cases.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
        }
    }

    /** The surface the recorder draws each frame into. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * audioRunning is set before the thread starts so its loop sees true on its first check.
     */
    public void start() {
        videoCodec.start();
        if (audioCodec != null) {
            audioCodec.start();
            audioRecord.startRecording();
            audioRunning = true;
            audioThread = new Thread(this::recordAudio, "aac-encoder");
            audioThread.start();
        }
    }

    private void recordAudio() {
        // 2048 bytes hold 1024 mono 16-bit samples, about 23 ms at 44.1 kHz.
        byte[] pcm = new byte[2048];
        // Timestamps are microseconds since this thread began; for example, 0.5 s later gives
        // 500000.
        long startNs = System.nanoTime();
        while (audioRunning) {
            int read = audioRecord.read(pcm, 0, pcm.length);
            int index = audioCodec.dequeueInputBuffer(10000);
            // A chunk is queued only when the read returned data and an input buffer freed up
            // within 10 ms; otherwise that chunk is not encoded.
            if (read > 0 && index >= 0) {
                ByteBuffer input = audioCodec.getInputBuffer(index);
                input.clear();
                input.put(pcm, 0, read);
                audioCodec.queueInputBuffer(index, 0, read, (System.nanoTime() - startNs) / 1000, 0);
            }
            // Draining after every read moves encoded audio into the muxer while recording goes
            // on.
            drain(audioCodec, false);
        }
        // Once audioRunning is cleared, an empty buffer flagged end-of-stream lets the codec
        // flush, and the last drain waits for that flag.
        int index = audioCodec.dequeueInputBuffer(10000);
        if (index >= 0) {
            audioCodec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        drain(audioCodec, true);
    }

    /** Moves what the video encoder has finished into the file. */
    public void drainVideo(boolean endOfStream) {
        if (endOfStream) {
            // A surface-input codec ends its stream through signalEndOfInputStream, not through a
            // flagged input buffer.
            videoCodec.signalEndOfInputStream();
        }
        drain(videoCodec, endOfStream);
    }

    private void drain(MediaCodec codec, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // tries counts only empty polls while waiting for end-of-stream, up to 100 × 10 ms, about
        // 1 s; without end-of-stream the first empty poll returns.
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Each codec reports its output format before its first data, and that format
                // registers its track.
                addTrack(codec, codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec-config buffers carry setup data that the format given to addTrack already
                // holds, so their size is set to 0 and they are not written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                synchronized (muxer) {
                    if (info.size > 0 && muxerStarted && data != null) {
                        // Position and limit narrow the buffer to the valid bytes the codec
                        // reported.
                        data.position(info.offset).limit(info.offset + info.size);
                        muxer.writeSampleData(codec == videoCodec ? videoTrack : audioTrack, data, info);
                    }
                }
                // The buffer goes back to the codec whether or not it was written.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void addTrack(MediaCodec codec, MediaFormat format) {
        synchronized (muxer) {
            if (codec == videoCodec) {
                videoTrack = muxer.addTrack(format);
            } else {
                audioTrack = muxer.addTrack(format);
            }
            // MediaMuxer accepts no tracks after start, so it starts only when the video track
            // exists and, with audio on, the audio track too.
            if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    /** Finishes both streams and the file. */
    public void stop() {
        // Video end-of-stream is signaled and drained on the caller's thread first; then the audio
        // thread is stopped and joined, so both streams are finished before the muxer stops.
        drainVideo(true);
        if (audioThread != null) {
            audioRunning = false;
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so code higher up can still see the interrupt.
                Thread.currentThread().interrupt();
            }
            audioRecord.stop();
        }
        synchronized (muxer) {
            // A muxer that never started is not stopped and is left to release.
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
        }
    }

    public void release() {
        videoCodec.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioRecord.release();
        }
        // An IllegalStateException from the muxer's release is logged, so release returns normally
        // after freeing the codecs and the surface.
        try {
            muxer.release();
        } catch (IllegalStateException e) {
            LogUtils.e(e);
        }
    }
}
