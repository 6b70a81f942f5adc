// Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager), a ViewPager with animated page
// transitions; no registry serves it. The pages are turned, scaled, moved and faded by a page
// transformer as they scroll, one way per transition effect.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
    }

    private static final float ZOOM_MAX = 0.5f;
    private static final float ROTATION_MAX = 15.0f;

    private TransitionEffect effect = TransitionEffect.Standard;
    private boolean fadeEnabled;
    private final SparseArray<Object> objects = new SparseArray<>();

    public JazzyViewPager(Context context) {
        this(context, null);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        // Only the attributes understood by ViewPager are used here. The library also reads its
        // own XML attributes, such as the transition style and fading, so in this stub the effect
        // and fading come only from setTransitionEffect and setFadeEnabled.
        super(context, attrs);
        // The animation runs through a page transformer on every page. The objects stored by
        // setObjectForPosition are only kept for getObjectForPosition and do not affect the
        // animation, while the library finds the views to animate from those stored objects.
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                animate(page, position);
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public boolean getFadeEnabled() {
        return fadeEnabled;
    }

    /** The adapter tells which page object stands at a position; null forgets it. */
    public void setObjectForPosition(Object obj, int position) {
        if (obj == null)
            objects.remove(position);
        else
            objects.put(position, obj);
    }

    public Object getObjectForPosition(int position) {
        return objects.get(position);
    }

    /**
     * position is the page's place relative to the shown one: 0 shown, -1 one page to the left,
     * 1 one page to the right; between them while scrolling.
     */
    private void animate(View page, float position) {
        reset(page);
        float offset = Math.max(-1f, Math.min(1f, position));
        int width = page.getWidth();
        int height = page.getHeight();
        if (Math.abs(position) < 1f) {
            switch (effect) {
                case Standard:
                    break;
                case Tablet:
                    page.setPivotX(width * 0.5f);
                    page.setPivotY(height * 0.5f);
                    page.setRotationY(-30f * offset);
                    break;
                case CubeIn:
                    page.setPivotX(offset > 0 ? 0 : width);
                    page.setPivotY(height * 0.5f);
                    page.setRotationY(-90f * offset);
                    break;
                case CubeOut:
                    page.setPivotX(offset < 0 ? width : 0);
                    page.setPivotY(height * 0.5f);
                    page.setRotationY(90f * offset);
                    break;
                case FlipVertical:
                    flip(page, offset, true);
                    break;
                case FlipHorizontal:
                    flip(page, offset, false);
                    break;
                case Stack:
                    if (offset > 0)
                        page.setTranslationX(-width * offset);
                    break;
                case ZoomIn:
                case ZoomOut:
                    float scale = effect == TransitionEffect.ZoomIn
                            ? ZOOM_MAX + (1 - ZOOM_MAX) * (1 - Math.abs(offset))
                            : 1 + ZOOM_MAX * Math.abs(offset);
                    page.setPivotX(width * 0.5f);
                    page.setPivotY(height * 0.5f);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    break;
                case RotateUp:
                case RotateDown:
                    float rotation = ROTATION_MAX * offset * (effect == TransitionEffect.RotateUp ? -1 : 1);
                    page.setPivotX(width * 0.5f);
                    page.setPivotY(effect == TransitionEffect.RotateUp ? 0 : height);
                    page.setRotation(rotation);
                    break;
                case Accordion:
                    page.setPivotX(offset < 0 ? width : 0);
                    page.setScaleX(1 - Math.abs(offset));
                    break;
            }
            if (fadeEnabled)
                page.setAlpha(1 - Math.abs(offset));
        }
    }

    private static void flip(View page, float offset, boolean vertical) {
        // The page turns on itself, staying in place, and is hidden once it faces away.
        page.setTranslationX(-page.getWidth() * offset);
        if (vertical)
            page.setRotationX(180f * offset);
        else
            page.setRotationY(180f * offset);
        page.setVisibility(Math.abs(offset) > 0.5f ? View.INVISIBLE : View.VISIBLE);
    }

    private static void reset(View page) {
        page.setVisibility(View.VISIBLE);
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setRotation(0f);
        page.setRotationX(0f);
        page.setRotationY(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
    }
}
