/*
 * Switches the dictionary screens inside one container and keeps the language code they share. The
 * first screen is added only on a fresh start. Later screens replace it through the back stack, so
 * Back or Up returns to the one before. The language code comes from the saved state or the app's
 * language, changes when a language is chosen, and is passed to the HD download screen.
 */
package com.dalvifen.dictbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.activity.DownloadDictsPackActivity;
import com.dalvifen.dictbox.activity.DownloadHDDictsActivity;
import com.dalvifen.dictboxxth.R;

/**
 * Hosts the dictionary screens: the installed dictionaries (DictsManagerFragment), or with extra
 * SHOW_AS=2 the downloadable dictionaries of a language (DictsOfLangFragment), whose language is
 * chosen in DictsFragment. Each fragment sets menuResId to the menu it wants shown.
 */
public class DictsManagerActivity extends BaseActivity
        implements DictsFragment.DictSelectListener, DictsOfLangFragment.EmptyListListener {
    public static final int SHOW_DICTS_OF_LANG = 2;

    public int menuResId = R.menu.empty_menu;
    String langCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dicts_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("hide_ads"))
            findAdContainer().setVisibility(View.GONE);
        // After a restart the saved code wins, so a language chosen earlier is kept. Otherwise the
        // app's language is the starting value.
        langCode = savedInstanceState != null ? savedInstanceState.getString("mLangCode")
                : DictBoxApp.getInstance().getLanguageCode();
        // On a restart the fragment manager restores the fragment that was showing, so adding one
        // here as well would stack a second copy.
        if (savedInstanceState == null) {
            // Any other SHOW_AS value, or no extras at all, opens the installed dictionaries.
            boolean ofLang = extras != null && extras.getInt("SHOW_AS") == SHOW_DICTS_OF_LANG;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ofLang ? dictsOfLang() : new DictsManagerFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mLangCode", langCode);
    }

    public String getLangCode() {
        return langCode;
    }

    private DictsOfLangFragment dictsOfLang() {
        DictsOfLangFragment fragment = new DictsOfLangFragment();
        // The listener lets an empty list for the language open the language picker through
        // onEmptyList.
        fragment.setEmptyListener(this);
        return fragment;
    }

    private void show(Fragment fragment) {
        // addToBackStack makes Back pop to the previous screen instead of closing the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    /** DictsFragment pops itself after this, so the dictionaries of the chosen language show. */
    @Override
    public void onDictSelected(String code) {
        langCode = code;
    }

    @Override
    public void onEmptyList() {
        show(new DictsFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the current value of menuResId is inflated, so a fragment must set it before the
        // menu is built or rebuilt.
        getMenuInflater().inflate(menuResId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_add) {
            show(dictsOfLang());
        } else if (id == R.id.action_languages) {
            show(new DictsFragment());
        } else if (id == R.id.action_hd_dicts) {
            startActivity(new Intent(this, DownloadHDDictsActivity.class).putExtra("HDLANG", langCode));
        } else if (id == R.id.action_dict_packs) {
            startActivity(new Intent(this, DownloadDictsPackActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Handled items return true, so the base class does not act on them again.
        return true;
    }
}
