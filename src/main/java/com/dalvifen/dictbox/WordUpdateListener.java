package com.dalvifen.dictbox;

/**
 * Told when a word's short meaning has been loaded into the cache.
 */
public interface WordUpdateListener {
	void onWordUpdated(String word);
}
