package com.mitemex.android.bibleis.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.utils.URLSpanNoUnderline;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class VersionDetailsActivity extends BaseActivity {

    /**
     * Written by fillCopyrightData on the task's worker thread and read by updateCopyrightInfo
     * after the task finishes. It stays null until the first fillCopyrightData call, and while it
     * is null updateCopyrightInfo returns without changing any view.
     */
    private CopyrightData m_copyright_data;

    private class CopyrightData {
        public String mark_audio = "";
        public String mark_text = "";
        public ArrayList<String> audio_ot_orgs = new ArrayList<String>();
        public ArrayList<String> audio_ot_org_urls = new ArrayList<String>();
        public ArrayList<String> audio_nt_orgs = new ArrayList<String>();
        public ArrayList<String> audio_nt_org_urls = new ArrayList<String>();
        public ArrayList<String> text_ot_orgs = new ArrayList<String>();
        public ArrayList<String> text_ot_org_urls = new ArrayList<String>();
        public ArrayList<String> text_nt_orgs = new ArrayList<String>();
        public ArrayList<String> text_nt_org_urls = new ArrayList<String>();
        public String font_name = "";
        public String font_copyright = "";
        public String font_license_url = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427476);
        initActionBar();
        trackPageView("bible_info");

        // Without the extra, or when the database has no matching volume, nothing below runs: the
        // layout keeps its defaults and no background task starts.
        String text_dam_id = getIntent().getStringExtra("dam_id");
        Volume volume = null;
        if (text_dam_id != null) {
            volume = DBContent.getVolumeByDamId(this, text_dam_id);
        }
        if (volume != null) {

            setTitle(volume.getVersionCode() + " " + getString(2131558603));

            ImageView otScripture = (ImageView) findViewById(R.id.ot_text_icon);
            ImageView ntScripture = (ImageView) findViewById(R.id.nt_text_icon);
            ImageView otAudio     = (ImageView) findViewById(R.id.ot_audio_icon);
            ImageView ntAudio     = (ImageView) findViewById(R.id.nt_audio_icon);
            ImageView ptScripture = (ImageView) findViewById(R.id.pt_text_icon);
            ImageView ptAudio     = (ImageView) findViewById(R.id.pt_audio_icon);

            // The icons are set only when all six views exist. Each icon picks one of two
            // drawables depending on whether the volume has that testament's text or audio.
            if (otScripture != null && ntScripture != null && otAudio != null && ntAudio != null && ptScripture != null && ptAudio != null) {
                otScripture.setImageResource((volume.hasOTScripture()) ? 2131165758 : 2131165756);
                ntScripture.setImageResource((volume.hasNTScripture()) ? 2131165758 : 2131165756);

                otAudio.setImageResource((volume.hasOTAudio()) ? 2131165633 : 2131165629);
                ntAudio.setImageResource((volume.hasNTAudio()) ? 2131165633 : 2131165629);

                ptScripture.setImageResource((volume.hasPTScripture()) ? 2131165758 : 2131165756);
                ptAudio.setImageResource((volume.hasPTAudio()) ? 2131165633 : 2131165629);
            }

            // The cover comes from the OT audio id when the volume has OT audio, otherwise from
            // the NT audio id. A volume with neither gets no cover request, because PT audio is
            // not checked here.
            if (volume.hasOTAudio()) {
                new GetCoverArtTask().execute(volume.getDamId("audio", 'O'));
            } else if (volume.hasNTAudio()) {
                new GetCoverArtTask().execute(volume.getDamId("audio", 'N'));
            }

            new GetCopyrightDataTask().execute(volume);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the screen, and the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateCopyrightInfo() {
        TextView markAudioText          = (TextView) findViewById(R.id.bible_mark_audio_text);
        TextView otAudioCopyrightText   = (TextView) findViewById(R.id.ot_audio_copyright_text);
        TextView ntAudioCopyrightText   = (TextView) findViewById(R.id.nt_audio_copyright_text);
        TextView otScriptCopyrightText  = (TextView) findViewById(R.id.ot_script_copyright_text);
        TextView ntScriptCopyrightText  = (TextView) findViewById(R.id.nt_script_copyright_text);

        if (m_copyright_data == null || markAudioText == null || otScriptCopyrightText == null || ntScriptCopyrightText == null) {
            return;
        }

        // The text mark comes first, then a blank line, then the audio mark. If both are empty,
        // the view shows only the two line breaks.
        StringBuilder markStringBuilder = new StringBuilder();
        markStringBuilder.append(m_copyright_data.mark_text);
        markStringBuilder.append("\n\n");
        markStringBuilder.append(m_copyright_data.mark_audio);
        markAudioText.setText(markStringBuilder.toString());

        Spannable otTextSpannable;
        // Example: orgs ["A", "B"] with urls [null, "u"] gives the template with "A, B" in place
        // of "%{REPL}", and only "B" is linked, because a null URL skips its index.
        if (m_copyright_data.text_ot_orgs != null && m_copyright_data.text_ot_orgs.size() > 0) {
            otTextSpannable = new SpannableStringBuilder(this.getString(2131558955).replace("%{REPL}", createOrgList(m_copyright_data.text_ot_orgs)));
            if (m_copyright_data.text_ot_org_urls != null) {
                // The loop runs over the urls list and reads the orgs list at the same index. That
                // is valid because fillCopyrightData always adds to both lists together.
                for (int i=0; i<m_copyright_data.text_ot_org_urls.size(); i++) {
                    if (m_copyright_data.text_ot_org_urls.get(i) != null) {
                        otTextSpannable = addTextLink(otTextSpannable, m_copyright_data.text_ot_orgs.get(i), m_copyright_data.text_ot_org_urls.get(i));
                    }
                }
            }
        } else {
            otTextSpannable = new SpannableStringBuilder("");
            // GONE removes the view from the layout, so the empty section takes no space.
            otScriptCopyrightText.setVisibility(View.GONE);
        }

        Spannable ntTextSpannable;
        if (m_copyright_data.text_nt_orgs != null && m_copyright_data.text_nt_orgs.size() > 0) {
            ntTextSpannable = new SpannableStringBuilder(this.getString(2131558955).replace("%{REPL}", createOrgList(m_copyright_data.text_nt_orgs)));
            if (m_copyright_data.text_nt_org_urls != null) {
                for (int i=0; i<m_copyright_data.text_nt_org_urls.size(); i++) {
                    if (m_copyright_data.text_nt_org_urls.get(i) != null) {
                        ntTextSpannable = addTextLink(ntTextSpannable, m_copyright_data.text_nt_orgs.get(i), m_copyright_data.text_nt_org_urls.get(i));
                    }
                }
            }
        } else {
            ntTextSpannable = new SpannableStringBuilder("");
            ntScriptCopyrightText.setVisibility(View.GONE);
        }

        String fontCopyright;
        if (m_copyright_data.font_copyright != null && m_copyright_data.font_copyright.length() > 0) {
            fontCopyright = m_copyright_data.font_copyright;
        } else {
            fontCopyright = "";
        }

        String fontName;
        if (m_copyright_data.font_name != null && m_copyright_data.font_name.length() > 0) {
            // The font name is inserted into its own template. An empty name leaves fontName
            // empty, which hides its label further down.
            fontName = getString(2131558673).replace("%{REPL}", m_copyright_data.font_name);
        } else {
            fontName = "";
        }

        Spannable fontLicenseSpannable;
        if (m_copyright_data.font_license_url != null && m_copyright_data.font_license_url.length() > 0) {
            // The whole license string is both the text and the link label, so the entire text
            // becomes one link to font_license_url.
            String license = getString(2131558671);
            fontLicenseSpannable = new SpannableStringBuilder(license);
            fontLicenseSpannable = addTextLink(fontLicenseSpannable, license, m_copyright_data.font_license_url);
        } else {
            fontLicenseSpannable = new SpannableStringBuilder("");
        }

        Spannable otAudioSpannable;
        if (m_copyright_data.audio_ot_orgs != null && m_copyright_data.audio_ot_orgs.size() > 0) {
            otAudioSpannable = new SpannableStringBuilder(this.getString(2131558471).replace("%{REPL}", createOrgList(m_copyright_data.audio_ot_orgs)));
            if (m_copyright_data.audio_ot_org_urls != null) {
                for (int i=0; i<m_copyright_data.audio_ot_org_urls.size(); i++) {
                    if (m_copyright_data.audio_ot_org_urls.get(i) != null) {
                        otAudioSpannable = addTextLink(otAudioSpannable, m_copyright_data.audio_ot_orgs.get(i), m_copyright_data.audio_ot_org_urls.get(i));
                    }
                }
            }
        } else {
            otAudioSpannable = new SpannableStringBuilder("");
            otAudioCopyrightText.setVisibility(View.GONE);
        }

        Spannable ntAudioSpannable;
        if (m_copyright_data.audio_nt_orgs != null && m_copyright_data.audio_nt_orgs.size() > 0) {
            ntAudioSpannable = new SpannableStringBuilder(this.getString(2131558471).replace("%{REPL}", createOrgList(m_copyright_data.audio_nt_orgs)));
            if (m_copyright_data.audio_nt_org_urls != null) {
                for (int i = 0; i < m_copyright_data.audio_nt_org_urls.size(); i++) {
                    if (m_copyright_data.audio_nt_org_urls.get(i) != null) {
                        ntAudioSpannable = addTextLink(ntAudioSpannable, m_copyright_data.audio_nt_orgs.get(i), m_copyright_data.audio_nt_org_urls.get(i));
                    }
                }
            }
        } else {
            ntAudioSpannable = new SpannableStringBuilder("");
            ntAudioCopyrightText.setVisibility(View.GONE);
        }

        TextView otScriptureLbl = (TextView) findViewById(R.id.ot_scripture_lbl);
        TextView ntScriptureLbl = (TextView) findViewById(R.id.nt_scripture_lbl);
        TextView fontCopyrightLbl = (TextView) findViewById(R.id.font_copyright_lbl);
        TextView fontNameLbl = (TextView) findViewById(R.id.font_name_lbl);
        TextView fontCopyrightText = (TextView) findViewById(R.id.font_copyright_text);
        TextView fontLicenseText = (TextView) findViewById(R.id.font_license_text);

        try {
            // && binds tighter than ||, so the testament label shows when either its text part or
            // its audio part has content. INVISIBLE keeps the label's space in the layout, whereas
            // the font labels below use GONE.
            if (otTextSpannable != null && otTextSpannable.length() > 0 || otAudioSpannable != null && otAudioSpannable.length() > 0) {
                otScriptureLbl.setVisibility(View.VISIBLE);
            } else {
                otScriptureLbl.setVisibility(View.INVISIBLE);
            }

            if (ntTextSpannable != null && ntTextSpannable.length() > 0 || ntAudioSpannable != null && ntAudioSpannable.length() > 0) {
                ntScriptureLbl.setVisibility(View.VISIBLE);
            } else {
                ntScriptureLbl.setVisibility(View.INVISIBLE);
            }

            if (fontCopyright != null && fontCopyright.length() > 0) {
                fontCopyrightLbl.setVisibility(View.VISIBLE);
            } else {
                fontCopyrightLbl.setVisibility(View.GONE);
            }

            if (fontName != null && fontName.length() > 0) {
                fontNameLbl.setVisibility(View.VISIBLE);
            } else {
                fontNameLbl.setVisibility(View.GONE);
            }
        } catch (NullPointerException ex){
            // A missing label view skips the remaining visibility updates.
        }

        // LinkMovementMethod is needed for the URL spans to respond to taps; without it, the links
        // are drawn but cannot be clicked.
        otScriptCopyrightText.setText(otTextSpannable);
        otScriptCopyrightText.setMovementMethod(LinkMovementMethod.getInstance());

        otAudioCopyrightText.setText(otAudioSpannable);
        otAudioCopyrightText.setMovementMethod(LinkMovementMethod.getInstance());

        ntScriptCopyrightText.setText(ntTextSpannable);
        ntScriptCopyrightText.setMovementMethod(LinkMovementMethod.getInstance());

        ntAudioCopyrightText.setText(ntAudioSpannable);
        ntAudioCopyrightText.setMovementMethod(LinkMovementMethod.getInstance());

        fontLicenseText.setText(fontLicenseSpannable);
        fontLicenseText.setMovementMethod(LinkMovementMethod.getInstance());

        // The font name goes onto fontNameLbl itself, the same view whose visibility was set
        // above.
        fontCopyrightText.setText(fontCopyright);
        fontNameLbl.setText(fontName);
    }

    /**
     * Returns a copy of currentSpannable in which the first occurrence of licenserLabel carries a
     * link to licenserUrl. The copy keeps the spans already present, so repeated calls add links
     * one by one. If the label is absent, indexOf gives -1 and setSpan throws. The catch then
     * returns the copy without a new link, as it also does for a null label.
     */
    private Spannable addTextLink(Spannable currentSpannable, String licenserLabel, String licenserUrl) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(currentSpannable);

        try {
            int start = currentSpannable.toString().indexOf(licenserLabel);
            int end = start + licenserLabel.length();

            URLSpanNoUnderline url = new URLSpanNoUnderline(this, licenserUrl);

            spannable.setSpan(url, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannable;
    }

    /**
     * Joins the names with ", ". Example: ["A", "B", "C"] gives "A, B, C". A null list gives "".
     * Because get(0) is read unconditionally, callers pass only non-empty lists, which
     * updateCopyrightInfo checks before calling.
     */
    private String createOrgList(ArrayList<String> orgs) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (orgs != null) {
            stringBuilder.append(orgs.get(0));
            for (int i = 1; i < orgs.size(); i++) {
                stringBuilder.append(", ");
                stringBuilder.append(orgs.get(i));
            }
        }
        return stringBuilder.toString();
    }

    private class GetCopyrightDataTask extends AsyncTask<Volume, String, Boolean> {
        @Override
        protected void onPreExecute() {
            // The progress bar stays visible until onPostExecute hides it.
            ProgressBar progress = (ProgressBar) findViewById(R.id.pgsBar);
            if (progress != null)
                progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the first published value, which doInBackground sets to the volume's short
            // display name.
            TextView txtProgressUpdate = (TextView) findViewById(R.id.tvDialogProgress);
            if (txtProgressUpdate != null && values != null && values.length > 0)
                txtProgressUpdate.setText(values[0]);
        }


        /**
         * Merges the metadata for one damId into copyData and returns it, also storing it in
         * m_copyright_data. isAudio and isOT choose which pair of org lists receives the holders.
         * Every exit path updates the field, so it always holds the latest accumulated state.
         */
        private CopyrightData fillCopyrightData(String damId, CopyrightData copyData, boolean isAudio, boolean isOT) {

            // A damId must be exactly 10 characters because later code cuts it at fixed positions:
            // characters 0 to 2, 3 to 5, and the last two. Any other id is skipped with no request
            // made.
            if (copyData == null || damId == null || damId.length() != 10) {
                m_copyright_data = copyData;
                return copyData;
            }

            String[] endpointKeys = {"dam_id"};
            String[] endpointKeysValues = {damId};
            // Only the first element of the response is used.
            JSONArray jsonData = RestClient.DBTGet(VersionDetailsActivity.this, "library/metadata", endpointKeys, endpointKeysValues);
            if (jsonData == null || jsonData.size() == 0) {
                m_copyright_data = copyData;
                return copyData;
            }

            try {
                JSONObject jsonObj = (JSONObject) jsonData.get(0);

                // An id ending in "ET" feeds the text mark. A new mark is appended on its own line
                // unless it equals the whole accumulated string. Example: "X" then "Y" gives
                // "X\nY", but a third "X" is appended again because it no longer equals the entire
                // value.
                if (damId.substring(damId.length() - 2).equals("ET")) {
                    if (copyData.mark_text.equals("")) {
                        copyData.mark_text = (String) jsonObj.get("mark");
                    } else if (!copyData.mark_text.equals((String) jsonObj.get("mark"))) {
                        copyData.mark_text += "\n" + (String) jsonObj.get("mark");
                    }
                } else if (damId.substring(damId.length() - 2).equals("DA")) {
                    // Every occurrence of the first character in the mark is replaced by the
                    // second before merging. The merge rules are the same as for the text mark.
                    String mark = ((String) jsonObj.get("mark")).replace('\u2117', '\u24df');
                    // For ids beginning "ENGNAB", the mark keeps only the text before the first
                    // '<', if any.
                    if (damId.substring(0, 6).equals("ENGNAB")) {
                        // Keeps only the text before the first '<', if any.
                        int cut = mark.indexOf('<');
                        if (cut >= 0) {
                            mark = mark.substring(0, cut);
                        }
                    }
                    if (copyData.mark_audio.equals("")) {
                        copyData.mark_audio = mark;
                    } else if (!copyData.mark_audio.equals(mark)) {
                        copyData.mark_audio += "\n" + mark;
                    }
                }

                // Each response that contains these keys overwrites the earlier values, so the
                // last matching id in doInBackground's order wins.
                if (jsonObj.containsKey("font_copyright")) copyData.font_copyright = jsonObj.getString("font_copyright");
                if (jsonObj.containsKey("font_url")) copyData.font_license_url = jsonObj.getString("font_url");

                if (copyData.font_copyright != null && copyData.font_copyright.length() > 0) {

                    String[] endpointKeys2 = {"media", "language_code", "version_code", "delivery", "rich"};
                    String[] endpointKeysValues2 = {"text", damId.substring(0, 3), damId.substring(3, 6), "mobile", "1"};
                    JSONArray jsonData2 = RestClient.DBTGet(VersionDetailsActivity.this, "library/volume", endpointKeys2, endpointKeysValues2);
                    if (jsonData2 != null) {
                        // The first entry whose font object has a name sets font_name to the
                        // trimmed name plus ".ttf"; for example, " Foo " becomes "Foo.ttf". The
                        // break stops the search there. A failure on one entry is logged, and the
                        // loop moves on to the next entry.
                        for (Object obj : jsonData2) {
                            JSONObject subJsonObj = (JSONObject) obj;
                            if (subJsonObj.containsKey("font")) {
                                try {
                                    String fontName = ((JSONObject)subJsonObj.get("font")).getString("name");
                                    if (fontName != null) {
                                        copyData.font_name = fontName.trim() + ".ttf";
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Only organizations with the "holder" role are recorded, and the name and URL are
                // always added as a pair. An exception anywhere in this try block drops the rest
                // of this response but keeps whatever was already added to copyData.
                JSONArray orgJson = (JSONArray)jsonObj.get("organization");
                if (orgJson != null) {
                    for (Object anOrgJson : orgJson) {
                        JSONObject obj = (JSONObject) anOrgJson;
                        String role = (String) obj.get("organization_role");
                        if (role.equals("holder")) {
                            if (isAudio && isOT) {
                                copyData.audio_ot_orgs.add((String) obj.get("organization"));
                                copyData.audio_ot_org_urls.add((String) obj.get("organization_url"));
                            } else if (isAudio && !isOT) {
                                copyData.audio_nt_orgs.add((String) obj.get("organization"));
                                copyData.audio_nt_org_urls.add((String) obj.get("organization_url"));
                            } else if (!isAudio && isOT) {
                                copyData.text_ot_orgs.add((String) obj.get("organization"));
                                copyData.text_ot_org_urls.add((String) obj.get("organization_url"));
                            } else {
                                copyData.text_nt_orgs.add((String) obj.get("organization"));
                                copyData.text_nt_org_urls.add((String) obj.get("organization_url"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            m_copyright_data = copyData;
            return copyData;
        }


        @Override
        protected Boolean doInBackground(Volume... volumes) {
            // A new container is made on each run, so results never mix between runs. With no
            // volume, the method returns before any request and m_copyright_data is left
            // unchanged.
            CopyrightData copyData = new CopyrightData();
            if (volumes == null || volumes.length <= 0 || volumes[0] == null) {
                return true;
            }

            Volume volume = volumes[0];

            // publishProgress sends the name to onProgressUpdate on the UI thread.
            this.publishProgress(volume.getShortDisplayName());

            // The ids are processed in this order: OT audio, OT text, NT audio, NT text, then the
            // two 'P' ids. That order sets the order of appended marks and which response's font
            // fields last. Both 'P' ids pass isOT false, so their holders land in the NT lists.
            copyData = fillCopyrightData(volume.getDamId("audio", 'O'), copyData, true, true);
            copyData = fillCopyrightData(volume.getDamId("text", 'O'), copyData, false, true);
            copyData = fillCopyrightData(volume.getDamId("audio", 'N'), copyData, true, false);
            copyData = fillCopyrightData(volume.getDamId("text", 'N'), copyData, false, false);
            copyData = fillCopyrightData(volume.getDamId("audio", 'P'), copyData, true, false);
            fillCopyrightData(volume.getDamId("text", 'P'), copyData, false, false);

            // The result is true when the volume has OT or NT scripture.
            return (volume.hasOTScripture() || volume.hasNTScripture());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread after doInBackground, so updateCopyrightInfo reads the fully
            // merged m_copyright_data.
            ProgressBar progress = (ProgressBar) findViewById(R.id.pgsBar);
            if (progress != null)
                progress.setVisibility(View.GONE);

            updateCopyrightInfo();
        }
    }

    /*
     * GetCoverArtTask: retrieve cover art for audio and assign to image view
     */
    private class GetCoverArtTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... dam_ids) {
            String url = null;
            if (dam_ids != null && dam_ids.length > 0) {
                url = DBContent.getCoverArtUrl(VersionDetailsActivity.this, dam_ids[0], 2);
                if (url == null) {
                    url = GetCoverArtImagesTask.getCoverArtURL(VersionDetailsActivity.this, dam_ids[0], 2, false);
                }
                if (url != null) {
                    // The URL is saved for the id, and the image is downloaded into the cache
                    // unless it is already there. Download failures are only logged, and the URL
                    // is still returned.
                    GlobalResources.saveCoverArt(VersionDetailsActivity.this, dam_ids[0], 2, url);
                    if (!GlobalResources.IsImageCached(url, VersionDetailsActivity.this)) {
                        try {
                            GlobalResources.CacheImage(url, VersionDetailsActivity.this);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return url;
        }

        @Override
        protected void onPreExecute() {
            // Shows the cover progress overlay before the background lookup starts, and
            // onPostExecute hides it again.
            RelativeLayout cover_art_progress = (RelativeLayout)findViewById(R.id.cover_art_progress);
            if (cover_art_progress != null)
                cover_art_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String image_file) {
            // The overlay is hidden even when no URL was found. The image is then read from the
            // cache filled in doInBackground. A null bitmap or a read error leaves the image view
            // as the layout set it.
            RelativeLayout cover_art_progress = (RelativeLayout)findViewById(R.id.cover_art_progress);
            if (cover_art_progress != null)
                cover_art_progress.setVisibility(View.GONE);
            ImageView cover_art = (ImageView)findViewById(R.id.cover_art);
            if (image_file != null && cover_art != null) {
                Bitmap bitmap;
                try {
                    bitmap = GlobalResources.GetCachedImage(image_file, VersionDetailsActivity.this);
                    if (bitmap != null)
                        cover_art.setImageBitmap(bitmap);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
