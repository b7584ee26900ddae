package com.dalvifen.dictbox;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The picture dictionary: a word's picture is the one saved for it (chosen on the pictures
 * screen). Ranked last.
 */
public class ImageSearch extends AbstractDictionary implements LowPriorityDictionary {
	public boolean useLoader;

	public ImageSearch(boolean useLoader) {
		super();
		this.useLoader = useLoader;
	}

	/** Where the picture of a word is kept. */
	public static String getOriginPath(String word) {
		return DictBoxApp.getFilesPath() + "/pictures/" + word + ".jpg";
	}

	@Override
	public String n() {
		return "wikipic";
	}

	@Override
	public String getName() {
		return "Image Search";
	}

	@Override
	public String f(String word) {
		return "<div style='text-align:left' id='wikipic-def'> <img style='max-width:95%; max-height:300px' class='db' /> </div>";
	}

	/** Answers the picture's path, or null when the word has none. */
	@Override
	public void lookupAsync(final String word, final DictionaryListener listener) {
		final String path = getOriginPath(word);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onResult(ImageSearch.this, word, new File(path).exists() ? path : null, false);
			}
		});
	}
}
