/*
 * Runs a floating dictionary overlay as a started service: a draggable bubble window, a close bar
 * the bubble can be dropped on, and an overlay dialog holding a word input, a suggestion list and
 * a meaning web view. A clipboard change, a tap on the bubble or a start intent opens the dialog
 * through showQuickSearch, which builds its views and then either searches right away or focuses
 * the input. performSearch collects Sections from the dictionary manager, may put a translator
 * section first, renders them into HTML and pushes that into the meaning page through JavaScript
 * calls; the page calls back through custom URL schemes handled by MeaningWebViewClient. Typed
 * text starts a delayed background lookup whose suggestions are applied on the main thread.
 * Pronunciation comes from cached or downloaded sound files, with text-to-speech as the fallback,
 * and dialog size and bubble position are kept in preferences under one JSON key.
 */
package com.dalvifen.dictbox.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.AbstractDictionary;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordTranslator;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.model.OverlayItem;
import com.dalvifen.dictboxxth.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import org.apache.commons.io.FileUtils;

import app.util.Base64Encoder;
import app.util.StringUtils;

public class ServiceFloating extends Service implements View.OnKeyListener, AdapterView.OnItemClickListener, BaseAnimatorUpdateListener.TouchListener, TextToSpeech.OnInitListener {

	boolean searchPending = false;
	 WebView onlineWebView;
	 WebView meaningWebView;
	/**
	 * Last HTML built by performSearch; onPageFinished pushes it into the page once the template
	 * finishes loading, so a search made before the page was ready is still shown.
	 */
	String meaningHtml;

	/**
	 * Per-section HTML template read on each dialog open; buildMeaningHtml fills its __DICT_*__
	 * and __DISPLAY__ placeholders once per Section.
	 */
	String meaningTemplate;

	/**
	 * Chosen by nightMode; onPageFinished compares the finished URL against this same value, so
	 * the page only counts as loaded if the mode has not changed since the load began.
	 */
	public String getMeaningUrl() {
		if (isNightMode()) {
			return "file:///android_asset/js/meaning_flashcard_night.html";
		} else {
			return "file:///android_asset/js/meaning_flashcard.html";
		}
	}
	/**
	 * Folder holding the cached sound files of one language; SoundLoaderTask stores each word as a
	 * file named after the word inside it.
	 */
	public String getSoundPath(String lang) {
		return DictBoxApp.getInstance().getFilesPath() + "/sounds/" + lang;
	}
	public boolean isNightMode() {
		return nightMode;
	}
	/**
	 * Handler for the page's onMeaningLoaded event, so each new meaning starts at the top; the
	 * event data is not read.
	 */
	public void scrollToTop(WebView webview, String eventData) {
		webview.scrollTo(0, 0);
	}

	Date lastPageTime;
	/**
	 * Time of the last word-link click, used by onWLinkClicked to drop clicks that follow each
	 * other within one second.
	 */
	Date lastSearchTime;

	int tapCount = 0;
	/**
	 * When true, the "open" and "exit" menu items dismiss the dialog after acting.
	 */
	boolean closeOnSelect = true;
	/**
	 * Set on ACTION_UP when the finger travelled 10 dp or more, so the bubble's click listener
	 * does not treat a drag as a tap.
	 */
	boolean bubbleMoved = false;
	long touchDownTime;

	public class MeaningWebViewClient extends WebViewClient {

		/**
		 * The event data names a dictionary; its z value is passed on as the language, and when
		 * that is null fetchSound works the language out from the word and may fall back to
		 * text-to-speech.
		 */
		public void playDictSound(WebView view, String eventData) {
			String word = currentWord;
			StarDict sd = DictionaryManager.getInstance().findDictByName(eventData);
			if (sd != null) {
				fetchSound(word, sd.z, true,sd.z == null);
			}
		}

		public void onExSpeakerClicked(WebView view, String eventData) {
			// The event data is URI-encoded JSON; lang stays null only when parsing fails, because
			// optString returns an empty string for a missing key.
			String lang = null;
			try {
				JSONObject dicttojsonObject = new JSONObject(Uri.decode(eventData));
				lang = dicttojsonObject.optString("lang");
			} catch (Exception ex) {
				Log.v("", "exc: " + ex.toString());
			}
			if (lang == null) {
				return;
			}
			fetchSound(currentWord, lang, true, false);
		}

		/**
		 * Speaks the page-supplied sentences text in the given language rather than the current
		 * word.
		 */
		public void onTranslatorSpeakerClicked(WebView view, String eventData) {
			String lang = null;
			String sentences = null;
			try {
				JSONObject dicttojsonObject = new JSONObject(Uri.decode(eventData));
				lang = dicttojsonObject.optString("lang");
				sentences = dicttojsonObject.optString("sentences");
			} catch (Exception ex) {
				Log.v("", "exc: " + ex.toString());
			}
			if (lang == null || sentences == null) {
				return;
			}

			fetchSound(sentences, lang, true, false);
		}

