/*
 * Shows the titles of the given MenuItem2 entries in a list titled with dictName, and passes the
 * tapped entry itself to the listener. The setters must run before the dialog is created.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.model.MenuItem2;

import java.util.ArrayList;
import java.util.List;

/**
 * A dictionary's menu (move, manage, share), titled with the dictionary's name; the chosen entry
 * goes to the listener.
 */
public class QuickDictMenuDialog extends DialogFragment {

    public interface QuickDictMenuListener {
        void onQuickMenuItemSelected(MenuItem2 item);
    }

    List<MenuItem2> menuItems = new ArrayList<MenuItem2>();
    String dictName = "";
    QuickDictMenuListener listener;

    /**
     * The raw list is stored as given; an element that is not a MenuItem2 fails with a
     * ClassCastException when titles are read.
     */
    public void setMenuItems(List menuItems) {
        this.menuItems = menuItems;
    }

    public void setDictName(String dictName) {
        this.dictName = dictName;
    }

    public void setListener(QuickDictMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] titles = new String[menuItems.size()];
        // Titles share the menu's indices, so which maps straight back to its MenuItem2.
        for (int i = 0; i < titles.length; i++)
            titles[i] = menuItems.get(i).title;
        return new AlertDialog.Builder(getActivity())
                .setTitle(dictName)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, a tap only closes the dialog.
                        if (listener != null)
                            listener.onQuickMenuItemSelected(menuItems.get(which));
                    }
                })
                .create();
    }
}
