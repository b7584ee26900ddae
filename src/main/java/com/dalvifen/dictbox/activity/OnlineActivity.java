/*
 * Lets the user look up the current word in online dictionaries, whose names and URL templates are
 * stored as a JSON array in the preferences. Upgraded users get a tab strip over a ViewPager with
 * one OnlineDictFragment per dictionary. Other users get a list of names with favicons, where a
 * tap opens the dictionary URL in an external app. The index field tracks the chosen dictionary in
 * either mode. It starts from the launching intent, follows page and list selections, and is
 * written to ONLINE_DICT_INDEX. Adapters are rebuilt in onResume, so reordering done in
 * ReOrderActivity shows up on return.
 */
package com.dalvifen.dictbox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.Bookmark;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.flashcard.OnlineDictFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineActivity extends BaseActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

    ListView listView;
    /**
     * The word being looked up. It is substituted into dictionary URLs and shown in the title.
     */
    String word = "";
    /**
     * Position of the selected dictionary. It stays 0 when the intent carries no index.
     */
    int index = 0;
    PagerSlidingTabStrip tabStrip;
    ViewPager viewPager;
    /**
     * Fixed in onCreate from the upgrade state. It decides which layout and adapter every later
     * step uses.
     */
    boolean useTabs;

    /**
     * Builds one Bookmark per array element. An empty or missing preference yields an empty list.
     */
    private List loadDictionaries() {
        List dictionaries = new ArrayList();
        JSONArray jsonArray = getDictionariesJson();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
            dictionaries.add(new Bookmark(jsonObject));
        }
        return dictionaries;
    }

    /**
     * Keeps only the scheme and host of a dictionary URL and appends /favicon.ico. A malformed URL
     * gives an empty string.
     */
    private String faviconUrl(String dictUrl) {
        String str2 = "";
        try {
            URL url = new URL(dictUrl);
            return url.getProtocol() + "://" + url.getHost() + "/favicon.ico";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return str2;
        }
    }

    public void onPageScrollStateChanged(int i) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Called through the tab strip, which forwards the ViewPager's page changes, so index follows
     * the visible tab.
     */
    public void onPageSelected(int position) {
        this.index = position;
        Log.d("text", "on Page Selected");
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The index defaults to 0 when the extra is missing. Without any extras, word stays empty.
        if (getIntent().getExtras() != null) {
            this.index = getIntent().getExtras().getInt("index");
            this.word = getIntent().getExtras().getString("word");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.useTabs = DictBoxApp.isUpgraded();
        if (!this.useTabs) {
            setContentView(R.layout.activity_new_onlinedicts);
            this.listView = (ListView) findViewById(R.id.listWebDicts);
            // The selection is posted to the list's queue instead of being set now, because the
            // list gets no adapter until onResume.
            this.listView.post(new Runnable() {
                public void run() {
                    OnlineActivity.this.listView.setSelection(OnlineActivity.this.index);
                }
            });
            this.listView.setOnItemClickListener(this);
        } else {
            setContentView(R.layout.activity_onlinedicts);
            this.tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            this.tabStrip.setIndicatorColor(-13388314);
            this.tabStrip.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            this.viewPager = (ViewPager) findViewById(R.id.viewPager);
            this.tabStrip.setOnPageChangeListener(this);
            DictPagerAdapter dictPagerAdapter = new DictPagerAdapter(getSupportFragmentManager());
            // The pager is wired only when there is at least one dictionary.
            if (dictPagerAdapter.getCount() > 0) {
                this.viewPager.setAdapter(dictPagerAdapter);
                this.tabStrip.setViewPager(this.viewPager);
            }
            int count = dictPagerAdapter.getCount();
            int i = this.index;
            // The saved index is used only when it is in range. For example, with 3 dictionaries
            // an index of 3 or more leaves the first page showing.
            if (count > i) {
                this.viewPager.setCurrentItem(i, true);
            }
        }
        // For example, the word run gives a title of "run - " followed by the localized screen
        // name.
        setTitle(this.word + " - " + getString(R.string.activity_onlineDict));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_online_dicts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // List mode only. The tapped position becomes index and is put into the preferences. Every
        // __WORD__ in the URL template is then replaced by the word, and the result is opened with
        // a VIEW intent. A failure to start it, such as no app handling the URI, is only logged.
        Bookmark bookmark = (Bookmark) adapterView.getItemAtPosition(i);
        this.index = i;
        try {
            DictBoxApp.getPreferences().put(PrefKeys.ONLINE_DICT_INDEX, this.index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(bookmark.url.replace("__WORD__", Uri.encode(this.word))));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The first id checked acts as a back press, and manage_dict opens ReOrderActivity. Any
        // other id goes to the superclass.
        if (itemId != android.R.id.home) {
            if (itemId != R.id.manage_dict) {
                return super.onOptionsItemSelected(menuItem);
            }
            startActivity(new Intent(this, ReOrderActivity.class));
            return true;
        }
        onBackPressed();
        return true;

    }

    /**
     * Loads the dictionaries once when constructed, so a new adapter is needed to see any changes.
     */
    public class DictPagerAdapter extends FragmentPagerAdapter {
        List dictionaries = OnlineActivity.this.loadDictionaries();

        public DictPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public int getCount() {
            return this.dictionaries.size();
        }

        /**
         * Each page gets a new fragment whose arguments are the URL template, passed unchanged,
         * and the word.
         */
        public Fragment getItem(int i) {
            Fragment onlineDictFragment = new OnlineDictFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", ((Bookmark) this.dictionaries.get(i)).url);
            bundle.putString("word", OnlineActivity.this.word);
            onlineDictFragment.setArguments(bundle);
            return onlineDictFragment;
        }

        public CharSequence getPageTitle(int i) {
            return ((Bookmark) this.dictionaries.get(i)).title;
        }

        /**
         * Combines the URL template with the position, so a page is reused only for the same
         * dictionary at the same place.
         */
        public long getItemId(int i) {
            String url = String.valueOf(((Bookmark) this.dictionaries.get(i)).url);
            return (((long) url.hashCode()) << 32) | (i & 0xffffffffL);
        }
    }

    /**
     * List-mode adapter. Like the pager adapter, it takes a snapshot of the dictionaries when
     * constructed.
     */
    private class DictListAdapter extends BaseAdapter {
        List dictionaries = OnlineActivity.this.loadDictionaries();
        LayoutInflater inflater;

        public DictListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            List list = this.dictionaries;
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        public Object getItem(int i) {
            return this.dictionaries.get(i);
        }

        public long getItemId(int i) {
            return (long) i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given.
            View row = view == null ? this.inflater.inflate(R.layout.listview_item_online_dicts_view, viewGroup, false) : view;
            ((TextView) row.findViewById(R.id.tv_Title)).setText(((Bookmark) this.dictionaries.get(i)).title);
            final ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
            // Loads the favicon asynchronously. Only on failure is the row's image replaced with a
            // built-in web icon; the other callbacks do nothing.
            ImageLoader.getInstance().displayImage(OnlineActivity.this.faviconUrl(((Bookmark) this.dictionaries.get(i)).url), imageView, new ImageLoadingListener() {
                public void onLoadingCancelled(String str, View view) {
                }

                public void onLoadingComplete(String str, View view, Bitmap bitmap) {
                }

                public void onLoadingFailed(String str, View view, FailReason failReason) {
                    imageView.setImageResource(R.drawable.ic_action_web_site_light);
                }

                public void onLoadingStarted(String str, View view) {
                }
            });
            return row;
        }
    }

    /**
     * Builds a fresh adapter for the active mode on each resume. In list mode this is the first
     * time an adapter is attached; in tab mode it replaces the one built in onCreate.
     */
    protected void onResume() {
        super.onResume();
        if (!this.useTabs) {
            this.listView.setAdapter(new DictListAdapter(getApplicationContext()));
            return;
        }
        DictPagerAdapter dictPagerAdapter = new DictPagerAdapter(getSupportFragmentManager());
        if (dictPagerAdapter.getCount() > 0) {
            this.viewPager.setAdapter(dictPagerAdapter);
            this.tabStrip.setViewPager(this.viewPager);
        }
        int count = dictPagerAdapter.getCount();
        int i = this.index;
        if (count > i) {
            this.viewPager.setCurrentItem(i, true);
        }
        // The page listener is registered again after the new pager adapter is set.
        this.tabStrip.setOnPageChangeListener(this);
    }

    protected void onStop() {
        super.onStop();
        try {
            // The current index is always put into the preferences on stop. savePreferences runs
            // only when adsDisabled is set, and a failure there is only logged.
            DictBoxApp.getPreferences().put(PrefKeys.ONLINE_DICT_INDEX, this.index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (DictBoxApp.getInstance().adsDisabled) {
            try {
                DictBoxApp.savePreferences();
            } catch (Exception e2) {
                Log.e("", "err");
            }
        }
    }

    /**
     * Any failure reading ONLINE_DICTS, including a missing key, yields an empty array instead of
     * an exception.
     */
    public JSONArray getDictionariesJson() {
        try {
            return DictBoxApp.getPreferences().getJSONArray(PrefKeys.ONLINE_DICTS);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
