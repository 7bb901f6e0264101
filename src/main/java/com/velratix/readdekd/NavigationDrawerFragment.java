/*
 * Builds the drawer's list from the title strings and icons and, on a tap, closes the drawer and
 * passes the row's position to MainActivity. setUp must run before openDrawer or closeDrawer,
 * because both use the layout it stores. The position passed on is the index into TITLES and
 * ICONS.
 */
package com.velratix.readdekd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The drawer listing the app's screens; choosing one closes the drawer and shows that screen.
 */
public class NavigationDrawerFragment extends Fragment {
    private static final int[] TITLES = {R.string.title_library, R.string.title_categories, R.string.title_search,
            R.string.title_downloads, R.string.title_read, R.string.title_settings};
    /**
     * Parallel to TITLES: the icon at each index belongs to the title at the same index.
     */
    private static final Integer[] ICONS = {R.drawable.ic_library, R.drawable.ic_category, R.drawable.ic_search,
            R.drawable.ic_download, R.drawable.ic_read, R.drawable.ic_settings};
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        String[] names = new String[TITLES.length];
        // Turns each resource id into its text before handing the names to the adapter.
        for (int i = 0; i < TITLES.length; i++) names[i] = getString(TITLES[i]);
        list.setAdapter(new IconListAdapter(getActivity(), names, ICONS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the selection is passed on, so the chosen screen is
                // not left behind an open drawer.
                closeDrawer();
                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return list;
    }

    /** Hooks the drawer to the action bar's drawer button. */
    void setUp(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        // Brings the drawer button in line with the drawer's present open or closed state.
        mDrawerToggle.syncState();
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    boolean isDrawerOpen() {
        // Returns false until setUp has supplied a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }
}
