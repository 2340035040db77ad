/*
 * Hosts two download tabs, an audio fragment and a text fragment for the "dam_id" in the starting
 * intent, inside a ViewPager kept in step with action bar tabs. Selecting a tab moves the pager.
 * Swiping the pager selects the matching tab, closes any open fragment action mode and rebuilds
 * the menu. The activity also holds the client side of a download service: a callback registered
 * on connect can start a repeating progress timer, and onDestroy unregisters, unbinds and stops
 * that timer.
 */
package com.mitemex.android.bibleis.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;
import com.mitemex.android.bibleis.aidl.IDownloadService;
import com.mitemex.android.bibleis.fragments.DownloadAudioFragment;
import com.mitemex.android.bibleis.fragments.DownloadTabFragment;
import com.mitemex.android.bibleis.fragments.DownloadTextFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class DownloadChaptersActivity extends BaseActivity {

	/**
	 * Non-null only while progress polling runs; startProgressWatcher checks it so at most one
	 * timer exists.
	 */
	private Timer m_progress_watch_timer = null;
	/**
	 * Set by DownloadServiceConnection when bound, and cleared on disconnect or by
	 * unbindDownloadService.
	 */
	private IDownloadService mDownloadService;

	private DownloadServiceConnection mConnection = null;

	/**
	 * Assigned in initActionBar; closeActionMode does nothing while it is null.
	 */
	ViewPager m_download_pager = null;


	/*****************************************************************************
	 * Lifecycle Methods and Base Class(es) Overrides
	 *****************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_chapters_activity);
		initActionBar();
		setTitle(R.string.titleLibraryView);
	}
	
	@Override
	protected void initActionBar() {
		// Base action bar set-up runs before the pager and tabs are configured.
		super.initActionBar();

		ActionBar actionBar = getActionBar();
		m_download_pager = (ViewPager) findViewById(R.id.download_pager);
		if(m_download_pager != null){
			m_download_pager.setAdapter(new DownloadsPagerAdapter());
			m_download_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					// No-op
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// No-op
				}

				@Override
				public void onPageSelected(int position) {
					ActionBar actionBar = getActionBar();
					// The page index matches the tab index because the tabs are added in the same
					// order as the fragments: audio, then text.
					ActionBar.Tab tab = actionBar.getTabAt(position);
					if(tab != null){
						actionBar.selectTab(tab);
					}
					
					// If we're in action mode, close it down so we don't mix together the two modes
					try {
						// The catch covers an adapter that is missing or of another type.
						DownloadsPagerAdapter adapter = (DownloadsPagerAdapter) m_download_pager.getAdapter();
						adapter.closeActionMode();
					}
					catch(Exception e) {
						// Nothing to finish
					}
					
					invalidateOptionsMenu();
				}
			});
		}

		// Tab navigation mode is required for the tabs added below to show.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// No-op
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

				ViewPager downloads_pager = (ViewPager) findViewById(R.id.download_pager);
				if(downloads_pager != null){
					// The tab position is used directly as the page index.
					downloads_pager.setCurrentItem(tab.getPosition());
				}
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// No-op
			}
		};

		actionBar.addTab(actionBar.newTab().setText(getString(R.string.stories)).setTag("audio").setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.title_text)).setTag("text").setTabListener(tabListener));

		actionBar.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up leaves edit mode first when it is active; isEditMode here returns false, so Up
			// finishes.
			if(isEditMode()) {
				setEditMode(false);
			}
			else {
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void isInProgress(boolean in_progress) {
		super.isInProgress(in_progress);
		invalidateOptionsMenu(); // Re-calls onCreateOptionsMenu
	}

	/*****************************************************************************
	 * Methods Specific To This Class *
	 *****************************************************************************/

	private void unbindDownloadService() {
		if (mDownloadService != null) {
			try {
				// The callback is unregistered first so the service holds no reference to it after
				// the unbind.
				mDownloadService.unregisterCallback(mActivityCallback);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		try {
			if (mConnection != null) {
				unbindService(mConnection);
				mConnection = null;
			}
		}
		catch (Exception ignore) { 
			;
		}
		mDownloadService = null;
	}

	public class DownloadServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder is wrapped as an AIDL proxy, and the callback is registered at once so
			// service events reach mActivityCallback.
			mDownloadService = IDownloadService.Stub.asInterface(binder);
			if (mDownloadService != null) {
				try {
					mDownloadService.registerCallback(mActivityCallback);
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		public void onServiceDisconnected(ComponentName component) {
			// Only the reference is cleared; with the connection gone there is nothing to
			// unregister.
			mDownloadService = null;
		}
	};

	private void startProgressWatcher() {
		if (m_progress_watch_timer == null) {
			m_progress_watch_timer = new Timer();
			// The first run comes after 10 ms and then every 600 ms on the Timer's own thread, so
			// updateAllProgress must not touch views directly.
			m_progress_watch_timer.schedule(new TimerTask() {
				public void run() {
					updateAllProgress();
				}
			}, 10, 600);
		}
	}

	private void stopProgressWatcher() {
		if (m_progress_watch_timer != null) {
			// A cancelled Timer cannot be rescheduled, so nulling it lets startProgressWatcher
			// create a new one.
			m_progress_watch_timer.cancel();
			m_progress_watch_timer = null;
		}
	}

	/**
	 * These methods are called through the binder, so they may run off the UI thread.
	 */
	private IDownloadActivityCallback mActivityCallback = new IDownloadActivityCallback.Stub() {
		
		@Override
		public void allDownloadsFinished() throws RemoteException {
			// No-op
			
		}
		
		// Repeated calls from the service keep a single timer because of the null check in
		// startProgressWatcher.
		public void startWatchingProgress() throws RemoteException {
			startProgressWatcher();
		}

		public void downloadCanceled(String dam_id) throws RemoteException {
			DownloadChaptersActivity.this.downloadCanceled(dam_id);
		}

		public void downloadComplete(String dam_id) throws RemoteException {
			DownloadChaptersActivity.this.downloadComplete(dam_id);
		}
	};

	@Override
	public void onBackPressed() {
		if(isEditMode()) {
			setEditMode(false);
		}
		else super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both steps tolerate having nothing to release, so onDestroy is safe to reach without a
		// bound service.
		unbindDownloadService();
		stopProgressWatcher();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search key
		if (keyCode == 84) {
			// The key is consumed so the base class does not handle it.
			searchMode(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class DownloadsPagerAdapter extends FragmentPagerAdapter{

		private List<Fragment> m_fragments = null;

		public DownloadsPagerAdapter(){
			// The fragments are built once, from the intent's dam_id; without one the list stays
			// empty and the pager has no pages.
			super(getSupportFragmentManager());
			m_fragments = new ArrayList<Fragment>();

			String dam_id = getIntent().getStringExtra("dam_id");
			if(dam_id != null) {
				m_fragments.add(DownloadAudioFragment.newInstance(dam_id));
				m_fragments.add(DownloadTextFragment.newInstance(dam_id));
			}
		}

		@Override
		public Fragment getItem(int position) {
			// An out-of-range position returns null instead of throwing.
			return m_fragments != null && position < m_fragments.size() ? m_fragments.get(position) : null;
		}

		@Override
		public int getCount() {
			return m_fragments != null ? m_fragments.size() : 0;
		}

		public void closeActionMode(){
			if(m_download_pager != null){
				int fragments = getCount();
				for(int i = 0; i < fragments; i++){
					Fragment frag = getItem(i);
					// Only fragments of type DownloadTabFragment have their action mode closed.
					if(frag instanceof DownloadTabFragment){
						((DownloadTabFragment) frag).closeActionMode();
					}
				}
			}
		}
	}

	private void setEditMode(boolean edit_mode) {
		// No-op
	}
	
   
    private boolean isEditMode(){
    	return false;
    }
    
    protected void downloadComplete(String dam_id)
    {
    }

    protected void downloadCanceled(String dam_id)
    {
    }
    
    private void updateAllProgress()
    {

    }
    private void searchMode(final boolean show) {
    	
    }
}
