/*
 * Tests the record screen. Start shows the microphone and the links, creates the
 * sampledev/voicechanger folder and sets music volume to three quarters of its maximum. One second
 * of the tone from record becomes a WAV whose header and samples are checked byte by byte. A first
 * tap without the permission only asks for it, and a denial shows a toast.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import com.prankworld.voicechanger.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

public class RecordTest extends VoiceChangerTestBase {

    @Test
    public void startShowsTheRecordScreen() {
        start();
        for (int id : new int[] {R.id.img_1, R.id.txt_4, R.id.txt_5, R.id.back}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertFalse(activity.voiceList.isShown());
        assertFalse(activity.fileList.isShown());
        assertTrue(new File(MainActivity.storageDir, "sampledev/voicechanger").isDirectory());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Integer division: a maximum of 15 expects 11.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void recordWritesTheMicrophoneIntoAWavAndShowsTheVoices() throws Exception {
        start();
        record(1000);

        assertTrue(activity.voiceList.isShown());
        assertEquals(1, activity.getPlayCount());
        try (RandomAccessFile wav = new RandomAccessFile(MainActivity.recordPath, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
            assertEquals("WAVEfmt ", new String(header, 8, 8, "US-ASCII"));
            // Offsets in the canonical header: 24 is the sample rate, 22 the channel count, 34 the
            // bits per sample.
            assertEquals(44100, le(header, 24, 4));
            assertEquals(1, le(header, 22, 2));
            assertEquals(16, le(header, 34, 2));
            int data = le(header, 40, 4);
            // This holds only if stop rewrote the header after the last write.
            assertEquals(wav.length() - 44, data);
            // At least 90% of one second, 39690 frames, which leaves slack for thread timing.
            assertTrue(data / 2 >= 44100 * 9 / 10);
            byte[] samples = new byte[data];
            wav.readFully(samples);
            // The source's sample counter keeps running across reads, so sample i must equal
            // tone(i). Any frame lost or repeated shifts every later one.
            for (int i = 0; i < data / 2; i++) {
                assertEquals(tone(i), (short) le(samples, 2 * i, 2));
            }
        }
    }

    @Test
    public void withoutThePermissionTheFirstTapOnlyAsksAndADenialExplains() {
        start();
        View mic = activity.findViewById(R.id.img_1);
        // The permission has not been granted here, since only record grants it.
        touch(mic, MotionEvent.ACTION_DOWN);

        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(mic.isShown());
        assertNull(ShadowToast.getLatestToast());
        // Request code 1 is used to deliver the denial.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getPlayCount());
    }

    /**
     * Builds the value from the highest byte down. Two-byte values are sign-extended through
     * short, so bytes 18 FC read as -1000, matching tone's short.
     */
    private static int le(byte[] b, int at, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[at + i] & 0xff);
        }
        return length == 2 ? (short) value : value;
    }
}
