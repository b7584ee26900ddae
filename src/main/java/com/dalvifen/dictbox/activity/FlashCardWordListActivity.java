/*
 * Shows the words of one flash-card deck and lets the user start studying it. onCreate reads the
 * list name, type and title from the launching intent and, on first creation only, places a
 * WordListFragment in preview mode. The study button hands the same extras on to
 * FlashCardActivity.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxxth.R;

import app.flashcard.WordListFragment;

/**
 * The words of one flash-card deck (extras "wordlist", "HEADER_TITLE", "wordlist_type"), shown by
 * a WordListFragment in preview mode, with a button that starts the cards.
 */
public class FlashCardWordListActivity extends BaseActivity {
    String listName;
    int listType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcard_wordlist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The launching intent must carry extras, because they are read without a null check.
        Bundle extras = getIntent().getExtras();
        listName = extras.getString("wordlist");
        listType = extras.getInt("wordlist_type", 0);
        String title = extras.getString("HEADER_TITLE");
        if (title != null) {
            setTitle(title);
        }
        // After recreation, the fragment manager restores the earlier fragment, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            WordListFragment fragment = new WordListFragment();
            Bundle args = new Bundle();
            args.putString("wordlist", listName);
            args.putString("HEADER_TITLE", title);
            args.putBoolean("FLASHCARD_PREVIEW_MODE", true);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
        findViewById(R.id.btnStudy).setOnClickListener(v -> startFlashCards());
    }

    /** Opens the whole list as cards. */
    void startFlashCards() {
        // The app-wide deck field is set to null before launching, and the card screen receives
        // the very extras this screen was opened with.
        DictBoxApp.getInstance().flashcardDeck = null;
        Intent intent = new Intent(this, FlashCardActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
