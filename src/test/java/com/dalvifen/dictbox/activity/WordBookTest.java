/*
 * Tests the word book (BookmarkActivity) over word lists saved as files by the test support
 * helpers. The tests check that a word picked from the page is returned to the caller, that marked
 * words are copied to the bookmark list and then deleted from history with both lists kept on
 * disk, and that a sort chosen from the menu is stored and reorders the page. The helpers open the
 * screen and idle the looper, then read the shown page of the current fragment as a list of words.
 * reloadLists after each test drops the lists held in memory, so one test's words do not reach the
 * next.
 */
package com.dalvifen.dictbox.activity;

import static com.dalvifen.dictbox.WordListTestSupport.listOf;
import static com.dalvifen.dictbox.WordListTestSupport.reloadLists;
import static com.dalvifen.dictbox.WordListTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxxth.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** C1, C2: the word book (BookmarkActivity) as the main screen opens it, over lists saved as files. */
@RunWith(RobolectricTestRunner.class)
public class WordBookTest {
    @After
    public void forgetLists() {
        reloadLists();
    }

    BookmarkActivity open() {
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        // Idling lets the work the screen posts fill its first page before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the list of the fragment shown now, so it must be called again after the page is
     * rebuilt.
     */
    ListView page(BookmarkActivity activity) {
        return activity.currentFragment.getView().findViewById(R.id.listViewWords);
    }

    List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            words.add(((WordEntryInfo) list.getItemAtPosition(i)).getWord());
        return words;
    }

    @Test
    public void pickedWordIsReturnedToTheCaller() {
        // The words are saved in the order given, and the page shows them newest first.
        listOf("History", "apple", "book");
        BookmarkActivity activity = open();

        ListView list = page(activity);
        assertEquals(List.of("book", "apple"), words(list));
        // A plain click on the second row picks "apple".
        shadowOf(list).performItemClick(1);

        // The screen finishes with RESULT_OK and the picked word in the EXTRA_WORD extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("apple", shadowOf(activity).getResultIntent().getStringExtra(PrefKeys.EXTRA_WORD));
    }

    @Test
    public void markedWordsAreCopiedThenDeletedAndTheListsKeptOnDisk() throws Exception {
        listOf("History", "apple", "book", "cat");
        final BookmarkActivity activity = open();
        ListView list = page(activity);

        // long press marks "cat" (newest first), the box of "apple" marks it too
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((WordEntryInfo) list.getItemAtPosition(2)).setMarked(true);
        activity.currentFragment.getView().findViewById(R.id.tv_Copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment copy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CopyToWordListDialog");
        ListView targets = copy.getView().findViewById(R.id.listWords);
        // The first copy target is expected to be the bookmark list, named by its string resource.
        assertEquals(activity.getString(R.string.wordlist_bookmark), ((TextView) targets.getAdapter().getView(0, null, targets).findViewById(R.id.tv_word)).getText());
        shadowOf(targets).performItemClick(0);
        // The copy runs as the activity's busyTask; waitFor polls until that clears and the
        // bookmarks hold both marked words.
        waitFor(() -> WordListManager.getInstance().bookmarks.words.size() == 2 && activity.busyTask == null);

        list = page(activity);
        // The page is read again after the copy; position 1 is "book", and it is marked for
        // deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        activity.currentFragment.getView().findViewById(R.id.tv_Delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion also runs as a task and is confirmed in a dialog; the page is expected to be
        // left with two words.
        waitFor(() -> activity.busyTask == null && page(activity).getCount() == 2);
        assertEquals(List.of("cat", "apple"), words(page(activity)));

        // After a reload from disk, bookmarks keep the copied words and history has lost "book",
        // leaving two words.
        reloadLists();
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("apple"));
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("cat"));
        assertFalse(WordListManager.getInstance().history.containsWord("book"));
        assertEquals(2, WordListManager.getInstance().history.getWordCount());
    }

    @Test
    public void sortOrderChosenFromTheMenuReordersThePage() {
        listOf("History", "pear", "apple", "melon");
        BookmarkActivity activity = open();
        // Before sorting, the page lists the newest word first.
        assertEquals(List.of("melon", "apple", "pear"), words(page(activity)));

        // The menu choice is passed straight to onOptionsItemSelected; idling lets the sort dialog
        // be shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sort = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortDialog");
        // The third line of the sort dialog is stored as "By Word" under SORTBY, and the page is
        // then in alphabetical order.
        shadowOf((ListView) sort.getView().findViewById(R.id.listWords)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("By Word", DictBoxApp.getPreferences().optString("SORTBY"));
        assertEquals(List.of("apple", "melon", "pear"), words(page(activity)));
    }
}
