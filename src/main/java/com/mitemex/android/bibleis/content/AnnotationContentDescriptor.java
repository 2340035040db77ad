package com.mitemex.android.bibleis.content;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Describes the content URIs for annotations. Match codes are 100 for the whole table and 200 for
 * a single annotation.
 */
public class AnnotationContentDescriptor {
	static final String AUTHORITY = "bibleis.annotations";
	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	public final static UriMatcher URI_MATCHER;

	// prepare the UriMatcher
	static {
	   URI_MATCHER = buildUriMatcher();
	}

	private static UriMatcher buildUriMatcher() {
		final int ANNOTATIONS = 100;
		final int ANNOTATION = 200;
		final String SLASH = "/";

		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI(AUTHORITY, "annotations", ANNOTATIONS);
		// "*" matches any text within one path segment, so "annotations/a/b" matches neither
		// pattern and returns NO_MATCH.
		matcher.addURI(AUTHORITY, "annotations" + SLASH + "*", ANNOTATION);
		// Form of the two URI's called:  addURI(String authority, String path, int code);
		// content://bibleis.annotations/annotations  Entire table
		// content://bibleis.annotations/annotations/* single annotation

		return matcher;
	}

}
