/*
 * Shows an array of HistoryItem rows with a title and an address. The public editMode flag is read
 * each time a row is bound and decides whether that row's remove button shows. A tap on the button
 * reports the item's title and link to the listener given to setListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.model.HistoryItem;
import com.dalvifen.dictboxxth.R;

/** Rows of the browser's sites: title and address; in edit mode each row has a remove button. */
public class HistoryAdapter extends ArrayAdapter<HistoryItem> {
    /**
     * This flag is only read when rows are bound, so after changing it the list must be redrawn
     * for the rows already on screen to follow.
     */
    public boolean editMode = false;
    ItemListener listener;

    public interface ItemListener {
        void onRemoveSite(String title, String url);
    }

    public HistoryAdapter(Context context, HistoryItem[] items) {
        super(context, R.layout.listview_item_history, items);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_history, parent, false);
        final HistoryItem item = getItem(position);
        ((TextView) view.findViewById(R.id.textTitle)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.textUrl)).setText(item.url());
        View remove = view.findViewById(R.id.buttonDelete);
        // Visibility is set on every bind, because a recycled row may still carry the other state.
        remove.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // A new click listener on each bind captures this position's item, so a reused row never
        // removes the item it showed before.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing.
                if (listener != null)
                    listener.onRemoveSite(item.title, item.link);
            }
        });
        return view;
    }
}
