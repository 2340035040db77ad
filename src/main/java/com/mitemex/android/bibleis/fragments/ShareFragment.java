/*
 * Shows the share-app screen. When a network is available it wires the share button and starts
 * SetBannerVerseTask to fill a banner with one verse. Tapping the button sends a plain-text share
 * intent through a chooser. The task parses a reference string and looks up the book name and
 * verse text in local data. It requests the verse remotely when none are stored for the chapter.
 * On the UI thread it writes the verse and a "-<book> <chapter>:<verse>" line into two TextViews
 * found by id in the activity.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ShareFragment extends BaseFragment implements View.OnClickListener
{
	public static ShareFragment newInstance()
	{
		ShareFragment f = new ShareFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		// Inflated with a null parent, so layout params on the root of fragment_share_app are not
		// applied.
		View view = inflater.inflate(R.layout.fragment_share_app, null);
		trackPageView("share_app");

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		Button button;
		
		// With no network neither the button nor the banner is set up, but the title is still set
		// below.
		boolean isNetworkAvailable = GlobalResources.checkNetworkWithError(activity);
		if (isNetworkAvailable && activity != null){
	
			// Views are looked up in the activity's hierarchy; by onActivityCreated the fragment's
			// layout is attached to it.
			button = (Button)activity.findViewById(R.id.share_facebook_button);
			button.setOnClickListener(this);
			
			// Follows the form the task parses: an id, a book id, then chapter:verse, separated by
			// spaces.
			String bannerVerseStr = "ENGESVN2 Mark 16:15";
			new SetBannerVerseTask(activity, R.id.banner_verse, R.id.banner_verse_label).execute(bannerVerseStr);
		}

		setTitle(R.string.share_app_title);
	}
	
	private void shareApp()
	{
		// The shared text is the localized message, a blank line, then the apps web address. The
		// share is tracked once the chooser has been started.
		StringBuilder text  = new StringBuilder();
		text.append(getString(R.string.share_app_text));
		text.append("\n\n");
		text.append("http://www.scripture.example/apps");

		Intent sendIntent = new Intent();
		sendIntent.setAction(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_dialog_title)));
		
		trackEvent("Share", "App", 1);
	}

	@Override
	public void onClick(View v)
	{
		if (getActivity() != null) {
			int id = v.getId();
			if (id == R.id.share_facebook_button) {
				shareApp();
			}
		}
	}
	
	public static class SetBannerVerseTask extends AsyncTask<String, Void, String[]>
	{
		/**
		 * -1 marks an unset id; doInBackground returns null unless both ids are zero or more.
		 */
		private Activity m_activity = null;
		private int m_banner_id = -1;
		private int m_footer_id = -1;
		
		public SetBannerVerseTask(Activity activity, int banner_id, int footer_id)
		{
			m_activity = activity;
			m_banner_id = banner_id;
			m_footer_id = footer_id;
		}
		
		@Override
		protected String[] doInBackground(String... params)
		{
			if (m_activity == null || m_banner_id < 0 || m_footer_id < 0 || params == null || params.length <= 0) return null;
			
			String bannerVerse = params[0];
			if (bannerVerse == null) return null;
			
			// expected form: "<dam_id> <book_id> <chapter>:<verse>"
			String[] pieces = bannerVerse.split(" ");
			// Fewer than three space-separated pieces means there is no chapter:verse part, so the
			// task yields null.
			if (pieces == null || pieces.length <= 2) return null;
			
			String dam_id = pieces[0];
			String book_id = pieces[1];

			// The book list for dam_id is loaded first if it is not yet stored. A missing book
			// gives a null name, and so a null result at the end even when the verse is found.
			DBContent.getBooksIfNotDownloaded(m_activity, dam_id);
			Book book = DBContent.getBook(m_activity, dam_id, book_id);
			String book_name = (book != null) ? book.name : null;

			String chapter_verse = pieces[2];
			pieces = chapter_verse.split(":");

			String verseText = null;

			if (pieces != null && pieces.length > 0) {
				try {
					// A non-numeric chapter or verse is caught and logged, leaving verseText null.
					Integer chapter_id = Integer.parseInt(pieces[0]); 
					Integer verse_id = Integer.parseInt(pieces[1]);
						
					DBContent.getChaptersIfNotDownloaded(m_activity, dam_id, book_id);
					Chapter chapter = new Chapter(dam_id, book_id, chapter_id.intValue());

					JSONArray verses = DBContent.getVerses(m_activity, chapter);
					// With no stored verses for the chapter, the id is replaced through
					// getCorrectDamId with "ET". Then only the one target verse is requested from
					// text/verse, with verse_start and verse_end both equal to it.
					if (verses == null || verses.isEmpty()) {
						dam_id = DBContent.getCorrectDamId(m_activity, dam_id, chapter.book_id, "ET");
						String[] param_conditions = {"dam_id", "book_id", "chapter_id", "verse_start", "verse_end"};
						String[] param_values = {dam_id, chapter.book_id, String.valueOf(chapter.chapter_id), String.valueOf(verse_id), String.valueOf(verse_id)};

						verses = RestClient.DBTGet(m_activity, "text/verse", param_conditions, param_values);
					}

					if (verses != null) {
						// Takes the first entry whose verse_id equals the requested verse; an
						// entry that fails to parse is logged and skipped.
						for (Object obj: verses) {
							try {
								JSONObject verse = (JSONObject) obj;
								int id = Integer.parseInt(verse.getString("verse_id"));
								if (id == verse_id.intValue()) {
									verseText = verse.getString("verse_text");
									break;
								}
							}
							catch (Exception ignore) {
								ignore.printStackTrace();
							}
						}
					}
				}
				catch (NumberFormatException ignore) {
					ignore.printStackTrace();
				}
			}

			String[] result = null;
			// Both parts are needed. For example, book name John with chapter_verse 3:16 gives the
			// footer -John 3:16.
			if (verseText != null && book_name != null) {
				result = new String[2];
				result[0] = verseText;
				result[1] = "-" + book_name + " " + chapter_verse;
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String[] result)
		{
			// Runs on the UI thread. A null result or missing views leave the banner untouched.
			// Only the verse text goes through cleanupVerse; the footer is shown as built.
			if (result == null || result.length != 2) return;
			
			TextView bannerText = (TextView)m_activity.findViewById(m_banner_id);
			TextView footerText = (TextView)m_activity.findViewById(m_footer_id);
			if (bannerText == null || footerText == null) return;

			String text = result[0];
			text = GlobalResources.cleanupVerse(text);
			bannerText.setText(text);
			
			footerText.setText(result[1]);
		}
	}
}
