/*
 * Drives the dictionary manager screens under Robolectric and checks what they change in the
 * DictionaryManager singleton and in lookups. Static helpers read the installed ids in list order,
 * flatten search results into "id: body" lines, drain the main looper and confirm the latest alert
 * dialog. One test loads the bundled data, then disables, drags and deletes an installed
 * dictionary. Two tests start the local app server and download a dictionary of a chosen language,
 * a pack and an HD dictionary through their screens. Every test reads the shared singleton to see
 * what the screens did.
 */
package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.AppServerSupport.drag;
import static com.dalvifen.dictbox.AppServerSupport.startServer;
import static com.dalvifen.dictbox.AppServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.DownloadDictsPackActivity;
import com.dalvifen.dictbox.activity.DownloadHDDictsActivity;
import com.dalvifen.dictboxxth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** D1-D3: the dictionary manager, downloads by language, packs and HD dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class DictsManagerJobsTest {

    static DictionaryManager dm() {
        return DictionaryManager.getInstance();
    }

    /**
     * Ids come in copyDictListPublic order, which the list view is expected to mirror, so an index
     * found here is also used as a row index in the tests below.
     */
    static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Object dict : dm().copyDictListPublic())
            ids.add(((AbstractDict) dict).n());
        return ids;
    }

    /** Sections found for a word, as "dictionary id: meaning". */
    static String lookup(String word) {
        // Each section becomes one "id: body" line. Tests match "general_en2en: " with its colon
        // and space, which singles out a section of that dictionary rather than any other
        // appearance of the id.
        StringBuilder sb = new StringBuilder();
        for (Object s : dm().searchDetailed(word, false))
            sb.append(((Section) s).dictionary.n()).append(": ").append(((Section) s).body).append("\n");
        return sb.toString();
    }

    static void idle() {
        // Runs every task already queued on the main looper, so work posted by clicks and dialogs
        // has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes() {
        // Clicks the positive button of the alert dialog shown last, then drains the looper so the
        // confirmed action has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The dictionaries screen as the main screen opens it when there are none (SHOW_AS=2). */
    static DictsManagerActivity openDictsOfLang() {
        Intent intent = new Intent().putExtra("SHOW_AS", 2).putExtra("hide_ads", true);
        return Robolectric.buildActivity(DictsManagerActivity.class, intent).setup().get();
    }

    static Button downloadButton(ListView list, int row) {
        // getChildAt counts child views on screen, not adapter positions, so a row number matches
        // an item only while the list is scrolled to its top.
        return list.getChildAt(row).findViewById(R.id.buttonDownload);
    }

    @Test
    public void installedDictionariesAreDisabledReorderedAndDeleted() throws Exception {
        DictBoxApp.getInstance().startDataLoad();
        // get() blocks until the data load task ends; idle then runs what it posted back to the
        // main thread before the dictionaries are reloaded.
        DictBoxApp.getInstance().dataLoadTask.get();
        idle();
        dm().reloadDicts();
        assertTrue(lookup("apple").contains("general_en2en: "));

        DictsManagerActivity activity = Robolectric.buildActivity(DictsManagerActivity.class, new Intent()).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.dragSortListView);
        assertEquals(ids().size(), list.getCount());
        int general = ids().indexOf("general_en2en");

        // The switch disables the dictionary at once; the next lookup drops its section without a
        // reload.
        list.getChildAt(general).findViewById(R.id.switchButton).performClick();
        assertTrue(dm().isDisabled("general_en2en"));
        assertFalse(lookup("apple").contains("general_en2en: "));

        int last = list.getCount() - 1;
        String lastId = ids().get(last);
        // Dragging row general to the last row must shift the former last id up to last - 1, which
        // tells a move apart from a swap.
        drag(list, general, last, false);
        assertEquals("general_en2en", ids().get(last));
        assertEquals(lastId, ids().get(last - 1));

        list.getChildAt(last).findViewById(R.id.buttonDelete).performClick();
        yes();
        assertFalse(dm().hasDict("general_en2en"));
        // Deletion must remove the files under predictsPath(true), not just the manager entry, and
        // the list must shrink along with the manager.
        assertFalse(new File(DictionaryManager.predictsPath(true), "general_en2en/general_en2en.ifo").exists());
        assertEquals(ids().size(), list.getCount());
    }

    @Test
    public void aDictionaryOfAChosenLanguageIsDownloadedInstalledAndLookedUp() throws Exception {
        startServer();
        DictsManagerActivity activity = openDictsOfLang();
        shadowOf(activity).clickMenuItem(R.id.action_languages);
        idle();
        ListView langs = activity.findViewById(R.id.listViewDicts);
        // The language list must show two rows; position 1 is the one expected to select "vi".
        waitFor(() -> langs.getAdapter() != null && langs.getChildCount() == 2);
        langs.performItemClick(langs.getChildAt(1), 1, 1);
        idle();
        assertEquals("vi", activity.getLangCode());

        ListView dicts = activity.findViewById(R.id.listViewDicts);
        waitFor(() -> dicts.getAdapter() != null && dicts.getChildCount() == 1);
        assertFalse(lookup("apple").contains("en2vi_basic"));
        downloadButton(dicts, 0).performClick();
        // The row's button switching to the installed label marks the download and install as
        // done.
        waitFor(() -> downloadButton(dicts, 0).getText().equals(activity.getString(R.string.text_instaled)));
        assertTrue(dm().hasDict("en2vi_basic"));
        assertTrue(lookup("apple").contains("en2vi_basic: <b>apple</b><div class='m'>quả táo</div>"));
        // Reloading from storage and finding the dictionary again shows the install reached disk.
        dm().reloadDicts();
        assertTrue(dm().hasDict("en2vi_basic"));
    }

    @Test
    public void aPackAndAnHdDictionaryAreDownloadedAndInstalled() throws Exception {
        startServer();
        DictsManagerActivity manager = openDictsOfLang();

        shadowOf(manager).clickMenuItem(R.id.action_dict_packs);
        // clickMenuItem only records the intent, so the pack screen is built here from that
        // intent.
        Activity packs = Robolectric.buildActivity(DownloadDictsPackActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        ListView packList = packs.findViewById(R.id.listViewDicts);
        waitFor(() -> packList.getAdapter() != null && packList.getChildCount() == 1);
        downloadButton(packList, 0).performClick();
        // The pack screen finishing marks the end of its download; the pack has to install both
        // en2vi_basic and hd_en2vi.
        waitFor(packs::isFinishing);
        assertTrue(dm().hasDict("en2vi_basic"));
        assertTrue(lookup("book").contains("hd_en2vi: <b>book</b> <i>noun</i>"));

        // Removing hd_en2vi makes the HD screen offer it again with the Download label checked
        // below.
        dm().deleteDict("hd_en2vi");
        shadowOf(manager).clickMenuItem(R.id.action_hd_dicts);
        Intent hdIntent = shadowOf(manager).getNextStartedActivity();
        assertEquals("en", hdIntent.getStringExtra("HDLANG"));
        Activity hd = Robolectric.buildActivity(DownloadHDDictsActivity.class, hdIntent).setup().get();
        ListView hdList = hd.findViewById(R.id.listViewDicts);
        waitFor(() -> hdList.getAdapter() != null && hdList.getChildCount() == 1);
        assertEquals(hd.getString(R.string.text_download), downloadButton(hdList, 0).getText());
        downloadButton(hdList, 0).performClick();
        waitFor(() -> downloadButton(hdList, 0).getText().equals(hd.getString(R.string.text_instaled)));
        assertTrue(lookup("book").contains("hd_en2vi: "));
    }
}
