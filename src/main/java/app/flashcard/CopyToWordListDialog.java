/*
 * Copy-target picker that lists every destination except the one the word comes from: the three
 * built-in lists, then the stored user lists, then a final NewList entry. Item clicks go to the
 * inherited onItemClick, which indexes this.wordLists, so the adapter is built from that same list
 * to keep positions aligned.
 */
package app.flashcard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.PlainWordListAdapter;

import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

public class CopyToWordListDialog extends WordListDialog {

    public String sourceListName = "";
    String logTag = "CopyToWordListDialog";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.copy_to));
        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setPadding(15, 15, 15, 15);

            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        View view = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listWords);
        listView.setOnItemClickListener(this);

        // Built-ins are skipped by comparing sourceListName with their fixed file names; with the
        // default empty name all three are shown.
        this.wordLists = new ArrayList();

        // build word lists copy mode
        if (!sourceListName.equals("History"))
            wordLists.add(new WordListItem(getString(R.string.wordlist_history), "History",
                4));

        if (!sourceListName.equals("Bookmarks"))
            wordLists.add(
                new WordListItem(getString(R.string.wordlist_bookmark), "Bookmarks",
                    1));

        if (!sourceListName.equals("Remembered"))
            wordLists.add(new WordListItem(getString(R.string.wordlist_remember), "Remembered",
                8));

        // User lists come from buildWordLists with type 2; the one whose fileName equals
        // sourceListName is left out.
        List lists = buildWordLists();
        for (int i = 0; i < lists.size(); i++) {
            if (!((WordListItem) lists.get(i)).fileName.equals(this.sourceListName))
                wordLists.add((WordListItem) lists.get(i));
        }

        // The type 9 NewList row is always appended last, even when no user lists exist.
        wordLists.add(new WordListItem(getString(R.string.wordlist_new_list), "NewList",
            9));
        listView.setAdapter(new PlainWordListAdapter(wordLists));
        return view;
    }
}
