package com.mitemex.android.bibleis.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The front matter of the rich-text Bible being read, opened from the "Learn More" link under a
 * rich-text chapter. No dam id is passed, so the volume is the one of the default chapter. The
 * page shows the volume's copyright mark and its copyright holders from DBT "library/metadata",
 * the same source the version details use; the mark may hold markup, so it is shown in a web
 * view.
 */
public class FrontMatterActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_webview);
        initActionBar();

        Chapter chapter = GlobalResources.getDefaultChapter(this);
        String dam_id = (chapter != null) ? chapter.dam_id : null;
        if (dam_id != null) {
            // Must follow initActionBar, which sets its own title.
            Volume volume = DBContent.getVolumeByDamId(this, dam_id);
            if (volume != null) {
                setTitle(volume.getDisplayName());
            }
            new GetFrontMatterTask().execute(dam_id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the page from the first metadata entry: the mark, then one line per "holder"
     * organization. A failed request gives an empty page.
     */
    private class GetFrontMatterTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            isInProgress(true);
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder html = new StringBuilder("<html><body>");

            String[] param_names = {"dam_id"};
            String[] param_values = {params[0]};
            JSONArray results = RestClient.DBTGet(FrontMatterActivity.this, "library/metadata", param_names, param_values);
            if (results != null && results.size() > 0) {
                try {
                    JSONObject json = (JSONObject) results.get(0);
                    String mark = (String) json.get("mark");
                    if (mark != null) {
                        html.append("<p>").append(mark).append("</p>");
                    }
                    JSONArray organizations = (JSONArray) json.get("organization");
                    if (organizations != null) {
                        for (Object obj : organizations) {
                            JSONObject organization = (JSONObject) obj;
                            String name = (String) organization.get("organization");
                            if ("holder".equals(organization.get("organization_role")) && name != null) {
                                html.append("<p>").append(TextUtils.htmlEncode(name)).append("</p>");
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed entry leaves what was read so far.
                }
            }

            return html.append("</body></html>").toString();
        }

        @Override
        protected void onPostExecute(String html) {
            isInProgress(false);

            WebView wv = (WebView) findViewById(R.id.webview);
            if (wv != null) {
                wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        }
    }
}
