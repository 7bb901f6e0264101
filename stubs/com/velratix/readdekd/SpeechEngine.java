/*
 * Stand-in for a device's text-to-speech engine, on top of Robolectric's TextToSpeech shadow, which
 * records what is spoken but does not report the engine ready. This registers one engine with the
 * package manager, so TextToSpeech.getEngines() lists it, reports the speaker's engine ready, and
 * completes the utterance the speaker is waiting on through its UtteranceProgressListener, one per
 * pump().
 */
package com.velratix.readdekd;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class SpeechEngine {
    public static final String PACKAGE = "local.speech.engine";
    private static final Set<TextToSpeech> ready = Collections.newSetFromMap(new WeakHashMap<TextToSpeech, Boolean>());

    private SpeechEngine() {
    }

    /** Installs the engine so the app finds one. */
    public static void install() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".Service");
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory("android.intent.category.DEFAULT");
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, filter);
    }

    /** Initialises the speaker's engine and finishes the lowest utterance it waits on; true if it did any. */
    public static boolean pump() {
        Speaker speaker = ContentFragment.mSpeaker;
        TextToSpeech tts = speaker == null ? null : speaker._tts;
        if (tts == null) return false;
        ShadowTextToSpeech shadow = shadowOf(tts);
        if (!ready.contains(tts)) {
            ready.add(tts);
            shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            return true;
        }
        UtteranceProgressListener listener = shadow.getUtteranceProgressListener();
        List<String> ids = new ArrayList<>(speaker.speakingQ.keySet());
        if (listener == null || ids.isEmpty()) return false;
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.parseInt(a.substring(4)) - Integer.parseInt(b.substring(4));
            }
        });
        // Both callbacks arrive at once and onError never comes; a real engine calls onDone only
        // after the audio has been spoken.
        listener.onStart(ids.get(0));
        listener.onDone(ids.get(0));
        return true;
    }
}
