/*
 * Lists Dropbox file and folder metadata in an Android list, one two-line row per entry, with the
 * entry's name on the first line and, for folders, a folder label on the second. Folder rows are
 * drawn greyed and cannot be selected, while file rows can. The text colour is picked once, at
 * construction, from the app's theme mode.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictboxxth.R;

import app.util.PathUtils;

import java.util.List;

public class DropboxFileAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    List files;
    /**
     * Holds a colour resource id, not a colour value; ContextCompat.getColor resolves it each time
     * a row is bound. It is chosen only in the constructor, so a later theme switch needs a new
     * adapter.
     */
    int textColor = R.color.black;
    public DropboxFileAdapter(Context context, List files) {
        this.files = files;
        this.context = context;
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (ApiUtils.getThemeMode(this.context) == AppCompatDelegate.MODE_NIGHT_YES) {
            textColor = R.color.white;
        }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            itemView = inflater.inflate(
                    android.R.layout.simple_list_item_activated_2, parent, false);
        }

        Metadata metadata = (Metadata) getItem(position);

        // File or folder name text view.
        TextView text1 = itemView.findViewById(android.R.id.text1);
        text1.setTextColor(ContextCompat.getColor(this.context, textColor));
        text1.setText(formatPath(metadata));

        // Folder status text view.
        TextView text2 = itemView.findViewById(android.R.id.text2);
        // Rows are recycled, so both branches must set the label and the enabled state; otherwise
        // a file row could keep a folder's label or greyed look.
        if (metadata instanceof FolderMetadata) {
            text2.setText(R.string.status_folder);
            text1.setEnabled(false);
            text2.setEnabled(false);
        } else {
            text2.setText("");
            text1.setEnabled(true);
            text2.setEnabled(true);
        }

        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        Metadata metadata = (Metadata) getItem(position);

        // Only file entries can be selected; folders and any other Metadata subtype return false,
        // which matches the greyed rows drawn in getView.
        if (metadata instanceof FileMetadata) {
            return true;
        } else {
            return false;
        }
    }

    private String formatPath(Metadata metadata) {
        String path = metadata.getPathDisplay();
        return PathUtils.getFileName(path);
    }
}
