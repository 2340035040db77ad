/*
 * Maps one volume JSON object to a volume_table row. The row is marked not downloaded and not a
 * favourite, and gets a font_id when the volume's font is flagged for Android.
 */
package com.mitemex.android.bibleis.datatables;

import android.content.ContentValues;

import org.json.simple.JSONObject;

public class TableVolume
{
	public static ContentValues getContentValues(JSONObject obj)
	{
		ContentValues values = null;
		try
		{
			// The row exists before the fields are read, so a null object or any failing read
			// returns the values gathered so far, possibly empty, instead of null.
			values = new ContentValues();
			values.put("language_name", obj.getString("language_name"));
			// The JSON key language_english fills the column language_name_english.
			values.put("language_name_english", obj.getString("language_english"));
			values.put("language_iso", obj.getString("language_iso"));
			values.put("language_iso_name", obj.getString("language_iso_name"));
			values.put("language_family_code", obj.getString("language_family_code"));
			values.put("dam_id", obj.getString("dam_id"));
			values.put("media", obj.getString("media"));
			values.put("isdownloaded", 0);
			values.put("isfavorite", 0);
			values.put("media_type", obj.getString("media_type"));
			values.put("version_code", obj.getString("version_code"));
			values.put("version_name", obj.getString("version_name"));
			values.put("volume_name", obj.getString("volume_name"));
			values.put("rich", obj.getInt("rich"));
			values.put("right_to_left", obj.getString("right_to_left"));

            if(obj.containsKey("font")){

                Object f = obj.get("font");
                if(f instanceof JSONObject){

                    JSONObject fo = (JSONObject)f;
                    boolean android = false;
                    // A missing platforms object, or a missing or non-Boolean android flag, throws
                    // here and leaves android false.
                    try
                    {
                        JSONObject p = (JSONObject)fo.get("platforms");
                        android = (Boolean) p.get("android");
                    } catch (Exception e){

                    }

                    if(android){

                        String id = fo.getString("id");
                        // save the font id to the volume table
                        values.put("font_id", id);
                    }
                }
            }



		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return values;
	}

}
