/*
 * Runs a suggestion search for lookupWord on a background thread and posts the result list to the
 * main thread, where WordResultUpdater applies it.
 */
package com.dalvifen.dictbox.service;

import android.os.Handler;
import android.os.Looper;

import com.dalvifen.dictbox.DictionaryManager;

import java.util.List;

class WordLookupTask implements Runnable {
	final ServiceFloating floating;
	final String word;

	@Override
	public void run() {
		final List results = DictionaryManager.getInstance().searchWords(word.trim(), null);

		new Handler(Looper.getMainLooper()).post(new WordResultUpdater(this, results));
	}

	WordLookupTask(ServiceFloating serviceRef, String searchWord) {
		floating = serviceRef; word = searchWord;
	}
}
