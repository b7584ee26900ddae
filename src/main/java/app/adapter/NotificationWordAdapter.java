/*
 * Binds word lists to rows that show each list's name, a details button and a tick on the list
 * whose fileName matches the name stored under the notification word list preference. The stored
 * name is read once into selectedName, so refreshSelection must run after that preference changes
 * for the tick to move. Taps on the details button reach the registered WordDetailsListener as the
 * row position.
 */
package app.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.List;

import org.json.JSONException;

public class NotificationWordAdapter extends WordListAdapter {
    WordDetailsListener listener;

    public NotificationWordAdapter(List wordListNotification) {
        super(wordListNotification);
        // Field initializers run after super returns, so selectedName is already loaded when this
        // logs.
        Log.d("TAG", "wordListNotification" + this.selectedName);
    }

    /**
     * Reads the row position from the tag set in getView; a tap with no listener registered is
     * ignored.
     */
    View.OnClickListener detailsClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            if (listener != null) {
                listener.onDetailsClick(position);
            }

        }
    };
    String selectedName = loadSelectedName();

    /**
     * Returns the stored name; when none is stored it first writes "History" as the default, and
     * still returns "History" if that write fails.
     */
    public String loadSelectedName() {
        if (DictBoxApp.getPreferences().has(PrefKeys.NOTIFICATION_WORD_LIST)) {
            return DictBoxApp.getPreferences().optString(PrefKeys.NOTIFICATION_WORD_LIST);
        }else
        {
            try {
                DictBoxApp.getPreferences().put(PrefKeys.NOTIFICATION_WORD_LIST, "History");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "History";
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.listview_item_notification, parent, false);
        } else {
            view = convertView;
        }

        TextView wordLabel = (TextView) view.findViewById(R.id.tv_word);
        ImageView imageView = (ImageView) view.findViewById(R.id.imgView);
        // A recycled row may have had the tick hidden, so it is made visible again before the
        // match test.
        imageView.setVisibility(View.VISIBLE);
        ImageView imgButton = (ImageView) view.findViewById(R.id.btnDetails);
        imgButton.setOnClickListener(detailsClickListener);
        // Retagged on every bind, since a recycled button still carries its old row's position.
        imgButton.setTag(position);
        if(((WordListItem) items.get(position)).fileName.equals(selectedName)) {
            imageView.setImageResource(R.drawable.ic_action_tick);
        }else {
            imageView.setVisibility(View.GONE);
        }
        wordLabel.setText(((WordListItem) items.get(position)).name);
        return view;

    }

    public void refreshSelection() {
        selectedName = loadSelectedName();
    }

    public void setListener(WordDetailsListener listener) {
        this.listener = listener;
    }

    public interface WordDetailsListener {
        public void onDetailsClick(int position);
    }

}
