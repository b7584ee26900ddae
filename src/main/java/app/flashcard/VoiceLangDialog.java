/*
 * Shows each fixed language code as its LanguageOption display name, with item i naming
 * LANGUAGE_CODES[i], and passes the tapped code to the listener.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.model.LanguageOption;
import com.dalvifen.dictboxxth.R;

/**
 * Lets the user pick the language of voice search and speech; the listener gets the picked code.
 */
public class VoiceLangDialog extends DialogFragment {
	public interface VoiceLangListener {
		void onVoiceLangSelected(String lang);
	}

	/**
	 * The array order is the display order, and which indexes this array directly. Regional codes
	 * use an underscore, as in "zh_CN".
	 */
	static final String[] LANGUAGE_CODES = {"en", "ar", "de", "es", "fr", "hi", "id", "it", "ja", "ko",
			"nl", "pl", "pt", "ru", "th", "tr", "vi", "zh_CN", "zh_TW"};

	VoiceLangListener listener;

	public void setListener(VoiceLangListener listener) {
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] names = new String[LANGUAGE_CODES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = new LanguageOption(LANGUAGE_CODES[i]).displayName;
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_choose_voice_lang_source)
				.setItems(names, (dialog, which) -> {
					// With no listener set, a pick only closes the dialog.
					if (listener != null) {
						listener.onVoiceLangSelected(LANGUAGE_CODES[which]);
					}
				})
				.create();
	}
}
