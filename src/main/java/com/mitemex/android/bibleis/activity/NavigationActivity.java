/*
 * Runs the app's main screen: a navigation drawer menu that swaps fragments into one content
 * frame, and an action-bar search that shows local suggestions in a list or starts a remote lookup
 * when none match. onCreate builds the drawer, menu and search pager, then picks the first
 * fragment from the launch intent: a reading chapter when a dam_id is given, otherwise the menu
 * entry named by starting_view. Every fragment swap goes through loadFragment under the tag
 * loaded_fragment, which getCurrentFragment uses for back presses and page-load forwarding. The
 * search state in m_search_expanded and m_search_exact_match is shared by the menu item listeners,
 * the query listener and the lookup callbacks. A promotional banner is loaded in the background at
 * creation and each time the drawer closes.
 */
package com.mitemex.android.bibleis.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.Session;
import com.mitemex.android.bibleis.BibleIs;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.adapters.MenuAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Banner;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Font;
import com.mitemex.android.bibleis.datatables.TableFonts;
import com.mitemex.android.bibleis.fragments.BaseFragment;
import com.mitemex.android.bibleis.fragments.CustomDialog;
import com.mitemex.android.bibleis.fragments.ReadingFragment;
import com.mitemex.android.bibleis.fragments.SearchResultsFragment;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.tasks.FillSearchResultsTask;
import com.mitemex.android.bibleis.tasks.GetRemoteReferencesTask;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.LoadCustomFont;
import com.mitemex.android.bibleis.utils.Search;
import com.mitemex.android.bibleis.utils.SearchResult;
import com.mitemex.android.bibleis.utils.TextSettingsConstants;
import com.mitemex.android.bibleis.widgets.CustomWebView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

