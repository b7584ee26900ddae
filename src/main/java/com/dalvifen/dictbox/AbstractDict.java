/*
 * Adds app-level behaviour on top of StarDict. Both constructors call localizeTitles after the
 * StarDict constructor returns, so a subclass override of l() runs before that subclass's own
 * field initialisers. compareTo and getRank read the same order value from DictionaryManager.
 * setSavedPosition stores its value in the app preferences under the display name.
 */
package com.dalvifen.dictbox;

import com.googlecode.toolkits.stardict.StarDict;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base for all dictionaries. Order and enabled state are kept by DictionaryManager, keyed by this
 * dictionary's name, not in the object.
 */
public class AbstractDict extends StarDict implements Comparable<AbstractDict> {
    List entries = new ArrayList();
    /**
     * A null position stores null and any other value stores the unboxed int. Both use the display
     * name as the key, so dictionaries with equal display names share one preference.
     */
    public void setSavedPosition(Integer position)
    {
        if (position==null)
        {
            DictBoxApp.putPreference(getDisplayName(), null);

        }
        else {
            DictBoxApp.putPreference(getDisplayName(), position.intValue());
        }
    }
    /**
     * Does nothing when l() is null. The swap needs the app language code to equal vi and the
     * device language to contain vi, so app vi with device en leaves the strings unchanged.
     */
    void localizeTitles()
    {
        if (l()==null)
            return;
        // Vietnamese titles when both the app and the device use Vietnamese
        String deviceLang = Locale.getDefault().getLanguage();
        String langCode=DictBoxApp.getInstance().getLanguageCode();
        if ((langCode.equals("vi")) && (deviceLang.indexOf("vi")>=0))
        {
            z(l().replace("English Vietnamese Dictionary", "Anh Vi\u1ec7t"));
            z(l().replace("Vietnamese English Dictionary", "Vi\u1ec7t Anh"));
            z(l().replace("English Dictionary", "Anh Anh"));
            z(l().replace("Vietnamese - Vietnamese", "Vi\u1ec7t Vi\u1ec7t"));
            z(l().replace("Image Search", "H\u00ecnh \u1ea2nh"));
            z(l().replace("User Notes", "Ghi Ch\u00fa"));
            z(l().replace("English to Vietnamese with Synonyms", "AV T\u00f3m T\u1eaft"));
            z(l().replace("Vietnamese to English with Synonyms", "VA T\u00f3m T\u1eaft"));

        }
    }
    public AbstractDict() {
		super();
        localizeTitles();
	}

	public AbstractDict(String path, boolean lazyLoad) {
		super(path, lazyLoad);
        localizeTitles();
	}

	/**
	 * Sorts ascending by DictionaryManager's order value. A dictionary with value 2 comes before
	 * one with value 5, since 2 - 5 is negative.
	 */
	@Override
	public int compareTo(AbstractDict another) {
		return DictionaryManager.getInstance().dictOrderValue(this)
				- DictionaryManager.getInstance().dictOrderValue(another);
	}

	public List getEntries() {
		return entries;
	}

	public int getRank() {
		return DictionaryManager.getInstance().dictOrderValue(this);
	}
	
	/**
	 * The display name is DictionaryManager's order key for n(). setSavedPosition also uses it as
	 * its preference key.
	 */
	public String getDisplayName()
	{
		return DictionaryManager.getInstance().orderKey(n());
	}

	public boolean isRemote() {
		return false;
	}

	/**
	 * Whether DictionaryManager keeps this dictionary disabled.
	 */
	public boolean isDisabled() {
		return DictionaryManager.getInstance().isDisabled(n());
	}

	public void setEntries(List entries) {
		this.entries = entries;
	}

	public void setDisabled(boolean disabled) {
		DictionaryManager.getInstance().setDictEnabled(this, disabled);

	}

}
