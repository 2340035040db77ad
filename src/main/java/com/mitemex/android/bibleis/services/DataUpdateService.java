/*
 * Schedules and runs background refreshes of library data. The static timer methods register
 * alarms that target AlarmBroadcastReceiver, one for each of three action strings, and
 * onHandleIntent dispatches on those same strings. Book data needs a dam_id extra and then starts
 * three tasks: the book and chapter fetch for that volume, the country, language and volume fetch,
 * and the cover art fetch. Rich-text volumes go through the Dbt client with asynchronous
 * callbacks, while the others use blocking REST calls on the task's thread. startDataUpdate
 * delivers an action to this service, and startBookDataUpdate adds a network check with a
 * reschedule.
 */
package com.mitemex.android.bibleis.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Banner;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.fragments.JesusFilmFragment;
import com.mitemex.android.bibleis.receivers.AlarmBroadcastReceiver;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.Constants;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.dbt.Dbt;
import com.mitemex.dbt.callback.ChapterCallback;
import com.mitemex.dbt.callback.SearchCallback;
import com.mitemex.dbt.model.Book;
import com.mitemex.dbt.model.Chapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * As an IntentService, each intent is handled on one worker thread, in the order the intents
 * arrive.
 */
public class DataUpdateService extends IntentService
{
	public DataUpdateService()
	{
		super("DataUpdateService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// An intent without an action is ignored; the dispatch compares only this string.
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		
		if (action != null)
		{
			if (action.equals("com.mitemex.android.bibleis.UPDATE_BOOK_DATA"))
			{	
				// The tables are checked and repaired before any task is started that writes to
				// them.
				if (DBContent.checkDatabaseTables(this) == false)
				{
					DBContent.fixDatabaseTables(this);
				}
				// Without a dam_id extra, none of the three tasks start, although the table repair
				// has already run.
				if (extras != null && extras.containsKey("dam_id"))
				{
					GlobalResources.executeThreads(new UpdateBookDataTask(this), extras.getString("dam_id"));
					GlobalResources.executeThreads(new UpdateVolumeLanguageDataTask(this));
			        Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Updating Cover Art Data.");
					GlobalResources.executeThreads(new GetCoverArtImagesTask(this), DBContent.getCoverArtDamIds(this), "2", true);
				}
			}
			else if (action.equals("com.mitemex.android.bibleis.UPDATE_JF_DATA"))
			{
				JesusFilmFragment.updateAllVideos(getApplicationContext());
			}
			else if (action.equals("com.mitemex.android.bibleis.UPDATE_BANNER_DATA"))
			{

				GlobalResources.executeThreads(new UpdateBannerTask(this));
			}
		}
	}
	
	public static void startUpdateTimers(Context context)
	{
		// The first runs are staggered: the banner alarm fires now, book data in 5 minutes and the
		// video refresh in 10 minutes. With force false, any alarm that is already registered is
		// left alone.
		startBookDataUpdateTimer(context, false);
		startJFUpdateTimer(context, false);
		startBannerUpdateTimer(context, false);
	}
	
	public static void startBannerUpdateTimer(Context context, boolean force)
	{
		//1 Day
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction("com.mitemex.android.bibleis.UPDATE_BANNER_DATA");
		// 1440 minutes gives an interval of 1440 × 60,000 = 86,400,000 ms, with a delay of 0 so
		// the first run is now.
		setTimer(context, intent, 1440, 0, force);
	}
	
	public static void startBookDataUpdateTimer(Context context, boolean force)
	{
		//1 Week
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction("com.mitemex.android.bibleis.UPDATE_BOOK_DATA");
		setTimer(context, intent, 10080, 5, force);
	}
	
	public static void startJFUpdateTimer(Context context, boolean force)
	{
		//1 Day
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction("com.mitemex.android.bibleis.UPDATE_JF_DATA");
		setTimer(context, intent, 1440, 10, force);
	}
	
	/**
	 * Registers an alarm for the intent: a repeating one when minutes > 0, a one-shot one when
	 * minutes is 0, and nothing when minutes is negative. An existing alarm is kept unless force
	 * is true.
	 */
	public static void setTimer(Context context, Intent intent, int minutes, int delay, boolean force)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// The 60L literal makes the arithmetic long; for example, delay 5 gives 5 × 60 × 1000 =
		// 300,000 ms from now.
		long time = System.currentTimeMillis() + delay * 60L * 1000L; //Min to MS.
		
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM d yyyy, hh:mm a", Locale.US);
		Date date = new Date(time);
		String dateFormatted = sdf.format(date);
		
		// With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists.
		// Matching uses the action and the component but not the extras, so each action string has
		// its own alarm slot.
		PendingIntent existingAlarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		boolean exists = (existingAlarm != null);
		
		// Reached when an alarm already exists without force, or when minutes is zero or negative;
		// only the zero case schedules anything.
		if ((!force && exists) || minutes <= 0)
		{
			//An existing repeating alarm is kept; a single alarm is always set.
			if (minutes == 0)
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, 0, intent, 0));
				Log.d("DataUpdateService", "\tScheduled single alarm " + intent.getAction() + " for " + dateFormatted + ".");
			}
		}
		else
		{
			// For book data, 10080 × 60,000 = 604,800,000 ms (one week). Passing an equal
			// PendingIntent replaces the earlier alarm rather than adding a second one.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, minutes * 60L * 1000L, PendingIntent.getBroadcast(context, 0, intent, 0)); //Min to MS.
			Log.d("DataUpdateService", "\tScheduled repeating alarm " + intent.getAction() + " for " + dateFormatted + "; frequency " + minutes + " minutes.");
		}
	}
	
	/**
	 * Fetches books and chapters for every dam id of the volume found by the given dam_id. Returns
	 * that dam_id, or null when the context or the parameters are missing.
	 */
	public static class UpdateBookDataTask extends AsyncTask<String, Void, String>
	{
		private Context m_context = null;
		
		public UpdateBookDataTask(Context context)
		{
			m_context = context;
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			String dam_id = null;
			
			if (m_context != null && params != null && params.length > 0)
			{
		        Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Starting update of DBT Book Data.");

				dam_id = params[0];
				
				Volume volume = DBContent.getVolumeByDamId(m_context, dam_id);
				
				if (volume != null)
				{
					// The loop covers all of the volume's dam ids, not only the one that was
					// passed in.
					Set<String> damSet = volume.getDamIds();
					
					if (damSet != null)
					{
						for (String id : damSet)
						{
				            Log.e("TAG", volume.getShortDisplayName());
							
							String[] keys = new String[]{"dam_id"};
							String[] values = new String[]{id};
														
							// Rich-text ids return at once and finish later in callbacks; the
							// other branch blocks this thread on REST calls.
							if(DBContent.isVolumeRichText(m_context, id)) {
								updateRichBooks(m_context, id);

							}else
							{
								JSONArray book_json = RestClient.DBTGet(m_context, "library/book", keys, values);
								if (book_json != null)
								{
									// The book list is stored before the chapter requests, one
									// request per book_id entry.
									DBContent.storeBooks(m_context, book_json, id);

									for (Object o : book_json)
									{
										if (o instanceof JSONObject)
										{
											JSONObject jsonobj = (JSONObject)o;
											if (jsonobj.containsKey("book_id"))
											{
												String book_id = jsonobj.getString("book_id");

												// The corrected id replaces id, so each later book
												// in this array starts its own lookup from it.
												id = DBContent.getCorrectDamId(m_context, id, book_id);

												String[] chapterkeys = new String[]{"dam_id", "book_id"};
												String[] chaptervalues = new String[]{id, book_id};

												JSONArray chapter_json = RestClient.DBTGet(m_context, "library/chapter", chapterkeys, chaptervalues);
												if (chapter_json != null)
												{
													DBContent.storeChapters(m_context, chapter_json);
												}
											}
										}
									}


								}
							}
						}
					}
				}
		        Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Completed update of DBT Book Data.");
			}

			return dam_id;
		}
	}

	/**
	 * Requires damId to have at least six characters, or substring throws. The Dbt client is
	 * queried by that six-character prefix, and one chapter request is sent per book that the
	 * search returns.
	 */
	public static void updateRichBooks(final Context context, final String damId) {

		Dbt.setApiKey("YOUR_DBT_API_KEY");
		final String correctedDam = damId.substring(0,6);
		Dbt.searchBooks(correctedDam, new SearchCallback() {

			@Override
			public void success(final List<Book> searchResult) {
				DBContent.storeBooks(context, searchResult);

				for(final Book book : searchResult)
				{
					Dbt.getLibraryChapter(correctedDam, book.getBookCode(), new ChapterCallback() {
						@Override
						public void success(final List<Chapter> chapterResult) {
							// The Book captured from the outer loop is passed along so the
							// chapters are stored against it.
							DBContent.storeChapters(context, chapterResult, book);
						}

						@Override
						public void failure(final Exception e) {

						}
					});
				}
			}

			@Override
			public void failure(Exception exception) {

			}
		});
	}
	
	/**
	 * Replaces the stored banners with the active Android banners from the server. An optional
	 * Runnable parameter is run after the work is done.
	 */
	public static class UpdateBannerTask extends AsyncTask<Runnable, Void, Void>
	{
		private Context m_context = null;
		private Runnable m_complete_callback = null;
		
		public UpdateBannerTask(Context context)
		{
			m_context = context;
		}
		
		@Override
		protected Void doInBackground(Runnable... params)
		{
			if (m_context != null)
			{
				Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Starting update of Banner Data.");
				
				if (params != null && params.length > 0)
				{
					m_complete_callback = params[0];
				}
				
				String[] keys = new String[]{"platform", "status"};
				String[] values = new String[]{"android", "active"};
				JSONArray banner_json = RestClient.BISGet(m_context, "banners/banner", keys, values);
				
				// Stored banners are cleared only once a banner list has been read from the response.
				if (banner_json != null)
				{
					try
					{
						// The response is expected to be an array whose first element holds
						// base_url and the banner list. An empty array throws here, the catch
						// handles it, and the stored banners stay untouched.
						JSONObject group = (JSONObject)banner_json.get(0);
						String baseurl = group.getString("base_url");
						JSONArray banners_json = (JSONArray)group.get("banners");
						
						if (banners_json != null)
						{
							// Deleting comes after a list is found; an exception part way through
							// the loop leaves only the banners saved so far.
							DBContent.deleteBanners(m_context);
							
							for (Object o : banners_json)
							{
								if (o instanceof JSONObject)
								{
									Banner banner = new Banner((JSONObject)o, baseurl);
									banner.saveToDB(m_context);
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Completed update of Banner Data.");
			}
				
			return null;
		}
		
		/**
		 * onPostExecute already runs on the main thread, so runOnUiThread executes the callback
		 * right away in either branch.
		 */
		@Override
		protected void onPostExecute(Void results)
		{
			if (m_complete_callback != null)
			{
				if (m_context instanceof Activity)
				{
					Activity activity = (Activity)m_context;
					activity.runOnUiThread(m_complete_callback);
				}
				else
				{
					m_complete_callback.run();
				}
			}
		}
	}
	
	/**
	 * Refreshes the country, language and volume tables in sequence.
	 */
	public static class UpdateVolumeLanguageDataTask extends AsyncTask<Void, Void, Void>
	{
		private Context m_context = null;
		
		public UpdateVolumeLanguageDataTask(Context context)
		{
			m_context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Starting data update.");
			
			if (m_context != null)
			{
				Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Updating Country Data.");
				
				String[] countrykeys = new String[]{"img_size"};
				String[] countryvalues = new String[]{Constants.FlagSizes[1]};
				
				// Each of the three fetches has its own try, so a failure in one still lets the
				// later ones run.
				try
				{
					JSONArray country_json = RestClient.DBTGet(m_context, "country/countrylang", countrykeys, countryvalues);
					if (country_json != null)
					{
						DBContent.storeCountries(m_context, country_json);
						
						ArrayList<String> urls = new ArrayList<>();
						
						for (Object o : country_json)
						{
							if (o instanceof JSONObject && ((JSONObject) o).containsKey("country_image"))
							{
								urls.add(((JSONObject) o).getString("country_image"));
							}
						}
						
						// Only entries that carry a country_image contribute a URL; the flags are
						// cached after the countries are stored.
						CacheImagesService.cacheImages(m_context, urls.toArray(new String[]{}), null, true);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Updating Language Data.");
				
				String[] langkeys = new String[]{"delivery", "rich"};
				String[] langvalues = new String[]{"mobile", "1"};
				
				try
				{
					JSONArray language_json = RestClient.DBTGet(m_context, "library/volumelanguagefamily", langkeys, langvalues);
					if (language_json != null)
					{
						DBContent.storeLanguages(m_context, language_json);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Updating Volume Data.");
				
				String[] volumekeys = new String[]{"delivery", "rich"};
				String[] volumevalues = new String[]{"mobile", "1"};
				
				try
				{
					JSONArray volume_json = RestClient.DBTGet(m_context, "library/volume", volumekeys, volumevalues);
					if (volume_json != null)
					{
						DBContent.storeVolumes(m_context, volume_json);
					}
				}
				catch (OutOfMemoryError e)
				{
					Log.e("DataUpdateService", "Out of memory while updating volume data.", e);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			Log.d("DataUpdateService", GlobalResources.getDateTime() + ": Completed data update.");

			return null;
		}
		
	}
	
	public static void startBookDataUpdate(Context context)
	{
		// With no connectivity, the update is not started at all and only the alarm is reset.
		if (GlobalResources.checkForNetworkConnectivity(context)) {
			Bundle bundle = new Bundle();
			bundle.putString("dam_id", "ENGESVN2ET");
			DataUpdateService.startDataUpdate(context, "com.mitemex.android.bibleis.UPDATE_BOOK_DATA", bundle);
		}
		else {
			Log.d("DataUpdateService", "Update com.mitemex.android.bibleis.UPDATE_BOOK_DATA failed. Rescheduling...");
			// force true replaces the weekly alarm, so the next attempt comes in 5 minutes and
			// then repeats weekly.
			DataUpdateService.startBookDataUpdateTimer(context, true);
		}
	}
	
	public static void startDataUpdate(Context context, String action, Bundle extras)
	{
		// extras may be null, in which case the intent carries only the action.
		Intent intent = new Intent(context, DataUpdateService.class).setAction(action);
		
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		
		context.startService(intent);
	}
}
