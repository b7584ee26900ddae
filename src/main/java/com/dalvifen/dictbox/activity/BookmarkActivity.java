package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.flashcard.ListPopupDialog;
import app.flashcard.SafePagerAdapter;
import app.flashcard.WordListFragment;

/**
 * The word book: one WordListFragment page per list (History, Bookmarks, Remembered, Notes, then
 * the user's lists). A tapped word goes back to the caller as the PrefKeys.EXTRA_WORD extra of a
 * RESULT_OK result.
 */
public class BookmarkActivity extends BaseActivity {
    static final String[] SORT_ORDERS = {"By Date", "By Count", "By Word"};

    ViewPager pager;
    View busyView;
    TextView busyText;
    List<WordListItem> lists = new ArrayList<>();
    WordListFragment currentFragment;
    AsyncTask busyTask;
    boolean editing = false;
    boolean busy = false;
    int generation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = findViewById(R.id.pager);
        busyView = findViewById(R.id.busyView);
        busyText = findViewById(R.id.tvBusy);
        lists.add(new WordListItem(getString(R.string.wordlist_history), "History", 4));
        lists.add(new WordListItem(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
        lists.add(new WordListItem(getString(R.string.wordlist_remember), "Remembered", 8));
        lists.add(new WordListItem(getString(R.string.wordlist_notes), "Notes", 6));
        lists.addAll(WordListManager.getInstance().getUserWordLists());
        pager.setAdapter(new ListPagerAdapter());
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        pager.setCurrentItem(DictBoxApp.getPreferences().optInt(PrefKeys.BOOKMARK_TAB, 0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                DictBoxApp.putPreference(PrefKeys.BOOKMARK_TAB, position);
                if (editing) {
                    setEditMode(false);
                }
            }
        });
    }

    /** One page per list; a new generation gives new fragments, which reload their list. */
    class ListPagerAdapter extends SafePagerAdapter {
        ListPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            WordListFragment fragment = new WordListFragment();
            Bundle args = new Bundle();
            args.putString("wordlist", lists.get(position).fileName);
            args.putString("HEADER_TITLE", lists.get(position).name);
            fragment.setArguments(args);
            fragment.bookmarkActivity = BookmarkActivity.this;
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            return generation * 1000L + position;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return lists.get(position).name;
        }
    }

    /** Rebuilds every page from the stored lists, keeping the current tab. */
    void refreshPages() {
        generation++;
        int current = pager.getCurrentItem();
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(current, false);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = (WordListFragment) fragment;
    }

    /** Returns the tapped word to the caller. */
    public void openWord(String word, int firstVisible) {
        DictBoxApp.putPreference(PrefKeys.BOOKMARK_LIST_POSITION, firstVisible);
        DictBoxApp.savePreferences();
        Intent data = new Intent();
        data.putExtra(PrefKeys.EXTRA_WORD, word);
        setResult(RESULT_OK, data);
        finish();
    }

    public void beginSelection() {
        setEditMode(true);
    }

    public void setEditMode(boolean editing) {
        this.editing = editing;
        invalidateOptionsMenu();
    }

    /** Opens the given entries as a flash-card deck. */
    public void showFlashCards(List selected) {
        WordList deck = new WordList("Selected");
        for (Object entry : selected) {
            deck.words.add((WordEntry) entry);
        }
        DictBoxApp.getInstance().flashcardDeck = deck;
        Intent intent = new Intent(this, FlashCardActivity.class);
        intent.putExtra("wordlist", lists.get(pager.getCurrentItem()).fileName);
        intent.putExtra("wordlist_type", 9);
        startActivity(intent);
    }

    public void beginBusy() {
        busy = true;
    }

    public void showBusy(String message) {
        busyText.setText(message);
        busyView.setVisibility(View.VISIBLE);
    }

    public void endBusy() {
        busyView.setVisibility(View.GONE);
    }

    /** The copy or delete has finished: the pages show the lists as they now are. */
    public void clearBusy() {
        busy = false;
        busyTask = null;
        refreshPages();
    }

    public void setBusyTask(AsyncTask task) {
        busyTask = task;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bookmark, menu);
        menu.findItem(R.id.action_edit).setTitle(editing ? R.string.action_done : R.string.action_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (busy) {
            return true;
        }
        if (id == R.id.action_edit) {
            if (currentFragment != null) {
                currentFragment.setEditing(!editing);
            }
            setEditMode(!editing);
            return true;
        }
        if (id == R.id.action_sort) {
            final ListPopupDialog dialog = new ListPopupDialog();
            dialog.items = new ArrayList(Arrays.asList(SORT_ORDERS));
            dialog.title = getString(R.string.action_sort);
            dialog.setItemClickListener((parent, view, position, rowId) -> {
                DictBoxApp.putPreference("SORTBY", SORT_ORDERS[position]);
                DictBoxApp.savePreferences();
                dialog.dismiss();
                refreshPages();
            });
            dialog.show(getSupportFragmentManager(), "SortDialog");
            return true;
        }
        if (id == R.id.action_flashcards) {
            WordList list = WordListManager.getInstance().getWordList(lists.get(pager.getCurrentItem()).fileName);
            showFlashCards(new ArrayList(list.words));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (busyTask != null) {
            busyTask.cancel(true);
        }
        super.onBackPressed();
    }
}
