// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): the level of detail asked for, written as the API spells it.
package com.dravonex.trakt5.enums;

public enum Extended {
    DEFAULT_MIN("min");

    private final String value;

    Extended(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
