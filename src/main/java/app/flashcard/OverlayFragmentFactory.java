package app.flashcard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.WordOverlaySettingActivity;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Random;

/**
 * Makes the fragment that OverlayActivity shows over the lock screen: one word of the list chosen
 * in the word-overlay settings, with its meaning; "Next" shows another, the speaker asks the
 * activity to speak it.
 */
public class OverlayFragmentFactory {

	public static Fragment create() {
		return new OverlayWordFragment();
	}

	public static class OverlayWordFragment extends Fragment {
		TextView wordText;
		TextView meaningText;
		final Random random = new Random();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_overlay_word, container, false);
			wordText = view.findViewById(R.id.tvWord);
			meaningText = view.findViewById(R.id.tvMeaning);
			((TextView) view.findViewById(R.id.tvListTitle)).setText(WordOverlaySettingActivity.getWordListTitle());
			view.findViewById(R.id.btnNext).setOnClickListener(v -> showWord());
			view.findViewById(R.id.btnClose).setOnClickListener(v -> getActivity().finish());
			view.findViewById(R.id.btnSpeak).setOnClickListener(v -> {
				// OverlayActivity speaks TRY_PLAY_OFFLINE entries: the text in phonetic, the language in meaning.
				DictEntry entry = new DictEntry("TRY_PLAY_OFFLINE");
				entry.phonetic = wordText.getText().toString();
				entry.meaning = "en";
				EventBus.getDefault().post(entry);
			});
			showWord();
			return view;
		}

		void showWord() {
			WordList list = WordListManager.getInstance().getWordList(WordOverlaySettingActivity.getWordListFileName());
			List<WordEntry> words = list.words;
			if (words.isEmpty()) {
				wordText.setText(R.string.text_overlay_no_words);
				meaningText.setText("");
				return;
			}
			WordEntry entry = words.get(random.nextInt(words.size()));
			wordText.setText(entry.word);
			meaningText.setText(entry.meaning == null ? "" : entry.meaning);
		}
	}
}
