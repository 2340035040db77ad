package com.mitemex.android.bibleis.notes;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.AccountLoginActivity;
import com.mitemex.android.bibleis.activity.AnnotationsActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.activity.NoteEditActivity;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Add, edit and delete a note, and go from the notebook's note to its verse. */
public class NoteJobTest extends NotesTestCase {

    Chapter john3 = new Chapter("ENGESVN2ET", "John", 3);

    /** Verse popup, then the check button's note/share menu, then "note": the editor opens. */
    private NoteEditActivity openEditor(NavigationActivity nav, WebView page, int verse) {
        tapVerse(page, verse);
        nav.findViewById(R.id.verse_popup_notebook_button).performClick();
        nav.findViewById(R.id.verse_popup_note_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(NoteEditActivity.class.getName(), request.intent.getComponent().getClassName());
        controllerOf(nav).pause();
        return start(request.intent);
    }

    /** Leaves the editor with Back and returns its result to the reader. */
    private void back(NavigationActivity nav, NoteEditActivity editor) {
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        shadowOf(nav).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
        controllerOf(nav).resume();
        settle();
    }

    @Test
    public void addsEditsAndDeletesANote() throws Exception {
        storedElsewhere(onServer(".", ".", "martha@example.org", "secret1"), "note", "Mark", 1, 2, "Messenger");
        NavigationActivity nav = openReader("ENGESVN2ET", "John", 3);
        WebView page = page(nav);
        logIn(start(new Intent(app, AccountLoginActivity.class)), "martha@example.org");
        runDownload();

        // Leaving the editor with nothing typed stores nothing.
        back(nav, openEditor(nav, page, 14));
        assertNull(DBUser.getAnnotation(app, john3, 14));

        // Add: saved on leaving, then the page shows the note icon at the verse.
        NoteEditActivity editor = openEditor(nav, page, 16);
        assertEquals("John 3:16", ((TextView) editor.findViewById(R.id.btnBibleWarning)).getText().toString());
        assertTrue(((TextView) editor.findViewById(R.id.note_popup_verse)).getText().toString().startsWith("So the lamps"));
        ((EditText) editor.findViewById(R.id.editText)).setText("Lamps and oil");
        back(nav, editor);
        assertEquals("Lamps and oil", DBUser.getNote(app, john3, 16));
        assertEquals("javascript:updateAnnotations();", shadowOf(page).getLastLoadedUrl());
        pageCalls(page, "JSupdateAnnotation", "16");
        assertEquals("javascript: setVerseImage('16', 'webview_graphics/mdpi/icon_note.png');", shadowOf(page).getLastLoadedUrl());
        assertEquals("note", syncStatus().syncExtras.getString("annotation_type"));

        // The notebook's notes list it under its book, beside a note on a second book.
        // Edit from there: the editor shows the note, and its reference (after
        // confirming) saves and opens the chapter at the verse.
        AnnotationsActivity notes = openNotebookList(nav, R.id.view_notes);
        assertEquals(Arrays.asList("Mark", "Mark 1:2 | Messenger", "John", "John 3:16 | Lamps and oil"),
                rows((ListView) notes.findViewById(R.id.list)));
        NoteEditActivity editor2 = tapRow(notes, 3);
        EditText text = editor2.findViewById(R.id.editText);
        assertEquals("Lamps and oil", text.getText().toString());
        text.setText("Lamps, oil and windows");
        editor2.findViewById(R.id.btnBibleWarning).performClick();
        clickPositive();
        assertEquals("Lamps, oil and windows", DBUser.getNote(app, john3, 16));
        Intent reader = nextStarted();
        assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("John", reader.getStringExtra("book_id"));
        assertEquals(16, reader.getIntExtra("verse", -1));

        // Delete, after confirming.
        NoteEditActivity editor3 = tapRow(notes, 3);
        shadowOf(editor3).clickMenuItem(R.id.action_delete);
        clickPositive();
        assertTrue(editor3.isFinishing());
        assertNull(DBUser.getAnnotation(app, john3, 16));
        shadowOf(notes).receiveResult(editor3.getIntent(), shadowOf(editor3).getResultCode(), null);
        settle();
        assertEquals(2, ((ListView) notes.findViewById(R.id.list)).getAdapter().getCount());
    }
}
