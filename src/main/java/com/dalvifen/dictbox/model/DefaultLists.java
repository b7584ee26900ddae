/*
 * Builds, at construction, a Gson-serializable snapshot of word lists. It holds four fixed entries
 * followed by the user's lists, and each one is fetched from WordListManager by file name and
 * relabelled with its item's file name and display name.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DefaultLists {
	@Expose
    @SerializedName(
            value = "lists"
    )
	public List<WordList> lists = new ArrayList<WordList>();

	public DefaultLists (boolean loaded) {
		List<WordListItem> predefined = new ArrayList<WordListItem>();
		predefined.add(new WordListItem("Remembered", "Remembered", 8));
		predefined.add(new WordListItem("Bookmarks", "Bookmarks", 1));
		predefined.add(new WordListItem("History", "History", 4));
		predefined.add(new WordListItem("Notes", "Notes", 6));
		predefined.addAll(WordListManager.getInstance().getUserWordLists());
		for (WordListItem item: predefined) {
			WordList list = WordListManager.getInstance().getWordList(item.fileName);
			// Copying the item's labels onto the fetched list makes the serialized entry carry
			// them.
			list.fileName = item.fileName;
			list.name = item.name;
			lists.add(list);
		}
	}
}
