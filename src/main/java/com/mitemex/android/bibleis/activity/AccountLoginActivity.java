/*
 * Runs email/password and social (Facebook, Twitter, Google+) sign-up and login, then hands the
 * resulting account back to the caller and to an AccountManager authenticator response. The editor
 * Done key and the login menu item lead to login(), which validates the fields and starts
 * LoginTask with credentials. The provider buttons instead fill the shared fields m_remote_id,
 * m_remote_type and usually m_remote_user_data, then start LoginTask with no arguments. LoginTask
 * reads those fields and m_signup on a background thread, calls the REST endpoints, and in
 * onPostExecute saves the account, stores the authenticator result and calls finish(). finish()
 * must come after setAccountAuthenticatorResult, because it sends the stored bundle, or a cancel
 * error when none is set, to the authenticator response.
 */
package com.mitemex.android.bibleis.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.event.DownloadAgreementLoginEvent;
import com.mitemex.android.bibleis.services.AnnotationDownloadService;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.FacebookInstance;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.utils.TwitterInstance;
import com.mitemex.android.bibleis.widgets.AutoCompleteEmailTextView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

import twitter4j.User;

/**
 * The activity is its own click listener, autocomplete listener and Google API client callback
 * target, so onClick, onAutocompleteItemSelected, onConnected, onConnectionFailed and
 * onConnectionSuspended are all driven by views and by the client that onCreate wires up.
 */
