package com.mitemex.android.bibleis.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide static helpers: network checks, the default chapter, the image cache, file downloads,
 * the shipped content database, device and app information, localisation and small UI helpers.
 */
public class GlobalResources {

    private static final String TAG = "GlobalResources";

    /**
     * Set once by initBuildType (BibleIs.onCreate): TEST_BUILD when the app is debuggable. Until
     * then, and without a context, RELEASE_BUILD.
     */
    private static Constants.BuildType sBuildType = Constants.BuildType.RELEASE_BUILD;

    /**
     * Start times of the running profiler sections, by tag.
     */
    private static final Map<String, Long> sProfilerStarts = new HashMap<String, Long>();

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    //------------------------------------------------------
    // Progress callback
    //------------------------------------------------------

    /**
     * Progress of one download. The downloader calls setProgress then run(): a percent from 0 to
     * 99 while running, 100 when done, -1 when it failed or was canceled. Once cancel() has been
     * called, getProgress() reports -1 and canceled() is true.
     */
    public static class ProgressCallback implements Runnable {
        private volatile int m_progress = 0;
        private volatile boolean m_canceled = false;

        public void run() {
        }

        public void setProgress(int percent) {
            m_progress = percent;
        }

        public int getProgress() {
            return m_canceled ? -1 : m_progress;
        }

        public void cancel() {
            m_canceled = true;
        }

        public boolean canceled() {
            return m_canceled;
        }
    }

    //------------------------------------------------------
    // Network
    //------------------------------------------------------

    /**
     * True when the active network is connected. Shows nothing.
     */
    public static boolean checkForNetworkConnectivity(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Same answer as checkForNetworkConnectivity; when offline the user is also told, with a dialog
     * on an Activity or a toast on any other context. Safe to call from any thread.
     */
    public static boolean checkNetworkWithError(final Context context) {
        boolean connected = checkForNetworkConnectivity(context);
        if (!connected && context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    String title = context.getString(R.string.network_unavailable_title);
                    String message = context.getString(R.string.network_unavailable_message);
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (!activity.isFinishing()) {
                            AlertDialogStatic.showSimpleAlertDialog(activity, title, message, context.getString(R.string.ok));
                        }
                    } else {
                        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return connected;
    }

    /**
     * True when the active, connected network is Wi-Fi.
     */
    public static boolean checkForWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    //------------------------------------------------------
    // Default chapter / navigation
    //------------------------------------------------------

    /**
     * The chapter stored under "chapter" in the default preferences. When none is stored, or it
     * does not validate, the defaults of the Chapter copy constructor (ENGESVN2ET, Matt 1) are
     * returned, so the result is never null.
     */
    public static Chapter getDefaultChapter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("chapter", null);
        Chapter chapter = (json != null) ? new Chapter(json) : null;
        if (chapter == null || !chapter.validate()) {
            chapter = new Chapter(new Chapter());
        }
        return chapter;
    }

    /**
     * Stores the chapter under "chapter" (Chapter.toJSONString), the key every reader of the last
     * chapter uses. A null chapter is ignored.
     */
    public static void setDefaultChapter(Context context, Chapter chapter) {
        if (context == null || chapter == null) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("chapter", chapter.toJSONString())
                .apply();
    }

    /**
     * Opens the chapter in the reader, scrolled to verse when it is not null. A NavigationActivity
     * that is still running shows it itself; from any other context NavigationActivity is started
     * (over any older one) with the extras its onCreate reads. A null or invalid chapter is ignored.
     * The chapter becomes the default chapter first: a new reader page shows the default chapter.
     */
    public static void loadChapter(Context context, Chapter chapter, Integer verse) {
        if (context == null || chapter == null || !chapter.validate()) return;
        setDefaultChapter(context, chapter);

        if (context instanceof NavigationActivity && !((Activity) context).isFinishing()) {
            ((NavigationActivity) context).loadChapter(chapter, verse, "", false);
            return;
        }

        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("dam_id", chapter.dam_id);
        intent.putExtra("book_id", chapter.book_id);
        intent.putExtra("chapter", String.valueOf(chapter.chapter_id));
        if (verse != null) {
            intent.putExtra("verse", verse.intValue());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * True when the text has the form of a reference Search.parseSearchQuery can open: a book name
     * of one or two words followed by "chapter" or "chapter:verse", e.g. "John 3", "John 3:16",
     * "1 John 3:16". The book name must contain a letter.
     */
    public static boolean isVerseReference(String query) {
        if (query == null) return false;
        String[] parts = query.trim().split(" ");
        if (parts.length < 2 || parts.length > 3) return false;
        if (!parts[parts.length - 1].matches("\\d+(:\\d+)?")) return false;
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].matches(".*\\p{L}.*")) return true;
        }
        return false;
    }

