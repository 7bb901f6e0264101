/*
 * Runs a background download queue that fetches story chapter lists and chapter contents from
 * several web sources and stores them through DBOpt. Callers add entries with addLoadQ, which
 * records each entry in the static tables hStory (status and progress bundle), hBk (book JSON) and
 * aStory (scan order), grouping chapter entries under a per-story parent entry; loadStory then
 * starts the service with the "processQ" command. processQ sweeps finished, cancelled and pending
 * entries and hands pending ones to _processQ workers, capped by maxThread. Each worker's
 * completion calls removeStoryQ, which rolls progress up to the parent entry, then asks
 * MainActivity to run the queue again. Progress reaches the UI only as broadcasts from
 * publishResults and as per-book notifications.
 */
package com.velratix.readdekd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Most state is static, so the service instance, the static helpers called from other classes and
 * the _processQ workers all share it, and it persists between service starts in the same process.
 */
public class DownloadStoryService extends IntentService {
    private static final String ACTION_GET_STORY = "com.velratix.readdekd.action.loadStory";

    public static final String TYPE = "request_type";
    public static final String RESULT_CODE = "result";
    public static final String SYN = "syn message.";
    public static final String MESSAGE = "result message.";
    public static final String VAL = "val";
    public static final String MAX = "max";
    public static final String BOOK = "book_details";

    /**
     * Number of attempts, not extra retries, made by the fetch loops in getChapterDetails and
     * getChapterContent; a malformed URL ends a loop at once by setting its counter to this value.
     */
    public static int maxRetries = 5;
    /**
     * Upper bound on the length of the encoded bitmap string in loadImage; 1024*1500 is 1,536,000
     * characters, and larger pictures are shrunk until they fit under it.
     */
    public static int maxImageSize = 1024*1500; // KB 1500k
    /**
     * Worker thread per queue entry name, registered in doInBackground and dropped in
     * onPostExecute.
     */
    public static Hashtable<String,Thread> hThread = new Hashtable<>();
    /**
     * Queue entry bundles keyed by entry name from getTName. Keys used here are name, act, ch,
     * ch_name, ch_date, ch_url, status, max and val, plus parent and childNames linking chapter
     * entries to their story entry.
     */
    public static Hashtable<String,Bundle> hStory = new Hashtable<>();
    /**
     * Book JSON of each queued entry, under the same key as hStory; removeEntry drops both
     * together.
     */
    public static Hashtable<String,JsonObject> hBk = new Hashtable<>();
    /**
     * Scan order for processQ. Story entries are appended and chapter entries inserted after their
     * parent; the copy-on-write list lets a scan iterate a snapshot while entries are added or
     * removed.
     */
    public static CopyOnWriteArrayList<String> aStory = new CopyOnWriteArrayList<>();
    /**
     * Default preferences, loaded in onHandleIntent; removeStoryQ, loadChapterContent and
     * findUpdateChapters read it, so an intent must have been handled before they run.
     */
    public static SharedPreferences getPref;
    /**
     * One notification builder per book title, created with the first chapter entry of that book
     * and removed in removeStoryQ when the story entry completes.
     */
    public static Hashtable<String,Notification.Builder> hNotify = new Hashtable<>();

    /**
     * Context saved by loadStory and used by the static helpers for strings and notifications;
     * those helpers need loadStory to have run first.
     */
    static Context ctx;
    static DBOpt DB;
    public static Bitmap bmpNoPic;
    public static String bmpNoPicStr;
    public static String bmpReadNiyaiStr;

    /**
     * Count of _processQ workers constructed and not yet finished; processQ starts new ones only
     * while it is below maxThread.
     */
    public static int qWorking = 0;
    /**
     * Set for the length of a processQ sweep; loadStory ignores requests while it is true.
     */
    public static boolean qBusy = false;
    /**
     * With 4, a sweep stops handing out pending entries once four workers are counted.
     */
    public int maxThread = 4;

    /**
     * Result codes sent as RESULT_CODE in publishResults broadcasts.
     */
    public static final class RESULT {
        static final int OK = 255;
        static final int INTERNET_STATUS = 253;
        static final int TTS_ACTION = 254;
        static final int RELAYOUT = 128;
        static final int TOAST_MSG = 129;
        static final int READ_SCROLL = 130;
        static final int MACT_UPDATEMENU = 131;
        static final int DEKD_GET_TOKEN = 134;
        static final int LOAD_IMAGE = 7;
        /** Progress update; carries max/val of the queued entry. */
        static final int LOAD_PROGRESS = 5;
        /** Loading is done. */
        static final int LOAD_DONE = 6;
        static final int LAZYUPDATE = 100;
        static final int SPEAK = 200;
        static final int WORKING = 201;
        static final int UPDATE_COOKIE = 251;
        static final int WEBVIEW_READY = 252;
        static final int LOAD_WEBVIEW = 250;
        static final int LOAD_NIYAY_WEBVIEW = 249;
    }

    /**
     * Status strings kept under the "status" key of each hStory bundle: PENDING on queueing, LOAD
     * when a worker takes the entry, then DONE or FAIL; CANCEL is checked by processQ.
     */
    public static final class LOAD_STATUS {
        final static String PENDING = "Pending";
        final static String LOAD = "Loading";
        final static String FAIL = "Failed";
        final static String CANCEL = "Cancelled";
        final static String DONE = "Done";
    }

    public DownloadStoryService() {
        super("DownloadStoryService");
    }

    /** Returns the display text of a load status.
     * txt: one of LOAD_STATUS
     * */
    public static String getLoadStatusText(String txt) {
        // Empty text when no context has been saved yet, and "???" for any value outside
        // LOAD_STATUS.
        String rTxt = "";
        if (ctx != null) {
            switch (txt) {
                case LOAD_STATUS.PENDING: rTxt = ctx.getString(R.string.pending); break;
                case LOAD_STATUS.LOAD: rTxt = ctx.getString(R.string.loading); break;
                case LOAD_STATUS.FAIL: rTxt = ctx.getString(R.string.failed); break;
                case LOAD_STATUS.CANCEL: rTxt = ctx.getString(R.string.cancelled); break;
                case LOAD_STATUS.DONE: rTxt = ctx.getString(R.string.done); break;
                default: rTxt = "???"; break;
            }
        }
        return rTxt;
    }

