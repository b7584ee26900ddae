/*
 * Hosts an in-app web browser where the user opens a stored or typed site, selects text on the
 * page and looks it up in the app's dictionaries. The activity starts with HistoryFragment, which
 * lists stored site entries and opens a LookupFragment for a chosen or typed URL, adding it to the
 * back stack. When an action mode starts, the activity adds a "DB Translate" item whose click
 * posts a TRANSLATE_NOW DictEntry on the default EventBus. The LookupFragment, registered between
 * onStart and onStop, reads the page selection, fills the quick lookup field and loads a bundled
 * meaning page; when that page finishes loading, the dictionary search runs and the result HTML is
 * injected through JavaScript calls. Text-to-speech is created in onCreate, receives
 * TRY_PLAY_OFFLINE events and is shut down in onDestroy.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.material.snackbar.Snackbar;
import com.dalvifen.dictbox.AbstractDictionary;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.TtsManager;
import com.dalvifen.dictbox.TtsSoundPlayer;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordTranslator;
import com.dalvifen.dictbox.model.AppStore;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictbox.model.HistoryItem;
import com.dalvifen.dictbox.model.ItemComparator;
import com.dalvifen.dictbox.model.SiteEntry;
import com.dalvifen.dictbox.model.SiteList;
import com.dalvifen.dictboxxth.R;

import app.adapter.HistoryAdapter;
import app.util.Base64Encoder;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds the TtsManager and the current action mode, and relays events between the action bar and
 * the fragment shown in R.id.fragment_content.
 */
public class WebBrowserActivity extends BaseActivity implements TextToSpeech.OnInitListener {

    /**
     * Kept so finishActionMode can close the selection menu once LookupFragment has read the
     * selected text.
     */
    ActionMode actionMode;
    
    /**
     * Seeds the shared site list from the bundled preset JSON under pre_sites/, with the file name
     * chosen by localizedFileName, but only when the list is empty, so existing entries are never
     * replaced; the preset list is fetched on every call even when it is not used.
     */
    private void initSites() {
        SiteList sites = AppStore.getInstance().sites;
        String siteName = AppStore.getInstance().localizedFileName("english_sites.json");
        SiteList newSites = AppStore.getInstance().getSiteList("pre_sites/" + siteName);
        if (sites.size() == 0) {
            for (int i = 0; i < newSites.items.size(); i++) {
                SiteEntry siteEntry = newSites.items.get(i);
                sites.add(siteEntry.getTitle(), siteEntry.url());
            }
        }
    }
    
    /**
     * Called by LookupFragment after each newly loaded page; the Snackbar is anchored to the
     * coordinator layout in the activity's own content view.
     */
    public void showSelectTextHint() {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        Snackbar.make(coordinatorLayout, "Select a text to translate", Snackbar.LENGTH_LONG)
                .show();
    }
    
    /**
     * Adds a custom item with id 0 to every action mode this activity starts, and stores the mode
     * so finishActionMode can close it.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        final Menu menu = mode.getMenu();
        actionMode = mode;
        menu.add(Menu.NONE, 0, 0, "DB Translate")
                .setEnabled(true)
                .setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning false leaves the click unconsumed, so the action mode's own
                        // callback can still receive it after the translate request is posted.
                        if (item != null && item.getTitle() != null && item.getTitle().equals("DB Translate")) {
                            // Trigger the translate request to LookupFragment
                            requestTranslate();
                        }
                        return false;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onActionModeStarted(mode);
    }
    
    /**
     * Exceptions from the superclass are caught so the TTS data-check result below is still
     * forwarded to the TtsManager when it exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception ex) {

        }
        if (tts != null) {
            tts.onTtsCheckResult(requestCode, resultCode, data, this, this);
        }
    }
    
    /**
     * Back first moves through the page history of a visible LookupFragment; only when its web
     * view cannot go back does the default handling pop the back stack to HistoryFragment or
     * finish the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFrg = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (currentFrg != null) {
            if (currentFrg instanceof LookupFragment) {
                LookupFragment lookupFrg = (LookupFragment) currentFrg;
                if (lookupFrg.canGoBack()) {
                    lookupFrg.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }
    
    /**
     * Lists saved site entries, with a search box that doubles as an address bar and an edit
     * toggle that switches the adapter's mode; it is the activity's first fragment.
     */
    public static class HistoryFragment extends Fragment implements HistoryAdapter.ItemListener {
        SearchView searchView;
        ListView listView;
        MenuItem editMenuItem;
        /**
         * Toggled from the options menu and copied into each new adapter, so rebuilt lists keep
         * the current mode.
         */
        boolean editMode = false;
        
