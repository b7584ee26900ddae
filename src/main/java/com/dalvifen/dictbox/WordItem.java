/*
 * Holds one word row that implements WordEntryInfo. Equality and hashing use the word text
 * exactly, while sorting compares it ignoring case. Several interface getters map onto fields:
 * isHidden to flag, isFlagged to selected, getHint to note, getPriority to position, getSection to
 * rank, and getStyle to count. The other getters return fixed values.
 */
package com.dalvifen.dictbox;

public class WordItem implements Comparable<WordItem>, WordEntryInfo {

	public String text;

	public int rank;
	public int position;

	public String word = "";
	public int count = 0;

	public AbstractDict data;

	public   boolean flag = false;
	
	public   String note = "";
	
	public boolean selected = false;

	/** Where the translation in note can be seen online (pinned translation rows). */
	public String url;

	/**
	 * count starts at 1 and is exposed through getStyle. getCount returns 0 regardless.
	 */
	public WordItem(String aword, AbstractDict info) {
		this.word = aword;
		data = info;
		count = 1;
	}

	/**
	 * Only word is compared, which matches hashCode, so two items for the same word in different
	 * dictionaries are equal.
	 */
	@Override
	public boolean equals(Object o) {
		WordItem wi = (WordItem) o;
		return word.equals(wi.word);
	}

	@Override
	public String getTimestamp() {
		return "";
	}

	@Override
	public String getSourceLang() {
		return null;
	}

	@Override
	public boolean isHidden() {

		return flag;
	}

	@Override
	public String getNotes() {

		return null;
	}

	@Override
	public void setMarked(boolean marked) {

	}

	@Override
	public String getHint() {

		return note;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int hashCode() {

		return word.hashCode();
	}

	@Override
	public boolean isFlagged() {

		return selected;
	}

	@Override
	public String getWord() {
		return word;
	}

	@Override
	public boolean isMarked() {

		return false;
	}

	@Override
	public String getDefinition() {

		return null;
	}

	@Override
	public String getDestLang() {

		return null;
	}

	@Override
	public int getPriority() {
		return position;
	}

	@Override
	public int getSection() {
		return rank;
	}

	@Override
	public int getStyle() {
		return count;
	}

	@Override
	public String getDisplayText() {

		return null;
	}

	/**
	 * Ignores case, so "Apple" and "apple" compare as 0 even though equals reports them as
	 * different.
	 */
	@Override
	public int compareTo(WordItem another) {
		return word.compareToIgnoreCase(another.word);
	}
}
