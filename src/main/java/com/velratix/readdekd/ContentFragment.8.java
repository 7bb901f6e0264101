package com.velratix.readdekd;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Background task that pages through one story site and builds a JSON result of the form {"total":
 * n, "o": {"total": n, "list": [books]}}.
 */
public class ContentFragment extends Fragment implements Parcelable {
    public static int story_per_page = 30;
    public static int search_type = 0;

    public class getJson extends myAsyncTask {
        private ArrayList<String> authorList;
        private String notify;
        private JsonObject JS = null;
        private int catId = 0;
        /**
         * The first pattern captures a single digit after "page=". The second reads the site's
         * result-count banner, whose number may contain thousands separators.
         */
        private final Pattern pg = Pattern.compile("page=(\\d)"), hgSearhTotal = Pattern.compile("พบทั้งหมด ([\\d,]+) รายการ");
        private int progVal, progMax, total, offset, reqId;
        private String pUrl, pageOpt;
        private boolean append;
        private String catWeb, catName;

        @Override
        protected Void doInBackground(Void... params) {
            // Raised priority because this thread fetches pages and then waits on up to 8 loader
            // threads.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String url = this.pUrl;

            // The site comes from the host named in an absolute URL. A request with reqId 200 and
            // no scheme is taken to be a Hongsamut book, so catWeb is set before the switch.
            if (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://")) {
                if (url.toLowerCase().contains("dek-d.com")) {
                    this.catWeb = "DekD";
                }

                if (url.toLowerCase().contains("hongsamut.com")) {
                    this.catWeb = "Hongsamut";
                }

                if (url.toLowerCase().contains("niyay.com")) {
                    this.catWeb = "Niyay";
                }

                if (url.toLowerCase().contains("tunwalai.com")) {
                    this.catWeb = "Tunwalai";
                }
            } else if (this.reqId == 200) {
                this.catWeb = "Hongsamut";
            }

            // The label lets a failed page fetch inside the paging loops leave the whole switch. A
            // plain break there would only leave the for loop.
            siteSwitch:
            switch (this.catWeb) {
                case "Hongsamut": {
                    // maxPg and curPage are 1-based. curPage starts at 1 because the first page
                    // has already been parsed when reqId is not 200.
                    int maxPg = 1;
                    int curPage = 1;
                    ArrayList<String> HcurStIds = new ArrayList<>();
                    final ArrayList<String> HstIds = new ArrayList<>();
                    int perPg;
                    // With reqId 200 the URL is one book, so one id makes a full page and nothing
                    // is fetched here.
                    if (this.reqId == 200) {
                        perPg = 1;
                    } else {
                        Document d = getWebDocument(url);
                        if (d == null) {
                            this.notify = "Error access to " + url;
                            // Leaves the switch with JS still null and the reason in notify.
                            break;
                        }

                        Elements aList = d.select(".list-view a[href*=page=]");

                        Log.d("getJson HM", aList.toString());

                        HcurStIds = addAllUnique(HcurStIds, findHongsamutBook(d));

                        // Items per listing page, taken from the first page. A value of 0 is
                        // caught below, before it is ever used as a divisor.
                        perPg = HcurStIds.size();

                        // The highest page number linked from the pager becomes maxPg.
                        for (Element el : aList) {
                            String href = el.absUrl("href");
                            Matcher m1 = pg.matcher(href);
                            if (m1.find()) {
                                int nMax = Integer.parseInt(m1.group(1));
                                if (nMax > maxPg) {
                                    maxPg = nMax;
                                }
                            }
                        }

                        Elements ll = d.select("div.Bar");
                        for (Element el : ll) {
                            Matcher m = hgSearhTotal.matcher(el.text());
                            if (m.find()) {
                                // Separators are removed before parsing, e.g. "1,234" becomes
                                // 1234. If several bars match, the last one wins.
                                this.total = Integer.parseInt(m.group(1).replace(",", ""));
                            }
                        }

                        // In author search (search_type 1) the listing holds authors rather than
                        // books. The author ids are collected here and expanded into books further
                        // down.
                        if (this.reqId == 300 && ContentFragment.search_type == 1) {
                            this.authorList = addAllUnique(this.authorList, findHongsamutAuther(d));
                        }
                    }

                    this.JS = new JsonObject();
                    JsonObject o = new JsonObject();
                    JsonArray list = new JsonArray();
                    // Used when the page shows no count banner: an estimate of pages times items
                    // per page, e.g. 5 * 20 = 100.
                    if (this.total == 0) {
                        this.total = maxPg * perPg;
                    }

                    this.JS.addProperty("total", this.total);
                    o.addProperty("total", this.total);
                    o.add("list", list);
                    this.JS.add("o", o);

                    if (this.reqId == 200) {
                        HstIds.add(url);
                    } else {
                        int startIdx = this.offset;
                        if (this.reqId == 300 && ContentFragment.search_type == 1) {
                            // Progress scale is 2 * story_per_page, but progVal only goes up to
                            // story_per_page while ids are collected. Book loading then counts the
                            // rest.
                            this.progMax = ContentFragment.story_per_page * 2;
                            publishProgress();

                            int auNum = 0;
                            int auTotal = this.total;
                            // Ids from the first listing page are dropped, because in this mode
                            // they are replaced by the books of each author.
                            HcurStIds.clear();

                            // Collect the books of each found author until one page of stories is filled
                            while ((curPage <= maxPg) && auNum < auTotal && (HcurStIds.size() < startIdx + ContentFragment.story_per_page)) {
                                // Collection starts at index 0 so that offset can skip whole
                                // earlier pages of results. Progress is only reported once the
                                // collected count has passed offset.
                                if (HcurStIds.size() >= startIdx) {
                                    this.progVal = HcurStIds.size() - startIdx;
                                    publishProgress();
                                }

                                // The next listing page of authors is fetched only once every
                                // author known so far has been expanded.
                                if (auNum >= this.authorList.size() && curPage < maxPg) {
                                    ++curPage;
                                    Document d = getWebDocument(url + this.pageOpt + curPage);
                                    this.authorList = addAllUnique(this.authorList, findHongsamutAuther(d));
                                }

                                if (auNum < this.authorList.size()) {
                                    String auId = this.authorList.get(auNum);
                                    HcurStIds = addAllUnique(HcurStIds, getAuthorBookIds(auId));

                                    ++auNum;
                                }
                            }

                            // In author search, total is the number of book ids found so far, not
                            // a count reported by the site.
                            this.total = HcurStIds.size();

                            // Takes the window from offset to offset + story_per_page, or fewer if
                            // the list ends sooner.
                            for (int idx = startIdx; idx < startIdx + ContentFragment.story_per_page && idx < HcurStIds.size(); ++idx) {
                                HstIds.add(HcurStIds.get(idx));
                            }
                            this.progVal = ContentFragment.story_per_page;
                            publishProgress();
                        } else if (perPg == 0) {
                            this.notify = "Error: failed to fetch data!";
                            break;
                        } else {
                            // Same as startIdx % perPg: the position of offset within its page,
                            // e.g. offset 45 with perPg 20 gives 5.
                            while (startIdx >= perPg) {
                                startIdx -= perPg;
                            }

                            // Visits the pages that cover offset to offset + story_per_page. For
                            // offset 45, perPg 20 and 30 per page, that is pages 3 to 4, capped at
                            // maxPg.
                            for (int pn = this.offset / perPg + 1; pn <= (this.offset + ContentFragment.story_per_page) / perPg + 1 && pn <= maxPg; ++pn) {
                                // Page 1 is already in HcurStIds, so it is fetched again only if
                                // the loop moves on to another page.
                                if (pn != curPage) {
                                    curPage = pn;
                                    HcurStIds.clear();

                                    Document d = getWebDocument(url + this.pageOpt + pn);

                                    if (d == null) {
                                        this.notify = "Error access to " + url;
                                        break siteSwitch;
                                    }

                                    HcurStIds = addAllUnique(HcurStIds, findHongsamutBook(d));
                                }

                                // Only the first page visited is trimmed, because startIdx is 0
                                // after this.
                                while (startIdx > 0) {
                                    HcurStIds.remove(0);
                                    --startIdx;
                                }

                                while (HstIds.size() < ContentFragment.story_per_page && HcurStIds.size() > 0) {
                                    HstIds.add(HcurStIds.remove(0));
                                }
                            }
                        }
                    }

                    // Load the books with at most 8 threads at a time
                    ArrayList<Integer> idxs = new ArrayList<>();
                    // Sized to the id count, so every ki is within bounds.
                    final JsonObject[] bks = new JsonObject[HstIds.size()];
                    final Thread[] tks = new Thread[HstIds.size()];
                    final ArrayList<String> stProg = new ArrayList<>();

                    // Runs until no ids are left to start and no started thread is left unjoined.
                    while ((HstIds.size() > 0) || (idxs.size() > 0)) {
                        while ((idxs.size() < 8) && HstIds.size() > 0) {
                            // ki is the start order, so it matches the slot in bks and tks.
                            final int ki = stProg.size();
                            final String stId = HstIds.remove(0);
                            stProg.add(stId);
                            idxs.add(ki);
                            tks[ki] = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    bks[ki] = loadHongsamutBook(stId, getJson.this.catId, getJson.this.catName);
                                }
                            });
                            tks[ki].start();
                        }

                        if (idxs.size() > 0) {
                            int idx = -1;

                            // Polls once a second until some running thread has finished. That
                            // frees one of the 8 slots, and then more threads are started.
                            while (idx < 0) {
                                for (int i = 0; i < idxs.size(); ++i) {
                                    if (!tks[idxs.get(i)].isAlive()) {
                                        idx = idxs.remove(i);

                                        break;
                                    }
                                }

                                if (idx < 0) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (idx >= 0) {
                                    try {
                                        tks[idx].join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    ++this.progVal;
                                    publishProgress();
                                    // Drops the finished thread so it can be collected.
                                    tks[idx] = null;
                                }
                            }
                        }
                    }

                    // Books whose loader returned null are left out, so the list may be shorter
                    // than the number of ids.
                    for (JsonObject bk : bks) {
                        if (bk != null) {
                            list.add(bk);
                        }
                    }
                    break;
                }
                case "Niyay": {
                    JsonObject J = null;
                    // With reqId 200 the URL is one book, wrapped as a single-item list.
                    if (this.reqId == 200) {
                        J = new JsonObject();

                        try {
                            JsonArray L = new JsonArray();
                            L.add(getJsonAjax(url, "Niyay"));
                            J.add("list", L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (this.reqId == 300) {
                        // An http URL is fetched directly as a list. Otherwise the text is treated
                        // as a keyword for author search.
                        if (url.startsWith("http")) {
                            try {
                                J = getJsonAjax(url, "Niyay");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (J != null && J.get("list") != null) {
                                // Progress counts one step for the fetch plus one per book.
                                this.progMax = J.get("list").getAsJsonArray().size() + 1;
                            }

                            this.progVal = 1;
                            publishProgress();
                        } else {
                            J = new JsonObject();
                            JsonArray refs = new JsonArray();
                            JsonObject L = new JsonObject();

                            try {
                                // Authors are looked up through two search endpoints, and both
                                // result lists are merged before the ids are taken out.
                                L = getJsonAjax(getBaseUrl(2) + "searchuser?keyword=" + Uri.encode(url), "Niyay");
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            if (L != null && L.get("list") != null && !L.get("list").isJsonNull()) {
                                refs.addAll(L.get("list").getAsJsonArray());
                            }

                            this.progVal = 1;
                            publishProgress();

                            try {
                                L = getJsonAjax(getBaseUrl(2) + "searchapen?keyword=" + Uri.encode(url), "Niyay");
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            if (L != null && L.get("list") != null && !L.get("list").isJsonNull()) {
                                refs.addAll(L.get("list").getAsJsonArray());
                            }

                            this.progVal = 2;
                            publishProgress();

                            ArrayList<String> ids = new ArrayList<>();

                            for (JsonElement element : refs) {
                                JsonObject itm = element.getAsJsonObject();
                                if (itm.get("user_ref") != null && !itm.get("user_ref").isJsonNull()) {
                                    JsonObject uf = itm.get("user_ref").getAsJsonObject();
                                    if (uf.get("_id") != null && !uf.get("_id").isJsonNull()) {
                                        String id = uf.get("_id").getAsString();
                                        // Empty ids and ids already seen are skipped, so each
                                        // author's stories are fetched once.
                                        if (id.length() > 0 && ids.indexOf(id) < 0) {
                                            ids.add(id);
                                        }
                                    }
                                }
                            }

                            this.progMax = ids.size() + 3;
                            this.progVal = 3;

                            JsonArray L2 = new JsonArray();

                            for (String id : ids) {
                                L = null;

                                try {
                                    L = getJsonAjax(getBaseUrl(2) + "storyapi?user_ref=" + id, "Niyay");
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }

                                if (L != null && L.get("list") != null && !L.get("list").isJsonNull()) {
                                    L2.addAll(L.get("list").getAsJsonArray());
                                }

                                // progMax grows as each author's stories come in, since the final
                                // count is not known in advance.
                                this.progMax = ids.size() + L2.size() + 3;

                                ++this.progVal;
                                publishProgress();
                            }

                            J.add("list", L2);

                            this.progMax = ids.size() + L2.size() + 4;
                            this.progVal = ids.size() + 4;
                            publishProgress();
                        }
                    } else {
                        // Page numbers here are 0-based, e.g. offset 60 with 30 per page asks for
                        // page 2.
                        int curPage = this.offset / ContentFragment.story_per_page;
                        this.progMax = ContentFragment.story_per_page + 1;
                        this.progVal = 0;
                        publishProgress();

                        try {
                            J = getJsonAjax(url + this.pageOpt + curPage, "Niyay");
                            this.progVal = 1;
                            publishProgress();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Leaves J null, which gives an empty list with no total.
                            this.notify = e.getMessage();
                        }
                    }

                    this.JS = new JsonObject();
                    JsonObject nyO = new JsonObject();
                    JsonArray nyList = new JsonArray();
                    nyO.add("list", nyList);
                    this.JS.add("o", nyO);
                    if (J != null && J.get("list") != null && !J.get("list").isJsonNull()) {
                        JsonArray jList = J.get("list").getAsJsonArray();
                        final JsonObject[] nyBks = new JsonObject[jList.size()];

                        // Always reports more items than have been loaded (e.g. 30 + 0 + 30 + 1 =
                        // 61), so the caller can keep asking for the next page.
                        this.total = ContentFragment.story_per_page + this.offset + jList.size() + 1;
                        this.JS.addProperty("total", this.total);
                        nyO.addProperty("total", this.total);

                        ArrayList<Integer> nyIdxs = new ArrayList<>();
                        final Thread[] nyTks = new Thread[jList.size()];
                        ArrayList<JsonObject> nyProg = new ArrayList<>();

                        while ((jList.size() > 0) || (nyIdxs.size() > 0)) {
                            while ((nyIdxs.size() < 8) && jList.size() > 0) {
                                final int ki = nyProg.size();
                                // Removing from jList also empties the list inside J. Elements
                                // that are not objects take no slot and no thread.
                                JsonElement jEl = jList.remove(0);
                                if (jEl != null && jEl.isJsonObject()) {
                                    final JsonObject nyJ = jEl.getAsJsonObject();
                                    nyProg.add(nyJ);
                                    nyIdxs.add(ki);
                                    nyTks[ki] = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nyBks[ki] = loadNiyayBook(nyJ, getJson.this.catId, getJson.this.catName);
                                        }
                                    });
                                    nyTks[ki].start();
                                }
                            }

                            if (nyIdxs.size() > 0) {
                                int idx = -1;

                                while (idx < 0) {
                                    for (int i = 0; i < nyIdxs.size(); ++i) {
                                        if (!nyTks[nyIdxs.get(i)].isAlive()) {
                                            idx = nyIdxs.remove(i);

                                            break;
                                        }
                                    }

                                    if (idx < 0) {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (idx >= 0) {
                                        try {
                                            nyTks[idx].join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        ++this.progVal;
                                        publishProgress();
                                        nyTks[idx] = null;
                                    }
                                }
                            }
                        }

                        // Order follows the source list, and books that loaded as null are
                        // skipped.
                        for (JsonObject bk : nyBks) {
                            if (bk != null) {
                                nyList.add(bk);
                            }
                        }
                    }
                    break;
                }
                case "Tunwalai": {
                    int maxPg = 1;
                    int curPage = 1;
                    ArrayList<String> TcurStIds = new ArrayList<>();
                    final ArrayList<String> TstIds = new ArrayList<>();
                    int perPg;
                    if (this.reqId == 200) {
                        perPg = 1;
                    } else {
                        // As for Hongsamut, the first page gives maxPg and the number of items per
                        // page.
                        Document d = getWebDocument(url);
                        if (d == null) {
                            this.notify = "Error access to " + url;
                            break;
                        }

                        for (Element link : d.select("a[href*=page=]")) {
                            String href = link.absUrl("href");
                            Matcher m1 = pg.matcher(href);
                            if (m1.find()) {
                                int nMax = Integer.parseInt(m1.group(1));
                                if (nMax > maxPg) {
                                    maxPg = nMax;
                                }
                            }
                        }

                        for (Element link : d.select(".search-content-left a")) {
                            TcurStIds.add(link.absUrl("href"));
                        }

                        perPg = TcurStIds.size();
                    }

                    this.JS = new JsonObject();
                    JsonObject o = new JsonObject();
                    JsonArray list = new JsonArray();
                    // Unlike Hongsamut, a negative total is also replaced by the estimate.
                    if (this.total <= 0) {
                        this.total = maxPg * perPg;
                    }

                    this.JS.addProperty("total", this.total);
                    o.addProperty("total", this.total);
                    o.add("list", list);
                    this.JS.add("o", o);

                    if (this.reqId == 200) {
                        TstIds.add(url);
                    } else {
                        if (perPg == 0) {
                            this.notify = "Error: failed to fetch data!";
                            break;
                        }

                        int startIdx = this.offset;

                        while (startIdx >= perPg) {
                            startIdx -= perPg;
                        }

                        // Stops early once a full page of ids has been collected.
                        for (int pn = this.offset / perPg + 1; TstIds.size() < ContentFragment.story_per_page && pn <= (this.offset + ContentFragment.story_per_page) / perPg + 1 && pn <= maxPg; ++pn) {
                            if (pn != curPage) {
                                curPage = pn;
                                TcurStIds.clear();

                                Document d = getWebDocument(url + this.pageOpt + pn);

                                if (d == null) {
                                    this.notify = "Error access to " + url;
                                    break siteSwitch;
                                }

                                for (Element link : d.select(".search-content-left a")) {
                                    TcurStIds.add(link.absUrl("href"));
                                }
                            }

                            while (startIdx > 0) {
                                TcurStIds.remove(0);
                                --startIdx;
                            }

                            while (TstIds.size() < ContentFragment.story_per_page && TcurStIds.size() > 0) {
                                String u = TcurStIds.remove(0);
                                // Duplicate links are added only once, so a page can hold fewer
                                // than story_per_page books.
                                if (TstIds.indexOf(u) < 0) {
                                    TstIds.add(u);
                                }
                            }
                        }
                    }

                    ArrayList<Integer> idxs = new ArrayList<>();
                    final JsonObject[] bks = new JsonObject[TstIds.size()];
                    final Thread[] tks = new Thread[TstIds.size()];
                    final ArrayList<String> stProg = new ArrayList<>();

                    while ((TstIds.size() > 0) || (idxs.size() > 0)) {
                        while ((idxs.size() < 8) && TstIds.size() > 0) {
                            // ki comes from stProg, so empty ids do not use up a slot. Trailing
                            // bks entries stay null and are skipped below.
                            final int ki = stProg.size();
                            final String stId = TstIds.remove(0);
                            if (stId.length() > 0) {
                                stProg.add(stId);
                                idxs.add(ki);
                                tks[ki] = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bks[ki] = loadTunwalaiBook(stId, getJson.this.catId, getJson.this.catName);
                                    }
                                });
                                tks[ki].start();
                            }
                        }

                        if (idxs.size() > 0) {
                            int idx = -1;

                            while (idx < 0) {
                                for (int i = 0; i < idxs.size(); ++i) {
                                    if (!tks[idxs.get(i)].isAlive()) {
                                        idx = idxs.remove(i);

                                        break;
                                    }
                                }

                                if (idx < 0) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (idx >= 0) {
                                    try {
                                        tks[idx].join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    ++this.progVal;
                                    publishProgress();
                                    tks[idx] = null;
                                }
                            }
                        }
                    }

                    for (JsonObject bk : bks) {
                        if (bk != null) {
                            list.add(bk);
                        }
                    }
                    break;
                }
                case "DekD":
                default:
                    try {
                        // The cookie is re-read on every request. The AJAX path is tried only when
                        // there are cookies and stored form fields.
                        MainActivity.dekDCookiesStr = MainActivity.ckInt.getCookie("https://www.dek-d.com");

                        if (MainActivity.dekDCookiesStr != null && (MainActivity.dekDCookiesStr.length() > 0) && (MainActivity.dekDAjaxHash.keySet().size() > 0)) {
                            // h is the shared table in MainActivity, so the defaults and query
                            // values written here stay there for later requests.
                            Hashtable<String, String> h = MainActivity.dekDAjaxHash;

                            h.put("story_name", "");
                            h.put("writer_name", "");
                            h.put("abstract", "");
                            h.put("category", "1");
                            h.put("is_end", "0");
                            h.put("story_type", "0");
                            Uri uri = Uri.parse(url);

                            // Query parameters from the URL override the defaults set above.
                            for (String k : uri.getQueryParameterNames()) {
                                h.put(k, uri.getQueryParameter(k));
                            }

                            try {
                                Uri.Builder BD = uri.buildUpon();
                                // The query is rebuilt from h alone, so every field in h is sent,
                                // including the ones the URL did not set.
                                BD.clearQuery();

                                for (String k : h.keySet()) {
                                    BD.appendQueryParameter(k, h.get(k));
                                }

                                this.JS = getJsonAjax(BD.build().toString(), "DekD");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (this.JS == null) {
                            // Used when the direct AJAX call was skipped or failed.
                            this.JS = MainActivity.webViewInf.ajaxDekD(this.pageOpt);
                        }

                        // DekD gives no step-by-step progress, so the bar is set straight to full.
                        this.progVal = this.progMax;
                        publishProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.notify = e.getMessage();
                    }
            }

            return null;
        }

    }
}
