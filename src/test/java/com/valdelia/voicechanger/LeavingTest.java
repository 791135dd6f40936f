/*
 * Tests how the app is left. Back on the voices screen asks to quit, and the positive button
 * returns to the record screen. After two recordings, back opens BackActivity until the user
 * rates. The exit button and the back image both close. The tests share BackActivity's "SCORE"
 * preferences with MainActivity through score().
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prankworld.voicechanger.R;
import com.valdelia.voicechanger.Activity.BackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LeavingTest extends VoiceChangerTestBase {

    /**
     * These are the same preferences that BackActivity writes RATE_TYPE into.
     */
    static SharedPreferences score() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SCORE", Context.MODE_PRIVATE);
    }

    @Test
    public void quitFromTheVoicesReleasesAndThenBackCloses() throws Exception {
        start();
        record(300);
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.quit_title), shadowOf(quit).getTitle());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks that the click posted.
        idle(0);
        assertTrue(MainActivity.released);
        assertTrue(activity.findViewById(R.id.img_1).isShown());

        // Back on the record screen finishes the activity and starts no other screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void afterTwoRecordingsBackAsksToRateUntilRated() {
        // Set before start, so MainActivity begins with two recordings counted and back opens the
        // rating prompt instead of finishing.
        score().edit().putInt("PLAY_COUNT", 2).commit();
        start();
        activity.onBackPressed();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackActivity.class.getName(), prompt.getComponent().getClassName());

        BackActivity rate = Robolectric.buildActivity(BackActivity.class, prompt).setup().get();
        rate.findViewById(R.id.rate).performClick();
        assertEquals(1, score().getInt("RATE_TYPE", 0));
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the package name under test.
        assertEquals("market://details?id=com.prankworld.voicechanger", store.getDataString());
        assertTrue(rate.isFinishing());

        // With RATE_TYPE now 1, back finishes directly and shows no prompt.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitOnThePromptAndTheBackImageClose() {
        BackActivity prompt = Robolectric.buildActivity(BackActivity.class).setup().get();
        prompt.findViewById(R.id.exit).performClick();
        assertTrue(prompt.isFinishing());

        start();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
