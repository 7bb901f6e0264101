/*
 * Stand-in for the four story sites the app reads (DekD, Hongsamut, Niyay, Tunwalai), which cannot be
 * reached from here. One small HTTP/1.1 server on 127.0.0.1 acts as an HTTP proxy: start() points the
 * JVM's http.proxyHost/http.proxyPort at it, so the app's own HttpURLConnection, Jsoup and image-loader
 * requests reach it unchanged. It dispatches on the request's host and path and answers the app's requests
 * from the catalogue stubs/catalogue.json: listings filtered, sorted and
 * paged, searches, story pages, chapter lists, chapter texts, session cookies and solid-colour PNGs.
 * Unknown hosts and paths answer 404. Compiled as a test source; tests start it in-process.
 *
 * It is a plain ServerSocket rather than com.sun.net.httpserver.HttpServer: that one writes header
 * names as "Set-cookie", and the JVM's HttpURLConnection (the one the app gets under Robolectric)
 * keys getHeaderFields() case-sensitively, so the app's get("Set-Cookie") would never see a cookie.
 */
package com.velratix.readdekd.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    /** Where the catalogue is read from, relative to the working directory (the project dir). */
    static final String CATALOGUE = "stubs/catalogue.json";
    /** Items on one of Hongsamut's and Tunwalai's own listing pages. */
    static final int SITE_PAGE = 4;
    static final String[] THAI_MONTH = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค."};
    static final TimeZone TZ = TimeZone.getTimeZone("GMT+07:00");
    static final String HTML = "text/html; charset=UTF-8", JSON = "application/json; charset=UTF-8", PNG = "image/png";
    static final String DEKD_MAIN = "Novel";

    private static SiteServer instance;

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Map<String, Site> sites = new LinkedHashMap<>();

    /**
     * Starts the server once (127.0.0.1, a free port) and points the JVM's HTTP proxy at it; later
     * calls only set the proxy properties again. Returns the running instance.
     */
    public static synchronized SiteServer start() {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        if (instance == null) {
            try {
                instance = new SiteServer(new File(CATALOGUE));
            } catch (IOException e) {
                throw new IllegalStateException("site stand-in cannot start: " + e, e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.port()));
        // An empty list (not an unset one, whose default spares localhost) lets nothing bypass it.
        System.setProperty("http.nonProxyHosts", "");
        return instance;
    }

    public int port() {
        return socket.getLocalPort();
    }

    private SiteServer(File catalogue) throws IOException {
        loadCatalogue(catalogue);
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "site-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        pool.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue

    static class Writer {
        int id;
        String username, name;
    }

    static class Chapter {
        int n;
        String name, image;
        Date date;
        List<String> text = new ArrayList<>();
    }

    static class Story {
        Site site;
        int id, cat, type, view, viewAll, comment;
        boolean finished;
        String title, abstr, color;
        Date submitted, updated;
        Writer writer;
        List<Chapter> chapters = new ArrayList<>();

        Chapter chapter(int n) {
            return (n >= 1 && n <= chapters.size()) ? chapters.get(n - 1) : null;
        }
    }

    static class Site {
        String name;
        /** The site's own category id -> the category name shipped in the app. */
        Map<Integer, String> cats = new LinkedHashMap<>();
        Map<Integer, Writer> writers = new LinkedHashMap<>();
        List<Story> stories = new ArrayList<>();

        Story story(long id) {
            for (Story s : stories) if (s.id == id) return s;
            return null;
        }

        List<Story> byWriter(Writer w) {
            List<Story> l = new ArrayList<>();
            for (Story s : stories) if (s.writer == w) l.add(s);
            return l;
        }
    }

    private void loadCatalogue(File f) throws IOException {
        JsonObject root;
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (String name : new String[]{"DekD", "Hongsamut", "Niyay", "Tunwalai"}) {
            JsonObject js = root.getAsJsonObject(name);
            Site site = new Site();
            site.name = name;
            for (JsonElement e : js.getAsJsonArray("categories")) {
                String id = e.getAsJsonObject().get("id").getAsString();
                site.cats.put(Integer.parseInt(id.substring(id.indexOf(':') + 1)), e.getAsJsonObject().get("name").getAsString());
            }
            for (JsonElement e : js.getAsJsonArray("writers")) {
                JsonObject o = e.getAsJsonObject();
                Writer w = new Writer();
                w.id = o.get("id").getAsInt();
                w.username = o.get("username").getAsString();
                w.name = o.get("name").getAsString();
                site.writers.put(w.id, w);
            }
            for (JsonElement e : js.getAsJsonArray("stories")) {
                JsonObject o = e.getAsJsonObject();
                Story s = new Story();
                s.site = site;
                s.id = o.get("id").getAsInt();
                s.cat = o.get("cat").getAsInt();
                s.title = o.get("title").getAsString();
                s.writer = site.writers.get(o.get("writer").getAsInt());
                s.type = o.get("type").getAsInt();
                s.finished = o.get("finished").getAsBoolean();
                s.submitted = parseDate(o.get("submitted").getAsString());
                s.view = o.get("view").getAsInt();
                s.viewAll = o.get("view_all").getAsInt();
                s.comment = o.get("comment").getAsInt();
                s.color = o.get("color").getAsString();
                s.abstr = o.get("abstract").getAsString();
                s.updated = s.submitted;
                for (JsonElement ce : o.getAsJsonArray("chapters")) {
                    JsonObject co = ce.getAsJsonObject();
                    Chapter c = new Chapter();
                    c.n = s.chapters.size() + 1;
                    c.name = co.get("name").getAsString();
                    c.date = parseDate(co.get("date").getAsString());
                    for (JsonElement t : co.getAsJsonArray("text")) c.text.add(t.getAsString());
                    if (co.has("image")) c.image = co.get("image").getAsString();
                    s.chapters.add(c);
                    if (c.date.after(s.updated)) s.updated = c.date;
                }
                site.stories.add(s);
            }
            sites.put(name, site);
        }
    }

    static Date parseDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TZ);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad catalogue date " + s);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    static class Reply {
        int code = 200;
        String type;
        byte[] body;
        List<String> cookies = new ArrayList<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply cookie(String name, String value) {
            cookies.add(name + "=" + value + "; Max-Age=86400; path=/; SameSite=Lax");
            return this;
        }
    }

    static Reply html(String s) {
        return new Reply(200, HTML, s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(JsonElement e) {
        return new Reply(200, JSON, e.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply status(int code, String msg) {
        return new Reply(code, HTML, page(msg, "<h1>" + code + " " + esc(msg) + "</h1>").getBytes(StandardCharsets.UTF_8));
    }

    /** One request as the handlers see it: host, decoded path, decoded query, headers, cookies. */
    static class Req {
        String host, path, method;
        Map<String, String> q;
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> cookies = new HashMap<>();

        String q(String k, String def) {
            String v = q.get(k);
            return v == null ? def : v;
        }

        int qInt(String k, int def) {
            try {
                return Integer.parseInt(q.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        String header(String k) {
            List<String> v = headers.get(k);
            return (v == null || v.isEmpty()) ? null : v.get(0);
        }

        boolean xhr() {
            return "XMLHttpRequest".equalsIgnoreCase(header("X-Requested-With"));
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket c = socket.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(c);
                    }
                });
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** One request per connection: read it (Content-Length or chunked body), answer, close. */
    private void serve(Socket c) {
        try {
            c.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            String line = readLine(in);
            while (line != null && line.isEmpty()) line = readLine(in);
            if (line == null) return;
            String[] rl = line.split(" ");
            Req r = new Req();
            r.method = rl[0];
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int i = h.indexOf(':');
                if (i <= 0) continue;
                String k = h.substring(0, i).trim();
                if (!r.headers.containsKey(k)) r.headers.put(k, new ArrayList<String>());
                r.headers.get(k).add(h.substring(i + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            Reply rep;
            try {
                byte[] body = readBody(in, r);
                rep = rl.length < 2 ? status(400, "Bad Request") : dispatch(r, rl[1], body);
            } catch (Exception e) {
                e.printStackTrace();
                rep = status(500, "Internal Server Error");
            }
            if (rep == null) rep = status(404, "Not Found");
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(rep.code).append(' ').append(reason(rep.code)).append("\r\n");
            head.append("Content-Type: ").append(rep.type).append("\r\n");
            head.append("Content-Length: ").append(rep.body.length).append("\r\n");
            for (String ck : rep.cookies) head.append("Set-Cookie: ").append(ck).append("\r\n");
            // Every reply closes the connection, whereas an HTTP/1.1 server normally keeps it open
            // for further requests unless the client asks otherwise.
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(rep.body);
            out.flush();
        } catch (IOException e) {
            // the client went away; nothing to answer
        } finally {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    /** A CRLF- or LF-terminated line in UTF-8, without the terminator; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') b.write(ch);
        if (ch < 0 && b.size() == 0) return null;
        String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static byte[] readBody(InputStream in, Req r) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String te = r.header("Transfer-Encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    String t;
                    while ((t = readLine(in)) != null && !t.isEmpty()) ;
                    break;
                }
                readFully(in, b, n);
                readLine(in);
            }
        } else if (r.header("Content-Length") != null) {
            readFully(in, b, Integer.parseInt(r.header("Content-Length").trim()));
        }
        return b.toByteArray();
    }

    static void readFully(InputStream in, ByteArrayOutputStream b, int n) throws IOException {
        byte[] buf = new byte[4096];
        while (n > 0) {
            int k = in.read(buf, 0, Math.min(buf.length, n));
            if (k < 0) throw new IOException("body ends early");
            b.write(buf, 0, k);
            n -= k;
        }
    }

    /** Parses an absolute URI ("http://host/path?q") or a path with a Host header. */
    static URI parseUri(String s) {
        try {
            return new URI(s);
        } catch (URISyntaxException e) {
            StringBuilder b = new StringBuilder();
            for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
                int v = x & 0xff;
                if (v <= 0x20 || v >= 0x7f || v == '"' || v == '<' || v == '>' || v == '\\' || v == '^' || v == '`' || v == '{' || v == '|' || v == '}')
                    b.append('%').append(String.format("%02X", v));
                else b.append((char) v);
            }
            try {
                return new URI(b.toString());
            } catch (URISyntaxException e2) {
                return null;
            }
        }
    }

    private Reply dispatch(Req r, String target, byte[] body) throws IOException {
        URI u = parseUri(target);
        if (u == null) return status(400, "Bad Request");
        r.host = u.getHost();
        if (r.host == null) {
            String h = r.header("Host");
            // With neither an absolute URI nor a Host header, the answer here is 404, where
            // HTTP/1.1 asks for 400.
            if (h == null) return null;
            r.host = h.replaceAll(":\\d+$", "");
        }
        r.host = r.host.toLowerCase(Locale.ROOT);
        r.path = (u.getPath() == null || u.getPath().isEmpty()) ? "/" : u.getPath();
        r.q = parseQuery(u.getRawQuery());
        List<String> ck = r.headers.get("Cookie");
        if (ck != null) for (String line : ck) {
            for (String part : line.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) r.cookies.put(kv[0].trim(), kv[1].trim());
            }
        }
        // HEAD also gets 405 here, whereas general-purpose HTTP servers answer it like GET without
        // the body.
        if (!r.method.equals("GET") && !r.method.equals("POST")) return status(405, "Method Not Allowed");
        switch (r.host) {
            case "www.dek-d.com":
                return dekd(r, body);
            case "writer.dek-d.com":
                return dekdWriter(r);
            case "www.hongsamut.com":
            case "hongsamut.com":
                return hongsamut(r);
            case "www.niyay.com":
            case "niyay.com":
                return niyay(r);
            case "image2.niyay.com":
                return niyayImages(r);
            case "www.tunwalai.com":
                return tunwalai(r);
            default:
                return null;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            String[] kv = p.split("=", 2);
            m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
        return m;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    static String fmt(int n) {
        return String.format(Locale.US, "%,d", n);
    }

    /** Case-insensitive "contains"; a blank needle matches nothing. */
    static boolean matches(String hay, String needle) {
        if (needle == null || needle.trim().isEmpty()) return false;
        return hay.toLowerCase(Locale.ROOT).contains(needle.trim().toLowerCase(Locale.ROOT));
    }

    static <T> List<T> slice(List<T> l, int from, int count) {
        if (from < 0) from = 0;
        if (count < 0) count = 0;
        if (from >= l.size()) return new ArrayList<>();
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + count)));
    }

    static int pages(int total, int per) {
        return Math.max(1, (total + per - 1) / per);
    }

    /** Sort keys: "updated", "submitted", "view", "view_all", "comment", "id". Newest/largest first, except id. */
    static List<Story> sorted(List<Story> l, final String key) {
        List<Story> r = new ArrayList<>(l);
        Collections.sort(r, new Comparator<Story>() {
            @Override
            public int compare(Story a, Story b) {
                int c;
                switch (key) {
                    case "updated": c = b.updated.compareTo(a.updated); break;
                    case "submitted": c = b.submitted.compareTo(a.submitted); break;
                    case "view": c = Integer.compare(b.view, a.view); break;
                    case "view_all": c = Integer.compare(b.viewAll, a.viewAll); break;
                    case "comment": c = Integer.compare(b.comment, a.comment); break;
                    default: c = 0;
                }
                return c != 0 ? c : Integer.compare(a.id, b.id);
            }
        });
        return r;
    }

    /*
     * Session cookies (dekd_session, PHPSESSID) are 24 random hex digits plus 8 of their own digest, and
     * the DekD CSRF token is a digest of the session; so any instance of this class (Robolectric may load
     * it once per sandbox) accepts what another one handed out, and a missing or made-up one is refused.
     */
    static String newSession() {
        String r = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        return r + digest("session:" + r).substring(0, 8);
    }

    static boolean validSession(String s) {
        return s != null && s.matches("[0-9a-f]{32}") && digest("session:" + s.substring(0, 24)).startsWith(s.substring(24));
    }

    static String csrfToken(String session) {
        return digest("csrf:" + session).substring(0, 40);
    }

    static String digest(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dates in the sites' formats (Thai time, Buddhist years)

    static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance(TZ, Locale.US);
        c.setTime(d);
        return c;
    }

    /** yyyy-MM-dd HH:mm:ss */
    static String isoDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TZ);
        return f.format(d);
    }

    /** DekD: "12 ม.ค. 60 / 10:30" (day, month, 2-digit Buddhist year), or without the time. */
    static String dekdDate(Date d, boolean withTime) {
        Calendar c = cal(d);
        String s = c.get(Calendar.DAY_OF_MONTH) + " " + THAI_MONTH[c.get(Calendar.MONTH)] + " "
                + String.format(Locale.US, "%02d", (c.get(Calendar.YEAR) + 543) % 100);
        return withTime ? s + " / " + hhmm(c) : s;
    }

    /** Niyay feed and story API: "12/ม.ค./2560 10:30". */
    static String niyayUpdate(Date d) {
        Calendar c = cal(d);
        return String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH)) + "/" + THAI_MONTH[c.get(Calendar.MONTH)] + "/"
                + (c.get(Calendar.YEAR) + 543) + " " + hhmm(c);
    }

    /** Niyay chapter table: "12 ม.ค. 2560 / 10:30". */
    static String niyayChapterDate(Date d) {
        Calendar c = cal(d);
        return c.get(Calendar.DAY_OF_MONTH) + " " + THAI_MONTH[c.get(Calendar.MONTH)] + " " + (c.get(Calendar.YEAR) + 543) + " / " + hhmm(c);
    }

    /** Tunwalai: "08 มิ.ย. 2557 22:10 น.". */
    static String tunwalaiDate(Date d) {
        Calendar c = cal(d);
        return String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH)) + " " + THAI_MONTH[c.get(Calendar.MONTH)] + " "
                + (c.get(Calendar.YEAR) + 543) + " " + hhmm(c) + " น.";
    }

    static String hhmm(Calendar c) {
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    // ---------------------------------------------------------------------------------------------
    // Images: small solid-colour PNGs, each story its own colour

    static final Pattern IMG_COVER = Pattern.compile("/img/cover/(\\d+)\\.png"),
            IMG_CHAPTER = Pattern.compile("/img/chapter/(\\d+)_(\\d+)\\.png");

    static Reply png(String color, int w, int h) throws IOException {
        int rgb = Integer.parseInt(color.substring(1), 16);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return new Reply(200, PNG, b.toByteArray());
    }

    /** Cover {prefix}img/cover/{id}.png and chapter image {prefix}img/chapter/{id}_{n}.png of a site's stories. */
    static Reply storyImage(Site site, String path, String prefix) throws IOException {
        if (!path.startsWith(prefix)) return null;
        String p = path.substring(prefix.length() - 1);
        Matcher m = IMG_COVER.matcher(p);
        if (m.matches()) {
            Story s = site.story(Long.parseLong(m.group(1)));
            return s == null ? null : png(s.color, 48, 64);
        }
        m = IMG_CHAPTER.matcher(p);
        if (m.matches()) {
            Story s = site.story(Long.parseLong(m.group(1)));
            Chapter c = s == null ? null : s.chapter(Integer.parseInt(m.group(2)));
            return (c == null || c.image == null) ? null : png(c.image, 64, 48);
        }
        return null;
    }

    static String chapterHtml(Chapter c, String imageUrl) {
        StringBuilder b = new StringBuilder();
        for (String t : c.text) b.append("<p>").append(esc(t)).append("</p>\n");
        if (c.image != null) b.append("<p><img src=\"").append(esc(imageUrl)).append("\" alt=\"\"></p>\n");
        return b.toString();
    }

    static String abstractHtml(Story s) {
        return "<p>" + esc(s.abstr) + "</p>";
    }

    // ---------------------------------------------------------------------------------------------
    // DekD (web 0): www.dek-d.com (home, ajax, images) and writer.dek-d.com (story and chapter pages)

    static String dekdView(Story s) {
        return "http://writer.dek-d.com/" + s.writer.username + "/story/view.php?id=" + s.id;
    }

    static String dekdChapterUrl(Story s, int n) {
        return "http://writer.dek-d.com/" + s.writer.username + "/story/viewlongc.php?id=" + s.id + "&chapter=" + n;
    }

    static String dekdThumb(Story s) {
        return "http://www.dek-d.com/img/cover/" + s.id + ".png";
    }

    private Reply dekd(Req r, byte[] body) throws IOException {
        Site site = sites.get("DekD");
        if (r.path.equals("/")) return dekdHome(r);
        if (r.path.equals("/writer/ajax/search.php")) return dekdAjax(r, body);
        return storyImage(site, r.path, "/");
    }

    /** The page sendDekdGetToken reads: CSRF token, search-form fields, and the session cookie. */
    private Reply dekdHome(Req r) {
        String sid = r.cookies.get("dekd_session");
        boolean fresh = !validSession(sid);
        if (fresh) sid = newSession();
        StringBuilder b = new StringBuilder();
        b.append("<form id=\"search-form\" action=\"/writer/search.php\" method=\"get\">\n");
        String[][] fields = {{"_by", "filter"}, {"offset", "0"}, {"limit", "30"}, {"abstract", ""},
                {"advance-search", "0"}, {"story_name", ""}, {"writer_name", ""}};
        for (String[] f : fields)
            b.append("<input type=\"hidden\" name=\"").append(f[0]).append("\" value=\"").append(f[1]).append("\">\n");
        b.append("</form>\n<ul class=\"categories\">\n");
        for (Map.Entry<Integer, String> c : sites.get("DekD").cats.entrySet())
            b.append("<li><a href=\"http://www.dek-d.com/writer/frame.php?main=1&amp;sub=").append(c.getKey()).append("\">")
                    .append(esc(c.getValue())).append("</a></li>\n");
        b.append("</ul>");
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"csrf-token\" content=\""
                + csrfToken(sid) + "\"><title>Dek-D.com</title></head>\n<body>\n" + b + "\n</body></html>\n";
        Reply rep = html(html);
        if (fresh) rep.cookie("dekd_session", sid);
        return rep;
    }

    private Reply dekdAjax(Req r, byte[] body) {
        String sid = r.cookies.get("dekd_session");
        String token = r.header("X-CSRF-TOKEN");
        if (!validSession(sid) || token == null || !token.equals(csrfToken(sid))) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "session or CSRF token missing or wrong");
            Reply rep = json(err);
            rep.code = 403;
            return rep;
        }
        Site site = sites.get("DekD");
        if (r.method.equals("POST")) {
            JsonObject in;
            try {
                in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return status(400, "Bad Request: the body is not a JSON object");
            }
            int searchType = jInt(in, "searchType", -1);
            String storyName = searchType == 0 || searchType == 2 ? dec(jStr(in, "storyName")) : "";
            String writerName = searchType == 1 || searchType == 2 ? dec(jStr(in, "writerName")) : "";
            List<Story> all = dekdQuery(site, storyName, writerName, searchType == -1 ? jInt(in, "category", 0) : -1,
                    jInt(in, "isEnd", 0), jInt(in, "storyType", 0), jInt(in, "sortBy", 0));
            List<Story> pg = slice(all, jInt(in, "offset", 0), jInt(in, "limit", 30));
            StringBuilder html = new StringBuilder();
            Story rec = sorted(site.stories, "view_all").get(0);
            html.append("<article class=\"story-item\"><div class=\"store-recommend\">แนะนำ</div>").append(dekdArticleBody(rec)).append("</article>\n");
            for (Story s : pg) html.append("<article class=\"story-item\">").append(dekdArticleBody(s)).append("</article>\n");
            JsonObject o = new JsonObject();
            o.add("list", new JsonArray());
            o.addProperty("total", all.size());
            JsonObject out = new JsonObject();
            out.add("o", o);
            out.addProperty("html", html.toString());
            out.addProperty("total", all.size());
            return json(out);
        }
        String storyName = r.q("story_name", ""), writerName = r.q("writer_name", "");
        boolean search = !storyName.trim().isEmpty() || !writerName.trim().isEmpty();
        List<Story> all = dekdQuery(site, storyName, writerName, search ? -1 : r.qInt("category", 0),
                r.qInt("is_end", 0), r.qInt("story_type", 0), r.qInt("sort_by", 0));
        JsonArray list = new JsonArray();
        for (Story s : slice(all, r.qInt("offset", 0), r.qInt("limit", 30))) list.add(dekdItem(s));
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.addProperty("total", all.size());
        JsonObject out = new JsonObject();
        out.add("o", o);
        return json(out);
    }

    static int jInt(JsonObject o, String k, int def) {
        try {
            return Integer.parseInt(o.get(k).getAsString().trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String jStr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return (e == null || e.isJsonNull()) ? "" : e.getAsString();
    }

    /**
     * category >= 0 filters by the site's category id (a listing); -1 means a search, where a non-blank
     * storyName must be in the title and a non-blank writerName in the writer's alias or username.
     * isEnd: 0 all, 1 finished, 2 ongoing. storyType: 0 all, else that type. sortBy: 0 updated,
     * 1 submitted, 2 overall views, 3 comments.
     */
    static List<Story> dekdQuery(Site site, String storyName, String writerName, int category, int isEnd, int storyType, int sortBy) {
        boolean byTitle = !storyName.trim().isEmpty(), byWriter = !writerName.trim().isEmpty();
        List<Story> l = new ArrayList<>();
        for (Story s : site.stories) {
            if (category >= 0) {
                if (s.cat != category) continue;
            } else {
                if (!byTitle && !byWriter) continue;
                if (byTitle && !matches(s.title, storyName)) continue;
                if (byWriter && !matches(s.writer.name, writerName) && !matches(s.writer.username, writerName)) continue;
            }
            if (isEnd == 1 && !s.finished) continue;
            if (isEnd == 2 && s.finished) continue;
            if (storyType != 0 && s.type != storyType) continue;
            l.add(s);
        }
        String[] keys = {"updated", "submitted", "view_all", "comment"};
        return sorted(l, keys[(sortBy >= 0 && sortBy < keys.length) ? sortBy : 0]);
    }

    JsonObject dekdItem(Story s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("title", s.title);
        o.addProperty("username", s.writer.username);
        o.addProperty("aliasname", s.writer.name);
        o.addProperty("thumb", dekdThumb(s));
        o.addProperty("abstract", s.abstr);
        o.addProperty("chapter", s.chapters.size());
        o.addProperty("is_end", s.finished ? 1 : 0);
        o.addProperty("type", s.type);
        o.addProperty("updated_datetime", isoDate(s.updated));
        o.addProperty("submit_date", isoDate(s.submitted));
        o.addProperty("view", s.view);
        o.addProperty("view_all", s.viewAll);
        o.addProperty("comment", s.comment);
        o.addProperty("mc_name", DEKD_MAIN);
        o.addProperty("mc", 1);
        o.addProperty("sc_name", s.site.cats.get(s.cat));
        o.addProperty("sc", s.cat);
        o.addProperty("user_id", s.writer.id);
        o.addProperty("logo", 0);
        JsonObject blob = new JsonObject();
        blob.addProperty("url", dekdView(s));
        o.addProperty("blob", blob.toString());
        return o;
    }

    /** The inside of one listing article, as dekdAjaxHtmlParser reads it. */
    static String dekdArticleBody(Story s) {
        String view = esc(dekdView(s));
        String ep = s.type == 1 ? "เรื่องสั้น " + s.chapters.size() + " ตอน"
                : s.chapters.size() + " ตอน " + (s.finished ? "(จบแล้ว)" : "(ยังไม่จบ)");
        return "<a class=\"thumb\" href=\"" + view + "\"><img src=\"" + esc(dekdThumb(s)) + "\" alt=\"\"></a>"
                + "<div class=\"breadcrumb\"><a href=\"http://www.dek-d.com/writer/frame.php?main=1\">" + DEKD_MAIN + "</a> &gt; "
                + "<a href=\"http://www.dek-d.com/writer/frame.php?main=1&amp;sub=" + s.cat + "\">" + esc(s.site.cats.get(s.cat)) + "</a></div>"
                + "<h3 class=\"title\"><a href=\"" + view + "\">" + esc(s.title) + "</a></h3>"
                + "<div class=\"owner\">โดย <a href=\"http://writer.dek-d.com/" + esc(s.writer.username) + "/\">" + esc(s.writer.name) + "</a></div>"
                + "<p class=\"desc\">" + esc(s.abstr) + "</p>"
                + "<div class=\"ep\">" + ep + "</div>"
                + "<div class=\"time\">" + dekdDate(s.updated, true) + "</div>"
                + "<div class=\"view\">" + fmt(s.view) + " / " + fmt(s.viewAll) + "</div>"
                + "<div class=\"cm\">" + fmt(s.comment) + "</div>";
    }

    static final Pattern DEKD_STORY = Pattern.compile("/([^/]+)/story/(view|viewlongc)\\.php");

    /** writer.dek-d.com/{username}/story/view.php?id= (story page, chapter list) and viewlongc.php?id=&chapter= */
    private Reply dekdWriter(Req r) {
        Matcher m = DEKD_STORY.matcher(r.path);
        if (!m.matches()) return null;
        Story s = sites.get("DekD").story(r.qInt("id", -1));
        if (s == null || !s.writer.username.equals(m.group(1))) return null;
        if (m.group(2).equals("view")) return html(dekdViewPage(s));
        Chapter c = s.type == 1 ? null : s.chapter(r.qInt("chapter", -1));
        if (c == null) return null;
        String body = "<h1>" + esc(s.title) + "</h1>\n<h2>ตอนที่ " + c.n + " " + esc(c.name) + "</h2>\n"
                + "<p class=\"font_nu02\">" + dekdDate(c.date, true) + "</p>\n"
                + "<div class=\"story\">\n" + chapterHtml(c, "http://www.dek-d.com/img/chapter/" + s.id + "_" + c.n + ".png") + "</div>\n"
                + "<div id=\"floatwriter\">" + esc(s.writer.name) + "</div>";
        return html(page(s.title + " : " + c.name + " : Dek-D", body));
    }

    private String dekdViewPage(Story s) {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"story-head\"><h1>").append(esc(s.title)).append("</h1>\n")
                .append("<div class=\"head2\">อัพเดท ").append(dekdDate(s.updated, true)).append("</div>\n")
                .append("<p class=\"statlabel\">This month : ").append(fmt(s.view)).append("</p>\n")
                .append("<p class=\"statlabel\">Overall : ").append(fmt(s.viewAll)).append("</p>\n")
                .append("<div class=\"commentlabel\">").append(fmt(s.comment)).append(" ความคิดเห็น</div></div>\n");
        // A short story (type 1) shows its text here; a chaptered one its abstract and chapter list.
        if (s.type == 1) {
            Chapter c = s.chapters.get(0);
            b.append("<div class=\"story\">\n").append(chapterHtml(c, "http://www.dek-d.com/img/chapter/" + s.id + "_1.png")).append("</div>\n");
        } else {
            b.append("<div class=\"story\">").append(abstractHtml(s)).append("</div>\n<div class=\"chapter-list\">\n");
            for (Chapter c : s.chapters)
                b.append("<div class=\"chapter-item\"><div class=\"col-chapter-number\">").append(c.n).append("</div>")
                        .append("<div class=\"col-chapter-content\"><a href=\"").append(esc(dekdChapterUrl(s, c.n))).append("\" title=\"")
                        .append(esc(c.name)).append("\">").append(esc(c.name)).append("</a> <span class=\"date\">อัพเดท ")
                        .append(dekdDate(c.date, true)).append("</span></div></div>\n");
            b.append("</div>\n");
        }
        b.append("<div class=\"others\"><h3>เรื่องของ ").append(esc(s.writer.name)).append("</h3><table><tbody>\n");
        for (Story o : s.site.byWriter(s.writer))
            b.append("<tr><td><a href=\"").append(esc(dekdView(o))).append("\">").append(esc(o.title)).append("</a></td><td>")
                    .append(o.chapters.size()).append("</td><td>").append(fmt(o.view)).append("/").append(fmt(o.viewAll))
                    .append("</td><td>").append(fmt(o.comment)).append("</td><td>").append(Math.min(100, 50 + o.comment)).append("%</td></tr>\n");
        b.append("</tbody></table></div>");
        return page(s.title + " : Dek-D", b.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Hongsamut (web 1): www.hongsamut.com and hongsamut.com, everything under /main/

    static final Pattern HS_FICTION = Pattern.compile("/main/fiction/(\\d+)(/.*)?"),
            HS_BOOK = Pattern.compile("/main/(\\d+)/?"),
            HS_WRITER = Pattern.compile("/main/writer/(\\d+)/?");

    private Reply hongsamut(Req r) throws IOException {
        Site site = sites.get("Hongsamut");
        if (r.path.startsWith("/main/img/")) return storyImage(site, r.path, "/main/");
        if (r.path.equals("/main/images/Hongsamut_logo200x200.jpg")) return png("#808080", 48, 48);
        boolean hasSession = validSession(r.cookies.get("PHPSESSID"));
        Matcher m;
        String html = null;
        if (r.path.equals("/") || r.path.equals("/main/") || r.path.equals("/main")) {
            html = page("Hongsamut", "<h1>Hongsamut</h1>");
        } else if (r.path.equals("/main/fiction/list") || r.path.equals("/main/fiction/by-type")) {
            String by = r.path.endsWith("by-type") ? "by-type" : r.q("by", "");
            int type = r.qInt("type_id", -1);
            if (!site.cats.containsKey(type)) return null;
            String key;
            if (by.equals("latestUpdateChapter")) key = "updated";
            else if (by.equals("popular")) key = "view";
            else if (by.equals("by-type")) key = "id";
            else return null;
            List<Story> l = new ArrayList<>();
            for (Story s : site.stories) if (s.cat == type) l.add(s);
            String base = r.path.endsWith("by-type") ? "/main/fiction/by-type?type_id=" + type
                    : "/main/fiction/list?by=" + by + "&type_id=" + type;
            html = hsListPage(sorted(l, key), r.qInt("page", 1), SITE_PAGE, base, "page");
        } else if (r.path.equals("/main/site/search")) {
            String kw = r.q("keyword", "");
            String base = "/main/site/search?keyword=" + enc(kw) + "&ajax=yw0&type=" + r.q("type", "2");
            if (r.q("type", "2").equals("1")) {
                List<Writer> ws = new ArrayList<>();
                for (Writer w : site.writers.values()) if (matches(w.name, kw) || matches(w.username, kw)) ws.add(w);
                html = hsWriterList(site, ws, r.qInt("AdminInfo2_page", 1), base);
            } else {
                List<Story> l = new ArrayList<>();
                for (Story s : site.stories) if (matches(s.title, kw)) l.add(s);
                html = hsListPage(sorted(l, "updated"), r.qInt("InfoNiyai_page", 1), SITE_PAGE, base, "InfoNiyai_page");
            }
        } else if ((m = HS_WRITER.matcher(r.path)).matches()) {
            Writer w = site.writers.get(Integer.parseInt(m.group(1)));
            if (w == null) return null;
            List<Story> l = sorted(site.byWriter(w), "updated");
            html = hsListPage(l, 1, l.size(), "", "page");
        } else if ((m = HS_FICTION.matcher(r.path)).matches()) {
            Story s = site.story(Long.parseLong(m.group(1)));
            if (s == null) return null;
            html = hsBookPage(s);
        } else if ((m = HS_BOOK.matcher(r.path)).matches()) {
            // The chapter list the download service reads with its PHPSESSID.
            if (!hasSession) return status(403, "Forbidden: no session");
            Story s = site.story(Long.parseLong(m.group(1)));
            if (s == null) return null;
            html = hsBookPage(s);
        } else if (r.path.equals("/main/readBook") || r.path.equals("/main/readBook/")) {
            if (!hasSession) return status(403, "Forbidden: no session");
            int ep = r.qInt("episode", -1);
            Story s = ep > 0 ? site.story(ep / 100) : null;
            Chapter c = s == null ? null : s.chapter(ep % 100);
            if (c == null) return null;
            html = page(s.title + " - " + c.name, "<h1>" + esc(s.title) + "</h1>\n<h2>" + c.n + ". " + esc(c.name) + "</h2>\n"
                    + "<div class=\"DISSELECT\">\n" + chapterHtml(c, "http://www.hongsamut.com/main/img/chapter/" + s.id + "_" + c.n + ".png") + "</div>");
        }
        if (html == null) return null;
        Reply rep = html(html);
        if (!hasSession) rep.cookie("PHPSESSID", newSession());
        return rep;
    }

    static String hsCover(Story s) {
        return "http://www.hongsamut.com/main/img/cover/" + s.id + ".png";
    }

    /** A listing page: total in div.Bar, books in .list-view div[data-key], pager links inside .list-view. */
    static String hsListPage(List<Story> all, int pageNo, int per, String base, String pageParam) {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"Bar\">พบทั้งหมด ").append(fmt(all.size())).append(" รายการ</div>\n")
                .append("<div id=\"w0\" class=\"list-view\">\n<div class=\"items\">\n");
        for (Story s : slice(all, (Math.max(1, pageNo) - 1) * per, per)) {
            String href = "/main/fiction/" + s.id + "/story-" + s.id;
            b.append("<div class=\"item\" data-key=\"").append(s.id).append("\"><a href=\"").append(href).append("\"><img src=\"")
                    .append(hsCover(s)).append("\" alt=\"\"></a> <a href=\"").append(href).append("\">").append(esc(s.title))
                    .append("</a> <a href=\"/main/writer/").append(s.writer.id).append("\">").append(esc(s.writer.name)).append("</a></div>\n");
        }
        b.append("</div>\n").append(pager(all.size(), per, base, pageParam)).append("</div>");
        return page("Hongsamut", b.toString());
    }

    static String hsWriterList(Site site, List<Writer> all, int pageNo, String base) {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"Bar\">พบทั้งหมด ").append(fmt(all.size())).append(" รายการ</div>\n")
                .append("<div id=\"w1\" class=\"list-view\">\n<div class=\"items\">\n");
        for (Writer w : slice(all, (Math.max(1, pageNo) - 1) * SITE_PAGE, SITE_PAGE))
            b.append("<div class=\"item\" data-key=\"").append(w.id).append("\"><a href=\"/main/writer/").append(w.id).append("\">")
                    .append(esc(w.name)).append("</a> <span>").append(site.byWriter(w).size()).append(" เรื่อง</span></div>\n");
        b.append("</div>\n").append(pager(all.size(), SITE_PAGE, base, "AdminInfo2_page")).append("</div>");
        return page("Hongsamut", b.toString());
    }

    /** Links to every page (none when there is only one), base + "&" + pageParam + "=" + n. */
    static String pager(int total, int per, String base, String pageParam) {
        int n = pages(total, Math.max(1, per));
        if (n <= 1) return "";
        StringBuilder b = new StringBuilder("<ul class=\"pagination\">");
        for (int i = 1; i <= n; i++)
            b.append("<li><a href=\"").append(esc(base + "&" + pageParam + "=" + i)).append("\">").append(i).append("</a></li>");
        return b.append("</ul>\n").toString();
    }

    static String hsBookPage(Story s) {
        StringBuilder b = new StringBuilder();
        int n = s.chapters.size();
        b.append("<div class=\"WriterToggleBook\">\n")
                .append("<div class=\"WriterToggleBookImage\"><img src=\"").append(hsCover(s)).append("\" alt=\"\"></div>\n")
                .append("<div class=\"WriterToggleBookTextName\">").append(esc(s.title)).append("</div>\n")
                .append("<div class=\"WriterNamePen\">นามปากกา <a href=\"/main/writer/").append(s.writer.id)
                .append("\"><span class=\"WriterNamePenC\">").append(esc(s.writer.name)).append("</span></a></div>\n")
                .append("<div class=\"WriterToggleBookTextView\">View : ").append(fmt(s.view)).append(" | Share : ").append(fmt(s.comment)).append("</div>\n")
                .append("<div class=\"WriterToggleBookTextDesc\">หมวด : ").append(esc(s.site.cats.get(s.cat))).append(" | ลงแล้ว : ")
                .append(n).append(" ตอน | ").append(s.finished ? "จบแล้ว" : "ยังไม่จบ").append("</div>\n</div>\n")
                .append("<div class=\"DISSELECT\">").append(abstractHtml(s)).append("</div>\n")
                .append("<div class=\"WriterToggleBookCol2\"><div class=\"WriterToggleBookCol2_HeadTh\">").append(n).append(" ตอน</div>\n")
                .append("<div id=\"toggle-view\"><ul>\n");
        for (Chapter c : s.chapters)
            b.append("<li><a href=\"/main/readBook?id=").append(s.id).append("&amp;episode=").append(s.id * 100 + c.n).append("\">")
                    .append(c.n).append(". ").append(esc(c.name)).append("</a></li>\n");
        b.append("</ul></div></div>");
        return page(s.title, b.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Niyay (web 2): www.niyay.com and niyay.com (JSON API, story and chapter pages), image2.niyay.com

    /** Mongo-like 24-character ids: "5a" story, "5b" user, "5c" chapter (story id * 100 + n), "5d" pen name. */
    static String oid(String prefix, long n) {
        StringBuilder s = new StringBuilder(Long.toString(n));
        while (s.length() < 22) s.insert(0, '0');
        return prefix + s;
    }

    static long oidNumber(String oid, String prefix) {
        if (oid == null || oid.length() != 24 || !oid.startsWith(prefix)) return -1;
        try {
            return Long.parseLong(oid.substring(2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A story_id parameter: the number or the story's _id. */
    static Story niyayStory(Site site, String ref) {
        if (ref == null) return null;
        if (ref.matches("\\d+")) return site.story(Long.parseLong(ref));
        long n = oidNumber(ref, "5a");
        return n < 0 ? null : site.story(n);
    }

    static String niyayLogo(Writer w) {
        return "1_" + w.id + ".png";
    }

    static JsonObject niyayUserRef(Writer w) {
        JsonObject u = new JsonObject();
        u.addProperty("_id", oid("5b", w.id));
        u.addProperty("login", w.username);
        u.addProperty("yehyeh_user_id", w.id);
        u.addProperty("logo", niyayLogo(w));
        return u;
    }

    static JsonObject niyayApen(Writer w) {
        JsonObject a = new JsonObject();
        a.addProperty("_id", oid("5d", w.id));
        a.addProperty("apen_name", w.name);
        return a;
    }

    /** One entry of mobile_app/feed.php (no _id, so the app asks storyapi for the detail). */
    static JsonObject niyayFeedEntry(Story s) {
        JsonObject o = new JsonObject();
        o.addProperty("story_name", s.title);
        o.addProperty("story_id", s.id);
        o.addProperty("login", s.writer.username);
        o.addProperty("yehyeh_user_id", s.writer.id);
        o.addProperty("name", s.writer.name);
        o.addProperty("logo", niyayLogo(s.writer));
        o.addProperty("last_update", niyayUpdate(s.updated));
        return o;
    }

    /** The storyapi object of one story. */
    static JsonObject niyayStoryJson(Story s) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", oid("5a", s.id));
        o.addProperty("story_id", s.id);
        o.addProperty("story_name", s.title);
        o.addProperty("story_type_id", s.cat);
        o.addProperty("story_cover", "http://image2.niyay.com/img/cover/" + s.id + ".png");
        o.add("user_ref", niyayUserRef(s.writer));
        o.add("apen_name", niyayApen(s.writer));
        o.addProperty("view", s.viewAll);
        o.addProperty("story_intro", s.abstr);
        o.addProperty("story_detail", abstractHtml(s));
        o.addProperty("reg_date", isoDate(s.submitted));
        o.addProperty("last_update", niyayUpdate(s.updated));
        o.addProperty("story_status", s.finished ? 1 : 0);
        JsonArray refs = new JsonArray();
        for (Chapter c : s.chapters) refs.add(oid("5c", s.id * 100L + c.n));
        o.add("chapter_ref", refs);
        return o;
    }

    private Reply niyay(Req r) throws IOException {
        Site site = sites.get("Niyay");
        switch (r.path) {
            case "/mobile_app/feed.php": {
                String show = r.q("show", "LASTUPDATE");
                String catStr = r.q("cat", "").trim();
                int cat = catStr.isEmpty() ? -1 : r.qInt("cat", -2);
                List<Story> l = new ArrayList<>();
                for (Story s : site.stories) {
                    if (cat != -1 && s.cat != cat) continue;
                    if (show.equals("SEARCH") && !matches(s.title, r.q("search", ""))) continue;
                    l.add(s);
                }
                String key = show.equals("POPULAR") ? "view_all" : show.equals("NEW") ? "submitted" : "updated";
                int limit = r.qInt("limit", 20);
                JsonArray a = new JsonArray();
                for (Story s : slice(sorted(l, key), r.qInt("page", 0) * limit, limit)) a.add(niyayFeedEntry(s));
                return json(a);
            }
            case "/storyapi": {
                if (r.q.containsKey("user_ref")) {
                    JsonArray a = new JsonArray();
                    long uid = oidNumber(r.q("user_ref", ""), "5b");
                    Writer w = uid < 0 ? null : site.writers.get((int) uid);
                    if (w != null) for (Story s : sorted(site.byWriter(w), "updated")) a.add(niyayStoryJson(s));
                    return json(a);
                }
                Story s = niyayStory(site, r.q("story_id", null));
                return s == null ? null : json(niyayStoryJson(s));
            }
            case "/search": {
                JsonArray a = new JsonArray();
                for (Story s : sorted(site.stories, "updated")) if (matches(s.title, r.q("keyword", ""))) a.add(niyayStoryJson(s));
                return json(a);
            }
            case "/searchuser":
            case "/searchapen": {
                boolean apen = r.path.equals("/searchapen");
                JsonArray a = new JsonArray();
                for (Writer w : site.writers.values()) {
                    if (!matches(apen ? w.name : w.username, r.q("keyword", ""))) continue;
                    JsonObject o = apen ? niyayApen(w) : new JsonObject();
                    if (!apen) {
                        o.addProperty("_id", oid("5b", w.id));
                        o.addProperty("login", w.username);
                    }
                    o.add("user_ref", niyayUserRef(w));
                    a.add(o);
                }
                return json(a);
            }
            case "/mobile_app/synopsis.php": {
                Story s = niyayStory(site, r.q("id", null));
                return s == null ? null : html(page(s.title, abstractHtml(s)));
            }
            case "/story": {
                Story s = niyayStory(site, r.q("story_id", null));
                if (s == null) return null;
                if (r.xhr()) return json(niyayStoryJson(s));
                StringBuilder b = new StringBuilder();
                b.append("<h1>").append(esc(s.title)).append("</h1>\n<div class=\"writer\">").append(esc(s.writer.name)).append("</div>\n")
                        .append("<div class=\"story-intro\" ng-bind-html=\"storyDetail\">").append(abstractHtml(s)).append("</div>\n")
                        .append("<table id=\"chapterposition\" class=\"table\"><thead><tr><th>ตอนที่</th><th>ชื่อตอน</th><th>วันที่</th><th>เข้าชม</th></tr></thead>\n<tbody>\n");
                for (Chapter c : s.chapters)
                    b.append("<tr><td>").append(c.n).append("</td><td><a href=\"/chapter?chapter_id=").append(oid("5c", s.id * 100L + c.n))
                            .append("\">").append(esc(c.name)).append("</a></td><td>").append(niyayChapterDate(c.date)).append("</td><td>")
                            .append(fmt(s.viewAll / s.chapters.size())).append("</td></tr>\n");
                b.append("</tbody></table>");
                return html(page(s.title, b.toString()));
            }
            case "/chapter": {
                long n = oidNumber(r.q("chapter_id", null), "5c");
                Story s = n < 0 ? null : site.story(n / 100);
                Chapter c = s == null ? null : s.chapter((int) (n % 100));
                if (c == null) return null;
                String text = chapterHtml(c, "http://image2.niyay.com/img/chapter/" + s.id + "_" + c.n + ".png");
                if (r.xhr()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("_id", oid("5c", n));
                    o.addProperty("story_id", s.id);
                    o.addProperty("chapter_number", c.n);
                    o.addProperty("chapter_name", c.name);
                    o.addProperty("story_detail", text);
                    return json(o);
                }
                return html(page(s.title + " - " + c.name, "<h1>" + esc(c.name) + "</h1>\n<div class=\"chapter-detail\" ng-bind-html=\"chapterDetail\">\n"
                        + text + "</div>"));
            }
            case "/css/img/no1.png":
                return png("#a0a0a0", 48, 48);
            default:
                return null;
        }
    }

    static final Pattern NY_LOGO = Pattern.compile("/newlook/member/logo/(\\d_\\d)/1_(\\d+)\\.png");

    private Reply niyayImages(Req r) throws IOException {
        Site site = sites.get("Niyay");
        Matcher m = NY_LOGO.matcher(r.path);
        if (m.matches()) {
            Writer w = site.writers.get(Integer.parseInt(m.group(2)));
            if (w == null || !m.group(1).equals(niyayLogo(w).substring(0, 3))) return null;
            return png(String.format("#%06x", (w.id * 0x3b5f21) & 0xffffff), 32, 32);
        }
        return storyImage(site, r.path, "/");
    }

    // ---------------------------------------------------------------------------------------------
    // Tunwalai (web 3): www.tunwalai.com

    static final Pattern TW_CAT = Pattern.compile("/stories/search/(\\d+)/[^/]*"),
            TW_STORY = Pattern.compile("/story/(\\d+)/.+"),
            TW_CHAPTER = Pattern.compile("/chapter/(\\d+)/(\\d+)");

    static String twStoryUrl(Story s) {
        return "http://www.tunwalai.com/story/" + s.id + "/story-" + s.id;
    }

    private Reply tunwalai(Req r) throws IOException {
        Site site = sites.get("Tunwalai");
        if (r.path.startsWith("/img/")) return storyImage(site, r.path, "/");
        Matcher m;
        if ((m = TW_CAT.matcher(r.path)).matches()) {
            int cat = Integer.parseInt(m.group(1));
            if (!site.cats.containsKey(cat)) return null;
            String sort = r.q("sort", "update");
            String key = sort.equals("view") ? "view_all" : sort.equals("new") ? "submitted" : "updated";
            List<Story> l = new ArrayList<>();
            for (Story s : site.stories) if (s.cat == cat) l.add(s);
            return html(twListPage(sorted(l, key), r.qInt("page", 1), r.path + "?sort=" + enc(sort)));
        }
        if (r.path.equals("/stories/search") || r.path.equals("/writer/search")) {
            boolean byWriter = r.path.startsWith("/writer");
            String kw = r.q("keyword", "");
            List<Story> l = new ArrayList<>();
            for (Story s : site.stories)
                if (byWriter ? (matches(s.writer.name, kw) || matches(s.writer.username, kw)) : matches(s.title, kw)) l.add(s);
            return html(twListPage(sorted(l, "updated"), r.qInt("page", 1), r.path + "?keyword=" + enc(kw)));
        }
        if ((m = TW_STORY.matcher(r.path)).matches()) {
            Story s = site.story(Long.parseLong(m.group(1)));
            return s == null ? null : html(twStoryPage(s));
        }
        if ((m = TW_CHAPTER.matcher(r.path)).matches()) {
            Story s = site.story(Long.parseLong(m.group(1)));
            Chapter c = s == null ? null : s.chapter(Integer.parseInt(m.group(2)));
            if (c == null) return null;
            return html(page(s.title + " - " + c.name, "<h1>" + esc(s.title) + "</h1>\n<h2>ตอนที่ " + c.n + " " + esc(c.name) + "</h2>\n"
                    + "<div id=\"story-detail\">\n" + chapterHtml(c, "http://www.tunwalai.com/img/chapter/" + s.id + "_" + c.n + ".png") + "</div>"));
        }
        return null;
    }

    /** One link per story in .search-content-left; pager links carry page=N. */
    static String twListPage(List<Story> all, int pageNo, String base) {
        StringBuilder b = new StringBuilder("<div class=\"search-result\">\n");
        for (Story s : slice(all, (Math.max(1, pageNo) - 1) * SITE_PAGE, SITE_PAGE))
            b.append("<div class=\"search-content\"><div class=\"search-content-left\"><a href=\"").append(twStoryUrl(s)).append("\"><img src=\"http://www.tunwalai.com/img/cover/")
                    .append(s.id).append(".png\" alt=\"\"> ").append(esc(s.title)).append("</a></div><div class=\"search-content-right\"><a href=\"http://www.tunwalai.com/profile/")
                    .append(s.writer.id).append("\">").append(esc(s.writer.name)).append("</a> <span>").append(s.chapters.size()).append(" ตอน</span></div></div>\n");
        b.append("</div>\n").append(pager(all.size(), SITE_PAGE, base, "page"));
        return page("Tunwalai", b.toString());
    }

    static String twStoryPage(Story s) {
        StringBuilder b = new StringBuilder();
        b.append("<div id=\"story-content\">\n<div class=\"story-cover\"><img src=\"http://www.tunwalai.com/img/cover/").append(s.id).append(".png\" alt=\"\"></div>\n")
                .append("<h1>").append(esc(s.title)).append("</h1>\n")
                .append("<div class=\"story-profile\"><a href=\"http://www.tunwalai.com/profile/").append(s.writer.id)
                .append("\"><span id=\"main-story-profile-name\">").append(esc(s.writer.name)).append("</span></a></div>\n")
                .append("<p>หมวด : ").append(esc(s.site.cats.get(s.cat))).append("</p>\n")
                .append("<p>จำนวนตอน : ").append(s.chapters.size()).append("</p>\n")
                .append("<p>คนเข้าชมเดือนนี้ : ").append(fmt(s.view)).append("</p>\n")
                .append("<p>คนเข้าชมทั้งหมด : ").append(fmt(s.viewAll)).append("</p>\n")
                .append("<p>ความคิดเห็น : ").append(fmt(s.comment)).append("</p>\n")
                .append("<p>ปรับปรุงล่าสุด : ").append(tunwalaiDate(s.updated)).append("</p>\n</div>\n")
                .append("<div id=\"story-detail\">").append(abstractHtml(s)).append("</div>\n")
                .append("<table class=\"main-list-chapter\"><thead><tr><th>ตอน</th><th>วันที่</th><th>เข้าชม</th></tr></thead>\n<tbody>\n");
        for (Chapter c : s.chapters)
            b.append("<tr><td><a href=\"http://www.tunwalai.com/chapter/").append(s.id).append("/").append(c.n).append("\">").append(esc(c.name))
                    .append("</a></td><td>").append(tunwalaiDate(c.date)).append("</td><td>").append(fmt(s.viewAll / s.chapters.size())).append("</td></tr>\n");
        b.append("</tbody></table>");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(s.title) + "</title>\n"
                + "<meta property=\"og:title\" content=\"" + esc(s.title) + "\">\n"
                + "<meta property=\"og:url\" content=\"" + twStoryUrl(s) + "\"></head>\n<body>\n" + b + "\n</body></html>\n";
    }
}
