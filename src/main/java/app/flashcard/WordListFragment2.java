/*
 * Shows one named word list as an alphabetically sorted list with language flags, and lets the
 * user open an entry or enter an edit mode to mark, copy or delete entries. Each load or change
 * reads the list through WordListManager, saves it back, then sorts a copy of its words with
 * NameComparator and wraps that copy in a fresh WordListAdapter. The entries' marked flags, the
 * editing field and copyHidden are shared state read by the adapter rows and by updateActionViews.
 * Views built in onCreateView must exist before any method that touches the adapter or action
 * views runs. The first visible row is stored in preferences while rows are bound and restored
 * when the list loads.
 */
package app.flashcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.core.content.ContextCompat;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

/**
 * Acts as the list's click and long-click listener and as the copy dialog's listener; of the
 * dialog callbacks, only onWordListSelected does any work.
 */
public class WordListFragment2 extends Fragment implements AdapterView.OnItemClickListener, WordListDialog.WordListDialogListener, AdapterView.OnItemLongClickListener {
    ListView listView;
    WordListAdapter adapter;
    /**
     * Read by getView to show or hide each row's checkbox and delete button, so a change only
     * shows after the adapter redraws, as setEditing does.
     */
    boolean editing = false;
    /**
     * Replaced in onCreate by the "wordlist" argument; this name is the key for every load and
     * save of the list.
     */
    String wordListName = "History";
    TextView selectAllView, copyView, deleteView;
    String headerTitle = "Review words";
    /**
     * Set from preferences in loadWords and read later by the posted runnable, so it must be a
     * field and not a local.
     */
    int scrollPosition;

