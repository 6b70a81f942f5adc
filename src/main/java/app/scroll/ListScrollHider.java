/*
 * Hides or shows a view as an attached list or grid scrolls one row at a time, and keeps the
 * list's bottom padding in step. attach wraps the scroll listener and forwards every callback to
 * an optional scrollListener. applyVisibility changes the view and the padding together, and
 * setEnabled and enable turn the behaviour off and on.
 */
package app.scroll;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;

import java.util.logging.Logger;

public class ListScrollHider {

    private final static Logger LOG = Logger.getLogger(ListScrollHider.class.getName());

    final View view;
    int lastDirection = 0;
    boolean enabled = true;
    OnScrollListener scrollListener;
    AbsListView listView;

    public ListScrollHider(View view) {
        this.view = view;
        // Measured once up front so getMeasuredHeight can serve as the bottom padding in
        // applyVisibility.
        this.view.measure(0,0);
    }

    public void attach(final AbsListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(new OnScrollListener() {
            int lastFirstVisibleItem;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // A grid moves its first visible position by a whole row of columns at a time, so
                // a one-row step equals the column count.
                int offset = 1;
                if (listView instanceof GridView) {
                    offset = ((GridView) listView).getNumColumns();
                }
                // Example: with 3 columns, 6 to 9 is a forward step that shows the view, 9 to 6
                // hides it, and 6 to 12 is ignored though still recorded.
                if (enabled && (Math.abs(lastFirstVisibleItem - firstVisibleItem) == offset)) {
                    int direction = firstVisibleItem < lastFirstVisibleItem ? -1 : 1;

                    // Acts only on direction changes, so repeated steps the same way do not
                    // reapply visibility.
                    if (direction != lastDirection) {
                        lastDirection = direction;
                        if (direction == -1) {
                            applyVisibility(View.GONE);
                        } else {
                            applyVisibility(View.VISIBLE);
                        }
                    }
                }
                lastFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }
        });
    }


    public void enable() {
        setEnabled(true);
        applyVisibility(View.VISIBLE);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Clearing lastDirection makes the next qualifying step apply its visibility, even in the
        // same direction as before.
        lastDirection = 0;

        if (!enabled) {
            applyVisibility(View.GONE);
        }

    }


    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void applyVisibility(int newVisibility) {
        view.setVisibility(newVisibility);
        if (listView != null) {
            // When shown, the bottom padding equals the view's height and clipping is off so
            // content can draw into the padding; when gone, the padding is 0 and clipping is on.
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), newVisibility == View.GONE ? 0 : view.getMeasuredHeight());
            listView.setClipToPadding(newVisibility == View.GONE ? true : false);
        }
    }
}
