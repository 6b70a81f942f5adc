/*
 * An image view whose layout requests stop at itself, so changing its image never starts a new
 * measure pass; its size stays as last laid out.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewNoRequestLayout extends AppCompatImageView
{

	public ImageViewNoRequestLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// layout requests are deliberately ignored
	@Override
	public void requestLayout()
	{
	}
}
