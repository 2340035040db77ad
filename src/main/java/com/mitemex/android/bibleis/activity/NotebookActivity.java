/*
 * Shows NotebookFragment as its only content. When any activity it started returns RESULT_OK, it
 * closes and passes its own "verse_popup" and "verse" launch extras back to its caller, defaulting
 * to false and -1 when they were missing.
 */
package com.mitemex.android.bibleis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.fragments.NotebookFragment;

public class NotebookActivity extends SingleFragmentActivity {

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFragment(NotebookFragment.newInstance());
		initActionBar();
		setTitle(R.string.fragment_notebook_title);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode is not checked, so a RESULT_OK from any child closes the notebook; other
		// result codes leave it open.
		if (resultCode == RESULT_OK) {
			Intent current = getIntent();
			boolean verse_popup = current.getBooleanExtra("verse_popup", false);
			int verse = current.getIntExtra("verse", -1);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("verse_popup", verse_popup);
			resultIntent.putExtra("verse", verse);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
