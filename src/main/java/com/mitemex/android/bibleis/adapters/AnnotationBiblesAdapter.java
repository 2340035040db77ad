package com.mitemex.android.bibleis.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BaseActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Annotation.AnnotationType;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.services.CacheImagesService;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

/**
 * Provides a Spinner widget a way of displaying the version name
 * and annotation counts for annotations.  The first position is a
 * summary for all bibles, the following positions are one per bible.
 */
public class AnnotationBiblesAdapter implements SpinnerAdapter
{
	private Annotation.AnnotationType m_type = AnnotationType.BOOKMARK;
	private Activity m_activity = null;
	private Cursor m_cursor = null;
	private boolean m_show_cover_art = true;
	private boolean m_update_cover_art = true; // control flow when setting cover art
	private int m_screen_width = -1;
	private int m_annotation_count = -1;
	
	/**
	 * <p>Create an adapter object that loads a cursor and can display
	 * information about the version and various annotations.</p>
	 * 
	 * <p>Note that the constructed adapter will automatically load its data, and
	 * there is a <code>refresh()</code> method that can be called also if needed</p>
	 * 
	 * @see #refresh()
	 * @param activity activity to render inside
	 * @param type type of annotation to display
	 */
	public AnnotationBiblesAdapter(Activity activity, AnnotationType type)
	{
		m_activity = activity;
		m_type = type;
		if(activity instanceof BaseActivity)
		{
			m_screen_width = ((BaseActivity)activity).getScreenWidth();
		}
		// Only construction loads cover art. Later refreshes reload just the counts and the
		// cursor.
		loadData(true);
	}
	
	/**
	 * <p>Refresh the adapter by reloading its data. Cover art is not
	 * reloaded.</p>
	 */
	public void refresh()
	{
		if(m_activity != null)
		{
			// Passing false keeps the image callback from restarting the cover art lookup on every
			// successful cache result.
			loadData(false);
		}
	}
	
	/**
	 * <p>Load all used resources for the adapter. Specifically this call
	 * will load new data and also refresh cover art, if specified.</p>
	 * 
	 * <p>This is called by the <code>refresh()</code> method
	 * and by the constructor.</p>
	 * 
	 * @see #refresh()
	 * @param load_cover_art true to also reload cover art (which takes longer)
	 */
	private void loadData(boolean load_cover_art)
	{
		if(load_cover_art)
		{
			getCoverArtURLs();
		}
		getAnnotationCount();
		// The new cursor is assigned before the old one is closed, so m_cursor never refers to a
		// closed cursor while views may still read from it.
		Cursor c_old = m_cursor;
		m_cursor = DBUser.getAnnotationCursorByVersion(m_activity, m_type);
		if(c_old != null && !c_old.isClosed())
		{
			c_old.close();
		}
	}
	
