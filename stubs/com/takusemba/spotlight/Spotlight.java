// Stand-in for Spotlight 1.x (com.takusemba.spotlight; 1.x is not served and 2.x has another
// API): lays a dimmed overlay over the activity with a hole at each target in turn, its title and
// description beside it. While closing on outside touches is set, a touch ends the current target
// and moves on to the next; after the last one the overlay is removed.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.takusemba.spotlight.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Spotlight {
    private final Activity activity;
    private int overlayColorRes;
    private TimeInterpolator interpolator;
    private final List<SimpleTarget> targets = new ArrayList<>();
    private boolean closedOnTouchedOutside;
    private Overlay overlay;
    private int current = -1;

    private Spotlight(Activity activity) {
        this.activity = activity;
    }

    public static Spotlight with(Activity activity) {
        return new Spotlight(activity);
    }

    public Spotlight setOverlayColor(int colorRes) {
        this.overlayColorRes = colorRes;
        return this;
    }

    public Spotlight setAnimation(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public Spotlight setTargets(SimpleTarget... targets) {
        this.targets.clear();
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    public Spotlight setClosedOnTouchedOutside(boolean closedOnTouchedOutside) {
        this.closedOnTouchedOutside = closedOnTouchedOutside;
        return this;
    }

    public void start() {
        if (overlay != null || targets.isEmpty())
            return;
        overlay = new Overlay(activity);
        overlay.color = overlayColorRes != 0 ? activity.getResources().getColor(overlayColorRes, activity.getTheme()) : 0xcc000000;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setInterpolator(interpolator).start();
        next();
    }

    private void next() {
        if (current >= 0) {
            SimpleTarget ended = targets.get(current);
            if (ended.getListener() != null)
                ended.getListener().onEnded(ended);
        }
        current++;
        if (current >= targets.size()) {
            remove();
            return;
        }
        SimpleTarget target = targets.get(current);
        // The hole is drawn at full size at once and the interpolator only times the overlay's
        // fade-in, while the library animates each target open and closed over a set duration.
        overlay.show(target);
        if (target.getListener() != null)
            target.getListener().onStarted(target);
    }

    public void closeSpotlight() {
        if (overlay == null)
            return;
        if (current >= 0 && current < targets.size()) {
            SimpleTarget ended = targets.get(current);
            if (ended.getListener() != null)
                ended.getListener().onEnded(ended);
        }
        current = targets.size();
        remove();
    }

    /**
     * The overlay leaves at once here, where the library first fades it out and only then removes
     * it from the window.
     */
    private void remove() {
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    private class Overlay extends FrameLayout {
        int color;
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final LinearLayout texts;
        private final TextView title;
        private final TextView description;
        private SimpleTarget target;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(24);
            description = new TextView(context);
            description.setTextColor(Color.WHITE);
            texts.addView(title);
            texts.addView(description);
            addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }

        void show(SimpleTarget target) {
            this.target = target;
            title.setText(target.getTitle());
            description.setText(target.getDescription());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            texts.setPadding(padding, padding, padding, padding);
            // text below the hole when the target is in the upper half, above it otherwise
            float half = target.getShape().getHeight() / 2f;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            LayoutParams params = (LayoutParams) texts.getLayoutParams();
            if (target.getPoint().y < screenHeight / 2f) {
                params.gravity = Gravity.TOP;
                params.topMargin = (int) (target.getPoint().y + half);
                params.bottomMargin = 0;
            } else {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = (int) (screenHeight - target.getPoint().y + half);
                params.topMargin = 0;
            }
            texts.setLayoutParams(params);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(color);
            if (target != null)
                target.getShape().draw(canvas, target.getPoint(), clear);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && closedOnTouchedOutside)
                next();
            return true;
        }
    }
}
