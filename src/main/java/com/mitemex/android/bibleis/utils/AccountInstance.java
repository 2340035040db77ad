package com.mitemex.android.bibleis.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads and writes this app's account in the Android AccountManager under the type
 * "com.mitemex.android.bibleis". Also links or unlinks Facebook and Google+ logins
 * with the server.
 */
public class AccountInstance {
    /**
     * Return the Account object logged in, or null if none logged in.
     * @param the_context 
     * @return BISAccount
     */
    public static BISAccount getAccount (Context the_context) {
        // With no stored account, this empty BISAccount goes to validate(), which alone decides
        // whether null is returned.
        BISAccount account = new BISAccount();
        String value;

        AccountManager accountManager = AccountManager.get(the_context);
        Account[] accounts = accountManager.getAccountsByType("com.mitemex.android.bibleis");

        // Only the first account of this type is read. saveAccount removes the others before
        // adding a new one.
        if (accounts != null && accounts.length > 0) {
            //We have at least one BIS account on this device.
            Account bis_account = accounts[0]; //We will log into the first account established on this device for the BIS app.

            try {
                account.first_name = accountManager.getUserData(bis_account, "first_name");
                account.last_name = accountManager.getUserData(bis_account, "last_name");
                account.email = accountManager.getUserData(bis_account, "email");
                account.username = accountManager.getUserData(bis_account, "username");
                // Long.parseLong throws on a missing or non-numeric id or last_sync_time. That
                // skips every field after it, including download_status and profile, and the
                // partly filled object still goes to validate().
                account.id = Long.parseLong(accountManager.getUserData(bis_account, "id"));
                account.last_sync_time = Long.parseLong(accountManager.getUserData(bis_account, "last_sync_time"));
                account.setDownloadStatus(accountManager.getUserData(bis_account, "download_status"));
                value = accountManager.getUserData(bis_account, "profile");
                if (value != null) {
                    // The profile is stored as a JSON string and parsed back into a json-simple
                    // object. A parse error is swallowed the same way.
                    JSONObject profile = (JSONObject)new JSONParser().parse(value);
                    account.setProfile(profile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (account != null) {
            //Let's validate this Account object before we pass it on.
            if (!account.validate()) {
                //The Account object is not valid.
                return null;
            }
        }
        return account;
    }
    
    /**
     * Return the BISAccount stored in the given Android account, or null if it is not valid.
     * @param the_context
     * @param plus_account
     * @return BISAccount
     */
    public static BISAccount getAccount (Context the_context, Account plus_account) {
        // Same reading as getAccount(Context), but from the given Android account instead of the
        // first one of this type.
        BISAccount account = new BISAccount();
        String value;

        AccountManager accountManager = AccountManager.get(the_context);
        
        try {
            account.first_name = accountManager.getUserData(plus_account, "first_name");
            account.last_name = accountManager.getUserData(plus_account, "last_name");
            account.email = accountManager.getUserData(plus_account, "email");
            account.username = accountManager.getUserData(plus_account, "username");
            account.id = Long.parseLong(accountManager.getUserData(plus_account, "id"));
            account.last_sync_time = Long.parseLong(accountManager.getUserData(plus_account, "last_sync_time"));
            account.setDownloadStatus(accountManager.getUserData(plus_account, "download_status"));
            value = accountManager.getUserData(plus_account, "profile");
            if (value != null) {
                JSONObject profile = (JSONObject)new JSONParser().parse(value);
                account.setProfile(profile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (account != null) {
            if (!account.validate()) {
                //Indeed, the Account object is not valid.
                return null;
            }
        }
        return account;
    }
    
    /**
     * Copies gender, locale and age_range from an org.json profile (not json-simple) into the
     * account's profile values. Nothing is written to the AccountManager here. Values go to the
     * server only when age_range is present.
     */
    public static void sendProfileData (Context the_context, org.json.JSONObject profile_data, BISAccount account) {
        if (profile_data != null && account != null) {
            try {
                if (profile_data.has("gender")) {
                    String tmp = (String) profile_data.get("gender");
                    if (tmp != null) {
                        account.setProfileValue("gender", tmp);
                    }
                }
                if (profile_data.has("locale")) {
                    String tmp = (String) profile_data.get("locale");
                    if (tmp != null) {
                        account.setProfileValue("locale", tmp);
                    }
                }
                //We need to handle age_range.
                if (profile_data.has("age_range")) {
                    //Create a JSON object for that.
                    org.json.JSONObject age_range = profile_data.getJSONObject("age_range");
                    // -1 marks a missing bound. Min 18 and max 24 give "18-24", min 21 alone gives
                    // "21+", max 17 alone gives "-17", and neither gives "+".
                    int min = -1;
                    int max = -1;
                    if (age_range.has("min")) {
                        min = (Integer) age_range.get("min");
                    }
                    if (age_range.has("max")) {
                        max = (Integer) age_range.get("max");
                    }
                    String range = "";
                    if (min >= 0) {
                        range += String.valueOf(min);
                    }
                    if (max >= 0) {
                        range += "-" + String.valueOf(max);
                    } else {
                        range += "+";
                    }

                    if (range != null) {
                        account.setProfileValue("age_range", range);
                    }

                    // This sends every profile field of the account, not only the three set above.
                    updateProfileFields(the_context, account);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts each non-empty profile field except download_status to users/profile, one request per
     * field. Returns the first error list received. Otherwise it returns {"Success"} if any reply
     * carried an id, and null if nothing was sent or no reply was recognised.
     */
    public static String[] updateProfileFields (Context the_context, BISAccount account) {
        String[] error_messages = null;
        for (String field_name : account.getProfileFieldNames()) {
            if (field_name != null && !field_name.equals("download_status")) {
                //This field is appropriate.
                String field_data = account.getProfileValue(field_name);
                if (field_data != null && field_data.length() > 0) {
                    //This field data is going to be the ones that we transmit to the server for each field.

                    ArrayList<String> rqst_keys = new ArrayList<>();
                    ArrayList<String> rqst_data = new ArrayList<>();

                    rqst_keys.add("user_id");
                    rqst_data.add(String.valueOf(account.id));

                    rqst_keys.add("field_name");
                    rqst_data.add(field_name);

                    rqst_keys.add("field_value");
                    rqst_data.add(field_data);

                    JSONArray server_result = RestClient.BISPost(the_context, "users/profile", rqst_keys.toArray(new String[0]), rqst_data.toArray(new String[0]));
                    // An error is expected as a JSONObject at index 1 holding an "error" array. A
                    // success is expected as a JSONObject at index 0 holding an "id".
                    if (server_result.size() > 1 && server_result.get(1) instanceof JSONObject) {
                        JSONObject failure = (JSONObject) server_result.get(1);
                        if (failure.containsKey("error") && failure.get("error") instanceof JSONArray){
                            // Stopping here keeps the first error's messages from being replaced
                            // by replies for later fields.
                            error_messages = (String[]) ((JSONArray)failure.get("error")).toArray(new String[0]);
                            break; //Stop reading through al the field names or we will only see the error for the last field name.
                        }
                    } else if (server_result.get(0) instanceof JSONObject) {
                        JSONObject success = (JSONObject) server_result.get(0);
                        if (success.containsKey("id")) {
                            //We made it through and there is no error message.
                            //To keep from having any error message treated as null, we will provide error_messages here.
                            error_messages = new String[]{"Success"};
                        }
                    }
                }
            }
        }
        return error_messages;
    }

    /**
     * Create an account on the device. If an account already exists, then remove it first.
     * @param the_context
     * @param the_new_account
     */
    public static void saveAccount (Context the_context, BISAccount the_new_account) {
        //Remove all existing accounts before adding the new account.
        AccountManager accountManager = AccountManager.get(the_context);
        Account[] accounts = accountManager.getAccountsByType("com.mitemex.android.bibleis");
        // Removal is requested without waiting for its result. The new account is named by
        // username, its password slot holds the id as a string, and getBundle() supplies the user
        // data that getAccount reads back.
        if (accounts != null) {
            for (Account account : accounts) {
                if (!account.name.equals(the_new_account.username)) {
                    accountManager.removeAccount(account, null, null);
                }
            }
        }
        
        //Create the new BIS account on the device.
        if (!accountManager.addAccountExplicitly( new Account(the_new_account.username, "com.mitemex.android.bibleis"), String.valueOf(the_new_account.id), the_new_account.getBundle())) {
            //An account with this username is already on the device, so overwrite its data.
            Account existing = new Account(the_new_account.username, "com.mitemex.android.bibleis");
            accountManager.setPassword(existing, String.valueOf(the_new_account.id));
            Bundle elements = the_new_account.getBundle();
            for (String key : elements.keySet()) {
                accountManager.setUserData(existing, key, elements.getString(key));
            }
        }

    }
    
    /**
     * Only changes an account already stored on the device, matched by id. Invalid data, or no
     * stored account with that id, changes nothing.
     */
    public static void updateAccount (Context the_context, BISAccount the_new_data) {
        //We want to update the existing account on the device with this data, based on the id.
        
        if (the_new_data != null) {
            if (the_new_data.validate()) {
                AccountManager accountManager = AccountManager.get(the_context);
                
                Account stored_android_account = getAndroidAccount(the_context, the_new_data);
                if (stored_android_account != null) {
                    //The android Account object already exists.
                    //Let's put each key and value pair individually into that account.
                    Bundle elements = the_new_data.getBundle();
                    // Each value is read with getString, so any bundle value that is not a String
                    // is written as null.
                    for (String key : elements.keySet()) {
                        //Put any data in the bundle in extended user data.
                        accountManager.setUserData(stored_android_account, key, elements.getString(key));
                    }
                }
            }
        }
    }
    
    public static Account getAndroidAccount (Context the_context) {
        BISAccount current = getAccount(the_context);
        return getAndroidAccount(the_context, current);
    }
    
    /**
     * Matches the stored "id" user data against specific_account.id. Returns null for null or
     * invalid input, or when no account matches.
     */
    public static Account getAndroidAccount (Context the_context, BISAccount specific_account) {
        if (specific_account != null && specific_account.validate()) {
            AccountManager accountManager = AccountManager.get(the_context);
            Account[] accounts = accountManager.getAccountsByType("com.mitemex.android.bibleis");
            if (accounts != null) {
                for (Account account : accounts) {
                    String id_value = accountManager.getUserData(account, "id");
                    if (id_value != null) {
                        int id = Integer.parseInt(id_value);
                        if (id == specific_account.id) {
                            return account;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Log out of the current account by removing it from the device.
     */
    public static void logOut (Context the_context) {
        logOut(the_context, null);
    }

    /**
     * Log out of the current account by removing it from the device.
     */
    public static void logOut (Context the_context, AccountManagerCallback<Boolean> callback) {
        // Every account of this type is removed. Each removal also deletes the annotations table
        // and resets AnnotationSync, and the callback is passed to each removal, so it can fire
        // once per account.
        AccountManager accountManager = AccountManager.get(the_context);
        Account[] accounts = accountManager.getAccountsByType("com.mitemex.android.bibleis");
        if (accounts != null) {
            for (Account account : accounts) {
                accountManager.removeAccount(account, callback, null);
                //Delete the annotations table.
                DBUser.deleteAnnotationsTable(the_context);
                AnnotationSync.reset();
            }
        }
    }

    /**
     * Determine whether or not the device is signed into an account.
     * 
     * @return boolean
     */
    public static boolean isLoggedIn (Context the_context) {
        BISAccount current = getAccount(the_context);
        return (current != null && current.validate());
    }

    /**
     * Get the name for the logged in user.
     * @param the_context
     * @return String - The name for the user.
     */
    public static String getAccountName (Context the_context) {
        // Returns null when no valid account exists. First "First" and last "Last" give "First
        // Last". A missing first name gives the username even if last_name is set.
        String name = null;
        BISAccount current = getAccount(the_context);
        if (current != null && current.validate()) {
            //We have an account.
            if (current.first_name != null) {
                name = current.first_name;
                if (current.last_name != null) {
                    name += " " + current.last_name;
                }
            } else {
                //There is no first name.
                name = current.username;
            }
        }
        return name;
    }
    
    /**
     * The server link is deleted only after Google reports a successful revoke. If the client is
     * null or not connected, the link is deleted right away. A null context does nothing.
     */
    public static void revokeGooglePlus (final Context the_context, GoogleApiClient google_api_client, final Runnable callback) {
        if (the_context != null) {
            if (google_api_client != null && google_api_client.isConnected()) {   
                //Clear Default Account.
                Plus.AccountApi.clearDefaultAccount(google_api_client);
                Plus.AccountApi.revokeAccessAndDisconnect(google_api_client).setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            AccountInstance.deleteRemote(the_context, "google_plus", callback);
                        }
                    }

                });
            } else {
                AccountInstance.deleteRemote(the_context, "google_plus", callback);
            }
            
        }
    }
    
    /**
     * With a Facebook login, the permission delete is issued from the UI thread. The server link
     * is removed only when that request returns no error, or when building it throws
     * IllegalStateException. Without a login the link is removed directly. A null activity while
     * logged in does nothing.
     */
    public static void revokeFacebook (final Activity the_activity, final Runnable callback) {
        if (FacebookInstance.isLoggedIn(the_activity)) {
            //We need to ask Facebook to revoke our permission to use the particular user's account with this app.
            if (the_activity != null) {
                the_activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //Let's get the session object.
                        final Session session = FacebookInstance.getSession(the_activity);

                        try {
                            new Request(session, "/me/permissions/", null, HttpMethod.DELETE, new Request.Callback(){
                                @Override
                                public void onCompleted(Response response) {
                                    if (response.getError() == null) {
                                        FacebookInstance.logOut(the_activity); //This time, we have to log the user out.
                                        AccountInstance.deleteRemote(the_activity, "facebook", callback);
                                    }
                                }}).executeAsync();
                        } catch (IllegalStateException e) {
                            FacebookInstance.logOut(the_activity); //This time, we have to log the user out.
                            AccountInstance.deleteRemote(the_activity, "facebook", callback);
                        }
                    }

                });
            }
        } else {
            AccountInstance.deleteRemote(the_activity, "facebook", callback);
        }
    }
    
    /**
     * In a background task, fetches the user's users/remote entries of the given type and deletes
     * each by id. The callback runs only when at least one entry was found. It is skipped when
     * there are none or on any exception.
     */
    private static void deleteRemote (final Context the_context, String remote_type, final Runnable callback) {
        class DeleteRemoteTask extends AsyncTask<String,Void,Void> {

            @Override
            protected Void doInBackground(String... params) {
                if (params != null && params.length > 0) {
                    String the_remote_type = params[0];
                    BISAccount bis_account = AccountInstance.getAccount(the_context);
                    if (the_remote_type != null && bis_account != null) {
                        //We have data. Let's look up the user_remote entries of this type for the Bible.is user's account and delete each one.
                        String[] rqst_keys = new String[] {"user_id", "remote_type"};
                        String[] rqst_data = new String[] {String.valueOf(bis_account.id), the_remote_type};

                        JSONArray server_response = RestClient.BISGet(the_context, "users/remote", rqst_keys, rqst_data);
                        if (server_response != null) {
                            try {
                                JSONObject response = (JSONObject) server_response.get(0);
                                JSONArray user_remotes = (JSONArray) response.get("user_remote");
                                if (user_remotes != null && user_remotes.size() > 0) {
                                    for (int x = 0; x < user_remotes.size(); x++) {
                                        JSONObject user_remote = (JSONObject) user_remotes.get(x);
                                        String id = user_remote.getString("id");

                                        rqst_keys = new String[] {"id"};
                                        rqst_data = new String[] {id};
                                        RestClient.BISDelete(the_context, "users/remote", rqst_keys, rqst_data);
                                    }
                                    if (callback != null) {
                                        // This code is on the background thread, so an Activity
                                        // context posts the callback to the UI thread. Any other
                                        // context runs it on the background thread.
                                        if (the_context instanceof Activity) {
                                            ((Activity)the_context).runOnUiThread(callback);
                                        } else {
                                            callback.run();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }

        }
        new DeleteRemoteTask().execute(remote_type);
    }
    
    /**
     * Links a remote login only when its email equals the account's email exactly, case included.
     * The background step always returns "OK" or a message string, because any unrecognised
     * outcome falls back to a generic message.
     */
    public static void createRemote (final Context the_context, final String remote_id, final String remote_email, final String remote_type, final Runnable success_callback, final RemoteErrorCallback error_callback) {
        class CreateRemoteTask extends AsyncTask<String,Void,String> {

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                if (params != null && params.length > 2) {
                    String the_remote_id = params[0];
                    String the_remote_email = params[1];
                    String the_remote_type = params[2];
                    BISAccount bis_account = AccountInstance.getAccount(the_context);
                    if (the_remote_id != null && the_remote_email != null && the_remote_type != null && bis_account != null) {
                        //We have data.
                        if (bis_account.email != null && bis_account.email.equals(the_remote_email)) {
                            //The email addresses match.
                            //Let's create a user_remote relationship to link this remote account with the Bible.is user's account.
                            String[] rqst_keys = new String[] {"user_id", "remote_id", "remote_type"};
                            String[] rqst_data = new String[] {String.valueOf(bis_account.id), String.valueOf(the_remote_id), the_remote_type};

                            JSONArray server_response = RestClient.BISPost(the_context, "users/remote", rqst_keys, rqst_data);
                            //The server responded.
                            if (server_response != null) {
                                try {
                                    JSONObject response = (JSONObject) server_response.get(0);
                                    String id = response.getString("id");
                                    if (id != null) {
                                        result = "OK";
                                    } 
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            //The email addresses don't match.
                            result = the_context.getString(R.string.unable_to_link_facebook_or_google_plus_account);
                        }
                    }
                }
                if (result == null) {
                    result = the_context.getString(R.string.we_were_unable_to_renew_your_api_key_and_do_not_know_why);
                }
                return result;
            }

            @Override
            protected void onPostExecute (String result) {
                // onPostExecute already runs on the UI thread, so runOnUiThread below runs the
                // callback at once.
                if (result.equals("OK")) {
                    if (success_callback != null) {
                        if (the_context instanceof Activity) {
                            ((Activity)the_context).runOnUiThread(success_callback);
                        } else {
                            success_callback.run();
                        }
                    }
                } else {
                    if (error_callback != null) {
                        //Pass the cause to the error callback before running it.
                        error_callback.setCause(result);
                        if (the_context instanceof Activity) {
                            ((Activity)the_context).runOnUiThread(error_callback);
                        } else {
                            error_callback.run();
                        }
                    }
                }
            }

        }
        new CreateRemoteTask().execute(remote_id, remote_email, remote_type);
    }

    /**
     * Subclass and override run() to act on the message passed in through setCause.
     */
    public static class RemoteErrorCallback implements Runnable {
        private String m_cause = null;
        public void setCause (String cause) {
            m_cause = cause;
        }
        protected String getCause () {
            return m_cause;
        }
        @Override
        public void run () {
            //Does nothing by default; override to handle the error cause.
        }
    }

}
