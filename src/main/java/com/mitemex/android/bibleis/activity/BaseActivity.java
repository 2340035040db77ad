/*
 * Abstract base activity that gives its subclasses analytics, action-bar title handling, a
 * progress spinner and bookkeeping for broadcast receivers. The lifecycle callbacks drive the
 * analytics. onCreate opens a Google Analytics session, onStart and onStop bracket a Flurry
 * session, and onResume reports app activation to Facebook. onDestroy closes the Analytics session
 * once a static count of live activities drops to zero. The tracking helpers all go through
 * setCustomVar and the tracker field, and switch tracker IDs for some events. Titles set through
 * the overridden setTitle methods are remembered so reloadTitle can reapply them later.
 */
package com.mitemex.android.bibleis.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.facebook.AppEventsLogger;
import com.mitemex.android.bibleis.utils.Constants;
import com.mitemex.android.bibleis.utils.FacebookInstance;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseActivity extends FragmentActivity
{
	/**
	 * Filled from GoogleAnalyticsTracker.getInstance() in onCreate; the helpers that use it check
	 * it for null first.
	 */
	protected GoogleAnalyticsTracker tracker;

	/**
	 * Maps each receiver given to registerReceivers to whether it is registered right now. It is
	 * created on the first registerReceivers call, so it stays null in activities that never
	 * register.
	 */
	private Map<BroadcastReceiver, Boolean> m_broadcast_receivers = null;

	/**
	 * Mirrors the last value passed to isInProgress(boolean).
	 */
	private boolean m_in_progress = false;

	/**
	 * Static, so all subclasses share it; onDestroy uses it to decide when to stop the Analytics
	 * session.
	 */
	private static int s_live_activities = 0; // activities created and not yet destroyed

	/**
	 * At most one of these two is non-null. Each setTitle overload sets its own field and clears
	 * the other, and reloadTitle reapplies whichever is set.
	 */
	private Integer m_title_res_id = null;
	private CharSequence m_title = null;

	protected static String LOG_TAG; // local class name of the most recently resumed activity
	
	//------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate. It enables the spinner that isInProgress(boolean) toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// start GAT tracking
		tracker = GoogleAnalyticsTracker.getInstance();
		// Every activity opens a tracker session here. onDestroy stops it only when no other activity is alive.
		s_live_activities++;
		// setTrackerID dispatches pending hits and stops any session the tracker already has, then
		// starts a new session for this ID.
		this.setTrackerID("YOUR_GA_TRACKING_ID");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Paired with onEndSession in onStop, so the Flurry session covers the time the activity
		// is started.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		// Pre-decrement: with two live activities, the first destroy leaves 1 and keeps the
		// session, and the second leaves 0 and stops it.
		if (--s_live_activities == 0 && tracker != null) 
		{
			// stop GAT tracking
			tracker.stopSession();
		}
		
		super.onDestroy();
	}

	//------------------------------------------------------
	// Google Analytics Tracking
	//------------------------------------------------------
	
	private void setTrackerID(String trackerID)
	{
		// A failed dispatch is ignored so that switching IDs still goes ahead.
		if (tracker != null) 
		{
			try 
			{
				// dispatch any events that have not already been dispatched
				tracker.dispatch();
			}
			catch (Exception ex) 
			{
				
			}
			
			tracker.stopSession();
		}
		
		// Test builds log the session start and turn on the tracker's debug mode.
		if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) 
		{
			Log.d("Analytics", "tracker.startNewSession(" + trackerID + ", 20)");
			
			tracker.setDebug(true);
		}
		
		tracker.startNewSession(trackerID, 20, this);
	}
	
	//------------------------------------------------------
	// Action Bar Settings
	//------------------------------------------------------
	
	protected void hideActionBar() 
	{
		// getActionBar exists only from Honeycomb on, so older devices skip this. Any exception
		// thrown by the action bar is swallowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			try 
			{
				ActionBar actionBar = getActionBar();
				
				if (actionBar != null) 
				{
					actionBar.hide();
				}
			} 
			catch (Exception e) 
			{ 

			}
		}
	}
	
	protected void initActionBar() 
	{
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null) 
		{
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			// A transparent color as the icon shows no icon image, while the up button stays
			// enabled.
			actionBar.setIcon(android.R.color.transparent);
			// This goes through the overridden setTitle(int), so the resource id is stored for
			// reloadTitle.
			this.setTitle(2131558469);
			actionBar.show();
		}
	}
	
	//------------------------------------------------------
	// Common Logic
	//------------------------------------------------------
	
	public void restart() 
	{
		// Relaunches this activity with the same intent, extras included, after finishing the
		// current instance.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	//------------------------------------------------------
	// Progress Logic
	//------------------------------------------------------
	
	public void isInProgress(boolean in_progress) 
	{
		// Stored so that isInProgress() can report the state; the spinner appears only because
		// onCreate requested the indeterminate progress feature.
		m_in_progress = in_progress;
		setProgressBarIndeterminateVisibility(in_progress);
	}
	
	public boolean isInProgress() 
	{
		return m_in_progress;
	}
	
	//------------------------------------------------------
	// Title Logic
	//------------------------------------------------------
	
	protected void reloadTitle() 
	{
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null) 
		{
			// The resource id takes precedence. If neither field was set, because setTitle never
			// ran while an action bar was present, the title is left as it is.
			if (m_title_res_id != null) 
			{
				actionBar.setTitle(m_title_res_id.intValue());
			} 
			else if (m_title != null) 
			{
				actionBar.setTitle(m_title);
			}
		}
	}
	
	protected void hideTitle() 
	{
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null) 
		{
			// Clears only the displayed text; the stored title stays, so reloadTitle can bring it
			// back.
			actionBar.setTitle("");
		}
	}
	
	@Override
	public void setTitle(CharSequence m_title) 
	{
		ActionBar actionBar = getActionBar();
		
		// The title is recorded only when an action bar exists. Without one the call does nothing
		// at all, and super.setTitle is never called.
		if (actionBar != null) 
		{
			this.m_title_res_id = null;
			this.m_title = m_title;
			
			actionBar.setTitle(m_title);
		}
	}
	
	@Override
	public void setTitle(int resId) 
	{
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null) 
		{
			this.m_title_res_id = resId;
			this.m_title = null;
			
			actionBar.setTitle(resId);
		}
	}
	
	//------------------------------------------------------
	// Facebook Logic
	//------------------------------------------------------
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// record app activation with Facebook
		AppEventsLogger.activateApp(this, FacebookInstance.APP_ID);
		
		// Overwritten on every resume, so this static tag names whichever subclass came to the
		// front last.
		LOG_TAG = this.getLocalClassName();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 502 restarts this activity the same way restart() does; any other code is
		// passed to the superclass.
		switch (requestCode) 
		{
			case 502 : 
				finish();
				startActivity(getIntent());
				break;
				
			default : 
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//------------------------------------------------------
	// Broadcast Receiver Logic
	//------------------------------------------------------
	
	protected void registerReceivers(Object... receiver_actions) 
	{
		if (m_broadcast_receivers == null) 
		{
			m_broadcast_receivers = new HashMap<BroadcastReceiver, Boolean>();
		}
		
		BroadcastReceiver broadcast_receiver = null;
		boolean registering = false;
		
		// Arguments are read as a sequence: a BroadcastReceiver starts a group, and the String
		// actions after it belong to that group. Example: (r1, "A", "B", r2, "C") registers r1
		// once for A and once for B, then r2 for C. Strings that come before any receiver, and
		// objects of other types, are ignored.
		for (Object obj : receiver_actions) 
		{
			if (obj instanceof BroadcastReceiver) 
			{
				broadcast_receiver = (BroadcastReceiver)obj;
				// This is worked out once per receiver, not per action, so after the first action
				// registers the receiver, the later actions in its group are registered too.
				registering = !m_broadcast_receivers.containsKey(broadcast_receiver) || 
					!m_broadcast_receivers.get(broadcast_receiver).booleanValue();
			} 
			else if (obj instanceof String) 
			{
				String action = (String)obj;
				
				if (broadcast_receiver != null) 
				{
					// A receiver already marked registered when it was reached is skipped. Otherwise
					// each action string after it is registered.
					if (registering) 
					{
						registerReceiver(broadcast_receiver, new IntentFilter(action));
						m_broadcast_receivers.put(broadcast_receiver, true);
					}
				}
			}
		}
	}
	
	protected void unregisterReceivers() 
	{
		if (m_broadcast_receivers != null) 
		{
			for (BroadcastReceiver broadcast_receiver : m_broadcast_receivers.keySet()) 
			{
				// Only receivers marked true are unregistered. They stay in the map marked false,
				// so a later registerReceivers call registers them again.
				boolean is_registered = m_broadcast_receivers.get(broadcast_receiver).booleanValue();
				
				if (is_registered) 
				{
					unregisterReceiver(broadcast_receiver);
					m_broadcast_receivers.put(broadcast_receiver, false);
				}
			}
		}
	}
	
	//------------------------------------------------------
	
	public int getScreenWidth()
	{
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	public int getScreenHeight()
	{
		return getWindowManager().getDefaultDisplay().getHeight();
	}
	
	//------------------------------------------------------
	// Analytics
	//------------------------------------------------------
	
	public void trackEvent(String action, String label, int value) 
	{
		// Fills custom variable slots 1 and 2 with the platform name and the API level string,
		// then sends the event in the User category.
		String []varNames = { "hostname", "api_level" };
		String []varValues = { "Android", Build.VERSION.SDK };
		
		trackEvent("User", action, label, value, varNames, varValues);
	}
	
	protected void trackEvent(String category, String action, String label, int value, String []varNames, String []varValues) 
	{
		if (tracker != null && action != null) 
		{
			// Variables are set only when both arrays exist and have equal length. Position i goes
			// to slot i+1 with scope 3, and a null or empty name or value leaves its slot
			// untouched.
			if (varNames != null && varValues != null && varNames.length == varValues.length) 
			{
				for (int index = 0; index < varNames.length; index++) 
				{
					String name = varNames[index];
					String value1 = varValues[index];
					
					if (name != null && name.length() > 0 && value1 != null && value1.length() > 0) 
					{
						setCustomVar(index + 1, name, value1, 3);
					}
				}
			}
			
			if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) 
			{
				Log.d("Analytics", "trackEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
			}
			
			if (action.equals("Read") || action.equals("Listen")) 
			{
				// Read and Listen events also go to a separate tracker
				setTrackerID("YOUR_GA_PARTNER_TRACKING_ID");
				// This is the only trackEvent call on this branch, so Read and Listen events are
				// sent while the partner ID's session is open.
				tracker.trackEvent(category, action, label, value);
				// Go back to the original tracker
				setTrackerID("YOUR_GA_TRACKING_ID");
			}
			else
				tracker.trackEvent(category, action, label, value);
		}
	}
	
	/**
	 * Follows the same steps as trackEvent, but the event is sent under the JFM ID. There is no
	 * Read or Listen case and no null check on action.
	 */
	protected void trackEventJFM(String category, String action, String label, int value, String []varNames, String []varValues) 
	{
		// Switch to the JFM tracker
		setTrackerID("YOUR_GA_JFM_TRACKING_ID");
		
		if (tracker != null) 
		{
			if (varNames != null && varValues != null && varNames.length == varValues.length) 
			{
				for (int index = 0; index < varNames.length; index++) 
				{
					String name = varNames[index];
					String value1 = varValues[index];
					
					if (name != null && name.length() > 0 && value1 != null && value1.length() > 0) 
					{
						setCustomVar(index + 1, name, value1, 3);
					}
				}
			}
			
			if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) 
			{
				Log.d("Analytics", "trackEventJFM(" + category + ", " + action + ", " + label + ", " + value + ")");
			}
			
			tracker.trackEvent(category, action, label, value);
			
			// Return to BibleIS's tracker
			setTrackerID("YOUR_GA_TRACKING_ID");
		}
	}

	public void trackPageView(String path, String... varParams) 
	{
		// Nothing is tracked when varParams has an odd count, because names and values must pair
		// up.
		if (tracker != null && path != null && (varParams == null || varParams.length % 2 == 0)) 
		{
			setCustomVar(1, "hostname", "Android", 3);
			setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
			
			if (varParams != null && varParams.length > 0) 
			{
				// Example: path "books" with ("id","5","ch","2") becomes "books?id=5&ch=2" and is
				// sent as "/books?id=5&ch=2". Names and values are joined exactly as given.
				path = path + "?";
				
				for (int index = 0; index < varParams.length; index += 2) 
				{
					String name = varParams[index];
					String value = varParams[index + 1];
					
					if (index > 0) 
					{
						path = path + "&";
					}
					
					path = path + name + "=" + value;
				}
			}
			
			if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) 
			{
				Log.d("Analytics", "trackPageView(" + path + ")");
			}
			
			tracker.trackPageView("/" + path);
		}
	}
	
	protected void setCustomVar(int index, String name, String value, int scope) 
	{
		if (tracker != null) 
		{
			// Every custom variable set from this class passes through here, so test builds log
			// each one.
			if (GlobalResources.getBuildType() == Constants.BuildType.TEST_BUILD) 
			{
				Log.d("Analytics", "setCustomVar(" + index + ", " + name + ", " + value + ", " + scope + ")");
			}
			
			tracker.setCustomVar(index, name, value, scope);
		}
	}
	
	//------------------------------------------------------
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// After any configuration change, the application context is localized again to the
		// language of the current default locale.
		Locale locale = Locale.getDefault();
		GlobalResources.forceLocalization(getApplicationContext(), locale.getLanguage());
	}
}
