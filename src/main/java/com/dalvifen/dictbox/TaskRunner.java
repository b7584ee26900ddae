package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * Runs background tasks side by side on the shared thread pool.
 */
public class TaskRunner {
	static TaskRunner instance;

	public static synchronized TaskRunner getInstance() {
		if (instance == null)
			instance = new TaskRunner();
		return instance;
	}

	public void execute(BackgroundTask task, String[] params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) params);
	}
}
