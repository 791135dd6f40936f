/*
 * Records the microphone as 44100 Hz mono 16-bit PCM into a WAV file, with a background thread
 * doing the reading and writing. The calls go in order: setOutputFile, prepare, start, stop,
 * release. prepare writes a header with zero sizes, the thread appends samples after it, and stop
 * rewrites the header with the final size. The recording thread and its caller share the volatile
 * recording flag and dataSize, and stop reads dataSize only after joining the thread.
 */
package com.valdelia.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone (44100 Hz, mono, 16-bit PCM) on its own thread into an uncompressed WAV
 * file. The header is written with zero sizes by prepare and filled in by stop. stop and release
 * out of turn do nothing.
 */
public class AudioRecorder {
    /**
     * Two bytes per frame at this rate give the byte rate of 88200 bytes per second that goes in
     * the header.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Samples start at this offset, so the data size is always the file length minus 44.
     */
    private static final int HEADER_SIZE = 44;

    private String outputFile;
    private AudioRecord audioRecord;
    private RandomAccessFile wavFile;
    private Thread recordingThread;
    /**
     * Volatile so that the recording loop sees stop's false and ends.
     */
    private volatile boolean recording;
    private int bufferSize;
    /**
     * PCM bytes written since prepare. Only the recording thread adds to it.
     */
    private int dataSize;

    /** Only the uncompressed form (false) exists. */
    public static AudioRecorder getInstance(boolean compressed) {
        // The argument is ignored, and each call returns a new, unprepared recorder.
        return new AudioRecorder();
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare() {
        try {
            // getMinBufferSize returns a negative error code on unsupported settings, and the
            // floor of 4096 also covers that case.
            bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            wavFile = new RandomAccessFile(outputFile, "rw");
            // "rw" keeps old contents, so truncating stops a longer earlier recording from leaving
            // a tail after the new data.
            wavFile.setLength(0);
            dataSize = 0;
            // With dataSize 0, writeHeader leaves the file pointer at byte 44, where the thread's
            // first write lands.
            writeHeader();
        } catch (IOException e) {
            Log.e("AudioRecorder", "prepare failed", e);
            // A null wavFile makes start return without recording.
            wavFile = null;
        }
    }

    public void start() {
        // Nothing happens if prepare failed, if stop already ran, or if the recorder is already
        // running.
        if (audioRecord == null || wavFile == null || recording) {
            return;
        }
        audioRecord.startRecording();
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (recording) {
                    // read blocks until audio arrives. Zero or negative results, which are error
                    // codes, are skipped and the loop keeps going.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        try {
                            wavFile.write(buffer, 0, read);
                            dataSize += read;
                        } catch (IOException e) {
                            Log.e("AudioRecorder", "write failed", e);
                            // The thread ends on a write error, but recording stays true until
                            // stop is called.
                            return;
                        }
                    }
                }
            }
        }, "AudioRecorder");
        recordingThread.start();
    }

    public void stop() {
        if (!recording) {
            return;
        }
        // The flag is cleared before the join, so that the last buffer is written and dataSize is
        // final before the header is rewritten.
        recording = false;
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status that the join consumed.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        try {
            // Fills in the real sizes. For example, one second of audio gives 88200 data bytes and
            // a RIFF size of 88236.
            writeHeader();
            wavFile.close();
        } catch (IOException e) {
            Log.e("AudioRecorder", "closing failed", e);
        }
        // A later start now returns early until prepare runs again.
        wavFile = null;
    }

    public void release() {
        // Release is refused while recording. After it succeeds, audioRecord is null, so a second
        // release and any start do nothing.
        if (recording || audioRecord == null) {
            return;
        }
        audioRecord.release();
        audioRecord = null;
    }

    /** The canonical 44-byte PCM header, little-endian, with the current data size. */
    private void writeHeader() throws IOException {
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes that follow
        // plus the data.
        putInt(h, 4, 36 + dataSize);
        putText(h, 8, "WAVEfmt ");
        // Length of the fmt chunk body.
        putInt(h, 16, 16);
        putInt(h, 20, 1 | (1 << 16));          // PCM, one channel
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);        // byte rate
        putInt(h, 32, 2 | (16 << 16));         // block align, bits per sample
        putText(h, 36, "data");
        putInt(h, 40, dataSize);
        wavFile.seek(0);
        wavFile.write(h);
        // Moves back to the end of the data so that later writes append.
        wavFile.seek(HEADER_SIZE + dataSize);
    }

    /**
     * Writes one byte per char, so the text must be ASCII.
     */
    private static void putText(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian: byte i holds bits 8i to 8i+7. For example, 44100 (0xAC44) becomes 44 AC 00
     * 00.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }
}
