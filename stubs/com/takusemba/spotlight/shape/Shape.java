// Stand-in for Spotlight 1.x (com.takusemba.spotlight, not served): the hole cut into the overlay.
package com.takusemba.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public interface Shape {
    void draw(Canvas canvas, PointF point, Paint paint);

    int getHeight();
}
