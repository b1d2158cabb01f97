package com.tordevo.vpnvklite.model;

/**
 * The answer of VK's utils.checkLink: link is where the checked link leads.
 */
public class OuterLinkResponse {

    private String link;

    public String getLink() {
        return link;
    }
}