public class NavigationActivity extends BaseActivity implements AbsListView.OnScrollListener,
                                                                AdapterView.OnItemClickListener,
                                                                CustomDialog.InterfaceListener,
                                                                CustomWebView.InterfaceListener {

  /**
   * Receives the answer of the remote lookup started by showSearchSuggestions. Because that answer
   * arrives later, m_search_expanded is read at arrival time, so results are filled into the
   * suggestion list only if the search action view is still expanded; otherwise the search panel
   * is hidden.
   */
  private class ShowResultsCallback extends GetRemoteReferencesTask.ShowResultsCallback {

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);
      SearchResult result = this.getResult();
      if(m_search_expanded) {
        showSearchView(true);
        new FillSearchResultsTask(NavigationActivity.this, (ListView) findViewById(R.id.listview), null, result, Search.SearchType.LOCAL).execute();
      } else {
        showSearchView(false);
      }
    }
  }

  /**
   * Passes the remote lookup's in_progress flag on to isInProgress. Reports whose result code is
   * not RESULT_OK, or that carry no bundle, are ignored, and a bundle without the key counts as
   * not in progress.
   */
  private class ProgressIndicatorCallback extends GetRemoteReferencesTask.ProgressIndicatorCallback {

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);
      if(resultCode == NavigationActivity.RESULT_OK && resultData != null) {
        boolean inProgress = resultData.getBoolean("in_progress", false);
        NavigationActivity.this.isInProgress(inProgress);
      }
    }
  }
  
  /**
   * Backs the search results ViewPager with a plain list of fragments. showSearchResults adds the
   * book page first and the list page second, the same order in which it adds the action bar tabs,
   * so a tab's position always matches its page's position.
   */
  private class SearchResultsPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> m_fragments;
    
    public SearchResultsPagerAdapter() {
      super(NavigationActivity.this.getSupportFragmentManager());
      m_fragments = new ArrayList<Fragment>();
    }

    public void addFragment(Fragment fragment) {
      m_fragments.add(fragment);
      // The pager is notified after each addition so it picks up the new page count.
      notifyDataSetChanged();
    }
    
    /**
     * Only empties the list and notifies nothing; the fragments already attached to the fragment
     * manager are detached separately by removeSearchFragments.
     */
    public void clear() {
      m_fragments.clear();
    }

    @Override
    public Fragment getItem(int position) {
      // A position past the end yields null instead of throwing.
      return (m_fragments != null && position < m_fragments.size()) ? m_fragments.get(position) : null;
    }

    @Override
    public int getCount() {
      return (m_fragments != null) ? m_fragments.size() : 0;
    }
  }

  /**
   * Continues the flow chosen in okButton_Clicked once the font download has finished, using the
   * onBoarding flag and chapterForFont that were stored before the task started.
   */
  private class DownloadFont extends LoadCustomFont.DownloadFont {

    public DownloadFont(Context context) {
      super(context);
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // During onboarding the activity hands the chosen volume's dam_id back to its caller and
      // closes; otherwise the chapter is opened here.
      if (onBoarding) {
        Intent data = new Intent();
        data.putExtra("dam_id", chapterForFont.dam_id);
        setResult(RESULT_OK, data);
        finish();
      } else {
        GlobalResources.loadChapter(NavigationActivity.this, chapterForFont, null);
      }
    }
  }

  /**
   * Moves the pager to the page at the selected tab's index. The opposite direction, from a swipe
   * to the tab, is handled by the page change listener installed in setupSearchView.
   */
  private class SeachResultsTabListener implements ActionBar.TabListener {

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
      ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
      if(pager != null) {
        pager.setCurrentItem(tab.getPosition());
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
      // Leave the tab to get stale
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }
  }

  /**
   * Picks a random banner from the local database off the main thread and stores its image at the
   * size chosen in onPreExecute. It then shows the banner in the nav_banner layout, or hides that
   * layout when the database returns none.
   */
  private class GetBannerTask extends AsyncTask<Void, Void, Banner> {
    
    private boolean m_large_image = false;
    
    @Override
    protected Banner doInBackground(Void... params) {
      Banner result = DBContent.getRandomBanner(NavigationActivity.this);
      if(result != null) {
        result.storeImage(NavigationActivity.this, m_large_image);
      }
      return result;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onPreExecute() {
      // The large image is chosen only on extra-high density or denser screens, and only from
      // Gingerbread on, the level where DENSITY_XHIGH is defined. For example, a 320 dpi screen
      // gets the large image and a 240 dpi screen gets the small one.
      DisplayMetrics metrics = new DisplayMetrics();
      NavigationActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)) {
        m_large_image = true;
      } else {
        m_large_image = false;
      }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPostExecute(Banner result) {
      final RelativeLayout nav_banner = (RelativeLayout) findViewById(R.id.nav_banner);
      if(nav_banner != null) {
        // With no banner, the whole banner area is removed from the layout.
        if(result == null) {
          nav_banner.setVisibility(View.GONE);
        } else {
          nav_banner.setVisibility(View.VISIBLE);
          TextView title = (TextView) nav_banner.findViewById(R.id.title);
          TextView message = (TextView) nav_banner.findViewById(R.id.message);
          Button learn_more_btn = (Button) nav_banner.findViewById(R.id.learn_more_btn);
          if(title != null && message != null && learn_more_btn != null) {
            title.setText(result.getTitle());
            message.setText(result.getText());
            Bitmap bitmap = result.getImage(m_large_image);
            if(bitmap != null) {
              // setBackground exists only from Jelly Bean on, so older releases use
              // setBackgroundDrawable.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                nav_banner.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
              } else {
                nav_banner.setBackground(new BitmapDrawable(getResources(), bitmap));
              }
              final int width = bitmap.getWidth();
              final int height = bitmap.getHeight();
              // The image's height-to-width ratio is kept so the banner can be scaled to the
              // view's width. For example, a 600 by 200 bitmap gives 0.333, so a banner laid out
              // 1080 pixels wide is set to round(1080 * 0.333) = 360 pixels tall.
              final float ratio = (float) height / width;
              // The view's width is only known after layout, so the height is set from a global
              // layout listener instead of right here.
              nav_banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                  final int width = nav_banner.getWidth();
                  final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nav_banner.getLayoutParams();
                  params.height = Math.round((float)width * ratio);
                  nav_banner.setLayoutParams(params);
                  
                  // The listener removes itself after its first pass, so that setting the layout
                  // params does not run it again on every later layout. The older removal method
                  // is used before Jelly Bean, where the newer one does not exist.
                  ViewTreeObserver observer = nav_banner.getViewTreeObserver();
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeGlobalOnLayoutListener(this);
                  } else {
                    observer.removeOnGlobalLayoutListener(this);
                  }
                }
              });
            }
            // The click listener captures the banner id and url. A tap then logs a BannerTap event
            // with that id and opens the url with whatever app handles ACTION_VIEW.
            if(result.url != null) {
              final String final_url = result.url;
              if(final_url != null) {
                final int banner_id = result.id;
                learn_more_btn.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    NavigationActivity.this.trackEvent("BannerTap", String.valueOf(banner_id), 1);
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(final_url));
                    NavigationActivity.this.startActivity(browser);
                  }
                });
              }
            } else {
              // The banner view is reused each time the drawer closes. Clearing the listener here
              // keeps a banner without a url from opening the url of an earlier banner.
              learn_more_btn.setOnClickListener(null);
            }
          }
        }
      }
    }
  }

  private DrawerLayout m_drawer_layout;
  private View m_nav_drawer;
  private SearchView m_search_view = null;
  private ActionBarDrawerToggle m_drawer_toggle = null;
  private ShowResultsCallback m_show_search_results_callback = null;
  private ProgressIndicatorCallback m_search_progress_indicator_callback = null;
  private FragmentManager m_fragment_manager = null;
  /**
   * Set by the font dialog callbacks and read later by DownloadFont once the download completes.
   */
  private boolean onBoarding;
  private Chapter chapterForFont = null;
  /**
   * True while the search action view is expanded. The query listener and ShowResultsCallback
   * check it to decide whether suggestions may still be shown.
   */
  private boolean m_search_expanded = false;
  /**
   * Set just before a tapped suggestion's query is written into the search view, so the text
   * change that follows searches for an exact match. onQueryTextChange resets it after that single
   * use.
   */
  private boolean m_search_exact_match = false;
  /**
   * Follows the drawer's open state from the drawer callbacks. On tablets it decides whether the
   * book icon returns when search collapses.
   */
  private boolean isOpen = false;

  /**
   * Adds the configured right padding to the action bar's home icon, or sets it to zero when clear
   * is true. The drawer-open callback clears it and the drawer-close callback restores it.
   */
  @SuppressLint("InlinedApi")
  private void setNavIconPadding(boolean clear) { 
    ImageView icon = (ImageView) findViewById(android.R.id.home);  
    Resources resources = getResources();
    if(icon != null && resources != null) {
      int padding_right = clear ? 0 : resources.getDimensionPixelSize(R.dimen.action_bar_icon_padding_right);
      icon.setPadding(0, 0, padding_right, 0);
    }
  }

  /**
   * Builds the banner, action bar, drawer menu, search pager and drawer toggle, then loads the
   * first content fragment from the launch intent's extras and logs which volume was loaded.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_drawer);
    // The banner is requested at once so it is ready the first time the drawer opens.
    new GetBannerTask().execute();
    m_nav_drawer = findViewById(R.id.nav_drawer);
    initActionBar();
    setNavIconPadding(false);
    fillNavMenu();
    // Installs the pager adapter that getSearchResultsPagerAdapter later casts back for
    // showSearchResults and removeSearchFragments.
    setupSearchView();
    
    // Logs the foreground time in milliseconds since the epoch; onDestroy logs the matching
    // background time.
    trackEvent("AppForegroundAtTime", String.valueOf(new Date().getTime()), 0);
    
    // The search suggestion list shares this activity as its click and scroll listener with the
    // drawer menu; onItemClick and onScrollStateChanged tell the two apart by view id.
    ListView listview = (ListView) findViewById(R.id.listview);
    listview.setOnItemClickListener(this);
    listview.setOnScrollListener(this);

    m_drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
    m_drawer_toggle = new ActionBarDrawerToggle(this, /* host Activity */
    m_drawer_layout, /* DrawerLayout object */
    R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
    R.string.drawer_open, /* accessibility drawer open */
    R.string.drawer_close /* accessibility drawer closed */
    ) {
      /**
       * Called when a drawer has settled in a completely closed state.
       * 
       * @param drawerView
       */
      public void onDrawerClosed(View drawerView) {
        // Each close requests a fresh random banner. The action bar shows the page title with no
        // icon, and the menu is rebuilt so that onCreateOptionsMenu hides the search item again.
        new GetBannerTask().execute();
        setNavIconPadding(false);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
          actionBar.setIcon(android.R.color.transparent);
        }
        reloadTitle();
        invalidateOptionsMenu();
        showSearchView(false);
        isOpen = false;
      }

      /**
       * Called when a drawer has settled in a completely open state.
       * 
       * @param drawerView
       */
      public void onDrawerOpened(View drawerView) {
        // While the drawer is open, the padded book icon replaces the title, and the rebuilt menu
        // shows the search item.
        setNavIconPadding(true);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
          actionBar.setIcon(R.drawable.book_icon);
        }
        hideTitle();
        invalidateOptionsMenu();
        isOpen = true;
      }
    };

    // Set the drawer toggle as the DrawerListener
    m_drawer_layout.setDrawerListener(m_drawer_toggle);
    
    /* Load desired fragment */
    Intent intent = this.getIntent();
    String dam_id = intent.getStringExtra("dam_id");
    String book_id = intent.getStringExtra("book_id");
    String temp;
    int chapter_id;
    // The chapter may arrive as a string or as an int extra. A string that fails to parse, or a
    // missing extra, gives -1, which is treated as no chapter.
    try {
      temp = intent.getStringExtra("chapter");
      if(temp == null) {
        chapter_id = intent.getIntExtra("chapter", -1);
      } else {
        chapter_id = Integer.parseInt(temp);
      }
    } catch(Exception e) {
      e.printStackTrace();
      chapter_id = -1;
    }
    int verse_id = intent.getIntExtra("verse", -1);
    Chapter chapter = null;
    if(dam_id != null) {
      // A specific chapter is looked up only when the volume is stored locally and a book and a
      // non-negative chapter are given. If that fails or finds nothing, the first chapter of the
      // volume's first book is used, and the verse is dropped so that no verse from another
      // chapter is scrolled to.
      if(book_id != null && chapter_id >= 0 && DBContent.volumeExists(NavigationActivity.this, dam_id)) {
        chapter = DBContent.getChapter(NavigationActivity.this, dam_id, book_id, chapter_id);
      }
      if(chapter == null) {
        chapter = DBContent.getFirstChapter(NavigationActivity.this, DBContent.getFirstBook(NavigationActivity.this, dam_id));
        verse_id = -1;
      }
    }
    
    if(chapter != null) {
      loadChapter(chapter, verse_id, "", false);
    } else {
      // Without a volume, the menu entry named by starting_view is opened, with bible as the
      // default.
      String starting_view = intent.getStringExtra("starting_view");
      if(starting_view == null) {
        starting_view = "bible";
      }
      loadFragmentById(starting_view);
    }
    
    // DAMLoad is logged even when the intent carried no dam_id, with a null value in that case.
    Map<String, String> damDataMap = new HashMap<String, String>();
    damDataMap.put("damId", dam_id);
    FlurryAgent.logEvent("DAMLoad", damDataMap);
  }
  
  /**
   * Reports the stored seconds as one colon-joined string in the order reading, jf viewing,
   * listening. For example, 120 reading, 0 viewing and 45 listening seconds give 120:0:45. The
   * event value is 1 if the text control panel was opened, otherwise 0. The background time is
   * logged before the base class tears down.
   */
  @Override 
  protected void onDestroy() {
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int readingSeconds = prefs.getInt("reading_time", 0);
    int listeningSeconds = prefs.getInt("listening_time", 0);
    int jfViewingSeconds = prefs.getInt("jf_viewing_time", 0);
    boolean panelOpened = ((BibleIs)getApplication()).wasTextControlPanelOpened();
    String secondsToReport = String.valueOf(readingSeconds) + ":" + String.valueOf(jfViewingSeconds) + ":" + String.valueOf(listeningSeconds);
    trackEvent("MeasureEngagementTime", secondsToReport, panelOpened ? 1 : 0);
    
    trackEvent("AppBackgroundAtTime", String.valueOf(new Date().getTime()), 0);
    
    super.onDestroy();
  }

  /**
   * Method to sync the state of the NavDrawer and its toggle state in the
   * ActionBar.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred
    m_drawer_toggle.syncState();
  }

  /**
   * Convenience method to process back key presses and give active fragment an opportunity to handle the back press first.
   */
  public void onBackPressed() {
    // The current fragment gets the first chance at the press, and an open drawer is closed next.
    // The default back behaviour runs only when neither consumes it.
    if(!processBackPress()) {
      super.onBackPressed();
    }
  }

  /**
   * Returns false until both the layout and the drawer view have been looked up in onCreate.
   */
  public boolean isDrawerOpen() {
    return ((m_drawer_layout != null) && (m_nav_drawer != null) && (m_drawer_layout.isDrawerOpen(m_nav_drawer)));
  }

  private boolean processBackPress() {
    boolean result = false;
    // getCurrentFragment gives null before any fragment has been loaded, so the press then goes
    // straight to the drawer check.
    BaseFragment fragment = getCurrentFragment();
    if(fragment != null && fragment.handleBackPress()) {
      result = true;
    } else if(this.isDrawerOpen()) {
      if((m_drawer_layout != null) && (m_nav_drawer != null)) {
        m_drawer_layout.closeDrawer(m_nav_drawer);
      }
      result = true;
    }
    return result;
  }

  /**
   * Runs again on each invalidateOptionsMenu call from the drawer callbacks and from
   * loadFragmentByPosition. The search item is visible only while the drawer is open, and each run
   * wires a new SearchView into m_search_view together with its listeners.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.navigation, menu);

    MenuItem search_item = menu.findItem(R.id.search);
    if(search_item != null) {
      if((m_drawer_layout != null) && (m_nav_drawer != null)) {
        search_item.setVisible(m_drawer_layout.isDrawerOpen(m_nav_drawer));
      }
    }

    SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
    m_search_view = (SearchView) search_item.getActionView();

    if(m_search_view != null) {
      m_search_view.setQueryHint(getString(R.string.nav_drawer_search_hint));
      GlobalResources.setSearchViewColors(NavigationActivity.this, m_search_view);
      // Submitting runs the full search with result tabs. Each text change refreshes the
      // suggestion list, but only while the search view is expanded.
      m_search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          showSearchResults(query);
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          if(m_search_expanded) {
            // Empty text first discards the previous list, pages and result fragments. No local
            // search runs for an empty query, so showSearchSuggestions then goes to the remote
            // lookup.
            if((newText == null) || (newText.equals(""))) {
              clearSearchSuggestions();
            }
            showSearchSuggestions(NavigationActivity.this, newText, m_search_exact_match);
          } else {
            clearSearchSuggestions();
          }
          // The exact match flag covers only the one text change caused by tapping a suggestion in
          // onItemClick.
          m_search_exact_match = false;
          return true;
        }
      });
      SearchableInfo info = searchManager.getSearchableInfo(this.getComponentName());
      m_search_view.setSearchableInfo(info);
    }

    // Expanding shows the search panel with suggestions for any query already in the view.
    // Collapsing clears the query, hides the panel and tabs, and removes every suggestion and
    // result view.
    search_item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        m_search_expanded = true;
        showSearchView(true);
        ActionBar actionBar = NavigationActivity.this.getActionBar();
        if (actionBar != null) {
          actionBar.setIcon(android.R.color.transparent);
        }
        String query = "";
        // If the query cannot be read, the empty string is used instead.
        try {
          query = m_search_view.getQuery().toString();
        } catch(Exception e) {
          // Ignore
        }
        showSearchSuggestions(NavigationActivity.this, query, m_search_exact_match);
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        m_search_expanded = false;
        m_search_view.setQuery("", false);
        showSearchView(false);
        ActionBar actionBar = NavigationActivity.this.getActionBar();
        if(actionBar != null) {
          // On phones the book icon comes back after collapse; on tablets it comes back only while
          // the drawer is open.
          if(!GlobalResources.isTablet(getApplicationContext())) {
            actionBar.setIcon(R.drawable.book_icon);
          } else if(isOpen) {
            actionBar.setIcon(R.drawable.book_icon);
          }
        }
        clearSearchSuggestions();
        return true;
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // The home icon toggles the drawer, and the item is still passed on to the base class.
    if (itemId == android.R.id.home) {
      // namely, handle presses on the action bar app icon
      if(m_drawer_layout.isDrawerOpen(m_nav_drawer)) {
        m_drawer_layout.closeDrawer(m_nav_drawer);
      } else {
        m_drawer_layout.openDrawer(m_nav_drawer);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Casts back the adapter installed by setupSearchView; the result is null when the layout has no
   * pager.
   */
  private SearchResultsPagerAdapter getSearchResultsPagerAdapter() {
    SearchResultsPagerAdapter result = null;
    ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
    if(pager != null) {
      result = (SearchResultsPagerAdapter) pager.getAdapter();
    }
    return result;
  }

  /**
   * Gives the pager a fresh, empty adapter and keeps the action bar tab selection in step with
   * swipes. clearSearchSuggestions calls this again after discarding the old result fragments, so
   * each search starts from a new adapter.
   */
  private void setupSearchView() {
    ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
    SearchResultsPagerAdapter adapter = new SearchResultsPagerAdapter();
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float posOffset, int posOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        final ActionBar actionBar = NavigationActivity.this.getActionBar();
        ActionBar.Tab tab = actionBar.getTabAt(position);
        if(tab != null) {
          actionBar.selectTab(tab);
        }
      }
    });
  }

  /**
   * Hiding also drops the result tabs and returns the action bar to standard navigation. Showing
   * leaves the tabs for showSearchResults to add.
   */
  private void showSearchView(boolean show) {
    View view = findViewById(R.id.search_view);
    if(view != null) {
      view.setVisibility((show) ? View.VISIBLE : View.GONE);
    }
    ActionBar actionBar = this.getActionBar();
    if(!show) {
      actionBar.removeAllTabs();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
  }

  /**
   * Each id in menu_array is resolved by name as a string and as a drawable with the icon_nav_
   * prefix. For example, the id bible uses the string bible and the drawable icon_nav_bible. The
   * id is also stored in the row map, which is how getPositionForId later finds entries such as
   * bible.
   */
  private void fillNavMenu() {
    ListView listview = (ListView) findViewById(R.id.left_drawer);
    Resources resources = getResources();
    if(listview != null) {
      String[] menuArray = resources.getStringArray(R.array.menu_array);
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      if(menuArray != null) {
        Map<String, Object> map;
        for(String item : menuArray) {
          int id = GlobalResources.getResourceId(this, item, "string");
          String name = resources.getString(id);
          id = GlobalResources.getResourceId(this, "icon_nav_" + item, "drawable");
          Drawable icon = resources.getDrawable(id);
          map = new HashMap<String, Object>();
          map.put("name", name);
          map.put("icon", icon);
          map.put("id", item);
          list.add(map);
        }
      }
      listview.setAdapter(new MenuAdapter(this, list));
      listview.setOnItemClickListener(this);
    }
  }

  /**
   * Chapters that fail validate are skipped. Otherwise any saved audio position is cleared, a new
   * ReadingFragment is shown, and the bible entry is marked active in the drawer menu.
   */
  public void loadChapter(Chapter chapter, Integer verse_id, String chapter_label, boolean animate) {
    if(chapter != null && chapter.validate()) {
      AudioService.clearSavedAudioPosition(this);
      Fragment fragment = ReadingFragment.newInstance(chapter, verse_id, chapter_label, animate);
      loadFragment(fragment);
      ListView lv_menu = (ListView) findViewById(R.id.left_drawer);
      if (lv_menu != null) {
        MenuAdapter adapter = (MenuAdapter) lv_menu.getAdapter();
        if (adapter != null) {
          int index = adapter.getPositionForId("bible");
          adapter.setActiveItem(index);
        }
      }
    }
  }

  public void loadFragmentById(String id) {
    loadFragmentById(id, null);
  }

  /**
   * The explicit args, when given, become the fragment's arguments instead of the launch intent
   * extras. A negative position from the adapter is ignored, so nothing is loaded in that case.
   */
  public void loadFragmentById(String id, Bundle args) {
    ListView lv_menu = (ListView) findViewById(R.id.left_drawer);
    if (lv_menu != null) {
      MenuAdapter adapter = (MenuAdapter) lv_menu.getAdapter();
      if (adapter != null) {
        int index = adapter.getPositionForId(id);
        if (index >= 0) {
          this.loadFragmentByPosition(adapter, index, args, false);
        }
      }
    }
  }

  private void loadFragmentByPosition(MenuAdapter adapter, int position, boolean include_extras) {
    loadFragmentByPosition(adapter, position, null, include_extras);
  }

  /**
   * The adapter builds the fragment from the launch intent's extras. Explicit args win: they are
   * set on the fragment, and loadFragment is told not to overwrite them with the intent extras.
   * For a drawer tap, include_extras is true and args is null, so the launch extras become the
   * fragment arguments.
   */
  private void loadFragmentByPosition(MenuAdapter adapter, int position, Bundle args, boolean include_extras) {
    Bundle extras = this.getIntent().getExtras();
    Fragment fragment = adapter.getFragmentForPosition(this, position, extras);
    if (fragment != null) {
      adapter.setActiveItem(position);
      adapter.notifyDataSetChanged();
      if (args != null) {
        fragment.setArguments(args);
      }
      loadFragment(fragment, include_extras && args == null);
      // Rebuilds the options menu for the newly loaded fragment.
      invalidateOptionsMenu();
    }
  }

  public void loadFragment(Fragment fragment) {
    loadFragment(fragment, false);
  }

  /**
   * Replacing under the fixed tag loaded_fragment keeps one content fragment at a time and lets
   * getCurrentFragment find it. commitAllowingStateLoss allows the swap even after the activity
   * state has been saved, but such a swap is not restored if the activity is recreated.
   */
  public void loadFragment(Fragment fragment, boolean include_extras) {
    if (fragment != null) {
      if (include_extras) {
        Intent intent = null;
        try {
          intent = this.getIntent();
        } catch(Exception e) {
          // Ignore
        }
        if (intent != null) {
          Bundle extras = this.getIntent().getExtras();
          if (extras != null) {
            fragment.setArguments(extras);
          }
        }
      }
      // Insert the fragment by replacing any existing fragment
      if (m_fragment_manager == null) {
        // The manager is fetched on the first load. Until then getCurrentFragment returns null.
        m_fragment_manager = getSupportFragmentManager();
      }
      FragmentTransaction fragment_transaction = m_fragment_manager.beginTransaction();
      fragment_transaction.replace(R.id.content_frame, fragment, "loaded_fragment");
      fragment_transaction.commitAllowingStateLoss();
    }
  }

  /**
   * Returns null when nothing has been loaded yet, or when the tagged fragment is not a
   * BaseFragment, because the failed cast is swallowed.
   */
  private BaseFragment getCurrentFragment() {
    BaseFragment result = null;
    if(m_fragment_manager != null) {
      try {
        result = (BaseFragment) m_fragment_manager.findFragmentByTag("loaded_fragment");
      } catch(Exception e) {
        // Ignore
      }
    }
    return result;
  }

  /**
   * A query that reads as a verse reference jumps straight to that chapter. Any other query builds
   * two result pages, BOOK then LIST, plus two matching tabs. Tabs are added only when none exist,
   * so a repeated search keeps the current tabs while its pages are replaced.
   */
  private void showSearchResults(String query) {
    // Clears any progress indicator left running by a remote suggestion lookup.
    this.isInProgress(false);
    showSearchView(true);
    if(query != null && GlobalResources.isVerseReference(query)) {
      Search.loadChapterFromQuery(this, query);
    } else {
      ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
      if(pager != null) {
        pager.setVisibility(View.VISIBLE);
        // The old pages' views are dropped before the adapter is cleared and refilled with two new
        // fragments.
        pager.removeAllViews();
        SearchResultsPagerAdapter adapter = getSearchResultsPagerAdapter();
        if(adapter != null) {
          adapter.clear();
          SearchResultsFragment book_search_fragment = SearchResultsFragment.newInstance();
          SearchResultsFragment list_search_fragment = SearchResultsFragment.newInstance();
          book_search_fragment.setSearch(Search.SearchType.BOOK, query);
          list_search_fragment.setSearch(Search.SearchType.LIST, query);
          adapter.addFragment(book_search_fragment);
          adapter.addFragment(list_search_fragment);
        }
      }
      ActionBar actionBar = this.getActionBar();
      if(actionBar != null) {
        int num_tabs = actionBar.getTabCount();
        if(num_tabs == 0) {
          actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
          SeachResultsTabListener listener = new SeachResultsTabListener();
          ActionBar.Tab tab;
          tab = actionBar.newTab().setText(this.getString(R.string.nav_drawer_search_bible)).setTag("book").setTabListener(listener);
          actionBar.addTab(tab);
          tab = actionBar.newTab().setText(this.getString(R.string.nav_drawer_search_list)).setTag("list").setTabListener(listener);
          actionBar.addTab(tab);
        }
      }
    }
  }

  /**
   * Detaches every result fragment the adapter holds in one transaction, then empties the adapter.
   * clear comes after commit, so if anything throws, the adapter keeps its list.
   */
  private void removeSearchFragments() {
    SearchResultsPagerAdapter adapter = getSearchResultsPagerAdapter();
    if(adapter != null) {
      try {
        int result_count = adapter.getCount();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for(int i = 0; i < result_count; i++) {
          SearchResultsFragment fragment = (SearchResultsFragment) adapter.getItem(i);
          transaction.remove(fragment);
        }
        transaction.commit();
        adapter.clear();
      } catch(Exception e) {
        // Ignore
      }
    }
  }

  /**
   * Empties the suggestion list, drops the result pages and their fragments, then installs a fresh
   * pager adapter so the next search starts empty.
   */
  private void clearSearchSuggestions() {
    ListView listview = (ListView) findViewById(R.id.listview);
    if(listview != null) {
      listview.setAdapter(null);
    }

    ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
    if(pager != null) {
      removeSearchFragments();
      pager.removeAllViews();
    }
    setupSearchView();
  }

  /**
   * Hides the result pager and tabs, then searches the locally stored text of the default
   * chapter's volume. Local matches go straight into the list through FillSearchResultsTask. With
   * no matches, an empty query or no default volume, a GetRemoteReferencesTask starts instead, and
   * its answer comes back through ShowResultsCallback into the same list.
   */
  private void showSearchSuggestions(Context context, String query, boolean exactMatch) {
    View view = findViewById(R.id.viewpager);
    if(view != null) {
      view.setVisibility(View.GONE);
    }
    ActionBar actionBar = this.getActionBar();
    if(actionBar != null) {
      actionBar.removeAllTabs();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    JSONArray results = new JSONArray();
    if(query != null && !query.equals("")) {
      Chapter chapter = GlobalResources.getDefaultChapter(context);
      if(chapter != null && chapter.dam_id != null) {
        results = DBContent.searchLocalContent(context, chapter.dam_id, query, exactMatch);
      }
    }
    if(results.isEmpty()) {
      // The two callbacks are created once and reused for every later lookup.
      if (m_show_search_results_callback == null) {
        m_show_search_results_callback = new ShowResultsCallback();
      }
      if (m_search_progress_indicator_callback == null) {
        m_search_progress_indicator_callback = new ProgressIndicatorCallback();
      }
      GetRemoteReferencesTask references_task = new GetRemoteReferencesTask(context);
      references_task.setProgressIndicatorCallback(m_search_progress_indicator_callback);
      references_task.setShowResultsCallback(m_show_search_results_callback);
      references_task.execute(query, Boolean.valueOf(exactMatch));
    } else {
      showSearchView(true);
      SearchResult result = new SearchResult();
      result.results_list = results;
      result.query = query;
      FillSearchResultsTask fill_task = new FillSearchResultsTask(this, (ListView) findViewById(R.id.listview), null, result, Search.SearchType.LOCAL);
      fill_task.execute();
    }
  }

  /**
   * Passes every activity result on to the active Facebook session so its login flow can finish.
   * Any error, including the absence of an active session, is ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    try {
      Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    } catch(Exception e) {
      // Ignore
    }
  }

  /**
   * Shared by the search suggestion list and the drawer menu, which are told apart by the parent's
   * id.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (parent != null) {
      if (parent.getId() == R.id.listview) {
        GlobalResources.hideSoftKeyboard(NavigationActivity.this, m_search_view);
        FillSearchResultsTask.SearchResultsAdapter sr_adapter = (FillSearchResultsTask.SearchResultsAdapter) parent.getAdapter();
        if(sr_adapter != null) {
          // A recent search entry reruns the full search, using its title as the query.
          if(sr_adapter.isRecentSearch(position)) {
            String query = sr_adapter.getTitle(position);
            if(query != null) {
              if(m_search_view != null) {
                m_search_view.setQuery(query, false);
              }
              showSearchResults(query);
            }
          } else if (!sr_adapter.isDivider(position)) {
            String query = sr_adapter.getQuery(position);
            if (query != null) {
              if(m_search_view != null) {
                this.m_search_exact_match = true;
                m_search_view.setQuery(query, false);
              }
              if (sr_adapter.isQuerySuggestion(position)) {
                showSearchResults(query);
              } 
            }
          }
        }
      } else if (parent.getId() == R.id.left_drawer) {
        final MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
        // Tapping the entry that is already active only closes the drawer, so the current fragment
        // is not rebuilt.
        if (position != adapter.getActiveItem()) {
          loadFragmentByPosition(adapter, position, true);
        }
        m_drawer_layout.closeDrawer(m_nav_drawer);
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  /**
   * Hides the keyboard as soon as the user starts dragging the suggestion list; other lists are
   * ignored.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    switch (view.getId()) {
      case R.id.listview:
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
          GlobalResources.hideSoftKeyboard(this, m_search_view);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Stores the flow state for DownloadFont and starts downloading the font recorded for the
   * chapter's volume. It also logs the font name together with the current font size.
   */
  @Override
  public void okButton_Clicked(boolean onBoarding, Chapter chapter) {
    this.onBoarding = onBoarding;
    this.chapterForFont = chapter;
    Font font = TableFonts.getFont(this, chapter.dam_id);
    new DownloadFont(this).execute(font);
    trackEvent("InstalledCustomFont", font.getFontName(), TextSettingsConstants.getCurrentFontSize(this));
  }

  /**
   * Skips the download and continues exactly as DownloadFont does once its download finishes.
   */
  @Override
  public void cancelButton_Clicked(boolean onBoarding, Chapter chapter) {
    this.onBoarding = onBoarding;
    this.chapterForFont = chapter;
    if(onBoarding) {
      Intent data = new Intent();
      data.putExtra("dam_id", chapter.dam_id);
      setResult(RESULT_OK, data);
      finish();
    } else {
      GlobalResources.loadChapter(this, chapter, null);
    }
  }

  /**
   * Forwarded from the web view to the current fragment, but only when that fragment is a
   * ReadingFragment.
   */
  @Override
  public void onPageLoaded() {
    BaseFragment fragment = getCurrentFragment();
    if(fragment instanceof ReadingFragment) {
      ((ReadingFragment)fragment).onPageLoaded();
    }
  }
}
