/*
 * Shows the preference screen and turns each saved change into updates of MainActivity's static
 * state, ContentFragment, BookFragment or the database object. onCreate sets which dependent
 * entries are enabled and registers the fragment as a change listener. onResume registers it again
 * and onPause unregisters it, so changes made while the fragment is paused are not handled here.
 * Numeric text entries are cut down to their digits, clamped to a range, written back and then
 * applied.
 */
package com.velratix.readdekd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Root view kept from onViewCreated so its bottom padding can be set.
     */
    View mView;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // auto_scroll and speak_next_chapter apply only to text-to-speech, so they are enabled
        // only while enable_tts is on (default true).
        boolean enTTS = MainActivity.getPref.getBoolean("enable_tts",true);
        findPreference("auto_scroll").setEnabled(enTTS);
        findPreference("speak_next_chapter").setEnabled(enTTS);

        // Only a custom location enables db_path here; nothing in onCreate disables it.
        if (MainActivity.getPref.getString("db_location","internal").equals("custom")) {
            findPreference("db_path").setEnabled(true);
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        try {
            // Pads the bottom by the ad view's height plus 3 px so the last entries are not hidden
            // under it. Any exception, such as the ad view not being found, is printed and the
            // padding is left unchanged.
            mView.setPadding(0, 0, 0, 3 + ((MainActivity)MainActivity.ctx).findViewById(R.id.adView).getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void onPause() {
        // Unregistering before super.onPause stops change handling while the fragment is not in
        // front.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result that reaches this fragment restarts the activity, whatever the request or
        // result code.
        super.onActivityResult(requestCode, resultCode, intent);
        ((MainActivity)getActivity()).restartActivity();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ((MainActivity)getActivity()).updatePref(key);
        if (key.equals("language") || key.equals("app_theme")) {
            ((MainActivity)getActivity()).restartActivity();
        }
        if (key.equals("full_screen")) {
            ((MainActivity)getActivity()).updatePref("full_screen");
        }
        if (key.equals("enable_tts")) {
            boolean enTTS = MainActivity.getPref.getBoolean("enable_tts",true);
            findPreference("auto_scroll").setEnabled(enTTS);
            findPreference("speak_next_chapter").setEnabled(enTTS);
        }
        // A positive mode takes the wifi lock once; zero or less releases it repeatedly until
        // isHeld is false, so a lock acquired several times is fully freed.
        if (key.equals("update_lazy_mode")) {
            MainActivity.lazyUpdateMode = Integer.parseInt(MainActivity.getPref.getString("update_lazy_mode","1"));
            if (MainActivity.lazyUpdateMode > 0) {
                if (!MainActivity.wifiLock.isHeld()) MainActivity.wifiLock.acquire();
            } else
            while (MainActivity.wifiLock.isHeld()) MainActivity.wifiLock.release();
        }
        if (key.equals("update_lazy_interval")) {
            // Keeps only digits, with a leading 0 so an entry with no digits parses as 0. For
            // example "45 min" becomes "045" = 45, an empty entry becomes 0 and is raised to 1,
            // and 500 is cut to 300.
            int p = Integer.parseInt("0"+MainActivity.getPref.getString("update_lazy_interval","15").replaceAll("[^0-9]+",""));
            if (p < 1) p = 1;
            if (p > 300) p = 300;
            MainActivity.setPref.putString("update_lazy_interval", String.valueOf(p)).commit();
            // Minutes to milliseconds, e.g. 15 gives 900000; the timer is rebuilt so the new
            // interval applies.
            MainActivity.lazyUpdateInterval = p * 1000 * 60;
            ((MainActivity)getActivity()).createLazyUpdateTimer();
        }
        if (key.equals("update_lazy_num")) {
            // Same digit filter, clamped to 1..30 items.
            int p = Integer.parseInt("0"+MainActivity.getPref.getString("update_lazy_num","15").replaceAll("[^0-9]+",""));
            if (p < 1) p = 1;
            if (p > 30) p = 30;
            MainActivity.setPref.putString("update_lazy_num", String.valueOf(p)).commit();
            MainActivity.lazyUpdateNum = p;
        }
        if (key.equals("book_icon_size")) {
            // Clamped to 60..300, so even the default "30" ends up as 60.
            int p = Integer.parseInt("0"+MainActivity.getPref.getString("book_icon_size","30").replaceAll("[^0-9]+",""));
            if (p < 60) p = 60;
            if (p > 300) p = 300;
            MainActivity.setPref.putString("book_icon_size", String.valueOf(p)).commit();
            BookFragment.iconSize = p;
        }
        // Switching TTS on empties the engine list and sets the speaker up again.
        if (key.equals("enable_tts") && MainActivity.getPref.getBoolean("enable_tts",true)){
            ContentFragment.ttsEngineList.clear();
            ContentFragment.speakerInit();
        }
        if (key.equals("story_per_page")) {
            // Clamped to 5..100 stories per page, e.g. "3" becomes 5.
            int p = Integer.parseInt("0"+MainActivity.getPref.getString("story_per_page","30").replaceAll("[^0-9]+",""));

            if (p < 5) p = 5;
            if (p > 100) p = 100;

            MainActivity.setPref.putString("story_per_page", String.valueOf(p)).commit();

            ContentFragment.story_per_page=p;
            // A new page size invalidates the stored positions, so the content, category and
            // search views all return to page 1 at offset 0.
            ContentFragment.ctn_page =
            ContentFragment.cat_page =
            ContentFragment.search_page = 1;
            ContentFragment.ctn_offset =
                    ContentFragment.cat_offset =
                            ContentFragment.search_offset = 0;
        }
        // internal and external store their fixed path in db_path and lock it; any other value
        // keeps the stored path and unlocks it for editing.
        if (key.equals("db_location")) {
            String nLocation = MainActivity.getPref.getString("db_location","internal");
            String nPath = MainActivity.getPref.getString("db_path","");
            findPreference("db_path").setEnabled(false);
            switch (nLocation) {
                case "internal":
                    nPath = DBOpt.dbDefaultPath;
                    break;
                case "external":
                    nPath = DBOpt.dbExtPath;
                    break;
                default:
                    findPreference("db_path").setEnabled(true);
                    break;
            }
            MainActivity.setPref.putString("db_path",nPath).commit();
        }
        if (key.equals("db_path")) {
            String nPath = MainActivity.getPref.getString("db_path","");
            // Moves the database to the path now stored.
            MainActivity.DB.ChangeDBPath(nPath);
        }
    }
}
