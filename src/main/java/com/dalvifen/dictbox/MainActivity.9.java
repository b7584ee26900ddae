/*
 * The main dictionary screen: typed text goes to searchWord, which may start a background
 * spell-check request and always starts a lookup thread. Spelling results come back through
 * SpellCheckTask to showSpellSuggestions, which shows them only if the input has not changed since
 * the request. Meaning pages in the WebViews call the webview_* methods with URI-encoded JSON,
 * which is decoded to speak examples, look up tapped phrases or open a per-dictionary menu.
 * Choices from that menu return through onQuickMenuItemSelected, which reorders dictionaries and
 * reloads the meaning. Shared state includes currentWord2 (the word on display), pendingLanguage
 * (suppresses repeat suggestions) and the endDate/lastSpeakTime timestamps that drop rapid repeat
 * taps.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.SuggestionAdapter;
import app.flashcard.ListPopupDialog;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxxth.R;
import utils.Base64Encoder;
import utils.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many listener interfaces so dialogs and views can call back into the activity
 * directly. Several callbacks (onCheckedChanged, onFocusChange, onWordCopied, onDismissed) have
 * empty bodies, so those events have no effect here.
 */
public class MainActivity extends BaseActivity implements Runnable,
        View.OnClickListener, ProgressListener,
        View.OnFocusChangeListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.WordReminderListener,
        WordListDialog.WordListDialogListener,
        NoteDialogFragment.NoteListener,
        NotificationDialogFragment.NotificationToggleListener,
        PronunciationDialog.PronunciationDialogListener,
        ReminderDialogFragment.ReminderListener,
        VoiceLangDialog.ListDialogListener,
        QuickDictMenuDialog.QuickDictMenuListener {

    /**
     * Joins the app's files path, the "/sounds/" folder and the relative path; for example
     * "en/cat.mp3" becomes "<files>/sounds/en/cat.mp3". No separator is checked, so a localPath
     * that already starts with a slash produces a double slash.
     */
    public String getSoundPath(String localPath) {
        return DictBoxApp.getInstance().getFilesPath() + "/sounds/" + localPath;
    }

    /**
     * An empty hook that toggleOption calls after it flips the autoplay preference.
     */
    public void onToggleChanged() {

    }

    /**
     * Chooses between the night and day asset pages using isDarkMode, so the page matches the
     * current theme.
     */
    public String getMeaningPageUrl() {
        if (isDarkMode()) {
            return "file:///android_asset/js/meaning_night.html";
        }
        return "file:///android_asset/js/meaning.html";
    }

    void refreshDicts() {
        reloadDicts();
    }

    void enableCloudSync() {
        DictBoxApp.getInstance().getDbHelper().setCloudSyncEnabled(true);
    }

    /**
     * List display modes passed to setWordAdapter and setDisplayMode.
     */
    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS,
    }

    /**
     * searchInput2 is the field whose text drives spell checks and the staleness test for
     * suggestions. searchInput receives the words chosen from word-link taps and is read when the
     * speaker is tapped in the second WebView.
     */
    EditText searchInput,searchInput2;

    WebView mainWebView, secondWebView, tapModeWebView;

    ImageButton backButton, nextButton, bookmarkButton;

    ViewGroup menuPanel, listContainer;


    CheckBox filterCheckBox;

    ListView wordListView;

    WordListAdapter wordAdapter;

    /**
     * currentWord2 is the word whose meaning is shown; web search, translator, share and the
     * example speaker all read it. pendingLanguage holds the input text at the moment a suggestion
     * was picked, so that one later result for the same query is suppressed.
     */
    String currentWord, currentWord2, pendingLanguage;

    boolean isFirstPage, adsDisabled;

    boolean fromSuggestion;

    float touchStartY;

    List dictList;

    SoundPool soundPool;

    RecyclerView suggestionList;
    SuggestionAdapter navigationDrawerContainer;

    View contentView;

    ViewGroup floatingPanel, bottomBar;

    TabLayout tabLayout;

    private GoogleNavigationDrawer navigationDrawer;

    Toolbar toolbar;

    TextView actionBarTitleView;

    /**
     * Timestamps that webview_onWLinkClicked uses to ignore taps that come within one second of
     * the previous tap or of the last playback.
     */
    Date lastSpeakTime, endDate;
    /**
     * Seconds since the epoch, set by saveStartTime. getElapsedSeconds unboxes it, so
     * saveStartTime must run first or the subtraction throws on null.
     */
    private Long lastNetworkTime = null;

    /**
     * Dictionaries added through addDict; the indexOf check keeps entries unique by equals.
     */
    List loadedDicts = new ArrayList();

    boolean adFree = false;

    /**
     * Re-runs the search on searchInput2 after the filter box changes. While the box is checked,
     * searchWord skips the spell check and hides the suggestion list.
     */
    public void onCheckboxFilterClicked(View view) {
        searchWord(searchInput2.getText().toString(), false);
    }

    /**
     * Fetches spelling candidates on a background thread and hands them to showSpellSuggestions on
     * the UI thread. Any failure in fetching or parsing leaves an empty list, which
     * showSpellSuggestions ignores.
     */
    public class SpellCheckTask extends AsyncTask<String, Void, List> {
        String query;

        @Override
        protected List doInBackground(String... params) {
            // The query is kept in a field so onPostExecute can pass it on for the staleness
            // check.
            query = params[0];
            // Uri.encode escapes the query for the URL; searchWord only sends queries that contain
            // no spaces.
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(query));
            List list = new ArrayList();
            try {
                String data = ApiUtils.fetchJson(url, true);
                list = parseSpellings(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            showSpellSuggestions(result, query);
        }
    }

    public void showSpellSuggestions(List suggestions, String query) {
        String userInput = searchInput2.getText().toString().trim();
        query = query.trim();
        // Drops results for a query the user has since edited. The comparison is trimmed and
        // case-insensitive, so a result for "Helo" still applies when the field holds "helo ".
        if (!query.equalsIgnoreCase(userInput)) {
            return;
        }
        // A suggestion click stores the input text here. The next result for exactly that text is
        // skipped once and the marker is cleared, so the list does not reappear for a query
        // already resolved.
        if (pendingLanguage != null) {
            if (pendingLanguage.equalsIgnoreCase(query)) {
                pendingLanguage = null;
                return;
            }
        }
        // Shows the list only when there are at least two suggestions and at least one is longer
        // or shorter than one character. For example, ["a","i"] is dropped while ["a","an"] is
        // shown; a single result or an empty one is never shown.
        if (suggestions.size() > 1) {
            boolean ok = false;
            for (int i = 0; i < suggestions.size(); i++) {
                String word = (String) suggestions.get(i);
                if (word.length() != 1)
                    ok = true;
            }
            if (!ok)
                return;
        }
        else {
            return;
        }

        // Builds a new adapter on every accepted result, replacing the previous list contents.
        navigationDrawerContainer = new SuggestionAdapter(this, suggestions);

        suggestionList.setAdapter(navigationDrawerContainer);
        navigationDrawerContainer.setClickListener(new SuggestionAdapter.SuggestionClickListener() {
            @Override
            public void onSuggestionClick(View view, int position) {
                // Picking a suggestion makes it the current word and reloads the meaning. The last
                // argument is the inverse of the autoplay preference, which defaults to true, as
                // on the other lookup paths.
                fromSuggestion=true;
                String word = navigationDrawerContainer.getItem(position);
                currentWord2 = word;
                reloadMeaning(true, false, true, !DictBoxApp.getPreferences().optBoolean(Constants.AUTOPLAY_PREF, true));
                suggestionList.setVisibility(View.GONE);
                if (searchInput2 != null) {
                    pendingLanguage = searchInput2.getText().toString().trim();
                }

            }
        });



        // The list becomes visible only while the DISABLE_SPELL_CHECK key is absent; the key's
        // presence, not its value, disables suggestions.
        if(!DictBoxApp.getPreferences().has(Constants.DISABLE_SPELL_CHECK)) {
            suggestionList.setVisibility(View.VISIBLE);
        }
    }

    public void searchWord(String word, boolean autoplay) {
        // Null, empty or whitespace-only input is ignored entirely.
        if (word != null && word.trim().length() != 0) {
            // Tests the untrimmed first character against ASCII letters only. So " cat", "über"
            // and "3d" all skip the spell check, while "cat" does not.
            boolean startsWithLetter = word.charAt(0) >= 'a' && word.charAt(0) <= 'z' || word.charAt(0) >= 'A' && word.charAt(0) <= 'Z';
            if (!DictBoxApp.getPreferences().has(Constants.DISABLE_SPELL_CHECK) && !filterCheckBox.isChecked() && startsWithLetter) {
                // Spell checking runs only for single words; a query with a space hides any
                // earlier suggestions instead.
                if (!word.contains(" ")) {
                    ApiUtils.executeTask(new SpellCheckTask(), new String[]{word.trim()});
                } else {
                    suggestionList.setVisibility(View.GONE);
                }
            }
            if (filterCheckBox.isChecked()) {
                suggestionList.setVisibility(View.GONE);
            }
            // Loader search state is reset before every new lookup. Each call starts its own
            // thread at maximum priority, running SearchWordRunnable with this activity and the
            // raw word.
            DictionaryLoader.getInstance().resetSearch();
            Thread thread = new Thread(new SearchWordRunnable(this, word));
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * Forwards setText and stopPlaying, and always passes true and false as the last two arguments
     * to reloadMeaning.
     */
    public void refreshMeaning(boolean setText, boolean stopPlaying) {
        reloadMeaning(setText, stopPlaying, true, false);
    }

    private void openBackupSync() {
        Intent i = new Intent(this, BackupSyncActivity.class);
        this.startActivity(i);
    }

    void openWebsite() {
        try {
            // Any exception is swallowed, for example when no activity can handle ACTION_VIEW for
            // the URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DictBoxApp.getInstance().getProUrl()));
            startActivity(browserIntent);
        } catch (Exception e) {

        }
    }

    @Override
    public void onQuickMenuItemSelected(MenuItem2 item) {
        // The ids match the MenuItem2 entries built in webview_onDictTitleClicked: 1 first, 2 up,
        // 3 down, 4 manage, 6 share. The three reorder cases move the dictionary within dictList
        // and then reload the meaning without resetting the text. Case 5 opens the dictionary
        // manager with SHOW_AS set to 2, the same as webview_installMoreDictionaries.
        switch (item.id) {
            case 1: //first
                DictBoxApp.logSelectContent("dict_title", "id_item_move_to_first", "");
                DictionaryLoader.getInstance().moveToTop(item.dictName);
                reloadMeaning(false, false, true, false);
                break;
            case 2: //up
                DictBoxApp.logSelectContent("dict_title", "id_item_move_up", "");
                DictionaryLoader.getInstance().moveAfterPrevious(item.dictName, dictList);
                reloadMeaning(false, false, true, false);
                break;
            case 3: //down
                DictBoxApp.logSelectContent("dict_title", "id_item_move_down", "");
                DictionaryLoader.getInstance().moveBeforeNext(item.dictName, dictList);
                reloadMeaning(false, false, true, false);
                break;
            case 4: //manage dicts
                openDictsManager();
                break;
            case 5:
                try {
                    Intent i2 = new Intent(this, DictsManagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOW_AS", 2);
                    i2.putExtras(bundle);
                    this.startActivity(i2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                shareMeaning(item.dictName);
                break;
        }
    }

    void addDict(StarDict dict) {
        if (loadedDicts.indexOf(dict) < 0) {
            loadedDicts.add(dict);
        }
        // Runs after every call, even when the dictionary was already present.
        updateEmptyView();
    }

    public void setWordAdapter(WordListAdapter adapter, ListMode mode) {
        wordListView.setAdapter(adapter);
    }

    public void setCurrentWord(String word) {
        currentWord2 = word;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Showing a title also hides the search field and the bottom bar; the null checks allow
        // calls before those views exist.
        actionBarTitleView.setText(title);
        if (searchInput2 != null) {
            searchInput2.setVisibility(View.GONE);
        }

        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void setDisplayMode(ListMode mode, boolean hideVirtualKeyboard) {
        // Passes fromOutside as true, so applyDisplayMode always updates visibility on this path.
        applyDisplayMode(mode, false, hideVirtualKeyboard, true);
    }

    public void applyDisplayMode(ListMode mode, boolean search, boolean update, boolean fromOutside) {
        // Visibility changes only when update or fromOutside is set; a call with both false does
        // nothing.
        if (update || fromOutside) {
            updateViewVisibility(search, fromOutside, false);
        }
    }

    public void showSearchInput() {
        // Uses search mode with update set, so the search field is laid out before it takes focus.
        applyDisplayMode(ListMode.NORMAL, true, true, false);
        if (navigationDrawer != null) {
            navigationDrawer.h0();
        }
        searchInput2.requestFocus();
        // The keyboard request is posted 100 ms later so it runs after the focus change from
        // requestFocus has been applied.
        searchInput2.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(searchInput2, 0);
            }
        }, 100);

        // Puts the cursor after the existing text so the user can keep typing.
        searchInput2.setSelection(searchInput2.getText().length());
    }

    public void showMainView() {
        // Hides the list container and shows the content view, giving focus to the main WebView.
        listContainer.setVisibility(View.GONE);
        mainWebView.requestFocus();
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void reloadWebView() {

        openOnlineActivity(mainWebView);

    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int arg1) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void hideAdsIfPremium() {
        // adsDisabled caches the upgrade state on every call. The ad container, purchased flag,
        // menu rebuild and loading-item removal happen only for upgraded users, and any exception
        // there is ignored.
        adsDisabled = DictBoxApp.getInstance().isUpgraded();

        if (DictBoxApp.getInstance().isUpgraded()) {
            try {
                LinearLayout viewAdsContainer = (LinearLayout) findViewById(R.id.viewAdsContainer);
                if (viewAdsContainer != null) {
                    viewAdsContainer.setVisibility(View.GONE);
                }
                DictBoxApp.getInstance().purchased = true;
                // The menu is rebuilt with an empty item list only while adFree is false.
                if (!adFree) {
                    buildMenu(false, new ArrayList());
                }
                removeLoadingItem();
            } catch (Exception e) {


            }
        }
    }

    public void webview_openGoogle(WebView v, String text) {
        // Searches for the displayed word, not the text argument, and does nothing when no word is
        // shown yet.
        if (currentWord2 != null) {
            String url = String.format("https://www.google.com/search?q=%s", Uri.encode(currentWord2));
            openInBrowser(url);
        }
    }

    public void webview_openComboTranslator(WebView v, String text) {
        if (currentWord2 != null) {
            openTranslatorApp(null, currentWord2);
        }
    }

    public void webview_onExSpeakerClicked(WebView v, String params) {

        String found = null;

        try {
            // optString returns an empty string for a missing "lang" key, so found stays null only
            // when decoding or parsing throws.
            JSONObject json = new JSONObject(Uri.decode(params));
            found = json.optString("lang");
        } catch (Exception e) {
            Log.v("", "exc: " + e.toString());
        }

        if (found == null) return;

        String word = currentWord2;

        // In the second WebView the word comes from searchInput instead of the displayed word.
        if (v == secondWebView) {
            word = searchInput.getText().toString();
        }

        JSONObject playOption = new JSONObject();
        try {
            playOption.put(Constants.PLAY_SENTENCE, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Plays as a sentence with source code 4; the translator speaker below uses 7 and
        // onSpeakRequested uses 5.
        playOrDownload(word, found, true, false, 4, playOption);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
    }

    public void webview_onTranslatorSpeakerClicked(WebView v, String params) {

        String found = null;
        String foundSentence = null;

        try {
            JSONObject json = new JSONObject(Uri.decode(params));
            found = json.optString("lang");

            foundSentence = json.optString("sentences");
            // Removes bullet characters and trims, so list markers in the translated text are not
            // spoken.
            foundSentence = foundSentence.replace("\u2022", "").trim();
        } catch (Exception e) {
            Log.v("", "exc: " + e.toString());
        }

        if (found == null || foundSentence == null) return;


        JSONObject playOption = new JSONObject();
        try {
            playOption.put(Constants.PLAY_SENTENCE, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        playOrDownload(foundSentence, found, true, false, 7, playOption);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");

    }

    public void webview_onWLinkClicked(WebView v, String params) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_wordlink", "");

        // Debounce: a tap within 1000 ms of the previous one is dropped. endDate is updated before
        // the check, so continuous rapid tapping keeps every tap after the first suppressed.
        Date current = new Date();
        long diff = 0;
        if (endDate != null) {
            diff = current.getTime() - endDate.getTime();
        }
        boolean tooShort = false;
        if (endDate != null && Math.abs(diff) < 1000) {
            tooShort = true;
        }


        endDate = new Date();

        if (tooShort) {
            return;
        }

        final String json = params;
        // The lookup runs 500 ms later. It is then skipped if playback started within the last
        // second, so a tap that triggered speech does not also trigger a lookup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastSpeakTime != null) {
                    Date now = new Date();
                    long lastdiff = now.getTime() - lastSpeakTime.getTime();
                    Log.v("", "diff: " + lastdiff);
                    if (Math.abs(lastdiff) < 1000) {
                        return;
                    }
                }


                List items = new ArrayList();
                try {
                    // Expects a URI-encoded JSON array holding the tapped word and its two
                    // neighbours. Each entry is stripped of punctuation before use.
                    JSONArray rows = new JSONArray(Uri.decode(json));
                    Log.d("text", "webview_onWLinkClicked:" + rows.toString());
                    for (int i = 0; i < rows.length(); i++) {
                        String word = rows.optString(i);
                        if (word != null) {
                            word = StringUtils.stripChars(word, ".,?'\";:!|/()[]{}-_");
                            items.add(word);
                        }
                    }
                } catch (Exception e) {
                    Log.v("", "exc: " + e.toString());
                }

                // Any other count, including a parse failure that leaves the list empty, aborts
                // the lookup.
                if (items.size() != 3) return;

                // Candidate phrases built from the tapped word and its neighbours
                Set<String> combi = new LinkedHashSet<String>();
                // For ["the","ice","cream"] the candidates are, in order: "ice", "the ice", "ice
                // cream", "the ice cream", "theice", "icecream" and "theicecream". LinkedHashSet
                // keeps that order and drops repeats; for example, an empty first neighbour turns
                // "the ice" into a second "ice", which is discarded.
                combi.add((String) items.get(1));
                combi.add((String.format("%s %s", items.get(0), items.get(1)).trim()));
                combi.add((String.format("%s %s", items.get(1), items.get(2)).trim()));
                combi.add((String.format("%s %s %s", items.get(0), items.get(1), items.get(2)).trim()));
                combi.add((String.format("%s%s", items.get(0), items.get(1)).trim()));
                combi.add((String.format("%s%s", items.get(1), items.get(2)).trim()));
                combi.add((String.format("%s%s%s", items.get(0), items.get(1), items.get(2)).trim()));

                final List<String> list = new ArrayList<String>();
                list.addAll(combi);


                // Walks backwards so that remove(i1) never shifts an index not yet visited,
                // keeping only candidates that some dictionary can look up.
                for (int i1 = list.size() - 1; i1 >= 0; i1--) {
                    if (DictionaryLoader.getInstance().lookup(list.get(i1)) == null) {
                        list.remove(i1);
                    }
                }

                // With two or more matches the user picks one from a popup. With zero or one, the
                // middle word itself is searched, even when the single match is a longer phrase.
                if (list.size() > 1) {
                    final FragmentManager manager = getSupportFragmentManager();
                    final ListPopupDialog dialog = new ListPopupDialog();
                    dialog.items = list;
                    dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                            String word = (String) list.get(position);
                            searchInput.setText(word);
                            searchWithAutoplay(!DictBoxApp.getPreferences().optBoolean(Constants.AUTOPLAY_PREF, true));
                            dialog.dismiss();
                        }
                    });

                    // show can throw, for example after the activity state has been saved; the
                    // popup is then skipped.
                    try {
                        dialog.show(manager, "ListPopup");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String word = (String) items.get(1);
                    word = StringUtils.stripChars(word, ".,?'\";:!|/");
                    searchInput.setText(word);
                    searchWithAutoplay(!DictBoxApp.getPreferences().optBoolean(Constants.AUTOPLAY_PREF, true));
                }
            }
        }, 500);
    }

    public void webview_onDictTitleClicked(WebView v, String title) {
        // Returns early for a null title, an unknown dictionary, a WordTranslator or a tap in the
        // second WebView, so the menu only appears for dictionaries in the main view.
        if (title == null) return;

        BaseDict found = DictionaryLoader.getInstance().findDictByName(title);

        if (found == null) return;
        if (found instanceof WordTranslator) return;
        if (v == secondWebView) return;

        DictBoxApp.logEvent("dict_title", 1.0);


        boolean allowFirst = DictionaryLoader.getInstance().canMoveToFirst(title, dictList);

        List menuItems = new ArrayList();

        // The first item is always created but is added only when canMoveToFirst allows it. Up and
        // Down likewise depend on the dictionary's position in dictList, while Manage Dictionaries
        // is always offered.
        MenuItem2 item = new MenuItem2("Move to First", 1, title);
        if (allowFirst) {
            menuItems.add(item);
        }
        if (DictionaryLoader.getInstance().canMoveUp(title, dictList)) {
            menuItems.add(new MenuItem2("Move Up", 2, title));
        }
        if (DictionaryLoader.getInstance().canMoveDown(title, dictList)) {
            menuItems.add(new MenuItem2("Move Down", 3, title));
        }
        menuItems.add(new MenuItem2("Manage Dictionaries", 4, title));
        // Share is offered only for dictionaries that pass isNotPredicts.
        if (DictionaryLoader.getInstance().isNotPredicts(found)) {
            menuItems.add(new MenuItem2("Share", 6, title));
        }

        final FragmentManager manager = getSupportFragmentManager();
        final QuickDictMenuDialog dialog = new QuickDictMenuDialog();
        dialog.setStyle(0, R.style.CustomFragmentDialog);
        dialog.setMenuItems(menuItems);
        dialog.setDictName(found.getDictName());
        dialog.setListener(this);

        try {
            dialog.show(manager, "QuickDictOrderDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webview_installMoreDictionaries(WebView v, String title) {
        try {
            Intent i2 = new Intent(this, DictsManagerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("SHOW_AS", 2);
            i2.putExtras(bundle);
            this.startActivity(i2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWordCopied(WordListItem wordItem, String webTitle) {

    }

    @Override
    public void onNoteSaved(String text1, String text2) {
        // Reloads the meaning without replacing the search text, so the saved note can be
        // rendered.
        reloadMeaning(false, false, true, false);

    }

    public void onMeaningHidden(WebView v, String title) {
        // Records the title in the collection returned by getHiddenDicts.
        getHiddenDicts().add(title);
    }

    public void shareMeaning(final String webTitle) {
        // The title is placed inside single quotes in the script passed to getDictMeaningAsText in
        // the main WebView.
        String js = String.format("getDictMeaningAsText('%s');", webTitle);

        mainWebView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Sharing happens only when the script returned a value and a word is displayed.
                if(s!=null && currentWord2 != null && currentWord2.length()>0) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    String titleShort="";

                    try {
                        // The result goes through Base64Encoder.encode and has its newlines
                        // removed; if this throws, the shared text stays empty.
                        s = Base64Encoder.encode(s);
                        titleShort = s.replaceAll("\n", "");

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    sendIntent.putExtra(Intent.EXTRA_TEXT, titleShort);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Send to"));
                }

            }
        });
    }


    ViewGroup loadingView;

    @Override
    public void onSpeakRequested(String text, String language) {
        // Speaks the text in the given language with source code 5 and no play options.
        playOrDownload(text, language, true, false, 5, null);
    }

    @Override
    public void onRemember(String word) {
        // Saves the word and records a "memorized" event for the word reminder.
        saveCurrentWord(word);
        DictBoxApp.logSelectContent("wordreminder", "memorized", "");
    }

    @Override
    public void onDismissed(String word) {
    }

    @Override
    public void onRefreshRequested() {
        refreshDicts();
    }

    /**
     * Counts the action and shows a full-screen ad first. The floating service starts only in
     * onSuccess, with EXTRA_SHOW_FLOATING set to true; on failure nothing starts.
     */
    public void startFloatingService2() {
        DictBoxApp.countAction();
        DictBoxApp.getInstance().showFullAdInternal(false, false, new DictLoadCallback() {
            @Override
            public void onSuccess() {

                enableFloatingMode();
                Intent myIntent = new Intent(getApplicationContext(), ServiceFloating.class);
                Bundle bundle =  new Bundle();
                bundle.putBoolean(Constants.EXTRA_SHOW_FLOATING,true);
                myIntent.putExtras(bundle);
                startService(myIntent);
            }

            @Override
            public void onFailure() {
                //do nothing
            }
        }, this);

    }

    public void checkSpeechRecognizer() {
        getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size();
    }

    void openFlashCards() {
        Intent i = new Intent(this, ListFlashCardActivity.class);
        startActivity(i);

    }

    void toggleOption() {
        // The toggle tests whether the AUTOPLAY_PREF key is present and stores the opposite state,
        // then calls the onToggleChanged hook.
        boolean value = DictBoxApp.getPreferences().has(Constants.AUTOPLAY_PREF);
        String valueToSave = value ? null : "";
        DictBoxApp.putPreference(Constants.AUTOPLAY_PREF, valueToSave);
        onToggleChanged();
    }

    private void saveStartTime() {
        // Whole seconds since the epoch; getElapsedSeconds uses the same unit.
        lastNetworkTime = System.currentTimeMillis() / 1000L;
    }

    private boolean isExtraModeOn() {
        // Defaults to false when the preference is missing.
        return DictBoxApp.getPreferences().optBoolean(Constants.PREF_EXTRA_MODE, false);
    }

    private void onCameraClicked() {
        launchCameraOptions();
    }

    private long getElapsedSeconds() {
        return System.currentTimeMillis() / 1000L - lastNetworkTime;
    }

    private void launchCameraOptions() {
        showCameraOptions();
    }

    /**
     * Package names of external apps used for the OCR, combo-translator and translator actions.
     */
    public String getOcrAppPackage() {
        return "xbean.image.picture.translate.ocr";
    }

    public String getComboTranslatorPackage() {
        return "evolly.app.translatez";
    }

    public String getTranslatorPackage() {
        return "com.dalvifen.translator";
    }

    public boolean isMenuVisible()
    {
        // True only while the menu panel is VISIBLE; INVISIBLE and GONE both count as hidden.
        return menuPanel.getVisibility()==View.VISIBLE;
    }

    @JavascriptInterface
    String js_showToast(String mess) {
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
        return "returned by java";
    }
}
