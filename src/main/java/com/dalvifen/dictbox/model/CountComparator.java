/*
 * Sorts word entries by descending count. Entries with equal counts fall back to
 * CollatorComparator, so ties are ordered by the default locale's collation of their words.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordEntryInfo;

import java.util.Comparator;

public class CountComparator implements Comparator<WordEntryInfo> {

	   @Override
	   public int compare(WordEntryInfo d1, WordEntryInfo d2) {
		    
		   int result = d2.getCount() - d1.getCount();
		   if (result == 0) {
			   Comparator<WordEntryInfo> nameComparator = new CollatorComparator();
			   result = nameComparator.compare(d1, d2);
			   return result;
		   }
           return result;
	   		
	   }


}
