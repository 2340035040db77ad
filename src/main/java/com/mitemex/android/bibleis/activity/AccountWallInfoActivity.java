package com.mitemex.android.bibleis.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.GlobalResources;

/**
 * Explains the online features an account brings to the notebook: bookmarks, highlights and notes
 * kept online and synced across devices. Opened from the notebook's "online features" link.
 */
public class AccountWallInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_wall_info);
        GlobalResources.setSuperscripts((TextView) findViewById(R.id.account_wall_info_text));
        initActionBar();
        // Must follow initActionBar, which sets its own title.
        setTitle(R.string.title_activity_notebook);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
