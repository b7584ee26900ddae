package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * A task whose work runs off the main thread and whose result comes back on it.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {
}
