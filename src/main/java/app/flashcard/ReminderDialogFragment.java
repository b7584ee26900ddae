/*
 * Shows one word with a short plain meaning in a small untitled dialog whose two buttons report
 * the word to an optional listener and then close the dialog. Callers must set the word, listener
 * and highlight flag through the setters before the view is created, since onCreateView reads them
 * only once. onResume fixes the dialog width in dp, narrower on one screen type, and lets the
 * height follow the content.
 */
package app.flashcard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;

public class ReminderDialogFragment extends DialogFragment {

    public interface ReminderListener {
        public void onRemember(String word);

        public void onDone(String word);
    }

    String tag = "WordReminderAlertDialog";

    TextView wordView;
    Button doneButton, rememberButton;
    ReminderListener listener;
    /**
     * Defaults to empty, so an unset word shows blank text and skips the meaning lookup.
     */
    String word = "";
    boolean highlighted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The no-title feature has to be requested before the dialog's content is installed, so it
        // comes first in view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The title view may not exist once the title feature is removed, so a null result is
        // simply skipped.
        TextView title = (TextView) getDialog().findViewById(android.R.id.title);
        if (title != null) {
            title.setPadding(15, 15, 15, 15);
            title.setGravity(Gravity.CENTER);
        }


        View view = inflater.inflate(R.layout.reminder_alert_dialog, container,
                false);
        wordView = (TextView) view.findViewById(R.id.tvWord);

        doneButton = (Button) view.findViewById(R.id.btnDone);
        rememberButton = (Button) view.findViewById(R.id.btnRemember);
        rememberButton.setText(getString(R.string.action_memorized) + " " + PrefKeys.MEMORIZED_SUFFIX);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog closes whether or not one was set.
                if (listener != null) {
                    listener.onDone(word);
                }
                dismiss();
            }
        });

        rememberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemember(word);
                }
                dismiss();
            }
        });


        wordView.setText(word);
        // A null or empty word skips the dictionary lookup, so the meaning view keeps whatever its
        // layout gives it.
        if (word != null && word.length() > 0) {
            String simpleMeaning = DictionaryManager.getInstance().getPlainMeaning(word);
            // Meanings longer than 100 characters are cut to their first 99; for example, 150
            // characters become 99, while exactly 100 stays whole.
            if (simpleMeaning.length() > 100) {
                simpleMeaning = simpleMeaning.substring(0, 99);
            }
            TextView meaningSimple = (TextView) view.findViewById(R.id.tvWordSimplyMeaning);
            meaningSimple.setText(simpleMeaning);
        }

        if (highlighted) {
            wordView.setTextColor(getResources().getColor(R.color.remember_text_color));
        }

        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Width is 400 dp, or 300 dp when screenType is 0, converted to pixels before the layout
        // is set.
        int width = 400;
        if (ApiUtils.screenType == 0) {
            width = 300;
        }
        window.setLayout((int) ApiUtils.dpToPx(width), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setListener(ReminderListener listener) {
        this.listener = listener;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
