// Stand-in for Spotlight 1.x (com.takusemba.spotlight, not served): called when a target starts
// and ends being highlighted.
package com.takusemba.spotlight;

public interface OnTargetStateChangedListener<T> {
    void onStarted(T target);

    void onEnded(T target);
}
