/*
 * Dialog that lists the text of its items in a ListView, with an optional window title and
 * item-click listener. Callers set items, title and the listener before the dialog builds its
 * view, because they are read only in onCreateView. Its width is 300dp when ApiUtils.screenType is
 * 0, otherwise 400dp.
 */
package app.flashcard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxxth.R;

import java.util.List;

public class ListPopupDialog extends DialogFragment  {
    public List items;
    public String title;
    String logTag = "ListPopup";
    AdapterView.OnItemClickListener itemClickListener;
    /**
     * Each item is cast to CharSequence, so the list must hold text. A null list shows no rows,
     * and recycled row views are reused.
     */
    public class WordAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List items;
        public WordAdapter(List items) {
            this.items = items;
            inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }
        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = inflater.inflate (R.layout.listview_item_copy_wordlist, parent, false);
            }
            TextView tvWord = (TextView)convertView.findViewById(R.id.tv_word);

            tvWord.setText((CharSequence)items.get(position));
            return convertView;

        }


    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (title != null) {
            getDialog().getWindow().setTitle(title);
        } else {
            // With no title, the title bar is removed; requestFeature has to run before the
            // dialog's content is set up.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView listView = (ListView)view.findViewById(R.id.listWords);
        if (itemClickListener != null) listView.setOnItemClickListener(itemClickListener);
        WordAdapter mAdapter = new WordAdapter(items);


        listView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        int width = ApiUtils.dpToPx(400);
        if (ApiUtils.screenType == 0) {
            width = ApiUtils.dpToPx(300);
        }
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Call super onResume after sizing
        super.onResume();
    }
    /**
     * Applied only in onCreateView, so a listener set after the view is built has no effect.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
