/*
 * Shows a scrollable list of countries: with no search text, a recent section of previously opened
 * countries comes first, then every country from the database, grouped under first-letter
 * separator rows. Each build runs in ShowCountriesListTask, which reads the database off the main
 * thread, builds a fresh CountryAdapter, and hands it to the list view only in onPostExecute; a
 * newer build cancels the older one. A long press starts an action mode in which rows are selected
 * and the chosen recent countries can be removed; ending that mode drops the adapter and rebuilds
 * the plain list. While the search field is open, each change to its text starts a rebuild.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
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
import com.mitemex.android.bibleis.adapters.CountryAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Country;
import com.mitemex.android.bibleis.services.CacheImagesService;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.CountryComparatorRecent;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The CountriesFragment shows the list of countries, with the recently opened ones first.
 */

public class CountriesFragment extends BaseFragment implements AbsListView.OnScrollListener
{
   /**
    * The running list build. A new build cancels this one, so only the newest search term
    * reaches the list view.
    */
   private ShowCountriesListTask m_countries_list_task = null;
   /**
    * Each build replaces this, but the list view only receives it in onPostExecute. It is null
    * after the action mode is destroyed, until the next build finishes.
    */
   CountryAdapter                m_countries_adapter = null;
   
   private SearchView            m_search_view = null;
   /**
    * Non-null while the edit action mode is active; the long-press handler checks it so a second
    * action mode is never started.
    */
   private ActionMode            m_action_mode = null;

   /**
    * Use this factory method to create a new instance of
    * this fragment using the provided parameters.
    * @param from_downloads boolean indicating if from downloads
    * @return this CountriesFragment
    */
   public static CountriesFragment newInstance(boolean from_downloads)
   {
      CountriesFragment fragment = new CountriesFragment();

      Bundle args = new Bundle();
      // Each list build reads this flag back from the arguments and passes it to the adapter.
      args.putBoolean("from_downloads", from_downloads);
      fragment.setArguments(args);

      return fragment;
   }

   /**
    * Starts building the countries list, replacing any build still pending or running.
    */
   private void showCountriesList(String searchTerm, boolean editMode)
   {
      // Cancels a pending or running build, so only the newest search term reaches the list view.
      if (m_countries_list_task != null) {
         // With cancel(false) the old doInBackground still runs to its end, but AsyncTask then
         // calls onCancelled instead of onPostExecute, so the old adapter is never attached.
         m_countries_list_task.cancel(false);
      }
      // The edit flag is fixed for each task; every caller in this class passes false.
      m_countries_list_task = new ShowCountriesListTask(editMode);
      m_countries_list_task.execute(new String[]{searchTerm});
   }

   /**
    * Gathers row maps in the background and sends three kinds of progress (see onProgressUpdate).
    * Its adapter replaces m_countries_adapter only if the task is not cancelled.
    */
   private class ShowCountriesListTask extends AsyncTask<String, Object, Integer> {
      private boolean m_edit_mode = false;
      private CountryAdapter m_adapter = null;

      public ShowCountriesListTask(boolean edit_mode) {
         m_edit_mode = edit_mode;
      }

