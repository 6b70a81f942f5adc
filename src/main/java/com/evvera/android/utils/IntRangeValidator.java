/*
 * Checks typed text against an inclusive whole-number range and gives the message that states that
 * range.
 */
package com.evvera.android.utils;

import java.util.Locale;

/**
 * Accepts a whole number from min to max, both included.
 */
public class IntRangeValidator {

    private final int min;
    private final int max;

    public IntRangeValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean isValid(String value) {
        try {
            // Surrounding spaces are trimmed; empty, non-numeric or overflowing text throws and
            // counts as invalid, e.g. with 1 to 10, " 7 " passes and "11" fails.
            int n = Integer.parseInt(value.trim());
            return n >= min && n <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getErrorMessage() {
        return String.format(Locale.getDefault(), "Enter a number from %d to %d", min, max);
    }
}
