package com.dalvifen.dictbox;

import java.util.List;

/**
 * A plain data holder with a name, a description and an untyped list of items.
 */
public class DictRecord {
	public String name;
	public String description;
	public List items;
}
