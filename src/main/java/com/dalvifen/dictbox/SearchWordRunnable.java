package com.dalvifen.dictbox;

import android.os.Handler;
import android.os.Looper;

import com.dalvifen.dictboxxth.R;

import java.util.List;

/**
 * Looks up the words of the installed dictionaries that match the typed text, off the main
 * thread, and shows them in the main screen's list while the search box still holds that text.
 * No match gives one "translate online" row; a phrase is also translated (pinned rows).
 */
class SearchWordRunnable implements Runnable {
    final MainActivity activity;
    final String word;
    volatile boolean cancelled;

    SearchWordRunnable(MainActivity activity, String word) {
        this.activity = activity;
        this.word = word;
        SearchTaskQueue.getInstance().add(this);
    }

    @Override
    public void run() {
        if (cancelled)
            return;
        final List results = DictionaryManager.getInstance().searchWords(word.trim(), null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SearchTaskQueue.getInstance().remove(SearchWordRunnable.this);
                if (cancelled || activity.searchInput2 == null
                        || !word.equals(activity.searchInput2.getText().toString()))
                    return;
                if (results.size() == 0) {
                    WordItem emptyRow = new WordItem(word.trim(), null);
                    emptyRow.note = activity.getString(R.string.translate_online);
                    emptyRow.flag = true;
                    results.add(emptyRow);
                }
                activity.dictionaries = results;
                activity.refreshWordAdapter();
                if (word.trim().contains(" "))
                    activity.translateInput();
            }
        });
    }
}
