/*
 * Feeds a pager with one FlashCardFragment per word. loadWords picks a word list, copies its
 * entries and sorts them by the saved sort preference. getItem then builds a fresh fragment for
 * the word at each position. reorder can rearrange the loaded items only when the adapter was
 * constructed as sortable.
 */
package app.adapter;

import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.CollatorComparator;
import com.dalvifen.dictbox.model.CountComparator;
import com.dalvifen.dictbox.model.NameComparator;

import app.flashcard.FlashCardFragment;
import app.flashcard.SafePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class WordPagerAdapter extends SafePagerAdapter {
    ArrayList items;
    WordList wordList;
    LayoutInflater inflater;
    private String query;
    public boolean hasChanged = false;
    boolean sortable = false;
    public boolean showAnimation = false;

    public WordPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, boolean isSortable) {
        super(fragmentManager);
        this.sortable = isSortable;
        inflater = LayoutInflater.from(DictBoxApp.getInstance()
                .getApplicationContext());

    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }


    @Override
    public Fragment getItem(int position) {
        FlashCardFragment fragment = new FlashCardFragment();
        // showAnimation is consumed once: the next fragment built takes its value and the flag is
        // cleared, so later fragments get false until it is set again.
        fragment.hasLoadedMeaning = showAnimation;
        showAnimation = false;
        fragment.slotId = position;
        fragment.currentWord = ((WordEntry)items.get(position)).getWord();
        // A null word becomes an empty string, so the fragment never holds null.
        if (fragment.currentWord == null) {
            fragment.currentWord = "";
        }
        return fragment;
    }

    /**
     * Does nothing unless the adapter was built as sortable, the order is given and its length
     * matches the item count. Each slot takes the item that the order names, read from a copy of
     * the current items. For example, [2,0,1] on A,B,C gives C,A,B.
     */
    public void reorder(int[] newOrder) {

        // move
        if (newOrder != null && sortable) {
            int n = items.size();

            if ( newOrder.length == n) {

                ArrayList original = new ArrayList(items);
                for (int i = 0; i < n; i++) {
                    if (newOrder[i] < n && newOrder[i] != i) {
                        WordEntry wordEntry = (WordEntry) original.get(newOrder[i]);
                        items.set(i, wordEntry);

                    }
                }
            }
        }
    }

    public String getSortOrder() {
        if (DictBoxApp.getPreferences().has("SORTBY")) {
            return DictBoxApp.getPreferences().optString("SORTBY");
        } else {
            try {
                DictBoxApp.getPreferences().put("SORTBY", "By Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "By Date";
        }
    }

    public String getWord(int i) {
        // Indexes at or past the end return an empty string; a negative index still throws.
        if (items.size() > i) {
            return ((WordEntry)items.get(i)).getWord();
        }
        return "";
    }

    public void loadWords(String theQuery, int listid)
    {
        query = theQuery;
        wordList = null;
        // Only list id 10 always fetches by query; other ids use the app's flashcard deck when one
        // is set.
        if (listid == 10) {
            wordList = WordListManager.getInstance().getWordList(query);
        } else {
            if (DictBoxApp.getInstance().flashcardDeck != null) {
                wordList = DictBoxApp.getInstance().flashcardDeck;
            } else
                wordList = WordListManager.getInstance().getWordList(query);
        }

        // Sort words
        items = new ArrayList(wordList.words);

        // Sorting is done on a copy of wordList.words; NameComparator covers By Date and any
        // unrecognised value.
        Comparator comparator = new NameComparator();
        if (getSortOrder().equals("By Count")) {
            comparator = new CountComparator();
        }
        if (getSortOrder().equals("By Word")) {
            comparator = new CollatorComparator();
        }
        Collections.sort(items, comparator);
    }

    /**
     * Returns the live list, not a copy. loadWords replaces it, so a reference kept from before a
     * reload no longer matches the pager.
     */
    public ArrayList getItems() {
        return items;
    }
}
