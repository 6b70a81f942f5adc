// Stand-in for betterpickers' HmsPickerBuilder (hours/minutes/seconds picker). The served
// com.code-troopers.betterpickers release is built against the old support library's
// FragmentManager, which the AndroidX fragments here cannot hand it; this one shows
// HmsPickerDialogFragment through an AndroidX FragmentManager.
package com.codetroopers.betterpickers.hmspicker;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class HmsPickerBuilder {
    private FragmentManager manager;
    private int styleResId;
    private final List<HmsPickerDialogFragment.HmsPickerDialogHandlerV2> handlers = new ArrayList<>();

    public HmsPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public HmsPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public HmsPickerBuilder addHmsPickerDialogHandler(HmsPickerDialogFragment.HmsPickerDialogHandlerV2 handler) {
        handlers.add(handler);
        return this;
    }

    public void show() {
        if (manager == null)
            return;
        HmsPickerDialogFragment fragment = HmsPickerDialogFragment.newInstance(0, styleResId);
        fragment.setHmsHandlers(handlers);
        fragment.show(manager, "hms_dialog");
    }
}
