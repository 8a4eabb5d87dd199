package com.nortarex.badge.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A small count badge drawn over one tab of a TabWidget. The tab view is moved into a FrameLayout
 * that takes its place in the TabWidget, and the badge sits in that frame above the tab.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private static final int[] GRAVITIES = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, TabWidget target, int tabIndex) {
		super(context);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#CCFF0000"));
		background.setCornerRadius(20);
		setBackground(background);
		setVisibility(View.GONE);

		View tab = target.getChildTabViewAt(tabIndex);
		if (tab == null) {
			// the tab has no indicator view in the widget: nothing to draw the badge on
			return;
		}
		int index = target.indexOfChild(tab);
		ViewGroup.LayoutParams tabParams = tab.getLayoutParams();
		target.removeView(tab);
		FrameLayout container = new FrameLayout(context);
		target.addView(container, index, tabParams);
		container.addView(tab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this);
	}

	public void setBadgePosition(int layoutPosition) {
		badgePosition = layoutPosition;
	}

	public void show() {
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, GRAVITIES[badgePosition - 1]));
		setVisibility(View.VISIBLE);
	}

	// Shows the new count, or hides the badge when there is nothing unread.
	public void setString(String count) {
		setText(count);
		if (count.equals("0")) {
			setVisibility(View.GONE);
		} else {
			show();
		}
	}
}
