// Stand-in for Spotlight 1.x (com.takusemba.spotlight, not served): a highlighted point with a
// shape, a title and a description.
package com.takusemba.spotlight.target;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;

import com.takusemba.spotlight.OnTargetStateChangedListener;
import com.takusemba.spotlight.shape.Circle;
import com.takusemba.spotlight.shape.Shape;

public class SimpleTarget {
    final PointF point;
    final Shape shape;
    final CharSequence title;
    final CharSequence description;
    final OnTargetStateChangedListener<SimpleTarget> listener;

    SimpleTarget(PointF point, Shape shape, CharSequence title, CharSequence description,
                 OnTargetStateChangedListener<SimpleTarget> listener) {
        this.point = point;
        this.shape = shape;
        this.title = title;
        this.description = description;
        this.listener = listener;
    }

    public PointF getPoint() {
        return point;
    }

    public Shape getShape() {
        return shape;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public OnTargetStateChangedListener<SimpleTarget> getListener() {
        return listener;
    }

    public static class Builder {
        private final Activity activity;
        private PointF point = new PointF();
        private Shape shape = new Circle(100f);
        private CharSequence title;
        private CharSequence description;
        private OnTargetStateChangedListener<SimpleTarget> listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The centre of the view, in window coordinates. */
        public Builder setPoint(View view) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            point = new PointF(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
            return this;
        }

        public Builder setShape(Shape shape) {
            this.shape = shape;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setOnSpotlightStartedListener(OnTargetStateChangedListener<SimpleTarget> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike Spotlight, whose build inflates an overlay view from the activity and sets the
         * title and description in it, this stub builds no view and leaves the activity unused.
         */
        public SimpleTarget build() {
            return new SimpleTarget(point, shape, title, description, listener);
        }
    }
}
