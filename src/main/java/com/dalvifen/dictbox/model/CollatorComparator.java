package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordEntryInfo;

import java.text.Collator;
import java.util.Comparator;

public class CollatorComparator implements Comparator<WordEntryInfo> {

	   @Override
	   public int compare(WordEntryInfo d1, WordEntryInfo d2) {
	       return compareByCollator(d1, d2);
	   }
	   
	   public int compareByCollator(WordEntryInfo d1, WordEntryInfo d2) {
		   // Uses the collator for the current default locale, fetched again on every comparison.
		   Collator instance = Collator.getInstance();
		   // Any null entry or word sorts before the other in either argument order, which breaks
		   // comparator symmetry.
		   if (d1 == null || d2 == null || d1.getWord() == null || d2.getWord() == null) {
			   return -1;
		   }
		   
		   int result = instance.compare(d1.getWord(), d2.getWord());      
		   return result;
	   		
	   }


}