        /**
         * Rebuilds the adapter from a shallow copy of the History site list, so sorting with
         * ItemComparator never reorders the stored list; called on resume and after each edit
         * toggle.
         */
        private void loadHistory() {
            SiteList historyList = AppStore.getInstance().getSiteList("History");
            // The raw cast lets clone be called on items; every element must be a HistoryItem, or
            // toArray below throws ArrayStoreException.
            ArrayList<HistoryItem> list = (ArrayList<HistoryItem>) ((ArrayList) historyList.items).clone();
            Collections.sort(list, new ItemComparator());
            
            HistoryAdapter adapter = new HistoryAdapter(this.getContext(), list.toArray(new HistoryItem[0]));
            adapter.editMode = editMode;
            adapter.setListener(this);
            this.listView.setAdapter(adapter);
        }
        
        /**
         * Adapter callback: removes the entry from the stored History list, then rebuilds the
         * adapter the same way loadHistory does.
         */
        @Override
        public void onRemoveSite(String title, String url) {
            SiteList historyList = AppStore.getInstance().getSiteList("History");
            historyList.remove(title, url);

            ArrayList<HistoryItem> list = (ArrayList<HistoryItem>) ((ArrayList) historyList.items).clone();
            Collections.sort(list, new ItemComparator());
            
            HistoryAdapter adapter = new HistoryAdapter(this.getContext(), list.toArray(new HistoryItem[0]));
            adapter.editMode = editMode;
            adapter.setListener(this);
            this.listView.setAdapter(adapter);
        }
        
