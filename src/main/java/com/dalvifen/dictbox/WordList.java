/*
 * Keeps a named, file-backed list of WordEntry items that records look-ups and tracks counts. Adds
 * made by the record methods and deletes made through removeEntryAtRecording are reported as
 * word-actions events on the default EventBus. Between beginGroup and endGroup, actions flagged
 * for slow update are queued in pendingActions and posted together as one event. save writes the
 * name, the file name and a copy of the list as JSON to fileName.json in the data folder. Much of
 * the list access synchronises on the object itself, saving on lock and the queue on groupLock.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordList {
	/**
	 * Set only by the record and insert methods and by removeEntryAtRecording; save skips writing
	 * unless this flag is set or the save is forced.
	 */
	public boolean dirty;
	@Expose
	@SerializedName(value = "list")
	public List<WordEntry> words = new ArrayList<WordEntry>();

	@Expose
	@SerializedName(value = "name")
	public String name = "";
	@Expose
	@SerializedName(value = "file-name")
	public String fileName = "";

	/**
	 * String literals are interned, so every WordList shares these two lock objects, and saves or
	 * group changes on different lists wait for each other.
	 */
	String lock = "lock";
	String groupLock = "lock_group_action_list";
	/**
	 * Nesting depth of beginGroup calls. At zero, every action is posted immediately.
	 */
	public int groupDepth;
	public List pendingActions = new ArrayList();
	SimpleDateFormat dateFormat;
	SimpleDateFormat dateTimeFormat;

	public void save(boolean force) {

		synchronized (lock) {
			if (this.dirty || force) {
				// Cleared before the write, so if the write fails the exception is only logged and
				// the list counts as clean until the next change.
				this.dirty = false;
				try {
					String wordDataFolder = WordListManager
							.getDataFolder("");
					new File(wordDataFolder).mkdirs();

					// The map keys repeat the @SerializedName names, so the file has the same
					// layout as a serialised WordList.
					Gson gson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();
					String path = wordDataFolder + "/" + fileName + ".json";
					Map data = new HashMap();
					// Snapshot the fields and a copy of the list under the list monitor so the map
					// is built from one consistent name, file name and list.
					synchronized (this) {
						data.put("name", name);
						data.put("file-name", fileName);
						data.put("list", new ArrayList<WordEntry>(words));
					}
					String text = gson.toJson(data);

					Log.d("WordList", "saveWithForcing:path-" + path);
					FileUtils.writeStringToFile(new File(path), text, "UTF-8");
					Log.d("text", "save_word_success");
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("text", "save_word_fail");
				}

			}
		}
	}

	/**
	 * Returns the first matching entry or null; the languages are not compared.
	 */
	WordEntry findEntry(String word, boolean exactMatch) {
		synchronized (this) {
			int index = indexOfWord(word, exactMatch);
			WordEntry obj = null;
			if (index > -1) {
				obj = words.get(index);
			}
			return obj;
		}
	}
	/**
	 * The file name equals the list name, so a list named "Words" is saved as Words.json.
	 */
	public WordList(String newListName)
	{
		super();
		name = newListName;
		fileName = newListName;
		
		dateFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss" );
    	dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss-SSS" );
    	
	}
	/**
	 * Leaves name and fileName empty.
	 */
	public WordList() {
		super();
		dateFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss" );
    	dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss-SSS" );
    	
	}
	/**
	 * The lookup uses WordEntry.equals, and the new entry has no languages, so it finds only an
	 * entry whose languages are empty or null. A match is removed and the new entry is appended
	 * with the old count plus one; for example, count 3 becomes an entry with count 4 at the end.
	 * Old notes are replaced. A null word throws.
	 */
	public synchronized void addWordWithNotes(String word, String notes) {
		if (word.length() > 0) {
			WordEntry entry = new WordEntry(word);

			entry.notes = notes;
			int index = this.words.indexOf(entry);
			int count = 1;
			if (index >= 0) {
				count = this.words.get(index).count + 1;
				this.words.remove(index);
			}
			entry.count = count;
			this.words.add(entry);

		}
	}

	/**
	 * Returns whether the list changed. A new word is appended with count 1. An existing match is
	 * replaced and moved to the end with count plus one only when force or isBingTrans is set;
	 * with isBingTrans the old non-empty notes are kept. If neither flag is set, nothing changes
	 * and the result is false.
	 */
	public synchronized boolean addOrUpdateWord(String word, String definition,
			String notes, String sourceLang, String destLang, boolean force,
			boolean isBingTrans) {
		boolean changed = false;
		if (word.length() > 0) {
			WordEntry entry = new WordEntry(word);
			entry.meaning = definition;
			entry.notes = notes;
			if (isBingTrans) {
				entry.bingTrans = definition;
			}
			entry.sourceLang = sourceLang;
			entry.destLang = destLang;
			int index = this.words.indexOf(entry);
			if (index >= 0) {
				// duplicated
				WordEntry old = this.words.get(index);
				int count = old.count + 1;

				if (force) {
					this.words.remove(index);
					entry.count = count;
					this.words.add(entry);
					changed = true;
				} else if (isBingTrans) {
					if (old.getNotes().length() > 0) {
						entry.notes = old.notes;
					}
					this.words.remove(index);
					entry.count = count;
					this.words.add(entry);
					changed = true;
				}
			} else {
				entry.count = 1;
				this.words.add(entry);
				changed = true;
			}

		}

		return changed;
	}

	/**
	 * Appends a language-less entry only when no equal entry exists; it sets no flags and posts no
	 * event.
	 */
	public synchronized void addIfAbsent(String word) {
		if (word.length() > 0) {
			WordEntry entry = new WordEntry(word);
			int index = this.words.indexOf(entry);
			if (index >= 0) {
				// duplicated

			} else {

				this.words.add(entry);

			}

		}

	}

	/**
	 * Same counting as addWordWithNotes but without notes, and this method does not synchronise.
	 */
	public void incrementWord(String word) {
		if (word.length() > 0) {
			WordEntry entry = new WordEntry(word);
			int index = this.words.indexOf(entry);
			int count = 1;
			if (index >= 0) {
				count = this.words.get(index).count + 1;
				this.words.remove(index);
			}
			entry.count = count;
			this.words.add(entry);

		}
	}

	/**
	 * Replaces the entry for word with a fresh one at the end and posts or queues an add event.
	 * Counts, for example: an existing count of 3 gives 4, and update then makes 5. An absent word
	 * with update gives 1. When update is false and newData has a count, that count wins. With no
	 * count at all, newCount stays 0, the entry gets 1 and the event data has no count.
	 */
	public void recordWord(String word, Date timestamp, boolean update,
			boolean verySlowUpdate, java.util.Map newData, Map flags) {
		if (word != null && word.length() > 0) {
			int oldCount = 0;
			int newCount = 0;
			if (timestamp == null)
				timestamp = new Date();
			String dateStr = this.dateFormat.format(timestamp);
			String dateStr2 = this.dateTimeFormat.format( timestamp );
			// The initial value is always replaced by the size check below.
			boolean deleteExcess = true;

			WordEntry entry = this.findEntry(word, true);
			if (entry != null) {
				oldCount = entry.count;
				newCount = oldCount + 1;
				// an existing entry counts at least twice
				if (newCount == 1)
					newCount = 2;
			}

			if (update) {
				newCount += 1;
			} else {
				// take the exact count from the new data
				if (newData.get("count") != null) {
					newCount = ApiUtils.toInt(newData.get("count"));
				}

			}

			String newNotes = "";
			if (newData.get("notes") != null) {
				newNotes = (String) newData.get("notes");
			}

			// Removing the old entry first emits a delete action before the add, keeping listeners
			// in step with the list. It gets a copy of flags, as the delete fills its flags with its
			// own action, which the add below must not take.
			removeWordAndNotify(word, new HashMap(flags));

			Map wordData = null;
			if (newCount > 0) {
				wordData = new HashMap();
				wordData.put("word", word);
				wordData.put(PrefKeys.DATE_KEY, dateStr);
				wordData.put("count", newCount);
			} else {
				wordData = new HashMap();
				wordData.put("word", word);
				wordData.put(PrefKeys.DATE_KEY, dateStr);
			}

			// Keys in newData override the word, date and count set above.
			wordData.putAll(newData);

			entry = new WordEntry(word);
			entry.creationDate = dateStr;
			entry.creationDateExt = dateStr2;
			

			entry.count = (newCount > 0) ? newCount : 1;
			entry.notes = newNotes;
			synchronized (this) {
				Log.d("text", "mWordCount:" + entry.getWord() + "-" + entry.getCount());
				this.words.add(entry);
			}
			this.dirty = true;
			Map params = new HashMap();
			params.put("word-info", wordData);
			params.put("word_action", PrefKeys.ACTION_ADD);
			params.putAll(flags);

			// The action is posted at once when no group is open or verySlowUpdate is false;
			// otherwise it waits for endGroup.
			if (this.groupDepth == 0 || !verySlowUpdate) {
				com.dalvifen.dictbox.model.DictEntry hentry = new com.dalvifen.dictbox.model.DictEntry(
						PrefKeys.WORD_ACTIONS_EVENT);
				List words = new ArrayList();
				words.add(params);
				Map data = new HashMap();
				data.put("word-actions", words);
				hentry.extras = data;
				hentry.list = this;
				EventBus.getDefault().post(hentry);
			} else {
				synchronized (this.groupLock) {
					this.pendingActions.add(params);
				}
			}

			// check if need to delete
			synchronized (this) {
				// Above 40000 entries, index 0, the oldest append, is removed. Only one entry goes
				// per call, so the list settles back at 40000. The removal uses the same rule for
				// posting or queueing.
				if (this.words.size() > 40000)
					deleteExcess = true;
				else
					deleteExcess = false;
			}

			if (deleteExcess) {
				this.removeEntryAtRecording(0, null, verySlowUpdate);
			}

		}
	}
	/**
	 * Same steps as recordWord, except the fresh entry also stores meaning. The meaning reaches
	 * the event data only if newData carries it.
	 */
	public void recordWordWithMeaning(String word, String meaning, Date timestamp, boolean update,
			boolean verySlowUpdate, java.util.Map newData, Map flags) {
		if (word != null && word.length() > 0) {
			int oldCount = 0;
			int newCount = 0;
			if (timestamp == null)
				timestamp = new Date();
			String dateStr = this.dateFormat.format(timestamp);
			String dateStr2 = this.dateTimeFormat.format( timestamp );
			boolean deleteExcess = true;

			WordEntry entry = this.findEntry(word, true);
			if (entry != null) {
				oldCount = entry.count;
				newCount = oldCount + 1;
				// an existing entry counts at least twice
				if (newCount == 1)
					newCount = 2;
			}

			if (update) {
				newCount += 1;
			} else {
				// take the exact count from the new data
				if (newData.get("count") != null) {
					newCount = ApiUtils.toInt(newData.get("count"));
				}

			}

			String newNotes = "";
			if (newData.get("notes") != null) {
				newNotes = (String) newData.get("notes");
			}

			removeWordAndNotify(word, new HashMap(flags));

			Map wordData = null;
			if (newCount > 0) {
				wordData = new HashMap();
				wordData.put("word", word);
				wordData.put(PrefKeys.DATE_KEY, dateStr);
				wordData.put("count", newCount);
			} else {
				wordData = new HashMap();
				wordData.put("word", word);
				wordData.put(PrefKeys.DATE_KEY, dateStr);
			}

			wordData.putAll(newData);

			entry = new WordEntry(word);
			entry.meaning = meaning;
			entry.creationDate = dateStr;
			entry.creationDateExt = dateStr2;
			

			entry.count = (newCount > 0) ? newCount : 1;
			entry.notes = newNotes;
			synchronized (this) {
				Log.d("text", "mWordCount:" + entry.getWord() + "-" + entry.getCount());
				this.words.add(entry);
			}
			this.dirty = true;
			Map params = new HashMap();
			params.put("word-info", wordData);
			params.put("word_action", PrefKeys.ACTION_ADD);
			params.putAll(flags);

			if (this.groupDepth == 0 || !verySlowUpdate) {
				com.dalvifen.dictbox.model.DictEntry hentry = new com.dalvifen.dictbox.model.DictEntry(
						PrefKeys.WORD_ACTIONS_EVENT);
				List words = new ArrayList();
				words.add(params);
				Map data = new HashMap();
				data.put("word-actions", words);
				hentry.extras = data;
				hentry.list = this;
				EventBus.getDefault().post(hentry);
			} else {
				synchronized (this.groupLock) {
					this.pendingActions.add(params);
				}
			}

			// check if need to delete
			synchronized (this) {
				if (this.words.size() > 40000)
					deleteExcess = true;
				else
					deleteExcess = false;
			}

			if (deleteExcess) {
				this.removeEntryAtRecording(0, null, verySlowUpdate);
			}

		}
	}
	/**
	 * Replaces the entry without posting an add event and without the size cap. The count is kept
	 * as is, raised by one when update is set, or taken from newData, so a new word with no update
	 * and no count gets count 0. The delete action writes into the caller's flags map, which is
	 * not copied here.
	 */
	public void insertWord(String word, Date timestamp, boolean update,
			boolean verySlowUpdate, java.util.Map newData, Map flags) {
		if (word != null && word.length() > 0) {
			int oldCount = 0;
			int newCount = 0;
			if (timestamp == null)
				timestamp = new Date();
			String dateStr = this.dateFormat.format(timestamp);
			String dateStr2 = this.dateTimeFormat.format( timestamp );

			WordEntry entry = this.findEntry(word, true);
			if (entry != null)
				oldCount = entry.count;

			newCount = oldCount;
			if (update) {
				newCount += 1;
			} else {
				// take the exact count from the new data
				if (newData.get("count") != null) {
					newCount = ApiUtils.toInt(newData.get("count"));
				}

			}

			String newNotes = "";
			if (newData.get("notes") != null) {
				newNotes = (String) newData.get("notes");
			}

			removeWordAndNotify(word, flags);

			
			entry = new WordEntry(word);
			entry.creationDate = dateStr;
			entry.creationDateExt = dateStr2;
			

			entry.count = newCount;
			entry.notes = newNotes;
			synchronized (this) {
				this.words.add(entry);
			}
			this.dirty = true;

		}
	}
	public void beginGroup() {
		synchronized (this.groupLock) {
			// Each call must be matched by one endGroup.
			this.groupDepth += 1;
		}
	}

	public boolean containsEntry(String word, String sourceLang, String destLang) {
		boolean contains = false;
		// A length is never negative, so this early return never happens.
		if (word.length() < 0)
			return contains;
		WordEntry entry = new WordEntry(word);
		entry.sourceLang = sourceLang;
		entry.destLang = destLang;
		contains = this.words.indexOf(entry) >= 0;
		return contains;
	}

	/**
	 * A negative depth is logged and reset to zero. The queue is swapped out under groupLock and
	 * posted outside it as one event. Every endGroup call flushes the queue, including the inner
	 * call of a nested group.
	 */
	public void endGroup() {
		int depth;
		synchronized (this.groupLock) {
			this.groupDepth -= 1;
			depth = this.groupDepth;
		}
		if (depth < 0) {
			Log.d("text", "ERROR: too many end group call....");
			this.groupDepth = 0;
		}
		List groupList = null;
		synchronized (this.groupLock) {
			if (this.pendingActions.size() > 0) {
				groupList = (ArrayList<Map>) ((ArrayList<Map>) this.pendingActions)
						.clone();
				this.pendingActions.clear();
			}
		}

		
		if (groupList != null && groupList.size() > 0) {
			com.dalvifen.dictbox.model.DictEntry hentry = new com.dalvifen.dictbox.model.DictEntry(
					PrefKeys.WORD_ACTIONS_EVENT);
			Map data = new HashMap();
			data.put("word-actions", groupList);
			hentry.extras = data;
			hentry.list = this;
			EventBus.getDefault().post(hentry);
		}
	}

	/**
	 * With exactMatch the words must be equal; otherwise a case-insensitive match such as "apple"
	 * against "Apple" also counts. Returns the first index, or -1 if none matches.
	 */
	int indexOfWord(String word, boolean exactMatch) {

		synchronized (this) {
			int index = 0;
			for (WordEntry entry : this.words) {
				if (word.equals(entry.getWord()) == false && (exactMatch || word.toLowerCase().equals(entry.getWord().toLowerCase()) == false))
					index++;
				else
					return index;
			}
			index = -1;
			return index;
		}
	}

	/**
	 * A shallow copy: the list is new, but its entries are shared with this WordList.
	 */
	public synchronized List getWords() {
		return (List) (((ArrayList<WordEntry>) this.words).clone());
	}

	String getDisplayName() {
		String displayName = this.name;
		// The list stored as "Bookmarks" is shown as "Starred".
		if (displayName.equals("Bookmarks")) {
			displayName = "Starred";
		}
		return displayName;
	}

	public WordEntry findByWord(String word) {
		WordEntry entry = null;
		for (int i = 0; i < this.words.size(); i++) {
			if (word.equals(this.words.get(i).word)) {
				entry = this.words.get(i);
				return entry;
			}
		}
		return entry;
	}

	/**
	 * Compares the name case-insensitively, and also accepts any casing of "starred" for the
	 * "Bookmarks" list.
	 */
	boolean matchesName(String title) {
		boolean found = false;
		if (title == null)
			return found;
		if (this.name.toUpperCase().equals(title.toUpperCase())) {
			found = true;
		} else if (title.toUpperCase().equals("STARRED")
				&& this.name.equals("Bookmarks")) {
			found = true;
		}

		return found;
	}

	/**
	 * Removes the first entry equal on word and both languages; it posts no event and does not
	 * mark the list dirty.
	 */
	public synchronized void removeWithLangs(String word, String sourceLang,
			String destLang) {
		WordEntry entry = new WordEntry(word);
		entry.sourceLang = sourceLang;
		entry.destLang = destLang;
		int index = this.words.indexOf(entry);
		if (index >= 0) {
			this.words.remove(index);
		}
	}

	/**
	 * List.remove uses equals, so only an entry with this word and empty or null languages is
	 * removed, silently.
	 */
	public void removeEntry(String word) {
		WordEntry entry = new WordEntry(word);
		this.words.remove(entry);

	}

	public void deleteWord(String word) {
		removeWordAndNotify(word, new HashMap());
	}

	/**
	 * A null timestamp matches any entry with the word. Otherwise getTimestamp must match, which
	 * prefers the millisecond stamp. Only the first match is removed, and force decides whether a
	 * grouped delete is queued.
	 */
	void removeMatching(String word, String timestamp, boolean force) {
		synchronized (this) {
			for (int i = 0; i < this.words.size(); i++) {
				if (word.equals(this.words.get(i).getWord())
						&& ((timestamp == null || words.get(i).getTimestamp()
								.equals(timestamp)) || (timestamp == null))) {
					removeEntryAtRecording(i, null, force);
					break;
				}
			}
		}

	}

	/**
	 * Removes the first entry with this word in any language. The flags map is filled with the
	 * delete action, so callers that reuse it pass a copy.
	 */
	public void removeWordAndNotify(String word, Map flags) {
		synchronized (this) {
			for (int i = 0; i < this.words.size(); i++) {
				if (word.equals(this.words.get(i).getWord())) {
					removeEntryAtRecording(i, flags, true);
					break;
				}
			}
		}
	}

	public void removeWordEntry(String word, boolean force) {
		this.removeMatching(word, null, force);
	}

	public void removeEntryAt(int index) {
		this.removeEntryAtRecording(index, null, true);

	}

	/**
	 * An out-of-range index throws IndexOutOfBoundsException. The entry's map, a word-info copy
	 * and the delete action are written into flags, which may be the caller's map. The event is
	 * posted at once unless a group is open and update is true.
	 */
	void removeEntryAtRecording(int index, Map flags, boolean update) {
		if (flags == null)
			flags = new HashMap();
		Map wordData = null;
		synchronized (this) {
			wordData = this.words.get(index).toMap();
			this.words.remove(index);
		}
		this.dirty = true;

		if (wordData != null) {
			flags.putAll(wordData);
			flags.put("word-info", wordData);
			flags.put("word_action", PrefKeys.ACTION_DELETE);
		}

		if (this.groupDepth == 0 || !update) {
			com.dalvifen.dictbox.model.DictEntry hentry = new com.dalvifen.dictbox.model.DictEntry(
					PrefKeys.WORD_ACTIONS_EVENT);
			List words = new ArrayList();
			words.add(flags);
			Map data = new HashMap();
			data.put("word-actions", words);
			hentry.extras = data;
			hentry.list = this;
			EventBus.getDefault().post(hentry);
		} else {
			synchronized (this.groupLock) {
				this.pendingActions.add(flags);
			}

		}

	}

	public int getWordCount() {
		return this.words.size();
	}

	/**
	 * update and verySlowUpdate are both false, so the add is posted at once, even inside a group.
	 */
	public void logWord(String word) {
		this.recordWord(word, null, false, false, new HashMap(), new HashMap());

	}
	/**
	 * Passes false as update and this method's update as verySlowUpdate, so with empty newData an
	 * existing word's count rises by one and a new word gets 1.
	 */
	public void logWordWithMeaning(String word, String meaning, boolean update) {
		this.recordWordWithMeaning(word, meaning, null, false, update, new HashMap(), new HashMap());

	}
	

	/**
	 * Matches only an entry with this word and empty or null languages; this method does not
	 * synchronise.
	 */
	public boolean containsWord(String word) {
		WordEntry entry = new WordEntry(word);
		return this.words.contains(entry);
	}

	
}
