/*
 * Handles the single-word delete confirmation dialog: only the positive button removes the owner's
 * word through its fragment and then refreshes the Copy and Delete action visibility.
 */
package app.flashcard;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    private final DeleteWordClickListener owner;

    ConfirmDeleteListener(DeleteWordClickListener owner){
        this.owner= owner;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            owner.fragment.removeWord(owner.word);
            owner.fragment.updateCopyButtons(4);
        }
    }

}
