/*
 * Runs the main dictionary screen: it builds the navigation drawer, starts consent and ads,
 * translates typed text, and shows results and sound events in the result list and two WebViews.
 * Results reach the pages as JavaScript URL calls whose string arguments are Base64-encoded first,
 * so quotes or markup in words and HTML cannot break the script literal. The raw `dictionaries`
 * list of WordItem entries and `wordAdapter` are shared state: translation and loading-item code
 * change the list, then rebuild or refresh the adapter. Text-to-speech, voice recognition, in-app
 * review and the favorite star icon are also driven from here.
 */
package com.dalvifen.dictbox;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dalvifen.dictboxxth.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import drawer.AppListAdapter;
import drawer.AppListItem;
import encoding.Base64Encoder;
import events.EventBus;
import reminder.ReminderScheduler;
import app.translate.Translator;
import app.translate.TranslatorFactory;
import app.translate.TranslatorOptions;
import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class MainActivity extends BaseActivity implements
        Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener, ReminderDialogFragment.WordReminderListener,
        WordListDialog.WordListDialogListener, NoteDialogFragment.NoteListener,
        NotificationDialogFragment.NotificationToggleListener, PronunciationDialog.PronunciationDialogListener,
        VoiceLangDialog.ListDialogListener, QuickDictMenuDialog.QuickDictMenuListener,
        QuickNavigationDialog.QuickNavigationListener {

    MenuItem favoriteMenuItem;
    MenuItem optionsMenuItem;
    float touchStartY;

    private ConsentHelper consentHelper;
    /**
     * Passed as the request code when starting the text-to-speech data check, so it stays 0 unless
     * something else changes it.
     */
    private int retryCount2 = 0;

    private void initConsent() {
        // The consent request takes a callback for form errors only. The check below runs right
        // away, on whatever consent state is already stored, and does not wait for the form.
        consentHelper.requestConsent(this, formError -> {
            handleConsentError(formError);
        });
        // If consent obtained, initialize ads
        if (consentHelper.canRequestAds()) {
            initAds(2);
        }
    }
    private void requestInAppReview() {
        // The manager is kept in `reviewManager`. `launchReviewFlow` gets the finished request
        // task, whether it succeeded or failed.
        reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> launchReviewFlow(task));
    }

    ImageButton bookmarkButton;

    private GoogleNavigationDrawer navigationDrawer;

    /**
     * Rebuilds the whole drawer list each time and hands it to a new adapter. Entries are added in
     * display order, so moving a line moves the entry on screen. `items` are promoted apps and are
     * used only when `isOnline` is true and the app is not upgraded.
     */
    private void buildMenu(boolean isOnline, List<AppListItem> items) {
        List<AppListItem> drawerItems = new ArrayList<>();
        // The header entry goes at index 0. The promoted-app code below inserts at index 2, so it
        // depends on exactly one entry coming before it after this header.
        AppListItem head = new AppListItem(-1, 0, "Dict Box", "", R.drawable.product_logo_144dp);
        head.subtitle = FirebaseManager.getInstance().getUserIdOrEmpty();
        drawerItems.add(head);
        drawerItems.add(new AppListItem(-1, 3, "", "", R.drawable.ic_action_setting));

        // Free users get a remove-ads entry. Upgraded users instead set `adFree`, which this
        // method only ever sets to true.
        if (!DictBoxApp.isUpgraded()){
            drawerItems.add(new AppListItem(3, 1, getString(R.string.remove_ads), "", R.drawable.ic_action_bank_blue));
            drawerItems.add(new AppListItem(-1, 4, "", "", R.drawable.ic_action_setting));
        } else {
            adFree = true;
        }
        // Backup/sync is listed near the top when the user is logged out and in the lower group
        // when logged in, so it appears exactly once either way.
        if (!FirebaseManager.getInstance().isLoggedIn()) {
            drawerItems.add(new AppListItem(16, 1, this.getString(R.string.backup_sync), "", R.drawable.ic_action_sync));
        }
        drawerItems.add(new AppListItem(17, 1, getString(R.string.camera_translator), "", R.drawable.ic_action_camera_blue));
        drawerItems.add(new AppListItem(22, 1, getString(R.string.voice_translator), "", R.drawable.ic_icon_voice_translator_blue));

        drawerItems.add(new AppListItem(-1, 4, "", "", R.drawable.ic_action_setting));

        drawerItems.add(new AppListItem(9, 1, getString(R.string.review_words_pics), "", R.drawable.ic_action_wordlist));

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        drawerItems.add(new AppListItem(10, 1, getString(R.string.word_reminder), "", R.drawable.ic_action_reminder));
        drawerItems.add(new AppListItem(4, 1, getString(R.string.quick_search_window), "", R.drawable.ic_action_quick_search_blue));
        // Live translation is only offered below API level 29.
        if (currentapiVersion < 29){
            drawerItems.add(new AppListItem(14, 1, getString(R.string.live_translation), "", R.drawable.ic_action_live_translate));
        }
        drawerItems.add(new AppListItem(-1, 4, "", "", R.drawable.ic_action_setting));

        drawerItems.add(new AppListItem(22, 1, getString(R.string.voice_translator), "", R.drawable.ic_icon_voice_translator_blue));
        drawerItems.add(new AppListItem(21, 1, getString(R.string.photo_translator), "", R.drawable.ic_action_photo_blue));
        drawerItems.add(new AppListItem(12, 1, getString(R.string.translatebox), "", R.drawable.ic_action_translate_blue));

        drawerItems.add(new AppListItem(-1, 4, "", "", R.drawable.ic_action_setting));

        drawerItems.add(new AppListItem(7, 1, getString(R.string.manage_dicts), "", R.drawable.ic_action_managedict));
        if (FirebaseManager.getInstance().isLoggedIn()) {
            drawerItems.add(new AppListItem(16, 1, this.getString(R.string.backup_sync), "", R.drawable.ic_action_sync));
        }

        drawerItems.add(new AppListItem(5, 1, getString(R.string.settings), "", R.drawable.ic_action_setting));
        boolean needSeperator = false;
        // insert promoted apps
        if (isOnline && !DictBoxApp.isUpgraded() && items.size() > 0) {
            drawerItems.add(2, items.get(0));
            for (int i = 1; i < items.size(); i++) {
                AppListItem item = items.get(i);
                drawerItems.add(item);
                needSeperator = true;
                if (i == 2) {
                    break;
                }
            }
            if (items.size() > 3) {
                drawerItems.add(new AppListItem(11, 1, getString(R.string.more_app), "", R.drawable.ic_action_moreapp));
                needSeperator = true;
            }
        }
        // Adds the same empty entry used between the other groups, but only when promoted apps
        // were appended at the end.
        if (needSeperator){
            drawerItems.add(new AppListItem(-1, 4, "", "", R.drawable.ic_action_setting));
        }

        if (!DictBoxApp.isUpgraded()){
            drawerItems.add(new AppListItem(20, 1, getString(R.string.restore_iap), "", R.drawable.ic_action_restore));
        }
        drawerItems.add(new AppListItem(19, 1, getString(R.string.app_policy), "", R.drawable.ic_action_privacy));
        // The privacy settings entry only appears once `consentHelper` exists and reports that
        // privacy options are required.
        if (consentHelper != null && consentHelper.isPrivacyOptionsRequired()) {
            drawerItems.add(new AppListItem(27, 1, getString(R.string.privacy_settings), "", R.drawable.ic_action_privacy_consent));
        }
        drawerItems.add(new AppListItem(13, 1, getString(R.string.email_developer), "", R.drawable.ic_action_message));
        drawerItems.add(new AppListItem(2, 1, getString(R.string.share_dictbox), "", R.drawable.ic_action_share));
        drawerItems.add(new AppListItem(15, 1, "Facebook Page", "", R.drawable.ic_action_facebook));
        drawerItems.add(new AppListItem(6, 1, getString(R.string.rate_dictbox), "", R.drawable.ic_action_rating));
        AppListAdapter adapter = new AppListAdapter(MainActivity.this, drawerItems, isDarkMode());
        navigationDrawer.setCustomAdapter(adapter);
    }

    String currentWord2;
    /**
     * Raw list of WordItem objects shown by `wordAdapter`. Code below both replaces it and locks
     * on it, so a replaced list gets a new lock object.
     */
    public List dictionaries;

    View contentView;
    ListView wordListView;

    ProgressBar progressBar;
    ProgressBar loadingBar;
    WordListAdapter wordAdapter;
    EditText searchInput;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageButton backButton;
    ViewGroup menuPanel;
    ViewGroup floatingPanel;
    ViewGroup bottomBar;
    /**
     * Posted through `handler` and removed in `unregisterListeners`. It redraws the star for
     * `currentWord2`.
     */
    private Runnable favoriteIconUpdater = new Runnable() {

        @Override
        public void run() {
            updateFavoriteIcon();

        }
    };
    SoundPool soundPool;
    /**
     * Created when the activity is constructed, so it is bound to that thread's looper.
     */
    Handler handler = new Handler();
    WebView mainWebView;
    WebView secondWebView;
    TextToSpeech tts;
    boolean adFree = false;

    /**
     * Adds the field `currentWord2` to the word store and marks the store changed. It then turns
     * the reminder scheduler on, so saving any word enables reminders.
     */
    private void saveCurrentWord(String currentWord) {
        WordListManager
                .getInstance().wordStore.add(currentWord2);
        WordListManager.getInstance().wordStore
                .markChanged(true);
        ReminderScheduler.getInstance().setEnabled(true);

    }

    // Picks the most likely source language of the text, preferring English and the user's language
    private String detectSourceLanguage(String text) {
        // When the user language is not English, only English and that language are considered.
        // Otherwise English wins if it matches, and only then are all installed source languages
        // tried, with "en" appended to the list that `getSourceLanguages` returned.
        String userLang = DictBoxApp.getInstance().getUserLanguage();
        if (userLang != null && !userLang.equals("en")) {
            return DictionaryManager.getInstance().bestMatchDefault(text, Arrays.asList(new String[]{"en", userLang}));
        }
        String detectedLang = DictionaryManager.getInstance().bestMatchDefault(text, Arrays.asList(new String[]{"en"}));
        if (detectedLang != null && detectedLang.equals("en")) {
            return detectedLang;
        }
        List sourceLangs = DictionaryManager.getInstance().getSourceLanguages(true);
        sourceLangs.add("en");
        return DictionaryManager.getInstance().bestMatchDefault(text, sourceLangs);
    }

    /**
     * Handles sound and loading messages by id. 1 hides `loadingBar` and shows `previousButton`. 2
     * hides `progressBar` and shows `nextButton`. 3 sends `word` to `onSoundLoaded`. 6 clears
     * every list selection. 4 and 7 both reach the `onSoundLoadedExt` code with `path`. Any other
     * id returns without doing anything.
     */
    private void onSoundReady(int msgId, String word, boolean isSpecialId, String path) {
        if (msgId != 1) {
            if (msgId != 2) {
                if (msgId != 3) {
                    if (msgId != 4) {
                        if (msgId != 6) {
                            if (msgId != 7) {
                                return;
                            }
                        } else {
                            WordListAdapter wordListAdapter = this.wordAdapter;
                            if (wordListAdapter != null) {
                                // Clears the flags while holding the adapter's lock, then notifies
                                // outside it so the list redraws once.
                                synchronized (wordListAdapter) {
                                    for (int i = 0; i < this.wordAdapter.getCount(); i++) {
                                        WordItem item = (WordItem) this.wordAdapter.getItem(i);
                                        item.selected = false;
                                    }
                                }
                                this.wordAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    }
                    // Visibility 0 is View.VISIBLE, so the second WebView is only told about the
                    // sound while the menu panel is on screen. The main WebView is told whenever
                    // it exists.
                    if (this.menuPanel != null && this.menuPanel.getVisibility() == 0 && this.secondWebView != null) {
                        if (isSpecialId && path.length() > 0) {
                            String strCode2 = String.format("javascript:onSoundLoadedExt('%s');", Base64Encoder.encode(path));
                            this.secondWebView.loadUrl(strCode2);
                        }
                    }
                    if (this.mainWebView != null && isSpecialId && path != null) {
                        String strCode2 = String.format("javascript:onSoundLoadedExt('%s');", Base64Encoder.encode(path));
                        this.mainWebView.loadUrl(strCode2);
                    }
                } else {
                    if (this.menuPanel != null && this.menuPanel.getVisibility() == 0 && this.secondWebView != null) {
                        if (word != null && word.length() > 0) {
                            String strCode = String.format("javascript:onSoundLoaded('%s');", Base64Encoder.encode(word));
                            this.secondWebView.loadUrl(strCode);
                        }
                    }
                    if (this.mainWebView != null && word != null && word.length() > 0) {
                        String strCode = String.format("javascript:onSoundLoaded('%s');", Base64Encoder.encode(word));
                        this.mainWebView.loadUrl(strCode);
                    }
                }
            } else if (this.progressBar != null && this.nextButton != null) {
                // 8 is View.GONE, so the spinner gives up its layout space to the button it is
                // swapped for.
                this.progressBar.setVisibility(8);
                this.nextButton.setVisibility(View.VISIBLE);
            }
        } else if (this.loadingBar != null && this.previousButton != null) {
            this.loadingBar.setVisibility(8);
            this.previousButton.setVisibility(View.VISIBLE);
        }
    }

    private void requestPermissionFor(String permission, int requestCode) {
        // Runtime permission requests exist only from API 23. Below that the call does nothing,
        // and the answer arrives through the activity's permission-result callback with
        // `requestCode`.
        if (android.os.Build.VERSION.SDK_INT >= 23) {

            requestPermissions(
                    new String[]{permission},
                    requestCode);
        }
    }

    /**
     * With `newTTS` true, the Google engine is bound directly when its package is installed and
     * `this` receives onInit. Otherwise, on devices whose manufacturer name does not contain
     * "htc", a TTS data check is started and its answer comes back through activity results.
     * `overlayChecked` is reset in every case.
     */
    private void initTextToSpeech(boolean newTTS) {
        if (newTTS) {
            try {
                if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
                    tts = new TextToSpeech(this, this, "com.google.android.tts");

                } else if (Build.MANUFACTURER.toLowerCase().indexOf("htc") < 0) {
                    try {
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        startActivityForResult(checkIntent, retryCount2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DictBoxApp.getInstance().overlayChecked = false;
    }

    // Translates on the device when no network is available and shows the result as the pinned item
    private void translateOffline(String sourceLang, String targetLang, final String text) {
        // Language codes are first mapped into the offline translator's naming, and nothing
        // happens if that pair is not available on the device.
        String source = OfflineTranslateManager.getInstance().toTranslatorLanguage(sourceLang);
        String target = OfflineTranslateManager.getInstance().toTranslatorLanguage(targetLang);
        if (OfflineTranslateManager.getInstance().isLanguagePairAvailable(source, target)) {
            Translator translator = TranslatorFactory.getClient(
                    new TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(target).build());
            if (translator == null) {
                return;
            }
            // Only a non-empty result changes the list. Failures are ignored, so the list keeps
            // whatever it showed before.
            translator.translate(text).addOnSuccessListener(new OnSuccessListener() {
                public void onTranslated(String result) {
                    if (result != null && result.length() > 0) {
                        WordItem tmp = new WordItem(text, null);
                        tmp.note = result;
                        tmp.flag = true;
                        tmp.url = buildTranslateUrl(text);
                        List list = dictionaries;
                        if (list != null && list.size() > 0) {

                            // If a pinned entry sits above index 0 and is a flagged item with
                            // count 4, it is updated in place and its subtext refreshed. A pinned
                            // entry found there that fails those checks is left unchanged.
                            int i = indexOfPinnedItem();
                            if (i > 0) {
                                if (i < dictionaries.size()){
                                    WordItem item = (WordItem) dictionaries.get(i);
                                    if (item.flag && item.count == 4) {
                                        item.note = tmp.note;
                                        item.word = tmp.word;
                                        item.flag = true;
                                        item.url = tmp.url;
                                        if (wordAdapter != null) {
                                            showSubtext(i, tmp);
                                        }
                                    }
                                }
                            } else {
                                // When no pinned entry is found above index 0, the list is
                                // replaced by exactly two entries. The first is a pinned copy with
                                // an empty base word, count 4 and the same note, word and url. The
                                // second is the translated item.
                                List newList = new ArrayList<>();

                                WordItem empty = new WordItem("", null);
                                empty.note = tmp.note;
                                empty.word = tmp.word;
                                empty.flag = true;
                                empty.url = tmp.url;
                                empty.count = 4;

                                dictionaries = newList;
                                // Adding at index 0 twice leaves `empty` first and `tmp` second.
                                newList.add(0, tmp);
                                dictionaries.add(0, empty);
                                refreshWordAdapter();
                            }
                        } else {
                            // Same two-entry list as above, used when the list was null or empty.
                            List newList = new ArrayList<>();

                            WordItem empty = new WordItem("", null);
                            empty.note = tmp.note;
                            empty.word = tmp.word;
                            empty.flag = true;
                            empty.url = tmp.url;
                            empty.count = 4;

                            dictionaries = newList;
                            newList.add(0, tmp);
                            dictionaries.add(0, empty);
                            refreshWordAdapter();
                        }
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    // The listener is untyped, so the result arrives as Object and is cast to
                    // String before being handled.
                    onTranslated((String) result);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        }
    }

    // Chooses source and target languages for the typed text, then translates online or on the device
    final void translateInput() {
        // The text is trimmed before detection and translation, and the untrimmed input is never
        // used.
        String text = searchInput.getText().toString().trim();
        String lang = DictBoxApp.getInstance().getUserLanguage();
        String targetLang = "en";
        String sourceLang;
        // Example with user language "vi": if the text is detected as Vietnamese, or nothing is
        // detected, the swap gives source "vi" and target "en". If it is detected as English,
        // source is "en" and target is "vi".
        if (lang != null && !lang.equals("en")) {
            String detectedLang = DictionaryManager.getInstance().bestMatchDefault(text, Arrays.asList(new String[]{"en", lang}));
            if (!(detectedLang == null ? lang : detectedLang).equals("en")) {
                targetLang = lang;
                lang = "en";
            }
            sourceLang = targetLang;
            targetLang = lang;
        } else {
            // English or no user language. Non-English text gets its source from the installed
            // source languages plus "en", falling back to "en", while the target stays "en".
            // English text targets the first installed target language, or "en" if there is none.
            String detectedLang = DictionaryManager.getInstance().bestMatchDefault(text, Arrays.asList(new String[]{"en"}));
            if (detectedLang == null || !detectedLang.equals("en")) {
                List sourceLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                sourceLangs.add("en");
                sourceLang = DictionaryManager.getInstance().bestMatchDefault(text, sourceLangs);
                if (sourceLang == null) {
                    sourceLang = "en";
                }
            } else {
                List targetLangs = DictionaryManager.getInstance().getTargetLanguages(true);
                if (targetLangs != null && targetLangs.size() > 0) {
                    lang = (String) targetLangs.get(0);
                } else {
                    lang = "en";
                }
                sourceLang = targetLang;
                targetLang = lang;
            }
        }
        // An empty target falls back to the user language, and an empty source becomes "auto" so
        // the online translator detects it.
        if (targetLang.equals("")) {
            targetLang = DictBoxApp.getInstance().getUserLanguage();
        }
        if (sourceLang.equals("")) {
            sourceLang = "auto";
        }
        // The online task gets its arguments in the order source, target, text. Without a network
        // the device translator is used, which may do nothing if the language pair is not
        // available.
        if (ApiUtils.isNetworkAvailable()) {
            ApiUtils.executeAsyncTask(new GoogleTranslateTask(), new String[]{sourceLang, targetLang, text});
        } else {
            translateOffline(sourceLang, targetLang, text);
        }
    }

    /**
     * Should run when the activity stops listening, so the event bus and the pending star update
     * no longer reach it.
     */
    private void unregisterListeners() {
        // DO NOT FORGET TO UNREGISTER WHEN DONE
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(favoriteIconUpdater);

    }

    private void unmuteAudio() {
        // Any failure, such as a missing service, is swallowed, and the stream simply stays as it
        // was.
        try {
            ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
                    .setStreamMute(AudioManager.STREAM_MUSIC, false);
        } catch (Exception e) {
        }
    }

    ReviewManager reviewManager;

    /**
     * Needs `currentWord2` to be non-null. An empty word leaves both icons as they were. The menu
     * item may not exist yet, so only it is null-checked.
     */
    private void updateFavoriteIcon() {
        if (currentWord2.length() > 0) {
            if (WordListManager.getInstance().favorites.isFavorite(currentWord2)) {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                if (favoriteMenuItem != null) {
                    favoriteMenuItem.setIcon(R.drawable.ic_action_star_10);
                }
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
                if (favoriteMenuItem != null) {
                    favoriteMenuItem.setIcon(R.drawable.ic_action_star_0_dark);
                }
            }
        }
    }

    /**
     * Counts the action and may show a full-screen ad first. Recognition only starts from the ad
     * callback's success path, and the failure path does nothing.
     */
    private void startVoiceRecognition(final String langCode) {
        DictBoxApp.countAction();
        DictBoxApp.getInstance().showFullAdInternal(false, false, new DictLoadCallback() {
            @Override
            public void onSuccess() {
                if (ApiUtils.isNetworkAvailable()) {
                    Intent intent = null;
                    try
                    {
                        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,langCode);

                        // The recognized text comes back through activity results with request
                        // code 4 and `langCode` as the requested language.
                        startActivityForResult(intent, 4);
                    }
                    catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Sorry! Your device does not support speech recognition.",
                                Toast.LENGTH_SHORT).show();
                    }
                    // Logged whenever a network is available, even if the recognizer could not be
                    // started.
                    DictBoxApp.logEvent("speech_recognizer", 1.0);
                } else {
                    Toast.makeText(MainActivity.this,"Voice recognition requires internet connection.",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {
            }
        }, this);
    }

    /**
     * Removes the first entry whose count is 2, starting the search from item 0. If no such entry
     * exists the method returns, leaving the list and adapter alone. After a removal, a new
     * adapter is built from an array copy of the list and set on the ListView.
     */
    private void removeLoadingItem() {
        if (dictionaries == null || dictionaries.size() <= 0)
            return;
        // The null check happens before the lock is taken, so it relies on the list not being
        // swapped between the check and the synchronized block.
        synchronized (dictionaries) {
            WordItem removedItem = (WordItem)dictionaries.get(0);
            for (int i = 0; i < dictionaries.size(); i++) {
                WordItem item = (WordItem)dictionaries.get(i);
                if (item.count == 2) {
                    removedItem = item;
                    break;
                }
            }
            if (removedItem != null && removedItem.count == 2)
                dictionaries.remove(removedItem);
            else
                return;
            wordAdapter = new WordListAdapter(this,
                    (WordEntryInfo[])dictionaries.toArray(new WordEntryInfo[0]));
            wordListView.setAdapter(wordAdapter);
        }
    }

    /**
     * Sends the Base64-encoded HTML to every WebView showing `word`, with element ids derived from
     * `dictId` (for a dictId of "x": "x-def" and "meaning-x"). When `show` is false or `meaning`
     * is null, that dictionary's section is hidden.
     */
    private void showDictMeaning2(String word, boolean show, Object meaning, String dictId) {
        List<WebView> webviews = getWebViews(word);

        for (WebView wv : webviews) {
            if (show && meaning != null) {
                String html = Base64Encoder.encode((String)meaning);
                String jscode = String.format(
                        "javascript:showOnlineDict('%s','%s','%s','meaning-%s');", dictId + "-def", html,
                        dictId, dictId);
                wv.loadUrl(jscode);
            } else {
                String jsCode = String.format("javascript:hideDictMeaning('%s');", dictId);
                wv.loadUrl(jsCode);
            }
        }
    }

    /**
     * `dictionary` must be a WordTranslator or the cast throws. Nothing happens when `_meaning` is
     * null. The word and meaning are HTML-escaped before going into the markup, and the word is
     * URI-encoded in the link that opens the translator screen.
     */
    private void showOnlineMeaning(AbstractDictionary dictionary, String word, boolean isHistory, Object _meaning, String key_name) {
        List<WebView> webviews = getWebViews(word);
        WordTranslator translator = (WordTranslator)dictionary;
        if (_meaning != null) {
            String meaningStr = (String)_meaning;
            String str = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>"
                    , TextUtils.htmlEncode(word), translator.targetLang, TextUtils.htmlEncode(meaningStr));
            str += String.format("<br/><br/><a href='dbevent://openTranslatorApp&%s' style='font-size:14'> More Translations </a>", Uri.encode(word));
            for (WebView wv : webviews) {
                // In the `isHistory` case the section is shown and `showMeaningWithSound` runs
                // once per WebView, using the translator's original text and language pair.
                // Otherwise the section is hidden.
                if (isHistory) {
                    String html = Base64Encoder.encode(str);
                    String jscode = String.format(
                            "javascript:showOnlineDict('%s','%s','%s','meaning-%s');", key_name + "-def", html,
                            key_name, key_name);
                    wv.loadUrl(jscode);
                    showMeaningWithSound(translator.originalText,meaningStr,translator.sourceLang,translator.targetLang,true,false);
                }else {
                    String jsCode = String.format("javascript:hideDictMeaning('%s');", key_name);
                    wv.loadUrl(jsCode);
                }
            }
        }
    }

    /**
     * Collects every non-blank text node under `node`, depth first and in document order, into
     * `textNodes`. Blank text nodes take the recursive branch, but they have no children, so they
     * add nothing. A null node adds nothing.
     */
    private static void collectTextNodes(Node node, ArrayList textNodes) {
        if (node == null)
            return;
        java.util.List<Node> chidNodes = node.childNodes();
        for (Node child : chidNodes) {
            if (child instanceof TextNode && !((TextNode)child).isBlank()) {
                textNodes.add(child);
            } else {
                collectTextNodes(child, textNodes);
            }
        }
    }
}
