/*
 * Tests the saved-files list. Before each test, two empty WAV files go in the save folder, their
 * durations are registered with ShadowMediaPlayer, and the list is opened with txt_5. Rows are
 * expected newest first. Each row shows the voice, the time and date from the name, and the
 * length. Tests cover playback countdown, pause, completion, back, share and delete.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prankworld.voicechanger.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.TimeZone;

public class SavedFilesTest extends VoiceChangerTestBase {
    File older, newer;

    @Before
    public void saveTwoFilesAndOpenTheList() throws Exception {
        start();
        File folder = new File(MainActivity.storageDir, "sampledev/voicechanger");
        // The name parts after the voice are year, month, day, hour, minute and second. The
        // asserts expect the row's date text to come from these.
        older = new File(folder, "Echo_2026_3_4_9_5_7.wav");
        newer = new File(folder, "Slow_2026_12_16_14_30_0.wav");
        for (File file : new File[] {older, newer}) {
            assertTrue(file.createNewFile());
            // 65042 ms is expected as 01:05:042, and 3000 ms as 00:03:000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(file == newer ? 65042 : 3000, 0));
        }
        // The newer file gets the later modification time as well as the later name date.
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_500_000_000_000L);
        // ACTION_UP on txt_5 opens the file list.
        touch(activity.findViewById(R.id.txt_5), MotionEvent.ACTION_UP);
    }

    String text(int position, int id) {
        return ((TextView) row(activity.fileList, position, id)).getText().toString();
    }

    @Test
    public void theListShowsSavedFilesNewestFirstWithNameDateAndLength() {
        assertTrue(activity.fileList.isShown());
        assertEquals("Slow", text(0, R.id.tv_name2));
        assertEquals("14:30 16/12/2026", text(0, R.id.tv_name1));
        assertEquals("01:05:042", text(0, R.id.tv_name3));
        assertEquals("Echo", text(1, R.id.tv_name2));
        assertEquals("09:05 4/3/2026", text(1, R.id.tv_name1));
        assertEquals("00:03:000", text(1, R.id.tv_name3));

        TimeZone zone = TimeZone.getDefault();
        try {
            // A half-hour offset would show in the length text if the length were formatted as a
            // time of day.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
            activity.showFileList();
            assertEquals("01:05:042", text(0, R.id.tv_name3));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void playCountsTheLengthDownAndPauseRestoresIt() {
        View play = row(activity.fileList, 0, R.id.play1);
        touch(play, MotionEvent.ACTION_UP);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        // The expected text 01:04:842 is 200 ms below the full length.
        idle(250);
        assertEquals("01:04:842", text(0, R.id.tv_name3));
        // The second tap pauses, and the length text goes back to the full duration.
        touch(play, MotionEvent.ACTION_UP);
        assertEquals("play", play.getTag());
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertEquals("01:05:042", text(0, R.id.tv_name3));
    }

    @Test
    public void aClipPlayedToItsEndGivesItsRowBackAndTheNextClipPlays() {
        View play = row(activity.fileList, 1, R.id.play1);
        touch(play, MotionEvent.ACTION_UP);
        // This goes past the 3000 ms clip, so completion fires.
        idle(3100);
        assertEquals("play", play.getTag());
        assertEquals("00:03:000", text(1, R.id.tv_name3));
        touch(row(activity.fileList, 0, R.id.play1), MotionEvent.ACTION_UP);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void backStopsPlaybackAndReturnsToTheRecordScreen() {
        touch(row(activity.fileList, 0, R.id.play1), MotionEvent.ACTION_UP);
        activity.onBackPressed();
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertFalse(activity.fileList.isShown());
        assertTrue(activity.findViewById(R.id.img_1).isShown());
    }

    @Test
    public void shareOffersTheFileToAChooser() {
        // Row 1 is the older file because the list is newest first.
        touch(row(activity.fileList, 1, R.id.share), MotionEvent.ACTION_UP);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheFileAndRebuildsTheList() {
        touch(row(activity.fileList, 0, R.id.delete), MotionEvent.ACTION_UP);
        assertFalse(newer.exists());
        assertEquals(1, activity.fileList.getAdapter().getCount());
        assertEquals("Echo", text(0, R.id.tv_name2));
    }
}
