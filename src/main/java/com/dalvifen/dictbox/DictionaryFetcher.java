/*
 * Looks up a word in one of two online dictionaries and hands the meanings, as HTML, to a
 * listener. getInstance gives one shared fetcher. Each search builds its URL from the app settings
 * or the app server, then fetch downloads the JSON on a new thread, converts it with urbanHtml or
 * englishHtml, and posts the result to the main thread. Any failure, or a response with nothing to
 * show, reaches the listener as onError.
 */
package com.dalvifen.dictbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches meanings from online dictionaries off the main thread and gives them, as HTML, to the
 * listener on the main thread (onError when there is none).
 */
public class DictionaryFetcher {
	static DictionaryFetcher instance;
	/**
	 * Where words are looked up: the app settings' "urban-dict-url" and "english-dict-url", else
	 * these paths on the app server; %s is the word, and for English the language before it.
	 */
	public String urbanUrl = "/urbandict/define.json?term=%s";
	/**
	 * Example: lang "en" and word "hello" give /entries/en/hello.json.
	 */
	public String englishUrl = "/entries/%s/%s.json";

	/**
	 * Synchronized so that callers on several threads share one instance.
	 */
	public static synchronized DictionaryFetcher getInstance() {
		if (instance == null)
			instance = new DictionaryFetcher();
		return instance;
	}

	/** Up to three definitions, each with its example. */
	public void searchUrbanDictionary(AbstractDictionary.DictionaryListener listener,
			AbstractDictionary sender, String word) {
		fetch(listener, sender, word, String.format(url("urban-dict-url", urbanUrl), encode(word)), false);
	}

	/** Each part of speech with its definitions. */
	public void searchEnglishDictionary(AbstractDictionary.DictionaryListener listener,
			AbstractDictionary sender, String lang, String word) {
		// lang comes before the word so the two %s are filled in that order.
		fetch(listener, sender, word, String.format(url("english-dict-url", englishUrl), lang, encode(word)), true);
	}

	void fetch(final AbstractDictionary.DictionaryListener listener, final AbstractDictionary sender,
			final String word, final String url, final boolean english) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null if the download, the parsing or the conversion throws, or if the
				// conversion finds nothing.
				String html = null;
				try {
					String body = download(url);
					html = english ? englishHtml(new JSONArray(body)) : urbanHtml(new JSONObject(body));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = html;
				// Posting to the main looper lets the listener touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result == null)
							listener.onError(sender, word);
						else
							listener.onResult(sender, word, result, true);
					}
				});
			}
		}).start();
	}

	static String url(String setting, String path) {
		// A saved setting wins; otherwise the path is joined to the app server's address.
		return DictBoxApp.getAppSettingsJson().optString(setting, ApiUtils.buildUrl(path));
	}

	static String encode(String word) {
		try {
			// URLEncoder writes spaces as +, and %20 keeps them valid inside the English path, so
			// "ice cream" becomes ice%20cream.
			return URLEncoder.encode(word, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return word;
		}
	}

	static String download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream in = null;
		// HTTP error statuses make getInputStream throw, which ends as onError.
		try {
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int c = in.read(buf); c != -1; c = in.read(buf))
				out.write(buf, 0, c);
			// Decoded as UTF-8 whatever the response declares.
			return out.toString("UTF-8");
		} finally {
			if (in != null)
				in.close();
			conn.disconnect();
		}
	}

	static String urbanHtml(JSONObject json) {
		JSONArray list = json.optJSONArray("list");
		StringBuilder html = new StringBuilder();
		// Takes only the first three entries; a missing list gives no HTML.
		for (int i = 0; list != null && i < list.length() && i < 3; i++) {
			JSONObject item = list.optJSONObject(i);
			html.append("<div class='ud-def'>").append(text(item.optString("definition"))).append("</div>")
					.append("<div class='ud-ex'><i>").append(text(item.optString("example"))).append("</i></div>");
		}
		// Empty output becomes null so that fetch reports an error.
		return html.length() == 0 ? null : html.toString();
	}

	static String englishHtml(JSONArray entries) {
		StringBuilder html = new StringBuilder();
		for (int e = 0; e < entries.length(); e++) {
			JSONArray meanings = entries.optJSONObject(e).optJSONArray("meanings");
			for (int m = 0; meanings != null && m < meanings.length(); m++) {
				JSONObject meaning = meanings.optJSONObject(m);
				// Each part of speech opens an ordered list of its definitions.
				html.append("<div class='pos'><i>").append(text(meaning.optString("partOfSpeech"))).append("</i></div><ol>");
				JSONArray defs = meaning.optJSONArray("definitions");
				for (int d = 0; defs != null && d < defs.length(); d++)
					html.append("<li>").append(text(defs.optJSONObject(d).optString("definition"))).append("</li>");
				html.append("</ol>");
			}
		}
		return html.length() == 0 ? null : html.toString();
	}

	/** Plain text made safe for HTML; the [links] of Urban Dictionary lose their brackets. */
	static String text(String s) {
		// Brackets are removed before escaping, and newlines become <br/> after it so the tag
		// itself is not escaped: "[cool]" followed by a line break and "stuff" becomes
		// cool<br/>stuff.
		return TextUtils.htmlEncode(s.replace("[", "").replace("]", "")).replace("\n", "<br/>");
	}
}
