/*
 * Robolectric tests for the download queue. Stories are queued from a card's dialog and run by
 * DownloadStoryService, whose workers are myAsyncTask instances. The Downloads screen shows one
 * expandable row per story, with its chapters under it. `queueRound` runs every service start
 * requested so far and then waits until no worker is running. The other helpers read the list
 * rows, count stored chapters and read the download notification. The tests cover a full download,
 * cancelling, downloading again after a cancel, a finished story leaving the list, and a chapter
 * that fails to load.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /** Clicks the item named text in the latest dialog. */
    static void chooseInDialog(String text) {
        // Only items whose toString equals the text exactly are matched; if none does, an
        // AssertionError naming the text fails the test.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (text.equals(items.getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        throw new AssertionError("no " + text + " in the dialog");
    }

    /** One pass of the queue: the service runs the processQ asked for so far, its workers finish, the screen catches up. */
    static void queueRound() throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        // All pending service starts are drained first, so each one is run exactly once in this
        // round.
        for (Intent svc; (svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(svc);
        for (Intent svc : started)
            Robolectric.buildIntentService(DownloadStoryService.class, svc).create().handleIntent().destroy();
        for (boolean busy = true; busy; ) {
            // The short sleep gives worker threads time to finish, and idling the main looper
            // delivers their results. The loop has no bound and repeats until no task in
            // threadWorking is RUNNING.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            busy = false;
            // A copy of threadWorking is iterated, so tasks finishing during the check cannot
            // change the list being walked.
            for (myAsyncTask t : new ArrayList<>(myAsyncTask.threadWorking)) busy |= t.getStatus() == AsyncTask.Status.RUNNING;
        }
    }

    static List<String> rows() {
        ExpandableListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            TextView name = (TextView) r.findViewById(R.id.Name);
            // Story group rows have a Name view and read as the title, a space and the progress
            // text, such as "0/7"; chapter rows lack it and read as their chapter name.
            rows.add(name != null ? name.getText() + " " + ((TextView) r.findViewById(R.id.progressNum)).getText()
                    : ((TextView) r.findViewById(R.id.chName)).getText().toString());
        }
        return rows;
    }

    /** From the Categories screen (Horror holds the six-chapter story): tap its card and choose Download. */
    static MainActivity downloadLongStory() {
        MainActivity act = AppHost.start();
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        // The Horror category holds the long story, and its card is the first one after filtering.
        MainActivity.ctnFt.mView.findViewById(R.id.button_cat_category).performClick();
        chooseInDialog("Horror");
        AppHost.settle();
        ContentFragment.catBooks.get(0).mView.performClick();
        chooseInDialog(act.getString(R.string.book_download));
        // Item 3 opens the Downloads screen; nothing is settled here, so each caller chooses when
        // the queue runs.
        act.onNavigationDrawerItemSelected(3);
        return act;
    }

    static ExpandableListView list() {
        return (ExpandableListView) MainActivity.ctnFt.mView.findViewById(R.id.dwn_flow);
    }

    static int storedChapters(String user, long id, int last) {
        JsonObject bk = MainActivity.DB.getStoryByUserId(user, id);
        int n = 0;
        // Chapters 0 to last are checked inclusively, so a last of 6 can count up to 7.
        for (int ch = 0; ch <= last; ch++) if (MainActivity.DB.getChapterContentZ(bk, "" + ch).size() > 1) n++;
        return n;
    }

    static String notice(MainActivity act) {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1009 uses the same number as the long story's id; its text tells whether
        // the download completed or was cancelled.
        return shadowOf(nm).getNotification(1009).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aDownloadShowsItsStoryAndChaptersUntilEveryChapterIsStored() throws Exception {
        MainActivity act = downloadLongStory();
        final TreeSet<Integer> progress = new TreeSet<>();
        act.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only LOAD_PROGRESS broadcasts are kept, and their values go into a sorted set.
                if (intent.getIntExtra(DownloadStoryService.RESULT_CODE, 0) == DownloadStoryService.RESULT.LOAD_PROGRESS) progress.add(intent.getIntExtra(DownloadStoryService.VAL, -1));
            }
        }, new IntentFilter(MainActivity.BROADCAST_ACTION));
        queueRound();
        assertEquals("[คืนที่ยาวนาน 0/7]", rows().toString());
        // Tapping the group row expands it, and after the looper runs, its chapter rows appear
        // below it; the third visible row is a chapter.
        list().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("คืนแรก", rows().get(2));
        AppHost.settle();
        // The progress set must hold 0 and some value from 1 to 6, so at least one step was
        // reported before the end. The set itself is printed if the check fails.
        assertTrue(progress.toString(), progress.contains(0) && progress.ceiling(1) != null && progress.ceiling(1) < 7);
        assertEquals(0, list().getChildCount());
        // All seven chapters, 0 to 6, are stored once the list has emptied.
        assertEquals(7, storedChapters("ratri", 1009, 6));
        assertEquals(act.getString(R.string.download_completed), notice(act));
    }

    @Test
    public void cancelStopsTheStoryBeforeItsRemainingChapters() throws Exception {
        MainActivity act = downloadLongStory();
        queueRound();
        // The cancel comes after one round, before any chapter is stored, so the queue ends empty
        // and nothing is saved.
        list().getChildAt(0).findViewById(R.id.button_cancelDwn).performClick();
        AppHost.settle();
        assertEquals(0, list().getChildCount());
        assertEquals(0, DownloadStoryService.aStory.size());
        assertEquals(0, storedChapters("ratri", 1009, 6));
        assertEquals(act.getString(R.string.download_cancelled), notice(act));
    }

    @Test
    public void aCancelledStoryCanBeDownloadedAgain() throws Exception {
        MainActivity act = downloadLongStory();
        queueRound();
        list().getChildAt(0).findViewById(R.id.button_cancelDwn).performClick();
        // as Android runs the queue: on the service's own thread, and the service stops after it
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IntentServiceController<DownloadStoryService> service = Robolectric.buildIntentService(DownloadStoryService.class, svc).create();
        // onStartCommand hands the intent to the service's worker thread. The test then polls
        // every 10 ms, for at most 10 seconds, until the service stops itself.
        service.get().onStartCommand(svc, 0, 1);
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        service.destroy();
        // Three seconds of main-looper time let the finished entries clear the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, DownloadStoryService.aStory.size());
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        ContentFragment.catBooks.get(0).mView.performClick();
        // A fresh download of the cancelled story stores all seven chapters.
        chooseInDialog(act.getString(R.string.book_download));
        AppHost.settle();
        assertEquals(7, storedChapters("ratri", 1009, 6));
    }

    @Test
    public void aFinishedStoryLeavesTheListWhileTheOthersStay() {
        MainActivity act = AppHost.start();
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        // The first card of the unfiltered list is the short story; it is captured before
        // filtering to Horror.
        BookFragment shortStory = ContentFragment.catBooks.get(0);
        MainActivity.ctnFt.mView.findViewById(R.id.button_cat_category).performClick();
        chooseInDialog("Horror");
        AppHost.settle();
        for (BookFragment card : new BookFragment[]{shortStory, ContentFragment.catBooks.get(0)}) {
            card.mView.performClick();
            chooseInDialog(act.getString(R.string.book_download));
        }
        act.onNavigationDrawerItemSelected(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No queue round has run, so both stories still show 0/0.
        assertEquals("[หอคอยเงา 0/0, คืนที่ยาวนาน 0/0]", rows().toString());
        // The key joins user, id and -1 with double colons and names the short story, so only its
        // row should leave.
        DownloadStoryService.publishResults(act, DownloadStoryService.RESULT.LOAD_DONE, "saengjan::1005::-1", null, "", ""); // as the queue tells of a finished story
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[คืนที่ยาวนาน 0/0]", rows().toString());
    }

    @Test
    public void aChapterThatFailsToLoadIsLeftOutAndTheQueueEnds() throws Exception {
        MainActivity act = downloadLongStory();
        AppHost.settle();
        JsonObject bk = MainActivity.DB.getStoryByUserId("ratri", 1009);
        // A chapter 9 is queued for the stored long story; its load fails, and runQueue starts the
        // queue.
        DownloadStoryService.addLoadQ(null, bk, "getChapterContent", 9, "missing", "", "http://writer.dek-d.com/ratri/story/viewlongc.php?id=1009&chapter=9");
        MainActivity.runQueue();
        AppHost.settle();
        // After the failure the queue is empty, chapter 9 has no content, and the Downloads list
        // is empty.
        assertEquals(0, DownloadStoryService.aStory.size());
        assertEquals(0, MainActivity.DB.getChapterContentZ(bk, "9").size());
        assertEquals(0, list().getChildCount());
    }
}
