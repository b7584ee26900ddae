/*
 * Shows LangItem rows in a layout chosen by the caller, which must contain rowTextView. Each row
 * reads "English (native)", or only the English name when the native name is null or equal to it.
 * For example, englishName "German" with nativeName "Deutsch" gives "German (Deutsch)".
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.LangItem;
import com.dalvifen.dictboxxth.R;

/** One row per language: its English name, with its own name after it when that differs. */
public class SimpleRowAdapter extends ArrayAdapter<LangItem> {

    public SimpleRowAdapter(Context context, int resource, LangItem[] items) {
        // The base class fills rowTextView with the item's toString, and getView then overwrites
        // it.
        super(context, resource, R.id.rowTextView, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        LangItem item = getItem(position);
        String text = item.englishName;
        if (item.nativeName != null && !item.nativeName.equals(item.englishName))
            text += " (" + item.nativeName + ")";
        ((TextView) view.findViewById(R.id.rowTextView)).setText(text);
        return view;
    }
}
