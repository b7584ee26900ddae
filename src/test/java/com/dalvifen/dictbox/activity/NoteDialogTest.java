/*
 * A note for "apple" is written through NoteDialogFragment, hosted in a plain AppCompatActivity,
 * and then checked in four places: the listener callback, the word list after it is reloaded from
 * disk, the reopened dialog, and the first section of a dictionary search. The show helper must
 * idle the main looper so the fragment's view exists before its fields are looked up. reloadLists
 * runs after each test to drop the lists held in memory, so saved words do not reach the next
 * test.
 */
package com.dalvifen.dictbox.activity;

import static com.dalvifen.dictbox.WordListTestSupport.loadDictionaries;
import static com.dalvifen.dictbox.WordListTestSupport.reloadLists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxxth.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.flashcard.NoteDialogFragment;

/** C6: a note written in the note dialog is kept with the word and shows first in its lookup. */
@RunWith(RobolectricTestRunner.class)
public class NoteDialogTest {
    @After
    public void forgetLists() {
        reloadLists();
    }

    /**
     * Sets the word, the context and the listener before show, so the dialog has them when it
     * builds its view.
     */
    NoteDialogFragment show(AppCompatActivity host, NoteDialogFragment.NoteListener listener) {
        NoteDialogFragment dialog = new NoteDialogFragment();
        dialog.setWord("apple");
        dialog.setContext(host);
        dialog.setListener(listener);
        dialog.show(host.getSupportFragmentManager(), "NotesDialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void savedNoteIsKeptAndShownAsUserNotesInTheLookup() throws Exception {
        loadDictionaries();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> saved = new ArrayList<>();
        // The listener collects word and note as a single string, so one assertion covers both the
        // argument order and the text.
        NoteDialogFragment dialog = show(host, (word, note) -> saved.add(word + ": " + note));
        ((EditText) dialog.getView().findViewById(R.id.editTextNotes)).setText("red fruit\ngrows on trees");
        dialog.getView().findViewById(R.id.btnDone).performClick();

        assertEquals(List.of("apple: red fruit\ngrows on trees"), saved);
        // Reloading reads the lists back from storage, so the assertion that follows checks what
        // was saved, not what is held in memory.
        reloadLists();
        // The stored note has its line break replaced with an HTML break, yet the reopened dialog
        // below shows a real newline again.
        assertEquals("red fruit<br/>grows on trees", WordListManager.getInstance().wordList.findByWord("apple").getNotes());
        // The second dialog has no listener; from here on the note is checked only through the
        // saved list.
        dialog = show(host, null);
        assertEquals("red fruit\ngrows on trees", ((EditText) dialog.getView().findViewById(R.id.editTextNotes)).getText().toString());

        // The note is expected as the first result of the search, as a section whose dictionary is
        // named "notedict".
        Section first = (Section) DictionaryManager.getInstance().searchDetailedAll("apple").get(0);
        assertEquals("notedict", first.dictionary.n());
        assertTrue(first.body.contains("red fruit"));

        // Erasing the text and pressing Done clears the note.
        ((EditText) dialog.getView().findViewById(R.id.editTextNotes)).setText("");
        dialog.getView().findViewById(R.id.btnDone).performClick();
        reloadLists();
        // An empty text saves an empty note rather than keeping the old one.
        assertEquals("", WordListManager.getInstance().wordList.findByWord("apple").getNotes());
    }
}
