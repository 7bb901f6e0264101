/*
 * Wraps Android TextToSpeech to read lines aloud in Thai, keeping one engine per engine name in a
 * static table shared by all Speaker objects. speak() rewrites punctuation, tags the text as
 * "TTS:<tag>:<text>" and queues it in pendingSpeech. Once onInit has reported the engine ready,
 * queued lines go to the engine, and each is held in speakingQ under "TTS:<tag>" until its
 * completion callback removes it. A line whose id is still playing waits at the head of
 * pendingSpeech. On Lollipop and later each completion calls speak again to send it. stop() clears
 * the queues and destroy() shuts down every cached engine.
 */
package com.velratix.readdekd;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

class Speaker implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
    /**
     * Engine in use; getTTS replaces it with the cached instance for engineName on each call.
     */
    TextToSpeech _tts = null;
    /**
     * Set true only by a successful onInit; until then speak queues lines but sends none.
     */
    private boolean _ready = false;

    private String engineName = null;
    private Context ctx;

    private static Locale mLang = new Locale("th", "TH");
    /**
     * Static, so every Speaker reuses one engine per name instead of binding a new one.
     */
    private static Hashtable<String, TextToSpeech> ttsHolder = new Hashtable<>();

    /**
     * Lines waiting to be sent, each as "TTS:<tag>:<text>".
     */
    ArrayList<String> pendingSpeech = new ArrayList<>();
    /**
     * Lines queued recently, used to skip a repeat of the same tag and text; trimmed to the last
     * 20 on each completion.
     */
    ArrayList<String> addedSpeech = new ArrayList<>();

    /**
     * Utterance id "TTS:<tag>" mapped to its line, from sending until the completion callback.
     */
    Hashtable<String,String> speakingQ = new Hashtable<>();

    SpeakerOnEvent speechStart,speechDone,speechError;
    SpeakerOnEvent OnSpeak,OnStop;

    Speaker(Context ctx, String engineName) {
        this.ctx = ctx;
        this.engineName = engineName;

        if (_tts != null) _tts.shutdown();
        // The engine reports back through onInit; the instance is cached under its name, replacing
        // any earlier entry.
        _tts = new TextToSpeech(ctx, this,engineName);
        ttsHolder.put(engineName,_tts);

    }

    public void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS && _tts!=null)
        {
            // Rate and pitch come from stored strings, default "1.0"; the language is the Thai
            // locale.
            _tts.setSpeechRate(Float.parseFloat(MainActivity.getPref.getString("speech_rate", "1.0")));
            _tts.setPitch(Float.parseFloat(MainActivity.getPref.getString("speech_pitch", "1.0")));
            _tts.setLanguage(mLang);
            _ready = true;
            if (pendingSpeech == null) {
                pendingSpeech = new ArrayList<>();
            }
            // Sends lines queued before the engine was ready; empty text with tag -1 adds nothing
            // and only drains the queue.
            if (pendingSpeech.size() > 0) speak("", -1);
        }
        else {
            _ready = false;
        }
    }

    /**
     * Falls back to MainActivity's context and ContentFragment's engine name; returns null when no
     * name is known, and speak then does nothing.
     */
    private TextToSpeech getTTS()
    {
        if (ctx == null) ctx = MainActivity.ctx;
        if (engineName == null) engineName = ContentFragment.ttsEngineName;
        if (engineName == null) return null;
        // Reuse the cached TTS for this engine, or create and cache a new one
        _tts = ttsHolder.get(engineName);
        if ( _tts == null) {
            // A new engine is not ready until its own onInit arrives.
            _ready = false;
            _tts = new TextToSpeech(ctx, this,engineName);
            ttsHolder.put(engineName,_tts);
        }
        return _tts;
    }

    TextToSpeech setEngineName(String engineName) { return setEngineName(engineName,null);}
    /**
     * A supplied engine is cached under the name before lookup, so getTTS returns it; the
     * package-level overload passes none.
     */
    private TextToSpeech setEngineName(String engineName, TextToSpeech nTTS) {
        if (engineName == null) return null;
        this.engineName = engineName;
        if (nTTS != null) ttsHolder.put(engineName,nTTS);
        return getTTS();
    }

    void setSpeedRate(float speechrate)
    {
        _tts.setSpeechRate(speechrate);
    }

    void setPitch(float speechpitch)
    {
        _tts.setPitch(speechpitch);

    }

    public void setLanguage(Locale locale)
    {
        _tts.setLanguage(locale);
    }

    void speak()
    {
         speak(null);
    }
    void speak(String text)
    {
         speak(text,0);
    }
    /**
     * With null text it reads ContentFragment.speakView and its tag. With no view, it drains the
     * queue if anything is pending or playing, and otherwise stops.
     */
    synchronized void speak(String text,int tag)
    {
        if(getTTS() != null) {
            if (text == null && ContentFragment.speakView == null)
                if (pendingSpeech.size() > 0 || speakingQ.size() > 0) {
                    text = "";
                    tag = -1;
                } else {
                stop();
                return;
            }

            if (text==null) {
                text = ContentFragment.speakView.getText().toString();
                tag = (int) ContentFragment.speakView.getTag();
            }

            // Rewrites text for speech: "wait..." becomes "wait.", "3-5" becomes the two numbers
            // joined by a Thai word, runs of asterisks become a space, and whitespace runs
            // collapse to one space.
            text = text.replaceAll("(\\w)\\.{3}","$1.").replaceAll("\\?+ ", "?").replaceAll("\\.+ ", ".")
                    .replaceAll("(\\d+)-(\\d+)", "$1 ถึง $2").replaceAll("- ", "-").replaceAll("-+", "-")
                    .replaceAll("_+", "_").replaceAll("\\* ", "*").replaceAll("\\*+", " ")
                    .replaceAll("! ", "!").replaceAll("!+", "!").replaceAll("\\s+", " ");

            if (pendingSpeech == null) {
                pendingSpeech = new ArrayList<>();
            }

            String pTxt = "TTS:" + tag + ":" + text;
            // Negative tags never enter the queue, and a tag and text already in addedSpeech are
            // skipped, so reading the same view twice queues it once.
            if (tag >= 0 && !addedSpeech.contains(pTxt)) {
                addedSpeech.add(pTxt);
                pendingSpeech.add(pTxt);
            }

            // now speak next line if needed
            if (_ready) {
                if (OnSpeak != null) OnSpeak.callback("TTS");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Sends lines in order; ids come from tags, so two lines with one tag are
                        // never in the engine together.
                        while (pendingSpeech.size() > 0) {
                            String txt = pendingSpeech.remove(0);
                            if (txt != null) {
                                String t = txt.replaceAll("^TTS:[-\\d]+:", "");
                                String tTag = ContentFragment.matchOne("^TTS:([-\\d]+):", txt);
                                String uid = "TTS:" + tTag;
                                if (!speakingQ.containsKey(uid)) {
                                    speakingQ.put(uid, txt);
                                    _tts.speak(t, TextToSpeech.QUEUE_ADD, null, uid);
                                } else {
                                    // Its id is still playing: the line waits for that completion.
                                    pendingSpeech.add(0, txt);
                                    break;
                                }
                            }
                        }
                        // onDone frees the finished id and, if lines are waiting, calls speak to
                        // send the next.
                        _tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                if (speechStart != null) speechStart.callback(utteranceId);
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                onUtteranceCompleted(utteranceId);
                                if (pendingSpeech == null) pendingSpeech = new ArrayList<>();
                                if (pendingSpeech.size()>0) speak("",-1);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                if (speechError != null) speechError.callback(utteranceId);
                            }
                        });
                    } else {
                        // Below Lollipop the map form of speak is used, and completion comes back
                        // through onUtteranceCompleted on this object.
                        while (pendingSpeech.size() > 0) {
                            String txt = pendingSpeech.remove(0);
                            if (txt != null) {
                                String t = txt.replaceAll("^TTS:[-\\d]+:", "");
                                String tTag = ContentFragment.matchOne("^TTS:([-\\d]+):", txt);
                                String uid = "TTS:" + tTag;
                                try {
                                    if (!speakingQ.containsKey(uid)) {
                                        HashMap<String, String> myHashAlarm = new HashMap<>();
                                        // Older API path: speaks on the alarm stream, and
                                        // QUEUE_ADD appends to what is playing.
                                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
                                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);
                                        // On this path start is reported when the line is handed
                                        // over, not when playback begins.
                                        if (speechStart != null) speechStart.callback(uid);
                                        _tts.speak(t, TextToSpeech.QUEUE_ADD, myHashAlarm);
                                        _tts.setOnUtteranceCompletedListener(this);
                                        speakingQ.put(uid, txt);
                                    } else {
                                        pendingSpeech.add(0, txt);
                                        break;
                                    }
                                } catch (Exception e) {
                                    // A failure on one line reports its id, and the loop goes on
                                    // to the next line.
                                    if (speechError != null) speechError.callback(uid);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure reports "TTS" and stops, clearing every queue.
                    e.printStackTrace();
                    if (speechError != null) speechError.callback("TTS");
                    stop();
                }
            }
        }
    }

    @Override
    public synchronized void onUtteranceCompleted(String utteranceId) {
        // Freeing the id lets a waiting line with the same tag be sent; trimming addedSpeech to 20
        // lets older lines be spoken again.
        if (speechDone != null) speechDone.callback(utteranceId);
        speakingQ.remove(utteranceId);
        while  (addedSpeech.size() > 20) addedSpeech.remove(0);
    }

    /**
     * Shuts down this engine, removing it from the cache, then every other cached engine, leaving
     * the shared cache empty for all instances.
     */
    void destroy() {
        shutdown();
        for(String ttsName: ttsHolder.keySet()) {
            try {
                TextToSpeech tts = ttsHolder.get(ttsName);
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ttsHolder.clear();
        _tts = null;
    }

    /**
     * Empties all three queues, so nothing more is sent, and fires OnStop; the engine stays alive
     * for later speech.
     */
    synchronized void stop(){
        if (pendingSpeech == null) pendingSpeech = new ArrayList<>();
        pendingSpeech.clear();
        speakingQ.clear();
        addedSpeech.clear();
        if (OnStop != null) OnStop.callback("TTS");
        if(_tts != null)
            _tts.stop();
    }

    private void shutdown() {
        try {
            if (_tts!=null){
                _tts.stop();
                _tts.shutdown();
                ttsHolder.remove(engineName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _tts = null;
    }

    /**
     * getTTS may create an engine; the result is false until that engine is ready.
     */
    boolean isSpeaking()
    {
        boolean rtn = false;
        TextToSpeech tts = getTTS();
        if (tts!=null && _ready) {
            rtn |= tts.isSpeaking();
        }
        return rtn;
    }

    /**
     * Queues silence lasting duration milliseconds after what is already queued.
     */
    public void pause(int duration){
        _tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
    }
}
