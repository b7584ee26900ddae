/*
 * Shows the dictionary packages for one language that the server lists as downloadable, and lets
 * the user start a download for each. onCreate reads the language from the intent and runs
 * DictListLoader in the background. That task parses the JSON reply into DictRecord entries, then
 * calls showDicts, which builds the list adapter and registers this activity as an app-wide
 * download listener. Download callbacks then refresh a single row or the whole list, and onDestroy
 * unregisters the listener. Each row's button label is worked out again on every bind, from the
 * running download task and from the dictionaries already installed.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictRecord;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DownloadTask;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHDDictsActivity extends BaseActivity implements DownloadTask.DownloadListener{
	/**
	 * Language code sent to the server; it stays "en" when the intent carries no extras, because
	 * the lookup in onCreate then throws and the exception is swallowed.
	 */
	String lang = "en";
	
	ListView listView;
	DictRecord[] dicts;
	boolean downloading;
	DictListAdapter adapter;
	
	@Override
	public void onDictProgress(DownloadTask task, int percent) {
		// Only the row whose record name matches the task name is refreshed. The listener is
		// registered in showDicts after dicts is assigned, so the array is set by the time
		// callbacks arrive.
		for (DictRecord di : this.dicts) {
			if (di.name.equals(task.name)) {
				ApiUtils.refreshListItem(listView, di);
				break;
			}
		}
	
	}

	@Override
	public void onDictStateChanged(DownloadTask task, boolean downloading) {
		// A state change can flip any row between a progress label and the installed or download
		// label, so the whole list is rebound.
		this.downloading = downloading;
		this.adapter.notifyDataSetChanged();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.fragment_dicts_of_lang);
		
		listView = (ListView) findViewById(R.id.listViewDicts);
		this.downloading = false;
		
		try {
			Bundle extras = getIntent().getExtras();
			lang = (String) extras.getString("HDLANG");
		} catch (Exception e) {}
		
		loadDicts();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with addDownloadListener in showDicts, so the app stops calling back into a
		// destroyed activity.
		DictBoxApp.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		switch (i) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public class DictListAdapter extends ArrayAdapter {
		Context context;
		int itemLayout;
		DictRecord[] dicts;
		protected LayoutInflater inflater;
		
		public DictListAdapter(Context context, int itemLayoutResourceId, DictRecord[] dis) {
			super(context, itemLayoutResourceId, dis);
			this.dicts = dis;
			this.itemLayout = itemLayoutResourceId;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Rows are recycled, so the button's text, enabled state, tag and listener are all reset
		 * on every bind; otherwise a reused row would keep the last row's state.
		 */
		public View getView(int position, View v, ViewGroup vg) {
			if (v == null) {
				v = this.inflater.inflate(this.itemLayout, vg, false);
			}
			
			int p = position;
			
			final DictRecord di = this.dicts[p];
			
			String desc = di.description;
			final TextView tv = (TextView) v.findViewById(R.id.textView);
			tv.setText(desc);
			tv.setTag(di);
			
			boolean installed = false;
			DownloadTask task = DictBoxApp.getInstance().findDownloadTask(di.name);
			
			Button downloadButton = (Button) v.findViewById(R.id.buttonDownload);
			downloadButton.setText(getString(R.string.text_download));
			downloadButton.setEnabled(true);
			if (task == null) {
				// the entry counts as installed as soon as one of its dicts is installed
				for (String name : di.items) {
					if (DictionaryManager.getInstance().hasDict(name)) {
						installed = true; 
						break;
					}
				}
				if (installed) {
					downloadButton.setText(getString(R.string.text_instaled));
					downloadButton.setEnabled(false);
				}
			} else {
				// While progress is below 1 the button shows the task's percent, for example
				// "40%"; once progress reaches 1 it shows the installing label. In both cases the
				// button stays disabled.
				if (task.progress < 1) {
					downloadButton.setText(task.percent + "%");
				} else {
					downloadButton.setText(getString(R.string.text_installing));
				}
				downloadButton.setEnabled(false);
			}
			
			// The position is stored on the button so the click handler can find its record in
			// dicts after the view is recycled.
			downloadButton.setTag(p);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button bt = (Button) v;
					// The click branch is chosen by comparing the button's current label with the
					// installed text, not by checking the record again.
					boolean alreadyinstalled = (bt.getText().equals(getString(R.string.text_instaled)));
					if (alreadyinstalled) {
						bt.setText(getString(R.string.text_redownload));
					} else {
						// The button is disabled at once so a second tap cannot start another
						// download before the task shows up in getView.
						v.setEnabled(false);
						int p = (Integer) v.getTag();
						DictRecord di = dicts[p];
						Log.v("", "di: " + di.name);
						downloadDict(di);
						bt.setText(getString(R.string.text_starting));
					}
				}
			});
			return v;
		}
	}
	
	public void showDicts(DictRecord[] dicts, boolean refresh) {
		this.dicts = dicts;
		
		adapter = new DictListAdapter(this, R.layout.listview_item_dict_download, dicts);
		listView.setAdapter(adapter);
		
		// Registered only after a successful load, so the progress callbacks always have a
		// populated dicts array to search.
		DictBoxApp.getInstance().addDownloadListener(this);
	}
	private void loadDicts() {
		DictListLoader loader = new DictListLoader();
		ApiUtils.executeTask(loader, new String[]{lang});
	}
	
	private class DictListLoader extends AsyncTask<String, Void, String>{
		String lang;
		ProgressDialog progressDialog;
		DictRecord[] dicts;
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DownloadHDDictsActivity.this, "Loading...", "Please wait...");
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... langs) {
			this.lang = langs[0];
			String url = ApiUtils.buildUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s&hdonly=true", lang));
			String text;
			try {
				text = ApiUtils.fetchBodySafe(url);
				
				Log.d("text", "get Package :" + text);
		               
	            // A null or empty body returns "fail", and any fetch or JSON exception returns
	            // null; onPostExecute treats both as a connection error.
	            if (text != null && !text.equals("")) {
	            	
	            	JSONArray list = new JSONArray(text);
					dicts = new DictRecord[list.length()];
					
					for (int i=0; i<list.length(); i++) {
						DictRecord di = new DictRecord();
						JSONObject jo = list.getJSONObject(i);
						
						di.description = jo.getString("title");
						// The download URL serves as the record's key: getView passes it to
						// findDownloadTask, downloadDict passes it to startDownload, and
						// onDictProgress matches task names against it.
						di.name = jo.getString("download-url");
						// Defaults to an empty list so the installed check in getView loops zero
						// times when "dict-ids" is absent.
						di.items = new ArrayList<String>();
						if (jo.has("dict-ids")) {
							di.items = ApiUtils.jsonArrayToList(jo.getJSONArray("dict-ids"));
						}
						
						dicts[i] = di;
					}
	            	
	                return "success";
	            }
				return "fail";
			} catch (Exception e) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null && result.equals("success")) {
				showDicts(dicts, true);
			} else {
				// The error dialog is skipped when the activity is already finishing, since
				// showing it on a closing window would fail.
				if (!DownloadHDDictsActivity.this.isFinishing()) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadHDDictsActivity.this);     
	    	    	builder.setTitle("Error");          
	    	    	builder.setMessage("Can't connect to server. It requires internet connection to download dictionaries.");
	    	    	builder.setCancelable(true);
	    			builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
	    			
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					loadDicts();
	    				}
	    				
	    			});
	    	    	
	    			// This overrides the earlier setCancelable(true), so the dialog can be
	    			// dismissed only through "Try Again", which starts a fresh load.
	    			builder.setCancelable(false);

					builder.create().show();
				}
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void downloadDict(DictRecord di) {
		DictBoxApp.getInstance().startDownload(di.name, true);
	}
}
