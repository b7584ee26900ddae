/*
 * Row data for one settings menu entry: its adapter key, icon resource, title, subtitle, and a
 * detail text that starts empty.
 */
package com.dalvifen.dictbox.model;

import app.adapter.SettingsAdapter;

public class MenuItemData {
	public  MenuItemData(SettingsAdapter.ItemKey kind, int iconRes, String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
		this.iconRes = iconRes;
		this.kind = kind;
		detail = "";
	}
	public int iconRes;
	public String title;
	public String subtitle;
	public SettingsAdapter.ItemKey kind;
	public String detail = "";
}
