/*
 * Drives MainActivity under Robolectric through the navigation drawer, the options menu and a
 * connectivity broadcast. It checks the fragment shown, the action bar title and the menu that
 * each screen installs. Each test starts the app with AppHost.start and calls AppHost.settle after
 * every user step. That lets pending main-looper work finish before the static fields on
 * MainActivity and ContentFragment are read.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void drawerSwitchesScreensWithTheirTitleAndMenu() {
        MainActivity act = AppHost.start();
        // The app opens on the library screen, whose content layout is fragment_content.
        assertEquals(R.layout.fragment_content, MainActivity.ctnFt.getContentId());
        ListView drawer = (ListView) act.findViewById(R.id.drawer_list);
        // Each row holds a drawer position, the expected content layout, the title string and a
        // menu item that must exist. A 0 in the last column means the screen must show an empty
        // menu, as the downloads screen does. The library comes last, so the loop ends where the
        // app started.
        int[][] screens = {
                {1, R.layout.fragment_category, R.string.title_categories, R.id.action_select_page},
                {2, R.layout.fragment_search, R.string.title_search, R.id.action_first_page},
                {3, R.layout.fragment_download, R.string.title_downloads, 0},
                {0, R.layout.fragment_content, R.string.title_library, R.id.action_ctn_sort}};
        for (int[] s : screens) {
            drawer.performItemClick(drawer.getChildAt(s[0]), s[0], s[0]);
            AppHost.settle();
            assertEquals(s[1], MainActivity.ctnFt.getContentId());
            // The check uses startsWith because a title may carry a suffix, such as a page range,
            // after the screen name.
            assertTrue(act.getSupportActionBar().getTitle().toString().startsWith(act.getString(s[2])));
            assertEquals(s[3] == 0, MainActivity.curMenu.size() == 0);
            if (s[3] != 0) assertNotNull(MainActivity.curMenu.findItem(s[3]));
        }
        // Position 5 opens settings. Settings lives in the platform fragment manager rather than
        // the support one, so it is checked outside the loop.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        AppHost.settle();
        assertTrue(act.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(act.getString(R.string.title_settings), act.getSupportActionBar().getTitle());
    }

    @Test
    public void menuItemsReachTheScreenAndTheReceiverShowsTheirNotice() {
        MainActivity act = AppHost.start();
        // On the starting screen, next page is expected to report the last_page toast; on
        // categories, prev page reports first_page.
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(R.id.action_next_page));
        AppHost.settle();
        assertEquals(act.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(R.id.action_prev_page));
        AppHost.settle();
        assertEquals(act.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkListingsAreNotFetched() {
        MainActivity act = AppHost.start();
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network followed by the connectivity broadcast is what makes the receiver
        // clear MainActivity.networkStatus.
        shadowOf(cm).setActiveNetworkInfo(null);
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
        assertFalse(MainActivity.networkStatus);
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        assertEquals(act.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Without a network the categories screen shows the no_internet toast and loads no cards,
        // so catBooks stays empty.
        assertEquals(0, ContentFragment.catBooks.size());
    }
}
