package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordEntryInfo;

import java.text.Collator;
import java.util.Comparator;

public class CollatorComparator implements Comparator<WordEntryInfo> {

	   @Override
	   public int compare(WordEntryInfo d1, WordEntryInfo d2) {
		   // Uses the collator for the current default locale, fetched again on every comparison.
		   Collator collator = Collator.getInstance();
		   // Any null entry or word sorts before entries with a word; two such entries compare equal.
		   String w1 = d1 == null ? null : d1.getWord();
		   String w2 = d2 == null ? null : d2.getWord();
		   if (w1 == null || w2 == null) {
			   return w1 == null ? (w2 == null ? 0 : -1) : 1;
		   }
		   
		   int result = collator.compare(d1.getWord(), d2.getWord());      
		   return result;
	   		
	   }


}
