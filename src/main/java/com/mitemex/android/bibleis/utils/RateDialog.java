/*
 * Shows a three-button prompt asking the user to rate the app and records under "show_rate_dialog"
 * in default SharedPreferences whether it should appear again. Each button sets m_show_again and
 * then dismisses. Dismissing leads to onStop, which writes that flag, so the choice is saved
 * however the dialog closes.
 */
package com.mitemex.android.bibleis.utils;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;

public class RateDialog extends Dialog implements android.view.View.OnClickListener {

    private Context m_context = null;
    /**
     * Starts false, so closing the dialog without pressing a button, for example with Back, also
     * stores false.
     */
    private boolean m_show_again = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RateDialog(Context context) {
        // Before Honeycomb, theme 0 keeps the default dialog theme; later versions use the Holo
        // dialog theme.
        super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)?
                0 : android.R.style.Theme_Holo_Dialog);
        m_context = context;
        if (m_context == null) {
            dismiss();
        }
        setContentView(R.layout.rate_dialog);

        Button button = (Button) findViewById(R.id.rate_rate_button);
        button.setText(R.string.rate_button_text);

        TextView textView = (TextView) findViewById(R.id.rate_message);
        GlobalResources.setSuperscripts(textView);
        GlobalResources.setSuperscripts(((Button) findViewById(R.id.rate_rate_button)));
        setTitle(m_context.getString(R.string.rate_title));

        Button rate_button = (Button) findViewById(R.id.rate_rate_button);
        rate_button.setOnClickListener(this);

        Button maybe_button = (Button) findViewById(R.id.rate_maybe_button);
        maybe_button.setOnClickListener(this);

        Button ignore_button = (Button) findViewById(R.id.rate_ignore_button);
        ignore_button.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        if (m_context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_rate_dialog", m_show_again);
            editor.commit();
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rate_rate_button:
                try {
                    // The store link comes from GlobalResources.getMarketURI; the flag is cleared
                    // only if an activity accepted the intent.
                    m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalResources.getMarketURI(m_context))));
                    m_show_again = false;
                } catch (ActivityNotFoundException anf) {
                    String title = m_context.getString(R.string.oops);
                    String message = m_context.getString(R.string.rate_no_play_store_message);
                    String button = m_context.getString(R.string.ok);
                    // With no app to handle the link, an alert explains this and the flag keeps
                    // its earlier value.
                    AlertDialogStatic.showSimpleAlertDialog(m_context, title, message, button);
                }
                dismiss();
                break;
            case R.id.rate_maybe_button:
                // Only this choice stores true, asking for the dialog to be shown again later.
                m_show_again = true;
                dismiss();
                break;
            case R.id.rate_ignore_button:
                m_show_again = false;
                dismiss();
                break;
        }
    }
}
