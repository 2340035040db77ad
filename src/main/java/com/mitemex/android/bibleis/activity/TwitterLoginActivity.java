/*
 * Lets the user log in to or out of Twitter and choose whether to follow the app's account. The
 * screen swaps between a logged-out form and a logged-in message through isLoggedIn, which first
 * runs once the options menu exists because it also retitles the login menu item. Network work
 * runs in three AsyncTasks: TwitterLoginTask signs in with the typed credentials,
 * UpdateUsernameTask fills the logged-in message, and GetTwitterInfoTask sets the follow check box
 * from the account's follow state. The check box choice is applied only in onStop, and
 * m_follow_on_finish carries a fresh login through to that follow check so the box starts ticked.
 */
package com.mitemex.android.bibleis.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.TwitterInstance;

public class TwitterLoginActivity extends BaseActivity {
	
	/**
	 * Set by TwitterLoginTask when a login attempt leaves the user logged in; GetTwitterInfoTask
	 * then ticks the box once if the account is not yet followed and clears the flag.
	 */
	private boolean m_follow_on_finish = false;
	/**
	 * Mirrors the last state passed to isLoggedIn and decides whether the menu item starts a login
	 * or asks to log out.
	 */
	private boolean m_logged_in = false;
	/**
	 * Null until onCreateOptionsMenu runs, which is why most users of it check for null first.
	 */
	private MenuItem m_login_menu_item = null;
	
	/**
	 * - Sets the layout
	 * - Initializes the action bar
	 * - Checks for network status
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_login);
		initActionBar();
		
		GlobalResources.setSuperscripts((TextView) findViewById(R.id.not_logged_in_text));
		
		// Without a connection the check box and both fields start disabled; isLoggedIn later sets
		// the check box from the login state instead.
		boolean is_network_connected = GlobalResources.checkNetworkWithError(this);

		TextView instructions = (TextView) findViewById(R.id.instructions_text);
		if (instructions != null)
			instructions.setText(R.string.twitter_instructions);
		
		CheckBox check_box = (CheckBox) findViewById(R.id.follow_check_box);
		check_box.setEnabled(is_network_connected);
		
		((EditText)findViewById(R.id.username_field)).setEnabled(is_network_connected);
		((EditText)findViewById(R.id.password_field)).setEnabled(is_network_connected);
	}
	
	/**
	 * Inflates the menu and updates the screen for the current login state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.twitter_login, menu);
		m_login_menu_item = menu.findItem(R.id.menu_login);
		// Login state is applied here rather than in onCreate because isLoggedIn needs the menu
		// item to set its title and enabled state.
		isLoggedIn(TwitterInstance.isLoggedIn(this));
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Press back with the back arrow, log in with the login button, or log out with the logout button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menu_item_id = item.getItemId();
		if (menu_item_id == android.R.id.home) {
			finish();
			
		} else if (menu_item_id == R.id.menu_login) {
			// One menu item serves both actions: when logged in it asks for logout confirmation,
			// otherwise it starts a login only if the network check passes.
			if (m_logged_in) {
				confirmLogout();
			} else if (GlobalResources.checkNetworkWithError(this)) {
				new TwitterLoginTask().execute();
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Follows or unfollows the app's Twitter account to match the check box.
	 */
	@Override
	protected void onStop() {
		// Follow state is pushed only when logged in with the box enabled, so a box disabled by a
		// pending GetTwitterInfoTask or a logged-out state never changes who is followed.
		CheckBox check_box = (CheckBox) findViewById(R.id.follow_check_box);
		if (check_box != null) {
			if (TwitterInstance.isLoggedIn(this) && check_box.isEnabled()) {
				TwitterInstance.followBibleIs(this, check_box.isChecked());
			}
		}
		
		super.onStop();
	}
	
	/**
	 * Disable username and password fields while the network request is running
	 */
	@Override
	public void isInProgress(boolean is_in_progress) {
		// Hiding the menu item while a task runs keeps a second login or logout from being started
		// mid-request.
		m_login_menu_item.setVisible(!is_in_progress);
		EditText m_username = (EditText) findViewById(R.id.username_field);
		EditText m_password = (EditText) findViewById(R.id.password_field);
		if ((m_username != null) && (m_password != null)) {
			m_username.setEnabled(!is_in_progress);
			m_password.setEnabled(!is_in_progress);
		}
		
		super.isInProgress(is_in_progress);
	}
	
