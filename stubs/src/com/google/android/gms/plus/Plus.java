/*
 * Stand-in for Google Play services' com.google.android.gms.plus.Plus (Google+ sign-in: the
 * people and account calls the app makes). Nobody is signed in on the device unless a test calls
 * setTestUser; then a GoogleApiClient connects as that account, PeopleApi gives that person and
 * GoogleAuthUtil gives that account a token.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    /** The test user's account name (e-mail) and profile, or null when nobody is signed in. */
    private static String testAccountName = null;
    private static Person testPerson = null;

    private Plus() {
    }

    /**
     * Test hook (no app code calls it): signs the device in to Google as accountName (an e-mail)
     * with the Google+ profile person; null signs everybody out again.
     * @param accountName
     * @param person
     */
    public static void setTestUser(String accountName, Person person) {
        testAccountName = person == null ? null : accountName;
        testPerson = accountName == null ? null : person;
    }

    /** The signed-in test account's name, or null (used by GoogleApiClient and GoogleAuthUtil). */
    public static String getTestAccountName() {
        return testAccountName;
    }

    /** The signed-in test account's profile, or null. */
    public static Person getTestPerson() {
        return testPerson;
    }

    public static final class People {
        private People() {
        }

        /** The signed-in user's profile, or null when the client is not connected. */
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            return googleApiClient.isConnected() ? testPerson : null;
        }
    }

    public static final class Account {
        private Account() {
        }

        /** The connected account's name (e-mail), or null when the client is not connected. */
        public String getAccountName(GoogleApiClient googleApiClient) {
            return googleApiClient.isConnected() ? testAccountName : null;
        }

        /** Forgets the default account chosen for the app; the next connect asks again. */
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
        }

        /** Revokes the app's access and disconnects the client; the result is SUCCESS. */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient googleApiClient) {
            googleApiClient.disconnect();
            return new PendingResult<Status>(new Status(0));
        }
    }
}
