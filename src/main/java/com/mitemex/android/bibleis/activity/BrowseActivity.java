/*
 * Shows the books of one volume as an expandable list and returns the chosen book and chapter to
 * the caller as an activity result. Expanding a book reveals a grid of chapter buttons. onCreate
 * starts LoadBookInfo, which loads and sorts the books off the UI thread, hands them to
 * ChapterListAdapter, reports a video flag per book and then scrolls to the book passed in. Each
 * expanded group view runs a GetChaptersTask that lays the chapter numbers out five per row and
 * sizes the grid, capped by m_max_grid_height. The expand and collapse listeners collapse the
 * other books and re-enable the list, which GetChaptersTask disables after scrolling to the opened
 * book.
 */
package com.mitemex.android.bibleis.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.widgets.LockingExpandableListView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BrowseActivity extends BaseActivity implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

	/**
	 * Height of one chapter grid row in dp; calculateGridHeight multiplies it by the row count and
	 * the screen density.
	 */
	private int m_chapter_item_height = 45;
	/**
	 * Pixel height kept free outside an open grid: 180 dp converted by density, set in
	 * calculateMaxGridHeight.
	 */
	private int m_book_item_height;
	/**
	 * Pixel cap on the chapter grid height, recomputed on each configuration change.
	 */
	private int m_max_grid_height;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; LoadBookInfo toggles the title-bar spinner this
		// enables.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_browse);
		calculateMaxGridHeight();
		LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
		browse_list.setOnGroupExpandListener(this);
		browse_list.setOnGroupCollapseListener(this);
		Intent intent = getIntent();
		// Without a dam_id nothing is loaded, and the list stays without an adapter.
		String dam_id = intent.getStringExtra("dam_id");
		if (dam_id != null) {
			String book_id = null;
			String chapter_id = null;
			String chapter = intent.getStringExtra("chapter");
			// The chapter extra is a JSON string; if it is missing or fails to parse, book_id and
			// chapter_id stay null, so no chapter is highlighted and no book is scrolled to.
			try {
				JSONObject obj = (JSONObject)new JSONParser().parse(chapter);
				book_id = obj.getString("book_id");
				chapter_id = obj.getString("chapter_id");
			} catch (Exception e1) {
			}
			LoadBookInfo load_book_info = new LoadBookInfo(new ChapterListAdapter());
			load_book_info.execute(dam_id, book_id, chapter_id);
		}
		initActionBar();		
	}
	
	protected void initActionBar() {
		super.initActionBar();
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setTitle(R.string.menu_browse);
			actionbar.show();
		}		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		if (item_id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The display height changes with rotation, so the cap and any open grid are resized.
		calculateMaxGridHeight();
	}

	/**
	 * The cap starts at seven chapter rows, then shrinks so that at least 180 dp of the display
	 * stays outside the grid. Example at density 2 on a 900 px display: the grid is 7*45*2 = 630,
	 * leaving 270; the book item is 360, so the cap drops by 90 to 540. Open grid views already
	 * taller than the cap are cut down to it, and shorter ones are left alone.
	 */
	private void calculateMaxGridHeight() {
		m_max_grid_height = calculateGridHeight(7);
		int screen_height = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight() - m_max_grid_height;
		m_book_item_height = Math.round(180 * getResources().getDisplayMetrics().density);
		if (screen_height < m_book_item_height) {
			int offset = m_book_item_height - screen_height;
			m_max_grid_height = m_max_grid_height - offset;
		}
		// Only an open grid in the first visible row is found, as getOpenChapterGridContainer
		// explains.
		RelativeLayout open_book_container = getOpenChapterGridContainer();
		if (open_book_container != null) {
			try {
				ScrollView open_grid_container = (ScrollView)open_book_container.findViewById(R.id.chaptergridwrapper);
				LinearLayout open_grid = (LinearLayout)open_book_container.findViewById(R.id.chaptergrid);
				if (open_grid_container != null && open_grid != null) {
					LayoutParams container_params = open_book_container.getLayoutParams();
					if (container_params.height > m_max_grid_height) {
						container_params.height = m_max_grid_height;
						open_book_container.setLayoutParams(container_params);
					}
					LayoutParams scrollview_params = open_grid_container.getLayoutParams();
					if (scrollview_params.height > m_max_grid_height) {
						scrollview_params.height = m_max_grid_height;
						open_grid_container.setLayoutParams(scrollview_params);
					}
					LayoutParams gridview_params = open_grid.getLayoutParams();
					if (gridview_params.height > m_max_grid_height) {
						gridview_params.height = m_max_grid_height;
						open_grid.setLayoutParams(gridview_params);
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts a row count to pixels as rows * 45 dp * density, rounded; for example, 3 rows at
	 * density 1.5 give 202.5, which rounds to 203.
	 */
	private int calculateGridHeight(int rows) {
		float multiplier = getResources().getDisplayMetrics().density;
		return Math.round(rows * m_chapter_item_height * multiplier);
	}

	/**
	 * Looks only at the list's first visible child and returns its chapter grid container when
	 * that container is visible; every other case, including an exception, yields null.
	 */
	private RelativeLayout getOpenChapterGridContainer() {
		RelativeLayout chapter_grid_container = null;
		try {
			LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
			if (browse_list != null) {
				RelativeLayout group_view = (RelativeLayout)browse_list.getChildAt(0);
				if (group_view != null) {
					RelativeLayout temp_chapter_grid_container = (RelativeLayout)group_view.findViewById(R.id.chaptergridcontainer);
					if (temp_chapter_grid_container.getVisibility() == View.VISIBLE) {
						chapter_grid_container = temp_chapter_grid_container;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapter_grid_container;
	}

	/**
	 * Collapsing every other group leaves only the newly expanded book open, so only one chapter
	 * grid is shown at a time.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
		if (browse_list != null) {
			ExpandableListAdapter adapter = browse_list.getExpandableListAdapter();
			if (adapter != null) {
				int count = adapter.getGroupCount();
				for(int i = 0; i < count; i++) {
					if(i != groupPosition) {
						browse_list.collapseGroup(i);
					}
				}
			}
		}
	}

	/**
	 * Re-enables the list that GetChaptersTask.onPostExecute disabled after scrolling to an opened
	 * book.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
		if (browse_list != null) {
			browse_list.setEnabled(true);
		}
	}
	
	/**
	 * Loads the book list for a volume on a background thread and feeds the adapter in two stages
	 * through publishProgress. The params are dam_id, then an optional book_id and chapter_id to
	 * highlight and scroll to.
	 */
	private class LoadBookInfo extends AsyncTask<String, Object, String> {

		private ChapterListAdapter m_adapter = null;

		public LoadBookInfo(ChapterListAdapter adapter) {
			m_adapter = adapter;
		}

		@Override
		protected String doInBackground(String... params) {
			if (params != null && params.length > 0) {
				String dam_id = params[0];
				if (dam_id != null && dam_id.length() > 5) {
					// The short id is the first six characters, plus the eighth when present;
					// "ABCDEFGHIJ" becomes "ABCDEFH", while a six- or seven-character id keeps
					// only its first six. An id of five characters or fewer loads no books.
					String short_dam_id = dam_id.substring(0, 6);
					if (dam_id.length() > 7) {
						short_dam_id += dam_id.substring(7, 8);
					}
					ArrayList<Book> books = DBContent.getAllBooks(BrowseActivity.this, short_dam_id);
					Collections.sort(books);
					// The whole sorted list is published first, so the adapter is attached before
					// the video flags arrive; those flags are keyed by index in the same sorted
					// list.
					publishProgress(books);
					int size = books.size();
					for (int i = 0; i < size; i++) {
						Book book = books.get(i);
						boolean has_video = false;
						if (book != null) {
							has_video = DBContent.doesBookHaveVideo(BrowseActivity.this, book);
						}
						publishProgress(i, has_video);
					}
				}
				// The returned book_id drives the scroll in onPostExecute; the ids are set on the
				// adapter only when book_id is non-null and all three params are given.
				if (params.length > 1) {
					String book_id = params[1];
					if (book_id != null && params.length > 2) {
						String chapter_id = params[2];
						m_adapter.setCurrentBookId(book_id);
						m_adapter.setCurrentChapterId(chapter_id);
					}
					return book_id;
				} else {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Progress arrives in one of two shapes: a single ArrayList of books, which sets and
			// attaches the adapter, or an (Integer, Boolean) pair recording whether the book at
			// that index has video.
			if (values != null && values.length > 0) {
				if (m_adapter != null) {
					if (values[0] instanceof ArrayList<?>) {
						try {
							ArrayList<?> tmp_list = (ArrayList<?>)values[0];
							@SuppressWarnings("unchecked")
							ArrayList<Book> book_list = (ArrayList<Book>)tmp_list;
							m_adapter.setBooks(book_list);
							LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
							if (browse_list != null) {
								browse_list.setAdapter(m_adapter);
							}
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
					} else if (values.length > 1 && values[0] instanceof Integer && values[1] instanceof Boolean) {
						Integer position = (Integer)values[0];
						Boolean has_video = (Boolean)values[1];
						m_adapter.hasVideo(position, has_video);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// While loading is flagged, taps on a book label neither expand nor collapse groups.
			if (m_adapter != null) {
				m_adapter.isLoading(true);
			}
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(String book_id) {
			if (m_adapter != null) {
				m_adapter.isLoading(false);
			}
			// getBookPosition returns 0 when the id is not found, so an unknown book scrolls to
			// the top.
			if (book_id != null) {
				int book_position = m_adapter.getBookPosition(book_id);
				LockingExpandableListView expandable_list = (LockingExpandableListView)findViewById(R.id.browselist);
				expandable_list.setSelection(book_position);
			}
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Adapter whose groups are books with no child rows; each expanded group view draws its own
	 * chapter grid, so every child method returns empty values.
	 */
	private class ChapterListAdapter implements ExpandableListAdapter {

		private ArrayList<Book> m_books;
		/**
		 * Chapters per book_id, filled by GetChaptersTask and shared across all its runs, so
		 * reopening a book skips the database.
		 */
		private Map<String, JSONArray> m_chapters = null;
		protected boolean m_is_loading = false;
		/**
		 * Video flag per book index, created on first use by hasVideo.
		 */
		private TreeMap<Integer, Boolean> m_has_video;

		/**
		 * Book and chapter to highlight in the grid, passed from the intent through LoadBookInfo;
		 * highlighting happens only when both are set.
		 */
		private String m_current_book_id = null;
		private String m_current_chapter_id = null;

		public void setBooks(ArrayList<Book> books) {
			m_books = books;
		}

		public void setCurrentBookId(String book_id) {
			m_current_book_id = book_id;
		}

		public void setCurrentChapterId(String chapter_id) {
			m_current_chapter_id = chapter_id;
		}

		public void isLoading(boolean is_loading) {
			m_is_loading = is_loading;
		}

		public void hasVideo(int position, boolean has_video) {
			if (m_has_video == null) {
				m_has_video = new TreeMap<Integer, Boolean>();
			}
			m_has_video.put(position, has_video);
		}

		/**
		 * Linear scan for the first book with an equal book_id; returns 0 when none matches or the
		 * list is null.
		 */
		public int getBookPosition(String book_id) {
			int position = 0;
			if (book_id != null && m_books != null) {
				int size = m_books.size();
				for (int i = 0; i < size; i++) {
					Book book = m_books.get(i);
					if (book != null && book.book_id != null) {
						if (book.book_id.equals(book_id)) {
							position = i;
							break;
						}
					}
				}
			}
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getGroup(int position) {
			Book book = null;
			// Positions past the end give null instead of throwing, and callers skip null books.
			if (m_books != null && position < m_books.size()) {
				book = (Book)m_books.get(position);
			}
			return book;
		}

		@Override
		public int getGroupCount() {
			int count = 0;
			if (m_books != null) {
				count = m_books.size();
			}
			return count;
		}

		@Override
		public long getGroupId(int position) {
			return 0;
		}

		@Override
		public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
			// convertView is reused when given, so the state below is set for both the expanded
			// and the collapsed case, undoing the previous binding.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.browse_chapter_item, null);
			}
			if (view != null) {
				RelativeLayout book_label_container = (RelativeLayout)view.findViewById(R.id.booklabelcontainer);
				LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
				if (book_label_container != null && browse_list != null) {
					final int book_position = position;
					int selected_bg_color = getResources().getColor(R.color.backgroundgraydark);
					int default_bg_color = getResources().getColor(R.color.addbookborder);
					// Expanded books use the darker background and the highlighted label;
					// collapsed ones use the default pair.
					int bg_color = (isExpanded) ? selected_bg_color : default_bg_color;
					book_label_container.setBackgroundColor(bg_color);
					book_label_container.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Taps are ignored while LoadBookInfo runs; otherwise a tap toggles
							// this group, which triggers onGroupExpand or onGroupCollapse.
							if (!m_is_loading) {
								if (browse_list.isGroupExpanded(book_position)) {
									browse_list.collapseGroup(book_position);
								} else {
									browse_list.expandGroup(book_position);
								}
							}
						}
					});
					Book book = (Book)getGroup(position);
					if (book != null) {
						TextView book_label = (TextView)view.findViewById(R.id.booklabel);
						TextView book_label_highlighted = (TextView)view.findViewById(R.id.booklabelhighlighted);
						if (book_label != null && book_label_highlighted != null) {
							book_label.setText(book.name);
							book_label_highlighted.setText(book.name);
							book_label.setVisibility((isExpanded) ? View.GONE : View.VISIBLE);
							book_label_highlighted.setVisibility((isExpanded) ? View.VISIBLE : View.GONE);
						}
						RelativeLayout chapter_grid_container = (RelativeLayout)view.findViewById(R.id.chaptergridcontainer);
						LinearLayout chapter_grid = (LinearLayout)view.findViewById(R.id.chaptergrid);
						if (isExpanded) {
							chapter_grid_container.setVisibility(View.VISIBLE);
							ProgressBar spinner = (ProgressBar)view.findViewById(R.id.loadspinner);
							RelativeLayout error_layout = (RelativeLayout)view.findViewById(R.id.chaptererrorlayout);
							// A new task starts when an expanded group view is bound and its grid
							// has no task for this position, and it rebuilds the grid from scratch.
							// The chapter data itself is cached per book_id in m_chapters.
							Object grid_task = chapter_grid.getTag();
							if (!(grid_task instanceof GetChaptersTask) || ((GetChaptersTask)grid_task).m_position != position) {
								GetChaptersTask getChapters = new GetChaptersTask(chapter_grid, spinner, error_layout, position);
								chapter_grid.setTag(getChapters);
								getChapters.execute(book);
							}
						} else {
							// A finished task's tag is cleared so the next expansion rebuilds the
							// grid; a running task stays tagged and is not restarted.
							chapter_grid_container.setVisibility(View.GONE);
							if (chapter_grid.getTag() instanceof GetChaptersTask && ((GetChaptersTask)chapter_grid.getTag()).getStatus() == AsyncTask.Status.FINISHED) {
								chapter_grid.setTag(null);
							}
						}
					}
				}
			}
			return view;
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 0;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Builds the chapter grid for one book. It reads or caches the book's chapters in the
		 * background and publishes each chapter number, then lays out the buttons on the UI thread
		 * in rows of m_items_per_row. m_position ties the task to the group it was started for.
		 */
		private class GetChaptersTask extends AsyncTask<Book, String, Book> {

			private LinearLayout m_chapter_grid;
			private ProgressBar m_progress;
			private RelativeLayout m_error_layout;
			private Book book;

			private LayoutInflater m_inflater;
			private int m_item_width;
			private int m_items_per_row = 5;
			private int m_row = 0;
			private LinearLayout m_chapter_row;
			private int m_position = -1;
			private int m_column = 0;

			public GetChaptersTask(LinearLayout chapter_grid, ProgressBar progress, RelativeLayout error_layout, int position) {
				m_chapter_grid = chapter_grid;
				m_error_layout = error_layout;
				m_progress = progress;
				m_position = position;
			}

			@Override
			protected Book doInBackground(Book... params) {
				book = null;
				if (params != null && params.length > 0) {
					book = params[0];
					if (book != null) {
						// m_chapters is created and filled from the background thread.
						if (m_chapters == null) {
							m_chapters = new HashMap<String, JSONArray>();
						}
						if (!m_chapters.containsKey(book.book_id)) {
							// Chapters are fetched into the database if needed and then read. A
							// null result is cached too, so later opens of that book show the
							// error layout without reading again.
							DBContent.getChaptersIfNotDownloaded(BrowseActivity.this, book.dam_id, book.book_id);
							m_chapters.put(book.book_id, DBContent.getChapters(BrowseActivity.this, book.dam_id, book.book_id));
						}
						List<Integer> chapter_list = new ArrayList<Integer>();
						JSONArray chapters = m_chapters.get(book.book_id);
						if (chapters != null) {
							for (Object json_chapter : chapters) {
								if (json_chapter instanceof JSONObject) {
									JSONObject chapter_obj = (JSONObject)json_chapter;
									int chapter_id;
									// One volume id takes the chapter number from "number"; every
									// other volume uses "chapter_id".
									if (book.dam_id.equals("ENGNABN2ET")) {
										chapter_id = chapter_obj.getInt("number");
									} else {
										chapter_id = chapter_obj.getInt("chapter_id");
									}
									// Repeated chapter numbers are skipped, so each number gets
									// one button.
									if (chapter_list.contains(chapter_id)) 
										continue;
									chapter_list.add(chapter_id);
									publishProgress(book.book_id, String.valueOf(chapter_id));
								}
							}
						} else {
							// A null chapter value tells onProgressUpdate to show the error
							// layout.
							publishProgress(book.book_id, null);
						}
					}
				}
				return book;
			}

			/**
			 * Each chapter becomes one item m_item_width wide placed in m_chapter_row. A row is
			 * added to the grid only when the next row begins, and the last row is added in
			 * onPostExecute. With 12 chapters, the first item replaces the row made in
			 * onPreExecute and the first five items fill it. The sixth item adds that row and
			 * starts another, giving rows of 5, 5 and 2.
			 */
			@Override
			protected void onProgressUpdate(String... values) {
				if (values != null && values.length > 1) {
					final String book_id = values[0];
					if (values[1] == null) {
						if (m_error_layout != null) {
							m_error_layout.setVisibility(View.VISIBLE);
						}
					} else {
						m_error_layout.setVisibility(View.GONE);
						final String chapter_id = values[1];
						RelativeLayout chapter_item = (RelativeLayout)m_inflater.inflate(R.layout.chapter_grid_item, m_chapter_row, false);
						LayoutParams chapter_item_params = chapter_item.getLayoutParams();
						chapter_item_params.width = m_item_width;
						chapter_item.setLayoutParams(chapter_item_params);
						Button chapter_button = (Button)chapter_item.findViewById(R.id.chapterbutton);
						ImageButton chapter_video_button = (ImageButton)chapter_item.findViewById(R.id.chaptervideobutton);
						if (chapter_button != null) {
							// highlight the current chapter (if selected)
							if (m_current_book_id != null && m_current_chapter_id != null) {
								// Matching compares the published chapter text, so the intent's
								// chapter_id must be the same decimal string.
								if (book_id.equals(m_current_book_id) && chapter_id.equals(m_current_chapter_id)) {
									chapter_button.setBackgroundColor(getResources().getColor(R.color.apptheme_color));
									chapter_button.setTextColor(getResources().getColor(android.R.color.white));
								} else {
									chapter_button.setBackgroundResource(R.drawable.custom_btn);
									chapter_button.setTextColor(getResources().getColor(R.color.maintextcolor));
								}
							}
							// Chapter 0 shows the video button instead of the chapter button
							if (chapter_id.equals("0")) {
								// Child 1 of the flipper holds the video button; setting
								// chapter_button to null routes the click handler to that button.
								ViewFlipper flipper = (ViewFlipper)chapter_item.findViewById(R.id.buttonflipper);
								flipper.setDisplayedChild(1);
								chapter_button = null;
								chapter_video_button = (ImageButton)chapter_item.findViewById(R.id.chaptervideobutton);
							} else {
								chapter_button.setText(String.valueOf(chapter_id));
							}
							if (chapter_button != null) {
								// A tap returns book_id and chapter as the result, logs the choice
								// through trackEvent and FlurryAgent, then closes the activity.
								chapter_button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent();
										intent.putExtra("book_id", book_id);
										intent.putExtra("chapter", chapter_id);
										setResult(RESULT_OK, intent);
										trackEvent("Browse", book_id + ": " + chapter_id, 1);
										Map<String, String> params = new HashMap<String, String>();
										params.put("damId", book.dam_id);
										params.put("chapterId", chapter_id);
										params.put("bookId", book_id);
										FlurryAgent.logEvent("CHAPTER_SELECTED", params);
										BrowseActivity.this.finish();
									}
								});
							} else {
								// Gives chapter 0 the same result and logging as a chapter tap.
								chapter_video_button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent();
										intent.putExtra("book_id", book_id);
										intent.putExtra("chapter", chapter_id);
										setResult(RESULT_OK, intent);
										trackEvent("Browse", book_id + ": " + chapter_id, 1);
										Map<String, String> params = new HashMap<String, String>();
										params.put("damId", book.dam_id);
										params.put("chapterId", chapter_id);
										params.put("bookId", book_id);
										FlurryAgent.logEvent("CHAPTER_SELECTED", params);
										BrowseActivity.this.finish();
									}
								});
							}
						}
						// Column 0 starts a new row, first adding the previous full row unless
						// this is the very first item.
						if (m_column == 0) {
							if (m_row > 0) {
								m_chapter_grid.addView(m_chapter_row);
							}
							m_chapter_row = new LinearLayout(BrowseActivity.this);
							m_chapter_row.setOrientation(LinearLayout.HORIZONTAL);
						}
						m_chapter_row.addView(chapter_item);
						m_column++;
						if (m_column == m_items_per_row) {
							m_column = 0;
							m_row++;
						}
					}
				}
			}

			/**
			 * Clears any grid left by an earlier binding and sets the item width to a fifth of the
			 * screen; 1080 px gives 216 px items.
			 */
			@Override
			protected void onPreExecute() {
				if (m_chapter_grid != null) {
					m_chapter_grid.removeAllViews();
				}
				if (m_progress != null) {
					m_progress.setVisibility(View.VISIBLE);
				}
				m_inflater = getLayoutInflater();
				int screen_width = getScreenWidth();
				m_item_width = (int)((double)screen_width / m_items_per_row);
				m_chapter_row = new LinearLayout(BrowseActivity.this);
			}

			@Override
			protected void onPostExecute(Book result) {
				// Adds the last row, whether partial or empty; with no chapters the grid holds
				// only the empty row from onPreExecute.
				m_chapter_grid.addView(m_chapter_row);
				if (m_progress != null) {
					m_progress.setVisibility(View.GONE);
				}
				try {
					// Height is one 45 dp row per grid row, capped at m_max_grid_height; at
					// density 2, three rows give 270 px, and eight rows give 720, capped to 630.
					// The grid, its ScrollView parent and the container above get the same height.
					int chapter_grid_height = calculateGridHeight(m_chapter_grid.getChildCount());
					if (chapter_grid_height > m_max_grid_height) {
						chapter_grid_height = m_max_grid_height;
					}
					LayoutParams grid_params = m_chapter_grid.getLayoutParams();
					grid_params.height = chapter_grid_height;
					m_chapter_grid.setLayoutParams(grid_params);
					View scroll_view = (View)m_chapter_grid.getParent();
					if (scroll_view != null) {
						LayoutParams scroll_view_params = scroll_view.getLayoutParams();
						scroll_view_params.height = chapter_grid_height;
						scroll_view.setLayoutParams(scroll_view_params);
						View book_container = (View)scroll_view.getParent();
						if (book_container != null) {
							LayoutParams book_container_params = book_container.getLayoutParams();
							book_container_params.height = chapter_grid_height;
							book_container.setLayoutParams(book_container_params);
							LockingExpandableListView browse_list = (LockingExpandableListView) findViewById(R.id.browselist);
							if (browse_list != null) {
								// Scrolls the opened book to the top once, then disables the list
								// until onGroupCollapse enables it again; while the list is
								// disabled, later runs skip this step.
								if (browse_list.isEnabled()) {
									browse_list.setSelection(m_position);
									browse_list.setEnabled(false);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
