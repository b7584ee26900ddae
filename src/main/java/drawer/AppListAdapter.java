/*
 * Builds each drawer row from scratch as a single TextView, styled by the item's type. Type 0 is a
 * bold blue header with an optional second line, 3 is an 8dp blank gap, 4 is a 1px gray line, and
 * any other type is an entry with a left icon. Only types 1 and 2 are reported as enabled, so
 * ListView ignores clicks on headers and separators.
 */
package drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.ApiUtils;

import java.util.List;

/**
 * The drawer's rows, drawn from each AppListItem's type: a header with the app name and the
 * signed-in user, entries and promoted apps with their icon, and empty space or a thin line
 * between groups. Only entries and promoted apps can be chosen.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AppListItem> items;
    /**
     * This flag only sets the text color of entry rows; the header always uses white on blue.
     */
    private final boolean dark;

    public AppListAdapter(Context context, List<AppListItem> items, boolean dark) {
        this.context = context;
        this.items = items;
        this.dark = dark;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each item supplies its own id, which ListView passes to its click listeners.
        return items.get(position).id;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = items.get(position).type;
        return type == 1 || type == 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row instead of treating all rows
        // as clickable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppListItem item = items.get(position);
        // convertView is never reused; each call creates a new view.
        TextView row = new TextView(context);
        int pad = ApiUtils.dpToPx(16);
        int textColor = dark ? Color.WHITE : Color.BLACK;
        switch (item.type) {
            case 0:
                // The subtitle goes on a second line only when it is non-empty; a null or empty
                // subtitle gives just the title.
                String sub = item.subtitle != null && item.subtitle.length() > 0 ? "\n" + item.subtitle : "";
                row.setText(item.title + sub);
                row.setTypeface(null, Typeface.BOLD);
                row.setTextSize(20);
                row.setTextColor(Color.WHITE);
                row.setBackgroundColor(0xFF1E88E5);
                // The top padding is doubled (32dp against 16dp at the sides and bottom).
                row.setPadding(pad, pad * 2, pad, pad);
                break;
            case 3:
            case 4:
                // A separator (type 4) is exactly 1 pixel at any density, while a gap (type 3)
                // scales as 8dp.
                row.setHeight(item.type == 4 ? 1 : ApiUtils.dpToPx(8));
                row.setBackgroundColor(item.type == 4 ? Color.LTGRAY : Color.TRANSPARENT);
                break;
            default:
                row.setText(item.title);
                row.setTextSize(16);
                row.setTextColor(textColor);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The icon is a drawable resource id shown left of the text; 0 shows no icon.
                row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                row.setCompoundDrawablePadding(pad);
                row.setPadding(pad, pad / 2, pad, pad / 2);
                // 48dp keeps each entry at least a comfortable touch height, even with short text.
                row.setMinHeight(ApiUtils.dpToPx(48));
                break;
        }
        // ListView children need AbsListView.LayoutParams; full width makes the header and
        // separator colors span the drawer.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
