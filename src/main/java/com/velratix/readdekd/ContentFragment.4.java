package com.velratix.readdekd;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apmem.tools.layouts.FlowLayout;

public class ContentFragment extends Fragment implements Parcelable{
    // Static fragment data
    public static ArrayList<BookFragment> ctnBooks = new ArrayList<>();
	public static ArrayList<BookFragment> catBooks = new ArrayList<>();
	public static ArrayList<BookFragment> searchBooks = new ArrayList<>();
    public static Bitmap tempPic; // temp book picture for full screen view
    public static String[] nySort;

	// Category variables
    public static String cat_cat = "0:0"; //0:หมวดนิทาน, 00:นิทาน
    public static int cat_web = 0; //0:DeakD 1:Hongsamut 2:Niyay
    public static int cat_status = 0;
    public static int cat_type = 0; // StoryType & ContentType
    public static int cat_sort = 0;
    public static int cat_offset = 0;
    public static int story_per_page = 30;

    // Content variables
    public static int ctn_offset = 0;
    public static int ctn_sort = 0;

    // Search variables
    public static int search_max_page = 1;
    public static int search_offset = 0;
    public static int search_total = 1000;
    public static int search_web = 0; //0:DeakD 1:Hongsamut 2:Niyay
    public static int search_type = 0; //0:story
    public static String search_ref = null;
    public static String search_str = "";

    static Context ctx; // store context for later use
    static DBOpt DB;


    public View mView;
    private static getJson jsTk;
    private static getLibBooks lbTk;
    private static ProgressDialog mProgressDialog = null;

