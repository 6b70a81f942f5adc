package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Stand-in for Play services' CastDevice (the Play services app can't be had here): a Cast device
 * as Play services describe it in a MediaRouter route's extras (its id, names, address, Cast v2
 * port, capabilities, and whether it is on the local network or reached as a guest).
 */
public class CastDevice implements Serializable {
    public static final int CAPABILITY_VIDEO_OUT = 1;
    public static final int CAPABILITY_VIDEO_IN = 2;
    public static final int CAPABILITY_AUDIO_OUT = 4;
    public static final int CAPABILITY_AUDIO_IN = 8;
    static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    final String deviceId, friendlyName, modelName, deviceVersion;
    final InetAddress address;
    final int servicePort, capabilities;
    final boolean onLocalNetwork;

    public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion, InetAddress address,
                      int servicePort, int capabilities, boolean onLocalNetwork) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.deviceVersion = deviceVersion;
        this.address = address;
        this.servicePort = servicePort;
        this.capabilities = capabilities;
        this.onLocalNetwork = onLocalNetwork;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() { return deviceId; }
    public String getFriendlyName() { return friendlyName; }
    public String getModelName() { return modelName; }
    public String getDeviceVersion() { return deviceVersion; }
    public InetAddress getInetAddress() { return address; }
    public int getServicePort() { return servicePort; }
    public boolean hasCapability(int capability) { return (capabilities & capability) == capability; }
    public boolean isOnLocalNetwork() { return onLocalNetwork; }

    @Override
    public String toString() {
        return String.format("\"%s\" (%s)", friendlyName, deviceId);
    }
}
