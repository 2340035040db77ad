/*
 * Translates three-letter book codes into short book abbreviations through a static map filled
 * once when the class loads. Lookup is a plain read of that map.
 */
package com.mitemex.android.bibleis.utils;

import java.util.HashMap;

public final class NabUtils {
	private static HashMap<String, String> codeMap = new HashMap<>(); //<Bibleis abbreviation, NAB abbreviation>
	
	static {	
		//Mapping of USFM book codes to the NAB abbreviations
		codeMap.put("MAT", "Matt");
		codeMap.put("MRK", "Mark");
		codeMap.put("LUK", "Luke");
		codeMap.put("JHN", "John");
		codeMap.put("ACT", "Acts");
		codeMap.put("ROM", "Rom");
		codeMap.put("1CO", "1Cor");
		codeMap.put("2CO", "2Cor");
		codeMap.put("GAL", "Gal");
		codeMap.put("EPH", "Eph");
		codeMap.put("PHL", "Phil");
		// PHL and PHI both map to "Phil", so either code gives the same abbreviation.
		codeMap.put("PHI", "Phil");
		codeMap.put("COL", "Col");
		codeMap.put("1TH", "1Thess");
		codeMap.put("2TH", "2Thess");
		codeMap.put("1TI", "1Tim");
		codeMap.put("2TI", "2Tim");
		codeMap.put("TIT", "Titus");
		codeMap.put("PHM", "Phlm");
		codeMap.put("HEB", "Heb");
		codeMap.put("JAS", "Jas");
		codeMap.put("1PE", "1Pet");
		codeMap.put("2PE", "2Pet");
		codeMap.put("3PE", "3Pet");
		codeMap.put("1JN", "1John");
		codeMap.put("2JN", "2John");
		codeMap.put("3JN", "3John");
		codeMap.put("JUD", "Jude");
		codeMap.put("REV", "Rev");
	}
	
	public static String getOsisCodeForBookcode(String code) {
		// Returns null for any code not listed, such as "GEN", and for a null code.
		return codeMap.get(code); 
	}
}
