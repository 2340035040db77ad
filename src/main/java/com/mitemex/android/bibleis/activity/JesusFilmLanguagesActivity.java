/*
 * Shows a searchable list of Jesus Film languages. showLanguagesList builds row maps from the
 * recently used languages and a database cursor, adds a separator row for each new first letter,
 * and hands them to a fresh LanguageAdapter. A tap returns the chosen code to the caller as the
 * activity result. A long press opens an action mode for selecting and deleting recent entries.
 * Ending that action mode clears the adapter and rebuilds the list, so m_adapter and m_action_mode
 * are shared between the list callbacks, the search box and the action mode.
 */
package com.mitemex.android.bibleis.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.adapters.LanguageAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * JesusFilmLanguagesActivity lets the user pick a Jesus Film language.
 */
public class JesusFilmLanguagesActivity extends BaseActivity
		implements AbsListView.OnScrollListener
{
	/**
	 * Replaced on every rebuild of the list, and set to null while an edit session ends.
	 */
	private LanguageAdapter m_adapter = null;
	private SearchView m_search_view = null;
	/**
	 * Non-null only while the edit action mode is open. It prevents a second long press from
	 * starting another one.
	 */
	private ActionMode m_action_mode = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lang_sel_activity);
	    ListView list_view = (ListView) findViewById(R.id.list_view);
	    if (list_view != null) {
	    	list_view.setOnScrollListener(this);
	    }
	    initActionBar();
		// The first display has no search text and no multi-select, so the recent-languages
		// section is included.
		showLanguagesList(null, false);
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * onCreateOptionsMenu
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.action_bar, menu);
		MenuItem mi_search = (MenuItem) menu.findItem(R.id.menu_item_search);
		m_search_view = (SearchView) mi_search.getActionView();
		if (m_search_view != null) {		// SearchView may be null
			m_search_view.setQueryHint(getString(R.string.search_hint));
			GlobalResources.setSearchViewColors(this, m_search_view);
			m_search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) 
				{
					// A non-empty query filters the list. A cleared query restores the full list
					// along with the recent section.
					if (newText != null && newText.length() > 0) {
						showLanguagesList(newText, false);
					} else {
						showLanguagesList(null, false);
					}
					return(true);
				}
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting does nothing more, because filtering already happens on every
					// text change.
					return(true);
				}
			});
		}
		return(super.onCreateOptionsMenu(menu));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			// Up reports a cancelled result, so the caller receives no language code.
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * selectLanguage returns to the last activity and passes it back the selected language
	 * @param lang_code
	 */
	private void selectLanguage(String lang_code)
	{
		Intent intent = new Intent();
		// The chosen code goes back under "lang_code", the same key that showLanguagesList reads
		// from the incoming intent to mark the current language.
		intent.putExtra("lang_code", lang_code);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Ask the user to confirm removing the selected recent languages.
	 */
	private void confirmRemoveRecentLanguages() 
	{
		DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeRecentLanguages();
			}          
	    };
		if (m_adapter != null) {
			final String title = "";
			// With two or more entries selected the plural message is used. With one, the singular
			// message is used.
			int resid = (m_adapter.getNSelected() > 1) ? R.string.delete_languages_confirm : R.string.delete_language_confirm;
			final String message = getString(resid);
			final String button1 = getString(R.string.yes);
			final String button2 = getString(R.string.no);
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, title, message, button1, button2, ok_listener);
		}
	}

	/**
	 * Remove the selected languages from the recent list.
	 */
	private void removeRecentLanguages()
	{
		if (m_adapter != null) {
			// Each selected code is removed from the recent-language store. Finishing the action
			// mode afterward triggers onDestroyActionMode, which rebuilds the list so the deleted
			// rows disappear.
			ArrayList<String>selected_languages = new ArrayList<>(m_adapter.getSelected());
			for (String lang_code : selected_languages) {
				DBContent.removeJesusFilmLanguageLastOpened(this, lang_code);
			}
			if (m_action_mode != null) {	// Close the action menu
				m_action_mode.finish();
			}
		}
	}
	
    private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback()
    {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Ending edit mode clears both the mode and the adapter, then rebuilds the list in
        	// single-select mode with a new adapter.
        	m_action_mode = null;
        	if (m_adapter != null) {
        			m_adapter = null;
        	}
     		showLanguagesList(null, false);
        }
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
           MenuInflater inflater = mode.getMenuInflater();
           inflater.inflate(R.menu.edit_collection, menu);
           return(true);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
           return(true);
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_collection_select_all:
                	if (m_adapter != null) {
                		m_adapter.selectAll();
                		if (m_action_mode != null) {
                 			// The title shows the selection count followed by the translated
                 			// "selected" word. For example, selecting all of 3 recent entries
                 			// gives "3 " plus that word.
                 			m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
                		}
                	}
                    break;
                case R.id.menu_collection_delete:
               		confirmRemoveRecentLanguages();
                    break;
            }
            // False is returned for every item, including the ones handled above.
            return(false);
        }
    };

    
	/**
	 * showLanguagesList gathers data into a hashmap for ListView adapter.
	 * @param lang_search_text
	 * @param multi_select
	 */
	private void showLanguagesList(String lang_search_text, boolean multi_select)
	{
		ArrayList<Map<String,?>> lang_list = new ArrayList<Map<String,?>>();
		Map<String,Object> mitem;
		// True for both null and empty search text. It decides whether the recent section, the
		// filler row and the anchor are shown.
		boolean fno_search_txt = (lang_search_text == null || lang_search_text.length() == 0);

	    RelativeLayout ll;
	    ll = (RelativeLayout) findViewById(R.id.filler_blank_row);
		if (ll != null) {
			ll.setVisibility(fno_search_txt ? View.VISIBLE : View.GONE);
		}
		
	    // Recent languages appear only when not searching. They get a separator header followed by
	    // rows marked "recent" that carry their language code.
	    if (fno_search_txt) {
	    		ArrayList<Language> langinfo_list = DBContent.getRecentJesusFilmLanguages(this);
	    		if (langinfo_list != null && langinfo_list.size() > 0) {
	    		    mitem = new HashMap<String,Object>();
	    		    mitem.put("separator", true);
	    			mitem.put("name", getString(R.string.recent_languages));
	    		    lang_list.add(mitem);
	    		    for (Language langinfo : langinfo_list) {
	    		    		String langname = langinfo.getDisplayName();
	    		    		// Recent entries without a display name are skipped.
	    		    		if (langname != null) {
	    		    			Map<String,Object>ditem = new HashMap<String,Object>();
	    		    			ditem.put("separator", false);
	    		    			ditem.put("recent", true);
	    		    			ditem.put("name", langname);
	    		    			ditem.put("lang_code", langinfo.language_code);
	    		    			lang_list.add(ditem);
	    		    		}
	    		    }
	    		}
	    }

	    // The device locale's three-letter ISO language code, compared below with each row's
	    // "language_iso" column.
	    String iso_code = Locale.getDefault().getISO3Language();		// Language iso code
	    Cursor lang_cursor = DBContent.getJesusFilmLanguageCursor(this, lang_search_text);
	    if (lang_cursor != null) {
	    	String title = getString(R.string.languages);
	    	// The count in the title is the number of cursor rows. It excludes separator rows and
	    	// recent entries, so 120 rows give the title followed by " (120)".
	    	setTitle(title + " (" + lang_cursor.getCount() + ")");
	    	
		    // section_name starts empty, so the first row with a name always opens a new section.
		    String section_name = "";			// Used for section names A, B, C
		    int ndx = 0;						// Row counter
	    		while (lang_cursor.moveToNext()) {
	    			String language_code = lang_cursor.getString(lang_cursor.getColumnIndex("language_iso"));
	    			boolean fmatch = (language_code != null && iso_code != null && language_code.equals(iso_code));
	    			String language_name = lang_cursor.getString(lang_cursor.getColumnIndex("language_name"));
	    			String lang_iso_name = lang_cursor.getString(lang_cursor.getColumnIndex("language_iso_name"));
	    			if (language_name != null && language_name.length() > 0) {
		    			// When the ISO name differs, it is appended to the display name. For
		    			// example, "Español" with "Spanish" becomes "Español - Spanish".
		    			if (lang_iso_name != null && !lang_iso_name.equals(language_name)) {
		    				language_name = language_name + " - " + lang_iso_name;			// displayname
		    			}
		    		    // Add section name as new row
		    			String pfx = language_name.substring(0, 1);
		    		    // A header is added whenever the first character differs from the previous
		    		    // named row's. A letter gets one header only if the cursor's rows with
		    		    // that letter are consecutive.
		    		    if (!pfx.equals(section_name)) {
		    		    	section_name = pfx;
			    			mitem = new HashMap<String,Object>();
			    			mitem.put("separator", true);
			    			mitem.put("name", pfx);
			    			lang_list.add(mitem); 
			    			ndx++;
		    		    }
	    			}
	    			// Rows with a null or empty name are still added, just without a section
	    			// header.
	    			mitem = new HashMap<String,Object>();
	    			mitem.put("separator", false);
	    			mitem.put("name", language_name);
	    			String dam_id = lang_cursor.getString(lang_cursor.getColumnIndex("dam_id"));
	    			// The language code is the first three characters of dam_id. For example,
	    			// "ABCDEF12" gives "ABC".
	    			String lang_code = dam_id.subSequence(0, 3).toString(); 
	    			mitem.put("lang_code", lang_code);
	    			if (fmatch) {
	    			}
	    			lang_list.add(mitem); 
	    			ndx++;
	    		}
	    		lang_cursor.close();
	    }
	    
	    ListView list_view = (ListView) findViewById(R.id.list_view);
	    if (list_view != null) {
	    	// Each call creates a new adapter, so any selection and edit state from the old
	    	// adapter is discarded.
	    	m_adapter = new LanguageAdapter(this, lang_list);
	    	LanguageAdapter.ItemClickCallback item_clicked = new LanguageAdapter.ItemClickCallback() {
				public void run() {
					// In edit mode a tap toggles the row and refreshes the count in the title.
					// Otherwise the tapped row's code is returned to the caller.
					if (m_adapter.getEditMode()) {
						m_adapter.toggleSelected(m_position);
						if (m_action_mode != null) {
				 			m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
						}
					} else {
						selectLanguage(m_lang_code);
					}
				}
			};
			LanguageAdapter.ItemLongClickCallback item_long_clicked = new LanguageAdapter.ItemLongClickCallback() {
				@Override
				public void run() {
					Activity act = JesusFilmLanguagesActivity.this;
					// A long press starts the action mode only if none is open. It then turns on
					// edit mode, selects the pressed row and shows the count.
					if (m_action_mode == null && act != null) {
						m_action_mode = act.startActionMode(m_edit_mode_callback);
						if (m_adapter != null) {
							m_adapter.setEditMode(true);
							m_adapter.toggleSelected(m_position);		// Go ahead and select this item
					 		if (m_action_mode != null) {
					 			m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
					 		}
					 		m_adapter.notifyDataSetChanged();
						}
					}
				}
			};
			// The language code passed in by the caller is marked as the current language in the
			// adapter.
			final String selected_code = getIntent().getStringExtra("lang_code");
			if (selected_code != null) {
	    			m_adapter.setCurrentLanguage(selected_code);
	    	}
	    	m_adapter.setItemClickCallback(item_clicked);
	    	m_adapter.setItemLongClickCallback(item_long_clicked);
	    	// The anchor is enabled only when there is no search text.
	    	m_adapter.hasAnchor(fno_search_txt);
	    	m_adapter.setEditMode(multi_select);
	    	// The "from_onboarding" flag from the incoming intent, false by default, is passed to
	    	// the adapter.
	    	m_adapter.fromOnboarding(getIntent().getBooleanExtra("from_onboarding", false));
	    	list_view.setAdapter(m_adapter);
	    }  	
	}
	
    /**
     * Show the section name of the first visible item.
     */
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (m_adapter != null) {
			TextView section_view = (TextView) findViewById(R.id.section_name);
			// The floating section label follows the first visible position, using the adapter's
			// section name for that row.
			String name = m_adapter.getSectionNameForItem(firstVisibleItem);
			if (section_view != null) {
				section_view.setText(name);
			}
		}
	}

	/**
	 * Scroll state changes need no handling. Only onScroll updates the label.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}
	
}
