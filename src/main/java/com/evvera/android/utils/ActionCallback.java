/*
 * Callback that receives a popup menu together with a target object and a parameter.
 */
package com.evvera.android.utils;

public interface ActionCallback <T, P>{
    void accept(androidx.appcompat.widget.PopupMenu popup, T object, P param);
}
