/*
 * Copy-target picker for the translator lists, built like the general copy dialog but with only
 * two fixed targets, dbsHistory and dbsBookmark, and no stored user lists or new-list row. Clicks
 * are handled by the inherited onItemClick.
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

public class CopyToWordListTranslatorDialog extends WordListDialog {

    public String sourceListName = "";

    String logTag = "CopyToWordListTranslatorDialog";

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

        // Each target is dropped when it matches sourceListName; with source dbsHistory the list
        // holds only the bookmark entry, and with an unrelated source both remain.
        this.wordLists = new ArrayList();
        // build word lists copy mode
        if (!sourceListName.equals("dbsHistory"))
            wordLists.add(new WordListItem(getString(R.string.wordlist_history), "dbsHistory",
                4));


        if (!sourceListName.equals("dbsBookmark"))
            wordLists.add(
                new WordListItem(getString(R.string.wordlist_bookmark), "dbsBookmark",
                    1));
        // The adapter wraps wordLists itself, so click positions map to the same items.
        listView.setAdapter(new PlainWordListAdapter(wordLists));
        return view;
    }
}