public class AccountLoginActivity extends BaseActivity
						 implements View.OnClickListener,
						 AutoCompleteEmailTextView.InterfaceListener,
						 GoogleApiClient.ConnectionCallbacks,
						 GoogleApiClient.OnConnectionFailedListener  {
	/**
	 * Chooses the sign-up branch in setSignupMode, validateFields, login and doInBackground;
	 * onPostExecute may set it back to false before retrying as a plain login.
	 */
	private boolean m_signup = false; // true == sign up, false == login
	/**
	 * Profile JSON taken from the Facebook graph object or built in onConnected for Google+;
	 * LoginTask reads names and email from it and passes it to sendProfileData. The Twitter path
	 * does not set it.
	 */
	private JSONObject m_remote_user_data = null;
	/**
	 * Together with m_remote_type, a non-null value sends the login branch of LoginTask to
	 * token-based remote login instead of email/password.
	 */
	private String m_remote_id = null;
	/**
	 * One of "facebook", "twitter" or "google_plus"; it picks the token source in getToken and the
	 * missing-email message, and it is cleared after a failed remote registration.
	 */
	private String m_remote_type = null;
	/**
	 * Registered in onCreate and removed in onDestroy; nulling it there stops a second removal.
	 */
	private AccountListener m_account_listener = null;
	// Used by Google Plus signin
	private static final int RC_SIGN_IN = 1702;
	// Used when a Google Plus token requires the user to log in again
	private static final int RC_RELOGIN = 1801;
	/**
	 * Null when GlobalResources returns no client; the Google button is then hidden, so connect is
	 * never requested from it.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Keeps a second sign-in resolution from starting while one is on screen; onConnectionFailed
	 * sets it, and it is cleared by the RC_SIGN_IN result or when the resolution intent fails to
	 * send.
	 */
	private boolean mIntentInProgress;
	// ----- Special Fields Required by Intent to return Bundle to Authenticator
	private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
	/**
	 * Set only through setAccountAuthenticatorResult after a successful login; while it stays
	 * null, finish reports a cancel.
	 */
	private Bundle mResultBundle = null;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why isInProgress
	 * checks it.
	 */
	private MenuItem m_account_login_menu_login = null;
	
	/**
	 * Builds the Google client before the buttons are wired, so the Google button's visibility can
	 * follow whether a client exists. Reads the authenticator response that finish() later
	 * answers, registers the account listener, then applies the sign-up or login mode taken from
	 * the intent.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGoogleApiClient = GlobalResources.buildGoogleApiClient(this);
		setContentView(R.layout.account_login);
		// Null when the activity was not started through the account authenticator; finish then
		// skips reporting.
		mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		initActionBar();

		AccountManager acct_mgr = AccountManager.get(this);
		m_account_listener = new AccountListener();
		// A null handler delivers callbacks on the main thread, and true asks for an immediate
		// first callback, so a pending annotation download can start even before any login.
		acct_mgr.addOnAccountsUpdatedListener(m_account_listener, null, true);
		
		Intent intent = getIntent();

		((Button)findViewById(R.id.login_facebook)).setOnClickListener(this);
		boolean show_google_plus = mGoogleApiClient != null;
		((Button)findViewById(R.id.login_google)).setVisibility(show_google_plus ? View.VISIBLE : View.GONE);
		((Button)findViewById(R.id.login_google)).setOnClickListener(this);
		((Button)findViewById(R.id.login_twitter)).setOnClickListener(this);
		((EditText)findViewById(R.id.password)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done on the password keyboard follows the same path as the login menu item.
		        // Returning false still lets the default editor action run.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	login();
		        }
		        return false;
		    }
		});
				
		// Flurry
		boolean sign_up = intent.getBooleanExtra("account_sign_up", false);
		// Page views and Flurry events are recorded under separate names for the two modes.
		if (sign_up) {
			trackPageView("account_signup");
			FlurryAgent.logEvent("/account_signup");
		} else {
			trackPageView("account_login");
			FlurryAgent.logEvent("/account_login");
		}
		// Runs last, after the social buttons have listeners; it also attaches the listener for
		// whichever of the forgot-password or terms links becomes visible.
		this.setSignupMode(sign_up);

	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The client is disconnected whenever the activity stops; it only reconnects through the
		// Google button or the sign-in result handlers.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	// Modify the progress indicator here.
	@Override
	public void isInProgress(boolean progress_in_action_bar)
	{
		// Disabling the login item while a task runs keeps a second LoginTask from starting;
		// onPreExecute and onPostExecute call this with true and false.
		if (m_account_login_menu_login != null) {
			m_account_login_menu_login.setEnabled(!progress_in_action_bar);
		}
		super.isInProgress(progress_in_action_bar);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account_login, menu);
		this.m_account_login_menu_login = menu.findItem(R.id.account_login_menu_login);
		// The title follows the mode; setSignupMode calls invalidateOptionsMenu so this runs again
		// after a mode change.
		this.m_account_login_menu_login.setTitle(this.m_signup ? R.string.accountActionSignUp : R.string.accountActionLogin);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    // Up returns RESULT_CANCELED. Since mResultBundle is still null, finish() also reports a
	    // cancel to any authenticator response.
	    case android.R.id.home:
	    	// This ID represents the Home or Up button.
	    	this.setResult(Activity.RESULT_CANCELED);
	    	finish();
	        break;
	    case R.id.account_login_menu_login:
	        login();
	        break;
	    default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Clears any red invalid-field backgrounds left from an earlier validation when the screen
	    // comes back.
	    markAllFieldsValid();
	}
	
	@Override
	protected void onDestroy()
	{
		AccountManager acct_mgr = AccountManager.get(this);
		if (m_account_listener != null) {
			acct_mgr.removeOnAccountsUpdatedListener(m_account_listener);
			m_account_listener = null;
		}
		super.onDestroy();	
	}

	/**
	 * Answers the authenticator response at most once before the activity closes, with the success
	 * bundle or a cancel error, whatever path led to finish().
	 */
	@Override
	public void finish()
	{
		// Before finish is called, set the results (if there is something to set)
		if (mAccountAuthenticatorResponse != null) {
			// send the result bundle back if set, otherwise send an error.
			if (mResultBundle != null) {
				mAccountAuthenticatorResponse.onResult(mResultBundle);
			} else {
				mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Nulling the response keeps a later finish() call from reporting a second time.
			mAccountAuthenticatorResponse = null;
		}
		super.finish();
	}

	/**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

	/**
	 * Switches between sign-up (confirm field, terms link and email-notification checkbox shown,
	 * forgot link hidden) and login (the reverse), relabels the three social buttons, and focuses
	 * the email field.
	 */
	private void setSignupMode(boolean signup_mode)
	{
		this.m_signup = signup_mode;
		try {
			if (m_signup) {
				((EditText)findViewById(R.id.confirm)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.login_facebook)).setText(R.string.dlgFacebookSignUp);
				((Button)findViewById(R.id.login_google)).setText(R.string.dlgGooglePlusSignUp);
				((Button)findViewById(R.id.login_twitter)).setText(R.string.dlgTwitterSignUp);
				((TextView)findViewById(R.id.accountForgotPassword)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.accountTermsText)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.accountTermsText)).setOnClickListener(this);
				((LinearLayout)findViewById(R.id.emailNotifications)).setVisibility(View.VISIBLE);
				((EditText)findViewById(R.id.email)).requestFocus();
	
			} else {
				((EditText)findViewById(R.id.confirm)).setVisibility(View.GONE);
				((Button)findViewById(R.id.login_facebook)).setText(R.string.dlgFacebookLogin);
				((Button)findViewById(R.id.login_google)).setText(R.string.dlgGooglePlusLogin);
				((Button)findViewById(R.id.login_twitter)).setText(R.string.dlgTwitterLogin);
				((TextView)findViewById(R.id.accountTermsText)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.accountForgotPassword)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.accountForgotPassword)).setOnClickListener(this);
				((LinearLayout)findViewById(R.id.emailNotifications)).setVisibility(View.GONE);
				
				((EditText)findViewById(R.id.email)).requestFocus();
			}
	        // Converts 10dp to pixels for the surface padding; for example, density 2.0 gives
	        // Math.round(20.0) = 20 px on every side.
	        final float scale = getResources().getDisplayMetrics().density;
	        int dp_10 = Math.round(10 * scale);
			((RelativeLayout)findViewById(R.id.login_surface)).setPadding(dp_10, dp_10, dp_10, dp_10);
		} catch (Exception e) {
			
		}
		// Rebuilds the options menu so onCreateOptionsMenu retitles the login item for the new
		// mode.
		invalidateOptionsMenu();
	}

	/**
	 * Joins the non-null error strings, each followed by a newline. For example, ["Bad email",
	 * null, "Taken"] becomes "Bad email\nTaken\n". When the array is null, empty or holds only
	 * nulls, the generic login error text is shown instead.
	 */
	private void displayErrorDialog(JSONArray errors)
	{
		String message = null;
		if (errors != null && errors.size() > 0) {
			for (int i=0; i<errors.size(); i++) {
				String error = (String)errors.get(i);
				if (error != null) {
					if (message == null) message = "";
					message += error + "\n";
				}
			}
		}
		if (message == null) message = getString(R.string.loginErrorMessage);
		AlertDialogStatic.showSimpleAlertDialog(this, getString(R.string.errorTitle), message, getString(R.string.dialogOK));
	}

	/**
	 * Runs three checks in turn, and each can set the result to false, so more than one dialog may
	 * appear at once. Empty fields are marked red. In sign-up mode a password/confirm mismatch
	 * marks both fields. An email without '@' shows a dialog. success starts false and only the
	 * empty-field check can set it true, so an exception in that loop leaves the form invalid.
	 */
	@SuppressLint("NewApi")
	private boolean validateFields()
	{
		int ids[] = null;
		boolean success = false;
		if (m_signup) {
			int temp[] = {
					R.id.email,
					R.id.password,
					R.id.confirm,
			};
			ids = temp;
		} else {
			int temp[] = {
					R.id.email,
					R.id.password,
			};
			ids = temp;
		}
		
		try {
			ArrayList<Integer> resIds = new ArrayList<Integer>();
			for (int id : ids) {
				EditText view = (EditText)findViewById(id);
				if (view != null) {
					Editable value = view.getText();
					// Emptiness is checked on the raw text, so a field holding only spaces passes
					// here even though later steps trim it.
					if (value == null || value.length() == 0) {
						resIds.add(id);
					}
				}
			}
			if (resIds.size() > 0) {
				// Mark fields as incorrect
				markFieldsInvalid(resIds);
			} else {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (m_signup) {
			EditText edt1 = (EditText)findViewById(R.id.password);
			EditText edt2 = (EditText)findViewById(R.id.confirm);
			if (edt1 != null && edt2 != null) {
			    String pwd1 = edt1.getText().toString().trim();
			    String pwd2 = edt2.getText().toString().trim();
			    // Both values are trimmed before comparing, so "abc " and "abc" count as a match.
			    if (!pwd1.equals(pwd2)) {
			    	ArrayList<Integer> resIds = new ArrayList<Integer>();
			    	resIds.add(R.id.password);
					resIds.add(R.id.confirm);	
					markFieldsInvalid(resIds);
					AlertDialogStatic.showSimpleAlertDialog(this, "", getString(R.string.dialogPasswordNoMatch), getString(R.string.dialogOK));
					success = false;
			    }
				
			}
			
		}
		// Validate email address
		EditText edt = (EditText)findViewById(R.id.email);
		if (edt != null) {
		    String email = edt.getText().toString().trim();
			// Only the presence of '@' is checked; for example, "ann@" passes.
			if (email.contains("@") == false) {
				AlertDialogStatic.showSimpleAlertDialog(this, "",  getString(R.string.dialogEmailInvalid), getString(R.string.dialogOK));
				success = false;
			}
		}

		return success;
	}
	
	private void markAllFieldsValid()
	{
		// Visits only the direct children of the content frame. Each EditText tagged "top", "mdl"
		// or "btm" gets its normal background, and padding is reapplied because setting a
		// background resource can replace the view's padding.
		final float scale = getResources().getDisplayMetrics().density;
		int dp_10 = Math.round(10 * scale);
		ViewGroup container = (ViewGroup)findViewById(android.R.id.content);
		if (container != null) {
			for (int i=0; i<container.getChildCount(); i++) {
				View view = container.getChildAt(i);
				if (view instanceof EditText) {
					Object tag = ((EditText)view).getTag();
					if (tag instanceof String) {
						String pos = (String)tag;
						if (pos.equals("top")) {
							((EditText)view).setBackgroundResource(R.drawable.field_top);
						} else if (pos.equals("mdl")) {
							((EditText)view).setBackgroundResource(R.drawable.field_middle);
						} else if (pos.equals("btm")) {
							((EditText)view).setBackgroundResource(R.drawable.field_bottom);
						}
						((EditText)view).setPadding(dp_10, dp_10, dp_10, dp_10);
					}
				}
			}
		}
	}
	
	/**
	 * Mark fields invalid (red) based on resources ids. Note that the background and padding have to be reset if these were updated.
	 * @param resIds ids of the fields to mark
	 */
	private void markFieldsInvalid(ArrayList<Integer> resIds)
	{
		// Views are looked up by id, so each listed field is found however deeply it is nested.
		// Fields without a string tag are left unchanged.
		final float scale = getResources().getDisplayMetrics().density;
		int dp_10 = Math.round(10 * scale);
		if (resIds != null) {
			for (Integer id : resIds) {
				View view = findViewById(id.intValue());
				if (view instanceof EditText) {
					Object tag = ((EditText)view).getTag();
					if (tag instanceof String) {
						String pos = (String)tag;
						if (pos.equals("top")) {
							((EditText)view).setBackgroundResource(R.drawable.field_top_invalid);
						} else if (pos.equals("mdl")) {
							((EditText)view).setBackgroundResource(R.drawable.field_middle_invalid);
						} else if (pos.equals("btm")) {
							((EditText)view).setBackgroundResource(R.drawable.field_bottom_invalid);
						}
						((EditText)view).setPadding(dp_10, dp_10, dp_10, dp_10);
					}
				}				
			}
		}
	}
	
	/**
	 * Nothing happens without a network. Field backgrounds are reset before validating so stale
	 * red marks clear. Sign-up goes through the email confirmation dialog. Login starts LoginTask
	 * with exactly two parameters, which sends it to the email/password login branch.
	 */
	private void login()
	{
		boolean ready = GlobalResources.checkNetworkWithError(this);
		if (ready) {
			markAllFieldsValid();
			boolean valid = validateFields();
			if (valid) {
				if (m_signup) {
					confirmEmailAddress();
				} else {
					EditText edtEmail = (EditText)findViewById(R.id.email);
					EditText edtPassword = (EditText)findViewById(R.id.password);
					if (edtEmail != null && edtPassword != null) {
						String email = edtEmail.getText().toString().trim();
						String password = edtPassword.getText().toString().trim();
						new LoginTask().execute(email, password);
					}
				}
			}
		}
	}
	
	/**
	 * On a graph response, stores the raw JSON, its "id" and the type "facebook", then starts
	 * LoginTask with no arguments on the UI thread, because AsyncTask must be executed there. A
	 * response without a graph object ends the flow with no message.
	 */
	private void getFacebookInfo()
	{
		FacebookInstance.getData(this, "me", new Request.Callback() {
		    @Override
		    public void onCompleted(Response response) {
		        /* handle the result */
		    	GraphObject obj = response.getGraphObject();
		    	if (obj != null) {
		    		m_remote_user_data = obj.getInnerJSONObject();
		    		try {
		    			m_remote_id = (String)m_remote_user_data.get("id");
		    			m_remote_type = "facebook";
		    			runOnUiThread(new Runnable() {
		    				@Override
		    				public void run() {
		    					new LoginTask().execute();
		    				}
		    			});
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			GlobalResources.showCustomToast(AccountLoginActivity.this, getString(R.string.errorTitle), getString(R.string.accountFacebookFailed));
		    		}
		    	}
		    }
		});
	}

	/**
	 * The callback result arrives in m_result. In login mode the Twitter id and type are stored
	 * and LoginTask starts with no arguments. In sign-up mode no task starts: focus moves to the
	 * email field and a toast asks the user to finish signing up by email.
	 */
	private void getTwitterInfo()
	{
		TwitterInstance.getUserInfo(this, new TwitterInstance.ResultCallback() {
			@Override
			public void run() {
				// m_result will contain the User object
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (m_result instanceof User) {
							try {
								User user = (User)m_result;
								m_remote_id = String.valueOf(user.getId());
								m_remote_type = "twitter";
								if (m_signup) {
									String first_name = "";
									String last_name = "";
									String name = user.getName();
									if (name.contains(" ")) {
										String names[] = name.split(" ");
										first_name = names[0];
										if (names.length == 2) {
											last_name = names[1];
										} else {
											StringBuilder last_name_builder = new StringBuilder();
											for (int i=1; i<names.length; i++) {
												last_name_builder.append(names[i] + " ");
											}
											last_name = last_name_builder.toString().trim();
										}
									}
									((EditText)findViewById(R.id.email)).requestFocus();
									GlobalResources.showCustomToast(AccountLoginActivity.this, getString(R.string.accountTwitterName), getString(R.string.accountTwitterDetail));
								} else {
									new LoginTask().execute();

								}
							} catch (Exception e) {
								e.printStackTrace();
								GlobalResources.showCustomToast(AccountLoginActivity.this, getString(R.string.errorTitle), getString(R.string.accountTwitterFailed));
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the trimmed email back to the user. Only the positive button continues, starting
	 * LoginTask with three parameters: email, password and "1" or "0" from the email-updates
	 * checkbox. The third parameter fills LoginResult.email_updates.
	 */
	private void confirmEmailAddress()
	{		
		EditText edtEmail = (EditText)findViewById(R.id.email);
		if (edtEmail != null) {
			DialogInterface.OnClickListener positive_callback = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					EditText edtEmail = (EditText)findViewById(R.id.email);
					EditText edtPassword = (EditText)findViewById(R.id.password);
					CheckBox chkEmailUpdates = (CheckBox)findViewById(R.id.emailUpdates);
					String email_updates = chkEmailUpdates.isChecked() ? "1" : "0";
					if (edtEmail != null && edtPassword != null) {
						String email = edtEmail.getText().toString().trim();
						String password = edtPassword.getText().toString().trim();
						new LoginTask().execute(email, password, email_updates);
					}
				}
			};
			String email = edtEmail.getText().toString().trim();
			String message = getString(R.string.accountVerifyEmail) + ":\n\n" + email; 
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, "", message, getString(R.string.dialogWrong), getString(R.string.dialogYes), positive_callback);

		}
	}
	
	/**
	 * Request code 1001 is the one onClick uses to start TwitterLoginActivity. RC_RELOGIN restarts
	 * LoginTask with no arguments whatever the result code. Any other code is forwarded to the
	 * active Facebook session.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1001) {
			if (TwitterInstance.isLoggedIn(this)) {
				getTwitterInfo();
			}
		} else if (requestCode == RC_SIGN_IN) {
	        // When sign-in resolution completes, the in-progress flag is cleared so later failures
	        // can be resolved again. Unless it was cancelled, the client reconnects.
	        mIntentInProgress = false;
	        if (resultCode != RESULT_CANCELED) {
	            if (mGoogleApiClient != null)
	            	if (!mGoogleApiClient.isConnecting())
	            		mGoogleApiClient.connect();
	        }
	    } else if (requestCode == RC_RELOGIN) {
	        new LoginTask().execute();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			try {
				Session session = Session.getActiveSession();
				session.onActivityResult(this, requestCode, resultCode, data);
			} catch (NullPointerException e) {
				// There may be no active Facebook session.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The Facebook and Twitter buttons fetch profile data at once when already logged in, and
	 * otherwise start the provider login first. The Google button only connects the client; the
	 * outcome arrives in onConnected or onConnectionFailed.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
		case R.id.accountForgotPassword:
			GlobalResources.showLinkWarningDialog(this, "http://bible.is/forgot");
			break;
		case R.id.accountTermsText:
		{
			Intent terms_intent = new Intent(this, TermsPrivacyActivity.class);
			startActivity(terms_intent);
		}
			break;
		
		case R.id.login_facebook:
		{
			if (FacebookInstance.isLoggedIn(this)) {
				getFacebookInfo();
			} else {
				Session.StatusCallback callback = new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// The sticky event is posted on every session status callback, before the
						// profile fetch starts.
						EventBus.getDefault().postSticky(new DownloadAgreementLoginEvent());
						getFacebookInfo();
						FacebookInstance.saveUserInfo(AccountLoginActivity.this);
					}
				};
				FacebookInstance.login(this, callback);
			}
			break;
		}
		case R.id.login_google:
		{
			// Initiate connection process with Google+
            if (mGoogleApiClient != null) {
            	mGoogleApiClient.connect();
            }        

			break;
		}
		case R.id.login_twitter:
		{
			if (TwitterInstance.isLoggedIn(this)) {
				getTwitterInfo();
			} else {
				Intent intent = new Intent(this, TwitterLoginActivity.class);
				// The result comes back to onActivityResult under this same code, which fetches
				// Twitter info only if the login succeeded.
				startActivityForResult(intent, 1001);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onAutocompleteItemSelected(int position)
	{
		EditText edtPassword = (EditText)findViewById(R.id.password);
		if (edtPassword != null) {
			// After an email is picked from the suggestions, focus jumps to the password field.
			edtPassword.requestFocus();
		}
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// Starts at most one resolution at a time, and only when the failure offers one; its
		// outcome comes back through onActivityResult under RC_SIGN_IN.
		if (!mIntentInProgress && connectionResult.hasResolution()) {
	        try {
	            mIntentInProgress = true;
	            connectionResult.startResolutionForResult(this, RC_SIGN_IN);
	        } catch (IntentSender.SendIntentException e) {
	            // The intent was canceled before it was sent.  Return to the default
	            // state and attempt to connect to get an updated ConnectionResult.
	            mIntentInProgress = false;
	            if (mGoogleApiClient != null)
	            	mGoogleApiClient.connect();
	        }
	    }
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Builds m_remote_user_data with email, given and family name, and optionally age range,
		// gender and locale, then starts LoginTask with no arguments. When the person, name or
		// account email is missing, nothing further happens.
		Person current_person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (current_person != null) {
	        // User is now logged in so collect the profile data
	        Person.Name name = current_person.getName();
	        String email_address = Plus.AccountApi.getAccountName(mGoogleApiClient);
	        if ((name != null) && (email_address != null)) {
	        	m_remote_user_data = new JSONObject();
	        	try {
					m_remote_user_data.put("email", email_address);
		    	   
					m_remote_user_data.put("first_name", name.getGivenName());
		    	   m_remote_user_data.put("last_name", name.getFamilyName());
		    	   Person.AgeRange age_range = current_person.getAgeRange();
		    	   if (age_range != null) {
		    		   int age_min = age_range.getMin();
		    		   int age_max = age_range.getMax();
		    		   // The age range is an org.json object, as AccountInstance.sendProfileData reads it.
		    		   JSONObject json_age = new JSONObject();
		    		   json_age.put("min", age_min);
		    		   json_age.put("max", age_max);
		    		   m_remote_user_data.put("age_range", json_age);
		    	   }
		    	   int gender = current_person.getGender();
		    	   if (gender == 0) { // Male
		    		   m_remote_user_data.put("gender", "male");
		    	   } else if (gender == 1) { // Female
		    		   m_remote_user_data.put("gender", "female");
		    	   } else if (gender == 2) { // Other
		    		   m_remote_user_data.put("gender", "other");
		    	   }
		    	   String locale = current_person.getLanguage();
		    	   if (locale != null) {
		    		   m_remote_user_data.put("locale", locale);
		    	   }
		    	   m_remote_id = current_person.getId();
		    	   m_remote_type = "google_plus";
		    	   new LoginTask().execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }

		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// A suspended connection is retried at once, as long as a client exists.
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();		
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	///// TASK
	private class LoginTask extends AsyncTask<String, String, LoginTask.LoginResult>
	{
		/**
		 * Carries the outcome to onPostExecute, which checks errors first, then a valid account,
		 * then relogin with stored credentials.
		 */
		public class LoginResult
		{
			public BISAccount account = null;
			public boolean relogin = false;
			public String email = null; // Store email for easy retry
			public String password = null; // Store password for easy retry
			/**
			 * Stays "0" unless a third parameter is supplied, which only confirmEmailAddress does.
			 */
			public String email_updates = "0";
			public JSONArray errors = null;
		}

		/**
		 * Parameters pick the path: none means remote-provider login or sign-up using the shared
		 * m_remote_* fields, (email, password) means login, and (email, password, updates) means
		 * sign-up. Sign-up creates or remotely registers the user, then links the remote id. Login
		 * authenticates, then loads profile fields. Both end by sending profile data when no
		 * errors were recorded.
		 */
		@SuppressLint("NewApi")
		@Override
		protected LoginResult doInBackground(String... params)
		{
			LoginResult result = new LoginResult();
			if (params != null && params.length > 0) {
				result.email = params[0]; // require
			}
			if (params != null && params.length > 1) {
				result.password = params[1];
			}
			JSONArray array;
			if (m_signup) {
				// "." is a placeholder for names in email sign-up, where no remote profile data
				// exists.
				String first_name = ".";
				String last_name = ".";
				if (m_remote_user_data != null) {
					try {
						first_name = (String)m_remote_user_data.get("first_name");
						last_name = (String)m_remote_user_data.get("last_name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Username is derived from the email with getUsernameFromEmail, and may be
				// replaced later by the username the server returns.
				String username = (result.email != null ? getUsernameFromEmail(result.email) : null);
				if (params.length > 2) {
					result.email_updates = params[2];
				}
				// With credentials, a new user is created by POST to users/user. Otherwise this is
				// a remote-provider sign-up that needs the email from the stored profile data and
				// a provider token.
				if ((result.email != null) && (result.password != null)) {
					String keys[] = { "first_name", "last_name", "username", "email", "password", "email_updates"};
					String values[] = { first_name, last_name, username, result.email, result.password, result.email_updates };
					array = RestClient.BISPost(AccountLoginActivity.this, "users/user", keys, values);
				} else {
					// Get email address for signup from the remote user data store.
					// Note m_remote_user_data must have a non-null value at this point.
					try {
						if (m_remote_user_data.has("email")) {
							result.email = (String)m_remote_user_data.get("email");
						}
						try {
							// The missing-email message follows the provider type, with the
							// Twitter message used for any type other than facebook or
							// google_plus.
							if (result.email == null || result.email.equals("")) {
								JSONArray errors = new JSONArray();
								if (m_remote_type != null && m_remote_type.equals("facebook")) {
									errors.add(getString(R.string.accountFacebookEmailMissing));
								} else if (m_remote_type != null && m_remote_type.equals("google_plus")) {
									errors.add(getString(R.string.accountGooglePlusEmailMissing));
								} else {
									errors.add(getString(R.string.accountTwitterEmailMissing));
								}
								result.errors = errors;
								array = null;
							} else {
								String token = getToken(m_remote_type);
								String keys[] = { "first_name", "last_name", "email", "remote_id", "remote_type", "remote_token"};
								String values[] = { first_name, last_name, result.email, m_remote_id, m_remote_type, token };
								array = RestClient.BISPut(AccountLoginActivity.this, "users/login", keys, values);
							}
				            
						} catch (UserRecoverableAuthException e) {
							// Google needs the user to grant access again. Its intent is started
							// on the UI thread under RC_RELOGIN, and onActivityResult then reruns
							// LoginTask.
							final Intent intent = e.getIntent();
							result.relogin = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startActivityForResult(intent, RC_RELOGIN);
								}
							});
							array = null;
						} catch (GoogleAuthException e) {
							e.printStackTrace();
							array = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						array = null;
					}
				}
				// Response shape: a second element holding an "Error" array means failure, while a
				// single object with "id" means success. For example,
				// [{"id":"42","user_data":[{"username":"ann"}]}] yields account id 42 with
				// username "ann".
				if ((array != null) && (array.size() > 0)) {
					if (array.size() > 1) {
						// Should be an error
						if (array.get(1) instanceof org.json.simple.JSONObject) {
							org.json.simple.JSONObject obj = (org.json.simple.JSONObject)array.get(1);
							if (obj.containsKey("Error")) {
								try {
									result.errors = (JSONArray)obj.get("Error");
									// Remove this entry from Facebook so the user can attempt another try
									if ((result.errors != null) && (result.errors.size() > 0)) {
										if (m_remote_type != null) {
											if (m_remote_type.equals("facebook")) {
												AccountInstance.revokeFacebook(AccountLoginActivity.this, null);
											} else if (m_remote_type.equals("google_plus")) {
												AccountInstance.revokeGooglePlus(AccountLoginActivity.this, mGoogleApiClient, null);
											}
										}
									}
								} catch (ClassCastException e) {
									e.printStackTrace();
								}
							}
						}
					} else if (array.get(0) instanceof org.json.simple.JSONObject) {
						org.json.simple.JSONObject obj = (org.json.simple.JSONObject)array.get(0);
						if (obj.containsKey("id")) {
							try {
								String user_id_value = obj.getString("id");
								long user_id = Long.parseLong(user_id_value);
								// Only a non-negative parsed id builds the account; a non-numeric
								// id throws and is caught, leaving no account.
								if (user_id >= 0) { // success
									if (obj.containsKey("user_data")) {
										JSONArray user_data = (JSONArray)obj.get("user_data");
										org.json.simple.JSONObject ud = (org.json.simple.JSONObject)user_data.get(0);
										username = ud.getString("username");
									}
									result.account = new BISAccount();
									result.account.first_name = first_name;
									result.account.last_name = last_name;
									result.account.email = result.email;
									result.account.username = username;
									result.account.id = user_id;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// After a successful sign-up through a provider, the new user id is linked to the
				// remote id via users/remote. An error here sets result.errors, and onPostExecute
				// checks errors first, so the account is not saved.
				if ((m_remote_id != null) && (m_remote_type != null) && (result.account != null) && (result.account.validate())) {
					// Add userId, remoteId and remoteType on a success
					String keys[] = { "user_id", "remote_id", "remote_type" };
					String values[] = { String.valueOf(result.account.id), m_remote_id, m_remote_type};
					JSONArray success = RestClient.BISPost(AccountLoginActivity.this, "users/remote", keys, values);
					if (success != null && success.size() > 0) {
						if (success.size() > 1) {
							// Should be an error
							if (success.get(1) instanceof org.json.simple.JSONObject) {
								org.json.simple.JSONObject obj = (org.json.simple.JSONObject)success.get(1);
								if (obj.containsKey("Error")) {
									try {
										result.errors = (JSONArray)obj.get("Error");
									} catch (ClassCastException e) {
										e.printStackTrace();
									}
								}
							}
						}
						
					}
				}
			} else { // Log in user
				String email;
				// Remote login needs both a token and an email. getToken only returns tokens for
				// facebook and google_plus, so for other types the server is not called; when no
				// email is stored, the provider's missing-email message is reported.
				if ((m_remote_id != null) && (m_remote_type != null)) {
					String token = null;
					email = null;
					try {
						token = getToken(m_remote_type);
						if ((m_remote_user_data != null) && (m_remote_user_data.has("email"))) {
							email = m_remote_user_data.getString("email");
						}
					} catch (final UserRecoverableAuthException e) {
						final Intent intent = e.getIntent();
						result.relogin = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
					        	startActivityForResult(intent, RC_RELOGIN);
							}
						});
					} catch (GoogleAuthException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if ((email != null) && (token != null)) {
						// Log in with email/token
						String keys[] = { "email", "remote_id", "remote_type", "remote_token"};
						String values[] = { email, m_remote_id, m_remote_type, token};
						array = RestClient.BISPut(AccountLoginActivity.this, "users/login", keys, values);
					} else {
						array = null;
						if (email == null) {
							// Missing email address
							JSONArray errors = new JSONArray();
							if (m_remote_type != null && m_remote_type.equals("facebook")) {
								errors.add(getString(R.string.accountFacebookEmailMissing));
							} else if (m_remote_type != null && m_remote_type.equals("google_plus")) {
								errors.add(getString(R.string.accountGooglePlusEmailMissing));
							} else {
								errors.add(getString(R.string.accountTwitterEmailMissing));
							}
							result.errors = errors;
						}
					}
				} else if ((result.email != null) && (result.password != null)) {
					String keys[] = { "login", "password"};
					String values[] = { result.email, result.password};
					array = RestClient.BISPost(AccountLoginActivity.this, "users/login", keys, values);
				} else {
					array = null;
				}

				if ((array != null) && (array.size() > 0)) {
					if (array.size() > 1) {
						// Should be an error
						if (array.get(1) instanceof org.json.simple.JSONObject) {
							org.json.simple.JSONObject obj = (org.json.simple.JSONObject)array.get(1);
							if (obj.containsKey("Error")) {
								try {
									JSONArray errors = (JSONArray)obj.get("Error");
									String error = null;
									if (errors != null && errors.size() > 0) {
										error = (String)errors.get(0);
									}
									// If the remote_id has not previously been registered, try to add it to the server.
									if (error != null && error.indexOf("Invalid remote id") >= 0) {
											org.json.simple.JSONObject remote = addRemote(m_remote_id, m_remote_type);
											if (remote != null && !remote.containsKey("relogin")) {
												result.account = new BISAccount();
												result.account.first_name = remote.getString("first_name");
												result.account.last_name = remote.getString("last_name");
												result.account.email = remote.getString("email");
												result.account.username = remote.getString("username");
												result.account.id = Long.parseLong(remote.getString("id"));
											} else if (remote != null && remote.containsKey("relogin")) {
												// Remote logins carry no email or password in the
												// result, so onPostExecute does not retry here; the
												// relogin continues through the RC_RELOGIN activity
												// result.
												result.relogin = true;
											} else {
												JSONArray rem_errors = new JSONArray();
												rem_errors.add(getString(R.string.accountRemoteFailed));
												result.errors = rem_errors;
												// Remove this entry from Facebook so the user can attempt another try
												if (m_remote_type != null) {
													if (m_remote_type.equals("facebook")) {
														AccountInstance.revokeFacebook(AccountLoginActivity.this, null);
													} else if (m_remote_type.equals("google_plus")) {
														AccountInstance.revokeGooglePlus(AccountLoginActivity.this, mGoogleApiClient, null);
													}
													
													// Clearing the remote pair makes a later LoginTask
													// with credentials take the email/password branch.
													m_remote_id = null;
													m_remote_type = null;													
												}
											}
									} else {
										result.errors = errors;
									}
								} catch (ClassCastException e) {
									e.printStackTrace();
								}
							}
						}
					} else if (array.get(0) instanceof org.json.simple.JSONObject) {
						org.json.simple.JSONObject obj = (org.json.simple.JSONObject)array.get(0);
						try {
							// Success shape is an object whose "user_data" array holds the user at
							// index 0. Any missing or mistyped part is caught, and an account that
							// fails validate() is dropped.
							org.json.simple.JSONArray user_array = (org.json.simple.JSONArray)obj.get("user_data");
							org.json.simple.JSONObject user_data = (org.json.simple.JSONObject)user_array.get(0);
							result.account = new BISAccount();
							result.account.first_name = user_data.getString("first_name"); 
							result.account.last_name = user_data.getString("last_name");
							result.account.email = user_data.getString("email");
							result.account.username = user_data.getString("username");
							result.account.id = Long.parseLong(user_data.getString("id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if ((result.account != null) && (result.account.validate() == false)) {
							result.account = null;
						}
					}
				}
				// Profile fields are fetched only after a successful login. Each entry with a
				// non-empty name and value is stored on the account, except download_status.
				if (result.account != null) {
					String keys[] = { "user_id" };
					String values[] = { String.valueOf(result.account.id)};
					array = RestClient.BISGet(AccountLoginActivity.this, "users/profile", keys, values);
					if ((array != null) && (array.size() > 0)) {
						Object obj = array.get(0);
						if (obj instanceof org.json.simple.JSONObject && ((org.json.simple.JSONObject)obj).containsKey("user_profile")) {
							try {
								org.json.simple.JSONObject json_obj = (org.json.simple.JSONObject)obj;
								org.json.simple.JSONArray profile_array = (org.json.simple.JSONArray)json_obj.get("user_profile");
								for (Object profile_obj : profile_array) {
									if (profile_obj instanceof org.json.simple.JSONObject) {
										org.json.simple.JSONObject ajson_obj = (org.json.simple.JSONObject)profile_obj;
										if (ajson_obj.containsKey("field_name") && ajson_obj.containsKey("field_value")) {
											String field_name = ajson_obj.getString("field_name");
											String field_value = ajson_obj.getString("field_value");
											if ((field_name != null) && (field_name.length() > 0)) {
												if (field_name.equals("download_status")) {
													// download_status is not stored as a profile value
												} else {
													if ((field_value != null) && (field_value.length() > 0)) {
														result.account.setProfileValue(field_name, field_value);
													}
												}
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// Runs whenever no error was recorded, including when the account is still null, for
			// example during a relogin.
			if (result.errors == null) {
				AccountInstance.sendProfileData(AccountLoginActivity.this, m_remote_user_data, result.account);
			}
			return result;
		}

		/**
		 * An error dialog, a successful finish and a credentialed retry exclude one another, and
		 * the progress state is cleared afterward in every case.
		 */
		@Override
		protected void onPostExecute(LoginResult result)
		{
			if (result.errors != null) {
				displayErrorDialog(result.errors);
			} else if (result.account != null && result.account.validate()) {
				AccountInstance.saveAccount(AccountLoginActivity.this, result.account);
				// The bundle must be stored before finish() so the authenticator response receives
				// it instead of a cancel.
				AccountLoginActivity.this.setAccountAuthenticatorResult(result.account.getBundle());
				Intent results_data = new Intent();
				// Return the request code that was passed in
				int request_code = getIntent().getIntExtra("request_code", -1);
				if (request_code >= 0) {
					results_data.putExtra("request_code", request_code);
				}
				AccountLoginActivity.this.setResult(RESULT_OK, results_data);
				EventBus.getDefault().postSticky(new DownloadAgreementLoginEvent());
				finish();
			} else if (result.relogin && (result.email != null) && (result.password != null)) {
				// Forcing login mode makes the retry post to users/login with the same credentials
				// instead of signing up again.
				m_signup = false;
				new LoginTask().execute(result.email, result.password);
			}
			AccountLoginActivity.this.isInProgress(false);
			
		}
		
		/**
		 * Facebook tokens come from the current session when logged in. Google tokens come from
		 * GoogleAuthUtil for the connected account, which may throw UserRecoverableAuthException.
		 * Any other type, a disconnected client or an IOException yields null.
		 */
		private String getToken(String type) throws UserRecoverableAuthException, GoogleAuthException
		{
			String token = null;
			if (type.equals("facebook")) {
				boolean is_logged_in = FacebookInstance.isLoggedIn(AccountLoginActivity.this);
				if (is_logged_in) {
					Session session = FacebookInstance.getSession(AccountLoginActivity.this);
					if (session != null) {
						token = session.getAccessToken();
					}
				}
			} else if (type.equals("google_plus")) {					
	            //get access token
	            if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
	                String acct_name = Plus.AccountApi.getAccountName(mGoogleApiClient);
	                try {
	                	token = GoogleAuthUtil.getToken(AccountLoginActivity.this, acct_name, "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile");
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
			}
			return token;
		}
		
		/**
		 * Tries to register the remote id by PUT to users/login with the stored email and a fresh
		 * token, returning the first user_data object on success. It needs both an email in
		 * m_remote_user_data and a token; otherwise json stays null.
		 */
		private org.json.simple.JSONObject addRemote(String remote_id, String remote_type)
		{
			org.json.simple.JSONObject json = null;
			boolean user_revoked = false;
			if ((remote_id != null) && (remote_type != null)) {
				String email = null;
				try {
					if ((m_remote_user_data != null) && (m_remote_user_data.has("email"))) {
						email = (String)m_remote_user_data.get("email");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (email != null) {
					String token = null;
					try {
						token = getToken(remote_type);
					} catch (UserRecoverableAuthException e) {
						final Intent intent = e.getIntent();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
					        	startActivityForResult(intent, RC_RELOGIN);
							}
						});
						user_revoked = true;
					} catch (GoogleAuthException e) {
						e.printStackTrace();
					}
					if (token != null) {
						String keys[] = { "email", "remote_id", "remote_type", "remote_token" };
						String values[] = { email, remote_id, remote_type, token };
						JSONArray array = RestClient.BISPut(AccountLoginActivity.this, "users/login", keys, values);
						if (array != null) {
							try {
								org.json.simple.JSONObject obj = (org.json.simple.JSONObject)array.get(0);
								JSONArray data = (org.json.simple.JSONArray)obj.get("user_data");
								if ((data != null) && (data.size() > 0)) {
									json =(org.json.simple.JSONObject)data.get(0); 
								}
							} catch (Exception e) {
								// fail silently
							}
						}
					}
				}
			}
			
			// User has to relogin, so call Revoke if it was a failure, but don't call Revoke if it was a relogin 
			if ((json == null) && (remote_type != null) && (user_revoked == false)) {
				if (remote_type.equals("facebook")) {
					AccountInstance.revokeFacebook(AccountLoginActivity.this, null);
				} else if (remote_type.equals("google_plus")) {
					AccountInstance.revokeGooglePlus(AccountLoginActivity.this, mGoogleApiClient, null);
					mGoogleApiClient.disconnect();
				}
			}
			// This needs to be returned to trigger a relogin
			if (user_revoked) {
				// The marker object tells the caller to set relogin rather than report an error.
				json = new org.json.simple.JSONObject();
				json.put("relogin", true);
			}
			return json;
		}
	
		/**
		 * Takes the part before the first '@' and appends the current time in milliseconds; for
		 * example, a local part "ann" with a clock value of 123456 gives "ann123456". Returns null
		 * when the email has no '@'.
		 */
		private String getUsernameFromEmail(String email)
		{
			String username = null;
			if (email != null && email.contains("@")) {
				username = email.substring(0, email.indexOf("@"));
				username += String.valueOf(new Date().getTime());
			}
			return username;
			
		}
		
		@Override
		protected void onPreExecute()
		{
			// Disables the login menu item before the background work starts.
			AccountLoginActivity.this.isInProgress(true);
		}
		
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////
	///// END TASK


	private class AccountListener implements OnAccountsUpdateListener
	{
		/**
		 * Runs on every account change and once at registration. Saving the account after a
		 * successful login therefore starts the annotation download service, provided the saved
		 * account's download is not complete.
		 */
		@Override
		public void onAccountsUpdated(Account[] accounts)
		{
			BISAccount acct = AccountInstance.getAccount(AccountLoginActivity.this);
			// Start the annotation download if the account's download is not complete yet.
			if ((acct != null) && (acct.isDownloadComplete() == false)) {
				AnnotationDownloadService.startDownload(AccountLoginActivity.this);
			}
		}
	}


}
