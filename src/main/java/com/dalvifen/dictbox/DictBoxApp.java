package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The application: holds the preferences (one JSON object saved in the app's files), the paths and
 * language the dictionaries use, the purchase state that billing records, and the hooks that the
 * screens report their lifecycle to.
 */
public class DictBoxApp extends Application implements androidx.work.Configuration.Provider {
    private static final String PREFERENCES_FILE = "preferences.json";

    private static DictBoxApp instance;
    private static JSONObject preferences;

    // Set by the quick-search window while it runs; not a purchase.
    public boolean isUpgraded = false;
    public boolean upgradedFlag = false;
    public boolean purchased = false;
    public boolean adsInitialized = false;
    public boolean adsDisabled = false;
    public int fullAdCounter = 0;
    public boolean overlayChecked = false;
    public boolean inBackground = false;
    public boolean pendingUpdate = false;
    public int unusedCount = 0;
    private int startedActivities = 0;
    private Activity mainActivity;
    public DictionaryManager dictionaryManager;
    /** The running install of the bundled dictionaries; its listener clears it when done. */
    public DictionaryLoadTask dataLoadTask;

    public static DictBoxApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = null;
        getPreferences();
        dictionaryManager = new DictionaryManager(true);
        sdkinternal.MlKitContext.initialize(this);
        Log.d(PrefKeys.LOG_TAG, "app started, language " + getLanguageCode());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
                com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));
    }

    // ---- preferences ----

    public static synchronized JSONObject getPreferences() {
        if (preferences == null) {
            preferences = new JSONObject();
            File file = new File(instance.getFilesDir(), PREFERENCES_FILE);
            if (file.exists()) {
                try {
                    preferences = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.e(PrefKeys.LOG_TAG, "preferences unreadable, starting afresh", e);
                }
            }
        }
        return preferences;
    }

    public static JSONObject getSettings() {
        return getPreferences();
    }

    /** Stores a value; null removes the key. */
    public static void putPreference(String key, Object value) {
        try {
            getPreferences().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putSetting(String key, Object value) {
        putPreference(key, value);
        savePreferences();
    }

    public static void removePreference(String key) {
        getPreferences().remove(key);
    }

    public static synchronized void savePreferences() {
        try {
            FileUtils.writeStringToFile(new File(instance.getFilesDir(), PREFERENCES_FILE),
                    getPreferences().toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(PrefKeys.LOG_TAG, "preferences not saved", e);
        }
    }

    public static void saveSettings() {
        savePreferences();
    }

    // ---- paths ----

    public static String getFilesPath() {
        return instance.getFilesDir().getAbsolutePath();
    }

    public static String getFilesDirPath() {
        return getFilesPath();
    }

    /** The app's own folder on external storage, or its files folder when there is none. */
    public static String getExternalAppDataPath() {
        File dir = instance.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : getFilesPath();
    }

    /** The shared folder where the user puts dictionaries of their own. */
    public static String getExternalDataPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DictBox";
    }

    public boolean hasExternalData() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isExternalDictsEnabled() {
        return hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !getPreferences().optBoolean(PrefKeys.DISABLE_EXTERNAL_DICTS);
    }

    public boolean useExternalStorage() {
        return hasExternalData() && isExternalDictsEnabled();
    }

    // ---- dictionaries ----

    /**
     * On the first run (and whenever NEW_DICTS_KEY is set again) installs the bundled
     * dictionaries, from the obb when there is one, else from the asset dicts/dicts.zip.
     */
    public void startDataLoad() {
        if (dataLoadTask == null && !"".equals(getPreferences().optString(PrefKeys.NEW_DICTS_KEY, null))) {
            dataLoadTask = new DictionaryLoadTask(DictionaryManager.findObbFile() == null);
            dataLoadTask.execute();
        }
    }

    // ---- language ----

    /** The user's language: the device's. */
    public String getLanguageCode() {
        String lang = Locale.getDefault().getLanguage();
        return lang == null || lang.isEmpty() ? "en" : lang;
    }

    public String getUserLanguage() {
        return getLanguageCode();
    }

    // ---- purchase state ----

    /** True only when billing recorded a purchase. */
    public static boolean isUpgraded() {
        return getPreferences().optBoolean(PrefKeys.USER_UPGRADED, false);
    }

    public static boolean isKidApp() {
        return instance.getPackageName().contains("kid");
    }

    // ---- screens ----

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public void clearMainActivity(Activity activity) {
        if (mainActivity == activity)
            mainActivity = null;
    }

    public void onMainActivityPaused(Activity activity) {
        savePreferences();
    }

    public void onMainActivityResumed(Activity activity) {
        mainActivity = activity;
    }

    public void onActivityStarted(Activity activity) {
        startedActivities++;
        inBackground = false;
    }

    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        inBackground = startedActivities == 0;
    }

    // ---- system ----

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(instance);
    }

    // ---- ads and analytics: no ad or analytics service runs here ----

    public View getBannerAd(Activity activity) {
        return null;
    }

    public void showFullAd(boolean force) {
    }

    public void requestFullAd(boolean force, boolean show, DictLoadCallback callback, Activity activity) {
    }

    public void countAction() {
        unusedCount++;
    }

    public static void logEvent(String name, double value) {
        Log.d(PrefKeys.LOG_TAG, "event " + name + " " + value);
    }

    public static void logSelectContent(String type, String id, String name) {
        Log.d(PrefKeys.LOG_TAG, "select " + type + " " + id + " " + name);
    }

    // ---- app settings: the object the app server sends, saved under PrefKeys.SETTINGS ----

    /** Until the server sends its own, sounds come from the app server: <server>/sounds/<lang>/<word>. */
    public static JSONObject getDefaultSettings() {
        JSONObject settings = new JSONObject();
        try {
            settings.put("general-sound-url-and-langs",
                    new JSONObject().put("url", ApiUtils.buildUrl("/sounds/__LANG__/__WORD__")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    /** The saved app settings, or the defaults while none are saved. */
    public static JSONObject getAppSettingsJson() {
        JSONObject saved = getPreferences().optJSONObject(PrefKeys.SETTINGS);
        return saved != null ? saved : getDefaultSettings();
    }

    public static JSONObject getAppConfig() {
        return getAppSettingsJson();
    }

    /** WorkManager (the sound downloads) starts on first use with the default configuration. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    /** The words a flash-card deck shows instead of a stored list (the marked words of the word book), or null. */
    public WordList flashcardDeck;

    // ---- dictionary downloads (DownloadTask) and the server's dictionary lists ----

    private final java.util.Map<String, DownloadTask> downloadTasks = new java.util.HashMap<>();
    private final java.util.List<DownloadTask.DownloadListener> downloadListeners = new java.util.ArrayList<>();

    /** Starts downloading the archive at url unless it is already downloading; reload: load its dictionaries when done. */
    public DownloadTask startDownload(String url, boolean reload) {
        DownloadTask task = downloadTasks.get(url);
        if (task == null) {
            task = new DownloadTask(url, reload);
            downloadTasks.put(url, task);
            ApiUtils.executeTask(task);
        }
        return task;
    }

    /** The running download of url, or null. */
    public DownloadTask findDownloadTask(String url) {
        return downloadTasks.get(url);
    }

    public void addDownloadListener(DownloadTask.DownloadListener listener) {
        if (!downloadListeners.contains(listener))
            downloadListeners.add(listener);
    }

    public void removeDownloadListener(DownloadTask.DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    public void onDownloadProgress(DownloadTask task, int percent) {
        for (DownloadTask.DownloadListener listener : new java.util.ArrayList<>(downloadListeners))
            listener.onDownloadProgress(task, percent);
    }

    public void onDownloadFinished(DownloadTask task, boolean success) {
        downloadTasks.remove(task.url);
        for (DownloadTask.DownloadListener listener : new java.util.ArrayList<>(downloadListeners))
            listener.onDownloadFinished(task, success);
    }

    public static String getOfflineDictsUrl(String lang, boolean hdOnly) {
        return ApiUtils.buildUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s", lang) + (hdOnly ? "&hdonly=true" : ""));
    }

    public static String getLangsWithOfflineDictsUrl() {
        return ApiUtils.buildUrl("/dictboxapp/langs_have_offline_dicts.json?");
    }

    public static String getOnlineDictsUrl(String lang) {
        return ApiUtils.buildUrl(String.format("/dictboxapp/online_dicts.json?&lang=%s", lang));
    }

    /** isUpgraded reads the purchase state each time, so there is nothing to refresh here. */
    public void checkProInstalled() {
    }

    // ---- purchases ----

    private app.billing.BillingManager purchaseManager;

    /** The one BillingManager of the app; it records the purchase state that isUpgraded reads. */
    public app.billing.BillingManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = new app.billing.BillingManager(this);
        }
        return purchaseManager;
    }

    /** The app's store page, where the ad-free version is offered. */
    public String getProUrl() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    // ---- main screen: ads and analytics run on stand-ins (stubs/) ----

    public enum TrackerType { APP_TRACKER }

    public static com.google.firebase.analytics.FirebaseAnalytics getAnalytics() {
        return com.google.firebase.analytics.FirebaseAnalytics.getInstance(instance);
    }

    private com.google.android.gms.analytics.Tracker appTracker;

    public synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerType type) {
        if (appTracker == null)
            appTracker = new com.google.android.gms.analytics.Tracker();
        return appTracker;
    }

    /** The ads service has started. */
    public void initAds() {
        adsInitialized = true;
    }

    /** No full-screen ad is ever loaded here, so none is shown. */
    public void showFullAdIfReady(Activity activity) {
    }

    /** With no full-screen ad to show first, the action goes on at once. */
    public void showFullAdInternal(boolean force, boolean show, DictLoadCallback callback, Activity activity) {
        if (callback != null)
            callback.onSuccess();
    }

    public static void onShowBookmarkDialog() {
        logEvent("show_bookmark_dialog", 1.0);
    }

    /** Storage became usable: installs the bundled dictionaries if that is still to do. */
    public void onInitDone() {
        startDataLoad();
    }

    /** The word lists' store as the main screen uses it: written when the screen stops; cloud sync on or off. */
    public static class DbHelper {
        public androidx.lifecycle.LifecycleObserver getLifecycleObserver() {
            return new androidx.lifecycle.LifecycleEventObserver() {
                @Override
                public void onStateChanged(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP)
                        WordListManager.getInstance().saveAll();
                }
            };
        }

        public void setCloudSyncEnabled(boolean enabled) {
            putPreference(PrefKeys.SYNC_ENABLED, enabled);
            savePreferences();
        }
    }

    private final DbHelper dbHelper = new DbHelper();

    public DbHelper getDbHelper() {
        return dbHelper;
    }
}
