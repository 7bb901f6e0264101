package com.velratix.readdekd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.apmem.tools.layouts.FlowLayout;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Parcelable so that onSaveInstanceState can store the instance itself. Only resourceId
 * goes through the parcel; all other fields are static and last only as long as the process.
 */
public class ContentFragment extends Fragment implements Parcelable {
    /**
     * Layout id read back from saved state in onCreateView. getContentId returns it when neither
     * resourceId nor a layoutId argument is set, and it starts at 0 until a restore happens.
     */
    private static int mLastId;
    /**
     * Shared speech wrapper, built lazily by speakerInit. It stays null when no text-to-speech
     * engine is installed, so callers test it or call speakerInit before use.
     */
    static Speaker mSpeaker = null;
    /**
     * Activity context used by all the static helpers. Many methods cast it to MainActivity, so it
     * must be that activity and not an application context.
     */
    static Context ctx;
    /**
     * Database helper used for categories, stories, chapter headers and scroll positions. Nothing
     * in this class assigns it, so it must be set before getPrefUpdate or any listing runs.
     */
    static DBOpt DB;
    /**
     * Root view inflated in onCreateView. Every findViewById and findViewWithTag in this class
     * searches below it, so no method that touches views may run before onCreateView.
     */
    public View mView;
    /**
     * Address that the web screen opens. A link tapped in a reader row sets it and then sets
     * firstLayout, so the next web screen loads it exactly once.
     */
    public static String webUrl;
    /**
     * Saved WebView state. When it is not null, the web screen restores from it instead of loading
     * webUrl.
     */
    public static Bundle webViewBundle;
    /**
     * Cards shown on the category screen. The list is static, so a rebuilt fragment draws the same
     * books again through reRenderView and does not download them again.
     */
    public static ArrayList<BookFragment> catBooks = new ArrayList<>();
    /**
     * Boxed so that null means the layout is not known yet. getContentId then falls back to the
     * arguments and after that to mLastId.
     */
    private Integer resourceId;

    /**
     * Labels for sort, status and type that belong to the current cat_web. getPrefUpdate fills
     * them, and cat_sort, cat_status and cat_type are indexes into them.
     */
    public static String[] aSort, aStatus, aType;

    /**
     * Category key in the form "web:category". retrieveContentItems and getJson split it at the
     * first colon, so "2:15" means web 2, category 15.
     */
    public static String cat_cat = "0:0";
    /**
     * Paging state for the category and search screens. cat_total and search_total start at 1000
     * so that "next page" works before the first reply reports a real count. After onCreateView,
     * story_per_page is at least 5.
     */
    public static int cat_web = 0, cat_status = 0, cat_type = 0, cat_sort = 0, cat_offset = 0, cat_total = 1000, story_per_page = 30, search_max_page = 1, search_page = 1,
            search_offset = 0, search_total = 1000, search_web = 0, search_type = 0;
    /**
     * search_ref holds a writer reference for the writer search of web 2. An IME search sets it to
     * null, so a typed query is not tied to an earlier writer.
     */
    public static String search_ref = null, search_str = "";
    /**
     * Stays true only until the web screen loads webUrl. After that, rebuilding the screen does
     * not load the page again.
     */
    public static boolean firstLayout;

    /**
     * Empty public constructor; the framework needs it to recreate the fragment from saved state.
     */
    public ContentFragment() {
    }

    /**
     * Layout id of this screen: the one restored or set before, else the one in the arguments,
     * else the last one shown.
     */
    int getContentId() {
        // The arguments are read only while resourceId is still null. Once a value is stored,
        // later changes to the arguments have no effect.
        if (resourceId == null && getArguments() != null && getArguments().containsKey("layoutId"))
            resourceId = getArguments().getInt("layoutId");
        // Example: with no layoutId argument and no restored state, the result is mLastId, which
        // is 0 until onCreateView restores a value.
        return (resourceId != null) ? resourceId : mLastId;
    }

    /**
     * Reads the site and its category filters from the preferences and picks that site's label
     * arrays; stored indexes outside the arrays fall back to 0.
     */
    void getPrefUpdate() {
        // The site index is read first because all later preference keys carry it as a suffix, for
        // example "cat_sort2" for web 2.
        cat_web = MainActivity.getPref.getInt("cat_web", 0);
        String[] cats = DB.getCategoryForWeb(cat_web);
        // The default is the id of the site's first category. If the site has no categories yet,
        // the default is "web:0", for example "3:0".
        cat_cat = MainActivity.getPref.getString("cat_cat" + cat_web, cats.length > 0 ? DB.getCategoryIdByName(cats[0]) : cat_web + ":0");
        cat_sort = MainActivity.getPref.getInt("cat_sort" + cat_web, 0);
        cat_status = MainActivity.getPref.getInt("cat_status" + cat_web, 0);
        cat_type = MainActivity.getPref.getInt("cat_type" + cat_web, 0);
        android.content.res.Resources res = ctx.getResources();
        // nySort is loaded for every site because the web-2 branch of retrieveContentItems indexes
        // it with cat_sort.
        nySort = res.getStringArray(R.array.cat_sort_list_niyay_value);
        // Chooses the label arrays by site. Webs 2 and 3 share the status and type lists but each
        // has its own sort list; any other index, including 0, uses the default lists.
        switch (cat_web) {
            case 1:
                aSort = res.getStringArray(R.array.cat_sort_list_hongsamut);
                aStatus = res.getStringArray(R.array.cat_status_list_hongsamut);
                aType = res.getStringArray(R.array.cat_type_list_hongsamut);
                break;
            case 2:
                aSort = res.getStringArray(R.array.cat_sort_list_niyay);
                aStatus = res.getStringArray(R.array.cat_status_list_all);
                aType = res.getStringArray(R.array.cat_type_list_all);
                break;
            case 3:
                aSort = res.getStringArray(R.array.cat_sort_list_tunwalai);
                aStatus = res.getStringArray(R.array.cat_status_list_all);
                aType = res.getStringArray(R.array.cat_type_list_all);
                break;
            default:
                aSort = res.getStringArray(R.array.cat_sort_list_dekd);
                aStatus = res.getStringArray(R.array.cat_status_list_dekd);
                aType = res.getStringArray(R.array.cat_type_list_dekd);
                break;
        }
        // A stored index can be out of range after switching sites, for example cat_sort 5 when
        // the new sort list has 3 entries. It is reset to 0 so that the button labels below do not
        // index past the end.
        if (cat_sort < 0 || cat_sort >= aSort.length) cat_sort = 0;
        if (cat_status < 0 || cat_status >= aStatus.length) cat_status = 0;
        if (cat_type < 0 || cat_type >= aType.length) cat_type = 0;
    }

