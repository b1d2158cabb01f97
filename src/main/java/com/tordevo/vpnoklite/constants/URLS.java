/*
 * Fixed URLs: the store page, the default mobile site, and vpnlite-scheme strings that identify
 * menu actions.
 */
package com.tordevo.vpnoklite.constants;

public interface URLS {
    String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.tordevo.vpnoklite";

    String OK_DEFAULT_URL = "https://m.ok.ru";

    /**
     * menu items
     */
    String MENU_REFRESH = "vpnlite://refresh";
    String MENU_URL = "vpnlite://url";
    String MENU_UP = "vpnlite://up";
    String MENU_SETTINGS = "vpnlite://settings";
}
