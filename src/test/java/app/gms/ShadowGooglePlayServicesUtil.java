package app.gms;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Google Play services check: the services answer as present and up to date. */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
