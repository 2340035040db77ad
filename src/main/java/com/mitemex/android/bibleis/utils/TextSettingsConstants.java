/*
 * Reads the text display settings (font name, font size and line height) from string-array
 * resources and the default shared preferences. The integers stored under "font" and "fontSize"
 * are indexes into resource arrays. FontSize_Values and LineHeight_Values are read in parallel, so
 * the entries at one index form one size choice. getFontSizeValues without an index first resolves
 * the stored index, then hands it to the indexed overload, which fills a FontSizeValues holder.
 */
package com.mitemex.android.bibleis.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mitemex.android.bibleis.R;

public class TextSettingsConstants
{
	/**
	 * Holds the raw resource strings for one size index. Either field stays null when the index is
	 * past the end of its array.
	 */
	public static class FontSizeValues
	{
		public String font_size = null;
		public String line_height = null;
	}
	
	public static String getFontNameFromPosition(Context context, int position)
	{
		if (context != null)
		{
			String[] names = context.getResources().getStringArray(R.array.FontName_Entries);
			
			if (names != null)
			{
				if (position >= 0 && position < names.length)
				{
					return names[position];
				}
			}
		}
		return null;
	}
	
	public static int getFontSizeFromPosition(Context context, int position)
	{
		String[] values = context.getResources().getStringArray(R.array.FontSize_Values);
		
		if (values != null)
		{
			if (position < values.length)
			{
				String data = values[position];
				
				if (data != null)
				{
					// Only entries with a "px" suffix are parsed. For example, "18px" becomes 18,
					// while an entry without the suffix or with non-numeric text falls through to
					// the default of 16.
					if (data.contains("px"))
					{
						data = data.replace("px", "");
						
						try
						{
							return Integer.parseInt(data);
						}
						catch (Exception e) {}
					}
				}
			}
		}
		return 16;
	}
	
	public static int getCurrentFontSize(Context context)
	{
		if (context != null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// Returns the stored index, or -1 when none is saved or the context is null, so
			// callers can tell an unset size apart from index 0.
			return settings.getInt("fontSize", -1);
		}
		return -1;
	}
	
	public static String getCurrentFontName(Context context)
	{
		if (context != null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			int index = settings.getInt("font", 0);
			// The stored index is looked up in FontName_Assets, while getFontNameFromPosition uses
			// FontName_Entries. The same index therefore yields an asset name here and a display
			// entry there.
			String[] names = context.getResources().getStringArray(R.array.FontName_Assets);

			if (names != null)
			{
				if (index >= 0 && index < names.length)
				{
					return names[index];
				}
			}
		}
		return null;
	}
	
	/**
	 * Return the font size and line height for the font size selected by the user. If no value has been chosen,
	 * or the API level is below 11, the first entry is used.
	 */
	public static FontSizeValues getFontSizeValues(Context context)
	{
		int ui_font_size_index = getCurrentFontSize(context);
		
		// Mapping -1 to 0 stops the indexed overload from reading a negative array index.
		if (ui_font_size_index < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ui_font_size_index = 0;
		
		return getFontSizeValues(context, ui_font_size_index);
	}
	
	/**
	 * Return the font size and line height at the given font size index. Values out of range are left null.
	 */
	public static FontSizeValues getFontSizeValues(Context context, int font_size_index)
	{
		FontSizeValues fsv = new FontSizeValues();
		
		String[] font_values = context.getResources().getStringArray(R.array.FontSize_Values);
		if (font_values != null)
		{
			if (font_size_index < font_values.length)
			{
				fsv.font_size = font_values[font_size_index];
			}
		}
		String[] line_values = context.getResources().getStringArray(R.array.LineHeight_Values);
		if (line_values != null)
		{
			if (font_size_index < line_values.length)
			{
				fsv.line_height = line_values[font_size_index];
			}
		}
		return fsv;
	}
}