    // Refresh list
    public void retrieveContentItems(boolean append) throws ExecutionException, InterruptedException{
        getPrefUpdate();

        String urlStr="", optStr="";
        String catWeb = "DekD";
        switch (getContentId()) {
            case R.layout.fragment_category: {
                // cat_cat holds "group:id"; the part after the first colon is the category id, and
                // a value without a colon is used whole.
                String[] cc = cat_cat.split(":",2);
                String catId = (cc.length > 1) ? cc[1] : cat_cat;
                String catName = DB.getCategoryNameById(cat_cat);
                // Only one category or search fetch runs at a time; an unfinished one is cancelled
                // and the user is told.
                if (jsTk != null && !jsTk.isDone()) {
                    jsTk.cancel(true); //cancelled jobs before start a new one
                    DownloadStoryService.publishResults(ctx, 129,
                            null, null, null, ctx.getString(R.string.cancel_attempt));
                }
                ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (cat_offset + 1) +
                        "-" + (cat_offset + catBooks.size()) + "]";
                ((MainActivity) ctx).updateMenu();
                ((MainActivity) ctx).restoreActionBar();

                // Build category ajax request
                if (!append) clearBook(catBooks);
                if (cat_web == 0) { //dekd
                    catWeb = "DekD";
                    JsonObject J = new JsonObject();
                    J.addProperty("searchType", -1);
                    J.addProperty("category", catId);
                    J.addProperty("isEnd", cat_status);
                    J.addProperty("storyType", cat_type);
                    J.addProperty("sortBy", cat_sort);
                    J.addProperty("limit", story_per_page);
                    J.addProperty("offset", cat_offset);
                    optStr = J.toString();
                    urlStr = ctx.getString(R.string.ajaxUrl) + "?_by=filter&offset=" + cat_offset + "&abstract=&advance" +
                            "-search=0&category=" + catId + "&is_end=" + cat_status + "&story_type=" + cat_type + "&sort_by=" + cat_sort + "&limit=" + story_per_page;
                } else if (cat_web == 1) { //จาก hongsamut
                    catWeb = "Hongsamut";
                    urlStr = getBaseUrl(1) + "fiction/";
                    optStr = "&page=";
                    if (cat_sort == 0)
                        urlStr = urlStr + "list?by=latestUpdateChapter&type_id=" + catId;
                    else if (cat_sort == 1)
                        urlStr = urlStr + "list?by=popular&type_id=" + catId;
                    else
                        urlStr = urlStr + "by-type?type_id=" + catId;
                } else if (cat_web == 2) { //จาก นิยาย
                    catWeb = "Niyay";
                    // Clamp an out-of-range sort index left from another site, so nySort is never
                    // indexed past its end.
                    if (cat_sort >= nySort.length) cat_sort = 0;
                    urlStr = getBaseUrl(2) + "mobile_app/feed.php?limit=" + story_per_page + "&cat=" + catId + "&show=" + nySort[cat_sort] + "&search=";
                    optStr = "&page=";
                } else if (cat_web == 3) { //จาก ทุนวาไล
                    catWeb = "Tunwalai";
                    String sortVal[] = ctx.getResources().getStringArray(R.array.cat_sort_list_tunwalai_value);
                    // Whitespace becomes dashes and the characters , ( ) + / are dropped to build
                    // the category path segment.
                    catName = catName.replaceAll("\\s","-").replaceAll("[,\\(\\)\\+/]","");
                    urlStr = getBaseUrl(3) + "stories/search/" + catId + "/" + Uri.encode(catName) + "?sort=" + Uri.encode(sortVal[cat_sort]);
                    optStr = "&page=";
                }
                // The first argument selects the request kind: 100 for category lists, 200 for a
                // single story refresh, 300 for search.
                jsTk = new getJson(100, urlStr, optStr, catWeb, append, null);
                jsTk.run();
                break;
            }
            case R.layout.fragment_content:
                if (lbTk != null && !lbTk.isDone()) {
                    lbTk.cancel(true); //cancelled jobs before start a new one
                }
                ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (ctn_offset + 1) +
                        "-" + (ctn_offset + ctnBooks.size()) + "]";
                ((MainActivity) ctx).updateMenu();
                ((MainActivity) ctx).restoreActionBar();

                if (!append) clearBook(ctnBooks);
                lbTk = new getLibBooks();
                lbTk.run();
                break;
            case R.layout.fragment_search:
                ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (search_offset + 1) +
                        "-" + (search_offset + searchBooks.size()) + "]";
                ((MainActivity) ctx).setBarTitle(((MainActivity) ctx).mTitle.toString());
                if (search_web == 0) { //DeakD
                    catWeb = "DekD";
                    JsonObject J = new JsonObject();
                    J.addProperty("searchType", search_type);
                    J.addProperty("storyName", Uri.encode(search_str));
                    J.addProperty("writerName", Uri.encode(search_str));
                    J.addProperty("limit", story_per_page);
                    J.addProperty("offset", search_offset);
                    optStr = J.toString();
                    urlStr = ctx.getString(R.string.ajaxUrl) + (search_type == 0 ? "?story_name=" : "?writer_name=") + Uri.encode(search_str) + "&limit=" + story_per_page + "&offset=" + search_offset;
                } else if (search_web == 1) { //Hongsamut
                    catWeb = "Hongsamut";
                    optStr = search_type == 1 ? "&AdminInfo2_page=" : "&InfoNiyai_page=";
                    urlStr = "http://hongsamut.com/main/site/search?keyword=" + Uri.encode(search_str) + "&ajax=yw0&type=" + (search_type == 0 ? "2" : "1");
                } else if (search_web == 2) { //Niyay
                    catWeb = "Niyay";
                    optStr = "&page=";
                    if (search_type == 0) //story
                        urlStr = getBaseUrl(2) + "mobile_app/feed.php?limit=" + story_per_page + "&cat=&show=SEARCH&search=" + Uri.encode(search_str);
                    else { //writer
                        // Writer lookups on this site return one result set, so paging always
                        // restarts at zero.
                        search_offset = 0;
                        if (search_ref != null) {
                            urlStr = getBaseUrl(2) + "storyapi?user_ref=" + search_ref;
                        } else {
                            // Without a writer reference, the search string itself is used as the
                            // URL.
                            urlStr = search_str;
                        }
                    }
                } else if (search_web == 3) { //Tunwalai
                    catWeb = "Tunwalai";
                    String s = search_type == 0 ? "stories/search" : "writer/search";
                    urlStr = getBaseUrl(3) + s + "?keyword=" + Uri.encode(search_str) ;
                    optStr = "&page=";
                }
                jsTk = new getJson(300, urlStr, optStr, catWeb,append, null);
                jsTk.run();
                break;
        }
    }

