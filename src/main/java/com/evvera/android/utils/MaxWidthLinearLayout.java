/*
 * A LinearLayout capped at a maximum width read from its XML attributes, applied by narrowing the
 * width measure spec before measuring.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout
{
	private final int maxWidth;

	public MaxWidthLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.ATTRS);
		// Without the attribute the cap is Integer.MAX_VALUE, which never applies.
		maxWidth = a.getDimensionPixelSize(ResourceIds.DEFAULT_VALUE, Integer.MAX_VALUE);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// For example, a cap of 600 and a spec size of 1080 give 600 with the same mode; a cap of
		// zero or below is ignored.
		if (maxWidth > 0 && maxWidth < width) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
