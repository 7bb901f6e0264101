/*
 * Builds and runs one story's card from the story's JSON object. onCreate may start a cover load
 * from the "thumb" URL through the shared image loader; the result is kept as Base64 JPEG text in
 * bk's "img", written to the database when the story is stored, and set on the card if its view
 * exists. onCreateView fills the card from bk and turns a tap into the action dialog, whose
 * choices go to the reader, the download queue, the database or a writer search. The static
 * helpers convert and resize bitmaps for this class and for MainActivity and DownloadStoryService.
 */
package com.velratix.readdekd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * One story's card: cover, title, writer and chapters read; a tap offers the story's actions.
 * It is used as a card object and never attached, so it works through ContentFragment.ctx.
 */
public class BookFragment extends Fragment {
    /**
     * Cover width in dp, shared by all cards; MainActivity.onCreate sets it from the
     * book_icon_size preference, kept within 60 to 300.
     */
    public static int iconSize = 90;
    public JsonObject bk;
    public long ID;
    public View mView;
    /**
     * Non-null only while a cover load is pending; completion, failure and cancel() all clear it,
     * so a result arriving after cancel() is dropped.
     */
    private ImageAware coverLoad = null;

    public BookFragment(JsonObject bk) {
        this.bk = bk;
        // Stays -1 when "id" is missing or not a number, and that -1 is then used for the database
        // lookups.
        long id = -1;
        try {
            id = bk.get("id").getAsLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ID = id;
    }

    /** Starts loading the cover from its thumb when the story has no stored image. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String thumb = DBOpt.JsDefault(bk, "thumb", "");
        // No load when an image is already held or there is no thumb URL to load from.
        if (DBOpt.JsDefault(bk, "img", "").length() > 0 || thumb.length() == 0) return;
        // Loads at twice the icon size, cropped to a square, with no view to draw into; with
        // iconSize 90 the request is 180 x 180.
        coverLoad = new NonViewAware(new ImageSize(iconSize * 2, iconSize * 2), ViewScaleType.CROP);
        MainActivity.imageLoader.displayImage(thumb, coverLoad, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                if (coverLoad == null || bmp == null) return;
                coverLoad = null;
                String img = BitMapToString(bmp);
                bk.addProperty("img", img);
                // The database is written only when this story is stored there; otherwise the
                // image lives in bk alone.
                if (MainActivity.DB.getStoryByUserId(DBOpt.JsDefault(bk, "username", ""), ID) != null)
                    MainActivity.DB.updateStoryImage(bk, img);
                // When the view is not built yet, onCreateView picks the cover up from bk's "img"
                // instead.
                if (mView != null) ((ImageView) mView.findViewById(R.id.Icon)).setImageBitmap(bmp);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                coverLoad = null;
            }
        });
    }

    /** Builds a new card view each call; mView is the latest one. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.bookcard, container, false);
        // A missing "img" gives null, which StringToBitMap turns into no bitmap, so the layout's
        // own icon stays.
        Bitmap cover = StringToBitMap(DBOpt.JsDefault(bk, "img", null));
        if (cover != null) ((ImageView) mView.findViewById(R.id.Icon)).setImageBitmap(cover);
        updateIconSize();
        ((TextView) mView.findViewById(R.id.bookTitle)).setText(DBOpt.JsDefault(bk, "title", ""));
        ((TextView) mView.findViewById(R.id.bookWriter)).setText(DBOpt.JsDefault(bk, "aliasname", ""));
        ((TextView) mView.findViewById(R.id.bookChapters)).setText(
                DBOpt.JsDefault(bk, "read_chapter", "0") + "/" + DBOpt.JsDefault(bk, "chapter", "0"));
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions();
            }
        });
        return mView;
    }

    /** Stops a cover load still pending. */
    public void cancel() {
        if (coverLoad != null) MainActivity.imageLoader.cancelDisplayTask(coverLoad);
        coverLoad = null;
    }

    public void updateIconSize() {
        if (mView != null) updateIconSize((ImageView) mView.findViewById(R.id.Icon));
    }

    /** Sizes a card's cover to iconSize dp wide, in the 3:4 shape of a book cover. */
    public static void updateIconSize(ImageView v) {
        if (v == null) return;
        float density = v.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = (int) (iconSize * density);
        // Height is four thirds of the width: iconSize 90 at density 2 gives 180 x 240 pixels.
        lp.height = (int) (iconSize * density * 4 / 3);
        v.setLayoutParams(lp);
    }

    /** The story's actions: read, download, and for a stored story update and remove; its writer's stories. */
    void showActions() {
        // The card is never attached, so the activity comes from the shared ContentFragment.ctx
        // rather than getActivity().
        final MainActivity act = (MainActivity) ContentFragment.ctx;
        final JsonObject stored = MainActivity.DB.getStoryByUserId(DBOpt.JsDefault(bk, "username", ""), ID);
        // Holds the string ids behind each row, so the dialog's index maps back to an action
        // whether or not the stored-only rows are there; for a story not stored index 2 is
        // book_writer.
        final ArrayList<Integer> acts = new ArrayList<>();
        acts.add(R.string.book_read);
        acts.add(R.string.book_download);
        if (stored != null) {
            acts.add(R.string.book_update);
            acts.add(R.string.book_remove);
        }
        acts.add(R.string.book_writer);
        String[] items = new String[acts.size()];
        for (int i = 0; i < items.length; i++) items[i] = act.getString(acts.get(i));
        new AlertDialog.Builder(act).setTitle(DBOpt.JsDefault(bk, "title", "")).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (acts.get(which)) {
                    case R.string.book_read:
                        act.openStory(bk);
                        break;
                    case R.string.book_download:
                        // Records the story in the database first, then queues its download.
                        MainActivity.DB.addStory(bk, false);
                        queue(bk, "addStory");
                        break;
                    case R.string.book_update:
                        // Update and remove act on the stored record, not on the card's copy.
                        queue(stored, "updateStory");
                        break;
                    case R.string.book_remove:
                        MainActivity.DB.removeStory(stored);
                        break;
                    case R.string.book_writer:
                        String mc = DBOpt.JsDefault(bk, "mc_name", "");
                        // Maps mc_name to a site number: three known names give 1, 2 or 3, any
                        // other value 0.
                        int web = mc.equals("Hongsamut") ? 1 : mc.equals("Niyay") ? 2 : mc.equals("Tunwalai") ? 3 : 0;
                        // Only the part of the writer name before the first '|' is searched.
                        String writer = DBOpt.JsDefault(bk, "aliasname", "").split("\\|")[0];
                        act.searchWriter(web, writer, web == 2 ? DBOpt.JsDefault(bk, "username", null) : null);
                        break;
                }
            }
        }).show();
    }

    private static void queue(JsonObject book, String action) {
        // Adds the job to the service queue, then asks the service to process the queue, then
        // tells the user.
        DownloadStoryService.addLoadQ(null, book, action, -1, null, null, null);
        DownloadStoryService.loadStory(ContentFragment.ctx, "processQ", null);
        MainActivity.msg(ContentFragment.ctx.getString(R.string.queuing) + " " + DBOpt.JsDefault(book, "title", ""));
    }

    /** Decodes a Base64 image; null for null, empty or bad data. */
    public static Bitmap StringToBitMap(String str) {
        // Base64.decode throws on bad text and decodeByteArray gives null for bytes that are no
        // image; both end as null.
        if (str == null || str.length() == 0) return null;
        try {
            byte[] bytes = Base64.decode(str, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Encodes an image as compressed (JPEG) Base64 text. */
    public static String BitMapToString(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; NO_WRAP keeps the text on one line.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Scales bmp to w x h, or to fit inside w x h keeping its shape when keepRatio is set. */
    public static Bitmap bmpResize(Bitmap bmp, int w, int h, boolean keepRatio) {
        if (keepRatio) {
            // With keepRatio, the smaller of the two scale factors wins: 200 x 300 into 100 x 100
            // gives scale 1/3 and 67 x 100.
            float scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
            w = Math.round(bmp.getWidth() * scale);
            h = Math.round(bmp.getHeight() * scale);
        }
        // Each side is kept at least 1, as createScaledBitmap needs positive sizes.
        return Bitmap.createScaledBitmap(bmp, Math.max(1, w), Math.max(1, h), true);
    }
}