        /**
         * Every tapped entry goes through this age warning; only the positive button opens the
         * page, and the negative button just closes the dialog.
         */
        void confirmAdultSite(final String url) {
            DialogInterface.OnClickListener actionListener;
            actionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            openUrl(url);
                            break;
                    }
                }
            };
    
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage("This site may contain the contents which may not suitable for teen or teenager. Make sure you are over 17+ age!")
                    .setPositiveButton("Sure", actionListener)
                    .setNegativeButton("Not yet", actionListener)
                    .show();
        }
        
        /**
         * Replaces the list with a new LookupFragment for the URL, passed under the "url" argument
         * that LookupFragment.onCreate reads; the back stack entry lets Back return to the list.
         */
        void openUrl(String url) {
            Fragment lookupFrg = new LookupFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            lookupFrg.setArguments(args);
            
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, lookupFrg);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
            // fragment.
            setHasOptionsMenu(true);
        }
        
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.fragment_history_site, menu);
            // Kept so the edit toggle can switch the item's title between edit and done.
            editMenuItem = menu.findItem(R.id.action_edit);
            super.onCreateOptionsMenu(menu, inflater);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result = inflater.inflate(R.layout.fragment_web_favourite, container, false);
    
            listView = (ListView) result.findViewById(R.id.listWords);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Adapter items are cast to SiteEntry, and their url() is the address that is
                    // confirmed and opened.
                    SiteEntry entry = (SiteEntry) listView.getAdapter().getItem(position);
                    String url = entry.url();
                    confirmAdultSite(url);
                }
            });
    
            searchView = (SearchView)result.findViewById(R.id.searchView);
            searchView.setFocusable(false);
    
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }
        
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (query != null && query.length() > 0) {
                        String searchTxt = query;
                        String searchUrl;
                        if (searchTxt.startsWith("http://") || searchTxt.startsWith("https://")) {
                            searchUrl = searchTxt;
                        } else {
                            searchUrl = "http://" + searchTxt;
                        }
                        openUrl(searchUrl);
                    }
                    return true;
                }
            });
            
            return result;
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Handle item selection
            switch (id) {
                case R.id.action_edit: {
                    // Editing hides the search box and leaving edit mode shows it again; the list
                    // is reloaded either way so the new adapter receives the mode.
                    editMode = !editMode;
                    if (editMenuItem != null) {
                        if (editMode) {
                            editMenuItem.setTitle(getString(R.string.action_done));
                            if (searchView != null) {
                                searchView.setVisibility(View.GONE);
                            }
                        } else {
                            editMenuItem.setTitle(getString(R.string.action_edit));

                            if (searchView != null) {
                                searchView.setVisibility(View.VISIBLE);
                            }
                            
                        }
                    }
                    loadHistory();
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // Reloads on every resume so the list reflects changes made while another fragment was
            // shown.
            loadHistory();
        }
        
    }
    
    /**
     * Shows a page in meaningWebView and, on request, a quick lookup panel whose own web view
     * loads a bundled meaning page; once that page finishes loading, the selected word is searched
     * in every dictionary and the rendered sections are pushed into it through JavaScript calls.
     */
    public static class LookupFragment extends Fragment {
        WebView meaningWebView;
        WebView quickLookupWebView;
        ImageButton hideButton;
        ViewGroup quickLookupLayout;
        ViewGroup middleBar;
        RelativeLayout progressView;
        EditText quickLookupEdit;
        ImageButton bookmarkButton;
        String meaningTemplate;
        /**
         * Default start page, replaced in onCreate by the url argument.
         */
        String currentUrl = "https://vnexpress.net";
        /**
         * Sections from the last quick lookup search; addDefaultResult may insert a translator
         * section at index 0.
         */
        List lookupResults;
        boolean pending = false;
        // URL of the last page finished in the main web view
        String loadedPage = "";
        LayoutInflater inflater;
    
        /**
         * Calls WebView.onPause reflectively on the main web view, printing any reflection
         * failure; used from onDestroy before the reference is dropped.
         */
        private void pauseWebView() {
            if (meaningWebView != null) {
                try {
                    Class.forName("android.webkit.WebView")
                            .getMethod("onPause", (Class[]) null)
                            .invoke(meaningWebView, (Object[]) null);
            
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        
        private void setQuickLookupVisible(boolean visible) {
            if (visible) {
                quickLookupLayout.setVisibility(View.VISIBLE);
            }else {
                quickLookupLayout.setVisibility(View.GONE);
            }
        }
        
        /**
         * Shows a filled or empty star depending on whether the quick lookup word is in the
         * bookmarks list; with an empty field the icon stays as it is.
         */
        private void updateBookmarkIcon() {
            String enteredWord = quickLookupEdit.getText().toString();
            if (enteredWord.length() <=0 ) {
                return;
            }
            if (enteredWord.length() > 0) {
                if (WordListManager.getInstance().bookmarks.containsWord(enteredWord)) {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                }else {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
                }
            }
            
            
        }
        
        /**
         * Adds a translation section at the top when the search produced no section that counts as
         * a local result; remote dictionaries and dictionaries whose A and z fields both equal en
         * do not count.
         */
        private void addDefaultResult(String word) {
            // With no results list or no word there is nothing to add to.
            if (lookupResults == null) {
                return;
            }
            
            if (word == null) {
                return;
            }
            
            boolean hasDefaultResult = false;
            
            for (Section sec : (List<Section>)lookupResults) {
                if (sec.dictionary.isRemote()) {
                    continue;
                }
                if (sec.dictionary.A.equals("en") && sec.dictionary.z.equals("en")) {
                    continue;
                }
                hasDefaultResult = true;
            }
            if (hasDefaultResult) {
                return;
            }
            // No offline dictionary other than English-English gave a result, so add a translation
    
            String firstTrans = DictBoxApp.getInstance().getLanguageCode();
            String secondTrans;
            
            // Example with app language fr: if bestMatchDefault returns fr or null, secondTrans
            // becomes fr and firstTrans en; if it returns en, secondTrans is en and firstTrans
            // stays fr, so one side is en and the other is the app language.
            if ((firstTrans != null) && (!firstTrans.equals("en"))) {
                String bestTrans = DictionaryManager.getInstance().bestMatchDefault(word, Arrays.asList("en", firstTrans));
                if (bestTrans == null) {
                    bestTrans = firstTrans;
                }
                if (!bestTrans.equals("en")) {
                    secondTrans = firstTrans;
                    firstTrans = "en";
                }else {
                    secondTrans = "en";
                }
            }else {
                // With English or no app language: if en is not the best match, secondTrans is the
                // best match among the source languages plus en, falling back to en, and
                // firstTrans is en; otherwise firstTrans is the first target language, or en, and
                // secondTrans is en.
                String bestTrans = DictionaryManager.getInstance().bestMatchDefault(word, Arrays.asList("en"));
                if ((bestTrans == null) || (!bestTrans.equals("en"))) {
                    List bestLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                    bestLangs.add("en");
                    secondTrans = DictionaryManager.getInstance().bestMatchDefault(word, bestLangs);
                    firstTrans = "en";
                    if (secondTrans == null) {
                        secondTrans = "en";
                    }
                }else {
                    List targetLangs = DictionaryManager.getInstance().getTargetLanguages(true);
                    if (targetLangs != null && targetLangs.size() > 0) {
                        firstTrans = (String) targetLangs.get(0);
                    }else {
                        firstTrans = "en";
                    }
                    secondTrans = "en";
                }
            }
            
            // Both sides en means nothing worth translating, for example app language en with no
            // target languages available.
            if (firstTrans.equals("en") && secondTrans.equals("en")) {
                return;
            }
            
            final Section sec = new Section();
            sec.title = word;
            // The pair is passed as secondTrans then firstTrans, and the translation is obtained
            // by a direct call before the section is inserted.
            WordTranslator translator = new WordTranslator(this.getContext(), secondTrans, firstTrans, true);
            sec.dictionary = translator;
            
            String resultStr = translator.translate(word);
            
            // HTML-escaped so markup characters in the translation show as text in the section
            // body.
            sec.body = StringEscapeUtils.escapeHtml4(resultStr);
            lookupResults.add(0, sec);
        }
        
        /**
         * Handles results from remote WordTranslator lookups: a null result is ignored; otherwise
         * the word and its translation are either injected into that dictionary's section or the
         * section is hidden, with ids derived from dictId.
         */
        private void pushMeaningToWebView(AbstractDictionary dict, String word, boolean onlySource, Object result,  final String dictId) {
            // The cast requires a WordTranslator, which the only caller checks with instanceof.
            WordTranslator translator = (WordTranslator) dict;
            if (result != null) {
                // Both the word and the result are HTML-escaped, and the span's lang attribute
                // carries translator.targetLang.
                String wordDesc = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>", StringEscapeUtils.escapeHtml4(word), translator.targetLang, StringEscapeUtils.escapeHtml4((String)result));
                if (onlySource) {
                    // Base64 keeps quotes in the HTML from breaking the single-quoted JavaScript
                    // arguments.
                    String meaningString = Base64Encoder.encode(wordDesc);
                    String meaningInfo = String.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');",  dictId + "-def", meaningString ,  dictId, dictId);
                    quickLookupWebView.loadUrl(meaningInfo);
                }else {
                    String hideCommand = String.format("javascript:hideDictMeaning('%s');",  dictId);
                    quickLookupWebView.loadUrl(hideCommand);
                }
            }
        }
        
        /**
         * Adds or removes the quick lookup word in the bookmarks, saves at once and refreshes the
         * star; an empty field does nothing.
         */
        private void toggleBookmark() {
            String enteredWord = quickLookupEdit.getText().toString();
            if (enteredWord.length() <=0 ) {
                return;
            }
            
            if (WordListManager.getInstance().bookmarks.containsWord(enteredWord)) {
                WordListManager.getInstance().bookmarks.deleteWord(enteredWord);
                WordListManager.getInstance().bookmarks.save(true);
                updateBookmarkIcon();
            }else {
                WordListManager.getInstance().bookmarks.logWord(enteredWord);
                WordListManager.getInstance().bookmarks.save(true);
                updateBookmarkIcon();
            }
        }
        
    
        /**
         * The spoken word is the trimmed quick lookup field, and text, which the speaker button
         * passes as null, goes along as the second argument; nothing plays when the field is
         * empty.
         */
        public void speak(String text) {
            String phoneticString = null;
            
            if (quickLookupEdit != null) {
                phoneticString = quickLookupEdit.getText().toString().trim();
            }
            
            if (phoneticString != null && phoneticString.length() > 0) {
                TtsSoundPlayer.getInstance().playWord(phoneticString, text, true, false, 0L);
            }
        }
        
        /**
         * The web view is paused before the reference is cleared, after which canGoBack returns
         * false and goBack does nothing.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            pauseWebView();
            meaningWebView = null;
        }
    
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires arguments holding url, as set by HistoryFragment.openUrl; without them
            // getArguments() is null and this line throws.
            currentUrl = getArguments().getString("url");
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.inflater = inflater;
            ViewGroup result;
            result = (ViewGroup) inflater.inflate(R.layout.fragment_web_browser, container, false);
            
            progressView = (RelativeLayout) result.findViewById(R.id.progressView);
            
            meaningWebView = (WebView) result.findViewById(R.id.webViewMeaning);
            meaningWebView.setWebChromeClient(new WebChromeClient());
            meaningWebView.getSettings().setAllowFileAccess(true);
            // Both web views share the LookupWebViewClient type, which tells them apart in
            // onPageFinished by identity.
            meaningWebView.setWebViewClient(new LookupWebViewClient());
            meaningWebView.getSettings().setJavaScriptEnabled(true);
    
            // Loading starts here, and the progress overlay is hidden when the page finishes.
            meaningWebView.loadUrl(currentUrl);
            
            quickLookupLayout = (ViewGroup)result.findViewById(R.id.layoutQuickLookupView);
            // The panel stays hidden until showQuickLookup makes it visible.
            quickLookupLayout.setVisibility(View.GONE);
            
            hideButton = (ImageButton)result.findViewById(R.id.buttonHideQuickLookupView);
            
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setQuickLookupVisible(false);
                }
            });
            
            quickLookupWebView = (WebView) result.findViewById(R.id.webViewQuickLookup);
            quickLookupWebView.setWebChromeClient(new WebChromeClient());
            quickLookupWebView.getSettings().setAllowFileAccess(true);
            quickLookupWebView.setWebViewClient(new LookupWebViewClient());
            quickLookupWebView.getSettings().setJavaScriptEnabled(true);
            
            ImageButton speakerButton = (ImageButton) result.findViewById(R.id.buttonQuickSpeaker);
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    speak(null);
                }
            });
            quickLookupEdit = (EditText) result.findViewById(R.id.editTextQuickLookup);
            
            // Disabled, so within this code the field is filled only from the page selection.
            quickLookupEdit.setEnabled(false);
            
            // Read once per view creation; buildMeaningHtml fills its placeholders for each
            // section.
            meaningTemplate = ApiUtils.readAsset("js/meaning_template.html");
    
            middleBar = (ViewGroup)result.findViewById(R.id.layoutMiddleBar);
            
            bookmarkButton = (ImageButton) result.findViewById(R.id.buttonBookmarkAddRemove);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBookmark();
                }
            });
            return result;
        }
    
        @Override
        public void onStart() {
            super.onStart();
            // Registered only while started, so TRANSLATE_NOW events reach this fragment only
            // then.
            EventBus.getDefault().register(this);
        }
    
        @Override
        public void onStop() {
            super.onStop();
            
            EventBus.getDefault().unregister(this);
        }
        
        
        /**
         * Consulted by the activity's onBackPressed; returns false once the web view reference has
         * been cleared.
         */
        public boolean canGoBack() {
            if (meaningWebView != null) {
                return meaningWebView.canGoBack();
            }
            return false;
        }
        
        
        /**
         * Concatenates one filled template part per section after cleaning that section's HTML
         * with Jsoup; remote dictionaries get a hidden part and an asynchronous lookup whose
         * result is later pushed into the quick lookup view.
         */
        public String buildMeaningHtml(List results, String word, WebView webview) {
            String resultString = "";
            
            for (Section sec : (List<Section>) results) {
                final Document doc = Jsoup.parse(sec.toHtml());
                Elements imgElements = doc.select("img");
                for (Element element : imgElements) {
                    // When the dictionary's C flag is false, images are dropped unless their class
                    // starts with db; when it is true, each src is rewritten under res/ beside the
                    // dictionary's t path, so t of /x/dict.db and src a.png give /x/res/a.png.
                    if (!sec.dictionary.C) {
                        if ((element.attr("class") != null) &&
                                (element.attr("class").indexOf("db") == 0)) {
                        }else {
                            element.remove();
                        }
                    }else {
                        String imgSrc = element.attr("src");
                        if (imgSrc != null) {
                            imgSrc = FilenameUtils.getFullPath(sec.dictionary.t) + "res/" + imgSrc;
                            element.attr("src", imgSrc);
                        }
                    }
                }
                
                // For one named dictionary, bold, link and line-break elements are removed here
                // and the text " by " is removed below.
                if (sec.dictionary.n().equals("shabdkosh")) {
                    
                    Elements bs = doc.select("b");
                    for (Element b : bs) {
                        b.remove();
                    }
                    Elements as = doc.select("a");
                    for (Element a : as) {
                        a.remove();
                    }
                    Elements brs = doc.select("br");
                    for (Element br : brs) {
                        br.remove();
                    }
                }
                
                String html = doc.body().html();
                
                if (sec.dictionary.n().equals("shabdkosh")) {
                    html = html.replace(" by ", "");
                }
                
                // String.replace fills every occurrence of each placeholder; only the word is
                // escaped, while the meaning is inserted as HTML.
                String part = meaningTemplate.replace("__DICT_ID__", sec.dictionary.n());
                
                if (sec.dictionary.isRemote()) {
                    part = part.replace("__DISPLAY__", "display:none;");
                }else {
                    part = part.replace("__DISPLAY__", "display:block;");
                }
                
                part = part.replace("__DICT_NAME__", sec.dictionary.getName());
                part = part.replace("__DICT_WORD__", StringEscapeUtils.escapeHtml4(sec.title));
                part = part.replace("__DICT_MEANING__", html);
                resultString += part;
    
                // Remote sections are looked up again asynchronously; results from the predicts,
                // extra and English dictionaries and all errors are ignored, and only
                // WordTranslator results reach pushMeaningToWebView.
                if (sec.dictionary.isRemote()) {
                    ((AbstractDictionary) sec.dictionary).lookupAsync(word, new AbstractDictionary.DictionaryListener() {
                                @Override
                                public void onResult(AbstractDictionary dict, String resultWord, Object result, boolean onlySource) {
                                    if ((dict == DictionaryManager.getInstance().predictsDict)
                                            || (dict == DictionaryManager.getInstance().extraDict)
                                            || ((dict != null) && (dict == DictionaryManager.getInstance().enDict))) {
                                    }else {
                                        if (dict != null) {
                                            if (dict instanceof WordTranslator) {
                                                // Passes the searched word rather than resultWord,
                                                // and dict.n() as the section id.
                                                pushMeaningToWebView(dict, word, onlySource, result, dict.n());
                                            }
                                        }
                                    }
                                }
                
                                @Override
                                public void onError(AbstractDictionary dict, String errorWord) {
                                }
                            });
                }
            }
            return resultString;
        }
        
        public void goBack() {
            if (meaningWebView != null) {
                meaningWebView.goBack();
            }
        }
        
        /**
         * Loading this bundled page into the quick lookup view is what triggers the search in
         * onPageFinished.
         */
        public String getMeaningPageUrl() {
            return "file:///android_asset/js/meaning.html";
        }
        
        /**
         * Sends the built HTML as Base64 through setMeaningContent with an empty predictions
         * array, then switches to tap mode and scrolls to the top; these javascript: calls need
         * the meaning page loaded, which is why onPageFinished calls this.
         */
        public void showMeanings(List results, WebView webview,String word, boolean addToHistory) {
            if (results == null) {
                return;
            }
            
            // The quick lookup path passes false, so selected words are not added to history from
            // there.
            if (addToHistory && word != null && word.length() >0) {
                WordListManager.getInstance().addToHistory(word);
            }
            
            updateBookmarkIcon();
            
            String resultString = buildMeaningHtml(results, word, webview);
            JSONArray predictions = new JSONArray();
            String base64Str = Base64Encoder.encode(resultString);
    
            webview.loadUrl(String.format("javascript:setMeaningContent('%s','%s');", base64Str, predictions.toString() ));
            webview.loadUrl(String.format("javascript:switchToTapMode(null);"));
            webview.loadUrl(String.format("javascript:scrollToTopPage();"));
        }
    
        /**
         * Only TRANSLATE_NOW, posted by the activity's translate item, starts a lookup; other
         * events are ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(DictEntry dictEntry){
            if (dictEntry != null)  {
                if (dictEntry.word.equals("TRANSLATE_NOW") ) {
                    translateSelection();
                }
            }
        }
        
    
        // Looks up the text selected in the page
        private void translateSelection() {
            // The result arrives JSON-encoded, so a selection comes back as a quoted string;
            // stripping the listed characters from both ends removes those quotes too, turning
            // "hello," into hello.
            meaningWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value != null && value.trim().length() > 0) {
                        String trimmedText = StringUtils.strip(value, ".,?'\";:!|/()[]{}-_");
                        quickLookupEdit.setText(trimmedText.trim());
                        
                        // Passes the inverse of the auto-translate preference, which defaults to
                        // true; showQuickLookup shows the panel and loads the meaning page in
                        // either case.
                        boolean showQuickLookup = !(DictBoxApp.getPreferences().optBoolean(PrefKeys.KEY_AUTO_TRANSLATE, true));
                        showQuickLookup(showQuickLookup);
                    }
                    // The selection menu is closed whether or not any text was selected.
                    if (getActivity() != null) {
                        ((WebBrowserActivity) getActivity()).finishActionMode();
                    }
                }
            });
            
        }
    
        /**
         * Returns early only when getText() is null; after that, loading the meaning page starts
         * the search in onPageFinished.
         */
        public void showQuickLookup(boolean translateOnNull) {
            if (quickLookupEdit.getText() == null) {
                return;
            }

            setQuickLookupVisible(true);
            quickLookupWebView.loadUrl(getMeaningPageUrl());
        }
        
        /**
         * Inner class so it can reach the fragment's views and fields; each web view gets its own
         * instance.
         */
        private class LookupWebViewClient extends WebViewClient {
            
            /**
             * Adds the main page's title and URL to the shared site store; pages with an empty or
             * missing title are skipped.
             */
            private void recordHistory() {
                if ((meaningWebView != null) && (meaningWebView.getTitle() != null) && (meaningWebView.getTitle().length() >0 )) {
                    AppStore.getInstance().sites.add(meaningWebView.getTitle(), meaningWebView.getUrl());
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (view == meaningWebView) {
                    // loadedPage filters repeated finish callbacks, so recording and the hint
                    // happen once per new URL, and reloading the same URL is not recorded again.
                    if (!loadedPage.equals(url)) {
                        recordHistory();
                        loadedPage = url;
                        if (getActivity() != null) {
                            ((WebBrowserActivity) getActivity()).showSelectTextHint();
                        }
                    }
    
                    
                    // Hides the overlay that shouldOverrideUrlLoading shows, on every finish in
                    // the main view.
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    
                }else if (view == quickLookupWebView) {
                    if (quickLookupEdit.getText() != null) {
                        String word = quickLookupEdit.getText().toString();
                        // The search runs in this callback; an exception from addDefaultResult is
                        // printed and the results are still shown.
                        lookupResults = DictionaryManager.getInstance().searchDetailedAll(word);
                        try {
                            addDefaultResult(word);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        showMeanings(lookupResults, quickLookupWebView, word,false);
                    }
                    if (middleBar != null) {
                        middleBar.invalidate();
                    }
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String urlNewString) {
                // dbevent:// links in the quick lookup view call the public method of this fragment named in the link
                if (urlNewString.contains("dbevent://")) {
                    if (view != quickLookupWebView) {
                        return true;
                    }
                    urlNewString = urlNewString.replace("dbevent://", "");
                    String[] names = urlNewString.split("&");
                    String functionName = names[0];
                    String functionParams = null;
                    if (names.length > 1) {
                        functionParams = names[1];
                    }
                    Method method;
                    try {
                        method = LookupFragment.class.getMethod(functionName,
                                new Class[]{WebView.class, String.class});
                        method.invoke(LookupFragment.this, new Object[]{view, functionParams});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }else {
                    // Other navigations show the progress overlay and fall back to the default
                    // handling, so the web view loads them itself.
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                }
                return super.shouldOverrideUrlLoading(view, urlNewString);
            }
        }
    }
    

    
    /**
     * Creates the TtsManager before the TTS data check, since onInit and onActivityResult forward
     * to it; HistoryFragment is added without a back stack entry, so Back from it leaves the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        // Enables the Up arrow, which onOptionsItemSelected treats as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
        tts = new TtsManager();
        tts.checkTtsData(true, this, this);
        
        initSites();
        

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        HistoryFragment frg = new HistoryFragment();
        ft.add(R.id.fragment_content, frg);
        
        ft.commit();
        
    }
    
    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
    
    
    /**
     * Created in onCreate with this activity as listener; the null checks in the callbacks cover
     * calls made before it exists.
     */
    TtsManager tts;
    @Override
    public void onInit(int status) {
        if (tts != null) {
            tts.onTtsInit(status);
        }
    }
    
    /**
     * Speaks TRY_PLAY_OFFLINE entries using their phonetic and meaning fields; TRANSLATE_NOW also
     * arrives here but is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry dictEntry){
        if (dictEntry.word.equals("TRY_PLAY_OFFLINE") ) {
            if (tts != null) {
                tts.speak(dictEntry.phonetic, dictEntry.meaning, true);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // Up acts like Back, so a LookupFragment first goes back through its page history.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
    
        return true;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        registerEventBus();
    }
    
    /**
     * Saves the site store on every stop, printing any failure, so recorded pages persist before
     * the bus is unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            AppStore.getInstance().save();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        unregisterEventBus();
    }
    
    /**
     * Called by LookupFragment after it has read the selection, which closes the selection menu.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    
    /**
     * Unregistering first keeps a repeated call from failing, since EventBus rejects registering
     * the same subscriber twice.
     */
    public void registerEventBus() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }
    
    /**
     * The activity and any started LookupFragment both receive this entry, and only the fragment
     * acts on it.
     */
    private void requestTranslate() {
        DictEntry dictEntry = new DictEntry("TRANSLATE_NOW");
        EventBus.getDefault().post(dictEntry);
    }
    
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

   
}
