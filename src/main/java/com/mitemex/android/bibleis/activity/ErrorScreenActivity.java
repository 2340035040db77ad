/*
 * Shows an error screen with three buttons handled by one onClick switch. One opens the app's
 * store page, one opens NavigationActivity on its support view, and one calls
 * GlobalResources.showAppDetails. The Up arrow closes the screen.
 */
package com.mitemex.android.bibleis.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;

/**
 * @file - ErrorScreenActivity.java
 * 
 * This activity displays an error screen with buttons to open the market, show the app details or open support.
 */
public class ErrorScreenActivity extends BaseActivity implements View.OnClickListener
{
	
	/*****************************************************************************
	 * Lifecycle Methods and Base Class(es) Overrides *
	 *****************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_error_screen_activity);
		initActionBar(); 

		// The views are used without null checks, so the layout must contain all three button ids.
		RelativeLayout update_btn = (RelativeLayout) findViewById(R.id.downloads_update_btn);
		update_btn.setOnClickListener(this);
		
		RelativeLayout explore_btn = (RelativeLayout) findViewById(R.id.downloads_explore_btn);
		explore_btn.setOnClickListener(this);
		RelativeLayout tell_friends_btn = (RelativeLayout) findViewById(R.id.downloads_tell_friends_btn);
		tell_friends_btn.setOnClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.downloads_explore_btn:
				
					// The "starting_view" extra set to "support" selects the view
					// NavigationActivity opens on.
					startActivity(new Intent(this, NavigationActivity.class).putExtra("starting_view", "support"));
				
				break;
			case R.id.downloads_update_btn:
				// If parsing the market URI or starting the view intent throws, an alert is shown
				// instead of crashing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalResources.getMarketURI(this))));
				} catch(Exception ignore){
					AlertDialogStatic.showSimpleAlertDialog(this, getString(R.string.market_error_title), getString(R.string.market_error), getString(R.string.btn_ok));
				}
				break;
			case R.id.downloads_tell_friends_btn:
				// Delegates entirely to GlobalResources, which receives this activity as context.
				GlobalResources.showAppDetails(this);
				break;
		}
	}
}
