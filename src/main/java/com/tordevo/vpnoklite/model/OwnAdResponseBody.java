/*
 * Gson model of an ad response: the JSON field "ad" fills html and "url" fills clickUrl, both
 * exposed read-only.
 */
package com.tordevo.vpnoklite.model;

import com.google.gson.annotations.SerializedName;

public class OwnAdResponseBody {
    @SerializedName("ad")
    private String html;

    @SerializedName("url")
    private String clickUrl;

    public String getHtml() {
        return html;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
