// Stand-in for the trakt-java fork com.dravonex.trakt5 (no registry serves the fork; trakt-java
// 5.2.1 is served): search result types, written as the API spells them.
package com.dravonex.trakt5.enums;

public enum Type {
    MOVIE("movie"),
    SHOW("show"),
    EPISODE("episode");

    private final String value;

    Type(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
