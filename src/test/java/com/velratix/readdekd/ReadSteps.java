package com.velratix.readdekd;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

/** A user's steps shared by the tests: card actions, menus, the title and the reader's rows. */
final class ReadSteps {
    /**
     * The activity these steps act on. Tests that skip downloadAndRead must set it themselves.
     */
    static MainActivity act;

    private ReadSteps() {
    }

    /** Starts the app, downloads story 1001 from its category card and reads it from the card. */
    static MainActivity downloadAndRead() {
        act = AppHost.start();
        cardAction("1001", R.string.book_download);
        cardAction("1001", R.string.book_read);
        return act;
    }

    /** Opens the Categories screen, taps the card of story id and picks the action in its dialog. */
    static void cardAction(String id, int action) {
        act.onNavigationDrawerItemSelected(1);
        AppHost.settle();
        // Clicks each loaded card whose "id" matches. Nothing is clicked when no card has that id.
        for (BookFragment b : ContentFragment.catBooks)
            if (b.bk.get("id").getAsString().equals(id)) b.mView.performClick();
        DownloadsTest.chooseInDialog(act.getString(action));
        AppHost.settle();
    }

    static void menu(int id) {
        act.onOptionsItemSelected(MainActivity.curMenu.findItem(id));
        AppHost.settle();
    }

    static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    static String title() {
        return String.valueOf(act.getSupportActionBar().getTitle());
    }

    static ListView rows() {
        return (ListView) MainActivity.ctnFt.mView.findViewById(R.id.read_flow);
    }

    static TextView row(int i) {
        // Builds a new view from the adapter, so it works for rows that are off screen.
        return (TextView) rows().getAdapter().getView(i, null, rows());
    }
}