    /**
     * Lists the installed speech engines, keeps the chosen one if it is still installed (else
     * takes the default or the first) and builds the speaker on it; without an engine mSpeaker
     * stays null.
     */
    static void speakerInit() {
        // This engine instance exists only to list the installed engines and read the default one.
        // It is shut down right away, and the real speaker is built afterwards from the chosen
        // name.
        TextToSpeech tts = new TextToSpeech(ctx, null);
        ttsEngineList.clear();
        for (TextToSpeech.EngineInfo e : tts.getEngines()) ttsEngineList.add(e.name);
        String def = tts.getDefaultEngine();
        tts.shutdown();
        // The saved engine is kept only if it is still installed. Otherwise the system default is
        // used if it is listed, then the first listed engine, and null when the list is empty.
        if (ttsEngineName == null || !ttsEngineList.contains(ttsEngineName))
            ttsEngineName = ttsEngineList.contains(def) ? def : (ttsEngineList.size() > 0 ? ttsEngineList.get(0) : null);
        // With no engine, mSpeaker stays null. readSpeakNow then reports that text-to-speech is
        // unavailable.
        if (ttsEngineName == null) return;
        mSpeaker = new Speaker(ctx, ttsEngineName);
        // A finished utterance is broadcast with the SPEAK result code, so the receiver decides
        // which row to speak next.
        mSpeaker.speechDone = new SpeakerOnEvent() {
            @Override
            public void callback(String utteranceId) {
                sendSpeechDone(utteranceId);
            }
        };
        // The speaker may report a started utterance off the main thread, so the highlight change
        // is posted to the main looper because it touches views.
        mSpeaker.speechStart = new SpeakerOnEvent() {
            @Override
            public void callback(final String utteranceId) {
                new Handler(ctx.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Utterance ids of the form "TTS:<row>" carry the row number. For example,
                        // "TTS:12" highlights row 12 and scrolls to it when the auto_scroll
                        // preference is on. Other ids are ignored.
                        String tag = matchOne("^TTS:(\\d+)", utteranceId);
                        if (tag != null && MainActivity.ctnFt != null)
                            MainActivity.ctnFt.readSetHighlightPosition(Integer.parseInt(tag), MainActivity.getPref.getBoolean("auto_scroll", false));
                    }
                });
            }
        };
        // On any engine error, all speech is stopped and cleared on the main thread.
        mSpeaker.speechError = new SpeakerOnEvent() {
            @Override
            public void callback(String utteranceId) {
                new Handler(ctx.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopSpeak();
                    }
                });
            }
        };
        // Starting and stopping speech both broadcast a menu update, so the play and stop actions
        // in the action bar follow the speaker state.
        mSpeaker.OnSpeak = new SpeakerOnEvent() {
            @Override
            public void callback(String utteranceId) {
                sendBroadcastAction(DownloadStoryService.RESULT.MACT_UPDATEMENU, null, null);
            }
        };
        mSpeaker.OnStop = mSpeaker.OnSpeak;
    }

    /**
     * Forgets the spoken rows and the speaker's queues and clears the speech notification.
     */
    static void cleanAllTts() {
        // The row references are dropped first, so that speakNext finds nothing to continue from.
        speakView = null;
        speakViewNext = null;
        if (mSpeaker != null) {
            // the speaker's own lock: its engine thread changes the same lists
            synchronized (mSpeaker) {
                mSpeaker.pendingSpeech.clear();
                mSpeaker.speakingQ.clear();
                mSpeaker.addedSpeech.clear();
            }
        }
        // The notification id must match the one MainActivity uses when it shows the speech
        // notification.
        if (ctx != null)
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MainActivity.TTS_NOTIFICATION_ID);
    }

    /**
     * Broadcasts a result code to MainActivity's receiver. The extra keys, including "result
     * message." with its trailing period, must match what the receiver reads.
     */
    static void sendBroadcastAction(int result, String type, String msg) {
        Intent intent = new Intent();
        intent.setAction(MainActivity.BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("result", result);
        intent.putExtra("request_type", type);
        intent.putExtra("result message.", msg);
        ctx.sendBroadcast(intent);
    }

    /**
     * No file descriptors are in the parcel, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null resourceId is written as 0. createFromParcel turns 0 back into null, so a layout
        // id of 0 cannot be stored.
        dest.writeInt(resourceId == null ? 0 : resourceId);
    }

    public static final Parcelable.Creator<ContentFragment> CREATOR = new Parcelable.Creator<ContentFragment>() {
        @Override
        public ContentFragment createFromParcel(Parcel in) {
            // Rebuilds an empty fragment that carries only the layout id. Its view is created
            // later in onCreateView.
            ContentFragment f = new ContentFragment();
            int id = in.readInt();
            if (id != 0) f.resourceId = id;
            return f;
        }

        @Override
        public ContentFragment[] newArray(int size) {
            return new ContentFragment[size];
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is fixed before the saved state is read. The saved value then overrides
        // it.
        resourceId = getContentId();
        MainActivity mAct = (MainActivity) ctx;
        if (savedInstanceState != null) {
            // The fragment parcelled by onSaveInstanceState carries the previous resourceId. If it
            // is missing, resourceId is cleared so that getContentId falls back to the arguments
            // or to mLastId.
            ContentFragment m = (ContentFragment) savedInstanceState.get("state_this");
            resourceId = m != null ? m.resourceId : null;
            mLastId = savedInstanceState.getInt("selected_last_id");
        }

        // The speaker is built the first time any screen is created, so the reader and the speech
        // callbacks can use it.
        if (mSpeaker == null) {
            speakerInit();
        }

        // getContentId is called again because the restore above may have changed resourceId.
        mView = inflater.inflate(getContentId(), container, false);

        // Non-digits are removed and "0" is put in front, so an empty value parses as 0. For
        // example, "30 items" becomes "030", which is 30, and "" becomes 0, which is raised to 5
        // below.
        story_per_page = Integer.parseInt("0" + MainActivity.getPref.getString("story_per_page", "30").replaceAll("[^0-9]+", ""));
        if (story_per_page < 5)
            story_per_page = 5;

        switch (getContentId()) {
            // Category screen: the five buttons show the current site, category, sort, status and
            // type, and each one opens a single-choice dialog that stores the choice and reloads
            // the list.
            case R.layout.fragment_category:
                getPrefUpdate();
                final Button btn_web = (Button) mView.findViewById(R.id.button_cat_weblist);
                final Button btn_cat = (Button) mView.findViewById(R.id.button_cat_category);
                final Button btn_sort = (Button) mView.findViewById(R.id.button_cat_sort);
                final Button btn_status = (Button) mView.findViewById(R.id.button_cat_status);
                final Button btn_type = (Button) mView.findViewById(R.id.button_cat_type);

                // A one-element array is used so the listeners below can swap in the new site's
                // category list while the variable itself stays final.
                final String[][] aCat = {DB.getCategoryForWeb(cat_web)};
                // A site without stored categories cannot be browsed, so the user is asked to
                // update the category list.
                if (aCat[0].length == 0) {
                    DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.needCatUpdate));
                }

                btn_web.setText(MainActivity.webList[cat_web]);

                btn_cat.setText(MainActivity.DB.getCategoryNameById(cat_cat));
                btn_sort.setText(aSort[cat_sort]);
                btn_status.setText(aStatus[cat_status]);
                btn_type.setText(aType[cat_type]);

                btn_web.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog preselects the stored site, not cat_web, so it shows what was
                        // last saved.
                        int s = MainActivity.getPref.getInt("cat_web", 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_web)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(MainActivity.webList, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Changing the site resets the offset to the first page and stores
                                // the choice. getPrefUpdate then reloads that site's category,
                                // sort, status and type.
                                cat_web = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_web", item).commit();
                                btn_web.setText(MainActivity.webList[item]);
                                getPrefUpdate();
                                aCat[0] = DB.getCategoryForWeb(cat_web);
                                String nCatText = DB.getCategoryNameById(cat_cat);
                                // When the stored category of the new site has no name, the button
                                // shows the first category name instead.
                                if (nCatText.length() == 0 && aCat[0].length > 0)
                                    nCatText = aCat[0][0];
                                btn_cat.setText(nCatText);
                                btn_sort.setText(aSort[cat_sort]);
                                btn_status.setText(aStatus[cat_status]);
                                btn_type.setText(aType[cat_type]);
                                try {
                                    retrieveContentItems(false);
                                } catch (ExecutionException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                btn_cat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (aCat[0].length == 0)
                            MainActivity.alertBox("Categories", "No Category available, please update!");
                        else {
                            // The stored category id of the current site is turned into its name
                            // to find the preselected row. A name that is empty or not found
                            // selects row 0.
                            String tCat = DB.getCategoryNameById(MainActivity.getPref.getString("cat_cat" + cat_web, aCat[0][0]));
                            int s = (tCat == null || tCat.length() == 0) ? 0 : Arrays.asList(aCat[0]).indexOf(tCat);
                            if (s < 0) s = 0;
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(ctx.getString(R.string.cat_category)).setIconAttribute(R.attr.ctmIconQuestion).setCancelable(true).setSingleChoiceItems(aCat[0], s, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    btn_cat.setText(aCat[0][item]);
                                    // The button shows the name, but the id is what gets stored
                                    // under "cat_cat"+cat_web and used to build request URLs.
                                    cat_cat = DB.getCategoryIdByName(aCat[0][item]);
                                    cat_offset = 0;
                                    MainActivity.setPref.putString("cat_cat" + cat_web, cat_cat).commit();
                                    try {
                                        retrieveContentItems(false);
                                    } catch (ExecutionException | InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });

                btn_sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog preselects the stored sort for this site.
                        int s = MainActivity.getPref.getInt("cat_sort" + cat_web, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_sort)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(aSort, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_sort = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_sort" + cat_web, item).commit();
                                btn_sort.setText(aSort[item]);
                                // getPrefUpdate runs after the store, so status and type are read
                                // back and clamped for the current site.
                                getPrefUpdate();
                                if (cat_web == 1 && cat_sort == 1) {
                                    // This sort picks the last type and the current month as status
                                    Calendar now = Calendar.getInstance();
                                    // Calendar.MONTH counts from 0, so in March cat_status becomes
                                    // 2. Both values are stored so getPrefUpdate gives them back
                                    // on the next load.
                                    cat_type = aType.length - 1;
                                    cat_status = now.get(Calendar.MONTH);
                                    MainActivity.setPref.putInt("cat_type" + cat_web, cat_type).commit();
                                    MainActivity.setPref.putInt("cat_status" + cat_web, cat_status).commit();
                                }
                                btn_status.setText(aStatus[cat_status]);
                                btn_type.setText(aType[cat_type]);

                                try {
                                    retrieveContentItems(false);
                                } catch (ExecutionException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                btn_status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Changing status or type keeps the sort and category, but the offset goes
                        // back to the first page.
                        int s = MainActivity.getPref.getInt("cat_status" + cat_web, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_status)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(aStatus, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_status = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_status" + cat_web, item).commit();
                                btn_status.setText(aStatus[item]);
                                try {
                                    retrieveContentItems(false);
                                } catch (ExecutionException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                btn_type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int s = MainActivity.getPref.getInt("cat_type" + cat_web, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.cat_type)).setIconAttribute(R.attr.ctmIconQuestion).setSingleChoiceItems(aType, s, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                cat_type = item;
                                cat_offset = 0;
                                MainActivity.setPref.putInt("cat_type" + cat_web, item).commit();
                                btn_type.setText(aType[item]);
                                try {
                                    retrieveContentItems(false);
                                } catch (ExecutionException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                // The first visit with no saved state and an empty list downloads the listing.
                // Otherwise the static catBooks are drawn again without a request.
                if (savedInstanceState == null && catBooks.size() <= 0) {
                    try {
                        retrieveContentItems(false);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    reRenderView();
                }

                break;

            case R.layout.fragment_content:
                // The local library screen follows the same rule with ctnBooks: query only when
                // nothing is cached.
                if (savedInstanceState == null && ctnBooks.size() <= 0) {
                    try {
                        retrieveContentItems(false);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    reRenderView();
                }

                break;

            // The download screen has no cached list of its own; its adapter reads the download
            // service's current entries each time it is built.
            case R.layout.fragment_download:
                reRenderView();
                break;

            case R.layout.fragment_search:
                final ClearableAutoCompleteTextView searchBox = (ClearableAutoCompleteTextView) mView.findViewById(R.id.search_box);
                final Spinner sWeb = (Spinner) mView.findViewById(R.id.search_weblist);
                final Spinner sType = (Spinner) mView.findViewById(R.id.search_type);
                // Suggestions come from a SearchAdapter, which is told the chosen site and search
                // type through setWebList.
                final SearchAdapter sAdp = new SearchAdapter(ctx, R.layout.search_item);
                searchBox.setAdapter(sAdp);
                // Choosing a site resets the search to its first page and runs the search again
                // with the text in the box.
                sWeb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        search_web = position;
                        search_offset = 0;
                        sAdp.setWebList(position, sAdp.byKey);
                        mAct.doSearchStory(searchBox.getText().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Choosing a search type (story or writer) also resets the offset and searches
                // again.
                sType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        search_type = position;
                        search_offset = 0;
                        sAdp.setWebList(sAdp.webIdx, position);
                        mAct.doSearchStory(searchBox.getText().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });
                // Only the keyboard's search action starts a search. It closes the suggestion list
                // and the soft keyboard first so the results are not covered.
                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String txt = searchBox.getText().toString();
                            searchBox.dismissDropDown();
                            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                            }

                            // Clearing search_ref means a writer search built from typed text uses
                            // the text and not an old writer reference.
                            search_ref = null;
                            mAct.doSearchStory(txt);
                            return true;
                        }
                        return false;
                    }
                });
                // The adapter state and the box text are set before setSelection so the
                // listeners that fire on selection see the restored web, type and text rather
                // than the defaults.
                searchBox.setText(search_str);
                sAdp.webIdx = search_web;
                sAdp.byKey = search_type;
                sWeb.setSelection(sAdp.webIdx);
                sType.setSelection(sAdp.byKey);

                break;

            case R.layout.fragment_web:
                WebView web = (WebView) mView.findViewById(R.id.webView);
                // Saved WebView state wins over loading the address again. Without saved state and
                // without firstLayout, the WebView stays empty.
                if (webViewBundle != null) {
                    web.restoreState(webViewBundle);
                } else if (firstLayout) {
                    WebSettings webSettings = web.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    web.loadUrl(webUrl);
                    // The page is loaded only on the first layout after a link was tapped, so
                    // recreating the screen does not load it again.
                    firstLayout = false;
                }
                break;

            default:
                break;
        }

        return mView;
    }

    /**
     * Resets the search to offset 0 and page 1 and loads it again. The first-page notice is shown
     * only when search_offset is negative.
     */
    public void searchGoFirstPage() {
        if (search_offset >=0){
            search_offset = 0;
            search_page = 1;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.first_page));
        }
    }

    /**
     * Example with 30 per page: offset 60 goes to 30 and page 30/30+1 = 2. At offset 0 the notice
     * is shown and nothing is loaded.
     */
    public void searchGoPreviousPage() {
        if (search_offset - story_per_page >= 0){
            search_offset = search_offset - story_per_page;
            search_page = search_offset/story_per_page + 1;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.first_page));
        }
    }

    /**
     * A next page exists only while offset plus page size is below the total. With total 75 and
     * offset 60, 90 is not below 75, so the last-page notice is shown.
     */
    public void searchGoNextPage() {
        if (search_offset + story_per_page < search_total){
            search_offset = search_offset + story_per_page;
            search_page = search_offset/story_per_page + 1;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null,  null, null, ctx.getString(R.string.last_page));
        }
    }

    /**
     * Lists one entry per page with its item range. Example: 30 per page and total 75 give three
     * entries, the last labelled "[61-75]" because of Math.min. The current page is preselected.
     */
    public void searchGoSelectPage(){
        final String[] items = new String[search_max_page];
        for (int n = 0; n < search_max_page; n++)
            items[n] = ctx.getString(R.string.search_page) + " " + (n+1) + "  --  " + "[" + (story_per_page*n+1) + "-" + Math.min((n+1)*story_per_page, search_total) + "]";

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.pageList)).setIconAttribute(R.attr.ctmIconList).setCancelable(true).setSingleChoiceItems(items, search_page-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                // Choosing entry n loads offset n times the page size, for example entry 2 loads
                // offset 60.
                search_offset = story_per_page*item;
                search_page = item + 1;
                try {
                    retrieveContentItems(false);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does not change cat_page. getJson.onPostExecute works it out again from the offset when the
     * reply arrives.
     */
    public void catGoPreviousPage(){
        if (cat_offset - story_per_page >= 0){
            cat_offset = cat_offset - story_per_page;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.first_page));
        }

    }

    /**
     * Same rule as the search pager: with cat_total 95 and 30 per page, offset 60 can still move
     * to 90, but offset 90 cannot.
     */
    public void catGoNextPage(){
        if (cat_offset + story_per_page < cat_total){
            cat_offset = cat_offset + story_per_page;
            try {
                retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null,  null, null, ctx.getString(R.string.last_page));
        }
    }
	// DekD Content List
	static TextView speakView;
	/**
	 * Row queued by a tap in the reader. speakNext starts there instead of moving to the next row.
	 */
	static TextView speakViewNext;
	/**
	 * Names of installed engines, filled by speakerInit.
	 */
	public static ArrayList<String> ttsEngineList = new ArrayList<String>();
	/**
	 * Chosen engine name. It is kept across rebuilds and replaced by speakerInit when it is no
	 * longer installed.
	 */
	public static String ttsEngineName = null;
	/**
	 * True while continuous reading is wanted. speakNext moves on only while it is set, and
	 * stopSpeak clears it.
	 */
	public static boolean speakNow = false;
	/**
	 * Set before a chapter change so that the posted part of reRenderView starts at row 0 and
	 * speaks, instead of restoring the saved scroll position.
	 */
	public static boolean speakNextChapter = false;
	/**
	 * Cards of the local library screen, replaced as a whole by showCtnItems.
	 */
	public static ArrayList<BookFragment> ctnBooks = new ArrayList<BookFragment>();
	public static ArrayList<BookFragment> searchBooks = new ArrayList<BookFragment>();
	/**
	 * Reader state. It holds "chs" (chapter headers keyed by number), one section bundle for each
	 * loaded chapter keyed by its number, and the flags curChapter, maxChapters, fromWeb, retryWeb
	 * and saveToDB.
	 */
	public static Bundle rBook = new Bundle();
	/**
	 * JSON of the book being read. Its "read_chapter" is the chapter the reader shows, and the
	 * pagers change it before drawing again.
	 */
	public static JsonObject rBookBk = null;
	/**
	 * Page count and current page of the category screen, set from the reply total in
	 * getJson.onPostExecute.
	 */
	public static int  cat_max_page = 1, cat_page = 1;
	/**
	 * Paging of the library screen. getLibBooks sets ctn_total and ctn_max_page from the row
	 * count.
	 */
	public static int ctn_max_page = 1, ctn_page = 1, ctn_offset = 0, ctn_total = 1000;
	/**
	 * Token of the running card-redraw chain. A new random value makes any older chain stop at its
	 * next step.
	 */
	public static int  chainId = 0;
	/**
	 * Last chapter-details task. findChapterDetails cancels it before starting a new one.
	 */
	static getChDetails chDt;
	
	/**
	 * Builds one entry per category page with its item range, for example "[31-60]" for page 2 at
	 * 30 per page. The current page is preselected.
	 */
	public void catGoSelectPage() {
		int n;
		final String[] items=new String[cat_max_page];
		for (n=0; n<cat_max_page; n++) {
			items[n]=ctx.getString(R.string.cat_page)+" "+(n+1)+"  --  ["+(story_per_page*n+1)+"-"+Math.min((n+1)*story_per_page,cat_total)+"]";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.pageList))
			.setIconAttribute(R.attr.ctmIconList).setCancelable(true)
			.setSingleChoiceItems(items, cat_page-1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// cat_page is set here at once, and onPostExecute sets it again from the
					// offset when the reply arrives.
					cat_offset = story_per_page * item;
					cat_page=item+1;
					try {
						retrieveContentItems(false);
					} catch (ExecutionException | InterruptedException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Library pager: moves back one page of rows if a whole page fits before the current offset,
	 * otherwise shows the first-page notice.
	 */
	public void ctnGoPreviousPage() {
		if (ctn_offset-story_per_page>=0) {
			ctn_offset -= story_per_page;
			try {
				retrieveContentItems(false);
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			DownloadStoryService.publishResults(ctx,
					DownloadStoryService.RESULT.TOAST_MSG, null, null, null,
					ctx.getString(R.string.first_page));
		}
	}
	
	/**
	 * Moves forward while rows remain. With ctn_total 45 and 30 per page, offset 0 can move to 30,
	 * but offset 30 cannot.
	 */
	public void ctnGoNextPage() {
		if (ctn_offset+story_per_page<ctn_total) {
			ctn_offset += story_per_page;
			try {
				retrieveContentItems(false);
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			DownloadStoryService.publishResults(ctx,
					DownloadStoryService.RESULT.TOAST_MSG, null, null, null,
					ctx.getString(R.string.last_page));
		}
	}
	
	/**
	 * Page list for the library, same layout as the category list but with ctn_total as the upper
	 * limit of each range.
	 */
	public void ctnGoSelectPage() {
		int n;
		final String[] items=new String[ctn_max_page];
		for (n=0; n<ctn_max_page; n++) {
			items[n]=ctx.getString(R.string.ctn_page)+" "+(n+1)+"  --  ["+(story_per_page*n+1)+"-"+Math.min((n+1)*story_per_page,ctn_total)+"]";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.pageList))
		.setIconAttribute(R.attr.ctmIconList).setCancelable(true)
		.setSingleChoiceItems(items, ctn_page-1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				ctn_offset = story_per_page * item;
				ctn_page=item+1;
				try {
					retrieveContentItems(false);
				} catch (ExecutionException | InterruptedException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Only changes read_chapter and draws again. A chapter that is out of range and has no loaded
	 * sections is corrected by reRenderView: below 0 goes to chapter 1, above the limit to the
	 * last chapter.
	 */
	public void readGoPreviousPage() {
		if (rBook != null && rBookBk != null) {
			rBookBk.addProperty("read_chapter", rBookBk.get("read_chapter").getAsInt()-1);
			reRenderView();
		}
	}
	
	public void readGoNextPage() {
		if (rBook != null && rBookBk != null) {
			rBookBk.addProperty("read_chapter", rBookBk.get("read_chapter").getAsInt()+1);
			reRenderView();
		}
	}
	
	/**
	 * Shows one entry per chapter from 0 up to the highest number. That number is the book's
	 * chapter count or the largest numeric key in "chs" if that is higher.
	 */
	public void readGoSelectPage() {
		if (rBook == null || rBookBk == null) return;
		Bundle chs = rBook.getBundle("chs");
		if (chs == null || chs.size() <= 0) return;

		int n, maxCh = rBookBk.get("chapter").getAsInt();
		for (String key: chs.keySet()) {
			try {
				// Non-numeric keys in "chs" are skipped. For example, keys "0","1","7" with a
				// chapter count of 5 give maxCh 7.
				int cn = Integer.parseInt(key);
				if (cn > maxCh) maxCh = cn;
			} catch (Exception ignored) { }
		}
		// Stored so that readSpeakNextChapter and the prefetch in reRenderView use the same upper
		// limit.
		rBook.putInt("maxChapters", maxCh);
		final String[] items=new String[maxCh+1];
		for (n=0; n<=maxCh; n++) {
			String ch=String.valueOf(n);
			Bundle c = chs.getBundle(ch);
			if (c==null) c=new Bundle();
			// A chapter without a header bundle is still listed, with placeholders for its name
			// and date.
			items[n]=ch+". "+c.getString("name","???")+"\n     "+c.getString("date","---");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.chapterList))
		.setIconAttribute(R.attr.ctmIconList).setCancelable(true)
		.setSingleChoiceItems(items, rBookBk.get("read_chapter").getAsInt(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				rBookBk.addProperty("read_chapter", item);
				reRenderView();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void readScrollUp() {
		ListView sc=(ListView) mView.findViewById(R.id.read_flow);
		// Scrolls by five rows, not by pixels.
		if (sc!=null) sc.smoothScrollByOffset(-5);
	}
	
	public void readScrollDown() {
		ListView sc=(ListView) mView.findViewById(R.id.read_flow);
		if (sc!=null) sc.smoothScrollByOffset(5);
	}

	/**
	 * Reloads the current chapter from its web address. saveToDB makes reRenderView store the text
	 * once it arrives, and retryWeb stops reRenderView from starting another web load by itself.
	 */
	public void readLoadChapterFromWeb() {
		if (rBook == null || rBookBk == null) return;
		rBook.putBoolean("saveToDB", true);
		rBook.putBoolean("retryWeb", true);
		String ch = rBook.getString("curChapter");
		// A locked chapter is reported and not fetched.
		if (ch != null && DB.isChapterLockedV5(rBookBk, Integer.parseInt(ch))) {
			MainActivity.msg("Current chapter " + ch + " is LOCKED!");
		} else {
			// Without curChapter, the chapter in the book JSON is used, and "0" if that is also
			// missing.
			if (ch == null) ch = rBookBk.get("read_chapter").getAsString();
			if (ch == null) ch = "0";
			Bundle chsB = rBook.getBundle("chs");
			Bundle chB = null;
			if (chsB != null) chB = chsB.getBundle(ch);
			// Header details come from the cached "chs" when present, otherwise from a lookup that
			// goes to the web.
			if (chB == null) chB = findChapterDetails(rBookBk, ch, true, false);
			// Only one web read runs at a time. The previous one is cancelled before the new one
			// starts.
			if (MainActivity.rdWeb != null) MainActivity.rdWeb.cancel(true);
			MainActivity.rdWeb = new MainActivity.readWeb(ctx, rBookBk, Integer.parseInt(ch),
					chB.getString("url"), chB.getString("name"));
			MainActivity.rdWeb.run();
		}
	}
	
	/**
	 * Looks up the details from stored data only, and still writes any web result to the database.
	 */
	public static Bundle findChapterDetails(JsonObject bk, String ch) {
		return findChapterDetails(bk, ch, false, false);
	}
	
	/**
	 * Returns a bundle with the chapter's number, name, date and url. Chapter "-1" is treated as
	 * chapter 0, the story page.
	 */
	public static Bundle findChapterDetails(JsonObject bk, String ch, boolean fromWeb, boolean ignoreUpdateDB) {
		Bundle chB = new Bundle();
		if (ch.equals("-1")) ch = "0";
		switch (bk.get("mc_name").getAsString()) {
			// For these three sites the details come from a getChDetails task. get() is called on
			// it before chs is read, so the caller waits for the task's result.
			case "Hongsamut":
			case "Niyay":
			case "Tunwalai":
				if (chDt != null) chDt.cancel(true);
				chDt = new getChDetails(ctx, bk, ch, fromWeb, ignoreUpdateDB);
				chDt.run ();
				try {
					chDt.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
				if (chDt.chs != null) chB = chDt.chs.getBundle(ch);
				break;
			default :
				// For every other site the url is built directly. Story types other than 1 at a
				// chapter other than 0 use viewlongc.php with id and chapter; otherwise view.php
				// with id gives the story page.
				chB.putInt("ch", Integer.parseInt(ch));
				chB.putString("name", "???");
				chB.putString("date", "???");
				chB.putString("url", (bk.get("type").getAsInt()!=1 && !ch.equals("0") ?
						ctx.getString(R.string.webDekDWriter)+bk.get("username").getAsString()+"/story/viewlongc.php?id="+bk.get("id").getAsString()+"&chapter="+ch :
						ctx.getString(R.string.webDekDWriter)+bk.get("username").getAsString()+"/story/view.php?id="+bk.get("id").getAsString()));
				break;
		}
		// A site lookup that found no bundle for the chapter is reported. The caller gets a bundle
		// whose name is "???" and which has no url.
		if (chB == null) {
			DownloadStoryService.publishResults(ctx,
					DownloadStoryService.RESULT.TOAST_MSG, null, null, null,
					"Error: Cannot find chapter "+ch+" details! "+bk.get("title").getAsString());
			chB = new Bundle();
			chB.putString("name", "???");
		}
		return chB;
	}
	
	/**
	 * Stops speech and clears all queued state. When no speaker exists, it tries to build one so
	 * that a later play can work.
	 */
	public static void stopSpeak() {
		speakNow = false;
		if (mSpeaker != null) {
			mSpeaker.stop();
		} else {
			speakerInit();
		}
		cleanAllTts();
		sendBroadcastAction (DownloadStoryService.RESULT.MACT_UPDATEMENU, null, null);
	}
	
	/**
	 * Returns the row where speech last highlighted. If that row is an image, the next text row is
	 * returned.
	 */
	public TextView findCurrentReadTextView() {
		TextView c = null;
		if (getContentId() == R.layout.fragment_read) {
			ListView sc=(ListView) mView.findViewById(R.id.read_flow);
			readViewAdapter adp = (readViewAdapter) sc.getAdapter();
			View v = getViewByPosition(adp.getLastHighlightPosition(), sc);
			if (v instanceof TextView) {
				c = (TextView)v;
			} else {
				c = findNextTextView(v);
			}
		}
		return c;
	}
	
	/**
	 * Starts continuous reading from the last highlighted text row. Without a loaded book,
	 * speakNow is cleared, so the call only stops speech.
	 */
	public void readSpeakNow() {
		if (rBook == null || rBookBk == null) speakNow = false;
		if (mSpeaker == null) speakerInit();
		// The TTS-unavailable notice is shown when no engine is listed or the speaker could not be
		// created.
		if (ttsEngineList.size() <= 0 || mSpeaker == null) {
			DownloadStoryService.publishResults(ctx,
					DownloadStoryService.RESULT.TOAST_MSG, null, null, null,
					ctx.getString(R.string.tts_notAvailable));
		} else {
			// Speech starts only when reading is wanted, text-to-speech is enabled in the
			// preferences and an engine was chosen. Otherwise everything is stopped, and the
			// disabled notice is shown when the preference is off.
			if (speakNow && MainActivity.getPref.getBoolean("enable_tts", true) && ttsEngineName != null) {
				speakView = findCurrentReadTextView();
				mSpeaker.speak();
				((MainActivity) ctx).updateMenu();
			} else {
				stopSpeak();
				if (!MainActivity.getPref.getBoolean("enable_tts", true))
					DownloadStoryService.publishResults(ctx,
							DownloadStoryService.RESULT.TOAST_MSG, null, null, null,
							ctx.getString(R.string.tts_disabled));
			}
		}
	}
	
	/**
	 * Works only on the reader screen above chapter 0. The flag makes the redraw start speaking
	 * the new chapter from its first row.
	 */
	public void readSpeakPrevChapter() {
		if (getContentId() == R.layout.fragment_read && rBook != null && rBookBk != null && rBookBk.get("read_chapter").getAsInt() > 0) {
			speakNextChapter = true;
			readGoPreviousPage();
		}
	}
	
	/**
	 * Called when a chapter runs out. It moves on only when the speak_next_chapter preference is
	 * on, which it is by default.
	 */
	public void autoReadSpeakNextChapter() {
		if (MainActivity.getPref.getBoolean("speak_next_chapter", true)) {
			readSpeakNextChapter();
		}
	}

	public void readSpeakNextChapter() {
		if (getContentId() == R.layout.fragment_read && rBook != null && rBookBk != null) {
			// Uses maxChapters when readGoSelectPage has stored it, otherwise the book's chapter
			// count, so speech stops after the last chapter.
			int maxCh = rBook.getInt("maxChapters", rBookBk.get("chapter").getAsInt());
			if (rBookBk != null && rBookBk.get("read_chapter").getAsInt() < maxCh) {
				speakNextChapter = true;
				readGoNextPage();
			}
		}
	}
	
	/**
	 * Moves speech forward after an utterance ends. A row the user tapped wins; otherwise the
	 * current row loses its highlight and the next text row is spoken. If no row is left, speech
	 * stops and the end-of-chapter bell rings.
	 */
	public void speakNext(int curPos) {
		if (speakViewNext != null) {
			speakViewAt(speakViewNext);
		} else if (speakView !=null && mSpeaker != null) {
			ListView sc=(ListView) mView.findViewById(R.id.read_flow);
			// A negative curPos means the current row is the one held in speakView's tag.
			int curTag = curPos < 0 ? (int) speakView.getTag() : curPos;
			speakView = (TextView) getViewByPosition(curTag, sc);
			if (speakView != null) speakView.setBackgroundResource(R.color.Transparent);

			if (speakNow) {
				speakView = findNextTextView(speakView);
				if (speakView == null) {
					stopSpeak();
					((MainActivity) ctx).endChapterBell();
				} else {
					try {
						mSpeaker.speak();
					} catch (Exception e) {
						e.printStackTrace();
						stopSpeak();
					}
				}
			} else {
				stopSpeak();
			}
		} else {
			// With no current row but reading still wanted, speech starts again from the last
			// highlight.
			if (speakNow) readSpeakNow();
		}
    }

	/**
	 * Reads or sets the media volume as a percentage. A negative vol returns the current level,
	 * for example 9 of 15 gives 60. Values from 0 set it, clamped to 100, so 50 of 15 sets level 7
	 * through integer division. When setting, the result is the level before the change, not a
	 * percentage.
	 */
	public int changeSpeechVolume(int vol) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int curVol = 1;  // 1 default in case am=null
		if (am != null) {
			int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (vol < 0) {
				curVol = curVol*100/maxVol;
			} else {
				if (vol > 100) vol = 100;
				am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol*vol/100, 0);
			}
		}
		return curVol;
	}

	/**
	 * Starts speaking from the given row. Speech is stopped first so the queues are empty, and the
	 * queued row is cleared afterwards.
	 */
	public void speakViewAt (TextView v) {
		stopSpeak();
		if (MainActivity.getPref.getBoolean("enable_tts", true) && v != null) {
			speakView = v;
			speakNow = true;
			if (mSpeaker != null) mSpeaker.speak();
			else stopSpeak();
			((MainActivity) ctx).updateMenu();
		} else if (!MainActivity.getPref.getBoolean("enable_tts", true)) {
			DownloadStoryService.publishResults(ctx,
					DownloadStoryService.RESULT.TOAST_MSG, null, null, null,
					ctx.getString(R.string.tts_disabled));
		}
		speakViewNext = null;
	}
	
	/**
	 * Same broadcast as sendBroadcastAction but with the SPEAK code, carrying the finished
	 * utterance id in the message extra.
	 */
	public static void sendSpeechDone(String utteranceId) {
		Intent intent = new Intent();
		intent.setAction(MainActivity.BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("result", DownloadStoryService.RESULT.SPEAK);
		intent.putExtra("result message.", utteranceId);
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Walks forward from the row in v's tag and skips image rows. Past the last row it returns
	 * null, which speakNext takes as the end of the chapter. v's tag must be an Integer row
	 * position.
	 */
	public TextView findNextTextView (View v) {
		View nxt = null;
		if (v != null && getContentId() == R.layout.fragment_read) {
			ListView sc = (ListView) mView.findViewById(R.id.read_flow);
			if (sc != null) {
				int pos = (int) v.getTag();
				do {
					pos += 1;
					nxt = getViewByPosition(pos, sc);
				} while (nxt != null && !(nxt instanceof TextView));
			}
		}
		return (TextView)nxt;
	}
	
	/**
	 * Gets the View object at the given position of the listView.
	 * @param pos can be any position, even larger than the number of entries in the ListView
	 * @param listView the ListView which contains the view at the position
	 * @return the view at the given position, or null if the listView is null or the pos argument
	 * is out of range
	 */
	public static View getViewByPosition(int pos, ListView listView) {
		View view = null;
		if (listView != null) {
			// Positions outside the adapter return null, so findNextTextView stops at the end of
			// the list.
			if (pos >= 0 && pos < listView.getAdapter().getCount()) {
				int firstListItemPosition = listView.getFirstVisiblePosition();
				int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

				// Example: first visible row 10 with 8 children covers rows 10–17, so row 12 is
				// child 2.
				if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
					int childIndex = pos - firstListItemPosition;
					view = listView.getChildAt(childIndex);
				} else {
					// An off-screen row is built fresh by the adapter with no convertView. It is
					// not attached to the list, so background changes on it are not shown.
					view = listView.getAdapter().getView(pos, null, listView);
				}
			}
		}
		return view;
	}
	
	/**
	 * Redraws the current screen's cards with the fade animation.
	 */
	public void reRenderGrid () {
		reRenderGrid (true);
	}
	
	/**
	 * The animated form rebuilds each card one after another. The plain form only resizes the
	 * existing card icons, for example after a size change.
	 */
	public void reRenderGrid (boolean animated) {
		FlowLayout flow = null;
		MainActivity mAct = (MainActivity) ctx;
		ArrayList<BookFragment> books = null;
		switch (getContentId()) {
			case R.layout.fragment_category:
				flow = (FlowLayout) mView.findViewWithTag("catFlow");
				books = catBooks;
				// The title shows the range of books on screen, counted from 1.
				mAct.mTitle = getArguments().getString("layoutTitle")+"  ["+(cat_offset+1)+"-"+(cat_offset+catBooks.size())+"]";
				mAct.restoreActionBar();
				break;
			case R.layout.fragment_content:
				flow = (FlowLayout) mView.findViewWithTag("ctnFlow");
				books = ctnBooks;
				mAct.mTitle = getArguments().getString("layoutTitle")+"  ["+(ctn_offset+1)+"-"+(ctn_offset+ctnBooks.size())+"]";
				break;
			case R.layout.fragment_search:
				flow = (FlowLayout) mView.findViewWithTag("searchFlow");
				books = searchBooks;
				flow.requestLayout();
				mAct.mTitle = getArguments().getString("layoutTitle")+"  ["+(search_offset+1)+"-"+(search_offset+searchBooks.size())+"]";
				break;
			default:
				break;
		}
		// Restores the bar for all layouts. For the category screen this is a second call after
		// the one above.
		mAct.restoreActionBar();
		if (flow != null && books != null) {
			if (animated) {
				// A new random chainId makes an earlier chain that is still running stop at its
				// next step, because that chain compares its own CID.
				chainId = new Random().nextInt();
				reRenderGridChain (chainId, getContentId(), books, flow, 0);
			} else {
				int idx, nChild = flow.getChildCount();
				ImageView v;
				for (idx=0; idx < nChild; idx++) {
					try {
						v=(ImageView) flow.getChildAt(idx).findViewById(R.id.Icon);
						BookFragment.updateIconSize (v);
						v.requestLayout();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
    /**
     * Chapter keys in the order they were loaded. reRenderView keeps at most five and removes the
     * sections of older chapters from rBook.
     */
    public static ArrayList<String> rBookReadChapters = new ArrayList<String>();
    /**
     * First visible row of each chapter, keyed by DownloadStoryService.getTName. The scroll
     * listener writes the entries of other chapters to the database and removes them.
     */
    public static Bundle readChapterScrollPos = new Bundle();

    /**
     * Rebuilds the card at idx and then continues with idx+1. Each next step runs from an
     * animation end or a delayed handler, so the stack does not grow. The chain stops when chainId
     * or the screen changes, or when the list ends.
     */
    public void reRenderGridChain(int CID, int LID, final ArrayList<BookFragment> books, final ViewGroup vp, final int idx) {
        if (chainId == CID && getContentId() == LID && idx < books.size()) {
            final BookFragment cb = books.get(idx);
            if (vp.indexOfChild(cb.mView) >= 0) {

                // A card that is already shown fades out over 10 ms, is replaced at the same index
                // by a fresh view, and that view fades in over 200 ms.
                fadeOut(cb.mView, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        try {
                            vp.removeView(cb.mView);
                            View nv = cb.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null);
                            if(nv != null){
                                cb.updateIconSize();
                                vp.addView(nv, idx);
                                fadeIn(nv, null, 200);
                            }
                            reRenderGridChain(CID, LID, books, vp, idx+1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                }, 10);
            }
            else{

                final View nv = cb.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null);
                if(nv != null){
                    vp.addView(nv, idx);
                    fadeIn(nv, null, 200);
                }
                // The handler uses the calling thread's looper, so the chain has to run on the
                // main thread. The 20 ms delay spreads the new cards over frames.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reRenderGridChain(CID, LID, books, vp, idx+1);
                    }
                }, 20);
            }
        }
    }
    /**
     * Redraws the current screen from the static state. For the reader it also loads missing
     * chapters, stores reading progress and restores scroll or speech.
     */
    public void reRenderView() {
        final MainActivity mAct = (MainActivity) ctx;
        switch (getContentId()) {
            case R.layout.fragment_category: {

                FlowLayout flow = (FlowLayout)mView.findViewWithTag("catFlow");
                chainId = new Random().nextInt();
                // Category, library and search cards are rebuilt through a fresh animation chain.
                // The title shows the range counted from 1, for example [31-60].
                reRenderGridChain(chainId, getContentId(), catBooks, flow, 0);
                mAct.mTitle = getArguments().getString("layoutTitle") + "  ["+(cat_offset+1)+"-"+(cat_offset+catBooks.size())+"]";
                mAct.restoreActionBar();
                break;
            }
            case R.layout.fragment_content: {

                FlowLayout flow = (FlowLayout)mView.findViewWithTag("ctnFlow");
                chainId = new Random().nextInt();
                reRenderGridChain(chainId, getContentId(), ctnBooks, flow, 0);
                mAct.mTitle = getArguments().getString("layoutTitle") + "  ["+(ctn_offset+1)+"-"+(ctn_offset+ctnBooks.size())+"]";
                mAct.restoreActionBar();
                break;
            }
            case R.layout.fragment_download: {

                AnimatedExpandableListView dlFlow = (AnimatedExpandableListView)mView.findViewWithTag("dwnFlow");
                // A new adapter reads the download service's entries again, so the list matches
                // what is queued now.
                loadViewAdapter mLoadAdapter = new loadViewAdapter(ctx);
                dlFlow.setAdapter(mLoadAdapter);
                dlFlow.setFastScrollEnabled(true);
                dlFlow.setSmoothScrollbarEnabled(true);
                dlFlow.setGroupIndicator(null);
                break;
            }
            case R.layout.fragment_read: {

                // Nothing is drawn until both the reader bundle and the book JSON exist.
                if(rBook != null && rBook.size() > 0 && rBookBk != null){

                    final ListView lFlow = (ListView)mView.findViewWithTag("readFlow");
                    final int read_ch = rBookBk.get("read_chapter").getAsInt();
                    // Uses the reader's size and spacing when set, otherwise the font_size and
                    // line_spacing preferences, which are stored as strings.
                    final int txtSize = rBook.getInt("text_size", Integer.parseInt(MainActivity.getPref.getString("font_size", "18")));
                    final float lineSpacing = rBook.getFloat("line_spacing", Float.parseFloat(MainActivity.getPref.getString("line_spacing", "1.2")));
                    final String ch = String.valueOf(read_ch);

                    // "chs" holds the chapter headers. The chapter's text sections are stored in
                    // rBook under the chapter number itself.
                    Bundle chs = rBook.getBundle("chs");
                    Bundle sects = rBook.getBundle(ch);
                    // Stored so that readLoadChapterFromWeb reloads the chapter that is on screen.
                    rBook.putString("curChapter", ch);
                    int curScrollPos = 0;
                    Bundle chB = null;
                    if (chs != null) {
                        chB = chs.getBundle(ch);
                    }
                    if (chB == null) {
                        chB = findChapterDetails(rBookBk, ch);
                    }

                    int maxCh = rBook.getInt("maxChapters", rBookBk.get("chapter").getAsInt());
                    // No sections means the chapter text is not loaded yet. The code either
                    // corrects the chapter number or starts a load, and a later call draws the
                    // text.
                    if (sects == null) {
                        // Going below chapter 0 jumps to chapter 1, not 0, and draws again.
                        if(read_ch < 0){
                            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.first_chapter));
                            rBookBk.addProperty("read_chapter", 1);
                            reRenderView();
                            break;
                        }
                        else if(read_ch > maxCh){
                            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.last_chapter));
                            rBookBk.addProperty("read_chapter", rBookBk.get("chapter").getAsInt());
                            reRenderView();
                            break;
                        }
                        // check if is 'read from web'
                        String msg = null;
                        // In web-reading mode the first miss loads the chapter from its url.
                        // retryWeb marks that this attempt was made, so a second miss asks the
                        // user instead of looping.
                        if (rBook.getBoolean("fromWeb") == true) {

                            // check if has tried to read from web
                            if (rBook.getBoolean("retryWeb") == true) {
                                msg = ctx.getString(R.string.load_chapter_from_web);
                            }
                            else if (chB.getString("url") != null) {
                                rBook.putBoolean("retryWeb", true);
                                if (MainActivity.rdWeb != null) {
                                    MainActivity.rdWeb.cancel(true);
                                }
                                MainActivity.rdWeb = new MainActivity.readWeb(ctx, rBookBk, read_ch, chB.getString("url"), chB.getString("name"));
                                MainActivity.rdWeb.run();
                            }
                        }
                        else {
                            // check if has tried to read from web
                            if (rBook.getBoolean("retryWeb") == true) {
                                msg = ctx.getString(R.string.load_chapter_from_web);
                            }
                            // read from database
                            else {
                                // In local mode the first miss reads the chapter from the database
                                // and passes true where the prefetch below passes false.
                                MainActivity.onReadDbDone(ctx, rBookBk, read_ch, null, true);
                            }
                        }

                        // The question about loading from the web is asked only when a message was
                        // set and the chapter has a url to load.
                        if (msg != null && chB.getString("url") != null) {
                            final Bundle chBs = chB;
                            AlertDialog alert = null;
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                                alertDialogBuilder
                                        .setTitle(getString(R.string.CH) + ch + " " + chBs.getString("name"))
                                        .setIconAttribute(R.attr.ctmIconQuestion).setMessage(msg).setCancelable(false)
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                rBook.putBoolean("retryWeb", true);
                                                if (MainActivity.rdWeb != null) {
                                                    MainActivity.rdWeb.cancel(true);
                                                }
                                                MainActivity.rdWeb = new MainActivity.readWeb(ctx, rBookBk, read_ch, chBs.getString("url"), chBs.getString("name"));
                                                MainActivity.rdWeb.run();
                                            }
                                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                alert = alertDialogBuilder.create();
                                alert.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                MainActivity.alertBox("Error", msg);
                            }
                        }
                    }
                    else {

                        // offer to save a chapter read from the web for a stored story
                        if (rBook.getBoolean("fromWeb") == true
                                && DB.getStoryByUserId(rBookBk.get("username").getAsString(), rBookBk.get("id").getAsLong()) != null) {

                            final Bundle finalChB = chB;
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                            alertDialogBuilder
                                    .setTitle(ctx.getString(R.string.CH) + ch + " " + chB.getString("name"))
                                    .setIconAttribute(R.attr.ctmIconQuestion).setMessage(ctx.getString(R.string.save_chapter)).setCancelable(false)
                                    .setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (MainActivity.wrDb != null) {
                                                MainActivity.wrDb.cancel(true);
                                            }
                                            MainActivity.wrDb = new DBOpt.writeChapterSectionsToDb(ctx, rBookBk, read_ch, finalChB.getString("name"), sects);
                                            MainActivity.wrDb.run();
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        }

                        // Cleared after a successful draw, so the next missing chapter may again
                        // try one load by itself.
                        rBook.putBoolean("retryWeb", false);
                        // Only local reading records the last story and the read chapter in the
                        // preferences and the Stories table. Web reading leaves them unchanged.
                        if (rBook.getBoolean("fromWeb") != true) {
                            MainActivity.setPref.putLong("last_story_id", rBookBk.get("id").getAsLong()).commit();
                            MainActivity.setPref.putString("last_story_username", rBookBk.get("username").getAsString()).commit();
                            // read_chapter is stored as a string here. getAsInt still parses it
                            // when it is read later.
                            rBookBk.addProperty("read_chapter", ch);
                            MainActivity.DB.updateStoryReadChapterById(rBookBk.get("username").getAsString(), rBookBk.get("id").getAsLong(), rBookBk.get("read_chapter").getAsInt());
                        }

                        // Set by readLoadChapterFromWeb: the chapter just loaded is written to the
                        // database once, and the reader leaves web mode.
                        if (rBook.getBoolean("saveToDB", false) == true) {
                            rBook.putBoolean("saveToDB", false);
                            if (MainActivity.wrDb != null) {
                                MainActivity.wrDb.cancel(true);
                            }
                            MainActivity.wrDb = new DBOpt.writeChapterSectionsToDb(ctx, rBookBk, read_ch, chB.getString("name"), sects);
                            MainActivity.wrDb.run();
                            rBook.putBoolean("fromWeb", false);
                        }
                        try {
                            String tName = DownloadStoryService.getTName(rBookBk, read_ch);
                            // The saved position is looked up first in memory, then in the
                            // "scrollPos" field of the JSON in section "0", then 0. If any step
                            // throws, the value comes from the database.
                            curScrollPos = readChapterScrollPos.getInt(tName, -1);
                            if(curScrollPos < 0){
                                Bundle sectB = sects.getBundle("0");
                                JsonElement jel = new JsonParser().parse((sectB != null) ? sectB.getString("blob", "") : "");
                                JsonObject fg;
                                if (jel.isJsonNull()){
                                    fg = new JsonObject();
                                }
                                else{
                                    fg = jel.getAsJsonObject();
                                }
                                if(fg.get("scrollPos") == null){
                                    curScrollPos = 0;
                                }
                                else{
                                    curScrollPos = fg.get("scrollPos").getAsInt();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            curScrollPos = DB.getChapterScrollPos(rBookBk, read_ch);
                        }

                        // collect the lines of all sections, from section 1 until one is missing
                        int sect = 1;
                        Bundle s = sects.getBundle(String.valueOf(sect));
                        List<String> aStr = new ArrayList<String>();
                        while (s != null) {
                            String blob = s.getString("blob");
                            if (blob != null) {
                                // Each carriage-return-separated piece becomes one row, so "a\rb"
                                // gives two rows. Section "0" is not included in the text.
                                aStr.addAll(Arrays.asList(blob.split("\\r")));
                            }
                            sect++;
                            s = sects.getBundle(String.valueOf(sect));
                        }
                        final readViewAdapter mAdapter = new ContentFragment.readViewAdapter(ctx, aStr, txtSize, lineSpacing);
                        // When speech continues into this chapter it starts highlighted at row 0;
                        // otherwise the saved row is highlighted.
                        mAdapter.setHighlightPosition(speakNextChapter ? 0: curScrollPos);

                        lFlow.setAdapter(mAdapter);
                        lFlow.setFastScrollEnabled(true);
                        lFlow.setSmoothScrollbarEnabled(true);

                        // Long-pressing a row opens the read options. Returning false leaves the
                        // event to other handlers.
                        lFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> listView, View arg1, int pos, long id) {
                                mAct.showReadOptionDialog();
                                return false;
                            }
                        });
                        lFlow.setOnScrollListener(new ListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // On each stop of scrolling the first visible row is stored for
                                // this chapter. Row 0 is written only when no entry exists yet.
                                if(scrollState == SCROLL_STATE_IDLE){
                                    int fPos = view.getFirstVisiblePosition();
                                    final String tName = DownloadStoryService.getTName(rBookBk, read_ch);
                                    if(fPos > 0 || readChapterScrollPos.get(tName) == null){
                                        readChapterScrollPos.putInt(tName, fPos);
                                    }
                                    // Entries left from other chapters are written to the database
                                    // through setReadScrollPos and removed from memory. Keys that
                                    // do not split into user, story id and chapter are removed
                                    // without being written.
                                    if(readChapterScrollPos.size() > 1){
                                        for (String T : readChapterScrollPos.keySet()) {
                                            if (T != null) {
                                                try {
                                                    if( ! tName.equals(T)){
                                                        String c[] = DownloadStoryService.tNameRef(T);
                                                        if (c.length == 3) {
                                                            setReadScrollPos scTk = new setReadScrollPos(c[0], Long.parseLong(c[1]), Integer.parseInt(c[2]), readChapterScrollPos.getInt(T));
                                                            scTk.run();
                                                        }
                                                        readChapterScrollPos.remove(T);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // Example: after reading chapters 1 to 6 in order, "1" is removed from the
                        // list and its sections are dropped from rBook.
                        if(rBookReadChapters.indexOf(ch) < 0){
                            rBookReadChapters.add(ch);
                        }
                        while (rBookReadChapters.size() > 5){
                            rBook.remove(rBookReadChapters.remove(0));
                        }
                        // load next chapter
                        new Thread(new Runnable() {
                            public void run() {
                                int maxCh = rBook.getInt("maxChapters", rBookBk.get("chapter").getAsInt());
                                if(read_ch >= 0 && read_ch < maxCh && rBook.get(String.valueOf(read_ch + 1)) == null){
                                    MainActivity.onReadDbDone(ctx, rBookBk, read_ch + 1, null, false);
                                }
                            }
                        }).start();
                    }
                    // Any running speech is stopped on every reader redraw. The posted step below
                    // starts it again when a chapter change asked for it.
                    stopSpeak();
                    // Example title: "Book : Chapter name [3/10]", with the book's chapter count
                    // as the second number.
                    mAct.mTitle = rBookBk.get("title").getAsString() + " : " + chB.getString("name") + " [" + ch + "/" + rBookBk.get("chapter").getAsString() + "]";
                    // Switches the action bar to the reader menu and inflates it again at once if
                    // a menu already exists.
                    MainActivity.mBar = R.menu.read;
                    if (MainActivity.curMenu != null) {
                        MainActivity.curMenu.clear();
                        mAct.getMenuInflater().inflate(MainActivity.mBar, MainActivity.curMenu);
                    }
                    mAct.updateMenu();
                    mAct.restoreActionBar();
                    final int finalCurScrollPos = curScrollPos;
                    // Posted so the selection runs after the list has laid out the new adapter.
                    lFlow.post(new Runnable() {
                        @Override
                        public void run() {
                            if(speakNextChapter == true){
                                lFlow.setSelection(0);
                                speakNow = true;
                                readSpeakNow();
                            }
                            else{
                                String tName = DownloadStoryService.getTName(rBookBk, read_ch);
                                // The position being restored is also put back into memory, so the
                                // scroll listener has a value for this chapter before the first
                                // scroll.
                                readChapterScrollPos.putInt(tName, finalCurScrollPos);
                                lFlow.setSelection(finalCurScrollPos);
                            }
                            // Cleared after use so a later redraw restores the scroll position
                            // instead of speaking.
                            speakNextChapter = false;
                        }
                    });
                }
                break;
            }

            case R.layout.fragment_search: {

                FlowLayout flow = (FlowLayout)mView.findViewWithTag("searchFlow");
                chainId = new Random().nextInt();
                reRenderGridChain(chainId, getContentId(), searchBooks, flow, 0);
                mAct.mTitle = getArguments().getString("layoutTitle") + "  ["+(search_offset+1)+"-"+(search_offset+searchBooks.size())+"]";
                mAct.restoreActionBar();
                break;
            }
        }
    }

    /**
     * Moves the speech highlight to row pos. The old row is cleared and the new row coloured only
     * if they are on screen, because off-screen rows are drawn by getView with the adapter's
     * static highlight.
     */
    public View readSetHighlightPosition(int pos, boolean autoScroll) {
        View v = null;
        if (getContentId() == R.layout.fragment_read){
            final ListView sc = (ListView) mView.findViewById(R.id.read_flow);
            readViewAdapter adp = (readViewAdapter) sc.getAdapter();
            TypedValue cValue = new TypedValue();
            // The highlight colour comes from the theme attribute, so it follows the current
            // theme.
            ctx.getTheme().resolveAttribute(R.attr.ctmHighLightBackground, cValue, true);
            adp.setHighlightColor(cValue.resourceId);

            int firstPos = sc.getFirstVisiblePosition();
            int lastPos = sc.getLastVisiblePosition();
            int curPos = adp.getHighlightPosition();
            if (curPos >= firstPos && curPos <= lastPos){
                try {
                    v = getViewByPosition(curPos, sc);
                    v.setBackgroundResource(R.color.Transparent);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The adapter's highlight must change before the notification is shown, because the
            // notification may read the current position.
            adp.setHighlightPosition(pos);
            ((MainActivity) ctx).showTtsNotification();

            v = getViewByPosition(pos, sc);
            if (v != null) {
                try {
                    if (pos >= firstPos && pos <= lastPos){
                        v.setBackgroundResource(cValue.resourceId);
                    }
                    if (autoScroll){
                        // Centres the row. The offset from the top is half the list height minus
                        // half the row height, for example 600 and 60 give 270 px, over 250 ms.
                        sc.smoothScrollToPositionFromTop(pos, sc.getHeight()/2 - v.getHeight()/2, 250);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return v;
    }
    // Static fragment data
    public static Bitmap tempPic; // temp book picture for full screen view
    /**
     * Values for the sort parameter of web 2's feed, indexed by cat_sort. getPrefUpdate loads
     * them.
     */
    public static String[] nySort;

	// Category variables //0:หมวดนิทาน, 00:นิทาน //0:DeakD 1:Hongsamut 2:Niyay // StoryType & ContentType

    // Content variables
    public static int ctn_sort = 0;

    // Search variables //0:DeakD 1:Hongsamut 2:Niyay //0:story // store context for later use
    private static getJson jsTk;
    /**
     * Running library query. retrieveContentItems cancels it before starting a new one.
     */
    private static getLibBooks lbTk;
    /**
     * Shared progress dialog that the show methods dismiss. It is not created in this class.
     */
    private static ProgressDialog mProgressDialog = null;

    // Refresh list
    public void retrieveContentItems(boolean append) throws ExecutionException, InterruptedException{
        // The category preferences are loaded again before each fetch, so the labels and cat_web
        // match what is stored even on other screens.
        getPrefUpdate();

        String urlStr="", optStr="";
        String catWeb = "DekD";
        switch (getContentId()) {
            case R.layout.fragment_category: {
                // Splits only at the first colon: "2:15" gives "15", and a value without a colon
                // is used whole.
                String[] cc = cat_cat.split(":",2);
                String catId = (cc.length > 1) ? cc[1] : cat_cat;
                String catName = DB.getCategoryNameById(cat_cat);
                // Only one listing request runs at a time. A running one is cancelled and the user
                // is told.
                if (jsTk != null && !jsTk.isDone()) {
                    jsTk.cancel(true); //cancelled jobs before start a new one
                    DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG,
                            null, null, null, ctx.getString(R.string.cancel_attempt));
                }
                ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (cat_offset + 1) +
                        "-" + (cat_offset + catBooks.size()) + "]";
                ((MainActivity) ctx).updateMenu();
                ((MainActivity) ctx).restoreActionBar();

                // Build category ajax request
                if (!append) clearBook(catBooks);
                // Builds both a JSON body and a GET url. getJson sends the url's query through the
                // stored ajax parameters, and passes the JSON to the web-view fallback when that
                // fails.
                if (cat_web == 0) { //dekd
                    catWeb = "DekD";
                    JsonObject J = new JsonObject();
                    J.addProperty("searchType", -1);
                    J.addProperty("category", catId);
                    J.addProperty("isEnd", cat_status);
                    J.addProperty("storyType", cat_type);
                    J.addProperty("sortBy", cat_sort);
                    J.addProperty("limit", story_per_page);
                    J.addProperty("offset", cat_offset);
                    optStr = J.toString();
                    urlStr = ctx.getString(R.string.ajaxUrl) + "?_by=filter&offset=" + cat_offset + "&abstract=&advance" +
                            "-search=0&category=" + catId + "&is_end=" + cat_status + "&story_type=" + cat_type + "&sort_by=" + cat_sort + "&limit=" + story_per_page;
                } else if (cat_web == 1) { //จาก hongsamut
                    catWeb = "Hongsamut";
                    // optStr is the page parameter that getJson adds to the url with a page
                    // number, as url + "&page=" + n.
                    urlStr = getBaseUrl(1) + "fiction/";
                    optStr = "&page=";
                    if (cat_sort == 0)
                        urlStr = urlStr + "list?by=latestUpdateChapter&type_id=" + catId;
                    else if (cat_sort == 1)
                        urlStr = urlStr + "list?by=popular&type_id=" + catId;
                    else
                        urlStr = urlStr + "by-type?type_id=" + catId;
                } else if (cat_web == 2) { //จาก นิยาย
                    catWeb = "Niyay";
                    // Guards the array index when cat_sort came from a longer sort list.
                    if (cat_sort >= nySort.length) cat_sort = 0;
                    urlStr = getBaseUrl(2) + "mobile_app/feed.php?limit=" + story_per_page + "&cat=" + catId + "&show=" + nySort[cat_sort] + "&search=";
                    optStr = "&page=";
                } else if (cat_web == 3) { //จาก ทุนวาไล
                    catWeb = "Tunwalai";
                    String sortVal[] = ctx.getResources().getStringArray(R.array.cat_sort_list_tunwalai_value);
                    // Spaces become hyphens and , ( ) + / are removed before encoding. For example
                    // "Sci Fi (x)" becomes "Sci-Fi-x".
                    catName = catName.replaceAll("\\s","-").replaceAll("[,\\(\\)\\+/]","");
                    urlStr = getBaseUrl(3) + "stories/search/" + catId + "/" + Uri.encode(catName) + "?sort=" + Uri.encode(sortVal[cat_sort]);
                    optStr = "&page=";
                }
                // Request id 100 marks a category listing; 300 is a search and 200 a single-story
                // refresh.
                jsTk = new getJson(100, urlStr, optStr, catWeb, append, null);
                jsTk.run();
                break;
            }
            case R.layout.fragment_content:
                // A running library query is cancelled quietly, without a notice.
                if (lbTk != null && !lbTk.isDone()) {
                    lbTk.cancel(true); //cancelled jobs before start a new one
                }
                ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (ctn_offset + 1) +
                        "-" + (ctn_offset + ctnBooks.size()) + "]";
                ((MainActivity) ctx).updateMenu();
                ((MainActivity) ctx).restoreActionBar();

                if (!append) clearBook(ctnBooks);
                lbTk = new getLibBooks();
                lbTk.run();
                break;
            case R.layout.fragment_search:
                if (jsTk != null && !jsTk.isDone()) {
                    jsTk.cancel(true); //cancelled jobs before start a new one
                    DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG,
                            null, null, null, ctx.getString(R.string.cancel_attempt));
                }
                ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (search_offset + 1) +
                        "-" + (search_offset + searchBooks.size()) + "]";
                ((MainActivity) ctx).setBarTitle(((MainActivity) ctx).mTitle.toString());
                // Search type 0 searches story names and other types search writer names. The same
                // text goes into both JSON fields.
                if (search_web == 0) { //DeakD
                    catWeb = "DekD";
                    JsonObject J = new JsonObject();
                    J.addProperty("searchType", search_type);
                    J.addProperty("storyName", Uri.encode(search_str));
                    J.addProperty("writerName", Uri.encode(search_str));
                    J.addProperty("limit", story_per_page);
                    J.addProperty("offset", search_offset);
                    optStr = J.toString();
                    urlStr = ctx.getString(R.string.ajaxUrl) + (search_type == 0 ? "?story_name=" : "?writer_name=") + Uri.encode(search_str) + "&limit=" + story_per_page + "&offset=" + search_offset;
                } else if (search_web == 1) { //Hongsamut
                    catWeb = "Hongsamut";
                    // The page parameter name and the url's type value both depend on the search
                    // type: type 0 sends type=2, other types send type=1.
                    optStr = search_type == 1 ? "&AdminInfo2_page=" : "&InfoNiyai_page=";
                    urlStr = "http://hongsamut.com/main/site/search?keyword=" + Uri.encode(search_str) + "&ajax=yw0&type=" + (search_type == 0 ? "2" : "1");
                } else if (search_web == 2) { //Niyay
                    catWeb = "Niyay";
                    optStr = "&page=";
                    // Story search is paged by page number: offset 60 at 30 per page adds page 2.
                    if (search_type == 0) //story
                        urlStr = getBaseUrl(2) + "mobile_app/feed.php?limit=" + story_per_page + "&cat=&show=SEARCH&search=" + Uri.encode(search_str) + optStr + search_offset / story_per_page;
                    else { //writer
                        // Writer search is not paged. It uses a stored writer reference if one is
                        // set; otherwise the raw search text goes on as the "url", which getJson
                        // treats as a keyword because it does not start with http.
                        search_offset = 0;
                        if (search_ref != null) {
                            urlStr = getBaseUrl(2) + "storyapi?user_ref=" + search_ref;
                        } else {
                            urlStr = search_str;
                        }
                    }
                } else if (search_web == 3) { //Tunwalai
                    catWeb = "Tunwalai";
                    String s = search_type == 0 ? "stories/search" : "writer/search";
                    urlStr = getBaseUrl(3) + s + "?keyword=" + Uri.encode(search_str) ;
                    optStr = "&page=";
                }
                // Unlike the category case, the search list is cleared in showSearchItems and not
                // here.
                jsTk = new getJson(300, urlStr, optStr, catWeb,append, null);
                jsTk.run();
                break;
        }
    }

    // Update details of a book from stie
    public void updateStoryEntry(JsonObject bk, String tName, boolean force) {
        // The request time is recorded before anything else, so it is set whether or not a refresh
        // is sent.
        DB.setLastRequestUpdate(bk, Calendar.getInstance().getTimeInMillis());
        if (!force) {
            DB.updateStory(bk);
        } else {
            String optStr = "";
            String weburl;
            String catWeb = "";
            switch (bk.get("mc_name").getAsString()){
                case "Hongsamut":
                    catWeb = "Hongsamut";
                    // The bare story id is used. getJson sees a non-http url for request 200,
                    // takes the Hongsamut branch and loads that one story.
                    weburl = bk.get("id").getAsString();
                    break;
                case "Niyay":
                    catWeb = "Niyay";
                    weburl = getBaseUrl(2) + "storyapi?story_id=" + getNiyayId(bk);
                    break;
                case "Tunwalai":
                    catWeb = "Tunwalai";
                    String blob = (bk.get("blob") != null && !bk.get("blob").isJsonNull()) ? bk.get("blob").getAsString() : null;
                    // Uses the url stored in the book's blob, otherwise one built from the id and
                    // the encoded title.
                    weburl = DB.getBlobFlag(blob,"url", getBaseUrl(3) + "story/" + bk.get("id").getAsString() + "/" + Uri.encode(bk.get("title").getAsString()));
                    break;
                default: {
                    catWeb = "DekD";
                    JsonObject J = new JsonObject();
                    J.addProperty("searchType", 2);
                    J.addProperty("storyName", Uri.encode(bk.get("title").getAsString()));
                    J.addProperty("writerName", Uri.encode(bk.get("aliasname").getAsString()));
                    J.addProperty("limit", story_per_page);
                    J.addProperty("offset", 0);
                    optStr = J.toString();
                    // The alias sent in the url has its parenthesised part removed, for example
                    // "Pen (X)" becomes "Pen ". The JSON body keeps the full alias.
                    weburl = ctx.getString(R.string.ajaxUrl) + "?story_name=" + Uri.encode(bk.get("title").getAsString()) + "&writer_name=" + Uri.encode(bk.get("aliasname").getAsString().replaceAll("\\(.+\\)", ""));
                }
            }
            // Request 200 shows no dialog. tName sends progress to that download entry.
            jsTk = new getJson(200, weburl, optStr, catWeb, false, tName);
            jsTk.run();
        }
    }

    // Write fetched story entries to DB and refresh their views
    public void updateStoryEntryToDB(JsonObject JS, String tName){
        // Expects {"o":{"list":[...]}}. When the list is missing or empty, the books are parsed
        // from the reply's "html" and its "total" is used.
        if (JS == null || JS.isJsonNull()) return;
        JsonObject o = JS.getAsJsonObject("o");
        JsonArray list = o.getAsJsonArray("list");
        if (list == null || list.isJsonNull() || list.size() == 0){
            try {
                if (JS.get("html") != null)
                    list = dekdAjaxHtmlParser(JS.get("html").getAsString());
                if (JS.get("total") != null)
                    o.addProperty("total", JS.get("total").getAsInt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            o.add("list", list);
            JS.add("o", o);
        }

        if (list != null && !list.isJsonNull()) {
            for (JsonElement itm : list) {
                if (itm != null && !itm.isJsonNull()) {
                    JsonObject J = itm.getAsJsonObject();
                    // Only entries with an update date are stored. Both dates are turned into
                    // epoch milliseconds at UTC+07, and an entry whose dates do not parse is
                    // skipped through the catch.
                    if (J != null && !J.isJsonNull() && J.get("updated_datetime") != null) {
                        try {
                            J.addProperty("updated_datetime", DB.StringToDate(J.get("updated_datetime").getAsString(), "UTC+07").getTime());
                            J.addProperty("submit_date", DB.StringToDate(J.get("submit_date").getAsString(), "UTC+07").getTime());
                            DB.updateStory(J);
                            updateFragmentLocation(J);
                            if (tName != null) DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.LOAD_PROGRESS,
                                    tName, J, ctx.getString(R.string.updating), ctx.getString(R.string.write_entry));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // Extend a json string with another json string
    void jsExtend(JsonObject target, JsonObject source){
        // Keys present in both objects take source's value.
        for (Map.Entry<String, JsonElement> en : source.entrySet())
            target.add(en.getKey(), en.getValue());
    }

    // Update a updated story to it fragment view
    public void updateFragmentLocation(JsonObject J){
        // Only the library screen is updated. The first card whose id matches is merged with the
        // new data, and its view is rebuilt in place.
        if (J == null || getContentId() != R.layout.fragment_content) return;
        for (final BookFragment cb : ctnBooks){
            if (cb.bk.get("id").getAsLong() == J.get("id").getAsLong()) {
                jsExtend(cb.bk, J);
                final ViewGroup vp = (ViewGroup) cb.mView.getParent();
                if (vp != null){
                    // The offset at the start is kept so the re-add below can tell whether the
                    // user changed page during the fade.
                    final int orgOffset = ctn_offset;
                    final int idx = vp.indexOfChild(cb.mView);
                    fadeOut(cb.mView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            vp.removeView(cb.mView);
                            View nv = cb.onCreateView(((MainActivity)ctx).getLayoutInflater(), null, null);
                            int nIdx = idx;
                            if (ctn_sort == 0){ //update time sorted
                                // Under update-time sort (newest first) the card moves up before
                                // each book above it that is older than the updated book; nIdx
                                // stays at the old index when the book above is newer.
                                for (int i = idx - 1; (i >= 0) && (i < ctnBooks.size()) &&
                                        (ctnBooks.get(i).bk.get("updated_datetime").getAsLong() < cb.bk.get("updated_datetime").getAsLong()); i--)
                                    nIdx = i;
                            }
                            // Skip re-adding if the list page changed meanwhile
                            if (nv != null && nIdx <= vp.getChildCount() && orgOffset == ctn_offset) {
                                vp.addView(nv, nIdx);
                                fadeIn(nv, null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                // Only the first matching card is handled.
                break;
            }
        }
    }

    // Clean all current books from view
    public void clearBook(ArrayList<BookFragment> books){
        // Each card's pending work is cancelled before the list is emptied. The views are removed
        // from the current screen's flow, whichever list was passed.
        for (BookFragment bf : books) bf.cancel();
        books.clear();
        if (getContentId() == R.layout.fragment_content)
            ((FlowLayout)mView.findViewWithTag("ctnFlow")).removeAllViews();
        else if (getContentId() == R.layout.fragment_category)
            ((FlowLayout)mView.findViewWithTag("catFlow")).removeAllViews();
        else if (getContentId() == R.layout.fragment_search)
            ((FlowLayout)mView.findViewWithTag("searchFlow")).removeAllViews();
        mView.requestLayout();
    }

    // Show full screen current image
    public static void showTempPic(){
        // If there is a bitmap in memory
        if (tempPic != null){
            // Save it to external storage so the new Activity can view it
            File T;
            // Writes the bitmap as temp.png in the shared Pictures folder, replacing the last one,
            // and opens it in the image viewer. PNG is lossless, so the quality 100 has no effect.
            try{
                T = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "temp.png");
                FileOutputStream out = new FileOutputStream(T);
                tempPic.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                ((MainActivity)ctx).startViewImgActivity(T.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One group of the download list: title is the parent task name and items are its child task
     * names.
     */
    private static class GroupItem {
        String title;
        ArrayList<String> items = new ArrayList<>();
    }

    // **************************************************************************************************
    // Utility - ArrayList<GroupItem> function
    static boolean removeGroupItem(ArrayList<GroupItem> gList, String t){
        // Removes every group with that title, where null matches null titles, and returns whether
        // any was found. Matches are collected first so the list is not changed while it is being
        // iterated.
        boolean found = false;
        ArrayList<GroupItem> toRemove = new ArrayList<>();
        for (GroupItem o : gList){
            if ((t != null)){
                if (t.equals(o.title)) {
                    toRemove.add(o);
                    found = true;
                }
            } else if (o.title == null){
                toRemove.add(o);
                found = true;
            }
        }
        gList.removeAll(toRemove);
        return found;
    }

    /**
     * Index of the first group with that title (null matches null), or -1.
     */
    static int indexOfGroupItem(ArrayList<GroupItem> gList, String t){
        int rtn = -1;
        for (int n=0; n < gList.size();n++){
            GroupItem g = gList.get(n);
            if (t != null && t.equals(g.title)) {
                rtn = n;
                break;
            } else if (t == null && g.title == null) {
                rtn = n;
                break;
            }
        }
        return rtn;
    }


    // Show search page items
    public void showSearchItems(boolean append, JsonObject JS) {
        // Builds the search cards from a reply. If the reply is missing or the screen is not the
        // search screen, only a failure notice is shown.
        if ((JS != null) && (getContentId() == R.layout.fragment_search)) {
            // Cleanup objects
            JsonObject o = (JS.get("o") != null) ? JS.get("o").getAsJsonObject() : new JsonObject();
            JsonArray list = (o.get("list") != null) ? o.get("list").getAsJsonArray() : new JsonArray();
            if (list.isJsonNull() || list.size() == 0) {
                try {
                    if (JS.get("html") != null) list = dekdAjaxHtmlParser(JS.get("html").getAsString());
                    if (JS.get("total") != null) o.addProperty("total", JS.get("total").getAsInt());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                o.add("list", list);
                JS.add("o", o);
            }
            search_total = (o.get("total") != null) ? o.get("total").getAsInt() :  list.size();
            // Example: a total of 75 at 30 per page gives 3 pages. A total of exactly 60 also
            // gives 3.
            search_max_page = (search_total / story_per_page) + 1;
            if (!append) clearBook(searchBooks);
            for (JsonElement itm : list) {
                if (itm != null){
                    try{
                        JsonObject J = itm.getAsJsonObject();
                        // Both dates are turned into epoch milliseconds at UTC+07. read_date takes
                        // the submit date.
                        long d = DB.StringToDate(J.get("updated_datetime").getAsString(), "UTC+07").getTime();
                        J.remove("updated_datetime");
                        J.addProperty("updated_datetime", d);
                        d = DB.StringToDate(J.get("submit_date").getAsString(), "UTC+07").getTime();
                        J.remove("submit_date");
                        J.addProperty("submit_date", d);
                        J.addProperty("read_date", d);
                        BookFragment newB = new BookFragment(J);
                        searchBooks.add(newB);
                        // Each card is created and its view added directly, without the animation
                        // chain. A card that fails is logged and skipped.
                        newB.onCreate(null);
                        ((FlowLayout) mView.findViewWithTag("searchFlow")).addView(newB.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null));
                    }catch (Exception e) {
                        Log.d("showSearchItems", String.valueOf(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            }
            mView.findViewWithTag("searchFlow").requestLayout();
            ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (search_offset + 1) +
                    "-" + (search_offset + searchBooks.size()) + "]";
            ((MainActivity) ctx).setBarTitle(((MainActivity) ctx).mTitle.toString());
        } else DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG,
                null, null, null, ctx.getString(R.string.fail_get_content));
        if (mProgressDialog != null) mProgressDialog.dismiss();
        ((ScrollView) mView.findViewById(R.id.search_scrollView)).smoothScrollTo(0, 0);
    }
    
    /**
     * Number of failed session-cookie fetches, counted over the whole process.
     */
    public static int sessIdRetries = 0;
    /**
     * Cached session cookie for web 1. getWebDocument clears it after a failed request to that
     * host, so the next request fetches a new one.
     */
    public static String HongsamutSessID = null;
	
	// Builds the book list from the listing HTML returned by the ajax call
	public JsonArray dekdAjaxHtmlParser(String txt) {
		// Turns each listing article into a book object with the same fields that the JSON replies
		// use.
		Element a = null;
		Pattern ptnId = Pattern.compile("id=(\\d+)"), ptnUser = Pattern.compile("dek-d\\.com/(.*)/");
		Matcher m;
		JsonArray L = new JsonArray();
		for (Element ar : Jsoup.parseBodyFragment(txt).select("article")) {
      // Skip recommended items
      if ((ar == null) || !ar.select(".store-recommend").isEmpty()) continue;

      JsonObject bk = new JsonObject();
      
      // ---- Link/Id
      a = ar.select("a[href*=view.php]").last();
      // The last link to view.php in the article is the story link. Its absolute url is stored in
      // the blob.
      if (a == null) continue;
      bk.addProperty("blob", DB.setBlobFlag(null, "url", a.absUrl("href")));

      m = ptnId.matcher(a.absUrl("href"));
      // Any article whose link carries no numeric id= is dropped, as is one with no owner link,
      // no owner path or no category link below; one without a picture keeps an empty thumb.
      if (!m.find() || (m.group(1).length() == 0)) continue;
      // The id is kept as the digit string from id=, for example "12345".
      bk.addProperty("id", m.group(1));
      bk.addProperty("title", a.text().trim());
          		
      // ---- Owner
      a = ar.select(".owner a").first();
      if (a == null) continue;
      // The greedy group captures everything between the host and the last slash of the owner
      // link, so "dek-d.com/abc/" gives "abc".
      m = ptnUser.matcher(a.absUrl("href"));
      if (!m.find() || (m.group(1).length() == 0)) continue;
      bk.addProperty("username", m.group(1));
      bk.addProperty("aliasname", a.text().trim());
                      
      // ---- Info
      bk.addProperty("thumb", ar.select("img").attr("abs:src"));
      bk.addProperty("abstract", ar.select(".desc").text().trim());
          		
      // The chapter count is the number before a fixed Thai word in the .ep text; strToInt gives 0
      // when nothing matches.
      bk.addProperty("chapter", strToInt(matchOne("(\\d+)\\s+ตอน", ar.select(".ep").text())));
      // is_end is 0 when the .ep text contains the first Thai phrase and 1 otherwise. type is 1
      // when it contains the second phrase and 2 otherwise.
      bk.addProperty("is_end", matchOne("(ยังไม่จบ)", ar.select(".ep").text()) == null ? 1 : 0);
      bk.addProperty("type", matchOne("(เรื่องสั้น)", ar.select(".ep").text()) == null ? 2 : 1);
          		
      // Both dates get the raw .time text. The callers turn it into milliseconds with
      // StringToDate.
      bk.addProperty("updated_datetime", ar.select(".time").text().trim());
      bk.addProperty("submit_date", ar.select(".time").text().trim());
                  		
      // Splits ".view" text of the form "N / M". For example "1,234 / 5,678" gives view 1234 and
      // view_all 5678.
      bk.addProperty("view", strToInt(matchOne("([\\d,]+)\\s*/", ar.select(".view").text())));
      bk.addProperty("view_all", strToInt(matchOne("/\\s+([\\d,]+)", ar.select(".view").text())));
      bk.addProperty("comment", strToInt(matchOne("([\\d,]+)", ar.select(".cm").text())));

      // ---- Category
      if (ar.select(".breadcrumb a").isEmpty()) continue;
      // The first breadcrumb link names the main category and the last one the sub category. The
      // main= and sub= numbers are both read from the last link.
      bk.addProperty("mc_name", ar.select(".breadcrumb a").first().text().trim());
      bk.addProperty("sc_name", ar.select(".breadcrumb a").last().text().trim());
      bk.addProperty("mc", strToInt(matchOne("main=(\\d+)", ar.select(".breadcrumb a").last().absUrl("href"))));
      bk.addProperty("sc", strToInt(matchOne("sub=(\\d+)", ar.select(".breadcrumb a").last().absUrl("href"))));
      bk.addProperty("user_id", 0);
      bk.addProperty("logo", 0);
      
			L.add(bk);
		}		
		return L;
	}
	
	/**
	 * Builds the category cards from a reply, using the listing HTML when the reply has no list.
	 * It also sets the total and page count, and then scrolls to the top.
	 */
	public void showCatItems(boolean append, JsonObject JS) {
		if ((JS == null) || (getContentId() != R.layout.fragment_category)) {
			DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.fail_get_content));
		} else {
		    JsonObject o = (JS.get("o") != null) ? (JS.get("o").getAsJsonObject()) : (new JsonObject());
		    JsonArray list = (o.get("list") != null) ? (o.get("list").getAsJsonArray()) : (new JsonArray());
		    if (list.isJsonNull() || list.size() == 0) {
	          try {
                if (JS.get("html") != null) list = dekdAjaxHtmlParser(JS.get("html").getAsString());
                if (JS.get("total") != null) o.addProperty("total", JS.get("total").getAsInt());
	          } catch (Exception e) {
	            e.printStackTrace();
	          }
          
	          o.add("list", list);
	          JS.add("o", o);
          }
		    cat_total = (o.get("total") != null) ? (o.get("total").getAsInt()) : (list.size());
		    // Example: cat_total 95 at 30 per page gives 4 pages.
		    cat_max_page = cat_total / story_per_page + 1;
		    
		    if (!append) clearBook(catBooks); 
		    for(JsonElement itm : list) {
	        if ((itm == null) || itm.isJsonNull()) continue;
	    			JsonObject J = itm.getAsJsonObject(); 
            
		    		long d;
		    		// A missing date is passed to StringToDate as an empty string.
		    		d = DB.StringToDate((J.get("updated_datetime") != null) ? (J.get("updated_datetime").getAsString()) : (""), "UTC+07").getTime();
		    		J.remove("updated_datetime");
		    		J.addProperty("updated_datetime", d);
		    		
		    		d = DB.StringToDate((J.get("submit_date") != null) ? (J.get("submit_date").getAsString()) : (""), "UTC+07").getTime();
		    		J.remove("submit_date");
		    		J.addProperty("submit_date", d);
		    		J.addProperty("read_date", d);
		    		
	        BookFragment newB = new BookFragment(J);
	        // Only cards with an ID of 0 or more are kept in catBooks and get onCreate.
	        if (newB.ID >= 0) {
	          catBooks.add(newB);
	          newB.onCreate(null);        
	        }
	        ((FlowLayout) mView.findViewWithTag("catFlow")).addView(newB.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null));
        
        }
	      ((FlowLayout) mView.findViewWithTag("catFlow")).requestLayout();
      
		    ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (cat_offset + 1) + "-" + (cat_offset + catBooks.size()) + "]";
		    
		    ((MainActivity) ctx).updateMenu();
			  ((MainActivity) ctx).restoreActionBar();    
		}
		
		if (mProgressDialog != null) mProgressDialog.dismiss();
		
		((ScrollView) mView.findViewById(R.id.cat_scrollView)).smoothScrollTo(0, 0);
	}
	
	/**
	 * Replaces all library cards with the query result.
	 */
	public void showCtnItems(ArrayList<JsonObject> bks) {
		if (getContentId() == R.layout.fragment_content) {
			clearBook(ctnBooks);
			for(JsonObject J: bks) {
				if (J == null) continue;
				
				BookFragment newB = new BookFragment(J);				
				ctnBooks.add(newB);
				newB.onCreate(null);
				((FlowLayout) mView.findViewWithTag("ctnFlow")).addView(newB.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null));
			}
			((FlowLayout) mView.findViewWithTag("ctnFlow")).requestLayout();
				
    	((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (ctn_offset + 1) + "-" + (ctn_offset + ctnBooks.size()) + "]";
    		    
    	((MainActivity) ctx).updateMenu();
	  	((MainActivity) ctx).restoreActionBar();
    }
    
    if (mProgressDialog != null) mProgressDialog.dismiss();
    
    ((ScrollView) mView.findViewById(R.id.ctn_scrollView)).smoothScrollTo(0, 0);
    
    // An empty library shows a help message and opens the navigation drawer.
    if (ctnBooks.size() == 0) {
    	MainActivity.alertBox(ctx.getString(R.string.ctn_help_title), ctx.getString(R.string.ctn_help_message));
	  	((MainActivity) ctx).mNavigationDrawerFragment.openDrawer();
    }
	}
	
	/**
	 * Removes a download entry by name, whether it is a group or a child. Groups are walked from
	 * the end so removing one does not move the indexes still to be visited.
	 */
	public void loadRemoveList(String k) {
		if (getContentId() == R.layout.fragment_download) {
			AnimatedExpandableListView lFlow = (AnimatedExpandableListView) mView.findViewById(R.id.dwn_flow);
			loadViewAdapter adp = (loadViewAdapter) lFlow.getExpandableListAdapter();
			
			View v = mView.findViewWithTag(k);
			
			for (int i = adp.gList.size() - 1; i >= 0; i--) {
				GroupItem g = adp.gList.get(i);
				if (g.title.equals(k)) {
					loadRemoveList(i, -1, v);
				} else { 
          int cp = g.items.indexOf(k);
          if (cp >= 0) loadRemoveList(i, cp, v);
				}
			}
			
			// When the entry has a view, groups with that title are also removed by name and the
			// list is refreshed.
			if (v != null) {
        removeGroupItem(adp.gList, k);
        adp.notifyDataSetChanged();
      }
		}
	}
	
	public void loadRemoveList(int GroupPos, int ChildPos, View v) {
		// Without a visible view there is nothing to animate, so removal happens at once by
		// position.
		if ((v == null) || (v.getVisibility() == View.GONE)) {
			loadRemoveList(GroupPos, ChildPos);			
		} else {
			final String tName = (String) v.getTag();			
			final View v2 = v;
			
			collapse(v, null);
			v.animate().setDuration(500).alpha(0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v2.setVisibility(View.GONE);
					// Removed by tag, as positions may have moved during the fade. By then v2 is
					// GONE, so the matches are removed without animating.
					loadRemoveList(tName);
				}
			});
		}
	}
	
  /**
   * Removes a child, or the whole group when ChildPos is negative. A group left with no children
   * is removed through the animated path with its own view.
   */
  public void loadRemoveList(int GroupPos, int ChildPos) {
	  if (getContentId() == R.layout.fragment_download) {
	    AnimatedExpandableListView lFlow = (AnimatedExpandableListView) mView.findViewById(R.id.dwn_flow);
      loadViewAdapter adp = (loadViewAdapter) lFlow.getExpandableListAdapter();
      
      GroupItem g = adp.getGroup(GroupPos);
      if (g != null) {
      	if (ChildPos < 0) {
	        adp.gList.remove(GroupPos);
      	} else { 
	        if (g.items.size() > ChildPos) g.items.remove(ChildPos);
	        if (g.items.size() <= 0) loadRemoveList(GroupPos, -1, mView.findViewWithTag(g.title));
      	}
      }
      adp.notifyDataSetChanged();
    }
  }
  
  static public void collapse(final View v, Animation.AnimationListener al) {
  	// The height is measured before the animation, because each frame sets the height from this
  	// starting value.
  	final int initialHeight = v.getMeasuredHeight();
    
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if(interpolatedTime == 1){
          v.setVisibility(View.GONE);
        }else{
          // The height shrinks linearly with time, for example 200 px at time 0.25 gives 150 px.
          // The last frame hides the view.
          v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
          v.requestLayout();
        }
      }
      
      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if (al != null) a.setAnimationListener(al);
    // Lasts the view's height in dp, but at least 500 ms. For example 1200 px at density 2 gives
    // 600 ms, and 400 px gives 500 ms.
    a.setDuration(Math.max(500, (int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density)));
    v.startAnimation(a);
  }
  
  /**
   * Fades in over 250 ms.
   */
  static public void fadeIn(final View v, Animation.AnimationListener al) {
  	fadeIn(v, al, 250);
  }
  
  /**
   * Each frame sets the view's alpha to the interpolated time. The last frame sets it fully
   * opaque.
   */
  static public void fadeIn(final View v, Animation.AnimationListener al, int duration) {
  	v.setAlpha(0);
  	v.setVisibility(View.VISIBLE);
  	
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime == 1){
          v.setAlpha(1);
        }else{
        	v.setAlpha(interpolatedTime);
          v.requestLayout();
        }
      }
      
      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if (al != null) a.setAnimationListener(al);
    a.setDuration(duration);
    v.startAnimation(a);
  }
  
  /**
   * Fades out over 250 ms.
   */
  static public void fadeOut(final View v, Animation.AnimationListener al) {
  	fadeOut(v, al, 250);
  }
  
  /**
   * Alpha falls from 1 to 0, and the last frame also hides the view, so the listener's
   * onAnimationEnd runs with the view already gone.
   */
  static public void fadeOut(final View v, Animation.AnimationListener al, int duration) {
    v.setAlpha(1);
  	v.setVisibility(View.VISIBLE);
  	
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime == 1){
          v.setAlpha(0);
          v.setVisibility(View.GONE);
        }else{
        	v.setAlpha(1 - interpolatedTime);
          v.requestLayout();
        }
      }
      
      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if (al != null) a.setAnimationListener(al);
    a.setDuration(duration);
    v.startAnimation(a);
  }
  
  /**
   * Updates the row tagged with the task name. A max above 0 shows a determinate bar and
   * "val/max", for example "3/10". Otherwise the bar spins and the number is blank.
   */
  public void showDwnProgress(String tag, String syn, String msg, int max, int val) {
		View itm = mView.findViewWithTag(tag);
    if (itm != null) {
      if (syn != null) ((TextView) itm.findViewById(R.id.textMsg)).setText(syn);
      if (msg != null) ((TextView) itm.findViewById(R.id.progressMsg)).setText(msg);
      
      ProgressBar pb = ((ProgressBar) itm.findViewById(R.id.ProgressBar));
      if (max > 0) {
        pb.setIndeterminate(false);
        pb.setMax(max);
        pb.setProgress(val);
        ((TextView) itm.findViewById(R.id.progressNum)).setText(val + "/" + max);
      } else {
        pb.setIndeterminate(true);
        ((TextView) itm.findViewById(R.id.progressNum)).setText("");
      }
    }
  }
  
  /**
   * Updates the status text of a row and removes the entry when the status is "Done". Exceptions
   * are swallowed, so an update for a view that is gone has no effect.
   */
  public void updateDwnListStatus(String tag, String status) {	
  	try {
	    View itm = mView.findViewWithTag(tag);
	    if (itm != null) {
        TextView tv = ((TextView) itm.findViewById(R.id.chStatus));
        if (tv != null) {
			    tv.setText(DownloadStoryService.getLoadStatusText(status));
					// Checks the layout of MainActivity.ctnFt, not of this instance, before
					// refreshing the download adapter.
					if (MainActivity.ctnFt.getContentId() == R.layout.fragment_download) {
				    AnimatedExpandableListView lFlow = (AnimatedExpandableListView) mView.findViewById(R.id.dwn_flow);
				    loadViewAdapter adp = (loadViewAdapter) lFlow.getExpandableListAdapter();
				    
			    	adp.notifyDataSetChanged();
				  }
        }
	    }
	    if (status.equals("Done")) loadRemoveList(tag);
	    
  	} catch (Exception e) {}
  }
  
  /**
   * Base address of a site by its index; indexes 1 to 3 are used in this file.
   */
  public static String getBaseUrl(int w) {
		String[] urls = ctx.getResources().getStringArray(R.array.webBaseUrl);
		return urls[w];
	}
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The layout id and the parcelled fragment are what onCreateView reads back on restore.
    outState.putInt("selected_last_id", getContentId());
    outState.putParcelable("state_this", this);
  }
  
  @Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

    super.onViewStateRestored(savedInstanceState);
    
	}
	
	/**
	 * Uses the ref_id in the book's "data" JSON first, then the book's own ref_id if it is not
	 * JSON null, then its id.
	 */
	public static String getNiyayId(JsonObject bk) { 
  	JsonObject data = getNiyayDataRef(bk); 
  	return (data != null && data.get("ref_id") != null) ? (data.get("ref_id").getAsString()) : 
  												((bk.get("ref_id") != null && !bk.get("ref_id").isJsonNull()) ? (bk.get("ref_id").getAsString()) : (bk.get("id").getAsString()));
	}
  
  public static ArrayList<String> getNiyayAllChapterIds(JsonObject bk) { return getNiyayAllChapterIds(bk, false); }
  /**
   * Returns the chapter reference ids as strings, or null when the data has none. With fromWeb the
   * story is fetched again and rebuilt first; if that fails, the book that was passed in is used.
   */
  public static ArrayList<String> getNiyayAllChapterIds(JsonObject bk, boolean fromWeb) {
  	ArrayList<String> ids = null;
  	
  	if (fromWeb) {
  		try {
  			bk = loadNiyayBook(getJsonAjax(getBaseUrl(2) + "storyapi?story_id=" + getNiyayId(bk), "Niyay"), bk.get("sc").getAsInt(), bk.get("sc_name").getAsString());
			} catch (Exception e) {
				e.printStackTrace();
			}
  	}

  	JsonObject data = getNiyayDataRef(bk);
  	if (data != null && data.get("chapter_ref") != null) ids = new Gson().fromJson(data.get("chapter_ref").getAsJsonArray(), new TypeToken<ArrayList<String>>(){}.getType());
  	return ids;
  }
	
	/**
	 * "data" holds JSON as a string, written by loadNiyayBook, and is parsed again on every call.
	 */
	public static JsonObject getNiyayDataRef(JsonObject bk) {
		JsonObject data = null;
		JsonElement elm = bk.get("data");
		if (elm != null) data = MainActivity.parseStringToJson(elm.getAsString());
		return data;
	}
	
	/**
	 * Makes a plain GET through Jsoup and returns only the cookies of the reply.
	 */
	public static Map<String,String> getCookie(String url) throws IOException {
		Connection.Response res = Jsoup.connect(url).execute();
	  return res.cookies();
	}
	public static String getHongsamutSessID() {
		String SessID = HongsamutSessID;
		
		// A cached non-empty value is returned without any request.
		if ((SessID == null) || (SessID.length() < 1)) {
			SessID = "";
			try {
				Map<String,String> cookies = getCookie("http://www.hongsamut.com");
				
				// When the cookie map has no such key, the value becomes null and is cached as
				// null, so the next call fetches again.
				if (cookies != null) SessID = cookies.get("PHPSESSID");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("SessID", "Error! " + SessID);
				// sessIdRetries is never reset, so after five failed tries in the process's
				// lifetime the ID stays "".
				if (sessIdRetries++ < 5) SessID = getHongsamutSessID();
			}
		}
		
		HongsamutSessID = SessID;
		return SessID;
	}
	
	public static JsonObject getJsonAjax(String surl, String origin) throws Exception { return getJsonAjax(surl, origin, null, null); }
    /**
     * DekD request token. It is cleared after a failed DekD request so that a new one is asked
     * for.
     */
    public static String  csrfTokenDekD = null;

    /**
     * Fetches a url and returns its JSON, with headers set for the named source. Exceptions are
     * retried up to DownloadStoryService.maxRetries times. A non-200 reply ends the loop, and if
     * no earlier try threw, the method returns null instead of throwing.
     */
    public static JsonObject getJsonAjax(String sUrl, String from, String POST, String referUrl) throws Exception {
        String strResult = null, errorStr = null, charset = "UTF-8";
        Pattern patCharset;
        patCharset = Pattern.compile("charset=(\\S+)");

        // A token is requested when the DekD cookies or token are missing. The request continues
        // at once with whatever values are set.
        if (from.equals("DekD") && (MainActivity.dekDCookiesStr == null || csrfTokenDekD == null)) {
            ((MainActivity) ctx).sendDekdGetToken();
        }


        for (int i = 0; i < DownloadStoryService.maxRetries; i++) {
            if (from.equals("Niyay"))
                Log.w("AJAX", "Niyay URL:" + sUrl + "\nREF:" + referUrl);
            // Only tries that have no body yet make a connection; a success leaves the loop at
            // once.
            if (strResult == null)
                try {

                    HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();

                    conn.setDoInput(true);
                    conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8,th;q=0.6");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Pragma", "no-cache");
                    conn.setRequestProperty("User-Agent", ctx.getResources().getString(R.string.userAgent));
                    // Each source gets its own Host and Origin headers. DekD also sends its
                    // cookies and token, and web 1 sends its session cookie, fetched when needed.
                    switch (from) {
                        case "DekD":
                            conn.setRequestProperty("Host", "www.dek-d.com");
                            conn.setRequestProperty("Referer", "https://www.dek-d.com/home/writer/");
                            conn.setRequestProperty("Cookie", MainActivity.dekDCookiesStr);
                            conn.setRequestProperty("X-CSRF-TOKEN", csrfTokenDekD);
                            break;
                        case "Hongsamut":
                            conn.setRequestProperty("Host", "www.hongsamut.com");
                            conn.setRequestProperty("Origin", "http://www.hongsamut.com");
                            conn.setRequestProperty("Cookie", "PHPSESSID=" + getHongsamutSessID());
                            break;
                        case "Niyay":
                            conn.setRequestProperty("Host", "www.niyay.com");
                            conn.setRequestProperty("Origin", "http://www.niyay.com");
                            conn.setRequestProperty("Referer", referUrl == null ? "http://www.niyay.com/story" : referUrl);
                            conn.setRequestProperty("Cookie", MainActivity.ckInt.getCookie("http://www.niyay.com"));
                            break;
                        case "Tunwalai":
                            conn.setRequestProperty("Host", "www.tunwalai.com");
                            conn.setRequestProperty("Origin", "http://www.tunwalai.com");
                            break;
                    }

                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    // A non-empty POST turns the request into a JSON POST. The body is written
                    // below, before any headers are read.
                    if (POST != null && POST.length() > 0) {
                        conn.setUseCaches(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setChunkedStreamingMode(0);

                        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        conn.setRequestProperty("Content-Length", String.valueOf(POST.length()));
                    }
                    for (String key : conn.getRequestProperties().keySet()) {
                        if (key != null) {
                            for (String val : conn.getRequestProperties().get(key)) {
                                // session values are not printed
                                System.out.println("AJ>" + key + ":"
                                        + (key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("X-CSRF-TOKEN") ? "***" : val));
                            }
                        }
                    }
                    // The body is written first: reading getHeaderFields sends the request and gets
                    // the response.
                    if (POST != null && POST.length() > 0) {
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(POST);
                        wr.flush();
                        wr.close();
                    }
                    for (Map.Entry<String, List<String>> entries : conn.getHeaderFields().entrySet()) {
                        System.out.println("AJ< Key : " + entries.getKey() + " ,Value : "
                                + (entries.getKey() != null && entries.getKey().equalsIgnoreCase("Set-Cookie") ? "***" : entries.getValue()));
                    }

                    //get charset from header or set default charset
                    try {
                        // Takes the charset from Content-Type, for example "text/html;
                        // charset=utf-8" gives "utf-8". If it is missing or cannot be read, UTF-8
                        // stays.
                        Matcher matCharset = patCharset.matcher(conn.getContentType());
                        if (matCharset.find()) {
                            charset = matCharset.group(1);
                        }
                    } catch (Exception e) {  //use default charset
                        e.printStackTrace();
                        Log.d("AJAX", "getContentType Error: url = " + sUrl + " POST:" + POST);
                    }

                    //set cookie
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    if (headerFields != null) {
                        // Cookies set by the reply are stored for this url, joined with "; ", so
                        // later requests to the same host send them.
                        List<String> cookiesHeader = headerFields.get("Set-Cookie");
                        if (cookiesHeader != null) {
                            MainActivity.ckInt.setCookie(sUrl, TextUtils.join("; ", cookiesHeader));
                            Log.d("AJAX", "setCookie url:" + sUrl);
                        }
                    }

                    //get content
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The stream is unzipped when the reply says gzip.
                        final InputStream in = new BufferedInputStream(
                                "gzip".equals(conn.getContentEncoding())
                                        ? new GZIPInputStream(conn.getInputStream())
                                        : conn.getInputStream()
                        );
                        BufferedReader buf = new BufferedReader(new InputStreamReader(in, charset));
                        StringBuilder line = new StringBuilder();
                        String s;
                        // Lines are joined without newlines, so line breaks in the body are lost.
                        // That does not matter for JSON.
                        while ((s = buf.readLine()) != null) {
                            line.append(s);
                        }
                        strResult = line.toString();
                        errorStr = null;
                        buf.close();
                        in.close();
                        break;
                    } else {
                        //not 200
                        Log.d("AJAX", "Error: " + conn.getResponseCode() + " : " + conn.getResponseMessage());
                        break;  //error we do not retry
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorStr = "Error access to " + sUrl;
                } //end try

        }   //end for retry

        JsonObject retJson = null;
        if (strResult != null) {
            if (errorStr == null) {
                try {
                    // Numeric character references are decoded before parsing. A top-level array
                    // is wrapped as {"list":[...]} so callers always get an object.
                    strResult = decode(strResult);
                    JsonParser parser = new JsonParser();
                    JsonElement jsElm = parser.parse(strResult);

                    if (jsElm.isJsonArray()) {
                        retJson = new JsonObject();
                        retJson.add("list", jsElm);
                    } else {
                        retJson = jsElm.getAsJsonObject();
                    }
                } catch (Exception e) {
                    // If Gson cannot parse the text, MainActivity's parser gets a second try, and
                    // only its failure counts as an error.
                    retJson = MainActivity.parseStringToJson(strResult);
                    if (retJson == null) {
                        errorStr = "Failed to parse JSON due to: " + e;
                        Log.e("AJAX", strResult);
                    }
                }
            }
        }
        // For DekD an error clears the token and asks for a new one, and resets webViewStatus when
        // the body contains "wikipedia". Every error is logged and thrown.
        if (errorStr != null) {
            switch (from) {
                case "DekD":
                    csrfTokenDekD = null;
                    if (strResult != null && strResult.contains("wikipedia")) {
                        MainActivity.webViewStatus = 0;
                    }
                    ((MainActivity) ctx).sendDekdGetToken();
                    break;
            }
            Log.e("getJSonAjax", "Error:" + errorStr + "\nurl:" + sUrl);
            throw new Exception(errorStr);
        }
        return retJson;
    }

    /**
     * Replaces only decimal numeric character references such as "&#3585;" with the character they
     * stand for; hex forms like "&#x0E01;" and named entities stay as they are.
     */
    public static String decode(String strIn) {
        Pattern htmlDec = Pattern.compile("(&#[0-9]+;)", Pattern.CASE_INSENSITIVE);
        Matcher match = htmlDec.matcher(strIn);
        StringBuffer sb = new StringBuffer(strIn.length());
        while (match.find()) {
            String ent = match.group(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ent = Html.fromHtml(ent, Html.FROM_HTML_MODE_COMPACT).toString();
            } else {
                ent = Html.fromHtml(ent).toString();
            }

            // quoteReplacement makes "$" or "\" in the decoded text literal. For example "&#65;"
            // becomes "A".
            match.appendReplacement(sb, Matcher.quoteReplacement(ent));
        }
        match.appendTail(sb);

        return sb.toString();
    }


    /**
     * Scrapes one web-1 story page into the common book shape. It returns null when the page
     * cannot be loaded or has no pen-name element.
     */
    public static JsonObject loadHongsamutBook(String ref_id, int scMain, String scSub) {
        JsonObject retJo = null;
        Document d1 = null;

        Pattern reChapter = Pattern.compile("ลงแล้ว\\s+:\\s+(\\d+)\\s+ตอน"); //ลงแล้ว : 103 ตอน
        Pattern reView = Pattern.compile("([,\\d]+)");    //View : 413,267 | Share : 1,082


        d1 = getWebDocument(getBaseUrl(1) + "fiction/" + ref_id + "/");

        if (d1 != null) {
            String username = null;
            Elements eNameAlias = d1.select(".WriterNamePenC");

            if (eNameAlias.size() > 0) {
                retJo = new JsonObject();
                username = eNameAlias.get(0).text().trim();
            } else {
                return null;
            }

            String title = null, abs = null;
            Matcher matView = reView.matcher(d1.select("div.WriterToggleBookTextView").text());
            int vwNum = 0;
            // The first number in the view text is taken, with commas removed. The sample in the
            // comment above gives 413267.
            if (matView.find()) vwNum = Integer.parseInt(matView.group(1).replace(",", ""));

            title = d1.select("div.WriterToggleBookTextName").text().trim();

            abs = d1.select("div.DISSELECT").text().trim();

            //chapter
            int ch = 0;
            // The first word of the heading cell is parsed as the chapter count. If it is not a
            // number, the count stays 0 and the description pattern is tried.
            if (d1.select("div.WriterToggleBookCol2_HeadTh").text().trim().length() > 0)
                try {
                    ch = Integer.parseInt(d1.select("div.WriterToggleBookCol2_HeadTh").text().trim().split("\\s+")[0]);
                } catch (Exception e) {
                }

            if (ch == 0) {
                Matcher matChapter = reChapter.matcher(d1.select("div.WriterToggleBookTextDesc").text());
                if (matChapter.find()) ch = Integer.parseInt(matChapter.group(1));
            }

            retJo.addProperty("chapter", ch);

            // The cover is taken from the book image, then the recommendation image, then
            // og:image, and the site logo last.
            if (d1.select("div.WriterToggleBookImage img").size() > 0)
                retJo.addProperty("thumb", d1.select("div.WriterToggleBookImage img").get(0).absUrl("src"));
            else if (d1.select("div.WriterRecomCol img").size() > 0)
                retJo.addProperty("thumb", d1.select("div.WriterRecomCol img").get(0).absUrl("src"));
            else if (d1.select("meta[property=og:image]").size() > 0)
                retJo.addProperty("thumb", d1.select("meta[property=og:image]").attr("content"));
            else
                retJo.addProperty("thumb", "http://www.hongsamut.com/main/images/Hongsamut_logo200x200.jpg");


            retJo.addProperty("title", title);
            retJo.addProperty("abstract", abs);

            retJo.addProperty("username", username);
            retJo.addProperty("aliasname", username);
            retJo.addProperty("view", vwNum);
            retJo.addProperty("view_all", vwNum);

            retJo.addProperty("id", ref_id);
            retJo.addProperty("mc", -1);
            retJo.addProperty("sc", scMain);
            retJo.addProperty("mc_name", "Hongsamut");
            retJo.addProperty("sc_name", scSub);

            retJo.addProperty("type", 0);
            retJo.addProperty("user_id", 0);
            retJo.addProperty("logo", 0);

            // The submit date is fixed, and the update time is set to now at UTC+07.
            retJo.addProperty("submit_date", "2013-01-01 00:00:00");
            retJo.addProperty("updated_datetime", DBOpt.IntToDateString(new Date().getTime(), "UTC+07"));
            // is_end comes from the global cat_sort at the time of the call, not from the page.
            retJo.addProperty("is_end", cat_sort == 2 ? 1 : 0);
            retJo.addProperty("comment", 0);
        }
        return retJo;
    }


    /**
     * Builds the common book shape for web 2. A book that already has "_id" is used as it is;
     * otherwise the full record is fetched by story_id, and failing that, the first search result
     * whose name matches exactly.
     */
    public static JsonObject loadNiyayBook(JsonObject masterBook, int scMain, String scSub) {
        Pattern reLogo = Pattern.compile("^(\\d_\\d)\\d+\\.(jpg|png)");

        JsonObject jo = null, retJo = null;
        String usrName, usrEName;
        String title = masterBook.get("story_name").getAsString();
        long ref_id = masterBook.get("story_id").getAsLong();

        //info from master
        if (masterBook.get("_id") != null && !masterBook.get("_id").isJsonNull()) {
            jo = masterBook;
        } else   //from search
            try {

                if (ref_id != 0) {
                    //get full detail; a failed request leaves jo null for the title search
                    try {
                        jo = ContentFragment.getJsonAjax(getBaseUrl(2) + "storyapi?story_id=" + ref_id, "Niyay");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                //find from name
                if (jo == null) {
                    JsonObject jo2 = ContentFragment.getJsonAjax(getBaseUrl(2) + "search?keyword=" + Uri.encode(title), "Niyay");
                    if (jo2 != null) {
                        JsonArray jaTmp = jo2.get("list").getAsJsonArray();

                        for (int t = 0; t < jaTmp.size(); t++) {
                            if (jaTmp.get(t).getAsJsonObject().get("story_name").getAsString().equals(title)) {
                                jo = jaTmp.get(t).getAsJsonObject();
                                break;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (jo != null) {

            retJo = new JsonObject();
            JsonObject retJoIn = new JsonObject();

            //username
            String usrID = null;

            try {
                // The user id and login come from user_ref. If that is missing, the master
                // record's yehyeh_user_id and login are used.
                usrID = jo.get("user_ref").getAsJsonObject().get("_id").getAsString();
                usrName = jo.get("user_ref").getAsJsonObject().get("login").getAsString();
            } catch (Exception e) {
                if (usrID == null)
                    usrID = masterBook.get("yehyeh_user_id").getAsString();
                usrName = masterBook.get("login").getAsString();
            }

            //alias
            try {
                // The alias is "pen name|login". Without a pen name the master's name is used, and
                // the login when that is empty too.
                usrEName = jo.get("apen_name").getAsJsonObject().get("apen_name").getAsString() + "|" + usrName;
            } catch (Exception e) {
                try {
                    usrEName = masterBook.get("name").getAsString();
                } catch (Exception e2) {
                    usrEName = null;
                }
            }
            if (usrEName == null || usrEName.length() == 0) {
                usrEName = usrName;
            }

            //subcategory
            String  subCatName = scSub;

            // A main category of 0 is replaced by the story's type id, and an empty sub name is
            // looked up as category "2:"+scMain.
            if (scMain == 0 && jo.get("story_type_id") != null)
                scMain = jo.get("story_type_id").getAsInt();

            if( subCatName == null || subCatName.length() == 0) subCatName= DB.getCategoryNameById("2:"+scMain);
            //get title, chapter published
            retJo.addProperty("title", jo.get("story_name").getAsString());
            retJo.addProperty("username", usrID);
            retJo.addProperty("aliasname", usrEName);
            retJo.addProperty("mc", -2);       //Niyay
            retJo.addProperty("sc", scMain);
            retJo.addProperty("mc_name", "Niyay");
            retJo.addProperty("sc_name", subCatName);

            //get thumb
            if (jo.get("story_cover") != null && !jo.get("story_cover").isJsonNull() && jo.get("story_cover").getAsString().startsWith("http"))
                retJo.addProperty("thumb", jo.get("story_cover").getAsString());
            else if (jo.get("story_header") != null && !jo.get("story_header").isJsonNull() && jo.get("story_header").getAsString().startsWith("http"))
                retJo.addProperty("thumb", jo.get("story_header").getAsString());
            else if (masterBook.get("logo") != null && !masterBook.get("logo").isJsonNull()) {
                // A logo file name like "1_23456.jpg" matches with group "1_2", which becomes the
                // folder in the logo path. Full http values are used as they are.
                Matcher mat = reLogo.matcher(masterBook.get("logo").getAsString());
                if (masterBook.get("logo").getAsString().startsWith("http")) {
                    retJo.addProperty("thumb", masterBook.get("logo").getAsString());
                } else if (mat.find()) {
                    retJo.addProperty("thumb", "http://image2.niyay.com/newlook/member/logo/" + mat.group(1) + "/" + masterBook.get("logo").getAsString());
                }
            }
            // Without a cover, header or master logo, the user's logo is used, and the default
            // image when that is missing or fails.
            if (retJo.get("thumb") == null || retJo.get("thumb").isJsonNull())
                try {

                    String thumb = jo.get("user_ref").getAsJsonObject().get("logo").getAsString();
                    Matcher mat = reLogo.matcher(thumb);

                    if (thumb.startsWith("http")) {
                        retJo.addProperty("thumb", thumb);
                    } else if (mat.find()) {
                        retJo.addProperty("thumb", "http://image2.niyay.com/newlook/member/logo/" + mat.group(1) + "/" + thumb);
                    } else {
                        retJo.addProperty("thumb", "http://niyay.com/css/img/no1.png");
                    }
                } catch (Exception e) {
                    retJo.addProperty("thumb", "http://niyay.com/css/img/no1.png");
                }

            int user_id = 0;
            if (jo.get("user_ref") != null)
                user_id = jo.get("user_ref").getAsJsonObject().get("yehyeh_user_id").getAsInt();
            else
                user_id = masterBook.get("yehyeh_user_id").getAsInt();
            retJo.addProperty("logo", user_id);
            retJo.addProperty("user_id", user_id);
            retJo.addProperty("view", jo.get("view").getAsInt());
            retJo.addProperty("view_all", jo.get("view").getAsInt());
            // The abstract comes from story_intro, then the text of short_story, then the synopsis
            // page fetched by id, and "no text" last.
            if (jo.get("story_intro") != null)
                retJo.addProperty("abstract", jo.get("story_intro").getAsString());
            else if (jo.get("short_story") != null) {
                org.jsoup.nodes.Document d = Jsoup.parse(jo.get("short_story").getAsString());
                retJo.addProperty("abstract", d.body().text());
            } else {
                if (ref_id != 0) {
                    org.jsoup.nodes.Document d = null;
                    try {
                        d = Jsoup.connect("http://www.niyay.com/mobile_app/synopsis.php?id=" + ref_id).userAgent(ctx.getString(R.string.userAgent)).get();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, "Error: malformed url: http://www.niyay.com/mobile_app/synopsis.php?id=" + ref_id);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (d != null)
                        retJo.addProperty("abstract", d.select("body").text());
                    else
                        retJo.addProperty("abstract", "no text");
                } else
                    retJo.addProperty("abstract", "no text");
            }

            retJo.addProperty("submit_date", jo.get("reg_date").getAsString());
            if (retJo.get("submit_date") == null || retJo.get("submit_date").isJsonNull()) {
                retJo.addProperty("submit_date", "2013-01-01 00:00:00");

            }
            if (jo.get("last_update") != null)
                retJo.addProperty("updated_datetime", DB.niyayDateToISO(jo.get("last_update").getAsString()));
            else if (masterBook.get("last_update") != null) {
                retJo.addProperty("updated_datetime", DB.niyayDateToISO(masterBook.get("last_update").getAsString()));
            } else
                retJo.addProperty("updated_datetime", "2013-01-01 00:00:00");

            // The chapter count is the number of chapter references. The references and the
            // record's _id are kept together as the JSON string in "data".
            retJoIn.add("chapter_ref", jo.get("chapter_ref").getAsJsonArray()); //chapter ref
            retJo.addProperty("chapter", jo.get("chapter_ref").getAsJsonArray().size());

            retJo.addProperty("type", 0);
            retJo.addProperty("is_end", 0);
            retJo.addProperty("comment", 0);


            retJoIn.addProperty("ref_id", jo.get("_id").getAsString());
            retJo.addProperty("data", retJoIn.toString());
            // id is the numeric story_id. getNiyayId reads the separate ref_id from "data".
            retJo.addProperty("id", ref_id);
            if (jo.get("short_story") != null) {
                org.jsoup.nodes.Document d = Jsoup.parse(jo.get("short_story").getAsString());
                retJo.addProperty("short_story", d.body().text());
            }
        }

        return retJo;
    }
    /**
     * Author ids found for a search text. getJson keeps only the entry for the current text.
     */
    public static Hashtable<String,ArrayList<String>> search_authorList = new Hashtable<>();
    /**
     * Book ids for each author id, fetched once per author and pruned by getJson to the current
     * author list.
     */
    public static Hashtable<String,ArrayList<String>> search_authorBooks = new Hashtable<>();

    /**
     * Scrapes one web-3 story page into the common book shape. It returns null when the page
     * fails, has no #story-content, or the url does not match /story/<digits>/<rest>.
     */
    public static JsonObject loadTunwalaiBook(String url,int catId,String catName){
        Pattern TwSt = Pattern.compile("/story/(\\d+)/(\\S+)");
        JsonObject jsnBook=null;
        Document d=getWebDocument(url);
        if (d==null) return null;
        jsnBook=new JsonObject();
        Elements Tw;
        Tw=d.select("#story-content");
        if (Tw.size()>0){
            String stCont="";
            // The paragraphs are joined with newlines. Each labelled pattern below captures to the
            // end of its line only, because "." does not match a newline.
            for (Element p:d.select("#story-content p")){
                stCont+=p.text().trim()+"\n";
            }
            Matcher m1=TwSt.matcher(url);
            if (m1.find()){
                int id=Integer.parseInt(m1.group(1));
                String username=d.select("#main-story-profile-name").text().trim();
                jsnBook.addProperty("title",d.select("meta[property=og:title]").first().attr("content").trim());
                String nUrl=d.select("meta[property=og:url]").first().attr("content").trim();
                jsnBook.addProperty("blob",DB.setBlobFlag(null,"url",nUrl.length()>0?nUrl:url));
                jsnBook.addProperty("abstract",d.select("#story-detail").text().trim().replaceAll("\\s*[\\n\\r]+","\n"));
                // The chapter, view, view_all and comment counts are the text after a fixed label
                // in those paragraphs, turned into numbers by strToInt (0 when missing).
                jsnBook.addProperty("chapter",strToInt(matchOne("\u0e08\u0e33\u0e19\u0e27\u0e19\u0e15\u0e2d\u0e19 : (.+)",stCont)));
                jsnBook.addProperty("thumb",d.select("#story-content img").first().absUrl("src"));
                jsnBook.addProperty("username",username);
                jsnBook.addProperty("aliasname",username);
                jsnBook.addProperty("view",strToInt(matchOne("\u0e04\u0e19\u0e40\u0e02\u0e49\u0e32\u0e0a\u0e21\u0e40\u0e14\u0e37\u0e2d\u0e19\u0e19\u0e35\u0e49 : (.+)",stCont)));
                jsnBook.addProperty("view_all",strToInt(matchOne("\u0e04\u0e19\u0e40\u0e02\u0e49\u0e32\u0e0a\u0e21\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14 : (.+)",stCont)));
                jsnBook.addProperty("id",id);
                jsnBook.addProperty("mc",-3);
                jsnBook.addProperty("sc",catId);
                jsnBook.addProperty("mc_name","Tunwalai");
                jsnBook.addProperty("sc_name",catName);
                jsnBook.addProperty("type",0);
                jsnBook.addProperty("user_id",strToInt(matchOne("profile/(\\d+)",d.select("#main-story-profile-name").first().parent().absUrl("href"))));
                jsnBook.addProperty("logo",0);
                jsnBook.addProperty("updated_datetime",DB.tunwalaiDateToISO(matchOne("\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 : (.+)",stCont)));
                Elements ch;
                String smStr;
                Date smD,nD;
                // the earliest chapter date is taken as the submit date
                if ((ch=d.select(".main-list-chapter tbody tr :containsOwn( \u0e19.)")).size()>0){
                    smStr=DB.tunwalaiDateToISO(ch.first().text());
                    smD=DB.StringToDate(smStr,"UTC+07");
                    for (Element c:ch){
                        String nStr=DB.tunwalaiDateToISO(c.text());
                        nD=DB.StringToDate(nStr,"UTC+07");
                        if (smD.getTime()>nD.getTime()){
                            smD=nD;
                            smStr=nStr;
                        }
                    }
                    jsnBook.addProperty("submit_date",smStr);
                }else {
                    // Without dated chapter rows, the submit date is the update date.
                    jsnBook.addProperty("submit_date", jsnBook.get("updated_datetime").getAsString());
                }
                jsnBook.addProperty("is_end",0);
                jsnBook.addProperty("comment",strToInt(matchOne("\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19 : (.+)",stCont)));
            }else{
                jsnBook=null;
            }
        }
        return jsnBook;
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches. A bad pattern or null text
     * is logged and also gives null. Example: "^TTS:(\\d+)" on "TTS:12" gives "12".
     */
    public static String matchOne(String ptn,String txt){
        Pattern p;
        Matcher m;
        String r=null;
        try {
            p = Pattern.compile(ptn);
            m = p.matcher(txt);
            if (m.find()) r = m.group(1);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("matchOne","ptn : " + ptn);
            Log.d("matchOne","txt : " + txt);
        }
        return r;
    }
    public static int strToInt(String str) {
        Pattern p1 = Pattern.compile("([\\.\\d,]+)\\s*([KMB]?)");
        int i = 0;
        // null or empty
        if (str == null || str.length() == 0) {
            return i;
        }
        // Upper-casing lets lower-case suffixes count. For example "1,234" gives 1234, "1.5k"
        // gives 1500 and "2m" gives 2000000.
        Matcher m = p1.matcher(str.toUpperCase());
        if (m.find()) {
            float ri = Float.parseFloat(m.group(1).replaceAll(",",""));
            switch (m.group(2)) {
                case "K":
                    ri *= 1e3;
                    break;
                case "M":
                    ri *= 1e6;
                    break;
                case "B":
                    ri *= 1e9;
                    break;
            }
            // A narrowing cast from float saturates, so "3B" gives 2147483647.
            i = (int) ri;
        } else {
            // Text without any digit is passed to Integer.parseInt, which throws for non-numeric
            // text.
            i = Integer.parseInt(str);
        }
        return i;
    }
    /**
     * Parses the url and builds it again with its decoded path and query set back, so Uri.Builder
     * encodes them again.
     */
    public static String urlFormat(String url){
        Uri U=Uri.parse(url);
        Uri.Builder BD=U.buildUpon();
        BD.path(U.getPath());
        BD.query(U.getQuery());
        return BD.build().toString();
    }
    /**
     * Fetches and parses an HTML page, trying up to five times when a request throws. It returns
     * null when the url cannot be parsed or all tries fail. A non-200 reply gives an empty
     * document, not null.
     */
    public static Document getWebDocument(String nsurl){
        Document d=null;
        String LD,ckStr;
        Uri U;
        String err=null,surl,chSet;
        URL sUrl;
        StringBuilder sbD;
        BufferedReader bufD;
        InputStream inD;
        Pattern ptnCharset=Pattern.compile("charset=(\\S+)");

        try{
            chSet="UTF-8";
            U=Uri.parse(nsurl);
            U=U.buildUpon().build();
            // Host, path and query are encoded while the listed punctuation and "%" are kept, so
            // existing escapes survive and, for example, a space becomes "%20".
            surl=U.getScheme()+"://"+Uri.encode(U.getHost()+U.getPath()+(U.getQuery()==null?"":"?"+U.getQuery()),"@#&=*+-_.,:!?()/~'%");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // up to five attempts
        for (int k=0;k<5;k++) {
            try {
                sUrl = new URL(surl);
            }catch (MalformedURLException e) {
                e.printStackTrace();
                d=null;
                break;
            }
            try{
                ckStr=MainActivity.ckInt.getCookie(surl);
                HttpURLConnection conn = (HttpURLConnection) sUrl.openConnection();
                // This is a static setting and applies to every HttpURLConnection in the process.
                HttpURLConnection.setFollowRedirects(true);
                conn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                conn.setRequestProperty("Accept-Encoding","gzip, deflate");
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.8,th;q=0.6");
                conn.setRequestProperty("Cache-Control","no-cache");
                conn.setRequestProperty("Connection","keep-alive");
                conn.setRequestProperty("User-Agent",ctx.getResources().getString(R.string.userAgent));
                if (ckStr!=null && ckStr.length()>0) conn.setRequestProperty("Cookie",ckStr);
                conn.setRequestProperty("Host",U.getHost());
                conn.setRequestProperty("Upgrade-Insecure-Requests","1");
                // Reading the headers sends the request. The cookies are stored from that reply
                // before the body is read.
                final Map<String, List<String>> headerFields = conn.getHeaderFields();
                if (headerFields != null) {
                    List<String> ck=headerFields.get("Set-Cookie");
                    if (ck != null) {
                        MainActivity.ckInt.setCookie(surl, TextUtils.join("; ", ck));
                    }
                }

                // Uses the charset from Content-Type when one is present, otherwise UTF-8.
                if ((LD=conn.getContentType())!=null){
                    Matcher m1=ptnCharset.matcher(LD);
                    if (m1.find()){
                        chSet=m1.group(1);
                    }
                }else{
                    chSet="UTF-8";
                }
                LD="";
                conn.connect();

                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    inD = new BufferedInputStream("gzip".equals(conn.getContentEncoding()) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream());
                    bufD = new BufferedReader(new InputStreamReader(inD,chSet));
                    sbD = new StringBuilder();
                    while ((LD = bufD.readLine()) != null) {
                        sbD.append(LD);
                    }
                    LD = sbD.toString();
                    bufD.close();
                    inD.close();
                }else{
                    Log.d("getWeb","Error: "+conn.getResponseCode()+":"+conn.getResponseMessage()+" "+surl);
                    err="Error: Failed to load url: "+surl;
                }
                // After a non-200 reply LD is "", so the document is empty but not null.
                d = Jsoup.parse(LD, surl);
                break;
            }catch (MalformedURLException e){
                e.printStackTrace();
                // A failure for the web-1 host clears the cached session cookie, so the next try
                // fetches a new one.
                if (surl.toLowerCase().contains("hongsamut.com")) HongsamutSessID=null;
                Log.d("getWeb","malformed url: "+surl);
                err="Error: malformed url: "+surl;
            }catch (Exception e) {
                e.printStackTrace();
                if (surl.toLowerCase().contains("hongsamut.com")) HongsamutSessID=null;
                Log.d("getWeb","url: "+surl);
                err="Error: Failed to load url: "+surl;
            }
        }
        // err keeps the last failure message even when a later attempt succeeds, so the TOAST_MSG notice
        // can be published alongside a returned document.
        if (err!=null) {
            DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, err);
        }
        return d;
    }

    /**
     * Background fetch of remote listings. Request 100 is a category page, 200 refreshes one story
     * and 300 is a search. doInBackground fills JS, and onPostExecute stores the paging values and
     * passes JS to the screen now shown.
     */
    public class getJson extends myAsyncTask {
        /**
         * Reply for the screen. The scraping branches build it as
         * {"total":n,"o":{"total":n,"list":[...]}}, and the DekD branch uses the server's object.
         */
        private JsonObject JS = null;
        /**
         * Largest number of page-scraping threads run at once.
         */
        private final int maxThread = 8;
        /**
         * Reads the page number from pagination links, for example "page=7" gives 7.
         */
        private final Pattern pg = Pattern.compile("page=(\\d+)");
        private int reqId;
        private String pUrl, pageOpt, catWeb, catName;
        /**
         * catId and catName are taken from cat_cat when the task is built. progVal and progMax
         * drive the dialog, and offset and total are copies of the shared paging state.
         */
        private int catId=0,progVal=0,progMax=0,total=0,offset=0;
        private ProgressDialog mD = null;
        private boolean append;
        /**
         * cat_cat split into web and category parts when the task is built.
         */
        private String[] cc;
        /**
         * Error text from the background work, shown as a notice in onPostExecute.
         */
        private String notify;
        /**
         * Authors found for the current search, shared with search_authorList.
         */
        private ArrayList<String> authorList;
        /**
         * Name of the download entry that receives progress for a request-200 refresh.
         */
        private String tName;

        getJson(int id, String sUrl, String opt, String source, boolean ap,String refName) {
            reqId = id;
            pUrl = sUrl;
            pageOpt = opt;
            append = ap;
            catWeb = source;
            tName=refName;
            // An unparsable category part leaves catId at 0.
            cc = cat_cat.split(":", 2);
            try {
                catId = Integer.parseInt(cc.length > 1 ? cc[1] : "0");
            } catch (Exception e) {
            }
            catName=MainActivity.DB.getCategoryNameById(cat_cat);
        }

        /**
         * Anything other than RUNNING counts as done, including a task that has not started.
         */
        boolean isDone(){
            return (getStatus()!=AsyncTask.Status.RUNNING);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline the task is cancelled and no dialog is shown.
            if (!MainActivity.networkStatus) {
                cancel(true);
                DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.no_internet));
                return;
            }
            // The dialog counts up to one page of books until a branch sets its own range.
            progMax = story_per_page;
            // Request 200 is a quiet refresh and shows no dialog.
            if (reqId!=200) {
                try {
                    if (mD != null) mD.dismiss();
                    mD = new ProgressDialog(ctx);
                    String msg = "";
                    if (reqId==100) {
                        msg = ctx.getString(R.string.loading) + " ... " + MainActivity.DB.getCategoryNameById(cat_cat) + " " + aSort[cat_sort] + " " + aStatus[cat_status] + " " + aType[cat_type] + " ...";
                    }else{
                        msg = ctx.getString(R.string.searching) + " ... " + catWeb;
                    }
                    mD.setMessage(msg);
                    mD.setIndeterminate(false);
                    mD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mD.setMax(progMax);
                    mD.setProgress(progVal);
                    mD.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tag = MainActivity.updateCurViewTag();
            }
            // Offsets and totals are copied at the start. onPostExecute writes them back, so
            // paging changes made during the fetch are replaced.
            if (reqId==100) {
                offset=cat_offset;
                total=cat_total;
            }
            // Only the author list of the current search text is kept, and author book lists for
            // authors not in it are dropped. For example, after searching "a" and then "b", the
            // cache for "a" is gone.
            if (reqId==300){
                offset=search_offset;
                total=search_total;
                List<String> ks=new ArrayList<>(search_authorList.keySet());
                for (String k:ks){
                    if (!k.equals(search_str)){
                        search_authorList.remove(k);
                    }
                }
                authorList=search_authorList.get(search_str);
                if (authorList==null){
                    authorList=new ArrayList<>();
                    search_authorList.put(search_str,authorList);
                }
                ks=new ArrayList<>(search_authorBooks.keySet());
                for (String k:ks){
                    if (authorList.indexOf(k)<0){
                        search_authorBooks.remove(k);
                    }
                }
                tag = MainActivity.updateCurViewTag();
            }
        }
        /**
         * Reads the site's result-count banner, whose number may contain thousands separators.
         */
        private final Pattern hgSearhTotal = Pattern.compile("พบทั้งหมด ([\\d,]+) รายการ");

        @Override
        protected Void doInBackground(Void... params) {
            // Raises this worker thread's priority so listings load ahead of other work.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String url = this.pUrl;

            // For an absolute url the host decides the site. A bare story id for request 200 means
            // web 1. Anything else keeps the site given when the task was built.
            if (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://")) {
                if (url.toLowerCase().contains("dek-d.com")) {
                    this.catWeb = "DekD";
                }

                if (url.toLowerCase().contains("hongsamut.com")) {
                    this.catWeb = "Hongsamut";
                }

                if (url.toLowerCase().contains("niyay.com")) {
                    this.catWeb = "Niyay";
                }

                if (url.toLowerCase().contains("tunwalai.com")) {
                    this.catWeb = "Tunwalai";
                }
            } else if (this.reqId == 200) {
                this.catWeb = "Hongsamut";
            }

            siteSwitch:
            switch (this.catWeb) {
                case "Hongsamut": {
                    int maxPg = 1;
                    int curPage = 1;
                    ArrayList<String> HcurStIds = new ArrayList<>();
                    final ArrayList<String> HstIds = new ArrayList<>();
                    int perPg;
                    // A single-story refresh needs no listing page. The url itself is the one id
                    // to load.
                    if (this.reqId == 200) {
                        perPg = 1;
                    } else {
                        Document d = getWebDocument(url);
                        if (d == null) {
                            this.notify = "Error access to " + url;
                            break;
                        }

                        // The highest page= number among the pagination links gives maxPg.
                        Elements aList = d.select(".list-view a[href*=page=]");

                        Log.d("getJson HM", aList.toString());

                        HcurStIds = addAllUnique(HcurStIds, findHongsamutBook(d));

                        // The number of ids on the first page is taken as the page size of the
                        // site.
                        perPg = HcurStIds.size();

                        for (Element el : aList) {
                            String href = el.absUrl("href");
                            Matcher m1 = pg.matcher(href);
                            if (m1.find()) {
                                int nMax = Integer.parseInt(m1.group(1));
                                if (nMax > maxPg) {
                                    maxPg = nMax;
                                }
                            }
                        }

                        // A result banner gives the real total. Without one, the total below is
                        // the page count times the ids per page, for example 5 × 20 = 100.
                        Elements ll = d.select("div.Bar");
                        for (Element el : ll) {
                            Matcher m = hgSearhTotal.matcher(el.text());
                            if (m.find()) {
                                this.total = Integer.parseInt(m.group(1).replace(",", ""));
                            }
                        }

                        if (this.reqId == 300 && ContentFragment.search_type == 1) {
                            this.authorList = addAllUnique(this.authorList, findHongsamutAuther(d));
                        }
                    }

                    this.JS = new JsonObject();
                    JsonObject o = new JsonObject();
                    JsonArray list = new JsonArray();
                    if (this.total == 0) {
                        this.total = maxPg * perPg;
                    }

                    this.JS.addProperty("total", this.total);
                    o.addProperty("total", this.total);
                    o.add("list", list);
                    this.JS.add("o", o);

                    if (this.reqId == 200) {
                        HstIds.add(url);
                    } else {
                        // For a writer search, authors are expanded one by one into their books.
                        // More listing pages are fetched as the authors run out, until there are
                        // enough books to cover offset plus one page. For example, offset 30 at 30
                        // per page needs 60 books.
                        int startIdx = this.offset;
                        if (this.reqId == 300 && ContentFragment.search_type == 1) {
                            this.progMax = ContentFragment.story_per_page * 2;
                            publishProgress();

                            int auNum = 0;
                            int auTotal = this.total;
                            HcurStIds.clear();

                            // Collect the books of each found author until one page of stories is filled
                            while ((curPage <= maxPg) && auNum < auTotal && (HcurStIds.size() < startIdx + ContentFragment.story_per_page)) {
                                if (HcurStIds.size() >= startIdx) {
                                    this.progVal = HcurStIds.size() - startIdx;
                                    publishProgress();
                                }

                                if (auNum >= this.authorList.size() && curPage < maxPg) {
                                    ++curPage;
                                    Document d = getWebDocument(url + this.pageOpt + curPage);
                                    this.authorList = addAllUnique(this.authorList, findHongsamutAuther(d));
                                }

                                if (auNum < this.authorList.size()) {
                                    String auId = this.authorList.get(auNum);
                                    HcurStIds = addAllUnique(HcurStIds, getAuthorBookIds(auId));

                                    ++auNum;
                                } else if (curPage >= maxPg) {
                                    // Every listed author is expanded and no page is left,
                                    // even if the site counted more authors.
                                    break;
                                }
                            }

                            // The total becomes the number of books collected, so paging follows
                            // the authors' books and not the count on the site.
                            this.total = HcurStIds.size();
                            o.addProperty("total", this.total);
                            this.JS.addProperty("total", this.total);

                            for (int idx = startIdx; idx < startIdx + ContentFragment.story_per_page && idx < HcurStIds.size(); ++idx) {
                                HstIds.add(HcurStIds.get(idx));
                            }
                            this.progVal = ContentFragment.story_per_page;
                            publishProgress();
                        } else if (perPg == 0) {
                            this.notify = "Error: failed to fetch data!";
                            break;
                        } else {
                            // Offset inside the first page that is used. For example, offset 45
                            // with 20 per site page gives 5.
                            while (startIdx >= perPg) {
                                startIdx -= perPg;
                            }

                            // Example: offset 45, 30 per page and 20 per site page load site pages
                            // 3 and 4. After the first 5 ids of page 3 are dropped, items 46 to 75
                            // are collected. Page 1 is reused and not fetched again.
                            for (int pn = this.offset / perPg + 1; pn <= (this.offset + ContentFragment.story_per_page) / perPg + 1 && pn <= maxPg; ++pn) {
                                if (pn != curPage) {
                                    curPage = pn;
                                    HcurStIds.clear();

                                    Document d = getWebDocument(url + this.pageOpt + pn);

                                    if (d == null) {
                                        this.notify = "Error access to " + url;
                                        break siteSwitch;
                                    }

                                    HcurStIds = addAllUnique(HcurStIds, findHongsamutBook(d));
                                }

                                // Leading ids are dropped only on the first page used, because
                                // startIdx reaches 0 there.
                                while (startIdx > 0) {
                                    HcurStIds.remove(0);
                                    --startIdx;
                                }

                                while (HstIds.size() < ContentFragment.story_per_page && HcurStIds.size() > 0) {
                                    HstIds.add(HcurStIds.remove(0));
                                }
                            }
                        }
                    }

                    // Load the books with at most 8 threads at a time
                    ArrayList<Integer> idxs = new ArrayList<>();
                    // Results are stored by start order, so the list keeps the listing order
                    // whatever order the threads finish in.
                    final JsonObject[] bks = new JsonObject[HstIds.size()];
                    final Thread[] tks = new Thread[HstIds.size()];
                    final ArrayList<String> stProg = new ArrayList<>();

                    // Up to maxThread threads are started. The loop then checks once a second for
                    // one that has finished, joins it, counts progress and starts more, until all
                    // ids are done.
                    while ((HstIds.size() > 0) || (idxs.size() > 0)) {
                        while ((idxs.size() < maxThread) && HstIds.size() > 0) {
                            final int ki = stProg.size();
                            final String stId = HstIds.remove(0);
                            stProg.add(stId);
                            idxs.add(ki);
                            tks[ki] = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    bks[ki] = loadHongsamutBook(stId, getJson.this.catId, getJson.this.catName);
                                }
                            });
                            tks[ki].start();
                        }

                        if (idxs.size() > 0) {
                            int idx = -1;

                            while (idx < 0) {
                                for (int i = 0; i < idxs.size(); ++i) {
                                    if (!tks[idxs.get(i)].isAlive()) {
                                        idx = idxs.remove(i);

                                        break;
                                    }
                                }

                                if (idx < 0) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (idx >= 0) {
                                    try {
                                        tks[idx].join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    ++this.progVal;
                                    publishProgress();
                                    tks[idx] = null;
                                }
                            }
                        }
                    }

                    // Books that failed to load are null and are left out.
                    for (JsonObject bk : bks) {
                        if (bk != null) {
                            list.add(bk);
                        }
                    }
                    break;
                }
                case "Niyay": {
                    JsonObject J = null;
                    // A single-story refresh wraps the one storyapi record in a list so the common
                    // loop below can handle it.
                    if (this.reqId == 200) {
                        J = new JsonObject();

                        try {
                            JsonArray L = new JsonArray();
                            L.add(getJsonAjax(url, "Niyay"));
                            J.add("list", L);
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.notify = e.getMessage();
                        }
                    } else if (this.reqId == 300) {
                        // An http url is a story search feed. A bare keyword is a writer search
                        // through the user and pen-name searches.
                        if (url.startsWith("http")) {
                            try {
                                J = getJsonAjax(url, "Niyay");
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.notify = e.getMessage();
                            }

                            if (J != null && J.get("list") != null) {
                                this.progMax = J.get("list").getAsJsonArray().size() + 1;
                            }

                            this.progVal = 1;
                            publishProgress();
                        } else {
                            J = new JsonObject();
                            JsonArray refs = new JsonArray();
                            JsonObject L = new JsonObject();

                            try {
                                L = getJsonAjax(getBaseUrl(2) + "searchuser?keyword=" + Uri.encode(url), "Niyay");
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            if (L != null && L.get("list") != null && !L.get("list").isJsonNull()) {
                                refs.addAll(L.get("list").getAsJsonArray());
                            }

                            this.progVal = 1;
                            publishProgress();

                            try {
                                L = getJsonAjax(getBaseUrl(2) + "searchapen?keyword=" + Uri.encode(url), "Niyay");
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            if (L != null && L.get("list") != null && !L.get("list").isJsonNull()) {
                                refs.addAll(L.get("list").getAsJsonArray());
                            }

                            this.progVal = 2;
                            publishProgress();

                            ArrayList<String> ids = new ArrayList<>();

                            // Only unique, non-empty user_ref._id values are kept, so an author
                            // found by both searches is loaded once.
                            for (JsonElement element : refs) {
                                JsonObject itm = element.getAsJsonObject();
                                if (itm.get("user_ref") != null && !itm.get("user_ref").isJsonNull()) {
                                    JsonObject uf = itm.get("user_ref").getAsJsonObject();
                                    if (uf.get("_id") != null && !uf.get("_id").isJsonNull()) {
                                        String id = uf.get("_id").getAsString();
                                        if (id.length() > 0 && ids.indexOf(id) < 0) {
                                            ids.add(id);
                                        }
                                    }
                                }
                            }

                            this.progMax = ids.size() + 3;
                            this.progVal = 3;

                            JsonArray L2 = new JsonArray();

                            for (String id : ids) {
                                L = null;

                                try {
                                    L = getJsonAjax(getBaseUrl(2) + "storyapi?user_ref=" + id, "Niyay");
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }

                                if (L != null && L.get("list") != null && !L.get("list").isJsonNull()) {
                                    L2.addAll(L.get("list").getAsJsonArray());
                                }

                                this.progMax = ids.size() + L2.size() + 3;

                                ++this.progVal;
                                publishProgress();
                            }

                            J.add("list", L2);

                            this.progMax = ids.size() + L2.size() + 4;
                            this.progVal = ids.size() + 4;
                            publishProgress();
                        }
                    } else {
                        // Category feeds are paged by number. For example, offset 60 at 30 per
                        // page asks for page 2.
                        int curPage = this.offset / ContentFragment.story_per_page;
                        this.progMax = ContentFragment.story_per_page + 1;
                        this.progVal = 0;
                        publishProgress();

                        try {
                            J = getJsonAjax(url + this.pageOpt + curPage, "Niyay");
                            this.progVal = 1;
                            publishProgress();
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.notify = e.getMessage();
                        }
                    }

                    this.JS = new JsonObject();
                    JsonObject nyO = new JsonObject();
                    JsonArray nyList = new JsonArray();
                    nyO.add("list", nyList);
                    this.JS.add("o", nyO);
                    if (J != null && J.get("list") != null && !J.get("list").isJsonNull()) {
                        JsonArray jList = J.get("list").getAsJsonArray();
                        final JsonObject[] nyBks = new JsonObject[jList.size()];

                        // The total is set beyond the current page, for example offset 30 with 30
                        // results gives 91. The next-page check therefore keeps allowing another
                        // page for this site.
                        this.total = ContentFragment.story_per_page + this.offset + jList.size() + 1;
                        this.JS.addProperty("total", this.total);
                        nyO.addProperty("total", this.total);

                        ArrayList<Integer> nyIdxs = new ArrayList<>();
                        final Thread[] nyTks = new Thread[jList.size()];
                        ArrayList<JsonObject> nyProg = new ArrayList<>();

                        while ((jList.size() > 0) || (nyIdxs.size() > 0)) {
                            while ((nyIdxs.size() < maxThread) && jList.size() > 0) {
                                final int ki = nyProg.size();
                                JsonElement jEl = jList.remove(0);
                                // Non-object entries are skipped without taking a thread slot.
                                // Their places at the end of nyBks stay null and are left out
                                // below.
                                if (jEl != null && jEl.isJsonObject()) {
                                    final JsonObject nyJ = jEl.getAsJsonObject();
                                    nyProg.add(nyJ);
                                    nyIdxs.add(ki);
                                    nyTks[ki] = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nyBks[ki] = loadNiyayBook(nyJ, getJson.this.catId, getJson.this.catName);
                                        }
                                    });
                                    nyTks[ki].start();
                                }
                            }

                            if (nyIdxs.size() > 0) {
                                int idx = -1;

                                while (idx < 0) {
                                    for (int i = 0; i < nyIdxs.size(); ++i) {
                                        if (!nyTks[nyIdxs.get(i)].isAlive()) {
                                            idx = nyIdxs.remove(i);

                                            break;
                                        }
                                    }

                                    if (idx < 0) {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (idx >= 0) {
                                        try {
                                            nyTks[idx].join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        ++this.progVal;
                                        publishProgress();
                                        nyTks[idx] = null;
                                    }
                                }
                            }
                        }

                        for (JsonObject bk : nyBks) {
                            if (bk != null) {
                                nyList.add(bk);
                            }
                        }
                    }
                    break;
                }
                case "Tunwalai": {
                    int maxPg = 1;
                    int curPage = 1;
                    ArrayList<String> TcurStIds = new ArrayList<>();
                    final ArrayList<String> TstIds = new ArrayList<>();
                    int perPg;
                    if (this.reqId == 200) {
                        perPg = 1;
                    } else {
                        Document d = getWebDocument(url);
                        if (d == null) {
                            this.notify = "Error access to " + url;
                            break;
                        }

                        for (Element link : d.select("a[href*=page=]")) {
                            String href = link.absUrl("href");
                            Matcher m1 = pg.matcher(href);
                            if (m1.find()) {
                                int nMax = Integer.parseInt(m1.group(1));
                                if (nMax > maxPg) {
                                    maxPg = nMax;
                                }
                            }
                        }

                        for (Element link : d.select(".search-content-left a")) {
                            TcurStIds.add(link.absUrl("href"));
                        }

                        perPg = TcurStIds.size();
                    }

                    this.JS = new JsonObject();
                    JsonObject o = new JsonObject();
                    JsonArray list = new JsonArray();
                    // The site prints no total: pages times items per page stand for it, in place
                    // of the total left from the previous listing.
                    this.total = maxPg * perPg;

                    this.JS.addProperty("total", this.total);
                    o.addProperty("total", this.total);
                    o.add("list", list);
                    this.JS.add("o", o);

                    if (this.reqId == 200) {
                        TstIds.add(url);
                    } else {
                        if (perPg == 0) {
                            this.notify = "Error: failed to fetch data!";
                            break;
                        }

                        int startIdx = this.offset;

                        while (startIdx >= perPg) {
                            startIdx -= perPg;
                        }

                        // The loop also ends once a full page is collected. Duplicate story urls
                        // are skipped.
                        for (int pn = this.offset / perPg + 1; TstIds.size() < ContentFragment.story_per_page && pn <= (this.offset + ContentFragment.story_per_page) / perPg + 1 && pn <= maxPg; ++pn) {
                            if (pn != curPage) {
                                curPage = pn;
                                TcurStIds.clear();

                                Document d = getWebDocument(url + this.pageOpt + pn);

                                if (d == null) {
                                    this.notify = "Error access to " + url;
                                    break siteSwitch;
                                }

                                for (Element link : d.select(".search-content-left a")) {
                                    TcurStIds.add(link.absUrl("href"));
                                }
                            }

                            while (startIdx > 0) {
                                TcurStIds.remove(0);
                                --startIdx;
                            }

                            while (TstIds.size() < ContentFragment.story_per_page && TcurStIds.size() > 0) {
                                String u = TcurStIds.remove(0);
                                if (TstIds.indexOf(u) < 0) {
                                    TstIds.add(u);
                                }
                            }
                        }
                    }

                    ArrayList<Integer> idxs = new ArrayList<>();
                    final JsonObject[] bks = new JsonObject[TstIds.size()];
                    final Thread[] tks = new Thread[TstIds.size()];
                    final ArrayList<String> stProg = new ArrayList<>();

                    while ((TstIds.size() > 0) || (idxs.size() > 0)) {
                        while ((idxs.size() < maxThread) && TstIds.size() > 0) {
                            final int ki = stProg.size();
                            final String stId = TstIds.remove(0);
                            // An empty url is skipped and takes no thread slot.
                            if (stId.length() > 0) {
                                stProg.add(stId);
                                idxs.add(ki);
                                tks[ki] = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bks[ki] = loadTunwalaiBook(stId, getJson.this.catId, getJson.this.catName);
                                    }
                                });
                                tks[ki].start();
                            }
                        }

                        if (idxs.size() > 0) {
                            int idx = -1;

                            while (idx < 0) {
                                for (int i = 0; i < idxs.size(); ++i) {
                                    if (!tks[idxs.get(i)].isAlive()) {
                                        idx = idxs.remove(i);

                                        break;
                                    }
                                }

                                if (idx < 0) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (idx >= 0) {
                                    try {
                                        tks[idx].join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    ++this.progVal;
                                    publishProgress();
                                    tks[idx] = null;
                                }
                            }
                        }
                    }

                    for (JsonObject bk : bks) {
                        if (bk != null) {
                            list.add(bk);
                        }
                    }
                    break;
                }
                case "DekD":
                default:
                    try {
                        MainActivity.dekDCookiesStr = MainActivity.ckInt.getCookie("https://www.dek-d.com");

                        // With stored cookies and a stored ajax parameter set, the url's query
                        // values are written over the defaults in that shared table, which is then
                        // sent as the new query.
                        if (MainActivity.dekDCookiesStr != null && (MainActivity.dekDCookiesStr.length() > 0) && (MainActivity.dekDAjaxHash.keySet().size() > 0)) {
                            Hashtable<String, String> h = MainActivity.dekDAjaxHash;

                            h.put("story_name", "");
                            h.put("writer_name", "");
                            h.put("abstract", "");
                            h.put("category", "1");
                            h.put("is_end", "0");
                            h.put("story_type", "0");
                            Uri uri = Uri.parse(url);

                            for (String k : uri.getQueryParameterNames()) {
                                h.put(k, uri.getQueryParameter(k));
                            }

                            try {
                                Uri.Builder BD = uri.buildUpon();
                                BD.clearQuery();

                                for (String k : h.keySet()) {
                                    BD.appendQueryParameter(k, h.get(k));
                                }

                                this.JS = getJsonAjax(BD.build().toString(), "DekD");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // If the direct call fails or cannot be made, the web view runs the
                        // request with the JSON body built in retrieveContentItems.
                        if (this.JS == null) {
                            this.JS = MainActivity.webViewInf.ajaxDekD(this.pageOpt);
                        }

                        // This branch has no steps to count, so progress jumps to full.
                        this.progVal = this.progMax;
                        publishProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.notify = e.getMessage();
                    }
            }

            return null;
        }

        /**
         * Takes the story id from "/fiction/<id>".
         */
        private final Pattern st = Pattern.compile("/fiction/([^/]*)");
        /**
         * Takes the author id from "/writer/<id>".
         */
        private final Pattern hgAuthor = Pattern.compile("/writer/([^/]*)");

        /**
         * Appends only the items of src that dst does not already hold, keeping dst's order; dst is
         * changed in place and returned. Each lookup is a linear indexOf, so cost grows with dst
         * times src.
         */
        ArrayList<String> addAllUnique(ArrayList<String> dst, ArrayList<String> src){
            for (String s : src)
                if (dst.indexOf(s) < 0) dst.add(s);
            return dst;
        }

        /**
         * Fetches an author's page only the first time. The ids are kept in search_authorBooks for
         * later pages of the same search.
         */
        ArrayList<String> getAuthorBookIds(String auId){
            ArrayList<String> ids= search_authorBooks.get(auId);
            if (ids == null) {
                String wUrl = "http://hongsamut.com/main/writer/" + auId;
                Document doc = getWebDocument(wUrl);
                ids = findHongsamutBook(doc);
                search_authorBooks.put(auId, ids);
            }
            return ids;
        }

        /**
         * Collects unique ids from story links inside keyed list items, in page order. For example
         * ".../fiction/abc/" gives "abc".
         */
        ArrayList<String> findHongsamutBook(Document doc){
            ArrayList<String> books= new ArrayList<String>();
            for (Element a: doc.select(".list-view div[data-key] a[href*=/fiction/]")) {
                Matcher mat = st.matcher(a.absUrl("href"));
                if (mat.find())
                if (books.indexOf(mat.group(1)) < 0)
                    books.add(mat.group(1));
            }
            return books;
        }

        /**
         * Collects unique author ids from writer links, in page order.
         */
        ArrayList<String> findHongsamutAuther(Document doc){
            ArrayList<String> authors= new ArrayList<String>();
            for (Element au: doc.select("a[href*=/main/writer]")){
                Matcher mat = hgAuthor.matcher(au.absUrl("href"));
                if (mat.find())
                    if (authors.indexOf(mat.group(1)) < 0)
                        authors.add(mat.group(1));
            }
            return authors;
        }

        @Override
        protected void onProgressUpdate(Void... a){
            super.onProgressUpdate(a);
            // Only requests that showed a dialog update it.
            if (reqId != 200 && mD != null) {
                mD.setMax(progMax);
                mD.setProgress(progVal);
            }
        }

        @Override
        protected void onPostExecute(final Void a) {
            if (mD != null)mD.dismiss();
            // A single-story refresh goes to the database and the library view, not to a list
            // screen.
            if (reqId == 200) {
                if (MainActivity.ctnFt != null)
                    MainActivity.ctnFt.updateStoryEntryToDB(JS, tName);
            }
            else {
                // The copied paging values are written back. For example, total 95 at 30 per page
                // gives cat_max_page 4, and offset 60 gives cat_page 3.
                if (reqId == 100) {
                    cat_total= total;
                    cat_offset = offset;
                    cat_max_page = total / story_per_page + 1;
                    cat_page = offset / story_per_page + 1;
                }
                if (reqId == 300) {
                    search_total= total;
                    search_offset = offset;
                    search_max_page = total / story_per_page + 1;
                    search_page = offset / story_per_page + 1;
                    // The authors found are stored under a non-empty search text, so the next page
                    // can go on expanding them.
                    if (search_str.length() > 0)
                        search_authorList.put(search_str, authorList);
                }
                // TOAST_MSG is the message code sent through DownloadStoryService.publishResults; the
                // notify text is sent only when it was set.
                if (notify != null) DownloadStoryService.publishResults(ctx, DownloadStoryService.RESULT.TOAST_MSG, null, null, null, notify);
                // The reply goes only to the screen shown now, checked by its layout id, so a
                // reply for a screen the user has left is not drawn.
                if (MainActivity.ctnFt != null)
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_category)
                        MainActivity.ctnFt.showCatItems(append, JS);
                if (MainActivity.ctnFt != null)
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_search)
                        MainActivity.ctnFt.showSearchItems(append, JS);
            }
            MainActivity.updateWebViewReadyBar();
        }

        /**
         * A cancelled task closes its dialog.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mD != null)mD.dismiss();
        }
    }


    //category
    //catalog
    public static int ctn_web= 0;
    /**
     * Library category filter in the same "web:category" form as cat_cat.
     */
    public static String ctn_cat= "0:0";
    /**
     * 0 means no status filter, 1 means is_end 1 and 2 means is_end 0.
     */
    public static int ctn_status= 0;
    /**
     * 0 means no type filter; other values must equal the type column.
     */
    public static int ctn_type= 0;
    /**
     * Title fragments; any one of them may match.
     */
    public static ArrayList<String> ctn_titles= new ArrayList<String>();
    /**
     * Alias fragments, combined with OR among themselves and with AND against the title group.
     */
    public static ArrayList<String> ctn_aliases= new ArrayList<String>();
    //search

    public class getLibBooks extends myAsyncTask {
        private ProgressDialog mD = null;
        private ArrayList<JsonObject> bks = new ArrayList<JsonObject>();
        /**
         * WC, OrderBy and OffsetLimit are SQL pieces that doInBackground joins. Args holds the
         * values for the "?" placeholders in the order the conditions are added.
         */
        String WC = "", OffsetLimit = "", OrderBy = " order by ";
        List<String> WCs = new ArrayList<String>();
        List<String> Args = new ArrayList<String>();

        /**
         * The query is fixed when the task is built. Filters changed afterwards only count for a
         * task created later.
         */
        getLibBooks() {
            OffsetLimit= " limit " + story_per_page + " offset " + ctn_offset;

            // Example: titles "a" and "b" give "(title like ? or title like ?)" with "%a%" and
            // "%b%". Blank fragments are skipped.
            if (ctn_titles.size() > 0) {
                ArrayList<String> cmp = new ArrayList<String>();
                for (String t : ctn_titles) {
                    if (t == null || t.length() == 0) continue;
                    cmp.add("title like ?");
                    Args.add("%" + t + "%");
                }
                if (cmp.size() > 0)
                WCs.add("(" + TextUtils.join( " or ", cmp) + ")");
            }
            if (ctn_aliases.size() > 0) {
                ArrayList<String> cmp = new ArrayList<String>();
                for (String t : ctn_aliases) {
                    if (t == null || t.length() == 0) continue;
                    cmp.add("aliasname like ?");
                    Args.add("%" + t + "%");
                }
                if (cmp.size() > 0)
                WCs.add("(" + TextUtils.join( " or ", cmp) + ")");
            }
            String[] cat= ctn_cat.split(":", 2);
            // 1 keeps stories of every source except the three named ones; 2 to 4 keep a single
            // source; 0 has no source filter.
            switch (ctn_web) {
                case 1:
                    WCs.add("mc_name not in (?,?,?)");
                    Args.add("Hongsamut");
                    Args.add("Niyay");
                    Args.add("Tunwalai");
                    break;
                case 2:
                    WCs.add("mc_name=?");
                    Args.add("Hongsamut");
                    break;
                case 3:
                    WCs.add("mc_name=?");
                    Args.add("Niyay");
                    break;
                case 4:
                    WCs.add("mc_name=?");
                    Args.add("Tunwalai");
                    break;
            }
            // Category "0:mc-sc" filters main and sub category. Other sources use "w:sc" with main
            // category "-w", so "2:15" gives mc -2 and sc 15.
            if (cat.length > 1 && !cat[1].equals("0")) {
                WCs.add("mc=?");
                if (cat[0].equals("0")) {
                    String[] s= cat[1].split("-");
                    String mc= s[0];
                    Args.add(mc);
                    if (s.length > 1) {
                        WCs.add("sc=?");
                        Args.add(s[1]);
                    }
                }
                else{
                    Args.add("-" + cat[0]);
                    WCs.add("sc=?");
                    Args.add(cat[1]);
                }
            }
            // Type and status filters apply only to categories of web 0.
            if (cat[0].equals("0")) {
                if (ctn_type != 0) {
                    WCs.add("type=?");
                    Args.add(String.valueOf(ctn_type));
                }
                if (ctn_status != 0) {
                    WCs.add("is_end=?");
                    Args.add(ctn_status == 2 ? "0" : "1");
                }
            }
            if (WCs.size() > 0)
                WC= " where " + TextUtils.join(" and ", WCs);
            // Unknown sort values order by rowid.
            switch (ctn_sort) {
                case 0:
                    OrderBy += "updated_datetime DESC ";
                    break;
                case 1:
                    OrderBy += "read_date DESC ";
                    break;
                case 2:
                    OrderBy += "submit_date DESC ";
                    break;
                case 3:
                    OrderBy += "view DESC ";
                    break;
                case 4:
                    OrderBy += "view_all DESC ";
                    break;
                case 5:
                    OrderBy += "comment DESC ";
                    break;
                case 6:
                    OrderBy += "title ASC ";
                    break;
                case 7:
                    OrderBy += "title DESC ";
                    break;
                default:
                    OrderBy += "rowid ASC ";
                    break;
            }
        }

        boolean isDone(){
            return getStatus() != AsyncTask.Status.RUNNING;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The page number is shown before the query runs.
            ctn_page= ctn_offset / story_per_page + 1;
            if (mD != null) mD.dismiss();
            try {
                mD = new ProgressDialog(ctx);
                mD.setMessage(ctx.getString(R.string.loading) + " ...");
                mD.setIndeterminate(false);
                mD.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            tag= MainActivity.updateCurViewTag();
        }

        @Override
        protected Void doInBackground(Void... a) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            SQLiteDatabase db = MainActivity.DB.getReadableDatabase();
            String[] argArr= new String[Args.size()];
            // A count query runs first to get the total and page count. For example, 95 rows at 30
            // per page gives 4 pages.
            Cursor CR= db.rawQuery("SELECT id FROM Stories" + WC + OrderBy, Args.toArray(argArr));
            ctn_total= CR.getCount();
            CR.close();
            ctn_max_page = ctn_total / story_per_page + 1;
            CR= db.rawQuery("SELECT * FROM Stories " + WC + OrderBy + OffsetLimit, Args.toArray(argArr));
            if (CR.moveToFirst()) {
                do {
                    JsonObject JS = new JsonObject();
                    for (String col : CR.getColumnNames()) {
                        // The compressed blob column is unpacked. All other columns are copied as
                        // strings, which getAsLong and getAsInt still parse later.
                        if (col.equals("blob"))
                            try {
                                JS.addProperty(col, DBOpt.decompress(CR.getBlob(CR.getColumnIndex(col))));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        else
                            JS.addProperty(col, CR.getString(CR.getColumnIndex(col)));
                    }
                    bks.add(JS);
                } while (CR.moveToNext());
            }
            CR.close();
            return null;
        }

        @Override
        protected void onPostExecute(final Void a) {
            if (mD != null)mD.dismiss();
            // Runs on the main thread and replaces all library cards.
            showCtnItems(bks);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mD != null)mD.dismiss();
        }
    }

    /**
     * Looks up chapter headers. Chapter 0 gets the story's title, update date and story url; other
     * chapters are read from the database when possible, or the whole chapter list is fetched from
     * the web.
     */
    public static class getChDetails extends myAsyncTask {
        Bundle chs;
        /**
         * Gives access to getChapterDetails, which fetches the full chapter list.
         */
        private DownloadStoryService DSS= new DownloadStoryService();
        private Context ctx;
        private JsonObject bk;
        private int ch;
        boolean fromWeb;
        boolean ignoreUpdateDB;

        getChDetails (Context context, JsonObject book, String chNum, boolean fromWeb, boolean ignoreUpdateDB){
            this.ctx= context;
            this.bk= book;
            // The chapter number must parse as an integer, so the caller maps "-1" to "0" first.
            this.ch= Integer.parseInt(chNum);
            this.fromWeb= fromWeb;
            this.ignoreUpdateDB= ignoreUpdateDB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... a) {
            Bundle cv= new Bundle();
            String sUrl= "";
            String name= "";
            String date= "";
            String ch_url;
            Bundle hd = null;
            // Chapter 0 builds its url per site from the book, with no database read.
            if (ch == 0) {
                name= bk.get("title").getAsString();
                date= DBOpt.IntToDateString(bk.get("updated_datetime").getAsLong(), "UTC+07");
                switch (bk.get("mc_name").getAsString()){
                    case "Hongsamut":
                        sUrl= getBaseUrl(1) + bk.get("id").getAsString();
                        break;
                    case "Niyay":
                        sUrl= getBaseUrl(2) + "storyapi?story_id=" + getNiyayId(bk);
                        break;
                    case "Tunwalai":
                        String s= (bk.get("blob") != null && !bk.get("blob").isJsonNull()) ? bk.get("blob").getAsString() : null;
                        sUrl= DB.getBlobFlag(s, "url", getBaseUrl(3) + "story/" + bk.get("id").getAsString() + "/" + Uri.encode(bk.get("title").getAsString()));
                        break;
                    default:
                        sUrl= ctx.getString(R.string.webDekDWriter) + bk.get("username").getAsString() + "/story/view.php?id=" + bk.get("id").getAsString();
                        break;
                }
            }
            else {
                if (!fromWeb) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    hd = DB.getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, false);
                    name= hd.getString("name");
                    date= hd.getString("date");
                    ch_url= hd.getString("url");
                    // A stored header without a url switches to the web lookup.
                    if (ch_url == null || ch_url.length() == 0)
                        fromWeb= true;
                    else
                        sUrl= ch_url;
                }
            }
            if (fromWeb) {
                // The fetched list is written back as chapter headers only when a database header
                // was read and updates are allowed.
                chs= DSS.getChapterDetails(ctx, "load", bk);
                if (!ignoreUpdateDB && hd != null)
                    DB.setChapterHeadersZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), chs);
            }
            else {
                // Otherwise chs holds only the requested chapter, in the same bundle shape that
                // the web lookup returns.
                chs = new Bundle();
                cv.putInt("ch", ch);
                cv.putString("name", name);
                cv.putString("date", date);
                cv.putString("url", sUrl);
                chs.putBundle(String.valueOf(ch), cv);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void a) {
            super.onPostExecute(a);
        }
    }

    /**
     * Saves a chapter's scroll position. It updates the cached section "0" of the reader bundle
     * first and then writes pos to the database in the background.
     */
    public static class setReadScrollPos extends myAsyncTask {
        private String user;
        private long sId;
        private int ch;
        private int pos;

        setReadScrollPos(String user, long sId, int ch, int pos){
            this.user= user;
            this.sId= sId;
            this.ch= ch;
            this.pos= pos;
        }

        @Override
        protected void onPreExecute() {
            // Only a chapter still loaded in rBook gets its cached "scrollPos" updated. The value
            // comes from readChapterScrollPos under "user::id::chapter", which is 0 when that key
            // is missing.
            Bundle lCh= rBook.getBundle(String.valueOf(ch));
            if (lCh != null && lCh.getBundle("0") != null) {
                String key= user+ "::" + sId + "::" + ch;
                Bundle lChB = lCh.getBundle("0");
                if (lChB != null){
                    JsonElement jel = new JsonParser().parse(lChB.getString("blob", ""));
                    JsonObject object;
                    if (jel.isJsonNull())
                        object= new JsonObject();
                    else
                        object = jel.getAsJsonObject();
                    object.addProperty("scrollPos", readChapterScrollPos.getInt(key));
                    lChB.putString("blob", object.toString());
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... a) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            DB.setChapterScrollPos(user, sId, ch, pos);
            return null;
        }

        @Override
        protected void onPostExecute(final Void a) {
        }
    }

    /**
     * Adapter for the download list. Each group is a top-level download task and its children are
     * the chapter tasks, both read from DownloadStoryService.
     */
    public static class loadViewAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private final Context ctx;
        private LayoutInflater mInflater;
        ArrayList<GroupItem> gList;

        loadViewAdapter(Context ctx) {
            this.ctx = ctx;

            // Groups are built before the inflater is set up; building them needs only the service
            // data.
            syncData();

            mInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        void syncData() {
            gList = new ArrayList<GroupItem>();

            // Groups follow the order of aStory. Only entries without a parent become groups.
            for (String t : DownloadStoryService.aStory) {
                Bundle b = DownloadStoryService.hStory.get(t);
                if (b != null) {
                    String pName = b.getString("parent");
                    if (pName == null) {
                        GroupItem nGroup = new GroupItem();
                        nGroup.title = t;
                        gList.add(nGroup);
                        // The expanded flag is stored with its default, so getGroupView can read
                        // it on every bind.
                        b.putBoolean("showChildList", b.getBoolean("showChildList", false));

                        if (b.getStringArrayList("childNames") != null)
                            nGroup.items.addAll(b.getStringArrayList("childNames"));
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            return gList.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Inflates a new row each time and tags it with the task name so findViewWithTag can find
         * it. Chapter -1 shows no number, and chapter 3 shows "3.".
         */
        @Override
        public View getRealChildView(final int groupPosition, final int childPosition,
                                     boolean isLastChild, View nv, ViewGroup parent) {

            String tName = getChild(groupPosition, childPosition);
            Bundle b = DownloadStoryService.hStory.get(tName);

            View view;

            view = mInflater.inflate(R.layout.download_child_list, parent, false);
            view.setTag(tName);

            String ch = (b==null)?null:String.valueOf(b.getInt("ch"));
            ch = (ch == null || ch.equals("-1"))?"":ch+".";
            if (b == null) {
                b = new Bundle();
                b.putString("ch_name","???");
                b.putString("ch_date","???");
                b.putString("ch_status","");
            }
            ((TextView) view.findViewById(R.id.chNumber)).setText(ch);
            ((TextView) view.findViewById(R.id.chName)).setText(b.getString("ch_name"));
            ((TextView) view.findViewById(R.id.chDate)).setText(b.getString("ch_date"));
            ((TextView) view.findViewById(R.id.chStatus)).setText(b.getString("ch_status"));

            // A child whose task is gone from aStory is removed from the list.
            if (DownloadStoryService.aStory.indexOf(tName) < 0)
                MainActivity.ctnFt.loadRemoveList(tName);

            return view;
        }
        @Override
        public int getRealChildrenCount(int groupPosition) {
            return gList.get(groupPosition).items.size();
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            // Returns null past the end so callers can skip a removed group.
            return (gList.size() > groupPosition) ? gList.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            return gList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Binds a group row from the task's bundle and book JSON. A group whose task bundle is
         * gone is removed from the list.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                                 View nv, ViewGroup parent) {
            String tName = (gList.size() > groupPosition) ? gList.get(groupPosition).title : null;
            Bundle b = (tName == null) ? null : DownloadStoryService.hStory.get(tName);

            View view;

            view = mInflater.inflate(R.layout.downloadlist, parent, false);
            if (view != null) {
                if (tName != null) {
                    view.setTag(tName);
                }
            }

            if (b == null) {
                if (tName != null) {
                    removeGroupItem(gList, tName);
                    MainActivity.ctnFt.loadRemoveList(tName);
                }

            } else {
                if (view != null) {
                    JsonObject bk = DownloadStoryService.hBk.get(tName);
                    ((TextView) view.findViewById(R.id.Name))
                            .setText(bk.get("title").getAsString());
                    ((ImageView) view.findViewById(R.id.Icon))
                            .setImageBitmap(BookFragment.StringToBitMap(DBOpt.JsDefault(bk, "img",
                                    DownloadStoryService.bmpReadNiyaiStr)));

                    final View finalNv = view;
                    final String s = tName;
                    final Bundle bundle = b;

                    ((TextView) view.findViewById(R.id.textMsg))
                            .setText(b.getString("textMsg",ctx.getString(R.string.queuing)));
                    ((TextView) view.findViewById(R.id.progressMsg))
                            .setText(b.getString("progMsg", ""));
                    ((TextView) view.findViewById(R.id.progressNum))
                            .setText(String.valueOf(b.getInt("val")) + "/" +
                                    String.valueOf(b.getInt("max")));
                    ProgressBar bar = (ProgressBar) view
                            .findViewById(R.id.ProgressBar);
                    bar.setMax(b.getInt("max"));
                    bar.setProgress(b.getInt("val"));

                    view.findViewById(R.id.button_cancelDwn)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> names = new ArrayList<String>();

                                    // Cancel interrupts the parent task's thread and marks the
                                    // parent and each child "Cancelled". If the parent bundle is
                                    // gone, entries whose parent is this task are marked instead.
                                    names.add(s);
                                    Bundle pB = DownloadStoryService.hStory.get(s);
                                    if (pB != null) {
                                        ArrayList<String> aChild = pB.getStringArrayList("childNames");
                                        if (aChild != null && aChild.size() > 0) {
                                            names.addAll(aChild);
                                        }

                                        for (String n : names) {
                                            Thread t = DownloadStoryService.hThread.get(s);
                                            if (t != null && t.isAlive()) {
                                                t.interrupt();
                                            }
                                            // A child already gone from hStory has nothing left
                                            // to cancel.
                                            Bundle cB = DownloadStoryService.hStory.get(n);
                                            if (cB != null) cB.putString("status", "Cancelled");
                                        }
                                        ((TextView) finalNv.findViewById(R.id.textMsg))
                                                .setText(R.string.canceling);
                                    }else{
                                        ((TextView) finalNv.findViewById(R.id.textMsg))
                                                .setText(bundle.getString("textMsg"));
                                        ((TextView) finalNv.findViewById(R.id.progressMsg))
                                                .setText(bundle.getString("progMsg"));
                                        for (String n : DownloadStoryService.hStory.keySet()){
                                            Bundle b = DownloadStoryService.hStory.get(n);
                                            if (b.getString("parent") != null &&
                                                    b.getString("parent","").equals(s)) {
                                                b.putString("status", "Cancelled");
                                            }
                                        }
                                    }
                                }
                            });

                    final AnimatedExpandableListView lv = (AnimatedExpandableListView) parent;

                    // A tap toggles the group with animation and stores the choice, so the next
                    // bind keeps it.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean showList = !lv.isGroupExpanded(groupPosition);
                            bundle.putBoolean("showChildList", showList);
                            if (showList) {
                                lv.expandGroupWithAnimation(groupPosition);
                            } else {
                                lv.collapseGroupWithAnimation(groupPosition);
                            }
                        }
                    });

                    // The stored flag is applied on every bind, because the row is inflated again
                    // each time.
                    if (b.getBoolean("showChildList", false))
                        lv.expandGroup(groupPosition);
                    else
                        lv.collapseGroup(groupPosition);
                }
            }

            return view;
        }
    }

    /**
     * Adapter for the reader. Each line is a row; lines starting with "IMG=" show the decoded
     * image that follows, and all other lines show text. The highlight state is static and reset
     * by each new instance.
     */
    public static class readViewAdapter extends BaseAdapter {

        final List<String> str;

        private final Context ctx;
        private final Pattern httpPtn = Pattern.compile("(https?://\\S+)",Pattern.CASE_INSENSITIVE);
        private LayoutInflater mInflater;

        private final Pattern ptn = Pattern.compile("^IMG=([\\s\\S]+)");

        /**
         * Highlighted row; -1000 means none.
         */
        static int hlPos = -1000;
        /**
         * Last real highlight. It is kept when the highlight is cleared, so speech can resume
         * there.
         */
        static int lastHlPos = 0;
        /**
         * Colour resource for the highlighted row, taken from the theme in
         * readSetHighlightPosition.
         */
        static int hlColorRid = R.color.Transparent;
        static int blankColorRid = R.color.Transparent;

        final int TEXT=1;
        final int IMAGE=2;

        /**
         * Static: a new adapter changes the size for all instances.
         */
        static int txtSize;
        static float lineSpacing = 0;
        static int image_fit = 0;
        DisplayMetrics displayMetrics;
        /**
         * Image limits: 90% of the screen width and 80% of its height.
         */
        int ivWidth, ivHeight;

        readViewAdapter(Context ctx,
                        List<String> str, int txtSize, float lineSpacing) {
            this.ctx = ctx;
            this.str = str;
            this.txtSize = txtSize;
            this.lineSpacing = lineSpacing;
            hlPos = -1000;
            lastHlPos = 0;

            mInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            displayMetrics = this.ctx.getResources().getDisplayMetrics();
            image_fit = Integer.parseInt(MainActivity.getPref.getString("image_fit","0"));
            reCalculateMatrix();
        }
        void reCalculateMatrix(){
            this.ivWidth = (int)(0.9 * displayMetrics.widthPixels);
            this.ivHeight = (int)(0.8 * displayMetrics.heightPixels);
        }
        static void validateTextSize() {

            // Keeps the text size between 8 and 72.
            if (txtSize < 8)
                txtSize = 8;
            if (txtSize > 72)
                txtSize = 72;
        }

        /**
         * Without a highlight the result is 0, so -1000 gives 0.
         */
        int getHighlightPosition() {
            return (hlPos > 0) ? hlPos : 0;
        }
        int getLastHighlightPosition() {
            return lastHlPos;
        }
        /**
         * Out-of-range rows clear the highlight and leave lastHlPos unchanged. For example, with
         * 50 rows, position 50 gives -1000.
         */
        int setHighlightPosition(int pos) {
            if (pos < 0 || pos >= str.size())
                pos = -1000;

            hlPos = pos;
            if (hlPos != -1000)
                lastHlPos = pos;
            return hlPos;
        }
        void setHighlightColor(int rid) {
            hlColorRid = rid;
        }

        public int getCount() {
            return str.size();
        }

        public Object getItem(int position) {
            return str.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A row whose text starts with "IMG=" is an image row.
         */
        @Override
        public int getItemViewType(int position) {
            Matcher m = ptn.matcher(str.get(position));
            return (m.find()) ? IMAGE : TEXT;
        }

        /**
         * Fits an image according to the image_fit preference. 0 keeps its size and centres it,
         * capping height at the bitmap's own height when smaller than the limit. 1 fills the width
         * up to the width limit. 2 fills the height and crops images wider than the limit. 3 keeps
         * it within both limits.
         */
        void adjustImageSize(ImageView iv, Bitmap img) {
            // Without a bitmap, the image already in the view is used, so the view must hold a
            // BitmapDrawable.
            if (img == null)
                img = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            switch (image_fit) {
                case 0: {
                    if (img.getHeight() < ivHeight) {
                        iv.setMaxHeight(img.getHeight());
                    }
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                    break;
                }
                case 1: {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    iv.setMaxWidth(ivWidth);
                    break;
                }
                case 2: {
                    if (img.getWidth() > ivWidth) {
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    iv.setMaxHeight(ivHeight);
                    break;
                }
                case 3: {
                    if (img.getHeight() > ivHeight) {
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    iv.setMaxWidth(ivWidth);
                    iv.setMaxHeight(ivHeight);
                    break;
                }
            }
            iv.setLayoutParams(lp);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated new; convertView is not reused.
            View itemView = convertView;

            if (position >= 0 && position <= str.size()) {

                String itm = str.get(position);
                Matcher m = ptn.matcher(itm);

                // The padding is half of size times spacing. For example, 18 × 1.2 = 21.6 becomes
                // 21, giving 10 px above and below.
                int pd = (int)(txtSize*lineSpacing)/2;

                if (m.find()) {

                    Bitmap img = BookFragment.StringToBitMap(m.group(1));

                    itemView = mInflater.inflate(R.layout.read_image, parent, false);
                    ImageView iv = (ImageView) itemView.findViewById(R.id.readImg);

                    // A payload that yields no bitmap, or a layout without readImg, leaves the row
                    // as an empty image row.
                    if (img == null || iv == null)
                        return itemView;

                    adjustImageSize(iv,img);

                    iv.setTag(position);
                    iv.setImageBitmap(img);

                    // A long press copies the image to tempPic and opens it full screen. On API 23
                    // and later, storage permission is asked for first with request code 100 when
                    // it is missing.
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ImageView img = (ImageView)v;
                            if (img != null) {
                                tempPic = ((BitmapDrawable) img.getDrawable()).getBitmap();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ((MainActivity) ctx).requestPermissions(
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                100);
                                    }else{
                                        showTempPic();
                                    }
                                }else{
                                    showTempPic();
                                }
                            }
                            return true;
                        }
                    });

                    iv.setPadding(0,pd,0,pd);
                    iv.requestLayout();
                } else {

                    itemView = mInflater.inflate(R.layout.read_text, parent, false);

                    TextView tv = (TextView) itemView.findViewById(R.id.readText);
                    tv.setTag(position);

                    Matcher m1 = httpPtn.matcher(itm);

                    // Each http or https run up to the next whitespace becomes a clickable span
                    // with the theme's link colour. LinkMovementMethod makes the spans clickable.
                    if (m1.find()) {

                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(itm, TextView.BufferType.SPANNABLE);
                        Spannable mSpan = (Spannable) tv.getText();

                        Matcher m2 = httpPtn.matcher(itm);

                        while (m2.find()) {
                            // final => lockdown str to avoid pointing changed string
                            final String link = m2.group();
                            ClickableSpan mClick = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    webUrl = link;
                                    // Sets firstLayout so the web screen loads the link when it is
                                    // created.
                                    firstLayout = true;
                                    ((MainActivity) ctx).openWeb(webUrl);
                                }
                            };

                            mSpan.setSpan(mClick, m2.start(), m2.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            mSpan.setSpan(
                                    new ForegroundColorSpan(((MainActivity) ctx)
                                            .getColorAttribute(R.attr.ctmTextLinkColor)),
                                    m2.start(), m2.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } else {
                        tv.setText(itm);
                    }

                    // The size is in sp and the spacing is a multiplier on the normal line height.
                    tv.setTextSize(txtSize);
                    tv.setLineSpacing(1.0f, lineSpacing);
                    tv.setPadding(0,pd,0,pd);
                    tv.requestLayout();
                }

                // The background is set on every bind, because rows are new and the static
                // highlight may have moved.
                itemView.setBackgroundResource((hlPos == position) ? hlColorRid : blankColorRid);
            }
            return itemView;
        }
    }
}
