/*
 * Lets the user sign in to or out of Facebook through the FacebookInstance helpers, open a page
 * link, and turn an auto-share preference on or off. onCreate registers the listeners only when
 * the network check passes, then showLoginStatus sets the button text and stores a Boolean tag on
 * the button. onClick later reads that tag to choose between a logout confirmation and a login
 * whose callback saves the user info. The auto-share choice is kept under the "auto_share" key in
 * the default SharedPreferences and is read back to set the checkbox.
 */
package com.mitemex.android.bibleis.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.FacebookInstance;
import com.mitemex.android.bibleis.utils.GlobalResources;

/**
 * FacebookLoginActivity implements the Facebook Sign In.
 */
public class FacebookLoginActivity extends BaseActivity
									implements View.OnClickListener,
											   CompoundButton.OnCheckedChangeListener
{

	/**
	 * onCreate initializes the layout.
	 * @param savedInstanceState Bundle
	 */
	 public void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.facebook_login_activity);
		 // The listeners are wired only when there is a network connection. Without one, the
		 // button still gets its text from showLoginStatus below, but clicks on it do nothing.
		 if (GlobalResources.checkNetworkWithError(this)) {
			 Button button = (Button) findViewById(R.id.loginout_button);
			 button.setOnClickListener(this);
			 RelativeLayout facebook_page = (RelativeLayout) findViewById(R.id.facebook_page);
			 facebook_page.setOnClickListener(this);
			 CheckBox chkbox_auto_share = (CheckBox) findViewById(R.id.chkbox_auto_share);
			 chkbox_auto_share.setOnCheckedChangeListener(this);
			 SharedPreferences shr_prefs = PreferenceManager.getDefaultSharedPreferences(this);
			 // The listener is registered before setChecked. If the stored value is true, the
			 // state changes from the default unchecked, so onCheckedChanged runs and commits the
			 // same value again.
			 chkbox_auto_share.setChecked(shr_prefs.getBoolean("auto_share", false));
		 }
		 initActionBar();
		 // This runs whatever the network result was, so the button text and tag always match the
		 // current login state.
		 showLoginStatus();
	 }
	 
	 /**
	  * onOptionsItemSelected
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
		 // The Up/home item closes the screen, and the item is still passed on to the base class.
		 if (item.getItemId() == android.R.id.home) {
			 finish();
		 }
		 return super.onOptionsItemSelected(item);
	 }
	 
	 /**
	  * onActivityResult method is for handling Facebook Login activity.
	  * It passes the result on to the active Facebook session.
	  */
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		  // The result is forwarded to the active Facebook session so the login started in onClick
		  // can finish and its status callback can run.
		  Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	 }
	 
	 /**
	  * showLoginStatusAsync is for setting the Login/Out button to the correct state
	  */
	 public void showLoginStatusAsync() 
	 {
		 // The Handler is bound to the calling thread's looper, so showLoginStatus runs later on
		 // that thread rather than inside the current call.
		 final Handler handler = new Handler();		// Handle display of login status
		 handler.post(new Runnable() {
			 @Override public void run() {
				 showLoginStatus();
			 }
		 });
	 }

	 /**
	  * showLoginStatus sets whether FB is logged in or out, and displays appropriate text
	  */
	 private void showLoginStatus()
	 {
		 Button button = (Button) findViewById(R.id.loginout_button);
		 // One login check drives both the name label and the button, so the two cannot disagree
		 // within a single refresh.
		 boolean flag = FacebookInstance.isLoggedIn(this);
		 showLoggedInName(flag);			// Show logged in user name
		 if (button != null) {
			 button.setText(flag ? R.string.AuthorizeUser_L_OutBtn : R.string.AuthorizeUser_L_InBtn);
			 // The tag records the state that was displayed. onClick reads it to decide between
			 // logout and login, so the action matches the label the user saw.
			 button.setTag(Boolean.valueOf(flag));
		 }
	 }
	 
	 /**
	  * showLoggedInName
	  * 
	  * @param isLoggedIn
	  */
	 protected void showLoggedInName(boolean isLoggedIn)
	 {
		 TextView view = (TextView) findViewById(R.id.text_logged_in_name);
		 if (view != null) {
			 view.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
			 if (isLoggedIn) {
				 String name = FacebookInstance.getCurrentUsername(this);
				 String str = getString(R.string.LoggedIn_txt);
				 // The "%{REPL}" marker in the resource text is replaced with the current user
				 // name.
				 str = str.replace("%{REPL}", name);
				 view.setText(str);
			 }
		 }

	 }
	 
	 /**
	  * showProgress shows the progress bar
	  * 
	  * @param isInProgress
	  */
	 public void showProgress(boolean isInProgress)
	 {
		 // This only delegates to the base activity's progress handling.
		 super.isInProgress(isInProgress);
	 }
	 
	 /**
	  * confirmLogout shows an alert dialog, asking user to confirm they wish to logout.
	  */
	 private void confirmLogout()
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 String message = getString(R.string.LogoutConfirmation);
		 // The same "%{REPL}" marker is used here, filled with the fixed service name instead of a
		 // user name.
		 message = message.replace("%{REPL}", "Facebook");
		 builder.setMessage(message)
		 		.setCancelable(true)
		 		.setIcon(android.R.drawable.ic_dialog_alert)
		 		.setTitle(R.string.yes_or_no)
		 		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id) {
		 				// Logout happens only on the positive button. The negative button just
		 				// closes the dialog.
		 				FacebookInstance.logOut(FacebookLoginActivity.this);
		 				dialog.dismiss();
		 			}
		 		})
		 		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() { 
		 			public void onClick(DialogInterface dialog, int id) { 
		 				dialog.dismiss();	
		 			}
       		});
		 builder.create().show();		// Create and show dialog
	 }

	 /**
      * Facebook onClick
      * @param view
      */
	 public void onClick(View view)
	 {
		 switch (view.getId()) {
		 case R.id.loginout_button:
			 if (GlobalResources.checkNetworkWithError(this)) {
				 Object tag = view.getTag();
				 // A button without a Boolean tag, for example before showLoginStatus has run,
				 // ignores the click.
				 if ((tag == null) || !(tag instanceof Boolean)) {
					 return;
				 }
				 boolean logged_in = ((Boolean) tag).booleanValue();
				 if (logged_in)
				 	confirmLogout();
				 else {
					 FacebookInstance.login(this, new Session.StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
						        // An opened session stores the user's info, and a failed login
						        // shows an error dialog. Any other session state is ignored here.
						        if (state == SessionState.OPENED) {
								FacebookInstance.saveUserInfo(FacebookLoginActivity.this);
						      } else if (state == SessionState.CLOSED_LOGIN_FAILED){
						        // Show a message to the user
						    	  AlertDialogStatic.showSimpleAlertDialog(FacebookLoginActivity.this, "", 
						    			  getString(R.string.facebook_authorize_from_browser_error_message), getString(R.string.facebook_error));
						      }
						}
					});
				 }
			 }
			 break;
		 case R.id.facebook_page:
			 if (GlobalResources.checkNetworkWithError(this)) {
				 // The page is opened through a warning dialog and only when the network check
				 // passes.
				 GlobalResources.showLinkWarningDialog(this, "https://www.facebook.com/ExamplePage");
			 }
			 break;
		 default:
			 break;
		 }
	 }

	 /**
      * onCheckedChanged listens for when the check box is clicked
      * 
      * @param buttonView
      * @param isChecked
      */
	 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	 {
		 int id = buttonView.getId();
	     final SharedPreferences shr_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 SharedPreferences.Editor editor = shr_prefs.edit();
		 switch (id) {
		 case R.id.chkbox_auto_share:
			 // commit writes the preference synchronously. This is the value onCreate reads back
			 // into the checkbox.
			 editor.putBoolean("auto_share", isChecked);
			 editor.commit();
			 break;
		 }
	 }

}
