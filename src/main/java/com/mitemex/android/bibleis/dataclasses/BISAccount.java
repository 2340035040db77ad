/*
 * Represents a signed-in user's account: fixed fields for identity and sync time, plus a free-form
 * profile map of extra fields. getBundle flattens the account into string values under the key
 * constants, and the Bundle constructor reads them back, so both sides must keep the same keys and
 * string forms. The download status lives in the profile map under "download_status", separate
 * from the downloadStatus field that getBundle copies.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class BISAccount {
	
	public static final String ID = "id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String EMAIL = "email";
	public static final String USERNAME = "username";
	public static final String GENDER = "gender";
	public static final String LOCALE = "locale";
	public static final String AGERANGE = "age_range";
	public static final String PROFILE = "profile";
	public static final String DOWNLOAD_STATUS = "download_status";
	public static final String LAST_SYNC_TIME = "last_sync_time";
	
	public static class DownloadStatus {
		public static final String NOT_STARTED = "not_started";
		public static final String INCOMPLETE = "incomplete";
		public static final String COMPLETE = "complete";
	}
	
	public static class ProfileFieldNames {
		public static final String ADDRESS1 = "address_1";
		public static final String ADDRESS2 = "address_2";
		public static final String CITY = "city";
		public static final String STATE = "state";
		public static final String POSTAL_CODE = "zip";
		public static final String COUNTRY = "country";
		public static final String PHONE_NUMBER = "phone";
		public static final String BIRTHDATE = "birthdate";
	}
	
	/**
	 * Stays null until setProfile, setProfileValue or a bundle with a profile supplies one; the
	 * reading methods treat null as empty.
	 */
	private Map<String,String> profile = null;
	
	public void setProfile(Map<String,String> profile) {
		// Stores the given map itself, so later changes by the caller show up here.
		this.profile = profile;
	}
	
	/**
	 * With a profile, this returns the map's own key set, so removing a key from it removes the
	 * entry; without one, it returns a new empty set.
	 */
	public Set<String> getProfileFieldNames() {
		Set<String> keys = new TreeSet<String>();
		if (this.profile != null) {
			keys = profile.keySet();
		}
		return keys;
	}
	
	public String getProfileValue(String key) {
		String value = null;
		if (profile != null && profile.containsKey(key)) {
			value = profile.get(key);
		}
		return value;
	}
	
	public void setProfileValue(String key, String val) {
		if (profile == null) {
			profile = new HashMap<String,String>();
		}
		profile.put(key, val);
	}
	
	public String first_name = null;
	public String last_name = null;
	public long last_sync_time = 0;
	public String email = null;
	public String username = null;
	public Long id = null;
	public String gender = null;
	public String locale = null;
	public String ageRange = null;
	
	public String downloadStatus = null;
	
	/**
	 * last_name and the profile are not required.
	 */
	public boolean validate() {
		boolean isValid = false;
		if (first_name != null &&
			email != null &&
			username != null &&
			id != null) {
			isValid = true;
		}
		return isValid;
	}
	
	public boolean validateProfile() {
		boolean isValid = false;
		if (profile != null && profile.size() > 0) {
			isValid = true;
		}
		return isValid;
	}
	
	public void setDownloadStatus(String status) {
		setProfileValue(DOWNLOAD_STATUS , status);
	}
	
	/**
	 * A missing entry reads as "not_started", so isDownloadComplete is false until the status is
	 * set to "complete".
	 */
	public String getDownloadStatus() {
		String status = getProfileValue(DOWNLOAD_STATUS);
		if (status==null) {
			status = DownloadStatus.NOT_STARTED;
		}
		return status;
	}
	
	public boolean isDownloadComplete() {
		String status = getDownloadStatus();
		return (status.equals(DownloadStatus.COMPLETE));
	}
	
	public BISAccount() {
	}
	
	public Bundle getBundle() {
		Bundle bundleAccount = new Bundle();
		
		bundleAccount.putString(FIRST_NAME, this.first_name);
		bundleAccount.putString(LAST_NAME, this.last_name);
		bundleAccount.putString(LAST_SYNC_TIME, String.valueOf(this.last_sync_time));
		bundleAccount.putString(EMAIL, this.email);
		bundleAccount.putString(USERNAME, this.username);
		// A null id becomes the text "null" through String.valueOf, which the Bundle constructor
		// turns back into null.
		bundleAccount.putString(ID, String.valueOf(this.id));
		bundleAccount.putString(GENDER, this.gender);
		bundleAccount.putString(LOCALE, this.locale);
		bundleAccount.putString(AGERANGE, this.ageRange);
		bundleAccount.putString(DOWNLOAD_STATUS, this.downloadStatus);

		try {
			if (profile != null && !profile.isEmpty()) {
				// The map is written as JSON text and parsed again before it is stored as a string
				// under "profile".
				JSONObject jsonProfile = (JSONObject)new JSONParser().parse(JSONValue.toJSONString(profile));
				if(jsonProfile!=null){
					bundleAccount.putString(PROFILE, jsonProfile.toJSONString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bundleAccount;
	}
	
	/**
	 * Fields are filled in order inside one try, so a failure keeps the values read before it and
	 * leaves the rest at their defaults. For example, a missing last_sync_time makes
	 * Long.parseLong throw, so gender, locale, age range, download status and profile are not
	 * read.
	 */
	public BISAccount(Bundle b) {
		try {

			this.first_name = b.getString(BISAccount.FIRST_NAME);
			this.last_name = b.getString(BISAccount.LAST_NAME);
			this.email = b.getString(BISAccount.EMAIL);
			this.username = b.getString(BISAccount.USERNAME);
			String idText = b.getString(BISAccount.ID);
			this.id = "null".equals(idText) ? null : Long.parseLong(idText);
			this.last_sync_time = Long.parseLong(b.getString(BISAccount.LAST_SYNC_TIME));
			this.gender = b.getString(BISAccount.GENDER);
			this.locale = b.getString(BISAccount.LOCALE);
			this.ageRange = b.getString(BISAccount.AGERANGE);
			this.downloadStatus = b.getString(BISAccount.DOWNLOAD_STATUS);
			
			String profile = b.getString(BISAccount.PROFILE);
			if (profile != null) {
				// The parsed JSONObject is used directly as the profile map.
				this.profile = (JSONObject) (new JSONParser().parse(profile));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
