/*
 * Wraps a platform CookieManager and forwards every call to it, while also keeping its own static
 * table of cookie strings keyed by a URL's scheme and authority. Cookie writes are parsed and
 * merged into that table before being passed on. getCookie answers from the table, first merging
 * in the wrapped manager's current value on API 21 and up. The updateCookie methods overwrite
 * entries from the wrapped manager, and every remove call clears the whole table, which all
 * instances share.
 */
package com.velratix.readdekd;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Hashtable;

@SuppressWarnings({"unused", "WeakerAccess"})
class CookieManagerExt extends CookieManager {
    // Maps a getDomain key to name=value pairs joined by "; ". It is static, so every instance and
    // every wrapped manager shares it.
    private static Hashtable<String, String> cks = new Hashtable<>();
    private CookieManager ckm = CookieManager.getInstance();

     CookieManagerExt() {
        this.ckm = CookieManager.getInstance();
    }

     CookieManagerExt(CookieManager ckm) {
        this.ckm = ckm;
    }

    @Override
    public void setAcceptCookie(boolean accept) {
        ckm.setAcceptCookie(accept);
    }

    @Override
    public boolean acceptCookie() {
        return ckm.acceptCookie();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        ckm.setAcceptThirdPartyCookies(webView, accept);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean acceptThirdPartyCookies(WebView webview) {
        return ckm.acceptThirdPartyCookies(webview);
    }

    // Merges value into the entry for url's key. Old pairs are parsed first, and new ones
    // overwrite any pair of the same name. Parts without '=' (such as Secure) are dropped.
    // Example: stored "a=1; b=2" plus "b=3; Path=/; Domain=x.com" leaves a=1 and b=3, joined in
    // Hashtable iteration order rather than insertion order.
    private void _setCookie(String url, String value) {
        String d = getDomain(url);
        if (d != null && d.length() > 0) {
            String org = cks.get(d);
            if (org == null) org = "";
            String[] pairs = org.split(";");

            Hashtable<String, String> h = new Hashtable<>();

            for(String k : pairs){
                String[] pair = k.split("=",2);
                if(pair.length!=2) continue;
                h.put(pair[0].trim(), pair[1].trim());
            }

            if (value == null) value = "";
            // Only the exact text "Path=/" is stripped here. Other Path values are dropped later
            // by the name check.
            value = value.replaceAll("Path=/", "");
            pairs = value.split(";");

            String sD = null;
            for(String k : pairs) {
                String[] pair = k.split("=", 2);
                if (pair.length != 2) continue;
                // Any name containing "domain", in any case, is taken as the Domain attribute and
                // kept out of the stored pairs, as are the Path, Expires, Max-Age and SameSite
                // attributes.
                String n = pair[0].trim().toLowerCase();
                if (n.contains("domain")) {
                    sD = pair[1].trim().toLowerCase();
                } else if (!n.matches("path|expires|max-age|samesite")) h.put(pair[0].trim(), pair[1].trim());
            }

            ArrayList<String> aTxt = new ArrayList<>();
            for(String t : h.keySet()) aTxt.add(t + "=" + h.get(t));
            String nVal = TextUtils.join("; ",aTxt);
            if(sD!=null&&sD.length()>0) {
                for(String nd : cks.keySet()) {
                    if (nd.toLowerCase().contains(sD)) {
                        cks.put(nd, nVal);
                        Log.d("CK-set2", nd+" = "+nVal);
                    }
                }
            }

            cks.put(d,nVal);
        }
    }

    @Override
    public void setCookie(String url, String value) {
        _setCookie(url, value);
        ckm.setCookie(url, value);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        _setCookie(url, value);
        ckm.setCookie(url, value, callback);
    }

    @Override
    public String getCookie(String url) {
        // On API 21 and up, the wrapped manager's cookie for url is merged in first, so pairs set
        // outside this wrapper appear here. A null from it leaves the stored pairs unchanged. The
        // result is "" when the key has no entry.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) _setCookie(url, ckm.getCookie(url));
        String T = cks.get(getDomain(url));
        if(T==null) T = "";
        return T;
    }

    private String getDomain(String url) {
        Uri.Builder BD = Uri.parse(url).buildUpon();
        BD.clearQuery();
        BD.fragment(null);
        BD.path("");
        return BD.build().toString();
    }

    public void updateCookie() {
        // iterate over a copy, entries may be removed inside the loop
        for(String d : new ArrayList<>(cks.keySet())) {
            // Replaces each entry wholesale with the wrapped manager's string and drops entries it
            // no longer has; nothing is merged.
            String S = ckm.getCookie(d);
            if(S==null) cks.remove(d);
            else cks.put(d, S);
        }
    }

    // Same refresh for one key. A failing lookup is logged and counts as no cookie, which removes
    // the entry.
    void updateCookie(String url) {
        String d = getDomain(url);
        if(d!=null&&d.length()>0) {
            String S = null;
            try {
                S = ckm.getCookie(d);
            }
            catch (Exception e) {
                Log.d("updateCookie", d);
                e.printStackTrace();
            }
            if(S==null) cks.remove(d);
            else cks.put(d, S);
        }
    }

    @Override
    public void removeSessionCookie() {
        ckm.removeSessionCookie();
        // The table keeps no expiry or session flag per cookie, so any removal clears all of it.
        cks.clear();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void removeSessionCookies(ValueCallback<Boolean> callback) {
        ckm.removeSessionCookies(callback);
        cks.clear();
    }

    @Override
    public void removeAllCookie() {
        ckm.removeAllCookie();
        cks.clear();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void removeAllCookies(ValueCallback<Boolean> callback) {
        ckm.removeAllCookies(callback);
        cks.clear();
    }

    @Override
    public boolean hasCookies() {
        return ckm.hasCookies();
    }

    @Override
    public boolean hasCookies(boolean privateBrowsing) {
        return ckm.hasCookies(privateBrowsing);
    }

    @Override
    public String getCookie(String url, boolean privateBrowsing) {
        // Bypasses the table and answers straight from the wrapped manager.
        return ckm.getCookie(url, privateBrowsing);
    }

    @Override
    public void removeExpiredCookie() {
        ckm.removeExpiredCookie();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void flush() {
        ckm.flush();
    }

    protected boolean allowFileSchemeCookiesImpl() {
        throw new AbstractMethodError();
    }

    protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
        throw new AbstractMethodError();
    }
}
