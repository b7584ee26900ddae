/*
 * Holds one saved word together with its meaning, notes, look-up count, language pair and creation
 * time. Gson serialises only the @Expose fields. The constructor stamps the current time at both
 * second and millisecond precision, and the getters turn null text into empty strings. Equality
 * compares the word and both languages, while hashCode and compareTo use the word alone;
 * WordList's indexOf and contains calls depend on this equality.
 */
package com.dalvifen.dictbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WordEntry implements Comparable<WordEntry>, WordEntryInfo {
	

	@Expose
	@SerializedName(value="word")
	public String word;
	

	@Expose
	@SerializedName(value="meaning")
	public String meaning;
	

	@Expose
	@SerializedName(value="notes")
	public String notes;
	
	@Expose
	@SerializedName(value="count")
	public int count = 1;
	
	@Expose
	@SerializedName(value="source-lang")
	public String sourceLang;
	
	@Expose
	@SerializedName(value="dest-lang")
	public String destLang;
	
	/**
	 * WordList.addOrUpdateWord sets this to the definition when its isBingTrans flag is true.
	 */
	@Expose
	@SerializedName(value="bing-trans")
	public String bingTrans;
	
	private boolean marked = false;
	public boolean flagged = false;
	@Expose
	@SerializedName(value="creation-date")
	public String creationDate;
	
	@Expose
	@SerializedName(value="creation-date-ext")
	public String creationDateExt;
	
	
	public WordEntry(String word)
	{
		super();
		
		this.word = word;
		if (this.word == null)
			this.word = "";
		
		Date date = new Date();
		// Second precision, for example "2020-01-02-03-04-05"; the Ext form appends milliseconds,
		// giving "-123".
		this.creationDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format( date );
		this.creationDateExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(date);
	
	}
	
	/**
	 * Returns null for text that does not parse. DateFormat.parse ignores trailing text, so a
	 * millisecond creationDateExt string also parses, with its milliseconds dropped.
	 */
	public static Date parseDate(String dateString)
	{
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date date = null;
		try {
			date = format.parse(dateString);
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	/**
	 * Prefers the millisecond stamp, falls back to creationDate when that stamp is null or empty,
	 * and returns "" when neither is set.
	 */
	public String getTimestamp() {
		String timestamp ="";
		if (this.creationDateExt != null && !this.creationDateExt.equals(""))
		{
			timestamp = this.creationDateExt;
		}else if (this.creationDate != null)
			timestamp = this.creationDate;
		return timestamp;
	}
	/**
	 * The argument is cast without a type check, so an object that is not a WordEntry throws
	 * ClassCastException. The languages are compared through getters that map null to "", so
	 * ("run", null, "fr") equals ("run", "", "fr"). The result is false when either word is null.
	 */
	public boolean equals(Object obj)
	{
		WordEntry entry = (WordEntry)obj;
		boolean b = false;
		
		if (entry.word != null && this.word != null)
		{
			b = entry.word.equals(this.word);
			if (b)
			{
				b=  entry.getSourceLang().equals(this.getSourceLang()) && entry.getDestLang().equals(this.getDestLang());
			}
		}
		return b;
			
	}
	/**
	 * Uses only the word, which is consistent with equals because equal entries share their word.
	 * It throws if word was set to null after construction.
	 */
	public int hashCode()  {  
	    return (this.word.hashCode());  
	}
	
	
	@Override
	public String toString()
	{
		return "(word: " + this.word + " | date: " + this.creationDate + ")";
	}
	
	public String getWord() {
		String w = this.word;
		if (w == null)
			w = "";
		return w;
	}


	public String getDefinition() {
		String d = this.meaning;
		if (d == null)
			d = "";
		return d;
	}

	public String getNotes() {
		String result = "";
		if (this.notes != null && !this.notes.equals("")){
			result = this.notes;
		}
		
		return result;
	}



	/**
	 * Non-empty notes take priority over the meaning; if neither is set, the result is "".
	 */
	public String getDisplayText()
	{
		String text = "";
		if (this.notes != null && this.notes.length() > 0)
		{
			text = this.notes;
		}else if (this.meaning != null)
		{
			text = this.meaning;
		}
		return text;
	}

	/**
	 * Returns -1 when either word is null, whichever side it is on.
	 */
	@Override
	public int compareTo(WordEntry some){
		int result = -1;
		if (this.word != null && some.word != null)
		{
			result = this.word.compareTo(some.word);
		}
		return result;
	}

	@Override
	public String getHint() {
		return null;
	}


	

	/**
	 * Adds a leading tab and turns newlines into HTML breaks, so "a\nb" becomes "\ta<br/>b".
	 */
	public String getFormattedNotes() {
		String result = "";
		if (!getNotes().equals("")){
			result = "\t" + this.notes.replace("\n", "<br/>");
		}
		return result;
	}


	/**
	 * Builds the payload used in delete events. Notes are included only when non-empty, and the
	 * meaning and languages are left out.
	 */
	public Map toMap() {
		Map result = new HashMap();
		result.put("word", this.word);
		result.put("count", this.count);
		result.put("creation-date", this.creationDate);
		if (this.notes != null && this.notes.length() > 0)
			result.put("notes", this.notes);
		
		return result;
	}


	@Override
	public String getSourceLang() {
		String lang = this.sourceLang;
		if (lang == null)
			lang = "";
		return lang;
	}

	@Override
	public String getDestLang() {
		String lang = this.destLang;
		if (lang == null)
			lang = "";
		return lang;
		
	}

	/**
	 * Fixed values: style 1, never hidden, section 0 and priority 0.
	 */
	@Override
	public int getStyle() {
		return 1;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public int getSection() {
		return 0;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	@Override
	public boolean isFlagged() {
		return this.flagged;
	}

	@Override
	public boolean isMarked() {
		return this.marked;
	}

	@Override
	public int getCount() {
		return this.count;
	}

	

}
