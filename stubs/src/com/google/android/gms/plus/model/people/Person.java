/*
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person: a Google+
 * profile (the fields the app reads). A test builds one for Plus.setTestUser.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    /** The person's name. */
    public static final class Name {
        private final String givenName;
        private final String familyName;

        public Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    /** The person's age range. */
    public static final class AgeRange {
        private final int min;
        private final int max;

        public AgeRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    private final String id;
    private final Name name;
    private final AgeRange ageRange;
    private final int gender;
    private final String language;

    /**
     * @param id the Google+ id
     * @param name
     * @param ageRange null when not shared
     * @param gender 0 male, 1 female, 2 other
     * @param language e.g. "en", null when not shared
     */
    public Person(String id, Name name, AgeRange ageRange, int gender, String language) {
        this.id = id;
        this.name = name;
        this.ageRange = ageRange;
        this.gender = gender;
        this.language = language;
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    public int getGender() {
        return gender;
    }

    public String getLanguage() {
        return language;
    }
}
