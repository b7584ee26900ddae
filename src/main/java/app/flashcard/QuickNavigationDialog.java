/*
 * Shows one row per Section, labelled with its dictionary's l(); a tap passes that dictionary's
 * n() to onDictSelected. The neutral button calls openDictsManager and the positive button calls
 * reloadWebView. Only when DictBoxApp.isUpgraded() is false, a negative button labelled remove_ads
 * calls onRefreshRequested. Each callback is skipped when no listener is set, and sections must be
 * set before the dialog is created.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the dictionaries on the meanings page; a tap jumps to that dictionary (its id). The
 * buttons open the dictionary manager, the web dictionaries and, for free users, the upgrade.
 */
public class QuickNavigationDialog extends DialogFragment {

    public interface QuickNavigationListener {
        void onDictSelected(String dictName);

        void openDictsManager();

        void reloadWebView();

        void onRefreshRequested();
    }

    /**
     * With the default empty list, the dialog shows only its buttons.
     */
    List<Section> sections = new ArrayList<Section>();
    QuickNavigationListener listener;

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public void setListener(QuickNavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] titles = new String[sections.size()];
        // Titles share the sections' indices, so which picks the section that was tapped.
        for (int i = 0; i < titles.length; i++)
            titles[i] = sections.get(i).dictionary.l();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onDictSelected(sections.get(which).dictionary.n());
                    }
                })
                .setNeutralButton(R.string.manage_dicts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.openDictsManager();
                    }
                })
                .setPositiveButton("Web dictionaries", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.reloadWebView();
                    }
                });
        // The upgrade state is read once, when the dialog is built; a change while it is open does
        // not add or remove the button.
        if (!DictBoxApp.isUpgraded()) {
            builder.setNegativeButton(R.string.remove_ads, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onRefreshRequested();
                }
            });
        }
        return builder.create();
    }
}
