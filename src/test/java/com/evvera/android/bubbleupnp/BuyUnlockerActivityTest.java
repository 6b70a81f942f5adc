package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase screen lists the licence's benefits and, unlicensed, offers the store. */
@RunWith(RobolectricTestRunner.class)
public class BuyUnlockerActivityTest {

    @Test
    public void listsBenefitsAndOffersTheStore() {
        BuyUnlockerActivity activity = Robolectric.buildActivity(BuyUnlockerActivity.class).setup().get();

        assertFalse(BubbleUpnpApp.getInstance().isFallbackAllowed());
        ListView list = activity.findViewById(R.id.list);
        assertEquals(activity.getResources().getStringArray(R.array.buy_license_list_text).length, list.getAdapter().getCount());
        // No store app is installed here: the button offers to install the Amazon Appstore.
        String button = ((Button) activity.findViewById(R.id.button)).getText().toString();
        assertTrue(button, button.contains(activity.getString(R.string.amazon_appstore)));
    }
}
