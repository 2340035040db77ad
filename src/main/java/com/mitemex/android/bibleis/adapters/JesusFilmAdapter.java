/*
 * Turns a list of map-backed film clip items into a grid-like list. Position 0 is a header showing
 * the full film's title, length and a play button, and each later position is a horizontal row of
 * m_columns clip cells. getCount turns the item count into header-plus-rows, and getView maps each
 * row and column back to a data index through getDataPosition. Clicking a cell calls rowClicked,
 * which either runs a Runnable stored in the item or looks up a Video and starts VideoActivity
 * once its player info arrives. The header's play button runs PlayJesusFilmTask off the UI thread,
 * and uncached cinematic images download on a background thread that refreshes the list after a
 * successful download.
 */
package com.mitemex.android.bibleis.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.VideoActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Video;
import com.mitemex.android.bibleis.fragments.JesusFilmFragment;
import com.mitemex.android.bibleis.utils.AlertDialogStatic;
import com.mitemex.android.bibleis.utils.DrateVanUtilities;
import com.mitemex.android.bibleis.utils.GlobalResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings({ "rawtypes", "deprecation" })
public class JesusFilmAdapter extends SimpleAdapter {

	// Parallel to m_text_resources: the value under key j is written into the view with id j, and
	// getView only binds them when both arrays have the same length.
	private String[] m_keys = new String[] { "title", "subtitle" };
	private int[] m_text_resources = new int[] { R.id.title, R.id.subtitle };
	// Reference cell size in pixels, replaced in the constructor by setCinematicSize; setNColumns
	// copies it into m_cinematic_size, halved when more than one column is shown.
	private int[] m_cinematic_size_orig = new int[] { 480, 225 };
	// Stays null until setNColumns runs with a two-element original size; getView leaves cell and
	// bitmap sizing alone while it is null.
	private int[] m_cinematic_size = null;
	private int m_padding_x = 0;
	private int m_padding_y = 0;
	// Clip cells per list row: 1 on small or normal screens, 2 on larger screens in portrait, 3 on
	// larger screens in landscape.
	private int m_columns = 1;
	// Read by the header and by PlayJesusFilmTask to look up the full-length video, so setDamId
	// must run before those views are built; until then it is null.
	private String m_dam_id = null;
	private String m_language_name = null;
	private Chapter m_chapter = null;
	private Activity m_activity = null;
	// Localized prefix for the header label, which gets the clip count appended, as in "prefix
	// (12)".
	String m_str_film_clips = null;
	private String LOG_TAG = "JesusFilmAdapter";
	
	
	@SuppressWarnings("unchecked")
	public JesusFilmAdapter( Activity activity, List<? extends Map<String, ?> > data)
	{
		// The base class holds the data list that getItem and super.getCount read; getView is
		// overridden below, so the base class's own row binding does not draw the rows.
		super(activity, data, R.layout.jesus_film_row,
				new String[] { "title", "subtitle" },
				new int[] { R.id.title, R.id.subtitle });
		
		Resources resources = activity.getResources();
		// Converts 5dp and 6dp to whole pixels for cell padding and margins; at density 2.0 these
		// give 10 and 12 px.
		m_padding_y = Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics() ) );
		m_padding_x = Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics() ) );
		m_activity = activity;
		// Must run before setNColumns, because setNColumns builds m_cinematic_size from the
		// original size stored here.
		setCinematicSize(JesusFilmFragment.calculateCinematicSize(m_activity));
		setNColumns();
		m_str_film_clips = activity.getString(R.string.navigate_film_clips);
	}
	
	public void setDamId( String dam_id ) {
		m_dam_id = dam_id;
	}
	
	// Recomputes the column count and cell size from the current screen, then calls
	// notifyDataSetChanged so the list redraws with the new row count and cell size; it does
	// nothing if no activity is set.
	public void setNColumns()
	{
		if ( m_activity != null ) {
			Configuration config = m_activity.getResources().getConfiguration();
			int screen_size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Any size bucket other than small or normal, including an undefined one, counts as a
			// tablet.
			boolean is_tablet = screen_size != Configuration.SCREENLAYOUT_SIZE_SMALL && screen_size != Configuration.SCREENLAYOUT_SIZE_NORMAL;
			WindowManager wm = m_activity.getWindowManager();
			Display display = wm.getDefaultDisplay();
			// Landscape only when the width is strictly greater, so a square display counts as
			// portrait.
			boolean is_landscape = display.getWidth() > display.getHeight();
			m_columns = 1;
			
			if ( is_tablet ) {
				if ( is_landscape ) {
					m_columns = 3;
				} else {
					m_columns = 2;
				}
			}
			
			if ( m_cinematic_size_orig != null && m_cinematic_size_orig.length > 1 ) {
				m_cinematic_size = new int[2];
				
				if ( m_columns > 1 ) {
					// Halves each dimension with rounding, for example 480x225 becomes 240x113
					// because 112.5 rounds up.
					m_cinematic_size[0] = Math.round( m_cinematic_size_orig[0] / 2.0f );
					m_cinematic_size[1] = Math.round( m_cinematic_size_orig[1] / 2.0f );
				} else {
					m_cinematic_size[0] = m_cinematic_size_orig[0];
					m_cinematic_size[1] = m_cinematic_size_orig[1];
				}
			}
			
			notifyDataSetChanged();
		}
	}
	
	// Only stores the size; it takes effect the next time setNColumns runs.
	public void setCinematicSize( int[] cinematic_size ) {
		m_cinematic_size_orig = cinematic_size;
	}
	
	// Returns the item's "path" string, or null when the item is not a map, lacks the key, or the
	// cast to String fails, since the exception is caught and printed.
	public String getPath( int position ) {
		String result = null;
		
		try {
			Object obj = this.getItem(position);
			if ( obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)obj;
				if ( map.containsKey("path") ) {
					result = (String)map.get("path");
				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	// Same lookup for any key; a non-String value yields null after its ClassCastException is
	// printed.
	public String getTextValue( int position, String key )
	{
		String result = null;
		Object obj = null;
		
		try {
			obj = this.getItem(position);
			if ( obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)obj;
				if ( map.containsKey(key) ) {
					result = (String)map.get(key);
				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	// Returns null when absent, which makes rowClicked fall back to looking up the video by its
	// path.
	public String getDamId( int position ) {
		String result = null;
		Object obj = null;
		
		try {
			obj = this.getItem(position);
			if ( obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)obj;
				if ( map.containsKey("dam_id") ) {
					result = (String)map.get("dam_id");
				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public String getCinematicURL( int position) {
		String result = null;
		
		try {
			Object obj = this.getItem(position);
			if ( obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)obj;
				if ( map.containsKey("cinematic_url") ) {
					result = (String)map.get("cinematic_url");
				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	// Returns -1 when the key is missing; a null or non-Integer value throws while unboxing or
	// casting, which is caught, so -1 is returned then too.
	public int getSegmentOrder( int position) {
		int result = -1;
		
		try {
			Object obj = this.getItem(position);
			if ( obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)obj;
				if ( map.containsKey("segment_order") ) {
					result = (Integer)map.get("segment_order");
				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public Runnable getCallback( int position ) {
		// getItem is called outside the try, so an out-of-range position throws here instead of
		// returning null as the other getters do.
		Object obj = this.getItem(position);
		Runnable result = null;
		
		try {
			if ( obj instanceof Map ) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)obj;
				if ( map.containsKey("callback") ) {
					result = (Runnable)map.get("callback");
				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	// Takes a data index, not a list position; getView computes it from the row and column.
	public void rowClicked( int position )
	{
		if ( m_activity != null ) {
			String path = getPath(position);
			
			// "callback" in the path slot marks an item whose action is a stored Runnable, run on
			// the UI thread with no network check.
			if ( "callback".equals(path) ) {
				Runnable callback = getCallback(position);
				if ( callback != null ) {
					m_activity.runOnUiThread(callback);
				}
			}
			else if ( GlobalResources.checkNetworkWithError(m_activity) ) {
				// The dratevanCallback hides this dialog. When m_video is null there, the dialog
				// still closes but no player starts.
				AlertDialogStatic.showProgressDialog(m_activity, m_activity.getString(R.string.common_loadingTitle), m_activity.getString(R.string.common_loading));
				Video video = null;
				String dam_id = getDamId(position);
				
				// Without a dam id the path is used as the video URL; otherwise the video is found
				// by dam id and segment order, which is -1 when the item has none.
				if ( dam_id == null || dam_id.length() == 0 ) {
					video = DBContent.getVideoByURL(m_activity, path);
				} else {
					int segment_order = getSegmentOrder(position);
					video = DBContent.getVideoByOrderAndDamId(m_activity, dam_id, segment_order);
				}
				
				JesusFilmFragment.DratevanCallback dratevanCallback = new JesusFilmFragment.DratevanCallback() {
					@Override
					public void run() {
						super.run();
						AlertDialogStatic.hideAllDialogs();
						
						// m_video is the callback's own field, read after super.run(); before
						// launching, the video is stored in the database, tagged as JESUS_FILM and
						// passed to VideoActivity as JSON under "video_object".
						if ( m_video != null ) {
							DBContent.storeVideo(JesusFilmAdapter.this.m_activity, m_video);
							Intent intent = new Intent(JesusFilmAdapter.this.m_activity, VideoActivity.class);
							m_video.type = Video.VideoType.JESUS_FILM;
							intent.putExtra("video_object", m_video.toJSONString());
							JesusFilmAdapter.this.m_activity.startActivity(intent);
						}
					}
				};
				
				JesusFilmFragment.getDratevanVideoInfo(m_activity, video, dratevanCallback);
			}
		}
	}
	
	// Fills the header from the video with segment order -1 for the current dam id. If that video
	// or its title or length is missing, it returns early and leaves the header views as inflated.
	private void populateHeaderView( View header_view ) {
		try {
			TextView title_view = (TextView)header_view.findViewById(R.id.header_chapter_name);
        	TextView length_view = (TextView)header_view.findViewById(R.id.header_chapter_length);
        	ImageButton play_btn = (ImageButton)header_view.findViewById(R.id.header_play_button);
        	Video video = DBContent.getVideoBySegmentOrder(m_activity, m_dam_id, -1, false);
        	
        	if ( video == null || video.title == null || video.length == null ) {
        		return;
        	}
        		
        	// length is in milliseconds and is rounded to seconds and then to minutes, for example
        	// 7,380,000 ms gives 7380 s and then 123 minutes.
        	int minutes = Math.round(Math.round(video.length / 1000.0f) / 60.0f);
        	
        	if ( title_view != null && length_view != null && play_btn != null ) {
        		title_view.setText(video.title);
        		length_view.setText(String.valueOf(minutes) + " " + m_activity.getString(R.string.common_minutes));
        		play_btn.setVisibility(View.VISIBLE);
        	}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	// Inflates a new header on every call rather than reusing a recycled view, so the clip count
	// and video details are read again each time position 0 is drawn.
	private View createHeaderView()
	{
		View header_view = null;
		
		if ( m_activity != null ) {
			header_view = m_activity.getLayoutInflater().inflate( R.layout.jesus_film_header, null );
			
			if ( header_view != null && m_activity != null ) {
				populateHeaderView( header_view );
				
				TextView header = (TextView)header_view.findViewById(R.id.header);
		    	
		    	if ( header != null && m_str_film_clips != null ) {
		    		// Uses super.getCount, the number of clips, not the row count that this
		    		// class's getCount returns.
		    		header.setText(m_str_film_clips + " (" + String.valueOf(super.getCount()) + ")");
		    	}
				
				ImageButton play_button = (ImageButton)header_view.findViewById(R.id.header_play_button);
				
				if (play_button != null) {
					play_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PlayJesusFilmTask playJesusFilm = new PlayJesusFilmTask();
							playJesusFilm.execute();
						}
					});
				}
			}
		}
		
		return header_view;
	}
	
	/**
	 * Convert the row and column to the selected item's position
	 */
	private int getDataPosition( int i_row, int i_col ) {
		return i_row * m_columns + i_col;
	}
	
	@Override
	public int getCount() {
		int count = super.getCount();
		int row = (int)Math.floor((float)count / (float)m_columns );
		int col = count % m_columns;
		
		if ( count > 0 ) {
			row += 1;
		}
		
		if ( col > 0 ) {
			row += 1;
		}
		
		return row;
	}
	
	/** 
	 * Build a cinematic view layout from JesusFilmRow
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View returnView = null;
		
		if ( position == 0 ) {
			returnView = createHeaderView();
		} else {
			// A new row container is built for every position and convertView is ignored, so
			// scrolled rows are rebuilt from scratch.
			LinearLayout main_layout = new LinearLayout( m_activity );
			main_layout.setOrientation(LinearLayout.HORIZONTAL);
			main_layout.setGravity( Gravity.CENTER_HORIZONTAL );
			main_layout.removeAllViews();
			
			int count = getCount();
			int data_size = super.getCount();
			
			// Every row gets m_columns cells; cells past the end of the data stay in the row but
			// have their content hidden, which keeps the cells of a partial last row the same
			// width.
			for( int i = 0; i < m_columns; i++ ) {
				RelativeLayout row = (RelativeLayout) (m_activity.getLayoutInflater().inflate( R.layout.jesus_film_row, null ));
				RelativeLayout empty_layout = (RelativeLayout) (row.findViewById(R.id.empty_layout));
				View inner_layout = row.findViewById(R.id.row_layout);
				ImageButton play_button = (ImageButton)row.findViewById(R.id.play_button);
				ImageView cinematic_image = (ImageView)(row.findViewById(R.id.cinematic_image));
				
				if ( empty_layout != null && cinematic_image != null ) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)empty_layout.getLayoutParams();
					
					if ( this.m_cinematic_size != null && this.m_cinematic_size.length == 2 ) {
						params.width = this.m_cinematic_size[0];
						params.height = this.m_cinematic_size[1];
					}
					
					if ( m_columns > 1 ) {
						empty_layout.setBackgroundResource(android.R.color.transparent);
						params.setMargins(m_padding_x, m_padding_y, m_padding_x, m_padding_y );
						
						// In multi-column mode the last row gets double bottom padding; every
						// other row gets even padding.
						if ( position == count - 1 ) {
							empty_layout.setPadding(0, m_padding_y, 0, m_padding_y * 2);
						} else {
							empty_layout.setPadding(0, m_padding_y, 0, m_padding_y);
						}
					} else {
						// In single-column mode only the first clip row gets top padding and only
						// the last gets bottom padding, so stacked cells sit flush.
						if ( position == 1 )
							empty_layout.setPadding(0, m_padding_y, 0, 0);
						else if ( position == count - 1 )
							empty_layout.setPadding(0, 0, 0, m_padding_y);
						else
							empty_layout.setPadding(0, 0, 0, 0);
					}
					
					empty_layout.setLayoutParams(params);
					// position - 1 skips the header, so list position 1 and column 0 map to data
					// index 0.
					final int pos_clicked = getDataPosition( position - 1, i );
					
					if ( pos_clicked < data_size ) {
						if ( inner_layout != null ) {
							inner_layout.setVisibility( View.VISIBLE );
						}
						
						// populate items here
						if ( m_keys != null && m_text_resources != null && m_keys.length == m_text_resources.length ) {
							for( int j = 0; j < m_keys.length; j++ ) {
								TextView text = (TextView)row.findViewById(m_text_resources[j]);
								
								if ( text != null ) {
									text.setText( getTextValue( pos_clicked, m_keys[j] ) );
								}
							}
						}
						
						final String cinematic_url = getCinematicURL(pos_clicked);
						empty_layout.setOnClickListener(new View.OnClickListener() { 
							public void onClick( View v ) {
								rowClicked( pos_clicked );
							}
						});
						
						if ( play_button != null ) {
							play_button.setVisibility(View.VISIBLE);
							play_button.setOnClickListener(new View.OnClickListener() {
								public void onClick( View v ) {
									rowClicked( pos_clicked );
								}
							});
						}
						
						if ( cinematic_url != null && cinematic_image != null ) {
							try
							{	
								// A cached image is decoded at the cell size, with the column
								// count also passed to the decoder; if decoding returns null, the
								// placeholder is shown.
								if ( GlobalResources.IsImageCached(cinematic_url, m_activity) ) {
									if ( cinematic_image != null && 
											m_cinematic_size != null && 
											m_cinematic_size.length == 2 ) {
										Bitmap bitmap = GlobalResources.GetCachedImage(cinematic_url, m_activity, m_cinematic_size[0], m_cinematic_size[1], m_columns);
										
										if ( bitmap != null ) {
											cinematic_image.setImageBitmap(bitmap);
										} else {
											cinematic_image.setImageResource(R.drawable.no_cinematic);
										}
									}
								} else {
									// Uncached: the placeholder is shown now, the image is
									// downloaded on a new thread, and notifyDataSetChanged is then
									// posted to the UI thread so getView runs again and finds it
									// cached. A failed download leaves the placeholder in place.
									if ( m_cinematic_size != null && m_cinematic_size.length == 2) {
										GlobalResources.loadSampledImageResource(m_activity, cinematic_image, R.drawable.no_cinematic, m_cinematic_size[0], m_cinematic_size[1], m_columns);
									}
									
									Thread thrd = new Thread( new Runnable() {
										public void run() {
											try {
												GlobalResources.CacheImage(cinematic_url, m_activity);
												
												m_activity.runOnUiThread(new Runnable() { 
													public void run()
													{
														notifyDataSetChanged();
													}
												});
											} catch (MalformedURLException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											} catch ( InterruptedException e ) {
												e.printStackTrace();
											}
										}
									});
									
									thrd.start();
								}
							} catch ( MalformedURLException ex ) {
								ex.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						// cinematic_image is non-null here because this branch sits inside the
						// check that both views exist.
						cinematic_image.setVisibility(View.GONE);
						
						if ( inner_layout != null ) {
							inner_layout.setVisibility( View.GONE );
						}
						
						if ( play_button != null ) {
							play_button.setVisibility(View.GONE);
						}
					}
					
					// Make the subtitle visible only if it has text
					TextView subtitle_view = (TextView) row.findViewById(R.id.subtitle);
					
					if ( subtitle_view != null ) {
						subtitle_view.setVisibility( subtitle_view.getText().equals("") ? View.GONE : View.VISIBLE );
					}
					
					// give each column an equal horizontal weight
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
					row.setLayoutParams(param);
					
					main_layout.addView(row);
				}
			}
			
			returnView = main_layout;
		}
		
		return returnView;
	}
	
	// Plays the full-length film from the header: the database lookup and the asset request run in
	// doInBackground, while the progress and button views are switched on the UI thread before and
	// after.
	private class PlayJesusFilmTask extends AsyncTask<Void, Void, Video> {

		@Override
		protected Video doInBackground(Void... params)
		{
			Video video = null;
			video = DBContent.getVideoBySegmentOrder(m_activity, m_dam_id, -1, false);
			
			// Player codes come from the asset details for the video's dratevan_ref_id. An empty
			// list returns null and nothing plays. Missing asset details leave the video as loaded
			// from the database.
			if ( video != null && video.dratevan_ref_id != null ) {
				JSONObject json_asset = DrateVanUtilities.getAssetDetails(m_activity, video.dratevan_ref_id);
				
				if ( json_asset != null ) {
					JSONArray json_player_codes = DrateVanUtilities.getPlayerCodes(json_asset);
					
					// A null activity also discards the video, so onPostExecute launches nothing.
					if ( m_activity == null || json_player_codes.isEmpty() ) {
						video = null;
					} else {
						video.type = Video.VideoType.JESUS_FILM;
						video.setVideoUrls(json_player_codes);
					}
				}
			}
			
			return video;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Finds the header's views through the activity, so it acts on the first view with
			// each id in the layout; the progress tile replaces the play button only when both are
			// found.
			if ( m_activity != null ) {
				RelativeLayout progress = (RelativeLayout)m_activity.findViewById(R.id.playing_header_tile);
				ImageButton play_button = (ImageButton)m_activity.findViewById(R.id.header_play_button);
				
				if ( progress != null && play_button != null ) {
					progress.setVisibility(View.VISIBLE);
					play_button.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		protected void onPostExecute( Video video )
		{
			// The progress tile and play button are restored whether or not a video was launched,
			// so a failed lookup leaves the header ready to be tapped again.
			if ( m_activity != null ) {
				if ( video != null ) {
					Intent intent = new Intent( m_activity, VideoActivity.class );
					intent.putExtra("video_object", video.toJSONString());
					m_activity.startActivity(intent);
				}
				
				RelativeLayout progress = (RelativeLayout)m_activity.findViewById(R.id.playing_header_tile);
				ImageButton play_button = (ImageButton)m_activity.findViewById(R.id.header_play_button);
				
				if ( progress != null && play_button != null ) {
					progress.setVisibility(View.GONE);
					play_button.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