    /**
     * Web link to a verse, in the form of the chapter links the reader shares:
     * http://listen.reader.example/<first 6 of dam_id>/<book_id>/<chapter>/<verse>.
     */
    public static String getVerseLink(Chapter chapter, int verseId) {
        if (chapter == null || !chapter.validate() || chapter.dam_id.length() < 6) return "";
        return "http://listen.reader.example/" + chapter.dam_id.substring(0, 6) + "/" + chapter.book_id
                + "/" + chapter.chapter_id + "/" + verseId;
    }

    public static int getResourceId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    //------------------------------------------------------
    // Image cache
    //------------------------------------------------------

    /**
     * The cache file for an image URL: <cache dir>/images/<MD5 of the URL>.
     */
    private static File getCachedImageFile(String url, Context context) {
        File dir = new File(context.getCacheDir(), "images");
        return new File(dir, md5(url));
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the image of this URL is in the cache. Only a file check, so it may run in getView.
     */
    public static boolean IsImageCached(String url, Context context) {
        if (url == null || context == null) return false;
        return getCachedImageFile(url, context).exists();
    }

    /**
     * Downloads the image into the cache (blocking). Returns false when the server does not answer
     * with 2xx; I/O failures are thrown. The file appears in the cache only once it is complete.
     */
    public static boolean CacheImage(String url, Context context) throws MalformedURLException, IOException, InterruptedException {
        if (url == null || context == null) return false;
        File file = getCachedImageFile(url, context);
        CheckDir(file.getParent());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File temp = null;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            temp = File.createTempFile("img", ".part", file.getParentFile());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Image download interrupted: " + url);
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            return temp.renameTo(file);
        } finally {
            connection.disconnect();
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * The cached image of this URL, or null when it is not cached or does not decode.
     */
    public static Bitmap GetCachedImage(String url, Context context) throws MalformedURLException, IOException, InterruptedException {
        if (!IsImageCached(url, context)) return null;
        return BitmapFactory.decodeFile(getCachedImageFile(url, context).getPath());
    }

    /**
     * The cached image decoded down-sampled for a grid cell of width x height (the callers pass the
     * cell size already divided for their columns), or null when it is not cached.
     */
    public static Bitmap GetCachedImage(String url, Context context, int width, int height, int columns) throws MalformedURLException, IOException, InterruptedException {
        if (!IsImageCached(url, context)) return null;
        String path = getCachedImageFile(url, context).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Sets the drawable resource on the image view, decoded down-sampled for a cell of
     * width x height.
     */
    public static void loadSampledImageResource(Activity activity, ImageView image, int resId, int width, int height, int columns) {
        if (activity == null || image == null) return;
        Resources resources = activity.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(resId);
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least width x height.
     */
    private static int getSampleSize(BitmapFactory.Options options, int width, int height) {
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * Stores the cover art URL of a volume code and size ("none" = no art).
     */
    public static void saveCoverArt(Context context, String damId, int size, String url) {
        DBContent.saveCoverArt(context, damId, size, url);
    }

    //------------------------------------------------------
    // Files, database, assets
    //------------------------------------------------------

    /**
     * The legacy app folder on external storage, "<external storage>/BibleIs/", or null when
     * external storage is not mounted.
     */
    public static String GetAppDir(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        File root = Environment.getExternalStorageDirectory();
        if (root == null) return null;
        return root.toString() + "/BibleIs/";
    }

    /**
     * Creates the directory and its parents when missing.
     */
    public static void CheckDir(String path) {
        if (path == null) return;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The folder of downloaded web assets (fonts go under its fonts/ folder).
     */
    public static File getWebAssetsPath(Context context) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), "web_assets");
        CheckDir(dir.getPath());
        return dir;
    }

    /**
     * The whole text of an asset file (UTF-8); "" when it cannot be read.
     */
    public static String loadTextAsset(Context context, String assetPath) {
        try {
            InputStream in = context.getAssets().open(assetPath);
            try {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + assetPath, e);
            return "";
        }
    }

    /**
     * True when the content database file exists.
     */
    public static boolean isDatabaseInstalled(Context context) {
        return context.getDatabasePath("bibleis_content_db").exists();
    }

    /**
     * Creates the content database from the shipped asset db/bibleis_content_db.sql, whose
     * statements are separated by ";\n". All statements run in one transaction; on failure the
     * partial database file is removed, so the next start tries again.
     */
    public static void extractDatabase(Context context) {
        String script;
        try {
            InputStream in = context.getAssets().open("db/bibleis_content_db.sql");
            try {
                script = IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "The shipped content database cannot be read", e);
            return;
        }
        File file = context.getDatabasePath("bibleis_content_db");
        CheckDir(file.getParent());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        boolean ok = false;
        try {
            db.beginTransaction();
            try {
                for (String statement : script.split(";\n")) {
                    if (statement.trim().length() > 0) {
                        db.execSQL(statement);
                    }
                }
                db.setTransactionSuccessful();
                ok = true;
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "Creating the content database failed", e);
        } finally {
            db.close();
            if (!ok) {
                SQLiteDatabase.deleteDatabase(file);
            }
        }
    }

    /**
     * Downloads url to dirPath + fileName (blocking), reporting to cb: each new percent while it
     * runs, 100 when complete, -1 when it failed. It stops early once cb is canceled (the caller
     * reports the cancel). The partial file is deleted on cancel or failure.
     */
    public static void downloadFile(String url, String fileName, String dirPath, ProgressCallback cb, Context context) {
        File file = new File(dirPath + fileName);
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            CheckDir(dirPath);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() / 100 == 2) {
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int last_percent = -1;
                    int count;
                    while (!cb.canceled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        if (total > 0) {
                            int percent = (int) (done * 100 / total);
                            if (percent != last_percent && percent < 100) {
                                last_percent = percent;
                                cb.setProgress(percent);
                                cb.run();
                            }
                        }
                    }
                    complete = !cb.canceled();
                } finally {
                    in.close();
                    out.close();
                }
            } else {
                Log.e(TAG, "Download of " + url + " answered " + connection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (complete) {
            cb.setProgress(100);
            cb.run();
        } else {
            file.delete();
            if (!cb.canceled()) {
                cb.setProgress(-1);
                cb.run();
            }
        }
    }

    //------------------------------------------------------
    // Threads / timing / logging
    //------------------------------------------------------

    /**
     * Runs the task on the shared thread pool, so several tasks run at once.
     */
    @SafeVarargs
    public static <P> void executeThreads(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Debug builds only: remembers when the section named tag started.
     */
    public static void profilerStart(String tag) {
        if (!isDebug()) return;
        synchronized (sProfilerStarts) {
            sProfilerStarts.put(tag, System.nanoTime());
        }
    }

    /**
     * Debug builds only: logs the time since profilerStart(tag).
     */
    public static void profilerEnd(String tag) {
        if (!isDebug()) return;
        Long start;
        synchronized (sProfilerStarts) {
            start = sProfilerStarts.remove(tag);
        }
        if (start != null) {
            Log.d("Profiler", tag + ": " + ((System.nanoTime() - start) / 1000000) + " ms");
        }
    }

    /**
     * The current date and time for log lines, e.g. "2024-03-01 14:05:09".
     */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    //------------------------------------------------------
    // Build and app information
    //------------------------------------------------------

    /**
     * Sets the build type once for the process: TEST_BUILD when the app is debuggable
     * (ApplicationInfo.FLAG_DEBUGGABLE), RELEASE_BUILD otherwise.
     */
    public static void initBuildType(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sBuildType = debuggable ? Constants.BuildType.TEST_BUILD : Constants.BuildType.RELEASE_BUILD;
    }

    public static Constants.BuildType getBuildType() {
        return sBuildType;
    }

    /**
     * True on test builds (debug logging).
     */
    public static boolean isDebug() {
        return sBuildType == Constants.BuildType.TEST_BUILD;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    public static Integer getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Stores the current version code as "last_build_number", which LaunchActivity compares with
     * on the next start to detect an upgrade.
     */
    public static void saveBuildNumber(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("last_build_number", getVersionCode(context).intValue())
                .apply();
    }

    public static String getMarketURI(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * Opens the app's store page, or its page in the system settings when no store is installed.
     */
    public static void showAppDetails(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketURI(activity))));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /**
     * The device's maker and model, e.g. "Google Pixel 7".
     */
    public static String getDeviceName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null && !model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return manufacturer + " " + model;
        }
        return model;
    }

    /**
     * The Android version, e.g. "Android 15 (API 35)".
     */
    public static String getOSVersion(Context context) {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * True on large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    //------------------------------------------------------
    // Localisation
    //------------------------------------------------------

    /**
     * The language of the device (the system's configuration), whatever forceLocalization set for
     * the app, e.g. "fr".
     */
    public static String getDeviceLanguage() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        return locale != null ? locale.getLanguage() : null;
    }

    /**
     * The locale the app's UI uses now.
     */
    public static Locale getLocalization() {
        return Locale.getDefault();
    }

    /**
     * Switches the app's UI language to code ("es", or with a region "pt-BR" as
     * getInstalledTranslations gives it): the default locale and the configuration of the context's
     * and the application's resources.
     */
    public static void forceLocalization(Context context, String langCode) {
        if (context == null || langCode == null || langCode.length() == 0) return;
        Locale locale = Locale.forLanguageTag(langCode.replace('_', '-'));
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        Context app = context.getApplicationContext();
        if (app != null && app.getResources() != context.getResources()) {
            updateLocale(app.getResources(), locale);
        }
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The UI translations the app ships: the default strings (English) and each locale its own
     * resources have (values-<lang> folders). Each entry has "name" (in the current language),
     * "native_name", "code" (for forceLocalization) and "icon_lang_code" ("lang" or "lang-rCOUNTRY";
     * the current language's entry takes the current locale's country, as DisplayLanguageActivity
     * compares it with "lang-rCOUNTRY" of the current locale).
     */
    public static ArrayList<Map<String, String>> getInstalledTranslations(Context context) {
        Map<String, Map<String, String>> translations = new LinkedHashMap<String, Map<String, String>>();
        translations.put("en", getTranslationEntry(Locale.ENGLISH));
        for (String tag : context.getAssets().getNonSystemLocales()) {
            if (tag != null && tag.length() > 0) {
                Locale locale = Locale.forLanguageTag(tag);
                String code = locale.toLanguageTag();
                if (!translations.containsKey(code)) {
                    translations.put(code, getTranslationEntry(locale));
                }
            }
        }
        return new ArrayList<Map<String, String>>(translations.values());
    }

    private static Map<String, String> getTranslationEntry(Locale locale) {
        Map<String, String> entry = new HashMap<String, String>();
        String native_name = locale.getDisplayName(locale);
        if (native_name.length() > 0) {
            native_name = native_name.substring(0, 1).toUpperCase(locale) + native_name.substring(1);
        }
        entry.put("name", locale.getDisplayName(Locale.getDefault()));
        entry.put("native_name", native_name);
        entry.put("code", locale.toLanguageTag());
        String icon_code = locale.getLanguage();
        Locale current = Locale.getDefault();
        String country = locale.getCountry().length() == 0 && icon_code.equals(current.getLanguage()) ? current.getCountry() : locale.getCountry();
        if (country.length() > 0) {
            icon_code += "-r" + country;
        }
        entry.put("icon_lang_code", icon_code);
        return entry;
    }

    //------------------------------------------------------
    // Text
    //------------------------------------------------------

    /**
     * Raises the marks ®, ™ and © in the view's text to small superscripts.
     */
    public static void setSuperscripts(TextView view) {
        if (view == null || view.getText() == null) return;
        SpannableString text = new SpannableString(view.getText());
        boolean changed = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00AE' || c == '\u2122' || c == '\u00A9') {
                text.setSpan(new SuperscriptSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.6f), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                changed = true;
            }
        }
        if (changed) {
            view.setText(text);
        }
    }

    /**
     * Replaces each link of the view's text by a URLSpanNoUnderline (no underline, link warning).
     */
    public static void stripUnderlines(Context context, TextView view) {
        if (view == null || view.getText() == null) return;
        Spannable text = new SpannableString(view.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(context, span.getURL()), start, end, flags);
        }
        view.setText(text);
    }

