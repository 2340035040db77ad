/*
 * Lets the user write, delete and highlight a note on one verse, with the chapter passed in the
 * launching Intent as a JSON "chapter" extra, alongside "verse" and an optional "verse_text". When
 * no verse text is supplied, LoadVerseTextTask fetches it in the background and starts SetupUITask
 * only if text was found; otherwise SetupUITask runs at once. SetupUITask attaches the click
 * listeners and fills the screen from the stored annotation. After that, onClick sends color taps
 * to setHighlight, which writes through DBUser and repaints. Back, home, confirmed delete and the
 * confirmed jump to the chapter all set RESULT_OK before closing.
 */
package com.mitemex.android.bibleis.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.dbt.Dbt;
import com.mitemex.dbt.model.Para;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NoteEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Stays null when the "chapter" extra is absent, which makes saveNote store nothing and both
	 * background tasks skip their work.
	 */
	private Chapter m_chapter = null;
	/**
	 * Comes from the Intent or is filled by LoadVerseTextTask; null means the text could not be
	 * obtained, and both saving and screen setup then stay off.
	 */
	private String m_verse_text = null;
	/**
	 * -1 marks a missing verse; saving, loading and setup all require a value of 0 or more.
	 */
	private int m_verse_id = -1;
	private HighlightColors m_highlight_colors;
	

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notetaking_add_note);
		
		initActionBar();
		// Built before either task starts because SetupUITask and onClick read its color codes and
		// name lookups.
		m_highlight_colors = new HighlightColors(this, false);
		Intent intent = getIntent();
		
		String jsonChapter = intent.getStringExtra("chapter");
		if (jsonChapter != null) {
			m_chapter = new Chapter(jsonChapter);
		}
		// Falls back to -1 when the extra is missing, which the later checks treat as no verse.
		m_verse_id = intent.getIntExtra("verse", -1);
		m_verse_text = intent.getStringExtra("verse_text");

		// Without verse text it has to be loaded first
		if (m_verse_text == null) {
			new LoadVerseTextTask().execute();
		} else {
			new SetupUITask().execute();
		}
	}
	
	protected void initActionBar() {
		super.initActionBar();
		final ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(R.string.title_activity_notetaking);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notebook_new_note, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				deleteNote();
				break;
				
			case android.R.id.home:
				saveNote();
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onBackPressed() {
		saveNote();
	    super.onBackPressed();
	}

	private void saveNote() {
		// RESULT_OK is set even when nothing is written, so the caller sees success whenever the
		// editor is left this way.
		setResult(Activity.RESULT_OK);
		EditText editText = (EditText)findViewById(R.id.editText);
		if (editText != null) {
			// A note is stored only when the chapter, a non-negative verse and the verse text are
			// all known; an empty text is written the same way deleteNote clears a note.
			if (m_chapter != null && m_verse_id >= 0 && m_verse_text != null) {
				String noteText = editText.getText().toString();
				DBUser.setNote(this, m_chapter, m_verse_id, m_verse_text, noteText);
			}
		}
	}
	
	private void deleteNote() {
		// Clearing happens only on the dialog's positive button, which overwrites the note with an
		// empty string and closes with RESULT_OK; cancel leaves the note and the screen as they
		// were.
		DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DBUser.setNote(NoteEditActivity.this, m_chapter, m_verse_id, m_verse_text, "");
				setResult(Activity.RESULT_OK);
				finish();
			}
		};
		AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this,
				getString(R.string.button_delete_note),
				getString(R.string.REALLY_DELETE_NOTE),
				getString(R.string.OK),
				getString(R.string.CANCEL),
				positiveCallback);
	}
	
	/**
	 * GONE removes the color bar from the layout entirely, so the views below it move up when it
	 * is hidden.
	 */
	private void highlightPopupVisible(boolean visible) {
		LinearLayout popup = (LinearLayout) findViewById(R.id.add_note_popup);
		if (popup != null) {
			popup.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean isHighlightPopupVisible() {
		LinearLayout popup = (LinearLayout) findViewById(R.id.add_note_popup);
		return (popup != null && popup.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * code is a color string accepted by Color.parseColor, or empty to clear. The database
	 * receives the color name looked up from the code, while the view is painted with the code
	 * itself.
	 */
	private void setHighlight(String code) {
		TextView verse = (TextView) findViewById(R.id.note_popup_verse);
		if (verse != null) {
			// The verse text saved with the highlight is what the view currently shows, which is
			// the cleaned text set by SetupUITask rather than the raw m_verse_text.
			DBUser.setHighlight(this, m_chapter, m_verse_id, verse.getText().toString(), 
					m_highlight_colors.getNameFromCode(code));
			if (code != null && code.length() > 0) {
				verse.setBackgroundColor(Color.parseColor(code));
			} else {
				verse.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
		// Runs even when the verse view is missing, so the button states still follow the chosen
		// color.
		setHighlightButtons(code);
		
	}
	
	/**
	 * Each of the five color buttons gets its pressed image when highlight equals that button's
	 * code, and its normal image otherwise, so null or empty leaves all five unpressed. Any
	 * exception, such as a missing button, is swallowed, and the buttons after the failing one
	 * keep their previous images.
	 */
	private void setHighlightButtons(String highlight) {
		try {
			int id = R.id.lt_blue;
			ImageButton button = (ImageButton) findViewById(id);
			int resourceId = R.drawable.btn_highlight_blue;
			if (highlight != null && highlight.equals(m_highlight_colors.BLUE)) resourceId = R.drawable.btn_highlight_blue_pressed;
			button.setImageResource(resourceId);
			
			id = R.id.lt_green;
			button = (ImageButton) findViewById(id);
			resourceId = R.drawable.btn_highlight_green;
			if (highlight != null && highlight.equals(m_highlight_colors.GREEN)) resourceId = R.drawable.btn_highlight_green_pressed;
			button.setImageResource(resourceId);
			
			id = R.id.lt_yellow;
			button = (ImageButton) findViewById(id);
			resourceId = R.drawable.btn_highlight_yellow;
			if (highlight != null && highlight.equals(m_highlight_colors.YELLOW)) resourceId = R.drawable.btn_highlight_yellow_pressed;
			button.setImageResource(resourceId);
			
			id = R.id.lt_orange;
			button = (ImageButton) findViewById(id);
			resourceId = R.drawable.btn_highlight_orange;
			if (highlight != null && highlight.equals(m_highlight_colors.ORANGE)) resourceId = R.drawable.btn_highlight_orange_pressed;
			button.setImageResource(resourceId);
			
			id = R.id.lt_pink;
			button = (ImageButton) findViewById(id);
			resourceId = R.drawable.btn_highlight_pink;
			if (highlight != null && highlight.equals(m_highlight_colors.PINK)) resourceId = R.drawable.btn_highlight_pink_pressed;
			button.setImageResource(resourceId);
		} catch (Exception ignore) {}
	}
	
	private void openBibleWarning() {
		// On confirmation the note is saved and this activity finished, and then
		// GlobalResources.loadChapter is asked to open the chapter at this verse.
		DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveNote();
				setResult(Activity.RESULT_OK);
				finish();
				
				GlobalResources.loadChapter(NoteEditActivity.this, m_chapter, m_verse_id);
			}
		};
		AlertDialogStatic.showTwoButtonAlertDialogWithCallback(this, 
				getString(R.string.EXIT_NOTETAKING), 
				getString(R.string.EXIT_NOTETAKING_DETAIL), 
				getString(R.string.EXIT_NOTETAKING_YES), 
				getString(R.string.EXIT_NOTETAKING_NO),
				positiveCallback);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// btnBibleWarning only gets this listener when the editor was opened from the notebook, as
		// arranged in SetupUITask. Tapping the verse toggles the color bar, and lt_clear passes an
		// empty code to remove the highlight.
		switch (id) {
		case R.id.btnBibleWarning:
			openBibleWarning();
			break;
		case R.id.note_popup_verse:
			this.highlightPopupVisible(!isHighlightPopupVisible());
			break;
		case R.id.lt_blue:
			setHighlight(m_highlight_colors.BLUE);
			break;
		case R.id.lt_green:
			setHighlight(m_highlight_colors.GREEN);
			break;
		case R.id.lt_orange:
			setHighlight(m_highlight_colors.ORANGE);
			break;
		case R.id.lt_pink:
			setHighlight(m_highlight_colors.PINK);
			break;
		case R.id.lt_clear:
			setHighlight("");
			break;
		case R.id.lt_yellow:
			setHighlight(m_highlight_colors.YELLOW);
			break;
			
		}
		
	}

	
	/**
	 * Makes sure the volume's books are available in the background, then binds the views to
	 * m_chapter, m_verse_id and m_verse_text on the UI thread.
	 */
	private class SetupUITask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			isInProgress(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The download check runs off the UI thread, before onPostExecute looks the book up
			// with DBContent.getBook.
			if (m_chapter!=null && m_chapter.dam_id!=null) {
				DBContent.getBooksIfNotDownloaded(NoteEditActivity.this, m_chapter.dam_id);				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			isInProgress(false);
	
			// Listeners are attached before the validity check below, so the verse and color
			// buttons respond even when the rest of the screen is left unfilled.
			View noteButton = findViewById(R.id.note_popup_verse);
			noteButton.setOnClickListener(NoteEditActivity.this);
			noteButton = findViewById(R.id.lt_blue);
			noteButton.setOnClickListener(NoteEditActivity.this);
			noteButton = findViewById(R.id.lt_green);
			noteButton.setOnClickListener(NoteEditActivity.this);
			noteButton = findViewById(R.id.lt_yellow);
			noteButton.setOnClickListener(NoteEditActivity.this);
			noteButton = findViewById(R.id.lt_orange);
			noteButton.setOnClickListener(NoteEditActivity.this);
			noteButton = findViewById(R.id.lt_pink);
			noteButton.setOnClickListener(NoteEditActivity.this);
			noteButton = findViewById(R.id.lt_clear);
			noteButton.setOnClickListener(NoteEditActivity.this);
			
			TextView backButton = (TextView) findViewById(R.id.btnBibleWarning);
			TextView verseText = (TextView)findViewById(R.id.note_popup_verse);
			EditText editText = (EditText)findViewById(R.id.editText);
			
			// Stops here when the chapter is missing or invalid, the verse is negative, the verse
			// text is unknown or a needed view is missing; the editor is then left empty.
			if (m_chapter==null || !m_chapter.validate() || m_verse_id < 0 || backButton == null || verseText == null || m_verse_text==null) return;
			
			// from_notebook decides whether the reference label, built as book name, chapter and
			// verse such as "John 3:16", is a clickable blue link to openBibleWarning or plain
			// black text.
			boolean fromNotebook = getIntent().getBooleanExtra("from_notebook", false);
			Book book = DBContent.getBook(NoteEditActivity.this, m_chapter);
			if (book != null) {
				backButton.setText(book.name + " " + m_chapter.chapter_id + ":" + m_verse_id);
				if (fromNotebook) {
					backButton.setClickable(true);
					backButton.setTextColor(getResources().getColor(R.color.bibleis_blue));
					backButton.setOnClickListener(NoteEditActivity.this);
				} else {
					backButton.setClickable(false);
					backButton.setTextColor(getResources().getColor(android.R.color.black));
				}
			}
			
			verseText.setText(GlobalResources.cleanupVerse(m_verse_text));
			
			// An existing annotation supplies the highlight, the note text and the save time;
			// without one, the buttons keep their layout images and the editor stays empty.
			Annotation ann = DBUser.getAnnotation(NoteEditActivity.this, m_chapter, m_verse_id);
			if (ann != null) {
				String highlightCode = null;
				try {
					// An empty name or the name "none" means no highlight. Otherwise the stored
					// name is turned back into a code, and if the lookup or parsing throws, the
					// background stays unchanged and the buttons use whatever code was obtained.
					if (ann.highlight != null && ann.highlight.length() > 0 && !ann.highlight.equals("none")) {
						highlightCode = m_highlight_colors.getCodeFromName(ann.highlight);
				        verseText.setBackgroundColor(Color.parseColor(highlightCode));
					}
				} catch (Exception ignore) {}
		        setHighlightButtons(highlightCode);
		        
		        if (editText != null && ann.note != null && ann.note.length() > 0) {
		        	editText.setText(ann.note);
		        }
		        
		        TextView timeView = (TextView) findViewById(R.id.TextView_saved_time);
		        if (timeView != null) {
		        	// note_time is read as milliseconds since the epoch and shown in US English as
		        	// full month name, day and 12-hour time with AM/PM; with no note text or a
		        	// negative time the label is blanked.
		        	if (ann.note != null && ann.note.length() > 0 && ann.note_time >= 0) {
		        		Date noteDate = new Date(ann.note_time);
		        		SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, hh:mm a", Locale.US);
		        		String dateString = formatter.format(noteDate);
		        		timeView.setText(dateString);
		        	} else {
		        		timeView.setText("");
		        	}
		        }
			}
	        // Focus and the soft keyboard go to the note field so typing can start immediately.
	        editText.requestFocus();
	        GlobalResources.showSoftKeyboard(NoteEditActivity.this, R.id.editText);
		}
	}
	
	/**
	 * Fetches the missing verse text, choosing the source by the volume's isRichText flag, and
	 * hands over to SetupUITask only when the text is non-null.
	 */
	private class LoadVerseTextTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			isInProgress(true);
		}
		
		// Catch verse text from api
		@Override
		protected Void doInBackground(Void... params) {

			// Without a valid chapter and a verse of 0 or more, nothing is fetched, m_verse_text
			// stays null and no setup follows.
			if (m_chapter==null || !m_chapter.validate() || m_verse_id < 0) return null;
			
			String damId;
			
			// The chapter's dam_id is swapped for the one getCorrectDamId returns for this book
			// with the fixed "ET" argument, and that id drives both the request and the volume
			// lookup.
			damId = DBContent.getCorrectDamId(NoteEditActivity.this, m_chapter.dam_id, m_chapter.book_id, "ET");
			// Start and end are the same verse, so the request covers exactly one verse; verse 16,
			// for example, gives verse_start=16 and verse_end=16.
			String key[] = { "dam_id", "book_id", "chapter_id", "verse_start", "verse_end" };
			String value[] = { 
					damId, 
					m_chapter.book_id, 
					String.valueOf(m_chapter.chapter_id), 
					String.valueOf(m_verse_id), 
					String.valueOf(m_verse_id) 
			};
			
			Volume volume = DBContent.getVolumeByDamId(NoteEditActivity.this, damId);
			
			// Plain-text volumes use the "text/verse" REST call and rich-text volumes read Dbt
			// paragraphs; an unknown volume fetches nothing and leaves the text null.
			if (volume != null && !volume.isRichText) {
				
				JSONArray json = RestClient.DBTGet(NoteEditActivity.this, "text/verse", key, value);
				// Only a reply with exactly one element is used, and its "verse_text" entry
				// becomes the verse text.
				if (json != null && json.size()==1) {
					try {
						JSONObject verseData = (JSONObject) json.get(0);
						if (verseData != null) {
							if (m_verse_text != null && !m_verse_text.isEmpty()) {
								m_verse_text += " ";
							}
							m_verse_text = (String) verseData.get("verse_text");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (volume != null) {
				// Use Dbt jar
				try {
					// Matching paragraphs are concatenated without separators, so a verse split
					// over paragraphs is joined. If none match, the result is an empty string,
					// which still counts as found and starts setup.
					m_verse_text = "";
					// The already adjusted id goes through getCorrectDamId once more, this time
					// without the extra argument, before the paragraphs are requested.
					String correctDamId = DBContent.getCorrectDamId(NoteEditActivity.this, damId, m_chapter.book_id);
					for (Para para : Dbt.getParaText(correctDamId, m_chapter.book_id, String.valueOf(m_chapter.chapter_id))) {
						if (para.getVerseNumber().equals(String.valueOf(m_verse_id))) {
							m_verse_text += para.getText();
						}
					}
				} catch (Exception e) {
					// Any failure resets the text to null so that onPostExecute does not start
					// setup.
					m_verse_text = null;
					e.printStackTrace();
				}
			}
			return null;
		}
		
		// Use the data
		@Override
		protected void onPostExecute(Void v) {
			isInProgress(false);
			if (m_verse_text != null) {
				new SetupUITask().execute();
			}
		}
	}

}
