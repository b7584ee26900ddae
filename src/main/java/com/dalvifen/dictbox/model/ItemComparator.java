/*
 * Sorts HistoryItems newest first by comparing b's time to a's, with no overflow.
 */
package com.dalvifen.dictbox.model;

import java.util.Comparator;

/** Most recently visited first. */
public class ItemComparator implements Comparator<HistoryItem> {
    @Override
    public int compare(HistoryItem a, HistoryItem b) {
        return Long.compare(b.time, a.time);
    }
}
