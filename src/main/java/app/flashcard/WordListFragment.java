/*
 * Shows one named word list in a ListView and lets the user mark, copy, delete and play its words.
 * Every rebuild copies the list's entries, sorts them by the stored SORTBY preference and wraps
 * the sorted array in a new WordListAdapter; removeWord and the delete task follow the same path
 * and keep the first visible row. A long press turns on editing, which shows checkboxes whose
 * marks decide whether Copy and Delete are visible; both actions run AsyncTasks through the
 * hosting BookmarkActivity's busy state. Speaker taps flag a row, store its position under a
 * timestamp and start speech, and a DictEntry event on EventBus carrying that timestamp as its id
 * clears the flag.
 */
package app.flashcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.ads.nativetemplates.TemplateView;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.TtsSoundPlayer;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordEntryInfo;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordUpdateListener;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.model.CollatorComparator;
import com.dalvifen.dictbox.model.CountComparator;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictbox.model.NameComparator;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Acts as the row tap and long-press listener and as the copy-target dialog's listener; of the
 * dialog callbacks only onWordListSelected does anything.
 */
public class WordListFragment extends Fragment implements AdapterView.OnItemClickListener, WordListDialog.WordListDialogListener, AdapterView.OnItemLongClickListener {

	/**
	 * Copy and Delete are shown only while some WordEntry is marked (see updateCopyButtons);
	 * Select All is shown only in editing mode.
	 */
	TextView copyTextView;
	TextView deleteTextView;
	TextView selectAllTextView;
	
	ListView listView;
	WordListAdapter adapter;
	int scrollPosition;
	/**
	 * Shows row checkboxes and hides speaker buttons when true; set from the EDITING argument, by
	 * a long press or setEditing, and cleared after a delete.
	 */
	boolean editing = false;
	boolean flashcardPreview = false;
	/**
	 * Key used with WordListManager for loading, saving and deleting; replaced by the wordlist
	 * argument in onCreate.
	 */
	String wordListName = "History";
    String headerTitle = "Review words";
	boolean darkTheme = false;
	/**
	 * Maps a playback timestamp (Long) to the row position (Integer) that started it; replaced by
	 * an empty map on every reloadList, so older timestamps no longer match.
	 */
	Map timestampPositions;
	
	public BookmarkActivity  bookmarkActivity;

	/**
	 * Binds a fixed array snapshot of entries; as a WordUpdateListener it receives onWordUpdated
	 * when an asynchronous meaning lookup finishes.
	 */
	public class WordListAdapter extends BaseAdapter implements WordUpdateListener {
		public WordEntryInfo[] words;
		LayoutInflater inflater;
		Context context;
		/**
		 * Read once in the constructor, so a changed preference only affects the count suffix
		 * after a new adapter is built.
		 */
		String sortOrder = "";

		/**
		 * Child views of a word row, stored as the row's tag so recycled rows skip findViewById.
		 */
		private class WordViewHolder{
		    TextView wordText;
		    TextView subText;
		    ImageButton bookmarkButton;
		    ImageButton deleteButton;
		    FrameLayout speakerFrame;
		    CheckBox checkBox;
		    ImageView wordImage;
		    ImageButton speakerButton;
		    ProgressBar progressBar;
		}

        private class NativeAdViewHolder{
            TemplateView adTemplate;

            public void bind(View view){
                adTemplate = (TemplateView)view.findViewById(R.id.item_template);
            }

        }
		public WordListAdapter(Context context, WordEntryInfo[] words)
		{
			this.words = words;
			this.context = context;
			inflater = (LayoutInflater) LayoutInflater.from(context);
			sortOrder = getSortOrder();
		}

        /**
         * Flips the mark of one entry and refreshes Copy/Delete visibility; it does not redraw the
         * row itself, and position must be inside words.
         */
        public void toggleSelection(int position){
            WordEntryInfo model = this.words[position];

            if ((model).isMarked()) {
                model.setMarked(false);

            }
            else {
                model.setMarked(true);
            }
            updateCopyButtons(2);
        }
		
