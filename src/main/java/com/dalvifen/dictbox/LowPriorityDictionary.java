package com.dalvifen.dictbox;

/**
 * Marks a dictionary ranked after all others unless the user has ordered it.
 */
public interface LowPriorityDictionary {
}
