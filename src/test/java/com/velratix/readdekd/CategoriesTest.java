/*
 * Robolectric tests for the Categories screen, which lists one site's stories as cards, a page at
 * a time. `open` sets five stories per page and the site before opening the screen. `choose` taps
 * a filter button and picks an entry in the dialog that appears. `titles` reads the titles of the
 * current cards. The tests step through each site's paging and filters and check paging at both
 * ends. They also check that stored filter values out of range for a site are reset, and that a
 * listing article without a category link is dropped while the others survive.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velratix.readdekd.ReadSteps.menu;
import static com.velratix.readdekd.ReadSteps.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    /**
     * The same activity is also handed to ReadSteps, so its static menu and title helpers act on
     * the activity under test.
     */
    private MainActivity act;

    private MainActivity open(int web) {
        act = ReadSteps.act = AppHost.start();
        // With five stories per page and seven listed, the first page shows the range 1-5 and the
        // second shows 6-7.
        MainActivity.setPref.putString("story_per_page", "5").putInt("cat_web", web).commit();
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        return act;
    }

    private void choose(int button, int item) {
        ((Button) MainActivity.ctnFt.mView.findViewById(button)).performClick();
        // The item is picked by its index in the latest dialog, not by its text, so the order of
        // the dialog's list decides what is chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.settle();
    }

    private static List<String> titles() {
        List<String> l = new ArrayList<>();
        for (BookFragment b : ContentFragment.catBooks) l.add(b.bk.get("title").getAsString());
        return l;
    }

    @Test
    public void eachSiteListsItsCategoryAsCardsAndPages() {
        open(0);
        // Entry k is the newest story of site k, which is expected as the first card once that
        // site is chosen.
        String[] newest = {"หอคอยเงา", "ขุนเขาไร้นาม", "ผลึกแห่งดวงดาว", "หมัดเหล็ก"};
        for (int web = 0; web < 4; web++) {
            choose(R.id.button_cat_weblist, web);
            // The title carries the range of stories shown, two spaces after the screen name.
            assertEquals(act.getString(R.string.title_categories) + "  [1-5]", title());
            List<String> first = titles();
            assertEquals(newest[web], first.get(0));
            for (BookFragment b : ContentFragment.catBooks) {
                assertTrue(b.bk.has("img"));
                assertNotNull(((ImageView) b.mView.findViewById(R.id.Icon)).getDrawable());
            }
            menu(R.id.action_next_page);
            assertEquals(act.getString(R.string.title_categories) + "  [6-7]", title());
            // Every title on the second page must be absent from the first page.
            for (String t : titles()) assertTrue(!first.contains(t));
            menu(R.id.action_select_page);
            // Item 0 of the page picker is the first page, so the cards must match the first list
            // again.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            AppHost.settle();
            assertEquals(first, titles());
            choose(R.id.button_cat_category, 1);
            assertEquals(1, ContentFragment.catBooks.size());
            // Category 0 is restored, so the next site in the loop starts unfiltered.
            choose(R.id.button_cat_category, 0);
        }
        choose(R.id.button_cat_weblist, 0);
        // Site 0 with status option 1 narrows the list to three cards, and type option 1 leaves
        // only one.
        choose(R.id.button_cat_status, 1);
        assertEquals(3, ContentFragment.catBooks.size());
        choose(R.id.button_cat_type, 1);
        assertEquals(titles().toString(), "[หอคอยเงา]");
    }

    @Test
    public void pagingStopsAtTheEndsAndTunwalaiCountsItsPages() {
        open(3);
        // This site reports a total of eight, which the test reads from the static total field.
        assertEquals(8, ContentFragment.cat_total);
        // On the first page, Previous only shows the first-page toast. The first Next moves to
        // 6-7, and the second finds no further page and shows the last-page toast.
        menu(R.id.action_prev_page);
        assertEquals(act.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
        menu(R.id.action_next_page);
        menu(R.id.action_next_page);
        assertEquals(act.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        // Leaving for the Library and coming back keeps the last page shown.
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        assertEquals(act.getString(R.string.title_categories) + "  [6-7]", title());
        choose(R.id.button_cat_category, 1);
        menu(R.id.action_select_page);
        AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
        // With category 1 chosen, the page picker offers a single page.
        assertEquals(1, shadowOf(pages).getItems().length);
    }

    @Test
    public void storedFiltersAreClampedPerSiteAndMissingCategoriesAreNoticed() {
        act = ReadSteps.act = AppHost.start();
        // For site 2, sort 9 and status -1 lie outside that site's lists, and removing every
        // Categories row whose id starts with "2:" leaves the site with no stored categories.
        MainActivity.setPref.putInt("cat_web", 2).putInt("cat_sort2", 9).putInt("cat_status2", -1).commit();
        MainActivity.DB.getWritableDatabase().delete("Categories", "id LIKE ?", new String[]{"2:%"});
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        // Missing categories bring up the toast asking for a category update.
        assertTrue(ShadowToast.showedToast(act.getString(R.string.needCatUpdate)));
        // Both out-of-range values fall back to their first entries.
        assertEquals("Latest update", ((Button) act.findViewById(R.id.button_cat_sort)).getText().toString());
        assertEquals("All", ((Button) act.findViewById(R.id.button_cat_status)).getText().toString());
        choose(R.id.button_cat_weblist, 1);
        choose(R.id.button_cat_sort, 1);
        String[] months = act.getResources().getStringArray(R.array.cat_status_list_hongsamut);
        // On site 1 with sort option 1, the status button shows the entry for the current month,
        // so the expected text is read from the status array at run time using Calendar.MONTH.
        assertEquals(months[java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)],
                ((Button) act.findViewById(R.id.button_cat_status)).getText().toString());
        assertEquals("Ranking of the month", ((Button) act.findViewById(R.id.button_cat_type)).getText().toString());
        assertEquals("ถ้ำแห่งเสียงกระซิบ", titles().get(0));
    }

    @Test
    public void aListingArticleWithoutPictureOrCategoryLinkLosesNoOtherStory() {
        open(0);
        String owner = "<div class=\"owner\"><a href=\"http://writer.dek-d.com/fahsai/\">ฟ้าใส</a></div>";
        String crumb = "<div class=\"breadcrumb\"><a href=\"http://www.dek-d.com/writer/frame.php?main=1&amp;sub=2\">x</a></div>";
        String link = "<a href=\"http://writer.dek-d.com/fahsai/story/view.php?id=";
        // Article A has a category link but no picture, B has a picture but no category link, and
        // C has both. Two entries come back: B is dropped, A is kept with an empty thumb, and C
        // keeps its picture.
        JsonArray l = MainActivity.ctnFt.dekdAjaxHtmlParser("<article>" + link + "1\">A</a>" + owner + crumb + "</article>"
                + "<article>" + link + "2\"><img src=\"http://www.dek-d.com/b.png\">B</a>" + owner + "</article>"
                + "<article>" + link + "3\"><img src=\"http://www.dek-d.com/c.png\">C</a>" + owner + crumb + "</article>");
        assertEquals(2, l.size());
        assertEquals("", l.get(0).getAsJsonObject().get("thumb").getAsString());
        assertEquals("http://www.dek-d.com/c.png", l.get(1).getAsJsonObject().get("thumb").getAsString());
    }
}