	/**
	 * Counts all annotations of this adapter's type in a background task.
	 */
	private void getAnnotationCount()
	{
		// m_annotation_count stays -1 until this task finishes. The drop-down summary leaves its
		// count text unset while the value is negative.
		AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				m_annotation_count = DBUser.getAnnotationCount(m_activity, null, m_type);
				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Loads the dam ids of the annotated volumes in the background, then
	 * starts a task to load the cover art of those volumes.
	 */
	private void getCoverArtURLs()
	{
		AsyncTask<Void,Void,List<String>> task = new AsyncTask<Void,Void,List<String>>()
		{
			@Override
			protected List<String> doInBackground(Void... params)
			{
				return DBUser.getAnnotationDamIds(m_activity, m_type);
			}
			
			@Override
			protected void onPostExecute(List<String> dam_ids)
			{
				// This runs on the UI thread after the dam id query, so the callback's Handler is
				// bound to the main looper.
				new GetCoverArtImagesTask(m_activity, new CacheImageCallback()).execute(dam_ids, "2");
			}
		};
		task.execute();
	}

	@Override
	public int getCount()
	{
		// Row 0 is always the all-bibles summary, so the count is one more than the cursor rows.
		// With 3 annotated bibles this returns 4, and position 2 reads cursor row 1.
		int count = 1; // default empty
		if(m_cursor != null)
		{
			count += m_cursor.getCount();
		}
		return count;
	}
	
	/**
	 * Returns the dam_id of the selected item, or null if no item is
	 * selected or has no dam id.
	 * 
	 * @param position Position of the item whose id is returned
	 * @return String dam_id or null
	 */
	public String getDamId(int position)
	{
		String dam_id = null;
		// Position 0 is the summary row and has no dam id, so it returns null, as does any
		// position past the last cursor row.
		if(m_cursor != null && position > 0 && position < getCount())
		{
		    m_cursor.moveToPosition(position-1);
		    dam_id = m_cursor.getString(m_cursor.getColumnIndex("dam_id"));
		}
		return dam_id;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		
	}

	@Override
	public int getItemViewType(int position)
	{	
		if(position == 0)
		{
			// The default view (i.e. the label above the list)
			return 0;
		}
		return 1; // view in the drop-down
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent)
	{
		View view = convert_view;
		if(view == null)
		{
			LayoutInflater inflater = m_activity.getLayoutInflater();        	
			view = inflater.inflate(
					R.layout.widget_annotation_version_id_simple,
					parent, false);
		}
		
		// populate with data
		TextView version_name = (TextView) view.findViewById(2131231379);
		TextView annotation_type = (TextView) view.findViewById(2131231298);
		String type_str = "";
		if(m_type == AnnotationType.BOOKMARK)
		{
			type_str = m_activity.getString(R.string.bookmark_plural);
		}
		else if(m_type == AnnotationType.HIGHLIGHT)
		{
			type_str = m_activity.getString(R.string.highlight_plural);
		}
		else if(m_type == AnnotationType.NOTE)
		{
			type_str = m_activity.getString(R.string.note_plural);
		}
		annotation_type.setText(type_str);

		// Position 0 is the summary for all bibles, the others are single bibles
		String name = "";
		int type = getItemViewType(position);
		if(type == 0)
		{
			name = m_activity.getString(R.string.all_bibles);
		}
		else if(type == 1)
		{
			int count = getCount();
			if(m_cursor != null && position < count)
			{
				m_cursor.moveToPosition(position-1);
				if(m_type != null && version_name != null && annotation_type != null)
				{
					name = m_cursor.getString(m_cursor.getColumnIndex("version_name"));
					// When the row has no stored version name, the name is looked up from the
					// volume by dam id. If no volume is found, the name stays null.
					if(name == null)
					{
						String dam_id = m_cursor.getString(m_cursor.getColumnIndex("dam_id"));
						Volume volume = DBContent.getVolumeByDamId(m_activity, dam_id);
						if(volume != null)
						{
							name = volume.getDisplayName();
						}
					}
				}
			}
		}
		version_name.setText(name);

		return view;
	}

	@Override
	public View getDropDownView(int position, View convert_view, ViewGroup parent)
	{
		int type = getItemViewType(position);
		View view = convert_view;
		if(type == 0)
		{
			// A recycled view inflated for the other row kind is replaced, so the summary and
			// per-bible rows each get their own layout.
			if(view == null || view.getId() != R.id.widget_annotation_version)
			{
				LayoutInflater inflater = m_activity.getLayoutInflater();        	
				view = inflater.inflate(
						R.layout.widget_annotation_version,
						parent, false);
			}
		}
		else if(type == 1)
		{
			if(view == null || view.getId() == R.id.widget_annotation_version)
			{
				LayoutInflater inflater = m_activity.getLayoutInflater();        	
				view = inflater.inflate(
						R.layout.widget_annotation_version_simple,
						parent, false);
			}
		}
		
		// m_screen_width stays -1 unless the activity is a BaseActivity, and in that case no
		// minimum width is applied.
		if(view != null && m_screen_width > 0)
		{
			view.setMinimumWidth(m_screen_width); // make it consistently wide
		}
		if(m_cursor != null)
		{
			TextView annotation_count = (TextView) view.findViewById(R.id.annotation_count);
			if(type == 0)
			{
				if(annotation_count != null && m_annotation_count >= 0)
				{
					String def_string = String.valueOf(m_annotation_count);
					if(m_type == AnnotationType.BOOKMARK)
					{
						int type_stringid = R.string.bookmark;
						// The plural form is used only above 1. A total of 0 or 1 shows the
						// singular form.
						if(m_annotation_count > 1)
						{
							type_stringid = R.string.bookmark_plural;
						}
						def_string = def_string + " " + m_activity.getString(type_stringid);
					}
					else if(m_type == AnnotationType.HIGHLIGHT)
					{
						int type_stringid = R.string.highlight;
						if(m_annotation_count > 1)
						{
							type_stringid = R.string.highlight_plural;
						}
						def_string = def_string + " " + m_activity.getString(type_stringid);
					}
					else if(m_type == AnnotationType.NOTE)
					{
						int type_stringid = R.string.note;
						if(m_annotation_count > 1)
						{
							type_stringid = R.string.note_plural;
						}
						def_string = def_string + " " + m_activity.getString(type_stringid);
					}
					annotation_count.setText(def_string);
				}
			}
			else if(type == 1)
			{
				int count = getCount();
				if(m_cursor != null && position < count)
				{
					m_cursor.moveToPosition(position-1); // first item is All
					ImageView cover_art = (ImageView) view.findViewById(R.id.cover_art_bible);
					TextView version_name = (TextView)view.findViewById(R.id.version_name_text);
					if(m_type != null && version_name != null && annotation_count != null)
					{
						int number = 0;
						String counter_type = "";
						if(m_type == AnnotationType.BOOKMARK)
						{
							// The column names are the literal SQL expressions from the annotation
							// query. They must match that query text exactly, or getColumnIndex
							// finds no column.
							number = m_cursor.getInt(m_cursor.getColumnIndex("count(bookmark = '1')"));
							int type_stringid = R.string.bookmark;
							// Only counts above 1 use the plural string, so 0 and 1 both get the
							// singular form.
							if(number > 1)
							{
								type_stringid = R.string.bookmark_plural;
							}
							counter_type = m_activity.getString(type_stringid);
						}
						else if(m_type == AnnotationType.HIGHLIGHT)
						{
							number = m_cursor.getInt(m_cursor.getColumnIndex("count(highlight != '')"));
							int type_stringid = R.string.highlight;
							if(number > 1)
							{
								type_stringid = R.string.highlight_plural;
							}
							counter_type = m_activity.getString(type_stringid);
						}
						else if(m_type == AnnotationType.NOTE)
						{
							number = m_cursor.getInt(m_cursor.getColumnIndex("count(note = '1')"));
							int type_stringid = R.string.note;
							if(number > 1)
							{
								type_stringid = R.string.note_plural;
							}
							counter_type = m_activity.getString(type_stringid);
						}
						annotation_count.setText(String.valueOf(number) + " " + counter_type);
						
						String name = m_cursor.getString(m_cursor.getColumnIndex("version_name"));
						// This uses the same fallback as getView: a missing version name is
						// replaced by the volume's display name, when that volume exists.
						if(name == null)
						{
							String dam_id = m_cursor.getString(m_cursor.getColumnIndex("dam_id"));
							Volume volume = DBContent.getVolumeByDamId(m_activity, dam_id);
							if(volume != null)
							{
								name = volume.getDisplayName();
							}
						}
						version_name.setText(name);

						if(m_show_cover_art)
						{
							if(m_update_cover_art)
							{
								cover_art.setVisibility(View.VISIBLE);
								String url = m_cursor.getString(m_cursor.getColumnIndex("highlight_cover_art_url"));
						        if(cover_art != null && url != null)
						        {
						        	// The value "none" marks a bible with no cover image, so the
						        	// placeholder drawable is shown instead of a fetch being
						        	// attempted.
						        	if(url.equals("none"))
						        	{
						                // There is no valid image for this bible
							            cover_art.setImageResource(R.drawable.no_image);
						        	}
						        	else if(GlobalResources.IsImageCached(url, m_activity))
						        	{
						        		cover_art.setImageResource(R.drawable.no_image);
						        		try {
											cover_art.setImageBitmap(GlobalResources.GetCachedImage(url, m_activity));
										} catch (MalformedURLException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						        	}
						        	else
						        	{
						        		// Uncached art is fetched in the background. A successful
						        		// result refreshes the adapter, and this row is drawn
						        		// again from the cache.
						        		CacheImagesService.cacheImage(m_activity, url, new CacheImageCallback(), true);
						        	}
						        }
							}
							else
							{
								// While m_update_cover_art is false, the image keeps its space in
								// the row but is hidden, so row heights do not change.
								cover_art.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							cover_art.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		return view;
	}

	@Override
	public boolean isEmpty()
	{
		// The summary row always exists, so the adapter never reports itself empty, even with no
		// annotations.
		return false;
	}
	
	/**
	 * Receives the result of caching cover art images and refreshes
	 * the adapter once they are loaded.
	 */
	private class CacheImageCallback extends ResultReceiver
	{
		public CacheImageCallback()
		{
			// The Handler binds to the thread that constructs the callback. Both construction
			// sites run on the UI thread, so refresh() runs there too.
			super(new Handler());
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// Only result code 200 triggers a reload. Any other code leaves the current data in
			// place.
			if(resultCode == 200)
			{
				AnnotationBiblesAdapter.this.refresh();
			}
		}
	}
}
