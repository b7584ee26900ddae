/*
 * Opens the settings list (PreferenceActivity) the way the main screen does and exercises its rows
 * by kind. The tests cover the theme popup and restart, the accent, sound-source and language
 * choices, font-size steps that reach the main screen's meaning page even after a restart, the
 * switches that ask for consent or storage permission, cache clearing, and rows that open other
 * screens. The helpers find a row by its ItemKey, build and click it, and idle the main looper so
 * dialogs and popups exist before they are read. The package is instrumented so that the shadow
 * below can replace the activity's restartApp.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.adapter.SettingsAdapter;
import app.adapter.SettingsAdapter.ItemKey;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.model.MenuItemData;
import com.dalvifen.dictboxxth.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** H1: the settings list, opened as the main screen opens it; each row does what its code says. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalvifen.dictbox.activity", shadows = SettingsJobsTest.ShadowRestart.class)
public class SettingsJobsTest {

    /** The theme row ends by restarting the process; here the restart is counted instead. */
    @Implements(PreferenceActivity.class)
    public static class ShadowRestart extends org.robolectric.shadows.ShadowActivity {
        /**
         * Static, so it is reset in setUp; otherwise counts would add up across tests.
         */
        static int restarts;

        /**
         * Replaces the activity's restart, so the test process keeps running and each call is
         * counted.
         */
        @Implementation
        protected void restartApp() {
            restarts++;
        }
    }

    private ActivityController<PreferenceActivity> controller;
    private PreferenceActivity settings;
    private ListView list;

    @Before
    public void setUp() {
        ShadowRestart.restarts = 0;
        // An explicit Intent is used, as the main screen uses one to open settings.
        controller = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(DictBoxApp.getInstance(), PreferenceActivity.class)).setup();
        settings = controller.get();
        list = settings.findViewById(R.id.listWords);
    }

    /**
     * Searches the adapter's items for the first whose kind matches. A missing row fails the test
     * with its kind named.
     */
    private int position(ItemKey kind) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItemData) list.getAdapter().getItem(i)).kind == kind) return i;
        throw new AssertionError(kind + " has no row");
    }

    private View row(ItemKey kind) {
        return list.getAdapter().getView(position(kind), null, list);
    }

    /**
     * Each click builds a fresh row view for the given position; idling lets the row's handler
     * show its popup or dialog.
     */
    private void tap(ItemKey kind) {
        list.performItemClick(row(kind), position(kind), position(kind));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The subtitle is read from the adapter's data item, not from a view, so it reflects the
     * latest stored choice.
     */
    private String subtitle(ItemKey kind) {
        return ((MenuItemData) list.getAdapter().getItem(position(kind))).subtitle;
    }

    /** Picks a line of the list popup the row opened. */
    private void pick(int line) {
        // The row's popup is a DialogFragment tagged "ListPopup"; its lines are in its own
        // listWords list.
        DialogFragment popup = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ListPopup");
        ListView lines = popup.getView().findViewById(R.id.listWords);
        lines.performItemClick(lines.getAdapter().getView(line, null, lines), line, line);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses OK on the newest AlertDialog, then idles so its action finishes.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeIsSavedThenTheAppRestartsAndOpensDark() throws Exception {
        // Before any choice, the theme row reads "System".
        assertEquals("System", subtitle(ItemKey.THEMES));
        tap(ItemKey.THEMES);
        pick(2);

        // Picking a theme saves it and then restarts once.
        assertEquals(1, ShadowRestart.restarts);
        File saved = new File(DictBoxApp.getInstance().getFilesDir(), "preferences.json");
        // The choice is read straight from preferences.json in the files folder, so what is
        // checked is the saved file, not the value in memory.
        assertEquals(2, new JSONObject(FileUtils.readFileToString(saved, StandardCharsets.UTF_8)).getInt(PrefKeys.THEME_KEY));
        // A new settings screen applies the saved dark choice as AppCompatDelegate's night mode.
        Robolectric.buildActivity(PreferenceActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void choicesAreStoredAndShownInTheirRows() {
        tap(ItemKey.VOICE_ACCENT);
        pick(1);
        // The second line of the accent popup stores the UK accent and names it in the row.
        assertEquals(PrefKeys.ACCENT_UK, DictBoxApp.getPreferences().optString(PrefKeys.ACCENT_KEY));
        assertEquals("British English", subtitle(ItemKey.VOICE_ACCENT));

        tap(ItemKey.ONLINE_OFFLINE_SOUND);
        pick(1);
        // The second sound line turns off automatic search, and the row reads "Offline First".
        assertFalse(ApiUtils.isAutomaticSearch());
        assertEquals("Offline First", subtitle(ItemKey.ONLINE_OFFLINE_SOUND));

        tap(ItemKey.VOICE_LANG_DETECTION);
        // The language choice is a plain AlertDialog list; its fifth item is expected to be
        // French, stored as "fr" and announced in a toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", DictBoxApp.getPreferences().optString(PrefKeys.LANGUAGE_KEY));
        assertEquals("Switched to French", ShadowToast.getTextOfLatestToast());
        assertEquals("French", subtitle(ItemKey.VOICE_LANG_DETECTION));

        // A drag of the font-size bar to its fourth step.
        SeekBar fontSize = row(ItemKey.FONTSIZE).findViewById(R.id.seekBar);
        ((SettingsAdapter) list.getAdapter()).onProgressChanged(fontSize, 3, true);
        assertEquals(130, DictBoxApp.getPreferences().optInt(PrefKeys.FONT_SIZE));
    }

    /** The meanings' text size on the main screen, started as the launcher starts it. */
    static int meaningsFontSize() throws Exception {
        // Each call builds a new main screen, so the font size is read afresh from the current
        // preferences.
        AppServerSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ((WebView) main.findViewById(R.id.webViewMeanings)).getSettings().getDefaultFontSize();
    }

    @Test
    public void fontSizeScalesTheMeaningsPageAlsoAfterARestart() throws Exception {
        meaningsFontSize();
        // The base size is read after the main screen has been opened once. getInt throws if the
        // key is missing, so the key must be present here.
        int base = DictBoxApp.getPreferences().getInt(PrefKeys.DEFAULT_FONT_SIZE);
        SeekBar fontSize = row(ItemKey.FONTSIZE).findViewById(R.id.seekBar);
        int[] steps = {0, 5, 10};
        // Expected sizes for steps 0, 5 and 10 are base, base×150/100 and base×2 capped at 30.
        // With base 16 these are 16, 24 and 30, since 32 is capped.
        int[] expected = {base, base * 150 / 100, Math.min(30, base * 2)};
        for (int i = 0; i < steps.length; i++) {
            ((SettingsAdapter) list.getAdapter()).onProgressChanged(fontSize, steps[i], true);
            assertEquals(expected[i], meaningsFontSize());
        }
        // Guards that step 5 really enlarges, so a base too small to change would not pass
        // unnoticed.
        assertTrue(expected[1] > base);
        controller.pause().stop();
        // The screen is stopped and the app's onCreate is run again to imitate a restart; the last
        // step, 10, must survive it.
        DictBoxApp.getInstance().onCreate();
        assertEquals(expected[2], meaningsFontSize());
    }

    @Test
    public void switchesCachesAndManagers() throws Exception {
        // Clipboard lookup: turning it on asks for consent first.
        ((SwitchCompat) row(ItemKey.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchButton)).setChecked(true);
        // Switching on clipboard lookup shows a consent dialog; only confirming it clears the
        // disable flag and leaves the switch on.
        confirm();
        assertFalse(DictBoxApp.getPreferences().getBoolean(PrefKeys.DISABLE_CLIPBOARD_LOOKUP));
        assertTrue(((SwitchCompat) row(ItemKey.AUTO_CLIPBOARD_LOOKUP).findViewById(R.id.switchButton)).isChecked());

        // External dictionaries: turning them on asks for storage access.
        ((SwitchCompat) row(ItemKey.EXTERNAL_DICTS).findViewById(R.id.switchButton)).setChecked(true);
        // Switching on external dictionaries asks for storage permission with request code 105.
        assertEquals(105, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // With access granted, turning them off keeps them off and out of the loaded folders.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(((SwitchCompat) row(ItemKey.EXTERNAL_DICTS).findViewById(R.id.switchButton)).isChecked());
        ((SwitchCompat) row(ItemKey.EXTERNAL_DICTS).findViewById(R.id.switchButton)).setChecked(false);
        assertFalse(((SwitchCompat) row(ItemKey.EXTERNAL_DICTS).findViewById(R.id.switchButton)).isChecked());
        assertFalse(DictBoxApp.getInstance().useExternalStorage());

        // Clearing the caches deletes the downloaded sounds and pictures.
        File sound = new File(DictBoxApp.getFilesPath() + "/sounds/en/apple");
        File picture = new File(DictBoxApp.getFilesPath() + "/pictures/apple.jpg");
        // Files are placed where the caches keep sounds and pictures; each clear needs its
        // confirmation before the file is gone.
        FileUtils.writeStringToFile(sound, "ID3", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(picture, "JPEG", StandardCharsets.UTF_8);
        tap(ItemKey.CLEAR_AUDIO_CACHE);
        confirm();
        tap(ItemKey.CLEAR_IMAGE_CACHE);
        confirm();
        assertFalse(sound.exists());
        assertFalse(picture.exists());

        // The manager rows open their screens.
        Class<?>[] opened = {ReOrderActivity.class, OfflineTranslationActivity.class, WordOverlaySettingActivity.class};
        ItemKey[] rows = {ItemKey.MANAGEWEBDICTS, ItemKey.OFFLINE_TRANSLATOR, ItemKey.WORD_OVERLAY};
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertEquals(opened[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
