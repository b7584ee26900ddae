/*
 * Shows a list of words as a RecyclerView and keeps one of them bold as the selection. Each row's
 * click handler stores the tapped row's position in selectedPosition, redraws every row so the
 * bold moves, and then passes that row's word to the listener, if one is set. The list is not
 * copied, so if the caller changes it later, it must call refresh().
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictboxxth.R;

import java.util.List;

/**
 * The row of words found in a snapshot; the selected one is shown bold and a tap selects a word and
 * tells the listener.
 */
public class WordsAdapter extends RecyclerView.Adapter<WordsAdapter.WordHolder> {
    public interface WordsAdapterListener {
        void onWordSelected(String word);
    }

    /**
     * -1 means nothing is selected, so every row is drawn normal. The field is public, so a caller
     * can preset the selection and then call refresh().
     */
    public int selectedPosition = -1;
    private final List words;
    private final Context context;
    private WordsAdapterListener listener;

    public WordsAdapter(List words, Context context) {
        this.words = words;
        this.context = context;
    }

    public void setListener(WordsAdapterListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WordHolder(LayoutInflater.from(context).inflate(R.layout.listview_item_word_detected, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WordHolder holder, int position) {
        // The list is untyped, so each element is cast here; an element that is not a String
        // throws ClassCastException when its row is bound.
        String word = (String) words.get(position);
        holder.text.setText(word);
        holder.text.setTypeface(null, position == selectedPosition ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not when the row was bound, because a
            // holder can be reused for another row.
            selectedPosition = holder.getAdapterPosition();
            // Every row is rebound, so the previously bold row goes back to normal.
            refresh();
            if (listener != null) {
                // This is the word captured when the row was bound.
                listener.onWordSelected(word);
            }
        });
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    static class WordHolder extends RecyclerView.ViewHolder {
        final TextView text;

        WordHolder(View view) {
            super(view);
            text = view.findViewById(R.id.tvWord);
        }
    }
}
