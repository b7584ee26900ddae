/*
 * Shows the online dictionaries for the language code passed in as "mLangCode" and merges that
 * list with the selection saved earlier. onCreate starts an OnlineDictsLoadTask, but only when a
 * code arrived, and then fills dictList from the saved JSON. The task fetches and parses the
 * server list into Bookmark rows, and showOnlineDicts attaches an OnlineDictsAdapter to those
 * rows. dictList is the shared state: getView reads it to set each switch, switch changes write to
 * it through addOrUpdateDict, and saveSelectedDicts writes it back to preferences. Entries are
 * matched by url.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.Bookmark;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Base64Encoder;

/**
 * Lists the online dictionaries for one language with a switch per row; switched-on entries are
 * kept under PrefKeys.SAVED_DICTS when the screen stops.
 */
public class WebDictsOfLangActivity extends BaseActivity {

	/**
	 * Rebuilt on every showOnlineDicts call.
	 */
	OnlineDictsAdapter adapter;
	
	/**
	 * The last array shown; getView sets fromJson on these same objects.
	 */
	Bookmark[] dicts;
	ListView listView;
 
 
	String tag = "WebDictsOfLangActivity";
	String langCode;
	
	/**
	 * Holds Bookmark objects: the saved entries plus any url toggled in this session. It decides
	 * each switch's state and what gets saved.
	 */
	List dictList;
	private OnlineDictsLoadTask dictsLoadTask;
	
