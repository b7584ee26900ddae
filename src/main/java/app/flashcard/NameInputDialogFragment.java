/*
 * Wraps a single-line EditText, prefilled with name, in an AlertDialog titled for renaming or for
 * a new list. OK trims the text and, by type, calls onRenameListName or onNewListName; Cancel just
 * closes. All settings are read in onCreateDialog, so the setters must run before the dialog is
 * shown.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictboxxth.R;

import java.util.List;

/**
 * Asks for a word-list name: type 0 creates a list (onNewListName), type 1 renames one
 * (onRenameListName, the field starts with the current name).
 */
public class NameInputDialogFragment extends DialogFragment {

    public interface NameInputListener {
        void onListsSelected(String name, boolean item, List bookmarks);

        void onRenameListName(String name);

        void onNewListName(String name);
    }

    /**
     * A value of 1 means rename; any other value creates a new list.
     */
    int type = 0;
    String name = "";
    boolean editable = false;
    NameInputListener listener;
    Context context;
    EditText nameEditor;

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(NameInputListener listener) {
        this.listener = listener;
    }

    /** The context that shows the soft keyboard when the field is editable. */
    public void setCallback(Context context) {
        this.context = context;
    }

    /** Opens with the keyboard up, ready to type. */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The editor is kept in a field so the OK handler reads its text at the moment of the
        // click.
        nameEditor = new EditText(getActivity());
        nameEditor.setSingleLine(true);
        nameEditor.setText(name);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(type == 1 ? getString(R.string.action_rename) : getString(R.string.wordlist_new_list))
                .setView(nameEditor)
                .setPositiveButton(getString(R.string.ok), (d, which) -> {
                    // The text is trimmed and may be empty; the listener receives "" in that case
                    // and has to check it.
                    String text = nameEditor.getText().toString().trim();
                    // Without a listener, OK just closes the dialog.
                    if (listener == null)
                        return;
                    if (type == 1)
                        listener.onRenameListName(text);
                    else
                        listener.onNewListName(text);
                })
                .setNegativeButton(getString(R.string.text_cancel), null)
                .create();
        // The keyboard opens only when setEditable(true) and setCallback were both called; the
        // field is focused first so the keyboard has a target.
        if (editable && context != null) {
            nameEditor.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }
}
