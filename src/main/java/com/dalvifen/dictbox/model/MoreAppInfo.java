package com.dalvifen.dictbox.model;

/** An app of the "More apps" list. */
public class MoreAppInfo {
    public String title;
    public String bundleId;
    public String iconUrl;
    public String targetUrl;
}
