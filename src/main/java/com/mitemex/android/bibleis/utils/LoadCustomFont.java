package com.mitemex.android.bibleis.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitemex.android.bibleis.dataclasses.Font;

import java.io.File;

/**
 * Custom fonts of versions whose script needs one: downloading the font file and applying a
 * typeface to a view tree.
 */
public class LoadCustomFont {

	/**
	 * Applies the typeface to every TextView (buttons and edit fields included) under root.
	 */
	public static void setFont(ViewGroup root, Typeface tf) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(tf);
			} else if (child instanceof ViewGroup) {
				setFont((ViewGroup) child, tf);
			}
		}
	}

	/**
	 * Downloads the font file of a version (the fonts table's url + file) to the font's file path
	 * under the web assets folder. A null font downloads nothing. Subclasses carry on from
	 * doInBackground and AsyncTask's onPostExecute.
	 */
	public static class DownloadFont extends AsyncTask<Font, Void, Void> {

		protected Context m_context = null;

		public DownloadFont(Context context) {
			m_context = context;
		}

		@Override
		protected Void doInBackground(Font... fonts) {
			Font font = (fonts != null && fonts.length > 0) ? fonts[0] : null;
			if (font == null) {
				return null;
			}

			String url = font.getFontUrl();
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += font.getFontFileName();

			// A partial file would pass for the installed font (TableFonts.checkFont), so
			// downloadFile deletes it on failure.
			File file = new File(font.getFontFilePath());
			GlobalResources.downloadFile(url, file.getName(), file.getParent() + "/",
					new GlobalResources.ProgressCallback(), m_context);
			return null;
		}
	}
}
