/*
 * Shows the history and bookmark word lists as pages of a ViewPager, one WordListFragment3 per
 * list, and switches between them with two radio buttons placed in a custom action bar view. The
 * tab strip is always hidden. selectedTab is the shared state here: onCreate restores it from
 * preferences, onStop writes it back, radio clicks and onPageSelected change it, and refreshPager
 * uses it to pick the page. refreshPager builds a new adapter on each call, so the fragments are
 * recreated and pick up the current editing flag. Delete-all clears the in-memory list for the
 * shown tab and saves both lists through WordListManager. Picking an entry returns its word, notes
 * and languages as the activity result and finishes.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.FilterItem;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import app.flashcard.WordListFragment3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BookmarkTranslatorActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,	ViewPager.OnPageChangeListener  {
	PagerSlidingTabStrip tabStrip;
	ViewPager viewPager;
	FragmentPagerAdapter pagerAdapter;
	ListView listView;
	MenuItem editMenuItem;
	/**
	 * Edit mode. It reaches fragments two ways: through updateEditState on the current fragment,
	 * and through the "EDITING" argument when refreshPager recreates pages.
	 */
	boolean editing = false;
	/**
	 * Holds "By History" or "By Bookmark". confirmDeleteAll sets it from selectedTab before
	 * reading it, so its value here only matters for onItemSelected.
	 */
	String filter = "By History";
	

    /**
     * Set through setCurrentFragment. updateEditState casts it to WordListFragment3, so only that
     * type may be stored.
     */
    Fragment currentFragment;
    WordList historyList, bookmarkList;
    RadioButton historyRadio, bookmarkRadio;
    /**
     * Page index: 0 is history and 1 is bookmark. It indexes BookmarkPagerAdapter.tabs, which has
     * only index 0 when hideFavourite is set.
     */
    int selectedTab = 0;

	/**
	 * selectedTab changes only for a button that ends up checked, but the pager is rebuilt on
	 * every click, even when the page is unchanged.
	 */
	View.OnClickListener radioListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            boolean checked = ((RadioButton) v).isChecked();
            Log.d("text", "on_click_radio_button");

            switch(v.getId()) {
                case R.id.radioBookmark:
                    if(checked){
                        selectedTab = 1;
                    }

                    refreshPager();
                    break;

                case R.id.radioHistory:
                    if(checked){
                        selectedTab = 0;
                    }

                    refreshPager();
                    break;
            }
        }
    };

    /**
     * Keeps the menu title and the current fragment in step with the editing flag. It does not
     * rebuild the pager, so pages that are not current keep their old state until the next
     * refreshPager.
     */
    public void updateEditState(){
        if(editMenuItem!=null) {
            if (editing) {
                editMenuItem.setTitle(getString(R.string.action_done));
            } else {
                editMenuItem.setTitle(getString(R.string.action_edit));
            }
        }

        if(currentFragment!=null){
            WordListFragment3 fg = (WordListFragment3) currentFragment;
            fg.setEditing(editing);
        }
    }

    /**
     * Builds its tab list in the constructor. With hideFavourite set, getCount is 1 and only
     * history is paged.
     */
    public class BookmarkPagerAdapter extends FragmentPagerAdapter {
        public List tabs;
		
		 public BookmarkPagerAdapter(FragmentManager fm) {
	            super(fm);

                tabs = new ArrayList();
                // These file names are the same keys that loadData reads and saveLists writes.
                tabs.add(new WordListItem(getString(R.string.wordlist_history), "dbsHistory", 1));
                if(!hideFavourite) {
                    tabs.add(new WordListItem(getString(R.string.wordlist_bookmark), "dbsBookmark", 1));
                }
	        }

	        @Override
	        public Fragment getItem(int position) {

                // Each call makes a fresh fragment with a back-reference to this activity. Copying
                // is hidden when the bookmark tab is hidden.
                WordListFragment3 fg = new WordListFragment3();
                fg.bookmarkActivity = BookmarkTranslatorActivity.this;
                if(hideFavourite){
                    fg.setCopyHidden(true);
                }

                Bundle args = new Bundle();
	            args.putString("wordlist", ((WordListItem)tabs.get(position)).fileName);
                args.putString("HEADER_TITLE", ((WordListItem)tabs.get(position)).name);
                // Only the page at selectedTab opens in edit mode. For example, with editing on
                // and selectedTab 1, only the bookmark page gets EDITING=true.
                if(editing && position == selectedTab){
                    args.putBoolean("EDITING", true);
                }

                fg.setArguments(args);
	            
	             
	            return fg;
	        }

	        @Override
	        public CharSequence getPageTitle(int position) {
	            return ((WordListItem)tabs.get(position)).name;
	        }

	        @Override
	        public int getCount() {
	            return tabs.size();
	        }
	    }
	
	/**
	 * Always leaves edit mode first. It rebuilds the adapter only when refreshList is true;
	 * otherwise only the menu title and the current fragment are reset.
	 */
	public void setupPager(boolean refreshList){
		if (viewPager != null) {
            editing = false;
            updateEditState();

            if(refreshList) {
                pagerAdapter = new BookmarkPagerAdapter(
                        getSupportFragmentManager());

                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(selectedTab);
            }
		}
	}
	
	 /**
	  * Writes both lists even when only one was changed.
	  */
	 public void saveLists() {
		 WordListManager.getInstance().saveWordList(
	              "dbsHistory",
	              historyList);
		 
		 WordListManager.getInstance().saveWordList(
	              "dbsBookmark",
	              bookmarkList);
	    }
	 /**
	  * Resets the stored list position to 0 and then returns the same extras as onItemClick. A
	  * failure writing the preference is logged and does not stop the result.
	  */
	 public void returnResult(String word,String def,String from, String to, int pos){
		 Intent data=new Intent();
         try {
             DictBoxApp.getPreferences().put(PrefKeys.BOOKMARK_LIST_POSITION, 0);
         } catch (JSONException e) {
             e.printStackTrace();
         }

         data.putExtra("word",word);
		 data.putExtra("notes",def);
		 data.putExtra("from",from);
		 data.putExtra("to",to);
		 setResult(RESULT_OK, data);
		 finish();
	 }

    /**
     * False unless the starting intent carries "hide_favourite"=true. It is read in onCreate
     * before any adapter is built.
     */
    boolean hideFavourite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_translator);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // If the stored tab cannot be read, history is used.
            selectedTab = DictBoxApp.getPreferences().getInt(PrefKeys.BOOKMARK_TAB);
        } catch (JSONException e) {
            e.printStackTrace();
            selectedTab = 0;
        }

        if(getIntent()!=null && getIntent().getExtras()!=null) {
            hideFavourite = getIntent().getExtras().getBoolean("hide_favourite", false);
        }

        if(hideFavourite){
            setTitle("Recents");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            View view = getLayoutInflater().inflate(R.layout.toolbar_segmented,null);
            historyRadio = (RadioButton) view.findViewById(R.id.radioHistory);
            bookmarkRadio = (RadioButton) view.findViewById(R.id.radioBookmark);

            // The initial radio state comes from the restored tab. Any value other than 0 checks
            // bookmark.
            if(selectedTab==0){
                historyRadio.setChecked(true);
            } else {
                bookmarkRadio.setChecked(true);
            }

            historyRadio.setOnClickListener(radioListener);
            bookmarkRadio.setOnClickListener(radioListener);

            actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }


        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setIndicatorColor(0xff3498DB);
        // Hidden in every case. Pages are switched by the radio buttons instead of tabs.
        tabStrip.setVisibility(View.GONE);

        if(hideFavourite){
            tabStrip.setVisibility(View.GONE);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        listView = (ListView) findViewById(R.id.listView);


        // Leaves edit mode and rebuilds the pager, so the new fragments are created without
        // EDITING. Then it hides the edit bar.
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editing = false;
                refreshPager();
                setEditContainerVisible(false);
            }
        });

        findViewById(R.id.btnDeleteAll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDeleteAll();
            }
        });

		// Must run after viewPager and tabStrip are found, because refreshPager does nothing while
		// viewPager is null.
		loadData();

	}

    /**
     * Requires that onCreateOptionsMenu has already run, because editMenuItem is used here without
     * a null check. The Edit item is hidden while the edit bar is shown.
     */
    public void setEditContainerVisible(boolean visible){
        View editContainer = findViewById(R.id.editContainer);
        if(visible){
            editContainer.setVisibility(View.VISIBLE);
            editMenuItem.setVisible(false);
        } else {
            editContainer.setVisibility(View.GONE);
            editMenuItem.setVisible(true);
        }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_bookmark_translator, menu);
        // Kept so that updateEditState and setEditContainerVisible can change this item later.
        editMenuItem = menu.findItem(R.id.action_edit);
		return super.onCreateOptionsMenu(menu);
	}	
	
	/**
	 * Expects the list adapter to hold WordEntryInfo items. Unlike returnResult, it leaves the
	 * stored list position unchanged.
	 */
	@Override
    public void onItemClick(AdapterView parent, View view, int position,
	            long id) {
		Adapter adapter = parent.getAdapter();
		WordEntryInfo entry = (WordEntryInfo)adapter.getItem(position);
	           		
		 Intent data=new Intent();
		 data.putExtra("word",entry.getWord());
		 data.putExtra("notes",entry.getNotes());
		 data.putExtra("from",entry.getSourceLang());
		 data.putExtra("to",entry.getDestLang());
		 setResult(RESULT_OK, data);
		 finish();
	}

	/**
	 * Stores the chosen filter name. Only the two known names rebuild the pager, and both rebuild
	 * it the same way.
	 */
	@Override
    public void onItemSelected(AdapterView<?> arg0, View view, int pos,
	            long id) {

		   FilterItem item = (FilterItem) arg0.getItemAtPosition(pos);

		   filter = item.name;
		   if (item.name.equals("By History")) {
			   refreshPager();
		   }
		   
		   if (item.name.equals("By Bookmark")) {
			   refreshPager();
		   }
	   }

	@Override
    public void onNothingSelected(AdapterView<?> arg0) {
	
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		switch(id)
		{
		  case android.R.id.home:
			  onBackPressed();
			  return true;			  
		  // Toggles edit mode without rebuilding the pager. Only the current fragment and the menu
		  // title are updated.
		  case R.id.action_edit:
              editing = !editing;
			  updateEditState();
			  
			  return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	  @Override
		protected void onStop() {
            super.onStop();

            try {
                // Saves the tab so the next onCreate opens on it.
                DictBoxApp.getPreferences().put(PrefKeys.BOOKMARK_TAB, selectedTab);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	  
	  /**
	   * Clears the list of the tab shown (no filter spinner sets filter on this screen), then saves
	   * both lists.
	   */
	  public void confirmDeleteAll(){
		  // The list to clear follows the shown tab. For example, selectedTab 1 with hideFavourite
		  // false gives "By Bookmark"; with hideFavourite true it gives "By History", since only
		  // the history tab exists.
		  filter = selectedTab == 1 && !hideFavourite ? "By Bookmark" : "By History";

          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // The same listener serves both buttons, so "No" falls through and does nothing.
                  if(which==DialogInterface.BUTTON_POSITIVE){
                      if (filter.equals("By History")) {
                          historyList.words.clear();
                      }

                      if (filter.equals("By Bookmark")) {
                          bookmarkList.words.clear();
                      }

                      // Rebuilds the pages from the emptied list and then saves both lists to
                      // storage.
                      refreshPager();
                      saveLists();
                  }
              }
          };

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage("This action can't be undone. Are you sure to delete all ?").setPositiveButton("Yes", dialogClickListener)
                  .setNegativeButton("No", dialogClickListener).show();
	  }

    public void loadData()
    {
        Log.d("text","load Data3");
        // The two lists are held here and shared with saveLists and confirmDeleteAll. The keys
        // match the adapter's tab file names.
        historyList = WordListManager.getInstance().getWordList("dbsHistory");
        bookmarkList = WordListManager.getInstance().getWordList("dbsBookmark");

        refreshPager();
    }

    public void enableEditing(){
        editing = true;
        updateEditState();
    }

    /**
     * Always builds a new adapter, so every page is recreated from the current lists, editing flag
     * and selectedTab. The listener is attached again after each setViewPager.
     */
    public void	refreshPager(){
        if (viewPager != null) {

            pagerAdapter = new BookmarkPagerAdapter(
                    getSupportFragmentManager());

            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(selectedTab);
        }
    }

	  /**
	   * Stores the fragment that updateEditState later casts to WordListFragment3.
	   */
	  public void setCurrentFragment(Fragment fg){
          currentFragment = fg;
      }



	@Override
	public void onPageScrollStateChanged(int position) {		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {	
	}

	@Override
	public void onPageSelected(int position) {
        // Reacts only to a real page change. It then resets the stored list position and, while
        // editing, calls setupPager(true), which leaves edit mode and rebuilds the pages.
        if(selectedTab!=position){
            selectedTab = position;
            try {
                DictBoxApp.getPreferences().put(PrefKeys.BOOKMARK_LIST_POSITION, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

           if(editing){
               setupPager(true);
           }
        }


        // Syncs the radios whether or not the page changed. Any position other than 0 checks
        // bookmark.
        if(historyRadio!=null){
            if(position==0){
                historyRadio.setChecked(true);
            } else {
                bookmarkRadio.setChecked(true);
            }
        }


	}
}
