/*
 * Tests speech reading of story 1001 through ContentFragment.mSpeaker and the Robolectric shadow
 * of its TextToSpeech. Lines must be spoken in order with the row highlight following, and the
 * Speak/Stop menu title and the playback notification are checked. Speech carries on into later
 * chapters and stops by menu, media pause key or preference. Speech is refused when turned off or
 * when no engine is installed. speakUntilLine runs main-looper tasks one at a time so checks can
 * land mid-speech, before AppHost.settle runs the rest.
 */
package com.velratix.readdekd;

import static com.velratix.readdekd.ReadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Test
    public void speakReadsLinesInOrderWithHighlightAndGoesOnIntoTheNextChapters() {
        MainActivity act = downloadAndRead();
        TextToSpeech engine = ContentFragment.mSpeaker._tts;
        speakUntilLine(1);
        assertSame("speaks on the engine the speaker opened", engine, ContentFragment.mSpeaker._tts);
        List<String> spoken = spoken();
        // With the highlight on row 1, exactly rows 0 and 1 have reached the engine.
        assertEquals(2, spoken.size());
        assertTrue(spoken.get(0).contains("ตอนที่ 1") && spoken.get(1).contains("เสียงฝีเท้า"));
        assertEquals("Stop", MainActivity.curMenu.findItem(R.id.action_speak).getTitle().toString());
        Notification n = notification();
        // While speaking, the notification is titled with the story's title.
        assertEquals("มังกรเหนือเมฆ", n.extras.getString(Notification.EXTRA_TITLE));
        // Settling lets speech run on through chapters 2 and 3 to chapter 3's last row, after
        // which speakNow is cleared and the notification removed.
        AppHost.settle();
        spoken = spoken();
        assertTrue(title(), title().endsWith("[3/3]"));
        assertTrue(spoken.get(3).contains("ตอนที่ 2"));
        assertTrue(spoken.get(spoken.size() - 1).contains("ย่อหน้าที่ 40"));
        assertFalse(ContentFragment.speakNow);
        assertNull(notification());
    }

    @Test
    public void stopMediaPauseAndChapterEndStopSpeech() {
        MainActivity act = downloadAndRead();
        speakUntilLine(1);
        // Speak pressed again stops: nothing more is spoken and the item reads Speak again.
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(R.id.action_speak));
        AppHost.settle();
        assertEquals(2, spoken().size());
        assertNull(notification());
        assertEquals("Speak", MainActivity.curMenu.findItem(R.id.action_speak).getTitle().toString());

        speakUntilLine(1);
        int before = spoken().size();
        // A media button broadcast with KEYCODE_MEDIA_PAUSE stops speech; at most the line in
        // progress may be added.
        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        AppHost.settle();
        assertFalse(ContentFragment.speakNow);
        assertTrue(spoken().size() <= before + 1);

        // With speak_next_chapter off, speech from the current line ends with chapter 1 and does
        // not turn the chapter.
        MainActivity.setPref.putBoolean("speak_next_chapter", false).commit();
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(R.id.action_speak));
        AppHost.settle();
        assertTrue("stays on its chapter", title().endsWith("[1/3]"));
        assertFalse(ContentFragment.speakNow);
    }

    @Test
    public void withoutEngineOrWithSpeechOffNothingIsSpoken() {
        MainActivity act = downloadAndRead();
        // With enable_tts off, Speak shows tts_disabled and gives the engine nothing.
        MainActivity.setPref.putBoolean("enable_tts", false).commit();
        menu(R.id.action_speak);
        assertEquals(act.getString(R.string.tts_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, spoken().size());

        // With the engine's service removed and the speaker dropped, Speak must build a new
        // speaker, which finds no engine and shows tts_notAvailable.
        shadowOf(act.getPackageManager()).removeService(new ComponentName(SpeechEngine.PACKAGE, SpeechEngine.PACKAGE + ".Service"));
        ContentFragment.mSpeaker = null; // as on a device that never had an engine
        menu(R.id.action_speak);
        assertEquals(act.getString(R.string.tts_notAvailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTextGivenWhileAnotherOfItsTagPlaysIsSpokenAfterIt() {
        AppHost.start();
        // Both texts are given before settling, so the second arrives while the first plays and
        // must be queued after it.
        ContentFragment.mSpeaker.speak("หนึ่ง");
        ContentFragment.mSpeaker.speak("สอง");
        AppHost.settle();
        assertEquals(Arrays.asList("หนึ่ง", "สอง"), spoken());
    }

    /** Presses Speak and runs the speech until the line at pos is highlighted. */
    private static void speakUntilLine(int pos) {
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(R.id.action_speak));
        SpeechEngine.pump();
        SpeechEngine.pump();
        while (ContentFragment.readViewAdapter.hlPos < pos) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static List<String> spoken() {
        // Every text handed to speak on this engine, in the order given.
        return shadowOf(ContentFragment.mSpeaker._tts).getSpokenTextList();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(MainActivity.TTS_NOTIFICATION_ID);
    }
}
