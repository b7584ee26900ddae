package com.dalvifen.dictbox.model;

/** A site of a list with the time (ms) it was last added or visited. */
public class HistoryItem extends SiteEntry {
    public long time;

    public HistoryItem(String title, String link, long time) {
        super(title, link);
        this.time = time;
    }
}