      @Override
      protected Integer doInBackground(String... countrySearch) {
         // If the fragment has no activity, nothing is built, m_adapter stays null and
         // onPostExecute keeps the current adapter.
         FragmentActivity activity = getActivity();
         if (activity != null) {
            String query = null;
            if (countrySearch != null && countrySearch.length > 0) {
               query = countrySearch[0];
            }
            
            //A list of objects, each object in the ArrayList is mapped to a row in the ListView.
            ArrayList<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
            
            //Map used to populate row views with the text from an Object.
            Map<String, Object> listEntry = new HashMap<String, Object>();
            m_adapter = new CountryAdapter(activity, aList);

            // Recent countries are listed only when there is no search text; a search shows just
            // the cursor's matching countries.
            if (query == null || query.length() == 0)
            {
               // #b display list of recent countries
               ArrayList<Country> recent_countries = DBContent.getRecentCountries(activity);
               Collections.sort(recent_countries, new CountryComparatorRecent());
               // The recent separator row is added only if at least one recent country exists.
               if (recent_countries != null && recent_countries.size() > 0) {
                  listEntry = new HashMap<String, Object>();
                  listEntry.put("separator", true);
                  listEntry.put("name", getString(R.string.recent));
                  aList.add(listEntry);
                  int count = 0;
                  for (Country country : recent_countries) {
                     String name = country.country_name;
                     String code = country.country_code;
                     String url = country.flag_url;
                     // Recent countries without a name get no row but are still counted.
                     if (name != null && name.length() > 0) {
                        Map<String, Object> recentEntry = new HashMap<String, Object>();
                        recentEntry.put("separator", false);
                        recentEntry.put("recent", true);
                        recentEntry.put("name", name);
                        recentEntry.put("country_code", code);
                        recentEntry.put("flag_url", url);
                        aList.add(recentEntry);
                     }
                     // count starts at 0, so an update fires for the 1st, 6th, 11th and later
                     // recent countries; 12 recent countries give 3 updates. An update with no
                     // arguments refreshes the adapter currently shown, not this task's new one.
                     if (count%5 == 0) {
                        publishProgress();
                     }
                     count++;
                  }
               }
            }
            //#c display a list of alpha separators & country names
            Cursor cursor = DBContent.getCountriesCursor(activity, query);
            if (cursor != null) {
               String name;
               // Starts empty, so the first named row always opens a separator, because first is
               // never empty.
               String last_first = "";
               String first;
               String url;
               String code;
               ArrayList<String> urls = new ArrayList<String>();
               while (cursor.moveToNext()) {
                  int index = cursor.getColumnIndex("primary_country_name");
                  name = cursor.getString(index);
                  if (name != null && name.length() > 0) {
                     // The exact first character is compared with the previous row's, so
                     // consecutive 'Albania', 'Algeria', 'Belgium' give separator 'A', two rows,
                     // then separator 'B', one row. Grouping follows the cursor's row order, and a
                     // change of letter case also counts as a new letter.
                     first = name.substring(0,1);
                     if (!first.equals(last_first)) {
                        last_first = first;
                        listEntry = new HashMap<String, Object>();
                        listEntry.put("separator", true);
                        listEntry.put("name", first);
                        aList.add(listEntry);
                     }
                  }
                  index = cursor.getColumnIndex("country_image");
                  url = cursor.getString(index);
                  // The flag URL of every row is collected, unnamed rows included, and all are
                  // sent for caching after the loop.
                  urls.add(url);

                  index = cursor.getColumnIndex("country_primary");
                  code = cursor.getString(index);
                  // A country row is added for each cursor row whatever its name; only the
                  // separator logic looks at the name.
                  listEntry = new HashMap<String, Object>();
                  listEntry.put("separator", false);
                  listEntry.put("name", name);
                  listEntry.put("country_code", code);
                  listEntry.put("flag_url", url);
                  aList.add(listEntry);
               }
               cursor.close();
               // Sent once with all the URLs; onProgressUpdate recognises the ArrayList and starts
               // caching on the main thread.
               publishProgress(urls); // queue up the images
            }

            Bundle bundle = getArguments();
            // Without arguments the flag stays false.
            boolean from_downloads = false;
            if (bundle != null) {
               from_downloads = bundle.getBoolean("from_downloads", false);
            }
            m_adapter.fromDownloads(from_downloads);
            // Long-press handler: it starts the edit action mode only when none is active and the
            // fragment is attached. It works on m_countries_adapter, the adapter already shown,
            // not on this task's m_adapter. With one row toggled, the title is 1 followed by a
            // space and the selected text.
            CountryAdapter.ItemLongClickCallback lc = new CountryAdapter.ItemLongClickCallback() {
               @Override
               public void run() {
                  // a long press enters the edit mode
                  Activity activity = getActivity();
                  if (m_action_mode == null && activity != null) {
                     m_action_mode = activity.startActionMode(m_edit_mode_callback);
                     if (m_countries_adapter != null) {
                        m_countries_adapter.setEditMode(true);
                        m_countries_adapter.toggleSelected(m_position);
                        if (m_action_mode != null) {
                           m_action_mode.setTitle(m_countries_adapter.getNSelected() + " " + getString(R.string.selected));
                        }
                        m_countries_adapter.notifyDataSetChanged();
                     }
                  }
               }};
               m_adapter.setItemLongClickCallback(lc);

               // Tap handler: in edit mode it toggles the row's selection and updates the count in
               // the title; otherwise it asks the adapter to load the tapped country's language
               // list. It does nothing while m_countries_adapter is null, which is the case from
               // the end of an action mode until the next build finishes.
               CountryAdapter.ItemClickCallback cc = new CountryAdapter.ItemClickCallback() {
                  @Override
                  public void run() {
                     if (m_countries_adapter == null) {
                        return;
                     }
                     if (m_countries_adapter.getEditMode()) {
                        m_countries_adapter.toggleSelected(m_position);
                        if (m_action_mode != null) {
                           m_action_mode.setTitle(m_countries_adapter.getNSelected() + " " + getString(R.string.selected));
                        }
                        m_countries_adapter.notifyDataSetChanged();
                     } else {
                        m_countries_adapter.loadCountryLanguageList(m_country_code);
                     }
                  }};
                  m_adapter.setItemClickCallback(cc);
                  m_adapter.setEditMode(m_edit_mode);
                  // The progress container is shown only when the built list is empty and there is
                  // no search text; an empty search result hides it. aList is never null at this
                  // point.
                  publishProgress((aList == null || aList.isEmpty()) && (query == null || query.length() == 0));
         }
         // The result is unused; onPostExecute reads m_adapter instead.
         return null;
      }

