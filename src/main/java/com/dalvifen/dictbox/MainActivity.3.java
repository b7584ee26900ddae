/*
 * Runs the dictionary's main lookup screen: launch extras choose the word to show, or hand text
 * from the system selection menu to a floating overlay service, and may open the reminder or
 * notification dialogs. A few fields carry state between the helpers: currentWord2 is the word in
 * focus, onlineDicts and dictionaries hold the loaded entries, and isWebReady records that a word
 * arrived with the launch. Ads start only after consent allows it, and a one-shot flag stops the
 * ads SDK from being started twice. Meaning HTML is rewritten with Jsoup so every plain word
 * becomes a tappable span. Bookmark, camera, review and online-lookup flows are opened from here,
 * and their results return through the listener interfaces.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxxth.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import helpers.AdsConsentHelper;
import helpers.ReminderScheduler;

/**
 * Implements many listener interfaces, so this one instance is registered as the callback for
 * views, text-to-speech, the tab radio group and each flashcard dialog that calls
 * setListener(this).
 */
public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.WordReminderListener, WordListDialog.WordListDialogListener, NoteDialogFragment.NoteListener, NotificationDialogFragment.NotificationToggleListener, PronunciationDialog.PronunciationDialogListener, ReminderDialogFragment.ReminderListener, VoiceLangDialog.ListDialogListener, QuickDictMenuDialog.QuickDictMenuListener {
    ImageView clearIcon;
    ImageButton clearButton;
    com.google.android.play.core.review.c_2 reviewManager;
    SoundPool soundPool;

    TabLayout tabLayout;
    ProgressDialog progressDialog;
    /**
     * Besides holding WordItem entries, the list object is the lock that indexOfPinnedItem
     * synchronizes on.
     */
    public List dictionaries;

    boolean isWebReady = false;
    private ConsentHelper consentHelper;
    /**
     * Flips from false to true once and never back; initAds reads it with getAndSet, so repeated
     * consent callbacks cannot start the ads SDK twice.
     */
    private final AtomicBoolean adInitStarted = new AtomicBoolean(false);

    int previousTabPosition = 0;
    boolean isSpeaking = false;

    ViewGroup bottomBar;


    EditText searchInput;
    List historyList = new ArrayList();



    EditText searchInput2;

    WebView mainWebView;
    WebView tapModeWebView;
    WebView secondWebView;
    private DictWorkViewModel bannerHelper;

    ListView wordListView;
    View emptyView;

    BottomSheetDialog bottomSheet;

    ProgressBar loadingBar;
    /**
     * The word currently in focus: handleIntentExtras sets it from the launch intent, and
     * findTranslation, startFloatingService, openOnlineActivity and showBookmarkDialog read it.
     */
    String currentWord2;
    int currentIndex;
    float zoomLevel;
    private int retryCount2 = 0;
    ImageButton micButton;

    /**
     * Bookmark entries searched by exact title in findTranslation; while it is null every lookup
     * returns an empty string.
     */
    List onlineDicts;
    boolean dictsOpened = false;

    /**
     * Returns three lines, each ending in a newline. If the package info lookup throws
     * NameNotFoundException, the version reads "1.0"; for example "Version: 1.0\nAppId:
     * <package>\nAndroid version: 13\n".
     */
    private String buildDeviceInfo() {
        DictBoxApp app = DictBoxApp.getInstance();
        Context appContext = app.getApplicationContext();
        final String APP_ID = appContext.getPackageName();

        String androidVersion = android.os.Build.VERSION.RELEASE;
        String version;
        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.0";
        }
        return "Version: " + version + "\n"
                + "AppId: " + APP_ID + "\n"
                + "Android version: " + androidVersion + "\n";
    }

    List resultList;


    final String buildTranslateUrl(String Word) {
        String gingerTarget = "";
        String gingerSource = "";

        try {
            gingerTarget = DictBoxApp.getPreferences().optString("GTTarget");
            gingerSource = DictBoxApp.getPreferences().optString("GTSource");
        } catch (Exception ex) {
            ex.printStackTrace();
            gingerTarget = "";
            gingerSource = "";
        }
        if (gingerTarget.equals(""))
            gingerTarget = DictBoxApp.getInstance().getLanguageCode();

        if (gingerSource.equals(""))
            gingerSource = "auto";

        String url = String.format("https://translate.google.com/#%s/%s/%s", gingerSource, gingerTarget,  Word);
        return url;

    }

    /**
     * The adapter position is turned into a child index by subtracting the first visible position:
     * position 12 with first visible 10 gives child 2. Rows that are off screen give null, so the
     * note is shown only on a visible row, and any exception is printed and ignored.
     */
    private void showSubtext(int position, WordItem item) {
        try {
            ListView listView = wordListView;

            int firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(position - firstVisiblePosition);

            if (v == null)

                return;

            TextView lableView = (TextView) v.findViewById(R.id.textViewSub);

            if (lableView != null) {
                lableView.setText(item.note);
                lableView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels every scheduled reminder, but only when the scheduler reports that something is
     * scheduled.
     */
    private void resetAdSession() {
        if (ReminderScheduler.getInstance().isScheduled())
            ReminderScheduler.getInstance().cancelAll();
    }


    /**
     * Returns the url of the first Bookmark whose title matches exactly, with every "__WORD__"
     * placeholder replaced by currentWord2. A url containing the placeholder twice gets the word
     * in both places, and no match gives an empty string.
     */
    private String findTranslation(String title) {
        if (onlineDicts == null)
            return "";

        for (Bookmark t : (List<Bookmark>) onlineDicts) {
            if (t.title.equals(title)) {
                return t.url.replace("__WORD__", currentWord2);
            }
        }
        return "";
    }

    /**
     * The duration goes into the bundle as a long under the key "value" and is sent with the event
     * name before resetSessionStart runs.
     */
    private void logOfflineTime(long duration) {
        Bundle params = new Bundle();
        params.putLong("value", duration);
        DictBoxApp.getAnalytics().a("New_Offline_Time", params);
        resetSessionStart();
    }

    /**
     * The visibility of emptyView follows historyList: one or more entries make it visible and
     * zero entries hide it.
     */
    private void updateEmptyView() {
        if (historyList.size() > 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Returns the index of the first WordItem whose count equals 4, scanning in order. A null
     * list, an empty list or no match gives -1. The emptiness check happens before the lock is
     * taken, and the scan holds the list's monitor for its whole length.
     */
    final int indexOfPinnedItem() {
        int result = -1;
        if (dictionaries != null && dictionaries.size() > 0) {
            synchronized (dictionaries) {
                for (int i = 0; i < dictionaries.size(); i++) {
                    WordItem wi = (WordItem)dictionaries.get(i);
                    if (wi.count == 4) {
                        result = i;
                        break;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Steps run in a fixed order. The "word" extra is read first, with null turned into "" so the
     * equals checks cannot throw. A non-empty word is shown at once; otherwise EXTRA_PROCESS_TEXT
     * is tried, and that branch may finish the activity. The reminder dialog and the notification
     * list are checked afterwards, so they see whatever word the earlier steps left behind,
     * possibly "".
     */
    private void handleIntentExtras(int actionCode) {
        if (getIntent().getExtras() != null) {
            currentWord2 = getIntent().getExtras().getString("word");

            boolean openReminder = getIntent().getExtras().getBoolean("open_from_notification", false);

            if (currentWord2 == null) {
                currentWord2 = "";
            }

            if (!currentWord2.equals("")) {
                isWebReady = true;
                refreshMeaning(false, true);
            } else {
                try {

                    // Android supplies this extra when the activity is started from the text
                    // selection menu; the trimmed text becomes the word passed to the floating
                    // service.
                    CharSequence processTextValue = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);

                    if (processTextValue != null) {
                        currentWord2 = processTextValue.toString().trim();
                        isWebReady = true;

                        startFloatingService();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (openReminder) {
                isWebReady = true;
                FragmentManager fm = getSupportFragmentManager();
                ReminderDialogFragment alertDialog = new ReminderDialogFragment();
                alertDialog.setListener(this);
                alertDialog.setWord(currentWord2);

                // The dialog is highlighted only when the word is already in the reminders
                // collection.
                boolean highlight = WordListManager.getInstance().reminders.contains(currentWord2);

                if (highlight) {
                    alertDialog.setHighlighted(true);
                }
                alertDialog.show(fm, "WordReminderAlertDialog");

            }

            // Any value above 0 opens the notification list; a missing extra reads as 0.
            int mode = getIntent().getExtras().getInt("show_notification_list", 0);
            if (mode > 0) {
                showNotificationList();
            }
        }
    }

    /**
     * Each default is written only when its key is absent, so a value the user already stored is
     * never overwritten; both defaults are true.
     */
    private void setDefaultPreferences() {
        if (!DictBoxApp.getPreferences().has(Constants.PREF_SOUND_ON)) {
            DictBoxApp.putPreference(Constants.PREF_SOUND_ON, true);
        }
        if (!DictBoxApp.getPreferences().has(Constants.PREF_ADS_CONSENT_SHOWN)) {
            DictBoxApp.putPreference(Constants.PREF_ADS_CONSENT_SHOWN, true);
        }
    }

    /**
     * On API 23 and above without overlay permission, the word is shown inside this activity
     * through refreshMeaning(true, true). Otherwise floating mode is enabled, ServiceFloating is
     * started with the word and the process-text flag, and the activity finishes. Below API 23 no
     * runtime overlay check exists, so the service path always runs.
     */
    private void startFloatingService() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Overlay permission is only checked from API 23 on
            if (!android.provider.Settings.canDrawOverlays(MainActivity.this)) {
                refreshMeaning(true, true);
            } else {
                enableFloatingMode();
                //floating hover button for process text mode.
                Intent itent = new Intent(getApplicationContext(), ServiceFloating.class);

                Bundle b = new Bundle();
                b.putBoolean(Constants.EXTRA_FROM_PROCESS_TEXT, true);
                b.putString("word", currentWord2);
                itent.putExtras(b);

                startService(itent);
                finish();
            }
        } else {
            enableFloatingMode();
            //floating hover button for process text mode.
            Intent itent = new Intent(getApplicationContext(), ServiceFloating.class);

            Bundle b = new Bundle();
            b.putBoolean(Constants.EXTRA_FROM_PROCESS_TEXT, true);
            b.putString("word", currentWord2);
            itent.putExtras(b);

            startService(itent);
            finish();
        }
    }

    /**
     * True on every version below 23, because the runtime overlay check exists only from that
     * level on.
     */
    private boolean canDrawOverlay() {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
    }

    /**
     * Sets the flag first, so the banner refresh that follows already sees it.
     */
    private void enableFloatingMode() {
        DictBoxApp.getInstance().upgradedFlag = true;
        updateAdBanner();
    }

    private void hideSearchPanel() {
        if (searchInput2 != null) {
            searchInput2.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty query shows clearIcon, and null or empty hides it; nothing changes until both
     * micButton and clearButton have been assigned.
     */
    private void updateClearIcon(String query) {
        if (query != null && query.length() > 0) {
            if (micButton != null && clearButton != null) {
                clearIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (micButton != null && clearButton != null) {
                clearIcon.setVisibility(View.GONE);
            }
        }
    }

    private void setActionBarHidden(boolean hidden) {
        if (hidden)
            getSupportActionBar().hide();
        else
            getSupportActionBar().show();
    }

    /**
     * Both must hold: the ads-enabled preference, which counts as false when missing, and overlay
     * permission.
     */
    private boolean canShowOverlayAds() {
        return DictBoxApp.getPreferences().optBoolean(Constants.PREF_ADS_ENABLED, false) &&
                canDrawOverlay();
    }

    /**
     * adsInitialized is set before the guard, so it turns true on every call. getAndSet returns
     * the previous value, so only the first caller reaches MobileAds.initialize. The listener runs
     * after the SDK reports completion and then initializes the app's ads and refreshes the
     * banner.
     */
    private void initAds(int retryCount) {
        DictBoxApp.getInstance().adsInitialized = true;
        // Initialize the Mobile Ads SDK at most once for this activity.
        if (adInitStarted.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                DictBoxApp app = DictBoxApp.getInstance();
                app.initAds();
                updateAdBanner();
            }
        });


    }

    /**
     * Builds a self-invoking script that creates a script element whose text is the js/tapJS.js
     * asset after x8.b_2.a, inside a single-quoted string, and appends it to the page head.
     * Loading it as a javascript: URL runs it in the page already showing; when tapModeWebView is
     * null nothing happens.
     */
    private void injectTapScript() {
        String scriptTxt = "(function() {"
                + "var script = document.createElement('script');"
                + "script.setAttribute('type', 'text/javascript');"
                + String.format("script.appendChild(document.createTextNode('%s'));", x8.b_2.a(ApiUtils.readAsset("js/tapJS.js")))
                + "document.getElementsByTagName('head').item(0).appendChild(script);"
                + "})()";
        if (tapModeWebView != null)
            tapModeWebView.loadUrl("javascript:" + scriptTxt);
    }

    /**
     * Each sheet button dismisses the sheet after its action. The word-scan result comes back to
     * the activity result handler with request code 9003, so that number must stay the same in
     * both places.
     */
    private void showCameraOptions() {
        View view = getLayoutInflater().inflate(R.layout.camera_option_sheet, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(view);

        Button btnWordScan = (Button) view.findViewById(R.id.btnWordScan);
        btnWordScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DictBoxApp.logEvent("camera_lookup", 1.0);
                DictBoxApp.countAction();
                Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                startActivityForResult(intent, 9003);
                bottomSheet.dismiss();
            }
        });

        Button btnPhotoTranslator = (Button) view.findViewById(R.id.btnPhotoTranslator);
        btnPhotoTranslator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DictBoxApp.logEvent("camera_photo_translator", 1.0);
                openPhotoTranslator();
                bottomSheet.dismiss();
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.bottomSheet.dismiss();
            }
        });
        bottomSheet.show();
    }

    private void syncLanguage() {
        // Download the English/device-language pair when the device language is not English.
        String deviceLang = DictBoxApp.getInstance().getLanguageCode();
        if (!deviceLang.equals("en")) {
            OfflineDictManager.getInstance().startPairDownload("en", deviceLang);
        }
    }

    /**
     * GET_ACTIVITIES asks for the package's activities; any NameNotFoundException means the
     * package is absent, and the method returns false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }


    /**
     * Opens the dictionaries manager once, and only when the prompt preference is absent, the
     * language is English, it has not been opened in this instance and no data load task is
     * running. The preference is stored with an empty string because only its presence is checked
     * with has(). Exceptions are swallowed, so a failure just skips the prompt.
     */
    private void showFirstRunDictsManager() {
        try {
            if (!DictBoxApp.getPreferences().has(Constants.PREF_DICTS_PROMPT_SHOWN)
                    && DictBoxApp.getInstance().getLanguageCode().equals("en") && !dictsOpened
                    && DictBoxApp.getInstance().dataLoadTask == null) {
                Intent myIntent = new Intent(this, DictsManagerActivity.class);
                Bundle b = new Bundle();
                b.putInt("SHOW_AS", 2);
                b.putBoolean("hide_ads", true);
                myIntent.putExtras(b);
                startActivity(myIntent);
                dictsOpened = true;
                // Mark prompt as shown
                DictBoxApp.putPreference(Constants.PREF_DICTS_PROMPT_SHOWN, "");


            }
        } catch (Exception e) {
        }

    }

    /**
     * A null error skips the log line only; the ads check and the menu rebuild still run, so the
     * same handler serves both the success and the failure callback.
     */
    private void handleConsentError(i3.e_2 consentError) {

        if (consentError != null) {
            Log.w("text", String.format("%s: %s", consentError.a(), consentError.b()));
        }

        if (consentHelper.canRequestAds()) {
            initAds(1);
        }

        if (consentHelper.isPrivacyOptionsRequired()) {
            buildMenu(false, new ArrayList<>());
        }
    }


    private void setEmptyViewVisible(boolean b) {
        if (b) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Ignores its argument and logs the same event every time the review flow completes.
     */
    private static void onReviewFlowFinished(h3.d_2 result) {
        DictBoxApp.logEvent("rateapp_requested_succeeded", 1.0);
    }

    /**
     * Nothing is logged or launched when task.g() is false or reviewManager is unset; otherwise
     * the flow is started and onReviewFlowFinished is registered on the returned task.
     */
    private void launchReviewFlow(h3.d_2 task) {

        if (task.g()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) task.e();

            if (reviewManager != null) {
                DictBoxApp.logEvent("rateapp_request_started", 1.0);
                h3.d_2 flow = reviewManager.a(this, reviewInfo);
                flow.a(result -> onReviewFlowFinished(result));
            }
        }

    }

    private void focusSearchInput() {
        // Show the keyboard shortly after focusing the search field
        searchInput2.requestFocus();

        // Posting on searchInput2 runs the keyboard request on the UI thread 100 ms later, after
        // requestFocus has been issued.
        searchInput2.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(searchInput2, 0);

            }
        }, 100);
    }

    /**
     * Only the first element of each list update is read, and only when wi.b().a() is true and
     * wi.a() is non-null. Missing strings become "" and a missing sound id becomes -1.
     * onSoundReady always runs before playLocalSound, so the downloaded sound is registered before
     * playback is requested.
     */
    private void observeReminders() {
        bannerHelper = (DictWorkViewModel) androidx.lifecycle.w_2.b(this).a(DictWorkViewModel.class);
        bannerHelper.getWorkOutput().h(this, new androidx.lifecycle.p_2() {
            public void b(List workInfo) {
                if (workInfo != null && !workInfo.isEmpty()) {
                    n0.r_2 wi = (n0.r_2) workInfo.get(0);
                    if (wi.b().a()) {
                        if (wi.a() != null) {
                            String soundFilePath = wi.a().k("SOUND_FILEPATH_KEY");
                            wi.a().h("SOUND_FILE_EXISTING_KEY", false);
                            // With no file path nothing is registered or played for this update.
                            if (soundFilePath != null) {
                                long soundId = wi.a().j("SOUND_SOUNDID_KEY", -1L);
                                String dictId = wi.a().k("SOUND_DICTID_KEY");
                                if (dictId == null) dictId = "";
                                boolean extSound = wi.a().h("SOUND_EXTSOUND_KEY", false);

                                String lang = wi.a().k("SOUND_LANG_KEY");
                                if (lang == null) lang = "";

                                String word = wi.a().k("SOUND_WORD_KEY");
                                if (word == null) word = "";

                                boolean retryWithOfflineSound = wi.a().h("SOUND_RETRY_OFFLINE_KEY", false);
                                boolean playAfter = wi.a().h("SOUND_PLAY_AFTER_KEY", false);
                                boolean showLangToastFlag = wi.a().h("SOUND_SHOW_LANG_TOAST_KEY", false);
                                //show mp3 downloaded, play downloaded sound
                                onSoundReady((int) soundId, dictId, extSound, lang);

                                SoundWorkScheduler.getInstance().playLocalSound(word, lang, soundFilePath, playAfter, showLangToastFlag, retryWithOfflineSound);
                            }
                        }
                    }
                }
            }

            @Override
            public void a(Object o) {
                b((List) o);
            }
        });
    }

    /**
     * The index comes from preferences, with 0 when it is missing or unreadable. The web views are
     * compared by identity: the main view sends currentWord2, the second view sends the search box
     * text or "", and any other view sends no word.
     */
    private void openOnlineActivity(WebView activeWebView) {
        int index = 0;
        try {
            index = DictBoxApp.getPreferences().getInt(Constants.PREF_ONLINE_INDEX);
        } catch (JSONException e) {
        }
        Intent intent = new Intent(MainActivity.this, OnlineActivity.class);
        Bundle b = new Bundle();
        b.putInt("index", index);

        if (activeWebView == mainWebView) {
            b.putString("word", currentWord2);
        }
        if (activeWebView == secondWebView) {
            b.putString("word", searchInput.getText() != null ? searchInput.getText().toString() : "");
        }

        intent.putExtras(b);
        startActivity(intent);
    }

    private void subscribeEvents() {
        c9.c_2.c().o(this);
        c9.c_2.c().m(this);
    }

    /**
     * Produces one Bookmark per array element, in array order; an empty array gives an empty list.
     */
    private List parseTranslations() {
        List dicts = new ArrayList();


        JSONArray array = getDictsArray();


        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.opt(i);
            Bookmark d = new Bookmark(obj);
            dicts.add(d);
        }

        return dicts;
    }

    /**
     * Theme modes 1, 2 and 0 are logged as light, dark and system; any other value logs no theme.
     * The login event is logged separately whenever a user is logged in.
     */
    private void saveThemePreference() {
        int themeMode = ApiUtils.getThemeMode(getApplicationContext());

        switch (themeMode) {
            case 1:
                DictBoxApp.logSelectContent("app_theme", "light", "");
                break;
            case 2:
                DictBoxApp.logSelectContent("app_theme", "dark", "");
                break;
            case 0:
                DictBoxApp.logSelectContent("app_theme", "system", "");
                break;
        }

        if (FirebaseManager.getInstance().isLoggedIn()) {
            DictBoxApp.logEvent("user_login_oncreate", 1.0);
        }
    }

    /**
     * Only text under the first div.meaning is rewritten. Text nodes already inside a link, under
     * an onclick parent, or holding a single space are marked prelink and kept. Every other node
     * is replaced by one clickable span per word. Null input returns null, and any outer exception
     * also returns null instead of partly rewritten HTML.
     */
    private String wrapWordLinks(String htmlString, boolean wordSplit) {
        try {
            if (htmlString != null) {
                org.jsoup.nodes.Document doc = Jsoup.parse(htmlString);

                final ArrayList textNodes = new ArrayList();
                final Element body = doc.selectFirst("div.meaning");
                collectTextNodes(body, textNodes);


                for (int j = 0; j < textNodes.size(); j++) {
                    TextNode node = (TextNode) textNodes.get(j);
                    Element parentNode = (Element) node.parentNode();
                    if (parentNode!=null && (parentNode.nodeName().equals("a") || parentNode.nodeName().equals("A") || parentNode.hasAttr("onclick") || node.text().equals(" "))) {
                        //pre link
                        node.attr("prelink", "true");
                        continue;
                    }
                    try {
                        // Splitting on single spaces yields empty pieces for repeated spaces;
                        // after trimming they are skipped. For example, "big dog" becomes a span
                        // "big " and a span "dog ", each calling wlinkClicked(this).
                        String[] arr = node.text().split(" ");
                        for (int i = 0; i < arr.length; i++) {
                            String word = arr[i].trim();

                            // Variant lookup runs only in wordSplit mode; a result of one piece or
                            // fewer falls back to the whole-word span. Variant spans get no
                            // trailing space, so the pieces render joined.
                            ArrayList variants = wordSplit ? lookupWordVariants(word) : null;
                            if (variants != null && variants.size() > 1) {
                                for (int k = 0; k < variants.size(); k++) {
                                    String variantWord = (String) variants.get(k);
                                    if (variantWord.length() > 0) {
                                        Element wrapperSpan = doc.createElement("span");
                                        wrapperSpan.html(variantWord);
                                        wrapperSpan.attr("onclick", "wlinkClicked(this)");
                                        node.before(wrapperSpan);
                                    }
                                }
                            } else {
                                if (word.length() > 0) {
                                    Element wrapperSpan = doc.createElement("span");
                                    wrapperSpan.html(word + " ");
                                    wrapperSpan.attr("onclick", "wlinkClicked(this)");
                                    node.before(wrapperSpan);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one text node only skips that node
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }


                // Removal waits until every node has been processed, because each node serves as
                // the anchor for node.before while its spans are inserted; only nodes marked
                // prelink survive.
                for (int i = 0; i < textNodes.size(); i++) {
                    if (((Node) textNodes.get(i)).hasAttr("prelink")) {
                        continue;
                    }
                    ((Node) textNodes.get(i)).remove();
                }
                // Pretty printing is turned off so the trailing spaces inside spans and the
                // original whitespace are not reformatted in the returned body HTML.
                doc.outputSettings().prettyPrint(false);
                htmlString = doc.body().html();


            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            htmlString = null;
        }
        return htmlString;
    }

    /**
     * Nothing happens unless tabLayout is set and tabLayout.v(previousTabPosition) returns
     * non-null; isSpeaking is set to true before tabLayout.C is called.
     */
    private void selectTargetTab() {
        if (tabLayout != null && tabLayout.v(previousTabPosition) != null) {
            this.isSpeaking = true;
            tabLayout.C(tabLayout.v(previousTabPosition));
        }
    }

    /**
     * The dialog is titled with currentWord2, reports back through this activity, and is shown
     * under the tag "BookmarkDialog".
     */
    private void showBookmarkDialog() {

        DictBoxApp.logSelectContent("home_buttons", "id_button_button_star", "");
        FragmentManager fm = getSupportFragmentManager();
        WordListDialog alertDialog = new WordListDialog();
        DictBoxApp.onShowBookmarkDialog();

        alertDialog.setDialogTitle(currentWord2);

        alertDialog.setListener(this);
        alertDialog.show(fm, "BookmarkDialog");
    }

    private void showAdsConsentIfNeeded() {
        // A missing key counts as true here, and setDefaultPreferences also stores true when the
        // key is absent, so the consent form opens only when false has been stored explicitly.
        if (!DictBoxApp.getPreferences().optBoolean(Constants.PREF_ADS_CONSENT_SHOWN, true)) {
            AdsConsentHelper.getInstance().showConsent(this, false);
        }
    }

}
