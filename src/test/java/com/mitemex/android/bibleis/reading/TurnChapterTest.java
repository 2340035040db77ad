/*
 * Drives the reader's chapter turning in two ways: touch events sent straight to the page view,
 * and the toolbar's next and previous buttons. After each turn it checks the title, the page text
 * and the chapter stored under the "chapter" preference, including a turn from the last chapter of
 * Mark into John and back.
 */
package com.mitemex.android.bibleis.reading;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.mitemex.android.bibleis.AppTestCase;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.NavigationActivity;
import com.mitemex.android.bibleis.dataclasses.Chapter;

import org.junit.Test;

import static com.mitemex.android.bibleis.reading.ReadChapterTest.page;
import static com.mitemex.android.bibleis.reading.ReadChapterTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: turn to the next or previous chapter, by a fling on the page or the toolbar buttons. */
public class TurnChapterTest extends AppTestCase {

    /** A horizontal swipe across the view, from fromX to toX in the given time. */
    private static void swipe(View view, float fromX, float toX, long millis) {
        // All three events share the down time t; their event times are t, t + millis/2 and t +
        // millis, and y stays at 300, so only the horizontal distance and the duration vary.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 300, 0));
        settle();
    }

    private String savedChapter() {
        // The saved preference string is parsed back through the Chapter constructor, and its
        // three fields are joined with spaces, as in "ENGESVN2ET John 1".
        Chapter saved = new Chapter(PreferenceManager.getDefaultSharedPreferences(app).getString("chapter", null));
        return saved.dam_id + " " + saved.book_id + " " + saved.chapter_id;
    }

    @Test
    public void turnsPagesAcrossABookBoundary() {
        NavigationActivity nav = openReader("ENGESVN2ET", "Mark", 2);
        assertTrue(page(nav).contains("One summer a storm broke the harbour wall."));
        View pageView = nav.findViewById(R.id.pageVerses);

        // 100 px in 200 ms is about 0.5 px/ms, while the fling below covers 500 px in 100 ms,
        // about 5 px/ms.
        swipe(pageView, 600, 500, 200); // too slow to turn the page
        assertEquals("Mark 2", title(nav));

        swipe(pageView, 600, 100, 100); // a fling to the left: the next chapter, the next book
        assertEquals("John 1", title(nav));
        assertTrue(page(nav).contains("Tobin made lamps in a narrow shop at the edge of the market."));
        assertEquals("ENGESVN2ET John 1", savedChapter());

        nav.findViewById(R.id.player_change_chapter_next).performClick();
        settle();
        assertEquals("John 2", title(nav));

        // Two previous taps from John 2 go back through John 1 to Mark 2, crossing the same book
        // boundary in reverse.
        nav.findViewById(R.id.player_change_chapter_prev).performClick();
        settle();
        nav.findViewById(R.id.player_change_chapter_prev).performClick();
        settle();
        assertEquals("Mark 2", title(nav));
        assertTrue(page(nav).contains("One summer a storm broke the harbour wall."));
        assertEquals("ENGESVN2ET Mark 2", savedChapter());
    }
}
