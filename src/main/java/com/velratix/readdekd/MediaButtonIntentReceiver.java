/*
 * Turns media-button key releases into the read screen's speech state. Play, pause, play-pause and
 * stop set the static flag in ContentFragment, then ask the shown content fragment to apply it.
 */
package com.velratix.readdekd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            Log.d("MDR","not our intent!");
            return;
        }
        // A media-button intent without the key event extra gives null and is ignored.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if(event==null) {
            Log.d("MDR","No callback!");
            return;
        }
        int action = event.getAction();
        int keycode = event.getKeyCode();
        // A press sends a down and then an up event, so acting only on up runs each command once.
        if (action == KeyEvent.ACTION_UP) {
            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Commands apply only while the shown content uses the reading layout;
                    // elsewhere the key has no effect.
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_read) {
                        ContentFragment.speakNow = true;
                        MainActivity.ctnFt.readSpeakNow();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_read) {
                        ContentFragment.speakNow = false;
                        MainActivity.ctnFt.readSpeakNow();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_read) {
                        ContentFragment.speakNow = !ContentFragment.speakNow;
                        MainActivity.ctnFt.readSpeakNow();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_read) {
                        ContentFragment.speakNow = false;
                        MainActivity.ctnFt.readSpeakNow();
                    }
                    break;
            }
        }
        // Reached for every media-button intent that carries an event, including key-down and
        // unhandled keys, so lower-priority receivers of an ordered broadcast miss it. A failure
        // is only printed.
        try {
            abortBroadcast();
        }
        catch(Exception E) {
            E.printStackTrace();
        }
    }
}
