/*
 * Shows Scripture and Notes HTML and sends JavaScript calls into the page through runJSCommand.
 * Calls made before the page has finished loading are queued in m_js_commands and sent together
 * afterward. The inner web client drives that state: onPageStarted clears m_is_loaded.
 * onPageFinished then reapplies the saved font size, flushes the queue, notifies the hosting
 * context and only then sets m_is_loaded. Font size changes are saved in the default
 * SharedPreferences under "fontSize", so each new page picks up the last size.
 */
package com.mitemex.android.bibleis.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitemex.android.bibleis.activity.VideoActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Video;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.TextSettingsConstants;

import java.util.ArrayList;

/**
 * Customized WebView for loading Scripture and Notes HTML.
 *
 * Contains methods used to communication to the JavaScript
 * side of the WebView.
 *
 */
public class CustomWebView extends WebView {

    /**
     * Runs on every scroll change, before the framework handles it. A null value means no
     * callback.
     */
    private Runnable m_scroll_callback    = null;
    /**
     * True only between a page's onPageFinished and the next onPageStarted. While it is false,
     * runJSCommand queues commands instead of loading them.
     */
    private boolean  m_is_loaded          = false;
    /**
     * Created on the first queued command and emptied after each flush. Commands run in the order
     * they were added.
     */
    private ArrayList<String> m_js_commands = null;

    private InterfaceListener interfaceListener;

