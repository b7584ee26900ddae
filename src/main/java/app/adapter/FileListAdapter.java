/*
 * Lists Drive file metadata in the platform's one-line row layout and shows each file's title in
 * place of the base class's default text.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;

/**
 * Rows of Drive files, one title each.
 */
public class FileListAdapter extends ArrayAdapter<Metadata> {
    public FileListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and fills text1 with the item's toString; the
        // next line overwrites that text with the title.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        return view;
    }
}
