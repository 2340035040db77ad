/*
 * Lists the display languages from GlobalResources.getInstalledTranslations and lets the user pick
 * one. Each row is a map, and the inner DisplayLanguageAdapter reads its "name", "native_name",
 * "code" and "icon_lang_code" entries. The adapter marks the row that matches the device locale
 * and loads an icon resolved for each row's locale. Tapping a row opens a confirmation dialog; OK
 * returns the row's "code" to the caller as the "lang_code" extra with RESULT_OK and finishes. The
 * activity does not change the locale itself; its caller receives the code.
 */
package com.mitemex.android.bibleis.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * @file - DisplayLanguageActivity.java
 * 
 *       This activity is where the application's display language can be
 *       changed.
 * 
 */
public class DisplayLanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/*****************************************************************************
	 * Lifecycle Methods and Base Class(es) Overrides
	 *****************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_locale_list_layout);
		initActionBar();
		// The page view and the logged event below record that the display language settings were
		// opened.
		setTitle(R.string.displayLanguage);
		ListView languageList = (ListView) findViewById(R.id.lvLanguages);
		languageList.setOnItemClickListener(this);
		trackPageView("settings_display_language");

		getAvailableLanguages();

		FlurryAgent.logEvent("/settings_display_language");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/*****************************************************************************
	 * Methods Specific To This Class *
	 *****************************************************************************/
	private void getAvailableLanguages() {
		// When getInstalledTranslations returns null no adapter is set, and the list stays empty.
		ArrayList<Map<String, String>> languages = GlobalResources.getInstalledTranslations(this);
		ListView langs = (ListView) findViewById(R.id.lvLanguages);
		if (langs != null && languages != null) {
			DisplayLanguageAdapter adapter = new DisplayLanguageAdapter(this, languages);
			langs.setAdapter(adapter);
		}
	}

	/**
	 * DisplayLanguageAdapter Adapter Internal Class for creating a custom list adapter that shows installed language lists
	 */
	private class DisplayLanguageAdapter extends BaseAdapter {
		/**
		 * Rows in display order; the getters below read each map by key.
		 */
		private ArrayList<Map<String, String>> m_data = null;
		/**
		 * Built in the same "lang-rCOUNTRY" form as icon_lang_code so getView can compare the two
		 * with equals: locale en_US gives "en-rUS", and a locale without a country gives just
		 * "en".
		 */
		private String m_current_lang_code = "";
		/**
		 * Screen metrics, filled once here, are reused to build locale-specific Resources for each
		 * row in getView.
		 */
		DisplayMetrics m_metrics = null;

		public DisplayLanguageAdapter(Context context, ArrayList<Map<String, String>> data) {
			m_metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m_metrics);

			m_data = data;

			m_current_lang_code = Locale.getDefault().getLanguage();
			String country_code = Locale.getDefault().getCountry();
			if (country_code != null && country_code.length() > 0) {
				m_current_lang_code += "-r" + country_code;
			}
		}

		@Override
		public int getCount() {
			return m_data != null ? m_data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// A position past the end yields null rather than throwing, so every getter below
			// returns null for it.
			return m_data != null && position < m_data.size() ? m_data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, and onItemClick works from the position instead.
			return 0;
		}

		/**
		 * Gets the language name of an item at the given position in the list
		 * @param position
		 * @return the name of the language
		 */
		public String getLanguageName(int position) {
			// Returns null when the row is missing or has no "name" entry; a value that is not a
			// String fails the cast, which is caught and printed.
			Object item = getItem(position);
			String name = null;
			if (item instanceof Map<?, ?>) {
				try {
					Map<?, ?> map = (Map<?, ?>) item;
					name = (String) map.get("name");
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			return name;
		}
		
		/**
		 * Gets the language's native name of an item at the given position in the list
		 * @param position
		 * @return the name of the language in its native tongue
		 */
		public String getNativeName(int position) {
			// Same lookup as getLanguageName with the "native_name" key; getView uses it only when
			// it differs from the name.
			Object item = getItem(position);
			String name = null;
			if (item instanceof Map<?, ?>) {
				try {
					Map<?, ?> map = (Map<?, ?>) item;
					name = (String) map.get("native_name");
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			return name;
		}

		/**
		 * Gets the language code of the item
		 * 
		 * @param position
		 * @return the code for the language
		 */
		public String getLanguageCode(int position) {
			// The "code" value is the one returned to the caller as "lang_code" once the user
			// confirms.
			Object item = getItem(position);
			String lang_code = null;
			if (item instanceof Map<?, ?>) {
				try {
					Map<?, ?> map = (Map<?, ?>) item;
					lang_code = (String) map.get("code");
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			return lang_code;
		}
		
		/**
		 * Gets the icon language code of an item at the given position in the list
		 * @param position
		 * @return the language code used to look up the icon
		 */
		public String getIconLanguageCode(int position) {
			// The "icon_lang_code" value drives both the current-locale marker and the locale used
			// to load the row icon.
			Object item = getItem(position);
			String lang_code = null;
			if (item instanceof Map<?, ?>) {
				try {
					Map<?, ?> map = (Map<?, ?>) item;
					lang_code = (String) map.get("icon_lang_code");
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			return lang_code;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when the list offers no recycled view.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.display_language_item, null);
			}

			if (convertView != null) {
				// The background depends on position: first row, last row or middle. A list of one
				// row takes the first-row background because position 0 is checked first.
				if (position == 0) {
					convertView.setBackgroundResource(R.drawable.list_selector_background_first_transparent);
				} else if (position == getCount() - 1) {
					convertView.setBackgroundResource(R.drawable.list_selector_background_last_transparent);
				} else {
					convertView.setBackgroundResource(R.drawable.list_selector_background_middle_transparent);
				}

				final String lang_name = getLanguageName(position);
				final String native_name = getNativeName(position);
				TextView language_view = (TextView) convertView.findViewById(R.id.language_name);
				if (lang_name != null && language_view != null) {
					// Shows "native - name" only when the native name exists and differs, for
					// example "Español - Spanish"; equal or missing native names show the name
					// alone.
					if(native_name != null && !native_name.equals(lang_name)) language_view.setText(native_name + " - " + lang_name);
					else language_view.setText(lang_name);
				}

				ImageView flag_image = (ImageView) convertView.findViewById(R.id.flag_icon);
				
				String icon_lang_code = getIconLanguageCode(position);
				Drawable icon_drawable = null;
				// Splitting "pt-rBR" on "-r" gives ["pt", "BR"] and builds a language and country
				// Locale below; "pt" gives a single part and falls to a language-only Locale.
				String [] lang_code_and_country = icon_lang_code != null ? icon_lang_code.split("-r") : null; 
				if(icon_lang_code != null){

					// Check item against current locale
					ImageView current_item_icon = (ImageView) convertView.findViewById(R.id.flag_current);
					if(current_item_icon != null){
						// Visibility is set both ways because a recycled row may still show the
						// marker from another position.
						current_item_icon.setVisibility(icon_lang_code.equals(m_current_lang_code) ? View.VISIBLE : View.GONE);
					}

					if (flag_image != null && m_metrics != null) {
						try {
							Configuration configuration;
							Resources currentResources;
							// The activity's Configuration object is changed in place. Its locale
							// is saved in dl, swapped so a temporary Resources can resolve
							// ic_drawer from that locale's resources, and then put back.
							configuration = getResources().getConfiguration();
							Locale dl = configuration.locale;
							if(lang_code_and_country != null && lang_code_and_country.length == 2) configuration.locale = new Locale(lang_code_and_country[0], lang_code_and_country[1]); 
							else configuration.locale = new Locale(icon_lang_code);
							currentResources = new Resources(getAssets(), m_metrics, configuration);
							icon_drawable = currentResources.getDrawable(R.drawable.ic_drawer);

							// Restore the original locale
							configuration.locale = dl;
							currentResources = new Resources(getAssets(), m_metrics, configuration);
						} catch (Exception ignore) {
							ignore.printStackTrace();
						}
						// When the lookup failed or threw, the default-locale ic_drawer is shown
						// instead.
						flag_image.setImageDrawable(icon_drawable != null ? icon_drawable : getResources().getDrawable(R.drawable.ic_drawer));
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Asks the user to confirm changing the display language to the selected one
	 * @param lang_name
	 * @param lang_code
	 */
	private void displayLanguageWarning(String lang_name, final String lang_code) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result carries only the language code; the caller applies the change.
				Intent intent = new Intent();
				intent.putExtra("lang_code", lang_code);
				setResult(RESULT_OK, intent);
				trackEvent("Setting", "DisplayLanguage:" + lang_code, 1);
				finish();
			}
		};

		// The "%{REPL}" placeholder in the message is replaced with the selected language name.
		String message = getString(R.string.display_language_alert_message).replace("%{REPL}", lang_name);
		AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, getString(R.string.alert), message,
				getString(R.string.btn_ok), getString(R.string.btn_cancel), listener, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The cast and lookups are wrapped, so a failure is only printed and no dialog
			// appears.
			DisplayLanguageAdapter adapter = (DisplayLanguageAdapter) parent.getAdapter();
			String lang_name = adapter.getLanguageName(position);
			String lang_code = adapter.getLanguageCode(position);
			displayLanguageWarning(lang_name, lang_code);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}
}
