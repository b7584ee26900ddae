/*
 * Settings screen for word reminder notifications. It sets an on/off switch, a words-per-day count
 * from 1 to PrefKeys.MAX_WORDS_PER_DAY, a daily start/end time window, and the word list the words
 * come from. Each change is written to DictBoxApp preferences, and ReminderScheduler is enabled or
 * disabled to match. The list shows Bookmarks, History, the user lists from "wordlist-info" and
 * then the predefined lists, each titled with its word count. Tapping a row saves it as
 * PrefKeys.SELECTED_WORDLIST, and the details action opens the list in FlashCardWordListActivity.
 */
package com.dalvifen.dictbox.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.NotificationWordAdapter;
import reminder.ReminderScheduler;

public class WordReminderActivity extends BaseActivity implements AdapterView.OnItemClickListener , NotificationWordAdapter.WordDetailsListener, TimePickerDialog.OnTimeSetListener {

	TextView valueText, timeText;
	/**
	 * Local copy of the saved count, changed only by the plus and minus buttons, which save every
	 * change.
	 */
	int wordsPerDay = 1;

	/**
	 * Rows in display order. List positions from onItemClick and onDetailsClick index straight
	 * into it.
	 */
	protected List wordLists;
	AppCompatImageButton plusButton,minusButton;

	
	
	ListView listView;
	
	/**
	 * Calls cancel only when the scheduler reports itself active.
	 */
	private void cancelReminder() {
		if (ReminderScheduler.getInstance().isActive()) {
			ReminderScheduler.getInstance().cancel();
		}
	}
	
	private void showTimePicker(){
		// The picker opens with the saved start and end times already set.
		TimePickerDialog timePicker = TimePickerDialog.newInstance(
                this,
                ApiUtils.getReminderStartHour(),
                ApiUtils.getReminderStartMinute(),
                false,
                ApiUtils.getReminderEndHour(),
                ApiUtils.getReminderEndMinute()
        );
		
		timePicker.setTabIndicators("START", "END");
		 timePicker.setStyle(
				    DialogFragment.STYLE_NORMAL,
				    R.style.DBAppCompatTimePickerDialogTheme
				);
		 
		 timePicker.show(this.getFragmentManager(), "TimePickerDialog");
	}

