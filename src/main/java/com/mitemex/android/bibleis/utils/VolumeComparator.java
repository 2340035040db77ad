/*
 * Orders volumes by version code, with the version derived from one fixed default id placed ahead
 * of all others. For example, if D is that default code, comparing D with any other code gives -1,
 * so D sorts first. Two non-default codes, or two equal to D, compare alphabetically.
 */
package com.mitemex.android.bibleis.utils;

import com.mitemex.android.bibleis.dataclasses.Volume;

import java.util.Comparator;

public class VolumeComparator implements Comparator<Volume>
{
	private String m_default_version = null;
	
	public VolumeComparator()
	{
		String default_dam_id = "ENGESVN2ET";
		
		m_default_version = Volume.getVersionCodeFromDamId(default_dam_id);
	}
	
	@Override
	public int compare(Volume lhs, Volume rhs)
	{
		int result = 0;
		
		// Any exception, such as a null version code, is logged, and the pair is treated as equal
		// with a result of 0.
		try
		{
			String compare_lhs = lhs.getVersionCode();
			String compare_rhs = rhs.getVersionCode();
			
			if (m_default_version != null && compare_rhs.equals(m_default_version) && !compare_lhs.equals(m_default_version))
			{
				result = 1;
			}
			else if (m_default_version != null && compare_lhs.equals(m_default_version) && !compare_rhs.equals(m_default_version))
			{
				result = -1;
			}
			else
			{
				result = compare_lhs.compareTo(compare_rhs);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
