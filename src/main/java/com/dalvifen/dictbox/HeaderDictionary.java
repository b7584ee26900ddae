package com.dalvifen.dictbox;

/**
 * Marks a dictionary whose section is shown first, above the others; such a section can't move up.
 */
public interface HeaderDictionary {
}
