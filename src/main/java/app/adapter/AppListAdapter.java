/*
 * Feeds a list view from a raw list whose elements are cast to MoreAppInfo when each row is drawn.
 * Each row shows the app's title and hands the icon URL to the shared ImageLoader, which fills the
 * image view. Row views passed back by the list are reused and rebound.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.model.MoreAppInfo;
import com.dalvifen.dictboxxth.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** Rows of the "More apps" list: the app's icon (loaded from its URL) and title. */
public class AppListAdapter extends BaseAdapter {
    /**
     * The list is held as given. Every element must be a MoreAppInfo, or getView fails with a
     * ClassCastException.
     */
    List apps;

    public AppListAdapter(List apps) {
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when items move.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when the list offers none to reuse, and any row is rebound below;
        // attachToRoot is false because the list adds the row itself.
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_app, parent, false);
        MoreAppInfo app = (MoreAppInfo) apps.get(position);
        ((TextView) view.findViewById(R.id.textTitle)).setText(app.title);
        // The shared loader must be configured before the first row is drawn; it fills the image
        // view from the URL.
        ImageLoader.getInstance().displayImage(app.iconUrl, (ImageView) view.findViewById(R.id.imageIcon));
        return view;
    }
}
