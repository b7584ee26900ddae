/*
 * Declares a callback that receives a string key with a double progress value.
 */
package com.dalvifen.dictbox;

interface ProgressReporter {
    void onProgress(String key, double progress);
}