    /**
     * Starts the service with a command type only while no sweep is running; a null book becomes a
     * JSON object holding just id 0 so the extra is never null. It also saves the context and the
     * DB that the static helpers use.
     */
    public static void loadStory(Context context, String type, JsonObject book) {
        if (!qBusy) {
            ctx = context;
            if (DB == null) DB = MainActivity.DB;
            if (book == null) {
                book = new JsonObject();
                book.addProperty("id", 0);
            }

            Intent intent = new Intent(context, DownloadStoryService.class);
            intent.setAction(ACTION_GET_STORY);
            intent.putExtra(TYPE, type);
            intent.putExtra(BOOK, book.toString());
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Preferences and DB are refreshed on every intent, since the worker methods read both
        // through static fields.
        getPref = PreferenceManager.getDefaultSharedPreferences(this);
        DB = MainActivity.DB;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_STORY.equals(action)) {
                final String type = intent.getStringExtra(TYPE);
                handleActionLoadStory(type);
            }
        }
    }

    private void handleActionLoadStory(String type) {
        // Only the "processQ" command exists; it is skipped while MainActivity reports no network,
        // and any other type throws.
        switch (type) {
            case "processQ":
                if (MainActivity.networkStatus) processQ();
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented this command: "+type);
        }
    }

    /**
     * One sweep over aStory: sorts entries into finished and pending lists, removes the finished
     * ones with a LOAD_DONE broadcast, then starts workers for pending entries. Nothing happens
     * until DB is set.
     */
    public void processQ() {
        if (DB != null) {
            qBusy = true;
            ArrayList<String> doneStory = new ArrayList<>();
            ArrayList<String> pendingStory = new ArrayList<>();
            // An entry listed in aStory with no bundle in hStory is treated as finished.
            for (String sName : aStory) {
                Bundle b = hStory.get(sName);
                if (b == null) {
                    doneStory.add(sName);
                } else if (b.getString("status", "").equals(LOAD_STATUS.DONE)) {
                    // check if all child done
                    String pName = b.getString("parent");
                    // A DONE entry with no children is finished. A DONE chapter entry is also
                    // unlinked from its parent, whose val becomes max minus remaining children;
                    // e.g. max 5 with 2 children left gives val 3, and the parent itself is
                    // finished once none remain.
                    ArrayList<String> aChild = b.getStringArrayList("childNames");
                    if (aChild == null || aChild.size() == 0) doneStory.add(sName);
                    if (pName != null) {
                        Bundle pB = hStory.get(pName);
                        if (pB != null) {
                            ArrayList<String> pChild = pB.getStringArrayList("childNames");
                            doneStory.add(sName);
                            if (pChild != null) {
                                pChild.remove(sName);
                                pB.putStringArrayList("childNames", pChild);
                                pB.putInt("val", pB.getInt("max", pChild.size()) - pChild.size());
                                if (pChild.size() == 0) doneStory.add(pName);
                            }
                        }
                    }
                } else if (b.getString("status", "").equals(LOAD_STATUS.PENDING)) {
                    pendingStory.add(sName);
                } else if (b.getString("status", "").equals(LOAD_STATUS.CANCEL)) {
                    // A cancelled entry resets its book's notification bar to 0/0 with the
                    // cancelled text, then is removed like a finished one.
                    JsonObject bk = hBk.get(sName);
                    if (hNotify.get(bk.get("title").getAsString()) != null) {
                        notifyProgressSet(hNotify.get(bk.get("title").getAsString()), bk.get("id").getAsLong(),
                                0, 0, false, getString(R.string.download_cancelled));
                    }
                    doneStory.add(sName);
                }
            }
            // Each finished entry is broadcast before removal; the type is null when aStory is
            // already empty and the entry name otherwise.
            while (doneStory.size() > 0) {
                String sName = doneStory.remove(0);
                if (aStory.size() == 0) {
                    // completed: all items in story finished.
                    publishResults(ctx, RESULT.LOAD_DONE, null, null, ctx.getString(R.string.downloaded), ctx.getString(R.string.completed));
                } else {
                    // progress: some story are still loading/pending
                    publishResults(ctx, RESULT.LOAD_DONE, sName, null, ctx.getString(R.string.downloaded), ctx.getString(R.string.completed));
                }
                removeEntry(sName);
            }
            // Pending entries are handed out in scan order while the network is up and fewer than
            // maxThread workers are counted; each _processQ constructor raises qWorking, which
            // bounds this loop.
            while (MainActivity.networkStatus &&
                    pendingStory.size() > 0 && qWorking < maxThread) {
                new _processQ(pendingStory.remove(0)).run();
            }
            // The download list is only asked to relayout when no worker is left and that
            // fragment is the one showing.
            if (qWorking == 0 &&
                    MainActivity.ctnFt != null &&
                    MainActivity.ctnFt.getContentId() == R.layout.fragment_download) {
                publishResults(ctx, RESULT.RELAYOUT, null, null, "", "");
            }
            qBusy = false;
        }
    }

    /**
     * Called by publish done to remove the Q from schedule
     * */
    public void removeStoryQ(String tName) {
        // Marks one finished entry complete and rolls its progress up. For a chapter entry it
        // removes the name from the parent's childNames, sets the parent's val to max minus
        // remaining children and updates the book notification; when the last child goes, it
        // recurses on the parent. For a story entry with no children left, the notification shows
        // completion and its builder is released.
        Bundle s = hStory.get(tName);
        JsonObject bk = null;
        String pName = null;
        Bundle pB = null;
        ArrayList<String> aChild = null;
        if (s != null) {
            bk = hBk.get(tName);
            pName = s.getString("parent");
            aChild = s.getStringArrayList("childNames");
            if (pName != null) {
                // parent update the progress and finish only when completed child
                s.putInt("val", s.getInt("max")); // set complete for this one.
                pB = hStory.get(pName);
                if (pB != null) {
                    aChild = pB.getStringArrayList("childNames");
                    if (aChild == null) aChild = new ArrayList<>();
                    aChild.remove(tName);
                    // update parent
                    pB.putInt("val", pB.getInt("max", aChild.size()) - aChild.size());
                    // E.g. parent max 3 with one child left: val is 2 and the notification bar
                    // shows 2 of 3, with this chapter's number and name as its text.
                    if (hNotify.get(bk.get("title").getAsString()) != null) {
                        notifyProgressSet(hNotify.get(bk.get("title").getAsString()), bk.get("id").getAsLong(),
                                pB.getInt("max", 0), pB.getInt("val", 0), false,
                                ctx.getString(R.string.CH) + s.getInt("ch") + " " + s.getString("ch_name"));
                    }
                }
            } else {
                if (aChild != null && aChild.size() > 0) {
                    // story is updating
                } else {
                    // story is completed
                    if (hNotify.get(bk.get("title").getAsString()) != null) {
                        notifyProgressSet(hNotify.get(bk.get("title").getAsString()), bk.get("id").getAsLong(),
                                0, 0, false, ctx.getString(R.string.download_completed));
                        hNotify.remove(bk.get("title").getAsString());
                    }
                }
            }
        }
        // Continues only when no children remain: the entry never had any, or it was its parent's
        // last child. A story entry that holds a childNames list is also checked for auto lock
        // when that preference is on.
        if (aChild == null || aChild.size() == 0) {
            if (pName == null && aChild != null) {
                // check auto lock
                if (getPref.getBoolean("update_auto_lock", false)) {
                    Log.i("updateDone", "Auto Lock: "+tName);
                    MainActivity.autoLockChapter(hBk.get(tName));
                }
            }
            publishResults(ctx, RESULT.LOAD_DONE, tName, bk, getString(R.string.done), getString(R.string.completed));
            removeEntry(tName);
            // Recursion then finishes the parent entry itself once its last child is gone.
            if (pName != null && pB != null) removeStoryQ(pName);
        }
    }

    /**
     * Builds the queue key "username::id::ch"; e.g. user u, id 42, chapter 3 gives "u::42::3", and
     * chapter -1 names the story-level parent entry.
     */
    public static String getTName(JsonObject bk, int ch) {
        return bk.get("username").getAsString() + "::" + bk.get("id").getAsString() + "::" + ch;
    }

    public void removeEntry(String tName) {
        aStory.remove(tName);
        // aStory loses the name at once, so the next processQ scan no longer sees it. hStory and
        // hBk keep the entry for 2000 ms, so lookups by this name from broadcasts still in flight
        // continue to succeed. The main Looper runs the cleanup, as the service's own Looper
        // quits when the service stops.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hStory.remove(tName);
                hBk.remove(tName);
            }
        }, 2000);
    }

    /**
     * Splits a key from getTName back into its three parts; the limit of 3 keeps any further "::"
     * inside the last part.
     */
    public static String[] tNameRef(String tName) {
        return tName.split("::", 3);
    }

    /** The method called by _processQ.
     * Queues the content download of every chapter of the story.
     */
    public void addStory(String tName, JsonObject bk) {
        Bundle b = hStory.get(tName);
        if (b != null) {
            publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.adding), getString(R.string.find_details));
            // Every chapter found, including entry "0" for the story page itself, is queued as a
            // getChapterContent child of this story entry; addLoadQ skips chapters already queued.
            Bundle chs = getChapterDetails(ctx, tName, bk);
            for(String ch : chs.keySet()) {
                addLoadQ(null, bk, "getChapterContent", chs.getBundle(ch));
            }
            publishResults(ctx, RESULT.OK, tName, bk, getString(R.string.adding), getString(R.string.add_details));
        }
    }

    /**
     * Start updateStory if tName is queued in hStory
     * @param tName TName
     * @param bk bk to update
     */
    public void updateStory(String tName, JsonObject bk) {
        Bundle b = hStory.get(tName);
        if (b != null) {
            publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.updating), getString(R.string.find_updates));
            if (MainActivity.ctnFt != null) MainActivity.ctnFt.updateStoryEntry(bk, tName, false);
            // Only the chapters that findUpdateChapters selects under the update_mode preference
            // are queued; with none, a not-found progress message is sent instead.
            Bundle chs = findUpdateChapters(tName, bk);
            if (chs != null && chs.size() > 0) {
                for(String ch : chs.keySet()) {
                    addLoadQ(null, bk, "getChapterContent", chs.getBundle(ch));
                }
            } else {
                publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.updating), getString(R.string.not_found));
            }
            publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.updating), getString(R.string.add_details));
        }
    }

    /** Retries a story update. */
    public void retryUpdate(String tName, JsonObject bk) {
        updateStory(tName, bk);
    }

    /** Action load chapter content. Called from processQ step
     * get chapter from DB, download missing content to DB
     * */
    public void loadChapterContent(String tName, JsonObject bk) {
        Bundle b = hStory.get(tName);
        if (b != null) {
            // A chapter already stored in DB is converted to the compressed form and its old rows
            // are deleted; otherwise it is downloaded. A null result marks the entry FAIL and,
            // when auto retry is on (the default), flags the parent with needRetry.
            Bundle rst = DB.getChapterContent(bk, b.getInt("ch"));
            if (rst.size() == 0) {
                publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.loading_chapter), getString(R.string.CH)+b.getInt("ch")+". "+b.getString("ch_name"));
                rst = getChapterContent(ctx, b.getInt("ch"), b.getString("ch_url"), bk);
            } else {
                publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.compress_chapter), getString(R.string.CH)+b.getInt("ch")+". "+b.getString("ch_name"));
                // convert chapter already in DB to DataZ
                rst = DBOpt.convertDataToDataZ(bk.get("id").getAsLong(), bk.get("username").getAsString(), String.valueOf(b.getInt("ch")), rst);
                DB.removeChapter(bk.get("username").getAsString(), bk.get("id").getAsLong(), b.getInt("ch"));
            }
            if (rst ==null) {
                Bundle pB = hStory.get(b.getString("parent"));
                if (pB != null) {
                    publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.fail_load_chapter), getString(R.string.Error)+b.getString("ch_url"));
                    if (getPref.getBoolean("update_auto_retry", true)) pB.putBoolean("needRetry", true);
                }
                b.putString("status", LOAD_STATUS.FAIL);
            } else {
                // Section "0" is set to the chapter header built from the queue entry's name, date
                // and url before the sections are saved.
                rst.putBundle("0", createSection(bk.get("username").getAsString(), bk.get("id").getAsLong(), b.getInt("ch"), 0, b.getString("ch_name"), b.getString("ch_date"), b.getString("ch_url")));
                DB.setChapterSectionsZ(bk, String.valueOf(b.getInt("ch")), rst);
                b.putString("status", LOAD_STATUS.DONE);
                publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.process_chapter_ok), "CH-"+b.getInt("ch")+". "+b.getString("ch_name"));
            }
        }
    }

    /**
     * Bundle form for chapter bundles from getChapterDetails, reading ch, name, date and url; a
     * null bundle yields chapter 0 with null fields, so its URL is looked up.
     */
    public static String addLoadQ(String tName, JsonObject bk, String act, Bundle b) {
        if (b == null) b = new Bundle();
        return addLoadQ(tName, bk, act, b.getInt("ch"), b.getString("name"), b.getString("date"), b.getString("url"));
    }

    /** Adds a queue entry into hStory, hBk and aStory.
     * Returns its name, or null if it is already queued.
     * */
    public static String addLoadQ(String tName, JsonObject bk, String act, int ch, String ch_name, String ch_date, String ch_url) {
        if (DB == null) DB = MainActivity.DB;
        String name;
        Bundle b = new Bundle();
        if (tName != null) name = tName;
        else name = getTName(bk, ch);

        // The parent is always the story entry with chapter -1, whatever ch is.
        String pName = getTName(bk, -1);
        // A name already in hStory, including one dropped from aStory less than 2000 ms ago, is
        // not queued again, and null is returned.
        if (hStory.get(name) != null) name = null;
        else {
            // Without a URL, the chapter's stored details are tried first; failing that, a URL is
            // built from the book's mc_name, where a ch of 0 or below addresses the story page for
            // Niyay and the default source.
            if (ch_url == null) {
                Bundle chb = null;
                if (ch >= 0) chb = ContentFragment.findChapterDetails(bk, String.valueOf(ch), false, true);
                if (chb != null && chb.getString("url") != null) {
                    ch_url = chb.getString("url");
                    if (chb.getString("name") != null) ch_name = chb.getString("name").trim();
                    else ch_name = "";
                    if (chb.getString("date") != null) ch_date = chb.getString("date").trim();
                    else ch_date = "";
                } else try {
                    switch (bk.get("mc_name").getAsString()) {
                        case "Hongsamut":
                            ch_url = ContentFragment.getBaseUrl(1) + bk.get("id").getAsLong();
                            break;
                        case "Niyay":
                            ArrayList<String> list = ContentFragment.getNiyayAllChapterIds(bk);
                            // For Niyay chapters above 0, ch indexes the list of chapter ids; an
                            // out-of-range ch leaves the reference empty.
                            String chRef = ""; if (ch >= 0 && ch < list.size()) chRef = list.get(ch);
                            if (ch <= 0) ch_url = ContentFragment.getBaseUrl(2) + "storyapi?story_id=" + ContentFragment.getNiyayId(bk);
                            else ch_url = ContentFragment.getBaseUrl(2) + "chapter?chapter_id=" + chRef;
                            break;
                        case "Tunwalai":
                            String bb = null;
                            if (bk.get("blob")!=null && !bk.get("blob").isJsonNull()) bb = bk.get("blob").getAsString();
                            ch_url = DB.getBlobFlag(bb, "url", ContentFragment.getBaseUrl(3) + "story/" + bk.get("id").getAsString() + "/" + Uri.encode(bk.get("title").getAsString()));
                            break;
                        default:
                            if (ch <= 0) ch_url = ctx.getResources().getString(R.string.webDekDWriter) + bk.get("username").getAsString() + "/story/view.php?id=" + bk.get("id").getAsString();
                            else ch_url = ctx.getResources().getString(R.string.webDekDWriter) + bk.get("username").getAsString() + "/story/viewlongc.php?id=" + bk.get("id").getAsString() + "&chapter=" + ch;
                            break;
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            // Nothing is stored when no URL could be found, including when the lookup above threw.
            if (ch_url != null) {
                if (ch_name == null) ch_name = bk.get("title").getAsString();
                // A missing date falls back to the book's updated_datetime shown in UTC+07, or
                // time 0 when the book has none.
                if (ch_date == null) ch_date = DBOpt.IntToDateString(DBOpt.JsDefault(bk, "updated_datetime", (long) 0), "UTC+07");
                b.putString("name", name.trim());
                b.putString("act", act);
                b.putInt("ch", ch);
                b.putString("ch_name", ch_name.trim());
                b.putString("ch_date", ch_date.trim());
                b.putString("ch_url", ch_url);
                b.putString("status", LOAD_STATUS.PENDING);
                // max and val start at 0; a chapter entry gets max 1 below, and its parent's max
                // grows by one per child.
                b.putInt("max", 0);
                b.putInt("val", 0);
                hStory.put(name, b);
                hBk.put(name, bk);
                if (ch >= 0) {
                    // subStory Q
                    Bundle pB = hStory.get(pName);
                    int retries = 5;
                    // An absent parent is queued first as an updateStory entry with chapter -1,
                    // with up to five attempts; if it still cannot be created, the chapter stays
                    // in hStory but does not join aStory, and a toast reports the failure.
                    while (pB == null && retries > 0) {
                        // queue the parent entry first
                        addLoadQ(pName, bk, "updateStory", -1, null, null, null);
                        pB = hStory.get(pName);
                        retries--;
                    }
                    if (pB != null) {
                        b.putString("parent", pName);
                        b.putInt("max", 1);
                        ArrayList<String> aChild = pB.getStringArrayList("childNames");
                        if (aChild == null) aChild = new ArrayList<>();
                        aChild.add(name);
                        pB.putStringArrayList("childNames", aChild);
                        pB.putInt("max", pB.getInt("max", 0) + 1);
                        // insert the child right after its parent's other children
                        int nIdx = aStory.indexOf(pName) + aChild.size();
                        aStory.add(nIdx, name);
                        // The first chapter entry of a book creates its notification; later
                        // entries with the same title reuse that builder.
                        if (hNotify.get(bk.get("title").getAsString()) == null)
                            hNotify.put(bk.get("title").getAsString(), notifyProgressCreate(bk.get("title").getAsString(), ctx.getString(R.string.downloading) + " ...", bk));
                    } else { // parent not found
                        publishResults(ctx, RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.fail_add_queue) + "\"" + bk.get("title").getAsString() + "\"");
                    }
                } else {
                    // Parent of Q
                    aStory.add(name);
                }
            }
        }
        return name;
    }

    /**
     * Update progress is to compare the last chapter against DB.check
     * chapters that already in DB, check again if updatedDateTime not eq.
     * */
    public Bundle findUpdateChapters(String tName, JsonObject bk) {
        Bundle b = new Bundle();
        // update progress is to compare the last chapter against DB.check
        // chapters that already in DB, check again if updatedDateTime not eq.
        Bundle hds = DB.getChaptersHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), false);
        // Returns chapter bundles, keyed by chapter number, to download. Type 1 books have only
        // entry "0"; it is fetched again unless its header is locked, or unless update_mode is "1"
        // and the stored updated_datetime equals the book's.
        if (bk.get("type").getAsInt() == 1) {
            // To_Story: for To_Story just check updated_datetime. Cannot know which chapter is changed
            boolean needUpdate = true;
            if (isChapterLock(hds.getBundle("0"))) {
                needUpdate = false;
            } else {
                JsonObject s = DB.getStoryByUserId(bk.get("username").getAsString(), bk.get("id").getAsLong());
                if (getPref.getString("update_mode", "1").equals("1") &&
                        s.get("updated_datetime").getAsLong() == bk.get("updated_datetime").getAsLong()) {
                    needUpdate = false;
                }
            }
            if (needUpdate) {
                b.putBundle("0", ContentFragment.findChapterDetails(bk, "0"));
            }
        } else {
            // A story lock skips every chapter; otherwise each unlocked chapter of the fresh list
            // is compared with its stored header by update_mode: "0" takes only chapters missing
            // from DB, "1" (the default) also takes a changed name or date, and any other value
            // takes all.
            if (!isStoryLock(bk, hds.getBundle("0"))) {
                Bundle chs = getChapterDetails(ctx, tName, bk);
                for (String k : chs.keySet()) {
                    if (!isChapterLock(hds.getBundle(k))) {
                        Bundle ch = chs.getBundle(k);
                        Bundle hdsK = hds.getBundle(k);
                        switch (getPref.getString("update_mode", "1")) {
                            case "0": // new chapters that is not in db
                                if (hdsK == null || hdsK.size() == 0) b.putBundle(k, ch);
                                break;
                            case "1": // full update, chapter name/date not the same
                                // The defaults differ ("-" against "!"), so a value missing on
                                // either side counts as changed; e.g. a chapter with no stored
                                // date is always picked.
                                if (hdsK == null || hdsK.size() == 0 ||
                                        (ch != null && !ch.getString("name", "-").equals(hdsK.getString("name", "!"))) ||
                                        (ch != null && !ch.getString("date", "-").equals(hdsK.getString("date", "!")))) {
                                    b.putBundle(k, ch);
                                }
                                break;
                            default: // update every chapter
                                b.putBundle(k, ch);
                                break;
                        }
                    }
                }
                // getChapterDetails has by now updated chapter, updated_datetime, submit_date and
                // possibly chs_refs on bk, so those values reach DB.updateStory.
                DB.updateStory(bk);
            }
        }
        return b;
    }

    /** check if the hd (head) of that chapter is lock */
    public static boolean isChapterLock(Bundle hd) {
        boolean isLock = false;
        if (hd != null) {
            // An is_lock value wins. Otherwise the lock flag is read from the blob JSON, cached
            // into is_lock and removed from the blob, so later calls on this bundle take the first
            // branch. A null header is unlocked, and a blob that parses to JSON null counts as an
            // empty object.
            if (hd.get("is_lock") != null) {
                if (hd.getInt("is_lock",0) == 1) isLock = true;
                else isLock = false;
            } else {
                JsonElement jel = new JsonParser().parse(hd.getString("blob", ""));
                JsonObject fg;
                if (jel.isJsonNull()) fg = new JsonObject();
                else fg = jel.getAsJsonObject();
                if (fg.get("lock") != null && fg.get("lock").getAsBoolean()) isLock = true;
                else isLock = false;
                hd.putInt("is_lock", (isLock) ? 1 : 0);
                fg.remove("lock");
                hd.putString("blob", fg.toString());
            }
        }
        return isLock;
    }

    /**
     * Writes is_lock and strips any old lock flag from the blob, so isChapterLock afterwards reads
     * only is_lock.
     */
    public static void setChapterLock(Bundle hd, boolean isLock) {
        if (hd != null) {
            hd.putInt("is_lock", (isLock) ? 1 : 0);
            JsonElement jel = new JsonParser().parse(hd.getString("blob", ""));
            JsonObject object = jel.isJsonNull() ? new JsonObject() : jel.getAsJsonObject();
            object.remove("lock");
            hd.putString("blob", object.toString());
        }
    }

    /** check if the bk or header (hd) of that chapter is story_lock */
    public static boolean isStoryLock(JsonObject bk, Bundle hd) {
        // The book's is_lock, when present and not null, decides. Otherwise the header blob's
        // storyLock flag is used, removed from the blob and copied into bk.is_lock, so the next
        // call reads bk directly. With neither, the story counts as unlocked.
        boolean isLock = false;
        if (bk != null && !bk.isJsonNull() && bk.get("is_lock") != null && !bk.get("is_lock").isJsonNull()) {
            if (bk.get("is_lock").getAsInt() == 1) isLock = true;
            else isLock = false;
        } else if (hd != null) {
            JsonElement jel = new JsonParser().parse(hd.getString("blob", ""));
            JsonObject fg;
            if (jel.isJsonNull()) fg = new JsonObject();
            else fg = jel.getAsJsonObject();
            if (fg.get("storyLock") != null && fg.get("storyLock").getAsBoolean()) isLock = true;
            else isLock = false;
            fg.remove("storyLock");
            hd.putString("blob", fg.toString());
            // put the blob update into bk.is_lock
            if (bk != null) bk.addProperty("is_lock", (isLock) ? 1 : 0);
        }
        return isLock;
    }

    public Bundle getChapterDetails(Context ctx, String tName, JsonObject bk) {
        return getChapterDetails(ctx, tName, bk, false);
    }

    /** Gets the chapter list of bk, from the cached chs_refs or by
     *  downloading the story page.
     */
    public Bundle getChapterDetails(Context ctx, String tName, JsonObject bk, boolean force) {
        // Returns chapter bundles keyed by chapter number as text, each holding ch, name, date and
        // url; key "0" is the story page. force drops the cached chs_refs so the source is fetched
        // again. Fetching also refreshes bk's chapter count and dates, and the list is cached in
        // chs_refs only when isOk ends true.
        Bundle chs = new Bundle();
        if (force) bk.remove("chs_refs");
        if (bk.get("chs_refs")!=null && !bk.get("chs_refs").isJsonNull()) {
            chs = DB.String64ToBundel(bk.get("chs_refs").getAsString());
        } else {
            boolean isOk = true;
            Document d = null;
            // Story type defaults to 2 when bk has none; only the DekD branch reads it.
            int sType = 2; if (bk.get("type")!=null && !bk.get("type").isJsonNull()) sType = bk.get("type").getAsInt();

            publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, null, ctx.getString(R.string.loading)+" ... ");
            // adjust chapter number from header
            int maxChNum = (int) DBOpt.JsDefault(bk, "chapter", 0L);
            long firstAdded = new Date().getTime();
            long lastUpdate = 0;

            String sUrl;

            switch (bk.get("mc_name").getAsString()) {
                case "Hongsamut":
                    Pattern eps = Pattern.compile("episode=(\\d+)");
                    Pattern cna = Pattern.compile("^\\s*(\\d+)\\.\\s+(.+)");
                    sUrl = ContentFragment.getBaseUrl(1) +bk.get("id").getAsString();
                    Bundle cv = new Bundle();
                    cv.putInt("ch", 0);
                    cv.putString("name", bk.get("title").getAsString().trim());
                    cv.putString("date", DBOpt.IntToDateString(DBOpt.JsDefault(bk, "updated_datetime", (long) 0), "UTC+07"));
                    cv.putString("url", sUrl);
                    chs.putBundle("0", cv);
                    // now parse chapters
                    for(int i=0; i<maxRetries; i++) {
                        // Up to maxRetries attempts with a 60 s timeout and the Hongsamut session
                        // cookie; a malformed URL stops the loop at once, any other failure tries
                        // again.
                        try {
                            Connection sess = Jsoup.connect(sUrl).timeout(60000).userAgent(ctx.getString(R.string.userAgent)).cookie("PHPSESSID", ContentFragment.getHongsamutSessID());
                            d = sess.get(); isOk=true; break;
                        } catch (MalformedURLException e) {
                            e.printStackTrace(); i = maxRetries;
                            publishResults(ctx, RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.Error_malformed_url) + sUrl);
                            isOk=false;
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            Log.d("chDetail", "SocketTimeout url: "+sUrl);
                            isOk = false;
                        } catch (IOException e) {
                            e.printStackTrace(); isOk=false;
                        } catch (Exception e) { Log.d("chDetail", e.getMessage()); e.printStackTrace(); isOk=false; }
                    }
                    // With no page, entry "0" is the only chapter returned and nothing is cached,
                    // since isOk is false.
                    if (d==null) {
                        publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, null, ctx.getString(R.string.Error)+sUrl);
                        break;
                    }
                    // Each reader link needs an episode number in its href and a "number. name"
                    // text; e.g. text "12. Title" with an href holding episode=345 gives chapter
                    // 12 named Title, whose date field takes the episode number 345.
                    Elements as = d.select("#toggle-view a[href*=/main/readBook]");
                    for(Element a:as) {
                        Matcher m1 = eps.matcher(a.attr("href"));
                        Matcher m2 = cna.matcher(a.text());
                        if (m1.find() && m2.find()) {
                            cv = new Bundle();
                            int ch = Integer.parseInt(m2.group(1));
                            cv.putInt("ch", ch);
                            cv.putString("name", m2.group(2).trim());
                            cv.putString("date", m1.group(1).trim());
                            cv.putString("url", a.absUrl("href"));
                            cv.putString("ref_id", a.absUrl("href"));
                            chs.putBundle(m2.group(1), cv);
                            maxChNum = Math.max(maxChNum, ch);
                            lastUpdate = Math.max(lastUpdate, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                            firstAdded = Math.min(firstAdded, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                        }
                    }
                    break;
                case "Niyay":
                    // -- from storyapi
                    sUrl = ContentFragment.getBaseUrl(2) + "storyapi?story_id="+ ContentFragment.getNiyayId(bk);
                    cv = new Bundle();
                    cv.putInt("ch", 0);
                    cv.putString("name", bk.get("title").getAsString().trim());
                    cv.putString("date", DBOpt.IntToDateString(DBOpt.JsDefault(bk, "updated_datetime", (long) 0), "UTC+07"));
                    cv.putString("url", sUrl);
                    chs.putBundle("0", cv);
                    JsonObject st = null;
                    // The story API result is only checked for null; a null result skips the
                    // chapter table.
                    try { st = ContentFragment.getJsonAjax(sUrl, "Niyay"); isOk = true;
                    } catch (Exception e) { e.printStackTrace(); isOk = false; }
                    if (st != null) {
                        // -- parse html
                        isOk = false;
                        String wid = "story_id=" + ContentFragment.getNiyayId(bk);
                        Log.i("getChapter", "id:" + wid + " web:" + MainActivity.webNiyay);
                        // The chapter table is parsed from the page HTML that
                        // MainActivity.getWebHtml returns for this story id.
                        String html = MainActivity.getWebHtml(wid, ContentFragment.getBaseUrl(2) + "story?story_id=" + ContentFragment.getNiyayId(bk));
                        if (html != null) {
                            try {
                                Document doc = Jsoup.parse(html);
                                Element tb = doc.select("table#chapterposition tbody").first();
                                // Rows need at least four cells, holding number, link and date in
                                // the first three; rows whose number is not positive are skipped.
                                if (tb != null) for(Element tr: tb.select("tr")) {
                                    Elements tds = tr.select("td");
                                    if (tds.size() >= 4) {
                                        Element a = tds.get(1).select("a").first();
                                        cv = new Bundle();
                                        int ch = ContentFragment.strToInt(tds.get(0).text());
                                        if (ch > 0) {
                                            cv.putInt("ch", ch);
                                            cv.putString("name", ContentFragment.decode(a.text().trim()));
                                            cv.putString("date", tds.get(2).text());
                                            cv.putString("url", ContentFragment.getBaseUrl(2) + "chapter?chapter_id=" + ContentFragment.matchOne("chapter_id=(\\w+)", a.attr("href")));
                                            chs.putBundle(String.valueOf(ch), cv);
                                            Log.i("niyay-cv", "cv:" + cv);
                                            // update bk
                                            maxChNum = Math.max(maxChNum, ch);
                                            lastUpdate = Math.max(lastUpdate, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                            firstAdded = Math.min(firstAdded, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                        }
                                    }
                                    isOk = true;
                                }
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                    break;
                case "Tunwalai": {
                    String b = null;
                    if (bk.get("blob")!=null && !bk.get("blob").isJsonNull()) b = bk.get("blob").getAsString();
                    sUrl = DB.getBlobFlag(b, "url", ContentFragment.getBaseUrl(3) + "story/" + bk.get("id").getAsString() + "/" + Uri.encode(bk.get("title").getAsString()));
                    cv = new Bundle();
                    cv.putInt("ch", 0);
                    cv.putString("name", bk.get("title").getAsString().trim());
                    cv.putString("date", DBOpt.IntToDateString(DBOpt.JsDefault(bk, "updated_datetime", (long) 0), "UTC+07"));
                    cv.putString("url", sUrl);
                    chs.putBundle("0", cv);
                    // Same retry rule as Hongsamut, without a timeout or cookie; the URL comes
                    // from the blob's url flag when set.
                    for(int i=0; i<maxRetries; i++) {
                        try {
                            d = Jsoup.connect(ContentFragment.urlFormat(sUrl)).userAgent(ctx.getString(R.string.userAgent)).get(); isOk=true; break;
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            Log.w("chDetail", "malformed url: "+sUrl); i = maxRetries;
                            publishResults(ctx, RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.Error_malformed_url) + sUrl);
                            isOk=false;
                        } catch (IOException e) {
                            e.printStackTrace(); isOk=false;
                        }
                    }
                    if (d==null) {
                        publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, null, ctx.getString(R.string.Error)+sUrl);
                        break;
                    }
                    Elements tbs = d.select(".main-list-chapter");
                    // Tunwalai rows carry no chapter number, so chapters are numbered by row order
                    // from 1; a row with more than two cells but no link still uses up a number.
                    int chNum = 1;
                    if (tbs.size() > 0) {
                        Elements trs = tbs.get(0).select("tbody tr");
                        for(Element tr:trs) {
                            Elements tds = tr.select("td");
                            if (tds.size() > 2) {
                                Element a = tds.get(0).select("a").first();
                                if (a != null) {
                                    cv = new Bundle();
                                    cv.putInt("ch", chNum);
                                    cv.putString("name", tds.get(0).text().trim());
                                    cv.putString("date", DB.tunwalaiDateToISO(tds.get(1).text()));
                                    cv.putString("url", a.absUrl("href"));
                                    cv.putString("ref_id", a.absUrl("href"));
                                    chs.putBundle(String.valueOf(chNum), cv);
                                    maxChNum = Math.max(maxChNum, chNum);
                                    lastUpdate = Math.max(lastUpdate, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                    firstAdded = Math.min(firstAdded, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                }
                                chNum++;
                            }
                        }
                    }
                    break;
                }
                default: // DekD Type
                    sUrl = ctx.getString(R.string.webDekDWriter) +bk.get("username").getAsString() +"/story/view.php?id="+bk.get("id").getAsString();
                    cv = new Bundle();
                    cv.putInt("ch", 0);
                    cv.putString("name", bk.get("title").getAsString().trim());
                    cv.putString("date", DBOpt.IntToDateString(DBOpt.JsDefault(bk, "updated_datetime", (long) 0), "UTC+07"));
                    cv.putString("url", sUrl);
                    chs.putBundle("0", cv);
                    String oTxt = null;
                    // Type 1 has no chapter list, only entry "0"; isOk stays true, so that single
                    // entry is cached.
                    if (sType == 1) { // ToStory type
                        // only the story entry itself
                    } else if (sType == 2) { // DekDStory Type
                        d = loadDekDContent(sUrl);
                        if (d != null) {
                            isOk = true;
                        } else {
                            isOk = false;
                            // on fail to get DEK-D contents.
                            publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, null, ctx.getString(R.string.Error) + sUrl);
                            break;
                        }
                        // Text of the rating cell, read by the stat fallbacks below when a primary
                        // selector fails.
                        oTxt = d.select("td:contains(Rating :)").text();
                        Element oth = d.select("#other_story tbody tr").first();
                        Elements oTds = (oth == null) ? null : oth.select("td");

                        // try to update other bk content
                        try { // comment
                            // Each stat block below tries a primary selector and, on any exception
                            // such as a missing element, a fallback regex on oTxt; with no oTxt
                            // the error is only logged and the field is kept.
                            String txt = d.select(".commentlabel").first().text();
                            if (txt != null) {
                                Pattern pt = Pattern.compile("([\\d,]+)");
                                Matcher m = pt.matcher(txt);
                                if (m.find()) {
                                    int n = Integer.parseInt(m.group(1).replaceAll(",", ""));
                                    if (n > 0) bk.addProperty("comment", n);
                                }
                            }
                        } catch (Exception e) {
                            if (oTxt == null) { e.printStackTrace(); Log.i("url", sUrl); } // in case the div block is not right
                            else bk.addProperty("comment", ContentFragment.strToInt(ContentFragment.matchOne("([\\d,]+)\\s*Comment", oTxt)));
                        }

                        // try to update view_all
                        try {
                            String txt = d.select("p.statlabel:contains(Overall)").first().text();
                            if (txt != null) {
                                Pattern pt = Pattern.compile("([\\d,]+)");
                                Matcher m = pt.matcher(txt);
                                if (m.find()) {
                                    int n = Integer.parseInt(m.group(1).replaceAll(",", ""));
                                    if (n > 0) bk.addProperty("view_all", n);
                                }
                            }
                        } catch (Exception e) {
                            if (oTxt == null) { e.printStackTrace(); Log.i("url", sUrl); } // in case the div block is not right
                            else bk.addProperty("view_all", ContentFragment.strToInt(ContentFragment.matchOne("Overall\\s*:\\s*([\\d,]+)", oTxt)));
                        }

                        // try update updated_datetime in bk
                        try {
                            String txt = d.select(".head2").text();
                            if (txt != null) {
                                Pattern pt = Pattern.compile("อัพเดท\\s+(.+)");
                                Matcher m = pt.matcher(txt);
                                if (m.find()) bk.addProperty("updated_datetime", DB.StringToDate(m.group(1), "UTC+07").getTime());
                            }
                        } catch (Exception e) {
                            // Fallback for the update time: the seventh cell of the first row in
                            // #other_story.
                            if (oTds != null && oTds.size() >= 7) bk.addProperty("updated_datetime", DB.StringToDate(oTds.get(6).text(), "UTC+07").getTime());
                            else { e.printStackTrace(); Log.i("url", sUrl); } // in case the div block is not right
                        }
                        // try to update view/word count
                        try {
                            // The line around the link to this story holds counts; e.g. "12
                            // 3,456/7,890 100 80%" raises maxChNum to at least 12 and view to at
                            // least 3456.
                            String txt = d.select(".others a[href*="+bk.get("id").getAsString()+"]").first().parent().parent().text();
                            if (txt != null) {
                                Pattern pt = Pattern.compile("([\\d,]+)\\s+([\\d,]+)/([\\d,]+)\\s+([\\d,]+)\\s+(\\d+)%");
                                Matcher m = pt.matcher(txt);
                                if (m.find()) {
                                    maxChNum = Math.max(maxChNum,  Integer.parseInt(m.group(1).replaceAll(",", "")));
                                    bk.addProperty("view", Math.max(bk.get("view").getAsInt(), Integer.parseInt(m.group(2).replaceAll(",", ""))));
                                }
                            }
                        } catch (Exception e) {
                            if (oTxt == null) { e.printStackTrace(); Log.i("url", sUrl); } // in case the div block is not right
                            else bk.addProperty("view", ContentFragment.strToInt(ContentFragment.matchOne("views\\s*:\\s*([\\d,]+)", oTxt)));
                        }
                        // Three page layouts are tried in order: .chapter-item rows, p.nxx.t-right
                        // date cells, then any viewlongc.php link; the first layout that finds
                        // elements is used and the switch ends there.
                        Elements ps = d.select(".chapter-item");
                        if (ps.size() > 0) {
                            // The chapter date is the day, month word and year after the label in
                            // the pattern; items without it, without a link or with a non-positive
                            // number are skipped.
                            Pattern ptrn = Pattern.compile("อัพเดท\\s+(\\d+\\s+\\S+?\\s+\\d+)");
                            for (Element e : ps) {
                                String chNum = e.select(".col-chapter-number").text();
                                Element a = e.select(".col-chapter-content a").first();
                                Matcher m = ptrn.matcher(e.text());
                                if (m.find() && (chNum != null && chNum.length() > 0) && (a != null && Integer.parseInt(chNum) > 0)) {
                                    cv = new Bundle();
                                    int ch = Integer.parseInt(chNum);
                                    cv.putInt("ch", ch);
                                    cv.putString("name", a.attr("title").trim());
                                    cv.putString("date", m.group(1).trim());
                                    cv.putString("url", a.absUrl("href"));
                                    chs.putBundle(chNum, cv);
                                    // update bk
                                    maxChNum = Math.max(maxChNum, ch);
                                    lastUpdate = Math.max(lastUpdate, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                    firstAdded = Math.min(firstAdded, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                }
                            }
                            break;
                        } else {
                            Elements ps1 = d.select("p.nxx.t-right");
                            if (ps1.size() > 0) {
                                for (Element e : ps1) {
                                    // The date cell's grandparent is the list item holding the
                                    // chapter number (its first p) and the link.
                                    Element li = e.parent().parent();
                                    Element p1 = li.select("p").first();
                                    org.jsoup.nodes.Element a = li.select("a").first();
                                    if (a != null && p1 != null) {
                                        cv = new Bundle();
                                        int ch = Integer.parseInt(p1.text());
                                        cv.putInt("ch", ch);
                                        cv.putString("name", a.text().trim());
                                        cv.putString("date", e.text().trim());
                                        cv.putString("url", a.absUrl("href"));
                                        chs.putBundle(p1.text(), cv);
                                        // update bk
                                        maxChNum = Math.max(maxChNum, ch);
                                        lastUpdate = Math.max(lastUpdate, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                        firstAdded = Math.min(firstAdded, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                    }
                                }
                                break;
                            } else {
                                for (Element a : d.select("a")) {
                                    if (a.absUrl("href").matches(".*viewlongc\\.php.*")) {
                                        String name = a.text();
                                        String url = a.absUrl("href");
                                        String chNum = null;
                                        String date = null;
                                        Element prt = a.parent();
                                        // \Q...\E quotes the link text so regex characters in a
                                        // chapter name match literally; ancestors are climbed
                                        // until one's text reads number, name, then date.
                                        Pattern ptrn = Pattern.compile("^\\s*(\\d+)\\s+(\\Q" + name + "\\E)\\s+(.+)");
                                        do {
                                            Matcher m = ptrn.matcher(prt.text());
                                            if (m.find()) {
                                                chNum = m.group(1);
                                                date = m.group(3);
                                                break;
                                            } else {
                                                prt = prt.parent();
                                            }
                                        } while (prt != null);
                                        if (chNum != null) {
                                            cv = new Bundle();
                                            int ch = Integer.parseInt(chNum);
                                            cv.putInt("ch", ch);
                                            cv.putString("name", name.trim());
                                            cv.putString("date", date.trim());
                                            cv.putString("url", url);
                                            chs.putBundle(chNum, cv);
                                            maxChNum = Math.max(maxChNum, ch);
                                            lastUpdate = Math.max(lastUpdate, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                            firstAdded = Math.min(firstAdded, DB.StringToDate(cv.getString("date"), "UTC+07").getTime());
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // An unknown story type only raises a toast.
                        publishResults(ctx, RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.Error_story_type) + sType);
                        break;
                    }
            }

            // update bk - last chapter, updated datetime
            bk.addProperty("chapter", maxChNum);
            // Applied even after a failed fetch: chapter is the highest number seen,
            // updated_datetime only moves later and submit_date only moves earlier, e.g. a stored
            // submit_date of 2,000 and an earliest parsed date of 1,500 gives 1,500.
            bk.addProperty("updated_datetime", Math.max(bk.get("updated_datetime").getAsLong(), lastUpdate));
            bk.addProperty("submit_date", Math.min(bk.get("submit_date").getAsLong(), firstAdded));

            if (isOk) bk.addProperty("chs_refs", DBOpt.BundleToString64(chs));
        }
        return chs;
    }

    /**
     * Fetches a page with browser-like headers and parses it with Jsoup, returning null on any
     * failure. The charset comes from the Content-Type header (UTF-8 when absent or without
     * charset) and gzip responses are unwrapped; Set-Cookie values are joined with "; " and stored
     * for the URL in MainActivity.ckInt.
     */
    public static Document loadDekDContent(String surl) {
        Document d = null;
        Pattern ptn1 = Pattern.compile("charset=(\\S+)");
        String chSet = "UTF-8";
        try {
            URL url = new URL(surl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            // setFollowRedirects is static, so it applies to every HttpURLConnection in the
            // process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8,th;q=0.6");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("User-Agent", ctx.getResources().getString(R.string.userAgent));
            conn.setRequestProperty("Referer", "https://www.dek-d.com/home/writer/");
            conn.setRequestProperty("Host", "writer.dek-d.com");
            conn.setRequestProperty("Upgrade-Insecure-Requests", "1");

            Matcher m1;
            // getContentType opens the connection, so every request header must be set above;
            // HttpURLConnection rejects a header set after connecting.
            String CT = conn.getContentType();
            if (CT != null) {
                m1 = ptn1.matcher(CT);
                if (m1.find()) chSet = m1.group(1);
            } else chSet = "UTF-8";
            // Get cookies
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            if (headerFields != null) {
                List<String> ck = headerFields.get("Set-Cookie");
                if (ck != null) MainActivity.ckInt.setCookie(surl, TextUtils.join("; ", ck));
            }
            d = Jsoup.parse(("gzip".equals(conn.getContentEncoding())) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream(), chSet, surl);
        } catch (Exception e) { e.printStackTrace(); Log.w("DD-Content", "Error : "+surl); }
        return d;
    }

    /**
     * Same fetch as loadDekDContent for Hongsamut pages, sending the session ID as a PHPSESSID
     * cookie. A response without a Content-Type makes the matcher throw, and the catch returns
     * null.
     */
    public static Document loadHongsamutContent(String surl) {
        Document d = null;
        URL url;
        Pattern ptn = Pattern.compile("charset=(\\S+)");
        String cType = "UTF-8";
        // A session ID is obtained before connecting; the Cookie header below reads it again.
        ContentFragment.getHongsamutSessID();
        try {
            url = new URL(surl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8,th;q=0.6");
            conn.setRequestProperty("Cache-Control", "max-age=0");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", ctx.getResources().getString(R.string.userAgent));
            conn.setRequestProperty("Origin", "http://www.hongsamut.com");
            conn.setRequestProperty("Referer", "http://www.hongsamut.com/main/readBook/");
            conn.setRequestProperty("Upgrade-Insecure-Requests", "1");
            conn.setRequestProperty("Cookie", "PHPSESSID=" + ContentFragment.getHongsamutSessID());

            Matcher m = ptn.matcher(conn.getContentType());
            if (m.find()) cType = m.group(1);
            // Get cookies
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            if (headerFields != null) {
                List<String> ck = headerFields.get("Set-Cookie");
                if (ck != null) MainActivity.ckInt.setCookie(surl, TextUtils.join("; ", ck));
            }
            d = Jsoup.parse(("gzip".equals(conn.getContentEncoding())) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream(), cType, surl);
        } catch (Exception e) { e.printStackTrace(); }

        return d;
    }

    /** Called from getChapterContent to load a single chap image into b */
    public void loadImage(final JsonObject bk, final int ch, final int sect, final Bundle b, String url, final Hashtable<String,ImageAware> hLoader) {
        final String username = bk.get("username").getAsString();
        final long id = bk.get("id").getAsLong();
        // Key of this load in hLoader; getChapterContent waits until every such key is removed,
        // and each callback below removes its own.
        final String trName = TextUtils.join(":", new String[]{username, String.valueOf(id), String.valueOf(ch), String.valueOf(sect), url});
        // A non-view target of no size: the loader bounds the picture by the screen, not by 10 px.
        ImageSize imgSize = new ImageSize(0, 0);
        ImageAware imageAware = new NonViewAware(imgSize, ViewScaleType.CROP);

        SimpleImageLoadingListener tr = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                super.onLoadingComplete(imageUri, view, bmp);
                String bmpStr = "";
                if (bmp != null) bmpStr = BookFragment.BitMapToString(bmp);
                if (bmp==null) bmp = BookFragment.StringToBitMap(bmpStr);
                // Shrink the picture until its encoded string fits maxImageSize.
                // eg bmpStr = 2.5M, scale = (1.5+2.5)/(2*2.5) = 0.8
                while(bmp != null && bmpStr.length()>maxImageSize) {
                    // Only the width is scaled; the height is passed unchanged to bmpResize, and
                    // each pass recomputes the factor from the new string length.
                    int nWidth = (int) (bmp.getWidth() * ((maxImageSize + bmpStr.length()) / ((double) bmpStr.length() * 2)));
                    // resize bmp
                    bmp = BookFragment.bmpResize(bmp, nWidth, bmp.getHeight(), true);
                    bmpStr = BookFragment.BitMapToString(bmp);
                }
                // The finished picture replaces the placeholder that parseChapterNode put under
                // the same section number.
                synchronized (b) {
                    b.putBundle(String.valueOf(sect), createSection(username, id, ch, sect, null, bmpStr));
                }
                hLoader.remove(trName);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                synchronized (b) {
                    // Failed and cancelled loads leave the no-picture string in the section.
                    b.putBundle(String.valueOf(sect), createSection(username, id, ch, sect, null, bmpNoPicStr));
                }
                hLoader.remove(trName);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                synchronized (b) {
                    b.putBundle(String.valueOf(sect), createSection(username, id, ch, sect, null, bmpNoPicStr));
                }
                hLoader.remove(trName);
            }
        };
        // Registered before displayImage, so a callback that fires at once still finds its key to
        // remove.
        hLoader.put(trName, imageAware);
        MainActivity.imageLoader.displayImage(url, imageAware, tr);
    }

    /** Getting content for each ch */
    public Bundle getChapterContent(Context ctx, int ch, String url, JsonObject bk) {
        // Downloads one chapter page and turns it into numbered sections in b (text lines and
        // images), then converts them with convertDataToDataZ. Up to maxRetries attempts; returns
        // null when all fail or when a fetch yields no document.
        Document d = null;
        Bundle b = new Bundle();
        Hashtable<String,ImageAware> hImgLoader = new Hashtable<>();

        String ch_name = null;
        String ch_date = null;
        int i = 0;
        while (i < maxRetries) {
            try {
                // Niyay content comes from the page HTML held by MainActivity, keyed by story_id
                // or chapter_id from the URL; without it, the ajax JSON's story_detail is used, or
                // short_story when that is null.
                if (bk.get("mc_name").getAsString().equals("Niyay")) {
                    String wid = null;
                    String sUrl = null;
                    String sId = ContentFragment.matchOne("story_id=(\\w+)", url);
                    if (sId != null) {
                        wid = "story_id=" + sId;
                        sUrl = ContentFragment.getBaseUrl(2) + "story?story_id=" + sId;
                    } else {
                        sId = ContentFragment.matchOne("chapter_id=(\\w+)", url);
                        if (sId != null) {
                            wid = "chapter_id=" + sId;
                            sUrl = ContentFragment.getBaseUrl(2) + "chapter?chapter_id=" + sId;
                        }
                    }
                    String txt = null;
                    if (wid != null) {
                        Log.i("getContent", "id:" + wid + " web:" + MainActivity.webNiyay);
                        txt = MainActivity.getWebHtml(wid, sUrl);
                    }
                    if (txt == null) {
                        // get from ajax
                        JsonObject J = ContentFragment.getJsonAjax(url, "Niyay");
                        if (J.get("story_detail") == null || J.get("story_detail").isJsonNull()) txt = J.get("short_story").getAsString();
                        else txt = J.get("story_detail").getAsString();
                    }
                    d = Jsoup.parse(txt);
                } else if (url.toLowerCase().contains("dek-d.com")) {
                    // DekD story via GET request
                    d = loadDekDContent(url);
                } else if (url.toLowerCase().contains("hongsamut.com")) {
                    // Hongsamut story via GET request
                    d = loadHongsamutContent(url);
                } else {
                    // Other hosts: stored cookies for the URL are sent; execute() collects the
                    // response cookies, which are stored back per URL, and get() then fetches the
                    // page that is parsed.
                    Connection sess = Jsoup.connect(ContentFragment.urlFormat(url)).userAgent(ctx.getString(R.string.userAgent)).timeout(60000)
                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                            .header("Accept-Encoding", "gzip, deflate, sdch")
                            .header("Cache-Control", "max-age=0")
                            .header("Connection", "keep-alive")
                            .header("Cookie", MainActivity.ckInt.getCookie(url))
                            .header("Upgrade-Insecure-Requests", "1");
                    Connection.Response res = sess.execute();
                    for(Map.Entry<String, String> en: res.cookies().entrySet()) {
                        MainActivity.ckInt.setCookie(url, en.getKey() +"="+ en.getValue());
                    }
                    d = sess.get();
                }
                // A source that returns no document ends the method without retrying.
                if (d == null) return null;
                Elements divs;
                // select the content containers
                switch (bk.get("mc_name").getAsString()) {
                    case "Hongsamut":
                        divs = d.select("div.DISSELECT");
                        break;
                    case "Niyay":
                        divs = d.select("div[ng-bind-html*=storyDetail]"); if (divs==null || divs.size()==0) divs = d.select("div[ng-bind-html*=chapterDetail]");
                        if (divs == null || divs.size() == 0) divs = d.body().children();
                        break;
                    case "Tunwalai":
                        divs = d.select("#story-detail");
                        break;
                    default:
                        // The DekD chapter name is the page title without its first and last
                        // colon-separated parts; e.g. "A:B:C:D" gives "B : C". A title with two
                        // parts or fewer leaves ch_name null, and then no header section is added.
                        ArrayList<String> ns = new ArrayList<>(Arrays.asList(d.title().split(":")));
                        if (ns.size() > 2) {
                            ns.remove(ns.size() - 1);
                            ns.remove(0);
                            ch_name = StringUtil.join(ns, " : ").trim();
                        }
                        // Chapter date from the first non-empty p.font_nu02, else from the first
                        // element whose own text starts with the label in the pattern.
                        Elements ps = d.select("p.font_nu02");
                        if (ps.size() > 0 && ps.get(0).text().length() > 0)
                            ch_date = ps.get(0).text().trim();
                        if (ch_date == null) {
                            ps = d.select(":matchesOwn(^อัพเดท)");
                            if (ps.size() > 0) {
                                Pattern ptrn = Pattern.compile("^อัพเดท\\s+(.+)");
                                Matcher m = ptrn.matcher(ps.get(0).text());
                                if (m.find()) ch_date = m.group(1);
                            }
                        }
                        // Content containers, first match wins: div.story, the table around
                        // #floatwriter, tables around .desc_head elements, then any table with an
                        // id.
                        divs = d.select("div.story");
                        if (divs.size() == 0 && d.select("#floatwriter").size() > 0) {
                            // Climbs to the enclosing table; reaching the document itself means
                            // none was found and nothing is added.
                            org.jsoup.nodes.Element p = d.select("#floatwriter").get(0).parent();
                            while(!p.tagName().equals("table") && p != d) p = p.parent();
                            if (p.tagName().equals("table")) divs.add(p);
                        }
                        if (divs.size() == 0) {
                            for (org.jsoup.nodes.Element f : d.select(".desc_head")) {
                                org.jsoup.nodes.Element p = f;
                                while(!p.tagName().equals("table") && p != d) p = p.parent();
                                if (p.tagName().equals("table")) divs.add(p);
                            }
                        }
                        if (divs.size() == 0) {
                            for(Element table: d.select("table")) {
                                if (table.id().length()>0) divs.add(table);
                            }
                        }
                        break;
                }

                // Content sections start at 1; 0 is kept for the chapter header.
                int sect = 1;
                // Stored sections are removed only when containers were found, so a page that
                // yields none leaves the stored chapter in place.
                if (divs != null && divs.size() > 0 && !bk.get("username").isJsonNull() && !bk.get("id").isJsonNull()) {
                    // cleanup old bundle if exist
                    DB.removeChapterZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch);
                    // save new bundle
                    // The image loader's callbacks put their sections into b from the loader's
                    // threads, so b is locked while the parser writes into it.
                    synchronized (b) {
                        for (Element el : divs) {
                            List<Node> nodes = el.childNodes();
                            sect = parseChapterNode(ch, sect, b, bk, nodes, hImgLoader);
                            // parseDone is cleared and leftover text flushed after each container,
                            // so a stop marker in one container does not skip the next, and each
                            // container's trailing text becomes sections of its own.
                            b.remove("parseDone");
                            // check if saved
                            if (b.getString("curText") != null) {
                                sect = appendTextSection(ch, sect, bk, b, b.getString("curText"));
                                b.remove("curText");
                            }
                        }
                    }
                }

                // wait for image download to complete
                int timeout = 600;
                // Waits in 1 s steps for image callbacks to empty hImgLoader; after about 600 s
                // every pending load is cancelled, and the cancel is repeated each second while
                // keys remain.
                while (hImgLoader.size() > 0) {
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { }
                    if (timeout < 0) {
                        for (String s : hImgLoader.keySet()) {
                            MainActivity.imageLoader.cancelDisplayTask(hImgLoader.get(s));
                        }
                    }
                    timeout--;
                }

                // Header section 0 is added only when both a name and a date were found, which
                // only the DekD branch sets.
                if (b.size() > 0 && ch_name != null && ch_date != null) {
                    b.putBundle("0", createSection(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, 0, ch_name, ch_date, url));
                }
                b = DBOpt.convertDataToDataZ(bk.get("id").getAsLong(), bk.get("username").getAsString(), String.valueOf(ch), b);

                return b;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (url.toLowerCase().contains("hongsamut.com")) ContentFragment.HongsamutSessID = null; // forceLoadSessID
                Log.d("getChapterContent", "malformed url: " + url);
                publishResults(ctx, RESULT.TOAST_MSG, null, null, null, ctx.getString(R.string.Error_malformed_url) + url);
                i = maxRetries;
            } catch (Exception e) {
                e.printStackTrace();
                if (url.toLowerCase().contains("hongsamut.com")) ContentFragment.HongsamutSessID = null; // forceLoadSessID
            }
            // Other exceptions fall through to the next attempt.
            i++;
        }
        return null;
    }

    /**
     * Walks nodes depth-first, collecting text into curText and emitting it as sections after
     * block-like elements, and queues an image section for each img. Pending text crosses
     * recursion levels through b's "curText" key, and b's "parseDone" flag, set on an element
     * whose id contains float, whose id is shareicon or whose class is row, stops the walk at
     * every level. Returns the next free section number.
     */
    public int parseChapterNode(int ch, int sect, Bundle b, JsonObject bk, List<Node> nodes, Hashtable<String, ImageAware> hImgLoader) {
        List<Node> nChild;
        String curText = "";
        if (b==null) b = new Bundle();
        // Resumes text left in b by the caller or by an earlier level.
        if (b.getString("curText") != null) {
            curText = b.getString("curText");
            if (curText != null && curText.length() > 0) b.remove("curText");
            else curText = "";

        }
        for(Node n: nodes) {
            if (b.getBoolean("parseDone", false)) break;
            nChild = null;
            if (n!=null && !(n instanceof Comment)) {
                nChild = n.childNodes();
                // These markers end the chapter content; the flag makes every enclosing loop break
                // too.
                if (n.attr("id").matches(".*float.*") || n.attr("id").matches("shareicon") || n.attr("class").equals("row")) {
                    b.putBoolean("parseDone", true);
                    break;
                } else if (n.nodeName().equals("script")) { // skip script
                    continue;
                }
                if (n instanceof TextNode) {
                    String txt = ((TextNode) n).text();
                    if (txt.length() > 0) curText = curText + txt;
                } else {
                    Element el = null;
                    try { el = (Element) n;
                    } catch (Exception e) { e.printStackTrace(); }
                    Elements els = el.select("img");
                    // Elements without images are flattened in one go: a literal backslash-n is
                    // appended to each br, p, div, tr, table and li, because text() collapses real
                    // newlines but keeps this marker, which is turned into a line break below.
                    // nChild is cleared so the children are not visited again.
                    if (els.size()==0) {
                        el.select("br,p,div,tr,table,li").append("\\n");
                        String newText = el.text();
                        // Puts a line break after each run of 2000 to 4000 characters that is
                        // followed by whitespace, so a 9000-character paragraph becomes pieces of
                        // at most about 4000 characters.
                        if (newText.length() > 4000) {
                            // break long text into lines of 2000-4000 chars
                            newText = newText.replaceAll("([\\s\\S]{2000,4000})\\s", "$1\n");
                        }
                        // When joining would pass 4000 characters, a line break is put between the
                        // old and new text.
                        if (curText != null && !curText.endsWith("\n") && (curText.length() + newText.length() > 4000)) {
                            curText = curText + "\n";
                        }
                        curText = curText + newText.replaceAll("\\\\n", "\n");
                        nChild = null;
                    }
                    // After one of these element types, the collected text is flushed into
                    // sections.
                    if (n.nodeName().matches("p|img|br|div|tr|table|li") && curText != null && curText.length() > 0) {
                        sect = appendTextSection(ch, sect, bk, b, curText);
                        curText = "";
                        b.remove("curText");
                    }
                }
                // An image gets a no-picture placeholder section now and reserves its number, so
                // text and images keep page order while loadImage fills the picture in later.
                // Sources matching adview.php are skipped.
                if (n.nodeName().equals("img")) {
                    String src = n.absUrl("src");
                    if (src==null || src.length() == 0) src = n.attr("src");
                    if (src==null || src.matches(".*adview\\.php.*")) {
                    } else { // save Image
                        b.putBundle(String.valueOf(sect), createSection(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, sect, null, bmpNoPicStr));
                        loadImage(bk, ch, sect, b, src, hImgLoader);
                        sect++;
                    }
                }
                // parse deeper into nChild
                if (nChild != null && nChild.size() > 0) {
                    // Text collected so far is handed down through b before recursing and taken
                    // back after, so text split across nested nodes joins into one run.
                    if (curText != null && curText.length() > 0) {
                        b.putString("curText", curText);
                        curText = "";
                    }
                    sect = parseChapterNode(ch, sect, b, bk, nChild, hImgLoader);
                    if (b.getString("curText") != null) {
                        curText = b.getString("curText");
                        b.remove("curText");
                    }
                }
            }
        }
        // Unflushed text is left in b for the caller to continue or flush.
        if (curText != null && curText.length() > 0) {
            b.putString("curText", curText);
        }
        return sect;
    }

    /** Splits txt at line breaks and adds each line as a text section. */
    public static int appendTextSection(int ch, int sect, JsonObject bk, Bundle b, String txt) {
        // Whitespace before each line break is dropped by the split and trailing whitespace by the
        // replace; e.g. with sect 5, "A \n\nB  " gives section 5 "A" and section 6 "B" and returns
        // 7. Empty text adds nothing.
        if (txt.length() > 0) {
            String[] ss = txt.split("\\s*[\\r\\n]+");
            for(String s : ss) {
                s = s.replaceAll("\\s+$","");
                b.putBundle(String.valueOf(sect), createSection(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, sect, s, null));
                sect++;
            }
        }
        return sect;
    }

    /**
     * Section without a url, used for text lines and pictures.
     */
    public static Bundle createSection(String username, long id, int ch, int sect, String txt, String data) {
        return createSection(username, id, ch, sect, txt, data, null);
    }
    /**
     * Builds one stored section: text for a text line, data for an encoded picture; a url goes
     * into a blob JSON as its url field, as done for the chapter header.
     */
    public static Bundle createSection(String username, long id, int ch, int sect, String txt, String data, String url) {
        Bundle b = new Bundle();
        b.putString("username", username);
        b.putLong("id", id);
        b.putInt("chapter", ch);
        b.putInt("section", sect);
        b.putString("text", txt);
        b.putString("data", data);
        if (url != null) {
            JsonObject fg = new JsonObject();
            fg.addProperty("url", url);
            b.putString("blob", fg.toString());
        }
        return b;
    }

    /** Broadcasts a result to MainActivity. */
    public static void publishResults(Context ctx, int result, String type, JsonObject bk, String syn, String msg) {
        Intent intent = new Intent();
        intent.setAction(MainActivity.BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(TYPE, type);
        intent.putExtra(RESULT_CODE, result);
        intent.putExtra(SYN, syn);
        intent.putExtra(MESSAGE, msg);

        // Progress broadcasts carry max and val: a chapter entry reports its parent's counts, e.g.
        // 2 of 5 chapters done, while a story entry reports its own and keeps syn and msg as
        // textMsg and progMsg. A name not in hStory reports 1 of 1.
        if (result == RESULT.LOAD_PROGRESS) {
            int max = 1;
            int val = 1;
            Bundle b = hStory.get(type);
            if (b != null) {
                // check parent
                String pName = b.getString("parent");
                if (pName != null && (hStory.get(pName)) != null) {
                    Bundle pB = hStory.get(pName);
                    max = pB.getInt("max");
                    val = pB.getInt("val");
                } else {
                    max = b.getInt("max");
                    val = b.getInt("val");
                    b.putString("textMsg", syn);
                    b.putString("progMsg", msg);
                }
            }
            intent.putExtra(MAX, max);
            intent.putExtra(VAL, val);
        }

        // A failed broadcast is logged rather than thrown, so the calling worker keeps running.
        try {
            ctx.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("publishResults", "Error: RES="+result+" SYN="+syn+" MSG="+msg+" TITLE="+(bk == null ? null : bk.get("title").getAsString()));
        }
    }

    /**
     * Builds, without showing, a notification that reopens MainActivity; the book's img string is
     * the large icon, or bmpReadNiyaiStr when the book has none. Uses the static ctx.
     */
    public static Notification.Builder notifyProgressCreate(String title, String msg, JsonObject bk) {
        Notification.Builder builder = new Notification.Builder(ctx);
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);
        builder.setSmallIcon(R.drawable.dd)
                .setLargeIcon(BookFragment.StringToBitMap(DBOpt.JsDefault(bk, "img", bmpReadNiyaiStr)))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(pi)
                .setContentText(msg);
        return builder;
    }

    /**
     * Shows or replaces the notification whose id is the book id cast to int; max 0 with val 0 and
     * indeterminate false shows no bar, and a null msg keeps the previous text.
     */
    public static void notifyProgressSet(Notification.Builder builder, long NID, int max, int val, boolean idt, String msg) {
        builder.setProgress(max, val, idt);
        if (msg != null) builder.setContentText(msg);
        Notification n;
        // build() exists from API 16; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) n = builder.build();
        else n = builder.getNotification();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify((int)NID, n);
    }

    /**
     * Worker for one queue entry. The constructor claims it (PENDING to LOAD, qWorking up),
     * doInBackground runs the action named by its act, and onPostExecute marks it DONE, finishes
     * it through removeStoryQ and asks MainActivity to run the queue again.
     */
    public class _processQ extends myAsyncTask {
        private String sName;
        private Bundle b;
        private JsonObject bk = null;
        private String tName;

        _processQ(String name) {
            super();
            sName = name;
            b = hStory.get(sName);
            // Counted on every construction, whatever the entry's status; onPostExecute lowers it
            // again.
            qWorking++;
            if (b != null && b.getString("status", "").equals(LOAD_STATUS.PENDING)) {
                bk = hBk.get(sName);
                // tName is rebuilt from the book and chapter, matching sName for entries named by
                // getTName, including parents with chapter -1.
                tName = getTName(bk, b.getInt("ch"));
                b.putString("status", LOAD_STATUS.LOAD);
                publishResults(ctx, RESULT.LOAD_PROGRESS, tName, bk, getString(R.string.processing), b.getString("act"));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // DONE is set whatever the action's outcome, replacing a FAIL set by
            // loadChapterContent.
            b.putString("status", DownloadStoryService.LOAD_STATUS.DONE);
            hThread.remove(sName);
            removeStoryQ(tName);
            qWorking--;
            // A free worker takes the next pending entry.
            MainActivity.runQueue();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // The Downloads screen's cancel button interrupts the story's worker through hThread.
            hThread.put(sName, Thread.currentThread());
            if (bk!=null) {
                // Dispatches on the act stored by addLoadQ; an unknown act does nothing.
                switch (b.getString("act", "")) {
                    case "addStory":
                        addStory(tName, bk);
                        break;
                    case "updateStory":
                        updateStory(tName, bk);
                        break;
                    case "retryUpdate":
                        retryUpdate(tName, bk);
                        break;
                    case "getChapterContent":
                        loadChapterContent(tName, bk);
                        break;
                }
            }
            return null;
        }
    }

}
