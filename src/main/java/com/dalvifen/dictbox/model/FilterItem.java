package com.dalvifen.dictbox.model;

/** A choice of which translator list to show ("By History" or "By Bookmark"). */
public class FilterItem {
	public String name;
}
