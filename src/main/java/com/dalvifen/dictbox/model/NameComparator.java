/*
 * Orders word entries by getTimestamp() in descending natural order. Equal timestamps fall back to
 * CollatorComparator's locale collation of the words.
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordEntryInfo;

import java.util.Comparator;

public class NameComparator implements Comparator<WordEntryInfo> {

	   @Override
	   public int compare(WordEntryInfo d1, WordEntryInfo d2) {
		    
		   int result = d2.getTimestamp().compareTo(d1.getTimestamp());
		   if (result == 0) {
			   Comparator<WordEntryInfo> nameComparator = new CollatorComparator();
			   result = nameComparator.compare(d1, d2);
			   return result;
		   }
           return result;
	   		
	   }


}
