// Stand-in for the app's fork of the AmbilWarna colour picker (yuku.ambilwarna). The fork's
// constructor with a default colour and its colour-changed callback are in no published release.
// Hue, saturation and value are picked with three seek bars; the swatch and onColorChanged follow
// every move, OK reports the colour, "Default" (when a default is given) goes back to it.
package yuku.ambilwarna;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onColorChanged(int color);

        void onOk(AmbilWarnaDialog dialog, int color);

        void onCancel(AmbilWarnaDialog dialog);
    }

    private final AlertDialog dialog;
    private final OnAmbilWarnaListener listener;
    private final float[] hsv = new float[3];
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[3];

    public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
        this(context, color, null, listener);
    }

    public AmbilWarnaDialog(Context context, int color, final Integer defaultColor, OnAmbilWarnaListener listener) {
        this.listener = listener;
        Color.colorToHSV(color, hsv);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density)));
        int[] max = {360, 100, 100};
        for (int i = 0; i < 3; i++) {
            final int component = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(max[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;
                    // Hue moves here in whole degrees and saturation and value in hundredths, so a
                    // picked colour is rounded to those steps; the published AmbilWarna picker
                    // instead sets them by touch on a hue strip and a saturation-value square.
                    hsv[component] = component == 0 ? progress : progress / 100f;
                    colorChanged();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bars[i] = bar;
            layout.addView(bar);
        }
        updateViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (this.listener != null)
                        this.listener.onOk(this, getColor());
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (this.listener != null)
                        this.listener.onCancel(this);
                })
                .setOnCancelListener(d -> {
                    if (this.listener != null)
                        this.listener.onCancel(this);
                });
        if (defaultColor != null)
            builder.setNeutralButton("Default", null);
        dialog = builder.create();
        if (defaultColor != null) {
            // set after show so that the button does not close the dialog
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                Color.colorToHSV(defaultColor, hsv);
                updateViews();
                colorChanged();
            }));
        }
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    private void updateViews() {
        swatch.setBackgroundColor(getColor());
        bars[0].setProgress(Math.round(hsv[0]));
        bars[1].setProgress(Math.round(hsv[1] * 100));
        bars[2].setProgress(Math.round(hsv[2] * 100));
    }

    private void colorChanged() {
        swatch.setBackgroundColor(getColor());
        if (listener != null)
            listener.onColorChanged(getColor());
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }
}
