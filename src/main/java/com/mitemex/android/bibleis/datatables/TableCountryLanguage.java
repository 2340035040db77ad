/*
 * Converts one country-language JSON object into a ContentValues row, copying ten text fields
 * under keys matching their JSON names.
 */
package com.mitemex.android.bibleis.datatables;

import android.content.ContentValues;

import org.json.simple.JSONObject;

public class TableCountryLanguage
{
	public static ContentValues getContentValues(JSONObject obj)
	{
		// A null object yields null rather than an empty row.
		ContentValues values = null;
		if (obj != null)
		{
			try
			{
				// The row is created before any field is read, so an exception partway is printed
				// and the fields copied so far are returned, not null.
				values = new ContentValues();

				String lang_name = obj.getString("lang_name");
				// A null result from getString is stored as an empty string, so all ten keys are
				// present whenever every read succeeds.
				values.put("lang_name", lang_name == null ? "" : lang_name);

				String lang_code = obj.getString("lang_code");
				values.put("lang_code", lang_code == null ? "" : lang_code);

				String version_name = obj.getString("version_name");
				values.put("version_name", version_name == null ? "" : version_name);

				String region = obj.getString("region");
				values.put("region", region == null ? "" : region);

				String country_primary = obj.getString("country_primary");
				values.put("country_primary", country_primary == null ? "" : country_primary);

				String country_image = obj.getString("country_image");
				values.put("country_image", country_image == null ? "" : country_image);

				String iso_language_code = obj.getString("iso_language_code");
				values.put("iso_language_code", iso_language_code == null ? "" : iso_language_code);

				String regional_lang_name = obj.getString("regional_lang_name");
				values.put("regional_lang_name", regional_lang_name == null ? "" : regional_lang_name);

				String family_id = obj.getString("family_id");
				values.put("family_id", family_id == null ? "" : family_id);

				String primary_country_name = obj.getString("primary_country_name");
				values.put("primary_country_name", primary_country_name == null ? "" : primary_country_name);


			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return values;
	}
}