    public CustomWebView(Context a_context, AttributeSet a_attrs) {
        super(a_context, a_attrs);

        // Check to see if the Context has implemented the callback interface
        // that will be used for future communication
        try {
            // The hosting context must implement InterfaceListener, or construction fails with a
            // ClassCastException naming it. onPageFinished calls the listener without a null
            // check.
            this.interfaceListener = (InterfaceListener) a_context;
        } catch (ClassCastException e) {
            throw new ClassCastException(a_context.toString() +
                    " must implement CustomWebView.InterfaceListner");
        }

        setWebChromeClient(new JSClient());

        setWebViewClient(new BibleWebViewClient(a_context));
        // From Honeycomb on, a listener that returns true consumes long presses and long clicking
        // is turned off. So the WebView's default long-press handling does not run.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            setLongClickable(false);
        }
    }

    public void setNightMode(final boolean a_night_mode) {
        runJSCommand("javascript:setNightMode(" + (a_night_mode ? 1 : 0) + ")");
    }

    public void setFontSizeFromPrefs(Context a_context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
        // Uses 1 when no size has been saved yet.
        int font_size_value = prefs.getInt("fontSize", 1);
        setFontSize(a_context, font_size_value);
    }

    /**
     * Before Honeycomb, the size is applied through WebSettings and the page reloads only when
     * the size changes. Values outside 0–4 change nothing there and do not reload, but are still
     * saved. Later versions go through JavaScript, which is queued until the page has loaded.
     */
    public void setFontSize(Context a_context, int a_size_value) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            WebSettings web_settings = getSettings();
            WebSettings.TextSize old_text_size = web_settings.getTextSize();
            switch (a_size_value) {
                case 0:
                    web_settings.setTextSize(WebSettings.TextSize.SMALLEST);
                    break;
                case 1:
                    web_settings.setTextSize(WebSettings.TextSize.SMALLER);
                    break;
                case 2:
                    web_settings.setTextSize(WebSettings.TextSize.NORMAL);
                    break;
                case 3:
                    web_settings.setTextSize(WebSettings.TextSize.LARGER);
                    break;
                case 4:
                    web_settings.setTextSize(WebSettings.TextSize.LARGEST);
                    break;
            }
            // Reloads only when the text size really changed, so setting the current size costs no
            // reload.
            if (web_settings.getTextSize() != old_text_size) {
                reload();
            }
        } else {
            //Use javascript to change the font size without the whole html having to be reloaded
            TextSettingsConstants.FontSizeValues font_size_values = TextSettingsConstants.getFontSizeValues(a_context, a_size_value);
            // The values for the chosen level are passed as two quoted string arguments.
            runJSCommand("javascript:setFontSize('" + font_size_values.font_size + "', '" + font_size_values.line_height + "')");
        }

        //Save the font size to SharedPreferences
        if(a_context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("fontSize", a_size_value);
            // commit writes synchronously, so the value is stored before this method returns.
            edit.commit();
        }
    }

    public void setScrollCallback(Runnable a_runnable) {
        m_scroll_callback = a_runnable;
    }

    @Override
    protected void onScrollChanged(int a_l, int a_t, int a_old_l, int a_old_t) {
        if(m_scroll_callback != null) {
            m_scroll_callback.run();
        }
        super.onScrollChanged(a_l, a_t, a_old_l, a_old_t);
    }

    public void scrollToVerse(Integer a_verse, int a_verse_sequence) {
        runJSCommand("javascript: scrollToVerse(" + a_verse + ", " + a_verse_sequence + ");");
    }

    public void runJSCommand(String a_js_command) {
        // A command issued before the first page or during a load is held. After loading it runs
        // at once through loadUrl with its javascript: URL.
        if(m_is_loaded) {
            loadUrl(a_js_command);
        } else {
            if(m_js_commands == null) {
                m_js_commands = new ArrayList<String>();
            }
            m_js_commands.add(a_js_command);
        }
    }

    private class BibleWebViewClient extends WebViewClient {

        private Context m_context = null;

        public BibleWebViewClient(Context a_context) {
            m_context = a_context;
        }

        /**
         * Always returns true, so the WebView never navigates by itself. Only URLs whose authority
         * is "video" act. Their path must have exactly four segments, damId/book/chapter/verse. For
         * example, "/a/b/3/12" gives chapter 3, verse 12.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView a_view, String a_url) {
            Uri uri = Uri.parse(a_url);
            String authority = uri.getAuthority();
            if (m_context != null && authority != null) {
                if (authority.equals("video")) {
                    if (GlobalResources.checkNetworkWithError(m_context)) {
                        String path = uri.getPath();
                        if (path != null && path.length() > 0) {
                            // The leading slash is dropped before splitting. A non-numeric chapter
                            // or verse segment makes parseInt throw NumberFormatException out of
                            // this method.
                            String[] parts = path.substring(1).split("/");
                            if (parts != null && parts.length == 4) {
                                String damId = parts[0];
                                String bookId = parts[1];
                                Integer chapterNumber = Integer.parseInt(parts[2]);
                                Integer verseNumber = Integer.parseInt(parts[3]);
                                // The chapter is found from the URL's ids. The video for that
                                // verse is marked DEAF and handed to VideoActivity as a JSON
                                // string extra. If no video matches, nothing starts.
                                Chapter chapter_obj = DBContent.getChapter(m_context, damId, bookId, chapterNumber);
                                Video result = DBContent.getVideoByVerse(m_context, chapter_obj, verseNumber);
                                if (result != null) {
                                    result.type = Video.VideoType.DEAF;
                                    Intent intent = new Intent(m_context, VideoActivity.class);
                                    intent.putExtra("video_object", result.toJSONString());
                                    m_context.startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared at each page start, so commands issued during the new load wait until it
            // finishes.
            m_is_loaded = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs while m_is_loaded is still false. On Honeycomb and later the font-size command
            // therefore joins the queue and is sent by the loop below, together with anything
            // queued during loading.
            setFontSizeFromPrefs(m_context);

            //If we have any commands to run do so now
            if(m_js_commands != null) {
                for(String command : m_js_commands) {
                    view.loadUrl(command);
                }
                m_js_commands.clear();
            }
            // call back
            interfaceListener.onPageLoaded();

            // Set only after the queue is flushed and the listener has run. Commands that the
            // listener issues from onPageLoaded are queued again and wait for the next page load.
            m_is_loaded = true;
        }

    }

    private class JSClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Writes each page console message to the debug log with its line and source.
            // Returning true marks it as handled.
            Log.d("WebView", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return true;
        }
    }

    /**
     * Interface to be used to handle callbacks.
     */
    public interface InterfaceListener {

        /**
         * Called from onPageFinished each time a page finishes loading.
         */
        void onPageLoaded();
    }
}
