package com.dalvifen.dictbox;

import android.net.Uri;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import dialogs.WordReminderDialog;
import com.dalvifen.dictbox.model.MoreAppInfo;
import items.AppListItem;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements Runnable,
		View.OnClickListener, ProgressListener, View.OnFocusChangeListener,
		View.OnKeyListener, android.widget.AdapterView.OnItemClickListener,
		TextToSpeech.OnInitListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener,
		WordReminderDialog.WordReminderListener, WordListDialog.WordListDialogListener,
		NoteDialogFragment.NoteListener, NotificationDialogFragment.NotificationToggleListener,
		PronunciationDialog.PronunciationDialogListener, ReminderDialogFragment.ReminderListener,
		VoiceLangDialog.ListDialogListener, QuickDictMenuDialog.QuickDictMenuListener {

	boolean isBusy = false;

    ViewGroup bottomPanel;

    WebView mainWebView;

    ImageButton backButton;

	List wordList;

    WordListAdapter wordAdapter;

	public List dictionaries;
	float screenHeight;
    float zoomLevel;
	@SuppressWarnings("rawtypes")
	List dictList;

	Date lastDate;

	WebView secondWebView;
	WebView tapModeWebView;

    public class AppConfigTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			int width = (int) zoomLevel;
			int height = (int) screenHeight;

			String url = ApiUtils
					.buildUrl(String
							.format("/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=%d&sheight=%d",
									width, height));

			Log.e("dbx", "appurl: " + url);

			try {
				String text = ApiUtils.fetchBodySafe(url);
				return text;
			} catch (Exception e) {

				e.printStackTrace();
			}

			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {

				Log.d("text", "GetAppConfigTask_xxx:" + result);
			}
			try {
				JSONObject appSettingsObject = new JSONObject(result);

				DictBoxApp.getPreferences().put(Constants.APP_SETTINGS_KEY,
						appSettingsObject);
				DictBoxApp.getPreferences().put(
						Constants.CONFIG_ID_KEY,
						appSettingsObject.getString(Constants.CONFIG_ID_KEY));

				if (getDictsArray().length() <= 0) {
					try {
						// If no online dicts, use remote dicts
						JSONArray onlineDicts = DictBoxApp
								.getPreferences()
								.getJSONObject(Constants.APP_SETTINGS_KEY)
								.optJSONArray("online-dicts");

						if (onlineDicts != null) {
							DictBoxApp.getPreferences().put(
									Constants.ONLINE_DICTS_KEY, onlineDicts);
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

				clearDbFlag();

				JSONArray moreAppsArray = appSettingsObject
						.optJSONArray("db-more-apps");

				if (moreAppsArray != null) {
					List<MoreAppInfo> moreApps = new ArrayList<MoreAppInfo>();
					for (int i = 0; i < moreAppsArray.length(); i++) {
						JSONObject appObj = moreAppsArray.getJSONObject(i);

						MoreAppInfo mApp = new MoreAppInfo();
						mApp.title = appObj.optString("title", "");
						mApp.bundleId = appObj.optString("bundleid", "");

						mApp.iconUrl = appObj.optString("icon-url", "");
						mApp.targetUrl = appObj.optString("targeturl", "");

						moreApps.add(mApp);
					}

					if (moreApps.size() > 0) {
						// Only add app if not installed
						List<AppListItem> mAppList = new ArrayList<AppListItem>();

						for (int i = 0; i < moreApps.size(); i++) {
							MoreAppInfo mApp = moreApps.get(i);

							if (!isPackageInstalled(mApp.bundleId)) {
								// Not installed: offer it in the menu
								AppListItem aItem = new AppListItem(
										8,
										2,
										mApp.title, mApp.iconUrl,
										com.dalvifen.dictboxxth.R.drawable.ic_action_android_app,
										mApp.bundleId, mApp.targetUrl);
								mAppList.add(aItem);
							}
						}

						buildMenu(true, mAppList);
					}
				}

				if (DictBoxApp.getInstance().getLanguageCode().equals("en")) {
					showFirstRunDictsManager();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}


	private class DictWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			setEmptyViewVisible(false);

			injectTapScript();

			if (tapModeWebView != null) {
				tapModeWebView.loadUrl("javascript:switchToTapMode();");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("dbevent://")) {

				String eventName = url.replace("dbevent://", "");

				String params[] = eventName.split("&");
				eventName = params[0];
				String arg;
				if (params.length > 1) {
					arg = params[1];
				} else {
					arg = null;
				}

				// Dispatch the event to the public MainActivity method of the same name
				try {
					Method method = MainActivity.class.getMethod(eventName,
							new Class[] { WebView.class, String.class });
					method.invoke(MainActivity.this, view, arg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

	}


	private class GoogleTranslateTask extends AsyncTask<String, Integer, WordItem> {

		String sl;
		String tl;
		String q;
		String encodedSearchQuery;

		@Override
		protected WordItem doInBackground(String... params) {

			sl = params[0];
			tl = params[1];
			q = params[2];

			encodedSearchQuery = Uri.encode(q);

            String url = String
                    .format("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s",
                            sl, tl, encodedSearchQuery);

			String text = ApiUtils.postRequest(url, "", true);

			if (text != null && !text.equals("")) {
				String translation = ApiUtils.parseTranslation(text);

				if (translation != null && translation.length() > 0) {
					WordItem wItem = new WordItem(q, null);
					wItem.note = translation;
					wItem.flag = true;
					wItem.url = buildTranslateUrl(encodedSearchQuery);

					return wItem;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final WordItem translation) {
			if (translation != null) {
				if (dictionaries == null || dictionaries.size() <= 0) {
					List items = new ArrayList();

					WordItem titleItem = new WordItem("", null);
					titleItem.note = translation.note;
					titleItem.word = translation.word;
					titleItem.flag = true;
					titleItem.url = translation.url;
					titleItem.count = 4;

					dictionaries = items;
					dictionaries.add(0, translation);
					dictionaries.add(0, titleItem);

					refreshWordAdapter();

				} else {

					int index = indexOfPinnedItem();

					if (index > 0) {
						if (index < dictionaries.size()) {
							WordItem previousTranslation = (WordItem) dictionaries
									.get(index);
							if (previousTranslation.flag
									&& previousTranslation.count == 4) {

								previousTranslation.note = translation.note;
								previousTranslation.word = translation.word;
								previousTranslation.flag = true;
								previousTranslation.url = translation.url;

								if (wordAdapter != null) {
									showSubtext(index, translation);
								}
							}
						}

					} else {

						List items = new ArrayList();

						WordItem titleItem = new WordItem("", null);
						titleItem.note = translation.note;
						titleItem.word = translation.word;
						titleItem.flag = true;
						titleItem.url = translation.url;
						titleItem.count = 4;

						dictionaries = items;

						dictionaries.add(0, translation);
						dictionaries.add(0, titleItem);
						refreshWordAdapter();
					}
				}

			} else {
				translateAndAdd(sl, tl, q);
			}

		}
	}

    public class SpellCheckTask extends AsyncTask<String, Integer, List> {

        String q;

        @Override
        protected List doInBackground(String... params) {

            q = params[0];

            String url = String
                    .format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s",
                            Uri.encode(q));

            List spellList = new ArrayList();
            try {
                String text = ApiUtils.fetchJson(url, true);
                spellList = parseSpellSuggestions(text);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return spellList;
        }

        @Override
        protected void onPostExecute(final List spellList) {
            super.onPostExecute(spellList);
            showSpellSuggestions(spellList, q);

        }
    }


}
