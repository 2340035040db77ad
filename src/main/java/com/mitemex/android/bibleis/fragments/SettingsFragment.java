/*
 * Shows the settings screen and routes each tapped row to another screen, a dialog, the market app
 * or a service. setupView attaches this fragment as click listener to every row; in test builds
 * only, it also wires a debug checkbox and a download button. onResume calls showLoginStatus to
 * switch the account text and rows between logged-in and logged-out states, and onActivityResult
 * calls it again for request 403. The display language row is started with request 702. Its result
 * is saved as display_language before localization is forced and the host activity restarted.
 * Results for any other request code go to the active Facebook session.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountActivity;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.BaseActivity;
import com.mitemex.android.bibleis.activity.DisplayLanguageActivity;
import com.mitemex.android.bibleis.activity.OnboardingActivity;
import com.mitemex.android.bibleis.activity.SupportActivity;
import com.mitemex.android.bibleis.activity.TextSettingsActivity;
import com.mitemex.android.bibleis.services.DataUpdateService;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.Constants;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.flurry.android.FlurryAgent;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Takes no arguments; all state comes from the layout, shared preferences and account data.
	 */
	public static SettingsFragment newInstance()
	{
		SettingsFragment f = new SettingsFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		setupView(view);

		trackPageView("settings");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		FlurryAgent.logEvent("/settings");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// reinflate the layout
		reinflateView(R.layout.fragment_settings);
	}

	@Override
	protected void setupView(View view) 
	{
		// One variable is reused for each row. Every one of these ids must exist in
		// fragment_settings or setOnClickListener throws, whereas the version text and debug views
		// below are null-checked.
		RelativeLayout row1 = null;
		row1 = (RelativeLayout) view.findViewById(R.id.settings_onboarding_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_language_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_text_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_about_bible_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_review_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_support_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_account_row);
		row1.setOnClickListener(this);
		row1 = (RelativeLayout) view.findViewById(R.id.settings_signup_row);
		row1.setOnClickListener(this);

		TextView versionText = (TextView) view.findViewById(R.id.version_text);
		if (versionText != null) {
			// Prefixes the version name with v, so a version name of 3.2 is shown as v3.2.
			String text = "v" + GlobalResources.getVersionName(getActivity());
			versionText.setText(text);
		}

		GlobalResources.setSuperscripts((TextView) view.findViewById(R.id.language_select_bottom_text));
		GlobalResources.setSuperscripts((TextView) view.findViewById(R.id.settings_text_bottom_text));

		// bo is true only for TEST_BUILD. It decides whether the debug row and the debug download
		// button are shown or set to GONE.
		boolean bo = GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD;

		RelativeLayout debugLayout = (RelativeLayout) view.findViewById(R.id.settings_debug_row);
		if (debugLayout != null) {
			debugLayout.setVisibility(bo ? View.VISIBLE : View.GONE);
			if (bo) {
				CheckBox debugBox = (CheckBox) view.findViewById(R.id.settings_debug_checkbox);
				if (debugBox != null) {
					// The box is set from debug_mode (default false) before the listener is
					// attached, so restoring the stored state does not fire onCheckedChanged. If
					// anything here throws, the box keeps its layout state and gets no listener.
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						boolean isChecked = prefs.getBoolean("debug_mode", false);
						debugBox.setChecked(isChecked);
						debugBox.setOnCheckedChangeListener(this);
					}
					catch (Exception e) {}
				}
			}
		}

		Button button = (Button) view.findViewById(R.id.settings_debug_download_button);
		if (button != null) {
			button.setVisibility(bo ? View.VISIBLE : View.GONE);
			if (bo) {
				button.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.settings_title);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		showLoginStatus();
	}
	
	/**
	 * Returns at once when the fragment is detached or has no view, so onResume and
	 * onActivityResult can call it at any point. Logged in: shows the account name and account
	 * info and hides the sign-up row and footer. Logged out: the reverse, with a not-logged-in
	 * message. A NullPointerException from a missing view is swallowed, which can leave the rows
	 * only partly switched.
	 */
	protected void showLoginStatus()
	{
		TextView accountName;
		RelativeLayout signUpLayout;
		View accountInfo;
		FrameLayout resetPassLayout;
		
		FragmentActivity activity = getActivity();
		View view = getView();
		if (activity == null || view == null) return;
		
		try{
			accountName		= (TextView)view.findViewById(R.id.settings_bible_is_account_text);
			signUpLayout 	= (RelativeLayout)view.findViewById(R.id.settings_signup_row);
			accountInfo 	= view.findViewById(R.id.settings_account_info_layout);			
			
			resetPassLayout	= (FrameLayout)view.findViewById(R.id.logged_in_status_footer);
			if (AccountInstance.isLoggedIn(activity)){
				accountName.setText(AccountInstance.getAccountName(activity));
				signUpLayout.setVisibility(View.GONE);
				resetPassLayout.setVisibility(View.GONE);
				accountInfo.setVisibility(View.VISIBLE);
				
			}else{
				accountName.setText(R.string.reg_cloud_are_not_logged);
				signUpLayout.setVisibility(View.VISIBLE);
				resetPassLayout.setVisibility(View.VISIBLE);
				accountInfo.setVisibility(View.GONE);
			}
			
		}catch(NullPointerException e){}							
	}
	
	/**
	 * Adds /language/<code> when the device language is known and ?version=<name> when the version
	 * is known. For example, code es and version 3.2 give the base plus /language/es?version=3.2.
	 * With both null the base is returned as is.
	 */
	private String getAboutUrl()
	{
		String url = "http://scripture.example/mobile/about";
		
		String code = GlobalResources.getDeviceLanguage();
		if (code != null) {
			url = url + "/language/" + code; 
		}

		String version = GlobalResources.getVersionName(getActivity());
		if (version != null) {
			url = url + "?version=" + version;
		}

		return url;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		FragmentActivity  activity = getActivity();
		if (activity == null) return;
		
		// Request 403 only refreshes the login views; the result data is not read.
		if (requestCode == 403)
		{
			showLoginStatus();
		}else if (requestCode == 702){
				//Refresh UI when the display language changes.
				if (data != null){
					//Because is first returned by DisplayLanguageActivity this Pref must be updated 
					PreferenceManager
					.getDefaultSharedPreferences(activity)
					.edit().putString("display_language", data.getStringExtra("lang_code"))
					.commit();//commit() need to be sure preference is saved
					
					// Reads the same extra that was just stored under display_language.
					String code = data.getStringExtra("lang_code");
					GlobalResources.forceLocalization(activity, code);
					// If the host is not a BaseActivity the cast throws and is ignored, so the
					// preference and localization are updated but the screen is not restarted.
					try{
						BaseActivity baseActivity = (BaseActivity) activity;
						baseActivity.restart();
					}catch(Exception e){}
				}
		} else { // pass on to Facebook
			// With no active session the result is dropped.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(activity, requestCode, resultCode, data);
			}
		}
	}


	@Override
	public void onClick(View v)
	{
		Activity activity = getActivity();
		if (activity == null) return;
		
		switch (v.getId())
		{
		case R.id.settings_onboarding_row:
			Intent onboarding = new Intent(activity, OnboardingActivity.class);
			startActivity(onboarding);
			break;
		case R.id.settings_language_row:
			Intent intent = new Intent(activity, DisplayLanguageActivity.class);
			// Started for result with 702 so that onActivityResult can store and apply the chosen
			// language.
			startActivityForResult(intent, 702);
			break;
		case R.id.settings_text_row:
			Intent text = new Intent(activity, TextSettingsActivity.class);
			startActivity(text);
			break;
		case R.id.settings_about_bible_row:
			String url = getAboutUrl();
			// The About page is opened through a link warning dialog, not launched directly.
			GlobalResources.showLinkWarningDialog(getActivity(), url);
			break;
		case R.id.settings_review_row:
			// When no app can handle the market URI, startActivity throws and an error alert is
			// shown instead.
			try {
				Uri uri = Uri.parse(GlobalResources.getMarketURI(activity));
				Intent market = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(market); 
			} 
			catch (Exception e) {
				AlertDialogStatic.showSimpleAlertDialog(activity, getString(R.string.no_market_for_rating_error),
						getString(R.string.oops), getString(R.string.ok));
			}
			break;
		case R.id.settings_support_row:
			Intent support = new Intent(activity, SupportActivity.class);
			activity.startActivity(support);
			break;
		case R.id.settings_account_row:
			// Logged in opens account details, otherwise the login screen. The sign-up row below
			// opens the same login screen with account_sign_up set to true.
			if (AccountInstance.isLoggedIn(activity)){
				Intent accountInfo = new Intent(activity, AccountActivity.class);
				activity.startActivity(accountInfo);
			} else {
				//If user is not logged in, goes to LoginActivity
				Intent accountLogin = new Intent(activity, AccountLoginActivity.class);
				activity.startActivity(accountLogin);
			}
			break;
		case R.id.settings_signup_row:
			Intent accountSignup = new Intent(activity, AccountLoginActivity.class).putExtra("account_sign_up", true);
			startActivity(accountSignup);
			break;
		case R.id.settings_debug_download_button:
	        // Only reachable in test builds, because the button gets this listener only when bo is
	        // true.
	        DataUpdateService.startBookDataUpdate(activity);
			break;
		}
	}

	/**
	 * For the debug checkbox, stores debug_mode with commit(), which writes synchronously, so the
	 * value is saved before UpdateBannerTask starts. For any other id an editor is opened but
	 * nothing is written.
	 */
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) 
	{
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		int id = checkBox.getId();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();

		if (id == R.id.settings_debug_checkbox) {
			String keyName = "debug_mode";
			editor.putBoolean(keyName, isChecked);
			editor.commit();

			new DataUpdateService.UpdateBannerTask(activity).execute();
		}
	}
}
