package com.dalvifen.dictbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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

	/** Writes the small copy (at most 160 px a side) of the word's picture. */
	public static void createThumbnail(String word) throws Exception {
		Bitmap origin = BitmapFactory.decodeFile(getOriginPath(word));
		float scale = Math.min(1f, 160f / Math.max(origin.getWidth(), origin.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(origin, Math.max(1, Math.round(origin.getWidth() * scale)),
				Math.max(1, Math.round(origin.getHeight() * scale)), true);
		File file = new File(getThumbPath(word));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
	}

	@Override
	public String n() {
		return "wikipic";
	}

	@Override
	public String getName() {
		return "Image Search";
	}

	/** The picture's block; a tap on it asks the app for another picture (dbevent://changePictureImage). */
	@Override
	public String f(String word) {
		return "<div style='text-align:left' id='wikipic-def' onclick=\"callApp('changePictureImage', '')\"> <img style='max-width:95%; max-height:300px' class='db' /> </div>";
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

	/** Where the small copy of a word's picture, shown in word lists, is kept. */
	public static String getThumbPath(String word) {
		return DictBoxApp.getFilesPath() + "/pictures/thumbs/" + word + ".jpg";
	}

	/** Requests made through loadImage carry this tag, so cancelRequests can drop them. */
	public String tag = "";
	public boolean locked;
	public boolean useCacheOnly;
	final Handler requests = new Handler(Looper.getMainLooper());

	public static boolean hasOriginImage(String word) {
		return new File(getOriginPath(word)).exists();
	}

	/** Answers the saved picture's path (null when there is none) on the main thread, tagged with tag. */
	public void loadImage(final String word, final DictionaryListener listener) {
		requests.postAtTime(new Runnable() {
			@Override
			public void run() {
				listener.onResult(ImageSearch.this, word, hasOriginImage(word) ? getOriginPath(word) : null, true);
			}
		}, tag, android.os.SystemClock.uptimeMillis());
	}

	public void cancelRequests(String tag) {
		requests.removeCallbacksAndMessages(tag);
	}

	/** Deletes the saved pictures. */
	public static void clearPictures() {
		try {
			org.apache.commons.io.FileUtils.deleteDirectory(new File(DictBoxApp.getFilesPath() + "/pictures"));
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** The size of the saved pictures, as the settings list shows it. */
	public static String getCacheSizeText(android.content.Context context) {
		File dir = new File(DictBoxApp.getFilesPath() + "/pictures");
		long size = dir.isDirectory() ? org.apache.commons.io.FileUtils.sizeOfDirectory(dir) : 0;
		return android.text.format.Formatter.formatShortFileSize(context, size);
	}
}
