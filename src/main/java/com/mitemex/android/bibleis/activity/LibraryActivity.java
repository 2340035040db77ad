/*
 * Shows the library as three swipeable pages (versions, languages and countries), each paired with
 * an action bar tab. Changing the page selects the matching tab, and selecting a tab moves the
 * pager, so tab order must match fragment order. The versions page uses the language from the
 * caller's lang_code extra, and the caller's from_downloads and from_onboarding flags are passed
 * on to the fragments.
 */
package com.mitemex.android.bibleis.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.fragments.CountriesFragment;
import com.mitemex.android.bibleis.fragments.LanguagesFragment;
import com.mitemex.android.bibleis.fragments.VersionsFragment;

import java.util.ArrayList;
import java.util.List;

public class LibraryActivity
        extends BaseActivity
{
    /**
     * Resolved in onCreate before initActionBar, because the pager adapter reads it when it is
     * built.
     */
    private Language m_language = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_library);
        m_language = getLanguage();
        initActionBar();
        setTitle(R.string.activity_volumes);
    }

    protected void initActionBar()
    {
        super.initActionBar();

        ActionBar ab = getActionBar();

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        if (pager != null) {
            pager.setAdapter(new LibraryPagerAdapter());
            // Selecting a page selects the tab at the same position and refreshes the options
            // menu.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {}
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                public void onPageSelected(int position)
                {
                    ActionBar ab = LibraryActivity.this.getActionBar();
                    ActionBar.Tab tab = ab.getTabAt(position);
                    if (tab != null) {
                        ab.selectTab(tab);
                    }
                    LibraryActivity.this.invalidateOptionsMenu();
                }
            });
        }

        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener()
        {
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
            {
                ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
                if (pager != null) {
                    pager.setCurrentItem(tab.getPosition());
                }
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
        };

        // The languages tab label adds the language count in parentheses after its text.
        String btn_languages = getString(R.string.btn_languages) + " (" + DBContent.getNLanguages(this) + ")";

        ab.addTab(ab.newTab().setText(getString(R.string.btn_versions)).setTag("versions").setTabListener(tabListener));
        ab.addTab(ab.newTab().setText(btn_languages).setTag("languages").setTabListener(tabListener));
        ab.addTab(ab.newTab().setText(getString(R.string.btn_countries)).setTag("countries").setTabListener(tabListener));

        ab.show();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private Language getLanguage()
    {
        Language language = null;

        Intent caller = getIntent();
        String language_code = caller.getStringExtra("lang_code");

        language = DBContent.getLanguageFromLangCode(this, language_code);

        // When the extra is missing or unknown, falls back to the first three characters of
        // "ENGESVN2ET", which are "ENG".
        if (language == null) {
            String lang_code = "ENGESVN2ET".substring(0, 3);
            language = DBContent.getLanguageFromLangCode(this, lang_code);
        }

        return language;
    }

    private class LibraryPagerAdapter
        extends FragmentPagerAdapter
    {
        private List<Fragment> m_fragments = null;

        public LibraryPagerAdapter()
        {
            super(LibraryActivity.this.getSupportFragmentManager());
            m_fragments = new ArrayList<>();

            Intent caller = LibraryActivity.this.getIntent();
            boolean from_downloads = caller.getBooleanExtra("from_downloads", false);
            // With no resolved language, no fragments are added and getCount returns 0.
            if (m_language != null) {
                m_fragments.add(VersionsFragment.newInstance(m_language.language_code, null, true, caller.getBooleanExtra("from_onboarding", false), from_downloads));
                m_fragments.add(LanguagesFragment.newInstance(null, false, from_downloads));
                m_fragments.add(CountriesFragment.newInstance(from_downloads));
            }

        }

        public Fragment getItem(int i)
        {
            // Out-of-range positions return null instead of throwing.
            return ((m_fragments != null) && (i < m_fragments.size())) ? m_fragments.get(i) : null;
        }

        public int getCount()
        {
            return (m_fragments != null) ? m_fragments.size() : 0;
        }
    }
}