    // Update details of a book from stie
    public void updateStoryEntry(JsonObject bk, String tName, boolean force) {
        // The request time is recorded before any fetch, so it is stamped even if the fetch later
        // fails.
        DB.setLastRequestUpdate(bk, Calendar.getInstance().getTimeInMillis());
        // Without force, the entry is only written to the DB as given; with force, it is fetched
        // again from the site matching its "mc_name".
        if (!force) {
            DB.updateStory(bk);
        } else {
            String optStr = "";
            String weburl;
            String catWeb = "";
            switch (bk.get("mc_name").getAsString()){
                case "Hongsamut":
                    catWeb = "Hongsamut";
                    weburl = bk.get("id").getAsString();
                    break;
                case "Niyay":
                    catWeb = "Niyay";
                    weburl = getBaseUrl(2) + "storyapi?story_id=" + getNiyayId(bk);
                    break;
                case "Tunwalai":
                    catWeb = "Tunwalai";
                    // A JSON null blob is passed on as a Java null, leaving the built story URL as
                    // the fallback.
                    String blob = (bk.get("blob") != null && !bk.get("blob").isJsonNull()) ? bk.get("blob").getAsString() : null;
                    weburl = DB.getBlobFlag(blob,"url", getBaseUrl(3) + "story/" + bk.get("id").getAsString() + "/" + Uri.encode(bk.get("title").getAsString()));
                    break;
                default: {
                    catWeb = "DekD";
                    JsonObject J = new JsonObject();
                    J.addProperty("searchType", 2);
                    J.addProperty("storyName", Uri.encode(bk.get("title").getAsString()));
                    J.addProperty("writerName", Uri.encode(bk.get("aliasname").getAsString()));
                    J.addProperty("limit", story_per_page);
                    J.addProperty("offset", 0);
                    optStr = J.toString();
                    // Any parenthesised text in the writer name is stripped for the URL query but
                    // kept in the JSON body.
                    weburl = ctx.getString(R.string.ajaxUrl) + "?story_name=" + Uri.encode(bk.get("title").getAsString()) + "&writer_name=" + Uri.encode(bk.get("aliasname").getAsString().replaceAll("\\(.+\\)", ""));
                }
            }
            jsTk = new getJson(200, weburl, optStr, catWeb, false, tName);
            jsTk.run();
        }
    }

