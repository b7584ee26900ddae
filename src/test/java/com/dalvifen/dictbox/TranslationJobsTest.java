/*
 * Drives the translation screens under Robolectric against the local app server that startServer
 * brings up. It covers the offline-data list, offline and online translation, and the translator's
 * sound, bookmark, word book and language picker. Before each test, setUp clears the
 * OfflineDictManager and WordListManager singletons so getInstance builds new ones, and stores en
 * and vi as the language pair. Background work reports back through the main looper, so steps pair
 * a click with waitFor on a condition, or idle the looper before reading a view. Small helpers
 * type text and press Done, answer Yes to the newest dialog, and find a list row by its label.
 */
package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.AppServerSupport.startServer;
import static com.dalvifen.dictbox.AppServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.activity.BMSpeakAndTranslateActivity;
import com.dalvifen.dictbox.activity.LanguageActivity;
import com.dalvifen.dictbox.activity.OfflineTranslationActivity;
import com.dalvifen.dictbox.activity.SpeakTranslatorActivity;
import com.dalvifen.dictboxxth.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;

import appserver.AppServer;

/**
 * E1-E3, C7: offline translation data, offline and online translation, the translator screen (type, pronounce,
 * bookmark, languages) and its word book, with the app server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationJobsTest {
    /**
     * Bytes the sound handler in the translator test serves; the test then expects the
     * translator's SoundPool to play the cached copy.
     */
    static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    /**
     * Application from DictBoxApp.getInstance, set again in each setUp; used as the Intent context
     * and for the files and cache directories.
     */
    DictBoxApp app;

    @Before
    public void setUp() throws Exception {
        // Every test needs the local app server for model downloads, sounds and online
        // translation.
        startServer();
        app = DictBoxApp.getInstance();
        // Nulling the singletons makes getInstance create new managers in this test instead of
        // reusing ones from an earlier test.
        OfflineDictManager.instance = null;
        WordListManager.instance = null;
        // The pair the language screen saves.
        DictBoxApp.putPreference("GTSource", "en");
        DictBoxApp.putPreference("GTTarget", "vi");
    }

    /**
     * Switches the shadowed ConnectivityManager between a connected Wi-Fi network and no active
     * network at all; the offline translation step passes false and the server step passes true.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) DictBoxApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** The translator as the main screen's translator entries start it. */
    SpeakTranslatorActivity startTranslator() {
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up and typed into at once.
        return Robolectric.buildActivity(SpeakTranslatorActivity.class, new Intent(app, SpeakTranslatorActivity.class)).setup().get();
    }

    /** Types into a box and presses the keyboard's Done. */
    static void type(EditText box, String text) {
        // Setting the text alone starts nothing; the next line delivers IME_ACTION_DONE to the
        // box's editor-action handler, which is how these tests start a translation.
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Answers Yes to the dialog on screen. */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the Yes button run before the test checks
        // files or lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of an EditText by id; the tests use it on both the source and the target box.
     */
    static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The row of a language in the offline data list. */
    static View row(ListView list, String label) {
        // Scans only the rows the list has created as children, returning the first whose label
        // matches, or null when none does.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textView)).getText().toString().equals(label))
                return row;
        }
        return null;
    }

    static String state(ListView list, String label) {
        // Idling first applies any state change that a download or uninstall posted, so the button
        // text read next is current, such as Download, Installed or Uninstall.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Button) row(list, label).findViewById(R.id.buttonDownload)).getText().toString();
    }

    /**
     * Runs Vietnamese through a full cycle: a failed download, a successful one that writes
     * translate_models/vi.tsv, and an uninstall that needs confirming and deletes the file.
     */
    @Test
    public void offlineDataScreenDownloadsAndUninstallsALanguage() throws Exception {
        // As the main screen's menu opens it (drawer item 23).
        OfflineTranslationActivity activity = Robolectric.buildActivity(OfflineTranslationActivity.class,
                new Intent(app, OfflineTranslationActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.listViewDicts);
        // The list fills in the background; row lookups wait until five rows exist.
        waitFor(() -> list.getChildCount() == 5);
        File modelFile = new File(app.getFilesDir(), "translate_models/vi.tsv");
        assertEquals("Download", state(list, "Vietnamese"));

        // A download that fails can be started again.
        String server = DictBoxApp.getPreferences().getString(PrefKeys.SERVER_URL);
        // The server URL is swapped so this download fails; the saved value is put back once the
        // attempt has ended.
        DictBoxApp.putPreference(PrefKeys.SERVER_URL, "http://127.0.0.1:1");
        row(list, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        // Waiting for isDownloading to turn false, not for a label, makes sure the failed attempt
        // is over before the URL is restored and the row is clicked again.
        waitFor(() -> !OfflineDictManager.getInstance().isDownloading("vi"));
        DictBoxApp.putPreference(PrefKeys.SERVER_URL, server);

        // Clicking the same row again shows that a failed download leaves it ready to start once
        // more.
        row(list, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        waitFor(() -> state(list, "Vietnamese").equals("Installed"));
        assertTrue(modelFile.isFile());
        // French still shows Download, so only the clicked language was installed.
        assertEquals("Download", state(list, "French"));

        // Back later: the screen opens with the language installed; Installed -> Uninstall -> confirm.
        activity.finish();
        // A new activity over the same app state shows that the installed state is read back, not
        // kept in the old screen's views.
        activity = Robolectric.buildActivity(OfflineTranslationActivity.class,
                new Intent(app, OfflineTranslationActivity.class)).setup().get();
        ListView list2 = activity.findViewById(R.id.listViewDicts);
        waitFor(() -> list2.getChildCount() == 5 && state(list2, "Vietnamese").equals("Installed"));
        // On an installed row the first click only turns the button into Uninstall; nothing is
        // removed until the second click and the confirm.
        row(list2, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        assertEquals("Uninstall", state(list2, "Vietnamese"));
        row(list2, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        confirm();
        waitFor(() -> state(list2, "Vietnamese").equals("Download"));
        // Uninstalling deletes the model file from the files directory.
        assertFalse(modelFile.exists());
    }

    /**
     * Offline translation uses the downloaded en/vi pair and records the phrase in history.
     * Online, with the models directory deleted, the server answers instead. Then WordTranslator
     * gives a placeholder body at once and the translation through its listener.
     */
    @Test
    public void translatesOfflineWithDownloadedModelsAndOnlineThroughTheServer() throws Exception {
        // The main screen asks for the offline pair of the user's language (MainActivity startPairDownload).
        OfflineDictManager.getInstance().startPairDownload("en", "vi");
        // startPairDownload works in the background; the test goes on only once isPairInstalled
        // reports the whole pair.
        waitFor(() -> OfflineDictManager.getInstance().isPairInstalled("en", "vi"));

        SpeakTranslatorActivity translator = startTranslator();
        // Going offline after the activity starts means the translation below must come from the
        // local model.
        setOnline(false);
        type(translator.findViewById(R.id.editTextSource), "Hello my friend");
        waitFor(() -> text(translator, R.id.editTextTarget).length() > 0);
        // Expected output of the offline pair for this phrase.
        assertEquals("Xin chào của tôi người bạn", text(translator, R.id.editTextTarget));
        // Each translation is also saved to the dbsHistory list, together with its source and
        // target codes.
        assertTrue(WordListManager.getInstance().getWordList("dbsHistory").containsEntry("Hello my friend", "en", "vi"));

        // Online the server translates: no model is needed on the device.
        FileUtils.deleteDirectory(new File(app.getFilesDir(), "translate_models"));
        // The models were just deleted, so a result here can only come from the server.
        setOnline(true);
        // Typing into the target box translates the other way round and fills the source box.
        type(translator.findViewById(R.id.editTextTarget), "cảm ơn");
        waitFor(() -> text(translator, R.id.editTextSource).equals("thank you"));

        // The translator's section in a lookup: a placeholder, then the translation.
        WordTranslator section = new WordTranslator(translator, "en", "vi", true);
        // fetchBody returns markup straight away, containing the translator-def element.
        assertTrue(section.fetchBody("water").contains("id='translator-def'"));
        // A one-element array lets the anonymous listener store a value that the waitFor lambda
        // reads; it stays null until either callback runs.
        String[] answer = new String[1];
        section.lookupAsync("water", new AbstractDictionary.DictionaryListener() {
            public void onError(AbstractDictionary dict, String word) {
                // An error is stored as the word error, so the wait still ends and the equality
                // check below fails with a readable value.
                answer[0] = "error";
            }

            public void onResult(AbstractDictionary dict, String word, Object result, boolean fromCache) {
                answer[0] = (String) result;
            }
        });
        waitFor(() -> answer[0] != null);
        assertEquals("nước", answer[0]);
    }

    /**
     * Covers the translator's main actions on one en/vi phrase, then picks French on the language
     * screen, where a model is first downloaded and removed before the pick is returned to the
     * translator.
     */
    @Test
    public void translatorTranslatesPronouncesBookmarksAndChangesLanguages() throws Exception {
        // Sounds for Vietnamese from the app settings' list (a path of this test's own on the app server).
        AppServer.handle("/translator-sounds", ex -> AppServer.reply(ex, 200, SOUND));
        // The settings map vi to a URL template; __WORD__ stands for the text to pronounce, which
        // is why the cache file checked below is named after the translation.
        DictBoxApp.putPreference(PrefKeys.SETTINGS, new JSONObject().put("sound_urls_and_langs",
                new JSONObject().put("vi", new JSONArray().put(ApiUtils.buildUrl("/translator-sounds/__WORD__")))));
        SpeakTranslatorActivity translator = startTranslator();
        ShadowActivity shadow = shadowOf(translator);
        type(translator.findViewById(R.id.editTextSource), "Good night");
        waitFor(() -> text(translator, R.id.editTextTarget).length() > 0);
        assertEquals("Tốt đêm", text(translator, R.id.editTextTarget));

        // The translation is pronounced on its own; once that is done, the button pronounces it
        // again: the sound comes from the app server and plays.
        File sound = new File(app.getCacheDir(), "sounds/vi/Tốt đêm");
        // Wait for both the button and the cached file, since the automatic pronunciation of a new
        // translation is what fetches the sound first.
        waitFor(() -> translator.findViewById(R.id.btnSoundTarget).getVisibility() == View.VISIBLE && sound.exists());
        translator.findViewById(R.id.btnSoundTarget).performClick();
        // The click hides the button at once; the wait that follows lasts until it is shown again.
        assertEquals(View.GONE, translator.findViewById(R.id.btnSoundTarget).getVisibility());
        waitFor(() -> translator.findViewById(R.id.btnSoundTarget).getVisibility() == View.VISIBLE && sound.exists());
        // soundPool is a private field, read by reflection so the test can reach its shadow.
        Field player = SpeakTranslatorActivity.class.getDeclaredField("soundPool");
        player.setAccessible(true);
        SoundPool soundPool = (SoundPool) player.get(translator);
        // The shadow reports a finished load only when told to; notifying it for this path lets
        // the activity's load handling play the sound, which wasPathPlayed then confirms.
        shadowOf(soundPool).notifyPathLoaded(sound.getAbsolutePath(), true);
        assertTrue(shadowOf(soundPool).wasPathPlayed(sound.getAbsolutePath()));

        // Bookmark the pair, then the word book opens.
        assertTrue(shadow.clickMenuItem(R.id.action_bookmark));
        // The bookmark is stored in dbsBookmark with both language codes of the pair.
        WordList bookmarks = WordListManager.getInstance().getWordList("dbsBookmark");
        assertTrue(bookmarks.containsEntry("Good night", "en", "vi"));
        assertTrue(shadow.clickMenuItem(R.id.action_wordbook));
        ShadowActivity.IntentForResult book = shadow.getNextStartedActivityForResult();
        assertEquals(BMSpeakAndTranslateActivity.class.getName(), book.intent.getComponent().getClassName());
        // The word book is started for a result with request code 1000; the language picker below
        // uses 1001.
        assertEquals(1000, book.requestCode);

        // Change the target language; the language screen also downloads and removes a model.
        View spinner = translator.findViewById(R.id.spinnerTarget);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP event at point 1,1 is sent; the checks that follow show it starts the
        // language screen for a result.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        // The extra is false when the target spinner opens the screen; the default of true makes
        // the check fail if the extra is missing.
        assertFalse(pick.intent.getBooleanExtra("translate_box_app_translate_from", true));
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, pick.intent).setup().get();
        ListView list = languages.findViewById(R.id.listLanguage);
        // French's position is found by its code among the adapter's items and stays -1 if it is
        // absent.
        int french = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("fr".equals(list.getAdapter().getItem(i)))
                french = i;
        // Rows are built from the adapter instead of the list's children, so French need not be
        // laid out; after the install a fresh view is taken so its button shows the new state.
        View row = list.getAdapter().getView(french, null, list);
        row.findViewById(R.id.imgDownload).performClick();
        waitFor(() -> OfflineDictManager.getInstance().isInstalled("fr"));
        File model = new File(app.getFilesDir(), "translate_models/fr.tsv");
        assertTrue(model.isFile());
        row = list.getAdapter().getView(french, null, list);
        // As on the offline data screen, the first click on an installed language shows Uninstall
        // and the second one asks for confirmation.
        row.findViewById(R.id.imgDownload).performClick();
        row.findViewById(R.id.imgDownload).performClick();
        confirm();
        waitFor(() -> !OfflineDictManager.getInstance().isInstalled("fr"));
        assertFalse(model.exists());

        // Tapping French picks it, and the screen finishes with RESULT_OK.
        list.performItemClick(list.getAdapter().getView(french, null, list), french, french);
        assertTrue(languages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // receiveResult hands the picker's result to the translator's onActivityResult, as the
        // system does when a started activity returns.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
        type(translator.findViewById(R.id.editTextSource), "Good night");
        // The same phrase now comes out in French, so the new target was applied.
        waitFor(() -> text(translator, R.id.editTextTarget).equals("Bon nuit"));
    }

    /** The position of a word in a word-book list. */
    static int position(ListView list, String word) {
        // Returns the adapter index of the entry whose word matches, or -1; the click calls below
        // pass this index as the position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((WordEntryInfo) list.getAdapter().getItem(i)).getWord().equals(word))
                return i;
        return -1;
    }

    /**
     * Two translations fill History and one of them is bookmarked. The word book then returns a
     * picked entry to the translator, and its edit mode deletes one history row and empties
     * Bookmarks.
     */
    @Test
    public void wordBookListsTranslationsReturnsAPickAndDeletes() throws Exception {
        SpeakTranslatorActivity translator = startTranslator();
        ShadowActivity shadow = shadowOf(translator);
        type(translator.findViewById(R.id.editTextSource), "Good night");
        waitFor(() -> text(translator, R.id.editTextTarget).equals("Tốt đêm"));
        // Only Good night is bookmarked; thank you goes into history alone.
        shadow.clickMenuItem(R.id.action_bookmark);
        type(translator.findViewById(R.id.editTextSource), "thank you");
        waitFor(() -> text(translator, R.id.editTextTarget).equals("cảm ơn"));

        // The word book as the translator opens it; History shows both, a tap returns one.
        shadow.clickMenuItem(R.id.action_wordbook);
        ShadowActivity.IntentForResult book = shadow.getNextStartedActivityForResult();
        BMSpeakAndTranslateActivity wordBook = Robolectric.buildActivity(BMSpeakAndTranslateActivity.class, book.intent).setup().get();
        ListView history = wordBook.findViewById(R.id.listViewWords);
        // The adapter is set in the background, hence the null check before counting the two
        // translations.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
        // A null view is passed; the item-click handling uses only the position.
        history.performItemClick(null, position(history, "Good night"), 0);
        assertTrue(wordBook.isFinishing());
        Intent picked = shadowOf(wordBook).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(wordBook).getResultCode());
        assertEquals("en", picked.getStringExtra("from"));
        assertEquals("vi", picked.getStringExtra("to"));
        // Handing the pick to the translator fills the source box and starts a new translation of
        // it.
        shadow.receiveResult(book.intent, Activity.RESULT_OK, picked);
        assertEquals("Good night", text(translator, R.id.editTextSource));
        waitFor(() -> text(translator, R.id.editTextTarget).equals("Tốt đêm"));

        // Edit: a long press marks a row, Delete removes it; Delete all on Bookmarks empties that list only.
        BMSpeakAndTranslateActivity edit = Robolectric.buildActivity(BMSpeakAndTranslateActivity.class, book.intent).setup().get();
        ListView rows = edit.findViewById(R.id.listViewWords);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // The long-click listener is called directly to mark the thank you row for deletion.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(rows, "thank you"), 0);
        ((View) rows.getParent()).findViewById(R.id.tv_Delete).performClick();
        confirm();
        WordList historyList = WordListManager.getInstance().getWordList("dbsHistory");
        assertFalse(historyList.containsEntry("thank you", "en", "vi"));
        assertTrue(historyList.containsEntry("Good night", "en", "vi"));
        // The Bookmark tab switch sits in the action bar's custom view, so it is looked up there
        // and not in the content view.
        edit.getSupportActionBar().getCustomView().findViewById(R.id.radioBookmark).performClick();
        edit.findViewById(R.id.btnDeleteAll).performClick();
        confirm();
        // Delete all on Bookmarks leaves history untouched, with Good night as its one remaining
        // word.
        assertEquals(0, WordListManager.getInstance().getWordList("dbsBookmark").getWordCount());
        assertEquals(1, historyList.getWordCount());
    }
}
