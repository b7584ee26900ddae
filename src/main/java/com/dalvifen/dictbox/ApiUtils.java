package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.dalvifen.dictboxxth.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the screens: preferences read as typed values, the app server's URLs,
 * HTTP fetches, asset reads, units and task execution.
 */
public class ApiUtils {
    /** 0 for phones, 1 for tablets (smallest width of 600dp or more). */
    public static int screenType = 0;

    public static int toInt(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    /** Speech and playback rate from the 0..10 speed setting; 5 (the default) is normal speed. */
    public static float getSpeechRate() {
        int rate = DictBoxApp.getPreferences().optInt(PrefKeys.SOUND_SPEED_RATE, 5);
        return 0.5f + rate * 0.1f;
    }

    /** The voice language the user chose, English until one is chosen (null when set empty). */
    public static String getSavedLanguageCode() {
        String lang = DictBoxApp.getPreferences().optString(PrefKeys.LANGUAGE_KEY, "en");
        return lang.isEmpty() ? null : lang;
    }

    /** True for the automatic sound source (online first), false for offline first. */
    public static boolean isAutomaticSearch() {
        return DictBoxApp.getPreferences().optBoolean(PrefKeys.SOUND_SOURCE_KEY, true);
    }

    public static boolean isNetworkUsable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkUsable(DictBoxApp.getInstance());
    }

    /** 0 follows the system, 1 is light, 2 is dark. */
    public static int getThemeMode(Context context) {
        return DictBoxApp.getPreferences().optInt(PrefKeys.THEME_KEY, 0);
    }

    public static void saveTheme(Context context, int mode) {
        DictBoxApp.putPreference(PrefKeys.THEME_KEY, mode);
        DictBoxApp.savePreferences();
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }

