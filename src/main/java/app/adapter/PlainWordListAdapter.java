package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.List;

/**
 * Word-list rows showing only the list name, with no tick and no ad row (copy targets).
 */
public class PlainWordListAdapter extends WordListAdapter {

    public PlainWordListAdapter(List<WordListItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.listview_item_copy_wordlist, parent, false);
        ((TextView) view.findViewById(R.id.tv_word)).setText(((WordListItem) items.get(position)).name);
        return view;
    }
}