	/**
	 * If the lookup throws, for example because nothing has been saved yet, the empty array is
	 * returned.
	 */
	private JSONArray loadSavedDicts() {
		JSONArray arrays = new JSONArray();
		try {
			arrays = DictBoxApp.getPreferences().getJSONArray(
					PrefKeys.SAVED_DICTS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrays;
	}

	/**
	 * Linear scan that compares the Base64 encodings of both urls. It returns the first matching
	 * index, or -1 when there is no match.
	 */
	private int indexOfDict(String url) {
		for (int i = 0; i < dictList.size(); i++) {
			Bookmark item = (Bookmark) dictList
					.get(i);
			if (Base64Encoder.encode(item.url).equals(
					Base64Encoder.encode(url))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a fresh array and replaces the stored value with it, so an entry switched off
	 * disappears at the next save. A failed put is only logged.
	 */
	public void saveSelectedDicts() {
		JSONArray arrays = new JSONArray();
		for (int i = 0; i < dictList.size(); i++) {
			Bookmark item = (Bookmark) dictList
					.get(i);

			// Only switched-on entries are kept, each as its stored JSON object. For example, A on
			// and B off saves [A.json].
			if (item.fromJson)
				arrays.put(item.json);
		}
		try {
			DictBoxApp.getPreferences().put(PrefKeys.SAVED_DICTS, arrays);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every save also sets the app's adsDisabled flag, whatever was selected.
		DictBoxApp.getInstance().adsDisabled = true;
	}

	

	/**
	 * A new url goes to the front of the list. For a known url the switch state is copied onto the
	 * stored entry.
	 */
	public void addOrUpdateDict(Bookmark item) {
		int index = indexOfDict(item.url);
		if (index >= 0) {
			Bookmark root = (Bookmark) dictList.get(index);
			root.fromJson = item.fromJson;
		} else {
			// Entries are never removed here; one switched off stays with fromJson false and is
			// skipped when saving.
			dictList.add(0, item);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this extra langCode stays null, no load starts, and the list stays empty.
		if (getIntent().getExtras() != null)
			langCode = (String) getIntent().getExtras().getString("mLangCode");

		DictBoxApp.logEvent("web_dicts_dicts_of_lang_activity_create", 1.);

		setContentView(R.layout.fragment_dicts_of_lang);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(R.id.listViewDicts);

		if (langCode != null) {
			dictsLoadTask = new OnlineDictsLoadTask();
			ApiUtils.executeTask(dictsLoadTask, new String[] { langCode });
		}

		// Created after the task starts but before any result can use it: an AsyncTask's
		// onPostExecute is posted to the main thread, so it runs only after onCreate returns.
		dictList = new ArrayList();
		JSONArray savedDict = loadSavedDicts();
		for (int i = 0; i < savedDict.length(); i++) {
			JSONObject json = (JSONObject) savedDict.opt(i);
			Bookmark dictItem = new Bookmark(json);
			dictList.add(dictItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving in onStop covers both leaving the screen and sending the app to the background.
		saveSelectedDicts();
	}

	@Override
	protected void onDestroy() {
		if (dictsLoadTask != null && dictsLoadTask.progressDialog != null
				&& dictsLoadTask.progressDialog.isShowing())
			dictsLoadTask.progressDialog.dismiss();
		super.onDestroy();
	}

	public void showOnlineDicts(Bookmark[] dicts, boolean isValid) {
		// The adapter is rebuilt each time, so its rows read dictList again.
		this.dicts = dicts;

		adapter = new OnlineDictsAdapter(this,
				R.layout.listview_item_online_dicts, dicts);
		listView.setAdapter(adapter);
	}
	
	private class OnlineDictsLoadTask extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... code) {
			// code[0] is the language code passed when the task was started.
			String url = DictBoxApp.getOnlineDictsUrl(code[0]);
			try {
				String body = ApiUtils.fetchBodySafe(url);
				return body;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String body) {
			super.onPostExecute(body);
			// The dialog may already have been closed by the user.
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			try {
				// A null body, a non-array body, or a missing "title" or "url" throws into the
				// catch. For example, [{"title":"X","url":"u"}] gives one Bookmark titled X with
				// url u.
				JSONArray dicts = new JSONArray(body);
				Bookmark items[] = new Bookmark[dicts.length()];
				for (int i = 0; i < dicts.length(); i++) {
					Bookmark dict = new Bookmark();
					JSONObject json = dicts.getJSONObject(i);
					dict.title = json.getString("title");
					dict.url = json.getString("url");
					// The whole server object is kept so saveSelectedDicts can store it unchanged.
					dict.json = json;
					items[i] = dict;
				}

				showOnlineDicts(items, true);
			} catch (Exception e) {
				e.printStackTrace();

				// Any failure leaves an empty list before the error message appears.
				showOnlineDicts(new Bookmark[] {}, false);

				if (!isFinishing())
					ApiUtils.showMessageDialog(WebDictsOfLangActivity.this,
							null,
							"Can't connect to server. Please check your network connection");
			}
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(
					WebDictsOfLangActivity.this, "Loading..",
					"Please wait...");
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

	}

	/**
	 * Binds each fetched Bookmark to a row with a title and a switch. The switch mirrors dictList
	 * and writes changes back to it.
	 */
	private class OnlineDictsAdapter extends ArrayAdapter {

		Bookmark dicts[];
		Context context;
		int layoutRes;

		public OnlineDictsAdapter(Context context, int resource,
				Bookmark[] objects) {
			super(context, resource, objects);
			this.dicts = objects;
			this.layoutRes = resource;
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, which is why the old listener is cleared below before the
				// switch state is set.
				convertView = ((Activity) context).getLayoutInflater().inflate(
						layoutRes, parent, false);
			}

			final Bookmark dict = dicts[position];

			final String title = dict.title;
			TextView tv = (TextView) convertView.findViewById(R.id.textView);

			tv.setText(title);
			tv.setTag(dict);
			final SwitchCompat switchButton = (SwitchCompat) convertView
					.findViewById(R.id.switchButton);
			// Detached before setChecked, so setting the state on a recycled row cannot fire the
			// previous row's listener and write a wrong flag into dictList.
			switchButton.setOnCheckedChangeListener(null);

			// The switch is on only when dictList already has this url with fromJson true. The
			// row's Bookmark is synced to the same value.
			int idx = indexOfDict(dict.url);
			if (idx >= 0) {

				Bookmark itm = (Bookmark) dictList
						.get(idx);
				if (itm.fromJson) {
					switchButton.setChecked(true);
					dict.fromJson = true;
				} else {
					switchButton.setChecked(false);
					dict.fromJson = false;
				}
			} else {
				switchButton.setChecked(false);
				dict.fromJson = false;
			}

			switchButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean enabled) {
							// Switching on an unknown url inserts this Bookmark at the front of
							// dictList. For a known url, only the flag is copied onto the stored
							// entry.
							dict.fromJson = enabled;
							addOrUpdateDict(dict);
						}
					});

			return convertView;
		}
	}
}
