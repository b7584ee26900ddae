/*
 * Replaces the parent's word-list pager with tabs built from WordListFragment2. There is always a
 * history tab, plus a bookmark tab unless hideFavourite is set. The editing, selectedTab,
 * currentFragment, viewPager, tabStrip and pagerAdapter state comes from
 * BookmarkTranslatorActivity. The overrides here keep that state in line with the fragments.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

import app.flashcard.WordListFragment2;

public class BMSpeakAndTranslateActivity extends BookmarkTranslatorActivity  {
    /**
     * The tab list is fixed when the adapter is built, using hideFavourite at that moment. A
     * change in the tab set therefore needs a new adapter, as setupPager(true) and refreshPager
     * create.
     */
    public class WordListPagerAdapter extends FragmentPagerAdapter {
        public List<WordListItem> tabs;

        public WordListPagerAdapter(FragmentManager fm) {
            super(fm);

            tabs = new ArrayList<WordListItem>();

            tabs.add(new WordListItem(getString(R.string.wordlist_history), "dbsHistory", 1));
            if(!hideFavourite) {
                tabs.add(new WordListItem(getString(R.string.wordlist_bookmark), "dbsBookmark", 1));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made on each call, and its activity field is assigned directly
            // rather than through the arguments bundle.
            WordListFragment2 tab = new WordListFragment2();
            tab.activity = BMSpeakAndTranslateActivity.this;

            if(hideFavourite){
                tab.setCopyHidden(true);
            }

            Bundle args = new Bundle();


            args.putString("wordlist", tabs.get(position).fileName);
            args.putString("HEADER_TITLE", tabs.get(position).name);

            // Only the selected tab starts in edit mode. For example, with editing true and
            // selectedTab 1, only the bookmark fragment receives EDITING.
            if(editing && position == selectedTab){
                args.putBoolean("EDITING", true);
            }


            tab.setArguments(args);
            return tab;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return tabs.get(position).name;
        }
    }

    @Override
    public void updateEditState() {
        if (editMenuItem != null) {
            if (editing) {
                editMenuItem.setTitle(getString(R.string.action_done));
            } else {
                editMenuItem.setTitle(getString(R.string.action_edit));
            }
        }
        // The cast holds because this activity's adapter only creates WordListFragment2 pages.
        if (currentFragment != null) {
            ((WordListFragment2) currentFragment).setEditing(editing);
        }
    }

    @Override
    public void setupPager( boolean rebuild){
        if(viewPager != null){
            // Edit mode is always left here, even when rebuild is false and only the menu title
            // and fragment are updated.
            editing = false;
            updateEditState();
            if(rebuild) {
                pagerAdapter = new BMSpeakAndTranslateActivity.WordListPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(selectedTab);
            }
        }

    }

    @Override
    public void refreshPager() {
        if (viewPager != null) {
            pagerAdapter = new BMSpeakAndTranslateActivity.WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(selectedTab);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



}
