package com.mitemex.android.bibleis.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.GlobalResources;

/**
 * Explains what an account is for and how other sign-ins are linked to it. Opened from the
 * account screen's info link.
 */
public class AccountsInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_info);
        GlobalResources.setSuperscripts((TextView) findViewById(R.id.accounts_info_text));
        initActionBar();
        // Must follow initActionBar, which sets its own title.
        setTitle(R.string.account_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
