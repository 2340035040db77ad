/*
 * Hosts the Bible version list and, when the user confirms a version in the custom dialog,
 * prepares that version before leaving. The OK callback downloads the version's font in a task.
 * That task also fetches the first book and its chapters and stores the first chapter as the
 * default. The cancel callback skips all of that. Both paths end the same way: during onboarding
 * they return the version's dam_id to the caller with RESULT_OK and finish; otherwise they open
 * the chosen chapter through GlobalResources.
 */
package com.mitemex.android.bibleis.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Font;
import com.mitemex.android.bibleis.datatables.TableFonts;
import com.mitemex.android.bibleis.fragments.CustomDialog;
import com.mitemex.android.bibleis.fragments.VersionsFragment;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.LoadCustomFont;

public class BiblesActivity extends SingleFragmentActivity implements CustomDialog.InterfaceListener
{
	/**
	 * Set by both dialog callbacks and read later in DownloadFont.onPostExecute, so the task uses
	 * the values from the click that started it.
	 */
	private boolean onBoarding;
	private Chapter chapterForFont = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String language_code = intent.getStringExtra("lang_code");
		String country_code = intent.getStringExtra("country_code");
		// Missing extras mean: show recent Bibles, not from onboarding, not from downloads. The
		// from_downloads value is passed as the hideCurrent flag.
		boolean show_recent_bibles = intent.getBooleanExtra("show_recent_bibles", true);
		boolean from_onboarding = getIntent().getBooleanExtra("from_onboarding", false);
		boolean hideCurrent = getIntent().getBooleanExtra("from_downloads", false);
		
		Fragment fragment = VersionsFragment.newInstance(language_code, country_code, show_recent_bibles, from_onboarding, hideCurrent, true);
		loadFragment(fragment);
		
		// initActionBar sets its own title; the setTitle call after it replaces that title.
		initActionBar();
		setTitle(2131558484);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home) 
		{
			// The up button finishes this activity, but the item is still passed on to the
			// superclass.
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	//-------------------------------------------------------------------------
	// CustomDialog callback methods
	//-------------------------------------------------------------------------
	
	@Override
	public void okButton_Clicked(boolean onBoarding, Chapter chapter) 
	{
		this.onBoarding = onBoarding;
		this.chapterForFont = chapter;
		// The font is looked up by the chapter's dam_id. Finishing or loading the chapter waits
		// until the download task completes.
		Font font = TableFonts.getFont(this, chapter.dam_id);
		new DownloadFont(this).execute(font);
	}

	@Override
	public void cancelButton_Clicked(boolean onBoarding, Chapter chapter)
	{
		this.onBoarding = onBoarding;
		this.chapterForFont = chapter;
		
		// Same outcome as the OK path, without downloading the font or preparing a default
		// chapter.
		if (onBoarding)
		{
			Intent intent = new Intent();
			intent.putExtra("dam_id", chapter.dam_id);
			setResult(RESULT_OK, intent);
			finish();
		}
		else 
		{
			GlobalResources.loadChapter(this, chapter, null);
		}
	}

	//------------------------------------------------------
	// Font Download Class
	//------------------------------------------------------
	
	private class DownloadFont extends LoadCustomFont.DownloadFont 
	{
		public DownloadFont(Context context) 
		{
			super(context);
		}
		
		@Override
		protected Void doInBackground(Font... params) 
		{
			super.doInBackground(params); // this downloads the font file
			
			/*
			 * Make sure the books and the chapters of the first book of the
			 * selected version are downloaded, and make its first chapter
			 * the default chapter.
			 */
			if (chapterForFont != null && chapterForFont.dam_id != null)
			{
				// Each step depends on the one before: books must be present for the first book to
				// be found, and that book's chapters for its first chapter. If a lookup returns
				// nothing, the default chapter is left unchanged.
				DBContent.getBooksIfNotDownloaded(m_context, chapterForFont.dam_id);
				Book book = DBContent.getFirstBook(m_context, chapterForFont.dam_id);
				if (book != null && book.book_id != null) 
				{
					DBContent.getChaptersIfNotDownloaded(m_context, chapterForFont.dam_id, book.book_id);
					Chapter chapter = DBContent.getFirstChapter(m_context, book);
					if (chapter != null) 
					{
						GlobalResources.setDefaultChapter(m_context, chapter);
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			if (onBoarding)
			{
				Intent intent = new Intent();
				intent.putExtra("dam_id", chapterForFont.dam_id);
				// Qualified with the outer class because the call is made from inside the task.
				BiblesActivity.this.setResult(RESULT_OK, intent);
				
				finish();
			}
			else 
			{
				// Opens the chapter picked in the dialog, not the default chapter stored in
				// doInBackground.
				GlobalResources.loadChapter(m_context, chapterForFont, null);
			}
		}
	}
}
