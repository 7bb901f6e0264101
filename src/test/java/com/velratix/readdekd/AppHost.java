package com.velratix.readdekd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.velratix.readdekd.stubs.SiteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The Android host's part for tests and the start command: starts the app, delivers the download
 * service's intents, and runs the main looper, the background tasks and the speech engine until the
 * app settles. Also clears the app's static state between tests, which one JVM shares.
 */
final class AppHost {
    private AppHost() {
    }

    static MainActivity start() {
        // Reset comes before anything starts, so no earlier test's statics reach the new app.
        reset();
        SiteServer.start();
        SpeechEngine.install();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return act;
    }

    static void settle() {
        settle(30000);
    }

    /**
     * Runs everything queued until nothing has moved for a while (600 ms of the app's clock, past the
     * download queue's 500 ms retry), or the time is up.
     */
    static void settle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        // Ends after 15 quiet rounds in a row, each 40 ms of looper time, or at the wall-clock
        // timeout. Any busy round restarts the count.
        while (quiet < 15 && System.currentTimeMillis() < end) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Intent svc;
            // Drains every started service. Only DownloadStoryService intents are run, each to
            // completion in this thread, and the others are dropped.
            while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (DownloadStoryService.class.getName().equals(svc.getComponent().getClassName())) {
                    Robolectric.buildIntentService(DownloadStoryService.class, svc).create().handleIntent().destroy();
                    busy = true;
                }
            }
            busy |= SpeechEngine.pump();
            // Iterates a copy, so changes to the list during the check don't break the loop.
            for (myAsyncTask t : new ArrayList<>(myAsyncTask.threadWorking))
                busy |= t.getStatus() != AsyncTask.Status.FINISHED;
            // Pending tasks count as busy before they are run, so this round is never quiet.
            busy |= !myAsyncTask.threadPending.isEmpty() || DownloadStoryService.qWorking > 0;
            if (!myAsyncTask.threadPending.isEmpty()) myAsyncTask.runPendingTasks();
            quiet = busy ? 0 : quiet + 1;
            try {
                // A real sleep gives background threads wall time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops what a previous test left in the app's statics and its database file. */
    static void reset() {
        // Only done if a previous app opened a database.
        if (MainActivity.DB != null) {
            String path = MainActivity.DB.getWritableDatabase().getPath();
            MainActivity.DB.close();
            SQLiteDatabase.deleteDatabase(new File(path));
            // a test may have moved the database: the next app opens it at the default place again
            try {
                // The fields are private, so reflection puts them back to the default path and
                // file name.
                Field dbPath = DBOpt.class.getDeclaredField("dbPath"), dbName = DBOpt.class.getDeclaredField("dbName");
                dbPath.setAccessible(true);
                dbName.setAccessible(true);
                dbPath.set(null, DBOpt.dbDefaultPath);
                dbName.set(null, DBOpt.dbDefaultPath + "/ReadDekD.db3");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        MainActivity.ctnFt = null;
        MainActivity.curMenu = null;
        MainActivity.rdWeb = null;
        MainActivity.wrDb = null;
        MainActivity.dekDCookiesStr = null;
        new CookieManagerExt().removeAllCookie(); // its mirror is static: a new process starts without it
        MainActivity.dekDAjaxHash.clear();
        MainActivity.webViewStatus = 0;
        ContentFragment.csrfTokenDekD = null;
        ContentFragment.HongsamutSessID = null;
        // The old speaker is destroyed before its reference is dropped.
        if (ContentFragment.mSpeaker != null) ContentFragment.mSpeaker.destroy();
        ContentFragment.mSpeaker = null;
        ContentFragment.speakView = null;
        ContentFragment.ttsEngineName = null;
        ContentFragment.speakNow = false;
        ContentFragment.speakNextChapter = false;
        ContentFragment.catBooks.clear();
        ContentFragment.ctnBooks.clear();
        ContentFragment.searchBooks.clear();
        ContentFragment.rBook = new Bundle();
        ContentFragment.rBookBk = null;
        ContentFragment.rBookReadChapters.clear();
        ContentFragment.readChapterScrollPos = new Bundle();
        ContentFragment.webViewBundle = null;
        ContentFragment.cat_offset = ContentFragment.ctn_offset = ContentFragment.search_offset = 0;
        ContentFragment.cat_page = ContentFragment.ctn_page = ContentFragment.search_page = 1;
        ContentFragment.cat_total = ContentFragment.search_total = 1000;
        ContentFragment.cat_max_page = ContentFragment.search_max_page = 1;
        ContentFragment.ctn_sort = ContentFragment.ctn_web = 0;
        ContentFragment.search_str = "";
        ContentFragment.search_ref = null;
        ContentFragment.search_web = ContentFragment.search_type = 0;
        ContentFragment.search_authorList.clear();
        ContentFragment.search_authorBooks.clear();
        DownloadStoryService.aStory.clear();
        DownloadStoryService.hStory.clear();
        DownloadStoryService.hBk.clear();
        DownloadStoryService.hThread.clear();
        DownloadStoryService.hNotify.clear();
        DownloadStoryService.qWorking = 0;
        DownloadStoryService.qBusy = false;
        myAsyncTask.threadPending.clear();
        myAsyncTask.threadWorking.clear();
    }
}
