/*
 * Callbacks for a long task: its start, whole-number progress updates and completion.
 */
package com.dalvifen.dictbox;

public interface ProgressListener {
	void onStarted();
	void onProgress(int value);
	void onFinished();
}
