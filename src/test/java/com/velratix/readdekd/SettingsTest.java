/*
 * Covers the background update service and the settings screen. ReadNiyaiService runs with a
 * shortened MainActivity.lazyUpdateInterval, and the tests wait with real sleeps, on wall-clock
 * time, rather than the Robolectric looper. The settings tests change values through the
 * SettingsFragment in the platform fragment manager. They check the clamped stored values, the
 * static fields those values update and the activity that replaces the old one after a theme or
 * database change. Startup runs through AppHost and ReadSteps as in the other tests.
 */
package com.velratix.readdekd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Starts the app and downloads story 1001 through its card's dialog. */
    private static MainActivity startWithAStory() {
        MainActivity act = ReadSteps.act = AppHost.start();
        ReadSteps.cardAction("1001", R.string.book_download);
        // the finished queue entries stay known for two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return act;
    }

    private static Bundle chapters() {
        // Chapter headers of story 1001, keyed by chapter number as a string.
        return MainActivity.DB.getChaptersHeaderZ("fahsai", 1001, false);
    }

    @Test
    public void lazyUpdateTimerFetchesAMissingChapterAndLocksIt() throws Exception {
        startWithAStory();
        // With chapter 2 gone, the timer's update has a chapter to fetch.
        MainActivity.DB.getWritableDatabase().execSQL("delete from ChaptersZ where chapter = '2'");
        assertFalse(chapters().containsKey("2"));
        MainActivity.setPref.putBoolean("update_auto_lock", true).commit();
        // the device lists the app's task, which MainActivity began
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(ReadSteps.act, MainActivity.class);
        // A task whose base activity is MainActivity tells the service the app is open. The test
        // that lists no task sees the service start MainActivity instead.
        shadowOf((ActivityManager) ReadSteps.act.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // A 200 ms interval and a 300 ms sleep leave room for a timer run before the interval goes
        // back to one hour.
        MainActivity.lazyUpdateInterval = 200;
        ServiceController<ReadNiyaiService> svc = Robolectric.buildService(ReadNiyaiService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        MainActivity.lazyUpdateInterval = 60 * 60 * 1000;
        svc.startCommand(0, 2);
        AppHost.settle();

        Bundle chs = chapters();
        assertTrue(chs.containsKey("2"));
        // With update_auto_lock on, the fetched chapter's header carries the lock.
        assertTrue(DownloadStoryService.isChapterLock(chs.getBundle("2")));
    }

    @Test
    public void autoLockThatCannotStoreTheLockKeepsTheStory() {
        ReadSteps.act = AppHost.start();
        MainActivity.setPref.putBoolean("update_auto_lock", true).commit();
        // the lock columns cannot be written, as when the database is busy
        MainActivity.DB.getWritableDatabase().execSQL("CREATE TEMP TRIGGER busy BEFORE UPDATE OF is_lock, lock_type ON Stories"
                + " BEGIN SELECT RAISE(ABORT, 'database is locked'); END");
        ReadSteps.cardAction("1001", R.string.book_download);
        assertNotNull(MainActivity.DB.getStoryByUserId("fahsai", 1001));
    }

    @Test
    public void lazyUpdateTimerOpensAClosedAppAndEndsWithItsService() throws Exception {
        AppHost.start();
        // the device lists no task of the app: the user has closed it
        MainActivity.lazyUpdateInterval = 100;
        // No task list is given here, and the timer run is expected to start MainActivity.
        ServiceController<ReadNiyaiService> svc = Robolectric.buildService(ReadNiyaiService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // After destroy, the loop drains starts already recorded; the following 300 ms, three
        // intervals, must record none.
        svc.destroy();
        Thread.sleep(100);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Thread.sleep(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Settings stands alone in the container, under its own title. */
    private static SettingsFragment settingsShown(MainActivity act) {
        // The container must hold no support fragment and one child view, the settings view, so no
        // earlier screen remains under it.
        assertNull(act.getSupportFragmentManager().findFragmentById(R.id.container));
        SettingsFragment sf = (SettingsFragment) act.getFragmentManager().findFragmentById(R.id.container);
        ViewGroup container = (ViewGroup) act.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        assertSame(sf.getView(), container.getChildAt(0));
        assertEquals(act.getString(R.string.title_settings), act.getSupportActionBar().getTitle());
        return sf;
    }

    @Test
    public void settingsAreClampedAndTakeEffect() {
        MainActivity act = ReadSteps.act = AppHost.start();
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        act.onNavigationDrawerItemSelected(5);
        AppHost.settle();
        SettingsFragment sf = settingsShown(act);
        // Page 3 is set so the test can see that a new page size resets the page to 1.
        ContentFragment.ctn_page = 3;
        ((EditTextPreference) sf.findPreference("story_per_page")).setText("2");
        ((EditTextPreference) sf.findPreference("update_lazy_interval")).setText("0 min");
        ((ListPreference) sf.findPreference("update_lazy_mode")).setValue("0");
        // Values below range are raised: 2 stories per page becomes 5, and "0 min" becomes "1",
        // which is 60 * 1000 ms. Lazy mode "0" leaves the wifi lock released.
        AppHost.settle();
        assertEquals("5", MainActivity.getPref.getString("story_per_page", ""));
        assertEquals(5, ContentFragment.story_per_page);
        assertEquals(1, ContentFragment.ctn_page);
        assertEquals("1", MainActivity.getPref.getString("update_lazy_interval", ""));
        assertEquals(60 * 1000, MainActivity.lazyUpdateInterval);
        assertFalse(MainActivity.wifiLock.isHeld());

        ((ListPreference) sf.findPreference("app_theme")).setValue("1");
        AppHost.settle();
        act = ReadSteps.act = (MainActivity) MainActivity.ctx;
        settingsShown(act);
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        // After the replacement, every category card must be a child of the catFlow view.
        assertEquals(ContentFragment.catBooks.size(), ((ViewGroup) MainActivity.ctnFt.mView.findViewWithTag("catFlow")).getChildCount());
        assertTrue(ReadSteps.title(), ReadSteps.title().startsWith(act.getString(R.string.title_categories)) && ContentFragment.catBooks.size() > 0);
    }

    @Test
    public void theLibraryFollowsTheCardSizeAndAMovedDatabase() {
        MainActivity act = startWithAStory();
        act.onNavigationDrawerItemSelected(5);
        AppHost.settle();
        SettingsFragment sf = (SettingsFragment) act.getFragmentManager().findFragmentById(R.id.container);
        ((EditTextPreference) sf.findPreference("book_icon_size")).setText("500");
        ((ListPreference) sf.findPreference("db_location")).setValue("custom");
        AppHost.settle();
        // Only the custom location enables db_path.
        assertTrue(sf.findPreference("db_path").isEnabled());

        File custom = new File(act.getFilesDir(), "custom");
        custom.mkdirs();
        ((EditTextPreference) sf.findPreference("db_path")).setText(custom.getPath());
        AppHost.settle();
        assertNotSame(act, MainActivity.ctx);
        assertEquals(new File(custom, "ReadDekD.db3").getPath(), MainActivity.DB.getWritableDatabase().getPath());
        ((MainActivity) MainActivity.ctx).onNavigationDrawerItemSelected(0);
        AppHost.settle();
        // The library at the new path still lists the one downloaded story.
        assertEquals(1, ContentFragment.ctnBooks.size());
        View cover = ContentFragment.ctnBooks.get(0).mView.findViewById(R.id.Icon);
        assertEquals((int) (300 * act.getResources().getDisplayMetrics().density), cover.getLayoutParams().width);
    }
}
