/*
 * Runs a two-pane speak-and-translate screen: the user types or dictates into the source or target
 * field, and translate() sends the text to an online or offline translator depending on network
 * availability. Results come back through listener callbacks, which fill the opposite field and
 * record the pair in the history word list. Pronunciation audio is downloaded by a background task
 * into a per-language cache and played through the one shared SoundPool. The current language pair
 * is loaded from preferences and shown as flags and spinners, and the picker screen's result
 * reloads it. The forwardDirection flag, set by each translate() call, decides which field
 * receives a result and which entry the bookmark star checks.
 */
package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.OfflineDictManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.LanguageOption;
import com.dalvifen.dictbox.model.OfflineTranslator;
import com.dalvifen.dictbox.model.OnlineTranslator;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * The activity registers itself as the TTS init listener, the online and offline translation
 * listener, and the offline-data listener, so all callbacks arrive on this object.
 */
public class  SpeakTranslatorActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, OnInitListener, OnItemSelectedListener,
		OnlineTranslator.TranslationListener, OfflineDictManager.OfflineListener {

	/**
	 * Every spinner lists its recent codes first and then this whole list, converted to
	 * LanguageOption items and sorted each time the adapter loads.
	 */
	private static String[] languageCodes = { "af", "ar", "az", "be", "bg", "bn", "bs", "ca", "ceb", "cs", "cy", "da",
			"de", "el", "en", "eo", "es", "et", "eu", "fa", "fi", "fr", "ga", "gl", "gu", "ha", "hi", "hmn", "hr",
			"ht", "hu", "hy", "id", "ig", "is", "it", "iw", "ja", "jw", "ka", "kk", "km", "kn", "ko", "ku", "la", "lo",
			"lt", "lv", "mg", "mi", "mk", "ml", "mn", "mr", "ms", "mt", "my", "ne", "nl", "no", "ny", "pa", "pl", "pt",
			"ps", "ro", "ru", "si", "sk", "sl", "so", "sq", "sr", "st", "su", "sv", "sw", "ta", "te", "tg", "th", "tl",
			"tr", "uk", "ur", "uz", "vi", "yi", "yo", "zh_CN", "zh_TW", "zu" };

	/**
	 * The TTS data check uses request code 0, which keeps it apart from 1 (speech), 1000 (word
	 * book), 1001 (language picker) and 9004 in onActivityResult.
	 */
	private int ttsCheckRequestCode = 0;

	EditText sourceEditText, targetEditText;
	ImageButton copySourceButton, copyTargetButton;
	ImageButton sourceFavouriteButton, targetFavouriteButton;
	FrameLayout sourceFrame, targetFrame;
	ProgressBar sourceSoundProgress, targetSoundProgress;
	ImageButton sourceSoundButton, targetSoundButton;
	SoundPool soundPool;
	Toast toast;
	ProgressDialog progressDialog;
	MenuItem bookmarkItem;

	/**
	 * This is the pair the screen shows. loadLanguagePrefs fills it, and the word-book result can
	 * replace it; translate() compares its from/to against it to set forwardDirection.
	 */
	String sourceLang = "", targetLang = "";
	/**
	 * These hold the pair captured when speech input starts. The recognizer result can then be
	 * placed and translated in the direction the user chose, even after the screen pair has
	 * changed.
	 */
	String speechSourceLang = "", speechTargetLang = "";

	Spinner sourceSpinner;
	LanguageAdapter sourceAdapter;
	Spinner targetSpinner;
	LanguageAdapter targetAdapter;
	ImageButton sourceFlagButton;

	ImageButton targetFlagButton;

	TextToSpeech textToSpeech;

	/**
	 * Each list is kept most-recent-first with no duplicates by addRecentSource/addRecentTarget,
	 * and it is never trimmed.
	 */
	List recentSourceLangs;
	List recentTargetLangs;

	WordList bookmarkBook;
	WordList historyBook;

	/**
	 * Cleared before launching another activity for a result, and set again in onCreate and
	 * onResume.
	 */
	boolean active;

	/**
	 * reloadDatabases fetches the word lists again only while this is true. onCreate and onStop
	 * set it, so a return from another screen picks up lists changed there.
	 */
	boolean needsReload = false;

	boolean adShown = false;

	/**
	 * True when the last translate() call went from sourceLang to targetLang. Results, history and
	 * the bookmark star all read it to choose which field is the input.
	 */
	boolean forwardDirection;

	int loadCount = 0;

	Date lastResumeTime;

	String apiKey;

	/**
	 * Only mode 1 triggers an online translation. Any other value makes translate() do nothing
	 * when online.
	 */
	private int translationMode = 1;
	ViewGroup voiceLayout;
	OnlineTranslator onlineTranslator;
	OfflineTranslator offlineTranslator;

	/**
	 * Downloads (or reuses) the cached pronunciation file for a word and plays it. Its five string
	 * parameters are word, language, autoPlay, showError and side id, in the order playSound
	 * passes them. Setting lang to null in the background marks a rejected file path.
	 */
	public class PronunciationTask extends AsyncTask<String, Integer, File> {

		volatile String word;
		String lang;
		boolean autoPlay;
		boolean showError;
		/**
		 * This is the sample id returned by SoundPool.load in onPostExecute. The load listener
		 * plays only the sample whose id matches it.
		 */
		int soundId;
		int sideIndex;

		/**
		 * Undoes what playSound did for the same side: the sound button comes back and the
		 * progress spinner goes away. Any other side id leaves the views untouched.
		 */
		private void updateSoundButtons() {
			if (sideIndex == sourceSideId) {
				sourceSoundButton.setVisibility(View.VISIBLE);
				sourceSoundProgress.setVisibility(View.GONE);
			} else if (sideIndex == targetSideId) {
				targetSoundButton.setVisibility(View.VISIBLE);
				targetSoundProgress.setVisibility(View.GONE);
			}
		}

		@Override
		protected File doInBackground(String... arg0) {
			// Boolean.parseBoolean yields true only for "true" (ignoring case), so any other text
			// turns the flag off.
			word = arg0[0];
			lang = arg0[1];
			autoPlay = Boolean.parseBoolean(arg0[2]);
			showError = Boolean.parseBoolean(arg0[3]);
			sideIndex = Integer.parseInt(arg0[4]);

			// Sounds are cached under <cacheDir>/sounds/<lang>. mkdirs simply returns false when
			// the folder already exists.
			String soundPath = getSoundCachePath(lang);
			File soundDir = new File(soundPath);
			soundDir.mkdirs();

			// The spoken text itself becomes the file name, so a repeated word hits the same cache
			// file.
			final File sound = new File(soundPath + "/" + word);

			// Text holding path separators can resolve outside the language folder. For example,
			// "../x" resolves to sounds/x, which is not under sounds/en, so it is rejected and
			// lang is nulled for onPostExecute.
			if (!isInsideDirectory(soundDir, sound)) {
				lang = null;
				return sound;
			}

			// A file left from an earlier download is reused with no network access.
			if (!sound.exists()) {
				List<String> urls = new ArrayList<String>();
				String defaultUrl = null;
				try {
					// Any failure here, such as a missing key, is swallowed. If the default URL
					// was read but the per-language array was not, urls stays empty and the
					// default URL is used below. If the default read fails, nothing is added.
					defaultUrl = DictBoxApp.getDefaultSettings().getJSONObject("general-sound-url-and-langs")
							.getString("url");

					JSONArray jsonArray = DictBoxApp.getPreferences().getJSONObject(PrefKeys.APP_SETTINGS_KEY)
							.getJSONObject("sound_urls_and_langs").getJSONArray(lang);
					for (int k = 0; k < jsonArray.length(); k++) {
						String url = jsonArray.getString(k);
						urls.add(url);
					}
				} catch (Exception e) {
				}

				// Only this default URL gets its language token filled in. URLs from the
				// per-language list are expected to carry only the word token.
				if (urls.size() == 0 && defaultUrl != null) {
					defaultUrl = defaultUrl.replace("__LANG__", lang);
					urls.add(defaultUrl);
				}

				// URLs are tried in order and the loop stops at the first download that throws
				// nothing. A failure deletes any partly written file before the next URL is tried,
				// and the timeouts are 5000 ms for connect and read.
				for (int i = 0; i < urls.size(); i++) {
					try {
						String urlStr = urls.get(i);
						urlStr = urlStr.replace("__WORD__", Uri.encode(word));
						final URL url = new URL(urlStr);
						downloadFile(url, sound, 5000, 5000);

						// The file is loaded into SoundPool to check it is playable audio. A
						// non-zero load status deletes it so a later request downloads it again.
						soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
							@Override
							public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
								if (status != 0) {
									// delete invalid file
									sound.delete();
								}
							}
						});
						soundPool.load(sound.getAbsolutePath(), 1);
						break;
					} catch (Exception e) {
						sound.delete();
						if (i >= urls.size() - 1) {
							break;
						}
					}
				}
			}
			// This is a last attempt, using the URL template stored in the app settings
			// preferences, with both tokens replaced and shorter 3000 ms timeouts. Any error
			// deletes the file and only prints the trace.
			if (!sound.exists()) {
				try {
					String urlStr = (String) DictBoxApp.getPreferences().getJSONObject(PrefKeys.APP_SETTINGS_KEY)
							.getJSONObject("general-sound-url-and-langs").get("url");
					urlStr = urlStr.replace("__LANG__", lang);
					urlStr = urlStr.replace("__WORD__", Uri.encode(word));

					final URL url = new URL(urlStr);
					downloadFile(url, sound, 3000, 3000);

				} catch (Exception e) {
					sound.delete();
					e.printStackTrace();
				}
			}

			// The returned file may not exist. onPostExecute checks for it rather than relying on
			// an exception.
			return sound;
		}

		/**
		 * A separator is appended so a sibling folder sharing the prefix does not match. For
		 * example, /c/sounds/en/ is not a prefix of /c/sounds/enx/a. If canonical paths cannot be
		 * computed, the file is treated as outside.
		 */
		private boolean isInsideDirectory(File dir, File file) {
			try {
				String dirPath = dir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(dirPath);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(final File sound) {
			super.onPostExecute(sound);

			// This is the rejected-path case from doInBackground: the buttons are restored and no
			// loading, playing or toast happens.
			if (lang == null) {
				updateSoundButtons();
				return;
			}

			if (sound.exists()) {

				// Playback waits for the asynchronous load to finish. Status 0 plays the matching
				// sample once at full volume, while a failed load deletes the cached file so the
				// next tap downloads it again.
				soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						if (status != 0) {
							sound.delete();
						} else if (sampleId == soundId) {
							soundPool.play(soundId, 1, 1, 1, 0, 1f);
						}
					}
				});
				soundId = soundPool.load(sound.getAbsolutePath(), 1);
			} else if (autoPlay && !ApiUtils.isNetworkAvailable()) {
				if (showError) {
					Toast.makeText(SpeakTranslatorActivity.this, "Sound pronunciation requires internet connection!",
							Toast.LENGTH_SHORT).show();
				}
			}
			// Cancels any toast still held in the shared field when a user-triggered playback
			// finishes.
			if (autoPlay && showError) {
				Locale languageLocale = new Locale(lang);
				if (toast != null) {
					toast.cancel();
				}
			}
			updateSoundButtons();
		}
	}

	/**
	 * These ids travel to PronunciationTask as strings and choose which button and spinner pair to
	 * toggle.
	 */
	public final int sourceSideId = 1;
	public final int targetSideId = 2;

	/**
	 * Swaps the side's sound button for a progress spinner and starts the download task, which
	 * swaps them back when it ends. A null language does nothing, not even the swap.
	 */
	void playSound(String word, String lang, boolean autoPlay, boolean showError, int sideId) {
		if (lang != null) {
			if (sideId == sourceSideId) {
				sourceSoundProgress.setVisibility(View.VISIBLE);
				sourceSoundButton.setVisibility(View.GONE);
			} else if (sideId == targetSideId) {
				targetSoundProgress.setVisibility(View.VISIBLE);
				targetSoundButton.setVisibility(View.GONE);
			}
			ApiUtils.executeTask(new PronunciationTask(), word, lang, (lang != null && autoPlay ? "true" : "false"),
					(showError ? "true" : "false"), sideId + "");
		}
	}

	/**
	 * An entry is identified by source text plus both languages, so the translation text is not
	 * part of the key. Each toggle rewrites the whole bookmark list under "dbsBookmark".
	 */
	private void toggleBookmark(String source, String translation, String fromLang, String toLang) {
		if (bookmarkBook.containsEntry(source, fromLang, toLang)) {
			bookmarkBook.removeWithLangs(source, fromLang, toLang);
		} else {
			bookmarkBook.addOrUpdateWord(source, translation, "", fromLang, toLang, true, false);
		}
		WordListManager.getInstance().saveWordList("dbsBookmark", bookmarkBook);
	}

	/**
	 * The reverse flag moves the translation into the third field of the entry instead of the
	 * second. The list is written to storage only when addOrUpdateWord reports a change.
	 */
	private void saveHistory(String source, String translation, String fromLang, String toLang, boolean reverse,
			boolean startWith) {
		boolean changed = false;
		if (reverse) {
			changed = historyBook.addOrUpdateWord(source, "", translation, fromLang, toLang, reverse, startWith);
		} else {
			changed = historyBook.addOrUpdateWord(source, translation, "", fromLang, toLang, reverse, startWith);
		}
		if (changed) {
			saveHistoryBook();
		}
	}

	/**
	 * Failures are printed and not rethrown, so the in-memory pair can differ from what is saved.
	 */
	void saveLanguagePrefs(String source, String target) {
		try {
			DictBoxApp.getPreferences().put("GTSource", source);
			DictBoxApp.getPreferences().put("GTTarget", target);
			DictBoxApp.getInstance().savePreferences();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * optString returns an empty string for a missing key, which triggers the defaults below. The
	 * source defaults to "en". The target defaults to the app language when that is not English;
	 * otherwise it uses the device language if that is not English and LanguageActivity lists it,
	 * and "es" in any other case. Example: app "en", device "de" gives "de"; device "en" gives
	 * "es".
	 */
	void loadLanguagePrefs() {
		try {
			sourceLang = DictBoxApp.getPreferences().optString("GTSource");
			targetLang = DictBoxApp.getPreferences().optString("GTTarget");
		} catch (Exception e) {
			e.printStackTrace();
			sourceLang = "";
			targetLang = "";
		}

		if (sourceLang.equals("")) {
			sourceLang = "en";
		}

		if (targetLang.equals("")) {
			if (!DictBoxApp.getInstance().getLanguageCode().equals("en")) {
				targetLang = DictBoxApp.getInstance().getLanguageCode();
			} else {
				String defaultTargetLang = Locale.getDefault().getLanguage();
				if (!defaultTargetLang.equals("en")
						&& Arrays.asList(LanguageActivity.getLanguageCodes()).contains(defaultTargetLang)) {
					targetLang = defaultTargetLang;
				} else {
					targetLang = "es";
				}
			}
		}

	}

	/**
	 * Shows the flag for each language from assets at flags_big/flag_<code>.png, then moves both
	 * languages to the front of their recent lists and rebuilds the spinners. Selecting index 0
	 * therefore shows the current language.
	 */
	private void loadFlags() {
		String sourceLabel = ApiUtils.getLocalizedDisplayName(sourceLang);
		String targetLabel = ApiUtils.getLocalizedDisplayName(targetLang);

		Bitmap sourceFlag = null;
		Bitmap targetFlag = null;
		String flagId = "flag_" + sourceLang + ".png";
		sourceFlag = loadFlagBitmap("flags_big/" + flagId);
		// loadFlagBitmap already returns the launcher icon on a missing asset, so this drawable is
		// used only when decoding yields null.
		if (sourceFlag != null) {
			sourceFlagButton.setImageBitmap(sourceFlag);
		} else {
			sourceFlagButton.setImageDrawable(
					ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_android_app));
		}

		flagId = "flag_" + targetLang + ".png";
		targetFlag = loadFlagBitmap("flags_big/" + flagId);
		if (targetFlag != null) {
			targetFlagButton.setImageBitmap(targetFlag);
		} else {
			targetFlagButton.setImageDrawable(
					ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_android_app));
		}
		String hint = "Tap on microphone button to speak or tap here to type";
		sourceEditText.setHint(hint);
		targetEditText.setHint(hint);
		addRecentSource(sourceLang);
		addRecentTarget(targetLang);
		refreshSpinner(true);
		refreshSpinner(false);
	}

	/**
	 * Moves the code to the front without duplicating it. For example, [fr, en] with en added
	 * becomes [en, fr].
	 */
	private void addRecentSource(String source) {
		if (recentSourceLangs.contains(source)) {
			recentSourceLangs.remove(source);
		}
		recentSourceLangs.add(0, source);
	}

	private void addRecentTarget(String target) {
		if (recentTargetLangs.contains(target)) {
			recentTargetLangs.remove(target);
		}
		recentTargetLangs.add(0, target);
	}

	private void saveHistoryBook() {
		WordListManager.getInstance().saveWordList("dbsHistory", historyBook);
	}

	/**
	 * Must run before addRecent* and before either LanguageAdapter is built, because the adapter
	 * constructor reads these lists.
	 */
	public void initLists() {
		recentSourceLangs = new ArrayList();
		recentTargetLangs = new ArrayList();
	}

	/**
	 * The frames and share buttons appear after a translation, but the favourite buttons stay
	 * hidden; the star in the menu bar is used instead.
	 */
	void showVoiceButtons() {
		sourceFrame.setVisibility(View.VISIBLE);
		targetFrame.setVisibility(View.VISIBLE);
		sourceFavouriteButton.setVisibility(View.GONE);
		targetFavouriteButton.setVisibility(View.GONE);
		copySourceButton.setVisibility(View.VISIBLE);
		copyTargetButton.setVisibility(View.VISIBLE);
	}

	void hideVoiceButtons() {
		sourceFrame.setVisibility(View.GONE);
		targetFrame.setVisibility(View.GONE);
		sourceFavouriteButton.setVisibility(View.GONE);
		targetFavouriteButton.setVisibility(View.GONE);
		copySourceButton.setVisibility(View.GONE);
		copyTargetButton.setVisibility(View.GONE);
	}

	/**
	 * An open dialog is reused so repeated start callbacks do not stack dialogs. Being cancelable
	 * lets the back key dismiss it.
	 */
	void showProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		progressDialog = ProgressDialog.show(this, "Translating...", "Please wait..."); // hiện
																						// processdiaglog
		progressDialog.setCancelable(true);

	}

	/**
	 * Both onTranslationReceived and onTranslationDone call this, so it can run more than once per
	 * translation.
	 */
	void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss(); // xóa đi processd
		}
	}

	/**
	 * Timeouts are in milliseconds. FileUtils.copyInputStreamToFile creates parent folders, writes
	 * the whole stream to the file and closes the stream. Any IOException, including an HTTP error
	 * status from getInputStream, reaches the caller, which deletes the partial file.
	 */
	public static void downloadFile(URL url, File outputFile, int connectTimeOut, int readTimeOut) throws IOException {
		URLConnection uc = url.openConnection();
		uc.setConnectTimeout(connectTimeOut);
		uc.addRequestProperty("User-Agent",
				"Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
		uc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		uc.setReadTimeout(readTimeOut);
		FileUtils.copyInputStreamToFile(uc.getInputStream(), outputFile);
	}

	public String getSoundCachePath(String lang) {
		return DictBoxApp.getInstance().getCacheDir() + "/sounds/" + lang;
	}

	/**
	 * A missing or unreadable asset falls back to the launcher icon. decodeStream can still return
	 * null for data it cannot decode.
	 */
	public Bitmap loadFlagBitmap(String flag) {
		AssetManager am = DictBoxApp.getInstance().getAssets();
		Bitmap bitmap;

		try {
			InputStream is = am.open(flag);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = BitmapFactory.decodeResource(DictBoxApp.getInstance().getResources(), R.drawable.ic_launcher);
		}
		return bitmap;

	}

	private void hideGuide() {
		((TextView) findViewById(R.id.tvGuide)).setVisibility(View.GONE);
	}

	/**
	 * Fetches both word lists from WordListManager only when flagged, then clears the flag and
	 * refreshes the star. onCreate sets the flag before its first call.
	 */
	private void reloadDatabases() {
		Log.d("text", "load Data");
		if (needsReload) {
			historyBook = WordListManager.getInstance().getWordList("dbsHistory");
			bookmarkBook = WordListManager.getInstance().getWordList("dbsBookmark");
		}
		needsReload = false;
		updateBookmarkIcon();
	}

	/**
	 * Showing the keyboard is delayed 100 ms so the request runs after the focus change has been
	 * applied.
	 */
	public void focusAndShowKeyboard(final EditText editText) {
		editText.requestFocus();
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 100);
	}

	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Items are the recent codes followed by every code sorted, so the current language appears
	 * twice. getItem returns the language code, not the display name.
	 */
	private class LanguageAdapter extends BaseAdapter {
		private List items = new ArrayList();

		boolean isSource;

		LayoutInflater inf;

		public LanguageAdapter(boolean isSource) {
			this.isSource = isSource;
			if (isSource) {
				items.addAll(toLanguageItems(recentSourceLangs));
			} else {
				items.addAll(toLanguageItems(recentTargetLangs));
			}
			List allLanguages = toLanguageItems(Arrays.asList(languageCodes));
			Collections.sort(allLanguages);
			items.addAll(allLanguages);

			inf = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
		}

		public void reloadItems() {
			items.clear();
			if (isSource) {
				items.addAll(toLanguageItems(recentSourceLangs));
			} else {
				items.addAll(toLanguageItems(recentTargetLangs));
			}
			List allLanguages = toLanguageItems(Arrays.asList(languageCodes));
			Collections.sort(allLanguages);
			items.addAll(allLanguages);
		}

		/**
		 * Recycled views are reused only if tagged for this layout, because getView inflates a
		 * different one. A divider line is drawn under the last recent entry: with recent [de,
		 * en], position 1 gets the line.
		 */
		@Override
		public View getDropDownView(int position, View cv, ViewGroup parent) {
			if (cv == null || !cv.getTag().toString().equals("DROPDOWN")) {
				cv = inf.inflate(R.layout.custom_spinner_item_dropdown, parent, false);
				cv.setTag("DROPDOWN");
			}
			TextView tvName = (TextView) cv.findViewById(R.id.text1);
			tvName.setText(labelAt(position));
			View line = cv.findViewById(R.id.lineBreak);
			line.setVisibility(View.GONE);
			if (isSource) {
				if (position == recentSourceLangs.size() - 1) {
					line.setVisibility(View.VISIBLE);
				}
			} else {
				if (position == recentTargetLangs.size() - 1) {
					line.setVisibility(View.VISIBLE);
				}
			}
			return cv;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return ((LanguageOption) items.get(position)).code;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Tagged separately from dropdown rows so getDropDownView never reuses a closed-spinner
		 * view.
		 */
		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			if (cv == null || !cv.getTag().toString().equals("NON_DROPDOWN")) {
				if (isSource) {
					cv = inf.inflate(R.layout.toolbar_spinner_item_dropdown_language, parent, false);
				} else {
					cv = inf.inflate(R.layout.toolbar_spinner_item_dropdown_language, parent, false);
				}
				cv.setTag("NON_DROPDOWN");
			}
			TextView text1 = (TextView) cv.findViewById(android.R.id.text1);
			text1.setText(labelAt(position));
			return cv;
		}

		/**
		 * Out-of-range positions give an empty label instead of throwing.
		 */
		private String labelAt(int position) {
			if (position < 0 || position >= items.size()) {
				return "";
			}
			return ((LanguageOption) items.get(position)).displayName;
		}
	}

	/**
	 * Each element is cast to String, so the list must hold only language codes.
	 */
	private List toLanguageItems(List codes) {
		List items = new ArrayList();
		for (int i = 0; i < codes.size(); i++) {
			items.add(new LanguageOption((String) codes.get(i)));
		}
		return items;
	}

	/**
	 * Rebuilds the items from the current recent list, redraws the spinner and selects position 0,
	 * the most recent language.
	 */
	private void refreshSpinner(boolean isSource) {
		if (isSource) {
			sourceAdapter.reloadItems();
			sourceAdapter.notifyDataSetChanged();
			sourceSpinner.setSelection(0);
		} else {
			targetAdapter.reloadItems();
			targetAdapter.notifyDataSetChanged();
			targetSpinner.setSelection(0);
		}

	}

	/**
	 * With the Google TTS package installed, that engine is bound directly. Otherwise, on devices
	 * whose manufacturer name does not contain "htc", the voice-data check activity is started,
	 * and onActivityResult creates the engine when it reports a pass. Errors starting the check
	 * are printed and ignored.
	 */
	private void initTextToSpeech(boolean checkData) {

		if (checkData) {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
				textToSpeech = new TextToSpeech(this, this, "com.google.android.tts");
			} else if (Build.MANUFACTURER.toLowerCase().indexOf("htc") < 0) {
				Intent checkIntent = new Intent();
				try {
					checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

					startActivityForResult(checkIntent, ttsCheckRequestCode);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		DictBoxApp.getInstance().overlayChecked = false;
	}

	private void shareText(String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Send to"));
		return;
	}

	/**
	 * Order matters here: the pair is loaded before any view uses it, the recent lists exist
	 * before the adapters, and the adapters and flag buttons exist before loadFlags runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		active = true;
		setContentView(R.layout.activity_speak_translator);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The pool allows one stream, so starting a new pronunciation stops the one still playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		String defaultKey = "YOUR_TRANSLATE_API_KEY";
		apiKey = defaultKey;

		loadLanguagePrefs();

		sourceEditText = (EditText) findViewById(R.id.editTextSource);
		// Clearing the source also clears the target and hides the source's sound frame and
		// buttons. The cleared target's watcher then finds the source already empty, so the two
		// watchers do not loop.
		sourceEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					if (sourceFrame != null) {
						sourceFrame.setVisibility(View.GONE);
						sourceFavouriteButton.setVisibility(View.GONE);
						copySourceButton.setVisibility(View.GONE);
					}
					if (targetEditText.getText().length() > 0) {
						targetEditText.setText("");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		sourceEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		sourceEditText.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
		sourceEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The soft keyboard's Done, which arrives with a null event, hides the keyboard and
		// translates source to target. Other null-event actions besides Next and Go go back to the
		// system as unhandled. A hardware key event is consumed only when the action is IME_NULL.
		sourceEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (event == null) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String text = sourceEditText.getText().toString();
						hideKeyboard(sourceEditText);
						translate(text, sourceLang, targetLang);
					} else if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_GO) {
						return false; // Let the system handle all other null
										// KeyEvents
					}
				} else if (actionId == EditorInfo.IME_NULL) {
					event.getAction();
				} else {
					return handled;
				}

				return true;
			}
		});

		// Setting empty text fires the watcher above, which also clears the target field.
		ImageView sourceClearButton = (ImageView) findViewById(R.id.btnSourceClear);
		sourceClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sourceEditText.setText("");
				updateBookmarkIcon();
				focusAndShowKeyboard(sourceEditText);
			}
		});

		// Mirrors the source field: clearing the target clears the source, and Done translates in
		// the reverse direction.
		targetEditText = (EditText) findViewById(R.id.editTextTarget);

		targetEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					if (targetFrame != null) {
						targetFrame.setVisibility(View.GONE);
						targetFavouriteButton.setVisibility(View.GONE);
						copyTargetButton.setVisibility(View.GONE);
					}
					if (sourceEditText.getText().length() > 0) {
						sourceEditText.setText("");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		targetEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		targetEditText.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
		targetEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		targetEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (event == null) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String text = targetEditText.getText().toString();
						hideKeyboard(targetEditText);
						// The languages are swapped, so translate() sets forwardDirection to false
						// and the result lands in the source field.
						translate(text, targetLang, sourceLang);
					} else if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_GO) {
						return false; // Let the system handle all other null
										// KeyEvents
					}
				} else if (actionId == EditorInfo.IME_NULL) {
					event.getAction();
				} else {
					return handled;
				}

				return true;
			}
		});
		ImageView targetClearButton = (ImageView) findViewById(R.id.btnTargetClear);
		targetClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				targetEditText.setText("");
				updateBookmarkIcon();
				focusAndShowKeyboard(targetEditText);
			}
		});

		// Tapping a flag starts dictation in that side's language, translating toward the other
		// side.
		sourceFlagButton = (ImageButton) findViewById(R.id.btnSource);
		sourceFlagButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGuide();
				startVoiceInput(sourceLang, targetLang, sourceEditText);
			}
		});

		targetFlagButton = (ImageButton) findViewById(R.id.btnDes);
		targetFlagButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGuide();
				startVoiceInput(targetLang, sourceLang, targetEditText);
			}
		});

		initLists();
		addRecentSource(sourceLang);
		addRecentTarget(targetLang);

		sourceSpinner = (Spinner) findViewById(R.id.spinnerSource);
		sourceAdapter = new LanguageAdapter(true);
		sourceSpinner.setAdapter(sourceAdapter);
		// Taps are intercepted so the spinner's own dropdown never opens. On finger-up, the
		// language picker is opened and told which side is being changed, and a result with
		// request 1001 reloads the pair. Returning true consumes every touch event.
		sourceSpinner.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(SpeakTranslatorActivity.this, LanguageActivity.class);

					Bundle mBundle = new Bundle();
					mBundle.putBoolean("translate_box_app", true);
					mBundle.putBoolean("translate_box_app_translate_from", true);

					intent.putExtras(mBundle);

					startActivityForResult(intent, 1001);
					overridePendingTransition(R.anim.slide_up, R.anim.stay);
				}
				return true;
			}
		});
		targetSpinner = (Spinner) findViewById(R.id.spinnerTarget);
		targetAdapter = new LanguageAdapter(false);
		targetSpinner.setAdapter(targetAdapter);
		targetSpinner.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(SpeakTranslatorActivity.this, LanguageActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("translate_box_app", true);
					mBundle.putBoolean("translate_box_app_translate_from", false);

					intent.putExtras(mBundle);
					startActivityForResult(intent, 1001);
					overridePendingTransition(R.anim.slide_up, R.anim.stay);
				}
				return true;
			}
		});

		((ImageButton) findViewById(R.id.btnSourceSpeak)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startVoiceInput(sourceLang, targetLang, sourceEditText);
			}
		});

		((ImageButton) findViewById(R.id.btnTargetSpeak)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startVoiceInput(targetLang, sourceLang, targetEditText);
			}
		});

		loadFlags();

		sourceFrame = (FrameLayout) findViewById(R.id.frameSource);
		sourceFrame.setVisibility(View.GONE);
		targetFrame = (FrameLayout) findViewById(R.id.frameTarget);
		targetFrame.setVisibility(View.GONE);

		sourceSoundProgress = (ProgressBar) findViewById(R.id.soundProgressBarSource);
		targetSoundProgress = (ProgressBar) findViewById(R.id.soundProgressBarTarget);

		sourceSoundButton = (ImageButton) findViewById(R.id.btnSoundSource);
		targetSoundButton = (ImageButton) findViewById(R.id.btnSoundTarget);

		// Empty text is ignored. A user tap both plays the sound automatically and allows the
		// offline error toast.
		sourceSoundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sourceText = sourceEditText.getText().toString();
				if (sourceText.length() > 0) {
					playSound(sourceText, sourceLang, true, true, sourceSideId);
				}
			}
		});

		targetSoundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sourceText = targetEditText.getText().toString();
				if (sourceText.length() > 0) {
					playSound(sourceText, targetLang, true, true, targetSideId);
				}
			}
		});
		copySourceButton = (ImageButton) findViewById(R.id.btnCopySource);
		copySourceButton.setVisibility(View.GONE);
		copySourceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sourceText = sourceEditText.getText().toString();
				shareText(sourceText);
			}
		});
		copyTargetButton = (ImageButton) findViewById(R.id.btnCopyTarget);
		copyTargetButton.setVisibility(View.GONE);
		copyTargetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sourceText = targetEditText.getText().toString();
				shareText(sourceText);
			}
		});
		((FloatingActionButton) findViewById(R.id.fabLanguage)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpeakTranslatorActivity.this, LanguageActivity.class);
				active = false;
				startActivityForResult(intent, 1001);
				overridePendingTransition(R.anim.slide_up, R.anim.stay);
			}
		});

		// Bookmarks the source text keyed by the source-to-target pair. The target button stores
		// the target text keyed by the reverse pair. Both require both fields non-empty after
		// trimming.
		sourceFavouriteButton = (ImageButton) findViewById(R.id.sourceFavourite);
		sourceFavouriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sourceText = sourceEditText.getText().toString().trim();
				String translatedString = targetEditText.getText().toString().trim();

				if (sourceText.length() > 0 && translatedString.length() > 0) {
					toggleBookmark(sourceText, translatedString, sourceLang, targetLang);
					updateBookmarkIcon();
				}
			}
		});
		sourceFavouriteButton.setVisibility(View.GONE);
		targetFavouriteButton = (ImageButton) findViewById(R.id.targetFavourite);
		targetFavouriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sourceText = sourceEditText.getText().toString().trim();
				String translatedString = targetEditText.getText().toString().trim();
				if (translatedString.length() > 0 && sourceText.length() > 0) {
					toggleBookmark(translatedString, sourceText, targetLang, sourceLang);
					updateBookmarkIcon();
				}
			}
		});
		targetFavouriteButton.setVisibility(View.GONE);

		// Forces the first reloadDatabases to fetch the lists, since they start out null.
		needsReload = true;

		reloadDatabases();
		initTextToSpeech(true);

		// Refreshed so isPairInstalled reflects the offline data on the device before any
		// translation.
		OfflineDictManager.getInstance().refreshInstalled();

		voiceLayout = (ViewGroup) findViewById(R.id.voiceLayoutGroup);
		setVoiceLayoutVisible(false);

		hideGuide();
	}

	private void setVoiceLayoutVisible(boolean visible) {
		if (visible) {
			voiceLayout.setVisibility(View.VISIBLE);
		} else {
			voiceLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The star exists only once the menu is created. Until then updateBookmarkIcon returns early.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_speak_and_translate, menu);

		bookmarkItem = menu.findItem(R.id.action_bookmark);
		updateBookmarkIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int itemId = item.getItemId();
		// The entry checked is the one last translated: source-to-target when forwardDirection is
		// true, otherwise target-to-source with the target text as key.
		if (itemId == R.id.action_bookmark) {
			if (forwardDirection) {
				String sourceText = sourceEditText.getText().toString().trim();
				String translatedString = targetEditText.getText().toString().trim();
				if (sourceText.length() > 0 && translatedString.length() > 0) {
					toggleBookmark(sourceText, translatedString, sourceLang, targetLang);
				}
			} else {
				String sourceText = targetEditText.getText().toString().trim();
				String translatedString = sourceEditText.getText().toString().trim();
				if (sourceText.length() > 0 && translatedString.length() > 0) {
					toggleBookmark(sourceText, translatedString, targetLang, sourceLang);
				}
			}
			updateBookmarkIcon();
			return true;
		} else if (itemId == R.id.action_wordbook) {
			// Opens the word book with request 1000. Its result may carry "word", "from", "to" and
			// "notes" extras for onActivityResult.
			Intent i = new Intent(this, BMSpeakAndTranslateActivity.class);
			Bundle b = new Bundle();
			i.putExtras(b);
			active = false;
			startActivityForResult(i, 1000);

			return true;
		} else if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The star is shown only when both fields have text. It is filled when the bookmark list holds
	 * the trimmed input text for the current direction, matching how toggleBookmark stores
	 * entries.
	 */
	private void updateBookmarkIcon() {
		if (bookmarkItem == null || bookmarkBook == null) {
			return;
		}

		if (sourceEditText.getText().toString().length() != 0 && targetEditText.getText().toString().length() != 0) {
			if (forwardDirection) {
				if (bookmarkBook.containsEntry(sourceEditText.getText().toString().trim(), sourceLang, targetLang)) {
					bookmarkItem.setIcon(R.drawable.ic_action_star_10);
				} else {
					bookmarkItem.setIcon(R.drawable.ic_action_star_0_dark);
				}
			} else {
				if (bookmarkBook.containsEntry(targetEditText.getText().toString().trim(), targetLang, sourceLang)) {
					bookmarkItem.setIcon(R.drawable.ic_action_star_10);
				} else {
					bookmarkItem.setIcon(R.drawable.ic_action_star_0_dark);
				}
			}
			bookmarkItem.setVisible(true);
		} else {
			bookmarkItem.setVisible(false);
		}

	}

	/**
	 * Dictation needs a network. When a recognizer exists, the request pair is recorded and the
	 * recognizer started with request 1. Without one, a one-time notice is shown, marked in
	 * preferences so it is not repeated, and the keyboard opens with the cursor at the end.
	 * Offline, the toast mentions typing when that offline pair is installed.
	 */
	void startVoiceInput(String fromLanguage, String toLanguage, EditText editText) {
		if (ApiUtils.isNetworkAvailable()) {
			if (isSpeechRecognitionAvailable()) {
				try {

					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, fromLanguage);
					speechSourceLang = fromLanguage;
					speechTargetLang = toLanguage;
					active = false;
					startActivityForResult(intent, 1);
				} catch (Exception xcp) {
				}
			} else {
				if (!DictBoxApp.getPreferences().has("UN_SUPPORT_SPEECH_TO_TEXT")) {
					Toast.makeText(this, "Voice Recognition is not available on your device", Toast.LENGTH_SHORT)
							.show();
					try {
						DictBoxApp.putPreference("UN_SUPPORT_SPEECH_TO_TEXT", true);
						DictBoxApp.savePreferences();
					} catch (Exception e) {
					}
				}
				if (editText != null) {
					focusAndShowKeyboard(editText);
					editText.setSelection(editText.getText().toString().length());
				}
			}

		} else {
			if (OfflineDictManager.getInstance().isPairInstalled(fromLanguage, toLanguage)) {
				Toast.makeText(this,
						"Voice Recognition requires an internet connection! But you can translate offline by typing",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Voice Recognition requires an internet connection!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Available means at least one installed activity answers the speech-recognition intent. Any
	 * exception from the query counts as unavailable.
	 */
	boolean isSpeechRecognitionAvailable() {
		// check for speech recognizer
		boolean speechRecognitionAvailable = false;
		try {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

			if (activities.size() != 0) {
				speechRecognitionAvailable = true;
			}
		} catch (Exception err) {
		}

		return speechRecognitionAvailable;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent != null) {
			// Request 1001 comes from the language picker. Its change flag reloads the pair from
			// preferences, which the picker is expected to have updated, and redraws flags and
			// spinners.
			if (requestCode == 1001) {
				if (intent.getExtras().containsKey("change_languages")) {
					loadLanguagePrefs();
					loadFlags();
				}
			}
			// A word-book pick reloads the lists first. A pick matching the current pair fills the
			// source field, the reverse pair fills the target field, and any other pair switches
			// the screen to it. Saved notes are shown as the translation without calling a
			// translator. Empty languages abort before anything changes.
			if (intent != null && requestCode == 1000 && intent.getExtras().containsKey("word")) {
				reloadDatabases();
				String sourceText = intent.getExtras().getString("word");
				String from = intent.getExtras().getString("from");
				String to = intent.getExtras().getString("to");
				String notes = intent.getExtras().getString("notes");
				if (from.length() == 0 || to.length() == 0) {
					return;
				}
				if (sourceLang.equals(from) && targetLang.equals(to)) {
					loadFlags();
					sourceEditText.setText(sourceText);

					if (notes != null && notes.length() > 0) {
						targetEditText.setText(notes);
					} else {
						translate(sourceText, from, to);
					}
				} else if (sourceLang.equals(to) && targetLang.equals(from)) {
					loadFlags();
					targetEditText.setText(sourceText);
						if (notes != null && notes.length() > 0) {
							sourceEditText.setText(notes);
						} else {
							translate(sourceText,from,to);
						}

				} else {
					sourceLang = from;
					targetLang = to;
					loadFlags();
					sourceEditText.setText(sourceText);
					if (notes != null && notes.length() > 0) {
						targetEditText.setText(notes);
					} else {
						translate(sourceText, from, to);
					}
				}
				saveLanguagePrefs(sourceLang, targetLang);
				updateBookmarkIcon();
			}
		}
		// With request 9004 and no LAST_ACTION extra, the app shows its full-screen ad.
		if (requestCode == 9004 && resultCode == RESULT_OK) {
			if (intent != null && intent.getExtras().containsKey("LAST_ACTION")) {
				int lastAction = intent.getExtras().getInt("LAST_ACTION", -1);
			} else {
				DictBoxApp.getInstance().showFullAd(true);
			}
		}
		// Only the first recognizer hypothesis is used. It is shown in the field whose side
		// matches the recorded speech pair. If the pair changed meanwhile, neither field is set,
		// but the text is still translated.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			ArrayList<String> result = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			boolean proceedToTranslation = (result != null && result.size() > 0);

			if (proceedToTranslation) {
				String sourceText = result.get(0);
				if (speechSourceLang.equals(sourceLang) && speechTargetLang.equals(targetLang)) {
					sourceEditText.setText(sourceText);
				}
				if (speechTargetLang.equals(sourceLang) && speechSourceLang.equals(targetLang)) {
					targetEditText.setText(sourceText);
				}
				translate(sourceText, speechSourceLang, speechTargetLang);
			}
		}

		// After a passed data check, the Google engine is preferred and the default engine used
		// otherwise. A constructor failure leaves textToSpeech null.
		if (requestCode == ttsCheckRequestCode && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			try {
				if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
					textToSpeech = new TextToSpeech(this, this, "com.google.android.tts");

				} else {
					textToSpeech = new TextToSpeech(this, this);

				}

			} catch (Exception e) {
				textToSpeech = null;
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	/**
	 * A successful engine is set to US English. On ERROR the reference is dropped, so onDestroy
	 * skips shutting it down.
	 */
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
				textToSpeech.setLanguage(Locale.US);
			} else if (status == TextToSpeech.ERROR) {
				textToSpeech = null;
			}
		} catch (Exception e) {
			textToSpeech = null;
		}
	}

	/**
	 * Pan mode keeps the keyboard from resizing the layout. The activity registers for
	 * offline-data events here and onStop unregisters it, so callbacks arrive only while the
	 * screen is visible.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		reloadDatabases();

		Log.d("text", "on Resume ads");
		adShown = false;
		lastResumeTime = new Date();
		active = true;

		hideAdsIfPremium();

		OfflineDictManager.getInstance().setListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		parent.getItemAtPosition(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Saving preferences and setting the reload flag here make onResume fetch word lists that
	 * other screens may have changed.
	 */
	@Override
	protected void onStop() {
		DictBoxApp.savePreferences();
		needsReload = true;
		super.onStop();

		OfflineDictManager.getInstance().setListener(null);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The speech engine and sound pool are released only here, and both are needed for the whole
	 * life of the screen.
	 */
	@Override
	protected void onDestroy() {
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void hideAdsIfPremium() {
		super.hideAdsIfPremium();

	}

	/**
	 * A non-empty result goes into the field opposite the input, and the input-result pair is
	 * saved to history. Playback starts automatically when the source flag is set or the code is
	 * 2, with error toasts off. A null or empty result only hides the dialog and shows the
	 * buttons.
	 */
	@Override
	public void onTranslationReceived(int code, String result, boolean source) {
		hideProgress();
		showVoiceButtons();
		if (result != null && result.length() > 0) {
			if (forwardDirection) {
				saveHistory(sourceEditText.getText().toString(), result, sourceLang, targetLang, false, false);
				targetEditText.setText(result);
				if (source || code == 2) {
					playSound(result, targetLang, true, false, targetSideId);
				}

			} else {
				saveHistory(targetEditText.getText().toString(), result, targetLang, sourceLang, false, false);
				sourceEditText.setText(result);
				if (source || code == 2) {
					playSound(result, sourceLang, true, false, sourceSideId);
				}
			}
			updateBookmarkIcon();
		}
	}

	/**
	 * Rescans installed offline pairs once data is ready, so the next offline translate() can find
	 * them.
	 */
	@Override
	public void onOfflineReady() {
		Toast.makeText(this, "Offline Translator is ready", Toast.LENGTH_SHORT).show();
		OfflineDictManager.getInstance().refreshInstalled();
		onLanguageChanged(false);
	}

	@Override
	public void onOfflineError() {
	}

	@Override
	public void onOfflineFailed() {
		Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
		OfflineDictManager.getInstance().refreshInstalled();
	}

	@Override
	public void onOfflineStarted() {
		Toast.makeText(this, "Preparing offline data", Toast.LENGTH_SHORT).show();
		OfflineDictManager.getInstance().refreshInstalled();
	}

	private void onLanguageChanged(boolean b) {

	}

	/**
	 * The progress dialog and hidden buttons stay until onTranslationReceived or onTranslationDone
	 * arrives.
	 */
	@Override
	public void onTranslatingStarted(int code) {
		showProgress();
		hideVoiceButtons();
	}

	/**
	 * Empty text is ignored. For example, with pair en-es, translate("hola", "es", "en") sets
	 * forwardDirection to false. Offline, the installed pair is translated by an OfflineTranslator
	 * created once and reused, or a toast explains the data is missing, and the method returns
	 * before refreshing the star. Online, mode 1 uses a lazily created OnlineTranslator. Results
	 * arrive later through the listener callbacks.
	 */
	void translate(String sourceText, String from, String to) {
		if (sourceText.length() > 0) {
			if (from.equals(sourceLang) && to.equals(targetLang)) {
				forwardDirection = true;
			} else {
				forwardDirection = false;
			}
			if (!ApiUtils.isNetworkAvailable()) {
				if (OfflineDictManager.getInstance().isPairInstalled(from, to)) {
					if (offlineTranslator == null) {
						offlineTranslator = new OfflineTranslator(this);
						offlineTranslator.setListener(this);
					}
					offlineTranslator.translate(sourceText, from, to);
				} else {
					Toast.makeText(this,
							"Offline translation data is not available. Please download offline data to translate offline",
							Toast.LENGTH_LONG).show();
				}
				return;
			} else {
				if (translationMode == 1) {
					if (onlineTranslator == null) {
						onlineTranslator = new OnlineTranslator(this);
						onlineTranslator.setListener(this);
					}
					onlineTranslator.translate(sourceText, from, to);
				}
			}
			updateBookmarkIcon();
		}
	}

	/**
	 * Also hides the dialog when a translation ends without a result reaching
	 * onTranslationReceived.
	 */
	@Override
	public void onTranslationDone(int code) {
		hideProgress();
	}
}