		/**
		 * Debounces clicks: lastSearchTime is refreshed even for a dropped click, so with clicks
		 * at 0, 800 and 1600 ms only the first runs, since each later one is 800 ms after the one
		 * before it.
		 */
		public void onWLinkClicked(WebView view, final String eventData) {
			Date now = new Date();
			long currentDiff = 0;
			if (lastSearchTime != null) {
				currentDiff = now.getTime() - lastSearchTime.getTime();
			}
			boolean ignoreClick = false;
			// Math.abs also treats a clock that moved backwards by under a second as a repeat
			// click.
			if (lastSearchTime != null && Math.abs( currentDiff )< 1000) {
				ignoreClick = true;
			}
			lastSearchTime = new Date();
			if (ignoreClick)
				return;


			// The search runs 500 ms later through a Handler bound to the calling thread's looper,
			// which lets a page event arriving in that time cancel it through the lastPageTime
			// check.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					String clickedWord;

					// A page change recorded less than one second before the delayed run abandons
					// the click.
					if (lastPageTime != null) {
						Date pageNow = new Date();
						long diff = pageNow.getTime() - lastPageTime.getTime();
						Log.v("", "diff: "  + diff);
						if (Math.abs( diff )< 1000) {
							return;
						}
					}

					// The event data is a URI-encoded JSON array; the element at index 1 is taken
					// as the clicked word.
					List<String> list = new ArrayList<String>();
					try {
						JSONArray jsonArray = new JSONArray(Uri.decode(eventData));
						for (int i = 0; i < jsonArray.length(); i++) {
							String val = jsonArray.optString(i);
							if (val != null) {
								list.add(val);
							}
						}
					} catch (Exception ex) {
						Log.v("", "exc: " + ex.toString());
					}
					clickedWord = list.get(1);


					// Trailing or embedded punctuation from the page text would otherwise become
					// part of the search term.
					clickedWord = StringUtils.stripChars(clickedWord, ".,?'\";:!|/");

					currentWord = clickedWord;

					if (wordInput != null) {
						wordInput.setText(currentWord);
					}

					// Saves the word to history but does not rewrite the input, which was already
					// set above.
					performSearch(true, false, false, false);

				}
			}, 500);

		}

		/**
		 * Only the meaning template URL marks the page as loaded; after that performSearch pushes
		 * content straight into it instead of reloading. The final argument 1 marks this render
		 * path, against 2 from performSearch.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (view == meaningWebView) {
				String templateUrl = getMeaningUrl();
				if (url.equals( templateUrl)) {
					pageLoaded = true;
					updateMeaningView(wordResults, meaningHtml, view, currentWord, false, 1);
				} else {
					pageLoaded = false;
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ( url.indexOf("bword://") >= 0) {
				String word = url.replace("bword://", "");
				word = Uri.decode(word);
				String [] punctuations = {".",",","?","'","\"",";",":","!","|","/"};
				for (int i = 0; i < punctuations.length; i++) {
					word = word.replace( punctuations[i], "");
				}
				currentWord = word;

				if (wordInput != null) {
					wordInput.setText(currentWord);
				}
				performSearch(false, false, false, false);

				return true;
			}

			else if (url.contains("dbevent://")) {
				String clickedEvent = url.replace("dbevent://", "");
				String [] arrays = clickedEvent.split("&");
				String clickedEventName = arrays[0];

				String clickedEventData = null;
				if (arrays.length > 1) {
					clickedEventData = arrays[1];
				}

				if (clickedEventName.equals("onDictSpeakerClicked")) {
					playDictSound( meaningWebView, clickedEventData);
				}

				if (clickedEventName.equals("webview_onWLinkClicked")) {
					onWLinkClicked( meaningWebView, clickedEventData);
				}

				if (clickedEventName.equals("onMeaningLoaded")) {
					scrollToTop( meaningWebView, clickedEventData);
				}

				if (clickedEventName.equals("webview_onExSpeakerClicked")) {
					onExSpeakerClicked( meaningWebView, clickedEventData);
				}

				if (clickedEventName.equals("webview_onTranslatorSpeakerClicked")) {
					onTranslatorSpeakerClicked( meaningWebView, clickedEventData);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	 }
	/**
	 * Created with room for one stream, so a new pronunciation replaces the one playing.
	 */
	SoundPool soundPool;
	TextToSpeech tts;

	private WindowManager.LayoutParams barParams;
	/**
	 * After onCreate this is the same object as bubbleWindowParams, so moves made by the bubble's
	 * touch listener and by onTouchEvent both change the saved bubble position.
	 */
	private WindowManager.LayoutParams bubbleParams;

	/**
	 * Bubble position at touch-down, restored by snapToEdge when the bubble is dropped on the
	 * close bar.
	 */
	private int savedX;
	private int savedY;

	/**
	 * Static so that register and unregister always pass the same instance; onDestroy clears it so
	 * the next service instance builds a fresh one bound to itself.
	 */
	private static ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	private WindowManager windowManager;
	int screenWidth;

	int screenHeight;
	int bubbleWidth;

	int barWidth;
	protected boolean nightMode = false;

	/**
	 * Window parameters for the bubble; position defaults are computed from the screen size in
	 * onCreate and then replaced by any saved location.
	 */
	WindowManager.LayoutParams bubbleWindowParams;

	/**
	 * Set once the dialog is dismissed; lookupWord and the popup variant of the options menu stop
	 * early while it is true.
	 */
	boolean dialogDismissed;
	/**
	 * Posted six seconds after showBubble; skipped when the bubble was already removed.
	 */
	Runnable hideBubbleTask = new Runnable() {

		@Override
		public void run() {
			if (!bubbleHidden) {
				hideBubble();
			}

		}
	};
	/**
	 * True while the bubble is not attached to the window manager.
	 */
	boolean bubbleHidden = true;

	@Override
	public void onCreate() {
		super.onCreate();

		// From API 26 the service posts a notification and enters the foreground; a failure here
		// is printed and the rest of setup still runs.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			String channelId = createNotificationChannel();
			try {
			    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
			    notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			    notificationBuilder.setContentTitle("Dict Box");
			    notificationBuilder.setContentText("Start Live Translation Service");
			    notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
			    // -2 is the minimum notification priority, keeping the entry as unobtrusive as the
			    // platform allows.
			    notificationBuilder.setPriority(-2);
			    Notification notification = notificationBuilder.build();
			
			    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    notificationManager.notify(1000,  notificationBuilder.build());			
				startForeground(1000, notification);
			}catch(Exception ex) {
				ex.printStackTrace();
			}

		}
	    

		// Starts empty so the length checks in performSearch and updateBookmarkIcon never see
		// null.
		currentWord = "";
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen size is needed below for the default bubble and close bar positions.
		updateScreenSize();
		bubbleIcon = new ImageView(this);
		bubbleLayout = new LinearLayout(this);
		bubbleLayout.addView(bubbleIcon);
		setBubbleShown(true);
		bubbleIcon.setImageResource(R.drawable.ic_action_floating);
		closeIcon = new ImageView(this);
		closeIcon.setImageResource(R.drawable.ic_icon_close_window);
		closeBar = new LinearLayout(this);
		closeBar.setBackgroundColor(getResources().getColor(R.color.black_overlay));
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int padding = (int)  ApiUtils.dpToPx(10);
		imgParams.setMargins(padding,padding,padding,padding);
		closeBar.addView(closeIcon, imgParams);

		// TYPE_PHONE before API 26 and TYPE_APPLICATION_OVERLAY from 26 on; FLAG_NOT_FOCUSABLE
		// keeps the bubble from taking key input from the app beneath it.
		bubbleWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			bubbleWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		}

		bubbleWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		try {
			// The default x puts the bubble flush with the right edge; bubbleWidth also serves as
			// its height in isBubbleOverlapping. A missing drawable throws, leaving x at 0 and a
			// width of 100 px.
			if (bubbleIcon.getDrawable().getIntrinsicWidth() > 0) {
				bubbleWidth = bubbleIcon.getDrawable().getIntrinsicWidth();
				bubbleWindowParams.x = (int) (screenWidth - bubbleIcon.getDrawable().getIntrinsicWidth());
			}
		} catch (Exception ex) {
			bubbleWindowParams.x = 0;
			bubbleWidth = 100;
		}


		// Default vertical position is 500 px above the bottom of the screen.
		bubbleWindowParams.y = screenHeight - 500;

		// A saved location replaces the defaults; a missing key or parse error leaves the defaults
		// in place.
		try {
			JSONObject obj = DictBoxApp.getPreferences().getJSONObject( "QUICK_SEARCH_SETTING" );
			if (obj != null) {
				bubbleWindowParams.x = obj.getInt("location_x");
				bubbleWindowParams.y = obj.getInt("location_y");
			}
		} catch (Exception ex) {

		}

		bubbleParams = bubbleWindowParams;

		barParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			barParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		}

		barParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The close bar sits 50 px plus the icon width above the bottom; barWidth is used as both
		// sides of its hit square in isBubbleOverlapping.
		try {
			if (closeIcon.getDrawable().getIntrinsicWidth() > 0) {
				barWidth = closeIcon.getDrawable().getIntrinsicWidth();
				barParams.x = 0;
				barParams.y = screenHeight - 50 - closeIcon.getDrawable().getIntrinsicWidth();
			}
		} catch (Exception ex) {
			barParams.x = 0;
			barWidth = 100;
			barParams.y = screenHeight - 50 - 150;
		}

		try {
			// Returns false from onTouch so the click listener still receives the tap after a
			// short press.
			bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
				private WindowManager.LayoutParams paramsF = bubbleWindowParams;
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// Records where the drag started, both window and finger, and keeps the
					// touch-down position for snapToEdge to restore.
					if (action == MotionEvent.ACTION_DOWN) {

						touchDownTime = System.currentTimeMillis();

						initialX = paramsF.x;
						initialY = paramsF.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						bubbleMoved = false;
						zoomAnimated = false;
						if (bubbleParams != null) {
							savedX = bubbleParams.x;
							savedY = bubbleParams.y;
						}


					} else if (action == MotionEvent.ACTION_UP) {

						// The finger's travel is converted to dp before the 10 dp test: on a
						// density-3 screen a 30 px move gives 10 dp and counts as a drag. While
						// the icon animation is still running, the press is never marked as moved.
						float currentX = event.getRawX();
						float currentY = event.getRawY();

						float dx = initialTouchX - currentX;
						float dy = initialTouchY - currentY;
						float d = (float) Math.sqrt(dx * dx + dy * dy);
						d = (float) ApiUtils.pxToDp(d);

						if (d >= 10 && (iconAnimation == null || iconAnimation.hasEnded())) {
							bubbleMoved = true;
						}
						snapToEdge();
						stopZoomAnimation();


					} else if (action == MotionEvent.ACTION_MOVE) {

						// Position follows the finger's total travel from the touch-down point;
						// each move shows the close bar and starts the zoom once the bubble is
						// over it.
						paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
						paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
						bubbleParams = paramsF;
						try {
							windowManager.updateViewLayout(bubbleLayout, paramsF);
							setCloseBarVisible(true);
							startZoomAnimation();

						} catch (Exception ex) {
							ex.printStackTrace();

						}

					}
					return false;
				}
			});
		} catch (Exception ex) {
			
		}


		bubbleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long touchUpTime = System.currentTimeMillis();
				// Treat it as a tap only if the bubble was not dragged and the press was short
				if (!bubbleMoved && Math.abs(touchUpTime - touchDownTime) < 500) {
					showQuickSearch(null);
				}
			}
		});

		// Created on the main thread in onCreate; showBubble uses it to schedule and reschedule
		// hideBubbleTask.
		handler = new Handler();

		registerClipboardListener();

		initTts();

		// Set while the service runs and cleared again in onDestroy.
		DictBoxApp.getInstance().isUpgraded = true;
	}

	//checking day night mode
	public void updateDarkMode() {
		try {

			// Only the night bits of uiMode are read; an undefined value leaves nightMode as it
			// was.
			switch (getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
				case Configuration.UI_MODE_NIGHT_NO:
					nightMode = false;
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					nightMode = true;
					break;
			}


		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Registration errors are ignored, so the service keeps running without clipboard reaction.
	 */
	private void registerClipboardListener() {

		try {
			ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.addPrimaryClipChangedListener(getClipListener());
		} catch (Exception ex) {
		}

	}

	private void unregisterClipboardListener() {

		try {

			ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.removePrimaryClipChangedListener(getClipListener());
		} catch (Exception ex) {

		}

	}

	/**
	 * Built lazily once; on a clipboard change it trims the first item's text, strips outer
	 * punctuation and normalizes spaces, then accepts text of 1 to 499 characters with at least
	 * one letter. For example '  "Hello!" ' becomes "Hello".
	 */
	ClipboardManager.OnPrimaryClipChangedListener getClipListener() {
		if (clipListener == null) {
			clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

				@Override
				public void onPrimaryClipChanged() {
					try {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

						if (clipboard.getPrimaryClip() != null) {
							ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

							// A clip item without text throws here, and the outer catch drops the
							// event silently.
							String data = item.getText().toString();
							String paste_data = stripPunctuation(data.trim());
							if (paste_data != null) {

								paste_data = normalizeWord(paste_data);

								if (paste_data.length() < 500 && paste_data.length() > 0) {

									// With auto clipboard on, the dialog opens or the bubble
									// appears, depending on the popup setting; with it off, the
									// bubble icon only animates.
									if (isAutoClipboardEnabled() && !hasNoLetters(paste_data)) {

										try {
											DictBoxApp.getPreferences().put("LAST_CLIPBOARD", "");

										} catch (Exception ex) {
											ex.printStackTrace();

										}

										if (isClipboardPopupEnabled()) {
											showQuickSearch(null);
										} else {
											showBubble();
										}

									} else if (!hasNoLetters(paste_data) && bubbleIcon != null) {
										iconAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
										bubbleIcon.startAnimation(iconAnimation);
									}
								}
							}
						}
					} catch (Exception ex) {
					}



				}

			};

		}
		return clipListener;
	}

	/**
	 * showBubble animates the icon only while this is true; the dismiss listener re-adds the
	 * bubble only while it is false.
	 */
	boolean bubbleShown;
	Handler handler;

	/**
	 * Receives touches forwarded by the dialog. A drag starts from the header, or from the empty
	 * content area while no results are shown and the suggestion list is hidden, and never while
	 * resizing.
	 */
	@Override
	public void onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touchStartX = 0;
			touchStartY = 0;
			isDragging = false;

			if (headerLayout != null && isPointInView(headerLayout, x, y)) {

				if (! isResizing)
				isDragging = true;
			} else if (isPointInView(contentFrame, x, y) && wordResults == null) {
				if (wordList != null && wordList.getVisibility() == View.GONE && !isResizing) {
					isDragging = true;
				}
			}


		}


		else if (action == MotionEvent.ACTION_UP) {
			// Touches released outside the suggestion list or the menu list close them.
			if (!isPointInView(wordList, x, y)) {
				wordList.setVisibility(View.GONE);
			}
			if (!isPointInView(menuList, x, y)) {
				menuList.setVisibility(View.GONE);
			}

			isDragging = false;
			touchStartX = 0;
			touchStartY = 0;

		} else if (action == MotionEvent.ACTION_MOVE) {
			if (isResizing) {
				return;
			}
			if (!isDragging) {
				return;
			}
			// Zero means no reference point yet, so the first move only records one and moves
			// nothing.
			if (touchStartX == 0) {
				touchStartX = ev.getRawX();
				touchStartY = ev.getRawY();
			}
			// Deltas are truncated to whole pixels and applied to both the bubble and the dialog,
			// so the bubble reappears where the dialog was left.
			float moveX = (int) (ev.getRawX() - touchStartX);
			float moveY = (int) (ev.getRawY() - touchStartY);
			bubbleParams.x += moveX;
			bubbleParams.y += moveY;

			touchStartX = ev.getRawX();
			touchStartY = ev.getRawY();

			if (quickDialog != null) {
				if (dialogParams != null) {
					dialogParams.x += moveX;
					dialogParams.y += moveY;
					quickDialog.getWindow().setAttributes(dialogParams);

				}
			}

		}
	}

	/**
	 * Searches the clipboard text only when the CLIPBOARD_ON_START key is stored with the value
	 * false; an absent key or true returns false. Returning true tells showQuickSearch a search
	 * ran, so it hides the keyboard instead of focusing the input; any exception also returns
	 * false.
	 */
	boolean pasteClipboardWord() {
		try {
			boolean hasClipboard =
					DictBoxApp.getPreferences().optBoolean(PrefKeys.CLIPBOARD_ON_START);
			if (DictBoxApp.getPreferences().has(PrefKeys.CLIPBOARD_ON_START)) {
				if (!hasClipboard) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.getPrimaryClip() != null) {
						ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
						String paste_data = stripPunctuation(item.getText().toString().trim());
						if (paste_data != null) {
							Log.d("text", "paste_data length:" + paste_data.length());
							paste_data = normalizeWord(paste_data);

							// Text must be shorter than 500 characters and pass
							// ApiUtils.isLookupText before it is searched and remembered.
							if (paste_data.length() < 500 && ApiUtils.isLookupText(paste_data)) {

								currentWord = paste_data;
								wordInput.setText(currentWord);
								wordInput.setSelection(currentWord.length());
								performSearch(true, false, false, isOnlineSearchDisabled());
								ApiUtils.rememberClipboardText(paste_data);
								return true;


							}
						}
					}
				}
			}
		} catch (Exception ex) {

		}
		return false;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Settings are saved before the views are removed so the last bubble position survives a
		// restart.
		saveDialogSettings(true);
		hideBubble();
		removeCloseBar();

		unregisterClipboardListener();
		try {
			clipListener = null;
		} catch (Exception ex) {
		}

		if (quickDialog != null && quickDialog.isShowing()) {
			// The dismiss listener is cleared first so this dismiss neither saves again nor
			// re-adds the bubble.
			quickDialog.setOnDismissListener(null);
			quickDialog.dismiss();
		}
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		if (soundPool != null) {
			soundPool.release();
		}

		DictBoxApp.getInstance().isUpgraded = false;
	}

	/**
	 * Minimum dialog size of 280 x 200 dp, converted to pixels once when the class loads.
	 */
	static private final int MIN_WIDTH = (int) ApiUtils.dpToPx(280);
	static private final int MIN_HEIGHT = (int) ApiUtils.dpToPx(200);
	/**
	 * A new dialog is built on each showQuickSearch call; its views and listeners are rebuilt with
	 * it.
	 */
	BaseAnimatorUpdateListener quickDialog;
	ImageButton clearButton, bookmarkButton;
	private ImageView bubbleIcon;
	private LinearLayout bubbleLayout;
	private LinearLayout closeBar;
	private ImageView closeIcon;
	EditText wordInput;
	ListView wordList, menuList;
	ImageView menuButton;
	/**
	 * While this animation runs, a release is not counted as a drag.
	 */
	Animation iconAnimation;
	Animation zoomAnimation;
	/**
	 * Ensures the close icon's zoom starts only once per drag; it is reset on each touch-down.
	 */
	boolean zoomAnimated;

	/**
	 * fillAfter keeps the icon zoomed after the animation ends, until stopZoomAnimation clears it
	 * on release.
	 */
	private void startZoomAnimation() {
		if (!zoomAnimated) {
			if (isBubbleOverlapping()) {
				zoomAnimated = true;


				zoomAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.anim_zoom_in);
				zoomAnimation.setFillAfter(true);
				closeIcon.startAnimation(zoomAnimation);
			}

		}
	}

	private void stopZoomAnimation() {
		if (closeIcon != null && zoomAnimated) {
			closeIcon.clearAnimation();
		}
	}


	/**
	 * Treats the bubble as a square of bubbleWidth at its window position and the bar's hit area
	 * as a square of barWidth centered horizontally at the bar's y. With screenWidth 1080 and
	 * barWidth 150 the hit area spans x 465 to 615.
	 */
	private boolean isBubbleOverlapping() {

		if (bubbleParams == null || barParams == null) {
			return false;
		}
		Rect rect1 = new Rect(bubbleParams.x, bubbleParams.y, bubbleParams.x + bubbleWidth, bubbleParams.y + bubbleWidth);
		int x = this.screenWidth / 2 - barWidth / 2;
		Rect rect2 = new Rect(x, barParams.y, x + barWidth, barParams.y + barWidth);
		if (rect1.intersect(rect2))
			return true;
		return false;
	}

	/**
	 * Uses the shared tmpRect and tmpLocation, so it must run on the main thread; the result is in
	 * screen coordinates, matching raw event coordinates.
	 */
	private boolean isPointInView(View v, int x, int y) {
		v.getDrawingRect(tmpRect);
		v.getLocationOnScreen(tmpLocation);
		tmpRect.offset(tmpLocation[0], tmpLocation[1]);
		return tmpRect.contains(x, y);
	}

	Rect tmpRect = new Rect();
	int[] tmpLocation = new int[2];


	/**
	 * The engine is created only when the package named here is installed; otherwise tts stays
	 * null and speak does nothing.
	 */
	private void initTts() {

		try {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts",getApplicationContext())) {
				tts = new TextToSpeech(getApplicationContext(), this, "com.google.android.tts");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void setBubbleShown(boolean shown) {
		this.bubbleShown = shown;
	}



	/**
	 * Returns while the dialog is showing. Adding an already attached bubble throws, so a repeat
	 * call only replays the icon animation; each call restarts the six-second hide timer.
	 */
	private void showBubble() {
		if (quickDialog != null) {
			if (quickDialog.isShowing()) {
				return;
			}
		}

		// The close bar is attached but hidden, ready to appear when a drag begins.
		showCloseBar();
		setCloseBarVisible(false);

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					windowManager.addView(bubbleLayout, bubbleParams);
					if (bubbleShown) {
						iconAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
						bubbleIcon.startAnimation(iconAnimation);
					}
					bubbleHidden = false;
				} catch (Exception ex) {
					if (bubbleIcon != null) {
						iconAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.floating_show);
						bubbleIcon.startAnimation(iconAnimation);

					}
				}


			}
		});

		// Hide the bubble after 6 seconds
		try {
			if (handler != null) {
				handler.removeCallbacks(hideBubbleTask);
				handler.postDelayed(hideBubbleTask, 6000);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * The close bar is removed only while visible; a hidden one stays attached until
	 * removeCloseBar or showCloseBar takes it off. If removing the bubble throws, bubbleHidden is
	 * left unchanged.
	 */
	public void hideBubble() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					windowManager.removeView(bubbleLayout);
					if (closeBar != null) {
						if (closeBar.getVisibility() == View.VISIBLE) {
							windowManager.removeView(closeBar);
						}
					}
					bubbleHidden = true;
				} catch (Exception ex) {
				}

			}
		});
	}

	public void removeCloseBar() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					windowManager.removeView(closeBar);
				} catch (Exception ex) {
				}

			}
		});
	}

	/**
	 * Removes the bar first, synchronously, so the posted addView does not fail on an already
	 * attached view.
	 */
	private void showCloseBar() {

		try {
			windowManager.removeView(closeBar);

		} catch (Exception ex) {
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					windowManager.addView(closeBar, barParams);
				} catch (Exception ex) {
				}

			}
		});

	}

	private float dialogWidth;
	private float dialogHeight;
	float edgeMargin = ApiUtils.dpToPx(50);
	/**
	 * The maximum is applied before the minimum, so the minimum wins on small screens. At density
	 * 3 with a 1080 px wide screen, a width of 1000 px is cut to 930 (1080 - 150) and stays above
	 * MIN_WIDTH 840.
	 */
	void clampDialogSize() {
		if (dialogWidth > screenWidth - edgeMargin) {
			dialogWidth = screenWidth - edgeMargin;
		}

		if (dialogHeight > screenHeight - edgeMargin) {
			dialogHeight = screenHeight - edgeMargin;
		}

		if (dialogWidth <= MIN_WIDTH) {
			dialogWidth = MIN_WIDTH;
		}

		if (dialogHeight <= MIN_HEIGHT) {
			dialogHeight = MIN_HEIGHT;
		}
	}

	/**
	 * Attributes of the dialog's window; onTouchEvent moves it and writes it back with
	 * setAttributes.
	 */
	WindowManager.LayoutParams dialogParams;
	boolean stopRequested = false;
	/**
	 * Removes the bubble and close bar each in its own try, since either may not be attached,
	 * before checking whether a dialog is already showing.
	 */
	private void showQuickSearch(final String inputWord) {
		try {
			windowManager.removeView(bubbleLayout);
			bubbleHidden = true;
			handler.removeCallbacks(hideBubbleTask);
		} catch (Exception ex) {

		}

		try {
			windowManager.removeView(closeBar);
		} catch (Exception ex) {

		}

		if (quickDialog != null) {
			if (quickDialog.isShowing()) {
				return;
			}

		}
		updateScreenSize();

		quickDialog = new BaseAnimatorUpdateListener(getApplicationContext(), R.style.NewDialog);
		quickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		quickDialog.setCanceledOnTouchOutside(true);
		quickDialog.setTouchListener(this);
		quickDialog.setContentView(R.layout.quick_search_window);

		// Overlay window type from API 26, system alert before, so the dialog can appear over
		// other apps from a service context.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			quickDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}
		else {
			quickDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		Drawable d = new ColorDrawable(getResources().getColor(R.color.transparent));
		quickDialog.getWindow().setBackgroundDrawable(d);

		// The saved size is used when present; a width of 0 means nothing was saved, and the 280 x
		// 250 dp default applies.
		try {
			JSONObject obj = DictBoxApp.getPreferences().getJSONObject("QUICK_SEARCH_SETTING");
			if (obj != null) {
				dialogWidth = obj.getInt("width");
				dialogHeight = obj.getInt("height");
			}
		} catch (Exception ex) {

		}
		if (dialogWidth == 0) {

			dialogWidth = ApiUtils.dpToPx(280);
			dialogHeight = ApiUtils.dpToPx(250);
			if (ApiUtils.screenType == 0) {
				dialogWidth = ApiUtils.dpToPx(280);
				dialogHeight = ApiUtils.dpToPx(250);
			}
		}

		clampDialogSize();

		quickDialog.getWindow().setLayout((int) dialogWidth, (int) dialogHeight);

		dialogParams = quickDialog.getWindow().getAttributes();
		dialogParams.gravity = Gravity.TOP | Gravity.LEFT;
		// The dialog opens at the bubble's corner unless that would cross the right or bottom
		// edge. With screenWidth 1080, dialogWidth 840 and bubble x 500, 1340 exceeds 1080, so x
		// becomes 240.
		if (bubbleParams.x + dialogWidth < screenWidth) {
			dialogParams.x = bubbleParams.x;

		} else {
			dialogParams.x = (int) (screenWidth - dialogWidth);
		}
		if (bubbleParams.y + dialogHeight < screenHeight) {
			dialogParams.y = bubbleParams.y;
		} else {
			dialogParams.y = (int) (screenHeight - dialogHeight);
		}



		meaningTemplate = ApiUtils.readAsset("js/meaning_template.html");
		loadingIndicator = quickDialog.findViewById(R.id.loadingIndicator);
		onlineWebView = quickDialog.findViewById(R.id.onlineWebView);
		onlineWebView.setWebChromeClient(new WebChromeClient());
		// The online view hides the loading bar when its page finishes and starts hidden until
		// used.
		onlineWebView.setWebViewClient(new WebViewClient(){


			@Override
			public void onPageFinished(WebView webview, String url) {
				super.onPageFinished(webview, url);
				hideLoading();
			}
		});
		onlineWebView.getSettings().setJavaScriptEnabled(true);
		onlineWebView.setVisibility(View.GONE);

		// Must run before the template load below so getMeaningUrl picks the matching day or night
		// page.
		updateDarkMode();

		meaningWebView = quickDialog.findViewById(R.id.webViewMeanings);
		meaningWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// File access lets the page load from the asset folder; the custom client handles the
		// page's links and events.
		meaningWebView.getSettings().setAllowFileAccess(true);
		meaningWebView.setWebViewClient(new MeaningWebViewClient());

		meaningWebView.getSettings().setJavaScriptEnabled(true);
		meaningWebView.loadUrl(getMeaningUrl());

		 // Below API 23 a long press is consumed, which blocks text selection; from 23 on the
		 // default handling runs.
		 meaningWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				return true;
				return false;
			}
		});




		contentFrame = quickDialog.findViewById(R.id.contentView);
		headerLayout = quickDialog.findViewById(R.id.headerView);
		moveIcon = quickDialog.findViewById(R.id.imgMove);
		resizeIcon = (ImageView) quickDialog.findViewById(R.id.imgResize);
		DrawableCompat.setTint(resizeIcon.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.daynight_popup_window));


		isResizing = false;
		isDragging = false;
		try {


			// New size is the start size plus the finger's travel since the first move; minimum
			// clamps run before maximum ones, so the screen limit wins here. Starting at 840 px
			// with +100 px travel gives 940, cut to 930 on a 1080 px screen. Touches beyond the
			// screen are ignored.
			resizeIcon.setOnTouchListener(new View.OnTouchListener() {
				private float startX;
				private float startY;
				private float startWidth;
				private float startHeight;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();

					if (action == MotionEvent.ACTION_DOWN) {
						startWidth = 0;
						startHeight = 0;
						startX = 0;
						startY = 0;
						startWidth = dialogWidth;
						startHeight = dialogHeight;
						isResizing = true;

					} else if (action == MotionEvent.ACTION_UP) {
						startX = 0;
						startY = 0;
						isResizing = false;

					} else if (action == MotionEvent.ACTION_MOVE) {

						isResizing = true;


						if (event.getRawX() > screenWidth) return true;
						if (event.getRawY() > screenHeight) return true;

						if (startX == 0) {
							startX = event.getRawX();
							startY = event.getRawY();
						}

						if (startWidth == 0) {
							startWidth = dialogWidth;
							startHeight = dialogHeight;
						}
						float moveX = event.getRawX() - startX;
						float moveY = event.getRawY() - startY;
						dialogWidth = startWidth + moveX;
						dialogHeight = startHeight + moveY;

						if (dialogWidth <= MIN_WIDTH) {
							dialogWidth = MIN_WIDTH;
						}
						if (dialogHeight <= MIN_HEIGHT) {
							dialogHeight = MIN_HEIGHT;
						}
						if ( dialogWidth > screenWidth - edgeMargin) {
							dialogWidth = screenWidth - edgeMargin;
						}
						if (dialogHeight > screenHeight - edgeMargin) {
							dialogHeight = screenHeight - edgeMargin;
						}
						if (quickDialog != null)
							quickDialog.getWindow().setLayout((int) dialogWidth, (int) dialogHeight);

					}
					return true;
				}
			});
		} catch (Exception ex) {

		}
		wordInput = (EditText) quickDialog.findViewById(R.id.editTextWord);
		wordInput.setOnKeyListener(this);

		// Returning false from onCreateActionMode keeps the text selection toolbar from appearing.
		wordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});

		wordInput.addTextChangedListener(new TextWatcher() {

			Runnable pending;

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {


			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {

				// Only text typed while focused triggers a lookup, so programmatic setText calls
				// made while unfocused do not.
				if (!wordInput.isFocused()) {
					return;
				}
				if (s.length() != 0) {
					final String text = wordInput.getText().toString();

					// Debounces typing: each change cancels the pending lookup, and the new one
					// runs after 300 ms only if the text is still unchanged.
					Runnable finish = pending;

					if (finish != null) {
						wordInput.removeCallbacks(finish);
					}
					// Resetting lastQuery lets WordResultUpdater show the list again for text that
					// differs from the last committed search.
					if (!lastQuery.equals(text)) {
						lastQuery = "";
					}

					pending = new Runnable() {
						public void run() {
							if (text.equals(wordInput.getText().toString())) {
								if (text.length() > 0) {
									lookupWord(text, false);
								}
							}
						}
					};

					wordInput.postDelayed(pending, 300);
				}
			}
		});

		// Instantiate word list view
		wordList = (ListView) quickDialog.findViewById(R.id.listViewWords);
		// Both lists use this service's onItemClick, which tells them apart by adapter.
		wordList.setOnItemClickListener(this);

		menuList = (ListView) quickDialog.findViewById(R.id.listViewMenu);
		menuList.setOnItemClickListener(this);

		clearButton = (ImageButton) quickDialog.findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusInputAndShowKeyboard(false);
			}
		});

		bookmarkButton = (ImageButton) quickDialog.findViewById(R.id.buttonBookmarkAddRemove);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookmark();

			}
		});
		// Stays disabled until updateMeaningView has shown a result.
		bookmarkButton.setEnabled(false);

		menuButton = quickDialog.findViewById(R.id.imgMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsMenu(true);

			}
		});

		// Saves the dialog size and bubble position, then 50 ms later re-attaches the hidden close
		// bar and the bubble if bubbleShown is false.
		quickDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogDismissed = true;
				saveDialogSettings(true);
				new Handler().postDelayed(new Runnable() {


					@Override
					public void run() {
						try {
							if (!bubbleShown) {
								showCloseBar();
								setCloseBarVisible(false);
								windowManager.addView(bubbleLayout, bubbleParams);
							}

						} catch (Exception ex) {
						}
					}
				}, 50);
			}
		});

		updateBookmarkIcon();

		dialogDismissed = false;
		// Clipboard text takes priority, then the word passed in, then an empty focused input;
		// from API 29 the focused path also retries the clipboard after the keyboard opens.
		if (pasteClipboardWord()) {
			hideKeyboard();
		} else {
			if (inputWord != null && inputWord.length() > 0) {
				currentWord = inputWord;
				wordInput.setText(inputWord);
				wordInput.setSelection(currentWord.length());
				performSearch(true, false, false, isOnlineSearchDisabled());
				hideKeyboard();
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					focusInputAndShowKeyboard(true);

				} else {
					focusInputAndShowKeyboard(false);
				}
			}
		}
		// Shown last so every view and listener is in place before the window appears.
		quickDialog.show();

	}

	/**
	 * Acts only after a drag that showed the close bar: dropping on the bar removes the bubble and
	 * puts its position back to where the drag began; dropping elsewhere hides the bar and saves
	 * the new position.
	 */
	private void snapToEdge() {
		if (closeBar.getVisibility() == View.VISIBLE) {
			if (isBubbleOverlapping()) {
				hideBubble();
				if (bubbleParams != null) {
					bubbleParams.x = savedX;
					bubbleParams.y = savedY;
				}
			} else {
				setCloseBarVisible(false);
				saveDialogSettings(true);
			}
		}
	}

	/**
	 * Stores size and bubble location together under QUICK_SEARCH_SETTING, which onCreate and
	 * showQuickSearch read back; any error is ignored.
	 */
	private void saveDialogSettings(boolean saveToDisk) {
		try {
			JSONObject settings = new JSONObject();
			settings.put("width", dialogWidth);
			settings.put("height", dialogHeight);
			if (bubbleParams != null) {
				settings.put("location_x", bubbleParams.x);
				settings.put("location_y", bubbleParams.y);
			}
			DictBoxApp.getPreferences().put("QUICK_SEARCH_SETTING", settings);
			if (saveToDisk) {
				DictBoxApp.savePreferences();
			}
		} catch (Exception ex) {
		}
	}


	/**
	 * Online search counts as enabled when the preference was never set.
	 */
	private boolean isOnlineSearchDisabled() {
		return !DictBoxApp.getPreferences().optBoolean(
				PrefKeys.ONLINE_SEARCH_ENABLED, true);
	}

	private boolean isAutoClipboardEnabled() {
		return DictBoxApp.getPreferences().optBoolean(
				PrefKeys.AUTO_CLIPBOARD, false);
	}

	private boolean isClipboardPopupEnabled() {
		return DictBoxApp.getPreferences().optBoolean(
				PrefKeys.CLIPBOARD_AUTO_POPUP, false);
	}

	/**
	 * For each section, parses its HTML, strips images, fills the template, and for remote
	 * dictionaries also starts an async lookup whose result later updates that section's part of
	 * the page. The wordResults field is locked while iterating.
	 */
	public String buildMeaningHtml(final List<Section> wordResultsForUpdate, final String currentWord) {
		String meaningHtml = "";

		synchronized (wordResults) {
			for (Section section : wordResults) {
				Document doc = Jsoup.parse(section.toHtml());
				Elements imgList = doc.select("img");
				try {
					for (Element e : imgList
					) {
						// attr returns an empty string when the class is absent, so only images
						// whose class starts with "db" survive: "db-icon" stays, "photo" or no
						// class is removed.
						if (e.attr("class") != null) {
							String className = e.attr("class");
							if ( className.indexOf("db") == 0) {
								continue;
							}
						}
						e.remove();
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				String newBody = doc.html();
				String sectionHtml = meaningTemplate
						.replace("__DICT_ID__", section.dictionary.n())
						.replace("__DICT_NAME__", section.dictionary.getName())
						.replace("__DICT_WORD__", section.title)
						.replace("__DICT_MEANING__", newBody);
				// Remote sections start hidden; showMeaningForDict shows or hides them once their
				// lookup answers.
				if (section.dictionary.isRemote()) {
					sectionHtml = sectionHtml.replace("__DISPLAY__", "display:none;");
				} else {
					sectionHtml = sectionHtml.replace("__DISPLAY__", "display:block;");
				}
				meaningHtml += sectionHtml;
				if (section.dictionary.isRemote()) {
					((AbstractDictionary) section.dictionary).lookupAsync(currentWord, new AbstractDictionary.DictionaryListener() {
						@Override
						public void onResult(AbstractDictionary dictionary, String query, Object meaningA, boolean isError) {
							if (dictionary == null) return;
							// Only WordTranslator results are shown; results from other remote
							// dictionary types are dropped.
							if (dictionary instanceof WordTranslator) {
								showMeaningForDict(dictionary, query, isError, meaningA, dictionary.n());
							}
						}

						@Override
						public void onError(AbstractDictionary dictionary, String query) {

						}
					});
				}

			}
		}

		return meaningHtml;
	}

	/**
	 * With isError set, the meaning is written into the section's placeholder on the page and
	 * stored in the word list; otherwise the section is hidden. The meaning object must be a
	 * String.
	 */
	private void showMeaningForDict(final AbstractDictionary dictionary, final String word, boolean isError, Object meaningObject, final String dictName) {
		WordTranslator translator = (WordTranslator) dictionary;
		final String translatorLang = translator.lang;
		if (meaningObject != null) {
			String meaningText = (String) meaningObject;
			String meaning = String.format( "<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",  word, translatorLang, meaningText);
			if (isError) {
				// Base64 keeps quotes and markup in the meaning from breaking the single-quoted
				// JavaScript string literal.
				String meaningBase64 = Base64Encoder.encode(meaning);
				final String script = String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');", dictName + "-def", meaningBase64, dictName, dictName);
				meaningWebView.loadUrl(script);
				saveMeaning(translator.originalText, meaningText, translator.getName(), translator.lang, true, false);
			} else {

				final String script = String.format("javascript:hideDictMeaning('%s');", dictName);
				meaningWebView.loadUrl(script);

			}
		}
	}




	private void updateBookmarkIcon() {
		// With an empty current word the icon is left as it was.
		if (currentWord.length() > 0) {
			if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
				bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
			} else {
				bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
			}
		}
	}

	/**
	 * Defaults to US English; on an init error tts is set to null so speak skips all work.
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
		} catch (Exception ex) {
			tts = null;
		}
	}

	/**
	 * Builds the locale from lang: "en" gives Locale("en"), "en-GB" gives Locale("en","GB"), and
	 * "eng" without a dash stays Locale("eng"). Returns true once speak was issued, whatever its
	 * result code.
	 */
	boolean speak(String text, String lang, boolean withError) {
		boolean played = false;
		if (tts != null) {
			Locale locale = new Locale(lang);
			if (lang.length() > 2) {
				String [] tempArrays = lang.split("-");
				if (tempArrays.length >= 2) {
					locale = new Locale(tempArrays[0], tempArrays[1]);
				}
			}

			int result = tts.setLanguage(locale);

			try {

				// When voice data is marked as not installed, the user is told and nothing is
				// spoken.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					Voice voice = tts.getVoice();
					if (voice != null) {
						Set<String> features = voice.getFeatures();
						if (features != null && features.contains("notInstalled")) {
							Toast.makeText(getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
							return played;
						}
					}
				} else {
					Set<String> features = tts.getFeatures(locale);
					if (features != null && features.contains("notInstalled")) {
						Toast.makeText(getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
						return played;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// A negative setLanguage result means the language is missing or unsupported; only
			// then, and only with withError, is a message shown.
			if (result >= 0) {
				try {
					int code = 0;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						tts.setSpeechRate(ApiUtils.getSpeechRate());
						// QUEUE_FLUSH drops any speech still queued, so the newest request plays
						// at once.
						code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
					} else {
						tts.setSpeechRate(ApiUtils.getSpeechRate());
						code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					}
					Log.v("", "code: " + code);
					played = true;
				} catch (Exception ex) {
					Log.v("", "err");
				}
			} else {
				if (withError) {
					if (DictBoxApp.isPackageInstalled("com.google.android.tts", getApplicationContext())) {
						Toast.makeText(getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
					}
				}

			}
		}
		return played;
	}

	/**
	 * The channel is created with high importance, then lowered to none before registration, which
	 * is the value that applies.
	 */
	private String createNotificationChannel(){
		String id ="db_service_floating";
		NotificationChannel mChannel = new NotificationChannel(id, "DB " + "Service" + " Floating", NotificationManager.IMPORTANCE_HIGH);
		mChannel.setLightColor(Color.BLUE);
		mChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(mChannel);
		return id;
	}

	/**
	 * START_STICKY asks the system to restart the service after it is killed, passing a null
	 * intent, which returns early here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);


		DictBoxApp.getInstance().isUpgraded = true;
		if (intent == null) return START_STICKY;
		if (intent.getExtras() == null) return START_STICKY;

		// A show-search extra opens the dialog, prefilled and searched when a non-empty "word"
		// extra is present.
		if (intent.getExtras().getBoolean(PrefKeys.EXTRA_SHOW_SEARCH, false)) {
			setBubbleShown(false);
			try {
				String word = intent.getExtras().getString("word", "");
				if (word != null && word.length() > 0) {
					showQuickSearch(word);
				} else {
					showQuickSearch(null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		stopRequested = intent.getExtras().getBoolean(PrefKeys.EXTRA_STOP_SERVICE, false);

		return START_STICKY;
	}

	/**
	 * Sections from the last performSearch; addTranslatorEntry may insert one at index 0.
	 */
	List<Section> wordResults;
	/**
	 * With a null lang the language is found from the word; if still null nothing is loaded.
	 * Arguments go to the task as strings, for example {"run", "en", "true", "false"}, and are
	 * parsed back in doInBackground.
	 */
	void fetchSound(String word, String lang, boolean playSound, boolean playTTSIfNotExist) {
		if (lang == null) {
			lang = DictionaryManager.getInstance().findSourceLanguage(word);
		}
		boolean playAfterLoad = lang != null && playSound;
		if (lang != null) {
			ApiUtils.executeTask(new SoundLoaderTask(), new String[]{word, lang, playAfterLoad + "", playTTSIfNotExist + ""});
		}

	}

	@Override
	public void onItemClick(AdapterView adapter, View v, int position, long id) {
		if (adapter == menuList) {
			menuList.setVisibility(View.GONE);
			// Position 0 opens the main app with the current word; position 1 closes the overlay
			// dialog.
			if (position == 0) {
				DictBoxApp.getInstance().isUpgraded = true;


				Intent intent = new Intent(this, MainActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (currentWord != null) {
					if (currentWord.length() > 0) {
						Bundle bundle = new Bundle();
						bundle.putString("word", currentWord);
						intent.putExtras(bundle);
					}
				}
				startActivity(intent);

				if (closeOnSelect) {
					saveDialogSettings(true);
					quickDialog.dismiss();
				}

			}
			if (position == 1) {
				DictBoxApp.getInstance().isUpgraded = false;

				if (closeOnSelect) {
					setBubbleShown(true);
					saveDialogSettings(true);
					quickDialog.dismiss();
				} else {
					setBubbleShown(true);
					dictPopup.dismiss();
				}
			}
		}
		if (adapter == wordList) {

			WordEntryInfo entry = (WordEntryInfo) adapter.getItemAtPosition(position);
			// Setting lastQuery equal to the chosen word keeps a late suggestion update for this
			// same text from reopening the list.
			this.lastQuery = this.currentWord = entry.getWord();
			performSearch(true, true, false, isOnlineSearchDisabled());
			hideKeyboard();
			wordList.setVisibility(View.GONE);
		}
	}

	private void setCloseBarVisible(boolean visible) {
		if (closeBar != null) {
			if (visible) {
				closeBar.setVisibility(View.VISIBLE);
			} else {
				closeBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshed in onCreate and on each dialog open, so a rotation is picked up at those points
	 * only.
	 */
	private void updateScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();

		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (view == wordInput) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Enter on key-down searches the normalized input; returning true consumes it so
				// no newline is inserted.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					lastQuery = currentWord = normalizeWord(wordInput.getText().toString().trim());
					performSearch(true, false, false, isOnlineSearchDisabled());
					hideKeyboard();
					wordList.setVisibility(View.GONE);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Character 160 is the non-breaking space; "word" followed by one becomes "word".
	 */
	private String normalizeWord(String word) {
		return word
				.replace((char) 160, ' ')
				.trim();
	}

	private float touchStartX;

	private float touchStartY;
	boolean isResizing;
	boolean isDragging;
	ListPopupWindow menuPopup;
	String currentWord;
	Map meaningCache;
	PopupWindow dictPopup;
	boolean pageLoaded;
	FrameLayout anchorView;
	RelativeLayout headerLayout;
	FrameLayout contentFrame;
	private ImageView moveIcon;
	private ImageView resizeIcon;
	/**
	 * Text of the last committed search; WordResultUpdater hides the suggestion list when the
	 * lookup word equals it.
	 */
	String lastQuery = "";
	SmoothProgressBar loadingIndicator;

	private void hideLoading() {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}
	}

	private void showLoading() {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}
	}

	private Map getMeaningCache() {
		if (meaningCache == null) {
			meaningCache = new HashMap();
		}
		return meaningCache;
	}

	/**
	 * saveSuggestion adds the word to history, markResult rewrites the input, updateMeaning is
	 * passed on to updateMeaningView, and disableOnlineSearch is passed to fetchSound as its play
	 * flag. An empty current word returns before any work.
	 */
	public void performSearch(final boolean saveSuggestion, final boolean markResult, final boolean updateMeaning, boolean disableOnlineSearch) {
		if (moveIcon != null) {
			moveIcon.setVisibility(View.GONE);

		}
		if (currentWord.length() <= 0)
			return;
		if (markResult) {
			wordInput.setText(currentWord);
		}
		if (saveSuggestion) {
			WordListManager.getInstance().addToHistory(currentWord);
		}

		if (meaningWebView != null) {
			if (onlineWebView != null) {
				meaningWebView.setVisibility(View.VISIBLE);
				onlineWebView.setVisibility(View.GONE);
			}
		}
		showLoading();

		// Requires the dialog's web views, so this must run after showQuickSearch built them.
		meaningWebView.scrollTo(0, 0);

		// The cache is cleared and then holds the current word after building, so
		// updateMeaningView skips pushing an empty page for a word already handled.
		getMeaningCache().clear();
		wordResults = DictionaryManager.getInstance().searchDetailedAll(currentWord);
		try {
			addTranslatorEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		meaningHtml = buildMeaningHtml(wordResults, currentWord);
		getMeaningCache().put(currentWord, "1");
		// If the template is not loaded yet, reloading it makes onPageFinished render meaningHtml.
		if (pageLoaded) {
			updateMeaningView(wordResults, meaningHtml, meaningWebView, currentWord, updateMeaning, 2);
		} else {

			meaningWebView.loadUrl(getMeaningUrl());
		}
		updateBookmarkIcon();

		wordList.setVisibility(View.GONE);
		fetchSound(currentWord, null, disableOnlineSearch, false);
	}

	/**
	 * Adds a translator section when no local section qualifies; a local section counts unless its
	 * z and A values are both "en". The direction is chosen from the device language and the
	 * language the word best matches.
	 */
	private void addTranslatorEntry() {
		if (wordResults != null && currentWord != null) {

			boolean hasLocal = false;
			for (Section section : wordResults) {
				if (!(section.dictionary.isRemote())) {

					if (section.dictionary.z.equals("en") && section.dictionary.A.equals("en")) {

					} else {
						hasLocal = true;
					}
				}

			}

			if (!hasLocal) {
				String deviceLangCode = DictBoxApp.getInstance().getLanguageCode();
				String sourceLang = "en";
				String destLang = deviceLangCode;

				// For an English or unknown device language: a word matching English translates to
				// the first target language, or to English when there is none; otherwise from the
				// best-matching source language into English.
				if (deviceLangCode == null || deviceLangCode.equals("en")) {

					String deviceLangDict = DictionaryManager.getInstance().bestMatchDefault(currentWord, Arrays.asList("en"));

					if (deviceLangDict != null && deviceLangDict.equals("en")) {
						// use the first target language
						List<String> destLangList = DictionaryManager.getInstance().getTargetLanguages(true);
						if (destLangList != null && destLangList.size() > 0) {
							destLang = destLangList.get(0);
						} else {
							destLang = "en";
						}
						sourceLang = "en";
					} else {
						destLang = "en";
						List<String> sourceLangList = DictionaryManager.getInstance().getSourceLanguages(true);
						sourceLangList.add( "en");
						sourceLang = DictionaryManager.getInstance().bestMatchDefault(currentWord, sourceLangList);
						if (sourceLang == null) {
							sourceLang = "en";
						}
					}


				} else {

					// For another device language, for example "fr": a word matching English goes
					// "en" to "fr", anything else "fr" to "en".
					String deviceLangDict = DictionaryManager.getInstance().bestMatchDefault(currentWord, Arrays.asList("en", deviceLangCode));
					if (deviceLangDict == null) {
						deviceLangDict = deviceLangCode;
					}
					if (deviceLangDict.equals("en")) {
						sourceLang = "en";
						destLang = deviceLangCode;
					} else {
						destLang = "en";
						sourceLang = deviceLangCode;
					}
				}

				if (destLang != null && !sourceLang.equals("en") || !destLang.equals("en")) {
					Section sectionObj = new Section();
					sectionObj.title = currentWord;
					WordTranslator translatorDict = new WordTranslator(this, sourceLang, destLang, true);
					sectionObj.dictionary = translatorDict;
					sectionObj.body = translatorDict.fetchBody(currentWord);
					// Inserted at index 0 so the translation appears first on the page.
					wordResults.add(0, sectionObj);
				}
			}

		}
	}

	/**
	 * Null results hide the loading bar and show the move icon so the empty dialog can be dragged.
	 * Otherwise the HTML is Base64-encoded into setMeaningContent, the page is switched to tap
	 * mode, and bookmarking is enabled.
	 */
	public void updateMeaningView(final List<Section> wordResults, String meaningHtml, WebView meaningWebView, String currentWord, boolean saveSuggestion, int fetchedType) {

		if (wordResults == null) {
			hideLoading();
			if (moveIcon != null) {
				moveIcon.setVisibility(View.VISIBLE);

			}
			return;
		}

		if (moveIcon != null) {
			moveIcon.setVisibility(View.GONE);

		}

		if (meaningHtml == null)
			meaningHtml = buildMeaningHtml(wordResults, currentWord);

		// Empty HTML for a word already in the cache is not pushed, leaving the page as it was.
		if (meaningHtml == null || (meaningHtml.length() == 0 && getMeaningCache().containsKey(currentWord))) {

		} else {
			if (this.meaningWebView != null && onlineWebView != null) {
				this.meaningWebView.setVisibility(View.VISIBLE);
				onlineWebView.setVisibility(View.GONE);
			}


			JSONArray jsonArray = new JSONArray();


			String meaningBase64 = Base64Encoder.encode(meaningHtml);
			meaningWebView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');", meaningBase64, jsonArray.toString()));

			meaningWebView.loadUrl(String.format("javascript:switchToTapMode(%s);", "null"));
			hideLoading();
		}


		if (bookmarkButton != null) {
			bookmarkButton.setEnabled(true);
		}

	}

	/**
	 * Needs wordInput, so only valid after showQuickSearch.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
	}

	/**
	 * Offers two items, open app and exit. In place, they appear in menuList and onItemClick
	 * handles them by position; otherwise a ListPopupWindow with its own listener is used, and it
	 * is abandoned if the dialog has been dismissed.
	 */
	public void showOptionsMenu(boolean inPlace) {
		List<OverlayItem> overlayItemList = new ArrayList();

		overlayItemList.add(new OverlayItem(1, -1, getString(R.string.text_opendictbox), ""));
		overlayItemList.add(new OverlayItem(2, -1, getString(R.string.text_exit), ""));

		PopupMenuAdapter wordListAdapter = new PopupMenuAdapter(this.getApplicationContext(), R.layout.listview_item_word_popup, overlayItemList.toArray(new OverlayItem[]{}));

		if (inPlace) {
			menuList.setVisibility(View.VISIBLE);
			menuList.setAdapter(wordListAdapter);
		} else {
			menuPopup = new ListPopupWindow(this);
			menuPopup.setAdapter(wordListAdapter);
			if (dialogDismissed) {
				return;
			}
			menuPopup.setAnchorView(anchorView);
			menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
					if (position == 0) {
						Intent intent = new Intent();
						intent.setClass(ServiceFloating.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (currentWord != null) {
							if (currentWord.length() > 0) {
								Bundle bundle = new Bundle();
								bundle.putString("word", currentWord);
								intent.putExtras(bundle);
							}
						}
						startActivity(intent);

						setBubbleShown(true);

						menuPopup.dismiss();
						dictPopup.dismiss();
						stopService();

					}
					if (position == 1) {
						setBubbleShown(true);

						menuPopup.dismiss();
						dictPopup.dismiss();
						stopService();

					}
				}
			});

		}
		if (inPlace) {

		} else {
			menuPopup.show();
		}

	}

	/**
	 * Removes the word if bookmarked, otherwise adds it, then saves and refreshes the star icon.
	 */
	private void toggleBookmark() {

		if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
			WordListManager.getInstance().bookmarks.removeEntry(currentWord);
			WordListManager.getInstance().bookmarks.save(true);
			updateBookmarkIcon();
		} else {
			WordListManager.getInstance().bookmarks.incrementWord(currentWord);
			WordListManager.getInstance().bookmarks.save(true);
			updateBookmarkIcon();
		}
	}

	/** True for copied text that is no word to look up: it has no letter (numbers, codes, symbols). */
	private static boolean hasNoLetters(String text) {
		// For example "12-34" returns true and "a1" returns false.
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Removes a run of Unicode punctuation only at the start and the end: "¿qué?" becomes "qué",
	 * "don't" is unchanged, and "..." becomes empty.
	 */
	private String stripPunctuation(String str) {
		if (str == null) {
			return str;
		}

		if (str.equals("")) {
			return str;
		}

		String trailingPuncuationsPattern = "^\\p{P}+|\\p{P}+$";
		return str
				.replaceAll(trailingPuncuationsPattern, "")
				.trim();
	}

	/**
	 * Clears the input and requests focus; the keyboard and optional clipboard paste follow 100 ms
	 * later, giving the dialog window time to be ready.
	 */
	public void focusInputAndShowKeyboard(final boolean pasteClipboard) {
		wordInput.requestFocus();
		wordInput.setText("");
		wordInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				imm.showSoftInput(wordInput, 0);
				if (pasteClipboard) {
					pasteClipboardWord();
				}
			}
		}, 100);
	}

	/**
	 * Does nothing after dismissal; the lookup runs on its own thread at priority 1 + (10 - 1) / 2
	 * = 5, the normal priority.
	 */
	public void lookupWord(final String searchWord, boolean b) {
		if (dialogDismissed) {
			return;
		}

		DictionaryManager.getInstance().clearMeanings();

		Thread t0 = new Thread(new WordLookupTask(this, searchWord));

		t0.setPriority(1 + (Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) / 2);
		t0.start();
	}

	/**
	 * Deleting first makes the add replace any older entry for the word instead of merging with
	 * it.
	 */
	private void saveMeaning(final String word, final String body, final String dictName, final String lang, boolean saveToDisk, boolean autoRefresh) {
		try {

			WordList mWordList = WordListManager.getInstance().wordList;

			mWordList.deleteWord(word);
			mWordList.addOrUpdateWord(word, body, "", "", "", saveToDisk, autoRefresh);
			mWordList.save(true);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows each OverlayItem's text, reusing recycled rows when given one.
	 */
	private class PopupMenuAdapter extends ArrayAdapter {


		Context context;
		OverlayItem[] items;

		int layoutResourceId;

		public PopupMenuAdapter(Context context, int layoutResourceId, OverlayItem[] items) {
			super(context, layoutResourceId, items);
			this.items = items;
			this.layoutResourceId = layoutResourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}

			OverlayItem item = items[position];
			String word = item.text;
			TextView textView = (TextView) convertView.findViewById(R.id.textView);
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setText(word);
			return convertView;
		}

	}


	/**
	 * Suggestion rows; hidden entries show their hint instead of the word.
	 */
	class WordListAdapter extends ArrayAdapter {


		Context context;
		WordEntryInfo[] items;

		int layoutResourceId;

		public WordListAdapter(Context context, int layoutResourceId, WordEntryInfo[] items) {
			super(context, layoutResourceId, items);
			this.items = items;
			this.layoutResourceId = layoutResourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}

			WordEntryInfo item = items[position];
			String word = item.getWord();
			TextView textView = (TextView) convertView.findViewById(R.id.textView);
			textView.setTypeface(null, Typeface.NORMAL);
			if (item.isHidden()) {
				textView.setText(item.getHint());
			}
			else {
				textView.setText(word);
			}
			return convertView;
		}

	}

	/**
	 * doInBackground resolves the cache file, downloading it when missing; onPostExecute plays it
	 * when autoPlay is set, or speaks the word with text-to-speech when no file could be obtained.
	 */
	public class SoundLoaderTask extends AsyncTask<String, Void, File> {

		boolean autoPlay;
		boolean useFallback;

		volatile String word;
		String lang;
		int soundId;

		@Override
		protected File doInBackground(String... strings) {
			word = strings[0];
			lang = strings[1];
			autoPlay = Boolean.parseBoolean(strings[2]);
			useFallback = Boolean.parseBoolean(strings[3]);
			String path = getSoundPath(lang);
			File file = new File(path);
			// Both the language folder and the word file must resolve inside the sounds folder, so
			// a lang or word holding ".." or "/" gives null, which onPostExecute treats as a
			// missing file.
			try {
				if (!isInsideFolder(new File(DictBoxApp.getInstance().getFilesPath() + "/sounds"), file)
						|| !isInsideFolder(file, new File(path + "/" + word))) {
					return null;
				}
			} catch (IOException ex) {
				return null;
			}
			file.mkdirs();

			file = new File(path + "/" + word);
			// A cached file is reused without touching the network.
			if (file.exists()) {

			} else {

				List<String> urlList = new ArrayList<String>();
				String defaultUrl = null;
				// The default URL comes from app settings, the per-language list from preferences;
				// an exception stops reading, so whatever was collected before it is kept.
				try {
					defaultUrl = DictBoxApp.getAppSettingsJson().getJSONObject("general-sound-url-and-langs").getString("url");

					JSONObject soundSettings = DictBoxApp.getPreferences().getJSONObject(PrefKeys.SOUND_SETTINGS);
					JSONObject allLangUrlsJson = soundSettings.getJSONObject("sound_urls_and_langs");
					JSONArray langUrlJsonObj = allLangUrlsJson.getJSONArray(lang);
					for (int ix = 0; ix < langUrlJsonObj.length(); ix++) {
						urlList.add(langUrlJsonObj.getString(ix));
					}

				} catch (Exception ex) {

				}

				// Templates use __LANG__ and __WORD__ placeholders, the word URI-encoded.
				if (urlList.size() == 0 && defaultUrl != null) {
					urlList.add(defaultUrl.replace("__LANG__", lang));
				}
				// URLs are tried in order; the first successful download is loaded into the
				// SoundPool, and a file that fails to decode is deleted. A failed download moves
				// on to the next URL.
				for (int j = 0; j < urlList.size(); j++) {
					try {
						String url = urlList.get(j);
						url = url.replace("__WORD__", Uri.encode( word));
						downloadFile(new URL(url), file, 5000, 5000);
						final File finalFile = file;
						soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
							@Override
							public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
								if (status != 0) {
									// the downloaded file could not be loaded
									finalFile.delete();
								}
							}
						});
						soundPool.load(file.getAbsolutePath(), 1);

						break;
					} catch (Exception ex) {
						if (j < urlList.size() - 1) {
							continue;
						} else {
							break;
						}
					}
				}
			}

			// Last attempt uses the general URL stored in the sound settings, with shorter
			// 3-second timeouts.
			if (!file.exists()) {
				try {
					JSONObject soundSettings = DictBoxApp.getPreferences().getJSONObject(PrefKeys.SOUND_SETTINGS);
					JSONObject currSoundObj = soundSettings.getJSONObject("general-sound-url-and-langs");
					String definedUrlStr = (String) currSoundObj.get("url");
					definedUrlStr = definedUrlStr.replace("__LANG__", lang);

					definedUrlStr = definedUrlStr.replace("__WORD__", Uri.encode( word));
					URL url = new URL(definedUrlStr);
					downloadFile(url, file, 3000, 3000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);
			if (lang == null) {
				return;
			}

			if (file != null && file.exists()) {
				if (autoPlay) {
					// Plays only the sample whose id load returned, at the configured speech rate;
					// a file that fails to decode is deleted so the next request downloads it
					// again.
					soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
							if (status != 0) {
								file.delete();
							} else if (sampleId == soundId) {
								soundPool.play(soundId, 1, 1, 1, 0, ApiUtils.getSpeechRate());
							}
						}
					});
					soundId = soundPool.load(file.getAbsolutePath(), 1);


				}
			} else {
				if (autoPlay) {
					speak(word, lang, true);
				}
			}
		}

	}

	/**
	 * Canonical paths resolve ".." and links before comparing; appending the separator keeps
	 * "/files/sounds2" from counting as inside "/files/sounds", and the base itself is not inside.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Timeouts are in milliseconds. A failure while opening the stream throws before the file is
	 * touched; a failure while copying deletes the partly written file and rethrows.
	 */
	public static void downloadFile(URL url, File outputFile, int connectTimeout, int readTimeout) throws IOException {
		URLConnection uc = url.openConnection();
		uc.setConnectTimeout(connectTimeout);
		String userAgent = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36";
		uc.addRequestProperty("User-Agent", userAgent);
		uc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		uc.setReadTimeout(readTimeout);
		InputStream inputStream = uc.getInputStream();
		try {
			FileUtils.copyInputStreamToFile(inputStream, outputFile);
		} catch (IOException e) {
			outputFile.delete();
			throw e;
		}
	}

	/**
	 * stopSelf leads to onDestroy, which saves settings and removes every overlay window.
	 */
	public void stopService() {
		this.stopRequested = true;
		stopSelf();
	}
}
