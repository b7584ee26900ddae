/*
 * Main dictionary screen: it renders lookup results as HTML in web views, manages the tab strip
 * that switches between all results, extra content and online sources, plays or schedules
 * downloads of pronunciation sounds, and keeps a hidden-dictionary list in preferences.
 * buildMeaningsHtml fills meaningTemplate once per result and starts lookups whose callbacks later
 * push content into the web views through javascript: URLs. Those callbacks compare against
 * currentWord2 and mainWebView, so a lookup that finishes after the user moved on does not change
 * the history list. setupTabs only rebuilds tabs when currentWord2 is set, and its selection
 * listener reads that same field.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import encoding.Base64Encoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import ui.ScreenHelper;
import utils.PathUtils;

public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.WordReminderListener, WordListDialog.WordListDialogListener, NoteDialogFragment.NoteListener, NotificationDialogFragment.NotificationToggleListener, PronunciationDialog.PronunciationDialogListener, ReminderDialogFragment.ReminderListener, VoiceLangDialog.ListDialogListener, QuickDictMenuDialog.QuickDictMenuListener {
    ScreenHelper screenHelper;
    /**
     * HTML fragment with the placeholders __DICT_ID__, __DISPLAY__, __DICT_NAME__, __DICT_WORD__
     * and __DICT_MEANING__. buildMeaningsHtml copies and fills it once per result, so it must be
     * set before that method runs.
     */
    String meaningTemplate;
    public List dictionaries;
    public boolean autoplay = true;
    /**
     * Word currently shown. Async callbacks check it so that late results for an older word do not
     * remove entries from the history, and the tab listener does nothing while it is null.
     */
    String currentWord2;
    WebView mainWebView;
    RecyclerView suggestionList;
    ViewGroup listContainer;
    ListView wordListView;
    ProgressDialog progressDialog;
    ImageButton backButton;
    ImageButton nextButton;
    CheckBox filterCheckBox;
    /**
     * Dictionaries removed through removeFromHistory when their lookup answers. clearHistory
     * replaces the list rather than emptying it, so any other holder of the old list keeps its
     * entries.
     */
    List dictionaryHistory = new ArrayList();
    float zoomLevel, screenHeight;
    Toolbar toolbar;
    /**
     * Loaded lazily by getHiddenDicts from the "hidden-dicts" preference and written back by
     * saveHiddenDicts; null means not yet read.
     */
    List hiddenDicts;
    boolean initialized, isSpeaking = false;
    TabLayout tabLayout;
    TabLayout.h_2 tabAll, currentTab, tabSynonyms, tabFavorites, currentTab2;
    /**
     * The tab listener copies the current position into previousTabPosition before reading the new
     * selection, so previousTabPosition always holds the last tab.
     */
    int currentTabPosition = 0, previousTabPosition = 0;
    /**
     * Results backing the page; a section is removed from it when its picture lookup comes back
     * empty.
     */
    List dictList;
    WordListAdapter wordAdapter;
    WebView secondWebView, tapModeWebView;
    ViewGroup floatingPanel;
    /**
     * Bookmarks returned by parseTranslations. setupTabs adds one tab per entry, titled with the
     * bookmark's title.
     */
    List onlineDicts;

    // Builds one meaning block per result; blocks of async dictionaries start hidden and are filled in by their callbacks.
    public String buildMeaningsHtml(final List list, final String word, final WebView targetView) {
        String html = "";

        for (Object sectionObj : list) {
            final DictResult section = (DictResult)sectionObj;
            Log.v("XDB", "strid: " + section.dict.n());
            // Each meaning is parsed into a document so that images and, for one dictionary id,
            // some tags can be edited before the HTML is reinserted.
            org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(section.getMeaning());

            for (org.jsoup.nodes.Element img : doc.select("img")) {
                // When C is false, images are dropped unless their class starts with "db" (indexOf
                // returns 0). When C is true, images are kept and their src is rewritten to point
                // into the dictionary's directory.
                if (!section.dict.C) {
                    String imgClass = img.attr("class");
                    if (imgClass != null && imgClass.indexOf("db") == 0) {
                        continue;
                    }

                    img.remove();
                } else {
                    String imgSrc = img.attr("src");
                    if (imgSrc != null) {
                        // Example: src "x.png" becomes the directory returned by
                        // getDictDirectory(t) followed by "res/x.png", so a relative path resolves
                        // against the dictionary's files.
                        img.attr("src", PathUtils.getDictDirectory(section.dict.t) + "res/" + imgSrc);
                    }
                }
            }

            // For this single dictionary id, bold, anchor and line-break elements are stripped,
            // and the literal " by " is removed from the serialized body below.
            if (section.dict.n().equals("shabdkosh")) {
                for (org.jsoup.nodes.Element boldElement : doc.select("b")) {
                    boldElement.remove();
                }

                for (org.jsoup.nodes.Element anchorElement : doc.select("a")) {
                    anchorElement.remove();
                }

                for (org.jsoup.nodes.Element breakElement : doc.select("br")) {
                    breakElement.remove();
                }
            }

            String bodyHtml = doc.body().html();
            if (section.dict.n().equals("shabdkosh")) {
                bodyHtml = bodyHtml.replace(" by ", "");
            }

            String meaningBlock = this.meaningTemplate.replace("__DICT_ID__", section.dict.n());
            // Results for which H() is true are written hidden with display:none. Their content
            // arrives later through the lookup started below, which shows or hides the block by
            // its id.
            if (section.dict.H()) {
                meaningBlock = meaningBlock.replace("__DISPLAY__", "display:none;");
            } else {
                meaningBlock = meaningBlock.replace("__DISPLAY__", "display:block;");
            }

            meaningBlock = meaningBlock.replace("__DICT_NAME__", section.dict.l());
            meaningBlock = meaningBlock.replace("__DICT_WORD__", section.word);
            meaningBlock = meaningBlock.replace("__DICT_MEANING__", bodyHtml);
            if (!section.dict.H()) {
                String dictLang = section.dict.z;
                // The flag is true only when both z and A are non-null and either one equals "th"
                // or "ja". It is passed to wrapWordLinks, and the wrapped version is used only if
                // it is non-null and non-empty; otherwise the unwrapped block stays.
                boolean containsNonLatin = dictLang != null && section.dict.A != null && (dictLang.equals("th") || section.dict.z.equals("ja") || section.dict.A.equals("th") || section.dict.A.equals("ja"));
                String wrappedBlock = this.wrapWordLinks(meaningBlock, containsNonLatin);
                if (wrappedBlock != null && wrappedBlock.length() > 0) {
                    meaningBlock = wrappedBlock;
                }
            }

            html = html + meaningBlock;
            if (section.dict.H()) {
                // The dictionary is registered as loaded only when rendering into mainWebView;
                // secondary views do not touch that state.
                if (targetView == this.mainWebView) {
                    this.addLoadedDict(section.dict);
                }

                ((Dictionary)section.dict).lookup(word, new Dictionary.DictionaryCallback() {
                    @Override
                    public void onResult(Dictionary dictionaryInstance, String query, Object result, boolean isOnline) {
                        // The dictionary leaves the history only if this lookup was for
                        // mainWebView and the word is still the one on screen, so a reply for an
                        // older word is ignored here.
                        if (targetView == MainActivity.this.mainWebView && word.equals(MainActivity.this.currentWord2)) {
                            MainActivity.this.removeFromHistory(dictionaryInstance);
                        }

                        // Replies are routed by comparing the instance by identity with the
                        // loader's singletons; anything else that is not the enDict instance or a
                        // WordTranslator is ignored.
                        if (dictionaryInstance == DictionaryLoader.getInstance().predictsDict) {
                            String extraText = (String)result;

                            // The picture branch looks up views by the callback's query, while the
                            // branch below uses the captured word; every web view currently
                            // showing that word is updated.
                            for (WebView webView : (List<WebView>) MainActivity.this.getWebViewsForWord(query)) {
                                if (extraText != null) {
                                    webView.loadUrl(String.format("javascript:showDictMeaning('%s');", "wikipic"));
                                    // The reply "abc" still shows the block but skips the URL
                                    // update. Any other text is encoded before being put inside
                                    // the quoted JS argument, since a quote in raw text would end
                                    // the '%s' literal early.
                                    if (!extraText.equals("abc")) {
                                        webView.loadUrl(String.format("javascript:updatePicDictWithURL('file:///%s');", Base64Encoder.encode(extraText)));
                                    }
                                } else {
                                    // A null reply hides the block and drops this section from
                                    // dictList, so later code working on dictList no longer sees
                                    // it.
                                    webView.loadUrl(String.format("javascript:hideDictMeaning('%s');", "wikipic"));
                                    MainActivity.this.dictList.remove(section);
                                }
                            }
                        } else if (dictionaryInstance == DictionaryLoader.getInstance().extraDict) {
                            for (WebView webView : (List<WebView>) MainActivity.this.getWebViewsForWord(word)) {
                                // The online text is shown only when the reply is online and
                                // non-null; every other reply hides the block.
                                if (isOnline && result != null) {
                                    String resultText = (String)result;
                                    webView.loadUrl(String.format("javascript:showOnlineDict('%s','%s','%s','%s');", "urbandict-def", Base64Encoder.encode(resultText), "urbandict", "meaning-urbandict"));
                                } else {
                                    webView.loadUrl(String.format("javascript:hideDictMeaning('%s');", "urbandict"));
                                }
                            }
                        } else if (dictionaryInstance != null && dictionaryInstance == DictionaryLoader.getInstance().enDict) {
                            MainActivity.this.showDictMeaning2(word, isOnline, result, DictionaryLoader.getInstance().enDict.n());
                        } else if (dictionaryInstance != null && dictionaryInstance instanceof WordTranslator) {
                            MainActivity.this.showOnlineMeaning(dictionaryInstance, word, isOnline, result, dictionaryInstance.n());
                        }

                    }

                    @Override
                    public void onError(Dictionary dictionaryInstance, String query) {
                    }
                });
            }
        }

        // Returns the concatenation of all blocks in list order; an empty list gives "". The async
        // lookups started above may still be running when this returns.
        return html;
    }

    /**
     * Called from lookup callbacks. It updates the empty view right away so the UI follows the
     * shrinking list.
     */
    void removeFromHistory(StarDict dict) {
        this.dictionaryHistory.remove(dict);
        this.updateEmptyView();
    }

    @Override
    public void onProgress(int progress) {
        // A dialog is created only if none is showing, so repeated progress calls reuse it and
        // only update its text.
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            this.progressDialog = ProgressDialog.show(this, this.getString(R.string.text_extracting), this.getString(R.string.text_extract_first_time));
        }

        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                // Example: progress 40 shows the extracting title followed by " 40%". Any failure
                // while updating is printed and reported to Crashlytics instead of being thrown.
                this.progressDialog.setTitle(this.getString(R.string.text_extracting) + " " + progress + "%");
                this.progressDialog.setMessage(this.getString(R.string.text_extract_first_time));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void openDictsManager() {
        Intent intent = new Intent(this, DictsManagerActivity.class);
        this.startActivity(intent);
    }

    /**
     * Runs the image lookup for a word and updates mainWebView. With isPicTab true, the picture
     * tab placeholder for currentWord2 is loaded first; a null reply hides the picture block
     * instead.
     */
    public void showPicForWord(final String word, final boolean isPicTab) {
        ImageSearch imageSearch = DictionaryLoader.getInstance().predictsDict;
        imageSearch.lookup(word, new Dictionary.DictionaryCallback() {
            @Override
            public void onResult(Dictionary dictionaryInstance, String query, Object txt, boolean isOnline) {
                String content = (String)txt;
                if (content != null) {
                    if (isPicTab) {
                        // The placeholder is built for currentWord2, not for the word argument, so
                        // the tab always reflects the word on screen when the reply arrives.
                        String placeholderHtml = imageSearch.getPlaceholderHtml(MainActivity.this.currentWord2);
                        MainActivity.this.mainWebView.evaluateJavascript(String.format("showPicTab('%s');", Base64Encoder.encode(placeholderHtml)), new ValueCallback<String>() {
                            public void handleResult(String s) {
                            }

                            @Override
                            public void onReceiveValue(String s) {
                                this.handleResult(s);
                            }
                        });
                    }

                    // As in buildMeaningsHtml, "abc" means keep the block without updating its
                    // image URL.
                    if (!content.equals("abc")) {
                        String script = String.format("javascript:updatePicDictWithURL('file:///%s');", Base64Encoder.encode(content));
                        MainActivity.this.mainWebView.loadUrl(script);
                    }
                } else {
                    String script = String.format("javascript:hideDictMeaning('%s');", "wikipic");
                    MainActivity.this.mainWebView.loadUrl(script);
                }

            }

            @Override
            public void onError(Dictionary dictionaryInstance, String word) {
            }
        });
    }

    // Sound types 1, 2, 3, 4, 6 and 7 go through the download scheduler; any other type is loaded by a SoundLoadTask.
    void playOrDownload(String word, String url, boolean isUrlOnline, boolean loadNow, int soundType, JSONObject originOptions) {
        // With no URL given, one is taken from DictionaryLoader.getMeaningFor(word); if that is
        // also null, only the type-6 list reset at the end can happen.
        if (url == null) {
            url = DictionaryLoader.getInstance().getMeaningFor(word);
        }

        // Passed on as a string flag; it is "true" only when a URL exists and the caller marked it
        // as online.
        String isOnLine = "false";
        if (url != null && isUrlOnline) {
            isOnLine = "true";
        }

        boolean isAuto = ApiUtils.isAutomaticSearch();

        boolean networkAvailable;
        try {
            // Any failure while checking the network counts as no network, which sends the call
            // into the play-first branch below.
            networkAvailable = ApiUtils.isNetworkUsable(DictBoxApp.getInstance().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            networkAvailable = false;
        }

        if (url != null) {
            // With automatic search off or no usable network, an online URL is first tried through
            // tryPlaySound, and downloading is only a fallback. A URL that is not online does
            // nothing in this branch.
            if (!isAuto || !networkAvailable) {
                if (isUrlOnline) {
                    String title = "";
                    boolean isOff = false;
                    if (originOptions != null) {
                        title = originOptions.optString(Constants.KEY_SOUND_TEXT, "");
                        isOff = originOptions.optBoolean(Constants.KEY_SOUND_FLAG, false);
                    }

                    // A false return means the sound could not be played directly. It is then
                    // scheduled with a final flag of false, which the automatic branch below sets
                    // to true.
                    if (!this.tryPlaySound(word, url, loadNow, soundType, title, isOff)) {
                        switch (soundType) {
                            case 1:
                            case 2:
                            case 6:
                                this.updateSoundState(soundType, "", false, "");
                                // The entry starts as the stop-animation event and carries the
                                // sound type, title, flag, word and URL, so the scheduler can end
                                // the right animation when the download finishes.
                                DictEntry entryX = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, "", false, word, url, false);
                                SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entryX, false);
                                return;
                            case 3:
                                title = originOptions.optString(Constants.KEY_SOUND_TEXT, "");
                                this.updateSoundState(soundType, title, false, "");
                                DictEntry entry = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, title, false, word, url, false);
                                SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entry, false);
                                return;
                            case 4:
                                boolean isOffX = originOptions.optBoolean(Constants.KEY_SOUND_FLAG, false);
                                if (soundType != 7) {
                                    this.updateSoundState(soundType, "", isOffX, url);
                                }

                                DictEntry entryX2 = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, "", isOffX, word, url, false);
                                SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entryX2, false);
                                return;
                            case 5:
                            default:
                                String taskType = "false";
                                if (loadNow) {
                                    taskType = "true";
                                }

                                // Parameters are passed as strings: word, URL, online flag, "true"
                                // or "false" from loadNow, then "false".
                                ApiUtils.executeTask(new SoundLoadTask(), new String[]{word, url, isOnLine, taskType, "false"});
                                return;
                            case 7:
                                boolean isOffX2 = originOptions.optBoolean(Constants.KEY_SOUND_FLAG, false);
                                if (soundType != 7) {
                                    this.updateSoundState(soundType, "", isOffX2, url);
                                }

                                DictEntry entryX4 = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, "", isOffX2, word, url, false);
                                SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entryX4, false);
                                return;
                        }
                    } else {
                        Log.d("text", "onSoundClick1:" + word);
                        // After a direct play of type 6, every item in the word list is deselected
                        // under the adapter's lock; the change is announced outside the lock.
                        if (soundType == 6 && this.wordAdapter != null) {
                            synchronized (this.wordAdapter) {
                                for (int i = 0; i < this.wordAdapter.getCount(); ++i) {
                                    ((WordItem)this.wordAdapter.getItem(i)).selected = false;
                                }
                            }

                            this.wordAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                // Automatic search with a usable network skips tryPlaySound and schedules straight
                // away. Example: type 3 takes its title from originOptions and enqueues an entry
                // whose last flag is true.
                switch (soundType) {
                    case 1:
                    case 2:
                    case 6:
                        this.updateSoundState(soundType, "", false, "");
                        DictEntry entryX = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, "", false, word, url, true);
                        SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entryX, true);
                        return;
                    case 3:
                        String title = originOptions.optString(Constants.KEY_SOUND_TEXT, "");
                        this.updateSoundState(soundType, title, false, "");
                        DictEntry entry = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, title, false, word, url, true);
                        SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entry, true);
                        return;
                    case 4:
                        boolean isOff = originOptions.optBoolean(Constants.KEY_SOUND_FLAG, false);
                        if (soundType != 7) {
                            this.updateSoundState(soundType, "", isOff, url);
                        }

                        DictEntry entryX3 = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, "", isOff, word, url, true);
                        SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entryX3, true);
                        return;
                    case 5:
                    default:
                        String taskType = "false";
                        if (loadNow) {
                            taskType = "true";
                        }

                        ApiUtils.executeTask(new SoundLoadTask(), new String[]{word, url, isOnLine, taskType, "false"});
                        return;
                    case 7:
                        boolean isOffX = originOptions.optBoolean(Constants.KEY_SOUND_FLAG, false);
                        if (soundType != 7) {
                            this.updateSoundState(soundType, "", isOffX, url);
                        }

                        DictEntry entryX2 = new DictEntry("STOP_DOWNLOAD_ANIMATION", soundType, "", isOffX, word, url, true);
                        SoundWorkScheduler.getInstance().enqueueDownload(word, url, isOnLine, loadNow, entryX2, true);
                        return;
                }
            }
        } else if (soundType == 6 && this.wordAdapter != null) {
            synchronized (this.wordAdapter) {
                for (int i = 0; i < this.wordAdapter.getCount(); ++i) {
                    ((WordItem)this.wordAdapter.getItem(i)).selected = false;
                }
            }

            this.wordAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Joins the words of the list view's adapter, each followed by a newline: items "a" and "b"
     * give "a\nb\n", and an empty list gives "". Every item must be a WordEntryInfo.
     */
    public String getDictionaryText() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < this.wordListView.getAdapter().getCount(); ++i) {
            builder.append(((WordEntryInfo)this.wordListView.getAdapter().getItem(i)).getWord() + "\n");
        }

        return builder.toString();
    }

    void clearHistory() {
        this.dictionaryHistory = new ArrayList();
        this.updateEmptyView();
    }

    public void refreshWordAdapter() {
        // dictionaries must be non-null and hold only WordEntryInfo items, or toArray into a
        // WordEntryInfo array fails. The new adapter replaces wordAdapter, which playOrDownload
        // later locks and updates.
        this.wordAdapter = new WordListAdapter(this, (WordEntryInfo[])this.dictionaries.toArray(new WordEntryInfo[0]));
        this.setWordAdapter(this.wordAdapter, ListMode.NORMAL);
    }

    public List getHiddenDicts() {
        // Read only once. A missing or unreadable preference yields an empty list, and the cached
        // list is the same one that saveHiddenDicts writes back, so callers edit it in place.
        if (this.hiddenDicts == null) {
            try {
                this.hiddenDicts = ApiUtils.jsonArrayToList(DictBoxApp.getPreferences().getJSONArray("hidden-dicts"));
            } catch (Exception e) {
                this.hiddenDicts = new ArrayList();
            }
        }

        return this.hiddenDicts;
    }

    public void saveHiddenDicts() {
        try {
            // Saves the list, then sends an EVENT_HIDDEN_DICTS_CHANGED entry; any failure skips
            // the event and is only logged.
            DictBoxApp.getPreferences().put("hidden-dicts", new JSONArray(this.getHiddenDicts()));
            DictBoxApp.savePreferences();
            DictEntry entry = new DictEntry(Constants.EVENT_HIDDEN_DICTS_CHANGED);
            c9.c_2.c().i(entry);
        } catch (Exception e) {
            Log.e("", "err");
        }

    }

    public void updateViewVisibility(boolean hasWordItem, boolean hasDictionaries, boolean hasHistory) {
        // 0 is VISIBLE and 8 is GONE. The list replaces the tabs when there is a word item;
        // otherwise it is hidden only while a non-empty word is shown, and left as it was when
        // there is no word.
        if (hasWordItem) {
            this.listContainer.setVisibility(0);
            if (this.tabLayout != null) {
                this.tabLayout.setVisibility(8);
            }
        } else if (this.currentWord2 != null && !this.currentWord2.isEmpty()) {
            this.listContainer.setVisibility(8);
        }

        if (hasHistory) {
            this.setWordAdapter(this.getListAdapter(), ListMode.NORMAL);
        }

    }

    void setupTabs() {
        // The listener is attached only on the first call, while tabLayout is still null, so later
        // calls rebuild tabs without stacking listeners.
        if (this.tabLayout == null) {
            this.tabLayout = (TabLayout)this.findViewById(R.id.tablayout_dictionaries);
            this.currentTabPosition = 0;
            this.previousTabPosition = 0;
            this.tabLayout.b(new TabLayout.e_2() {
                @Override
                public void a(TabLayout.h_2 tab) {
                    Log.v("", "");
                }

                @Override
                public void b(TabLayout.h_2 tab) {
                    MainActivity.this.previousTabPosition = MainActivity.this.currentTabPosition;
                    // Only b() does any work; it reads the new position from tabLayout instead of
                    // from the tab argument.
                    MainActivity.this.currentTabPosition = MainActivity.this.tabLayout.getSelectedTabPosition();
                    if (MainActivity.this.currentWord2 != null) {
                        // Online mode is switched off before each tab's content loads, and back on
                        // only for tabs that match the "Online" check further down.
                        MainActivity.this.setOnlineMode(false);
                        ValueCallback<String> callback;
                        String meaning;
                        // Tabs are matched by identity against the fields set in setupTabs;
                        // content from the tab sources is encoded and handed to showOtherTab only
                        // when non-null.
                        if (tab == MainActivity.this.tabAll) {
                            Log.d("text", "Tab_all_click");
                            MainActivity.this.mainWebView.loadUrl("javascript:showFirstAllTab(null);");
                            DictBoxApp.logEvent("tab_all", 1.0);
                        } else if (tab == MainActivity.this.currentTab) {
                            DictBoxApp.logEvent("tab_def", 1.0);
                            meaning = DictionaryLoader.getDbgDict().getMainHtml(MainActivity.this.currentWord2);
                            if (meaning != null) {
                                MainActivity.this.mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", Base64Encoder.encode(meaning)));
                            }
                        } else if (tab == MainActivity.this.tabSynonyms) {
                            DictBoxApp.logEvent("tab_syn", 1.0);
                            meaning = DictionaryLoader.getDbgDict().getSynonymsHtml(MainActivity.this.currentWord2);
                            if (meaning != null) {
                                MainActivity.this.mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", Base64Encoder.encode(meaning)));
                            }
                        } else if (tab == MainActivity.this.currentTab2) {
                            DictBoxApp.logEvent("tab_related", 1.0);
                            meaning = DictionaryLoader.getCamDict().getMainHtml(MainActivity.this.currentWord2);
                            if (meaning != null) {
                                MainActivity.this.mainWebView.loadUrl(String.format("javascript:showOtherTab('%s')", Base64Encoder.encode(meaning)));
                            }
                        } else if (tab == MainActivity.this.tabFavorites) {
                            DictBoxApp.logEvent("tab_pic", 1.0);
                            String placeholderHtml = DictionaryLoader.getInstance().getPredictsOrDefault().getPlaceholderHtml(MainActivity.this.currentWord2);
                            callback = new ValueCallback<String>() {
                                public void handleResult(String s) {
                                    MainActivity.this.showPicForWord(MainActivity.this.currentWord2, true);
                                }

                                @Override
                                public void onReceiveValue(String s) {
                                    this.handleResult(s);
                                }
                            };
                            // The picture images are requested only after the placeholder script
                            // has finished, from the evaluateJavascript callback.
                            MainActivity.this.mainWebView.evaluateJavascript(String.format("javascript:showPicTab('%s')", Base64Encoder.encode(placeholderHtml)), callback);
                        }

                        if (tab.h() != null && tab.h().equals("Online")) {
                            DictBoxApp.logEvent("dt_online_dict", 1.0);
                            MainActivity.this.setOnlineMode(true);
                            MainActivity.this.setEmptyViewVisible(true);
                            // The translation target comes from findTranslation on the tab's i()
                            // text and is loaded into tapModeWebView, not mainWebView.
                            meaning = MainActivity.this.findTranslation(tab.i().toString());
                            if (tab.i() != null) {
                                DictBoxApp.logEvent("dt_" + tab.i().toString(), 1.0);
                            }

                            MainActivity.this.adBlocked = true;
                            MainActivity.this.tapModeWebView.loadUrl(meaning);
                        }

                        MainActivity.this.isSpeaking = false;
                    }

                }

                @Override
                public void c(TabLayout.h_2 tab) {
                    Log.v("", "");
                }
            });
        }

        // Tabs are rebuilt only when a word is set and no data load task is running; otherwise the
        // existing tabs are kept and only visibility and scroll are reset.
        if (this.currentWord2 != null && DictBoxApp.getInstance().dataLoadTask == null) {
            this.tabLayout.z();
            this.setOnlineMode(false);
            // A tapModeWebView left from an earlier online tab is taken out of the floating panel
            // and the empty view hidden before the new tabs are built.
            if (this.tapModeWebView != null) {
                this.floatingPanel.removeView(this.tapModeWebView);
                this.setEmptyViewVisible(false);
            }

            this.tabAll = this.tabLayout.w().s(this.getString(R.string.tab_all));
            this.tabLayout.c(this.tabAll);
            if (DictionaryLoader.getDbgDict() != null) {
                String answerContent = DictionaryLoader.getDbgDict().getMainHtml(this.currentWord2);
                String synContent = DictionaryLoader.getDbgDict().getSynonymsHtml(this.currentWord2);
                String relatedContent = null;
                if (DictionaryLoader.getCamDict() != null) {
                    relatedContent = DictionaryLoader.getCamDict().getMainHtml(this.currentWord2);
                }

                // Each extra tab is added only when its content is non-null and non-empty. The
                // related tab also requires getCamDict() to be non-null, because relatedContent
                // stays null without it.
                if (answerContent != null && answerContent.length() > 0) {
                    this.currentTab = this.tabLayout.w().s(this.getString(R.string.tab_def));
                    this.tabLayout.c(this.currentTab);
                }

                if (synContent != null && synContent.length() > 0) {
                    this.tabSynonyms = this.tabLayout.w().s(this.getString(R.string.tab_syn));
                    this.tabLayout.c(this.tabSynonyms);
                }

                if (DictionaryLoader.getCamDict() != null && relatedContent != null && relatedContent.length() > 0) {
                    this.currentTab2 = this.tabLayout.w().s(this.getString(R.string.tab_related));
                    this.tabLayout.c(this.currentTab2);
                }
            }

            this.onlineDicts = this.parseTranslations();
            if (this.onlineDicts.size() > 0) {
                for (int i = 0; i < this.onlineDicts.size(); ++i) {
                    Bookmark bm = (Bookmark)this.onlineDicts.get(i);
                    // Online tabs come last, after All and the content tabs, in the order returned
                    // by parseTranslations; each is given "Online" through r(), which the listener
                    // checks with h().
                    TabLayout.h_2 tab = this.tabLayout.w().s(bm.title).r("Online");
                    this.tabLayout.c(tab);
                }
            }
        }

        // The strip is shown if at least one tab exists. Once rebuilt it always has the All tab;
        // with no rebuild the current count decides.
        if (this.tabLayout.getTabCount() >= 1) {
            this.tabLayout.setVisibility(0);
        } else {
            this.tabLayout.setVisibility(8);
        }

        this.tabLayout.scrollTo(0, 0);
    }

    public JSONArray getDictOrderJson() {
        try {
            // If the order key is missing or unreadable, an empty array is returned, so callers
            // never get null.
            return DictBoxApp.getPreferences().getJSONArray(Constants.KEY_DICT_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public void trackAppView() {
        // Passes the package name to the app tracker's i() and a hit built by AppViewBuilder to
        // its d().
        Tracker tracker = DictBoxApp.getInstance().getTracker(DictBoxApp.TrackerType.APP_TRACKER);
        tracker.i(this.getPackageName());
        tracker.d((new HitBuilders.AppViewBuilder()).a());
    }

    /**
     * Modes passed to setWordAdapter; every call shown here uses NORMAL.
     */
    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }
}
