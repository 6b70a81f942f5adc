/*
 * Tests strings against a condition and exposes a name for that condition.
 */
package com.evvera.android.utils;

public interface NameMatcher {
    public boolean matches(String s);
    public String getName();
}
