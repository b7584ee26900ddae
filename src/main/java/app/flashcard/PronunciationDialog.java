/*
 * Builds the language list as "en" followed by each installed dictionary's source language not
 * listed yet. It shows each language by its localized name in a list titled with word. A tap
 * passes word and the code at that index to the listener. Set word and the listener before the
 * dialog is created.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks in which language to pronounce a word whose language is not known: English and the
 * source languages of the installed dictionaries. The choice goes to the listener with the word.
 */
public class PronunciationDialog extends DialogFragment {

    public interface PronunciationDialogListener {
        void onSpeakRequested(String text, String language);
    }

    public String word = "";
    PronunciationDialogListener listener;

    public void setListener(PronunciationDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The click handler indexes this same list, so position which always matches the name
        // shown at that position.
        final List<String> langs = new ArrayList<String>();
        langs.add("en");
        // Elements are cast to String, and duplicates, including "en", are skipped. For example,
        // sources ["fr", "en", "fr"] give ["en", "fr"].
        for (Object lang : DictionaryManager.getInstance().getSourceLanguages(true)) {
            if (!langs.contains(lang))
                langs.add((String) lang);
        }
        String[] names = new String[langs.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ApiUtils.getLocalizedDisplayName(langs.get(i));
        return new AlertDialog.Builder(getActivity())
                .setTitle(word)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onSpeakRequested(word, langs.get(which));
                    }
                })
                .create();
    }
}