		@Override
		public int getCount() {
			if (words != null){
				return words.length;
							
			}
			return 0;
		}
		@Override
		public Object getItem(int position) {
			return words[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
	    /**
	     * The entry's style chooses the layout: 1 is a word row, 2 a native ad template row; for
	     * any other value getView returns convertView as it came.
	     */
	    @Override
	    public int getItemViewType(int position) {
	    	WordEntryInfo e = words[position];
	    	return  e.getStyle();
	    }
	    
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			WordViewHolder holder = null;
			 
		    switch (viewType) {
		        case 1:    	
					// A row is inflated when nothing is recycled; a recycled view is reused only
					// if its tag is a WordViewHolder, otherwise a fresh word row replaces it.
					if (convertView == null) {
						holder = new WordViewHolder();
						convertView = inflater.inflate(R.layout.listview_item_word, parent,false);
						holder.wordText = (TextView) convertView.findViewById(R.id.textView);
						holder.subText = (TextView) convertView.findViewById(R.id.textViewSub);
						holder.bookmarkButton = (ImageButton) convertView.findViewById(R.id.listBookMark);
						holder.deleteButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);
						holder.speakerFrame = (FrameLayout) convertView.findViewById(R.id.frameSpeaker);
						holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelection);
						holder.wordImage = convertView.findViewById(R.id.imageViewWord);
						holder.speakerButton = convertView.findViewById(R.id.buttonSpeaker);
						holder.progressBar = convertView.findViewById(R.id.soundProgressBar);
						convertView.setTag(holder);
					}
					else
						if (convertView.getTag() instanceof WordViewHolder){
							holder = (WordViewHolder) convertView.getTag();
						}
						else{
							holder = new WordViewHolder();
							convertView = inflater.inflate(R.layout.listview_item_word, parent,false);
							holder.wordText = (TextView) convertView.findViewById(R.id.textView);
							holder.subText = (TextView) convertView.findViewById(R.id.textViewSub);
							holder.bookmarkButton = (ImageButton) convertView.findViewById(R.id.listBookMark);
							holder.deleteButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);
							holder.speakerFrame = (FrameLayout) convertView.findViewById(R.id.frameSpeaker);
							holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelection);
							holder.wordImage = convertView.findViewById(R.id.imageViewWord);
							holder.speakerButton = convertView.findViewById(R.id.buttonSpeaker);
							holder.progressBar = convertView.findViewById(R.id.soundProgressBar);
							convertView.setTag(holder);
						}
					WordEntryInfo entry = (WordEntryInfo)words[position];
					final String word = entry.getWord();
					// The old listener is removed first so that setting the checked state for this
					// entry cannot fire the listener left by the row's previous entry.
					holder.checkBox.setOnCheckedChangeListener(null);

                    if (entry.isMarked()){
                        holder.checkBox.setChecked(true);
                    }
                    else
                        holder.checkBox.setChecked(false);


