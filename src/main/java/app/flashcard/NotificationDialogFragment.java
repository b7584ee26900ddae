/*
 * Settings dialog for word-reminder notifications: an on/off switch, a words-per-day stepper and a
 * list of word lists to pick as the source. Both settings live in DictBoxApp's JSON preferences
 * and are saved at once on every change. The list holds Bookmarks, History, bundled lists from
 * getWordListInfo and then the "pre_lists/" lists, all with type 7 and labelled with their word
 * counts. Taps go to the listener inherited from WordListDialog, and the adapter then refreshes
 * its selection marks.
 */
package app.flashcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.adapter.NotificationWordAdapter;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialogFragment extends WordListDialog implements NotificationWordAdapter.WordDetailsListener {
  String tag = "NotificationDialog";
  TextView wordCountView;
  ImageButton plusButton, minusButton;
  ListView wordListView;
  NotificationToggleListener toggleListener;
  /**
   * Working copy of the preference; onCreateView loads it, and the stepper buttons update it.
   */
  int wordsPerDay = 1;

  /**
   * For example, "History" with 12 words becomes "History (12 words)".
   */
  private String formatWordCount(String label, int wordCount) {
    return String.format("%s (%d words)", label, wordCount);
  }

  @Override
  public void onDetailsClick(int position) {
    if (listener != null) {
      // The position indexes wordLists directly, so it relies on the adapter showing that list in
      // the same order.
      WordListItem wordListItem = (WordListItem) wordLists.get(position);
      listener.onWordListAction(wordListItem);
    }
  }

  @Override
  public List buildWordLists() {
    List wordLists = new ArrayList();
    JSONArray bundledListInfo = getWordListInfo();
    JSONObject listInfo;
    WordListItem wordListItem;
    for (int i = 0; i < bundledListInfo.length(); i++) {
      listInfo = (JSONObject) bundledListInfo.opt(i);
      wordListItem = new WordListItem(listInfo);
      wordListItem.type = 7;
      int wordCount = WordListManager.getInstance().getWordList(wordListItem.fileName).getWordCount();
      wordListItem.name = formatWordCount(wordListItem.name, wordCount);
      wordLists.add(wordListItem);
    }
    return wordLists;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    getDialog().getWindow().setTitle(getString(R.string.word_reminder));
    View v = inflater.inflate(R.layout.notification_dialog, container, false);
    final SwitchCompat switchView = (SwitchCompat) v.findViewById(R.id.switchButton);
    boolean enabled = isNotificationEnabled();
    switchView.setChecked(enabled);
    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setNotificationEnabled(isChecked);
      }
    });
    wordCountView = (TextView) v.findViewById(R.id.tv_NotifyWordValue);
    plusButton = (ImageButton) v.findViewById(R.id.btnPlus);
    minusButton = (ImageButton) v.findViewById(R.id.btnMinus);
    wordsPerDay = getWordsPerDay();
    wordCountView.setText("" + wordsPerDay);
    minusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Never goes below 1; each step is saved and shown at once. At 1, a tap does nothing.
        if (wordsPerDay > 1) {
          wordsPerDay = wordsPerDay - 1;
          setWordsPerDay(wordsPerDay);
          wordCountView.setText("" + wordsPerDay);
        }
      }
    });
    plusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stops at MAX_WORDS_PER_DAY in the same way.
        if (wordsPerDay < PrefKeys.MAX_WORDS_PER_DAY) {
          wordsPerDay = wordsPerDay + 1;
          setWordsPerDay(wordsPerDay);
          wordCountView.setText("" + wordsPerDay);
        }
      }
    });
    wordListView = (ListView) v.findViewById(R.id.listWords);
    wordListView.setOnItemClickListener(this);
    // Order fixed here (Bookmarks, History, bundled, pre-lists) is the order positions refer to in
    // onItemClick and onDetailsClick.
    wordLists = new ArrayList<>();

    int wordCount = WordListManager.getInstance().getWordList("Bookmarks")
        .getWordCount();
    wordLists.add(new WordListItem(formatWordCount(getString(R.string.wordlist_bookmark), wordCount),
        "Bookmarks", 7));
    wordCount = WordListManager.getInstance().getWordList("History").getWordCount();
    wordLists.add(new WordListItem(formatWordCount(getString(R.string.wordlist_history), wordCount),
        "History", 7));

    wordLists.addAll(buildWordLists());

    // add pre word lists
    List<String> topicNames = WordListManager.getInstance().getListNames();
    for (String topicName : topicNames) {
      String listName = WordListManager.getInstance().getFileName(topicName);
      // Pre-lists are loaded from the "pre_lists/" path. Their label is the list's own name, with
      // the count passed as a separate constructor argument rather than folded into the name.
      WordList wordList = WordListManager.getInstance().getWordList("pre_lists/" + listName);
      wordCount = wordList.getWordCount();
      wordLists.add(new WordListItem(wordList.name, "pre_lists/" + listName,
          7, wordCount));
    }

    NotificationWordAdapter adapter = new NotificationWordAdapter(wordLists);
      adapter.listTitle = title;
    wordListView.setAdapter(adapter);
    adapter.setListener(this);

    return v;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The selection is always logged, but it is forwarded and the selection marks redrawn only
    // when a listener is set.
    String listName = ((WordListItem) wordLists.get(position)).fileName;
      DictBoxApp.logSelectContent("reminderlist", listName, "");
    if (listener != null) {
      listener.onWordListSelected((WordListItem) wordLists.get(position));
      NotificationWordAdapter adapter = (NotificationWordAdapter) wordListView.getAdapter();
      if (adapter != null) {
        adapter.refreshSelection();
        adapter.notifyDataSetChanged();
      }
    }
  }

  public int getWordsPerDay() {
    try {
      // A missing or unreadable key throws JSONException, and the value falls back to 3.
      return DictBoxApp.getPreferences().getInt("NUMBERNOTIFYWORDPERDAY");
    } catch (JSONException e) {
      e.printStackTrace();
      return 3;
    }
  }

  public boolean isNotificationEnabled() {
    try {
      // A missing key reads as disabled.
      return DictBoxApp.getPreferences().getBoolean("NOTIFICATION_ENABLED");
    } catch (JSONException e) {
      e.printStackTrace();
      return false;

    }
  }

  public void setWordsPerDay(int value) {
    try {
      DictBoxApp.getPreferences().put("NUMBERNOTIFYWORDPERDAY", value);
      DictBoxApp.savePreferences();
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Saves first, then tells toggleListener; the listener is told even if saving threw.
   */
  public void setNotificationEnabled(boolean value) {
    try {
      DictBoxApp.getPreferences().put("NOTIFICATION_ENABLED", value);
      DictBoxApp.savePreferences();
    } catch (JSONException e) {
      e.printStackTrace();

    }
    if (toggleListener != null) {
      toggleListener.onNotificationToggled(value);
    }
  }

  public interface NotificationToggleListener {
    public void onNotificationToggled(boolean isToggled);
  }

}
