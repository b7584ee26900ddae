/*
 * Mutable record for one dictionary entry. Each constructor fills only some fields; the rest keep
 * the defaults declared below, so text fields start as empty strings and tag, list and extras
 * start null.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.DictRecord;
import com.dalvifen.dictbox.WordList;

import java.util.Map;

public class DictEntry {
	public DictEntry (long id) {
		this.id = id;
	}

	public DictEntry (String word) {
		this.word = word;
		
	}
	/**
	 * The int id widens into the long field.
	 */
	public DictEntry (String word, int id, String example, boolean flagged, String phonetic, String meaning, boolean pinned) {
		this.word = word;
		this.id = id;
		this.phonetic = phonetic;
		this.meaning = meaning;
		this.example = example;
		this.flagged = flagged;
		this.pinned = pinned;
	}
	public String word = "";
	public long id;
	public String phonetic = "";
	public String meaning = "";
	public String example = "";
	public boolean flagged = false;
	public boolean pinned = false;
	public DictRecord tag;
	public WordList list;
	public Map extras;
}
