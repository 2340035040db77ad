/*
 * Shows a text-settings screen that pairs a FontFragment of controls with a live web-view preview
 * of sample text. On creation it hides some of the fragment's rows, reads the saved day/night
 * mode, and builds the sample chapter's HTML on a background task before loading it into the
 * preview. The fragment then calls back into this activity as the user changes font, size or night
 * mode, and each callback restyles the preview in place; the font and mode choices are also
 * written to default shared preferences. The dayNightMode field decides, on resume and on each
 * mode change, whether an ambient-light listener is kept.
 */
package com.mitemex.android.bibleis.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.TextSettings;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.fragments.FontFragment;
import com.mitemex.android.bibleis.fragments.ReadingFragment;
import com.mitemex.android.bibleis.listeners.AmbientLightListener;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.TextSettingsConstants;
import com.mitemex.android.bibleis.utils.WebViewBuilder;
import com.mitemex.android.bibleis.widgets.CustomWebView;

import org.json.simple.JSONArray;

public class TextSettingsActivity extends BaseActivity implements FontFragment.InterfaceListener, AmbientLightListener.AmbientLightListenerInterface, CustomWebView.InterfaceListener {
	
	/**
	 * Read from the "dayNightMode" preference in onCreate and replaced by onNightModeSelected;
	 * onResume checks it to decide whether to build a light listener.
	 */
	private int dayNightMode;
	/**
	 * Non-null only while mode 2 is selected and the activity is resumed; onPause destroys it and
	 * clears the reference.
	 */
	private AmbientLightListener m_ambient_light_listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_settings);
		initActionBar();
		
		setTitle(R.string.title_text_settings);
		
		FontFragment font_frag = getFontFragment();
		if (font_frag != null) {
			font_frag.fromTextSettings(true);
			View v = font_frag.getView();
			if (v != null) {
				v.findViewById(R.id.devo).setVisibility(View.GONE);
				v.findViewById(R.id.showVersionNumbers).setVisibility(View.GONE);
				v.findViewById(R.id.showAllCopyright).setVisibility(View.GONE);
				TextView text = (TextView) v.findViewById(R.id.devo_instructions_view);
				if (text != null) {
					RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) text.getLayoutParams();
					layout_params.setMargins(0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, getResources().getDisplayMetrics())), 0, 0);
					text.setLayoutParams(layout_params);
				}
			}
			font_frag.loadSettings();
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Stays 0 if the stored value cannot be read as an int, since getInt throws when the key
		// holds another type.
		dayNightMode = 0;
		try {
			dayNightMode = settings.getInt("dayNightMode", 0);
		} catch (Exception e) { }
		
		loadSampleText();
	}
	
	@Override
	public void onPause() {
		// The listener is released whenever the activity leaves the foreground; onResume rebuilds
		// it if mode 2 is still selected.
		if (m_ambient_light_listener != null) {
			m_ambient_light_listener.destroy();
			m_ambient_light_listener = null;
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Any existing listener is destroyed first, so repeated resumes never leave two listeners
		// running.
		if (m_ambient_light_listener != null) {
			m_ambient_light_listener.destroy();
			m_ambient_light_listener = null;
		}
		
		// Mode 2 follows the ambient light sensor
		if (dayNightMode == 2) {
			m_ambient_light_listener = new AmbientLightListener(this);
			m_ambient_light_listener.setInterfaceListener(this);
		}
	}
	
	private FontFragment getFontFragment() {
		return (FontFragment) getSupportFragmentManager().findFragmentById(R.id.font_fragment);
	}
	
	private void loadSampleText() {
		// Verse lookup, volume lookup and HTML building run in doInBackground; only onPostExecute
		// touches the web view, and a null result leaves the preview empty.
		Chapter sample_chapter = GlobalResources.getDefaultChapter(this);
		new AsyncTask<Chapter, Void, CharSequence> () {

			@Override
			protected CharSequence doInBackground(Chapter... params) {
				if ((params != null) && (params.length > 0)) {
					Chapter chapter = params[0];
					if ((chapter != null) && chapter.validate()) {
						
						// The dam ID should include the text "ET".  Otherwise this will look weird.
						if (!chapter.dam_id.contains("ET"))
							chapter = new Chapter("ENGESVN2ET", "Matt", 1);
						
						JSONArray verses = ReadingFragment.getVerses(TextSettingsActivity.this, chapter);
						
						
						Volume volume = DBContent.getVolumeByDamId(TextSettingsActivity.this, chapter.dam_id);
						// A volume missing from the database falls back to left-to-right layout.
						boolean is_rtl = (volume != null) ? volume.isRightToLeft : false;
						return (WebViewBuilder.getWebText(TextSettingsActivity.this, chapter, verses, null, null, is_rtl, false, TextSettings.getDefaultTextSettings(TextSettingsActivity.this)));
					}
				}
				return null;
			}
			
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			protected void onPostExecute(CharSequence result) {
				if (result != null) {
					WebView web_view = (WebView) TextSettingsActivity.this.findViewById(R.id.sample_text_web_view);
					if (web_view != null) {
						// JavaScript must be on because onFontSelection restyles the loaded page
						// by calling setFontFamily through a javascript: URL; the asset base URL
						// lets the HTML reference bundled files by relative path.
						web_view.getSettings().setJavaScriptEnabled(true);
						web_view.loadDataWithBaseURL("file:///android_asset/", result.toString(), "text/html", "utf-8", null);
						web_view.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Returning true for ACTION_MOVE consumes drag events, so the
								// preview cannot be scrolled by dragging, while taps and other
								// actions still reach the web view.
								return (event.getAction() == MotionEvent.ACTION_MOVE);
							}
						});
					}
				}
			}
			
		}.execute(sample_chapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNightModeSelected(int nightMode) {
		// Only mode 1 shows night styling here; modes 0 and 2 both start the preview in day
		// styling.
		onNightModeChanged((nightMode == 1) ? true : false);
		
		if (m_ambient_light_listener != null) {
			m_ambient_light_listener.destroy();
			m_ambient_light_listener = null;
		}
		
		if (nightMode == 2) {
			m_ambient_light_listener = new AmbientLightListener(this);
			m_ambient_light_listener.setInterfaceListener(this);
		}
		
		// Saving the mode lets onResume rebuild the listener after the activity returns, and
		// commit() writes the preference before returning.
		dayNightMode = nightMode;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("dayNightMode", nightMode);
		editor.commit();
	}

	@Override
	public void onFontSizeChanged(int fontSize) {
		CustomWebView webView = (CustomWebView) findViewById(R.id.sample_text_web_view);
		if (webView != null)
			webView.setFontSize(this, fontSize);	
	}

	@Override
	public void onFontSelection(int position) {
		WebView webView = (WebView) findViewById(R.id.sample_text_web_view);
		if (webView != null) {
			// An unknown position gives no font name and leaves the page untouched, but the
			// position is still saved under "font".
			String fontName = TextSettingsConstants.getFontNameFromPosition(this, position);
			if (fontName != null) {
				webView.loadUrl("javascript:setFontFamily(\"" + fontName + "\");");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					webView.reload();
				}
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("font", position);
			editor.commit();
		}
	}

	@Override
	public void onNightModeChanged(boolean isNightMode) {
		CustomWebView webView = (CustomWebView) findViewById(R.id.sample_text_web_view);
		if (webView != null)
			webView.setNightMode(isNightMode);
	}

	/**
	 * Sleep-timer and page-loaded events have no effect on this screen.
	 */
	@Override
	public void onSleepTimerChanged(int time) { }

	@Override
	public void onSleepTimerSet(int time) { }

	@Override
	public void onPageLoaded() { }
}
