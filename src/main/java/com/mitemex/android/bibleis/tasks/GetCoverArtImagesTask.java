package com.mitemex.android.bibleis.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ResultReceiver;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

//This AsyncTask retrieves cover art images for the given Language or List of dam_ids.

public class GetCoverArtImagesTask extends AsyncTask<Object, Void, Boolean> {

	private Context m_context = null;
	private ResultReceiver m_complete_callback = null;
	
	public GetCoverArtImagesTask(Context context) {
		this.m_context = context;
	}
	
	public GetCoverArtImagesTask(Context context, ResultReceiver cb) {
		this.m_complete_callback = cb;
		this.m_context = context;
	}
	
	@Override
	protected Boolean doInBackground(Object... args) {

		//first grab volumes for either a lang_code String or a List of DAMIDs
		Map<String, String> dam_volume_urls = new HashMap<String, String>();
		List<Volume> volumes = null;
		// Size code 2 maps to "125x125" in getCoverArtSize.
		int size_code = 2;
		boolean refresh_cached = false;	//if this is true, we will dump existing coverart urls and refetch them from DBT
		
		if (m_context != null && args != null && args.length > 0) {
			
			if (args[0] instanceof String) {				//get all volumes for a given language_code
				Language language = DBContent.getLanguageFromLangCode(m_context, (String)args[0]);
				if (language != null) {
					volumes = DBContent.getVolumes(m_context, language.language_code);
				}
			} else if (args[0] instanceof List<?>) {
				try {
					List<?> dam_ids = (List<?>)args[0];	//get all volumes for a given list of DAM_IDs
					if (dam_ids != null) {
						volumes = new ArrayList<Volume>();
						for (Object obj: dam_ids) {
							// A non-String element throws here. The catch below ends the loop but
							// keeps the volumes already added.
							Volume v = DBContent.getVolumeByDamId(m_context, (String)obj);
							if (v != null) {
								volumes.add(v);
							}
						}
					}
				} catch (Exception e) {
					//keep the volumes found so far
				}
			} else {
				volumes = null;
			}
			
			if (args.length > 1 && args[1] instanceof String) {
				//determine the size of the cover art requested
				try {
					// Non-numeric text falls back to 2. Numbers outside 1 to 4 pass through, and
					// getCoverArtSize turns them into an empty folder name.
					size_code = Integer.parseInt((String)args[1]);
				} catch (Exception e) {
					size_code = 2;
				}
			}
			
			if (args.length > 2 && args[2] instanceof Boolean) {
				refresh_cached = (Boolean)args[2]; //by default refresh_cached is false
			}
		}

		//find the cover_art_url to download for each volume (or save "none" for that volume)
		if (volumes != null) {
			
			for (Volume v: volumes) {

				String cover_art_url = null;
				String v_dam_id = v.getInitialDamId();	//get the initial dam_id for this volume
				if (v_dam_id != null && v_dam_id.length() > 0) {
					cover_art_url = getCoverArtURL(m_context, v_dam_id, size_code, refresh_cached);
				}
				
				//if we got a URL from the local cache or grabbing it via Internet, then add it to dam_volume_urls to be downloaded later
				if (cover_art_url != null) {
					// Keyed by dam_id, so the same volume listed twice is downloaded once.
					dam_volume_urls.put(v_dam_id, cover_art_url);
				}
			}
			
		}

		//now all that remains is to go through the given volumes and download any uncached cover art
		for (String dam_id: dam_volume_urls.keySet()) {
			String cover_art_url = dam_volume_urls.get(dam_id);
			if (!GlobalResources.IsImageCached(cover_art_url, m_context)) {
				try {
					if (!GlobalResources.CacheImage(cover_art_url, m_context)) {
						// Do additional checking if unable to cache image
						if (dam_id != null && Volume.getMediaCode(dam_id).equals("ET")) {
							// Delete ET URL if unable to cache it
							DBContent.deleteCoverArtUrl(m_context, cover_art_url);
							// Attempt to fetch DA cover art
							getCoverArtURL(m_context, Volume.setMediaCodeForDamId(dam_id, "DA"), size_code, refresh_cached);
						}
						else {
							String v_code = Volume.getVolumeCode(dam_id);
							if (v_code != null && !v_code.equals("")) {
								// Records "none" for this volume code at this size.
								DBContent.saveCoverArt(m_context, v_code, size_code, "none");
							}
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}		
		}

		return null;	
	}

	@Override
	protected void onPostExecute(Boolean rtn) {
		if (m_complete_callback != null) {
			// Sends 200 whatever the outcome; the task itself always returns null.
			m_complete_callback.send(200, null);
		}
	}
	
	//gets the cover art URL for a given dam_id
	//if refresh_cached is true then the cover_art_url will be refetched and resaved in the DB even if we already have it
	public static String getCoverArtURL(Context context, String dam_id, int size_code, boolean refresh_cached) {
		
		String server = null;
		String volume_id = null;
		String folder = null;
		String file_name = null;
		String cover_art_size = getCoverArtSize(size_code);
		
		String v_code = Volume.getVolumeCode(dam_id);
		
		//get the url for the cover art
		String cover_art_url = null;
		
		if (!refresh_cached) {
			cover_art_url = DBContent.getCoverArtUrl(context, v_code, size_code);
		}

		//get the url on DBT if we don't have it already cached in our local DB
		if (cover_art_url == null && (dam_id != null && dam_id.length() == 10)) {

			//check to see if there's some other audio file (either 'N' or 'O') that we can use to find the cover art image instead
			String alt_dam_id = dam_id;
			Volume v = DBContent.getVolumeByDamId(context, alt_dam_id);
			if (v != null) {
				// If the volume lacks audio for this edition, the lookup switches to the other
				// edition (O to N, or N to O). If it has neither, the lookup is skipped.
				if (Volume.getEditionFromDamId(alt_dam_id).equals("O")) {
					if (v.hasOTAudio()) {
						//keep the OT dam_id
					} else if (v.hasNTAudio()) {
						alt_dam_id = Volume.setEditionForDamId(alt_dam_id, "N");
					} else {
						alt_dam_id = null;
					}
				} else if (Volume.getEditionFromDamId(alt_dam_id).equals("N")) {
					if (v.hasNTAudio()) {
						//keep the NT dam_id
					} else if (v.hasOTAudio()) {
						alt_dam_id = Volume.setEditionForDamId(alt_dam_id, "O");
					} else {
						alt_dam_id = null;
					}
				}
			}
			
			if (alt_dam_id != null) {
				JSONArray response = RestClient.DBTGet(context, "library/asset", new String[] { "dam_id" }, new String[] { alt_dam_id });	
				// A TreeMap keeps the priorities sorted, so the first key is the lowest. Records
				// with the same priority overwrite each other, and the last one wins.
				Map<Integer, JSONObject> priorityMap = new TreeMap<Integer, JSONObject>();
				for (Object record: response) {
					if (record != null && record instanceof JSONObject) {
						JSONObject result = (JSONObject)record;
						if (result.containsKey("priority")) {
							Integer priority = null;
							Object priority_obj = null;
							priority_obj = result.get("priority");
							// Priority may arrive as an Integer or as a numeric String. Any other
							// form is ignored.
							if (priority_obj instanceof Integer) {
								priority = (Integer)priority_obj;
							} else if (priority_obj instanceof String) {
								try {
									priority = Integer.parseInt((String)priority_obj);
								} catch (NumberFormatException e) {
									priority = null;
								}
							} 
							if (priority != null) {
								priorityMap.put(priority, result);
							}
							
						}
					}
				}

				if (!priorityMap.isEmpty()) {
					try {
						Integer selectedKey = priorityMap.keySet().iterator().next(); // Returns Lowest Key
						JSONObject result = priorityMap.get(selectedKey);
						server = result.getString("server");
						volume_id = result.getString("volume_id");
						folder = volume_id + "/Art/" + cover_art_size;
						file_name = volume_id + ".jpg";
						cover_art_url = "http://" + server + result.getString("root_path") + "/" + folder + "/" + file_name;
					}
					catch(Exception e) { e.printStackTrace(); } 
				}
			}
			
		}
		
		if (cover_art_url != null && !cover_art_url.equals("")) {
			GlobalResources.saveCoverArt(context, v_code, size_code, cover_art_url);
		} else {		
			GlobalResources.saveCoverArt(context, v_code, size_code, "none");
		}
		
		return cover_art_url;
	}
	
	/**
	 * Unknown codes return "". That leaves the folder as volume_id + "/Art/".
	 */
	private static String getCoverArtSize(int size_code) {
		
		String rtn = "";
		
		switch (size_code) {
			case 1:
				rtn = "50x50";
				break;
			case 2:
				rtn = "125x125";
				break;
			case 3:
				rtn = "300x300";
				break;
			case 4:
				rtn = "1500x1500";
				break;
		}

		return rtn;
	}
	
}
