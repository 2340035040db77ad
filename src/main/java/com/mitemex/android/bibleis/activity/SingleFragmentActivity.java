/*
 * Gives subclasses loadFragment, which adds one support fragment straight into the window's
 * content view under the tag "single_fragment"; the transaction is committed, not run immediately.
 */
package com.mitemex.android.bibleis.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class SingleFragmentActivity extends BaseActivity {

	protected void loadFragment(Fragment fragment) {
		FragmentManager mgr = getSupportFragmentManager();
		mgr.beginTransaction()
				.add(android.R.id.content, fragment, "single_fragment")
				.commit();
	}

}