    public static int dpToPx(int dp) {
        return Math.round(dpToPx((float) dp));
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /** The app server's address for a path; the server's base URL is a setting. */
    public static String buildUrl(String path) {
        String base = DictBoxApp.getPreferences().optString(PrefKeys.SERVER_URL,
                DictBoxApp.getInstance().getString(R.string.server_url));
        return base.replaceAll("/+$", "") + path;
    }

    /** The body of a GET, or null when it fails. */
    public static String fetchBodySafe(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readAsset(String name) {
        try (InputStream in = DictBoxApp.getInstance().getAssets().open(name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static List<String> jsonArrayToList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.optString(i));
        return list;
    }

    public static void showMessageDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** A language's name in the user's language, e.g. "vi" gives "Vietnamese" in English. */
    public static String getLocalizedDisplayName(String lang) {
        if (lang == null)
            return "";
        return new Locale(lang).getDisplayLanguage(Locale.getDefault());
    }
    /** Word reminder window (preferences), 08:00 to 21:00 until set. */
    public static int getReminderStartHour() {
        return DictBoxApp.getPreferences().optInt("reminder-start-hour", 8);
    }

    public static int getReminderStartMinute() {
        return DictBoxApp.getPreferences().optInt("reminder-start-minute", 0);
    }

    public static int getReminderEndHour() {
        return DictBoxApp.getPreferences().optInt("reminder-end-hour", 21);
    }

    public static int getReminderEndMinute() {
        return DictBoxApp.getPreferences().optInt("reminder-end-minute", 0);
    }

    public static void setReminderStartHour(int value) {
        DictBoxApp.putPreference("reminder-start-hour", value);
    }

    public static void setReminderStartMinute(int value) {
        DictBoxApp.putPreference("reminder-start-minute", value);
    }

    public static void setReminderEndHour(int value) {
        DictBoxApp.putPreference("reminder-end-hour", value);
    }

    public static void setReminderEndMinute(int value) {
        DictBoxApp.putPreference("reminder-end-minute", value);
    }

    /** Flash-card interval slider position (0..14), -1 until set. */
    public static int getFlashcardProgress() {
        return DictBoxApp.getPreferences().optInt("flashcard-progress", -1);
    }

    public static void setFlashcardProgress(int progress) {
        DictBoxApp.putPreference("flashcard-progress", progress);
        DictBoxApp.savePreferences();
    }

    /** Flash-card auto-play. */
    public static boolean isFlashcardAutoPlay() {
        return DictBoxApp.getPreferences().optBoolean("flashcard-autoplay", false);
    }

    public static void setFlashcardAutoPlay(boolean enabled) {
        DictBoxApp.putPreference("flashcard-autoplay", enabled);
        DictBoxApp.savePreferences();
    }

    /** A word-list name that can also serve as its file name: not blank, no path or reserved characters. */
    public static boolean isValidName(String name) {
        return name != null && name.trim().length() > 0 && !name.matches(".*[/\\\\:*?\"<>|].*");
    }

    /** Rebinds the visible row that shows item, e.g. to show a download's progress. */
    public static void refreshListItem(android.widget.ListView list, Object item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (position < list.getCount() && item.equals(list.getItemAtPosition(position)))
                list.getAdapter().getView(position, list.getChildAt(i), list);
        }
    }

    /** The name of the saved theme mode, as the settings list shows it. */
    public static String getThemeName(Context context) {
        switch (getThemeMode(context)) {
            case 1:
                return "Light";
            case 2:
                return "Dark";
            default:
                return "System";
        }
    }

    /** The accent of English speech the user chose; American unless British was picked. */
    public static String getEnglishVariantName() {
        return PrefKeys.ACCENT_UK.equals(DictBoxApp.getPreferences().optString(PrefKeys.ACCENT_KEY))
                ? "British English" : "American English";
    }

    public static String getSearchModeLabel() {
        return isAutomaticSearch() ? "Automatic" : "Offline First";
    }

    /** The name of the voice language; English until one is chosen. */
    public static String getSavedLanguageName() {
        String code = getSavedLanguageCode();
        return new com.dalvifen.dictbox.model.LanguageOption(code == null ? "en" : code).displayName;
    }

    /** True when copied text differs from the clipboard text last looked up (preference LAST_CLIPBOARD). */
    public static boolean isLookupText(String text) {
        return !text.equals(DictBoxApp.getPreferences().optString("LAST_CLIPBOARD", ""));
    }

    /** Remembers copied text once it was looked up, so the same copy is not looked up again. */
    public static void rememberClipboardText(String text) {
        DictBoxApp.putPreference("LAST_CLIPBOARD", text);
        DictBoxApp.savePreferences();
    }

    // ---- main screen ----

    /** The body of a GET, or null when it fails; no response cache is installed, so every fetch is fresh. */
    public static String fetchJson(String url, boolean noCache) {
        return fetchBodySafe(url);
    }

    /** The body of a POST of body (form-encoded), or null when it fails. */
    public static String postRequest(String url, String body, boolean noCache) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(!noCache);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (java.io.OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The translated text of an online translator's answer: a JSON string, the first string of
     * nested arrays, or the "trans" parts of an object's "sentences"; null when there is none.
     */
    public static String parseTranslation(String text) {
        try {
            Object value = new org.json.JSONTokener(text.trim()).nextValue();
            while (value instanceof JSONArray && ((JSONArray) value).length() > 0)
                value = ((JSONArray) value).get(0);
            if (value instanceof String)
                return (String) value;
            if (value instanceof org.json.JSONObject) {
                JSONArray sentences = ((org.json.JSONObject) value).optJSONArray("sentences");
                StringBuilder result = new StringBuilder();
                for (int i = 0; sentences != null && i < sentences.length(); i++)
                    result.append(sentences.getJSONObject(i).optString("trans"));
                return result.length() > 0 ? result.toString() : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The language to pronounce a word in when its own is not known: the chosen voice language, else English. */
    public static String getDefaultLanguage() {
        String lang = getSavedLanguageCode();
        return lang == null ? "en" : lang;
    }

    /** Counts a lookup of an English word. */
    public static void handleEnglishWord() {
        DictBoxApp.logEvent("english_word", 1.0);
    }

    /** Shows button with icon, greyed out and not clickable when not enabled. */
    public static void setButtonEnabled(Context context, boolean enabled, android.widget.ImageButton button, int icon) {
        button.setEnabled(enabled);
        button.setImageResource(icon);
        button.setAlpha(enabled ? 1f : 0.3f);
    }
}
