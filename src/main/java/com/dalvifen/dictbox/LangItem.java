/*
 * Holds one language's code, English name and native name.
 */
package com.dalvifen.dictbox;

public class LangItem  {

	 public String code ; 
	 public String englishName;
	 public String nativeName;
}
