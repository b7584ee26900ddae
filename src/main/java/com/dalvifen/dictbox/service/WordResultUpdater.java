/*
 * Applies suggestion results on the main thread: stale results for text no longer in the input are
 * dropped, an empty result gets one "translate online" row, and the list opens unless the word was
 * already searched.
 */
package com.dalvifen.dictbox.service;

import android.view.View;

import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictboxxth.R;

import java.util.List;

class WordResultUpdater implements Runnable {
	final WordLookupTask task;
	final List results;

	@Override
	public void run() {
		// Typing may have changed the input while the search ran; results for older text are
		// discarded.
		if (!task.word.equals(task.floating.wordInput.getText().toString())) {
			return;
		}

		// An empty result gets one flagged row carrying the translate-online note, so the list is
		// never shown empty.
		if (results != null && results.size() == 0) {
			WordItem emptyRow = new WordItem(task.word, null);
			emptyRow.note = task.floating.getString(R.string.translate_online);
			emptyRow.flag = true;
			results.add(emptyRow);

			ServiceFloating.WordListAdapter wordListAdapter = task.floating.new WordListAdapter(task.floating.getApplicationContext(), R.layout.listview_item_word_popup, (WordEntryInfo[]) results.toArray(new WordEntryInfo[]{}));


			task.floating.wordList.setAdapter(wordListAdapter);

			// A word equal to lastQuery was already searched, so the suggestion list stays closed.
			if (task.word.equals(task.floating.lastQuery)) {
				task.floating.wordList.setVisibility(View.GONE);
			} else {
				task.floating.wordList.setVisibility(View.VISIBLE);
			}
		} else {
			ServiceFloating.WordListAdapter wordListAdapter = task.floating.new WordListAdapter(task.floating.getApplicationContext(), R.layout.listview_item_word_popup, (WordEntryInfo[]) results.toArray(new WordEntryInfo[]{}));

			task.floating.wordList.setAdapter(wordListAdapter);
			if (task.word.equals(task.floating.lastQuery)) {
				task.floating.wordList.setVisibility(View.GONE);
			} else {
				task.floating.wordList.setVisibility(View.VISIBLE);
			}
		}

	}

	WordResultUpdater(WordLookupTask ref, List res) {
		task = ref; results = res;
	}
}
