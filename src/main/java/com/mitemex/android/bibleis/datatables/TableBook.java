/*
 * Builds the name and CREATE statement of a per-volume book table, keyed by the first eight
 * characters of a dam_id.
 */
package com.mitemex.android.bibleis.datatables;

public class TableBook
{
	private String m_name_root = "book_table_";
	private String m_dam_id = "";

	public TableBook(String dam_id)
	{
		// A null id or one under 8 characters keeps the empty suffix, giving the bare name
		// "book_table_"; "ABCDEFGHIJ" gives "book_table_ABCDEFGH".
		if ((dam_id != null) && (dam_id.length() > 7))
		{
			// Use only the first 8 letters of the dam_id for the name
			m_dam_id = dam_id.substring(0, 8);
		}
	}

	public String createString()
	{
		String create = "create table IF NOT EXISTS " + name() + " (_id integer primary key autoincrement, " + "dam_id text not null, " + "book_id text, " + "book_name text, " + "book_order int, " + "number_of_chapters int, " + "chapters text);";

		return create;
	}

	public String name()
	{
		return m_name_root + m_dam_id;
	}
}
