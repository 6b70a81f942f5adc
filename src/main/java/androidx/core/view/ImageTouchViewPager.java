package androidx.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * The image viewer's pager. A zoomed-in picture is panned by a drag until its edge is reached;
 * only then does the drag turn the page. The pager also shows or hides the system bars over the
 * pictures.
 */
public class ImageTouchViewPager extends JazzyViewPager {

    private static final int HIDDEN_NAV_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    private boolean navVisible = true;

    public ImageTouchViewPager(Context context) {
        super(context);
    }

    public ImageTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch)
            return ((ImageViewTouch) v).canScroll(dx);
        return super.canScroll(v, checkV, dx, x, y);
    }

    public void setNavVisibility(boolean visible) {
        navVisible = visible;
        setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : HIDDEN_NAV_FLAGS);
    }

    public boolean isNavVisible() {
        return navVisible;
    }

    public void toggleNavVisibility() {
        setNavVisibility(!navVisible);
    }
}
