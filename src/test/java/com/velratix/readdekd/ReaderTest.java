/*
 * Exercises the chapter reader on story 1001 after it is downloaded from its category card through
 * ReadSteps. It covers chapter paging by menu and by the chapter picker, and the "[n/total]" title
 * suffix. It also covers scroll positions kept per chapter in MainActivity.DB and the web offer
 * for a chapter removed from the ChaptersZ table. The last test checks a picture section whose
 * bytes yield no bitmap. ReadSteps.act must be assigned, by downloadAndRead or directly, before
 * cardAction, menu, rows or row are used.
 */
package com.velratix.readdekd;

import static com.velratix.readdekd.ReadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.AbsListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Test
    public void downloadedStoryReadsChapterByChapter() {
        MainActivity act = downloadAndRead();
        // Story 1001 has three chapters and reading begins on chapter 1, hence [1/3]; the title is
        // passed as the message so a failure shows it.
        assertTrue(title(), title().endsWith("[1/3]"));
        assertTrue(row(0).getText().toString().contains("ตอนที่ 1"));
        menu(R.id.action_next_page);
        assertTrue(title(), title().endsWith("[2/3]"));
        menu(R.id.action_select_page);
        // Item 3 of the chapter picker jumps to chapter 3, which holds 40 rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppHost.settle();
        assertEquals(40, rows().getCount());
        // Going to the library and back through drawer item 4 reopens the reader on the chapter
        // last shown.
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        act.onNavigationDrawerItemSelected(4);
        AppHost.settle();
        assertTrue(title(), title().endsWith("[3/3]"));
        // A long press on the first row opens a dialog whose first item sets the reading text size
        // to 20.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.settle();
        assertEquals(20f, row(0).getTextSize(), 0f);
    }

    @Test
    public void chapterMovesStopWithANoticeAtEitherEnd() {
        MainActivity act = downloadAndRead();
        menu(R.id.action_prev_page);
        assertTrue("chapter 0 is the story page", title().endsWith("[0/3]"));
        menu(R.id.action_prev_page);
        assertEquals(act.getString(R.string.first_chapter), ShadowToast.getTextOfLatestToast());
        assertTrue(title(), title().endsWith("[1/3]"));
        menu(R.id.action_next_page);
        // From chapter 1, two presses reach chapter 3 and the third is refused with the
        // last_chapter toast.
        menu(R.id.action_next_page);
        menu(R.id.action_next_page);
        assertEquals(act.getString(R.string.last_chapter), ShadowToast.getTextOfLatestToast());
        assertTrue(title(), title().endsWith("[3/3]"));
        // Story 1005 has one chapter, so it opens on chapter 0 with that chapter's text and the
        // title ends in [0/1].
        cardAction("1005", R.string.book_download);
        cardAction("1005", R.string.book_read);
        assertTrue("a short story is its chapter 0", title().endsWith("[0/1]") && row(0).getText().toString().contains("ตอนที่ 1"));
    }

    @Test
    public void scrollPositionIsKeptPerChapterAndRestored() {
        MainActivity act = downloadAndRead();
        menu(R.id.action_select_page);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppHost.settle();
        // A place is recorded only when scrollTo delivers the idle state. The assertion message
        // below says 12 reaches the database once another chapter is read.
        scrollTo(12);
        scrollTo(0); // an idle at the top keeps the saved place
        menu(R.id.action_prev_page);
        scrollTo(0);
        // The story is looked up by user and id; getChapterScrollPos returns the stored first
        // visible row of chapter 3.
        JsonObject bk = MainActivity.DB.getStoryByUserId("fahsai", 1001);
        assertEquals("stored once another chapter is read", 12, MainActivity.DB.getChapterScrollPos(bk, 3));
        menu(R.id.action_next_page);
        // The saved row comes back on returning to chapter 3, after a trip through the library,
        // and after the activity is recreated.
        assertEquals(12, rows().getFirstVisiblePosition());
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        act.onNavigationDrawerItemSelected(4);
        AppHost.settle();
        assertEquals(12, rows().getFirstVisiblePosition());
        act.recreate(); // the screen turns
        AppHost.settle();
        assertEquals(12, rows().getFirstVisiblePosition());
    }

    @Test
    public void chapterMissingFromTheLibraryIsOfferedFromTheWebAndSaved() {
        MainActivity act = ReadSteps.act = AppHost.start();
        cardAction("1001", R.string.book_download);
        // Deleting chapter 2's row after the download keeps the story but not that chapter, so
        // moving to it must raise the load_chapter_from_web offer.
        MainActivity.DB.getWritableDatabase().delete("ChaptersZ", "id=? AND chapter=?", new String[]{"1001", "2"});
        cardAction("1001", R.string.book_read);
        menu(R.id.action_next_page);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.load_chapter_from_web), shadowOf(offer).getMessage());
        // Accepting loads chapter 2 from the web and shows it. A second dialog then offers to save
        // it, and accepting that makes getChapterContentZ non-empty.
        answerYes();
        assertTrue(row(0).getText().toString().contains("ตอนที่ 2"));
        assertEquals(act.getString(R.string.save_chapter), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answerYes();
        JsonObject bk = MainActivity.DB.getStoryByUserId("fahsai", 1001);
        assertTrue(MainActivity.DB.getChapterContentZ(bk, "2").size() > 0);
    }

    @Test
    public void aPictureThatCannotBeDecodedStillGetsARow() {
        ReadSteps.act = AppHost.start();
        cardAction("1001", R.string.book_download);
        JsonObject bk = MainActivity.DB.getStoryByUserId("fahsai", 1001);
        Bundle sects = new Bundle();
        // Chapter 2 is rebuilt from two sections: index 0 holds text and index 1 holds base64
        // picture bytes that do not form an image.
        sects.putBundle("0", DownloadStoryService.createSection("fahsai", 1001, 2, 0, "two", "", null));
        sects.putBundle("1", DownloadStoryService.createSection("fahsai", 1001, 2, 1, null, "bm90IGEgcGljdHVyZQ=="));
        // convertDataToDataZ turns the bundle keyed by section index into the form
        // setChapterSectionsZ stores, replacing the downloaded chapter 2.
        MainActivity.DB.setChapterSectionsZ(bk, "2", DBOpt.convertDataToDataZ(1001, "fahsai", "2", sects));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from such bytes
        cardAction("1001", R.string.book_read);
        menu(R.id.action_next_page);
        assertTrue(title(), title().endsWith("[2/3]"));
        // The last row is the picture section; the adapter must still return a view for it.
        assertNotNull(rows().getAdapter().getView(rows().getCount() - 1, null, rows()));
    }

    /**
     * Moves the list to row pos, then hands its scroll listener the idle state, which is the event
     * the reader's place-keeping reacts to here.
     */
    private static void scrollTo(int pos) {
        rows().setSelection(pos);
        AppHost.settle();
        shadowOf(rows()).getOnScrollListener().onScrollStateChanged(rows(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppHost.settle();
    }
}
