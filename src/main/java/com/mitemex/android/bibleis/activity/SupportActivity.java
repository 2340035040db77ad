/*
 * Collects a contact email and a message, validates them and sends them as a support request in
 * two HTTP posts from a background task. The first post opens the request with fixed fields plus
 * device, OS, app version and the stored chapter's dam_id. Its returned reference is required by
 * the second post, which attaches the message. Text edits and progress changes invalidate the
 * options menu; on success a toast is shown, an event is tracked and the activity finishes,
 * otherwise a failure toast appears.
 */
package com.mitemex.android.bibleis.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.widgets.AutoCompleteEmailTextView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SupportActivity extends BaseActivity implements TextWatcher, AutoCompleteEmailTextView.InterfaceListener {

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_support);
		
		initActionBar();
		setTitle(R.string.title_activity_support);
		
		// Both fields use this activity as their TextWatcher, so editing either one rebuilds the
		// menu.
		AutoCompleteEmailTextView emailText = (AutoCompleteEmailTextView)findViewById(R.id.txtSupportEmail);
		emailText.addTextChangedListener(this);
		
		// Track Support Case
		trackPageView("support");
		
		EditText editText = (EditText)findViewById(R.id.SupportText);
		editText.addTextChangedListener(this);
		editText.requestFocus();
		FlurryAgent.logEvent("/support");
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.more_support, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.action_send:
				sendRequest();
				break;
			
			case android.R.id.home:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The menu is rebuilt whenever progress starts or stops.
	 */
	@Override
	public void isInProgress(boolean show) {
		super.isInProgress(show);
		invalidateOptionsMenu();
	}
	
	/**
	 * Input is trimmed before validation, so spaces alone count as empty, and invalid input shows
	 * the same toast as a failed send.
	 */
	private void sendRequest() {
		EditText searchEditText = (EditText)findViewById(R.id.SupportText);
		EditText searchEmailText = (EditText)findViewById(R.id.txtSupportEmail);
		if (searchEditText != null && searchEmailText != null) {
			String message = searchEditText.getText().toString().trim();
			String email = searchEmailText.getText().toString().trim();
			if (validateUserInput(email, message)) {
				new SendRequestTask().execute(email, message);
			} else {
				GlobalResources.showCustomToast(this, null, getString(R.string.TOAST_CANNOT_SEND_NOW));
			}
		}
	}
	
	/**
	 * Accepts only an address matching Patterns.EMAIL_ADDRESS and a message of at least 4
	 * characters after trimming, so "Help" passes and "Hi!" fails.
	 */
	private boolean validateUserInput(String email, String message) {
		if (email.isEmpty() || email==null) return false;
		if (message.isEmpty() || message==null) return false;
		
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		if (!pattern.matcher(email).matches()) return false;
		
		if (message.length() < 4) return false;
		
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		invalidateOptionsMenu();
	}
	
	
	private class SendRequestTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			isInProgress(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			// Expects the email and then the message, as passed by sendRequest; fewer than two
			// parameters fails at once.
			if (params == null || params.length <= 1) return false;
			String email = params[0];
			String message = params[1];
			if (message == null || email == null) return false;
			
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			
			keys.add("subject");
			values.add("Android App Support Request");
			keys.add("status");
			values.add("Open");
			keys.add("priority");
			values.add("Normal");
			keys.add("team");
			values.add("Bible.is");
			keys.add("department");
			values.add("Support");
			keys.add("brand");
			values.add("Bible.is");
			keys.add("contact_method_type");
			values.add("email");
			keys.add("contact_method_data");
			values.add(email);
					
			// contact_name is the text before the first "@", so name@host gives "name".
			String name = getNameFromEmail(email);
			keys.add("contact_name");
			values.add(name);
			
			keys.add("custom[app-platform]");
			values.add(GlobalResources.getDeviceName(SupportActivity.this));
			keys.add("custom[app-os]");
			values.add(GlobalResources.getOSVersion(SupportActivity.this));
			keys.add("custom[app-ver]");
			values.add(GlobalResources.getVersionName(SupportActivity.this));
			
			// The dam_id of the last saved chapter, or empty when none is stored or it fails
			// validation.
			keys.add("custom[app-damid]");
			values.add(getDamId());
			
			// Open the ticket, then post the message to it
			JSONArray json = RestClient.SirPortlyPost(SupportActivity.this, "submit", keys.toArray(new String[0]), values.toArray(new String[0]));
			// Without a reference from the first reply the message cannot be attached, so the task
			// fails before the second post.
			String reference = getReferenceFromResult(json);
			if (reference == null) return false;
				
			keys.clear();
			values.clear();
			keys.add("ticket");
			values.add(reference);
			keys.add("message");
			values.add(message);
			json = RestClient.SirPortlyPost(SupportActivity.this, "post_update", keys.toArray(new String[0]), values.toArray(new String[0]));
			
			// Any non-empty reply to the second post counts as success; its contents are not
			// examined.
			success = (json != null && !json.isEmpty());
			return success;
		}
		
		/**
		 * Reads the "reference" key of the first element when that element is a JSON object; an
		 * empty reply, another type or a missing key yields null.
		 */
		private String getReferenceFromResult(JSONArray json) {
			if (json != null && !json.isEmpty()) {
				Object o = json.get(0);
				if (o instanceof JSONObject) {
					JSONObject obj = (JSONObject) o;
					if (obj.containsKey("reference")) {
						return obj.getString("reference");
					}
				}
			}
			return null;
		}
		
		private String getNameFromEmail(String email) {
			if (email != null && email.contains("@")) {
				return email.substring(0, email.indexOf("@"));
			}
			return "";
		}
		
		/**
		 * Reads the JSON "chapter" string from the default shared preferences and returns an empty
		 * string rather than null when there is no usable chapter, so the posted value is never
		 * null.
		 */
		private String getDamId() {
			String damId = "";
			
			String jsonStr = null;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SupportActivity.this);
			jsonStr = settings.getString("chapter", null);
			if (jsonStr != null) {
				Chapter chapter = new Chapter(jsonStr);
				if (chapter != null && chapter.validate()) {
					damId = chapter.dam_id;
				}
			}
			return damId;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			isInProgress(false);
			
			// Exceptions from the toast, tracking or finish are swallowed, so nothing thrown here
			// escapes the callback.
			try {
				if (success) {
					GlobalResources.showCustomToast(SupportActivity.this, null, getString(R.string.TOAST_MESSAGE_SENT));
					trackEvent("Support", "Sent", 1);
					
					finish();
				} else {
					GlobalResources.showCustomToast(SupportActivity.this, null, getString(R.string.TOAST_CANNOT_SEND_NOW));
				}
			} catch (Exception e) {
				// Catch all
			}
		}
		
	}

	@Override
	public void onAutocompleteItemSelected(int position) {
		EditText searchEditText = (EditText)findViewById(R.id.SupportText);
		if (searchEditText != null) {
			searchEditText.requestFocus();
		}
	}
	
}
