/*
 * Stand-in for the UDN factory of the UPnP stack's Android layer: jUPnP's
 * UDN.uniqueSystemIdentifier refuses to run on Android (and so under Robolectric), having no stable
 * host identity there. The app's salts are unique per installation or per device already, so the
 * UDN is derived from the salt alone: the same salt always gives the same UDN.
 */
package org.jupnp.android;

import org.jupnp.model.types.UDN;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AndroidUDN {

    public static UDN uniqueSystemIdentifier(String salt) {
        return new UDN(UUID.nameUUIDFromBytes(salt.getBytes(StandardCharsets.UTF_8)));
    }
}
