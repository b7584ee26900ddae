/*
 * Main dictionary screen. A word arrives by typing, sharing, the clipboard, voice recognition or a
 * return from another screen; it is looked up through DictionaryLoader and its meanings are pushed
 * into WebViews as JavaScript calls. currentWord2 drives the full view in mainWebView, while
 * searchInput drives the quick-lookup panel backed by secondWebView. showWord is the central path:
 * it records history, refreshes dictList and injects the HTML. Dialog callbacks for starring,
 * learned, custom lists, notes and reminders all act on currentWord2 through WordListManager and
 * save straight away.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.LanguageOption;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import reminder.ReminderScheduler;
import util.Base64Encoder;

// Main screen: word lookup, the quick-lookup panel and the dictionary web views.
public class MainActivity extends BaseActivity implements Runnable,
        View.OnClickListener, ProgressListener,
        View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.WordReminderListener,
        WordListDialog.WordListDialogListener,
        NoteDialogFragment.NoteListener,
        NotificationDialogFragment.NotificationToggleListener,
        PronunciationDialog.PronunciationDialogListener,
        ReminderDialogFragment.ReminderListener,
        VoiceLangDialog.ListDialogListener,
        QuickDictMenuDialog.QuickDictMenuListener {

    /**
     * Recomputed by updateAutoplay: true unless the KEY_AUTOPLAY_OFF key is present in
     * preferences, whatever value that key holds.
     */
    public boolean autoplay = true;
    ProgressDialog progressDialog;
    /**
     * Word shown in mainWebView. Callers assign it before calling showWord or refreshMeaning.
     * showWord turns null into "" and returns, and getWebViewsForWord calls trim on it, so a null
     * here would throw there.
     */
    String currentWord2;
    /**
     * Filled only by the clipboard path, with the same text it puts into currentWord2.
     */
    String pendingShareText = "";
    /**
     * Set to true by each onActivityResult branch just before it calls showWord for a returned or
     * spoken word.
     */
    boolean hasPendingSearch = false;
    /**
     * Sections left out of getVisibleSections. Matching uses indexOf, so Section equality decides
     * what is excluded.
     */
    List<Section> historyList = new ArrayList<Section>();
    /**
     * Result of searchDetailedAll for currentWord2, replaced on every showWord. It stays null
     * until the first lookup, which is why doubleTapOnWebView checks it.
     */
    List<Section> dictList;
    View contentView;
    EditText searchInput;
    EditText searchInput2;
    ViewGroup menuPanel;
    ViewGroup listContainer;
    ViewGroup bottomPanel;
    WordListAdapter wordAdapter;
    CheckBox filterCheckBox;
    /**
     * While true, the next text change in searchInput2 is ignored once and the flag is cleared, so
     * one programmatic change does not start a search.
     */
    boolean isFirstPage;
    ImageButton backButton;
    /**
     * Compared with the request code in onActivityResult to select the TTS voice-data branch.
     * Nothing shown assigns it, so it stays 0.
     */
    private int retryCount2 = 0;
    MenuItem shareMenuItem;
    float zoomLevel;
    TextToSpeech tts;
    WebView mainWebView;
    WebView secondWebView;
    TabLayout.h_2 currentTab2;
    TabLayout.h_2 tabAll;
    TabLayout.h_2 tabFavorites;
    /**
     * Decides whether showWord injects content into the already loaded page or first loads the
     * meaning page URL.
     */
    boolean initialized;
    /**
     * Position in the history word list. setCurrentIndex keeps it within 0 to count minus 1.
     */
    int currentIndex;
    List pendingWords;
    com.google.android.material.bottomsheet.a_2 bottomSheet;

    /**
     * Display modes passed to applyDisplayMode. BOOKMARKS is requested after a result that carries
     * RELOADBOOKMARK.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    /**
     * menuPanel and contentView are always switched in opposite directions, so only one is
     * visible. backButton is shown with the panel only for users who have not upgraded, but hiding
     * the panel always hides it.
     */
    public void showMenuPanel(boolean show) {
        if (show) {
            menuPanel.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            if (!DictBoxApp.isUpgraded()) {
                backButton.setVisibility(View.VISIBLE);
            }
        } else {
            menuPanel.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Created lazily with an empty entry array, so callers never receive null.
     */
    public WordListAdapter getWordAdapter() {
        if (wordAdapter == null) {
            wordAdapter = new WordListAdapter(this, new WordEntryInfo[0]);
        }

        return wordAdapter;
    }

    /**
     * Re-reads the font size and autoplay preferences; call it after either setting changes.
     */
    public void refreshSettings() {
        applyFontSize();
        updateAutoplay();
    }

    /**
     * The base font size is scaled by the text-size percentage and then clamped to 16..30.
     * Example: base 18 at 120 gives 18*120/100 = 21. A percentage under 100, such as 0 when unset,
     * becomes 110, so base 15 gives 1650/100 = 16 after integer division. Any exception, such as a
     * missing key, leaves the WebView size unchanged.
     */
    public void applyFontSize() {

        try {
            int fontSize = DictBoxApp.getPreferences().getInt(Constants.KEY_FONT_SIZE);
            int fontTextSize = DictBoxApp.getPreferences().getInt(Constants.KEY_TEXT_SIZE);
            if (fontTextSize < 100) {
                fontTextSize = 110;
            }
            fontSize = fontSize * fontTextSize / 100;
            if (fontSize < 16) {
                fontSize = 16;
            }

            if (fontSize > 30)
                fontSize = 30;

            mainWebView.getSettings()
                    .setDefaultFontSize(fontSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the order of dictList and drops every section found in historyList. Each check is a
     * linear indexOf.
     */
    List<Section> getVisibleSections() {
        List<Section> result = new ArrayList<Section>();
        for (Section section : dictList) {
            int pos = historyList.indexOf(section);
            if (pos < 0)
                result.add(section);
        }

        return result;
    }

    /**
     * Acts only on an EXTRA_TEXT that differs from the current word and is shorter than 50
     * characters. Longer or repeated text is ignored without feedback. The last showWord argument
     * is the inverse of KEY_KEEP_SCROLL, which defaults to true, so by default the page does not
     * jump to the top.
     */
    void handleIncomingText(Intent intent) {
        String action = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (action != null) {
            if (!action.equals(currentWord2) || currentWord2 == null) {
                if (action.length() < 50) {
                    currentWord2 = action;
                    showWord(true, true, true, !DictBoxApp.getPreferences().optBoolean(Constants.KEY_KEEP_SCROLL, true));
                }
            }
        }
    }

    /**
     * The list may hold secondWebView, mainWebView, both or neither. Both sides are trimmed, so "
     * cat" matches "cat". onActivityResult uses it to reach every view that shows the word an
     * image was picked for.
     */
    public List getWebViewsForWord(String word) {
        List<WebView> webViews = new ArrayList<WebView>();
        if (word.trim().equals(searchInput.getText().toString().trim())) {
            webViews.add(secondWebView);
        }
        if (word.trim().equals(currentWord2.trim())) {
            webViews.add(mainWebView);
        }
        return webViews;
    }

    /**
     * Clamps the index and then sets the arrow buttons. Example: with 5 history words, index 7
     * becomes 4, Next is disabled and Previous is enabled. With empty history the index is clamped
     * to -1 and then to 0, and both buttons are disabled.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        WordList wordList = WordListManager.getInstance().history;
        if (currentIndex > wordList.getWordCount() - 1) {
            currentIndex = wordList.getWordCount() - 1;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        }

        ImageButton buttonPreviousWord = (ImageButton) findViewById(R.id.buttonPreviousWord);
        ImageButton buttonNextWord = (ImageButton) findViewById(R.id.buttonNextWord);
        ApiUtils.setButtonEnabled(this, currentIndex < wordList.getWordCount() - 1, buttonNextWord, R.drawable.ic_action_next_item);
        ApiUtils.setButtonEnabled(this, currentIndex > 0, buttonPreviousWord, R.drawable.ic_action_previous_item);

    }

    /**
     * Only shows a toast and saves the language preference; nothing is reloaded here.
     */
    @Override
    public void onLanguageSelected(String language) {
        LanguageOption languageOption = new LanguageOption(language);
        Toast.makeText(MainActivity.this, "Switched to " + languageOption.displayName, Toast.LENGTH_SHORT).show();
        DictBoxApp.putPreference(Constants.KEY_LANGUAGE, language);
        DictBoxApp.savePreferences();
    }

    /**
     * The share text is built by putting this app's package name into SHARE_MESSAGE_FORMAT.
     */
    void shareApp() {
        String sharingMessage = String.format(Constants.SHARE_MESSAGE_FORMAT, getPackageName());
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Dict Box App");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Two JavaScript calls run in order on mainWebView: the first jumps to the dictionary and the
     * second shows its meaning. The name is Base64 encoded so that quotes in it cannot break the
     * single-quoted JavaScript string.
     */
    @Override
    public void onDictSelected(String dictName) {
        if (tabAll != null) {
            tabAll.l();
        }

        String script = String.format("javascript:jumpToSelectDict('%s');", Base64Encoder.encode(dictName));
        mainWebView.loadUrl(script);

        script = String.format("javascript:showDictionaryMeaningWithId('%s');", Base64Encoder.encode(dictName));
        mainWebView.loadUrl(script);
    }

    /**
     * Opens the chosen list as flash cards. A SCROLLTOPOSITION of -1 is passed along with the list
     * key and type.
     */
    @Override
    public void onWordListAction(WordListItem item) {
        Intent intent = new Intent(MainActivity.this, FlashCardWordListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SCROLLTOPOSITION", -1);
        bundle.putString("wordlist", item.key);
        bundle.putInt("wordlist_type", item.type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Each input is null-checked because the views may not be bound yet when this runs.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (searchInput2 != null) {
            inputMethodManager.hideSoftInputFromInputMethod(searchInput2.getWindowToken(), 0);
        }

        if (searchInput != null) {
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    public void updateAutoplay() {
        if (!DictBoxApp.getPreferences().has(Constants.KEY_AUTOPLAY_OFF)) {
            autoplay = true;
        } else
            autoplay = false;
    }

    /**
     * Request code 5 pairs with the image branch of onActivityResult. For secondWebView the word
     * is the trimmed quick-lookup text; otherwise it is currentWord2, and if that is null no word
     * extra is sent.
     */
    public void changePictureImage(WebView webView, String word) {
        Intent intent = new Intent(MainActivity.this, OnlineImagesActivity.class);
        Bundle bundle = new Bundle();
        if (webView == secondWebView) {
            bundle.putString("word", searchInput.getText().toString().trim());
        } else if (currentWord2 != null) {
            bundle.putString("word", currentWord2);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 5);
    }

    public void clearButtonClicked(View v) {
        showSearchInput();
        DictBoxApp.logSelectContent("home_buttons", "id_button_clear", "");
    }

    /**
     * Called when data extraction completes. It reloads dictionaries from cleared state, saves
     * preferences, drops the load task and closes the dialog opened in onStarted. Errors from
     * dismiss are caught so initConsent still runs.
     */
    @Override
    public void onFinished() {
        DictionaryLoader.getInstance().clearDictStates();
        DictionaryLoader.getInstance().reloadDicts();
        DictBoxApp.savePreferences();
        DictBoxApp.getInstance().dataLoadTask = null;

        resetSearchState();
        showFirstRunDictsManager();

        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        initConsent();
    }

    /**
     * Both parameters are ignored. The dialog lists the sections left after excluding historyList
     * and reports back to this activity. Showing a fragment can throw, for example after the
     * activity state has been saved, so that call is wrapped.
     */
    public void doubleTapOnWebView(WebView webView, String word) {
        if (dictList != null && dictList.size() >= 0) {
            FragmentManager fm = getSupportFragmentManager();
            QuickNavigationDialog quickNavigationDialog = new QuickNavigationDialog();
            quickNavigationDialog.setWords(getVisibleSections());
            DictBoxApp.isUpgraded();
            quickNavigationDialog.setListener(this);

            try {
                quickNavigationDialog.show(fm, "QuickNavigationDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
            DictBoxApp.logEvent("quick_jump_action", 1.0);
        }
    }

    /**
     * Opens the blocking progress dialog that onFinished closes.
     */
    @Override
    public void onStarted() {
        progressDialog = ProgressDialog.show(this, getString(R.string.text_extracting), getString(R.string.text_extract_first_time));
    }

    void checkClipboard() {
        try {
            // optBoolean yields false for a missing key, so the has check separates a missing key
            // from one stored as false. The lookup runs only when the key exists and holds false.
            boolean checked = DictBoxApp.getPreferences().optBoolean(Constants.KEY_CLIPBOARD_LOOKUP);
            if (DictBoxApp.getPreferences().has(Constants.KEY_CLIPBOARD_LOOKUP) && checked == false) {
                // The 100 ms delay runs on this thread's looper. The surrounding try covers only
                // the scheduling, not the later run.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // Only the first item of the primary clip is read.
                        if (clipboard.getPrimaryClip() != null) {
                            // non-text clips (images, URIs) have no text
                            CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
                            String data = clipText != null ? clipText.toString().trim() : null;
                            if (data != null) {
                                Log.d("text", "paste data length:" + data.length());
                                // Clip text must be under 30 characters after trimming and pass
                                // isLookupText. Example: a 45-character sentence is logged but
                                // never looked up.
                                if (data.length() < 30 && ApiUtils.isLookupText(data)) {
                                    currentWord2 = data;
                                    pendingShareText = currentWord2;
                                    refreshMeaning(true, true);
                                    ApiUtils.rememberClipboardText(data);
                                }

                            }
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Item type selects the action. 1 toggles starred, 2 toggles a named list, 3 opens list
     * ordering, 6 opens notes, 7 sets the reminder list, and 8 toggles learned. Any other type
     * does nothing. Every toggle saves at once.
     */
    @Override
    public void onWordListSelected(WordListItem item) {
        switch (item.type) {
            case 1:
                if (WordListManager.getInstance().starred.contains(currentWord2)) {
                    WordListManager.getInstance().starred.remove(currentWord2);
                    WordListManager.getInstance().starred.save(true);
                    updateFavoriteIcon();
                    DictBoxApp.logEvent("remove_a_starred_word", 1.0);
                } else {
                    // When history holds an entry with a non-empty definition, its short
                    // definition is stored with the word; otherwise only the bare word is added.
                    WordEntry entry = WordListManager.getInstance().history.findEntry(currentWord2);
                    if (entry != null && entry.getDefinition().length() > 0) {
                        WordListManager.getInstance().starred.addEntry(currentWord2, entry.shortDefinition, "", "", "", true, false);
                        WordListManager.getInstance().starred.save(true);
                    } else {
                        WordListManager.getInstance().starred.addWord(currentWord2);
                        WordListManager.getInstance().starred.save(true);
                    }
                    updateFavoriteIcon();
                    DictBoxApp.logEvent("star_a_word", 1.0);

                    // Checked right after an add, so it fires when the list grows to exactly two
                    // words.
                    if (WordListManager.getInstance().starred.words.size() == 2) {
                        DictBoxApp.logEvent("star_the_second_word", 1.0);
                    }
                }

                break;
            case 2:
            {
                WordList tmpList = WordListManager.getInstance().getWordList(item.key);
                if (tmpList.contains(currentWord2)) {
                    tmpList.remove(currentWord2);
                    tmpList.save(true);
                    Toast.makeText(this, "Removed From " + item.title, Toast.LENGTH_SHORT).show();
                } else {
                    tmpList.addWord(currentWord2);
                    tmpList.save(true);
                    Toast.makeText(this, "Added To " + item.title, Toast.LENGTH_SHORT).show();
                }
                // Stores the changed list back under its key after the add or remove.
                WordListManager.getInstance().setWordList(item.key, tmpList);
            }
            break;
            case 3:
                Intent intent = new Intent(this, WordListOrderActivity.class);
                startActivity(intent);
                break;
            case 6:
                FragmentManager fm = getSupportFragmentManager();
                NoteDialogFragment dialogFragment = new NoteDialogFragment();
                dialogFragment.setListener(this);
                dialogFragment.setWord(currentWord2);
                dialogFragment.setContext(this);
                dialogFragment.setShowKeyboard(true);
                dialogFragment.show(fm, "NotesDialog");
                break;
            case 7:
                try {
                    DictBoxApp.getPreferences().put(Constants.KEY_REMINDER_WORDLIST, item.key);
                    DictBoxApp.savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rescheduling runs even if storing the preference threw.
                ReminderScheduler.getInstance().reschedule(true);
                break;
            case 8:
                if (WordListManager.getInstance().learned.contains(currentWord2)) {
                    WordListManager.getInstance().learned.remove(currentWord2);
                    WordListManager.getInstance().learned.save(true);
                } else {
                    WordEntry entry = WordListManager.getInstance().history.findEntry(currentWord2);
                    if (entry != null && entry.getDefinition().length() > 0) {
                        WordListManager.getInstance().learned.addEntry(currentWord2, entry.shortDefinition, "", "", "", true, false);
                        WordListManager.getInstance().learned.save(true);
                    } else {
                        WordListManager.getInstance().learned.addWord(currentWord2);
                        WordListManager.getInstance().learned.save(true);
                    }
                }
                break;
        }
    }

    /**
     * Removes the word from learned only when it is present; absent words change nothing.
     */
    @Override
    public void onDone(String string) {
        if (WordListManager.getInstance().learned.contains(string)) {
            WordListManager.getInstance().learned.remove(string);
        }
        DictBoxApp.logSelectContent("wordreminder", "unlearned", "");
    }

    void setupSearchInput() {

        // For non-English language codes the hint becomes "<English> or <source language>", using
        // the localized word for "or".
        String hint = "Word, phrase or sentence";
        if (!DictBoxApp.getInstance().getLanguageCode().equals("en")) {
            String source = ApiUtils.getLanguageName(DictBoxApp.getInstance().getLanguageCode());
            String target = ApiUtils.getLanguageName("en");
            hint = String.format("%s %s %s", target, getResources().getString(R.string.or), source);
        }

        searchInput2.setHint(hint);

        searchInput2.addTextChangedListener(new TextWatcher() {

            // Pending delayed search, kept so the next keystroke can cancel it.
            Runnable r;

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Debounced search. Typing "c", "ca", "cat" quickly removes each earlier runnable, so
            // only the one for "cat" runs, 300 ms after the last change.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The listener can outlive the view binding, so a null input ends the handler.
                if (searchInput2 == null) {
                    return;
                }

                if (isFirstPage) {
                    isFirstPage = false;
                    return;
                }
                // The clear icon is updated before the empty check, so clearing the field still
                // hides it.
                updateClearIcon(searchInput2.getText().toString());
                // Empty text returns before any cancel, so searches that are already queued keep
                // running.
                if (s.length() == 0) {
                    return;
                }

                final String text = searchInput2.getText().toString();

                // remove Handler
                if (r != null)
                    searchInput2.removeCallbacks(r);

                // Queued search tasks are dropped so that results for an older prefix cannot
                // arrive after newer ones.
                SearchTaskQueue.getInstance().cancelAll();
                // create handler
                r = new Runnable() {
                    @Override
                    public void run() {

                        // Searches only when the field still holds the captured text and that text
                        // is not blank.
                        if (text.equals(searchInput2.getText().toString())) {
                            if (text.trim().length() > 0) {
                                searchWord(text, false);
                            }


                        }
                    }
                };
                // set the handler 300ms delay
                searchInput2.postDelayed(r, 300);

            }
        });

        // With no current word the screen opens on the search input with its state reset.
        if (currentWord2.equals("")) {
            showSearchInput();
            resetSearchState();
        }
    }

    /**
     * A null list does nothing. The HTML is Base64 encoded to fit inside the single-quoted
     * JavaScript argument, and hidden dictionaries travel as JSON array text. Scrolling to the top
     * is requested after every load.
     */
    public void loadMeaningInto(List list, WebView webView, String word, boolean forceReload) {
        if (list != null) {

            if (shareMenuItem != null) {
                shareMenuItem.setVisible(true);
            }

            String html = buildMeaningsHtml(list, word, webView);

            JSONArray hiddenDicts = new JSONArray(getHiddenDicts());
            webView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');", Base64Encoder.encode(html), hiddenDicts.toString()));
            webView.loadUrl(String.format("javascript:scrollToTopPage();"));

        }
    }

    public void showWord(boolean updateHistory,
                         boolean shouldUpdateFirstTab,
                         boolean forceReload,
                         boolean toTop) {

        // 1. Setup UI - ensure tabs are ready
        setupTabs();
        hideKeyboard();

        // 2. Hide menu panel
        showMenuPanel(false);
        showMainView();

        // 3. Validate currentWord2
        if (currentWord2 == null) {
            // Turning null into "" lets later code call string methods on currentWord2; nothing is
            // loaded on this call.
            currentWord2 = "";
            return;
        }
        if (currentWord2.length() <= 0) {
            hideSearchPanel();
            return;
        }

        // 4. Clear history
        clearHistory();

        // 5. Update UI title
        setTitle(currentWord2);

        // 6. Update history navigation if requested
        if (updateHistory) {
            // The word is appended first so the index below points at it. Example: with 3 history
            // words the index becomes 2 and Next is disabled.
            WordListManager.getInstance().addToHistory(currentWord2);
            setCurrentIndex(WordListManager.getInstance().history.getWordCount() - 1);
        }

        // 7. Check rating
        if (WordListManager.getInstance().history.getWordCount() >= 10) {
            // Checked on every show once history holds 10 or more words.
            maybeShowRating();
        }

        // 8. Update UI elements
        updateFavoriteIcon();

        // 9. Load dictionary data
        dictList = DictionaryLoader.getInstance().searchDetailedAll(currentWord2);
        // A failure in loadMeanings is only logged, so the WebView content step below still runs.
        try {
            loadMeanings();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 10. Load WebView content
        if (initialized) {
            // Before initialization the meaning page URL is loaded instead, so the dictList
            // fetched above is not injected on this call.
            loadMeaningInto(dictList, mainWebView, currentWord2, forceReload);
        } else {
            mainWebView.loadUrl(getMeaningPageUrl());
        }

        // 11. Handle English word processing
        String langCode = DictionaryLoader.getInstance().getMeaningFor(currentWord2);
        // The value from getMeaningFor is compared with "en"; a null skips the English handling.
        if (langCode != null && langCode.equals("en")) {
            ApiUtils.handleEnglishWord();
        }

        // The action is counted and a full-screen ad is offered after every word shown.
        updateViewVisibility(false, true, false);
        DictBoxApp.countAction();
        DictBoxApp.getInstance().showFullAdIfReady(this);
    }

    /**
     * Opens the quick panel, reloads its page and adds the typed text to history. Calling
     * setCurrentIndex with the same index re-clamps it and refreshes the arrow buttons for the new
     * history size.
     */
    public void showQuickLookup(boolean autoSpeak) {
        if (searchInput.getText() != null) {

            showMenuPanel(true);

            secondWebView.loadUrl(getMeaningPageUrl());

            WordListManager.getInstance().addToHistory(searchInput.getText().toString());
            setCurrentIndex(currentIndex);

            if (autoSpeak) {
                playOrDownload(searchInput.getText().toString(), null, autoSpeak, false, 5, null);
            }

            DictBoxApp.countAction();

            DictBoxApp.getInstance().showFullAdIfReady(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Errors from the superclass are swallowed so that the branches below always run.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
        // This branch is entered only for the TTS check; no other request code is handled when it
        // matches.
        if (requestCode == retryCount2) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                try {
                    // Uses the named engine package when it is installed, otherwise the default
                    // engine. A constructor failure leaves tts null.
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
                        tts = new TextToSpeech(this, this, "com.google.android.tts");
                    } else {
                        tts = new TextToSpeech(this, this);
                    }
                } catch (Exception e) {
                    tts = null;
                }
            }
        } else if (data != null) {
            // Codes 2 and 9003 both show the returned word. Only 9003 adds it to history, and
            // neither updates the first tab.
            if (requestCode == 2 && data.getExtras().containsKey(Constants.EXTRA_WORD)) {
                setCurrentWord(data.getExtras().getString(Constants.EXTRA_WORD));

                hasPendingSearch = true;
                showWord(false, false, true, !DictBoxApp.getPreferences().optBoolean(Constants.KEY_KEEP_SCROLL, true));
            }
            if (requestCode == 9003 && data.getExtras().containsKey(Constants.EXTRA_WORD)) {
                setCurrentWord(data.getExtras().getString(Constants.EXTRA_WORD));

                hasPendingSearch = true;
                showWord(true, false, true, !DictBoxApp.getPreferences().optBoolean(Constants.KEY_KEEP_SCROLL, true));
            }
            // Only a successful result reselects the target tab.
            if (requestCode == 9006 && resultCode == Activity.RESULT_OK) {
                selectTargetTab();
            }
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras() != null && data.getBooleanExtra("RELOADBOOKMARK", false) == true) {
                        applyDisplayMode(ListMode.BOOKMARKS, true, true, true);
                    }
                }
            }
            if (requestCode == 4) {
                // from google voice activity
                if (resultCode == Activity.RESULT_OK) {
                    // The first recognition result is taken as the word.
                    ArrayList<String> matches = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The text is written into the search field and also made the current word, so
                    // both views agree.
                    if (searchInput2 != null && matches != null && matches.size() > 0) {
                        String text = matches.get(0);
                        searchInput2.setText(text);
                        setCurrentWord(text);

                        hasPendingSearch = true;
                        showWord(true, false, true, !DictBoxApp.getPreferences().optBoolean(Constants.KEY_KEEP_SCROLL, true));
                    }
                }
            }
            if (requestCode == 5) {
                // from change internet image lookup
                if (data.getExtras().containsKey(Constants.EXTRA_IMAGE_PATH)) {

                    // The path is Base64 encoded before going into the JavaScript file URL, so
                    // characters in it cannot break the script string.
                    String source = data.getExtras().getString(Constants.EXTRA_IMAGE_PATH);
                    String word = data.getExtras().getString("word");
                    String encoded = Base64Encoder.encode(source);
                    String script = String.format("javascript:updatePicDictWithURL('file:///%s');", encoded);
                    // The image reaches every WebView currently showing the returned word, which
                    // may be none.
                    List<WebView> webViews = getWebViewsForWord(word);
                    Iterator<WebView> iterator = webViews.iterator();
                    while (iterator.hasNext()) {
                        WebView webView = iterator.next();
                        // The cache is cleared so that the replaced picture is not served from the
                        // cache.
                        webView.clearCache(true);
                        webView.loadUrl(script);
                    }


                }
            }

        }
    }

    /**
     * An open menu panel is closed first. Otherwise back falls through to the default handling,
     * and any exception is swallowed.
     */
    @Override
    public void onBackPressed() {
        DictBoxApp.logSelectContent("home_buttons", "backbutton", "");
        try {

            if (isMenuVisible()) {

                if (menuPanel.getVisibility() == View.VISIBLE) {
                    showMenuPanel(false);
                } else {

                    if (listContainer.getVisibility() != View.VISIBLE) {
                        super.onBackPressed();
                    } else {
                        super.onBackPressed();

                    }
                }
            } else {
                super.onBackPressed();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Moves the quick-lookup text into the full view. The two false flags are passed unchanged to
     * refreshMeaning.
     */
    public void onButtonFullLookupClicked(View v) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_full_lookup", "");
        if (searchInput.getText() != null) {
            currentWord2 = searchInput.getText().toString();
            refreshMeaning(false, false);
        }
    }

    public void onButtonHideQuickLookupViewClicked(View v) {
        showMenuPanel(false);

        hideKeyboard();
        DictBoxApp.logSelectContent("home_buttons", "id_button_hidequicklookupview", "");
    }

    /**
     * doubleTapOnWebView ignores both arguments, so null and "" are enough.
     */
    public void onButtonQuickNavigateClicked(View v) {
        doubleTapOnWebView(null, "");
    }

    /**
     * Speaks the quick-lookup text with the flag values shown; no history or view state changes.
     */
    public void onButtonQuickSpeakerClicked(View v) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_quick_speaker", "");
        if (searchInput.getText() != null) {
            playOrDownload(searchInput.getText().toString(), null, true, false, 2, null);
        }
    }

}
