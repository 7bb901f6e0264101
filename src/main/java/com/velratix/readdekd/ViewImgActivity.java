/*
 * Shows one image file with pinch zoom and lets the user share it. The launching intent supplies
 * the file path plus theme, full-screen, orientation and language settings. These are copied into
 * static fields and applied through updatePref before the layout is inflated, so the theme and
 * locale reach the views it creates. If the file cannot be decoded, the activity closes at once.
 */
package com.velratix.readdekd;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

public class ViewImgActivity extends AppCompatActivity {
    private String fName;
    public static boolean darkTheme = false;
    public static boolean fullScreen= false;
    public static int scrOrientation;
    /**
     * Language from the intent; "!!" selects English in updatePref.
     */
    public static String language_code = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        fName = intent.getStringExtra("fileName");

        darkTheme = intent.getBooleanExtra("theme", false);
        fullScreen = intent.getBooleanExtra("full_screen", false);
        // SCREEN_ORIENTATION_UNSPECIFIED lets the system choose when no orientation was passed.
        scrOrientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        language_code = intent.getStringExtra("language");

        // The theme must be set before setContentView to affect the inflated views.
        updatePref("app_theme");
        updatePref("language");
        updatePref("orientation");
        updatePref("full_screen");

        setContentView(R.layout.activity_view_img);
        Bitmap bmp = BitmapFactory.decodeFile(fName);
        // decodeFile gives null for a missing or undecodable file; the activity then closes
        // without showing anything.
        if (bmp == null) { finish(); return; }
        TouchImageView img=(TouchImageView)findViewById(R.id.imageView);
        img.setImageBitmap(bmp);
        img.setMinZoom(0.5f);
        img.setMaxZoom(5f);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Fits the whole image: the smaller of the width and height ratios, with 120 px taken off
        // the height. A 2000x1000 image on a 1080x1920 screen gives min(0.54, 1.80) = 0.54.
        img.setZoom(Math.min((float)dm.widthPixels / bmp.getWidth(), ((float)dm.heightPixels-120) / bmp.getHeight()));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_img, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Shares through a file Uri and declares the type image/jpeg.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fName)));
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "send"));
        }else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Sets or clears the window's full-screen flag.
     */
    void setFullScreen(boolean enabled) {
        if (enabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setAutoOrientationEnabled(ContentResolver resolver, boolean enabled) {
    }
    /**
     * Applies one of the four settings read in onCreate; any other key does nothing.
     */
    public void updatePref(String key) {
        switch (key) {
            case "app_theme":
                setTheme(darkTheme ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
                break;
            case "full_screen":
                setFullScreen(fullScreen);
                break;
            case "orientation":
                setRequestedOrientation(scrOrientation);

                if (scrOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    setAutoOrientationEnabled(getContentResolver(),true);
                break;
            case "language":
                Resources res = this.getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                // "!!" maps to English; the country is TH for Thai and US for any other code, so
                // "fr" gives fr_US.
                Locale newLocale = new Locale((language_code.equals("!!"))?"en":language_code,(language_code.equals("th"))?"TH":"US");
                Locale.setDefault(newLocale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(newLocale);
                    conf.locale = newLocale;
                    conf.setLayoutDirection(newLocale);
                } else conf.locale = newLocale;

                // Updates both application and activity resources, so strings loaded afterwards
                // use the new locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    createConfigurationContext(conf);
                    res.updateConfiguration(conf, dm);
                    this.getBaseContext().getResources().updateConfiguration(conf, dm);
                } else {
                    res.updateConfiguration(conf, dm);
                    this.getBaseContext().getResources().updateConfiguration(conf, dm);
                }
                break;
        }
    }

}
