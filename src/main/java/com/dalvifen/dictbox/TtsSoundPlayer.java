/*
 * Plays a word's pronunciation through a singleton that uses either the device text-to-speech
 * engine or a sound file downloaded into a per-language cache directory and played through
 * SoundPool. playWord resolves the language, then chooses TTS first or download first depending on
 * the automatic-search setting. The download runs in SoundLoadTask, which tries the URLs listed in
 * the settings preferences and then a general URL template. Its completion posts a DictEntry
 * carrying the request id on EventBus, plays the file, or falls back to TTS. The player also
 * reports and clears the total cache size under the sounds directory.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.dalvifen.dictbox.model.DictEntry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

public class TtsSoundPlayer implements TextToSpeech.OnInitListener {

	SoundPool soundPool;
	/**
	 * The sample loaded by the latest task. It is unloaded before the next load so the pool holds
	 * one sample.
	 */
	int lastSoundId;
	TextToSpeech tts;
	private static TtsSoundPlayer instance;
	/**
	 * The last language toast, cancelled before a new one is shown so rapid plays do not stack.
	 */
	Toast toast;
	public static TtsSoundPlayer getInstance() {
		if (instance == null) {
			instance = new TtsSoundPlayer();
		}
		return instance;
	}

	private TtsSoundPlayer() {
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
		initTts();
	}

	private void initTts() {
		try {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
				tts = new TextToSpeech(DictBoxApp.getInstance()
						.getApplicationContext(), this,"com.google.android.tts");
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timeouts are in milliseconds. On IOException the partial file is deleted and the exception
	 * is rethrown, which makes the caller move on to its next URL.
	 */
	public void downloadFile(URL url, File outputFile, int requestTimeout,
			int readTimeout) throws IOException {
		URLConnection urlc = url.openConnection();

		urlc.setConnectTimeout(requestTimeout);
		urlc.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
		urlc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		urlc.setReadTimeout(readTimeout);

		try {
			FileUtils.copyInputStreamToFile(urlc.getInputStream(),outputFile);
		} catch (IOException e) {
			outputFile.delete();
			throw e;
		}
	}

	/**
	 * doInBackground runs off the UI thread and onPostExecute runs on it. The parameters are
	 * strings in this order: word, lang, playAfter, showLangToast, retryOffline. requestId is
	 * echoed in the completion event.
	 */
	public class SoundLoadTask extends AsyncTask<String, Void, File> {
		volatile String word = null;
		String lang = null;
		boolean playAfter = false;
		int soundId;
		boolean showLangToast;
		boolean retryOffline = false;
		long requestId = -1;
		public SoundLoadTask(long id) {
			requestId = id;
		}
		@Override
		protected File doInBackground(String... paras) {
			this.word = paras[0];
			this.lang = paras[1];
			playAfter = Boolean.parseBoolean(paras[2]);
			showLangToast = Boolean.parseBoolean(paras[3]);
			retryOffline = Boolean.parseBoolean(paras[4]);
			String soundPath = getSoundPath(lang);
			new File(soundPath).mkdirs();
			File outputFile = new File(soundPath +"/"+word);
			// The cached file is named after the word. A word with segments such as "../" resolves
			// outside the language directory, and then no download is tried.
			boolean insideSoundDir = isInsideDir(new File(soundPath), outputFile);
			if (insideSoundDir && !outputFile.exists()) {
				// first, try in sound_urls_and_langs, one url after the other
				for (int i = 0; ; i++) {
					JSONArray array = null;
					try {
						JSONObject soundUrlsLangsJSON = DictBoxApp.getPreferences().getJSONObject(PrefKeys.SETTINGS).getJSONObject("sound_urls_and_langs");
						JSONArray urls = soundUrlsLangsJSON.getJSONArray(lang);
						array = urls;
						String u =  urls.getString(i);
						u = u.replace("__WORD__", Uri.encode(word));
						URL url = new URL(u);
						downloadFile(url, outputFile, 3000, 3000);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						if (array != null && i <array.length() -1 ) {
							continue;
						} else {
							break;
						}
					}
				}
			}
			// Reached when the listed URLs failed or were absent. A single attempt is made with
			// the general template, which fills __LANG__ and __WORD__.
			if (insideSoundDir && !outputFile.exists()) {
				// second, try in general-sound-url-and-langs
				try {
					JSONObject soundUrlsLangsJSON = DictBoxApp.getPreferences().getJSONObject(PrefKeys.SETTINGS).getJSONObject("general-sound-url-and-langs");
					String u = (String) soundUrlsLangsJSON.get("url");
					u = u.replace("__LANG__", lang);
					u = u.replace("__WORD__", Uri.encode(word));
					URL url = new URL(u);
					downloadFile(url, outputFile, 3000, 3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The file is returned even when every download failed, and onPostExecute checks
			// whether it exists.
			return outputFile;
		}
		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			
			// Posted before playback and whatever the result, so listeners learn that the request
			// finished.
			EventBus.getDefault().post(new DictEntry(requestId));
			boolean needToast = false;
			final File file = result;
			if (file.exists()) {
				// load sound to sound pool
				if (playAfter) {
					needToast = true;
					soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							soundPool.play(soundId, 1.0f, 1.0f, 1, 0,
									ApiUtils.getSpeechRate());


						}
					});

					soundPool.unload(lastSoundId);
					soundId = soundPool.load(file.getAbsolutePath(), 1);
					lastSoundId = soundId;
				}
			} else {
				// The TTS fallback runs only when automatic search is on and playWord asked for an
				// offline retry.
				if (ApiUtils.isAutomaticSearch()
						&& this.lang != null
						&& this.word != null
						&& this.retryOffline) {
					// fallback: try offline
					needToast = speakText(this.word, this.lang, true, -1);
				}
			}

			// showLangToast holds the inverted string built in playWord. A toast appears only when
			// autoPlay was set and something was actually played or spoken.
			if (!showLangToast && playAfter && needToast) {
				Locale locale = new Locale(this.lang);
				if (this.lang != null && this.lang.length() > 2) {
					String[] codes = this.lang.split("-");
					if (codes.length >= 2) {
						locale = new Locale(codes[0], codes[1]);
					}
				}
				if (toast != null) {
					toast.cancel();
				}

				toast = Toast.makeText(DictBoxApp.getInstance()
						.getApplicationContext(),
						locale.getDisplayName(),
						Toast.LENGTH_SHORT);
				toast.show();
			}

		}

	}

	/**
	 * Canonical paths resolve ".." and links before comparing. Requiring the trailing separator
	 * rejects the directory itself and look-alike siblings: for a dir of /x/sounds/en,
	 * /x/sounds/en/cat passes but /x/sounds/english/cat does not. An IOException counts as
	 * outside.
	 */
	static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * With "" this gives the sounds directory itself, which holds every language's cache.
	 * clearSoundCache and getSoundCacheSize rely on that.
	 */
	public String getSoundPath(String lang) {
		DictBoxApp.getInstance();
		String path = DictBoxApp.getFilesPath() + "/sounds/" + lang;
		return path;
	}

	public void clearSoundCache() {
		String soundPath = getSoundPath("");
		File path = new File(soundPath);
		try {
			FileUtils.deleteDirectory(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "0MB" when any exception occurs, for example when the sounds directory has not been
	 * created yet. Otherwise it formats the byte count for the context's locale.
	 */
	public String getSoundCacheSize(Context context) {
		String size = "0MB";
		try {
			String soundPath = getSoundPath("");
			File path = new File(soundPath);
			long s = FileUtils.sizeOfDirectory(path);
			size = Formatter.formatShortFileSize(context, s);
		} catch (Exception e) {

		}
		return size;
	}

	/**
	 * Builds the locale the same way as SoundLoadTask, so "pt-BR" becomes Locale("pt","BR"). It
	 * returns true only when speak was called without throwing, and false when tts is null, the
	 * voice data is missing, or the language is unavailable.
	 */
	boolean speakText(final String word, final String lang,
			boolean showErrorToast, long id) {
		boolean needToast = false;
		if (tts != null) {
			Locale locale = new Locale(lang);
			if (lang != null && lang.length() > 2) {
				String[] codes = lang.split("-");
				if (codes.length >= 2) {
					locale = new Locale(codes[0], codes[1]);
				}
			}
			int result = tts.setLanguage(locale);
			
			try {
				// Below API 21 the locale's features are checked. From API 21 the current voice's
				// features are checked for "notInstalled".
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					Set<String> features = tts.getFeatures(locale);
					if (features != null && features.contains("notInstalled")) {
						Toast.makeText(
								DictBoxApp.getInstance().getApplicationContext(),
								"This language data is missing. Go to More Settings/Install TTS to install it",
								Toast.LENGTH_LONG).show();
						return false;
					}
				} else {
					Voice voice = tts.getVoice();
					if (voice != null) {
						Set<String> features = voice.getFeatures();
						if (features != null && features.contains("notInstalled")) {
							Toast.makeText(
									DictBoxApp.getInstance().getApplicationContext(),
									"This language data is missing. Go to More Settings/Install TTS to install it",
									Toast.LENGTH_LONG).show();
							return false;
						}
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			if (result >= 0) {
				try {
					 int code;
					 // QUEUE_FLUSH interrupts any speech still playing. The speech rate is applied
					 // before each call.
					 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						 tts.setSpeechRate(ApiUtils.getSpeechRate());
							code = tts.speak(word, TextToSpeech.QUEUE_FLUSH,null,null);
						} else {
							tts.setSpeechRate(ApiUtils.getSpeechRate());
							code = tts.speak(word, TextToSpeech.QUEUE_FLUSH,null);
						}
					 
					 Log.v("", "code: "+code);
					needToast = true;
					
				} catch (Exception e) {
					Log.v("","err");
				}


			} else {
				if (showErrorToast) {
					if (DictBoxApp.isPackageInstalled("com.google.android.tts",
									DictBoxApp.getInstance()
											.getApplicationContext())) {
						Toast.makeText(
								DictBoxApp.getInstance()
										.getApplicationContext(),
								"Voice is not available", Toast.LENGTH_LONG)
								.show();
					} else { // display install tts hint
						Toast.makeText(
								DictBoxApp.getInstance()
										.getApplicationContext(),
								"Voice is not available. Please go to More Settings/Install TTS to play offline sound",
								Toast.LENGTH_LONG).show();
					}
				}
			}

		}
		return needToast;
	}

	public  void playWord(String word, final String autoLang,
			boolean autoPlay, boolean showLangToast, long id) {
		String lang = autoLang;
		// the download task shows the language toast only when this flag is "false"
		String showLangToastStr = "true";
		
		// Tries the dictionaries' source language first, then the best match between "en" and the
		// user's language, then "en". The last fallback also sets the toast flag to "false".
		if (lang == null) {
			lang = DictionaryManager.getInstance().findSourceLanguage(word);
		}
		if (lang == null) {
			try {
				String userLangCode = DictBoxApp.getInstance().getLanguageCode();
				lang = DictionaryManager.getInstance().bestMatchDefault(word,
						Arrays.asList("en", userLangCode));
				if(lang == null) {
					lang = "en";
					showLangToastStr = "false";
               }
			} catch (Exception e) {
				e.printStackTrace();
				lang = "en";
				showLangToastStr = "false";
			}
		}
		// An "en" result is replaced by the saved voice language (English until one is chosen).
		if (lang.equals("en")) {
			// get user's pref language code
			lang = ApiUtils.getSavedLanguageCode();
		} 

		// A caller request for the toast also maps to "false". For example, showLangToast false
		// with a found language of "fr" leaves "true", so no toast appears.
		if (showLangToast) {
			showLangToastStr = "false";
		}
		// The saved language code can be null. In that case nothing plays and no event is posted.
		if (lang == null) {
			return;
		}
		String retryOfflineStr = "false";
		// With automatic search on and a usable network, the download comes first and TTS is the
		// fallback. Without a network, TTS is tried and the event is posted whatever the result.
		// With automatic search off, TTS comes first, and only a failed speak leads to a download
		// that has no offline retry.
		if (ApiUtils.isAutomaticSearch()) {
			boolean networkUsable = false;
			try {
				networkUsable = ApiUtils.isNetworkUsable(DictBoxApp.getInstance()
						.getApplicationContext());
			} catch(Exception e) {
				e.printStackTrace();
			}
			if (networkUsable) {
				retryOfflineStr = "true";
				ApiUtils.executeTask(new SoundLoadTask(id), word, lang,
						String.valueOf(autoPlay),
						showLangToastStr, retryOfflineStr);
			} else {
				speakText(word, lang, true, id);
				EventBus.getDefault().post(new DictEntry(id));
			}
		} else {
			if (!speakText(word, lang, true, id)) {	
				// use online voice instead
				retryOfflineStr = "false";
				ApiUtils.executeTask(new SoundLoadTask(id), word, lang,
						String.valueOf(autoPlay),
						showLangToastStr, retryOfflineStr);
				
			} else {
				EventBus.getDefault().post(new DictEntry(id));
			}
		}
	}

	/**
	 * Lets playWord guess the language and always plays the sound.
	 */
	public   void playWordAuto(String word, boolean showLangToast, long id) {
		playWord(word, null, true, showLangToast,id);
	}

	/**
	 * On success the engine starts with US English. On ERROR or an exception, tts is dropped, so
	 * speakText returns false without speaking.
	 */
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				if (tts != null) {
					tts.setLanguage(Locale.US);
				}
			} else if (status == TextToSpeech.ERROR) {
				tts = null;

			}
		} catch(Exception e) {
			tts = null;
		}
	}
}
