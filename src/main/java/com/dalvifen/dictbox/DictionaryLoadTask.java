/*
 * Installs dictionaries on a background thread and relays progress to an optional ProgressListener
 * on the UI thread. With merge set it installs from the bundled assets; otherwise it runs the
 * regular install. Either way it then clears the new-dictionaries preference, saves the
 * preferences and calls onFinished.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

public class DictionaryLoadTask extends AsyncTask<String, Integer, Boolean>
		implements ProgressReporter {

	public ProgressListener listener;
	boolean merge = false;

	public DictionaryLoadTask(boolean merge) {
		this.merge = merge;

	}

	@Override
	public void onProgress(String name, double value) {
		
		// The name is ignored and the value is truncated, so 42.7 is reported as 42.
		publishProgress((int) value);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (this.merge) {
			DictionaryManager.installDictsFromAssets(DictBoxApp.getInstance(),
					this, true);
		} else {
			DictionaryManager.installDicts(DictBoxApp.getInstance(), this, false);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		DictBoxApp.putPreference(PrefKeys.NEW_DICTS_KEY, "");

		DictBoxApp.savePreferences();
		if (listener != null)
			listener.onFinished();

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null)
			listener.onStarted();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (listener != null)
			listener.onProgress(values[0]);
	}

}
