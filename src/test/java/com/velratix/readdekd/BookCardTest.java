/*
 * Robolectric test that runs one story card through every action in its dialog, one after another,
 * with each step depending on what the step before it left behind. The `act` helper taps a card,
 * picks a labelled action in the dialog, lets the app settle and advances the main looper.
 * `readText` joins the reader's visible lines. The story is read and then downloaded from the
 * Categories screen. It is then updated, used to find its writer and finally removed from the
 * Library screen.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BookCardTest {
    /** Taps the card and picks the action named by label in its dialog. */
    static void act(BookFragment card, int label) {
        // Tapping the card opens its action dialog, and chooseInDialog then matches the item whose
        // text equals the resolved string resource.
        card.mView.performClick();
        DownloadsTest.chooseInDialog(card.mView.getContext().getString(label));
        AppHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // finished queue entries linger 2 s
    }

    static String readText() {
        ListAdapter lines = ((ListView) MainActivity.ctnFt.mView.findViewById(R.id.read_flow)).getAdapter();
        StringBuilder sb = new StringBuilder();
        // Each adapter item is rendered with toString and ended by a newline, so a contains()
        // check finds text that sits inside any one line.
        for (int i = 0; i < lines.getCount(); i++) sb.append(lines.getItem(i)).append('\n');
        return sb.toString();
    }

    @Test
    public void cardDialogReadsDownloadsUpdatesFindsTheWriterAndRemoves() {
        MainActivity act = AppHost.start();
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        // Drawer item 1 is the Categories screen; the card at index 1 is the story whose title is
        // checked here, and later steps look the same story up by user and id.
        BookFragment card = ContentFragment.catBooks.get(1);
        assertEquals("ดาบแห่งรุ่งอรุณ", card.bk.get("title").getAsString());
        act(card, R.string.book_read);
        assertEquals(R.layout.fragment_read, MainActivity.ctnFt.getContentId());
        assertTrue(readText().contains("ดาบแห่งรุ่งอรุณ ตอนที่ 1"));

        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        act(ContentFragment.catBooks.get(1), R.string.book_download);
        JsonObject bk = MainActivity.DB.getStoryByUserId("saengjan", 1002);
        // A chapter counts as stored when its content list holds more than one entry; chapters 0
        // to 2 must all pass.
        for (int ch = 0; ch <= 2; ch++) assertTrue(MainActivity.DB.getChapterContentZ(bk, "" + ch).size() > 1);

        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        assertEquals(1, ContentFragment.ctnBooks.size());
        // Chapter 2 is deleted first, so Update has a chapter to fetch, and the assertion after it
        // shows the chapter came back.
        MainActivity.DB.removeChapterZ("saengjan", 1002, 2);
        act(ContentFragment.ctnBooks.get(0), R.string.book_update);
        assertTrue(MainActivity.DB.getChapterContentZ(bk, "2").size() > 1);

        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        act(ContentFragment.ctnBooks.get(0), R.string.book_writer);
        assertEquals(R.layout.fragment_search, MainActivity.ctnFt.getContentId());
        // The writer search returns exactly three cards, and every one carries the same alias
        // name.
        assertEquals(3, ContentFragment.searchBooks.size());
        for (BookFragment b : ContentFragment.searchBooks) assertEquals("แสงจันทร์", b.bk.get("aliasname").getAsString());

        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        act(ContentFragment.ctnBooks.get(0), R.string.book_remove);
        // Remove deletes the story from the database and also empties the Library list of cards.
        assertNull(MainActivity.DB.getStoryByUserId("saengjan", 1002));
        assertEquals(0, ContentFragment.ctnBooks.size());
    }
}
