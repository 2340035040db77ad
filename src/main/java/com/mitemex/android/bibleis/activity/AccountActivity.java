/*
 * Shows the account screen and keeps it in step with the server. onResume drives each refresh:
 * showAccountStatus picks the signed-in, signed-out or offline layout and fills the profile
 * fields, showChangePassword(false) collapses the password fields, and getRemotes asks the server
 * which social remotes (Facebook, Google+) are linked so it can set the switches. The save menu
 * item runs updateUserInfo, which checks the fields and hands them to UpdateUserTask for a PUT.
 * Tapping a remote row runs a chain of confirmation dialogs that ends in connectAccount or
 * disconnectAccount, and both of those call getRemotes again when they succeed. Background work
 * toggles isInProgress, and that flag decides whether the save item is enabled.
 */
package com.mitemex.android.bibleis.activity;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.FacebookInstance;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.widgets.EditTextFloatLabel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One click listener serves every row and button on the screen; onClick below dispatches by view
 * id.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener
{
	// Request code used when resolving Google Play services connection errors
	private static final int REQUEST_CODE_RESOLVE_ERR = 1702;
	
	// GoogleApiClient used for the Google+ remote
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a Google Play services resolution activity is open. onConnectionFailed checks it
	 * so only one resolution starts at a time, and onActivityResult clears it when the resolution
	 * returns.
	 */
	private boolean mIntentInProgress;
	
	/**
	 * Kept from onCreateOptionsMenu so onPrepareOptionsMenu can update its enabled state. It stays
	 * null until the menu is first created, which is why onPrepareOptionsMenu checks it.
	 */
	private MenuItem mAccountMenuSave;
	
	/**
	 * Linked-remote flags, set only in getRemotes's onPostExecute from the server's list. onClick
	 * reads them to choose between connect and disconnect, and disconnectAccountWarning reads both
	 * to decide whether to add the extra warning.
	 */
	private boolean m_facebook_connected;
	private boolean m_google_plus_connected;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView; the framework rejects a
		// feature request made after content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_account);

		trackPageView("account");

		//Sign In Btn
		Button logOutBtn		= (Button)findViewById(R.id.sign_in_btn);
		logOutBtn.setOnClickListener(this);

		//Sign Up Btn
		Button signUpBtn		= (Button)findViewById(R.id.sign_up_btn);
		signUpBtn.setOnClickListener(this);


		//Terms and Privacy Spannable Text
		RelativeLayout terms_and_privacy_bottom = (RelativeLayout)findViewById(R.id.terms_and_privacy_bottom);
		terms_and_privacy_bottom.setOnClickListener(this);		

		//Accounts Info Icon
		TextView account_login_info = (TextView)findViewById(R.id.account_login_info);
		account_login_info.setOnClickListener(this);
		
		//Log Out
		RelativeLayout log_out = (RelativeLayout)findViewById(R.id.log_out);
		log_out.setOnClickListener(this);
		
		//Change Password
		RelativeLayout change_password = (RelativeLayout)findViewById(R.id.change_password);
		change_password.setOnClickListener(this);
		
		//Facebook Remote
		RelativeLayout facebook_remote = (RelativeLayout)findViewById(R.id.facebook_remote);
		facebook_remote.setOnClickListener(this);
		
		//Google Plus Remote
		RelativeLayout google_plus_remote = (RelativeLayout)findViewById(R.id.google_plus_remote);
		google_plus_remote.setOnClickListener(this);
		
		// The account_login_info view is looked up again here so setSuperscripts can format its
		// text.
		GlobalResources.setSuperscripts((TextView)findViewById(R.id.account_login_info));

		// Set up the action bar
		initActionBar();
		setTitle(R.string.account_title);
	}
	
	@Override
	protected void onStop()
	{
		// The client is rebuilt by each getRemotes or connectAccount call, so stopping only
		// disconnects whichever client is current, and only if it is connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
		
		super.onStop();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_account_menu, menu);
		
		mAccountMenuSave = menu.findItem(R.id.menu_account_save);
		// Save is shown only to a logged-in user. Its enabled state follows the progress flag, so
		// the item is greyed out while a refresh or update is running.
		mAccountMenuSave.setVisible(AccountInstance.isLoggedIn(this));
		mAccountMenuSave.setEnabled(!isInProgress());
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		if (mAccountMenuSave != null)
		{
			// This runs after each invalidateOptionsMenu call, which is why every place that
			// changes isInProgress also calls invalidateOptionsMenu.
			mAccountMenuSave.setEnabled(!isInProgress());
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
		switch (itemId)
		{
			case android.R.id.home:
			{
				// Both cases fall through to the superclass after their own action.
				finish();
				
				break;
			}
			case R.id.menu_account_save:
			{
				updateUserInfo();
				
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Update all the UI
		showAccountStatus();
		showChangePassword(false);
		getRemotes();
		((LinearLayout)findViewById(R.id.view_focus_group)).requestFocus();
		
		// Rebuilds the menu so the save item's visibility matches the login state, which may have
		// changed in another activity.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == REQUEST_CODE_RESOLVE_ERR)
		{
			// Once the resolution returns, the flag is cleared so a later failure may start another
			// resolution. Unless it was cancelled, the client then reconnects unless a connect is
			// already pending.
			mIntentInProgress = false;
			
			if (resultCode != RESULT_CANCELED)
			{
				if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting())
					mGoogleApiClient.connect();
			}
		}
		else
		{
			// Any other request code is treated as the result of the Facebook login flow and
			// handed to the active session. If no session is active, the call throws a
			// NullPointerException, which is only printed.
			super.onActivityResult(requestCode, resultCode, data);
			try
			{
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
			catch (NullPointerException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * This function toggle what the user is able to
	 * view based on weather the user is logged in.
	 */
	private void showAccountStatus()
	{
		// Get the main layouts
		RelativeLayout signed_out_view 	= (RelativeLayout)findViewById(R.id.layout_signed_out);
		View account_data_view 			= findViewById(R.id.layout_account_data);
		RelativeLayout no_connection_layout 	= (RelativeLayout)findViewById(R.id.no_connection_layout);

		// If any of the three layouts is missing, the visibilities stay as they are, but the menu
		// is still invalidated below.
		if(signed_out_view != null && account_data_view != null && no_connection_layout != null)
		{
			// Toggle Signed In
			if(AccountInstance.isLoggedIn(this))
			{
				no_connection_layout.setVisibility(View.GONE);
				signed_out_view.setVisibility(View.GONE);
				account_data_view.setVisibility(View.VISIBLE);
				
				fillAccountData();
			}

			// Toggle Signed Out
			else
			{
				// Toggle No Network connected
				if(GlobalResources.checkForNetworkConnectivity(this))	
				{
					signed_out_view.setVisibility(View.VISIBLE);
					no_connection_layout.setVisibility(View.GONE);
				}
				else	
				{
					signed_out_view.setVisibility(View.GONE);
					no_connection_layout.setVisibility(View.VISIBLE);
				}
				account_data_view.setVisibility(View.GONE);
			}
		}
		
		invalidateOptionsMenu();
	}
	
	private void displayErrorDialog(String... messages)
	{
		// Each message becomes "-" plus the text plus a newline, so ("a","b") gives "-a\n-b\n". A
		// null or empty array falls back to the generic updateErrors string.
		String message = "";
		
		if (messages != null && messages.length != 0)
		{
			for (String m : messages)
			{
				message += "-" + m + "\n";
			}
		}
		else
			message = getString(R.string.updateErrors);
		
		AlertDialogStatic.showSimpleAlertDialog(this, getString(R.string.failed), message, getString(R.string.ok));
	}
	
	/**
	 * Widgets can only be changed on the main thread
	 */
	private void fillAccountData()
	{
		// Fields are filled only when the stored account exists and passes validate(); otherwise
		// they keep whatever they held.
		BISAccount account = AccountInstance.getAccount(this);
		
		if (account != null && account.validate())
		{
			// Personal Fields
			EditTextFloatLabel first_name			= (EditTextFloatLabel)findViewById(R.id.et_first_name);
			EditTextFloatLabel last_name			= (EditTextFloatLabel)findViewById(R.id.et_last_name);
			EditTextFloatLabel email				= (EditTextFloatLabel)findViewById(R.id.et_email);
			
			//Profile Fields
			EditTextFloatLabel country				= (EditTextFloatLabel)findViewById(R.id.et_country);
			EditTextFloatLabel address_1			= (EditTextFloatLabel)findViewById(R.id.et_address_1);
			EditTextFloatLabel city					= (EditTextFloatLabel)findViewById(R.id.et_city);
			EditTextFloatLabel state				= (EditTextFloatLabel)findViewById(R.id.et_state);
			EditTextFloatLabel zip					= (EditTextFloatLabel)findViewById(R.id.et_zip);
			EditTextFloatLabel birthdate			= (EditTextFloatLabel)findViewById(R.id.et_birthdate);
			EditTextFloatLabel phone				= (EditTextFloatLabel)findViewById(R.id.et_phone);
			
			try
			{
				// A first or last name stored as "." is shown as an empty field. On save,
				// updateUserInfo sends back whatever the field holds after trimming.
				if(account.first_name.equals(".")) first_name.setText("");
				else								first_name.setText(account.first_name);

				if(account.last_name.equals(".")) last_name.setText("");
				else							last_name.setText(account.last_name);

				// If a name is null or a view is missing, a NullPointerException ends the filling
				// at that point, and fields set before it keep their new values.
				email.setText(account.email);
				
				country.setText(account.getProfileValue("country"));
				address_1.setText(account.getProfileValue("address_1"));
				city.setText(account.getProfileValue("city"));
				state.setText(account.getProfileValue("state"));
				zip.setText(account.getProfileValue("zip"));
				birthdate.setText(account.getProfileValue("birthdate"));
				phone.setText(account.getProfileValue("phone"));
			}
			catch (NullPointerException ex) {}
		}
	}
	
	private void updateUserInfo()
	{
		// Reads and trims every field and checks the three required ones. It then writes the
		// values into the account object and checks the password fields only if they are shown.
		// Finally it starts UpdateUserTask with the account and the old and new passwords, which
		// stay null when no change was asked for.
		BISAccount account = AccountInstance.getAccount(this);
		
		if (account != null && account.validate())
		{
			// Personal Fields
			EditTextFloatLabel first_name			= (EditTextFloatLabel)findViewById(R.id.et_first_name);
			EditTextFloatLabel last_name			= (EditTextFloatLabel)findViewById(R.id.et_last_name);
			EditTextFloatLabel email				= (EditTextFloatLabel)findViewById(R.id.et_email);
			
			//Profile Fields
			EditTextFloatLabel country				= (EditTextFloatLabel)findViewById(R.id.et_country);
			EditTextFloatLabel address_1			= (EditTextFloatLabel)findViewById(R.id.et_address_1);
			EditTextFloatLabel city					= (EditTextFloatLabel)findViewById(R.id.et_city);
			EditTextFloatLabel state				= (EditTextFloatLabel)findViewById(R.id.et_state);
			EditTextFloatLabel zip					= (EditTextFloatLabel)findViewById(R.id.et_zip);
			
			//Change Password
			EditTextFloatLabel old_password			= (EditTextFloatLabel)findViewById(R.id.et_old_password);
			EditTextFloatLabel new_password			= (EditTextFloatLabel)findViewById(R.id.et_password);
			EditTextFloatLabel new_confirm_password	= (EditTextFloatLabel)findViewById(R.id.et_password_confirm);
			
			// Extra  Profile data
			EditTextFloatLabel birthdate			= (EditTextFloatLabel)findViewById(R.id.et_birthdate);
			EditTextFloatLabel phone				= (EditTextFloatLabel)findViewById(R.id.et_phone);
			
			try
			{
				//-----------------------PERSONAL FIELDS-----------------------------------------//
				String first_name_string 	= first_name.getText().toString().trim();
				String last_name_string 	= last_name.getText().toString().trim();
				String email_string			= email.getText().toString().trim();
				
				//-----------------------PROFILE FIELDS-----------------------------------------//
				String country_string 	= country.getText().toString().trim();
				String address_1_string = address_1.getText().toString().trim();
				String city_string = city.getText().toString().trim();
				String state_string = state.getText().toString().trim();
				String zip_string = zip.getText().toString().trim();
				
				String birthdate_string = birthdate.getText().toString().trim();
				String phone_string = phone.getText().toString().trim();
				
				// Validate the required fields
				if (!validateRequiredFields(first_name_string, last_name_string, email_string))
				{
					// Toast not dialog
					GlobalResources.showCustomToast(this, "", getString(R.string.required_account_fields));
					// Returning here leaves the account object untouched.
					return;
				}
				
				// Set the values for the user
				account.first_name = first_name_string;
				account.last_name = last_name_string;
				account.email = email_string;
				
				account.setProfileValue("country", country_string);
				account.setProfileValue("address_1", address_1_string);
				account.setProfileValue("city", city_string);
				account.setProfileValue("state", state_string);
				account.setProfileValue("zip", zip_string);
				account.setProfileValue("birthdate", birthdate_string);
				account.setProfileValue("phone", phone_string);
				
				// Stays true when the password fields are hidden or all three are empty, so a
				// profile-only save goes ahead with null passwords.
				boolean valid = true;
				String oldPasswordString = null;
				String newPasswordString = null;
				
				// Validate the passwords
				if (old_password.getVisibility() == View.VISIBLE && new_password.getVisibility() == View.VISIBLE)
				{
					Editable oldE = old_password.getText();
					Editable newE = new_password.getText();
					Editable confirmE = new_confirm_password.getText();
					
					// If any of these have been truly modified
					if ((oldE != null && oldE.length() > 0) || (newE != null && newE.length() > 0) || (confirmE != null && confirmE.length() > 0))
					{
						// For example, old "abc", new "" and confirm "" makes checkPasswords show
						// the password_new_must dialog and return false, so no request is sent at
						// all.
						if (checkPasswords(oldE.toString().trim(), newE.toString().trim(), confirmE.toString().trim()))
						{
							oldPasswordString = oldE.toString().trim();
							newPasswordString = newE.toString().trim();
						}
						else
						{
							valid = false;
						}
					}
				}
				
				// Send out the PUT to send the changes to the server
				if (valid)
				{
					// The argument order is fixed: doInBackground reads index 0 as the account,
					// index 1 as the old password and index 2 as the new one.
					new UpdateUserTask().execute(account, oldPasswordString, newPasswordString);
				}
			}
			catch (NullPointerException ex) {}
		}
	}
	
	private boolean validateRequiredFields(String first_name, String last_name, String email)
	{
		// The caller trims first, so a field of only spaces counts as empty here.
		return ((first_name != null && !first_name.isEmpty())
				&& (last_name != null && !last_name.isEmpty())
				&& (email != null && !email.isEmpty()));
	}
	
	/**
	 * This task will recieve the users remotes.
	 * Facebook, Google +, etc.
	 */
	private void getRemotes()
	{
		// Fetches the linked remotes for the stored user id and updates both switches and the two
		// flags. With no account or no id, nothing runs and the switches keep their state.
		BISAccount account = AccountInstance.getAccount(this);
		
		if (account != null)
		{
			final Long user_id = account.id;
			
			if (user_id != null)
			{
				new AsyncTask<Long, Void, Boolean[]>()
				{	
					protected void onPreExecute()
					{
						// onPreExecute and onPostExecute run on the main thread, so they can touch
						// the menu and views.
						isInProgress(true);
						invalidateOptionsMenu();
					}
					
					protected Boolean[] doInBackground(Long... params)
					{
						// Index 0 is Facebook and index 1 is Google+. Both start false, so a
						// failed request or a parse error shows both as disconnected.
						Boolean[] connected = new Boolean[] { false, false };
						
						if (params != null && params.length > 0)
						{
							Long id = params[0];
							
							if (id != null)
							{
								String[] keys = new String[] { "user_id" };
								String[] values = new String[] { String.valueOf(id) };
								
								// Sends a GET to users/remote with user_id. The code expects an
								// array whose first object holds a "user_remote" array of objects,
								// each with a "remote_type".
								JSONArray json = RestClient.BISGet(AccountActivity.this, "users/remote", keys, values);
								
								if (json != null)
								{
									// Any cast or index error is swallowed; flags already set by
									// earlier entries keep their values.
									try
									{
										JSONObject dataObject = (JSONObject)json.get(0);
										
										JSONArray remotes = (JSONArray)dataObject.get("user_remote");
										
										if (remotes != null && remotes.size() > 0)
										{
											for (int i = 0; i < remotes.size(); i++)
											{
												JSONObject remote = (JSONObject)remotes.get(i);
												String remoteType = remote.getString("remote_type");
												
												if (remoteType != null)
												{
													// Unknown remote types are ignored, and a repeated
													// type just sets the same flag again.
													if (remoteType.equals("facebook"))
														connected[0] = true;
													else if (remoteType.equals("google_plus"))
														connected[1] = true;
												}
											}
										}
									}
									catch (Exception ex) {}
								}
							}
						}
						
						return connected;
					}
					
					protected void onPostExecute(Boolean[] results)
					{
						isInProgress(false);
						invalidateOptionsMenu();

						Switch facebook_switch = (Switch)findViewById(R.id.facebook_switch);
						
						// Nothing is updated unless both results and the Facebook switch are
						// present.
						if (results != null && results.length > 1 && facebook_switch != null)
						{
							m_facebook_connected = results[0];
							m_google_plus_connected = results[1];
							
							// Facebook
							facebook_switch.setChecked(m_facebook_connected);
							
							// Google Plus
							if (m_google_plus_connected)
							{
								BISAccount account = AccountInstance.getAccount(AccountActivity.this);
								
								if (account != null)
								{
									GoogleApiClient.ConnectionCallbacks ccs = new GoogleApiClient.ConnectionCallbacks() 
									{
										@Override
										public void onConnectionSuspended(int cause) 
										{
									        // Is called after onConnected(Bundle) returns. Connection to Play services lost. 
											// The client is not connected and this function will attempt to reconnect.
											if (mGoogleApiClient != null)
												mGoogleApiClient.connect();
									    }
										
										@Override
										public void onConnected(Bundle connectionHint)
										{
											Switch google_plus_switch = (Switch)findViewById(R.id.google_plus_switch);
											
											if (google_plus_switch != null)
												google_plus_switch.setChecked(m_google_plus_connected);
									    }
									};
									
									GoogleApiClient.OnConnectionFailedListener ofcl = new GoogleApiClient.OnConnectionFailedListener() 
									{
										@Override
										public void onConnectionFailed(ConnectionResult result) 
										{
									        //Is called when there was an error connecting the client to the service.
									    }
									};
									
									// Replaces any earlier client in the field, so onStop and the
									// revoke calls act on this one.
									mGoogleApiClient = GlobalResources.buildGoogleApiClient(AccountActivity.this, ccs, ofcl, account.email);
									
									if (mGoogleApiClient != null)
										mGoogleApiClient.connect();
								}
							}
							else
							{
								// When Google+ is not linked, the switch is cleared at once and no
								// client is built.
								Switch google_plus_switch = (Switch)findViewById(R.id.google_plus_switch);
								
								if (google_plus_switch != null)
									google_plus_switch.setChecked(m_google_plus_connected);
							}
						}
					}
					
				}.execute(user_id);
			}	
		}
	}
	
	/**
	 * Runs the profile update in the background. The first element of the returned array tells
	 * onPostExecute how it went: the literal "Success" means success, and anything else is shown
	 * as an error list.
	 */
	private class UpdateUserTask extends AsyncTask<Object, Void, String[]>
	{
		protected void onPreExecute()
		{
			isInProgress(true);
			invalidateOptionsMenu();
		}
		
		protected String[] doInBackground(Object... params)
		{
			String[] errorMessages = null;
			
			if (params != null && params.length > 0)
			{
				boolean success = false;
				String status = null;
				
				if (params[0] instanceof BISAccount)
				{
					BISAccount account = (BISAccount)params[0];
					
					if (account != null && account.validate())
					{
						// Keys and values are parallel lists. The id is always added first, so a
						// size above 1 means at least one other field is being sent.
						List<String> keys = new ArrayList<String>();
						List<String> values = new ArrayList<String>();
						
						keys.add("id");
						values.add(String.valueOf(account.id));
						
						if (account.first_name != null && account.first_name.length() > 0)
						{
							keys.add("first_name");
							values.add(account.first_name);
						}
						if (account.last_name != null && account.last_name.length() > 0)
						{
							keys.add("last_name");
							values.add(account.last_name);
						}
						if (account.username != null && account.username.length() > 0)
						{
							keys.add("username");
							values.add(account.username);
						}
						if (account.email != null && account.email.length() > 0)
						{
							keys.add("email");
							values.add(account.email);
						}

						// If the user is trying to change the password
						if (params.length > 2 && params[1] instanceof String && ((String)params[1]).length() > 0
								&& params[2] instanceof String && ((String)params[2]).length() > 0)
						{
							String oldPassword = (String)params[1];
							String newPassword = (String)params[2];
							
							// Verify the old password
							if (verifyOldPassword(account.email, oldPassword))
							{
								keys.add("password");
								values.add(newPassword);
							}
							else
							{
								errorMessages = new String[] { getString(R.string.incorrect_old_password) };
								
								keys.clear();
								values.clear();
							}
						}
						
						// For example, id plus first_name gives size 2, so the PUT is sent; after
						// a failed password check the size is 0 and it is skipped.
						if (keys.size() > 1 && values.size() > 1)
						{
							JSONArray json = RestClient.BISPut(AccountActivity.this, "users/user", keys.toArray(new String[0]), values.toArray(new String[0]));
							
							if (json != null && json.size() > 0)
							{
								// There was an error
								if (json.size() > 1 && json.get(1) instanceof JSONObject)
								{
									JSONObject errorObj = (JSONObject)json.get(1);
									
									if (errorObj.containsKey("Error"))
									{
										if (errorObj.get("Error") instanceof JSONArray)
										{
											JSONArray errorArray = (JSONArray)errorObj.get("Error");
											errorMessages = (String[])errorArray.toArray(new String[0]);
										}
									}
								}
								else if (json.get(0) instanceof JSONObject)
								{
									JSONObject senderObj = (JSONObject)json.get(0);
									
									if (senderObj.containsKey("status"))
									{
										if (senderObj.get("status") instanceof String)
										{
											status = senderObj.getString("status");
											
											// The status string itself becomes the only message,
											// so onPostExecute compares it with "Success" once
											// more.
											success = status.equals("Success");
											
											errorMessages = new String[] { status };
										}
									}
								}
								
								if (success)
								{
									// Update the extra profile data if needed
									if (account.validateProfile())
									{
										AccountInstance.updateProfileFields(AccountActivity.this, account);
									}
									
									// Update the account locally
									AccountInstance.updateAccount(AccountActivity.this, account);
								}
							}
						}
					}
				}
			}
			
			// This is null when the arguments are wrong, the account fails validate, nothing
			// besides the id is sent, or the response matches neither shape. onPostExecute then
			// shows the generic updateErrors message.
			return errorMessages;
		}
		
		/**
		 * Called from doInBackground, so the network call stays off the main thread. It returns
		 * true only when the first element of the response holds a "user_data" array whose first
		 * object has an "id".
		 */
		private boolean verifyOldPassword(String emailOrUser, String password)
		{
			String[] keys 		= new String[] { "login", "password" };
			String[] values 	= new String[] { emailOrUser, password };
			
			JSONArray json = RestClient.BISPost(AccountActivity.this, "users/login", keys, values);
			
			boolean success = false;
			
			if (json != null && json.size() > 0 && json.get(0) instanceof JSONObject)
			{
				JSONObject liveData = (JSONObject)json.get(0);
				
				try
				{
					// Should contain a user_data section if this was correct
					if (liveData.containsKey("user_data") && ((JSONObject)((JSONArray)liveData.get("user_data")).get(0)).containsKey("id"))
						success = true;
				}
				catch (Exception ex) { ex.printStackTrace(); }
			}
			
			return success;
		}
		
		protected void onPostExecute(String[] errorMessages)
		{
			// Only a first message of exactly "Success" counts; a null array or any other text
			// leads to the error dialog.
			if (errorMessages != null && errorMessages.length > 0 && errorMessages[0].equals("Success"))
			{
				// Success Toast message
				GlobalResources.showCustomToast(AccountActivity.this, "", getString(R.string.update_success));
				
				// Toggle UI
				showChangePassword(false);
			}
			else
			{
				// Error dialog
				displayErrorDialog(errorMessages);
			}
			
			isInProgress(false);
			invalidateOptionsMenu();
			
			// Hide the soft keyboard
			((LinearLayout)findViewById(R.id.view_focus_group)).requestFocus();
			// Moving focus to the container first takes it away from the edit text before the
			// keyboard is hidden.
			GlobalResources.hideSoftKeyboard(AccountActivity.this, R.id.account_activity_scroll_view);
		}
	}
	
	private boolean checkPasswords(String old_password, String new_password, String new_password_confirm)
	{
		// The checks run in order: old password non-empty, new password non-empty, then new equals
		// confirm. The first one that fails shows its own dialog and returns false. An empty
		// confirm with a non-empty new password fails the equality check.
		boolean valid = false;
		
		if (old_password != null && old_password.length() != 0)
		{
			if (new_password != null && new_password.length() != 0)
			{
				// If the two new password fields match
				if (new_password.equals(new_password_confirm))
				{
					valid = true;
				}
				else
				{
					AlertDialogStatic.showSimpleAlertDialog(AccountActivity.this, "", getString(R.string.password_match), getString(R.string.ok));
				}
			}
			else
			{
				// A new password is required
				AlertDialogStatic.showSimpleAlertDialog(AccountActivity.this, "", getString(R.string.password_new_must), getString(R.string.ok));
			}
		}
		else
		{
			// The old password is required to set a new one
			AlertDialogStatic.showSimpleAlertDialog(AccountActivity.this, "", getString(R.string.password_old_required), getString(R.string.ok));
		}
		
		return valid;
	}
	
	private void showLogoutWarning()
	{
		// Once confirmed, it logs out of Facebook and then out of the account. The account manager
		// callback closes the activity after that logout completes.
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				FacebookInstance.logOut(AccountActivity.this);
				
				AccountInstance.logOut(AccountActivity.this, new AccountManagerCallback<Boolean>() 
				{
	                @Override
	                public void run(AccountManagerFuture<Boolean> future) 
	                {
	                	OnLogOut();
	                }
	            });
			}
        };
		
		AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, "", getString(R.string.LOGOUT_warning), getString(R.string.okay), getString(R.string.cancel), positive);
	}

	private void OnLogOut()
	{
		finish();
	}
	
	private void showChangePassword(boolean change)
	{
		// true hides the change-password row and shows the three password fields; false does the
		// reverse. Both paths clear the text, so passwords typed and then abandoned are discarded.
		RelativeLayout change_password 			= (RelativeLayout)findViewById(R.id.change_password);
		EditTextFloatLabel old_password			= (EditTextFloatLabel)findViewById(R.id.et_old_password);
		EditTextFloatLabel new_password			= (EditTextFloatLabel)findViewById(R.id.et_password);
		EditTextFloatLabel new_confirm_password	= (EditTextFloatLabel)findViewById(R.id.et_password_confirm);
		
		if (change_password != null && old_password != null && new_password != null)
		{
			if (change)
			{
				change_password.setVisibility(View.GONE);
				old_password.setVisibility(View.VISIBLE);
				new_password.setVisibility(View.VISIBLE);
				new_confirm_password.setVisibility(View.VISIBLE);
			}
			else
			{
				change_password.setVisibility(View.VISIBLE);
				old_password.setVisibility(View.GONE);
				new_password.setVisibility(View.GONE);
				new_confirm_password.setVisibility(View.GONE);		
			}
			
			// Clear the edit texts
			old_password.setText("");
			new_password.setText("");
			new_confirm_password.setText("");
		}
	}
	
	private void connectAccount(String account_type)
	{
		if (account_type != null)
		{
			// Facebook path: log in, fetch the "me" graph object, then register its id and email
			// as a remote on the server. On success this shows a toast and calls getRemotes. On a
			// server error it shows the cause and revokes the Facebook link.
			if (account_type.equals("facebook"))
			{
				// Sign out of any existing Facebook session
				if (FacebookInstance.isLoggedIn(this))
					FacebookInstance.logOut(this);
				
				if (!FacebookInstance.isLoggedIn(this))
				{
					FacebookInstance.login(this, new Session.StatusCallback() 
			        {
						@Override
						public void call(Session session, SessionState state, Exception exception) 
						{
							// Save the Facebook user info
							FacebookInstance.saveUserInfo(AccountActivity.this);
							
							if (FacebookInstance.isLoggedIn(AccountActivity.this))
							{
								isInProgress(true);
								
								Request.Callback callback = new Request.Callback() 
							    {  
							        public void onCompleted(Response response) 
							        {
							        	GraphObject go = response.getGraphObject();  
							            Map<String, Object> user_id_map = null;
							            
							            if (go != null)
							            	user_id_map = go.asMap();
							        	
							            // Without a graph object nothing is registered, and the
							            // progress flag is cleared so the save item comes back.
							            if (user_id_map != null)
							            {
							            	String user_id 	= (String)user_id_map.get("id");
							            	String email 	= (String)user_id_map.get("email");
							            	
											AccountInstance.createRemote(AccountActivity.this, user_id, email, "facebook", 
													new Runnable()
													{
														@Override
														public void run()
														{
															isInProgress(false);
															
															Toast.makeText(AccountActivity.this, getString(R.string.facebook_connect_success), Toast.LENGTH_LONG).show();
															
															getRemotes();
														}	
													},
													new AccountInstance.RemoteErrorCallback() 
													{
														@Override
														public void run() 
														{
															// Hide all previous dialogs so that this one can stack on the list
															AlertDialogStatic.hideAllDialogs();
														
															// Wait briefly before showing the next dialog
															new Handler().postDelayed(new Runnable() 
															{
																@Override
																public void run() 
																{
																	String error_message = getCause();
																	
																	if (error_message != null)
																		AlertDialogStatic.showSimpleAlertDialog(AccountActivity.this, getString(R.string.failed), error_message, getString(R.string.ok));
																	
																	// The server refused the remote, so the Facebook
																	// side is revoked too, and the flags then do not
																	// claim a link that the server lacks.
																	AccountInstance.revokeFacebook(AccountActivity.this, null);
																	
																	isInProgress(false);
																	invalidateOptionsMenu();
																}
															}, 200);
														}
													});
							            }
							            else
							            {
							            	isInProgress(false);
							            	invalidateOptionsMenu();
							            }
							        }  
							    };  
							    
							    FacebookInstance.getData(AccountActivity.this, "me", callback);
							}
						}	
			        });
				}
			}
			else if (account_type.equals("google_plus"))
			{
				// Google+ path: build a client for the account email. onConnected reads the
				// current person's id and the account name and registers them as a remote. A
				// failed connection with a resolution starts the resolution activity, whose result
				// comes back through onActivityResult.
				BISAccount account = AccountInstance.getAccount(this);
				
				if (account != null)
				{
					GoogleApiClient.ConnectionCallbacks connection_call_backs = new GoogleApiClient.ConnectionCallbacks() 
					{
						@Override
						public void onConnected(Bundle connectionHint)
						{
							Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
							String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
																	
							// Without a person or an account name, no remote is created and the
							// progress flag is left unchanged.
							if (person != null && email != null)
							{									
								String user_id = person.getId();		
								
								// The progress state is cleared in the success and error callbacks.
								isInProgress(true);
								
								AccountInstance.createRemote(AccountActivity.this, user_id, email, "google_plus", 
										new Runnable()
										{
											@Override
											public void run()
											{
												isInProgress(false);
												
												Toast.makeText(AccountActivity.this, getString(R.string.google_connect_success), Toast.LENGTH_LONG).show();
												
												getRemotes();
											}	
										},
										new AccountInstance.RemoteErrorCallback()
										{
											@Override
											public void run() 
											{
												// Hide all previous dialogs so that this one can stack on the list
												AlertDialogStatic.hideAllDialogs();
											
												// Wait briefly before showing the next dialog
												new Handler().postDelayed(new Runnable() 
												{
													@Override
													public void run() 
													{
														String error_message = getCause();
														
														if (error_message != null)
															AlertDialogStatic.showSimpleAlertDialog(AccountActivity.this, getString(R.string.failed), error_message, getString(R.string.ok));
														
														// Revokes the Google+ link with the same client,
														// because the server refused the remote.
														AccountInstance.revokeGooglePlus(AccountActivity.this, mGoogleApiClient, null);
														
														isInProgress(false);
														invalidateOptionsMenu();
													}
												}, 200);
											}
										});
							}
					    }
				
						@Override
						public void onConnectionSuspended(int cause) 
						{
							// Is called after onConnected(Bundle) returns. Connection to Play services lost. 
							// The client is not connected and this function will attempt to reconnect.
							if (mGoogleApiClient != null)
								mGoogleApiClient.connect();
						}
					};
					
					GoogleApiClient.OnConnectionFailedListener connection_failed_listener = new GoogleApiClient.OnConnectionFailedListener() 
				    {
				        public void onConnectionFailed(ConnectionResult result) 
				        {
				            // A failure is acted on only when it has a resolution and none is
				            // already running; other failures are ignored.
				            if (!mIntentInProgress && result.hasResolution())
				            {
				                try
				                {
				                    mIntentInProgress = true;
				                    result.startResolutionForResult(AccountActivity.this, REQUEST_CODE_RESOLVE_ERR);
				                } 
				                catch (IntentSender.SendIntentException e) 
				                {
				                    // The intent was canceled before it was sent.  Return to the default
				                    // state and attempt to connect to get an updated ConnectionResult.
				                    mIntentInProgress = false;
				                    
				                    if (mGoogleApiClient != null)
				                    	mGoogleApiClient.connect();
				                }
				            }
				        }
				    };
					
					// Stored in the field so the callbacks above, onActivityResult, onStop and
					// revokeGooglePlus all use this client.
					mGoogleApiClient = GlobalResources.buildGoogleApiClient(this, connection_call_backs, connection_failed_listener, account.email);
					
					if (mGoogleApiClient != null)
						mGoogleApiClient.connect();
				}
			}
		}
	}
	
	private void connectAccountWarning(final String account_type)
	{
		// Only "facebook" and "google_plus" have a warning; any other type shows no dialog and
		// connects nothing.
		String warning = null;
		
		if (account_type != null)
		{
			if (account_type.equals("facebook"))
				warning = getString(R.string.facebook_connect_warning);
			else if (account_type.equals("google_plus"))
				warning = getString(R.string.google_plus_connect_warning);
		}
		
		if (warning != null)
		{
			DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
					connectAccount(account_type);
				}
	        };
			
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, "", warning, getString(R.string.okay), getString(R.string.cancel), positive);
		}
	}
	
	private void disconnectAccount(String account_type)
	{
		if (account_type != null)
		{
			if (account_type.equals("facebook"))
			{
				// After the revoke, the success callback refreshes the remotes so the switch and
				// flags follow the server.
				AccountInstance.revokeFacebook(AccountActivity.this, new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(AccountActivity.this, getString(R.string.facebook_disconnected), Toast.LENGTH_LONG).show();
						
						getRemotes();
					}
				});
			}
			else if (account_type.equals("google_plus"))
			{
				AccountInstance.revokeGooglePlus(AccountActivity.this, mGoogleApiClient, new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(AccountActivity.this, getString(R.string.google_disconnected), Toast.LENGTH_LONG).show();
						
						getRemotes();
					}
				});
			}
		}
	}
	
	private void disconnectAccountPasswordWarning(final String account_type)
	{
		// This extra confirmation sits between disconnectAccountWarning and the actual disconnect.
		// Confirming hides every dialog and then disconnects.
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				AlertDialogStatic.hideAllDialogs();
				
				disconnectAccount(account_type);
			}
        };
		
		AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, getString(R.string.warning), getString(R.string.both_disconnect_warning), getString(R.string.ok), getString(2131558492), positive);
	}
	
	private void disconnectAccountWarning(final String account_type)
	{
		String warning = null;
		
		if (account_type != null)
		{
			if (account_type.equals("facebook"))
				warning = getString(R.string.facebook_disconnect_warning);
			else if (account_type.equals("google_plus"))
				warning = getString(R.string.google_plus_disconnect_warning);
		}
		
		// True when at most one remote is linked. For example, Facebook linked and Google+ not
		// gives true, so the extra warning appears; both linked gives false, and the disconnect
		// runs directly. The value is taken when the dialog is built, not when it is tapped.
		final boolean show_password_warning = !m_google_plus_connected || !m_facebook_connected;
		
		if (warning != null)
		{
			DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Hide any open dialogs
					AlertDialogStatic.hideAllDialogs();
					
					// Wait briefly before showing the next dialog
					new Handler().postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							// The delay lets the dismissed dialogs close before the next dialog or
							// the disconnect starts.
							if (show_password_warning)
								disconnectAccountPasswordWarning(account_type);
							else
								disconnectAccount(account_type);
						}
					}, 200);
				}
	        };
			
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, "", warning, getString(R.string.okay), getString(R.string.cancel), positive);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.account_login_info:
			{
				Intent info_intent = new Intent(AccountActivity.this, AccountsInfoActivity.class);
				startActivity(info_intent);
				
				break;
			}
			case R.id.facebook_remote:
			{
				// The choice uses the flags from the last getRemotes, so a tap before that refresh
				// finishes acts on the older state.
				if (m_facebook_connected)
					disconnectAccountWarning("facebook");
				else
					connectAccountWarning("facebook");
			
				break;
			}
			case R.id.google_plus_remote:
			{
				if (m_google_plus_connected)
					disconnectAccountWarning("google_plus");
				else
					connectAccountWarning("google_plus");
			
				break;
			}
			case R.id.log_out:
			{	
				showLogoutWarning();
						
				break;
			}
			case R.id.change_password:
			{
				showChangePassword(true);
				break;
			}
			// Opens the Sign In view for the Account Login activity
			case R.id.sign_in_btn:
			{
				Intent loginIntent = new Intent(AccountActivity.this, AccountLoginActivity.class);
				startActivity(loginIntent);
				
				break;
			}
			// Sets the Sign-Up view for the Account Login activity
			case R.id.sign_up_btn:
			{
				// Same target as sign-in; only the account_sign_up extra differs.
				Intent loginIntent = new Intent(AccountActivity.this, AccountLoginActivity.class);
				loginIntent.putExtra("account_sign_up", true);
				startActivity(loginIntent);
				
				break;
			}
			case R.id.terms_and_privacy_bottom:
			{
				Intent intent = new Intent(AccountActivity.this, TermsPrivacyActivity.class);
				startActivity(intent);
				
				break;
			}
		}
	}
}
