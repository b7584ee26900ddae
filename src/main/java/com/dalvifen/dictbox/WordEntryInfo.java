/*
 * Read access to a list entry's text, languages, count, timestamp and display attributes, plus a
 * setter for its mark; WordEntry implements it.
 */
package com.dalvifen.dictbox;

public interface WordEntryInfo {
	public String getTimestamp();
	public String getWord();
	public void setMarked(boolean marked);
	public String getDefinition();
	public String getDisplayText();
	public String getNotes();
	public String getHint();
	public int getStyle();
	public int getSection();
	public int getPriority();
	public boolean isHidden();
	public boolean isMarked();
	public boolean isFlagged();
	public int getCount();
	public String getDestLang();
	public String getSourceLang();
}
