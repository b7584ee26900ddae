package com.dalvifen.dictbox.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the word-list choosers: display name, file name of the list and its kind (1 Bookmarks,
 * 2 custom, 3 manage, 4 History, 6 Notes, 7/10 bundled list, 8 Remembered, 9 flash cards,
 * 11 separator). Custom lists are stored as json in the "wordlist-info" preference.
 */
public class WordListItem {
	public String name;
	public String fileName;
	public int type;
	public int wordCount;
	public boolean checked;
	public JSONObject json;

	public WordListItem(String name, String fileName, int type) {
		this(name, fileName, type, 0);
	}

	public WordListItem(String name, String fileName, int type, int wordCount) {
		this.name = name;
		this.fileName = fileName;
		this.type = type;
		this.wordCount = wordCount;
		refresh();
	}

	public WordListItem(JSONObject json) {
		this.json = json;
		name = json.optString("name");
		fileName = json.optString("file-name");
		type = json.optInt("type", 2);
	}

	/** Writes name, file name and kind back into json. */
	public void refresh() {
		if (json == null)
			json = new JSONObject();
		try {
			json.put("name", name);
			json.put("file-name", fileName);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
