package com.velratix.readdekd;

import com.google.gson.JsonObject;

/**
 * DekD's listing and search ajax, asked with the JSON body the listing code builds.
 */
class WebViewInterface {
    JsonObject ajaxDekD(String jsonBody) throws Exception {
        // Needs ContentFragment.ctx set before the first call.
        return ContentFragment.getJsonAjax(ContentFragment.ctx.getString(R.string.ajaxUrl), "DekD", jsonBody, null);
    }
}
