/*
 * Starts the app: onCreate records version changes, sends profile data while the sendFBData flag
 * is set, applies the saved display language and shows the loading layout. onStart then opens a
 * Branch session whose callback may store a deep-linked chapter before it launches StartupTask.
 * StartupTask prepares the database on a background thread, showing a progress indicator while
 * tables are repaired, and moves old preferences into the default file. When it finishes, the
 * activity hands off to onboarding or to NavigationActivity with the last saved chapter, then
 * finishes itself. The preference keys "chapter", "show_onboarding" and "launch_count" carry state
 * between these steps.
 */
package com.mitemex.android.bibleis.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.BISAccount;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.services.DataUpdateService;
import com.mitemex.android.bibleis.services.UpdateMigrationService;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.AnnotationSync;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.FacebookInstance;
import com.mitemex.android.bibleis.utils.GlobalResources;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {
    /**
     * Keeps StartupTask from running twice in one activity instance, because initSession is called
     * on every onStart and its callback can fire again.
     */
    private boolean startupStarted = false;

    @Override
    public void onStart() {
        super.onStart();
        Branch branch = Branch.getInstance();

        // The link data passed here comes from getIntent(), which onNewIntent keeps current.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // canonical identifier has the form "dam_id/book_id/chapter"
                    String canonicalIdentifier = referringParams.optString("$canonical_identifier", "");
                    if (!"".equals(canonicalIdentifier)) {
                        // For example, "A/B/12" splits into three parts, giving dam_id "A",
                        // book_id "B" and chapter 12. "A/B" gives only two parts, so c stays null
                        // and nothing is saved.
                        String[] identifiers = canonicalIdentifier.split("/");

                        Chapter c = null;
                        if (identifiers.length >= 3) {
                            try {
                                String dam_id = identifiers[0];
                                String book_id = identifiers[1];
                                int chapter = Integer.parseInt(identifiers[2]);

                                c = new Chapter(dam_id, book_id, chapter);
                            } catch (NumberFormatException e) {
                                Log.i("BRANCH SDK", "Invalid canonical identifier " + canonicalIdentifier);
                            }
                        }

                        // The chapter is written and onboarding turned off before StartupTask
                        // starts, so launchMainActivity later opens the linked chapter instead of
                        // onboarding.
                        if (c != null && c.validate()) {
                            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            SharedPreferences.Editor prefsEditor = mPrefs.edit();
                            prefsEditor.putString("chapter", c.toJSONString());
                            prefsEditor.putBoolean("show_onboarding", false);
                            prefsEditor.apply();
                        }


                    }
                    Log.i("BRANCH SDK", referringParams.toString());
                } else {
                    Log.i("BRANCH SDK", error.getMessage());
                }

                // Startup runs whether or not the session succeeded, so a Branch error never
                // blocks launch.
                if (!startupStarted) {
                    startupStarted = true;
                    new StartupTask().execute();
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that a later onStart passes the new link data to
        // initSession.
        setIntent(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        Fabric.with(this, new Crashlytics());
        hideActionBar();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as the current version, so only a different stored version resets
        // the rate dialog and launch count.
        String last_version = prefs.getString("version_preference", "2.9.15");
        if (!last_version.equals("2.9.15")) {
            // Three separate edits, each applied asynchronously. The launch count restarts at 1,
            // so launchMainActivity later raises it to 2.
            prefs.edit().putBoolean("show_rate_dialog", true).apply();
            prefs.edit().putLong("launch_count", 1).apply();
            prefs.edit().putString("version_preference", "2.9.15").apply();
        }

        String display_language = PreferenceManager.getDefaultSharedPreferences(this).getString("display_language", null);

        // Profile data is sent only while sendFBData is true, which is also the default when the
        // key is unset.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sendFBData", true)) {
            FacebookInstance.getData(this, "me", new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    GraphObject go = response.getGraphObject();
                    if (go != null) {
                        final JSONObject json = go.getInnerJSONObject();
                        new AsyncTask<JSONObject, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(JSONObject... params) {
                                // The account lookup and upload run off the UI thread.
                                // doInBackground returns true in every case, so onPostExecute
                                // clears sendFBData once any graph object has been received.
                                if (params != null && params.length > 0) {
                                    BISAccount account = AccountInstance.getAccount(LaunchActivity.this);
                                    AccountInstance.sendProfileData(LaunchActivity.this, params[0], account);
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean successful) {
                                if (successful != null && successful) {
                                    SharedPreferences.Editor mPrefs = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this).edit();
                                    mPrefs.putBoolean("sendFBData", false);
                                    mPrefs.commit();
                                }
                            }
                        }.execute(json);
                    }
                }
            });
        }

        // Localization is forced before setContentView, so the loading layout is inflated after
        // it.
        if (display_language != null) {
            GlobalResources.forceLocalization(this, display_language);
        }

        this.setContentView(R.layout.activity_loading);
        // When checkIfUpgraded detects an upgrade, a book data update timer is started and an
        // annotation sync is requested.
        if (this.checkIfUpgraded()) {
            DataUpdateService.startBookDataUpdateTimer(this, true);
            AnnotationSync.requestSync(this);
        }

        Log.d("BibleIs", "Build Type = " + GlobalResources.getBuildType());
        Log.d("BibleIs", "Android Version = " + Build.VERSION.SDK_INT);
        String version = GlobalResources.getVersionName(this);
        TextView tvVersion = (TextView) findViewById(2131231378);
        // The view is looked up by a raw id and may be absent, so its text is set only when it is
        // found.
        if (tvVersion != null) {
            tvVersion.setText(version);
        }
        GlobalResources.saveBuildNumber(this);
        AlertDialogStatic.hideAllDialogs();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("bibleis_channel", "Bible.Is", importance);
            channel.setDescription("http://www.app-site.example/apps");
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reports an upgrade only when the database is installed, the named table exists and the
     * current version code is greater than the stored last_build_number, which defaults to 0. For
     * example, stored 120 and current 121 give true, and equal values give false. onCreate calls
     * this before GlobalResources.saveBuildNumber.
     */
    private boolean checkIfUpgraded() {
        boolean upgraded = false;

        if (GlobalResources.isDatabaseInstalled(this) && DBContent.checkIfTableExists(this, "chapter_table_ENGNABN2")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int last_build_number = prefs.getInt("last_build_number", 0);
            int current_build_number = GlobalResources.getVersionCode(this).intValue();
            if (current_build_number > last_build_number) {
                upgraded = true;
            }
        }

        return upgraded;
    }

    /**
     * Opens OnboardingActivity and finishes this one when show_onboarding is true or unset. The
     * return value tells the caller whether to skip the main screen.
     */
    private boolean checkIfShowOnboarding() {
        boolean startedOnboarding = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("show_onboarding", true)) {
            Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
            this.startActivity(onboardingIntent);
            this.finish();
            startedOnboarding = true;
        }

        return startedOnboarding;
    }

    /**
     * Starts NavigationActivity. When the stored chapter JSON validates, its ids go in as extras,
     * with the chapter number as a string; otherwise no extras are added.
     */
    private void launchMainActivity() {
        Intent nextIntent = new Intent(this, NavigationActivity.class);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strJSON = prefs.getString("chapter", null);
        if (strJSON != null) {
            Chapter last_chapter = new Chapter(strJSON);
            if (last_chapter != null && last_chapter.validate()) {
                nextIntent.putExtra("dam_id", last_chapter.dam_id);
                nextIntent.putExtra("book_id", last_chapter.book_id);
                nextIntent.putExtra("chapter", String.valueOf(last_chapter.chapter_id));
                nextIntent.putExtra("update_from_audio", true);
            }
        }

        if (nextIntent != null) {
            this.startActivity(nextIntent);
        }

        SharedPreferences.Editor edit = prefs.edit();
        long launch = 0;
        // If launch_count was stored with another type, getLong throws. The key is then removed
        // and launch stays 0, so the count is saved as 1. Otherwise a stored 4 becomes 5.
        try {
            launch = prefs.getLong("launch_count", 0);
        } catch (ClassCastException e) {
            edit.remove("launch_count");
            edit.commit();
        }
        edit.putLong("launch_count", launch + 1);
        edit.commit();

        // Finishing removes the loading screen from the back stack.
        this.finish();
    }

    /**
     * Runs the startup work off the UI thread. Progress values true and false show and hide the
     * repair indicator, and onPostExecute sends the user to the next screen.
     */
    private class StartupTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // With no database installed, this is treated as a fresh install: any logged-in
            // account is logged out, install and device-language events are tracked, and the
            // bundled database is extracted. If the database is installed but the volume for that
            // dam id is missing, a book data update starts instead.
            if (!GlobalResources.isDatabaseInstalled(LaunchActivity.this)) {
                if (AccountInstance.isLoggedIn(LaunchActivity.this)) {
                    AccountInstance.logOut(LaunchActivity.this);
                }
                LaunchActivity.this.trackEvent("Install", "Install", 1);

                String device_language = GlobalResources.getDeviceLanguage();
                LaunchActivity.this.trackEvent("DeviceLanguage", device_language, 1);

                GlobalResources.extractDatabase(LaunchActivity.this);
            } else if (DBContent.getVolumeByDamId(LaunchActivity.this, "BCHWBTP2ET") == null) {
                DataUpdateService.startBookDataUpdate(LaunchActivity.this);
            }
            if (!DBContent.checkDatabaseTables(LaunchActivity.this)) {
                // The indicator is visible only while the tables are being repaired.
                publishProgress(true);
                DBContent.fixDatabaseTables(LaunchActivity.this);
                publishProgress(false);
            }
            AudioDownloads.moveAudioDownloads(LaunchActivity.this);
            DataUpdateService.startUpdateTimers(LaunchActivity.this);

            transitionSharedPrefs();

            return null;
        }

        // Moves all values from the old named preferences file into the default preferences
        private void transitionSharedPrefs() {
            SharedPreferences.Editor mPrefs = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this).edit();
            SharedPreferences prefs = LaunchActivity.this.getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
            Map<String, ?> all_prefs = prefs.getAll();
            int size = (all_prefs != null) ? all_prefs.size() : 0;
            // Only Integer, Boolean, String, Float and Long values are copied, and each one
            // overwrites the same key in the default file. The default editor is committed before
            // the old file is cleared. An empty or missing old file leaves both files untouched.
            if (size > 0) {
                Set<String> keys = all_prefs.keySet();
                for (String key : keys) {
                    Object obj = all_prefs.get(key);
                    if (obj instanceof Integer) {
                        mPrefs.putInt(key, (Integer) obj);
                    } else if (obj instanceof Boolean) {
                        mPrefs.putBoolean(key, (Boolean) obj);
                    } else if (obj instanceof String) {
                        mPrefs.putString(key, (String) obj);
                    } else if (obj instanceof Float) {
                        mPrefs.putFloat(key, (Float) obj);
                    } else if (obj instanceof Long) {
                        mPrefs.putLong(key, (Long) obj);
                    }

                }
                mPrefs.commit();
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }
        }

        @Override
        protected void onProgressUpdate(Boolean... progress) {
            // Both views must be found before either visibility changes, so the bar and the
            // message always toggle together.
            if (progress != null && progress.length > 0) {
                ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
                TextView tv = (TextView) findViewById(R.id.startup_message);
                if (pb != null && tv != null) {
                    pb.setVisibility(progress[0] ? View.VISIBLE : View.GONE);
                    tv.setVisibility(progress[0] ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        protected void onPostExecute(Void results) {
            // Runs on the UI thread after every background step, so the migration service and the
            // routing see the prepared database.
            UpdateMigrationService.Start(getApplicationContext());

            LaunchActivity.this.trackEvent("LoadApp", "Loaded", 1);

            if (!checkIfShowOnboarding()) {
                launchMainActivity();
            }
        }
    }
}
