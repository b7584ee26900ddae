package com.dalvifen.dictbox;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import org.robolectric.Robolectric;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** Shared steps of the word-list tests: lists made with dated words, a fresh WordListManager, waiting for tasks. */
public class WordListTestSupport {
    /** Adds words to a list, the first one oldest, and saves it. */
    public static WordList listOf(String fileName, String... words) {
        WordList list = WordListManager.getInstance().getWordList(fileName);
        for (int i = 0; i < words.length; i++) {
            list.recordWord(words[i], new Date(1000000L * (i + 1)), false, false, new HashMap(), new HashMap());
        }
        list.save(true);
        return list;
    }

    /** Forgets the loaded lists, so the next use reads them from their files. */
    public static void reloadLists() {
        WordListManager.instance = null;
    }

    /** After a restart, Manage lists names the list among the user's lists and the word book shows it with the word. */
    public static void assertUserListShownAfterRestart(String fileName, String word) {
        DictBoxApp.getInstance().onCreate();
        reloadLists();
        ListView managed = Robolectric.buildActivity(WordListOrderActivity.class).setup().get().findViewById(R.id.dragSortListView);
        boolean listed = false;
        for (int i = 0; i < managed.getCount(); i++)
            listed |= fileName.equals(((WordListItem) managed.getItemAtPosition(i)).fileName);
        assertTrue(fileName + " in Manage lists", listed);

        BookmarkActivity book = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ViewPager pager = book.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (fileName.equals(pager.getAdapter().getPageTitle(i).toString()))
                pager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = false;
        for (Fragment page : book.getSupportFragmentManager().getFragments()) {
            ListView words = page.getView().findViewById(R.id.listViewWords);
            for (int i = 0; fileName.equals(page.getArguments().getString("wordlist")) && i < words.getCount(); i++)
                shown |= word.equals(((WordEntryInfo) words.getItemAtPosition(i)).getWord());
        }
        assertTrue(word + " on the word book's " + fileName + " tab", shown);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Installs and loads the bundled dictionaries, as the first run does. */
    public static void loadDictionaries() throws Exception {
        DictBoxApp.getInstance().startDataLoad();
        DictBoxApp.getInstance().dataLoadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        DictionaryManager.getInstance().clearDictStates();
        DictionaryManager.getInstance().reloadDicts();
        DictBoxApp.getInstance().dataLoadTask = null;
    }
}
