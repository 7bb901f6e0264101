/*
 * Drives the search screen with five stories per page across four sites picked by the site
 * spinner, searching by title and by writer. It checks the results in ContentFragment.searchBooks
 * and the "[first-last]" range in the title. It also covers paging, library titles in the
 * autocomplete, the clear touch and the cookie kept after a DekD search. The last parts cover
 * following a writer from a result card and a newer search replacing one still loading. open fixes
 * the page size before the screen appears, so every range below follows from 5.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velratix.readdekd.ReadSteps.menu;
import static com.velratix.readdekd.ReadSteps.title;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity act;

    private void open() {
        act = ReadSteps.act = AppHost.start();
        // commit writes the page size before the search screen opens, so results come in pages of
        // five.
        MainActivity.setPref.putString("story_per_page", "5").commit();
        act.onNavigationDrawerItemSelected(2);
        AppHost.settle();
    }

    private ClearableAutoCompleteTextView box() {
        return (ClearableAutoCompleteTextView) MainActivity.ctnFt.mView.findViewById(R.id.search_box);
    }

    /** Picks the site and the kind (0 title, 1 writer), types the text and presses search. */
    private void search(int web, int type, String text) {
        ((Spinner) MainActivity.ctnFt.mView.findViewById(R.id.search_weblist)).setSelection(web);
        ((Spinner) MainActivity.ctnFt.mView.findViewById(R.id.search_type)).setSelection(type);
        // Both spinners are set before settling, so site and kind are in place when the search
        // action runs.
        AppHost.settle();
        box().setText(text);
        // Handing IME_ACTION_SEARCH to onEditorAction stands for the keyboard's search key.
        box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
    }

    /**
     * Returns one string field of every result card now shown, in order.
     */
    private static List<String> books(String key) {
        List<String> l = new ArrayList<>();
        for (BookFragment b : ContentFragment.searchBooks) l.add(b.bk.get(key).getAsString());
        return l;
    }

    @Test
    public void eachSiteFindsStoriesByTitleAndByWriter() {
        open();
        // For each site index from 0 to 3 there is a fragment every found title must contain and a
        // writer name every aliasname must start with.
        String[] title = {"ร", "ม", "ม", "ั"}, writer = {"ฟ้าใส", "ดวงดาว", "เมขลา", "ลมหนาว"};
        for (int web = 0; web < 4; web++) {
            search(web, 0, title[web]);
            // The title is the search title, two spaces and the 1-based range of the page shown.
            assertEquals(act.getString(R.string.title_search) + "  [1-5]", title());
            List<String> first = books("title");
            for (String t : first) assertTrue(t, t.contains(title[web]));
            menu(R.id.action_next_page);
            assertTrue(title(), title().startsWith(act.getString(R.string.title_search) + "  [6-"));
            // The second page must share no title with the first.
            for (String t : books("title")) assertFalse(t, first.contains(t));
            search(web, 1, writer[web]);
            // Each writer search gives three stories.
            assertEquals(3, ContentFragment.searchBooks.size());
            for (String w : books("aliasname")) assertTrue(w, w.startsWith(writer[web]));
            search(web, 0, "zzzz");
            // A search with no hit leaves the view tagged searchFlow with no children.
            assertEquals(0, ((ViewGroup) MainActivity.ctnFt.mView.findViewWithTag("searchFlow")).getChildCount());
        }
        search(2, 0, "บ้าน");
        // Adding the first result to the library makes its title a suggestion once the search
        // screen is built again.
        MainActivity.DB.addStory(ContentFragment.searchBooks.get(0).bk, false);
        act.onNavigationDrawerItemSelected(0);
        AppHost.settle();
        act.onNavigationDrawerItemSelected(2);
        AppHost.settle();
        box().setText("ริม");
        AppHost.settle();
        // A fragment of the stored title yields exactly one suggestion, the full title.
        assertEquals(1, box().getAdapter().getCount());
        assertEquals("บ้านริมน้ำ", box().getAdapter().getItem(0));
        long t = SystemClock.uptimeMillis();
        // The tap lands two pixels inside the right edge at mid height, where the box clears its
        // text; the down and up events are 50 ms apart.
        float x = box().getWidth() - 2, y = box().getHeight() / 2f;
        box().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        box().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("", box().getText().toString());
    }

    @Test
    public void aDekDSearchSendsBackOnlyTheSessionCookie() {
        open();
        search(0, 0, "ร");
        // the cookie the app sends with its next DekD page request
        String cookie = MainActivity.ckInt.getCookie(ContentFragment.getBaseUrl(0));
        // The whole cookie string must be this single pair, so any other cookie kept for the DekD
        // base URL fails the check.
        assertTrue(cookie, cookie.matches("dekd_session=[0-9a-f]{32}"));
    }

    @Test
    public void writerSearchesExpandWritersAndFollowTheWritersRef() {
        open();
        // On site 1 this writer search finds 8 stories: 5 on page one and 3 on page two, with
        // search_total holding 8.
        search(1, 1, "า");
        assertEquals(5, ContentFragment.searchBooks.size());
        menu(R.id.action_next_page);
        assertEquals(3, ContentFragment.searchBooks.size());
        assertEquals(8, ContentFragment.search_total);
        search(2, 0, "บ้าน");
        ContentFragment.searchBooks.get(0).mView.performClick();
        // Item 2 of a result card's dialog follows the writer. The box then shows the writer's
        // name, search_ref holds a reference and all three results are that writer's.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppHost.settle();
        assertEquals("เมขลา", box().getText().toString());
        assertTrue(ContentFragment.search_ref.startsWith("5b"));
        assertEquals(3, ContentFragment.searchBooks.size());
        for (String w : books("aliasname")) assertTrue(w, w.startsWith("เมขลา"));
    }

    @Test
    public void aNewSearchCancelsTheOneStillLoading() {
        open();
        search(1, 0, "ม");
        // Next page is requested without settling, so its load is still pending when the site
        // changes.
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(R.id.action_next_page)); // Hongsamut's next page loads
        ((Spinner) MainActivity.ctnFt.mView.findViewById(R.id.search_weblist)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle(); // DekD searches meanwhile
        AppHost.settle();
        // The title keeps [1-5] only if the earlier page load does not land after the new search.
        assertEquals(act.getString(R.string.title_search) + "  [1-5]", title());
    }

    @Test
    public void pagingStopsAtTheEndsOfTheResult() {
        open();
        // This writer search fits on one page, so next page reports last_page.
        search(3, 1, "ลมหนาว");
        menu(R.id.action_next_page);
        assertEquals(act.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        // This title search finds 7 stories: the picker lists two pages, and item 1 shows [6-7].
        search(3, 0, "ั");
        menu(R.id.action_prev_page);
        assertEquals(act.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
        menu(R.id.action_select_page);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.settle();
        assertEquals(act.getString(R.string.title_search) + "  [6-7]", title());
        menu(R.id.action_next_page);
        assertEquals(act.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        // action_first_page goes back to [1-5] from the last page.
        menu(R.id.action_first_page);
        assertEquals(act.getString(R.string.title_search) + "  [1-5]", title());
    }
}
