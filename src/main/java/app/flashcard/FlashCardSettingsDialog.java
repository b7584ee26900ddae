/*
 * Settings dialog for flashcards with an interval seek bar, an auto-play checkbox and a hide-word
 * checkbox, each set from stored preferences when the view is created. Later changes are only
 * forwarded to the SettingsListener, which must be set before the user interacts. The dialog does
 * not write preferences itself.
 */
package app.flashcard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxxth.R;

public class FlashCardSettingsDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    SeekBar intervalSeekBar;
    CheckBox autoPlayBox;
    CheckBox hideWordBox;
    public int hideWordMode;

    int intervalSeconds;
    public boolean autoPlayEnabled = false;
    SettingsListener listener;
    /**
     * onOptionChanged receives id 0 for auto-play and 1 for hide-word. onIntervalChanged receives
     * the raw seek-bar progress, not seconds.
     */
    public interface SettingsListener {
        void onOptionChanged(boolean enabled, int id);
        void onIntervalChanged(int progress);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.menu_settings));
        View view = inflater.inflate(R.layout.flashcard_setting_dialog, container, false);
        TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        autoPlayBox = view.findViewById(R.id.checkBox);
        intervalSeekBar = view.findViewById(R.id.seekBarTimeInterval);
        // Progress 0..14 maps to 16..2 seconds through 14 - progress + 2. A negative stored value
        // means unset and falls back to 12, which is 4 seconds.
        intervalSeekBar.setMax(14);
        int progress = ApiUtils.getFlashcardProgress();
        if (progress >= 0) {
            intervalSeekBar.setProgress(progress);
            intervalSeconds = 14 - progress + 2;

        } else {
            progress = 12;
            intervalSeekBar.setProgress(progress);
            intervalSeconds = 14 - progress + 2;
        }
        intervalSeekBar.setOnSeekBarChangeListener(this);

        autoPlayEnabled = ApiUtils.isFlashcardAutoPlay();
        autoPlayBox.setChecked(autoPlayEnabled);
        autoPlayBox.setOnCheckedChangeListener(this);
        hideWordMode = DictBoxApp.getPreferences().optInt("HIDE_WORD_FLASHCARD", 0);
        hideWordBox = view.findViewById(R.id.checkBoxHideWord);
        // Any positive stored mode shows as checked. Zero or missing leaves the box unchecked.
        if (hideWordMode > 0) {
            hideWordBox.setChecked(true);
        }
        hideWordBox.setOnCheckedChangeListener(this);
        return view;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Fires for programmatic changes too, but the listener is attached only after the initial
     * setProgress, so the stored value is not reported back.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        intervalSeconds = 14 - progress + 2;
        if (listener != null) {
            listener.onIntervalChanged(progress);

        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Call super onResume after sizing
        super.onResume();
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.checkBox) {
            if (listener != null) {
                listener.onOptionChanged(isChecked, 0);
            }
        } else if (buttonView.getId() == R.id.checkBoxHideWord) {
            if (listener != null) {
                listener.onOptionChanged(isChecked, 1);
            }
        }

    }
}
