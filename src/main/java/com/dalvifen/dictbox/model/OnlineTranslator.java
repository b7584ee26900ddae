package com.dalvifen.dictbox.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictboxxth.R;

/**
 * Translates a text through the app server's translate endpoint (ApiUtils.buildUrl, so the server-url
 * setting decides where it goes) and reports to its listener; OfflineTranslator reports the same way.
 */
public class OnlineTranslator {

	/** Translator callbacks; code is the translator's type (1 online, 9 offline). */
	public interface TranslationListener {
		void onTranslatingStarted(int code);

		void onTranslationReceived(int code, String result, boolean source);

		/** The request ended without a translation. */
		void onTranslationDone(int code);
	}

	protected Context context;
	protected int translatorType;
	protected TranslatorState state;
	protected TranslationListener listener;

	public OnlineTranslator(Context context) {
		this.context = context;
		translatorType = 1;
		initState();
	}

	public void setListener(TranslationListener listener) {
		this.listener = listener;
	}

	/** The translation of text from one language to another, or null when the server can't be reached. */
	public static String fetchTranslation(String text, String from, String to) {
		return ApiUtils.fetchBodySafe(ApiUtils.buildUrl("/translate?sl=" + Uri.encode(from) + "&tl=" + Uri.encode(to)
				+ "&q=" + Uri.encode(text)));
	}

	public void translate(final String text, final String from, final String to) {
		state.status = 2;
		if (listener != null) {
			listener.onTranslatingStarted(translatorType);
		}
		ApiUtils.executeTask(new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return fetchTranslation(text, from, to);
			}

			@Override
			protected void onPostExecute(String translatedText) {
				state.status = 1;
				if (translatedText == null) {
					state.resultStatus = 2;
					state.result = context.getString(R.string.msg_translate_fail);
					if (listener != null) {
						listener.onTranslationDone(translatorType);
					}
					return;
				}
				state.resultStatus = 1;
				state.result = translatedText;
				if (listener != null) {
					listener.onTranslationReceived(translatorType, translatedText, true);
				}
			}
		});
	}

	void initState() {
		state = new TranslatorState("Online Translator", 1, R.drawable.ic_action_android_app);
	}
}
