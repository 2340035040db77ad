package com.mitemex.android.bibleis.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes a panel by animating its height. EXPAND grows the view from nothing to the
 * height in its LayoutParams (see setHeightForWrapContent); COLLAPSE shrinks it from its current
 * height to nothing and then hides it (GONE), giving the LayoutParams their height back.
 */
public class ExpandCollapseAnimation extends Animation {

	public enum AnimationType {
		EXPAND, COLLAPSE
	}

	private final View m_view;
	private final AnimationType m_type;
	private final int m_height;

	public ExpandCollapseAnimation(View view, int duration, AnimationType type) {
		m_view = view;
		m_type = type;
		setDuration(duration);

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (type == AnimationType.EXPAND) {
			m_height = params.height;
			// Starts at 1 pixel rather than 0: a view of height 0 may never be drawn, and then
			// its animation would not run.
			params.height = 1;
			view.setVisibility(View.VISIBLE);
		} else {
			m_height = (view.getHeight() > 0) ? view.getHeight() : params.height;
		}
		view.requestLayout();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = m_view.getLayoutParams();
		if (interpolatedTime < 1.0f) {
			float fraction = (m_type == AnimationType.EXPAND) ? interpolatedTime : 1.0f - interpolatedTime;
			params.height = Math.max(1, (int) (m_height * fraction));
		} else {
			params.height = m_height;
			if (m_type == AnimationType.COLLAPSE) {
				m_view.setVisibility(View.GONE);
			}
		}
		m_view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	/**
	 * Measures the height the view wants at the activity's full display width and stores it in
	 * the view's LayoutParams, where an EXPAND animation takes its target height from.
	 */
	public static void setHeightForWrapContent(Activity activity, View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int widthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);

		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = view.getMeasuredHeight();
		view.setLayoutParams(params);
	}
}
