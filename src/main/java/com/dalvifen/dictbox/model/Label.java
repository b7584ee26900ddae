/*
 * Named item with an integer type; the two-argument constructor sets the description to an empty
 * string.
 */
package com.dalvifen.dictbox.model;

public class Label {
	public String name;
	public int type;
	public String description;
	public Label(int type, String name) {
		this.name = name;
		this.type = type;
		this.description = "";
	}
	
	public Label(int type, String name, String description) {
		this.name = name;
		this.type = type;
		this.description = description;
	}
}