    /**
     * Verse text for display: without {...} editorial parts, markup and surplus white space.
     */
    public static String cleanupVerse(String verse) {
        if (verse == null) return null;
        String text = verse.replaceAll("\\{[^}]*\\}", "");
        text = Html.fromHtml(text).toString();
        return text.replaceAll("\\s+", " ").trim();
    }

    //------------------------------------------------------
    // UI helpers
    //------------------------------------------------------

    /**
     * A toast with an optional bold title (null or "" = message only) above the message.
     */
    public static void showCustomToast(final Activity activity, final String title, final String message) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(activity.getResources().getColor(R.color.dark_grey));
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
                layout.setPadding(padding, padding, padding, padding);
                if (title != null && title.length() > 0) {
                    TextView title_view = new TextView(activity);
                    title_view.setText(title);
                    title_view.setTextColor(activity.getResources().getColor(R.color.white));
                    title_view.setTypeface(null, android.graphics.Typeface.BOLD);
                    layout.addView(title_view);
                }
                TextView message_view = new TextView(activity);
                message_view.setText(message);
                message_view.setTextColor(activity.getResources().getColor(R.color.white));
                layout.addView(message_view);

                Toast toast = new Toast(activity.getApplicationContext());
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, padding * 4);
                toast.show();
            }
        });
    }

    /**
     * Warns that the link leaves the app; the confirming button opens it in the browser.
     */
    public static void showLinkWarningDialog(final Activity activity, final String url) {
        if (activity == null || url == null) return;
        DialogInterface.OnClickListener open = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app opens " + url, e);
                }
            }
        };
        AlertDialogStatic.showTwoButtonAlertDialogWithCallback(activity,
                activity.getString(R.string.warning),
                activity.getString(R.string.link_warning),
                activity.getString(R.string.open),
                activity.getString(R.string.cancel), open);
    }

    public static void showSoftKeyboard(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftKeyboard(Activity activity, int viewId) {
        hideSoftKeyboard(activity, activity.findViewById(viewId));
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        if (activity == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Colours the action bar search field: white text, light grey hint.
     */
    public static void setSearchViewColors(Context context, SearchView searchView) {
        if (context == null || searchView == null) return;
        int id = context.getResources().getIdentifier("android:id/search_src_text", null, null);
        View view = searchView.findViewById(id);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(context.getResources().getColor(R.color.white));
            text.setHintTextColor(context.getResources().getColor(R.color.backgroundgraydark));
        }
    }

    //------------------------------------------------------
    // Google sign-in
    //------------------------------------------------------

    /**
     * A Google+ client (not connected) whose callbacks are the activity itself.
     */
    public static GoogleApiClient buildGoogleApiClient(Activity activity) {
        return buildGoogleApiClient(activity, (GoogleApiClient.ConnectionCallbacks) activity,
                (GoogleApiClient.OnConnectionFailedListener) activity, null);
    }

    /**
     * A Google+ client (not connected) with the given callbacks, for the given account when
     * accountName is not null. (Callers treat null as "Google Play services unavailable"; the Play
     * services this app runs with are always present, so a client is always built.)
     */
    public static GoogleApiClient buildGoogleApiClient(Activity activity, GoogleApiClient.ConnectionCallbacks callbacks,
                                                       GoogleApiClient.OnConnectionFailedListener listener, String accountName) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(listener)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN);
        if (accountName != null) {
            builder.setAccountName(accountName);
        }
        return builder.build();
    }
}
