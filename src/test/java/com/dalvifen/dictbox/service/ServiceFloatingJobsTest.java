/*
 * Exercises the floating quick-search service as the app starts it, through Intents with extras,
 * over the bundled dictionaries. setUp starts the local server and runs the first-run dictionary
 * install. Each test then starts ServiceFloating through a ServiceController and drives it with
 * clipboard copies, taps, typing and key events. It reads the service's overlay windows from the
 * shadow WindowManager and its meaning HTML from its fields. tearDown destroys the service, drains
 * the looper and nulls the WordListManager singleton by reflection so the next test does not reuse
 * it. Robolectric's WebView loads nothing, so tests call pageLoaded to fire onPageFinished by
 * hand.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.util.Base64;
import android.webkit.WebView;

import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLoadTask;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxxth.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** I8 (service side) and I9: the floating quick search, from the Intents the app sends, on the bundled dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFloatingJobsTest {
    /**
     * JUnit creates a fresh test instance for each test, so this is null unless the current test
     * started a service.
     */
    ServiceController<ServiceFloating> controller;

    @Before
    public void setUp() throws Exception {
        AppServerSupport.startServer();
        installBundledDicts();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.destroy();
        idle();
        forgetWordLists();
    }

    /** The first run's install of the bundled dictionaries, as the main screen does it. */
    public static void installBundledDicts() throws Exception {
        // Starts the load, then blocks on the task with get() so the install is finished before
        // the looper is idled to deliver its main-thread callbacks.
        DictBoxApp.getInstance().startDataLoad();
        DictionaryLoadTask task = DictBoxApp.getInstance().dataLoadTask;
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Dictionary states are cleared and the dictionaries reloaded after the install, so the
        // manager works from the installed files.
        DictionaryManager.getInstance().clearDictStates();
        DictionaryManager.getInstance().reloadDicts();
        DictBoxApp.getInstance().dataLoadTask = null;
    }

    public static void forgetWordLists() throws Exception {
        // Sets the private static "instance" field to null through reflection; this throws
        // NoSuchFieldException if the field is renamed.
        Field f = WordListManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ServiceFloating start(Intent intent) {
        // Creates the service and sends one start command with flags 0 and start id 1. The home
        // quick-search step later reuses this controller with start id 2.
        controller = Robolectric.buildService(ServiceFloating.class, intent).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    static Intent intent(Bundle extras) {
        Intent intent = new Intent(DictBoxApp.getInstance(), ServiceFloating.class);
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    /** The overlay windows on screen (the close bar stays attached while hidden). */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) DictBoxApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.removeIf(v -> v.getVisibility() != View.VISIBLE);
        return views;
    }

    static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) DictBoxApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting the primary clip is what the service reacts to; idle() lets any posted reaction
        // run before the caller counts overlays.
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        idle();
    }

    /** The meaning page finished loading (Robolectric's WebView loads nothing by itself). */
    static void pageLoaded(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    static void tap(View view) {
        // A down and an up at the same point (5, 5), 50 ms apart, so the view reads them as a tap
        // rather than a drag or a long press.
        long now = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    @Test
    public void copiedWordShowsBubbleAndTappingItLooksItUp() throws Exception {
        // Live translation on, clipboard lookup allowed (as the settings' consent stores it).
        DictBoxApp.putPreference(PrefKeys.LIVE_TRANSLATION_ENABLED, true);
        DictBoxApp.putPreference(PrefKeys.CLIPBOARD_KEY, false);
        // The foreground notification carries the app's name as its title, and no overlay shows
        // before anything is copied.
        ServiceFloating service = start(intent(null));
        assertEquals("Dict Box", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertTrue(overlays().isEmpty());
        assertFalse(DictBoxApp.isUpgraded());

        // The trailing period is dropped: the popup later shows "apple".
        copy("apple.");
        assertEquals(1, overlays().size());
        View bubble = overlays().get(0);

        tap(bubble);
        assertTrue(service.quickDialog.isShowing());
        // The bubble removes itself once its popup opens.
        assertFalse(overlays().contains(bubble));
        assertEquals("apple", service.wordInput.getText().toString());
        pageLoaded(service.meaningWebView);
        assertTrue(service.meaningHtml.contains("the round fruit of a tree"));
        // After the page finishes, the service's last load is a JavaScript call into the page
        // rather than a new page.
        assertEquals("javascript:switchToTapMode(null);", shadowOf(service.meaningWebView).getLastLoadedUrl());
        // Looking a word up records it in history.
        assertTrue(WordListManager.getInstance().history.containsWord("apple"));

        // Suggestions as you type; a tap on one shows its meaning.
        service.wordInput.requestFocus();
        service.wordInput.setText("hap");
        // Advances looper time 300 ms so any delay after typing elapses; the suggestions are then
        // awaited by polling until the list is visible.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppServerSupport.waitFor(() -> service.wordList.getVisibility() == View.VISIBLE);
        assertEquals("happy", ((WordEntryInfo) service.wordList.getAdapter().getItem(0)).getWord());
        service.wordList.performItemClick(null, 0, 0);
        assertTrue(service.meaningHtml.contains("feeling or showing pleasure"));
        // Picking a suggestion hides the suggestion list.
        assertEquals(View.GONE, service.wordList.getVisibility());

        // Star the word; the menu's first row opens the app on it.
        service.bookmarkButton.performClick();
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("happy"));
        service.menuButton.performClick();
        // Row 0 of the menu opens MainActivity with the word in the "word" extra, and closes the
        // popup.
        service.menuList.performItemClick(null, 0, 0);
        Intent opened = shadowOf(DictBoxApp.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("happy", opened.getStringExtra("word"));
        assertFalse(service.quickDialog.isShowing());
    }

    @Test
    public void bubbleHidesItselfAndIgnoresTextWithoutLetters() throws Exception {
        DictBoxApp.putPreference(PrefKeys.LIVE_TRANSLATION_ENABLED, true);
        start(intent(null));
        // Text with no letters shows no bubble. "book" does show one, and after 6 seconds of
        // looper time with no tap the bubble is gone.
        copy("12345");
        assertTrue(overlays().isEmpty());
        copy("book");
        assertEquals(1, overlays().size());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void processTextAndHomeQuickSearchOpenThePopup() throws Exception {
        // MainActivity's process-text path: the selected word, looked up at once.
        Bundle b = new Bundle();
        b.putBoolean(PrefKeys.EXTRA_FROM_PROCESS_TEXT, true);
        b.putString("word", "run");
        // With EXTRA_FROM_PROCESS_TEXT and a word, the popup opens on that word at once, with no
        // bubble step.
        ServiceFloating service = start(intent(b));
        assertTrue(service.quickDialog.isShowing());
        assertEquals("run", service.wordInput.getText().toString());
        pageLoaded(service.meaningWebView);
        assertTrue(service.meaningHtml.contains("to move fast on foot"));
        // Closing a popup the app opened leaves the bubble on screen.
        service.quickDialog.dismiss();
        // Gives the dismissal one second of looper time before the overlays are counted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, overlays().size());

        // The home screen's quick search: an empty popup; Enter looks the typed word up.
        Bundle home = new Bundle();
        home.putBoolean(PrefKeys.EXTRA_SHOW_FLOATING, true);
        // Sends a second start command to the same running service, so the popup checked below is
        // the same instance, now with empty input.
        controller.withIntent(intent(home)).startCommand(0, 2);
        idle();
        assertTrue(service.quickDialog.isShowing());
        assertEquals("", service.wordInput.getText().toString());
        service.wordInput.setText("book");
        // A single ACTION_DOWN Enter event is enough to run the lookup; no ACTION_UP is sent.
        service.wordInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(service.meaningHtml.contains("printed pages"));
    }

    @Test
    @Config(qualifiers = "vi")
    public void wordsAreTranslatedOnline() throws Exception {
        Bundle b = new Bundle();
        b.putBoolean(PrefKeys.EXTRA_SHOW_SEARCH, true);
        // Runs under the "vi" locale qualifier; EXTRA_SHOW_SEARCH opens the popup ready for
        // typing.
        ServiceFloating service = start(intent(b));
        service.wordInput.requestFocus();
        service.wordInput.setText("hello");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Polls until the suggestion adapter exists; its first row is expected to be the online
        // translate entry.
        AppServerSupport.waitFor(() -> service.wordList.getAdapter() != null);
        View row = service.wordList.getAdapter().getView(0, null, service.wordList);
        assertEquals("Translate online", ((TextView) row.findViewById(R.id.textView)).getText().toString());

        // A word only English-English dictionaries know (examples turned off): the translator's row comes first, filled online.
        DictionaryManager.getInstance().setDictDisabled(DictionaryManager.getInstance().findDictByName("en_sents_en2vi"), true);
        service.wordInput.setText("book");
        service.wordInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // indexOf > 0 checks that the translator block is present, and the comparison that follows
        // places it before the English definition's text.
        assertTrue(service.meaningHtml.indexOf("translator-def") > 0);
        assertTrue(service.meaningHtml.indexOf("translator-def") < service.meaningHtml.indexOf("printed pages"));
        // The online result arrives later as a javascript:showOnlineDict(...) load, so the test
        // polls for it.
        AppServerSupport.waitFor(() -> shadowOf(service.meaningWebView).getLastLoadedUrl().startsWith("javascript:showOnlineDict("));
        String js = shadowOf(service.meaningWebView).getLastLoadedUrl();
        // Splitting the URL on single quotes makes index 3 the second quoted argument. For
        // f('a','b') the pieces are "f(", "a", ",", "b", ")". That argument is Base64 of UTF-8
        // text and is decoded here.
        String meaning = new String(Base64.decode(js.split("'")[3], Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(meaning.contains("quyển sách"));
        // The lookup also records the word in the manager's wordList.
        assertTrue(WordListManager.getInstance().wordList.containsWord("book"));
    }
}
