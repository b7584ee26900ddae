package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.OfflineDictManager;

import app.flashcard.DictDownloadFragment;

/**
 * Offline translation data: the languages whose models can be downloaded or removed
 * (DictDownloadFragment).
 */
public class OfflineTranslationActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The rows show the models already on the device.
		OfflineDictManager.getInstance().refreshInstalled();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new DictDownloadFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
