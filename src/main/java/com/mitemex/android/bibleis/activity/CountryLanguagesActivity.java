/*
 * Shows the languages of one country, taken from the "country_code" extra, in a list backed by a
 * LanguageAdapter. onCreate reads the extras, loads the Country from DBContent, sets the title and
 * builds the list. showLanguagesList creates the adapter once and hands it an empty list, which
 * addLanguagesToList then sorts, filters and fills before updating the count hint. Starting from
 * onboarding adds an information alert. A successful child result that carries a "dam_id" is
 * passed straight back to this activity's caller.
 */
package com.mitemex.android.bibleis.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.adapters.LanguageAdapter;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Country;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @file - CountryLanguagesActivity.java
 * 
 *       This activity uses a
 *       {@link com.mitemex.android.bibleis.adapters.LanguageAdapter
 *       LanguageAdapter} to display a list of all languages for the
 *       selected country.
 * 
 */
public class CountryLanguagesActivity extends BaseActivity {

	/**
	 * Created lazily by showLanguagesList; later calls reattach this same adapter instead of
	 * querying the database again.
	 */
	private LanguageAdapter m_language_adapter = null;
	/**
	 * Null when the intent has no country_code or DBContent finds no match; then the default title
	 * stays and no adapter is built.
	 */
	private Country 			m_country 					= null;
	/**
	 * Read from the "from_downloads" extra, defaulting to false, and passed on to the adapter
	 * before it is attached.
	 */
	private boolean				m_from_downloads		= false;

	/*****************************************************************************
	 * Lifecycle Methods and Base Class(es) Overrides
	 *****************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countries_languages_list_layout);

		Intent starting_intent = getIntent();
		String country_code = starting_intent.getStringExtra("country_code");
		m_country = DBContent.getCountryByCode(this, country_code);
		m_from_downloads = starting_intent.getBooleanExtra("from_downloads", false);
		initActionBar();

		if (m_country != null) {
			setTitle(m_country.country_name);
		}
		showLanguagesList();

		// The alert has an empty title and appears only when the caller set "from_onboarding" to
		// true.
		boolean from_onboarding = getIntent().getBooleanExtra("from_onboarding", false);
		if (from_onboarding) {
			String title = "";
			String message = getString(R.string.msg_download_onboarding);
			String button = getString(R.string.btn_ok);
			AlertDialogStatic.showSimpleAlertDialog(this, title, message, button);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow closes the screen, and the item still falls through to the base class
		// handler.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/*****************************************************************************
	 * Methods Specific to This Class *
	 *****************************************************************************/
	private void showLanguagesList() {
		ListView langs = (ListView) findViewById(R.id.lvLanguages);
		if (langs != null) {
			// The adapter is configured and attached while its list is still empty; rows appear as
			// addLanguagesToList adds entries and calls notifyDataSetChanged.
			if (m_language_adapter == null && m_country != null) {
				ArrayList<Map<String, Object>> languages = new ArrayList<Map<String, Object>>();
				m_language_adapter = new LanguageAdapter(this, languages);
				m_language_adapter.fromDownloads(m_from_downloads);
				m_language_adapter.setCountryCode(m_country.country_code);
				m_language_adapter.hasAnchor(false);
				m_language_adapter.showRecentBibles(false);
				langs.setAdapter(m_language_adapter);
				ArrayList<Language> m_languages = DBContent.getLanguagesForCountry(this, m_country.country_code);
				addLanguagesToList(languages, m_languages);
			} else {
				langs.setAdapter(m_language_adapter);
			}
		}
	}

	/**
	 * Add sorted languages to the displayed list
	 * 
	 * @param out_languages_buffer
	 * @param languages
	 */
	private void addLanguagesToList(List<Map<String, Object>> out_languages_buffer, ArrayList<Language> languages) {
		// When the database returns null nothing is added, and the hint check below leaves the
		// layout's text in place.
		if (languages != null && m_language_adapter != null) {
			// Sorts in place by Language's natural ordering, so the rows appear in that order.
			Collections.sort(languages);
			Iterator<Language> lang_iterator = languages.iterator();
			while (lang_iterator.hasNext()) {
				Language language = lang_iterator.next();
				if (language != null && language.language_code != null
						&& m_language_adapter.isLangCodeAllowed(language.language_code)) {
					Map<String, Object> item = new HashMap<String, Object>();
					String display_name = language.getDisplayName();
					// A language with a null display name still adds an empty map, so it counts as
					// a row and in the hint total.
					if (display_name != null) {
						item.put("name", display_name);
						item.put("lang_code", language.language_code);
					}

					out_languages_buffer.add(item);
					m_language_adapter.notifyDataSetChanged();
				}
			}
		}

		TextView hint = (TextView) findViewById(R.id.langsHint);
		if (hint != null && out_languages_buffer != null && out_languages_buffer.size() > 0) {
			// For example, 12 accepted languages give the choose_language text followed by "
			// (12)".
			hint.setText(getString(R.string.choose_language) + " (" + String.valueOf(out_languages_buffer.size()) + ")");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request 1201 that includes a "dam_id" extra is forwarded; any
		// other result leaves this screen open.
		if (requestCode == 1201 && resultCode == RESULT_OK) {
			if (data != null && data.hasExtra("dam_id")) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
