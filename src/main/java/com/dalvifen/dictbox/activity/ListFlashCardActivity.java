/*
 * Shows every word list with its word count and, on a tap, either returns the chosen list to the
 * caller or opens it in FlashCardWordListActivity. onCreate reads the select flag and
 * caches the user's lists from WordListManager. onResume then builds a fresh WordListAdapter, so
 * counts are read again each time the screen comes back to the front. The adapter lists four fixed
 * lists first, then the user lists, then the predefined lists, and onItemClick routes a tap using
 * each row's fileName, title and type.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

public class ListFlashCardActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView listView;
    /**
     * When true, a tap on a non-empty list hands it back to the starting activity instead of
     * opening a preview. It is set from the "select_a_word_list" extra and is not changed after
     * onCreate.
     */
    boolean selectMode = false;
    /**
     * User lists fetched once in onCreate. Each adapter build overwrites their wordCount in place,
     * so these same objects are shown with up-to-date counts.
     */
    List wordLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_lists);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any failure while reading the extras is swallowed and leaves selectMode false, so the
        // screen falls back to preview mode.
        try {
            if (getIntent().getExtras() != null) {
                selectMode = getIntent().getExtras().getBoolean("select_a_word_list", false);
            }
        } catch (Exception e) {
        }
        this.listView = (ListView) findViewById(R.id.listWords);
        this.wordLists = WordListManager.getInstance().getUserWordLists();
        // No adapter is attached here. refreshAdapter in onResume attaches it, and onResume also
        // runs on first launch.
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Row source filled entirely in its constructor. It holds a snapshot, so a new instance is
     * needed to pick up changed counts.
     */
    private class WordListAdapter extends BaseAdapter {
        protected LayoutInflater inflater;
        protected List items = new ArrayList();

        /**
         * Builds a row label: a title of Notes with a count of 12 gives "Notes (12 words)".
         */
        private String formatTitleWithCount(String title, int count) {
            return String.format("%s (%d words)", new Object[]{title, Integer.valueOf(count)});
        }

        public WordListAdapter() {
            // Each fixed list is looked up by its English key but shown with a localized title.
            // The number after the key is the row's type, which is later copied into the preview
            // intent.
            int wordCount = WordListManager.getInstance().getWordList("History").getWordCount();
            ListFlashCardActivity listFlashCardActivity = ListFlashCardActivity.this;
            this.items.add(new WordListItem(listFlashCardActivity.getString(R.string.wordlist_history), "History", 4, wordCount));
            int wordCount2 = WordListManager.getInstance().getWordList("Bookmarks").getWordCount();
            ListFlashCardActivity listFlashCardActivity2 = ListFlashCardActivity.this;
            this.items.add(new WordListItem(listFlashCardActivity2.getString(R.string.wordlist_bookmark), "Bookmarks", 1, wordCount2));
            int wordCount3 = WordListManager.getInstance().getWordList("Remembered").getWordCount();
            ListFlashCardActivity listFlashCardActivity3 = ListFlashCardActivity.this;
            this.items.add(new WordListItem(listFlashCardActivity3.getString(R.string.wordlist_remember), "Remembered", 8, wordCount3));
            int wordCount4 = WordListManager.getInstance().getWordList("Notes").getWordCount();
            ListFlashCardActivity listFlashCardActivity4 = ListFlashCardActivity.this;
            this.items.add(new WordListItem(listFlashCardActivity4.getString(R.string.wordlist_notes), "Notes", 6, wordCount4));
            // Counts are read again by fileName before the user lists are appended, so the shared
            // objects carry fresh numbers.
            for (int i = 0; i < ListFlashCardActivity.this.wordLists.size(); i++) {
                WordListItem wordListItem = (WordListItem) ListFlashCardActivity.this.wordLists.get(i);
                wordListItem.wordCount = WordListManager.getInstance().getWordList(wordListItem.fileName).getWordCount();
            }
            this.items.addAll(ListFlashCardActivity.this.wordLists);
            // predefined lists are stored under "pre_lists/" and use type 10
            for (String preListName : (List<String>) WordListManager.getInstance().getListNames()) {
                // The display name is mapped to a file name. The prefixed path used for loading is
                // also stored as the row's fileName, so a later tap loads the same list.
                String preListFileName = WordListManager.getInstance().getFileName(preListName);
                WordList preList = WordListManager.getInstance().getWordList("pre_lists/" + preListFileName);
                int preListCount = preList.getWordCount();
                this.items.add(new WordListItem(preList.name, "pre_lists/" + preListFileName, 10, preListCount));
            }

            // The inflater comes from the application context rather than from the activity.
            this.inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        public int getCount() {
            List list = this.items;
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        public Object getItem(int i) {
            return this.items.get(i);
        }

        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * Reuses the recycled row view when one is given, otherwise inflates a new row. Only the
         * title-with-count text is set.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = this.inflater.inflate(R.layout.listview_item_copy_wordlist, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.tv_word)).setText(formatTitleWithCount(((WordListItem) this.items.get(i)).name, ((WordListItem) this.items.get(i)).wordCount));
            return view;
        }
    }

    /**
     * Each call creates a new adapter, which reads every list again. The null check covers a call
     * made before the ListView is found.
     */
    private void refreshAdapter() {
        WordListAdapter wordListAdapter = new WordListAdapter();
        ListView listView2 = this.listView;
        if (listView2 != null) {
            listView2.setAdapter(wordListAdapter);
        }
    }

    /**
     * A tap has three outcomes. An empty list shows an OK-only dialog and nothing else happens. In
     * select mode the title and file name go back in the result and the activity finishes.
     * Otherwise the preview opens.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        WordListItem wordListItem = (WordListItem) adapterView.getItemAtPosition(i);
        DictBoxApp.logSelectContent("flashcardlist", wordListItem.fileName, "");
        // The list is fetched again here, so the emptiness check uses its current count rather
        // than the row's cached wordCount.
        WordList wordList = wordListItem.type == 10 ? WordListManager.getInstance().getWordList(wordListItem.fileName) : WordListManager.getInstance().getWordList(wordListItem.fileName);
        if (wordList.getWordCount() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_list_empty));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        } else if (this.selectMode) {
            Intent intent = new Intent();
            intent.putExtra("word_title", wordListItem.name);
            intent.putExtra("word_fileNameSave", wordListItem.fileName);
            // The caller reads word_title and word_fileNameSave from this result.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent2 = new Intent(this, FlashCardWordListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("wordlist", wordListItem.fileName);
            bundle.putString("HEADER_TITLE", wordListItem.name);
            // fileName is sent under both wordlist and word_fileNameSave. The type code and the
            // header title travel with it.
            bundle.putInt("wordlist_type", wordListItem.type);
            bundle.putString("word_fileNameSave", wordListItem.fileName);
            // Only the Bookmarks list gets showBookMarkWordList true; every other list gets an
            // explicit false.
            if (wordListItem.fileName.equals("Bookmarks")) {
                bundle.putBoolean("showBookMarkWordList", true);
            } else {
                bundle.putBoolean("showBookMarkWordList", false);
            }
            intent2.putExtras(bundle);
            startActivity(intent2);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only one menu id is handled here, and it acts as a back press. All other ids go to the
        // superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume means list counts are read again each time the screen
        // returns.
        refreshAdapter();
    }
}
