/*
 * Holds the app's process-wide state in static fields, set up in onCreate and handed to
 * ContentFragment and DownloadStoryService, which read it from their own static fields. Screens
 * are ContentFragments cached one per layout in screens; showScreen swaps them into the container,
 * sets ctnFt, the title and the menu resource mBar, and updateMenu fills the action bar from mBar.
 * Broadcasts from the services and tasks arrive in onResult, which updates the current screen and
 * restarts the download queue, and a second receiver tracks network state. The reader's data lives
 * in ContentFragment.rBook and rBookBk, filled by openStory, onReadDbDone and readWeb before
 * reRenderView draws it.
 */
package com.velratix.readdekd;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;

/**
 * The app's one activity: sets up the shared state, hosts the drawer and the screens, and acts on
 * the app's broadcasts.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The receiver's filter and getIntentLazyUpdate both use this action with CATEGORY_DEFAULT, so
     * the intent it builds reaches onResult.
     */
    public static final String BROADCAST_ACTION = "com.velratix.readdekd.action.BROADCAST";
    static final int TTS_NOTIFICATION_ID = 1;

    /**
     * Static shared state read by other classes; onCreate assigns it before any screen is shown.
     */
    public static SharedPreferences getPref;
    public static SharedPreferences.Editor setPref;
    public static DBOpt DB;
    public static ContentFragment ctnFt;
    public static CookieManagerExt ckInt;
    public static readWeb rdWeb;
    public static DBOpt.writeChapterSectionsToDb wrDb;
    public static Context ctx;
    public static String ROOT_DIR, EXT_DIR;
    public static String[] webList;
    public static Menu curMenu;
    /**
     * Menu resource of the current screen, or 0 for a screen with no menu.
     */
    public static int mBar = 0;
    /**
     * Kept current by netReceiver; true only while the active network is connected.
     */
    public static boolean networkStatus = false;
    public static String webNiyay = "";
    public static WebViewInterface webViewInf = new WebViewInterface();
    /**
     * 1 after a session was opened, -1 after it failed, 0 before any try.
     */
    public static int webViewStatus = 0;
    public static String dekDCookiesStr = null;
    public static Hashtable<String, String> dekDAjaxHash = new Hashtable<>();
    public static ImageLoader imageLoader;
    /**
     * Milliseconds; onCreate recomputes it from a minutes preference.
     */
    public static int lazyUpdateInterval = 15 * 60 * 1000;
    public static int lazyUpdateMode = 1;
    public static int lazyUpdateNum = 15;
    public static WifiManager.WifiLock wifiLock;
    public static String curViewTag = "";
    /**
     * Counter behind updateCurViewTag, giving each view a new tag.
     */
    private static int viewTagNo = 0;
    private static String lastWebUrl = null;

    public CharSequence mTitle;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * One ContentFragment per layout id, so coming back to a screen reuses its fragment and state.
     */
    private final Hashtable<Integer, ContentFragment> screens = new Hashtable<>();
    /**
     * Last screen other than the web view; Back from the web view goes there.
     */
    private int prevLayout = R.layout.fragment_content;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResult(intent);
        }
    };

    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActiveNetworkInfo gives null when there is no network, which counts as offline.
            NetworkInfo ni = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            networkStatus = ni != null && ni.isConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getPref must be set before updatePref runs; the theme is applied before super.onCreate
        // so the views built afterwards take it.
        ctx = this;
        getPref = PreferenceManager.getDefaultSharedPreferences(this);
        setPref = getPref.edit();
        updatePref("app_theme");
        super.onCreate(savedInstanceState);
        updatePref("language");
        updatePref("full_screen");

        ROOT_DIR = getFilesDir().getAbsolutePath();
        File ext = getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available; the internal files
        // dir is used then.
        EXT_DIR = (ext != null ? ext : getFilesDir()).getAbsolutePath();
        DB = new DBOpt(this);
        // The database and context are handed to ContentFragment and DownloadStoryService before
        // any screen or queue job can use them.
        ContentFragment.ctx = this;
        ContentFragment.DB = DB;
        DownloadStoryService.ctx = this;
        DownloadStoryService.DB = DB;
        DownloadStoryService.getPref = getPref;
        DownloadStoryService.bmpNoPic = BitmapFactory.decodeResource(getResources(), R.drawable.no_pic);
        DownloadStoryService.bmpNoPicStr = BookFragment.BitMapToString(DownloadStoryService.bmpNoPic);
        DownloadStoryService.bmpReadNiyaiStr = BookFragment.BitMapToString(BitmapFactory.decodeResource(getResources(), R.drawable.dd));
        ckInt = new CookieManagerExt();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process singleton, so it is initialised only the first time.
        if (!imageLoader.isInited()) imageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext()).build());
        // The lock is static, so it is created once per process even when the activity is
        // recreated.
        if (wifiLock == null)
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "ReadDekD");
        webList = getResources().getStringArray(R.array.web_list);
        // Clamped to 60 to 300 dp; the default text "30" gives 30, which the clamp raises to 60.
        BookFragment.iconSize = Math.min(300, Math.max(60, prefInt("book_icon_size", "30")));
        // Minutes clamped to 1 to 300, then turned into milliseconds: 15 becomes 900000.
        lazyUpdateInterval = Math.min(300, Math.max(1, prefInt("update_lazy_interval", "15"))) * 1000 * 60;
        lazyUpdateNum = Math.min(30, Math.max(1, prefInt("update_lazy_num", "15")));
        lazyUpdateMode = prefInt("update_lazy_mode", "1");
        // The Wi-Fi lock is taken only when lazy update is on and it is not already held.
        if (lazyUpdateMode > 0 && !wifiLock.isHeld()) wifiLock.acquire();

        String[] catIds = getResources().getStringArray(R.array.category_id);
        String[] catNames = getResources().getStringArray(R.array.category_name);
        // Categories are seeded only into an empty table, pairing the two resource arrays by
        // index.
        if (DB.getCategoryCount() == 0)
            for (int i = 0; i < catIds.length; i++) DB.InsertCategories(catIds[i], catNames[i]);

        setContentView(R.layout.activity_main);
        // On a fresh start the drawer fragment is added with commitNow, so setUp below finds it
        // attached.
        if (savedInstanceState == null) {
            mNavigationDrawerFragment = new NavigationDrawerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, mNavigationDrawerFragment).commitNow();
        } else {
            // After recreation the fragment manager has restored the drawer and the shown screen,
            // so they are looked up instead of created.
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            ContentFragment shown = (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            // Under Settings the container holds no screen, and ctnFt stays the one Settings was opened from.
            if (shown != null) screens.put((ctnFt = shown).getContentId(), shown);
            mTitle = savedInstanceState.getCharSequence("mTitle");
            // The reader's rows come from reRenderView, which only showScreen calls.
            if (shown != null && shown.getContentId() == R.layout.fragment_read)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ctnFt.reRenderView();
                    }
                });
        }
        mNavigationDrawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout));
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Called once by hand with no intent to read the network state at start; the receiver
        // ignores its intent.
        netReceiver.onReceive(this, null);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
        // The same service start that createLazyUpdateTimer uses.
        startService(new Intent(this, ReadNiyaiService.class));

        // Only a fresh start opens the library; a recreated activity keeps the screen that was
        // restored.
        if (savedInstanceState == null) onNavigationDrawerItemSelected(0);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        unregisterReceiver(netReceiver);
        super.onDestroy();
    }

    private static int prefInt(String key, String def) {
        // Strips every non-digit and puts "0" in front, so "15 min" gives 15 and an empty value
        // gives 0.
        return Integer.parseInt("0" + getPref.getString(key, def).replaceAll("[^0-9]+", ""));
    }

    /** Acts on a result broadcast by the services, the tasks and the speaker. */
    void onResult(Intent intent) {
        // A broadcast without a result code gives 0, which no case handles.
        int result = intent.getIntExtra(DownloadStoryService.RESULT_CODE, 0);
        String type = intent.getStringExtra(DownloadStoryService.TYPE);
        String msg = intent.getStringExtra(DownloadStoryService.MESSAGE);
        // Download rows are only updated while the downloads screen is current.
        boolean onDownloads = ctnFt != null && ctnFt.getContentId() == R.layout.fragment_download;
        switch (result) {
            case DownloadStoryService.RESULT.TOAST_MSG:
                msg(msg);
                break;
            case DownloadStoryService.RESULT.LOAD_PROGRESS:
                // A chapter's progress (it carries its story's max/val) shows on its story's row.
                Bundle q = type == null ? null : DownloadStoryService.hStory.get(type);
                // A chapter's queue entry carries its story's key in "parent", so its progress is
                // drawn on the story's row.
                if (q != null && q.getString("parent") != null) type = q.getString("parent");
                if (onDownloads)
                    ctnFt.showDwnProgress(type, intent.getStringExtra(DownloadStoryService.SYN), msg,
                            intent.getIntExtra(DownloadStoryService.MAX, 0), intent.getIntExtra(DownloadStoryService.VAL, 0));
                break;
            case DownloadStoryService.RESULT.LOAD_DONE:
                if (onDownloads) ctnFt.updateDwnListStatus(type, "Done");
                // A finished job frees the queue, so the next job is started.
                runQueue();
                break;
            case DownloadStoryService.RESULT.OK:
                if (onDownloads) ctnFt.reRenderView();
                runQueue();
                break;
            case DownloadStoryService.RESULT.RELAYOUT:
                if (ctnFt != null) ctnFt.reRenderView();
                break;
            case DownloadStoryService.RESULT.SPEAK:
                // A message like "TTS:12" gives 12; any other text, or none (String.valueOf gives
                // "null"), gives -1.
                String tag = ContentFragment.matchOne("^TTS:(\\d+)", String.valueOf(msg));
                if (ctnFt != null) ctnFt.speakNext(tag == null ? -1 : Integer.parseInt(tag));
                break;
            case DownloadStoryService.RESULT.MACT_UPDATEMENU:
                updateMenu();
                break;
            case DownloadStoryService.RESULT.LAZYUPDATE:
                lazyUpdate();
                break;
        }
        // Queued tasks waiting for the activity get their turn after each broadcast.
        myAsyncTask.runPendingTasks();
    }

    /** Runs the download queue again while it holds work; processQ ignores calls while busy, so then it asks again shortly. */
    static void runQueue() {
        // Stops once the queue is empty, which also ends the retry loop below.
        if (DownloadStoryService.aStory.size() == 0) return;
        if (!DownloadStoryService.qBusy) DownloadStoryService.loadStory(ctx, "processQ", null);
        else new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runQueue();
            }
        }, 500);
    }

    /** Queues an update of the library stories asked least recently, up to lazyUpdateNum. */
    void lazyUpdate() {
        if (lazyUpdateMode <= 0) return;
        // The stories asked least recently come first; the limit is bound as a query argument.
        for (JsonObject bk : DB.getStories("order by last_request_update ASC limit ?", new String[]{String.valueOf(lazyUpdateNum)})) {
            DownloadStoryService.addLoadQ(null, bk, "updateStory", -1, null, null, null);
        }
        runQueue();
    }

    /**
     * Builds the broadcast that onResult turns into lazyUpdate.
     */
    public static Intent getIntentLazyUpdate() {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(DownloadStoryService.RESULT_CODE, DownloadStoryService.RESULT.LAZYUPDATE);
        return intent;
    }

    /** Rebuilds the lazy-update timer with the current interval. */
    public void createLazyUpdateTimer() {
        startService(new Intent(this, ReadNiyaiService.class));
    }

    // ---------------------------------------------------------------- screens

    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                showScreen(R.layout.fragment_content, R.string.title_library);
                // Cards kept from an earlier visit are read again, so stories downloaded or read since show as stored.
                if (ContentFragment.ctnBooks.size() > 0) try {
                    ctnFt.retrieveContentItems(false);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                showScreen(R.layout.fragment_category, R.string.title_categories);
                break;
            case 2:
                showScreen(R.layout.fragment_search, R.string.title_search);
                break;
            case 3:
                showScreen(R.layout.fragment_download, R.string.title_downloads);
                break;
            case 4:
                // The last story read is found by the username and id kept in preferences; else
                // the reader already in memory is shown, else a message.
                JsonObject bk = DB.getStoryByUserId(getPref.getString("last_story_username", ""), getPref.getLong("last_story_id", -1));
                if (bk != null) openStory(bk);
                else if (ContentFragment.rBookBk != null) showScreen(R.layout.fragment_read, R.string.title_read);
                else msg(getString(R.string.no_story_read));
                break;
            case 5:
                saveWebState();
                mTitle = getString(R.string.title_settings);
                mBar = 0;
                // Settings is a framework fragment: the screen's support fragment is taken out of the container first.
                android.support.v4.app.Fragment screen = getSupportFragmentManager().findFragmentById(R.id.container);
                if (screen != null) getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
                getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
                updateMenu();
                restoreActionBar();
                break;
        }
    }

    /** Shows the screen of layoutId, keeping one ContentFragment per screen. */
    void showScreen(int layoutId, int titleId) {
        // The web page must be saved while ctnFt still points at the web screen.
        saveWebState();
        // The web view is never stored as the previous screen, so Back from it cannot lead to
        // itself.
        if (ctnFt != null && ctnFt.getContentId() != R.layout.fragment_web) prevLayout = ctnFt.getContentId();
        android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.container);
        // Leaving Settings: its framework fragment is removed from the container.
        if (settings != null) getFragmentManager().beginTransaction().remove(settings).commit();
        ContentFragment f = screens.get(layoutId);
        if (f == null) {
            f = new ContentFragment();
            Bundle args = new Bundle();
            args.putInt("layoutId", layoutId);
            args.putString("layoutTitle", getString(titleId));
            f.setArguments(args);
            screens.put(layoutId, f);
        }
        ctnFt = f;
        mTitle = getString(titleId);
        // The downloads and web screens, and any other layout, get no menu.
        switch (layoutId) {
            case R.layout.fragment_category:
                mBar = R.menu.category;
                break;
            case R.layout.fragment_content:
                mBar = R.menu.content;
                break;
            case R.layout.fragment_search:
                mBar = R.menu.search;
                break;
            case R.layout.fragment_read:
                mBar = R.menu.read;
                break;
            default:
                mBar = 0;
                break;
        }
        updateMenu();
        restoreActionBar();
        // commitNow gives the fragment its view before reRenderView is called on it below.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commitNow();
        if (layoutId == R.layout.fragment_read) f.reRenderView();
    }

    /** Opens a story in the reader at its read chapter, or at its first chapter. */
    void openStory(JsonObject bk) {
        // bk must hold "username" and "id"; the stored copy, when there is one, is preferred over
        // the card's copy.
        JsonObject stored = DB.getStoryByUserId(bk.get("username").getAsString(), bk.get("id").getAsLong());
        ContentFragment.rBook = new Bundle();
        // Chapters marked read belong to the previous story and are dropped.
        ContentFragment.rBookReadChapters.clear();
        if (stored != null) {
            ContentFragment.rBookBk = stored;
            ContentFragment.rBook.putBundle("chs", DB.getChapterDetailsZ(this, stored, false));
        } else {
            ContentFragment.rBookBk = bk;
            ContentFragment.rBook.putBoolean("fromWeb", true);
        }
        JsonElement rc = ContentFragment.rBookBk.get("read_chapter");
        if (rc == null || rc.isJsonNull() || rc.getAsInt() < 1)
            ContentFragment.rBookBk.addProperty("read_chapter", DBOpt.JsDefault(ContentFragment.rBookBk, "chapter", 0L) > 0 && DBOpt.JsDefault(ContentFragment.rBookBk, "type", 2L) != 1 ? 1 : 0);
        showScreen(R.layout.fragment_read, R.string.title_read);
    }

    /** Opens the search screen on a writer's stories. */
    void searchWriter(int web, String writer, String ref) {
        ContentFragment.search_web = web;
        ContentFragment.search_type = 1;
        ContentFragment.search_offset = 0;
        ContentFragment.search_str = writer;
        ContentFragment.search_ref = ref;
        // The new search screen's site and type spinners run the search once they are laid out.
        screens.remove(R.layout.fragment_search);
        showScreen(R.layout.fragment_search, R.string.title_search);
    }

    public void openWeb(String url) {
        saveWebState();
        // State saved for another URL is discarded, so the web screen loads the new page instead
        // of restoring the old one.
        if (!url.equals(lastWebUrl)) ContentFragment.webViewBundle = null;
        lastWebUrl = url;
        showScreen(R.layout.fragment_web, R.string.title_web);
        // showScreen set the web title, so the URL is put in the title afterwards.
        mTitle = url;
        restoreActionBar();
    }

    /** Keeps the web screen's page in ContentFragment.webViewBundle when it is left. */
    private void saveWebState() {
        // Only a web screen whose view exists is saved; the bundle is replaced each time.
        if (ctnFt != null && ctnFt.getContentId() == R.layout.fragment_web && ctnFt.mView != null) {
            WebView web = (WebView) ctnFt.mView.findViewById(R.id.webView);
            ContentFragment.webViewBundle = new Bundle();
            web.saveState(ContentFragment.webViewBundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveWebState();
        outState.putCharSequence("mTitle", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then leaves the web view for the previous screen, and only
        // otherwise ends the activity.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else if (ctnFt != null && ctnFt.getContentId() == R.layout.fragment_web)
            showScreen(prevLayout, prevLayout == R.layout.fragment_read ? R.string.title_read : R.string.title_library);
        else super.onBackPressed();
    }

    public void doSearchStory(String text) {
        ContentFragment.search_str = text;
        // The text is kept even when the search screen is not showing, for the next search there.
        if (ctnFt == null || ctnFt.getContentId() != R.layout.fragment_search) return;
        try {
            ctnFt.retrieveContentItems(false);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- action bar and menus

    public void restoreActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(mTitle);
        }
    }

    public void setBarTitle(String title) {
        mTitle = title;
        restoreActionBar();
    }

    /** Fills the menu with the current screen's items; Speak reads Stop while speaking. */
    public void updateMenu() {
        // Before the menu exists the bar is invalidated, and onCreateOptionsMenu calls back here
        // with it.
        if (curMenu == null) {
            supportInvalidateOptionsMenu();
            return;
        }
        curMenu.clear();
        if (mBar != 0) getMenuInflater().inflate(mBar, curMenu);
        MenuItem speak = curMenu.findItem(R.id.action_speak);
        if (speak != null) speak.setTitle(ContentFragment.speakNow ? R.string.action_stop : R.string.action_speak);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        curMenu = menu;
        updateMenu();
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With no current screen the value is 0, which no page action matches.
        int screen = ctnFt == null ? 0 : ctnFt.getContentId();
        if (id == android.R.id.home) {
            if (mNavigationDrawerFragment.isDrawerOpen()) mNavigationDrawerFragment.closeDrawer();
            else mNavigationDrawerFragment.openDrawer();
        } else if (id == R.id.action_first_page) {
            ctnFt.searchGoFirstPage();
        } else if (id == R.id.action_prev_page) {
            if (screen == R.layout.fragment_category) ctnFt.catGoPreviousPage();
            else if (screen == R.layout.fragment_content) ctnFt.ctnGoPreviousPage();
            else if (screen == R.layout.fragment_search) ctnFt.searchGoPreviousPage();
            else if (screen == R.layout.fragment_read) ctnFt.readGoPreviousPage();
        } else if (id == R.id.action_next_page) {
            if (screen == R.layout.fragment_category) ctnFt.catGoNextPage();
            else if (screen == R.layout.fragment_content) ctnFt.ctnGoNextPage();
            else if (screen == R.layout.fragment_search) ctnFt.searchGoNextPage();
            else if (screen == R.layout.fragment_read) ctnFt.readGoNextPage();
        } else if (id == R.id.action_select_page) {
            if (screen == R.layout.fragment_category) ctnFt.catGoSelectPage();
            else if (screen == R.layout.fragment_content) ctnFt.ctnGoSelectPage();
            else if (screen == R.layout.fragment_search) ctnFt.searchGoSelectPage();
            else if (screen == R.layout.fragment_read) ctnFt.readGoSelectPage();
        } else if (id == R.id.action_ctn_sort) {
            libraryFilterDialog(R.string.action_ctn_sort, R.array.ctn_sort_list, true);
        } else if (id == R.id.action_ctn_web) {
            libraryFilterDialog(R.string.action_ctn_web, R.array.ctn_web_list, false);
        } else if (id == R.id.action_scroll_up) {
            ctnFt.readScrollUp();
        } else if (id == R.id.action_scroll_down) {
            ctnFt.readScrollDown();
        } else if (id == R.id.action_load_web) {
            ctnFt.readLoadChapterFromWeb();
        } else if (id == R.id.action_speak) {
            // The flag is flipped before readSpeakNow acts on it.
            ContentFragment.speakNow = !ContentFragment.speakNow;
            ctnFt.readSpeakNow();
        } else if (id == R.id.action_speak_prev) {
            ctnFt.readSpeakPrevChapter();
        } else if (id == R.id.action_speak_next) {
            ctnFt.readSpeakNextChapter();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    /** The library's sort (ctn_sort) or site (ctn_web) choice; a choice reloads the first page. */
    private void libraryFilterDialog(int titleId, int itemsId, final boolean sort) {
        new AlertDialog.Builder(this).setTitle(titleId).setIconAttribute(R.attr.ctmIconQuestion)
                .setSingleChoiceItems(itemsId, sort ? ContentFragment.ctn_sort : ContentFragment.ctn_web, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (sort) ContentFragment.ctn_sort = item;
                        else ContentFragment.ctn_web = item;
                        // A new sort or site starts at the first page.
                        ContentFragment.ctn_offset = 0;
                        try {
                            ctnFt.retrieveContentItems(false);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    // ---------------------------------------------------------------- reader

    /**
     * Puts a chapter read from the database into rBook and, when render is set, shows it; a
     * chapter the database lacks is offered from the web instead.
     */
    public static void onReadDbDone(Context context, JsonObject bk, int ch, Bundle sects, boolean render) {
        // With no sections given, the chapter is read from the database.
        if (sects == null) sects = DB.getChapterContentZ(bk, String.valueOf(ch));
        if (sects.size() > 0) ContentFragment.rBook.putBundle(String.valueOf(ch), sects);
        else if (render) ContentFragment.rBook.putBoolean("retryWeb", true);
        if (render) {
            // Posted to the main looper, so the re-render runs on the UI thread whichever thread
            // calls this.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ctnFt != null) ctnFt.reRenderView();
                }
            });
        }
    }

    /** Loads one chapter from its site and shows it. */
    static class readWeb extends myAsyncTask {
        private final Context ctx;
        private final JsonObject bk;
        private final int ch;
        private final String url, chName;
        private Bundle sects = null;

        readWeb(Context ctx, JsonObject bk, int ch, String url, String chName) {
            this.ctx = ctx;
            this.bk = bk;
            this.ch = ch;
            this.url = url;
            this.chName = chName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the task's worker thread; the page is fetched and parsed there.
            Bundle web = new DownloadStoryService().getChapterContent(ctx, ch, url, bk);
            if (web != null && web.size() > 0) {
                String user = bk.get("username").getAsString();
                long id = bk.get("id").getAsLong();
                sects = web; // getChapterContent answers in the DataZ form already
                // When the result lacks section "0", a header section is built for it from the
                // chapter name and URL.
                if (sects.getBundle("0") == null) sects.putBundle("0", DownloadStoryService.createSection(user, id, ch, 0, chName, null, url));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure only a message is shown; rBook is left unchanged.
            if (sects == null) {
                msg(ctx.getString(R.string.fail_load_chapter));
                return;
            }
            ContentFragment.rBook.putBundle(String.valueOf(ch), sects);
            ContentFragment.rBook.putBoolean("fromWeb", true);
            if (ctnFt != null) ctnFt.reRenderView();
        }
    }

    /** Long press in the reader: text size, line spacing and speech volume. */
    public void showReadOptionDialog() {
        final String[] items = getResources().getStringArray(R.array.read_option_list);
        new AlertDialog.Builder(this).setTitle(R.string.read_options).setIconAttribute(R.attr.ctmIconList)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Bundle rBook = ContentFragment.rBook;
                        // Values already in rBook win; otherwise the preference text is parsed,
                        // "18" and "1.2" by default.
                        int size = rBook.getInt("text_size", Integer.parseInt(getPref.getString("font_size", "18")));
                        float spacing = rBook.getFloat("line_spacing", Float.parseFloat(getPref.getString("line_spacing", "1.2")));
                        switch (item) {
                            case 0:
                                size += 2;
                                break;
                            case 1:
                                size -= 2;
                                break;
                            case 2:
                                spacing += 0.1f;
                                break;
                            case 3:
                                // Spacing never goes below 1.0; text size is checked by
                                // validateTextSize.
                                spacing = Math.max(1.0f, spacing - 0.1f);
                                break;
                            // Any later row opens the volume dialog and returns before the
                            // re-render.
                            default:
                                speechVolumeDialog();
                                return;
                        }
                        ContentFragment.readViewAdapter.txtSize = size;
                        ContentFragment.readViewAdapter.validateTextSize();
                        // validateTextSize may change txtSize, so the stored size is read back
                        // after it.
                        rBook.putInt("text_size", ContentFragment.readViewAdapter.txtSize);
                        rBook.putFloat("line_spacing", spacing);
                        ctnFt.reRenderView();
                    }
                }).show();
    }

    private void speechVolumeDialog() {
        final String[] levels = {"0", "20", "40", "60", "80", "100"};
        // Called with -1 to get the level shown in the title.
        int cur = ctnFt.changeSpeechVolume(-1);
        new AlertDialog.Builder(this).setTitle(getString(R.string.speech_volume) + " " + cur + "%")
                .setItems(levels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        ctnFt.changeSpeechVolume(Integer.parseInt(levels[item]));
                    }
                }).show();
    }

    /** Names the story and chapter being spoken in a notification. */
    public void showTtsNotification() {
        JsonObject bk = ContentFragment.rBookBk;
        if (bk == null) return;
        String ch = ContentFragment.rBook.getString("curChapter", "");
        // A fixed notification id, so each call replaces the one shown before; ongoing keeps it
        // from being swiped away.
        Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.dd)
                .setContentTitle(bk.get("title").getAsString())
                .setContentText(getString(R.string.CH) + ch).setOngoing(true).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(TTS_NOTIFICATION_ID, n);
    }

    /** A short tone at the end of a chapter, then speech goes on into the next one. */
    public void endChapterBell() {
        try {
            // ToneGenerator can throw when audio is not available; the exception is caught so
            // speech still moves to the next chapter.
            new ToneGenerator(AudioManager.STREAM_MUSIC, 80).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        ctnFt.autoReadSpeakNextChapter();
    }

    public void startViewImgActivity(String path) {
        Intent intent = new Intent(this, ViewImgActivity.class);
        intent.putExtra("fileName", path);
        intent.putExtra("theme", getPref.getString("app_theme", "0").equals("1"));
        intent.putExtra("full_screen", getPref.getBoolean("full_screen", false));
        intent.putExtra("orientation", getRequestedOrientation());
        intent.putExtra("language", getPref.getString("language", "!!"));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 with the first permission granted shows the picture again.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
            ContentFragment.showTempPic();
    }

    // ---------------------------------------------------------------- sites

    /** Returns the page's HTML, or null when it cannot be had; called from worker threads. */
    public static String getWebHtml(String wid, String url) {
        // Records wid in the shared webNiyay before the fetch.
        webNiyay = wid;
        Document d = ContentFragment.getWebDocument(url);
        return d == null ? null : d.outerHtml();
    }

    /** Opens a DekD session: its cookies, CSRF token and search-form fields. */
    public void sendDekdGetToken() {
        String url = ContentFragment.getBaseUrl(0);
        Document d = ContentFragment.getWebDocument(url);
        // A page that could not be fetched, or one with no csrf-token meta tag, marks the session
        // as failed.
        Element token = (d == null) ? null : d.select("meta[name=csrf-token]").first();
        if (token == null) {
            webViewStatus = -1;
            return;
        }
        ContentFragment.csrfTokenDekD = token.attr("content");
        dekDAjaxHash.clear();
        // The search form's named inputs are copied as name to value pairs, replacing those of any
        // earlier session.
        for (Element in : d.select("#search-form input[name]")) dekDAjaxHash.put(in.attr("name"), in.attr("value"));
        dekDCookiesStr = ckInt.getCookie(url);
        webViewStatus = 1;
    }

    /** Shows in the action bar when the DekD session could not be opened. */
    public static void updateWebViewReadyBar() {
        // ctx may be a context other than this activity; then there is no action bar to update.
        if (!(ctx instanceof MainActivity)) return;
        ActionBar ab = ((MainActivity) ctx).getSupportActionBar();
        if (ab != null) ab.setSubtitle(webViewStatus < 0 ? ctx.getString(R.string.dekd_not_ready) : null);
    }

    /** Locks every downloaded chapter of bk, so updates leave them as they are. */
    public static void autoLockChapter(JsonObject bk) {
        if (bk == null) return;
        String user = bk.get("username").getAsString();
        long id = bk.get("id").getAsLong();
        Bundle hds = DB.getChaptersHeaderZ(user, id, false);
        // Each chapter header is locked, the headers are written back, then the story record is
        // updated.
        for (String k : hds.keySet()) DownloadStoryService.setChapterLock(hds.getBundle(k), true);
        DB.setChapterHeadersZ(user, id, hds);
        DB.updateStoryLock(bk);
    }

    // ---------------------------------------------------------------- helpers

    public static void msg(final String text) {
        // Null context or text shows nothing; the toast is posted to the main looper so callers on
        // any thread can use it.
        if (ctx == null || text == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void alertBox(String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** A new tag for the current view; queued tasks of older views are dropped. */
    public static String updateCurViewTag() {
        // Tags run "view1", "view2" and so on within the process.
        curViewTag = "view" + (++viewTagNo);
        return curViewTag;
    }

    /** Parses JSON text leniently; null when it is not a JSON object. */
    public static JsonObject parseStringToJson(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            // Lenient parsing accepts input a strict reader rejects; any parse error, or a result
            // that is not an object, gives null.
            reader.setLenient(true);
            JsonElement el = new JsonParser().parse(reader);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public int getColorAttribute(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        // A non-zero resourceId means the attribute points at a color resource; otherwise its raw
        // value is the color.
        return tv.resourceId != 0 ? getResources().getColor(tv.resourceId) : tv.data;
    }

    public void restartActivity() {
        recreate();
    }

    /** Applies a display preference as ViewImgActivity does. */
    public void updatePref(String key) {
        switch (key) {
            case "app_theme":
                setTheme(getPref.getString("app_theme", "0").equals("1") ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
                break;
            case "full_screen":
                ViewImgActivity.fullScreen = getPref.getBoolean("full_screen", false);
                if (ViewImgActivity.fullScreen)
                    getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case "language":
                String code = getPref.getString("language", "!!");
                // "!!" gives English with country US, "th" gives Thai with country TH, and any
                // other code pairs with country US.
                java.util.Locale locale = new java.util.Locale(code.equals("!!") ? "en" : code, code.equals("th") ? "TH" : "US");
                java.util.Locale.setDefault(locale);
                android.content.res.Configuration conf = getResources().getConfiguration();
                conf.setLocale(locale);
                getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
                break;
        }
    }
}