	/**
	 * Changes the appearance of the initial screen which is shown when the user is logged out.
	 * If we've just logged in, also check whether the app's Twitter account is followed.
	 */
	private void isLoggedIn(boolean is_logged_in) {
		// When logged in, this starts both UpdateUsernameTask and GetTwitterInfoTask; when logged
		// out, it finishes by letting checkLoginEnabled decide whether the menu item is usable.
		m_logged_in = is_logged_in;
		
		RelativeLayout login_fields = (RelativeLayout) findViewById(R.id.login_fields);
		RelativeLayout login_button = (RelativeLayout) findViewById(R.id.login_button_layout);
		TextView m_logged_in_text = (TextView) findViewById(R.id.logged_in_text);
		TextView m_logged_out_text = (TextView) findViewById(R.id.not_logged_in_text);
		
		if ((login_fields != null) && (login_button != null) && 
			(m_logged_in_text != null) && (m_logged_out_text != null)) {
			login_fields.setVisibility(is_logged_in ? View.INVISIBLE : View.VISIBLE);
			login_button.setVisibility(is_logged_in ? View.INVISIBLE : View.VISIBLE);
			m_logged_out_text.setVisibility(is_logged_in ? View.INVISIBLE : View.VISIBLE);
			m_logged_in_text.setVisibility(is_logged_in ? View.VISIBLE : View.INVISIBLE);
			
			if (is_logged_in)
				new UpdateUsernameTask().execute();
			
			// Pressing Done in either field starts a login without consulting the menu item's
			// enabled state; TwitterLoginTask itself returns UNKNOWN_ERROR without a request when
			// either field is blank.
			TextView.OnEditorActionListener editor_listener = new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		            	new TwitterLoginTask().execute();
		                return true;
		            }
		            return false;
		        }
			};
			
			EditText m_username = (EditText) findViewById(R.id.username_field);
			EditText m_password = (EditText) findViewById(R.id.password_field);
			if ((m_username != null) && (m_password != null)) {
				m_username.setOnEditorActionListener(editor_listener);
				m_password.setOnEditorActionListener(editor_listener);
				// Blank-field watchers are attached only in the logged-out state, where the menu
				// item means login.
				if (!is_logged_in) {
					m_username.addTextChangedListener(m_text_watcher);
					m_password.addTextChangedListener(m_text_watcher);
				}
			}
		}
		
		if (m_login_menu_item != null) {
			if (is_logged_in) {
				m_login_menu_item.setTitle(R.string.menu_logout);
				// When logged in the item is always enabled so logout stays reachable; the
				// logged-out enabled state comes from checkLoginEnabled at the end of this method.
				m_login_menu_item.setEnabled(true);
			} else {
				m_login_menu_item.setTitle(R.string.menu_login);
			}
		}
		
		CheckBox check_box = (CheckBox) findViewById(R.id.follow_check_box);
		if (check_box != null)
			check_box.setEnabled(is_logged_in);
		
		if (is_logged_in)
			new GetTwitterInfoTask(this).execute();
		else
			checkLoginEnabled();
	}
	
	/** Listens for user changes to make sure the Twitter username and password are not blank */
	private TextWatcher m_text_watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// The watcher stays attached after login, so it ignores edits once logged in, such as
			// GetTwitterInfoTask writing the username into the field, which would otherwise
			// disable the logout item.
			if (!TwitterInstance.isLoggedIn(TwitterLoginActivity.this))
				checkLoginEnabled();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};
	
	/** Enables or disables the login button based on state of the username and password field */
	private void checkLoginEnabled() {
		EditText m_username = (EditText) findViewById(R.id.username_field);
		EditText m_password = (EditText) findViewById(R.id.password_field);
		
		final boolean is_network_connected = GlobalResources.checkForNetworkConnectivity(this);
		
		if ((m_username != null) && (m_password != null) && (m_login_menu_item != null)) {
			String user = m_username.getText().toString().trim();
			String pass = m_password.getText().toString().trim();
			// Both trimmed values must be non-empty and the network up; e.g. username "  " trims
			// to "" and leaves the item disabled even with a password typed.
			boolean enabled = is_network_connected && ((user != null) && (!user.equals("")) && (pass != null) && (!pass.equals("")));
			m_login_menu_item.setEnabled(enabled);
		}
	}
	
	/** Asks the user to confirm a logout */
	private void confirmLogout() {
		// The resource's "%{REPL}" placeholder receives the service name; only the confirm button
		// has a listener, which logs out and then closes the activity.
		String message = getString(R.string.confirm_logout).replace("%{REPL}", "Twitter");
		DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TwitterInstance.logOut(TwitterLoginActivity.this);
				dialog.dismiss();
				finish();
			}
		};
		
		AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this,
			getString(R.string.log_out),
			message,
			android.R.drawable.ic_dialog_alert,
			getString(R.string.yes),
			getString(R.string.cancel),
			dialog_listener);
	}
	
	/** Gets the logged-in Twitter username */
	private class UpdateUsernameTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// A null username gives a null result, which onPostExecute passes to setText, leaving
			// the logged-in text empty.
			String username = TwitterInstance.getCurrentUsername(TwitterLoginActivity.this);
			if (username != null)
				return getString(R.string.logged_in_text).replace("%{REPL}", username);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			TextView logged_in_text = (TextView) findViewById(R.id.logged_in_text);
			if (logged_in_text != null)
				logged_in_text.setText(result);
		}
		
	}
	
	/** Logs into Twitter */
	private class TwitterLoginTask extends AsyncTask<Void, Void, TwitterInstance.LoginResult> {

		@Override
		protected TwitterInstance.LoginResult doInBackground(Void... arg0) {
			EditText m_username = (EditText) findViewById(R.id.username_field);
			EditText m_password = (EditText) findViewById(R.id.password_field);
			// The result stays UNKNOWN_ERROR, and logIn is never called, when either field is
			// missing or its trimmed text is empty.
			TwitterInstance.LoginResult result = TwitterInstance.LoginResult.UNKNOWN_ERROR;
			if ((m_username != null) && (m_password != null)) {
				String threadsafe_username = m_username.getText().toString().trim();
				String threadsafe_password = m_password.getText().toString().trim();
				if ((threadsafe_username != null) && (!threadsafe_username.equals(""))
						&& (threadsafe_password != null) && (!threadsafe_password.equals(""))) {
					result = TwitterInstance.logIn(TwitterLoginActivity.this, threadsafe_username, threadsafe_password);
				}
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			isInProgress(true);
		}
		
		@Override
		protected void onPostExecute(TwitterInstance.LoginResult result) {
			isInProgress(false);
			// The logged-in state comes from TwitterInstance rather than from the result and
			// drives the screen and m_follow_on_finish; the result only picks the message, and any
			// other result value shows none.
			boolean logged_in = TwitterInstance.isLoggedIn(TwitterLoginActivity.this);
			m_follow_on_finish = logged_in;
			isLoggedIn(logged_in);
			if (result != null) {
				if (result == TwitterInstance.LoginResult.OK) {
					Toast.makeText(TwitterLoginActivity.this, R.string.twitter_login_ok, Toast.LENGTH_SHORT).show();
				} else if (result == TwitterInstance.LoginResult.BAD_LOGIN) {
					AlertDialogStatic.showSimpleAlertDialog(TwitterLoginActivity.this,
							TwitterLoginActivity.this.getString(R.string.login_error),
							TwitterLoginActivity.this.getString(R.string.bad_username_password),
							TwitterLoginActivity.this.getString(R.string.ok));
				} else if (result == TwitterInstance.LoginResult.UNKNOWN_ERROR) {
					AlertDialogStatic.showSimpleAlertDialog(TwitterLoginActivity.this,
							TwitterLoginActivity.this.getString(R.string.login_error),
							TwitterLoginActivity.this.getString(R.string.unknown_error),
							TwitterLoginActivity.this.getString(R.string.ok));
				}
			}
			
			// A caller can pass the boolean extra "close_when_finished" so the screen closes
			// itself after a successful login.
			if (logged_in && getIntent().getBooleanExtra("close_when_finished", false))
				finish();
		}
		
	}
	
	/** Gets Twitter info such as logged-in username and whether the app's account is followed */
	private class GetTwitterInfoTask extends TwitterInstance.CheckIfFollowingBibleIsTask {
		public GetTwitterInfoTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onProgressUpdate(String... strings) {
			// A progress update carrying exactly one string is taken as the username and written
			// into the username field.
			if ((strings != null) && (strings.length == 1)) {
		        EditText username_field = (EditText) findViewById(R.id.username_field);
		        if (username_field != null)
		        	username_field.setText(strings[0]);
			}
		}
		
		@Override
		protected void onPreExecute() {
			CheckBox check_box = (CheckBox) findViewById(R.id.follow_check_box);
			if (check_box != null)
				check_box.setEnabled(false);
			isInProgress(true);
		}
		
		@Override
		protected void onPostExecute(TwitterInfoResult result) {
			isInProgress(false);
			CheckBox check_box = (CheckBox) findViewById(R.id.follow_check_box);
			if (check_box != null) {
				// Any result other than these three leaves the box disabled as onPreExecute left
				// it; the tick set here only changes the real follow state when onStop runs.
				if (result == TwitterInfoResult.LOGGED_OUT) {
					check_box.setEnabled(false);
					check_box.setChecked(false);
				} else if (result == TwitterInfoResult.FOLLOWING) {
					check_box.setEnabled(true);
					check_box.setChecked(true);
				} else if (result == TwitterInfoResult.NOT_FOLLOWING) {
					check_box.setEnabled(true);
					if (m_follow_on_finish) {
						check_box.setChecked(true);
						m_follow_on_finish = false;
					} else {
						check_box.setChecked(false);
					}
				}
			}
		}
		
	}
}
