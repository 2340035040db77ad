package com.mitemex.android.bibleis.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.fragments.LanguagesFragment;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.util.Locale;

/**
 * Onboarding's "select a Bible" screen. It shows the language list; a language opens
 * BiblesActivity (request 1201 through LanguageAdapter). When a Bible is chosen there, onboarding
 * is marked complete, the reader opens at that Bible, and RESULT_OK with "dam_id" goes back to
 * OnboardingActivity, which then closes.
 */
public class LanguageActivity extends SingleFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            boolean from_onboarding = getIntent().getBooleanExtra("from_onboarding", false);
            // The list scrolls to the device's language. Its three-letter ISO 639-2 code is what
            // the "language_family_iso" column holds.
            String default_language = Locale.getDefault().getISO3Language();
            loadFragment(LanguagesFragment.newInstance(default_language, from_onboarding));
        }

        initActionBar();
        // Must follow initActionBar, which sets its own title.
        setTitle(R.string.choose_language);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving without a Bible returns RESULT_CANCELED, so the welcome screen stays.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 1201 that carries "dam_id" means a Bible was chosen. Any
        // other result leaves the language list open.
        if (requestCode == 1201 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("dam_id")) {
                OnboardingActivity.onboardingComplete(this);
                new OpenBibleTask(data).execute(data.getStringExtra("dam_id"));
            }
        }
    }

    /**
     * Makes sure the default chapter belongs to the chosen Bible, then opens it in the reader and
     * hands the result back. The version screen has normally made the Bible's first chapter the
     * default already; only when the font dialog was declined it has not, and the first chapter is
     * looked up here the same way. If that fails too, the reader opens at the current default.
     */
    private class OpenBibleTask extends AsyncTask<String, Void, Chapter> {

        private Intent m_result = null;

        public OpenBibleTask(Intent result) {
            m_result = result;
        }

        @Override
        protected void onPreExecute() {
            isInProgress(true);
        }

        @Override
        protected Chapter doInBackground(String... args) {
            String dam_id = (args != null && args.length > 0) ? args[0] : null;
            Chapter chapter = GlobalResources.getDefaultChapter(LanguageActivity.this);

            // The default chapter may sit in another edition (OT/NT) of the same Bible, so the
            // volume codes are compared.
            if (dam_id != null && (chapter == null || !Volume.getVolumeCode(dam_id).equals(Volume.getVolumeCode(chapter.dam_id)))) {
                // Books, and then the first book's chapters, are fetched before the first chapter
                // is made the default. A failed lookup keeps the current default.
                DBContent.getBooksIfNotDownloaded(LanguageActivity.this, dam_id);
                Book book = DBContent.getFirstBook(LanguageActivity.this, dam_id);
                if (book != null && book.book_id != null) {
                    DBContent.getChaptersIfNotDownloaded(LanguageActivity.this, dam_id, book.book_id);
                    Chapter first_chapter = DBContent.getFirstChapter(LanguageActivity.this, book);
                    if (first_chapter != null) {
                        GlobalResources.setDefaultChapter(LanguageActivity.this, first_chapter);
                        chapter = first_chapter;
                    }
                }
            }

            return chapter;
        }

        @Override
        protected void onPostExecute(Chapter chapter) {
            isInProgress(false);

            setResult(RESULT_OK, m_result);
            finish();

            // finish() only schedules the close, so this activity still serves as the context
            // for opening the reader.
            GlobalResources.loadChapter(LanguageActivity.this, chapter, null);
        }
    }
}
