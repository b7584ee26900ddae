/*
 * Exercises DictionaryManager on the dictionaries bundled with the app. It covers the first-run
 * install, lookups, suggestions, the examples, thesaurus and related-word dictionaries, notes from
 * word lists, and disabling, ordering and deleting dictionaries. Most tests begin with firstRun,
 * which starts the app's data load, attaches a listener that reloads the dictionaries when the
 * load finishes, and blocks until the load task is done. Extra dictionaries are made by copying
 * the bundled general one's three files under a new id and reloading. WordListManager is dropped
 * after each test, so recorded notes do not carry over.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Jobs A1-A6: the bundled dictionaries installed and loaded from the app's start, then used. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryEngineTest {
    /**
     * Id of the bundled general dictionary, which is also the base name of its .ifo, .idx and
     * .dict files.
     */
    static final String GENERAL = "general_en2en";

    @After
    public void forgetWordLists() {
        WordListManager.instance = null;
    }

    DictionaryManager dm() {
        return DictionaryManager.getInstance();
    }

    /** The first run as the main screen runs it: install with progress, then reload on finish. */
    List<Integer> firstRun() throws Exception {
        final List<Integer> progress = new ArrayList<>();
        // startDataLoad sets dataLoadTask only when there is something to install; the second call
        // in the first test leaves it null.
        DictBoxApp.getInstance().startDataLoad();
        DictionaryLoadTask task = DictBoxApp.getInstance().dataLoadTask;
        // On finish, the listener clears the dictionary states, reloads and sets dataLoadTask back
        // to null, so later code sees the install as done.
        task.listener = new ProgressListener() {
            public void onStarted() {
            }

            public void onProgress(int value) {
                progress.add(value);
            }

            public void onFinished() {
                dm().clearDictStates();
                dm().reloadDicts();
                DictBoxApp.getInstance().dataLoadTask = null;
            }
        };
        // get() blocks until the background work ends. The idle then delivers the progress and
        // finish callbacks posted to the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }

    /** A second general dictionary: the bundled one's files under another name. */
    void addCopyOfGeneral(String id) throws Exception {
        // Each file is copied into extraDictsPath/id and renamed to the id plus the extension, for
        // example more_en2en/more_en2en.idx. FileUtils.copyFile creates the missing folder.
        File dir = new File(DictionaryManager.predictsPath(true) + "/" + GENERAL);
        for (String ext : new String[] {".ifo", ".idx", ".dict"})
            FileUtils.copyFile(new File(dir, GENERAL + ext),
                    new File(DictionaryManager.extraDictsPath(true) + "/" + id + "/" + id + ext));
        dm().reloadDicts();
    }

    /**
     * Keeps the sections whose dictionary's H() differs from the given flag and returns their n()
     * values in section order. Every caller passes true.
     */
    List<String> ids(List sections, boolean local) {
        List<String> ids = new ArrayList<>();
        for (Object s : sections)
            if (((Section) s).dictionary.H() != local)
                ids.add(((Section) s).dictionary.n());
        return ids;
    }

    @Test
    public void firstRunInstallsAndLoadsTheBundledDictionaries() throws Exception {
        List<Integer> progress = firstRun();

        assertFalse(progress.isEmpty());
        // Progress must be reported, and its last value must be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(dm().hasDict(GENERAL));
        assertTrue(dm().hasDict("en_sents_en2vi"));
        assertEquals("English Thesaurus", DictionaryManager.getDbgDict().l());
        assertEquals("English Related Words", DictionaryManager.getCamDict().l());
        assertFalse(dm().hasDict("dbgdict_en2en"));
        // installed once: the next start installs nothing
        DictBoxApp.getInstance().startDataLoad();
        assertNull(DictBoxApp.getInstance().dataLoadTask);
    }

    @Test
    public void lookupGivesEachEnabledDictionarysMeaningInOrder() throws Exception {
        firstRun();
        List sections = dm().searchDetailedAll("apple");

        // The sections come in dictionary order: the general dictionary first, then the examples
        // one.
        assertEquals(Arrays.asList(GENERAL, "en_sents_en2vi"), ids(sections, true));
        Section general = (Section) sections.get(0);
        assertTrue(general.body.contains("the round fruit of a tree"));
        assertEquals("Apple", general.subsections.get(0).title);
        assertTrue(general.toHtml().contains("a company that makes computers"));
        assertTrue(((Section) sections.get(1)).body.contains("I eat an apple every day."));
    }

    @Test
    public void unknownWordHasNoMeaning() throws Exception {
        firstRun();
        // An unknown word gives no sections, null from lookup and an empty string from
        // getPlainMeaning.
        assertTrue(ids(dm().searchDetailedAll("zebra"), true).isEmpty());
        assertNull(dm().lookup("zebra"));
        assertEquals("", dm().getPlainMeaning("zebra"));
    }

    @Test
    public void suggestionsComeFromEveryEnabledDictionaryOnceSorted() throws Exception {
        firstRun();
        // The copy holds the same words, yet "b" still yields "book" only once, because matches
        // from several dictionaries are merged.
        addCopyOfGeneral("more_en2en");
        List<String> words = new ArrayList<>();
        for (Object item : dm().searchWords("b", null))
            words.add(((WordItem) item).word);
        assertEquals(Collections.singletonList("book"), words);

        words.clear();
        // Matching ignores case, and "Apple" is sorted before "apple".
        for (Object item : dm().searchWords("A", null))
            words.add(((WordItem) item).word);
        assertEquals(Arrays.asList("Apple", "apple"), words);
    }

    @Test
    public void specialDictionariesGiveExamplesThesaurusAndRelatedWords() throws Exception {
        firstRun();
        // examples: only sentences holding the whole word
        String examples = dm().findDictByName("en_sents_en2vi").f("run");
        assertTrue(examples.contains("We run in the park."));
        assertFalse(examples.contains("The runner was happy."));

        // The thesaurus entries are joined with ", ". extractSynonyms gives "" for a word with no
        // thesaurus entry.
        String main = DictionaryManager.getDbgDict().extractMainMeaning("happy");
        assertTrue(main.contains("glad") && main.contains(", cheerful"));
        String synonyms = DictionaryManager.getDbgDict().extractSynonyms("happy");
        assertTrue(synonyms.contains("bold") && synonyms.contains(", content"));
        assertEquals("", DictionaryManager.getDbgDict().extractSynonyms("apple"));

        // Related words are separated by <br>.
        String related = DictionaryManager.getCamDict().extractPosBody("run");
        assertTrue(related.contains("runner") && related.contains("<br>"));
    }

    @Test
    public void userNotesComeFirstInLookupsAndOnlyWhenWritten() throws Exception {
        firstRun();
        // Only apple gets notes; book is recorded with an empty map. So the notedict section leads
        // for apple, while book's first section is still the general dictionary.
        HashMap<String, Object> notes = new HashMap<>();
        notes.put("notes", "seen at the market");
        WordListManager.getInstance().wordList.recordWord("apple", null, false, false, notes, new HashMap());
        WordListManager.getInstance().wordList.recordWord("book", null, false, false, new HashMap(), new HashMap());

        Section first = (Section) dm().searchDetailedAll("apple").get(0);
        assertEquals("notedict", first.dictionary.n());
        assertTrue(first.body.contains("seen at the market"));
        assertEquals(GENERAL, ids(dm().searchDetailedAll("book"), true).get(0));
    }

    @Test
    public void disabledDictionaryIsSkippedAndStaysDisabledAfterReload() throws Exception {
        firstRun();
        // The disabled state is saved, so after reloadDicts the general dictionary stays out of
        // details, suggestions and lookup.
        dm().setDictDisabled(dm().findDictByName(GENERAL), true);
        DictBoxApp.savePreferences();

        dm().reloadDicts();
        assertFalse(ids(dm().searchDetailedAll("apple"), true).contains(GENERAL));
        assertTrue(dm().searchWords("book", null).isEmpty());
        assertNull(dm().lookup("book"));

        // Re-enabling takes effect at once, without a reload.
        dm().setDictDisabled(dm().findDictByName(GENERAL), false);
        assertTrue(ids(dm().searchDetailedAll("apple"), true).contains(GENERAL));
    }

    @Test
    public void orderIsMovedAndKeptAcrossReloads() throws Exception {
        firstRun();
        addCopyOfGeneral("more_en2en");
        // After moveToTop, the copy is first in getDictList and stays first after a reload. The
        // top section cannot move up.
        dm().moveToTop("more_en2en");
        assertEquals("more_en2en", ((AbstractDict) dm().getDictList().get(0)).n());

        dm().reloadDicts();
        List sections = dm().searchDetailedAll("apple");
        assertEquals("more_en2en", ids(sections, true).get(0));
        assertFalse(dm().canMoveUp("more_en2en", sections));

        // down past the next one, then back up
        dm().moveBeforeNext("more_en2en", sections);
        // One step down puts the copy at index 1, after the general dictionary.
        List<String> order = ids(dm().searchDetailedAll("apple"), true);
        assertEquals(1, order.indexOf("more_en2en"));
        dm().moveAfterPrevious("more_en2en", dm().searchDetailedAll("apple"));
        assertEquals("more_en2en", ids(dm().searchDetailedAll("apple"), true).get(0));
    }

    @Test
    public void deleteRemovesTheDictionaryAndItsFiles() throws Exception {
        firstRun();
        addCopyOfGeneral("more_en2en");
        File dir = new File(DictionaryManager.extraDictsPath(true) + "/more_en2en");

        dm().deleteDict("more_en2en");
        assertFalse(dm().hasDict("more_en2en"));
        // Deleting removes the files but leaves the folder, so list() gives an empty array rather
        // than null.
        assertEquals(0, dir.list().length);
        assertTrue(dm().hasDict(GENERAL));
        dm().reloadDicts();
        assertFalse(dm().hasDict("more_en2en"));
    }

    @Test
    public void movingBeforeItselfAndDeletingANeighbourKeepTheOtherDictionaries() throws Exception {
        firstRun();
        // Moving a dictionary before itself must not drop it.
        dm().moveBeforeDict(GENERAL, dm().findDictByName(GENERAL));
        assertTrue(dm().hasDict(GENERAL));

        addCopyOfGeneral("more_en2en");
        File dir = new File(DictionaryManager.extraDictsPath(true) + "/more_en2en");
        // This adds a second dictionary in the same folder whose id begins with the first one's
        // id. Deleting more_en2en must leave more_en2en2 and its files in place.
        for (String ext : new String[] {".ifo", ".idx", ".dict"})
            FileUtils.copyFile(new File(dir, "more_en2en" + ext), new File(dir, "more_en2en2" + ext));
        dm().reloadDicts();
        dm().deleteDict("more_en2en");
        assertTrue(dm().hasDict("more_en2en2"));
        assertTrue(new File(dir, "more_en2en2.ifo").exists());
    }

    @Test
    public void shortAndPlainMeaningsAreCachedAndTheListenerIsTold() throws Exception {
        firstRun();
        // The plain meaning is the word, its part of speech and the first sense on one line.
        assertEquals("apple noun the round fruit of a tree, with red or green skin",
                dm().getPlainMeaning("apple"));

        final List<String> updated = new ArrayList<>();
        dm().loadMeaningAsync("book", new WordUpdateListener() {
            public void onWordUpdated(String word) {
                updated.add(word);
            }
        });
        // The loop polls up to 2000 times, 10 ms apart (about 20 seconds), idling the main looper
        // each time until the listener fires. It must fire once, for "book".
        for (int i = 0; i < 2000 && updated.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("book"), updated);
        assertTrue(dm().hasCachedMeaning("book"));
        assertEquals("book noun a set of printed pages fastened together in a cover", dm().getCachedMeaning("book"));
    }
}
