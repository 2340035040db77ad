package com.mitemex.android.bibleis.utils;

import com.mitemex.android.bibleis.dataclasses.Language;

import java.util.Comparator;

/**
 * This class compares languages by language code where the most recently used language
 * is earlier on the list.
 * <p/>
 * This implements the Comparator interface.  The object parameters are of type Language.
 * Each language has a language_code and a last_opened.
 */
public class LanguageComparatorRecent implements Comparator<Language> {

    /**
     * Compare two languages.
     * @param language_a The first language to compare.
     * @param language_b The second language to compare.
     * @return A negative integer, zero, or a positive integer
     * depending if the <em>first</em> argument is
     * less than, equal to, or greater than the second.
     */
    @Override
    public int compare(Language language_a, Language language_b) {
        int ret = 0;
        try {
            String a = language_a.language_code;
            String b = language_b.language_code;
            // A later last_opened sorts first, because b is compared to a. When either date is
            // missing or they match, the codes decide in ascending order.
            if (language_a.last_opened != null && language_b.last_opened != null && !language_a.last_opened.equals(language_b.last_opened)) {
                ret = language_b.last_opened.compareTo(language_a.last_opened);
            } else {
                ret = a.compareTo(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a null language or code, makes the pair compare as equal.
            ret = 0;
        }
        return ret;
    }
}