      @Override
      protected void onProgressUpdate(Object... values) {
         // Three kinds of update arrive here: a Boolean sets the progress container's visibility,
         // an ArrayList of flag URLs starts image caching, and an update with no arguments
         // refreshes the adapter currently shown.
         if (values != null && values.length > 0) {
            View v = getView();
            if (v != null) {
               if (values[0] instanceof Boolean) {
                  boolean visibility = (Boolean) values[0];
                  RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.progress_bar_container);
                  if (rl != null) {
                     rl.setVisibility(visibility?View.VISIBLE:View.GONE);
                  }
               } else if (values[0] instanceof ArrayList) {
                  // Any failure while starting the cache is ignored, so the list still appears
                  // without cached flags.
                  try {
                     @SuppressWarnings("unchecked")
                     ArrayList<String> urls = (ArrayList<String>)values[0];
                     Activity activity = getActivity();
                     if (activity != null) {
                        // The callback is created here on the main thread, so its Handler delivers
                        // the cache result on that thread.
                        CacheImagesService.cacheImages(activity, urls, new CacheImageCallback(), false);
                     }
                  } catch (Exception ex) {
                     // do nothing with this
                  }
               }
            }
         } else {
            if (m_countries_adapter != null) {
               m_countries_adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onPreExecute() {
         // Paired with isInProgress(false) in onPostExecute or onCancelled.
         isInProgress(true);
         // Resets the section header to the recent label during the rebuild; onScroll later sets
         // it from the shown adapter.
         View v = getView();
         if (v != null) {
            TextView tv = (TextView)v.findViewById(R.id.country_separator);
            if (tv != null) {
               tv.setText(R.string.recent);
            }
         }
      }

      @Override
      protected void onCancelled(Integer result) {
         // A replaced task is no longer m_countries_list_task by the time its onCancelled runs, so
         // it leaves the progress state alone; the newer task has already set it in onPreExecute.
         if (m_countries_list_task == this) {
            isInProgress(false);
         }
      }

      @Override
      protected void onPostExecute(Integer result) {
         // m_adapter is null only if the fragment had no activity during the build; the list view
         // then gets the current adapter again.
         if (m_adapter != null) {
            m_countries_adapter = m_adapter;
         }
         View v = getView();
         if (v != null) {
            ListView lv = (ListView)v.findViewById(R.id.countries_list_view);
            if (lv != null)
            {
               // A built adapter reaches the list view only here, so a cancelled build never
               // replaces what is shown.
               lv.setAdapter(m_countries_adapter);
            }
         }
         isInProgress(false);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      // Without this, onCreateOptionsMenu would not run and the search view would never be wired.
      setHasOptionsMenu(true);  //Handle our own menu items
      //Inflate (create) the countries list view
      View view = inflater.inflate(R.layout.fragment_countries, container, false);

      //Set a listener for the list view's scroll events.
      ListView listView = (ListView)view.findViewById(R.id.countries_list_view);
      if (listView != null)
      {
         // The fragment listens itself, so onScroll can keep the section header in step with the
         // top visible row.
         listView.setOnScrollListener(this);
      }
      
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      //Show the list of countries.
      showCountriesList(null, false);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.globe_fragment, menu);

      final FragmentActivity activity = getActivity();

      // Search wiring is skipped when the fragment is detached.
      if (activity != null)
      {
	      final MenuItem search_menu_item = menu.findItem(R.id.action_search);
	      m_search_view = (SearchView)search_menu_item.getActionView();
	      if (m_search_view != null)
	      {
         m_search_view.setQueryHint(getString(R.string.text_hint_filter));
         GlobalResources.setSearchViewColors(activity, m_search_view);
	      // The query listener is set when the search item expands and removed when it collapses,
	      // so text changes rebuild the list only while the field is open.
	      search_menu_item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) { //Search button pressed
		            m_search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
							@Override
							public boolean onQueryTextSubmit(String query) {
								// Submitting is consumed and does nothing more, because filtering
								// already happens on each text change.
								return true;
							}
							@Override
							public boolean onQueryTextChange(String newText) {
								// Each change starts a new build that cancels the previous one;
								// cleared text rebuilds the unfiltered list with the recent
								// section.
								if (search_menu_item != null && search_menu_item.isActionViewExpanded()) {
									if (newText != null && newText.length() > 0) {
										showCountriesList(newText, false);
									} else {
										showCountriesList(null, false);
									}
								}
								return true;
							}
		            });
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) { //Close button pressed
		            m_search_view.setOnQueryTextListener(null);
		            // Closing the search restores the unfiltered list.
		            showCountriesList(null, false);
					return true;
				}
	      });
	      }
      }
	      super.onCreateOptionsMenu(menu, inflater);      
   }

   @Override
   public void onScroll(AbsListView view, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount)
   {
      View v = getView();
      // Skipped until a built adapter is in place, and again from the end of an action mode until
      // the next build finishes.
      if (v != null && m_countries_adapter != null)
      {
         TextView tv = (TextView)v.findViewById(R.id.country_separator);
         // aFirstVisibleItem is the index of the top visible row; the header shows the section
         // name the adapter reports for it.
         String topItem = m_countries_adapter.getSectionNameForItem(aFirstVisibleItem);

         if ( tv != null )
         {
            tv.setText(topItem);
         }
      }
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
   }

   /**
    * Edit-mode action bar: done asks to remove the selected recent countries, and select all asks
    * the adapter to select everything and updates the count. However the mode ends, the plain list
    * is rebuilt.
    */
   private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback() {

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         // Clearing this lets the next long press start a new action mode.
         m_action_mode = null;
         if (m_countries_adapter != null) {
            // restore back to normal listing
            m_countries_adapter = null; // reset the list
         }
         // The old adapter is dropped instead of being switched out of edit mode, and a fresh
         // build with edit mode off becomes the new one; until it finishes, taps and scroll
         // updates are ignored.
         showCountriesList(null, false); // reset the list UI to no longer use action modes and allows the listview to update itself
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         MenuInflater inflater = mode.getMenuInflater();
         inflater.inflate(R.menu.countries_fragment, menu);
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         switch (item.getItemId()) {
         case R.id.action_edit_done:
            confirmRemoveRecentCountry();
            break;
         case R.id.action_edit_selectall:
            if (m_countries_adapter != null) {
               m_countries_adapter.selectAll();
               if (m_action_mode != null) {
                  m_action_mode.setTitle(m_countries_adapter.getNSelected() + " " + getString(R.string.selected));
               }
            }
            break;
         }
         // Returning false reports the item as not handled; the mode stays open until
         // removeRecentCountry finishes it.
         return false;
      }};

      /**
       * Asks for confirmation before removing: the plural text is used when more than one row is
       * selected, and the singular text for one or none. No dialog is shown while no adapter is
       * attached.
       */
      private void confirmRemoveRecentCountry() {
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               removeRecentCountry();
            }};
            if (m_countries_adapter != null) {
            	int n = m_countries_adapter.getNSelected();
               AlertDialogStatic.showTwoButtonAlertDialogWithCallback(getActivity(), "", 
                     (n > 1 ? getString(R.string.text_confirm_remove_plural) : getString(R.string.text_confirm_remove_recent)),
                     getString(R.string.text_confirm), getString(R.string.text_cancel), listener);
            }
      }

      /**
       * Removes the selected recent countries.
       */
      private void removeRecentCountry() {
         if (m_countries_adapter != null) {
            // The loop runs over a snapshot of the selected codes, so later changes to the
            // adapter's selection do not affect it.
            ArrayList<String> selected = new ArrayList<>(m_countries_adapter.getSelected());
            for (String code : selected) {
               // Each selected code is removed from the recently opened list in the database.
               DBContent.removeCountryLastOpened(getActivity(), code);
            }
            // Finishing the action mode runs onDestroyActionMode, which rebuilds the list so the
            // removals show.
            if (m_action_mode != null) {
               // exit out of edit mode
               m_action_mode.finish();
            }
         }
      }

      /**
       * Receives the image-cache result and refreshes the shown adapter, so newly cached flags
       * appear.
       */
      private class CacheImageCallback extends ResultReceiver {
         public CacheImageCallback() {
            // The Handler binds to the looper of the creating thread; this receiver is created in
            // onProgressUpdate on the main thread.
            super(new Handler());
         }

         @Override
         protected void onReceiveResult(int resultCode, Bundle resultData) {
            // 200: the images have been cached
            if (resultCode == 200) {
               if (m_countries_adapter != null) {
                  m_countries_adapter.notifyDataSetChanged();
               }
            }
         }
      }
}
