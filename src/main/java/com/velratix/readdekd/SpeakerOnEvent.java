/*
 * Speaker event callback, given an utterance id or "TTS".
 */
package com.velratix.readdekd;

interface SpeakerOnEvent {
    void callback(String utteranceId);
}
