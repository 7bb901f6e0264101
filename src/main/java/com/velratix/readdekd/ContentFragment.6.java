package com.velratix.readdekd;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentFragment extends Fragment implements Parcelable {
    public static int cat_sort = 0;
    public static String  tubelyDekD = null;
    static Context ctx;
    static DBOpt DB;

    public static JsonObject getJsonAjax(String sUrl, String from, String POST, String referUrl) throws Exception {
        String strResult = null, errorStr = null, charset = "UTF-8";
        Pattern patCharset;
        patCharset = Pattern.compile("charset=(\\S+)");

        // A DekD request needs both the cookie string and the CSRF token, so missing either
        // triggers a refresh before sending.
        if (from.equals("DekD") && (MainActivity.dekDCookiesStr == null || tubelyDekD == null)) {
            ((MainActivity) ctx).sendDekdGetTubely();
        }


        // The loop runs at most maxRetries times, but only an exception leads to another attempt:
        // a 200 response and any non-200 response both break out, and strResult != null skips
        // further work.
        for (int i = 0; i < DownloadStoryService.maxRetries; i++) {
            if (from.equals("Niyay"))
                Log.w("AJAX", "Niyay URL:" + sUrl + "\nREF:" + referUrl);
            if (strResult == null)
                try {

                    HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();

                    conn.setDoInput(true);
                    conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    conn.setRequestProperty("Accept-Language", "en-US,en;q=0.8,th;q=0.6");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Pragma", "no-cache");
                    conn.setRequestProperty("User-Agent", ctx.getResources().getString(R.string.userAgent));
                    switch (from) {
                        case "DekD":
                            conn.setRequestProperty("Host", "www.dek-d.com");
                            conn.setRequestProperty("Referer", "https://www.dek-d.com/home/writer/");
                            conn.setRequestProperty("Cookie", MainActivity.dekDCookiesStr);
                            conn.setRequestProperty("X-CSRF-TOKEN", tubelyDekD);
                            break;
                        case "Hongsamut":
                            conn.setRequestProperty("Host", "www.hongsamut.com");
                            conn.setRequestProperty("Origin", "http://www.hongsamut.com");
                            conn.setRequestProperty("Cookie", "PHPSESSID=" + getHongsamutSessID());
                            break;
                        case "Niyay":
                            conn.setRequestProperty("Host", "www.niyay.com");
                            conn.setRequestProperty("Origin", "http://www.niyay.com");
                            conn.setRequestProperty("Referer", referUrl == null ? "http://www.niyay.com/story" : referUrl);
                            conn.setRequestProperty("Cookie", MainActivity.ckInt.getCookie("http://www.niyay.com"));
                            break;
                        case "Tunwalai":
                            conn.setRequestProperty("Host", "www.tunwalai.com");
                            conn.setRequestProperty("Origin", "http://www.tunwalai.com");
                            break;
                    }

                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    // POST mode is used only for a non-empty body; null or "" sends a plain GET.
                    if (POST != null && POST.length() > 0) {
                        conn.setUseCaches(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setChunkedStreamingMode(0);

                        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        // Content-Length counts chars, not UTF-8 bytes, and the writer uses the
                        // platform default charset, so it matches the body only for single-byte
                        // text; chunked mode is also set.
                        conn.setRequestProperty("Content-Length", String.valueOf(POST.length()));
                    }
                    for (String key : conn.getRequestProperties().keySet()) {
                        if (key != null) {
                            for (String val : conn.getRequestProperties().get(key)) {
                                // session values are not printed
                                System.out.println("AJ>" + key + ":"
                                        + (key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("X-CSRF-TOKEN") ? "***" : val));
                            }
                        }
                    }
                    // Reading getHeaderFields sends the request and gets the response, so this
                    // runs before the body is written.
                    for (Map.Entry<String, List<String>> entries : conn.getHeaderFields().entrySet()) {
                        System.out.println("AJ< Key : " + entries.getKey() + " ,Value : "
                                + (entries.getKey() != null && entries.getKey().equalsIgnoreCase("Set-Cookie") ? "***" : entries.getValue()));
                    }
                    if (POST != null && POST.length() > 0) {
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(POST);
                        wr.flush();
                        wr.close();
                    }

                    //get charset from header or set default charset
                    try {
                        // The charset parameter of Content-Type, for example "text/html;
                        // charset=TIS-620" gives "TIS-620"; a null content type throws here and
                        // UTF-8 is kept.
                        Matcher matCharset = patCharset.matcher(conn.getContentType());
                        if (matCharset.find()) {
                            charset = matCharset.group(1);
                        }
                    } catch (Exception e) {  //use default charset
                        e.printStackTrace();
                        Log.d("AJAX", "getContentType Error: url = " + sUrl + " POST:" + POST);
                    }

                    //set cookie
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    if (headerFields != null) {
                        List<String> cookiesHeader = headerFields.get("Set-Cookie");
                        if (cookiesHeader != null) {
                            // All Set-Cookie values are joined with "; " and stored under the
                            // request URL so later calls to the same site send them.
                            MainActivity.ckInt.setCookie(sUrl, TextUtils.join("; ", cookiesHeader));
                            Log.d("AJAX", "setCookie url:" + sUrl);
                        }
                    }

                    //get content
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Only an exact "gzip" Content-Encoding is unwrapped; a "deflate" response
                        // is read as is even though it is accepted.
                        final InputStream in = new BufferedInputStream(
                                "gzip".equals(conn.getContentEncoding())
                                        ? new GZIPInputStream(conn.getInputStream())
                                        : conn.getInputStream()
                        );
                        BufferedReader buf = new BufferedReader(new InputStreamReader(in, charset));
                        StringBuilder line = new StringBuilder();
                        String s;
                        // readLine drops line breaks, so the body is joined into one line; JSON is
                        // not affected, but text that needs line breaks loses them.
                        while ((s = buf.readLine()) != null) {
                            line.append(s);
                        }
                        strResult = line.toString();
                        // Clearing errorStr here matters: an exception on an earlier attempt set
                        // it, and leaving it would make a successful retry throw.
                        errorStr = null;
                        buf.close();
                        in.close();
                        break;
                    } else {
                        //not 200
                        Log.d("AJAX", "Error: " + conn.getResponseCode() + " : " + conn.getResponseMessage());
                        // A non-200 leaves strResult and errorStr as they were, so after a first
                        // attempt no exception is thrown and null is returned; only an earlier
                        // failed attempt leaves errorStr set and makes the method throw.
                        break;  //error we do not retry
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorStr = "Error access to " + sUrl;
                } //end try

        }   //end for retry

        JsonObject retJson = null;
        if (strResult != null) {
            // errorStr is null here only when the last attempt succeeded, so a body read after
            // earlier failures is still parsed.
            if (errorStr == null) {
                try {
                    strResult = decode(strResult);
                    JsonParser parser = new JsonParser();
                    JsonElement tradeElement = parser.parse(strResult);

                    // A top-level JSON array is wrapped as {"list": [...]}, so callers always get
                    // an object; the search branch of loadNiyayBook reads "list".
                    if (tradeElement.isJsonArray()) {
                        retJson = new JsonObject();
                        retJson.add("list", tradeElement);
                    } else {
                        retJson = tradeElement.getAsJsonObject();
                    }
                } catch (Exception e) {
                    // This runs when decoding, the parse, or getAsJsonObject on a non-object
                    // fails; the exception is only reported if this fallback also returns null.
                    retJson = MainActivity.parseStringToJson(strResult);
                    if (retJson == null) {
                        errorStr = "Failed to parse JSON due to: " + e;
                        Log.e("AJAX", strResult);
                    }
                }
            }
        }
        // A DekD failure clears the token and asks MainActivity for a new one before throwing, so
        // the next call starts with fresh session data.
        if (errorStr != null) {
            switch (from) {
                case "DekD":
                    tubelyDekD = null;
                    if (strResult != null && strResult.contains("wikipedia")) {
                        MainActivity.webViewStatus = 0;
                    }
                    ((MainActivity) ctx).sendDekdGetTubely();
                    break;
            }
            Log.e("getJSonAjax", "Error:" + errorStr + "\nurl:" + sUrl);
            throw new Exception(errorStr);
        }
        return retJson;
    }

    /**
     * Replaces only decimal numeric character references such as "&#3585;" with the character they
     * stand for; hex forms like "&#x0E01;" and named entities stay as they are.
     */
    public static String decode(String strIn) {
        Pattern htmlHex = Pattern.compile("(&#[0-9]+;)", Pattern.CASE_INSENSITIVE);
        Matcher match = htmlHex.matcher(strIn);
        StringBuffer sb = new StringBuffer(strIn.length());
        while (match.find()) {
            String cat = match.group(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cat = Html.fromHtml(cat, Html.FROM_HTML_MODE_COMPACT).toString();
            } else {
                cat = Html.fromHtml(cat).toString();
            }

            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference by
            // appendReplacement.
            match.appendReplacement(sb, Matcher.quoteReplacement(cat));
        }
        match.appendTail(sb);

        return sb.toString();
    }


    /**
     * Scrapes the fiction page into the same book object shape the JSON sources give; returns null
     * when the page cannot be loaded or has no writer name element.
     */
    public static JsonObject loadHongsamutBook(String ref_id, int scMain, String scSub) {
        JsonObject retJo = null;
        Document d1 = null;

        Pattern reChapter = Pattern.compile("ลงแล้ว\\s+:\\s+(\\d+)\\s+ตอน"); //ลงแล้ว : 103 ตอน
        Pattern reView = Pattern.compile("([,\\d]+)");    //View : 413,267 | Share : 1,082


        d1 = getWebDocument(getBaseUrl(1) + "fiction/" + ref_id + "/");

        if (d1 != null) {
            String username = null;
            Elements eNameAlias = d1.select(".WriterNamePenC");

            if (eNameAlias.size() > 0) {
                retJo = new JsonObject();
                username = eNameAlias.get(0).text().trim();
            } else {
                return null;
            }

            String title = null, abs = null;
            Matcher matView = reView.matcher(d1.select("div.WriterToggleBookTextView").text());
            int vwNum = 0;
            // Takes the first run of digits and commas, for example "View : 413,267 | Share :
            // 1,082" gives 413267; a number beyond int range makes parseInt throw.
            if (matView.find()) vwNum = Integer.parseInt(matView.group(1).replace(",", ""));

            title = d1.select("div.WriterToggleBookTextName").text().trim();

            abs = d1.select("div.DISSELECT").text().trim();

            //chapter
            int ch = 0;
            // The first word of the chapter header is tried as the count; failing that, or on 0,
            // the count is read from the description text.
            if (d1.select("div.WriterToggleBookCol2_HeadTh").text().trim().length() > 0)
                try {
                    ch = Integer.parseInt(d1.select("div.WriterToggleBookCol2_HeadTh").text().trim().split("\\s+")[0]);
                } catch (Exception e) {
                }

            if (ch == 0) {
                Matcher matKY = reChapter.matcher(d1.select("div.WriterToggleBookTextDesc").text());
                if (matKY.find()) ch = Integer.parseInt(matKY.group(1));
            }

            retJo.addProperty("chapter", ch);

            if (d1.select("div.WriterToggleBookImage img").size() > 0)
                retJo.addProperty("thumb", d1.select("div.WriterToggleBookImage img").get(0).absUrl("src"));
            else if (d1.select("div.WriterRecomCol img").size() > 0)
                retJo.addProperty("thumb", d1.select("div.WriterRecomCol img").get(0).absUrl("src"));
            else if (d1.select("meta[property=og:image]").size() > 0)
                retJo.addProperty("thumb", d1.select("meta[property=og:image]").attr("content"));
            else
                retJo.addProperty("thumb", "http://www.hongsamut.com/main/images/Hongsamut_logo200x200.jpg");


            retJo.addProperty("title", title);
            retJo.addProperty("abstract", abs);

            retJo.addProperty("username", username);
            retJo.addProperty("aliasname", username);
            retJo.addProperty("view", vwNum);
            retJo.addProperty("view_all", vwNum);

            retJo.addProperty("id", ref_id);
            // mc -1 marks Hongsamut books, as -2 marks Niyay ones.
            retJo.addProperty("mc", -1);
            retJo.addProperty("sc", scMain);
            retJo.addProperty("mc_name", "Hongsamut");
            retJo.addProperty("sc_name", scSub);

            retJo.addProperty("type", 0);
            retJo.addProperty("user_id", 0);
            retJo.addProperty("logo", 0);

            retJo.addProperty("submit_date", "2013-01-01 00:00:00");
            retJo.addProperty("updated_datetime", DBOpt.IntToDateString(new Date().getTime(), "UTC+07"));
            // is_end comes from the static sort mode, not from the page: sort mode 2 counts as
            // finished.
            retJo.addProperty("is_end", cat_sort == 2 ? 1 : 0);
            retJo.addProperty("comment", 0);
        }
        return retJo;
    }


    /**
     * Builds a book object from a Niyay listing entry; an entry with "_id" is used as is,
     * otherwise full detail is fetched by story_id, then by an exact title match in the search
     * results. Returns null when nothing is found.
     */
    public static JsonObject loadNiyayBook(JsonObject masterBook, int scMain, String scSub) {
        Pattern reLogo = Pattern.compile("^(\\d_\\d)\\d+\\.(jpg|png)");

        JsonObject jo = null, retJo = null;
        String usrName, usrEName;
        String title = masterBook.get("story_name").getAsString();
        long ref_id = masterBook.get("story_id").getAsLong();

        //info from master
        if (masterBook.get("_id") != null && !masterBook.get("_id").isJsonNull()) {
            jo = masterBook;
        } else   //from search
            try {

                // story_id 0 means no usable id, so only the title search is tried.
                if (ref_id != 0) {
                    //get full detail
                    JsonObject jo2 = ContentFragment.getJsonAjax(getBaseUrl(2) + "storyapi?story_id=" + ref_id, "Niyay");

                    jo = jo2;
                }


                //find from name
                if (jo == null) {
                    JsonObject jo2 = ContentFragment.getJsonAjax(getBaseUrl(2) + "search?keyword=" + Uri.encode(title), "Niyay");
                    if (jo2 != null) {
                        JsonArray jaTmp = jo2.get("list").getAsJsonArray();

                        for (int t = 0; t < jaTmp.size(); t++) {
                            if (jaTmp.get(t).getAsJsonObject().get("story_name").getAsString().equals(title)) {
                                jo = jaTmp.get(t).getAsJsonObject();
                                break;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (jo != null) {

            retJo = new JsonObject();
            JsonObject retJoIn = new JsonObject();

            //username
            String usrID = null;

            // When user_ref is missing the id and login come from the master entry; usrID is only
            // replaced if it was not already read.
            try {
                usrID = jo.get("user_ref").getAsJsonObject().get("_id").getAsString();
                usrName = jo.get("user_ref").getAsJsonObject().get("login").getAsString();
            } catch (Exception e) {
                if (usrID == null)
                    usrID = masterBook.get("yehyeh_user_id").getAsString();
                usrName = masterBook.get("login").getAsString();
            }

            //alias
            try {
                // The alias is "penname|login", for example "Fah|fah99"; without a pen name the
                // master "name" is used, and an empty result falls back to the login.
                usrEName = jo.get("apen_name").getAsJsonObject().get("apen_name").getAsString() + "|" + usrName;
            } catch (Exception e) {
                try {
                    usrEName = masterBook.get("name").getAsString();
                } catch (Exception e2) {
                    usrEName = null;
                }
            }
            if (usrEName == null || usrEName.length() == 0) {
                usrEName = usrName;
            }

            //subcategory
            String  subCatName = scSub;

            // scMain 0 means unknown, and the story's own type id is used; the category lookup key
            // is "2:" plus that id.
            if (scMain == 0 && jo.get("story_type_id") != null)
                scMain = jo.get("story_type_id").getAsInt();

            if( subCatName == null || subCatName.length() == 0) subCatName= DB.getCategoryNameById("2:"+scMain);
            //get title, chapter published
            retJo.addProperty("title", jo.get("story_name").getAsString());
            retJo.addProperty("username", usrID);
            retJo.addProperty("aliasname", usrEName);
            retJo.addProperty("mc", -2);       //Niyay
            retJo.addProperty("sc", scMain);
            retJo.addProperty("mc_name", "Niyay");
            retJo.addProperty("sc_name", subCatName);

            //get thumb
            if (jo.get("story_cover") != null && !jo.get("story_cover").isJsonNull() && jo.get("story_cover").getAsString().startsWith("http"))
                retJo.addProperty("thumb", jo.get("story_cover").getAsString());
            else if (jo.get("story_header") != null && !jo.get("story_header").isJsonNull() && jo.get("story_header").getAsString().startsWith("http"))
                retJo.addProperty("thumb", jo.get("story_header").getAsString());
            else if (masterBook.get("logo") != null && !masterBook.get("logo").isJsonNull()) {
                Matcher mat = reLogo.matcher(masterBook.get("logo").getAsString());
                if (masterBook.get("logo").getAsString().startsWith("http")) {
                    retJo.addProperty("thumb", masterBook.get("logo").getAsString());
                } else if (mat.find()) {
                    retJo.addProperty("thumb", "http://image2.niyay.com/newlook/member/logo/" + mat.group(1) + "/" + masterBook.get("logo").getAsString());
                }
            }
            // A user logo, then a default image, fills in the thumb when no cover, header or
            // master logo gave one.
            if (retJo.get("thumb") == null || retJo.get("thumb").isJsonNull())
                try {

                    String thumb = jo.get("user_ref").getAsJsonObject().get("logo").getAsString();
                    Matcher mat = reLogo.matcher(thumb);

                    if (thumb.startsWith("http")) {
                        retJo.addProperty("thumb", thumb);
                    } else if (mat.find()) {
                        retJo.addProperty("thumb", "http://image2.niyay.com/newlook/member/logo/" + mat.group(1) + "/" + thumb);
                    } else {
                        retJo.addProperty("thumb", "http://niyay.com/css/img/no1.png");
                    }
                } catch (Exception e) {
                    retJo.addProperty("thumb", "http://niyay.com/css/img/no1.png");
                }

            int user_id = 0;
            if (jo.get("user_ref") != null)
                user_id = jo.get("user_ref").getAsJsonObject().get("yehyeh_user_id").getAsInt();
            else
                user_id = masterBook.get("yehyeh_user_id").getAsInt();
            retJo.addProperty("logo", user_id);
            retJo.addProperty("user_id", user_id);
            retJo.addProperty("view", jo.get("view").getAsInt());
            retJo.addProperty("view_all", jo.get("view").getAsInt());
            if (jo.get("story_intro") != null)
                retJo.addProperty("abstract", jo.get("story_intro").getAsString());
            else if (jo.get("short_story") != null) {
                org.jsoup.nodes.Document d = Jsoup.parse(jo.get("short_story").getAsString());
                retJo.addProperty("abstract", d.body().text());
            } else {
                if (ref_id != 0) {
                    org.jsoup.nodes.Document d = null;
                    try {
                        d = Jsoup.connect("http://www.niyay.com/mobile_app/synopsis.php?id=" + ref_id).userAgent(ctx.getString(R.string.userAgent)).get();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        DownloadStoryService.publishResults(ctx, 129, null, null, null, "Error: malformed url: http://www.niyay.com/mobile_app/synopsis.php?id=" + ref_id);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (d != null)
                        retJo.addProperty("abstract", d.select("body").text());
                    else
                        retJo.addProperty("abstract", "no text");
                } else
                    retJo.addProperty("abstract", "no text");
            }

            retJo.addProperty("submit_date", jo.get("reg_date").getAsString());
            // addProperty with a null String stores JsonNull, so this check catches a reg_date of
            // null; a missing reg_date key makes the line above throw.
            if (retJo.get("submit_date") == null || retJo.get("submit_date").isJsonNull()) {
                retJo.addProperty("submit_date", "2013-01-01 00:00:00");

            }
            if (jo.get("last_update") != null)
                retJo.addProperty("updated_datetime", DB.niyayDateToISO(jo.get("last_update").getAsString()));
            else if (masterBook.get("last_update") != null) {
                retJo.addProperty("updated_datetime", DB.niyayDateToISO(masterBook.get("last_update").getAsString()));
            } else
                retJo.addProperty("updated_datetime", "2013-01-01 00:00:00");

            // chapter_ref is required; a missing key throws here. Its array size is the chapter
            // count.
            retJoIn.add("chapter_ref", jo.get("chapter_ref").getAsJsonArray()); //chapter ref
            retJo.addProperty("chapter", jo.get("chapter_ref").getAsJsonArray().size());

            retJo.addProperty("type", 0);
            retJo.addProperty("is_end", 0);
            retJo.addProperty("comment", 0);


            retJoIn.addProperty("ref_id", jo.get("_id").getAsString());
            // data holds a nested object as a JSON string, not as a child object.
            retJo.addProperty("data", retJoIn.toString());
            retJo.addProperty("id", ref_id);
            if (jo.get("short_story") != null) {
                org.jsoup.nodes.Document d = Jsoup.parse(jo.get("short_story").getAsString());
                retJo.addProperty("short_story", d.body().text());
            }
        }

        return retJo;
    }
}
