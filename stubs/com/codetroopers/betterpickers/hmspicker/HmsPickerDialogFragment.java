// Stand-in for betterpickers' HmsPickerDialogFragment: a dialog with three number pickers
// (hours, minutes, seconds) that reports the chosen time to its handlers on OK.
package com.codetroopers.betterpickers.hmspicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class HmsPickerDialogFragment extends DialogFragment {

    public interface HmsPickerDialogHandlerV2 {
        void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds);
    }

    private final List<HmsPickerDialogHandlerV2> handlers = new ArrayList<>();

    public static HmsPickerDialogFragment newInstance(int reference, int themeResId) {
        HmsPickerDialogFragment fragment = new HmsPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("HmsPickerDialogFragment_ReferenceKey", reference);
        args.putInt("HmsPickerDialogFragment_ThemeResIdKey", themeResId);
        fragment.setArguments(args);
        return fragment;
    }

    void setHmsHandlers(List<HmsPickerDialogHandlerV2> handlers) {
        this.handlers.clear();
        this.handlers.addAll(handlers);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int reference = requireArguments().getInt("HmsPickerDialogFragment_ReferenceKey");
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        final NumberPicker hours = addPicker(layout, 99);
        final NumberPicker minutes = addPicker(layout, 59);
        final NumberPicker seconds = addPicker(layout, 59);
        // The stored theme id is never read, so this dialog ignores it, unlike betterpickers,
        // which styles its picker with it.
        return new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Handlers always get isNegative false: this stub has no sign key, while
                    // betterpickers' picker can report a negative time.
                    for (HmsPickerDialogHandlerV2 handler : handlers)
                        handler.onDialogHmsSet(reference, false, hours.getValue(), minutes.getValue(), seconds.getValue());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker addPicker(LinearLayout layout, int max) {
        NumberPicker picker = new NumberPicker(requireContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        layout.addView(picker);
        return picker;
    }
}
