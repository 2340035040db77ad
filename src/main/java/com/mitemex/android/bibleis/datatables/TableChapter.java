/*
 * Names and defines a per-volume chapter table, one per eight-character dam_id prefix, holding
 * chapter data as text rows.
 */
package com.mitemex.android.bibleis.datatables;

public class TableChapter
{
	private String m_name_root = "chapter_table_";
	private String m_dam_id = "";

	public TableChapter(String dam_id)
	{
		// Ids that are null or shorter than 8 characters all map to the same table,
		// "chapter_table_".
		if ((dam_id != null) && (dam_id.length() > 7))
		{
			// Use only the first 8 letters of the dam_id for the name
			m_dam_id = dam_id.substring(0, 8);
		}
	}

	public String createString()
	{
		String create = "create table IF NOT EXISTS " + name()
				+ " (_id integer primary key autoincrement, " + "dam_id text not null, " + "book_id text, "
				+ "chapter_data text);";

		return create;
	}

	public String name()
	{
		return m_name_root + m_dam_id;
	}

}
