/*
 * A link span that draws links in the app's bible color without an underline and asks for
 * confirmation before opening most of them. The constructor decides once, from the URL text,
 * whether the warning applies. onClick then either opens the link directly or shows a two-button
 * dialog whose confirm button opens it through loadLink.
 */
package com.mitemex.android.bibleis.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.mitemex.android.bibleis.R;

import java.net.URI;
import java.net.URISyntaxException;

public class URLSpanNoUnderline extends URLSpan
{
	private String m_authority = null;
	/**
	 * Cleared only for URLs containing the text checked in the constructor. Every other URL keeps
	 * the warning, including a null or malformed one.
	 */
	private boolean m_show_warning = true;
	private Context m_context;
	
	public URLSpanNoUnderline(Context context, String url) 
	{
		super(url);
		if (url != null)
		{
			if (url.contains("bible.is"))
			{
				m_show_warning = false;
			}
			else
			{
				try
				{
					URI parsed_uri = new URI(url);
					
					String scheme = parsed_uri.getScheme();
					
					// The authority is recorded only for URLs whose scheme is exactly "bibleis";
					// for all others it stays null.
					if (scheme != null && scheme.equals("bibleis"))
					{
						m_authority = parsed_uri.getAuthority();
					}
				}
				catch (URISyntaxException e) 
				{
					e.printStackTrace();
				}
			}
		}
		m_context = context;
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
		
		if (m_context != null)
		{
			ds.setColor(m_context.getResources().getColor(R.color.bible));
		}
	}
	
	private void loadLink(View widget)
	{
		if (widget != null)
		{
			try
			{
				// URLSpan's own handling starts an activity for the URL. The catch keeps a failure
				// to open the link from propagating out of the dialog callback.
				super.onClick(widget);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(final View final_view)
	{
		if (m_show_warning)
		{
			// With no network, an error is shown and neither the dialog nor the link opens.
			if (GlobalResources.checkNetworkWithError(m_context))
			{
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						loadLink(final_view);
					}
					
				};
					
				AlertDialogStatic.showTwoButtonAlertDialogWithCallback(m_context,
						m_context.getString(R.string.warning), 
						m_context.getString(R.string.link_warning),
						m_context.getString(R.string.open),
						m_context.getString(R.string.cancel), callback);
			}
		}
		else
		{
			super.onClick(final_view);
		}
	}
}
