/*
 * Asks for a yes/no confirmation when a row's delete button is clicked, naming the row's word in
 * the message. One DeleteConfirmListener handles both buttons, and only the positive answer
 * reaches the adapter's fragment to remove the entry.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.view.View;

import com.dalvifen.dictbox.WordEntryInfo;

class DeleteClickListener implements View.OnClickListener {

    final WordListFragment3.WordListAdapter adapter;
    final WordEntryInfo entry;
    final String word;

    DeleteClickListener(WordListFragment3.WordListAdapter adapter, WordEntryInfo entry, String word) {
        this.adapter = adapter;
        this.entry = entry;
        this.word = word;
    }

    @Override
    public void onClick(View v) {
        DeleteConfirmListener dialogClickListener = new DeleteConfirmListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                adapter.fragment.getActivity());
        // The message shows the key text passed in, while the removal itself later uses the word
        // and languages held by entry.
        builder.setMessage("This action can't be undone. Are you sure to delete '" + word + "'?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }
}
