/*
 * Backs the word-list picker from a raw list of WordListItem, with two view types. A type 11 row
 * gets the native-ad template layout. Every other row shows the list name, plus a tick when
 * listTitle is set and WordListManager reports that the list (of type 1, 2 or 8) holds that word.
 * Subclasses reuse the inflater and items fields.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/**
 * Rows of the word-list picker (WordListItem). listTitle is the word the picker was opened for:
 * a list that already holds it shows a tick. A type 11 row shows the native ad, when one is set.
 */
public class WordListAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List items;
    public String listTitle = "";
    protected NativeAd nativeAd;

    public WordListAdapter(List items) {
        this.items = items;
        // The inflater is built once from the application context, so the adapter can be made
        // without an activity.
        inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 11 maps to view type 1 and everything else to 0, so ad rows and list rows are
        // recycled separately.
        return ((WordListItem) items.get(position)).type == 11 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordListItem item = (WordListItem) items.get(position);
        if (item.type == 11) {
            // The ad row is returned as it is; nothing is bound to it here.
            return convertView != null ? convertView
                    : inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
        }
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.listview_item_wordlist, parent, false);
        ((TextView) view.findViewById(R.id.tv_word)).setText(item.name);
        ImageView tick = (ImageView) view.findViewById(R.id.imgView);
        // The checks run in order: a null or empty listTitle skips the lookup, and only types 1, 2
        // and 8 ask the manager. For example, with listTitle "apple", a type 2 list containing
        // "apple" shows the tick, while a type 3 row never loads its list.
        boolean holdsWord = listTitle != null && listTitle.length() > 0
                && (item.type == 1 || item.type == 2 || item.type == 8)
                && WordListManager.getInstance().getWordList(item.fileName).containsWord(listTitle);
        // Visibility is set both ways because rows are recycled.
        tick.setVisibility(holdsWord ? View.VISIBLE : View.GONE);
        return view;
    }
}
