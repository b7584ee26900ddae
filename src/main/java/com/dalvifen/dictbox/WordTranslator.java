package com.dalvifen.dictbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvifen.dictbox.model.OnlineTranslator;

/**
 * The online translator as a dictionary: its section is shown first in a lookup with a placeholder
 * (fetchBody) that the translation fills once it arrives.
 */
public class WordTranslator extends AbstractDictionary implements HeaderDictionary {
	public String sourceLang;
	public String targetLang;
	/** The target language again, under the name the floating window reads. */
	public String lang;
	/** The text last translated. */
	public String originalText;
	Context context;
	DictionaryListener listener;
	AsyncTask<String, Void, String> task;

	/** The caller passes true for the last argument, which this dictionary doesn't use. */
	public WordTranslator(Context context, String sourceLang, String targetLang, boolean unused) {
		super();
		this.context = context;
		this.sourceLang = sourceLang;
		this.targetLang = targetLang;
		this.lang = targetLang;
		z = sourceLang;
		A = targetLang;
	}

	@Override
	public String n() {
		return "translator";
	}

	@Override
	public String getName() {
		return "Translator";
	}

	/** Nothing to prepare: each text is sent to the server when it is translated. */
	public void init() {
	}

	/** The section's body until the translation arrives. */
	public String fetchBody(String word) {
		return "<div style='text-align:left' id='" + n() + "-def'> <img class='db' /> </div>";
	}

	/** The flash cards' name for fetchBody. */
	public String getMeaning(String word) {
		return fetchBody(word);
	}

	/** Who hears the running translation's answer; null drops it. */
	public void setListener(DictionaryListener listener) {
		this.listener = listener;
	}

	/** Stops a running translation. */
	public void release() {
		if (task != null)
			task.cancel(true);
	}

	/** Blocks until the server answers; null when it can't be reached. */
	public String translate(String text) {
		originalText = text;
		return OnlineTranslator.fetchTranslation(text, sourceLang, targetLang);
	}

	/** Translates in the background and answers the listener on the main thread. */
	public void translate(final String text, DictionaryListener listener) {
		this.listener = listener;
		task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return translate(text);
			}

			@Override
			protected void onPostExecute(String result) {
				DictionaryListener current = WordTranslator.this.listener;
				if (current == null)
					return;
				if (result == null)
					current.onError(WordTranslator.this, text);
				else
					current.onResult(WordTranslator.this, text, result, true);
			}
		};
		ApiUtils.executeTask(task, text);
	}

	@Override
	public void lookupAsync(String word, DictionaryListener listener) {
		translate(word, listener);
	}
}
