package com.dalvifen.dictbox;

/**
 * Online dictionary of one language (English for the app), looked up through DictionaryFetcher.
 * Its section starts hidden and is filled in when the meaning arrives.
 */
public class EnglishDictionary extends AbstractDictionary {
	String lang;

	/** The caller passes placeholders for the last two, which this dictionary doesn't use. */
	public EnglishDictionary(String lang, String unused1, String unused2) {
		super();
		this.lang = lang;
	}

	@Override
	public String n() {
		return "endict";
	}

	@Override
	public String getName() {
		return "Online Dictionary";
	}

	@Override
	public String f(String word) {
		return "<div style='text-align:left' id='endict-def'> <img class='db' /> </div>";
	}

	@Override
	public void lookupAsync(String word, DictionaryListener listener) {
		if (word != null)
			DictionaryFetcher.getInstance().searchEnglishDictionary(listener, this, lang, word);
	}
}
