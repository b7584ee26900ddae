/*
 * Keeps one SiteList per name in memory, loaded on first request. Names starting with "pre_sites/"
 * are read from the bundled assets. Any other name is read from <files>/sites/<name>.json, or
 * starts empty if that file is absent. save() writes back every cached list except the bundled
 * ones. getInstance() builds a new store, with an empty cache, whenever DictBoxApp's instance has
 * changed.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The browser's site lists: "History" (also {@link #sites}), saved in the app's files, and the
 * bundled start sites under the assets' pre_sites/.
 */
public class AppStore {
    static AppStore instance;
    DictBoxApp app;
    HashMap<String, SiteList> lists = new HashMap<String, SiteList>();
    public SiteList sites;

    public static synchronized AppStore getInstance() {
        // A replaced store's cached lists are dropped, so edits that were not saved do not carry
        // over.
        if (instance == null || instance.app != DictBoxApp.getInstance())
            instance = new AppStore();
        return instance;
    }

    AppStore() {
        app = DictBoxApp.getInstance();
        sites = getSiteList("History");
    }

    /** The bundled list for the user's language ("vi_english_sites.json") when there is one. */
    public String localizedFileName(String name) {
        String localized = app.getLanguageCode() + "_" + name;
        try {
            // Only an exact file name under pre_sites counts; if the asset listing fails, the
            // plain name is used.
            return Arrays.asList(app.getAssets().list("pre_sites")).contains(localized) ? localized : name;
        } catch (IOException e) {
            return name;
        }
    }

    /**
     * For example, "History" maps to <files>/sites/History.json.
     */
    File file(String name) {
        return new File(DictBoxApp.getFilesPath() + "/sites/" + name + ".json");
    }

    public SiteList getSiteList(String name) {
        SiteList list = lists.get(name);
        if (list == null) {
            // An empty JSON array is the default, so a missing file or a failed read both give an
            // empty list.
            String json = "[]";
            try {
                if (name.startsWith("pre_sites/"))
                    json = ApiUtils.readAsset(name);
                else if (file(name).exists())
                    json = FileUtils.readFileToString(file(name), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
            list = new SiteList(name, json);
            // The list is cached here so that later calls return the same object and save() writes
            // its changes.
            lists.put(name, list);
        }
        return list;
    }

    public void save() throws IOException {
        // Commons IO creates the sites directory if it is missing. An IOException leaves the loop,
        // so any lists after it are not written.
        for (SiteList list : lists.values())
            if (!list.name.startsWith("pre_sites/"))
                FileUtils.writeStringToFile(file(list.name), list.toJson(), StandardCharsets.UTF_8);
    }
}
