package com.dalvifen.dictbox;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a dictionary archive (a zip of StarDict files), unpacks it into the dictionaries
 * folder and, when asked, loads the new dictionaries. Started and tracked by DictBoxApp, which
 * passes the progress and the end on to its download listeners.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

    /** The dictionary screens listen under two sets of names; both are told. */
    public interface DownloadListener {
        default void onDownloadProgress(DownloadTask task, int percent) {
            onDictProgress(task, percent);
        }

        default void onDownloadFinished(DownloadTask task, boolean success) {
            onDictStateChanged(task, false);
        }

        default void onDictProgress(DownloadTask task, int percent) {
        }

        default void onDictStateChanged(DownloadTask task, boolean downloading) {
        }
    }

    public final String url;
    /** The URL again: some screens match their rows to the task by this name. */
    public final String name;
    /** Whether this task loads the new dictionaries itself (single dictionaries) or leaves it to its screen (packs). */
    public final boolean reload;
    /** The stage: 0 while downloading, 1 while installing. */
    public int progress = 0;
    /** The downloaded share, 0-100. */
    public int percent = 0;

    public DownloadTask(String url, boolean reload) {
        this.url = url;
        this.name = url;
        this.reload = reload;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = null;
        try {
            zip = File.createTempFile("dict", ".zip", DictBoxApp.getInstance().getCacheDir());
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            long total = conn.getContentLengthLong(), done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[8192];
                for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0 && done * 100 / total != percent)
                        publishProgress((int) (done * 100 / total));
                }
            } finally {
                conn.disconnect();
            }
            progress = 1;
            publishProgress(100);
            String dir = DictionaryManager.extraDictsDir();
            boolean installed = new DictArchiveInstaller().installFromFile(zip, new File(dir), null);
            if (installed && reload)
                DictionaryManager.getInstance().loadDicts(dir, true);
            return installed;
        } catch (Exception e) {
            Log.e(PrefKeys.LOG_TAG, "download failed: " + url, e);
            return false;
        } finally {
            if (zip != null)
                zip.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        percent = values[0];
        DictBoxApp.getInstance().onDownloadProgress(this, percent);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        DictBoxApp.getInstance().onDownloadFinished(this, success);
    }
}
