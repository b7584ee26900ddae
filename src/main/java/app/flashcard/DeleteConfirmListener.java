/*
 * Handles the answer to the row delete confirmation. The positive button removes the row's entry
 * by word plus source and destination language through the fragment, then refreshes the copy and
 * delete actions. Any other button does nothing.
 */
package app.flashcard;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                clickListener.adapter.fragment.removeWord(clickListener.entry.getWord(), clickListener.entry.getSourceLang(), clickListener.entry.getDestLang());
                clickListener.adapter.fragment.updateActionViews();

                break;
        }
    }
}
