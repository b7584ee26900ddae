package com.dalvifen.dictbox;

import java.util.List;

/**
 * A plain data holder with a name, a description and a list of item ids.
 */
public class DictRecord {
	public String name;
	public String description;
	public List<String> items;
}
