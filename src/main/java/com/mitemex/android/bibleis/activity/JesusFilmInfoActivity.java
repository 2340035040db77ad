/*
 * Shows a static description screen. It records a page view, makes the whole description paragraph
 * one link to a fixed web address, formats superscripts in two text views, and sets the screen
 * title.
 */
package com.mitemex.android.bibleis.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.URLSpanNoUnderline;

/**
 * The JesusFilmInfoActivity displays what the Jesus Film Project is all about.
 */
public class JesusFilmInfoActivity extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jesus_film_info_activity);
		// The page is tracked under the name "jesus_film_info".
		trackPageView("jesus_film_info");
		addLinkURL();

		TextView view = (TextView) findViewById(R.id.txt_jesus_film_based_on);
		GlobalResources.setSuperscripts(view);
		view = (TextView) findViewById(R.id.txt_sponsor_list);
		GlobalResources.setSuperscripts(view);
		initActionBar();
		setTitle(R.string.AboutJesusFilmPrompt);
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turn the text block describing the Jesus Film into a link to its
	 * web site.
	 */
	private void addLinkURL() 
	{
	    TextView txt_view = (TextView) findViewById(R.id.txt_jesus_film_is);
	    if (txt_view != null) {
	    		// The view's text is copied into a SpannableStringBuilder so a span can be
	    		// attached. Empty text leaves the view unchanged.
	    		Spannable linkedText = new SpannableStringBuilder(txt_view.getText());
	    		if (linkedText != null && linkedText.length() > 0) {
	    			String url = "http://www.jesusfilmmedia.org";
	    			// The span covers the whole text, from 0 to its length, so a tap anywhere in
	    			// the paragraph follows the link.
	    			linkedText.setSpan(new URLSpanNoUnderline(this, url), 0, linkedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			txt_view.setText(linkedText);
	    			// Without LinkMovementMethod the TextView would not send taps to the URL span.
	    			txt_view.setMovementMethod(LinkMovementMethod.getInstance());
	    		}
	    	}
	}
	
}
