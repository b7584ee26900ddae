/*
 * Dialog fragment that shows the bookmark, remembered and user-defined word lists and reports a
 * tap to a WordListDialogListener. onCreateView fills wordLists from fixed entries plus the
 * wordlist-info array in the app preferences, and onItemClick reads that same list by position, so
 * the two must stay in the same order. Subclasses reuse buildWordLists and the click handling with
 * their own entries. Setters such as setDialogTitle, setAlternateOrder and setCopySource must run
 * before the view is created to take effect.
 */
package app.flashcard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.WordListAdapter;

import com.google.android.gms.ads.nativead.NativeAd;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordListDialog extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener {

    protected WordListDialogListener listener;
    /**
     * When true, a tap reports onWordCopied with the title instead of onWordListSelected.
     */
    public boolean copyMode = false;
    public boolean bookmarksFirst = false;
    protected String title = "";
    /**
     * Rebuilt on each onCreateView; positions here match the adapter rows.
     */
    protected List wordLists;
    /**
     * When true the short layout is used: only the two fixed lists and the user lists, with no ad,
     * notes or manage rows.
     */
    protected boolean alternateOrder = false;
    protected String sourceWord = "";
    WordListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(title);
        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        int padding = (int) ApiUtils.dpToPx(16f);
        if (titleView != null) {
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        View view = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listWords);
        listView.setOnItemClickListener(this);
        wordLists = new ArrayList();


        // bookmarksFirst only matters in the short layout; the full layout always starts with
        // Bookmarks, then Remembered.
        if (alternateOrder) {
            if (bookmarksFirst) {
                wordLists.add(new WordListItem(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
                wordLists.add(new WordListItem(getString(R.string.wordlist_remember), "Remembered", 8));
            } else {
                wordLists.add(new WordListItem(getString(R.string.wordlist_remember), "Remembered", 8));
                wordLists.add(new WordListItem(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
            }

            wordLists.addAll(buildWordLists());
        } else {
            wordLists.add(new WordListItem(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
            wordLists.add(new WordListItem(getString(R.string.wordlist_remember), "Remembered", 8));
            // A type 11 row marks the ad slot; onItemClick ignores taps on it.
            if (nativeAd != null) {
                wordLists.add(new WordListItem("", "", 11));
            }

            wordLists.addAll(buildWordLists());
            // Notes (type 6) and manage (type 3) rows close the full layout, after the user lists.
            wordLists.add(new WordListItem(getString(R.string.wordlist_notes), "", 6));
            wordLists.add(new WordListItem(getString(R.string.action_manage_list), "", 3));
        }

        adapter = new WordListAdapter(wordLists);
        adapter.listTitle = this.title;
        if (nativeAd != null) {
            adapter.setNativeAd(nativeAd);
        }
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Each element of the wordlist-info array becomes a WordListItem forced to type 2, in stored
     * order; an empty array gives an empty list.
     */
    public List buildWordLists() {
        List lists = new ArrayList();
        JSONArray wordListInfo = getWordListInfo();
        // build word lists information
        for (int i = 0; i < wordListInfo.length(); i++) {
            JSONObject fileInfo = (JSONObject) wordListInfo.opt(i);
            WordListItem item = new WordListItem(fileInfo);
            item.type = 2;
            lists.add(item);
        }
        return lists;
    }

    /**
     * Any exception while reading the array yields an empty JSONArray, so no user lists are shown
     * instead of the dialog failing.
     */
    public JSONArray getWordListInfo() {
        JSONArray wordListInfo;
        try {
            wordListInfo = DictBoxApp.getPreferences().getJSONArray("wordlist-info");

        } catch (Exception e) {

            e.printStackTrace();
            wordListInfo = new JSONArray();
        }
        return wordListInfo;
    }

    /**
     * The tap is logged with the list's fileName before the listener is called.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WordListItem wordList = (WordListItem) this.wordLists.get(position);
        if (wordList != null) {
            if (wordList.type == 11) {
                // skip, not a real word list
                return;
            }
        }
        DictBoxApp.logSelectContent("bookmarklist", wordList.fileName, "");
        if (listener != null) {
            // In copy mode nothing is reported when the title is null or empty, yet the dialog
            // still closes.
            if (copyMode) {
                if (title != null && title.length() > 0) {
                    listener.onWordCopied((WordListItem) wordLists.get(position), this.title);
                }
            } else {
                listener.onWordListSelected((WordListItem) wordLists.get(position));
            }
        }

        this.dismiss();
    }

    /**
     * Runs on every dismissal, including the one after a selection, and always reports the tag
     * BookmarkDialog.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed("BookmarkDialog");
        }

    }

    @Override public void onResume() {
        Window window = getDialog().getWindow();
        // Other screen types get a fixed 400dp width in pixels; the height wraps the content.
        float wideWidth = ApiUtils.dpToPx(400f);
        // Small screens get the full width.
        int width = (int) (ApiUtils.screenType == 0 ? WindowManager.LayoutParams.MATCH_PARENT : wideWidth);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    /**
     * Switches to the short layout and records the source list name.
     */
    public void setCopySource(String fromWordList) {
        alternateOrder = true;
        sourceWord = fromWordList;
    }

    public void setListener(WordListDialogListener listener) {
        this.listener = listener;
    }

    public void setAlternateOrder(boolean state) {
        alternateOrder = state;
    }

    public void setDialogTitle(String value) {
        this.title = value;
    }

    private NativeAd nativeAd;

    public interface WordListDialogListener {
        void onWordListSelected(WordListItem wordList);

        void onWordListAction(WordListItem wordList);

        void onDismissed(String tag);

        void onWordCopied(WordListItem wordList, String word);
    }
}
