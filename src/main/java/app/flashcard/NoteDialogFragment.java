/*
 * Dialog for editing the note stored with one word in WordListManager's word list. The caller sets
 * word, context, listener and showKeyboard through the setters before the dialog is shown, because
 * onCreateView reads them. Notes are stored with "<br/>" in place of newlines and converted back
 * when loaded. Done saves the note, notifies the listener and closes; Cancel only closes.
 */
package app.flashcard;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxxth.R;

import java.util.HashMap;
import java.util.Map;

public class NoteDialogFragment extends DialogFragment {
	String defaultTitle = "Notes";
	Context context;
	String word = "";
	EditText noteEditor;
	boolean showKeyboard = false;
	NoteListener listener;

	/**
	 * Focus is requested first, and the keyboard is asked for 100 ms later, once the editor is
	 * ready to accept input.
	 */
	private void showSoftKeyboard(final Context context) {

		noteEditor.requestFocus();
		noteEditor.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(noteEditor, 0);
			}
		}, 100);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The title includes the word, so setWord must be called before the view is built.
		getDialog()
				.getWindow()
				.setTitle(getString(R.string.note_title) + " '" + word + "'");
		TextView titleView = (TextView) getDialog().findViewById(
				android.R.id.title);
		if (titleView != null) {
			titleView.setPadding(15, 15, 15, 15);
			titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		View v = inflater.inflate(R.layout.notes_dialog, container, false);
		noteEditor = (EditText) v.findViewById(R.id.editTextNotes);

		WordEntry entry = WordListManager.getInstance().wordList
				.findByWord(this.word);
		if (entry != null) {
			// Turns stored "<br/>" back into newlines for editing.
			noteEditor.setText(entry.getNotes().replace("<br/>", "\n"));
		}

		Button btnDone = (Button) v.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String notes = noteEditor.getText().toString();
				// An empty note for a word not in the list is not saved, so no entry is created
				// just to hold nothing. An existing word with its note cleared is still saved,
				// which erases the note.
				if (!notes.equals("") || WordListManager.getInstance().wordList
						.findByWord(word) != null) {

					Map<String, String> values = new HashMap<String, String>();
					// Newlines are stored as "<br/>", the reverse of the conversion on load.
					values.put("notes",
							notes.replace("\n", "<br/>"));
					WordListManager.getInstance().wordList.recordWord(word, null, false, false,
							values, new HashMap<String, String>());
					// Persists the list before the listener runs, so the listener sees the saved
					// state.
					WordListManager.getInstance().wordList.save(true);
					
					if (listener != null) {
						listener.onNoteSaved(word, notes);
					}
					

				}

				dismiss();
			}
		});
		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		// The keyboard opens only when both a context and showKeyboard were supplied.
		if (this.context != null && showKeyboard) {
			showSoftKeyboard(this.context);
		}
	
		return v;
	}

	@Override
	public void onResume() {

		// Runs on each resume: the window is 400 dp wide, or 300 dp when screenType is 0, with
		// height wrapping its content and the window centered.
		Window window = getDialog().getWindow();
		int width = (int) ApiUtils.dpToPx(400);
		if (ApiUtils.screenType == 0) {
			width = (int) ApiUtils.dpToPx(300);
		}

		window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

		super.onResume();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(NoteListener listener) {
		this.listener = listener;
	}

	public void setShowKeyboard(boolean showKeyboard) {
		this.showKeyboard = showKeyboard;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public interface NoteListener {
		public void onNoteSaved(String word, String note);
	}

}
