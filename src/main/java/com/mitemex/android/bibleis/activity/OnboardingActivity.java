/*
 * Shows a welcome screen whose single button opens LanguageActivity with "from_onboarding" set. It
 * closes itself once that picker returns RESULT_OK, and stays up if the picker is cancelled.
 * onboardingComplete is a static helper that clears the "show_onboarding" flag in the default
 * shared preferences.
 */
package com.mitemex.android.bibleis.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mitemex.android.bibleis.R;

public class OnboardingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Identifies the picker's reply in onActivityResult.
	 */
	private static final int REQUEST_ONBOARDING_PICKER = 902;

	@Override 
	public void onCreate(Bundle state) {
		
		// A window feature has to be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(state);
		hideActionBar();
		setContentView(R.layout.onboarding_welcome);
		Button button = (Button) findViewById(R.id.welcome_select_bible);
		button.setOnClickListener(this);
	}
	
	private void selectBible() {
		Intent intent = new Intent(this, LanguageActivity.class);
		intent.putExtra("from_onboarding", true);
		startActivityForResult(intent, REQUEST_ONBOARDING_PICKER);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
	        case REQUEST_ONBOARDING_PICKER:
	        	if (resultCode == RESULT_OK) {
	        		finish();
	        	}
	            break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.welcome_select_bible:
				selectBible();
				break;
		}
	}
	
	public static void onboardingComplete(Context context) {
    	SharedPreferences first_load = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = first_load.edit();
    	// commit writes synchronously, so the flag is stored before the caller continues.
    	editor.putBoolean("show_onboarding", false);
    	editor.commit();
    }
	
}
