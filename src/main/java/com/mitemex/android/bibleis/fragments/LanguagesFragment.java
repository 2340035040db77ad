package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.mitemex.android.bibleis.utils.LanguageComparatorRecent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists recent languages followed by all languages grouped under first-letter headers. It supports
 * search and a long-press edit mode for removing recent languages.
 */
public class LanguagesFragment extends BaseFragment 
implements AbsListView.OnScrollListener {

	private ShowLanguagesListTask m_languages_list_task = null;
	LanguageAdapter m_languages_adapter = null;
	private SearchView m_search_view = null;
	
	private ActionMode m_action_mode = null;
	
	// Edit mode, started when the user long presses an item in the list
	private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback() {
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Dropping the adapter and reloading rebuilds the list, which clears all selections
			// and turns edit mode off.
			m_action_mode = null;
			if ( m_languages_adapter != null ) {
				m_languages_adapter = null;
			}
			// refresh the languages list to reset any items selected
			showLanguagesList( null, false );
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater menuInflater = mode.getMenuInflater(); 
			menuInflater.inflate(R.menu.languages_edit_mode, menu);
			return true;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menu_item) {
			switch ( menu_item.getItemId() ) 
			{
				case R.id.menu_remove_from_recent_languages:
					confirmRemoveRecentLanguages();
					break;
				case R.id.menu_select_all_languages:
				{
					if ( m_languages_adapter != null ) {
						m_languages_adapter.selectAll();
						// change the # of selected items in the action bar title
						if ( m_action_mode != null ) {
							m_action_mode.setTitle( m_languages_adapter.getNSelected() + " " + getString( R.string.edit_menu_selected_languages ) );
						}
					}
				}
					break;
			}
			return false;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	};



	/**
	 * Get a new instance of this fragment
	 */
	public static LanguagesFragment newInstance( String default_language, boolean from_onboarding )
	{
		return newInstance( default_language, from_onboarding, false );
	}



	/**
	 * Get a new instance of this fragment
	 */
	public static LanguagesFragment newInstance( String default_language, boolean from_onboarding, boolean from_downloads )
	{
		LanguagesFragment fragment = new LanguagesFragment();

		Bundle args = new Bundle();
		// When no default language is given, the key is left out, so the task reads null and does
		// not search for a scroll target.
		if ( default_language != null ) {
			args.putString( "default_language", default_language );
		}
		args.putBoolean( "from_onboarding", from_onboarding );
		args.putBoolean( "from_downloads", from_downloads );

		fragment.setArguments( args );
		return fragment;
	}



    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }



    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView( inflater, container, savedInstanceState );
        
        setHasOptionsMenu( true );

        View rootView = inflater.inflate( R.layout.languages_view, container, false );
        ListView languages_list = (ListView)rootView.findViewById( R.id.languages_list );
        if ( languages_list != null ) {
	        languages_list.setOnScrollListener( this );
        }

        return rootView;
    }
    

    
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        
    	showLanguagesList( null, false );
    }
    
	
	
	/**
	 * Start the menu option for searching the languages
	 */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate( R.menu.search, menu );

		final MenuItem search_menu_item = menu.findItem( R.id.app_bar_search );
		m_search_view = (SearchView)search_menu_item.getActionView();
        if ( m_search_view != null ) {
    		m_search_view.setQueryHint( getString( R.string.languages_search ) );
    		GlobalResources.setSearchViewColors( getActivity(), m_search_view );
	        
	        search_menu_item.setOnActionExpandListener( new MenuItem.OnActionExpandListener() {
	
	            @Override
	            public boolean onMenuItemActionExpand( MenuItem item ) {
	            	
	        		// The query listener is attached only while the search view is expanded. It is
	        		// removed on collapse, so clearing the text on collapse does not start a
	        		// search.
	        		m_search_view.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
		
						@Override
						public boolean onQueryTextChange( String new_text ) {
		
							// check if the search action view is in its expanded state (and showing)
							if ( search_menu_item != null && search_menu_item.isActionViewExpanded() ) {
								// Empty text is treated the same as no search, so recent languages
								// and section anchors come back.
								if ( new_text != null && new_text.length() > 0 ) {
									showLanguagesList( new_text, false );
								}
								else {
									showLanguagesList( null, false );
								}
							}
		
							return true;
						}
		
						@Override
						public boolean onQueryTextSubmit( String query ) {
							// do nothing here
							return true;
						}
					});
	    
	                return true;
	            }
	
	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {
	            	
	            	m_search_view.setOnQueryTextListener( null );
	            	// Collapsing always reloads the full list, including recent languages.
	            	showLanguagesList( null, false );
	                return true;
	            }
	        });
        }

        super.onCreateOptionsMenu( menu, inflater );
	}
    
    

	/**
	 * Load the languages list in a background thread
	 */
	private void showLanguagesList( String search_text, boolean edit_mode )
   	{
		// A call made while a load is still running cancels that load and starts a new one. For
		// example, a search keystroke during a load replaces the running task.
		if ( m_languages_list_task != null ) {
			m_languages_list_task.cancel( false );
		}
		m_languages_list_task = new ShowLanguagesListTask( false );
		m_languages_list_task.execute( search_text );
   	}
	
	
	
	/**
	 * The input is the search text. A progress value is either empty (refresh) or one flag (header
	 * visibility). The result is the row to scroll to, or -1.
	 */
	private class ShowLanguagesListTask extends AsyncTask< String, Boolean, Integer >
	{
		private boolean m_edit_mode = false;
		// built on the worker thread and handed to the fragment in onPostExecute
		private LanguageAdapter m_adapter = null;
		
		public ShowLanguagesListTask( boolean edit_mode ) {
			m_edit_mode = edit_mode;
		}

		@Override
		protected void onPreExecute() {
			isInProgress( true );
		}

		@Override
		protected Integer doInBackground( String... search_strings )
		{
			Integer scroll_to_pos = -1;
 			// The new adapter is built in m_adapter and handed to the fragment on the UI thread in
 			// onPostExecute.
 			m_adapter = null;

			FragmentActivity activity = getActivity();
			View local_root_view = getView();
			if ( activity != null && local_root_view != null ) {
				String search_text = null;
				if ( search_strings != null && search_strings.length > 0 ) {
					search_text = search_strings[ 0 ];
				}

				ArrayList< Map< String, Object > > languages_list = new ArrayList< Map< String, Object > >();
				ArrayList< Map< String, Object > > recent_languages_list = new ArrayList< Map< String, Object > >();
				ArrayList< Map< String, Object > > alpha_languages_list = new ArrayList< Map< String, Object > >();
				ArrayList< Map< String, Object > > other_languages_list = new ArrayList< Map< String, Object > >();
				Map< String, Object > map = null;
				m_adapter = new LanguageAdapter( activity, languages_list );
				
				// get the recent languages from the database
				if ( search_text == null || search_text.length() == 0 ) {
					int i_language = 0;
					ArrayList< Language > recent_languages = DBContent.getRecentLanguages( activity );
					Collections.sort( recent_languages, new LanguageComparatorRecent() );
					if ( recent_languages != null && recent_languages.size() > 0 ) {
						// add the header
						map = new HashMap< String, Object >();
						map.put( "separator", true );
						map.put( "name", getString( R.string.languages_recent_languages ) );
						recent_languages_list.add( map );

						// add the languages
						for ( Language language : recent_languages ) {
							String lang_name = language.getDisplayName();
							if ( lang_name != null ) {
								map = new HashMap< String, Object >();
								map.put( "separator", false );
								map.put( "recent", true );
								map.put( "name", lang_name );
								map.put( "lang_code", language.language_code );
								recent_languages_list.add( map );
							}
							// Publishes an empty progress array for recent languages 0, 5, 10 and
							// so on. onProgressUpdate treats an empty array as a request to
							// refresh the adapter.
							if ( i_language % 5 == 0 ) {
								publishProgress( new Boolean[] {} );
							}
							i_language++;
						}
					}
				}

				Bundle arguments = getArguments();
				String default_language = null;
				boolean from_onboarding = false;
				boolean from_downloads = false;
				if ( arguments != null ) {
					default_language = arguments.getString( "default_language" );
					from_onboarding = arguments.getBoolean( "from_onboarding", false );
					from_downloads = arguments.getBoolean( "from_downloads", false );
				}
				boolean in_alpha_section = false;
				String last_section_name = "";
				Map< String, Object > default_map = null;
				Cursor cursor = DBContent.getLanguagesCursor( activity, search_text );
				if ( cursor != null ) {
					while ( cursor.moveToNext() ) {
						String lang_family_name = cursor.getString( cursor.getColumnIndex( "language_family_name" ) );
						String lang_family_english = cursor.getString( cursor.getColumnIndex( "language_family_english" ) );
						if ( default_language != null ) {
							String lang_iso = cursor.getString( cursor.getColumnIndex( "language_family_iso" ) );
							if ( lang_iso != null ) {
								if ( lang_iso.equals( default_language ) ) {
									scroll_to_pos = cursor.getPosition();
								}
							}
						}

						if ( lang_family_name != null && lang_family_name.length() > 0 ) {
							// if the version in the target language is different from the English, combine them
							if ( lang_family_english != null && !lang_family_english.equals( lang_family_name ) ) {
								// Example: a native name that differs from its English name is
								// shown as "native - English".
								lang_family_name += " - " + lang_family_english;
							}
							// The section is the first character of the combined name, so the
							// native name decides the header, not the English one.
							String section_name = lang_family_name.substring( 0, 1 );
							if ( !section_name.equals( last_section_name ) ) {
								// add a new header to the adapter if we have a new section name
								last_section_name = section_name;
								map = new HashMap< String, Object >();
								map.put( "separator", true );
								map.put( "name", section_name );
								// contains() on a one-character string matches only uppercase A–Z.
								// Lowercase, accented or non-Latin first characters start a header
								// in the "other" section.
								if ( "ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains( section_name ) ) {
									alpha_languages_list.add( map );
									in_alpha_section = true;
								}
								else {
									other_languages_list.add( map );
									in_alpha_section = false;
								}
							}
						}
						// A row with a null or empty name gets no header of its own. It joins
						// whichever section the previous header opened, and goes to "other" if no
						// header has been seen yet.
						map = new HashMap< String, Object >();
						map.put( "separator", false );
						map.put( "name", lang_family_name );
						map.put( "lang_code", cursor.getString( cursor.getColumnIndex( "language_family_code" ) ) );
						if ( scroll_to_pos == cursor.getPosition() ) {
							default_map = map;
						}
						if ( in_alpha_section ) {
							alpha_languages_list.add( map );
						}
						else {
							other_languages_list.add( map );
						}
					}
					cursor.close();
				}

				// Final order is recent languages first, then non A–Z sections, then the A–Z
				// sections.
				languages_list.addAll( recent_languages_list );
				languages_list.addAll( other_languages_list );
				languages_list.addAll( alpha_languages_list );
				// The scroll target is the default language's row in the final list, or -1 if no
				// default language matched, so there is no scroll.
				scroll_to_pos = default_map != null ? languages_list.indexOf( default_map ) : -1;

				m_adapter.fromOnboarding( from_onboarding );
				m_adapter.fromDownloads( from_downloads );
				m_adapter.showRecentBibles( false );

				// only show the section anchor view if we are not searching
				m_adapter.hasAnchor( (search_text == null || search_text.length() == 0) ? true : false );
				m_adapter.setEditMode( m_edit_mode );

				// show the header at the top
				publishProgress( new Boolean[] { ( (languages_list == null || languages_list.isEmpty() ) && ( search_text == null || search_text.length() == 0 ) ) ? true : false } );
			}

			return scroll_to_pos;
		}
		
		@Override
		protected void onProgressUpdate( Boolean... values ) {
			// Progress with a value comes only from the final publish and controls the
			// recent-languages header. An empty array comes from the periodic publishes and only
			// refreshes the list.
			if ( values != null && values.length > 0 ) {
				View local_root_view = getView();
				if ( local_root_view != null ) {
					// show the "Recent Languages" header
					TextView section_title_view = (TextView)local_root_view.findViewById( R.id.languages_title_view );
					if ( section_title_view != null ) {
						section_title_view.setText( R.string.languages_recent_languages );
					}
					boolean show_recent_languages_header = values[ 0 ];
					RelativeLayout recent_header = (RelativeLayout)local_root_view.findViewById( R.id.languages_recent_view );
					if ( recent_header != null ) {
						recent_header.setVisibility( show_recent_languages_header ? View.VISIBLE : View.GONE );
					}
				}
			}
			else {
				if ( m_languages_adapter != null ) {
					m_languages_adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPostExecute( Integer scroll_to_pos )
		{
			m_languages_adapter = m_adapter;
			if ( m_languages_adapter != null ) {
				LanguageAdapter.ItemLongClickCallback long_click_callback = new LanguageAdapter.ItemLongClickCallback() {
					
					@Override
					public void run() {
						Activity activity = getActivity();
						// check if we have an instance of the edit mode callback
						// instantiate it here, triggered by a long press on the item in a list
						if ( m_action_mode == null && activity != null ) {
							// An action mode is started only if none is active. Long presses while
							// edit mode is on do nothing here.
							m_action_mode = activity.startActionMode( m_edit_mode_callback );
							// be sure to do all of this after we have the edit mode in effect
							if ( m_languages_adapter != null ) {
								// set the edit mode on for the adapter
								m_languages_adapter.setEditMode( true );
								// toggle the selection for the item that was long clicked
								m_languages_adapter.toggleSelected( m_position );
								// change the # of selected items in the action bar title
								if ( m_action_mode != null ) {
									m_action_mode.setTitle( m_languages_adapter.getNSelected() + " " + getString( R.string.edit_menu_selected_languages ) );
								}
								// update the list view to show the selected item(s) in a different color
								m_languages_adapter.notifyDataSetChanged();
							}
						}
					}
				};
				m_languages_adapter.setItemLongClickCallback( long_click_callback );
				
				LanguageAdapter.ItemClickCallback item_click_callback = new LanguageAdapter.ItemClickCallback() {
					
					@Override
					public void run() {
						if ( m_languages_adapter == null ) {
							return;
						}
						// in edit mode a click toggles the selection, otherwise it opens the language
						if ( m_languages_adapter.getEditMode() ) {
							// toggle the selection for the item that was clicked
							m_languages_adapter.toggleSelected( m_position );
							// change the # of selected items in the action bar title
							if ( m_action_mode != null ) {
								m_action_mode.setTitle( m_languages_adapter.getNSelected() + " " + getString( R.string.edit_menu_selected_languages ) );
							}
							// update the list view to show the selected item(s) in a different color
							m_languages_adapter.notifyDataSetChanged();
						}
						else {
							m_languages_adapter.loadBiblesList( m_lang_code );
						}
					}
				};
				m_languages_adapter.setItemClickCallback( item_click_callback );

				View local_root_view = getView();
				if ( local_root_view != null ) {
					// show the letter at the top
					boolean has_anchor = m_languages_adapter.hasAnchor();
					// Adjust the anchor
					RelativeLayout anchor = (RelativeLayout)local_root_view.findViewById( R.id.anchor );
					if ( anchor != null ) {
						anchor.setVisibility( has_anchor ? View.VISIBLE : View.GONE );
					}
					
					final ListView languages_list = (ListView)local_root_view.findViewById( R.id.languages_list );
					if ( languages_list != null ) {
						languages_list.setAdapter( m_languages_adapter );
						// If we are about to scroll to a given position in the list,
						// Put a little delay in here
						if ( scroll_to_pos >= 0 ) {
							Handler hdlr = new Handler();
							hdlr.postDelayed( new Runnable() {
								@Override
								public void run() {
									languages_list.setSelection( scroll_to_pos );
								}
							}, 200 );
						}
					}
				}
			}
			
			isInProgress( false );
		}
	}
	
	
	
	/**
	 * Handle OnScrollListener callbacks 
	 */
	@Override
	public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
	{
		View local_root_view = getView();
		if ( local_root_view != null ) {
			if ( m_languages_adapter != null ) {
				TextView title_view = (TextView)local_root_view.findViewById( R.id.languages_title_view );
				// The floating title follows the section of the first visible row.
				String name = m_languages_adapter.getSectionNameForItem( firstVisibleItem );
				if ( title_view != null ) {
					title_view.setText( name );
				}
			}
		}
	}
	

	@Override
	public void onScrollStateChanged( AbsListView view, int scrollState )
	{
	}
	

	
	/**
	 * Confirm that the user wants to delete the selected items from the recent languages list
	 */
	private void confirmRemoveRecentLanguages()
	{
		// create an instance of a listener to confirm this
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				removeRecentLanguages();
			}
		};
		
		if ( m_languages_adapter != null ) {
			int n_selected = m_languages_adapter.getNSelected();
			// confirm the yes/no here
			String prompt_text = getString( ( n_selected > 1 
						? R.string.recent_selected_languages_removal_prompt
						: R.string.recent_selected_language_removal_prompt ) );
			// pop up an alert dialog with a yes/no choice
			AlertDialogStatic.showTwoButtonAlertDialogWithCallback( 
					getActivity(), "", prompt_text, 
					getString( R.string.yes_continue ), 
					getString( R.string.no_cancel ), 
					listener );
		}
	}

	
	
	/**
	 * Remove from the list of most recent languages opened
	 */
	private void removeRecentLanguages()
	{
		if ( m_languages_adapter != null ) {
			ArrayList< String > selected_languages = new ArrayList<>(m_languages_adapter.getSelected());
			// Entries are removed by the strings the adapter returns from getSelected.
			for ( String language_name : selected_languages ) {
				// remove the language from the list of most recent
				DBContent.removeLanguageLastOpened( getActivity(), language_name );
			}
			// finish the action mode
			if ( m_action_mode != null ) {
				// Finishing the action mode triggers onDestroyActionMode, which reloads the list
				// without the removed languages. That is why the database removals come first.
				m_action_mode.finish();
			}
		}
	}
}
