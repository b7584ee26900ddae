package com.dalvifen.dictbox.model;

/**
 * A row of a small settings or menu list: its type says what the row does, text and detail are
 * its two lines.
 */
public class OverlayItem {
	public int type;
	public int icon;
	public String text;
	public String detail;

	public OverlayItem(int type, int icon, String text, String detail) {
		this.type = type;
		this.icon = icon;
		this.text = text;
		this.detail = detail;
	}
}
