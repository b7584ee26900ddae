package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.model.MoreAppInfo;
import com.dalvifen.dictboxxth.R;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import menu.AppListItem;
import util.StringUtils;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends BaseActivity
	implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.WordReminderListener, WordListDialog.WordListDialogListener, NoteDialogFragment.NoteListener,
		NotificationDialogFragment.NotificationToggleListener, PronunciationDialog.PronunciationDialogListener, ReminderDialogFragment.ReminderListener, VoiceLangDialog.ListDialogListener, QuickDictMenuDialog.QuickDictMenuListener {
	String currentWord2;
	List<Section> dictList;
	List extraList;

	WebView tapModeWebView;

	ViewGroup floatingPanel, bottomPanel, menuPanel;
	EditText searchInput2;

	WebView mainWebView2, secondWebView;
	ViewGroup bottomBar;

	boolean isBusy = false;

	public enum ListMode { NORMAL, HISTORY, BOOKMARKS };

	ProgressBar loadingBar;
	WordListAdapter wordAdapter;
	ImageButton bookmarkButton;
	TextToSpeech tts;
	Date endDate;


	Toast toast;

	private int retryCount2 = 0;

	private class DictWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			MainActivity.this.setEmptyViewVisible(false);

			MainActivity.this.injectTapScript();

			if (tapModeWebView != null) {
				tapModeWebView.loadUrl("javascript:switchToTapMode();");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// dbevent://methodName&param invokes the public method methodName(WebView, String) of this activity
			if (url.contains("dbevent://")) {
				String[] temp = url.replace("dbevent://", "").split("&");
				String methodName = temp[0];
				String methodParam = null;
				if (temp.length > 1) {
					methodParam = temp[1];
				}

				try {
					MainActivity.class.getMethod(methodName, new Class[] { WebView.class, String.class }).invoke(MainActivity.this, view, methodParam);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return true;
			}
			else
				return super.shouldOverrideUrlLoading(view, url);

		}
	}

	private void addWordEntry(String word, String defText, String soundPron, String synonyms, boolean active, boolean markCompleted) {
		try {
			WordList wl = WordListManager.getInstance().wordList;
			wl.removeWord(word);
			wl.addWord(word, defText, "", "", "", active, markCompleted);
			wl.save(true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// puts a translator section first when no enabled dictionary other than English-English is listed
	private void prependTranslatorEntry() {
		boolean foundWord = false;

		for (Section section : dictList) {
			if (section.dictionary.isDisabled())
				continue;
			if (section.dictionary.fromLang.equals("en") && section.dictionary.toLang.equals("en"))
				continue;

			foundWord = true;
		}

		if (!foundWord) {

			// replace dict with translator
			String fromLang = "en";
			String toLang = "en";

			String langApp = DictBoxApp.getInstance().getLanguageCode();

			if (langApp != null && !langApp.equals("en")) {
				fromLang = "en";

				// check language first
				String lang = DictionaryManager.getInstance().bestMatchDefault(currentWord2, Arrays.asList(fromLang, langApp));
				if (lang == null)
					lang = langApp;
				if (!lang.equals("en")) {
					toLang = langApp;
				}
				else {
					fromLang = langApp;
				}

			}
			else {
				// check language first
				String lang = DictionaryManager.getInstance().bestMatchDefault(currentWord2, Arrays.asList(fromLang));
				if (lang == null || !lang.equals("en")) {
					List<String> langList = DictionaryManager.getInstance().getSourceLanguages(true);
					langList.add("en");
					lang = DictionaryManager.getInstance().bestMatchDefault(currentWord2, langList);
					if (lang != null) {
						toLang = lang;
					}
					fromLang = "en";
				}
				else {
					List<String> langList = DictionaryManager.getInstance().getTargetLanguages(true);
					if (langList != null && langList.size() > 0) {
						fromLang = langList.get(0);
					}
				}
			}

			if (!toLang.equals("en") || ! fromLang.equals("en")) {
				Section section = new Section();
				section.title = currentWord2;

				WordTranslator wt = new WordTranslator(MainActivity.this, toLang, fromLang, true);
				section.dictionary = wt;
				section.body = wt.fetchBody(currentWord2);

				dictList.add(0, section);
			}
		}
	}


	private void openPhotoTranslator() {
		if (DictBoxApp.isPackageInstalled(getOcrPackageName(), this)) {
			// is installed
			Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(getOcrPackageName());
			if (launchIntent != null) {
				DictBoxApp.logEvent("button_photo_translator", 1.0);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(launchIntent);
			}


		}
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								DictBoxApp.logEvent("action_install_photo_translator", 1.0);

								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("market://details?id=" + getOcrPackageName()));
								startActivity(i);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_ask_install_photo_translator)).setPositiveButton(getResources().getText(R.string.yes), listener)
					.setNegativeButton(getResources().getText(R.string.no), listener).show();
		}
	}

	private void setTapMode(boolean tapMode) {
		if (tapMode) {
			if (tapModeWebView != null) {
				floatingPanel.removeView(tapModeWebView);
			}
			tapModeWebView = new WebView(getApplicationContext());
			tapModeWebView.setWebChromeClient(new WebChromeClient());
			tapModeWebView.getSettings().setAllowFileAccess(true);
			tapModeWebView.setWebViewClient(new DictWebViewClient());
			tapModeWebView.getSettings().setJavaScriptEnabled(true);
			floatingPanel.addView(tapModeWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


			mainWebView2.setVisibility(View.GONE);

			adBlocked = true;
			updateAdBanner();
		}
		else {
			mainWebView2.setVisibility(View.VISIBLE);
			if (tapModeWebView != null){
				floatingPanel.removeView(tapModeWebView);
				setEmptyViewVisible(false);
			}
			adBlocked = false;
			updateAdBanner();
		}
	}

	private void showLoginReminder() {
		if (DictBoxApp.getAppSettingsJson().optBoolean("db-tstring-enabled-login-reminder", false) && !DictBoxApp.getPreferences().optBoolean("ASK_LOGIN_FIRST_TIME", false)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.text_ask_to_login));
			alert.setCancelable(true);
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent i = new Intent(MainActivity.this, BackupSyncActivity.class);
					startActivity(i);
				}
			});
			alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			try {
				DictBoxApp.getPreferences().put("ASK_LOGIN_FIRST_TIME", true);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			if (!FirebaseManager.getInstance().isLoggedIn()) {
				alert.show();
			}
		}
	}

	private void openTranslatorApp() {
		if (DictBoxApp.isPackageInstalled(getTranslatorPackage(), this)) {
			// is installed
			Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(getTranslatorPackage());
			if (launchIntent != null) {
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(launchIntent);
			}
		}
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("market://details?id=" + getTranslatorPackage()));
								startActivity(i);
							}
							catch (Exception ex) {}

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_ask_install_translator)).setPositiveButton(getResources().getText(R.string.yes), listener)
					.setNegativeButton(getResources().getText(R.string.no), listener).show();
		}
	}

	private void buildFeatureMenu() {
		if (searchInput2 != null && searchInput2.getText().toString().trim().length() > 0) {
			return;
		}

		List<WordItem> items = new ArrayList<WordItem>();

		WordItem item = new WordItem(getString(R.string.wordbook), null);

		item.rank = R.drawable.ic_action_bookmark_white;
		item.count = 3;
		item.position = 1;
		item.note = getString(R.string.intro_wordbook);
		items.add(item);

		item = new WordItem(getString(R.string.quick_search_window), null);
		item.rank = R.drawable.ic_action_popup_window_white;
		item.count = 3;
		item.position = 4;
		item.note = getString(R.string.intro_popup_window);
		items.add(item);

		item = new WordItem(getString(R.string.review_words_pics), null);
		item.rank = R.drawable.ic_action_wordlist_white;
		item.count = 3;
		item.position = 9;
		item.note = getString(R.string.intro_flash_card);
		items.add(item);

		item = new WordItem(getString(R.string.word_reminder), null);
		item.rank = R.drawable.ic_action_reminder_white;
		item.count = 3;
		item.position = 10;
		item.note = getString(R.string.intro_word_reminder);
		items.add(item);

		item = new WordItem(getString(R.string.camera_translator), null);
		item.rank = R.drawable.ic_action_camera;
		item.count = 3;
		item.position = 17;
		item.note = getString(R.string.intro_camera_translator);
		items.add(item);

		item = new WordItem(getString(R.string.voice_translator), null);
		item.rank = R.drawable.ic_icon_voice_translator_white;
		item.count = 3;
		item.position = 22;
		item.note = getString(R.string.intro_voice_translator);
		items.add(item);

		ListItem[] words = items.toArray(new ListItem[0]);
		wordAdapter = new WordListAdapter(this, words);
		setWordAdapter(wordAdapter, ListMode.NORMAL);
	}

	private ArrayList tokenizeWords(String text) {

		ArrayList<String> array = new ArrayList<String>();

		String origText = text;
		String editText = "";

		int keywordLen = StringUtils.stripChars(text, ".,?'\";:!|/()[]{}-_").length();

		if (keywordLen != text.length()) {
			return null;
		}

		try {

			BreakIterator boundary = BreakIterator.getWordInstance();
			boundary.setText(origText);
			int start = boundary.first();
			int end = boundary.next();

			while (end != BreakIterator.DONE) {
				String word = origText.substring(start, end);

				if (word != null && word.length() > 0) {
					array.add(word);
					editText += word.trim();
				}
				start = end;
				end = boundary.next();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		if (editText != null && editText.equals(origText)) {
			return array;
		}

		return null;
	}

	private void openVoiceTranslator() {
		DictBoxApp.logEvent("button_item_voice_translator", 1.0);
		if (DictBoxApp.isPackageInstalled(getTranslatezPackage(), this)) {
			// is installed
			Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(getTranslatezPackage());
			if (launchIntent != null) {
				try {
					launchIntent.putExtra(Intent.EXTRA_TEXT, "&voicetab");
					launchIntent.setType("text/plain");
					launchIntent.setAction(Intent.ACTION_SEND);
					startActivity(launchIntent);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								DictBoxApp.logEvent("action_install_voice_translator", 1.0);
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("market://details?id=" + getTranslatezPackage()));
								startActivity(i);
							}
							catch (Exception ex) {}

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_ask_install_voice_translator)).setPositiveButton(getResources().getText(R.string.yes), listener)
					.setNegativeButton(getResources().getText(R.string.no), listener).show();
		}
	}

	private void showWordReminderGuide() {
		if (!DictBoxApp.getPreferences().optBoolean("ASKED_TO_SHOW_WORD_REMINDER", false)) {
			DictBoxApp.putPreference("ASKED_TO_SHOW_WORD_REMINDER", Boolean.TRUE);
			DictBoxApp.savePreferences();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.text_word_reminder_guide));
			alert.setCancelable(true);
			alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// enable notification
					DictBoxApp.putPreference("NOTIFICATION_ENABLED", Boolean.TRUE);
					DictBoxApp.savePreferences();
					openWordReminder();

				}
			});
			alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			alert.show();
		}
	}

	private void showSearchField() {
		searchInput2.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		searchInput2.setText(currentWord2);
		showSearchInput();
		setActionBarHidden(true);
	}

	private void openUrl(String url) {
		try {
			Intent browse = new Intent(Intent.ACTION_VIEW);
			browse.setData(Uri.parse(url));
			startActivity(browse);
		}
		catch (Exception e) {

		}
	}

	// Parse spell suggestion string
	// document.getElementById('spellSug').innerHTML = 'rescue, resume, rissole';
	List<String> parseSpellSuggestions(String data) {
		List<String> ret = new ArrayList<String>();

		try {

			String newData = data.replace("document.getElementById('spellSug').innerHTML = '", "");
			newData = newData.replace("';", "");

			Document doc = Jsoup.parse(newData);
			Elements list = doc.select("a[href]");  // a with href

			for (Element e : list) {
				String wordStr = e.text();
				if (wordStr.length() > 0
						&& (wordStr.charAt(0) >= 97 && wordStr.charAt(0) <= 122 || wordStr.charAt(0) >= 65 && wordStr.charAt(0) <= 90)) {
					ret.add(e.text());
				}
			}

		}
		catch (Exception e) {

		}

		return ret;
	}

	/*
	 * Speak text in the given language
	 */
	boolean speakText(String text, String language, boolean vanishAfter, int queueMode, String wordData, boolean isWordDef) {
		if (tts == null) {
			return  false;
		}

		Locale langLocale = new Locale(language);

		if (language.length() > 2) { // zh-CN, zh-TW
			String[] temp = language.split("-");
			if (temp.length >= 2) {
				langLocale = new Locale(temp[0], temp[1]);
			}
		}

		int result = -1;
		try {
			if (tts != null) {
				result = tts.setLanguage(langLocale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Voice voice = tts.getVoice();
				if (voice != null) {
					Set<String> features = voice.getFeatures();
					if (features != null && features.contains("notInstalled")) {
						return false;
					}
				}
			}
			else {
				Set<String> features = tts.getFeatures(langLocale);
				if (features != null && features.contains("notInstalled")) {
					return false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		if (result >= 0) {
			try {
				int code;
				if (Build.VERSION.SDK_INT >= 21) {
					tts.setSpeechRate(ApiUtils.getTextScale());
					code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
				} else {
					tts.setSpeechRate(ApiUtils.getTextScale());
					code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}
				Log.v("", "code: " + code);
				return true;
			} catch (Exception e) {
				Log.v("", "err");
			}
		} else if (vanishAfter) {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
				if (toast!=null) toast.cancel();
				toast = Toast.makeText(this, "Voice is not available", Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				if (toast!=null) toast.cancel();
				toast = Toast.makeText(this, "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);
				toast.show();
			}
		}

		return false;
	}

	void openWordReminder() {
		Intent myIntent = new Intent(this, WordReminderActivity.class);

		startActivity(myIntent);

	}

	void loadMoreApps() {
		try {

			JSONArray data = DictBoxApp.getAppSettingsJson().optJSONArray("db-more-apps");
			if (data != null) {
				List<MoreAppInfo> list = new ArrayList<MoreAppInfo>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject joEntry = data.getJSONObject(i);
					MoreAppInfo info = new MoreAppInfo();
					info.title = joEntry.optString("title", "");
					info.bundleId = joEntry.optString("bundleid", "");
					info.iconUrl = joEntry.optString("icon-url", "");
					info.targetUrl = joEntry.optString("targeturl", "");

					list.add(info);
				}

				// prepare list
				if (list.size() > 0) {
					List<AppListItem> newWords = new ArrayList<AppListItem>();

					for (int i = 0; i < list.size(); i++) {
						MoreAppInfo info = list.get(i);
						boolean installed = isPackageInstalled(info.bundleId);

						if (!installed) {
							AppListItem app = new AppListItem(8, 2, info.title, info.iconUrl, R.drawable.ic_action_android_app, info.bundleId, info.targetUrl);
							newWords.add(app);
						}

					}

					buildMenu(true, newWords);
				}
				else {
					buildMenu(false, new ArrayList());
				}

			}
			else{
				buildMenu(false, new ArrayList());
			}

		}
		catch (Exception e) {}
	}

	void showVoiceLangDialog() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		VoiceLangDialog dialog = new VoiceLangDialog();
		dialog.setListener(this);
		dialog.show(fragmentManager, "VoiceLangDialog");
	}


}
