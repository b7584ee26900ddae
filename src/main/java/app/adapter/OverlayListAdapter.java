/*
 * Backs the word-overlay settings list with two rows built in the constructor: a toggle row (type
 * 1) and a word-list row (type 2) showing the chosen list's title. The toggle's switch shows the
 * OVERLAY_ENABLED preference and reports each flip to the toggle listener. updateItem rewrites a
 * row's detail line and redraws. The two row types have separate layouts and separate view types,
 * so the list never hands one row's layout to the other.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.OverlayItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The word-overlay settings: type 1 is the on/off switch, type 2 the word list the overlay shows.
 */
public class OverlayListAdapter extends BaseAdapter {
	public interface OverlayToggleListener {
		void onToggleChanged(boolean enabled);
	}

	/**
	 * The list is filled once in the constructor, and nothing here adds or removes entries.
	 */
	List<OverlayItem> items = new ArrayList<>();
	/**
	 * This must be an Activity, because getView casts it to get a layout inflater.
	 */
	Context context;
	OverlayToggleListener toggleListener;

	public OverlayListAdapter(Context context) {
		this.context = context;
		items.add(new OverlayItem(1, 0, context.getString(R.string.text_word_overlay),
				context.getString(R.string.text_word_overlay_des)));
		items.add(new OverlayItem(2, 0, context.getString(R.string.text_overlay_word_list),
				WordOverlaySettingActivity.getWordListTitle()));
	}

	public void setToggleListener(OverlayToggleListener listener) {
		this.toggleListener = listener;
	}

	/** Sets the detail line of the row of the given type. */
	public void updateItem(int type, String detail) {
		// Every row with that type is updated; an unknown type changes nothing but still triggers
		// a redraw.
		for (OverlayItem item : items) {
			if (item.type == type) {
				item.detail = detail;
			}
		}
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 maps to view type 0 and any other type maps to 1, which keeps both values below
		// the count of 2.
		return items.get(position).type == 1 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OverlayItem item = items.get(position);
		boolean toggle = item.type == 1;
		View view = convertView;
		if (view == null) {
			// The layout is chosen by row type; a recycled view always fits, because the list only
			// passes back views of the same view type.
			view = ((Activity) context).getLayoutInflater().inflate(toggle
					? R.layout.listview_item_preference_checkbox : R.layout.listview_item_preference, parent, false);
		}
		((TextView) view.findViewById(R.id.tv_Title)).setText(item.text);
		((TextView) view.findViewById(R.id.tv_Des)).setText(item.detail);
		if (toggle) {
			SwitchCompat switchButton = view.findViewById(R.id.switchButton);
			// The old listener is cleared before setChecked, or restoring the saved state on
			// rebind would fire onToggleChanged as if the user had flipped the switch.
			switchButton.setOnCheckedChangeListener(null);
			// The switch shows the stored preference, which defaults to off. This adapter never
			// writes it, so the listener must save a change for it to survive the next bind.
			switchButton.setChecked(DictBoxApp.getPreferences().optBoolean(PrefKeys.OVERLAY_ENABLED, false));
			switchButton.setOnCheckedChangeListener((button, checked) -> {
				if (toggleListener != null) {
					toggleListener.onToggleChanged(checked);
				}
			});
		} else {
			// The word-list row hides its status field.
			view.findViewById(R.id.tv_Status).setVisibility(View.GONE);
		}
		return view;
	}
}
