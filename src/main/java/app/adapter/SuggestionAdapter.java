/*
 * Shows a list of words as TextView chips in a RecyclerView, building each chip in code rather
 * than inflating it. Each holder is its own click handler and passes the adapter position to the
 * listener from setClickListener. The listener can read the word back with getItem.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.ApiUtils;

import java.util.List;

/**
 * The spelling suggestions under the search box, one word a chip; a tap tells the click
 * listener the chip's position.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    public interface SuggestionClickListener {
        void onSuggestionClick(View view, int position);
    }

    private final Context context;
    /**
     * The raw list is cast to String when read, so any other element fails at bind time. The list
     * is kept by reference, so callers that change it must notify the adapter.
     */
    private final List words;
    private SuggestionClickListener clickListener;

    public SuggestionAdapter(Context context, List words) {
        this.context = context;
        this.words = words;
    }

    public void setClickListener(SuggestionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public String getItem(int position) {
        return (String) words.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView chip = new TextView(context);
        // The int overload of dpToPx rounds the result. That gives 8dp of padding at top and
        // bottom and 16dp at the sides; at density 2.0 this is 16px and 32px.
        int pad = ApiUtils.dpToPx(8);
        chip.setPadding(pad * 2, pad, pad * 2, pad);
        // The size is in sp, so it follows the user's font scale.
        chip.setTextSize(16);
        chip.setTextColor(0xFF1E88E5);
        return new ViewHolder(chip);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.word.setText(getItem(position));
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    /**
     * The holder is a non-static inner class, so onClick reads the adapter's current
     * clickListener, and a listener set after the holders were made still applies.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView word;

        ViewHolder(TextView view) {
            super(view);
            word = view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) when the item was removed or a layout is
            // pending, and the listener receives that value unchanged.
            if (clickListener != null)
                clickListener.onSuggestionClick(view, getAdapterPosition());
        }
    }
}
