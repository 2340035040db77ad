/*
 * Shows a pushed message. The intent's com.parse.Data extra is parsed as JSON, and its alert text
 * appears in a dialog whose close button dismisses it and finishes the activity. If parsing fails,
 * the error is printed and no dialog is shown.
 */
package com.mitemex.android.bibleis.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MessagesActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("com.parse.Data")) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject json = (JSONObject) parser.parse(bundle.getString("com.parse.Data"));
                displayMessage(json);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    private void displayMessage(final JSONObject data) {
        // The dialog is built on the UI thread, and nothing is shown when the data has no alert
        // key.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null && data.containsKey("alert")) {
                    final String msg = data.getString("alert");
                    DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            MessagesActivity.this.finish();
                        }
                    };
                    AlertDialogStatic.showSimpleAlertDialogWithCallback(MessagesActivity.this, "New Message", msg, MessagesActivity.this.getString(R.string.btn_close), callback);
                }
            }
        });
    }
}
