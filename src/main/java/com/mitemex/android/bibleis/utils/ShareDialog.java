package com.mitemex.android.bibleis.utils;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BaseActivity;

/**
 * "Please share the app" prompt, the counterpart of RateDialog on the same layout. Share opens
 * the share chooser, "maybe" asks again on a later launch, ignore never again. The choice is
 * stored under "show_share_dialog" when the dialog stops.
 */
public class ShareDialog extends Dialog implements android.view.View.OnClickListener {

    private Context m_context = null;
    private boolean m_show_again = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ShareDialog(Context context) {
        super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)?
                0 : android.R.style.Theme_Holo_Dialog);
        m_context = context;
        setContentView(R.layout.rate_dialog);
        setTitle(m_context.getString(R.string.share_app_title));

        // The message shows what will be shared.
        TextView textView = (TextView) findViewById(R.id.rate_message);
        textView.setText(getShareText());

        Button share_button = (Button) findViewById(R.id.rate_rate_button);
        share_button.setText(R.string.share);
        share_button.setOnClickListener(this);

        Button maybe_button = (Button) findViewById(R.id.rate_maybe_button);
        maybe_button.setOnClickListener(this);

        Button ignore_button = (Button) findViewById(R.id.rate_ignore_button);
        ignore_button.setText(R.string.no_thanks);
        ignore_button.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        if (m_context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_share_dialog", m_show_again);
            editor.commit();
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rate_rate_button:
                shareApp();
                m_show_again = false;
                dismiss();
                break;
            case R.id.rate_maybe_button:
                m_show_again = true;
                dismiss();
                break;
            case R.id.rate_ignore_button:
                m_show_again = false;
                dismiss();
                break;
        }
    }

    /**
     * The app text and link, as the share screen (ShareFragment) shares them.
     */
    private String getShareText() {
        StringBuilder text = new StringBuilder();
        text.append(m_context.getString(R.string.share_app_text));
        text.append("\n\n");
        text.append("http://www.scripture.example/apps");
        return text.toString();
    }

    /**
     * The same share as the share screen's (ShareFragment): the share text to a chooser.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareText());
        sendIntent.setType("text/plain");
        m_context.startActivity(Intent.createChooser(sendIntent, m_context.getString(R.string.share_dialog_title)));

        if (m_context instanceof BaseActivity) {
            ((BaseActivity) m_context).trackEvent("Share", "App", 1);
        }
    }
}
