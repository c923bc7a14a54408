/*
 * Stand-in for the BuildConfig class that the Android Gradle build generates; this Maven build has
 * no such step, so the class is written by hand with only the members the code reads. The flavour
 * switches and the service addresses are settings: each is read once, when the class loads, from
 * a system property, with the shipped value as the default. For example, starting the JVM with
 * -Diptv.hotel_mode=true gives the hotel flavour, and -Diptv.panel_url=http://127.0.0.1:8080/
 * points the app at a local panel.
 */
package com.velvolin.iptv;

public final class BuildConfig {
    private BuildConfig() {
    }

    /** Hotel flavour: room entry, the room wait and the staff code. Property iptv.hotel_mode, default false. */
    public static final boolean HOTEL_MODE = Boolean.getBoolean("iptv.hotel_mode");

    /** Activation-code flavour: code pairing and the account screen. Property iptv.activation_codes, default false. */
    public static final boolean ACTIVATION_CODES = Boolean.getBoolean("iptv.activation_codes");

    /** Base address of the operator's panel. Property iptv.panel_url, default https://portal.example/. */
    public static final String PANEL_URL = System.getProperty("iptv.panel_url", "https://portal.example/");

    /** Base address that problem reports are posted to. Property iptv.report_url, default https://reports.example/. */
    public static final String REPORT_URL = System.getProperty("iptv.report_url", "https://reports.example/");

    /** Base address of the country guide feeds (a feed is BASE/code.xml.gz). Property iptv.epg_feed_url, default https://epg.example/guides/. */
    public static final String EPG_FEED_URL = System.getProperty("iptv.epg_feed_url", "https://epg.example/guides/");

    /** Base address of the WARP registration service. Property iptv.warp_url, default https://warp.example/. */
    public static final String WARP_URL = System.getProperty("iptv.warp_url", "https://warp.example/");
}
