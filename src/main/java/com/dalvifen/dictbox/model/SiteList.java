package com.dalvifen.dictbox.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A named list of sites, kept as a JSON array of {title, url, time}. */
public class SiteList {
    public String name;
    public ArrayList<SiteEntry> items = new ArrayList<SiteEntry>();

    public SiteList(String name, String json) {
        this.name = name;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new HistoryItem(o.optString("title"), o.optString("url"), o.optLong("time")));
            }
        } catch (JSONException e) {
            // no list yet
        }
    }

    public int size() {
        return items.size();
    }

    /** Adds the site, or brings the one with that address up to now under the new title. */
    public void add(String title, String url) {
        remove(null, url);
        items.add(new HistoryItem(title, url, System.currentTimeMillis()));
    }

    /** Removes the sites with this address (and this title, when one is given). */
    public void remove(String title, String url) {
        for (int i = items.size() - 1; i >= 0; i--) {
            SiteEntry entry = items.get(i);
            if (entry.link.equals(url) && (title == null || entry.title.equals(title)))
                items.remove(i);
        }
    }

    public String toJson() {
        JSONArray array = new JSONArray();
        try {
            for (SiteEntry entry : items)
                array.put(new JSONObject().put("title", entry.title).put("url", entry.link)
                        .put("time", ((HistoryItem) entry).time));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}
