package com.mitemex.android.bibleis.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that is locked in place while disabled: it neither scrolls nor takes
 * over touches, but its rows still get them (the browse screen's expanded book has its own
 * scrolling chapter grid and a label that collapses it). setEnabled(true) unlocks it.
 */
public class LockingExpandableListView extends ExpandableListView {

	public LockingExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
