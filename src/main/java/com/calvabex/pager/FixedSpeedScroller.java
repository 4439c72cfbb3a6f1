package com.calvabex.pager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A pager scroller whose page changes always take the same time, however far they travel.
 */
public class FixedSpeedScroller extends Scroller
{
	private static final int DURATION = 400;

	public FixedSpeedScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
