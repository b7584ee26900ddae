/*
 * Loads from the server the list of languages that have online dictionaries, shows them in a list,
 * and opens WebDictsOfLangActivity for the tapped language. onCreate starts a LangLoadTask. Its
 * onPreExecute shows a cancelable progress dialog, doInBackground fetches the JSON body, and
 * onPostExecute parses the body on the UI thread into LangItem rows for showLangs. onDestroy
 * dismisses the dialog if it is still showing, so it does not outlive the activity.
 */
package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.SimpleRowAdapter;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.LangItem;
import com.dalvifen.dictboxxth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDictsLangActivity extends BaseActivity {

	ListView listView;

	SimpleRowAdapter adapter;
	String url;
	/**
	 * Kept so onDestroy can reach the task's progress dialog.
	 */
	private LangLoadTask langLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_dicts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(R.id.listViewDicts);

		DictBoxApp.logEvent("web_dicts_langs_have_dicts", 1.);
		url = ApiUtils.buildUrl("/dictboxapp/langs_have_dicts.json?");
		langLoadTask = new LangLoadTask();
		ApiUtils.executeTask(langLoadTask, new Void[] {});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast holds because showLangs builds the adapter over a LangItem array.
				LangItem itm = (LangItem) parent.getItemAtPosition(position);
				Log.v("", "itm: " + itm.code);

				Intent intent = new Intent(WebDictsLangActivity.this,
						WebDictsOfLangActivity.class);
				Bundle b = new Bundle();
				// The "mLangCode" key must match the one WebDictsOfLangActivity reads in its
				// onCreate.
				b.putString("mLangCode", itm.code);
				intent.putExtras(b);
				WebDictsLangActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The task may still be running when the activity is destroyed, so its dialog would
		// otherwise be left attached to a dead window.
		if (langLoadTask != null && langLoadTask.progressDialog != null
				&& langLoadTask.progressDialog.isShowing())
			langLoadTask.progressDialog.dismiss();
		super.onDestroy();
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

	/**
	 * Each call replaces the adapter, so passing an empty array clears the list.
	 */
	public void showLangs(LangItem[] langs) {
		adapter = new SimpleRowAdapter(this, R.layout.listview_item_simplerow,
				langs);
		listView.setAdapter(adapter);
	}

	private class LangLoadTask extends AsyncTask<Void, Void, String> {

		/**
		 * Assigned in onPreExecute, which runs before onPostExecute, so it is never null there.
		 */
		ProgressDialog progressDialog;

		/**
		 * Runs on the background thread; any failure yields null, which onPostExecute treats as a
		 * connection error.
		 */
		@Override
		protected String doInBackground(Void... params) {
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
			// The dialog is cancelable, so the user may already have closed it with back.
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			try {
				// A null body from a failed fetch, a non-array body, an element that is not an
				// object, or a missing key all throw and fall into the catch. For example,
				// [{"id":"fr","english-name":"French","native-name":"Français"}] yields one
				// LangItem whose code is "fr".
				JSONArray langArray = new JSONArray(body);
				LangItem items[] = new LangItem[langArray.length()];
				for (int i = 0; i < langArray.length(); i++) {
					JSONObject json = (JSONObject) langArray.get(i);
					LangItem item = new LangItem();
					item.code = json.getString("id");
					item.englishName = json.getString("english-name");
					item.nativeName = json.getString("native-name");
					items[i] = item;
				}

				showLangs(items);

			} catch (Exception e) {
				e.printStackTrace();

				// On any failure the list is emptied first, so no stale rows remain under the
				// error message.
				showLangs(new LangItem[] {});

				// No dialog is shown over an activity that is already going away.
				if (!isFinishing())
					ApiUtils.showMessageDialog(WebDictsLangActivity.this, null,
							"Can't connect to server. Please check your network connection");
			}
		}

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(
					WebDictsLangActivity.this, "Loading..",
					"Please wait...");
			// Cancelling only closes the dialog; the task keeps running and still delivers its
			// result.
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

	}
}
