/*
 * Plays word pronunciations through a singleton that downloads sound files in the background with
 * WorkManager, plays files already on disk through SoundPool, and falls back to the device
 * text-to-speech engine. enqueueDownload resolves the language, replaces any outstanding request,
 * records it as pendingItem, enqueues a unique DownloadSoundWorker job and arms a 5-second
 * timeout. A timeout goes through onDownloadDone, which cancels the job and posts the pending
 * entry on EventBus. playLocalSound plays the result, then disarms the timeout and clears
 * pendingItem. The Handler is created on the thread that first calls getInstance, and the timeout
 * runs on that thread.
 */
package com.dalvifen.dictbox;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;

import com.dalvifen.dictbox.model.DictEntry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

public class SoundWorkScheduler implements TextToSpeech.OnInitListener {

	TextToSpeech tts;
	SoundPool soundPool;
	protected static SoundWorkScheduler instance;
	int soundId;
	private WorkManager workManager = null;
	Handler handler;
	
	/**
	 * The entry whose download is outstanding, or null when none is.
	 */
	DictEntry pendingItem;
	/**
	 * Posted by enqueueDownload. It is removed on each new enqueue and whenever playLocalSound
	 * runs.
	 */
	private Runnable downloadTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			onDownloadTimeout();
		}
	};
	
	/**
	 * Both timeouts are in milliseconds. If the copy fails, the partial output file is deleted
	 * before the exception is rethrown, so a later exists() check cannot mistake a truncated
	 * download for a cached sound.
	 */
	public static void downloadFile(URL url, File outputFile, int requestTimeout, int readTimeout)
			throws IOException {
		URLConnection urlc = url.openConnection();

		urlc.setConnectTimeout(requestTimeout);
		urlc.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
		urlc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		urlc.setReadTimeout(readTimeout);

		try {
			FileUtils.copyInputStreamToFile(urlc.getInputStream(), outputFile);
		} catch (IOException e) {
			outputFile.delete();
			throw e;
		}
	}
	
	public void onDownloadTimeout() {
		onDownloadDone(true);
	}
	
	/**
	 * Cancels by the same unique name that enqueueDownload uses. The entry is posted only when
	 * cancel is true and an entry is pending. pendingItem is cleared in every case.
	 */
	public void onDownloadDone(boolean cancel) {
		workManager.cancelUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK");
		if(pendingItem!= null && cancel) {
			EventBus.getDefault().post(pendingItem);
		}
		pendingItem = null;
	}
	
	 /**
	  * Packs the request into WorkManager Data under fixed string keys that the worker must read
	  * back. autoPlay is parsed with parseBoolean, so only "true" (any case) gives true and null
	  * gives false. item.example, item.id and item.flagged go under the DICTID, SOUNDID and
	  * EXTSOUND keys.
	  */
	 private Data buildWorkData(String word,String tlang,String autoPlay,boolean showToast, DictEntry item, boolean retryOffline) {
		 
		  Data.Builder builder = new Data.Builder();
		 builder.putString("SOUND_WORD_KEY",word);
		 builder.putString("SOUND_LANG_KEY",tlang);
		 builder.putBoolean("SOUND_PLAY_AFTER_KEY",Boolean.parseBoolean(autoPlay)); 
		 builder.putBoolean("SOUND_SHOW_LANG_TOAST_KEY",showToast);
		 builder.putString("SOUND_DICTID_KEY",item.example);
		 builder.putLong("SOUND_SOUNDID_KEY",item.id);
		 builder.putBoolean("SOUND_EXTSOUND_KEY",item.flagged);
		 builder.putBoolean("SOUND_RETRY_OFFLINE_KEY",retryOffline);
		
		 return builder.build();
		 }
	
	
	/**
	 * For example, "fr" gives <files path>/sounds/fr.
	 */
	public static String getSoundPath(String lang) {
		DictBoxApp.getInstance();
		String path = DictBoxApp.getFilesPath() + "/sounds/" + lang;
		return path;
	}
	
	 public static SoundWorkScheduler getInstance() {
			if (instance == null) {
				instance = new SoundWorkScheduler();
			}
			return instance;
		}

		/**
		 * The pool plays at most one stream at a time. new Handler() uses the calling thread's
		 * Looper and throws if that thread has none.
		 */
		private SoundWorkScheduler() {
			handler = new Handler();
		 workManager =  WorkManager.getInstance(DictBoxApp.getInstance().getApplicationContext());
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
			initTts();
		}
		
		 /**
		  * If the file exists and autoPlay is set, the new sample is loaded and played. If the
		  * file is missing, TTS is tried, but only when retryOffline and autoPlay are set and both
		  * word and lang are non-empty. The toast depends only on autoPlay and showToast, not on
		  * whether anything played.
		  */
		 public void playLocalSound(String word,String lang,String soundPath,boolean autoPlay,boolean showToast, boolean retryOffline) {
		        File soundFile = new File(soundPath);
		        if(soundFile.exists())
		        {
		        	if (autoPlay) {
		  				// Loading is asynchronous, so playback happens in the completion callback.
		  				// By the time it fires, soundId holds the id that load returned.
		  				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

		  					@Override
		  					public void onLoadComplete(SoundPool soundPool,
		  							int sampleId, int status) {
		  						soundPool.play(soundId, 1.0f, 1.0f, 1, 0,
		  								ApiUtils.getSpeechRate());


		  					}
		  				});

		  				// Unloads the previous sample before loading, so the pool keeps only one
		  				// sample.
		  				soundPool.unload(soundId);
		  				soundId = soundPool.load(soundFile.getAbsolutePath(), 1);
		  			}
		        }
		        else {
		        	 if(retryOffline && autoPlay && lang!= null && word != null && word.length() > 0 && lang.length() >0) {
			        	 speakText(word, lang, true);  
			         }
		        }
		        
		        if (autoPlay && showToast) {
					// The display name follows the device's default locale; for example, "fr"
					// shows as "French" on an English device.
					Locale locale = new Locale(lang);
					 Toast.makeText(
							 DictBoxApp.getInstance().getApplicationContext(),
								"Pronounced in "+locale.getDisplayName(),
								Toast.LENGTH_SHORT).show();
				}
		         handler.removeCallbacks(downloadTimeoutRunnable);
		         pendingItem = null;
		        
		    }
		 
		 /**
		  * Returns true only when speak was called without throwing. It returns false when tts is
		  * null, the voice data is not installed, or setLanguage reports the language as
		  * unavailable.
		  */
		 boolean speakText(final String word, final String lang,	boolean showErrorToast) {
				boolean needToast = false;
				if (tts != null) {
					Locale locale = new Locale(lang);
					// A code longer than 2 characters with a hyphen is split into language and
					// country, for example "pt-BR" becomes Locale("pt","BR"). "yue" has no hyphen
					// and stays a plain language.
					if (lang != null && lang.length() > 2) {
						String[] codes = lang.split("-");
						if (codes.length >= 2) {
							locale = new Locale(codes[0], codes[1]);
						}
					}
					int result = tts.setLanguage(locale);
					
					try {
						// getVoice exists only from API 21. Older systems check the locale's
						// features for the "notInstalled" key instead.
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
					
					// setLanguage returns a negative value when the language data is missing or
					// not supported, and 0 to 2 when it is available.
					if (result >= 0) {
						try {
							 int code;
							 // QUEUE_FLUSH drops any queued speech, so a new word cuts off the
							 // previous one. The 4-argument speak is the API 21 form.
							 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								 tts.setSpeechRate(ApiUtils.getSpeechRate());
									code = tts.speak(word, TextToSpeech.QUEUE_FLUSH,null,null);
								} else {
									tts.setSpeechRate(ApiUtils.getSpeechRate());
									code = tts.speak(word, TextToSpeech.QUEUE_FLUSH,null);
								}
							 
							 Log.v("", "code: "+code);
							// Set after any speak call that does not throw, whatever code it
							// returns.
							needToast = true;
							
						} catch (Exception e) {
							Log.v("","err");
						}


					} else {
						// The message depends on whether the Google TTS package is installed.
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
		 
		 public void enqueueDownload(String word,String lang,String autoPlay,boolean showToast, DictEntry item, boolean retryOffline) {
			 // cancel pendingItem
			 if(pendingItem != null) {
				 // A different entry is unpinned and cancelled with an event posted. The same id
				 // is cancelled silently and then queued again.
				 if(pendingItem.id != item.id) {
					 pendingItem.pinned = false;
					 onDownloadDone(true);
				 }
				 else {
					 onDownloadDone(false);
				 }
			 }
			 // assign new pendingItem
			 pendingItem = item;
			 String tlang = lang;
			 // Fallback order: the language passed in, then the dictionaries' source language for
			 // the word, then the best match among "en" and the user's language, then "en".
			 if(tlang == null) {
			 tlang = DictionaryManager.getInstance().findSourceLanguage(word);
			 }
				 
		 		boolean fallback = false;
				if (tlang == null) {
					try {
						String userLangCode = DictBoxApp.getInstance().getLanguageCode();
						tlang = DictionaryManager.getInstance().bestMatchDefault(word,
								Arrays.asList("en", userLangCode));
						if(tlang == null) {
							tlang = "en";
				   		}
			
					} catch (Exception e) {
						e.printStackTrace();
						tlang = "en";
					}
					fallback = true;
			 }
			 // Only a guessed "en" is swapped for the saved voice language. For example, lang null
			 // with bestMatchDefault returning "en" becomes the saved code, but an explicit "en"
			 // is kept.
			 if (tlang.equals("en") && fallback) {
				// get user's pref language code
				tlang = ApiUtils.getSavedLanguageCode();
			}
			 
			  OneTimeWorkRequest.Builder downloadWork = new OneTimeWorkRequest.Builder(DownloadSoundWorker.class);
		    		 Data data = buildWorkData(word,tlang,autoPlay,showToast, item, retryOffline);
		    		downloadWork.setInputData(data);
		    		 
		    		 OneTimeWorkRequest worker_task = (OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) downloadWork.addTag("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT")).build();
		    		 // REPLACE under one unique name cancels any queued or running download, so at
		    		 // most one is active. The tag lets observers find its output.
		    		 WorkContinuation workChain = workManager.beginUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK", ExistingWorkPolicy.REPLACE, worker_task);
		    		 Log.d("text","worker_task:start");
		    		 workChain.enqueue();
		    		 
		    		 // cancel the pending download if it has not finished within 5 seconds
		    		 handler.removeCallbacks(downloadTimeoutRunnable);
		    		 // Removing the old callback first leaves only one timer armed.
		    		 handler.postDelayed(downloadTimeoutRunnable, 5000);
		    		 
		 }
		 
			/**
			 * On success the engine starts with US English. On ERROR or an exception, tts is
			 * dropped, so speakText does nothing and returns false.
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
			/**
			 * An engine is created only when the Google TTS package is installed, and it is bound
			 * to that package. Otherwise tts stays null.
			 */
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

}
