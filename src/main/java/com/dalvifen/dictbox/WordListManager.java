package com.dalvifen.dictbox;

import com.dalvifen.dictbox.model.WordListItem;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the word lists, each loaded on first use from <data folder>/<file name>.json (the form
 * WordList.save writes) or made empty: History, Bookmarks, Remembered, Notes (the words' notes
 * and meanings) and the user's own lists.
 */
public class WordListManager {
	static WordListManager instance;

	public WordList history;
	public WordList bookmarks;
	public WordList learned;
	public WordList wordList;
	public List<WordList> wordLists = new ArrayList<WordList>();

	public static synchronized WordListManager getInstance() {
		if (instance == null) {
			instance = new WordListManager();
			instance.history = instance.getWordList("History");
			instance.bookmarks = instance.getWordList("Bookmarks");
			instance.learned = instance.getWordList("Remembered");
			instance.wordList = instance.getWordList("Notes");
		}
		return instance;
	}

	/** Folder of the word-list files, or of its sub folder sub. */
	public static String getDataFolder(String sub) {
		String folder = DictBoxApp.getFilesPath() + "/wordlists";
		return sub == null || sub.length() == 0 ? folder : folder + "/" + sub;
	}

	/**
	 * The remote form of a word's info (a word entry's map or a word action's): word, count,
	 * timestamp in seconds from its creation date (now if it has none), and notes when it has
	 * some; null without a word.
	 */
	public static Map normalizeWordInfo(Map info) {
		if (info == null || !(info.get("word") instanceof String) || ((String) info.get("word")).length() == 0)
			return null;
		Map result = new HashMap();
		result.put("word", info.get("word"));
		result.put("count", info.get("count") != null ? ApiUtils.toInt(info.get("count")) : 1);
		long time = System.currentTimeMillis();
		try {
			time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse((String) info.get(PrefKeys.DATE_KEY)).getTime();
		} catch (Exception e) {
		}
		result.put("timestamp", time / 1000);
		if (info.get("notes") != null)
			result.put("notes", info.get("notes"));
		return result;
	}

	/** The loaded list with this file name, or null. */
	public synchronized WordList findWordList(String fileName) {
		for (WordList list : wordLists) {
			if (list.fileName.equals(fileName))
				return list;
		}
		return null;
	}

	/** The list with this file name: loaded before, read from its file, or a new empty one. */
	public synchronized WordList getWordList(String fileName) {
		WordList list = findWordList(fileName);
		if (list != null)
			return list;
		File file = new File(getDataFolder("") + "/" + fileName + ".json");
		if (file.exists()) {
			try {
				list = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
						new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), WordList.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (list == null) {
			list = new WordList(fileName);
		} else {
			if (list.words == null)
				list.words = new ArrayList<WordEntry>();
			list.fileName = fileName;
		}
		wordLists.add(list);
		return list;
	}

	/**
	 * The list with this file name, as getWordList; a list that is neither one of the app's own
	 * (History, Bookmarks, Remembered, Notes, the translator's, the topic lists) nor one of the
	 * user's lists yet joins the user's lists.
	 */
	public synchronized WordList getOrCreateWordList(String fileName) {
		List<WordListItem> items = getUserWordLists();
		boolean known = OWN_LISTS.contains(fileName) || fileName.startsWith("pre_lists/");
		for (WordListItem item : items)
			known |= item.fileName.equals(fileName);
		if (!known) {
			items.add(new WordListItem(fileName, fileName, 2));
			saveWordLists(items);
		}
		return getWordList(fileName);
	}

	static final List<String> OWN_LISTS = java.util.Arrays.asList("History", "Bookmarks", "Remembered", "Notes",
			"dbsHistory", "dbsBookmark");

	/** Keeps list under fileName and writes it. */
	public synchronized void saveWordList(String fileName, WordList list) {
		WordList old = findWordList(fileName);
		if (old != null)
			wordLists.remove(old);
		list.fileName = fileName;
		wordLists.add(list);
		list.save(true);
	}

	/** Writes every loaded list that changed. */
	public void saveAll() {
		List<WordList> lists;
		synchronized (this) {
			lists = new ArrayList<WordList>(wordLists);
		}
		for (WordList list : lists)
			list.save(false);
	}

	/** The user's own lists, from the "wordlist-info" preference. */
	public List<WordListItem> getUserWordLists() {
		List<WordListItem> items = new ArrayList<WordListItem>();
		JSONArray info = DictBoxApp.getPreferences().optJSONArray("wordlist-info");
		for (int i = 0; info != null && i < info.length(); i++) {
			if (info.optJSONObject(i) != null)
				items.add(new WordListItem(info.optJSONObject(i)));
		}
		return items;
	}

	/** Records a looked-up word in History and writes it. */
	public void addToHistory(String word) {
		history.logWord(word);
		history.save(false);
	}

	/** Names of the topic lists kept in the "pre_lists" sub folder of the word-list files. */
	public List<String> getListNames() {
		List<String> names = new ArrayList<String>();
		File[] files = new File(getDataFolder("pre_lists")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".json"))
				names.add(files[i].getName().substring(0, files[i].getName().length() - 5));
		}
		java.util.Collections.sort(names);
		return names;
	}

	/** The file name, under "pre_lists/", of the topic list with this name. */
	public String getFileName(String listName) {
		return listName;
	}

	/** Stores the user's lists, in this order, as the "wordlist-info" preference. */
	public void saveWordLists(List<WordListItem> items) {
		JSONArray info = new JSONArray();
		for (WordListItem item : items)
			info.put(item.json);
		DictBoxApp.putPreference("wordlist-info", info);
		DictBoxApp.savePreferences();
	}

	/** Forgets the list with this file name and deletes its file. */
	public synchronized void removeWordList(String fileName) {
		WordList list = findWordList(fileName);
		if (list != null)
			wordLists.remove(list);
		new File(getDataFolder("") + "/" + fileName + ".json").delete();
	}

	/** A copy of the list's words under another name, not yet written. */
	public WordList cloneWithName(WordList list, String name) {
		WordList copy = new WordList(name);
		synchronized (list) {
			copy.words.addAll(list.words);
		}
		copy.dirty = true;
		return copy;
	}

	/** Writes the list that now carries this name. */
	public void onListRenamed(String name) {
		WordList list = findWordList(name);
		if (list != null)
			list.save(true);
	}

	/** Marks every loaded list changed (or unchanged) for the next saveAll. */
	public synchronized void setDirty(boolean dirty) {
		for (WordList list : wordLists)
			list.dirty = dirty;
	}
}