                    // Writes the user's choice straight into this row's entry, then rechecks
                    // whether any entry is marked.
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            entry.setMarked(isChecked);
                            updateCopyButtons(3);
                        }
                    });
                    if (editing)
                        holder.checkBox.setVisibility(View.VISIBLE);
                    else
                        holder.checkBox.setVisibility(View.GONE);
					holder.wordText.setText(word);
					
					// Example: in By Count order an entry 'apple' with count 3 shows 'apple (3)';
					// a count of 1 shows just the word.
					if (sortOrder.equals("By Count")){
						// sort by count, and count > 1
						if (entry.getCount() > 1)
							holder.wordText.setText(word + " (" + entry.getCount() + ")");
					}
					holder.wordText.setTypeface(holder.wordText.getTypeface(), Typeface.BOLD);
					
					holder.wordText.setTag(word);
					// Subtitle priority: notes (with <br/> turned into line breaks), then the
					// entry's own definition, then a cached meaning, and only when none exists a
					// blank line with a lookup.
					holder.subText.setVisibility(View.GONE);
					if (!entry.getNotes().equals("")){
						holder.subText.setVisibility(View.VISIBLE);
						holder.subText.setText(entry.getNotes().replace("<br/>", "\n"));
					}
					else if ((entry.getDefinition() != null) && (entry.getDefinition().length() > 0)){
						holder.subText.setVisibility(View.VISIBLE);
						holder.subText.setText(entry.getDefinition());
					}
					else if (DictionaryManager.getInstance().hasCachedMeaning(word)){
						holder.subText.setVisibility(View.VISIBLE);
						holder.subText.setText(DictionaryManager.getInstance().getCachedMeaning(word));
					}
					else{
						// Blanked so a recycled row does not keep another word's subtitle while
						// the lookup runs.
						holder.subText.setVisibility(View.VISIBLE);
						holder.subText.setText("");
                        // The lookup is delayed by 300 ms and only runs if the row is still on
                        // screen, so rows that are scrolled past quickly do not start a lookup.
                        // The result comes back through onWordUpdated.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // position is the index this row was bound for, so it is compared
                                // against the rows visible when the timer fires.
                                if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition() ) {
                                    DictionaryManager.getInstance().loadMeaningAsync(word, WordListAdapter.this);
                                }
                            }
                        }, 300);

					}
					
					DictionaryManager.getInstance().getPredictsOrDefault();
					// A thumbnail shows only when an image file exists at the word's thumb path;
					// it is decoded on the main thread on each bind.
					String thumbPath = ImageSearch.getThumbPath(word);
					File thumbImage = new File(thumbPath);
					if (thumbImage.exists()){
						Bitmap bmp = BitmapFactory.decodeFile(thumbImage.getAbsolutePath()); 
						holder.wordImage.setImageBitmap(bmp);
						holder.wordImage.setVisibility(View.VISIBLE);
					}
					else{
						holder.wordImage.setVisibility(View.GONE);
					}
					
					
					holder.deleteButton.setVisibility(View.GONE);
					
					if (darkTheme){
                        Drawable wrappedDrawable = DrawableCompat.wrap(holder.speakerButton.getBackground());
                        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.near_white));
                        holder.speakerButton.setBackground(wrappedDrawable);
					}
					
					holder.speakerButton.setVisibility(editing ? View.GONE : View.VISIBLE);
					// A flagged entry is waiting for playback, so a progress bar takes the speaker
					// button's place until the flag is cleared.
					if (entry.isFlagged()){
                        holder.speakerButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
					}
                    else{
                        holder.speakerButton.setVisibility(editing ? View.GONE : View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    }


                    // The tag is reset on every bind because the view may be recycled for another
                    // position; speakClickListener reads it back.
                    holder.speakerButton.setTag(position);

					holder.deleteButton.setOnClickListener( new DeleteWordClickListener(WordListFragment.this, word));

					holder.speakerButton.setOnClickListener(speakClickListener);
					
					// Focusable buttons inside a ListView row stop taps on the row from reaching
					// onItemClick, so both are made non-focusable.
					holder.deleteButton.setFocusable(false);
					holder.speakerButton.setFocusable(false);
					
	                try {
	                    // Saved on each bind so reloadList can later restore the scroll position;
	                    // preference writes can throw JSONException, which is only logged.
	                    DictBoxApp.getPreferences().put(PrefKeys.WORDLIST_SCROLL_POSITION, listView.getFirstVisiblePosition());
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
					break;
		        case 2:
		    		// Ad rows get a holder around the template view; no data is bound to it here.
		    		if (convertView==null){
		    			NativeAdViewHolder nativeAdHolder = new NativeAdViewHolder();
                        convertView = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
                        nativeAdHolder.bind(convertView);
                        convertView.setTag(nativeAdHolder);
                    }
                    else
                        if (convertView.getTag() instanceof NativeAdViewHolder){
                            NativeAdViewHolder nativeAdHolder = (NativeAdViewHolder) convertView.getTag();
                        }
                        else{
                            NativeAdViewHolder nativeAdHolder = new NativeAdViewHolder();
                            convertView = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
                            nativeAdHolder.bind(convertView);
                            convertView.setTag(nativeAdHolder);
                        }

					DictBoxApp.getInstance().getPurchaseManager();
		            break;
			}
			return convertView;
		}

		/**
		 * Finds the word among the visible rows and rebinds that row's existing child view in
		 * place, so only that row changes. Example: first visible position 10 and the word at 12
		 * gives child index 2. The bounds check skips positions outside words, and only the first
		 * match is rebound.
		 */
		@Override
		public void onWordUpdated(String word) {
			int firstListItemPosition = listView.getFirstVisiblePosition();
			int firstPos = firstListItemPosition;
			for (; firstPos <= listView.getLastVisiblePosition(); firstPos++){
				if (firstPos >= 0 && firstPos < words.length)
					if (words[firstPos].getWord().equals(word)){
						View v = listView.getChildAt(firstPos
                                               - firstListItemPosition);
                        listView.getAdapter().getView(firstPos, v, listView);
						break;
					}
			}
		}

	}
	/**
	 * Starts speech for the tapped row: the position comes from the button's tag, the entry is
	 * flagged so getView shows the progress bar, and the timestamp from rememberPosition goes with
	 * the request so the matching DictEntry event can unflag it.
	 */
	View.OnClickListener speakClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();

			// A tag left from a longer list can point past the end; such taps are ignored.
			if (position < adapter.getCount()){
				WordEntry entry = (WordEntry)adapter.getItem(position);
				entry.flagged = true;
				adapter.notifyDataSetChanged();
				long stamp = rememberPosition(position);

				TtsSoundPlayer.getInstance().playWordAuto(entry.getWord(), false, stamp);
			}
		}
	};
	// remembers which row started playback, keyed by the request timestamp
	private long rememberPosition(int position){
		// Two taps in the same millisecond share one key, and the later position replaces the
		// earlier one.
		long timestamp = System.currentTimeMillis();
		timestampPositions.put(timestamp, position);
		return timestamp;
	}
	/**
	 * Rebuilds the adapter from a copy of the stored list: sorts it, optionally unmarks WordEntry
	 * items, clears flagged states, resets the timestamp map and restores the saved scroll
	 * position.
	 */
	private void reloadList(boolean unselect)
	{
		int top = 0;
		Log.d("text", "WordListFragment:" + this.wordListName);
		ArrayList<WordEntryInfo> words = new ArrayList<WordEntryInfo>(WordListManager.getInstance().getWordList(wordListName).words);
		Comparator<WordEntryInfo> sortByName= new NameComparator();
		Comparator<WordEntryInfo> sortByCount= new CountComparator();
		Comparator<WordEntryInfo> sortByCollator= new CollatorComparator();
		
		Comparator<WordEntryInfo> sortBy = sortByName;
		// Order selection: 'By Count' uses CountComparator, 'By Word' CollatorComparator, and
		// anything else, including the default 'By Date', falls back to NameComparator.
		if ( this.getSortOrder().equals("By Count"))
			sortBy = sortByCount;
		if ( this.getSortOrder().equals("By Word"))
			sortBy = sortByCollator;
		
		Collections.sort(words, sortBy);
		this.commitChanges(words);
		adapter = new WordListAdapter (getActivity(), (WordEntryInfo[]) words.toArray(new WordEntryInfo[]{}));
		// deselectAll and clearSelections act on the adapter just built, so marks and flags on
		// these entries are reset before the list shows them.
		if (unselect)
			deselectAll();
        clearSelections();
		timestampPositions = new HashMap();

		listView.setAdapter(adapter);
		try {
			scrollPosition = DictBoxApp.getPreferences().getInt(PrefKeys.WORDLIST_SCROLL_POSITION);	
		} catch (JSONException e) {
			e.printStackTrace();
			scrollPosition = 0;
		}
		View v = listView.getChildAt(0);
		top = (v == null) ? 0 : (v.getTop());

		final int savedPosition = scrollPosition;
		final int savedTop = top;

		// After 300 ms the saved position is placed savedTop pixels below the list's top edge.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				listView.setSelectionFromTop(savedPosition, savedTop);
			}
		}, 300);
	}
	/**
	 * Needs arguments: 'wordlist' names the list, HEADER_TITLE replaces the default title only
	 * when present, and EDITING and FLASHCARD_PREVIEW_MODE default to false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wordListName = getArguments().getString("wordlist");
        if (getArguments().getString("HEADER_TITLE") != null)
            headerTitle = getArguments().getString("HEADER_TITLE");
		editing = getArguments().getBoolean("EDITING", false);
		flashcardPreview = getArguments().getBoolean("FLASHCARD_PREVIEW_MODE", false);
	}
	
	/**
	 * Wires the three action views, reads the dark-mode flag before the first reloadList so rows
	 * are tinted from the start, then builds the list with all marks cleared and applies the
	 * editing state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_wordlist,parent, false);

		listView = (ListView) contentView.findViewById(R.id.listViewWords);
		if (!flashcardPreview){
			listView.setOnItemClickListener(this); 
			listView.setOnItemLongClickListener(this);
		}
		copyTextView = (TextView)contentView.findViewById(R.id.tv_Copy);
		copyTextView.setVisibility(View.GONE);
		copyTextView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen target list comes back to onWordListSelected because this fragment is
				// set as the dialog's listener.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				CopyToWordListDialog wordListDialog = new CopyToWordListDialog();
				wordListDialog.sourceListName = wordListName;
				wordListDialog.setListener(WordListFragment.this);
				wordListDialog.show(fm, "CopyToWordListDialog");
			}
			
		});
		deleteTextView = (TextView)contentView.findViewById(R.id.tv_Delete);
		deleteTextView.setVisibility(View.GONE);
		deleteTextView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    
			    // Only the Yes button starts the delete task; No just closes the dialog.
			    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dlg, int which) {
			            if (which == DialogInterface.BUTTON_POSITIVE) {
		                    startDeleteTask();
			            }
			        }
			    };
			    new AlertDialog.Builder(getActivity())
			    .setMessage(getString(R.string.msg_confirm_delete_word))
			    .setPositiveButton(getString(R.string.yes), onClickListener)
			    .setNegativeButton(getString(R.string.no), onClickListener)
			    .show()
			    ;
			}
			
		});
		selectAllTextView = (TextView)contentView.findViewById(R.id.tv_SelectAll);
		selectAllTextView.setVisibility(View.GONE);
		selectAllTextView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks every WordEntry, redraws the rows, hides Select All and shows Copy and
				// Delete if anything is now marked.
				selectAll();
				adapter.notifyDataSetChanged();
				selectAllTextView.setVisibility(View.GONE);

                    updateCopyButtons(1);
			}
			
		});
		if (getActivity() != null){
			// The hosting activity must be a BaseActivity, or this cast throws.
			darkTheme = ((BaseActivity)getActivity()).isDarkMode();		
		}
		reloadList(true);
		updateEditMode(false);
		return contentView;
	}
  
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the word in the hosting BookmarkActivity with the current first visible position;
		// any exception, such as a failed cast to BookmarkActivity, is only printed.
		try
		{
			WordEntryInfo entry = (WordEntryInfo) parent.getItemAtPosition(position);
			((BookmarkActivity)getActivity()).openWord(entry.getWord(), this.listView.getFirstVisiblePosition());
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {
	    // Enters editing, redraws so checkboxes appear, tells the activity a selection began and
	    // marks the pressed row; returning true consumes the long press so onItemClick does not
	    // also fire.
	    editing = true;
	    updateEditMode(true);
		adapter.notifyDataSetChanged();
        ((BookmarkActivity)getActivity()).beginSelection();
        adapter.toggleSelection(position);

		return true;
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(DictEntry entry){
		// Only events whose id matches a stored playback timestamp are handled; the row is
		// unflagged if its position is still inside the current adapter and holds a WordEntry.
		if (timestampPositions != null && timestampPositions.containsKey(entry.id)) {
			int position = (Integer) timestampPositions.get(entry.id);
			if (adapter != null && position < adapter.getCount()){
				if (adapter.getItem(position) instanceof WordEntry ){
					((WordEntry)adapter.getItem(position)).flagged = false;
					adapter.notifyDataSetChanged();
				}
				
			}
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so DictEntry events posted while stopped do
		// not reach this fragment.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// bookmarkActivity is assigned from outside; when set, a visible fragment reports itself
		// as the activity's current one.
		if (isVisibleToUser) {
			if (bookmarkActivity != null) {
				bookmarkActivity.setCurrentFragment(this);
			}
		}
	}
	/**
	 * Removes one word from the list, saves it, and rebuilds the adapter while keeping the first
	 * visible position.
	 */
	public void removeWord(String word) {
		WordList wordList = WordListManager.getInstance().getWordList(wordListName);
		((WordList)wordList).deleteWord(word);
		WordListManager.getInstance().saveWordList(wordListName, wordList);
		ArrayList<WordEntryInfo> words = new ArrayList<WordEntryInfo>(((WordList)wordList).words);
		Comparator<WordEntryInfo> sortByName= new NameComparator();
		Comparator<WordEntryInfo> sortByCount= new CountComparator();
		Comparator<WordEntryInfo> sortByCollator= new CollatorComparator();
		
		Comparator<WordEntryInfo> sortBy = sortByName;
		if ( this.getSortOrder().equals("By Count"))
			sortBy = sortByCount;
		if ( this.getSortOrder().equals("By Word"))
			sortBy = sortByCollator;
		
		Collections.sort(words, sortBy);
		
		// Read before the new adapter is set so setSelection can put the same first row back on
		// top.
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		
		this.commitChanges(words);
		adapter = new WordListAdapter(getActivity(), (WordEntryInfo[]) words.toArray(new WordEntryInfo[]{}));
		
		listView.setAdapter(adapter);
		listView.setSelection(firstVisiblePosition);
		
	}

    public void setEditing(boolean editing) {
        // Needs the view to be created, since adapter is dereferenced; turning editing off also
        // unmarks every WordEntry through updateEditMode(true).
        this.editing = editing;
        updateEditMode(true);
        adapter.notifyDataSetChanged();
    }

    public String getSortOrder() {

		// Returns the stored SORTBY value; when none is stored, 'By Date' is written and returned,
		// and it is still returned if that write fails.
		if (DictBoxApp.getPreferences().has("SORTBY"))
			return DictBoxApp.getPreferences().optString("SORTBY");
		else
			try {
				DictBoxApp.getPreferences().put("SORTBY", "By Date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return "By Date";
	}
	@Override
	public void onWordCopied(WordListItem item, String word) {
	}

	@Override
	public void onDismissed(String word) {
	}

	@Override
	public void onWordListAction(WordListItem item) {
	}

	private void deselectAll(){
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof WordEntry ){
                    ((WordEntryInfo)adapter.getItem(i)).setMarked(false);
                }
            }
        }
    }

    /**
     * Clears the flagged (playback pending) state of every WordEntry item; marks are left as they
     * are.
     */
    private void clearSelections(){
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof WordEntry ){
                    ((WordEntry)adapter.getItem(i)).flagged = false;
                }
            }
        }
    }
	private void hideActionViews(){
        copyTextView.setVisibility(View.GONE);
        deleteTextView.setVisibility(View.GONE);
        selectAllTextView.setVisibility(View.GONE);
    }

	private void selectAll(){
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof WordEntry ){
					((WordEntryInfo)adapter.getItem(i)).setMarked(true);
				}
			}
		}
	}


	/**
	 * src only appears in the log line. The scan stops at the first marked WordEntry; Select All's
	 * visibility is not changed here.
	 */
	final void updateCopyButtons(int src) {
        Log.d("text", "showCopyTextView" + src);
		boolean showCopyView = false;
		if (adapter != null){
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof WordEntry ){
					if (((WordEntryInfo)adapter.getItem(i)).isMarked()){
						showCopyView = true;
                        break;
					}

				}
			}
		}
		if (showCopyView) {
		    copyTextView.setVisibility(View.VISIBLE);
            deleteTextView.setVisibility(View.VISIBLE);
        }
		else {
			copyTextView.setVisibility(View.GONE);
            deleteTextView.setVisibility(View.GONE);
		}

	}
    /**
     * Marked WordEntry items in display order, handed to flashcards for type 9.
     */
    private List getSelectedWords(){
	    List list = new ArrayList();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WordEntry) {
                WordEntryInfo item = (WordEntryInfo) adapter.getItem(i);
                if (item.isMarked()) {
                    list.add(item);
                }
            }
        }
        return list;

    }
	@Override
	public void onWordListSelected(WordListItem item) {
        // Type codes: 1 bookmarks, 2 the list named by item.name, 4 history, 8 learned, each a
        // copy target; 9 opens flashcards for the marked words instead; other types do nothing.
        WordList wordList = null;
        switch (item.type) {
            case 1:
                startCopyTask(WordListManager.getInstance().bookmarks);
                break;
            case 2:
                wordList = WordListManager.getInstance().getWordList(item.name);
                startCopyTask(wordList);
                break;
            case 4:
                startCopyTask(WordListManager.getInstance().history);
                break;
            case 8:
                startCopyTask(WordListManager.getInstance().learned);
                break;
            case 9:
                ((BookmarkActivity)getActivity()).showFlashCards(getSelectedWords());
                break;
        }
	}

	/**
	 * Copies marked words into the list passed as the only parameter. doInBackground reads the
	 * fragment's current adapter from the worker thread, writes inside one beginGroup/endGroup
	 * pair and saves once at the end.
	 */
	class CopyWordsTask extends AsyncTask<WordList, WordList, Void>
	{
		WordList copyList;
        Activity activity;

        @Override
        protected Void doInBackground(WordList... params) {
            copyList = params[0];
            copyList.beginGroup();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) instanceof WordEntry) {
                        WordEntryInfo item = (WordEntryInfo) adapter.getItem(i);
                        // Words the target already contains are skipped, so copying the same
                        // selection twice adds nothing new.
                        if (item.isMarked() && !copyList.containsWord(item.getWord()))
                            copyList.logWordWithMeaning(item.getWord(), item.getDefinition(), true);
                    }
                }
            copyList.endGroup();
            copyList.save(true);
              return null;
        }

        @Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
				mainActivity.showBusy(getString(R.string.text_copying));
			}
			super.onPreExecute();
		}

		/**
		 * After endBusy a toast names the target list, then clearBusy runs; marks and editing mode
		 * are left unchanged.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
            if (getActivity() != null) {
                BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
                mainActivity.endBusy();
                Toast.makeText(getActivity(), "Copied words to " + copyList.name, Toast.LENGTH_SHORT).show();
            }
            activity = null;
            if (getActivity() != null) {
                BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
                mainActivity.clearBusy();
            }
		}
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Does nothing while detached; the activity enters its busy state and holds the task before it
	 * runs.
	 */
	private void startCopyTask(WordList wordList)
	{
		if (getActivity() != null) {
			BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
			mainActivity.beginBusy();

			CopyWordsTask task = new CopyWordsTask();
			mainActivity.setBusyTask(task);
			ApiUtils.executeTask(task, new WordList[]{wordList});
		}
	}

    /**
     * Editing shows Select All only (Copy and Delete wait for a mark); leaving editing hides all
     * three and, if unselect is true, unmarks every WordEntry.
     */
    private void updateEditMode(boolean unselect){
	    if (editing) {
            selectAllTextView.setVisibility(View.VISIBLE);
        }
	    else {
            hideActionViews();
            if (unselect)
                deselectAll();
        }
    }

    private void startDeleteTask()
    {
        if (getActivity() != null) {

            BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
            mainActivity.beginBusy();

            DeleteWordsTask task = new DeleteWordsTask();
            mainActivity.setBusyTask(task);
            // The task takes no parameters; it reads wordListName and the current adapter itself.
            ApiUtils.executeTask(task, new String[0]);
        }
    }

    /**
     * Removes every marked WordEntry from this fragment's list inside one group and saves it, then
     * on the main thread rebuilds the sorted adapter, keeps the first visible row, leaves editing
     * and tells the activity to end edit mode.
     */
    class DeleteWordsTask extends AsyncTask<String, WordList, String>
    {
        WordList wordList;

        @Override
        protected String doInBackground(String... params) {
            wordList = WordListManager.getInstance().getWordList(wordListName);
            wordList.beginGroup();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof WordEntry) {
                    WordEntryInfo item = (WordEntryInfo) adapter.getItem(i);
                    if (item.isMarked())
                        wordList.removeWordEntry(item.getWord(), true);
                }
            }
            wordList.endGroup();
            wordList.save(true);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null) {
                BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
                mainActivity.showBusy(getString(R.string.text_deleting));
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (getActivity() != null) {
                BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
                mainActivity.endBusy();
            }
            ArrayList<WordEntryInfo> words = new ArrayList<WordEntryInfo>(wordList.words);
            Comparator<WordEntryInfo> sortByName= new NameComparator();
            Comparator<WordEntryInfo> sortByCount= new CountComparator();
            Comparator<WordEntryInfo> sortByCollator= new CollatorComparator();

            Comparator<WordEntryInfo> sortBy = sortByName;
            if ( getSortOrder().equals("By Count"))
                sortBy = sortByCount;
            if ( getSortOrder().equals("By Word"))
                sortBy = sortByCollator;

            Collections.sort(words, sortBy);
            int firstVisiblePosition = listView.getFirstVisiblePosition();

            editing = false;
            if (getActivity() != null) {
                try {
                    commitChanges(words);
                    adapter = new WordListAdapter(getActivity(), (WordEntryInfo[]) words.toArray(new WordEntryInfo[]{}));

                    listView.setAdapter(adapter);
                    listView.setSelection(firstVisiblePosition);
                    hideActionViews();

                    BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
                    mainActivity.setEditMode(false);

                } catch (Exception e) {
                    // Failures while rebuilding are only printed, so clearBusy below still runs.
                    e.printStackTrace();
                }
                BookmarkActivity mainActivity = (BookmarkActivity) getActivity();
                mainActivity.clearBusy();
            }
        }
    }


    private void commitChanges(ArrayList<WordEntryInfo> words) {
        if (DictBoxApp.isUpgraded()) return;

        DictBoxApp.getInstance().getPurchaseManager();
    }
}
