/*
 * Robolectric tests for the chapter image viewer. A long press on an image row in the reader asks
 * for storage permission, and once it is granted, ViewImgActivity opens with the saved file. The
 * first test checks that the image opens fitted to the view's width, that pinching is bounded, and
 * that sharing sends the file. The second deletes the file first and expects the viewer to finish.
 * `pinch` and `touch` build the two-finger MotionEvent sequence used for zooming.
 */
package com.velratix.readdekd;

import static com.velratix.readdekd.ReadSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Test
    public void longPressOnAChapterImageOpensItFittedZoomableAndShareable() {
        MainActivity act = downloadAndRead();
        menu(R.id.action_next_page);
        // On the second page of the reader, adapter position 3 is a chapter image row.
        View img = rows().getAdapter().getView(3, null, rows());
        img.performLongClick();
        String perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The long press requests storage permission with request code 100. The grant and the
        // result callback are then supplied by hand, after which the callback starts the viewer.
        assertEquals(100, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(act.getApplication()).grantPermissions(perm);
        act.onRequestPermissionsResult(100, new String[]{perm}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(act).getNextStartedActivity();
        ViewImgActivity viewer = Robolectric.buildActivity(ViewImgActivity.class, start).setup().get();
        AppHost.settle();

        TouchImageView iv = (TouchImageView) viewer.findViewById(R.id.imageView);
        Drawable d = iv.getDrawable();
        assertEquals("the site's picture size", 64, ((BitmapDrawable) d).getBitmap().getWidth());
        float fit = iv.getCurrentZoom();
        // The initial zoom fits the width, within 1 pixel, while the scaled height still fits
        // inside the view.
        assertEquals(iv.getWidth(), d.getIntrinsicWidth() * fit, 1f);
        assertTrue(d.getIntrinsicHeight() * fit <= iv.getHeight());
        // Eight outward pinches saturate the zoom at five times the fitted scale, and eight inward
        // pinches at half of it, which shows both bounds are applied relative to the fit.
        for (int i = 0; i < 8; i++) pinch(iv, 40, 300);
        assertEquals(5 * fit, iv.getCurrentZoom(), 0.01f);
        for (int i = 0; i < 8; i++) pinch(iv, 300, 40);
        assertEquals(0.5f * fit, iv.getCurrentZoom(), 0.01f);

        RoboMenu m = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(m);
        viewer.onOptionsItemSelected(m.findItem(R.id.action_share));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream is a file Uri built from the same
        // fileName extra that opened the viewer.
        assertEquals(Uri.fromFile(new java.io.File(start.getStringExtra("fileName"))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aChapterImageWhoseFileIsGoneClosesTheViewer() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a missing file decodes to null
        MainActivity act = downloadAndRead();
        menu(R.id.action_next_page);
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows().getAdapter().getView(3, null, rows()).performLongClick();
        Intent start = shadowOf(act).getNextStartedActivity();
        // The saved file is deleted after the long press but before the viewer is built, so the
        // viewer sees a missing file.
        assertTrue(new java.io.File(start.getStringExtra("fileName")).delete());
        assertTrue(Robolectric.buildActivity(ViewImgActivity.class, start).setup().get().isFinishing());
    }

    /** Two fingers on the view's centre line, moved from one distance apart to another. */
    private static void pinch(View v, float fromSpan, float toSpan) {
        // Every event shares one down time. The moves come at 10 ms steps and both ups at 110 ms.
        long t = SystemClock.uptimeMillis();
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, v, fromSpan));
        // ACTION_POINTER_DOWN carries pointer index 1 in its index bits, so the second finger
        // joins while the first stays down.
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 2, v, fromSpan));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(touch(t + 10 * i, MotionEvent.ACTION_MOVE, 2, v, fromSpan + (toSpan - fromSpan) * i / 10));
        v.dispatchTouchEvent(touch(t + 110, MotionEvent.ACTION_POINTER_UP | (1 << second), 2, v, toSpan));
        v.dispatchTouchEvent(touch(t + 110, MotionEvent.ACTION_UP, 1, v, toSpan));
    }

    private static MotionEvent touch(long t, int action, int n, View v, float span) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at centre minus span/2 and pointer 1 at centre plus span/2, so their
            // distance equals the span; on a 480-pixel-wide view, a span of 40 puts them at 220
            // and 260.
            pc[i].x = v.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            pc[i].y = v.getHeight() / 2f;
        }
        // A single pointer is built when n is 1, so the first ACTION_DOWN and the final ACTION_UP
        // carry only the first finger.
        return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
