/*
 * Robolectric test of the in-app web screen. It opens a downloaded chapter, taps a link in its
 * text, and follows a second page inside the web view. It then goes back to the chapter (ending
 * "[1/3]"), taps the link again and recreates the activity. The web view should keep the last page
 * visited, and the action bar should keep the tapped link as its title.
 */
package com.velratix.readdekd;

import static com.velratix.readdekd.ReadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    @Test
    public void linkInAChapterOpensTheWebScreenAndComingBackShowsTheSamePage() {
        MainActivity act = downloadAndRead();
        String link = "http://writer.dek-d.com/fahsai/story/view.php?id=1002";
        tapLink();
        assertEquals(R.layout.fragment_web, MainActivity.ctnFt.getContentId());
        assertEquals(link, shadowOf(web()).getLastLoadedUrl());
        assertEquals(link, title());
        shadowOf(web()).pushEntryToHistory(link); // the engine records the loaded page
        String next = "http://writer.dek-d.com/saengjan/story/view.php?id=1002";
        web().loadUrl(next);
        shadowOf(web()).pushEntryToHistory(next); // a link followed on that page

        act.onBackPressed();
        AppHost.settle();
        assertTrue(title(), title().endsWith("[1/3]"));
        // The second tap expects `next`, not `link`, so the web screen keeps the page it was left
        // on instead of reloading the tapped URL.
        tapLink();
        assertEquals(next, web().getUrl());
        act.recreate(); // the screen turns
        AppHost.settle();
        assertEquals(next, web().getUrl());
        // The title stays the tapped link even though the web view now shows `next`.
        assertEquals(link, ((MainActivity) MainActivity.ctx).getSupportActionBar().getTitle());
    }

    /**
     * Clicks the first ClickableSpan in row(2), which throws if that row has no span, then settles
     * so the fragment switch completes before the caller asserts.
     */
    private static void tapLink() {
        TextView line = row(2);
        Spannable text = (Spannable) line.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(line);
        AppHost.settle();
    }

    private static WebView web() {
        return (WebView) MainActivity.ctnFt.mView.findViewById(R.id.webView);
    }
}