    // Write fetched story entries to DB and refresh their views
    public void updateStoryEntryToDB(JsonObject JS, String tName){
        if (JS == null || JS.isJsonNull()) return;
        JsonObject o = JS.getAsJsonObject("o");
        JsonArray list = o.getAsJsonArray("list");
        // Same HTML fallback as for search results: when "list" is empty, parse the "html" field
        // and write the result back into the response.
        if (list == null || list.isJsonNull() || list.size() == 0){
            try {
                if (JS.get("html") != null)
                    list = dekdAjaxHtmlParser(JS.get("html").getAsString());
                if (JS.get("total") != null)
                    o.addProperty("total", JS.get("total").getAsInt());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If parsing failed, list can still be null here and is stored as such; the null check
            // below then skips the loop.
            o.add("list", list);
            JS.add("o", o);
        }

        if (list != null && !list.isJsonNull()) {
            for (JsonElement itm : list) {
                if (itm != null && !itm.isJsonNull()) {
                    JsonObject J = itm.getAsJsonObject();
                    // Entries without "updated_datetime" are ignored; an entry that has it but
                    // lacks "submit_date" throws and is skipped without being written.
                    if (J != null && !J.isJsonNull() && J.get("updated_datetime") != null) {
                        try {
                            // Replace the date strings with epoch milliseconds in UTC+07 before
                            // storing, so the DB and the sort in updateFragmentLocation compare
                            // numbers.
                            J.addProperty("updated_datetime", DB.StringToDate(J.get("updated_datetime").getAsString(), "UTC+07").getTime());
                            J.addProperty("submit_date", DB.StringToDate(J.get("submit_date").getAsString(), "UTC+07").getTime());
                            DB.updateStory(J);
                            updateFragmentLocation(J);
                            if (tName != null) DownloadStoryService.publishResults(ctx, 5,
                                    tName, J, ctx.getString(R.string.updating), ctx.getString(R.string.write_entry));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // Extend a json string with another json string
    void jsExtend(JsonObject J1, JsonObject J2){
        // Keys present in both objects take J2's value.
        for (Map.Entry<String, JsonElement> en : J2.entrySet())
            J1.add(en.getKey(), en.getValue());
    }

    // Update a updated story to it fragment view
    public void updateFragmentLocation(JsonObject J){
        if (J == null || getContentId() != R.layout.fragment_content) return;
        for (final BookFragment cb : ctnBooks){
            // Matching is by numeric id, so both the stored entry and the fetched entry need an
            // "id" convertible to long, or this throws.
            if (cb.bk.get("id").getAsLong() == J.get("id").getAsLong()) {
                // Copy every fetched field onto the held entry so the rebuilt view shows the new
                // values; keys missing from the fetched entry keep their old values.
                jsExtend(cb.bk, J);
                final ViewGroup vp = (ViewGroup) cb.mView.getParent();
                if (vp != null){
                    // Capture the page offset now so the animation callback can tell whether the
                    // visible page was replaced while the fade ran.
                    final int orgOffset = ctn_offset;
                    final int idx = vp.indexOfChild(cb.mView);
                    fadeOut(cb.mView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            vp.removeView(cb.mView);
                            View nv = cb.onCreateView(((MainActivity)ctx).getLayoutInflater(), null, null);
                            int nIdx = idx;
                            if (ctn_sort == 0){ //update time sorted
                                // Under update-time sort the new position is the last index up to
                                // the old one whose book has an older timestamp than the updated
                                // book; nIdx stays at the old index when the first book is already
                                // newer.
                                for (int i = 0; (i <= idx) && (i < ctnBooks.size()) &&
                                        (ctnBooks.get(i).bk.get("updated_datetime").getAsLong() < cb.bk.get("updated_datetime").getAsLong()); i++)
                                    nIdx = i;
                            }
                            // Skip re-adding if the list page changed meanwhile
                            if (nv != null && nIdx <= vp.getChildCount() && orgOffset == ctn_offset) {
                                vp.addView(nv, nIdx);
                                fadeIn(nv, null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                // Stop after the first match; only one card per id is refreshed.
                break;
            }
        }
    }

    // Clean all current books from view
    public void clearBook(ArrayList<BookFragment> books){
        // Cancel every card's pending work before dropping the list, so late results don't land on
        // removed views.
        for (BookFragment bf : books) bf.cancel();
        books.clear();
        if (getContentId() == R.layout.fragment_content)
            ((FlowLayout)mView.findViewWithTag("ctnFlow")).removeAllViews();
        else if (getContentId() == R.layout.fragment_category)
            ((FlowLayout)mView.findViewWithTag("catFlow")).removeAllViews();
        else if (getContentId() == R.layout.fragment_search)
            ((FlowLayout)mView.findViewWithTag("searchFlow")).removeAllViews();
        mView.requestLayout();
    }

    // Show full screen current image
    public static void showTempPic(){
        // If there is a bitmap in memory
        if (tempPic != null){
            // Save it to external storage so the new Activity can view it
            File T;
            try{
                // The bitmap is written to a fixed file in the public Pictures directory, so each
                // call overwrites the previous image.
                T = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "temp.png");
                FileOutputStream out = new FileOutputStream(T);
                // PNG is lossless, so the quality value 100 has no effect.
                tempPic.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                ((MainActivity)ctx).startViewImgActivity(T.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class GroupItem {
        String title;
        ArrayList<String> items = new ArrayList<>();
    }

    // **************************************************************************************************
    // Utility - ArrayList<GroupItem> function
    static boolean removeGroupItem(ArrayList<GroupItem> gList, String t){
        boolean found = false;
        // Removals are collected first and applied after the loop, since removing while iterating
        // would throw ConcurrentModificationException.
        ArrayList<GroupItem> toRemove = new ArrayList<>();
        for (GroupItem o : gList){
            if ((t != null)){
                if (t.equals(o.title)) {
                    toRemove.add(o);
                    found = true;
                }
            } else if (o.title == null){
                toRemove.add(o);
                found = true;
            }
        }
        gList.removeAll(toRemove);
        return found;
    }

    /**
     * Index of the first entry whose title equals t, a null t matching a null title; -1 if none.
     */
    static int indexOfGroupItem(ArrayList<GroupItem> gList, String t){
        int rtn = -1;
        for (int n=0; n < gList.size();n++){
            GroupItem g = gList.get(n);
            if (t != null && t.equals(g.title)) {
                rtn = n;
                break;
            } else if (t == null && g.title == null) {
                rtn = n;
                break;
            }
        }
        return rtn;
    }


    // Show search page items
    public void showSearchItems(boolean append, JsonObject JS) {
        if ((JS != null) && (getContentId() == R.layout.fragment_search)) {
            // Cleanup objects
            JsonObject o = (JS.get("o") != null) ? JS.get("o").getAsJsonObject() : new JsonObject();
            JsonArray list = (o.get("list") != null) ? o.get("list").getAsJsonArray() : new JsonArray();
            // An empty list means the result arrived as HTML, so parse it and store the parsed
            // list back under "o" so later readers find it in the usual place.
            if (list.isJsonNull() || list.size() == 0) {
                try {
                    if (JS.get("html") != null) list = dekdAjaxHtmlParser(JS.get("html").getAsString());
                    if (JS.get("total") != null) o.addProperty("total", JS.get("total").getAsInt());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                o.add("list", list);
                JS.add("o", o);
            }
            // Prefer the reported total, since the list holds only the current page; fall back to
            // the list size when no total was sent.
            search_total = (o.get("total") != null) ? o.get("total").getAsInt() :  list.size();
            // Integer division plus one, so with 30 per page a total of 60 gives 3 pages and a
            // total of 59 gives 2; an exact multiple always counts one extra page.
            search_max_page = (search_total / story_per_page) + 1;
            if (!append) clearBook(searchBooks);
            for (JsonElement itm : list) {
                if (itm != null){
                    try{
                        JsonObject J = itm.getAsJsonObject();
                        // Dates arrive as strings in UTC+07 and are turned into epoch milliseconds
                        // before the card is built; an entry lacking either date throws and is
                        // skipped by the catch below.
                        long d = DB.StringToDate(J.get("updated_datetime").getAsString(), "UTC+07").getTime();
                        J.remove("updated_datetime");
                        J.addProperty("updated_datetime", d);
                        d = DB.StringToDate(J.get("submit_date").getAsString(), "UTC+07").getTime();
                        J.remove("submit_date");
                        J.addProperty("submit_date", d);
                        // The read date takes the submit date for search results.
                        J.addProperty("read_date", d);
                        BookFragment newB = new BookFragment(J);
                        searchBooks.add(newB);
                        newB.onCreate(null);
                        ((FlowLayout) mView.findViewWithTag("searchFlow")).addView(newB.onCreateView(((MainActivity) ctx).getLayoutInflater(), null, null));
                    }catch (Exception e) {
                        Log.d("showSearchItems", String.valueOf(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            }
            mView.findViewWithTag("searchFlow").requestLayout();
            ((MainActivity) ctx).mTitle = getArguments().getString("layoutTitle") + "  [" + (search_offset + 1) +
                    "-" + (search_offset + searchBooks.size()) + "]";
            ((MainActivity) ctx).setBarTitle(((MainActivity) ctx).mTitle.toString());
        } else DownloadStoryService.publishResults(ctx, 129,
                null, null, null, ctx.getString(R.string.fail_get_content));
        // The dialog is dismissed on both success and failure paths.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        ((ScrollView) mView.findViewById(R.id.search_scrollView)).smoothScrollTo(0, 0);
    }

}
