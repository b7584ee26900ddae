/*
 * Backs a flashcard word list view. loadWords picks a word list, copies its entries and sorts them
 * by the saved sort preference. getView then draws each entry with its word, a cached thumbnail if
 * one exists, a learned mark, and a highlight on focusedIndex. items stays null, and getCount
 * returns 0, until loadWords runs; reorder rearranges the loaded items in place.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

import com.dalvifen.dictbox.model.CollatorComparator;
import com.dalvifen.dictbox.model.CountComparator;
import com.dalvifen.dictbox.model.NameComparator;

public class FlashcardAdapter extends BaseAdapter {
    ArrayList items;
    WordList wordList;
    Context context;
    LayoutInflater inflater;
    private String query;
    /**
     * Position drawn with the focus colour; getView reads it, so a change only shows once the list
     * redraws.
     */
    public int focusedIndex;

    public FlashcardAdapter() {
        focusedIndex = 0;
        context = DictBoxApp.getInstance().getApplicationContext();
        inflater = LayoutInflater.from(DictBoxApp.getInstance()
                .getApplicationContext());

    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    /**
     * Returns the word string, not the WordEntry, for the entry at this index.
     */
    public Object getItem(int index) {
        return ((WordEntry) items.get(index)).getWord();
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_flashcard, parent, false);
        }

        // Both branches set a background because rows are recycled and would otherwise keep
        // another row's highlight.
        if (position == focusedIndex) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.grid_state_focused));
        } else {
            convertView.setBackgroundColor(context
                    .getResources().getColor(
                            R.color.daynight_background));
        }

        TextView wordView = (TextView) convertView.findViewById(R.id.tv_word);
        ImageView thumbView = (ImageView) convertView
                .findViewById(R.id.imgView);
        String word = ((WordEntry) items.get(position)).getWord();
        wordView.setText(word);
        DictionaryManager manager = DictionaryManager.getInstance();
        manager.getPredictsOrDefault();
        String thumbPath = ImageSearch.getThumbPath(word);
        File f = new File(thumbPath);
        // The thumbnail is read from the path ImageSearch gives for the word; when no file is
        // there, the no_image drawable is shown instead.
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(f
                    .getAbsolutePath());
            thumbView.setImageBitmap(b);
            thumbView.setVisibility(View.VISIBLE);
        } else {
            thumbView.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.no_image));
        }
        ImageView imgViewCheckList = (ImageView) convertView
                .findViewById(R.id.imgViewCheckList);
        if (WordListManager.getInstance().learned.containsWord(word)) {
            imgViewCheckList.setVisibility(View.VISIBLE);
        } else {
            imgViewCheckList.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Reorders from a copy of the current items, with no sortable check. Indexes at or
     * above the size are skipped, and negative ones throw.
     */
    public void reorder(int[] newOrder) {

        // move
        if (newOrder != null ) {
            int n = items.size();

            if ( newOrder.length == n) {

                // The copy keeps reads apart from writes: with [1,0] on A,B, slot 0 becomes B, and
                // slot 1 still reads A from the copy rather than the B just written.
                ArrayList original = new ArrayList(items);
                for (int i = 0; i < n; i++) {
                    // A repeated index is not rejected: [1,1,0] on A,B,C sets slot 0 to B, skips
                    // slot 1 because 1 equals i, and sets slot 2 to A, giving B,B,A.
                    if (newOrder[i] < n && newOrder[i] != i) {
                        WordEntry wordEntry = (WordEntry) original.get(newOrder[i]);
                        items.set(i, wordEntry);

                    }
                }
            }
        }
    }


    public String getSortOrder() {
        // With no SORTBY key, By Date is stored as the default so later calls find it; a failed
        // put is only printed, and By Date is still returned.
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

 	public String getTitle() {
		if (wordList != null) {
			return wordList.name;
		}
 		return "Word List";
 	}
       
    public void loadWords(String theQuery, int listid)
    {
            query = theQuery;
            wordList = null;
            // List ids 10 and 7 always fetch the list by query; other ids use the app's flashcard
            // deck when one is set.
            if (listid == 10 || listid == 7) {
                wordList = WordListManager.getInstance().getWordList(query);
            } else {
                if (DictBoxApp.getInstance().flashcardDeck != null) {
                    wordList = DictBoxApp.getInstance().flashcardDeck;
                } else
                    wordList = WordListManager.getInstance().getWordList(query);
            }

            // Sort words
            items = new ArrayList(wordList.words);

            // Sorting works on a new ArrayList built from wordList.words, so the list's own order
            // is untouched. NameComparator serves By Date and any other value; only By Count and
            // By Word pick other comparators.
            Comparator comparator = new NameComparator();
            if (getSortOrder().equals("By Count")) {
                comparator = new CountComparator();
            }
            if (getSortOrder().equals("By Word")) {
                comparator = new CollatorComparator();
            }
            Collections.sort(items, comparator);
    }
}
