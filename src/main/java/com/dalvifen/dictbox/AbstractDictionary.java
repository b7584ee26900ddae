/*
 * Base for dictionaries that answer only through lookupAsync and a DictionaryListener. The
 * synchronous search returns an empty list, getEntry returns null, close does nothing and isRemote
 * reports true, so callers get results only through the listener callbacks.
 */
package com.dalvifen.dictbox;

import com.googlecode.toolkits.stardict.Location;

import java.util.ArrayList;

public abstract class AbstractDictionary extends AbstractDict {
	@Override
	public ArrayList search(String word) {
		ArrayList result = new ArrayList();
		return result;
	}
	@Override
	public void close() {

	}
	@Override
	public abstract String getName();
	
	@Override
	public String getEntry(int keywordIndex, Location location) {
		return null;
	}
	
	@Override
	public boolean isRemote()
	{
		return true;
	}

	public abstract void lookupAsync(String searchWord, DictionaryListener listener);
	
	public interface DictionaryListener  {
		void onError(AbstractDictionary dict, String searchWord);
		void onResult(AbstractDictionary sender, String searchWord, Object result, boolean fromCache);
		
	}
	
	
}
