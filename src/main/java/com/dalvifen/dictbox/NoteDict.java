/*
 * Serves the user's notes as a dictionary. A lookup finds the word in the shared word list and
 * returns its notes, or null if it has none.
 */
package com.dalvifen.dictbox;

public class NoteDict extends AbstractDict {
    @Override
    public String d(String word) {
        WordEntry entry = WordListManager.getInstance().wordList
                .findEntry(word, true);
        if (entry != null && entry.getNotes().length() > 0) {
            return entry.getNotes();
        }
        return null;
    }

    @Override
    public String f(String word) {

        return d(word);

    }
    @Override
    public String n() {
        return "notedict";
    }
    @Override
    public String l()
    {
        if (y!=null)
            return y;
        return "User Notes";
    }


}
