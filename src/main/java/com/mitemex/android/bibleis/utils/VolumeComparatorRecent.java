package com.mitemex.android.bibleis.utils;

import com.mitemex.android.bibleis.dataclasses.Volume;

import java.util.Comparator;

public class VolumeComparatorRecent implements Comparator<Volume>
{
	@Override
	public int compare(Volume lhs, Volume rhs)
	{
		int result = 0;
		
		try
		{
			String compare_lhs = lhs.getVersionCode();
			String compare_rhs = rhs.getVersionCode();
			
			// The arguments are swapped so that larger last_opened values sort first. When either
			// value is null, or both are equal, the pair falls back to version code order.
			if (lhs.last_opened != null && rhs.last_opened != null && 
				!lhs.last_opened.equals(rhs.last_opened))
			{
				result = rhs.last_opened.compareTo(lhs.last_opened);
			}
			else
			{
				result = compare_lhs.compareTo(compare_rhs);
			}
		}
		catch (Exception e)
		{
			// Any exception yields 0, so the pair counts as equal.
			e.printStackTrace();
		}
		
		return result;
	}
}
