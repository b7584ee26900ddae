package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictboxxth.R;
import com.google.android.material.tabs.TabLayout;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drawer.AppListItem;

/**
 * Jobs I1-I8 (main screen side) and I11: the main screen started from the launcher, on the bundled
 * dictionaries (words apple, book, happy, run) and the app server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenJobsTest.RecordingWebView.class)
public class MainScreenJobsTest {
    /** A WebView that remembers every URL (and script) it was given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every loadUrl goes in here in call order, javascript: calls included; lastScript depends
         * on that order to find the latest call.
         */
        public final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Passing the call on keeps the base shadow's record, so getLastLoadedUrl still
            // answers for the online tab.
            super.loadUrl(url);
        }
    }

    MainActivity main;

    @Before
    public void launch() throws Exception {
        AppServerSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // An installed engine package plus English availability lets the shadow TextToSpeech
        // accept speech, so getLastSpokenText can record what the speakers said.
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.tts";
        shadowOf(app.getPackageManager()).installPackage(engine);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // The activity class comes from the launch intent the manifest resolves, so the tests run
        // whichever MainActivity subclass is declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(MainActivity.class), launch).setup().get();
        // Setup ends only after dataLoadTask is cleared and ONLINE_DICTS is stored, so tests start
        // from loaded dictionaries and a fetched online list.
        AppServerSupport.waitFor(() -> DictBoxApp.getInstance().dataLoadTask == null
                && DictBoxApp.getPreferences().has(PrefKeys.ONLINE_DICTS));
    }

    @After
    public void forgetWordLists() {
        // The word list singleton is reset, so bookmarks and learned words from one test cannot
        // leak into the next.
        WordListManager.instance = null;
    }

    /** Types text as a user would and lets the search run. */
    void type(String text) throws Exception {
        EditText box = main.findViewById(R.id.editTextInput);
        box.setText(text);
        // Advancing the clock 400 ms lets a delayed search run. The wait then needs a non-empty
        // list whose first row has a style other than 3.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        AppServerSupport.waitFor(() -> main.dictionaries != null && ((ListView) main.findViewById(R.id.listViewWords)).getCount() > 0
                && ((WordItem) ((ListView) main.findViewById(R.id.listViewWords)).getItemAtPosition(0)).getStyle() != 3);
    }

    /** What the meanings page was given: the decoded HTML of its last setMeaningContent call. */
    String shownHtml(WebView view) {
        // Calling onPageFinished with the meaning page URL makes the activity push its content;
        // the last setMeaningContent call then holds what was shown.
        shadowOf(view).getWebViewClient().onPageFinished(view, main.getMeaningPageUrl());
        return decoded(lastScript(view, "setMeaningContent"));
    }

    /** The text the meanings page shows. */
    String shownMeanings(WebView view) {
        // Jsoup's text() drops tags, so tests can match plain meaning text.
        return Jsoup.parse(shownHtml(view)).text();
    }

    /** The last script call of this function the page was given. */
    static String lastScript(WebView view, String function) {
        // The prefix includes "(", so only calls to exactly that function match. Later matches
        // overwrite earlier ones, and the result is null if the function was never called.
        String last = null;
        for (String u : ((RecordingWebView) Shadow.extract(view)).urls)
            if (u.startsWith("javascript:" + function + "(")) last = u;
        return last;
    }

    /** The text of a script call's first (Base64) argument. */
    static String decoded(String call) {
        // For javascript:f('X','Y') the text from just after "('" to the next quote is X, which is
        // Base64-decoded as UTF-8.
        int start = call.indexOf("('") + 2;
        return new String(Base64.decode(call.substring(start, call.indexOf("'", start)), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Picks a row of the list dialog (a DialogFragment's AlertDialog) shown under tag. */
    void pickInDialog(String tag, int row) {
        // The first idle lets the fragment transaction show the dialog. The second runs what the
        // row click started before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        ListView rows = ((AlertDialog) dialog.getDialog()).getListView();
        shadowOf(rows).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> dialogRows(DialogFragment dialog) {
        ListView rows = ((AlertDialog) dialog.getDialog()).getListView();
        List<String> texts = new ArrayList<>();
        // Rows are compared by their toString, so tests find a row with indexOf on its label.
        for (int i = 0; i < rows.getCount(); i++) texts.add(rows.getItemAtPosition(i).toString());
        return texts;
    }

    @Test
    public void launchBuildsHomeAndDrawerAfterFirstInstall() {
        assertTrue(DictionaryManager.getInstance().countEnabled() > 0);
        ListView home = main.findViewById(R.id.listViewWords);
        // A fresh install must show six home rows, with the word book entry first.
        assertEquals(6, home.getCount());
        assertEquals(main.getString(R.string.wordbook), ((WordItem) home.getItemAtPosition(0)).getWord());
        assertTrue(drawerList().getCount() > 10);
    }

    @Test
    public void typedWordListsMatchesThenEnterShowsMeaningsWithTabs() throws Exception {
        // Typing the prefix "ru" must put "run" at the top of the matches.
        type("ru");
        ListView list = main.findViewById(R.id.listViewWords);
        assertEquals("run", ((WordItem) list.getItemAtPosition(0)).getWord());
        EditText box = main.findViewById(R.id.editTextInput);
        box.setText("run");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        WebView page = main.findViewById(R.id.webViewMeanings);
        String html = shownMeanings(page);
        assertTrue(html, html.contains("to move fast on foot"));
        TabLayout tabs = main.findViewById(R.id.tablayout_dictionaries);
        // Five dictionary tabs are expected. Tab 2 sends the page a showOtherTab script whose text
        // has "dash". The last tab adds an online WebView as the container's last child, loaded
        // from the app server.
        assertEquals(5, tabs.getTabCount());
        tabs.getTabAt(2).select();
        assertTrue(decoded(lastScript(page, "showOtherTab")).contains("dash"));
        tabs.getTabAt(4).select();
        ViewGroup pages = main.findViewById(R.id.webViewContainer);
        WebView online = (WebView) pages.getChildAt(pages.getChildCount() - 1);
        assertEquals(ApiUtils.buildUrl("/webdict/learner_run.html"), shadowOf(online).getLastLoadedUrl());
    }

    /** Enter in the search box, as a user looks up what they typed. */
    void enter(String word) {
        EditText box = main.findViewById(R.id.editTextInput);
        box.setText(word);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void previousAndNextGoThroughHistory() {
        // Two lookups build the history that the previous and next buttons walk back and forth
        // through.
        enter("run");
        enter("happy");
        WebView page = main.findViewById(R.id.webViewMeanings);
        main.findViewById(R.id.buttonPreviousWord).performClick();
        assertTrue(shownMeanings(page).contains("to move fast on foot"));
        main.findViewById(R.id.buttonNextWord).performClick();
        assertTrue(shownMeanings(page).contains("feeling or showing pleasure"));
    }

    @Test
    public void typedPhraseIsTranslatedOfflineAndOnlineIntoPinnedRows() throws Exception {
        // Both the English and the Vietnamese offline packages must be installed before an en to
        // vi pair exists.
        OfflineDictManager.getInstance().downloadDict("en");
        OfflineDictManager.getInstance().downloadDict("vi");
        AppServerSupport.waitFor(() -> OfflineDictManager.getInstance().isPairInstalled("en", "vi"));
        Locale locale = Locale.getDefault();
        // The Vietnamese default locale sets the translation target. The finally block restores it
        // so later tests see the original locale.
        Locale.setDefault(new Locale("vi"));
        try {
            offline();
            EditText box = main.findViewById(R.id.editTextInput);
            box.setText("apple book");
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            ListView list = main.findViewById(R.id.listViewWords);
            // A phrase gives two rows, the first with style 4, whose hint carries the offline
            // translation.
            AppServerSupport.waitFor(() -> list.getCount() == 2 && ((WordItem) list.getItemAtPosition(0)).getStyle() == 4);
            assertEquals("qu\u1ea3 t\u00e1o quy\u1ec3n s\u00e1ch", ((WordItem) list.getItemAtPosition(0)).getHint());

            // Online, the translation service (the app server here) translates it.
            network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            box.setText("book apple");
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            AppServerSupport.waitFor(() -> list.getCount() == 2 && ((WordItem) list.getItemAtPosition(0)).getStyle() == 4
                    && "quy\u1ec3n s\u00e1ch qu\u1ea3 t\u00e1o".equals(((WordItem) list.getItemAtPosition(0)).getHint()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    void offline() {
        // A null active network makes the connectivity manager report no connection.
        network().setActiveNetworkInfo(null);
    }

    ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    ListView drawerList() {
        return ((GoogleNavigationDrawer) main.findViewById(R.id.navigation_drawer_container)).getMenuList();
    }

    /** What a meanings page does when its script calls the app: it loads a dbevent:// address. */
    void pageCalls(WebView page, String event) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dbevent://" + event);
    }

    @Test
    public void speakersPronounceTheWordAndVoiceSearchLooksUpWhatWasSaid() {
        offline();
        enter("apple");
        // The sound button and a dictionary's speaker on the page must both speak the word
        // currently shown.
        main.findViewById(R.id.buttonSound).performClick();
        assertEquals("apple", shadowOf(main.tts).getLastSpokenText());
        enter("book");
        pageCalls((WebView) main.findViewById(R.id.webViewMeanings), "onDictSpeakerClicked&general_en2en");
        assertEquals("book", shadowOf(main.tts).getLastSpokenText());

        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.findViewById(R.id.fabVoiceSearch).performClick();
        // The voice button must start a speech recognizer. The result sent back carries "happy" as
        // the recognized text, which main must then look up.
        Intent voice = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("happy")));
        shadowOf(main).receiveResult(voice, Activity.RESULT_OK, said);
        assertTrue(shownMeanings((WebView) main.findViewById(R.id.webViewMeanings)).contains("feeling or showing pleasure"));
    }

    /** Opens the star button's word-list dialog and picks its row. */
    void pickWordList(int row) {
        main.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BookmarkDialog");
        ListView lists = dialog.getDialog().findViewById(R.id.listWords);
        // A negative row counts from the end: with N rows, -2 picks row N - 2. Dismissing
        // afterwards lets the next press open a new dialog under the same tag.
        shadowOf(lists).performItemClick(row < 0 ? lists.getCount() + row : row);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void starRememberAndNoteTheShownWord() {
        enter("apple");
        // Row 0 toggles bookmarks: the first pick adds the word and the third removes it. Row 1
        // adds it to the learned list.
        pickWordList(0);
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("apple"));
        pickWordList(1);
        assertTrue(WordListManager.getInstance().learned.containsWord("apple"));
        pickWordList(0);
        assertFalse(WordListManager.getInstance().bookmarks.containsWord("apple"));

        // The second-to-last row opens the notes dialog; after Done, the note must appear on the
        // meanings page.
        pickWordList(-2);
        DialogFragment notes = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.editTextNotes)).setText("eaten in autumn");
        notes.getDialog().findViewById(R.id.btnDone).performClick();
        assertTrue(shownMeanings((WebView) main.findViewById(R.id.webViewMeanings)).contains("eaten in autumn"));
    }

    @Test
    public void tappedWordOpensQuickLookupAndQuickNavigationJumpsToADictionary() {
        enter("run");
        WebView page = main.findViewById(R.id.webViewMeanings);
        // Every word of a meaning is wrapped in a span that calls wlinkClicked, which is what
        // makes a tapped word reach the app.
        assertTrue(shownHtml(page).contains("<span onclick=\"wlinkClicked(this)\">fast </span>"));
        // The argument is a URI-encoded JSON array of words. Idling 600 ms lets the delayed quick
        // lookup run before its view is checked.
        pageCalls(page, "webview_onWLinkClicked&" + Uri.encode("[\"an\",\"apple\",\"every\"]"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutQuickLookupView).getVisibility());
        assertTrue(shownMeanings((WebView) main.findViewById(R.id.webViewQuickLookup)).contains("the round fruit of a tree"));
        main.findViewById(R.id.buttonHideQuickLookup).performClick();

        main.findViewById(R.id.buttonQuickNavigate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment jump = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("QuickNavigationDialog");
        // The row is found by its label, and the chosen dictionary id arrives Base64-encoded in a
        // jumpToSelectDict call.
        pickInDialog("QuickNavigationDialog", dialogRows(jump).indexOf("English Vietnamese Examples"));
        assertEquals("en_sents_en2vi", decoded(lastScript(page, "jumpToSelectDict")));
    }

    @Test
    public void tappingTheWordsPictureOpensThePicturesScreenAndThePickedOneShows() throws Exception {
        enter("run");
        WebView page = main.findViewById(R.id.webViewMeanings);
        // The onclick handler is taken from the picture section's HTML and split by the regex into
        // an event name and an argument. Replaying that as a dbevent follows whatever call the
        // page actually wires up.
        String tap = Jsoup.parse(shownHtml(page)).select("#meaning-wikipic .dict-meaning [onclick]").attr("onclick");
        Matcher call = Pattern.compile("callApp\\('(\\w+)', '(.*)'\\)").matcher(tap);
        assertTrue(tap, call.matches());
        pageCalls(page, call.group(1) + "&" + call.group(2));
        ShadowActivity.IntentForResult pictures = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OnlineImagesActivity.class.getName(), pictures.intent.getComponent().getClassName());
        assertEquals("run", pictures.intent.getStringExtra("word"));

        String path = ImageSearch.getOriginPath("run");
        shadowOf(main).receiveResult(pictures.intent, Activity.RESULT_OK,
                new Intent().putExtra(PrefKeys.EXTRA_IMAGE_PATH, path).putExtra("word", "run"));
        String shown = lastScript(page, "updatePicDictWithURL");
        shown = shown.substring(shown.indexOf("file:///") + 8, shown.lastIndexOf("'"));
        assertEquals(path, new String(Base64.decode(shown, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void dictionaryTitleMenuMovesAndSharesAndTheMeaningCanBeHidden() {
        enter("run");
        WebView page = main.findViewById(R.id.webViewMeanings);
        String before = shownHtml(page);
        // At first the general dictionary's section comes before the examples; after Move Down it
        // must come after them.
        assertTrue(before.indexOf("meaning-general_en2en") < before.indexOf("meaning-en_sents_en2vi"));
        pageCalls(page, "webview_onDictTitleClicked&general_en2en");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("QuickDictOrderDialog");
        pickInDialog("QuickDictOrderDialog", dialogRows(menu).indexOf("Move Down"));
        String after = shownHtml(page);
        assertTrue(after.indexOf("meaning-general_en2en") > after.indexOf("meaning-en_sents_en2vi"));

        pageCalls(page, "webview_onDictTitleClicked&general_en2en");
        shadowOf(Looper.getMainLooper()).idle();
        menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("QuickDictOrderDialog");
        pickInDialog("QuickDictOrderDialog", dialogRows(menu).indexOf("Share"));
        // Share first evaluates script on the page. The callback gets a JSON string literal, and
        // the chooser's wrapped intent must carry it without the quotes.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"run: to move fast on foot\"");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("run: to move fast on foot", share.getStringExtra(Intent.EXTRA_TEXT));

        pageCalls(page, "onMeaningHidden&general_en2en");
        shownHtml(page);
        // After a hide event, the next setMeaningContent call must end with a JSON array of hidden
        // ids as its second argument.
        assertTrue(lastScript(page, "setMeaningContent").endsWith("','[\"general_en2en\"]');"));
    }

    @Test
    public void aWordOfNoKnownLanguageAsksWhichLanguageToSpeak() {
        offline();
        // With no network, a word in no dictionary gets no language, so the sound button asks for
        // one in PronunciationDialog.
        enter("zzyzx");
        main.findViewById(R.id.buttonSound).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PronunciationDialog");
        pickInDialog("PronunciationDialog", dialogRows(ask).indexOf("English"));
        assertEquals("zzyzx", shadowOf(main.tts).getLastSpokenText());
    }

    /** What the last tap opened: a screen (its class), a service, a chooser's or a browser's intent; dialogs and sheets are answered yes. */
    String opened() {
        // Intents are checked first. With none, a showing dialog is answered and opened() calls
        // itself to read what the answer started. With no showing dialog, the started service's
        // class is returned, or null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                Intent service = shadowOf(main).getNextStartedService();
                return service == null ? null : service.getComponent().getClassName();
            }
            if (dialog instanceof AlertDialog)
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else
                dialog.findViewById(R.id.btnWordScan).performClick();
            dialog.dismiss();
            return opened();
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The result is either the target class name or "action data". For example, a share with
        // no data gives "android.intent.action.SEND null".
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    static final String ACT = "com.dalvifen.dictbox.activity.";

    /** What each drawer and home entry opens, by its id. */
    static final Map<Integer, String> OPENS = new HashMap<>();
    static {
        // Keys are drawer item ids and home row priorities. An id with no entry makes OPENS.get
        // return null, which expects opened() to report that nothing started.
        OPENS.put(1, ACT + "BookmarkActivity");
        OPENS.put(2, "android.intent.action.SEND null");
        OPENS.put(3, "com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity");
        OPENS.put(4, "android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.dalvifen.dictboxxth");
        OPENS.put(5, ACT + "PreferenceActivity");
        OPENS.put(6, "android.intent.action.VIEW market://details?id=com.dalvifen.dictboxxth");
        OPENS.put(7, "com.dalvifen.dictbox.DictsManagerActivity");
        OPENS.put(9, ACT + "ListFlashCardActivity");
        OPENS.put(10, ACT + "WordReminderActivity");
        OPENS.put(12, ACT + "SentTranslatorMainActivity");
        OPENS.put(13, "android.intent.action.SENDTO mailto:");
        OPENS.put(15, "android.intent.action.VIEW https://facebook.com/sampleapp");
        OPENS.put(16, ACT + "BackupSyncActivity");
        OPENS.put(17, "com.dalvifen.dictbox.camera.OcrCaptureActivity");
        OPENS.put(19, "android.intent.action.VIEW https://vendor.example/privacy-policy");
        OPENS.put(21, "android.intent.action.VIEW market://details?id=xbean.image.picture.translate.ocr");
        OPENS.put(22, ACT + "SpeakTranslatorActivity");
        OPENS.put(23, ACT + "OfflineTranslationActivity");
        OPENS.put(24, ACT + "WebBrowserActivity");
        OPENS.put(25, ACT + "AccountActivity");
    }

    @Test
    public void everyDrawerHomeAndMenuEntryOpensItsScreen() {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        ListView menuList = drawerList();
        List<String> promoted = new ArrayList<>();
        int entries = 0;
        for (int row = 0; row < menuList.getCount(); row++) {
            AppListItem item = (AppListItem) menuList.getItemAtPosition(row);
            // Only rows of type 1 or 2 are tapped, and id 20 is skipped. Rows with id 8 are
            // gathered in drawer order and checked together afterwards.
            if (item.type != 1 && item.type != 2 || item.id == 20)
                continue;
            shadowOf(menuList).performItemClick(row);
            if (item.id == 8)
                promoted.add(opened());
            else
                assertEquals("drawer " + item.title, OPENS.get(item.id), opened());
            entries++;
        }
        // At least 17 drawer rows must have been tapped and checked.
        assertTrue(entries >= 17);
        assertEquals(Arrays.asList("android.intent.action.VIEW market://details?id=com.dalvifen.flashcards",
                "android.intent.action.VIEW " + ApiUtils.buildUrl("/apps/translator.html")), promoted);

        ListView home = main.findViewById(R.id.listViewWords);
        for (int row = 0; row < home.getCount(); row++) {
            shadowOf(home).performItemClick(row);
            // A home row is looked up in OPENS by its priority, not by its position.
            assertEquals("home " + row, OPENS.get(((WordItem) home.getItemAtPosition(row)).getPriority()), opened());
        }

        int[] menu = {R.id.action_wordbook, R.id.action_dicts_manager, R.id.action_preference, R.id.action_manageonlineDict,
                R.id.action_shareDictBox, R.id.action_adfreeVersion, R.id.action_ocr, R.id.action_quicksearch};
        // opens[k] is what menu[k] must open; the two arrays are paired by index.
        String[] opens = {ACT + "BookmarkActivity", "com.dalvifen.dictbox.DictsManagerActivity", ACT + "PreferenceActivity",
                ACT + "ReOrderActivity", "android.intent.action.SEND null",
                "android.intent.action.VIEW " + DictBoxApp.getInstance().getProUrl(),
                "com.dalvifen.dictbox.camera.OcrCaptureActivity", "com.dalvifen.dictbox.service.ServiceFloating"};
        for (int k = 0; k < menu.length; k++) {
            shadowOf(main).clickMenuItem(menu[k]);
            assertEquals(opens[k], opened());
        }
    }

    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void sharedTextSelectedTextAndCopiedTextAreLookedUp() {
        main = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "happy"));
        assertTrue(shownMeanings((WebView) main.findViewById(R.id.webViewMeanings)).contains("feeling or showing pleasure"));

        // The padded " book " checks that processed text is trimmed before lookup.
        main = start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, " book "));
        assertTrue(shownMeanings((WebView) main.findViewById(R.id.webViewMeanings)).contains("printed pages"));
        // Once overlays may be drawn, the same intent starts ServiceFloating with the trimmed word
        // instead, and the activity finishes.
        ShadowSettings.setCanDrawOverlays(true);
        main = start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, " book "));
        Intent floating = shadowOf(main).getNextStartedService();
        assertEquals("com.dalvifen.dictbox.service.ServiceFloating", floating.getComponent().getClassName());
        assertEquals("book", floating.getStringExtra("word"));
        assertTrue(main.isFinishing());

        // With CLIPBOARD_KEY set to false and "run" on the clipboard, a plain launch must look the
        // copied word up within 200 ms.
        DictBoxApp.putPreference(PrefKeys.CLIPBOARD_KEY, false);
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "run"));
        main = start(new Intent(Intent.ACTION_MAIN));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shownMeanings((WebView) main.findViewById(R.id.webViewMeanings)).contains("to move fast on foot"));
        // With clipboard lookup on, the smart search watches copies made while the app is away.
        List<String> services = new ArrayList<>();
        // Every service started during that launch is drained into the list, so one that started
        // earlier than the others still counts.
        for (Intent service; (service = shadowOf(main).getNextStartedService()) != null; )
            services.add(service.getComponent().getClassName());
        assertTrue(services.contains("com.dalvifen.dictbox.service.SmartSearchService"));
    }

    @Test
    public void upgradeEntriesOpenThePremiumScreenAndNoTypedCodeOrWindowFlagGrantsPremium() {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Ads must be set up before anything that could grant premium, so the final isUpgraded
        // check has a known starting point.
        assertTrue(DictBoxApp.getInstance().adsInitialized);
        String premium = "com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity";
        main.findViewById(R.id.btnUpgradeToPremium).performClick();
        assertEquals(premium, opened());
        enter("run");
        main.findViewById(R.id.buttonQuickNavigate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(premium, opened());

        EditText box = main.findViewById(R.id.editTextInput);
        // A typed code confirmed with the Done action, and drawer entry 4 tapped with overlay
        // permission, must neither grant premium. Entry 4 then starts ServiceFloating instead of
        // the overlay settings.
        box.setText("qpmzad");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowSettings.setCanDrawOverlays(true);
        ListView menuList = drawerList();
        for (int row = 0; row < menuList.getCount(); row++)
            if (((AppListItem) menuList.getItemAtPosition(row)).id == 4)
                shadowOf(menuList).performItemClick(row);
        assertEquals("com.dalvifen.dictbox.service.ServiceFloating", opened());
        assertFalse(DictBoxApp.isUpgraded());

        // With start-count at 4, the next launch must log a rate-the-app request within 1100 ms.
        DictBoxApp.putPreference("start-count", 4);
        start(new Intent(Intent.ACTION_MAIN));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            asked |= item.msg.contains("rateapp_before_request");
        assertTrue(asked);
    }
}
