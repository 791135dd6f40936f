/*
 * Base for the Robolectric tests. start takes MainActivity through setup, and destroy tears it
 * down after each test. touch, idle and row drive the UI on the paused main looper. record feeds
 * the microphone a 440 Hz tone at real pace, and waitForFrames polls a WAV until its header is
 * final.
 */
package com.valdelia.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.prankworld.voicechanger.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

/** Starts MainActivity as Robolectric does and drives it through touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class VoiceChangerTestBase {
    /**
     * Null until start runs, which destroy checks for.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Without this, the next test's recorder would read from this test's source.
        ShadowAudioRecord.clearSource();
    }

    static void touch(View view, int action) {
        // downTime, eventTime, x, y and metaState are all 0. Only the action matters to the views.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void idle(long millis) {
        // Advances the looper's clock and runs the tasks that come due. Real time does not pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A view of the list's row at position, once the list is laid out. */
    static View row(ListView list, int position, int id) {
        // Lets pending layout run so that the rows exist as children.
        idle(0);
        // getChildAt counts only visible rows. A row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** Records millis of a 440 Hz tone, which the microphone gives at its real pace. */
    void record(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so the first tap records instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            // Keeps counting across reads, so consecutive reads continue the tone.
            int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes whole 16-bit samples, low byte first, and skips an odd last byte.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short value = tone(sample);
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    // Paces reads like a live microphone. For example, 4096 bytes are 2048 frames,
                    // and the sleep is 46 ms after integer division.
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size - size % 2;
            }
        });
        View mic = activity.findViewById(R.id.img_1);
        touch(mic, MotionEvent.ACTION_DOWN);
        Thread.sleep(millis);
        // The real sleep lets the recording thread collect audio, and idle moves the UI clock by
        // the same span.
        idle(millis);
        // A second ACTION_DOWN on the microphone stops the recording.
        touch(mic, MotionEvent.ACTION_DOWN);
        Thread.sleep(300); // the "FMOD" thread loads the recording
    }

    static short tone(int sample) {
        // Amplitude 8000. For example, sample 25 is 8000 × sin(1.567) ≈ 7999.9, which the cast
        // truncates to 7999.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
    }

    /** Sample frames of a 16-bit mono WAV, once its writer has closed it (header sizes agree). */
    static long waitForFrames(File wav) throws IOException, InterruptedException {
        // Up to 100 checks, 100 ms apart. The sleep also runs after each continue.
        for (int tries = 0; tries < 100; tries++, Thread.sleep(100)) {
            if (wav.length() <= 44) {
                continue;
            }
            try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
                in.seek(40);
                // readInt reads big-endian, so the bytes are reversed and the result is masked to
                // an unsigned size.
                long data = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                // A nonzero size that matches the file means the header was rewritten after the
                // last write.
                if (data > 0 && data == in.length() - 44) {
                    return data / 2;
                }
            }
        }
        throw new AssertionError(wav + " was not completed");
    }
}
