/*
 * Settings screen for the word overlay. It has a toggle that starts or stops OverlayService and a
 * row that picks which word list the overlay uses. The toggle state and the chosen list are saved
 * in preferences under the PrefKeys.OVERLAY_* keys, and the static getters read them back with
 * defaults. Picking a list opens ListFlashCardActivity for a result with request code 1, and
 * onActivityResult stores the returned file name and title.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.OverlayItem;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictboxxth.R;

import org.json.JSONException;

import app.adapter.OverlayListAdapter;

public class WordOverlaySettingActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, OverlayListAdapter.OverlayToggleListener {

	OverlayListAdapter adapter;
	ListView listView;

	/**
	 * The flag is saved before the service is started or stopped. A save failure is only logged,
	 * and the service is toggled anyway.
	 */
	@Override
	public void onToggleChanged(boolean enabled) {
		try {
			DictBoxApp.getPreferences().put(PrefKeys.OVERLAY_ENABLED, enabled);
			
			DictBoxApp.getInstance().savePreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (enabled){
			showOverlay();
		}
		
		if (!enabled){
			hideOverlay();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one used in onItemClick. Only results that carry
		// word_fileNameSave are stored, and a missing title is saved as an empty string.
		if (data != null && requestCode == 1) {
			if (data.getExtras().containsKey("word_fileNameSave")) {
				String fileName = data.getExtras().getString(
						"word_fileNameSave");
				String title = data.getExtras().getString("word_title", "");

				try {
					DictBoxApp.getPreferences().put(PrefKeys.OVERLAY_TITLE,
							title);
					DictBoxApp.getPreferences().put(
							PrefKeys.OVERLAY_FILE_NAME, fileName);
					
					DictBoxApp.getInstance().savePreferences();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//update wordlist title into adapter
				if (adapter!=null){
					adapter.updateItem(2, title);
				}

			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_overlay_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Reopening the screen restarts the overlay if it was enabled. A missing key counts as
		// off.
		if (DictBoxApp.getPreferences().has(PrefKeys.OVERLAY_ENABLED)
				&& DictBoxApp.getPreferences().optBoolean(PrefKeys.OVERLAY_ENABLED, false)) {
			showOverlay();
		}

		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listWords);

		initList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OverlayItem item = (OverlayItem) adapter.getItem(position);
		// type 2 is the word list row: let the user pick a list
		if (item.type == 2) {
			Intent intent = new Intent(this, ListFlashCardActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("select_a_word_list", true);
			intent.putExtras(b);
			// The result comes back through onActivityResult under this same request code.
			startActivityForResult(intent, 1);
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

	public void initList() {
		// The activity is both the toggle listener and the row click listener, so both paths end
		// in the methods above.
		adapter = new OverlayListAdapter(this);
		adapter.setToggleListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Falls back to the built-in pre-IELTS list title when no title has been saved.
	 */
	public static String getWordListTitle() {
		String title = DictBoxApp.getInstance().getString(
				R.string.wordlist_pre_ielts);
		String title2 = DictBoxApp.getPreferences().optString(
				PrefKeys.OVERLAY_TITLE, title);
		return title2;
	}

	public static String getWordListFileName() {

		// This default file name pairs with the default title in getWordListTitle.
		String file_name = DictBoxApp.getPreferences().optString(
				PrefKeys.OVERLAY_FILE_NAME, "pre_lists/list_1228_ielts");
		return file_name;
	}

	void hideOverlay() {
		// Uses the application context so the service is not tied to this activity. stopService
		// stops it however many times it was started.
		Intent intent = new Intent(getApplicationContext(),OverlayService.class);
		stopService(intent);
	}
		
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	void showOverlay() {
		// Starting a service that is already running delivers another start to the same service
		// instead of creating a second one.
		Intent intent = new Intent(getApplicationContext(),OverlayService.class);
		startService(intent);
	}
}
