package playservices;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Cast route provider of the Play services app (which can't be had here): it
 * publishes a MediaRouter route for each Cast device it knows of, with the CastDevice in the
 * route's extras, under the Cast category and the receiver-application categories that the
 * app's discovery requests ask for. Added to an app's MediaRouter (addProvider), as Play services
 * are to each app's. Used on the main thread.
 */
public class CastRouteProvider extends MediaRouteProvider {
    final Map<String, CastDevice> devices = new LinkedHashMap<>();

    public CastRouteProvider(Context context) {
        super(context);
    }

    /** Play services' provider, added to the app's router. */
    public static CastRouteProvider install(Context context) {
        CastRouteProvider provider = new CastRouteProvider(context);
        MediaRouter.getInstance(context).addProvider(provider);
        return provider;
    }

    /** A Cast device comes within reach. */
    public void addDevice(CastDevice device) {
        devices.put(device.getDeviceId(), device);
        publishRoutes();
    }

    /** A Cast device goes. */
    public void removeDevice(CastDevice device) {
        devices.remove(device.getDeviceId());
        publishRoutes();
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        publishRoutes();
    }

    void publishRoutes() {
        MediaRouteDiscoveryRequest request = getDiscoveryRequest();
        MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
        for (CastDevice device : devices.values()) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CastMediaControlIntent.CATEGORY_CAST);
            if (request != null)
                for (String category : request.getSelector().getControlCategories())
                    if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST + "/"))
                        filter.addCategory(category);
            Bundle extras = new Bundle();
            device.putInBundle(extras);
            descriptor.addRoute(new MediaRouteDescriptor.Builder(device.getDeviceId(), device.getFriendlyName())
                    .setDescription(device.getModelName())
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setExtras(extras)
                    .setEnabled(true)
                    .build());
        }
        setDescriptor(descriptor.build());
    }
}
