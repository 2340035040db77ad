/*
 * Keeps one shared twitter4j client in a static field and saves its OAuth access token in the
 * default shared preferences. logIn builds a new client from a username and password, exchanges
 * them for a token and stores it. getInstance creates the client lazily and reapplies the stored
 * token on each call. logOut clears both the stored token and the client. Login state comes only
 * from whether a token pair is stored, and the network calls run off the UI thread in two
 * AsyncTask subclasses and in getUserInfo.
 */
package com.mitemex.android.bibleis.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BaseActivity;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterInstance
{
	/**
	 * This shared client is replaced or cleared only inside the synchronized getInstance, logIn
	 * and logOut. It is null before first use and again after logOut.
	 */
	private static Twitter m_twitter = null;

	public static enum LoginResult {OK, BAD_LOGIN, UNKNOWN_ERROR};
	
	public static abstract class ResultCallback implements Runnable
	{
		/**
		 * Set and then read by run on the same background thread, so run does not execute on the
		 * UI thread.
		 */
		protected Object m_result = null;
		
		/** Store the result to retrieve it during run */
		public void setResult(Object result)
		{
			m_result = result;
		}
	}
	
	/** This checks the login status of the user unlike isLoggedIn which is naive */
	public static class CheckIfFollowingBibleIsTask extends AsyncTask<Void, String, CheckIfFollowingBibleIsTask.TwitterInfoResult> {
		
		public static enum TwitterInfoResult {LOGGED_OUT, FOLLOWING, NOT_FOLLOWING};
		
		private Context m_context = null;
		
		
		public CheckIfFollowingBibleIsTask(Context context)
		{
			m_context = context;
		}
		
		@Override
		protected TwitterInfoResult doInBackground(Void... params) {
			
			// The result stays LOGGED_OUT when no token is stored and also when the account lookup
			// yields a negative id. It changes only after showFriendship succeeds.
			TwitterInfoResult result = TwitterInfoResult.LOGGED_OUT;
			
			if (m_context != null && TwitterInstance.isLoggedIn(m_context))
			{
				Twitter twitter = getInstance(m_context);
				
				try
				{
					String screen_name = twitter.getScreenName();
					// Publishing the screen name as progress lets a subclass's onProgressUpdate
					// show it on the UI thread before the follow check finishes.
					publishProgress(screen_name);
					
					Long friend_user_id = getUserId(m_context, "Bibleis");
					
					if (friend_user_id != null && friend_user_id >= 0)
					{
						Long user_id = Long.valueOf(twitter.getId());
						if (user_id != null)
						{
							Relationship relationship = twitter.showFriendship(user_id, friend_user_id);
							
							result = relationship.isSourceFollowingTarget() ? TwitterInfoResult.FOLLOWING : TwitterInfoResult.NOT_FOLLOWING;
						}
					}
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
					// Any TwitterException here clears the stored token and the client, so later
					// isLoggedIn calls return false.
					TwitterInstance.logOut(m_context);
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(TwitterInfoResult result)
		{
			super.onPostExecute(result);
		}
	}
	
	/** Continuously returns and will always return an instance, unless the consumer token is bad */
	public static synchronized Twitter getInstance(Context context)
	{
		if (context != null)
		{
			if (m_twitter == null)
			{
				m_twitter = new TwitterFactory().getInstance();
			}
			if (m_twitter != null)
			{
				// twitter4j throws IllegalStateException when a consumer key and secret are
				// already set on the client, which is the case on every reuse of the shared client
				// and after logIn. Ignoring the exception keeps the existing pair.
				try
				{
					m_twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
						"YOUR_TWITTER_CONSUMER_SECRET");
				}
				catch (IllegalStateException ise) {}
			}
			
			AccessToken token = getAccessToken(context);
			
			// With no stored token the client is returned as is, so the token set during logIn
			// stays on it until logOut.
			if (token != null)
			{
				m_twitter.setOAuthAccessToken(token);
			}
		}
		
		return m_twitter;
	}
	
	public static synchronized LoginResult logIn(Context context, String username, String password)
	{
		LoginResult result = LoginResult.UNKNOWN_ERROR;
		
		if (context != null)
		{
			// Dropping an existing client also removes the stored token, so a failed login leaves
			// the user logged out.
			if (m_twitter != null)
			{
				logOut(context);
			}
			// The new client carries the consumer credentials and the user's password.
			// getOAuthAccessToken(username, password) below trades them for an access token in an
			// xAuth exchange.
			ConfigurationBuilder configuration_builder = new ConfigurationBuilder();
			
			configuration_builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
			configuration_builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
			configuration_builder.setUser(username);
			configuration_builder.setPassword(password);		
			
			Configuration configuration = configuration_builder.build();
			
			m_twitter = new TwitterFactory(configuration).getInstance();
			
			if (m_twitter != null)
			{
				try
				{
					AccessToken token = m_twitter.getOAuthAccessToken(username, password);
				
					if (token != null)
					{
						result = LoginResult.OK;
						storeAccessToken(context, token);
					}
				}
				catch (TwitterException te)
				{
					String error = te.getMessage();
					
					if (error != null)
					{
						// BAD_LOGIN is chosen only when the exception message contains both
						// "password" and "invalid". Any other failure keeps UNKNOWN_ERROR.
						if (error.indexOf("password") >= 0 && error.indexOf("invalid") >= 0)
						{
							result = LoginResult.BAD_LOGIN;
						}
					}
					
					te.printStackTrace();
				}
				catch (IllegalStateException ise) 
				{
					result = LoginResult.UNKNOWN_ERROR;
					ise.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/** Fetches the current user on a new thread and passes it to the callback before running it */
	public static void getUserInfo(final Context context, final ResultCallback callback)
	{
		// The callback runs on this new thread and only after a successful lookup. On a
		// TwitterException it is never called.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Twitter twitter = getInstance(context);

				try
				{
					User user = twitter.showUser(getCurrentUsername(context));
					
					callback.setResult(user);
					callback.run();
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Returns null when getScreenName throws either exception.
	 */
	public static String getCurrentUsername(Context context)
	{
		String username = null;
		Twitter twitter = getInstance(context);
		
		try
		{
			username = twitter.getScreenName();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		} 
		catch (TwitterException e)
		{
			e.printStackTrace();
		}
		
		return username;
	}
	
	/**
	 * A token is built only when both the token and its secret are stored. The saved user id is
	 * not read back.
	 */
	public static AccessToken getAccessToken(Context context)
	{
		AccessToken token = null;
		SharedPreferences local = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (local != null)
		{
			String access_token = local.getString("twitter_token", null);
			String access_token_secret = local.getString("twitter_token_secret", null);
		
			if (access_token != null && access_token_secret != null)
			{
				token = new AccessToken(access_token, access_token_secret);
			}
		}
		return token;
	}
	
	public static boolean storeAccessToken(Context context, AccessToken token)
	{
		return storeAccessToken(context, token.getUserId(), token.getToken(), token.getTokenSecret());
	}

	public static boolean storeAccessToken(Context context, long user_id, String token, String token_secret)
	{
		boolean has_context_and_stored = false;
		
		if (context != null)
		{
			SharedPreferences.Editor local_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			
			if (local_editor != null)
			{
				local_editor.putLong("twitter_user_id", user_id);
				local_editor.putString("twitter_token", token);
				local_editor.putString("twitter_token_secret", token_secret);
				
				// commit writes synchronously and its return value is ignored. A true result from
				// this method means only that a context was present and the edits were issued.
				local_editor.commit();
				
				has_context_and_stored = true;
			}
		}
		
		return has_context_and_stored;
	}
	
	private static void removeStoredAccessToken(Context context)
	{
		if (context != null)
		{
			SharedPreferences.Editor local_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			
			if (local_editor != null)
			{
				local_editor.remove("twitter_user_id");
				local_editor.remove("twitter_token");
				local_editor.remove("twitter_token_secret");
				local_editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the lookup throws or gives no user. Callers treat a negative id as not
	 * found.
	 */
	public static long getUserId(Context context, String screen_name)
	{
		Twitter twitter = getInstance(context);
		long user_id = -1;
		
		try
		{
			User user = twitter.showUser(screen_name);

			if (user != null) user_id = user.getId();
		}
		catch (TwitterException e)
		{
			e.printStackTrace();
		}
		
		return user_id;
	}
	
	/* Implemented below in FollowBibleIsTask */
	public static void followBibleIs(Activity activity, boolean should_follow)
	{
		if (GlobalResources.checkNetworkWithError(activity))
		{
			// No task starts when checkNetworkWithError reports no network.
			FollowBibleIsTask follow_task = new FollowBibleIsTask(activity);
			
			follow_task.execute(should_follow);
		}
	}
	
	private static class FollowBibleIsTask extends AsyncTask<Boolean, Void, Integer>
	{
		private Activity m_activity = null;
		
		public FollowBibleIsTask(Activity activity)
		{
			m_activity = activity;
		}
		
		@Override
		protected Integer doInBackground(Boolean... params)
		{
			// Result codes: 0 for missing input or an exception, -1 when the relationship already
			// matches the request, 1 after unfollowing, and 2 after following. Only 2 leads to
			// feedback in onPostExecute.
			int result = 0;
			
			if (m_activity != null && params != null && params.length > 0)
			{
				try
				{
					boolean should_follow = params[0] ? true : false;
					
					if (m_activity instanceof BaseActivity)
					{
						((BaseActivity)m_activity).trackEvent("Twitter", "Follow", should_follow ? 1 : 0);
					}
					
					Twitter twitter = getInstance(m_activity);
					
					long friend_user_id = getUserId(m_activity, "Bibleis");
					long user_id = twitter.getId();
					
					Relationship relationship = twitter.showFriendship(user_id, friend_user_id);
					
					boolean is_following = relationship.isSourceFollowingTarget();
					
					// Follow or unfollow is sent only when the current relationship differs from
					// the request. Repeating the same request does nothing and returns -1.
					if (friend_user_id >= 0)
					{
						if (should_follow)
						{
							if (is_following)
							{
								result = -1;
							}
							else
							{
								twitter.createFriendship(friend_user_id);
								
								result = 2;
							}
						}
						else
						{
							if (is_following)
							{
								twitter.destroyFriendship(friend_user_id);
								
								result = 1;
							}
							else
							{
								result = -1;
							}
						}
					}
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				} 
				catch (TwitterException e)
				{
					e.printStackTrace();
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			if (m_activity != null && result == 2)
			{
				GlobalResources.showCustomToast(m_activity, 
					m_activity.getString(R.string.twitter_follow_success), 
					m_activity.getString(R.string.twitter_follow_success_label));
			}
		}
	};
	
	/**
	 * Once the client is cleared, the next getInstance builds a new one, and it has no token
	 * because the stored pair was removed first.
	 */
	public static synchronized void logOut(Context context)
	{
		removeStoredAccessToken(context);
		m_twitter = null;
	}
	
	/**
	 * No request is sent: a stored token and secret count as logged in even if the service would
	 * reject them.
	 */
	public static boolean isLoggedIn(Context context)
	{
		AccessToken token = getAccessToken(context);
		
		if (token != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Cloning is refused. All state is static, so an instance has nothing of its own to copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
}
