/*
 * Robolectric tests for the Library screen, which shows stored stories as cards in a flow layout,
 * five per page. `startWithStories` stores six stories whose sort values are chosen so that a
 * known story leads each order. `cards` reads the card titles in display order. The tests cover
 * the help dialog and drawer shown on an empty first start, then paging, sorting and filtering by
 * site. They also check the card chapter counts after a story is downloaded and read.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velratix.readdekd.ReadSteps.menu;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The three arrays run in parallel: story k has title k, site k, and leads order column k.
     */
    static final String[] TITLES = {"Amber", "Birch", "Cedar", "Dahlia", "Elm", "Fern"};
    static final String[] SITES = {"Novel", "Hongsamut", "Niyay", "Tunwalai", "Novel", "Niyay"};
    static final String[] ORDERS = {"updated_datetime", "read_date", "submit_date", "view", "view_all", "comment"};

    /** Six stored stories, five a page; story k leads order k, and the others follow in the order given. */
    static MainActivity startWithStories() {
        MainActivity act = ReadSteps.act = AppHost.start();
        MainActivity.setPref.putString("story_per_page", "5").commit();
        for (int k = 0; k < TITLES.length; k++) {
            JsonObject bk = new JsonObject();
            bk.addProperty("id", 100 + k);
            bk.addProperty("title", TITLES[k]);
            bk.addProperty("username", "writer" + k);
            bk.addProperty("mc_name", SITES[k]);
            bk.addProperty("sc", 1);
            bk.addProperty("sc_name", "x");
            // Story k gets 100 in its own order and 10 - k in every other one. For "view", that
            // gives Dahlia 100, then Amber 10, Birch 9, Cedar 8, Elm 6 and Fern 5.
            for (int o = 0; o < ORDERS.length; o++) bk.addProperty(ORDERS[o], o == k ? 100 : 10 - k);
            MainActivity.DB.addStory(bk, false);
        }
        // Another screen is selected before the Library, so choosing item 0 is a change of screen
        // after the stories were stored.
        act.onNavigationDrawerItemSelected(3);
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        return act;
    }

    /** The titles of the cards on the Library screen, in their order there. */
    static List<String> cards() {
        // The flow layout is found by its tag, and each child is one card.
        FlowLayout flow = (FlowLayout) MainActivity.ctnFt.mView.findViewWithTag("ctnFlow");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++)
            titles.add(((TextView) flow.getChildAt(i).findViewById(R.id.bookTitle)).getText().toString());
        return titles;
    }

    @Test
    public void libraryHelpsWhenEmptyThenPagesSortsAndFiltersItsStories() {
        MainActivity act = AppHost.start();
        // On a first start with no stored stories, the help dialog opens.
        assertEquals(act.getString(R.string.ctn_help_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Twenty frames at 50 ms each cover one second of drawing into an offscreen 480 by 800
        // bitmap.
        for (int i = 0; i < 20; i++) { // the host draws frames, which slide the drawer open
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            act.getWindow().getDecorView().draw(frame);
        }
        assertTrue(act.mNavigationDrawerFragment.isDrawerOpen());

        act = startWithStories();
        assertEquals("Library  [1-5]", act.getSupportActionBar().getTitle());
        assertEquals("[Amber, Birch, Cedar, Dahlia, Elm]", cards().toString());
        menu(R.id.action_next_page);
        // With six stories at five per page, the second page holds only the sixth, shown as the
        // range 6-6.
        assertEquals("Library  [6-6]", act.getSupportActionBar().getTitle());
        assertEquals("[Fern]", cards().toString());
        menu(R.id.action_select_page);
        DownloadsTest.chooseInDialog("Page 1  --  [1-5]");
        AppHost.settle();
        assertEquals("[Amber, Birch, Cedar, Dahlia, Elm]", cards().toString());

        menu(R.id.action_ctn_sort);
        DownloadsTest.chooseInDialog("Title Z-A");
        AppHost.settle();
        assertEquals("[Fern, Elm, Dahlia, Cedar, Birch]", cards().toString());
        menu(R.id.action_ctn_web);
        DownloadsTest.chooseInDialog("Niyay");
        AppHost.settle();
        // Only stories 2 and 5 belong to this site, and the Z-A order chosen before still applies.
        assertEquals("[Fern, Cedar]", cards().toString());
    }

    @Test
    public void eachSortOrderAndSiteChoiceListsItsStories() {
        MainActivity act = startWithStories();
        String[] orders = act.getResources().getStringArray(R.array.ctn_sort_list);
        // Each entry is the expected first card for the sort option at the same position; the
        // first six follow the story that leads each order column.
        String[] first = {"Amber", "Birch", "Cedar", "Dahlia", "Elm", "Fern", "Amber", "Fern"};
        for (int o = 0; o < orders.length; o++) {
            menu(R.id.action_ctn_sort);
            DownloadsTest.chooseInDialog(orders[o]);
            AppHost.settle();
            assertEquals(orders[o], first[o], cards().get(0));
        }
        String[] sites = act.getResources().getStringArray(R.array.ctn_web_list);
        // The last sort chosen above leads with Fern, and it still holds here, so each site's
        // cards appear in descending title order. The first entry lists all stories and fills one
        // page.
        String[] shown = {"[Fern, Elm, Dahlia, Cedar, Birch]", "[Elm, Amber]", "[Birch]", "[Fern, Cedar]", "[Dahlia]"};
        for (int w = 0; w < sites.length; w++) {
            menu(R.id.action_ctn_web);
            DownloadsTest.chooseInDialog(sites[w]);
            AppHost.settle();
            assertEquals(sites[w], shown[w], cards().toString());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as on a device
    public void theDrawerShowsStoriesDownloadedAndReadSinceTheLibraryWasLastOpened() {
        MainActivity act = ReadSteps.downloadAndRead();
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        assertEquals(1, cards().size());
        // The story with id 1005 is downloaded from its card, giving a second stored story.
        ReadSteps.cardAction("1005", R.string.book_download);
        act.onNavigationDrawerItemSelected(4);
        AppHost.settle();
        menu(R.id.action_next_page);
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        assertEquals("Library  [1-2]", act.getSupportActionBar().getTitle());
        assertEquals(2, cards().size());
        for (BookFragment b : ContentFragment.ctnBooks) {
            TextView count = (TextView) b.mView.findViewById(R.id.bookChapters);
            // Each chapter count view must have a height and must end inside its card.
            assertTrue(count.getHeight() > 0 && count.getBottom() <= b.mView.getHeight());
            // Story 1001 shows two of its three chapters in its count.
            if (b.bk.get("id").getAsInt() == 1001) assertEquals("2/3", count.getText().toString());
        }
    }
}
