package com.mitemex.android.bibleis.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.fragments.WebFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the terms of use and the privacy policy as two pages of a view pager, each matched by an
 * action bar tab at the same index.
 */
public class TermsPrivacyActivity extends BaseActivity {
	
	/**
	 * Sets the layout for the activity and sets up the action bar.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        initActionBar();
        setTitle(R.string.title_terms_and_privacy_policy);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
	
	/**
     * Sets up the action bar and controls the pager.
     * The tabs should change when the user scrolls through the pager.
     */
    @Override
    protected void initActionBar() {
    	super.initActionBar();
    	ActionBar actionBar = getActionBar();
    	
    	// Set up the view pager
    	final ViewPager pager = (ViewPager) findViewById(R.id.pager);
    	if (pager != null) {
	    	pager.setAdapter(new LibraryPagerAdapter());
	    	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	    		// Selects the tab at the same index as the swiped-to page, so the tabs stay in
	    		// step with the pager.
	    		public void onPageSelected(int position) {
	    			ActionBar actionBar = getActionBar();
	    			ActionBar.Tab tab = actionBar.getTabAt(position);
	    			if (tab != null)
	    				actionBar.selectTab(tab);
	    			invalidateOptionsMenu();
	    		}
	    		@Override
	    		public void onPageScrollStateChanged(int state) { }
	    	});
    	}
    	
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	ActionBar.TabListener tabListener = new ActionBar.TabListener() {
    		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
    		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
    		// Moves the pager to the page whose index matches the tab, so tab order must match
    		// fragment order in LibraryPagerAdapter.
    		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    			ViewPager pager = (ViewPager) findViewById(R.id.pager);
    			if (pager != null)
    				pager.setCurrentItem(tab.getPosition());
    		}
    	};
    	
    	ActionBar.Tab t;
    	
    	// There is a tab for every pager slot.
    	t = actionBar.newTab().setText(getString(R.string.terms_of_use)).setTag("terms").setTabListener(tabListener);
    	actionBar.addTab(t);
    	
    	t = actionBar.newTab().setText(R.string.privacy_policy).setTag("privacy").setTabListener(tabListener);
    	actionBar.addTab(t);
    	
    	actionBar.show();
    }
    
    /** Pager adapter for the view pager */
	private class LibraryPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Filled once in the constructor and kept for the adapter's lifetime.
		 */
		private List<Fragment> m_fragments = null;

		/** Loads the list with fragments to be shown. */
		/*
		 * The order in which these are added is important.
		 * See the comment in initActionBar as to why.
		 * If you add a fragment here, please add a corresponding tab.
		 */
		public LibraryPagerAdapter() {
			super(getSupportFragmentManager());
			m_fragments = new ArrayList<Fragment>();
			m_fragments.add(WebFragment.newInstance("http://scripture-reader.example/mobile/terms"));
			m_fragments.add(WebFragment.newInstance("http://scripture-reader.example/mobile/privacy"));
		}
		
		/**
	     * Returns the fragment at the given position
	     */
		@Override
		public Fragment getItem(int position) {
			// A position past the end of the list returns null instead of throwing.
			if ((m_fragments != null) && (position < m_fragments.size()))
				return m_fragments.get(position);
			else
				return null;
		}

	    /**
	     * Get the amount of fragments in the pager
	     */
		@Override
		public int getCount() {
			if (m_fragments != null)
				return m_fragments.size();
			else
				return 0;
		}
	}
}
