/*
 * Holds a titled URL. It can be built from a JSON object, where a missing title or url becomes an
 * empty string through optString.
 */
package com.dalvifen.dictbox;

import org.json.JSONObject;

public class Bookmark {

	public String title;
	public String url;
	public boolean fromJson;

	public JSONObject json;
	@Override
	public String toString()
	{
		return title;
	}
   public boolean checked=false;
	public Bookmark() {
	}
	public Bookmark(JSONObject json) {
		this.json=json;
		this.title=json.optString("title");
		this.url=json.optString("url");
		this.fromJson=true;
		this.checked=false;
	}

}
