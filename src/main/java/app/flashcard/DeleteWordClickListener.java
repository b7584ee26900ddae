/*
 * Click handler for a row's delete button that asks for confirmation first; both dialog buttons
 * share one ConfirmDeleteListener, which reads this object's fragment and word fields.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.view.View;

class DeleteWordClickListener implements View.OnClickListener {

    final WordListFragment fragment;

    final String word;

    DeleteWordClickListener(WordListFragment fragment, String word){
        this.fragment = fragment;
        this.word = word;
    }

    @Override
    public void onClick(View v) {
        ConfirmDeleteListener removeListener = new ConfirmDeleteListener(this);

        // The dialog is built on the fragment's current activity, so this relies on the fragment
        // being attached when the button is tapped.
        new AlertDialog.Builder(this.fragment.getActivity())
        .setMessage("This action can't be undone. Are you sure to delete '" + word + "'?")
        .setPositiveButton("Yes", removeListener)
        .setNegativeButton("No", removeListener)
        .show()
        ;
        
    }

}
