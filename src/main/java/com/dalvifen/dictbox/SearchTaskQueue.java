package com.dalvifen.dictbox;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's word searches not yet shown. cancelAll drops them, so a search for an older
 * prefix cannot show its words after a newer one.
 */
public class SearchTaskQueue {
    private static final SearchTaskQueue instance = new SearchTaskQueue();
    private final List<SearchWordRunnable> tasks = new ArrayList<SearchWordRunnable>();

    public static SearchTaskQueue getInstance() {
        return instance;
    }

    synchronized void add(SearchWordRunnable task) {
        tasks.add(task);
    }

    synchronized void remove(SearchWordRunnable task) {
        tasks.remove(task);
    }

    public synchronized void cancelAll() {
        for (SearchWordRunnable task : tasks)
            task.cancelled = true;
        tasks.clear();
    }
}
