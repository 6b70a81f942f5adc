/*
 * ImageViewTouch variant that reports each zoom change to one optional listener and exposes
 * setMinScale and zoomTo as public methods.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;

public class ImageViewTouchOnZoom extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnZoomListener {
        void onZoom(float zoom);
    }

    OnZoomListener zoomListener;

    public ImageViewTouchOnZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (zoomListener != null)
            zoomListener.onZoom(scale);
    }

    /**
     * Public here: the image pager sets the fitted scale as the minimum and zooms to it.
     */
    @Override
    public void setMinScale(float scale) {
        super.setMinScale(scale);
    }

    @Override
    public void zoomTo(float scale) {
        super.zoomTo(scale);
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null turns notification
     * off.
     */
    public void setOnZoomListener(OnZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }
}
