package com.valdelix.baselibrary.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fh.lib.FHSDK;

public class AacRecordThread implements Runnable {

    private AudioRecord audioRecord;
    private volatile boolean recording = false;
    private byte[] buffer;
    private int bufferSize = 0;

    private static int sampleRate =16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;


    private static final int CHANNEL_COUNT = 1;
    private int readCount = 0;

    /**
     * The recorder is created once and reused on later starts. If the buffer size query reports
     * ERROR_BAD_VALUE, or the recorder can't be initialized (no microphone permission, say), no
     * thread is started.
     */
    public void start2() {
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
        //AAC录音初始化
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return;
        }


        if (audioRecord == null)
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            return;
        }

        // Set before the thread starts, so a stop() right after start2() is not overwritten.
        recording = true;
        new Thread(this).start();
    }

    public void stop() {
        recording = false;
    }


    public boolean isRecording() {
        return recording;
    }

    @Override
    public void run() {
        buffer = new byte[bufferSize];
        audioRecord.startRecording();//开始录音
        FHSDK.faacCreateEncoder(FHSDK.handle, sampleRate, CHANNEL_CONFIG, CHANNEL_COUNT);
        while (recording) {
            readCount = audioRecord.read(buffer, 0, bufferSize);
            // A read returning 0 or a negative error code is skipped rather than encoded.
            if (readCount > 0) {
                FHSDK.faacEncode(FHSDK.handle, buffer, readCount);
            }
        }
        // The encoder is freed on the recording thread after the loop ends. The AudioRecord is
        // stopped but kept for the next start2().
        FHSDK.faacDeleteEncoder(FHSDK.handle);//释放编码器
        audioRecord.stop();
    }
}
