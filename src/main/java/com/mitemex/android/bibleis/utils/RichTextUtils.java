package com.mitemex.android.bibleis.utils;

import java.util.HashMap;

/**
 * Book codes of rich text volumes. The server names books by their USFM book code ("GEN",
 * "MAT"), while the app stores and shows them under the OSIS book id ("Gen", "Matt"). Both
 * directions cover the 66 books of the Old and New Testaments. Codes are case-sensitive.
 */
public final class RichTextUtils {

	/** Pairs of {USFM book code, OSIS book id}, in canonical order. */
	private static final String[][] BOOK_CODES = {
		{"GEN", "Gen"}, {"EXO", "Exod"}, {"LEV", "Lev"}, {"NUM", "Num"}, {"DEU", "Deut"},
		{"JOS", "Josh"}, {"JDG", "Judg"}, {"RUT", "Ruth"}, {"1SA", "1Sam"}, {"2SA", "2Sam"},
		{"1KI", "1Kgs"}, {"2KI", "2Kgs"}, {"1CH", "1Chr"}, {"2CH", "2Chr"}, {"EZR", "Ezra"},
		{"NEH", "Neh"}, {"EST", "Esth"}, {"JOB", "Job"}, {"PSA", "Ps"}, {"PRO", "Prov"},
		{"ECC", "Eccl"}, {"SNG", "Song"}, {"ISA", "Isa"}, {"JER", "Jer"}, {"LAM", "Lam"},
		{"EZK", "Ezek"}, {"DAN", "Dan"}, {"HOS", "Hos"}, {"JOL", "Joel"}, {"AMO", "Amos"},
		{"OBA", "Obad"}, {"JON", "Jonah"}, {"MIC", "Mic"}, {"NAM", "Nah"}, {"HAB", "Hab"},
		{"ZEP", "Zeph"}, {"HAG", "Hag"}, {"ZEC", "Zech"}, {"MAL", "Mal"},
		{"MAT", "Matt"}, {"MRK", "Mark"}, {"LUK", "Luke"}, {"JHN", "John"}, {"ACT", "Acts"},
		{"ROM", "Rom"}, {"1CO", "1Cor"}, {"2CO", "2Cor"}, {"GAL", "Gal"}, {"EPH", "Eph"},
		{"PHP", "Phil"}, {"COL", "Col"}, {"1TH", "1Thess"}, {"2TH", "2Thess"}, {"1TI", "1Tim"},
		{"2TI", "2Tim"}, {"TIT", "Titus"}, {"PHM", "Phlm"}, {"HEB", "Heb"}, {"JAS", "Jas"},
		{"1PE", "1Pet"}, {"2PE", "2Pet"}, {"1JN", "1John"}, {"2JN", "2John"}, {"3JN", "3John"},
		{"JUD", "Jude"}, {"REV", "Rev"}
	};

	private static final HashMap<String, String> osisForBookCode = new HashMap<>();
	private static final HashMap<String, String> bookCodeForOsis = new HashMap<>();

	static {
		for (String[] pair : BOOK_CODES) {
			osisForBookCode.put(pair[0], pair[1]);
			bookCodeForOsis.put(pair[1], pair[0]);
		}
	}

	/**
	 * The OSIS book id under which rich text volumes store the book with the given server book
	 * code, e.g. "JHN" gives "John". A code not listed is returned as it is.
	 */
	public static String getOsisCodeForBookcode(String bookCode) {
		String osis = osisForBookCode.get(bookCode);
		return (osis != null) ? osis : bookCode;
	}

	/**
	 * The server book code for a stored OSIS book id, e.g. "John" gives "JHN". An id not listed
	 * is returned as it is.
	 */
	public static String getServerName(String osisBookId) {
		String code = bookCodeForOsis.get(osisBookId);
		return (code != null) ? code : osisBookId;
	}
}
