package com.velratix.readdekd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Fragment for the category, content, download, read and search layouts, chosen by getContentId();
 * the book lists, paging offsets and reading state are static and shared by every instance.
 */
public class ContentFragment extends Fragment implements Parcelable {
    static Context ctx;
    public View mView;
    static DBOpt DB;
    public static boolean speakNow = false;
    public static boolean speakNextChapter = false;
    public static ArrayList<BookFragment> ctnBooks = new ArrayList<BookFragment>();
    public static ArrayList<BookFragment> catBooks = new ArrayList<BookFragment>();
    public static ArrayList<BookFragment> searchBooks = new ArrayList<BookFragment>();
    public static Bundle rBook = new Bundle();
    public static JsonObject rBookBk = null;
    public static ArrayList<String> rBookReadChapters = new ArrayList<String>();
    public static int cat_offset = 0;
    public static int ctn_offset = 0;
    public static int search_offset = 0;
    public static int chainId = 0;
    public static Bundle readChapterScrollPos = new Bundle();

    /**
     * Rebuilds a grid one book view at a time, from idx to the end of the list, so each view fades
     * in on its own instead of all at once.
     */
    public void reRenderGridChain(int CID, int LID, final ArrayList<BookFragment> books, final ViewGroup vp, final int idx) {
        // A pass runs only while its chain id and layout id still match the current ones; a newer
        // reRenderView call replaces chainId, so any older chain stops at its next step.
        if (chainId == CID && getContentId() == LID && idx < books.size()) {
            final BookFragment cb = books.get(idx);
            // A view already in the container is faded out and replaced at the same index; the
            // next index is handled only after the fade-out ends, so the steps run one after
            // another.
            if (vp.indexOfChild(cb.mView) >= 0) {

                fadeOut(cb.mView, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        try {
                            vp.removeView(cb.mView);
                            View nv = cb.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null);
                            if(nv != null){
                                cb.updateIconSize();
                                vp.addView(nv, idx);
                                fadeIn(nv, null, 200);
                            }
                            // This recursion runs inside the animation callback, so a failure in
                            // one book is printed and the rest of the chain is dropped.
                            reRenderGridChain(CID, LID, books, vp, idx+1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                }, 10);
            }
            else{

                // A view not yet in the container is inserted at idx; with no animation to wait
                // on, the next step is posted 20 ms later so the list still fills in gradually.
                final View nv = cb.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null);
                if(nv != null){
                    vp.addView(nv, idx);
                    fadeIn(nv, null, 200);
                }
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reRenderGridChain(CID, LID, books, vp, idx+1);
                    }
                }, 20);
            }
        }
    }
    public void reRenderView() {
        final MainActivity mAct = (MainActivity) ctx;
        switch (getContentId()) {
            case R.layout.fragment_category: {

                FlowLayout flow = (FlowLayout)mView.findViewWithTag("catFlow");
                // A fresh random chain id makes any re-render chain still running for this list
                // stop at its next step.
                chainId = new Random().nextInt();
                reRenderGridChain(chainId, getContentId(), catBooks, flow, 0);
                // The category title shows the raw offset as the range start, while content and
                // search show offset+1; with offset 0 and 20 books this reads "[0-20]" here
                // against "[1-20]" there.
                mAct.mTitle = getArguments().getString("layoutTitle") + "  ["+cat_offset+"-"+(cat_offset+catBooks.size())+"]";
                mAct.restoreActionBar();
                break;
            }
            case R.layout.fragment_content: {

                FlowLayout flow = (FlowLayout)mView.findViewWithTag("ctnFlow");
                chainId = new Random().nextInt();
                reRenderGridChain(chainId, getContentId(), ctnBooks, flow, 0);
                mAct.mTitle = getArguments().getString("layoutTitle") + "  ["+(ctn_offset+1)+"-"+(ctn_offset+ctnBooks.size())+"]";
                mAct.restoreActionBar();
                break;
            }
            case R.layout.fragment_download: {

                AnimatedExpandableListView dlFlow = (AnimatedExpandableListView)mView.findViewWithTag("dwnFlow");
                loadViewAdapter mLoadAdapter = new loadViewAdapter(ctx);
                dlFlow.setAdapter(mLoadAdapter);
                dlFlow.setFastScrollEnabled(true);
                dlFlow.setSmoothScrollbarEnabled(true);
                dlFlow.setGroupIndicator(null);
                break;
            }
            case R.layout.fragment_read: {

                if(rBook != null && rBook.size() > 0 && rBookBk != null){

                    final ListView lFlow = (ListView)mView.findViewWithTag("readFlow");
                    // read_ch may lie outside 1..maxChapters when the user steps past either end;
                    // that case is caught below only when no section bundle exists for it.
                    final int read_ch = rBookBk.get("read_chapter").getAsInt();
                    final int txtSize = rBook.getInt("text_size", Integer.parseInt(MainActivity.getPref.getString("font_size", "18")));
                    final float lineSpacing = rBook.getFloat("line_spacing", Float.parseFloat(MainActivity.getPref.getString("line_spacing", "1.2")));
                    final String ch = String.valueOf(read_ch);

                    Bundle chs = rBook.getBundle("chs");
                    // Section bundles are stored in rBook under the plain chapter number as a
                    // string key; the same keys are dropped later to keep only recent chapters.
                    Bundle sects = rBook.getBundle(ch);
                    rBook.putString("curChapter", ch);
                    int curScrollPos = 0;
                    Bundle chB = null;
                    if (chs != null) {
                        chB = chs.getBundle(ch);
                    }
                    if (chB == null) {
                        // Falls back to the chapter details in the story JSON when no cached
                        // chapter bundle exists.
                        chB = findChapterDetails(rBookBk, ch);
                    }

                    int maxCh = rBook.getInt("maxChapters", rBookBk.get("chapter").getAsInt());
                    if (sects == null) {
                        // Before the first chapter: show a message, clamp to chapter 1 and render
                        // again; break leaves the switch so this pass does nothing more.
                        if(read_ch < 0){
                            DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.first_chapter));
                            rBookBk.addProperty("read_chapter", 1);
                            reRenderView();
                            break;
                        }
                        else if(read_ch > maxCh){
                            DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.last_chapter));
                            rBookBk.addProperty("read_chapter", rBookBk.get("chapter").getAsInt());
                            reRenderView();
                            break;
                        }
                        // check if is 'read from web'
                        String msg = null;
                        if (rBook.getBoolean("fromWeb") == true) {

                            // check if has tried to read from web
                            if (rBook.getBoolean("retryWeb") == true) {
                                msg = ctx.getString(R.string.load_chapter_from_web);
                            }
                            else if (chB.getString("url") != null) {
                                rBook.putBoolean("retryWeb", true);
                                if (MainActivity.rdWeb != null) {
                                    MainActivity.rdWeb.cancel(true);
                                }
                                MainActivity.rdWeb = new MainActivity.readWeb(ctx, rBookBk, read_ch, chB.getString("url"), chB.getString("name"));
                                MainActivity.rdWeb.run();
                            }
                        }
                        else {
                            // check if has tried to read from web
                            if (rBook.getBoolean("retryWeb") == true) {
                                msg = ctx.getString(R.string.load_chapter_from_web);
                            }
                            // read from database
                            else {
                                // Not from the web and not retried yet: ask the database for the
                                // chapter; its result calls back to render the chapter.
                                MainActivity.onReadDbDone(ctx, rBookBk, read_ch, null, true);
                            }
                        }

                        // The retry prompt needs a chapter url; without one the failure is silent.
                        if (msg != null && chB.getString("url") != null) {
                            final Bundle chBs = chB;
                            AlertDialog alert = null;
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                                alertDialogBuilder
                                        .setTitle(getString(R.string.CH) + ch + " " + chBs.getString("name"))
                                        .setIconAttribute(R.attr.ctmIconQuestion).setMessage(msg).setCancelable(false)
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                rBook.putBoolean("retryWeb", true);
                                                if (MainActivity.rdWeb != null) {
                                                    MainActivity.rdWeb.cancel(true);
                                                }
                                                MainActivity.rdWeb = new MainActivity.readWeb(ctx, rBookBk, read_ch, chBs.getString("url"), chBs.getString("name"));
                                                MainActivity.rdWeb.run();
                                            }
                                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                alert = alertDialogBuilder.create();
                                alert.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the dialog cannot be built or shown, the same message is
                                // shown in a plain alert box.
                                MainActivity.alertBox("Error", msg);
                            }
                        }
                    }
                    else {

                        // offer to save a chapter read from the web for a stored story
                        if (rBook.getBoolean("fromWeb") == true
                                && DB.getStoryByUserId(rBookBk.get("username").getAsString(), rBookBk.get("id").getAsLong()) != null) {

                            final Bundle finalChB = chB;
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                            alertDialogBuilder
                                    .setTitle(ctx.getString(R.string.CH) + ch + " " + chB.getString("name"))
                                    .setIconAttribute(R.attr.ctmIconQuestion).setMessage(ctx.getString(R.string.save_chapter)).setCancelable(false)
                                    .setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (MainActivity.wrDb != null) {
                                                MainActivity.wrDb.cancel(true);
                                            }
                                            MainActivity.wrDb = new DBOpt.writeChapterSectionsToDb(ctx, rBookBk, read_ch, finalChB.getString("name"), sects);
                                            MainActivity.wrDb.run();
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        }

                        // The chapter loaded, so the retry flag is cleared for the next chapter.
                        rBook.putBoolean("retryWeb", false);
                        if (rBook.getBoolean("fromWeb") != true) {
                            MainActivity.setPref.putLong("last_story_id", rBookBk.get("id").getAsLong()).commit();
                            MainActivity.setPref.putString("last_story_username", rBookBk.get("username").getAsString()).commit();
                            // Only chapters read from the database update the stored progress and
                            // the last story read; web reads leave them unchanged.
                            rBookBk.addProperty("read_chapter", ch);
                            MainActivity.DB.updateStoryReadChapterById(rBookBk.get("username").getAsString(), rBookBk.get("id").getAsLong(), rBookBk.get("read_chapter").getAsInt());
                        }

                        // saveToDB is a one-shot request: it is cleared before the write starts,
                        // and the chapter then counts as local.
                        if (rBook.getBoolean("saveToDB", false) == true) {
                            rBook.putBoolean("saveToDB", false);
                            if (MainActivity.wrDb != null) {
                                MainActivity.wrDb.cancel(true);
                            }
                            MainActivity.wrDb = new DBOpt.writeChapterSectionsToDb(ctx, rBookBk, read_ch, chB.getString("name"), sects);
                            MainActivity.wrDb.run();
                            rBook.putBoolean("fromWeb", false);
                        }
                        try {
                            String tName = DownloadStoryService.getTName(rBookBk, read_ch);
                            // A scroll position saved this session wins; otherwise the position
                            // stored in section 0's JSON blob is used, and 0 if it is missing. Any
                            // failure here falls back to the position kept in the database.
                            curScrollPos = readChapterScrollPos.getInt(tName, -1);
                            if(curScrollPos < 0){
                                Bundle sectB = sects.getBundle("0");
                                // An empty blob parses to JSON null, which becomes an empty object
                                // and so position 0.
                                JsonElement jel = new JsonParser().parse((sectB != null) ? sectB.getString("blob", "") : "");
                                JsonObject fg;
                                if (jel.isJsonNull()){
                                    fg = new JsonObject();
                                }
                                else{
                                    fg = jel.getAsJsonObject();
                                }
                                if(fg.get("scrollPos") == null){
                                    curScrollPos = 0;
                                }
                                else{
                                    curScrollPos = fg.get("scrollPos").getAsInt();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            curScrollPos = DB.getChapterScrollPos(rBookBk, read_ch);
                        }

                        // collect the lines of all sections, from section 1 until one is missing
                        int sect = 1;
                        Bundle s = sects.getBundle(String.valueOf(sect));
                        List<String> aStr = new ArrayList<String>();
                        while (s != null) {
                            String blob = s.getString("blob");
                            if (blob != null) {
                                // Each section blob is split on carriage returns, and every piece
                                // becomes one list row.
                                aStr.addAll(Arrays.asList(blob.split("\\r")));
                            }
                            sect++;
                            s = sects.getBundle(String.valueOf(sect));
                        }
                        final readViewAdapter mAdapter = new ContentFragment.readViewAdapter(ctx, aStr, txtSize, lineSpacing);
                        // When speech is carrying on into the next chapter, the highlight starts
                        // at the top instead of at the saved position.
                        mAdapter.setHighlightPosition(speakNextChapter ? 0: curScrollPos);

                        lFlow.setAdapter(mAdapter);
                        lFlow.setFastScrollEnabled(true);
                        lFlow.setSmoothScrollbarEnabled(true);

                        lFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> listView, View arg1, int pos, long id) {
                                mAct.showReadOptionDialog();
                                return false;
                            }
                        });
                        lFlow.setOnScrollListener(new ListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                if(scrollState == SCROLL_STATE_IDLE){
                                    int fPos = view.getFirstVisiblePosition();
                                    final String tName = DownloadStoryService.getTName(rBookBk, read_ch);
                                    // Position 0 overwrites the saved position only when none is
                                    // saved yet, so an early idle event at the top does not lose
                                    // the stored place.
                                    if(fPos > 0 || readChapterScrollPos.get(tName) == null){
                                        readChapterScrollPos.putInt(tName, fPos);
                                    }
                                    // Positions of other chapters are written to the database and
                                    // removed, leaving only the current chapter's entry in memory.
                                    if(readChapterScrollPos.size() > 1){
                                        for (String T : readChapterScrollPos.keySet()) {
                                            if (T != null) {
                                                try {
                                                    if( ! tName.equals(T)){
                                                        String c[] = DownloadStoryService.tNameRef(T);
                                                        // Only keys that split into three parts (user, story
                                                        // id, chapter) are written back, but every other key
                                                        // is removed either way.
                                                        if (c.length == 3) {
                                                            setReadScrollPos scTk = new setReadScrollPos(c[0], Long.parseLong(c[1]), Integer.parseInt(c[2]), readChapterScrollPos.getInt(T));
                                                            scTk.run();
                                                        }
                                                        readChapterScrollPos.remove(T);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        if(rBookReadChapters.indexOf(ch) < 0){
                            rBookReadChapters.add(ch);
                        }
                        // Keeps the cached section bundles to the five chapters read most
                        // recently; the oldest chapter's bundle leaves rBook first.
                        while (rBookReadChapters.size() > 5){
                            rBook.remove(rBookReadChapters.remove(0));
                        }
                        // load next chapter
                        new Thread(new Runnable() {
                            public void run() {
                                int maxCh = rBook.getInt("maxChapters", rBookBk.get("chapter").getAsInt());
                                if(read_ch >= 0 && read_ch < maxCh && rBook.get(String.valueOf(read_ch + 1)) == null){
                                    MainActivity.onReadDbDone(ctx, rBookBk, read_ch + 1, null, false);
                                }
                            }
                        }).start();
                    }
                    stopSpeak();
                    mAct.mTitle = rBookBk.get("title").getAsString() + " : " + chB.getString("name") + " [" + ch + "/" + rBookBk.get("chapter").getAsString() + "]";
                    MainActivity.mBar = R.menu.read;
                    if (MainActivity.curMenu != null) {
                        MainActivity.curMenu.clear();
                        mAct.getMenuInflater().inflate(MainActivity.mBar, MainActivity.curMenu);
                    }
                    mAct.updateMenu();
                    mAct.restoreActionBar();
                    final int finalCurScrollPos = curScrollPos;
                    // Posted so the selection is applied after the list has laid out its new
                    // adapter.
                    lFlow.post(new Runnable() {
                        @Override
                        public void run() {
                            if(speakNextChapter == true){
                                lFlow.setSelection(0);
                                speakNow = true;
                                readSpeakNow();
                            }
                            else{
                                String tName = DownloadStoryService.getTName(rBookBk, read_ch);
                                // Saves the start position now, so it is kept even if the user
                                // never scrolls.
                                readChapterScrollPos.putInt(tName, finalCurScrollPos);
                                lFlow.setSelection(finalCurScrollPos);
                            }
                            speakNextChapter = false;
                        }
                    });
                }
                break;
            }

            case R.layout.fragment_search: {

                FlowLayout flow = (FlowLayout)mView.findViewWithTag("searchFlow");
                chainId = new Random().nextInt();
                reRenderGridChain(chainId, getContentId(), searchBooks, flow, 0);
                mAct.mTitle = getArguments().getString("layoutTitle") + "  ["+(search_offset+1)+"-"+(search_offset+searchBooks.size())+"]";
                mAct.restoreActionBar();
                break;
            }
        }
    }

    /**
     * Moves the speech highlight to pos and returns the row view at pos, or null when there is
     * none. The old row is cleared only if it is on screen, since rows off screen get their colour
     * from the adapter when they are drawn.
     */
    public View readSetHighlightPosition(int pos, boolean autoScroll) {
        View v = null;
        if (getContentId() == R.layout.fragment_read){
            final ListView sc = (ListView) mView.findViewById(R.id.read_flow);
            readViewAdapter adp = (readViewAdapter) sc.getAdapter();
            TypedValue cValue = new TypedValue();
            ctx.getTheme().resolveAttribute(R.attr.ctmHighLightBackground, cValue, true);
            adp.setHighlightColor(cValue.resourceId);

            int firstPos = sc.getFirstVisiblePosition();
            int lastPos = sc.getLastVisiblePosition();
            int curPos = adp.getHighlightPosition();
            if (curPos >= firstPos && curPos <= lastPos){
                try {
                    v = getViewByPosition(curPos, sc);
                    v.setBackgroundResource(R.color.Transparent);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            adp.setHighlightPosition(pos);
            ((MainActivity) ctx).showTtsNotification();

            v = getViewByPosition(pos, sc);
            if (v != null) {
                try {
                    // The new row is painted directly only when visible; the adapter supplies the
                    // colour for the rest.
                    if (pos >= firstPos && pos <= lastPos){
                        v.setBackgroundResource(cValue.resourceId);
                    }
                    if (autoScroll){
                        // The offset keeps the highlighted row near the vertical middle of the
                        // list.
                        sc.smoothScrollToPositionFromTop(pos, sc.getHeight()/2 - v.getHeight()/2, 250);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return v;
    }
}
