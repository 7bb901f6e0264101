package com.velratix.readdekd;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ContentFragment extends Fragment implements Parcelable {
    static DBOpt DB;
    static Context ctx;

    public static Bundle rBook = new Bundle();


    //category
    public static int cat_offset= 0;
    public static int cat_total= 1000;
    public static int cat_max_page= 1;
    public static int cat_page= 1;
    public static int story_per_page= 30;
    //catalog
    public static int ctn_max_page= 1;
    public static int ctn_page= 1;
    public static int ctn_offset= 0;
    public static int ctn_total= 1000;
    public static int ctn_web= 0;
    public static int ctn_sort= 0;
    public static String ctn_cat= "0:0";
    public static int ctn_status= 0;
    public static int ctn_type= 0;
    public static ArrayList<String> ctn_titles= new ArrayList<String>();
    public static ArrayList<String> ctn_aliases= new ArrayList<String>();
    //search
    public static int search_max_page= 1;
    public static int search_page= 1;
    public static int search_offset= 0;
    public static int search_total= 1000;
    public static String search_str= "";

    public static Hashtable<String, ArrayList<String>> search_authorList = new Hashtable<String, ArrayList<String>>();
    public static Hashtable<String, ArrayList<String>> search_authorBooks = new Hashtable<String, ArrayList<String>>();

    public static Bundle readChapterScrollPos = new Bundle();


    public class getJson extends myAsyncTask {
        private JsonObject JS = null;
        private ProgressDialog mD;
        private String tName;
        private int progMax, progVal;
        private int reqId = 0;
        private boolean append;
        private int offset, total;
        private String notify;
        private ArrayList<String> authorList;

        private final Pattern st = Pattern.compile("/fiction/([^/]*)");
        private final Pattern hgAuthor = Pattern.compile("/writer/([^/]*)");

        /**
         * Appends only the items of N that R does not already hold, keeping R's order; R is
         * changed in place and returned. Each lookup is a linear indexOf, so cost grows with R
         * times N.
         */
        ArrayList<String> addAllUnique(ArrayList<String> R, ArrayList<String> N){
            for (String s : N)
                if (R.indexOf(s) < 0) R.add(s);
            return R;
        }

        /**
         * Author book ids are fetched from the web once per author id and then served from
         * search_authorBooks, which is static and so shared by all tasks.
         */
        ArrayList<String> getAuthorBookIds(String auId){
            ArrayList<String> ids= search_authorBooks.get(auId);
            if (ids == null) {
                String wUrl = "http://hongsamut.com/main/writer/" + auId;
                Document doc = getWebDocument(wUrl);
                ids = findHongsamutBook(doc);
                search_authorBooks.put(auId, ids);
            }
            return ids;
        }

        /**
         * Collects fiction ids in page order without duplicates; a link whose absolute URL has no
         * /fiction/ segment is skipped.
         */
        ArrayList<String> findHongsamutBook(Document doc){
            ArrayList<String> books= new ArrayList<String>();
            for (Element a: doc.select(".list-view div[data-key] a[href*=/fiction/]")) {
                Matcher mat = st.matcher(a.absUrl("href"));
                if (mat.find())
                if (books.indexOf(mat.group(1)) < 0)
                    books.add(mat.group(1));
            }
            return books;
        }

        /**
         * Collects writer ids from writer links in page order without duplicates.
         */
        ArrayList<String> findHongsamutAuther(Document doc){
            ArrayList<String> authors= new ArrayList<String>();
            for (Element au: doc.select("a[href*=/main/writer]")){
                Matcher mat = hgAuthor.matcher(au.absUrl("href"));
                if (mat.find())
                    if (authors.indexOf(mat.group(1)) < 0)
                        authors.add(mat.group(1));
            }
            return authors;
        }

        @Override
        protected void onProgressUpdate(Void... a){
            super.onProgressUpdate(a);
            // Request 200 never moves the dialog's progress; other requests copy progMax and
            // progVal, which the background work sets, into the dialog on the UI thread.
            if (reqId != 200 && mD != null) {
                mD.setMax(progMax);
                mD.setProgress(progVal);
            }
        }

        @Override
        protected void onPostExecute(final Void a) {
            if (mD != null)mD.dismiss();
            // Request 200 is a single story update and only writes to the DB; every other request
            // id updates paging state and then shows items in whichever list fragment is current.
            if (reqId == 200) {
                if (MainActivity.ctnFt != null)
                    MainActivity.ctnFt.updateStoryEntryToDB(JS, tName);
            }
            else {
                if (reqId == 100) {
                    cat_total= total;
                    cat_offset = offset;
                    // Page count is total / story_per_page + 1, so 60 stories at 30 per page gives
                    // 3 pages and 0 stories still gives 1; a zero-based offset of 30 maps to page
                    // 2.
                    cat_max_page = total / story_per_page + 1;
                    cat_page = offset / story_per_page + 1;
                }
                if (reqId == 300) {
                    search_total= total;
                    search_offset = offset;
                    search_max_page = total / story_per_page + 1;
                    search_page = offset / story_per_page + 1;
                    // Author ids are cached per search string only when the string is non-empty,
                    // so an empty search never overwrites an entry.
                    if (search_str.length() > 0)
                        search_authorList.put(search_str, authorList);
                }
                // 129 is the message code sent through DownloadStoryService.publishResults; the
                // notify text is sent only when it was set.
                if (notify != null) DownloadStoryService.publishResults(ctx, 129, null, null, null, notify);
                if (MainActivity.ctnFt != null)
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_category)
                        MainActivity.ctnFt.showCatItems(append, JS);
                if (MainActivity.ctnFt != null)
                    if (MainActivity.ctnFt.getContentId() == R.layout.fragment_search)
                        MainActivity.ctnFt.showSearchItems(append, JS);
            }
            MainActivity.updateWebViewReadyBar();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mD != null)mD.dismiss();
        }
    }

    public class getLibBooks extends myAsyncTask {
        private ProgressDialog mD = null;
        private ArrayList<JsonObject> bks = new ArrayList<JsonObject>();
        String WC = "", OffsetLimit = "", OrderBy = " order by ";
        List<String> WCs = new ArrayList<String>();
        List<String> Args = new ArrayList<String>();

        getLibBooks() {
            // The offset comes from the shared ctn_offset at construction time, so paging state
            // must be set before the task is created.
            OffsetLimit= " limit " + story_per_page + " offset " + ctn_offset;

            if (ctn_titles.size() > 0) {
                ArrayList<String> cmp = new ArrayList<String>();
                for (String t : ctn_titles) {
                    // Empty or null title terms are skipped; if all are skipped no title clause is
                    // added, and no filter applies.
                    if (t == null || t.length() == 0) continue;
                    cmp.add("title like ?");
                    // Terms go in as bound arguments and the % wildcards make a substring match;
                    // Args order must follow the order of ? in WCs.
                    Args.add("%" + t + "%");
                }
                if (cmp.size() > 0)
                WCs.add("(" + TextUtils.join( " or ", cmp) + ")");
            }
            if (ctn_aliases.size() > 0) {
                ArrayList<String> cmp = new ArrayList<String>();
                for (String t : ctn_aliases) {
                    if (t == null || t.length() == 0) continue;
                    cmp.add("aliasname like ?");
                    Args.add("%" + t + "%");
                }
                if (cmp.size() > 0)
                WCs.add("(" + TextUtils.join( " or ", cmp) + ")");
            }
            // ctn_cat has the form "a:b". When the first part is "0", the second part is "mc" or
            // "mc-sc"; otherwise the query uses mc "-a" and sc "b". A second part of "0" means no
            // category filter.
            String[] cat= ctn_cat.split(":", 2);
            switch (ctn_web) {
                case 1:
                    // Site filter 1 keeps stories from any source except the three named ones; 0
                    // or an unknown value adds no filter.
                    WCs.add("mc_name not in (?,?,?)");
                    Args.add("Hongsamut");
                    Args.add("Niyay");
                    Args.add("Tunwalai");
                    break;
                case 2:
                    WCs.add("mc_name=?");
                    Args.add("Hongsamut");
                    break;
                case 3:
                    WCs.add("mc_name=?");
                    Args.add("Niyay");
                    break;
                case 4:
                    WCs.add("mc_name=?");
                    Args.add("Tunwalai");
                    break;
            }
            if (cat.length > 1 && !cat[1].equals("0")) {
                WCs.add("mc=?");
                if (cat[0].equals("0")) {
                    String[] s= cat[1].split("-");
                    String mc= s[0];
                    Args.add(mc);
                    if (s.length > 1) {
                        WCs.add("sc=?");
                        Args.add(s[1]);
                    }
                }
                else{
                    Args.add("-" + cat[0]);
                    WCs.add("sc=?");
                    Args.add(cat[1]);
                }
            }
            // Type and status filters apply only when the first category part is "0". Status 2
            // maps to is_end 0, and any other nonzero status maps to 1.
            if (cat[0].equals("0")) {
                if (ctn_type != 0) {
                    WCs.add("type=?");
                    Args.add(String.valueOf(ctn_type));
                }
                if (ctn_status != 0) {
                    WCs.add("is_end=?");
                    Args.add(ctn_status == 2 ? "0" : "1");
                }
            }
            if (WCs.size() > 0)
                WC= " where " + TextUtils.join(" and ", WCs);
            // An unknown sort code falls back to insertion order by rowid.
            switch (ctn_sort) {
                case 0:
                    OrderBy += "updated_datetime DESC ";
                    break;
                case 1:
                    OrderBy += "read_date DESC ";
                    break;
                case 2:
                    OrderBy += "submit_date DESC ";
                    break;
                case 3:
                    OrderBy += "view DESC ";
                    break;
                case 4:
                    OrderBy += "view_all DESC ";
                    break;
                case 5:
                    OrderBy += "comment DESC ";
                    break;
                case 6:
                    OrderBy += "title ASC ";
                    break;
                case 7:
                    OrderBy += "title DESC ";
                    break;
                default:
                    OrderBy += "rowid ASC ";
                    break;
            }
        }

        boolean isDone(){
            return getStatus() != AsyncTask.Status.RUNNING;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ctn_page is set from the offset before the query runs, for example an offset of 60
            // gives page 3.
            ctn_page= ctn_offset / story_per_page + 1;
            if (mD != null) mD.dismiss();
            try {
                mD = new ProgressDialog(ctx);
                mD.setMessage(ctx.getString(R.string.loading) + " ...");
                mD.setIndeterminate(false);
                mD.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // tag records which view started this load.
            tag= MainActivity.updateCurViewTag();
        }

        @Override
        protected Void doInBackground(Void... a) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            SQLiteDatabase db = MainActivity.DB.getReadableDatabase();
            String[] Temp= new String[Args.size()];
            // The first query only counts matching rows so the page count can be set; the second
            // query fetches a single page with the same arguments.
            Cursor CR= db.rawQuery("SELECT id FROM Stories" + WC + OrderBy, Args.toArray(Temp));
            ctn_total= CR.getCount();
            CR.close();
            ctn_max_page = ctn_total / story_per_page + 1;
            CR= db.rawQuery("SELECT * FROM Stories " + WC + OrderBy + OffsetLimit, Args.toArray(Temp));
            if (CR.moveToFirst()) {
                do {
                    JsonObject JS = new JsonObject();
                    for (String col : CR.getColumnNames()) {
                        // The blob column is stored compressed and is added as text after
                        // decompressing; if decompressing fails the column is left out of the
                        // object.
                        if (col.equals("blob"))
                            try {
                                JS.addProperty(col, DBOpt.decompress(CR.getBlob(CR.getColumnIndex(col))));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        else
                            JS.addProperty(col, CR.getString(CR.getColumnIndex(col)));
                    }
                    bks.add(JS);
                } while (CR.moveToNext());
            }
            CR.close();
            return null;
        }

        @Override
        protected void onPostExecute(final Void a) {
            if (mD != null)mD.dismiss();
            showCtnItems(bks);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mD != null)mD.dismiss();
        }
    }

    public static class getChDetails extends myAsyncTask {
        Bundle chs;
        private DownloadStoryService DSS= new DownloadStoryService();
        private Context ctx;
        private JsonObject bk;
        private int ch;
        boolean fromWeb;
        boolean ignoreUpdateDB;

        /**
         * chNum must be a decimal integer, otherwise the constructor throws NumberFormatException.
         */
        getChDetails (Context context, JsonObject book, String chNum, boolean fromWeb, boolean ignoreUpdateDB){
            this.ctx= context;
            this.bk= book;
            this.ch= Integer.parseInt(chNum);
            this.fromWeb= fromWeb;
            this.ignoreUpdateDB= ignoreUpdateDB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... a) {
            Bundle cv= new Bundle();
            String sUrl= "";
            String name= "";
            String date= "";
            String ch_url;
            Bundle hd = null;
            // Chapter 0 stands for the story itself, so its URL is built from the source site
            // named in mc_name.
            if (ch == 0) {
                name= bk.get("title").getAsString();
                date= DBOpt.IntToDateString(bk.get("updated_datetime").getAsLong(), "UTC+07");
                switch (bk.get("mc_name").getAsString()){
                    case "Hongsamut":
                        sUrl= getBaseUrl(1) + bk.get("id").getAsString();
                        break;
                    case "Niyay":
                        sUrl= getBaseUrl(2) + "storyapi?story_id=" + getNiyayId(bk);
                        break;
                    case "Tunwalai":
                        String s= (bk.get("blob") != null && !bk.get("blob").isJsonNull()) ? bk.get("blob").getAsString() : null;
                        // A url flag stored in the blob takes precedence over the default story
                        // URL built from the id and the encoded title.
                        sUrl= DB.getBlobFlag(s, "url", getBaseUrl(3) + "story/" + bk.get("id").getAsString() + "/" + Uri.encode(bk.get("title").getAsString()));
                        break;
                    default:
                        sUrl= ctx.getString(R.string.webDekDWriter) + bk.get("username").getAsString() + "/story/view.php?id=" + bk.get("id").getAsString();
                        break;
                }
            }
            else {
                if (!fromWeb) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    hd = DB.getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, false);
                    name= hd.getString("name");
                    date= hd.getString("date");
                    ch_url= hd.getString("url");
                    // A local header with no URL falls back to loading the chapter list from the
                    // web.
                    if (ch_url == null || ch_url.length() == 0)
                        fromWeb= true;
                    else
                        sUrl= ch_url;
                }
            }
            if (fromWeb) {
                chs= DSS.getChapterDetails(ctx, "load", bk);
                // Headers are saved back only when they were read locally first, since hd stays
                // null on the chapter-0 and direct-web paths, and only when ignoreUpdateDB is
                // false.
                if (!ignoreUpdateDB && hd != null)
                    DB.setChapterHeadersZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), chs);
            }
            else {
                // Without a web load the result holds exactly one entry, keyed by the chapter
                // number.
                chs = new Bundle();
                cv.putInt("ch", ch);
                cv.putString("name", name);
                cv.putString("date", date);
                cv.putString("url", sUrl);
                chs.putBundle(String.valueOf(ch), cv);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void a) {
            super.onPostExecute(a);
        }
    }

    public static class setReadScrollPos extends myAsyncTask {
        private String user;
        private long sId;
        private int ch;
        private int pos;

        setReadScrollPos(String user, long sId, int ch, int pos){
            this.user= user;
            this.sId= sId;
            this.ch= ch;
            this.pos= pos;
        }

        @Override
        protected void onPreExecute() {
            // On the UI thread, the cached chapter's blob JSON gets the latest scrollPos so the
            // in-memory book agrees with the DB write below.
            Bundle lCh= rBook.getBundle(String.valueOf(ch));
            if (lCh != null && lCh.getBundle("0") != null) {
                String T= user+ "::" + sId + "::" + ch;
                Bundle lChB = lCh.getBundle("0");
                if (lChB != null){
                    // A missing blob is parsed from "", which gives JsonNull, so a fresh object is
                    // used; a non-object blob would throw here.
                    JsonElement jel = new JsonParser().parse(lChB.getString("blob", ""));
                    JsonObject object;
                    if (jel.isJsonNull())
                        object= new JsonObject();
                    else
                        object = jel.getAsJsonObject();
                    // The cached value for key "user::sId::ch" is written, not the pos argument; a
                    // missing key gives 0.
                    object.addProperty("scrollPos", readChapterScrollPos.getInt(T));
                    lChB.putString("blob", object.toString());
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... a) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // The pos argument is persisted off the UI thread.
            DB.setChapterScrollPos(user, sId, ch, pos);
            return null;
        }

        @Override
        protected void onPostExecute(final Void a) {
        }
    }
}
