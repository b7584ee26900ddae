package com.dalvifen.dictbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
