/*
 * Stand-in for the setter of a range's maximum that the app's UPnP stack build had on
 * StateVariableAllowedValueRange (jUPnP keeps the bounds final): it overwrites the bound in place,
 * so descriptors and range checks of the state variable use the new maximum.
 */
package org.jupnp.model.meta;

import java.lang.reflect.Field;

public class StateVariableAllowedValueRanges {

    public static void setMaximum(StateVariableAllowedValueRange range, long maximum) {
        try {
            Field field = StateVariableAllowedValueRange.class.getDeclaredField("maximum");
            field.setAccessible(true);
            field.setLong(range, maximum);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set the maximum of " + range, e);
        }
    }
}
