/*
 * Container built from "separator/" plus the title lowercased in Locale.US, keeping the title as
 * given.
 */
package com.evvera.upnp.utils.didl;

import java.util.Locale;

public class SeparatorContainer extends DIDLContainer
{
    public SeparatorContainer(String title) {
        super("separator/" + title.toLowerCase(Locale.US));
        _title = title;
    }
}
