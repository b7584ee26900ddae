/*
 * Lists the entries of one named word list, sorted by NameComparator, and lets the user mark rows
 * to copy into another list or delete them. A long click enters editing mode, which shows
 * checkboxes and per-row delete buttons. The mark lives on each WordEntryInfo, so the row
 * checkboxes, select-all and updateActionViews all read and write the same flag. Every change is
 * saved through WordListManager, after which a fresh sorted copy is wrapped in a new adapter. The
 * host activity is cast to BookmarkTranslatorActivity to return a tapped word, enable editing and
 * rebuild its pager.
 */
package app.flashcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictbox.model.NameComparator;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

/**
 * Also serves as the listener for the copy dialog, whose list choice arrives in
 * onWordListSelected.
 */
public class WordListFragment3 extends Fragment implements AdapterView.OnItemClickListener,
        CopyToWordListDialog.WordListDialogListener,  AdapterView.OnItemLongClickListener {
    ListView listView;
    WordListAdapter adapter;

    /**
     * Read back from preferences in reloadList; getView keeps writing the first visible row under
     * the same key.
     */
    int scrollPosition;
    TextView copyView, deleteView, selectAllView;
    /**
     * When true, rows show checkboxes and delete buttons and select-all can appear; the starting
     * value comes from the EDITING argument.
     */
    boolean editing = false;
    /**
     * Replaced in onCreate by the wordlist argument; it names the list that is loaded, saved and
     * used as the copy source.
     */
    String wordListName = "History";
    String headerTitle = "Review words";
    /**
     * When set, updateActionViews keeps the copy action hidden even while rows are marked.
     */
    boolean copyHidden = false;
    /**
     * Set by the host; setUserVisibleHint reports this fragment to it once shown.
     */
    public BookmarkTranslatorActivity bookmarkActivity;

    public WordListFragment3() {
    }

    /**
     * Entering editing only reveals select-all, because copy and delete appear later through
     * updateActionViews once something is marked. Leaving editing hides all three actions and,
     * when asked, clears every mark.
     */
    private void updateSelectionViews(boolean hideSelection) {

        if (editing) {
            selectAllView.setVisibility(View.VISIBLE);
        } else {
            hideActionViews();
            if (hideSelection) {
                deselectAll();
            }
        }
    }

    /**
     * Scans every adapter row and adds each marked entry the target lacks, matching on word plus
     * both languages, so copying twice adds no duplicates. Saving the target is left to the
     * caller.
     */
    private void copySelectedInto(WordList wordList) {
        for (int i = 0; i < adapter.getCount(); i++) {
            WordEntryInfo word = adapter.getItem(i);
            if (word.isMarked()) {
                // Add to the target list if not already there
                if (!wordList.containsEntry(word.getWord(), word.getSourceLang(), word.getDestLang()))
                    wordList.addOrUpdateWord(word.getWord(), word.getDefinition(), word.getNotes(), word.getSourceLang(), word.getDestLang(), false, false);
            }
        }

    }

    /**
     * Removes each marked entry from the stored list, saves it, and rebuilds the adapter from a
     * sorted copy while keeping the first visible row. It also ends editing, hides the actions and
     * has the activity rebuild its pager.
     */
    private void deleteSelected() {

        WordList wordList = WordListManager.getInstance().getWordList(wordListName);
        for (int i = 0; i < adapter.getCount(); i++) {
            WordEntryInfo word = adapter.getItem(i);
            if (word.isMarked()) {
                wordList.removeWithLangs(word.getWord(), word.getSourceLang(), word.getDestLang());
            }
        }
        WordListManager.getInstance().saveWordList(wordListName, wordList);
        // Sorting a shallow clone leaves the stored list's order untouched, while the entries
        // themselves stay shared with it.
        ArrayList<WordEntryInfo> copyWords = (ArrayList<WordEntryInfo>) ((ArrayList) wordList.words).clone();
        Collections.sort(copyWords, new NameComparator());
        // Captured before the adapter is swapped, so the same first row can be selected again
        // afterwards.
        int firstPos = listView.getFirstVisiblePosition();
        editing = false;
        adapter = new WordListAdapter(getActivity(),
                R.layout.listview_item_history_translator, copyWords.toArray(new WordEntryInfo[0]));
        listView.setAdapter(adapter);
        listView.setSelection(firstPos);
        hideActionViews();

        final BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.setupPager(false);

    }

    /**
     * Always loads the stored list anew and installs a new sorted adapter, then scrolls to the
     * position saved in preferences, defaulting to 0.
     */
    private void reloadList(boolean hideMarks) {
        WordList wordList = WordListManager.getInstance().getWordList(wordListName);
        ArrayList<WordEntryInfo> copyWords = (ArrayList<WordEntryInfo>) ((ArrayList) wordList.words).clone();
        Collections.sort(copyWords, new NameComparator());

        adapter = new WordListAdapter(getActivity(),
                R.layout.listview_item_history_translator, copyWords.toArray(new WordEntryInfo[0]));

        // The new adapter is already assigned here, so deselectAll clears the marks on the freshly
        // loaded entries.
        if (hideMarks) {
            deselectAll();
        }
        listView.setAdapter(adapter);
        scrollPosition = DictBoxApp.getPreferences().optInt(PrefKeys.TRANSLATOR_HISTORY_SCROLL_POSITION, 0);


        // Posting the scroll, even with no delay, runs it after the list has taken the new adapter
        // rather than in the middle of the swap.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(scrollPosition, 0);
            }
        }, 0);

    }


    /**
     * Does nothing when no adapter exists yet; callers must notify the adapter themselves to
     * redraw the checkboxes.
     */
    private void deselectAll() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordEntryInfo word = adapter.getItem(i);
                word.setMarked(false);
            }
        }

    }

    /**
     * Hides copy, delete and select-all regardless of marks; updateActionViews can show copy and
     * delete again.
     */
    private void hideActionViews() {
        copyView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        selectAllView.setVisibility(View.GONE);
    }

    /**
     * Marks every row without redrawing; the caller notifies the adapter and refreshes the
     * actions.
     */
    private void selectAll() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordEntryInfo word = adapter.getItem(i);
                word.setMarked(true);
            }
        }

    }

    /**
     * Positions index the array given at construction directly; each reload builds a new adapter
     * rather than changing this one.
     */
    class WordListAdapter extends ArrayAdapter {
        // Outer fragment, used by the row delete listeners
        final WordListFragment3 fragment = WordListFragment3.this;
        Context context;
        int rowLayout;
        WordEntryInfo[] words;

        public WordListAdapter(Context context, int layoutResourceId,
                               WordEntryInfo[] words) {
            super(context, layoutResourceId, words);
            this.words = words;
            rowLayout = layoutResourceId;
            this.context = context;
        }

        /**
         * Flips one row's mark and refreshes the actions, but does not itself notify the adapter.
         */
        public void toggleSelection(int position) {
            WordEntryInfo word = words[position];

            if (word.isMarked()) {
                word.setMarked(false);
            } else {
                word.setMarked(true);
            }

            updateActionViews();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row views are recycled and only inflated when none is passed, so every view setting
            // below must be applied again for each position.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                convertView = inflater.inflate(rowLayout, parent, false);
            }

            final WordEntryInfo word = words[position];
            String key = word.getWord();
            final CheckBox chkSelection = (CheckBox) convertView.findViewById(R.id.checkBoxSelection);
            // The listener is replaced before setChecked below, so the change it fires writes this
            // row's own mark back to this row instead of to the word previously bound to a
            // recycled view.
            chkSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean checked) {
                    word.setMarked(checked);

                    updateActionViews();

                }
            });
            if (word.isMarked()) {
                chkSelection.setChecked(true);
            } else {
                chkSelection.setChecked(false);
            }
            if (editing) {
                chkSelection.setVisibility(View.VISIBLE);
            } else {
                chkSelection.setVisibility(View.GONE);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            textView.setText(key);
            textView.setTag(key);
            final TextView textViewSub = (TextView) convertView.findViewById(R.id.textViewSub);
            textViewSub.setVisibility(View.GONE);
            // The subtext stays hidden unless display text is non-empty; each "<br/>" becomes a
            // newline, so "a<br/>b" shows on two lines.
            if (!word.getDisplayText().equals("")) {
                textViewSub.setVisibility(View.VISIBLE);
                textViewSub.setText(word.getDisplayText().replace("<br/>", "\n"));
            }

            ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.buttonDelete);
            deleteBtn.setVisibility(editing ? View.VISIBLE : View.GONE);
            ImageView bookmarkBtn = (ImageView) convertView
                    .findViewById(R.id.buttonBookMark);
            bookmarkBtn.setVisibility(View.VISIBLE);
            // The listener keeps the entry for the removal and the key only for the confirmation
            // text.
            deleteBtn.setOnClickListener(new DeleteClickListener(this, word, key));
            // Non-focusable buttons inside a row leave the row itself able to receive the list's
            // item clicks.
            deleteBtn.setFocusable(false);
            bookmarkBtn.setFocusable(false);

            try {
                // Every row bind records the list's first visible position under the key
                // reloadList reads; a JSONException is only printed.
                DictBoxApp.getPreferences().put(PrefKeys.TRANSLATOR_HISTORY_SCROLL_POSITION, listView.getFirstVisiblePosition());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public WordEntryInfo getItem(int position) {
            return words[position];
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before creation, since getArguments() is used here without a null
        // check.
        wordListName = getArguments().getString("wordlist");

        if (getArguments().getString("HEADER_TITLE") != null) {
            headerTitle = getArguments().getString("HEADER_TITLE");
        }
        editing = getArguments().getBoolean("EDITING", false);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_wordlist, container, false);

        listView = (ListView) view.findViewById(R.id.listViewWords);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);


        copyView = (TextView) view.findViewById(R.id.tv_Copy);
        copyView.setVisibility(View.GONE);
        // Opens the list picker with this fragment as its listener and this list as the source.
        copyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CopyToWordListTranslatorDialog fragment = new CopyToWordListTranslatorDialog();
                fragment.sourceListName = wordListName;
                fragment.setListener(WordListFragment3.this);
                fragment.show(fm, "CopyToWordListTranslatorDialog");
            }
        });


        deleteView = (TextView) view.findViewById(R.id.tv_Delete);
        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons share this listener, but only the positive one deletes.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteSelected();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setMessage(getString(R.string.msg_confirm_delete_word))
                        .setPositiveButton(getString(R.string.yes),
                                dialogClickListener)
                        .setNegativeButton(getString(R.string.no),
                                dialogClickListener).show();


            }
        });

        selectAllView = (TextView) view.findViewById(R.id.tv_SelectAll);
        selectAllView.setVisibility(View.GONE);
        selectAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks every row, redraws the checkboxes and hides select-all; updateActionViews
                // then shows copy and delete if the list has any rows.
                selectAll();
                adapter.notifyDataSetChanged();
                selectAllView.setVisibility(View.GONE);
                updateActionViews();

            }
        });


        // Runs only after the action views are found, because updateSelectionViews changes their
        // visibility.
        reloadList(false);

        updateSelectionViews(false);

        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A plain tap hands the entry and the current first visible row to the activity, even
        // while editing, rather than toggling its mark.
        WordEntryInfo word = (WordEntryInfo) parent.getItemAtPosition(position);

        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.returnResult(word.getWord(), word.getNotes(),
                word.getSourceLang(), word.getDestLang(), listView.getFirstVisiblePosition());

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
                                   long id) {
        // A long click always enters editing, clears every mark, then toggles the pressed row, so
        // exactly that one entry ends up marked.
        editing = true;
        updateSelectionViews(true);
        deselectAll();
        adapter.notifyDataSetChanged();

        BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.enableEditing();


        adapter.toggleSelection(position);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;

    }

    /**
     * Shows copy and delete as soon as one marked row is found and stops scanning; with none
     * marked or no adapter, both are hidden. copyHidden then overrides copy only. Row checkboxes,
     * toggleSelection and DeleteConfirmListener all call this.
     */
    final void updateActionViews() {
        boolean markSelected = false;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordEntryInfo word = adapter.getItem(i);
                if (word.isMarked()) {
                    markSelected = true;
                    copyView.setVisibility(View.VISIBLE);
                    deleteView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        if (!markSelected) {
            copyView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        }
        if (copyHidden) {
            copyView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onWordListAction(WordListItem wordListItem) {
    }

    @Override
    public void onWordListSelected(WordListItem wordListItem) {
        // Types 1 and 4 load the chosen list, fill it and save it; other types copy nothing, and
        // the toast and pager rebuild below run in every case.
        int type = wordListItem.type;
        switch (type) {
            case 1:
            case 4: {
                WordList wordList = WordListManager.getInstance().getWordList(wordListItem.fileName);
                copySelectedInto(wordList);
                WordListManager.getInstance().saveWordList(wordListItem.fileName, wordList);
            }
            break;

            default:

                break;
        }

        Toast.makeText(getActivity(), "Just copied words to " + wordListItem.name, Toast.LENGTH_SHORT).show();
        final BookmarkTranslatorActivity activity = (BookmarkTranslatorActivity) getActivity();
        activity.setupPager(true);

    }

    /**
     * Removes the given word/language entry from the list, saves, and redraws keeping the scroll
     * position.
     */
    public void removeWord(String word, String sourceLang, String destLang) {

        // Unlike deleteSelected, this keeps editing mode on and leaves the action views to the
        // caller; DeleteConfirmListener refreshes them next.
        WordList wordList = WordListManager.getInstance().getWordList(wordListName);
        wordList.removeWithLangs(word, sourceLang, destLang);
        WordListManager.getInstance().saveWordList(wordListName, wordList);
        ArrayList<WordEntryInfo> copyWords = (ArrayList<WordEntryInfo>) ((ArrayList) wordList.words).clone();
        Collections.sort(copyWords, new NameComparator());
        // Read before the adapter swap so the list can return to the same first row.
        int firstPos = listView.getFirstVisiblePosition();
        adapter = new WordListAdapter(getActivity(),
                R.layout.listview_item_history_translator, copyWords.toArray(new WordEntryInfo[0]));
        listView.setAdapter(adapter);
        listView.setSelection(firstPos);
    }

    /**
     * Needs the adapter, so it must be called after the view is created. Turning editing off
     * clears all marks, while turning it on only reveals select-all.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        updateSelectionViews(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reports this fragment as current only when it becomes visible and a host has been set.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && bookmarkActivity != null) {
            bookmarkActivity.setCurrentFragment(this);
        }
    }

    @Override
    public void onDismissed(String addedWord) {

    }


    @Override
    public void onWordCopied(WordListItem wordListItem,
                             String addedWord) {

    }

    /**
     * Takes effect at the next updateActionViews call.
     */
    public void setCopyHidden(boolean copyHidden) {
        this.copyHidden = copyHidden;
    }
}
