/*
 * Holds a book entry with a name, book and dam ids, an order number and chapter data. It can be
 * built empty, copied from another Book, or converted from the dbt model Book. compareTo puts
 * books whose edition letter is O or P ahead of N books, then orders by number.
 */
package com.mitemex.android.bibleis.dataclasses;

public class Book implements Comparable<Book> {
	public String name;
	public String book_id;
    public String dam_id;
	public int number;
	public int chapterCount;
    public String chapters;
    
	public Book() {

	}
	
	public Book(Book book) {
		name = book.name;
		book_id = book.book_id;
        dam_id = book.dam_id;
		number = book.number;
		chapters = book.chapters;
		chapterCount = book.chapterCount;
	}

    public Book(com.mitemex.dbt.model.Book book) {
        name = book.getBookName();
        book_id = book.getBookId();
        dam_id = book.getDamId();
        chapters = book.getChapterList();
        chapterCount = (int)book.getNumberOfChapters();
        number = book.getBookOrder();
    }

    /**
     * Returns the seventh character of dam_id, so "ENGESVO2ET" gives "O". A null id, or one of six
     * characters or fewer, gives "" and so takes no part in the O/P-before-N rule.
     */
    public String getEdition() {
        if (dam_id == null || dam_id.length() <= 6)
            return "";
        else
            return String.valueOf(dam_id.charAt(6));
    }

    @Override
    public String toString() {
        return dam_id + " " + book_id;
    }

    /**
     * Compares name, book_id, dam_id, number and chapterCount. The chapters string is ignored.
     */
    @Override
    public boolean equals(Object object) {
        if (! (object instanceof Book))
            return false;
        Book other = (Book)object;
        return (other.name.equals(name) &&
                other.book_id.equals(book_id) &&
                other.dam_id.equals(dam_id) &&
                other.number == number &&
                other.chapterCount == chapterCount);
    }

	/**
	 * Two books with the same edition letter, or with letters outside O, P and N, are ordered by
	 * number alone.
	 */
	@Override
	public int compareTo(Book another) {
        String text = getEdition();
        String alternate = another.getEdition();
        if ((text.equals("O") || text.equals("P")) && alternate.equals("N"))
            return -1;
        else if (text.equals("N") && (alternate.equals("O") || alternate.equals("P")))
            return 1;
        else if (number < another.number)
            return -1;
        else if (number > another.number)
            return 1;
        else
            return 0;
	}
}
