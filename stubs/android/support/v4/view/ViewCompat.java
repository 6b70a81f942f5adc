// Stand-in for the two methods of the old support library's ViewCompat that Iconify 2.2.2 calls
// (com.android.support:support-v4 is not served). Both hand on to the platform View API.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
