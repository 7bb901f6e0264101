package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        assertEquals(R.layout.fragment_content, MainActivity.ctnFt.getContentId());
        ListView drawer = (ListView) act.findViewById(R.id.drawer_list);
        int[][] screens = {
                {1, R.layout.fragment_category, R.string.title_categories, R.id.action_select_page},
                {2, R.layout.fragment_search, R.string.title_search, R.id.action_first_page},
                {3, R.layout.fragment_download, R.string.title_downloads, 0},
                {0, R.layout.fragment_content, R.string.title_library, R.id.action_ctn_sort}};
        for (int[] s : screens) {
            drawer.performItemClick(drawer.getChildAt(s[0]), s[0], s[0]);
            AppHost.settle();
            assertEquals(s[1], MainActivity.ctnFt.getContentId());
            assertTrue(act.getSupportActionBar().getTitle().toString().startsWith(act.getString(s[2])));
            assertEquals(s[3] == 0, MainActivity.curMenu.size() == 0);
            if (s[3] != 0) assertNotNull(MainActivity.curMenu.findItem(s[3]));
        }
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        AppHost.settle();
        assertTrue(act.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(act.getString(R.string.title_settings), act.getSupportActionBar().getTitle());
    }

    @Test
    public void receiverShowsMessages() {
        AppHost.start();
        DownloadStoryService.publishResults(MainActivity.ctx, 129, null, null, null, "hello");
        AppHost.settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
