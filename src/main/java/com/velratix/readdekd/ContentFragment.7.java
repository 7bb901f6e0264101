package com.velratix.readdekd;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentFragment extends Fragment implements Parcelable {

    public static String[] aSort;
    public static String[] aStatus;
    public static String[] aType;

    public static String cat_cat="0:0";
    public static int cat_status=0;
    public static int cat_type=0;
    public static int cat_sort=0;
    public static int cat_offset=0;
    public static int cat_total=1000;
    public static int story_per_page=30;

    public static int search_offset=0;
    public static int search_total=1000;
    public static String search_str="";
    public static Hashtable<String,ArrayList<String>> search_authorList = new Hashtable<>();
    public static Hashtable<String,ArrayList<String>> search_authorBooks = new Hashtable<>();

    public static String HongsamutSessID=null;

    static DBOpt DB;
    static Context ctx;

    /**
     * Builds a book record from a story page; returns null when the page cannot be fetched or the
     * URL lacks /story/<id>/, and an empty object when the page has no #story-content.
     */
    public static JsonObject loadTunwalaiBook(String url,int catId,String catName){
        Pattern TwSt = Pattern.compile("/story/(\\d+)/(\\S+)");
        JsonObject jsnBook=null;
        Document d=getWebDocument(url);
        if (d==null) return null;
        jsnBook=new JsonObject();
        Elements Tw;
        Tw=d.select("#story-content");
        if (Tw.size()>0){
            String stCont="";
            // Each paragraph becomes one line, so the label patterns below, which capture up to
            // the end of the line, read only their own value.
            for (Element p:d.select("#story-content p")){
                stCont+=p.text().trim()+"\n";
            }
            Matcher m1=TwSt.matcher(url);
            if (m1.find()){
                // group(1) is digits only, but a number too large for int throws
                // NumberFormatException.
                int id=Integer.parseInt(m1.group(1));
                String username=d.select("#main-story-profile-name").text().trim();
                // first() is assumed to exist for these selectors; a page without them throws a
                // NullPointerException instead of returning null.
                jsnBook.addProperty("title",d.select("meta[property=og:title]").first().attr("content").trim());
                String nUrl=d.select("meta[property=og:url]").first().attr("content").trim();
                jsnBook.addProperty("blob",DB.setBlobFlag(null,"url",nUrl.length()>0?nUrl:url));
                jsnBook.addProperty("abstract",d.select("#story-detail").text().trim().replaceAll("\\s*[\\n\\r]+","\n"));
                jsnBook.addProperty("chapter",strToInt(matchOne("\u0e08\u0e33\u0e19\u0e27\u0e19\u0e15\u0e2d\u0e19 : (.+)",stCont)));
                jsnBook.addProperty("thumb",d.select("#story-content img").first().absUrl("src"));
                jsnBook.addProperty("username",username);
                jsnBook.addProperty("aliasname",username);
                jsnBook.addProperty("view",strToInt(matchOne("\u0e04\u0e19\u0e40\u0e02\u0e49\u0e32\u0e0a\u0e21\u0e40\u0e14\u0e37\u0e2d\u0e19\u0e19\u0e35\u0e49 : (.+)",stCont)));
                jsnBook.addProperty("view_all",strToInt(matchOne("\u0e04\u0e19\u0e40\u0e02\u0e49\u0e32\u0e0a\u0e21\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14 : (.+)",stCont)));
                jsnBook.addProperty("id",id);
                // mc -3 with mc_name "Tunwalai" marks books from this source.
                jsnBook.addProperty("mc",-3);
                jsnBook.addProperty("sc",catId);
                jsnBook.addProperty("mc_name","Tunwalai");
                jsnBook.addProperty("sc_name",catName);
                jsnBook.addProperty("type",0);
                jsnBook.addProperty("user_id",strToInt(matchOne("profile/(\\d+)",d.select("#main-story-profile-name").first().parent().absUrl("href"))));
                jsnBook.addProperty("logo",0);
                jsnBook.addProperty("updated_datetime",DB.tunwalaiDateToISO(matchOne("\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 : (.+)",stCont)));
                Elements ch;
                String smStr;
                Date smD,nD;
                // the earliest chapter date is taken as the submit date
                if ((ch=d.select(".main-list-chapter tbody tr :containsOwn( \u0e19.)")).size()>0){
                    smStr=DB.tunwalaiDateToISO(ch.first().text());
                    smD=DB.StringToDate(smStr,"UTC+07");
                    for (Element c:ch){
                        String nStr=DB.tunwalaiDateToISO(c.text());
                        nD=DB.StringToDate(nStr,"UTC+07");
                        if (smD.getTime()>nD.getTime()){
                            smD=nD;
                            smStr=nStr;
                        }
                    }
                    jsnBook.addProperty("submit_date",smStr);
                }else {
                    jsnBook.addProperty("submit_date", jsnBook.get("updated_datetime").getAsString());
                }
                jsnBook.addProperty("is_end",0);
                jsnBook.addProperty("comment",strToInt(matchOne("\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19 : (.+)",stCont)));
            }else{
                jsnBook=null;
            }
        }
        return jsnBook;
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches or the pattern is invalid;
     * the pattern must have at least one group.
     */
    public static String matchOne(String ptn,String txt){
        Pattern p;
        Matcher m;
        String r=null;
        try {
            p = Pattern.compile(ptn);
            m = p.matcher(txt);
            if (m.find()) r = m.group(1);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("matchOne","ptn : " + ptn);
            Log.d("matchOne","txt : " + txt);
        }
        return r;
    }
    /**
     * Reads counts such as "1,234" as 1234 or "2.5K" as 2500, allowing K, M and B suffixes of
     * either case; null or empty gives 0.
     */
    public static int strToInt(String str) {
        Pattern p1 = Pattern.compile("([\\.\\d,]+)\\s*([KMB]?)");
        int i = 0;
        // null or empty
        if (str == null || str.length() == 0) {
            return i;
        }
        Matcher m = p1.matcher(str.toUpperCase());
        if (m.find()) {
            // A match of only dots or commas, e.g. ".", makes parseFloat throw; values above
            // Integer.MAX_VALUE are clamped by the int cast.
            float ri = Float.parseFloat(m.group(1).replaceAll(",",""));
            switch (m.group(2)) {
                case "K":
                    ri *= 1e3;
                    break;
                case "M":
                    ri *= 1e6;
                    break;
                case "B":
                    ri *= 1e9;
                    break;
            }
            i = (int) ri;
        } else {
            // Reached only when no digit, dot or comma is present, so parseInt throws for any
            // non-empty input here.
            i = Integer.parseInt(str);
        }
        return i;
    }
    /**
     * Rebuilds the URL from its parsed path and query, so those parts come back in Uri's encoded
     * form.
     */
    public static String urlFormat(String url){
        Uri U=Uri.parse(url);
        Uri.Builder BD=U.buildUpon();
        BD.path(U.getPath());
        BD.query(U.getQuery());
        return BD.build().toString();
    }
    /**
     * Fetches and parses a page, returning null if the URL cannot be built or the host fails, or a
     * Document, possibly empty, otherwise.
     */
    public static Document getWebDocument(String nsurl){
        Document d=null;
        String LD,ckStr;
        Uri U;
        String err=null,surl,chSet;
        URL sUrl;
        StringBuilder sbD;
        BufferedReader bufD;
        InputStream inD;
        Pattern ptn1=Pattern.compile("charset=(\\S+)");

        try{
            chSet="UTF-8";
            U=Uri.parse(nsurl);
            Uri.Builder B=U.buildUpon();
            U=B.build();
            // Host, path and query are re-encoded, keeping the listed characters and existing
            // %-escapes, so non-ASCII paths become a valid URL; the port and any user info are not
            // carried over.
            surl=U.getScheme()+"://"+Uri.encode(U.getHost()+U.getPath()+(U.getQuery()==null?"":"?"+U.getQuery()),"@#&=*+-_.,:!?()/~'%");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // up to five attempts
        for (int k=0;k<5;k++) {
            try {
                sUrl = new URL(surl);
            }catch (MalformedURLException e) {
                e.printStackTrace();
                d=null;
                break;
            }
            try{
                ckStr=MainActivity.ckInt.getCookie(surl);
                HttpURLConnection conn = (HttpURLConnection) sUrl.openConnection();
                HttpURLConnection.setFollowRedirects(true);
                conn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                conn.setRequestProperty("Accept-Encoding","gzip, deflate");
                conn.setRequestProperty("Accept-Language","en-US,en;q=0.8,th;q=0.6");
                conn.setRequestProperty("Cache-Control","no-cache");
                conn.setRequestProperty("Connection","keep-alive");
                conn.setRequestProperty("User-Agent",ctx.getResources().getString(R.string.userAgent));
                if (ckStr!=null && ckStr.length()>0) conn.setRequestProperty("Cookie",ckStr);
                conn.setRequestProperty("Host",U.getHost());
                conn.setRequestProperty("Upgrade-Insecure-Requests","1");
                // getHeaderFields() already sends the request, so the request properties must all
                // be set before this line; cookies from the response are stored back for this URL.
                final Map<String, List<String>> headerFields = conn.getHeaderFields();
                if (headerFields != null) {
                    List<String> ck=headerFields.get("Set-Cookie");
                    if (ck != null) {
                        MainActivity.ckInt.setCookie(surl, TextUtils.join("; ", ck));
                    }
                }

                // The charset is taken from the Content-Type header, e.g. "text/html;
                // charset=TIS-620" gives "TIS-620"; with no header UTF-8 is used.
                if ((LD=conn.getContentType())!=null){
                    Matcher m1=ptn1.matcher(LD);
                    if (m1.find()){
                        chSet=m1.group(1);
                    }
                }else{
                    chSet="UTF-8";
                }
                LD="";
                conn.connect();

                // The body is read only on 200; any other status leaves LD empty, so an empty
                // Document is still returned and the loop exits without retrying, with err set for
                // the notice below.
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    // Only a "gzip" Content-Encoding is unpacked; a "deflate" body, although
                    // advertised in Accept-Encoding, would be read as it arrives.
                    inD = new BufferedInputStream("gzip".equals(conn.getContentEncoding()) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream());
                    bufD = new BufferedReader(new InputStreamReader(inD,chSet));
                    sbD = new StringBuilder();
                    // readLine drops line breaks, so the page text is joined into a single line
                    // before parsing.
                    while ((LD = bufD.readLine()) != null) {
                        sbD.append(LD);
                    }
                    LD = sbD.toString();
                    bufD.close();
                    inD.close();
                }else{
                    Log.d("getWeb","Error: "+conn.getResponseCode()+":"+conn.getResponseMessage()+" "+surl);
                    err="Error: Failed to load url: "+surl;
                }
                d = Jsoup.parse(LD, surl);
                break;
            }catch (MalformedURLException e){
                e.printStackTrace();
                if (surl.toLowerCase().contains("hongsamut.com")) HongsamutSessID=null;
                Log.d("getWeb","malformed url: "+surl);
                err="Error: malformed url: "+surl;
            }catch (Exception e) {
                e.printStackTrace();
                if (surl.toLowerCase().contains("hongsamut.com")) HongsamutSessID=null;
                Log.d("getWeb","url: "+surl);
                err="Error: Failed to load url: "+surl;
            }
        }
        // err keeps the last failure message even when a later attempt succeeds, so the 129 notice
        // can be published alongside a returned document.
        if (err!=null) {
            DownloadStoryService.publishResults(ctx, 129, null, null, null, err);
        }
        return d;
    }

    public class getJson extends myAsyncTask {
        private JsonObject JS = null;
        private final int maxThread = 8;
        private final Pattern pg = Pattern.compile("page=(\\d+)");
        private final Pattern st = Pattern.compile("/fiction/(\\d+)/(.+)");
        private final Pattern hgAuthor=Pattern.compile("/main/writer/(\\d+)");
        private final Pattern hgSearhTotal=Pattern.compile("\\s+([,\\d]+)\\s+");
        private int reqId;
        private String pUrl, pageOpt, catWeb, catName;
        private int catId=0,progVal=0,progMax=0,total=0,offset=0;
        private ProgressDialog mD = null;
        private boolean append;
        private String[] cc;
        private String notify;
        private ArrayList<String> authorList;
        private String tName;

        getJson(int id, String sUrl, String opt, String source, boolean ap,String refName) {
            reqId = id;
            pUrl = sUrl;
            pageOpt = opt;
            append = ap;
            catWeb = source;
            tName=refName;
            // cat_cat has the form "main:sub"; the part after the first colon is the category id,
            // and 0 is used when it is missing or not a number.
            cc = cat_cat.split(":", 2);
            try {
                catId = Integer.parseInt(cc.length > 1 ? cc[1] : "0");
            } catch (Exception e) {
            }
            catName=MainActivity.DB.getCategoryNameById(cat_cat);
        }

        boolean isDone(){
            return (getStatus()!=AsyncTask.Status.RUNNING);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When offline the task is cancelled, but the rest of this method still runs, so the
            // dialog still appears.
            if (!MainActivity.networkStatus) {
                cancel(true);
                DownloadStoryService.publishResults(ctx, 129, null, null, null, ctx.getString(R.string.no_internet));
            }
            progMax = story_per_page;
            // reqId 200 runs without a dialog or a view tag update; 100 lists a category, and any
            // other id is treated as a search for the dialog text.
            if (reqId!=200) {
                try {
                    if (mD != null) mD.dismiss();
                    mD = new ProgressDialog(ctx);
                    String msg = "";
                    if (reqId==100) {
                        // cat_sort, cat_status and cat_type must be valid indexes into aSort,
                        // aStatus and aType, otherwise building the message throws and no dialog
                        // is shown.
                        msg = ctx.getString(R.string.loading) + " ... " + MainActivity.DB.getCategoryNameById(cat_cat) + " " + aSort[cat_sort] + " " + aStatus[cat_status] + " " + aType[cat_type] + " ...";
                    }else{
                        msg = ctx.getString(R.string.searching) + " ... " + catWeb;
                    }
                    mD.setMessage(msg);
                    mD.setIndeterminate(false);
                    mD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mD.setMax(progMax);
                    mD.setProgress(progVal);
                    mD.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tag = MainActivity.updateCurViewTag();
            }
            if (reqId==100) {
                offset=cat_offset;
                total=cat_total;
            }
            if (reqId==300){
                offset=search_offset;
                total=search_total;
                // Author lists for any other search string are dropped, so only the current query
                // keeps its cache.
                List<String> ks=new ArrayList<>(search_authorList.keySet());
                for (String k:ks){
                    if (!k.equals(search_str)){
                        search_authorList.remove(k);
                    }
                }
                authorList=search_authorList.get(search_str);
                if (authorList==null){
                    authorList=new ArrayList<>();
                    search_authorList.put(search_str,authorList);
                }
                // Cached books are kept only for authors found by the current search; the keys are
                // copied first so entries can be removed while iterating.
                ks=new ArrayList<>(search_authorBooks.keySet());
                for (String k:ks){
                    if (authorList.indexOf(k)<0){
                        search_authorBooks.remove(k);
                    }
                }
                tag = MainActivity.updateCurViewTag();
            }
        }

    }
};
