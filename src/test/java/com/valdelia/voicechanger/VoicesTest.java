/*
 * Records one second before each test, then plays voice rows. Playback is written to the file
 * named by AUDIODEV, and play deletes that file first so that waitForFrames sees only new output.
 * Slow is expected to double the frame count and chipmunk to give three fifths of it. Tapping the
 * same voice again stops it, and saving writes one file and then shows the list.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.prankworld.voicechanger.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class VoicesTest extends VoiceChangerTestBase {
    /**
     * Row positions in the voice list.
     */
    static final int SLOW = 1, CHIPMUNK = 4;
    /**
     * AUDIODEV must be set, because new File throws on a null path.
     */
    final File played = new File(System.getenv("AUDIODEV"));
    long recorded;

    @Before
    public void recordOneSecond() throws Exception {
        start();
        record(1000);
        // Frames after the 44-byte header: (length − 44) / 2. For example, 88244 bytes give 44100
        // frames.
        recorded = new File(MainActivity.recordPath).length() / 2 - 22;
    }

    /** Taps the row's play; a file that plays anew is written from scratch. */
    View play(int position) {
        played.delete();
        View button = row(activity.voiceList, position, R.id.play);
        touch(button, MotionEvent.ACTION_UP);
        return button;
    }

    @Test
    public void playTurnsToPauseAndPlaysTheVoiceUntilItsLengthPasses() throws Exception {
        View slow = play(SLOW);
        assertEquals("pause", slow.getTag());
        // Tolerance of 2%: 44100 recorded frames expect 88200 ± 882.
        assertEquals(2 * recorded, waitForFrames(played), recorded / 50);
        // Lets the voice's length pass on the UI clock so the row turns back to play.
        idle(2 * MainActivity.recordDuration);
        assertEquals("play", slow.getTag());

        play(SLOW);
        waitForFrames(played);
        // Starting another voice resets the previous row to play.
        View chipmunk = play(CHIPMUNK);
        assertEquals("play", slow.getTag());
        assertEquals("pause", chipmunk.getTag());
        assertEquals(recorded * 3 / 5, waitForFrames(played), recorded / 50);
        play(CHIPMUNK);
        assertEquals("play", chipmunk.getTag());
    }

    @Test
    public void theSameVoiceAgainStopsItEvenOnceItHasEnded() throws Exception {
        play(SLOW);
        waitForFrames(played);
        play(SLOW);
        // Gives time for any output to appear. None must appear, because the second tap stops the
        // voice.
        Thread.sleep(300);
        assertFalse(played.exists());
        play(SLOW);
        assertEquals(2 * recorded, waitForFrames(played), recorded / 50);
    }

    @Test
    public void saveWritesTheVoiceAndThenShowsTheFileList() throws Exception {
        touch(row(activity.voiceList, SLOW, R.id.save), MotionEvent.ACTION_UP);
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        // Tapped while the save runs, and only one saved file is expected afterwards.
        touch(row(activity.voiceList, 0, R.id.save), MotionEvent.ACTION_UP);

        idle(2 * MainActivity.recordDuration);
        assertFalse(saving.isShowing());
        assertFalse(MainActivity.busy);
        assertTrue(activity.fileList.isShown());
        File[] saved = new File(MainActivity.storageDir, "sampledev/voicechanger").listFiles();
        assertEquals(1, saved.length);
        // "Slow" followed by six numeric parts.
        assertTrue(saved[0].getName(), saved[0].getName().matches("Slow(_\\d+){6}\\.wav"));
        assertEquals(2 * recorded, waitForFrames(saved[0]), recorded / 50);
        assertEquals(1, activity.fileList.getAdapter().getCount());
        // Back from the file list returns to the voices list.
        activity.onBackPressed();
        assertTrue(activity.voiceList.isShown());
    }
}
