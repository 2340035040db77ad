/*
 * Shows a user's bookmarks, highlights or notes as a list, reading rows from a DBUser cursor and,
 * when no search text is set, grouping them under book-name header rows. loadData replaces the
 * cursor, starts or rebuilds the inner section indexer (which fills its maps on a background task)
 * and launches LoadDataTask, which gathers DAM ids so cover art can be fetched; CacheImageCallback
 * then redraws the list. List positions mix header and annotation rows, and getCursorPosition
 * turns a list position back into a cursor row by subtracting the headers before it. Selections
 * are list positions, and they are deleted through a confirmation dialog.
 */
package com.mitemex.android.bibleis.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.services.CacheImagesService;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AnnotationsAdapter extends BaseAdapter {

  /**
   * Passed to every DBUser query, and it also decides which delete call runs and whether the row
   * text comes from the note or the verse.
   */
  private Annotation.AnnotationType m_type = Annotation.AnnotationType.BOOKMARK;
  private Activity m_activity = null;
  private Cursor m_cursor = null;
  private AnnotationsSectionIndexer m_section_indexer = null;
  private String m_highlight_filter = null;
  private String m_dam_id_filter = null;
  private String m_search_filter = null;
  /**
   * Created lazily on the first select or unselect; a TreeSet keeps positions ordered and drops
   * duplicates.
   */
  private Set<Integer> m_selected = null;
  private InterfaceListener m_interface_listener = null;
  /**
   * Kept so that a later load can cancel a run that is still in progress.
   */
  private LoadDataTask m_load_data_task = null;
  private boolean m_search_notes = false;
  private boolean m_edit_mode = false;
  private boolean m_show_cover_art = true;
  /**
   * When false, cover views are made INVISIBLE rather than GONE, so rows keep the space the art
   * would take.
   */
  private boolean m_update_cover_art = true;
  /**
   * Set on the background thread when a fetch starts and cleared only by a 200 result, so while it
   * is true later loads start no second fetch.
   */
  private boolean m_retrieving_cover_art = false;
  /**
   * Once true, no later LoadDataTask gathers ids or starts another cover-art fetch.
   */
  private boolean m_cover_art_loaded = false;
  private HighlightColors m_highlight_colors;

  public AnnotationsAdapter(Activity activity, Annotation.AnnotationType type, String dam_id, String highlight_filter) {
    m_dam_id_filter = dam_id;
    m_highlight_filter = highlight_filter;
    m_activity = activity;
    m_type = type;
    m_highlight_colors = new HighlightColors(activity, false);
    // The activity becomes the listener only if it implements InterfaceListener; otherwise load
    // and index events are dropped.
    if (activity instanceof InterfaceListener) {
      m_interface_listener = (InterfaceListener) activity;
    }
    // Data is queried right away, so the adapter has a cursor before the list first asks for its
    // count.
    loadData();
  }

  /**
   * Unlike setDamIdFilter and setSearchFilter, this reloads at once.
   */
  public void setHighlightFilter(String highlight_filter) {
    m_highlight_filter = highlight_filter;
    refresh();
  }

  public void refresh() {
    loadData();
  }

  private void loadData() {
    // The old cursor is closed before it is replaced; getView and getCount check isClosed, so a
    // stale cursor yields no rows.
    if (m_cursor != null) {
      m_cursor.close();
    }
    m_cursor = DBUser.getAnnotationListCursor(m_activity, m_dam_id_filter, m_type, m_highlight_filter, m_search_filter,
            m_search_notes);
    notifyDataSetChanged();
    // Only a RUNNING task is cancelled; one that is still pending is left to run.
    if (m_load_data_task != null && m_load_data_task.getStatus() == AsyncTask.Status.RUNNING) {
      m_load_data_task.cancel(true);
    }
    // Headers exist only when there is no search text; with a search the indexer is dropped, and
    // list positions then equal cursor rows.
    if (m_activity != null && (m_search_filter == null || m_search_filter.length() == 0)) {
      if (m_section_indexer == null) {
        m_section_indexer = new AnnotationsSectionIndexer(m_activity);
      } else {
        // The existing indexer is reused; its refresh does nothing while an earlier refresh task
        // is still running.
        m_section_indexer.refresh(m_activity);
      }
    } else {
      m_section_indexer = null;
    }
    m_load_data_task = new LoadDataTask();
    m_load_data_task.execute();
  }

  public void updateCoverArt(boolean update) {
    m_update_cover_art = update;
  }

  public void setDamIdFilter(String dam_id) {
    // Stored only; it takes effect on the next refresh().
    m_dam_id_filter = dam_id;
  }

  public void setSearchFilter(String search_filter, boolean filter_notes) {
    // Stored only; refresh() must follow. filter_notes is passed on to the cursor query as the
    // search-notes flag.
    m_search_filter = search_filter;
    m_search_notes = filter_notes;
  }

  public void setEditMode(boolean mode) {
    m_edit_mode = mode;
    refresh();
  }

  public boolean isEditMode() {
    return m_edit_mode;
  }

  public void close() {
    if (m_cursor != null) {
      m_cursor.close();
    }
  }

  public void selectAll() {
    // Selects every non-header list position from 0 to getCount() - 1. Selections are list
    // positions, not cursor rows.
    int count = getCount();
    for (int i = 0; i < count; i++) {
      // View type 1 is an annotation row, so header rows are never selected.
      if (getItemViewType(i) == 1) {
        selectItem(i);
      }
    }
    notifyDataSetChanged();
  }

  public void selectItem(int position) {
    if (m_selected == null) {
      m_selected = new TreeSet<Integer>();
    }
    m_selected.add(position);
  }

  public void unselectItem(int position) {
    if (m_selected == null) {
      m_selected = new TreeSet<Integer>();
    }
    m_selected.remove(position);
  }

  public void toggleSelected(int position) {
    if (isSelected(position)) {
      unselectItem(position);
    } else {
      selectItem(position);
    }
  }

  public boolean isSelected(int position) {
    return m_selected != null && m_selected.contains(position);
  }

  public int getNSelected() {
    return m_selected != null ? m_selected.size() : 0;
  }

  /**
   * Every selected position is resolved against the current cursor before any reload, so all
   * positions map to the same rows; refresh() runs only after the loop. Clearing is done by
   * writing false, or an empty value, for that chapter and verse.
   */
  private void deleteSelectedAnnotations() {
    if (m_selected != null && m_activity != null) {
      for (Integer position : m_selected) {
        Chapter chapter = getChapter(position);
        if (chapter != null) {
          int verse = getVerse(position);
          if (m_type == Annotation.AnnotationType.BOOKMARK) {
            DBUser.setBookmarked(m_activity, chapter, verse, null, false);
          } else if (m_type == Annotation.AnnotationType.HIGHLIGHT) {
            DBUser.setHighlight(m_activity, chapter, verse, null, "");
          } else if (m_type == Annotation.AnnotationType.NOTE) {
            DBUser.setNote(m_activity, chapter, verse, null, "");
          }
        }
      }
      m_selected.clear();
    }
    refresh();
  }

  public void deleteSelectedWarning(final Runnable success_callback) {
    if (m_activity != null) {
      String title = null;
      String content = null;
      // With nothing selected n stays 0, and the singular strings are used.
      int n = 0;
      if (m_selected != null) {
        n = m_selected.size();
      }
      if (m_type == Annotation.AnnotationType.BOOKMARK) {
        title = m_activity.getString(n > 1 ? R.string.delete_bookmarks_title : R.string.delete_bookmark_title);
        content = m_activity.getString(n > 1 ? R.string.delete_bookmarks_content : R.string.delete_bookmark_content);
      } else if (m_type == Annotation.AnnotationType.HIGHLIGHT) {
        title = m_activity.getString(n > 1 ? R.string.delete_highlights_title : R.string.delete_highlight_title);
        content = m_activity.getString(n > 1 ? R.string.delete_highlights_content : R.string.delete_highlight_content);
      } else if (m_type == Annotation.AnnotationType.NOTE) {
        title = m_activity.getString(n > 1 ? R.string.delete_notes_title : R.string.delete_note_title);
        content = m_activity.getString(n > 1 ? R.string.delete_notes_content : R.string.delete_note_content);
      }
      DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          deleteSelectedAnnotations();
          if (success_callback != null) {
            // The caller's callback is posted to the UI thread after the deletion.
            m_activity.runOnUiThread(success_callback);
          }
        }
      };
      // The dialog appears only when the type matched one of the three cases; otherwise title
      // stays null and nothing is shown.
      if (title != null && content != null && positive != null) {
        AlertDialogStatic.showTwoButtonAlertDialogWithCallback(m_activity, title, content,
                m_activity.getString(R.string.ok), m_activity.getString(R.string.cancel), positive);
      }
    }
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Headers are disabled, so the list neither highlights nor clicks them.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return getItemViewType(position) == 1;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // With no indexer every position counts as an annotation row.
    int type = 1;
    if (m_section_indexer != null) {
      if (m_section_indexer.isPositionHeader(position)) {
        type = 0;
      }
    }
    return type;
  }

  @Override
  public Object getItem(int position) {
    // The adapter supplies no item objects; row data is read through getChapter and getVerse.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getCount() {
    int count = 0;
    try {
      if (m_section_indexer != null && m_section_indexer.isIndexed()) {
        count = m_section_indexer.getCount();
      } else if (m_cursor != null && !m_cursor.isClosed()) {
        count = m_cursor.getCount();
      }
    } catch (Exception e) {
      // do nothing
    }
    return count;
  }

  /**
   * Maps the list position to a cursor row, reads dam_id, book_id and chapter_id there, and loads
   * the Chapter from DBContent. Returns null when the row is past the end of the cursor or
   * chapter_id is missing or not a number.
   */
  public Chapter getChapter(int position) {
    Chapter chapter = null;
    if (m_cursor != null) {
      int total = m_cursor.getCount();
      int section = getSectionForPosition(position);
      int cursor_pos = getCursorPosition(position, section);
      // Checked because during indexing the list count can exceed the cursor size.
      if (m_cursor != null && total > cursor_pos) {
        m_cursor.moveToPosition(cursor_pos);
        String dam_id = m_cursor.getString(m_cursor.getColumnIndex("dam_id"));
        String book_id = m_cursor.getString(m_cursor.getColumnIndex("book_id"));
        String chapter_text = m_cursor.getString(m_cursor.getColumnIndex("chapter_id"));
        if (chapter_text != null) {
          try {
            int chapter_id = Integer.parseInt(chapter_text);
            chapter = DBContent.getChapter(m_activity, dam_id, book_id, chapter_id);
          } catch (NumberFormatException e) {
            // do nothing
          }
        }
      }
    }
    return chapter;
  }
  private int getSectionForPosition(int position) {
    int section = 0;
    if (m_section_indexer != null) {
      section = m_section_indexer.getSectionForPosition(position);
    }
    return section;
  }

  private String getSectionText(int section) {
    String s = null;
    if (m_section_indexer != null) {
      s = m_section_indexer.getSectionText(section);
    }
    return s;
  }

  /**
   * Uses the same position mapping as getChapter and returns -1 when the row is out of range or
   * verse_id is missing or not numeric.
   */
  public int getVerse(int position) {
    int verse = -1;
    if (m_cursor != null) {
      int total = m_cursor.getCount();
      int section = getSectionForPosition(position);
      int cursor_pos = getCursorPosition(position, section);
      if (m_cursor != null && total > cursor_pos) {
        m_cursor.moveToPosition(cursor_pos);
        String verse_text = m_cursor.getString(m_cursor.getColumnIndex("verse_id"));
        if (verse_text != null) {
          try {
            verse = Integer.parseInt(verse_text);
          } catch (NumberFormatException e) {
            // do nothing
          }
        }
      }
    }
    return verse;
  }

  /**
   * Example: book A has 3 annotations and book B has 2, so the headers sit at positions 0 and 4.
   * Position 5 is in section 1, giving 5 - 2 = 3, the first row of B. This holds only if the
   * cursor lists books in the same order, and with the same counts, as the indexer.
   */
  private int getCursorPosition(int position, int section) {
    int pos = position;
    // skip the section header rows that precede this position
    if (m_section_indexer != null && m_section_indexer.isIndexed()) {
      pos -= (section + 1);
    }
    // Negative results, such as position 0, are clamped to the first row.
    if (pos < 0) {
      pos = 0;
    }
    return pos;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int section = getSectionForPosition(position);

    if (getItemViewType(position) == 0) {
      // A recycled view is replaced when it is an annotation row, detected by its root id, so a
      // header is never drawn into an item layout.
      if (convertView == null || convertView.getId() == R.id.listitem) {
        convertView = m_activity.getLayoutInflater().inflate(R.layout.annotation_list_header, parent, false);
      }

      try {
        TextView header_text = (TextView) convertView.findViewById(R.id.annotation_header_text);
        if (header_text != null) {
          String header = getSectionText(section);
          header_text.setText(header);
        }
      } catch (Exception e) {
        // do nothing
      }

    } else if (getItemViewType(position) == 1) {

      // The same check the other way: a recycled header view is replaced by a fresh item layout.
      if (convertView == null || convertView.getId() == R.id.section_header) {
        convertView = m_activity.getLayoutInflater().inflate(R.layout.annotation_list_item, parent, false);
      }

      if (m_cursor != null && !m_cursor.isClosed()) {

        int total = m_cursor.getCount();

        ImageView select = (ImageView) convertView.findViewById(R.id.select);
        // The selection circle shows only in edit mode, checked when the position is in the
        // selected set.
        select.setVisibility(m_edit_mode ? View.VISIBLE : View.GONE);
        if (m_edit_mode) {
          int resource = isSelected(position) ? R.drawable.ic_check_circle_24dp : R.drawable.ic_circle_24dp;
          select.setImageResource(resource);
        }

        int cursor_pos = getCursorPosition(position, section);
        if (total > cursor_pos) {
          m_cursor.moveToPosition(cursor_pos);

          TextView reference = (TextView) convertView.findViewById(R.id.annotation_title);
          TextView text = (TextView) convertView.findViewById(R.id.annotation_text);
          ImageView highlight_color_view = (ImageView) convertView.findViewById(R.id.highlight_color);
          ImageView cover_art_view = (ImageView) convertView.findViewById(R.id.cover_art);
          if (reference != null && text != null && highlight_color_view != null) {

            String book_name = null;
            String highlight_code = null;
            String book_id = m_cursor.getString(m_cursor.getColumnIndex("book_id"));
            try {
              book_name = m_cursor.getString(m_cursor.getColumnIndex("book_name"));
              // Only highlight lists show a colour dot; the stored name is turned into a colour
              // code by HighlightColors. Exceptions leave the name and code null.
              if (m_type != null && m_type == Annotation.AnnotationType.HIGHLIGHT) {
                String highlight_name = m_cursor.getString(m_cursor.getColumnIndex("highlight"));
                highlight_code = m_highlight_colors.getCodeFromName(highlight_name);
              }
            } catch (Exception e) {}

            // The code is compared with the five known colour codes; an empty or null code hides
            // the dot.
            if (highlight_code != null && !highlight_code.equals("")) {
              highlight_color_view.setVisibility(View.VISIBLE);
              if (highlight_code.equals(m_highlight_colors.BLUE)) {
                highlight_color_view.setImageResource(R.drawable.ball_blue_24dp);
              } else if (highlight_code.equals(m_highlight_colors.GREEN)) {
                highlight_color_view.setImageResource(R.drawable.ball_green_24dp);
              } else if (highlight_code.equals(m_highlight_colors.ORANGE)) {
                highlight_color_view.setImageResource(R.drawable.ball_orange_24dp);
              } else if (highlight_code.equals(m_highlight_colors.PINK)) {
                highlight_color_view.setImageResource(R.drawable.ball_pink_24dp);
              } else if (highlight_code.equals(m_highlight_colors.YELLOW)) {
                highlight_color_view.setImageResource(R.drawable.ball_yellow_24dp);
              }
            } else {
              highlight_color_view.setVisibility(View.GONE);
            }

            if (cover_art_view != null) {
              if (m_show_cover_art) {
                if (m_update_cover_art) {
                  cover_art_view.setVisibility(View.VISIBLE);
                  String cover_art_url = m_cursor.getString(m_cursor.getColumnIndex("highlight_cover_art_url"));
                  // Cleared first so that a recycled view does not keep another row's art.
                  cover_art_view.setImageDrawable(null);
                  if (cover_art_url != null) {
                    // The value "none" shows a placeholder; an already cached URL is drawn from
                    // the cache; otherwise CacheImagesService fetches it, and CacheImageCallback
                    // redraws the list when it succeeds.
                    if (cover_art_url.equals("none")) {
                      cover_art_view.setImageResource(R.drawable.audio_placeholder);
                    } else if (GlobalResources.IsImageCached(cover_art_url, m_activity)) {
                      try {
                        cover_art_view.setImageBitmap(GlobalResources.GetCachedImage(cover_art_url, m_activity));
                      } catch (MalformedURLException e) {
                        e.printStackTrace();
                      } catch (IOException e) {
                        e.printStackTrace();
                      } catch (InterruptedException e) {
                        e.printStackTrace();
                      }
                    } else {
                      CacheImagesService.cacheImage(m_activity, cover_art_url, new CacheImageCallback(), true);
                    }
                  }
                } else {
                  cover_art_view.setVisibility(View.INVISIBLE);
                }
              } else {
                cover_art_view.setVisibility(View.GONE);
              }
            }

            try {
              String chapter = m_cursor.getString(m_cursor.getColumnIndex("chapter_id"));
              String verse = m_cursor.getString(m_cursor.getColumnIndex("verse_id"));
              String verse_reference;
              // Falls back to book_id when the cursor has no book name; for example chapter "3"
              // and verse "16" give "<book> 3:16".
              if (book_name != null && !book_name.equals("")) {
                verse_reference = book_name + " " + chapter + ":" + verse;
              } else {
                verse_reference = book_id + " " + chapter + ":" + verse;
              }
              String verse_text;
              // Note lists show the user's note text; bookmarks and highlights show the verse
              // text.
              if (m_type == Annotation.AnnotationType.NOTE) {
                verse_text = m_cursor.getString(m_cursor.getColumnIndex("note"));
              } else {
                verse_text = m_cursor.getString(m_cursor.getColumnIndex("verse_text"));
              }
              reference.setText(verse_reference);
              text.setText(verse_text);
            } catch (Exception e) {
              // do nothing
            }
          }
        }
      }

    }

    return convertView;
  }

  /**
   * Runs after each loadData. The background step collects DAM ids only when art is neither loaded
   * nor being fetched: every id that has annotations of this type, or just the filter id. The post
   * step tells the listener the data is loaded, then starts the cover-art task with those ids.
   */
  private class LoadDataTask extends AsyncTask<Void, Void, List<String>> {

    @Override
    protected List<String> doInBackground(Void... params) {
      List<String> dam_ids = null;
      // This check and set happen off the UI thread, and the 200 callback clears the flag on the
      // main thread.
      if (!m_cover_art_loaded && !m_retrieving_cover_art) {
        m_retrieving_cover_art = true;
        if (m_dam_id_filter == null) {
          dam_ids = DBUser.getAnnotationDamIds(m_activity, m_type);
        } else {
          dam_ids = new ArrayList<String>();
          dam_ids.add(m_dam_id_filter);
        }
      }
      return dam_ids;
    }

    @Override
    protected void onPostExecute(List<String> dam_ids) {
      if (m_interface_listener != null) {
        m_interface_listener.onLoaded();
      }
      if (dam_ids != null && !m_cover_art_loaded) {
        GlobalResources.executeThreads(new GetCoverArtImagesTask(m_activity, new CacheImageCallback()),
                new Object[]{dam_ids, "2"});
      }
    }
  }

  private class CacheImageCallback extends ResultReceiver {
    public CacheImageCallback() {
      // The handler is bound to the main looper, so onReceiveResult and its notifyDataSetChanged
      // run on the UI thread.
      super(new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      // Only code 200 marks art as loaded; any other result leaves m_retrieving_cover_art set.
      if (resultCode == 200) {
        m_cover_art_loaded = true;
        m_retrieving_cover_art = false;
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Builds a header row for each book that has annotations, mapping header positions to section
   * numbers and back, plus each section's book name. Results arrive one book at a time through
   * onProgressUpdate, so the list grows while indexing runs.
   */
  private class AnnotationsSectionIndexer implements SectionIndexer {

    /**
     * Section number to the list position of its header.
     */
    private Map<Integer, Integer> m_position_for_section = null;
    /**
     * Header list position to section number; its keys are exactly the header positions.
     */
    private Map<Integer, Integer> m_section_for_position = null;
    private Map<Integer, String> m_title_for_section = null;
    /**
     * Book order values, one per section; its size decides isIndexed.
     */
    private List<Object> m_sections = null;
    private RefreshTask m_refresh_task = null;
    /**
     * Total list rows so far, headers included.
     */
    private int m_count = 0;

    public AnnotationsSectionIndexer(Context context) {
      refresh(context);
    }

    public void refresh(Context context) {
      // A new task starts only when none exists or the last one has finished.
      if (m_refresh_task == null || m_refresh_task.getStatus() == AsyncTask.Status.FINISHED) {
        m_refresh_task = new RefreshTask();
        m_refresh_task.execute(context);
      }
    }

    private class RefreshTask extends AsyncTask<Context, Object, Void> {
      @Override
      protected Void doInBackground(Context ... params) {
        if (params != null && params.length > 0) {
          Context context = params[0];
          // Uses the same DAM, type and highlight filters as the annotation cursor but not the
          // search text, which is why the indexer is dropped while searching.
          Cursor cursor = DBUser.getAnnotationBookNumbersCursor(context, m_dam_id_filter, m_type, m_highlight_filter);
          if (cursor != null) {
            // Book names come from the DAM id for the app's language code, not from the
            // annotation's own DAM id.
            String damId = DBContent.getDamIdForLangCode(m_activity);
            int position = 0;
            while (cursor.moveToNext()) {
              int book_order = cursor.getInt(cursor.getColumnIndex("book_order"));
              int book_count = DBUser.getAnnotationsCountByBook(context, m_dam_id_filter, m_type, m_highlight_filter, book_order);
              Book book = DBContent.getBook(m_activity, damId, book_order);
              publishProgress(
                book_count,
                position,
                book_order,
                (book != null) ? book.name : null);
              position++;
            }
            cursor.close();
          }
        }
        return null;
      }

      @Override
      protected void onProgressUpdate(Object ... objects) {
        if (objects != null && objects.length > 3) {
          int book_count = (Integer) objects[0];
          int section = (Integer) objects[1];
          int book_order = (Integer) objects[2];
          String title = (String) objects[3];
          m_position_for_section.put(section, m_count);
          m_section_for_position.put(m_count, section);
          if (title != null) {
            m_title_for_section.put(section, title);
          }
          m_sections.add((Integer) book_order);
          // one header row plus the book's annotations
          m_count += (book_count + 1);
          notifyDataSetChanged();
        }
      }

      @Override
      protected void onPreExecute() {
        // Fresh maps are created before each run, so isIndexed is false until the first book is
        // published and getCount falls back to the cursor size.
        m_position_for_section = new TreeMap<Integer, Integer>();
        m_section_for_position = new TreeMap<Integer, Integer>();
        m_title_for_section = new TreeMap<Integer, String>();
        m_count = 0;
        m_sections = new ArrayList<Object>();
      }

      @Override
      protected void onPostExecute(Void voi) {
        // Tells the listener that indexing is complete.
        if (m_interface_listener != null) {
          m_interface_listener.onItemsIndexed();
        }
        notifyDataSetChanged();
      }
    }

    public boolean isIndexed() {
      return m_sections != null && m_sections.size() > 0;
    }

    public boolean isPositionHeader(int position) {
      return isIndexed() && m_section_for_position != null && m_section_for_position.containsKey(position);
    }

    @Override
    public int getPositionForSection(int section) {
      int pos = 0;
      if (isIndexed() && m_position_for_section != null && m_position_for_section.containsKey(section)) {
        pos = m_position_for_section.get(section);
      }
      return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
      int section = 0;
      if (isIndexed() && m_section_for_position != null) {
        // The TreeMap returns keys in ascending order, so the loop keeps the last header at or
        // before the position. With headers {0:0, 4:1}, position 5 gives section 1.
        for (Integer key : m_section_for_position.keySet()) {
          if (key > position) {
            break;
          }
          section = m_section_for_position.get(key);
        }
      }
      return section;
    }

    @Override
    public Object[] getSections() {
      // Returns the book order values, in the order the sections were published.
      return m_sections.toArray(new Object[0]);
    }

    public String getSectionText(int section) {
      String s = null;
      if (isIndexed() && m_title_for_section != null) {
        s = m_title_for_section.get(section);
      }
      return s;
    }

    public int getCount() {
      return m_count;
    }
  }

  /**
   * onLoaded fires after each LoadDataTask completes; onItemsIndexed fires when a section index
   * finishes building.
   */
  public static interface InterfaceListener {
    void onLoaded();
    void onItemsIndexed();
  }
}
