/*
 * The test builds the adapter over two Source objects and asks for row 0 with no view to recycle.
 * It then asks for row 1, passing row 0 back, and expects the same view rebound to the second
 * name.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvera.upnp.linn.service.Source;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A row of the renderer's source list: the layout the adapter inflates has the view it binds. */
@RunWith(RobolectricTestRunner.class)
public class SourceListAdapterTest {

    @Test
    public void rowShowsTheSourceNameAndIsRecycledForTheNextOne() {
        // A set-up activity gives the themed context the row layout is inflated with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Source> sources = new ArrayList<>(Arrays.asList(
                new Source("Playlist", "Playlist", "true", 0), new Source("Radio", "Radio", "true", 1)));
        SourceListAdapter adapter = new SourceListAdapter(activity, sources);
        FrameLayout parent = new FrameLayout(activity);

        // A null convertView makes the adapter inflate a new row.
        View row = adapter.getView(0, null, parent);
        assertEquals("Playlist", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // assertSame shows the passed-in row is reused instead of inflated again; its name text
        // must now read "Radio".
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("Radio", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }
}