    /**
     * When true, updateActionViews keeps the copy action hidden even while entries are marked.
     */
    boolean copyHidden;
    /**
     * Scans entries until the first marked one; with three entries where only the second is
     * marked, copy and delete turn visible and the loop stops at index 1. copyHidden is applied
     * last so it wins over a mark, and copyView and deleteView must already be inflated.
     */
    final void updateActionViews() {

        boolean hasMarked = false;

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordEntryInfo wordEntryInfo = (WordEntryInfo) adapter.getItem(i);
                if (wordEntryInfo.isMarked()) {
                    copyView.setVisibility(View.VISIBLE);
                    deleteView.setVisibility(View.VISIBLE);
                    hasMarked = true;
                    break;
                }
            }
        }

        if (!hasMarked) {
            copyView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        }
        if (copyHidden) {
            copyView.setVisibility(View.GONE);
        }

    }
    /**
     * Entering edit mode shows only select-all, because copy and delete wait for a mark. Leaving
     * hides all three actions and clears marks only when checkAll is true.
     */
    private void updateEditControls(boolean checkAll) {
        if (editing) {
            selectAllView.setVisibility(View.VISIBLE);
        } else {
            hideActionViews();
            if (checkAll) {
                deselectAll();
            }
        }
    }

    /**
     * Used by the adapter as the context for the fallback flag icon and by setUserVisibleHint; the
     * shown code only reads it.
     */
    public BookmarkTranslatorActivity activity;
    /**
     * Skips entries whose word, source language and destination language already match one in the
     * target, so copying twice adds no duplicates. It does not save; callers save the target list
     * afterwards.
     */
    private void copySelectedInto(WordList wordList) {
        for (int i = 0; i < adapter.getCount(); i++) {
            WordEntryInfo wordEntryInfo = (WordEntryInfo) adapter.getItem(i);
            if (wordEntryInfo.isMarked()) {

                if (!wordList.containsEntry(wordEntryInfo.getWord(), wordEntryInfo.getSourceLang(), wordEntryInfo.getDestLang())) {
                    wordList.addOrUpdateWord(
                            wordEntryInfo.getWord(),
                            wordEntryInfo.getDefinition(),
                            wordEntryInfo.getNotes(),
                            wordEntryInfo.getSourceLang(),
                            wordEntryInfo.getDestLang(),
                            false,
                            false
                    );
                }
            }
        }
    }

    /**
     * Removes every marked entry by its word and language pair, saves once, then rebuilds the
     * adapter. It also ends edit mode, so rows come back without checkboxes.
     */
    private void deleteSelectedWords() {
        WordList wordList = WordListManager.getInstance().getWordList(wordListName);
        for (int i = 0; i < adapter.getCount(); i++) {
            WordEntryInfo wordEntryInfo = (WordEntryInfo) adapter.getItem(i);
            if (wordEntryInfo.isMarked()) {


                wordList.removeWithLangs(wordEntryInfo.getWord(),  wordEntryInfo.getSourceLang(), wordEntryInfo.getDestLang());



            }
        }
        WordListManager.getInstance().saveWordList(wordListName, wordList);

        // ArrayList.clone is shallow, so sorting reorders only the copy while the entry objects,
        // and their marked flags, stay shared with the stored list.
        ArrayList<WordEntryInfo> arrayList = (ArrayList) ((ArrayList) wordList.words).clone();
        Collections.sort(arrayList, new NameComparator());
        adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_speakapp, arrayList.toArray(new WordEntryInfo[0]));

        // Read before setAdapter so the list can be put back at the same row after the adapter
        // swap.
        int pos = listView.getFirstVisiblePosition();

        editing = false;

        listView.setAdapter(adapter);
        listView.setSelection(pos);
        hideActionViews();

        ((BookmarkTranslatorActivity)getActivity()).setupPager(false);
    }

    /**
     * Builds the sorted adapter like the other reloads. Marks survive on the shared entries unless
     * checkAll clears them before the adapter is attached.
     */
    private void loadWords(boolean checkAll) {
        WordList wordList = WordListManager.getInstance().getWordList(wordListName);
        ArrayList<WordEntryInfo> arrayList = (ArrayList) ((ArrayList) wordList.words).clone();
        Collections.sort(arrayList, new NameComparator());
        adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_speakapp, arrayList.toArray(new WordEntryInfo[0]));
        if (checkAll) {
            deselectAll();
        }
        listView.setAdapter(adapter);


        // Defaults to row 0 when nothing has been stored yet.
        scrollPosition = DictBoxApp.getPreferences().optInt(PrefKeys.LIST_SCROLL_POSITION, 0);
        // Posted rather than called directly, so the position is applied on a later message-loop
        // turn after the list has taken the new adapter.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(scrollPosition, 0);
            }
        }, 0);

    }

    /**
     * Only clears flags and does not redraw; callers call notifyDataSetChanged or attach a new
     * adapter afterwards.
     */
    private void deselectAll() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordEntryInfo wordEntryInfo = (WordEntryInfo) adapter.getItem(i);
                wordEntryInfo.setMarked(false);
            }
        }
    }
    private void hideActionViews() {
        copyView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        selectAllView.setVisibility(View.GONE);
    }

    /**
     * Marks every entry without redrawing; the select-all handler redraws afterwards.
     */
    private void selectAll() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                WordEntryInfo wordEntryInfo = (WordEntryInfo) adapter.getItem(i);
                wordEntryInfo.setMarked(true);
            }
        }
    }

    /**
     * Required by WordListDialogListener; the shown code does nothing with these callbacks.
     */
    @Override
    public void onDismissed(String string) {

    }

    @Override
    public void onWordCopied(WordListItem wordListItem, String string) {

    }

    @Override
    public void onWordListAction(WordListItem wordListItem) {

    }

    /**
     * Types 1 and 4 both copy the marked entries into the chosen list and save it. Any other type
     * copies nothing, yet the toast and the pager refresh still run.
     */
    @Override
    public void onWordListSelected(WordListItem item) {
        switch (item.type) {
            case 1: {
                WordList wordList = WordListManager.getInstance().getWordList(item.fileName);
                copySelectedInto(wordList);
                WordListManager.getInstance().saveWordList(item.fileName, wordList);
            }
            break;
            case 4: {
                WordList wordList = WordListManager.getInstance().getWordList(item.fileName);
                copySelectedInto(wordList);
                WordListManager.getInstance().saveWordList(item.fileName, wordList);
            }
            break;
            default: {
                break;
            }

        }
        Toast.makeText(getActivity(), "Just copied words to " + item.name, Toast.LENGTH_SHORT).show();
        ((BookmarkTranslatorActivity)getActivity()).setupPager(true);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here; getString gives null when "wordlist" is absent.
        wordListName = getArguments().getString("wordlist");
        // The default title is kept unless a HEADER_TITLE argument is present, and EDITING
        // defaults to false.
        if (getArguments().getString("HEADER_TITLE") != null)
            headerTitle = getArguments().getString("HEADER_TITLE");
        editing = getArguments().getBoolean("EDITING", false);


    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Get the root view
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_wordlist, container, false);


        listView = (ListView) rootView.findViewById(R.id.listViewWords);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        copyView =  (TextView)rootView.findViewById(R.id.tv_Copy);
        copyView.setVisibility(View.GONE);
        // Passes the source list name and this fragment as listener, so the target the user picks
        // comes back through onWordListSelected.
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CopyToWordListTranslatorDialog alertDialog = new CopyToWordListTranslatorDialog();
                alertDialog.sourceListName = wordListName;
                alertDialog.setListener(WordListFragment2.this);
                alertDialog.show(fm, "CopyToWordListTranslatorDialog");
            }
        });

        deleteView =  (TextView)rootView.findViewById(R.id.tv_Delete);
        deleteView.setVisibility(View.GONE);
        // One listener serves both buttons, and only the positive button deletes.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog,
                                        int which) {
                        if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                            deleteSelectedWords();
                        }
                    }
                };

                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.msg_confirm_delete_word))
                        .setPositiveButton(getString(R.string.yes), listener)
                        .setNegativeButton(getString(R.string.no), listener).show();

            }
        });
        selectAllView =  (TextView)rootView.findViewById(R.id.tv_SelectAll);
        selectAllView.setVisibility(View.GONE);
        // Marks everything, redraws the checkboxes, hides select-all and shows copy and delete if
        // the list has at least one entry.
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
                adapter.notifyDataSetChanged();
                selectAllView.setVisibility(View.GONE);
                updateActionViews();
            }
        });



        // Loads without clearing marks. updateEditControls(false) then shows select-all when the
        // EDITING argument was set, or hides the actions without clearing marks.
        loadWords(false);

        updateEditControls(false);

        return rootView;
    }

    /**
     * Hands the tapped entry's word, notes and language pair, plus the current first visible row,
     * to the activity.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position,
                            long id) {

        WordEntryInfo item = (WordEntryInfo) adapterView.getItemAtPosition(position);

        ((BookmarkTranslatorActivity)getActivity()).returnResult(
                item.getWord(),

                item.getNotes(),
                item.getSourceLang(),
                item.getDestLang(),
                listView.getFirstVisiblePosition()

        );
    }


    /**
     * A long press always starts a fresh selection: edit mode on, every mark cleared, then only
     * the pressed row marked. Long-pressing row 3 leaves just row 3 marked, and toggleItem shows
     * copy and delete. Returning true consumes the press so onItemClick is not also fired.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {


        editing = true;
        updateEditControls(true);
        deselectAll();
        adapter.notifyDataSetChanged();
        ((BookmarkTranslatorActivity)getActivity()).enableEditing();
        adapter.toggleItem(position);
        return true;
    }

    /**
     * Holds the sorted array directly so toggleItem and getView can index it by list position.
     */
    class WordListAdapter extends ArrayAdapter {
        WordEntryInfo[] items;

        int layoutRes;
        Context context;

        public WordListAdapter(Context context, int layoutResourceId, WordEntryInfo[] items) {
            super(context, layoutResourceId, items);
            this.items = items;
            this.layoutRes = layoutResourceId;
            this.context = context;
        }

        /**
         * Flips one entry's mark and refreshes the action views, but does not redraw the row
         * itself.
         */
        public void toggleItem(int position) {
            WordEntryInfo item = items[position];

            if (item.isMarked()) {
                item.setMarked(false);
            } else {
                item.setMarked(true);
            }
            updateActionViews();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            // Reuses a recycled row when the list supplies one, and inflates a new one only when
            // it does not.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
            }

            final WordEntryInfo entry = items[position];

            final String name = entry.getWord();

            CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBoxSelection);
            // The listener is attached before setChecked below, so binding a recycled row fires it
            // with this row's entry and its own marked state, which leaves the mark unchanged but
            // runs updateActionViews once per bound row.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    entry.setMarked(isChecked);
                    updateActionViews();
                }
            });

            // Sets the checkbox from the entry's own mark, so a recycled row never keeps the state
            // of the entry it showed before.
            if (entry.isMarked()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            if (editing) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }


            TextView txtTitle = (TextView) row.findViewById(R.id.textView);
            txtTitle.setText(name);

            txtTitle.setTag(name);

            TextView textViewSub = (TextView) row.findViewById(R.id.textViewSub);
            textViewSub.setVisibility(View.GONE);
                /* Assign values to views at the corresponding row */
            if (!entry.getDisplayText().equals("")) {
                textViewSub.setVisibility(View.VISIBLE);
                textViewSub.setText(entry.getDisplayText().replace("<br/>", "\n"));
            }


            // The asset name comes from the language code; a source language "en" loads
            // "flags/flag_en.png". When no such asset decodes, the app icon is shown instead.
            String flag = "flag_" + entry.getSourceLang() + ".png";
            Bitmap flagBitmap = (Bitmap) loadFlagBitmap("flags/" + flag);
            ImageView imageView = (ImageView) row.findViewById(R.id.imgFlagTitle);
            if (flagBitmap != null)
                imageView.setImageBitmap(flagBitmap);
            else {
                // The fallback drawable is loaded through the public activity field, not the
                // adapter's context.
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_android_app));
            }

            flag = "flag_" + entry.getDestLang() + ".png";
            flagBitmap = (Bitmap) loadFlagBitmap("flags/" + flag);
            imageView = (ImageView) row.findViewById(R.id.imgFlagSub);
            if (flagBitmap != null)
                imageView.setImageBitmap(flagBitmap);
            else {
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_android_app));
            }

            ImageButton imageButton = (ImageButton) row.findViewById(R.id.buttonDelete);
            imageButton.setVisibility((editing) ? View.VISIBLE : View.GONE);

            imageButton.setOnClickListener(new WordListAdapter.DeleteClickListener(entry, name));
            // Keeping the button non-focusable lets the row itself still receive item clicks and
            // long clicks.
            imageButton.setFocusable(false);


            try {
                // Stores the first visible row each time a row is bound, so the preference follows
                // scrolling and loadWords can restore it.
                DictBoxApp.getPreferences().put(PrefKeys.LIST_SCROLL_POSITION, listView.getFirstVisiblePosition());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return row;
        }

        /**
         * Returns the typed entry, so the casts elsewhere in the fragment always succeed.
         */
        @Override
        public WordEntryInfo getItem(int position) {
            return items[position];
        }

        /**
         * Captures the row's entry and word when the row is bound, so the dialog refers to that
         * entry even after the row is recycled.
         */
        class DeleteClickListener implements View.OnClickListener {
            WordEntryInfo entry;
            String name;
            DeleteClickListener(WordEntryInfo entry, String name) {
                this.entry = entry;
                this.name = name;
            }


            class ConfirmDeleteListener implements android.content.DialogInterface.OnClickListener {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // Only the positive button removes the entry. updateActionViews then reads the
                    // adapter that removeWord has just rebuilt.
                    if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                        removeWord(entry.getWord(), entry.getSourceLang(), entry.getDestLang());
                        updateActionViews();
                    }
                }
            }

            @Override
            public void onClick(View view) {
                ConfirmDeleteListener listener = new ConfirmDeleteListener();

                new AlertDialog.Builder(getActivity())
                        .setMessage("This action can't be undone. Are you sure to delete '" + name + "'?")
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener).show();
            }
        }

    }

    // Removes the entry from the current list and reloads the adapter
    public void removeWord(String word, String sourceLang, String destLang) {

        // Removes the entry matching word and both languages, and saves right away. Unlike
        // deleteSelectedWords, editing stays on, so the rows keep their checkboxes.
        WordList wordList = WordListManager.getInstance().getWordList(wordListName);
        wordList.removeWithLangs(word, sourceLang, destLang);
        WordListManager.getInstance().saveWordList(wordListName, wordList);

        ArrayList<WordEntryInfo> arrayList = (ArrayList) ((ArrayList) wordList.words).clone();
        Collections.sort(arrayList, new NameComparator());
        // Taken before the adapter swap so setSelection can return to the same row.
        int pos = listView.getFirstVisiblePosition();

        adapter = new WordListAdapter(getActivity(), R.layout.listview_item_history_speakapp, arrayList.toArray(new WordEntryInfo[0]));
        listView.setAdapter(adapter);
        listView.setSelection(pos);



    }

    /**
     * Leaving edit mode clears all marks; entering keeps them. The redraw makes checkboxes and
     * delete buttons appear or disappear, and the adapter must already exist.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        updateEditControls(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the asset cannot be opened or decoded; the stream is closed after decoding.
     */
    public Bitmap loadFlagBitmap(String assetPath) {
        // getContext must be non-null, so flags can load only while the fragment is attached.
        AssetManager assetManager = getContext().getAssets();

        InputStream stream;
        Bitmap bitmap = null;
        try {
            stream = assetManager.open(assetPath);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    /**
     * Each time the fragment becomes visible it registers itself as the activity's current
     * fragment, but only when the activity field is set.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        if (visible)
        {
            if (activity != null) {
                activity.setCurrentFragment(this);
            }
        }

    }
    /**
     * Only stores the flag; it takes effect the next time updateActionViews runs.
     */
    public void setCopyHidden(boolean copyHidden){
        this.copyHidden = copyHidden;
    }

}