	/**
	 * Zero-pads each part for display: (9,5,17,30) gives "Start - 09h05 || End - 17h30". The range
	 * is shown and saved only if the end is not before the start and the span is at least 30
	 * minutes; otherwise a toast appears and nothing changes.
	 */
	private void applyTimeRange(int startHour, int startMinute, int endHour, int endMinute, boolean scheduleIfValid) {
		String startHourStr = startHour < 10 ? "0" + startHour : "" + startHour;
		String startMinuteSt = startMinute < 10 ? "0" + startMinute : ""
				+ startMinute;
		String endHourStr = endHour < 10 ? "0" + endHour : "" + endHour;
		String endMinuteStr = endMinute < 10 ? "0" + endMinute : "" + endMinute;

		String rangeText = "Start - " + startHourStr + "h" + startMinuteSt
				+ " || " + "End - " + endHourStr + "h" + endMinuteStr;

		if (isEndAfterStart(startHour, startMinute, endHour, endMinute) ) {
			int hour_diff = endHour - startHour;
			int min_diff = endMinute - startMinute;
			// The span cannot be negative here. For 9:50 to 10:10 it is 1*60-40 = 20, which is
			// rejected; for 9:00 to 9:30 it is 30, which is accepted.
			if (hour_diff * 60 + min_diff < 30) {
				Toast.makeText(
						WordReminderActivity.this,
						"End Time must greater than Start Time at least 30 minutes",
						Toast.LENGTH_LONG).show();
			} else {
				timeText.setText(rangeText);
				ApiUtils.setReminderStartHour(startHour);
				ApiUtils.setReminderStartMinute(startMinute);

				ApiUtils.setReminderEndHour(endHour);
				ApiUtils.setReminderEndMinute(endMinute);

				try {
					// A save failure is only logged; the text and the ApiUtils values have already
					// been updated.
					DictBoxApp.savePreferences();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Called with false from onCreate, it only redisplays the stored range. Called
				// with true from the picker, it also turns the scheduler on.
				if (scheduleIfValid) {
					ReminderScheduler.getInstance().setEnabled(true);
				}
			}

		} else {
			// Also reached for equal times only if the end minute is earlier; equal times
			// themselves pass the order check and then fail the 30-minute check.
			Toast.makeText(
					WordReminderActivity.this,
					"Your time selected is not valid. End Time must greater than Start Time",
					Toast.LENGTH_LONG).show();
		}
	}
	
	private String formatWordListTitle(String name, int count) {
		// For example, ("Bookmarks", 12) gives "Bookmarks (12 words)".
		return String.format("%s (%d words)", name, count);
	}
	
	public JSONArray getWordListInfoJson() {
		try {
			// A missing or non-array value gives an empty array, so no user lists are shown.
			return DictBoxApp.getPreferences().getJSONArray("wordlist-info");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}
	


	public List buildWordLists() {
		List list = new ArrayList();

		JSONArray jsonArr = getWordListInfoJson();

		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject json = (JSONObject) jsonArr.opt(i);
			// Each element is a list description. Its type is forced to 7 like every other row,
			// and its name gets the word-count suffix.
			WordListItem itm = new WordListItem(json);
			itm.type = 7;
			WordList wordList = WordListManager.getInstance().getWordList(itm.fileName);
			int wordCount = wordList.getWordCount();
			itm.name = formatWordListTitle(itm.name, wordCount);

			list.add(itm);
		}
		return list;
	}
	
	public boolean isNotificationEnabled(){
		try {
			// Returns false when the key is missing.
			return DictBoxApp.getPreferences().getBoolean("NOTIFICATION_ENABLED");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getWordsPerDay(){
		try {
			// Returns 3 when the key is missing, which replaces the field's initial 1.
			return DictBoxApp.getPreferences().getInt("NUMBERNOTIFYWORDPERDAY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 3;
	}
	
	public void saveWordsPerDay(int value){
		try {
			DictBoxApp.getPreferences().put("NUMBERNOTIFYWORDPERDAY", value);
			DictBoxApp.savePreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The scheduler is updated even if saving failed.
	 */
	public void setNotificationEnabled(boolean enabled){
		try {
			DictBoxApp.getPreferences().put("NOTIFICATION_ENABLED",enabled);
			DictBoxApp.savePreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		updateReminder(enabled);
	}

	public void openWordList(WordListItem itm) {
		Intent intent = new Intent(this, FlashCardWordListActivity.class);
		Bundle b = new Bundle();

		b.putInt("SCROLLTOPOSITION", -1);
		b.putString("wordlist", itm.fileName);
		b.putInt("wordlist_type", itm.type); 
		intent.putExtras(b);

		startActivity(intent);
	}
	
	@Override
	public void onDetailsClick(int position) {
		// The position indexes wordLists, the same list the adapter was built from.
		openWordList((WordListItem)wordLists.get(position));
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_reminder);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SwitchCompat switchButton = (SwitchCompat) findViewById(R.id.switchButton);
        // The state is set before the listener is attached, so loading it does not call
        // setNotificationEnabled.
        switchButton.setChecked(isNotificationEnabled());

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  setNotificationEnabled(isChecked);
                  
              }
          });
        
        valueText= (TextView) findViewById(R.id.tv_NotifyWordValue);
        
        plusButton = (AppCompatImageButton) findViewById(R.id.btnPlus);
        minusButton = (AppCompatImageButton) findViewById(R.id.btnMinus);
        wordsPerDay = getWordsPerDay();
        valueText.setText(""+wordsPerDay);
        minusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps the count between 1 and PrefKeys.MAX_WORDS_PER_DAY, and saves it at once.
				if (wordsPerDay > 1){				
					wordsPerDay--;				
					saveWordsPerDay(wordsPerDay);					
					valueText.setText("" + wordsPerDay);
				}
			}
		});

		
		plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Upper bound that matches the minus button's floor of 1.
				if (wordsPerDay < PrefKeys.MAX_WORDS_PER_DAY){
					wordsPerDay++;					
					saveWordsPerDay(wordsPerDay);
					valueText.setText("" + wordsPerDay);
				}
			}
		});
		
		AppCompatButton buttonStartTime = (AppCompatButton)findViewById(R.id.btnChangeTime);
		buttonStartTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		
		
		
		timeText= (TextView) findViewById(R.id.tvStartEndTime);
		
		listView = (ListView) findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);
		
		wordLists = new ArrayList();
		
		
		// Bookmarks and History always come first, ahead of the user and predefined lists.
		int bookmarkCount = WordListManager.getInstance()
				.getWordList("Bookmarks").getWordCount();
		WordListItem itm1 = new WordListItem(formatWordListTitle(getString(R.string.wordlist_bookmark),
				bookmarkCount), "Bookmarks", 7);
		wordLists.add(itm1);

		int historyCount = WordListManager.getInstance().getWordList("History")
				.getWordCount();
		WordListItem itm2 = new WordListItem(formatWordListTitle(getString(R.string.wordlist_history),
				historyCount), "History", 7);
		wordLists.add(itm2);
		
		List list = buildWordLists();
		wordLists.addAll(list);
		// Predefined list names are mapped to file names and loaded from under "pre_lists/".
		// Unlike the other rows, these items also receive the count.
		List preLists = WordListManager.getInstance().getListNames();
		Iterator it = preLists.iterator();
		while (it.hasNext()) {
			String listName = (String) it.next();
			String fileName = WordListManager.getInstance().getFileName(listName);
			WordList wordList = WordListManager.getInstance().getWordList("pre_lists/" + fileName);
			int count = wordList.getWordCount();
			WordListItem item = new WordListItem(formatWordListTitle(wordList.name, count), "pre_lists/" + fileName, 7,
												 count);
			wordLists.add(item);
		}
		
		// Built over the same wordLists object, so row positions line up with it.
		NotificationWordAdapter adapter = new NotificationWordAdapter(wordLists);
		listView.setAdapter(adapter);
		adapter.setListener(this);
		
		int startHour = ApiUtils.getReminderStartHour();
		int startMin = ApiUtils.getReminderStartMinute();
		int endHour = ApiUtils.getReminderEndHour();
		int endMin = ApiUtils.getReminderEndMinute();
		// Redisplays the stored window without touching the scheduler. If the stored range is
		// invalid, a toast shows and the time text stays blank.
		applyTimeRange(startHour, startMin, endHour, endMin, false);
		 
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WordListItem item = (WordListItem) wordLists.get(position);
		DictBoxApp.logSelectContent("reminderlist", item.fileName, "");
        try {
            // The saved file name becomes the selected list.
            DictBoxApp.getPreferences().put(PrefKeys.SELECTED_WORDLIST, item.fileName);
            DictBoxApp.savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// Picking a list also turns the scheduler on; the adapter is then asked to refresh its
		// selection and redraw.
		ReminderScheduler.getInstance().setEnabled(true);
		NotificationWordAdapter adapter =
				(NotificationWordAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.refreshSelection();
			adapter.notifyDataSetChanged();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Switching on cancels an active reminder and sets it again; switching off stops it.
	 */
	public void updateReminder(boolean enabled) {
		if (enabled == false) {
			ReminderScheduler.getInstance().setEnabled(false);
		} else {
			cancelReminder();
			ReminderScheduler.getInstance().setEnabled(true);
		}
	}
	
	
	
	@Override
	public void onTimeSet(RadialPickerLayout view, int startHour, int startMinute, int endHour, int endMinute) {
		// Picker results go through the same checks and are saved, with the scheduler enabled,
		// only if they pass.
		applyTimeRange(startHour, startMinute, endHour, endMinute, true);
	}
	
	/**
	 * Accepts equal times: 10:15 to 10:15 gives true, and 10:15 to 9:59 gives false. A range that
	 * crosses midnight, such as 22:00 to 01:00, gives false.
	 */
	boolean isEndAfterStart(int startHour, int startMinute, int endHour, int endMinute) {
		if(endHour > startHour) {
			return true;
		}
		
		return (endHour == startHour && endMinute >= startMinute);
	}
}
