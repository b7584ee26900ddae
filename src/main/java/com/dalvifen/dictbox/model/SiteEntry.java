package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.ApiUtils;

/** A web site of the browser's lists: its title and address. */
public class SiteEntry {
    public String title;
    /** The address; one starting with "/" is a page of the app's server. */
    public String link;

    public SiteEntry(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String url() {
        return link.startsWith("/") ? ApiUtils.buildUrl(link) : link;
    }
}
