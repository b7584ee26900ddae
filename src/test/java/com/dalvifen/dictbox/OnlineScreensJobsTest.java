/*
 * Drives the app's online screens end to end under Robolectric against a local app server that is
 * started again before each test. RecordingWebView replaces the WebView shadow so that each
 * loadUrl call is added, together with the WebView that made it, to one shared static list.
 * webViewThatLoaded searches that list to find which WebView a screen used. Because no JavaScript
 * runs, the tests then fire the page-finished callback and the script replies themselves. Helpers
 * save the web-dictionary preference, build the online-dictionaries intent and turn a dictionary's
 * asynchronous lookup into a blocking call.
 */
package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.AppServerSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictbox.model.SiteEntry;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.RelatedAppActivity;
import com.dalvifen.dictbox.model.MoreAppInfo;
import com.dalvifen.dictboxxth.R;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import appserver.AppServer;

/** F1-F5: the browser, web dictionaries, pictures, more apps and remote dictionaries, served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineScreensJobsTest.RecordingWebView.class)
public class OnlineScreensJobsTest {
    /** Every page or script the app hands to any WebView, in order (a WebView runs no JavaScript here). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Shared by all WebViews and all tests, so it is cleared before each test; each entry is a
         * two-element array of the WebView and its URL string, in call order.
         */
        static final List<Object[]> loads = new ArrayList<>();
        /**
         * Robolectric injects the WebView this shadow belongs to, so a recorded load can be traced
         * back to its view.
         */
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            // Calling super afterwards keeps the base shadow's own record, which the tests read
            // through getLastLoadedUrl.
            loads.add(new Object[] {real, url});
            super.loadUrl(url);
        }
    }

    /**
     * Root URL returned when the server starts; paths that begin with '/' are appended to it.
     */
    String base;

    @Before
    public void startServer() throws Exception {
        // Cleared first so that webViewThatLoaded cannot match a load left over from an earlier
        // test.
        RecordingWebView.loads.clear();
        WordListManager.instance = null; // the word lists of this run's app
        // Started after the resets; each test builds its expected URLs from the returned base.
        base = AppServerSupport.startServer();
    }

    /**
     * Returns the WebView of the first recorded load whose URL equals the given one exactly, so a
     * URL loaded twice gives the earliest view; with no match it fails the test and reports how
     * many loads were seen.
     */
    static WebView webViewThatLoaded(String url) {
        for (Object[] load : RecordingWebView.loads)
            if (load[1].equals(url))
                return (WebView) load[0];
        throw new AssertionError("nothing loaded " + url + " in " + RecordingWebView.loads.size() + " loads");
    }

    @Test
    public void browserSitesHistoryAndASelectionLookedUpIntoTheQuickPanel() throws Exception {
        AppServerSupport.launchApp(); // the bundled dictionaries, as on the first run
        // The main screen's menu starts it with no extras.
        WebBrowserActivity activity = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent(DictBoxApp.getInstance(), WebBrowserActivity.class)).setup().get();
        ListView sites = activity.findViewById(R.id.listWords);
        // There are exactly the two start sites, since launchApp gives a first-run state.
        assertEquals(2, sites.getAdapter().getCount());
        // The two start sites are stamped with the time they were added: either may come first.
        int storiesRow = ((SiteEntry) sites.getAdapter().getItem(0)).getTitle().equals("English news") ? 1 : 0;
        assertEquals("Short stories", ((SiteEntry) sites.getAdapter().getItem(storiesRow)).getTitle());

        // Open the stories site, confirming the age warning.
        shadowOf(sites).performItemClick(storiesRow);
        // The age warning is a dialog; its positive button goes on to open the site.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread, so the page load gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        String stories = base + "/sites/stories.html";
        WebView page = webViewThatLoaded(stories);
        // The shadow WebView never finishes a load on its own, so the test calls the client's
        // onPageFinished itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, stories);

        // "DB Translate" on a selection: the page gives the selected text, the panel shows its meanings.
        EventBus.getDefault().post(new DictEntry("TRANSLATE_NOW"));
        // Answers the JavaScript the page was asked to evaluate, as a JSON string literal; the
        // trailing comma in the selection still leads to a lookup of 'apple', as the later
        // assertions show.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"apple,\"");
        WebView panel = activity.findViewById(R.id.webViewQuickLookup);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutQuickLookupView).getVisibility());
        // The panel first loads a bundled asset page, and the meanings are pushed into it only
        // after that page finishes.
        assertEquals("file:///android_asset/js/meaning.html", shadowOf(panel).getLastLoadedUrl());
        shadowOf(panel).getWebViewClient().onPageFinished(panel, "file:///android_asset/js/meaning.html");
        // Keeps the last setMeaningContent call made on the panel; the text between its first two
        // single quotes is Base64, decoded here as UTF-8 HTML.
        String script = "";
        for (Object[] load : RecordingWebView.loads)
            if (load[0] == panel && ((String) load[1]).startsWith("javascript:setMeaningContent('"))
                script = ((String) load[1]).split("'")[1];
        String meanings = new String(Base64.getDecoder().decode(script), StandardCharsets.UTF_8);
        // The HTML must carry the English-to-English section and the definition from the bundled
        // dictionary.
        assertTrue(meanings, meanings.contains("id=\"meaning-general_en2en\"") && meanings.contains("the round fruit of a tree"));
        // A lookup from the panel does not add the word to history, while the bookmark button does
        // add it to bookmarks.
        assertFalse(WordListManager.getInstance().history.containsWord("apple"));
        activity.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("apple"));
        // The panel's speaker fetches the word's sound from the app server (no voice language chosen).
        AppServer.handle("/sounds/en/apple", ex -> AppServer.reply(ex, 200, "ID3"));
        activity.findViewById(R.id.buttonQuickSpeaker).performClick();
        File sound = new File(DictBoxApp.getFilesPath(), "sounds/en/apple");
        // The sound is saved under the app's files path by language and word; waitFor polls until
        // the background download has written it.
        waitFor(sound::exists);

        // Back on the list, the site just read comes first.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        sites = activity.findViewById(R.id.listWords);
        assertEquals(stories, ((SiteEntry) sites.getAdapter().getItem(0)).url());
    }

    /** The web dictionaries as the settings keep them: a learner's dictionary and a thesaurus on the server. */
    void saveWebDictionaries() throws Exception {
        // Stored as a JSON array of title and URL objects; __WORD__ in each URL marks where the
        // word goes, as the tab test shows with 'apple' and 'ice%20cream'.
        DictBoxApp.putPreference(PrefKeys.ONLINE_DICTS, new JSONArray()
                .put(new JSONObject().put("title", "Learner's Dictionary").put("url", base + "/webdict/learner.html?w=__WORD__"))
                .put(new JSONObject().put("title", "Thesaurus").put("url", base + "/webdict/thesaurus.html?w=__WORD__")));
    }

    /** As the main screen opens it: the saved dictionary index and the word. */
    static Intent onlineDictsIntent(int index, String word) {
        // The index chooses the dictionary tab, or list row, to start on.
        Bundle extras = new Bundle();
        extras.putInt("index", index);
        extras.putString("word", word);
        return new Intent(DictBoxApp.getInstance(), OnlineActivity.class).putExtras(extras);
    }

    @Test
    public void webDictionaryTabsForAWord() throws Exception {
        saveWebDictionaries();
        DictBoxApp.putPreference(PrefKeys.USER_UPGRADED, true); // tabs are for the paid version
        // Index 1 is the thesaurus, so it opens as the current tab, yet both tabs load their page
        // for the word.
        ActivityController<OnlineActivity> controller = Robolectric.buildActivity(OnlineActivity.class, onlineDictsIntent(1, "apple")).setup();
        assertEquals("apple - Online dictionaries", controller.get().getTitle().toString());
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        assertEquals("Thesaurus", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // Each tab has its own WebView, and the word replaces __WORD__ in its URL.
        webViewThatLoaded(base + "/webdict/thesaurus.html?w=apple");
        webViewThatLoaded(base + "/webdict/learner.html?w=apple");

        // Pausing and stopping saves the current tab to ONLINE_DICT_INDEX, so moving to tab 0
        // first makes the stored value 0.
        pager.setCurrentItem(0);
        controller.pause().stop();
        assertEquals(0, DictBoxApp.getPreferences().getInt(PrefKeys.ONLINE_DICT_INDEX));

        // Reordered while the screen is away: the first tab is the dictionary now first. A word
        // with a space is encoded in the page's URL.
        ActivityController<OnlineActivity> again = Robolectric.buildActivity(OnlineActivity.class, onlineDictsIntent(0, "ice cream")).setup();
        // Read back from the preferences and then written in reverse order while the screen is
        // paused, so resume must rebuild the tabs from the new order.
        JSONArray dicts = DictBoxApp.getPreferences().getJSONArray(PrefKeys.ONLINE_DICTS);
        again.pause();
        DictBoxApp.putPreference(PrefKeys.ONLINE_DICTS, new JSONArray().put(dicts.get(1)).put(dicts.get(0)));
        again.resume();
        pager = again.get().findViewById(R.id.viewPager);
        // instantiateItem followed by finishUpdate yields the fragment at position 0; its url
        // argument still holds the __WORD__ template.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        pager.getAdapter().finishUpdate(pager);
        assertEquals(base + "/webdict/thesaurus.html?w=__WORD__", first.getArguments().getString("url"));
        // The space in 'ice cream' reaches the page's URL as %20.
        webViewThatLoaded(base + "/webdict/thesaurus.html?w=ice%20cream");
    }

    @Test
    public void webDictionaryListOpensTheChosenOneInTheBrowserWhenNotPaid() throws Exception {
        saveWebDictionaries();
        // USER_UPGRADED is not set here, so the screen shows a plain list instead of tabs.
        OnlineActivity activity = Robolectric.buildActivity(OnlineActivity.class, onlineDictsIntent(0, "apple")).setup().get();
        ListView list = activity.findViewById(R.id.listWebDicts);
        assertEquals(2, list.getAdapter().getCount());
        // Clicking row 1 starts a view intent for the thesaurus URL with the word filled in, and
        // it stores 1 as the saved index.
        shadowOf(list).performItemClick(1);
        assertEquals(Uri.parse(base + "/webdict/thesaurus.html?w=apple"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, DictBoxApp.getPreferences().getInt(PrefKeys.ONLINE_DICT_INDEX));
    }

    @Test
    public void picturesOfAWordAndThePickedOneBecomesItsPicture() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("word", "apple");
        Intent intent = new Intent(DictBoxApp.getInstance(), OnlineImagesActivity.class).putExtras(extras);
        OnlineImagesActivity activity = Robolectric.buildActivity(OnlineImagesActivity.class, intent).setup().get();
        // No picture is saved for the word before the pick.
        assertNull(fetchPicture("apple"));

        // The search page comes from the server; its script reports the page's images.
        String page = base + "/imgsearch/search.html?q=apple&tbm=isch";
        // The screen loads the search page from the server, with the word as q and tbm=isch.
        WebView search = webViewThatLoaded(page);
        shadowOf(search).getWebViewClient().onPageFinished(search, page);
        // After the page finishes, the screen injects a script; the test checks only its start and
        // its limit of 30 items, since nothing runs it.
        String script = shadowOf(search).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:(function") && script.contains("items.length < 30"));
        // Since the script cannot run, the test builds its report itself: Jsoup fetches the same
        // page, and each img's absolute src becomes one item, three in all.
        JSONArray items = new JSONArray();
        for (Element img : Jsoup.connect(page).get().select("img"))
            items.put(img.absUrl("src"));
        assertEquals(3, items.length());
        // The report arrives as a dbevent URL, made of onLoaded, then '&', then the URI-encoded
        // JSON object holding the items; the client reads it in shouldOverrideUrlLoading.
        shadowOf(search).getWebViewClient().shouldOverrideUrlLoading(search,
                "dbevent://onLoaded&" + Uri.encode(new JSONObject().put("items", items).toString()));
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());

        // Picking the second picture downloads it in the background; the activity then sets its
        // result and finishes.
        grid.performItemClick(null, 1, 1);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("apple", result.getStringExtra("word"));
        String path = result.getStringExtra(PrefKeys.EXTRA_IMAGE_PATH);
        assertEquals(ImageSearch.getOriginPath("apple"), path);
        // The saved origin file holds exactly the bytes served for the picked URL, and a non-empty
        // thumbnail is written as well.
        assertArrayEquals(IOUtils.toByteArray(new URL(items.getString(1))), Files.readAllBytes(new File(path).toPath()));
        assertTrue(new File(ImageSearch.getThumbPath("apple")).length() > 0);
        // The picture dictionary now answers the word with it.
        assertEquals(path, fetchPicture("apple"));
    }

    @Test
    public void moreAppsListFromTheServerAndOpenOne() throws Exception {
        // The main screen's menu sends its moreAppsId, "" until the settings give one.
        Intent intent = new Intent(DictBoxApp.getInstance(), RelatedAppActivity.class).putExtra("MOREAPP", "");
        RelatedAppActivity activity = Robolectric.buildActivity(RelatedAppActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listWords);
        // The list comes from the server asynchronously, so the adapter stays null until the reply
        // is handled.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Translator", ((MoreAppInfo) list.getAdapter().getItem(1)).title);

        // A row with a web page opens its URL, while the first row opens a market details link for
        // its package id.
        shadowOf(list).performItemClick(1);
        assertEquals(Uri.parse(base + "/apps/translator.html"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(list).performItemClick(0);
        assertEquals(Uri.parse("market://details?id=com.dalvifen.flashcards"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void urbanAndEnglishDictionariesAnswerLookupsFromTheServerOncePaid() throws Exception {
        // reloadDicts rebuilds the dictionary set from the current preferences, so it is called
        // again once the upgrade flag is set.
        DictionaryManager dm = DictionaryManager.getInstance();
        dm.reloadDicts();
        // Urban Dictionary needs the paid version.
        assertFalse(remoteIds(dm.searchDetailedAll("apple")).contains("urbandict"));
        DictBoxApp.putPreference(PrefKeys.USER_UPGRADED, true); // as billing records a purchase
        dm.reloadDicts();
        assertTrue(remoteIds(dm.searchDetailedAll("apple")).contains("urbandict"));

        // An unknown word makes these remote dictionaries call onError, which lookup turns into
        // the string 'error'.
        String urban = (String) lookup(dm.extraDict, "apple");
        assertTrue(urban, urban.contains("A fruit that keeps the doctor away.") && urban.contains("An apple a day."));
        assertTrue(((String) lookup(dm.enDict, "apple")).contains("The round fruit of a tree"));
        assertEquals("error", lookup(dm.extraDict, "zzyzx"));
        assertEquals("error", lookup(dm.enDict, "zzyzx"));
    }

    /**
     * Keeps the n() value of each section whose dictionary is remote, in section order; each
     * element of the raw List is cast to Section.
     */
    static List<String> remoteIds(List sections) {
        List<String> ids = new ArrayList<>();
        for (Object s : sections)
            if (((Section) s).dictionary.isRemote())
                ids.add(((Section) s).dictionary.n());
        return ids;
    }

    static Object fetchPicture(String word) throws Exception {
        // An ImageSearch built with true answers a word with its saved picture path, or with null
        // when none is saved, as the picture test shows.
        return lookup(new ImageSearch(true), word);
    }

    /** A remote dictionary's answer for a word, or "error". */
    static Object lookup(AbstractDictionary dictionary, String word) throws Exception {
        // A one-element array lets the anonymous listener set the answer, because it can capture
        // only effectively final locals; 'none yet' marks that no callback has come.
        final Object[] answer = {"none yet"};
        dictionary.lookupAsync(word, new AbstractDictionary.DictionaryListener() {
            public void onError(AbstractDictionary dict, String w) {
                answer[0] = "error";
            }

            public void onResult(AbstractDictionary dict, String w, Object result, boolean cached) {
                answer[0] = result;
            }
        });
        // Polls with the shared waitFor until onError or onResult has replaced the marker, then
        // returns that value; the cached flag is not used.
        waitFor(() -> !"none yet".equals(answer[0]));
        return answer[0];
    }
}
