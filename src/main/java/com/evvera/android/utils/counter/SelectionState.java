package com.evvera.android.utils.counter;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The colors of a screen area: a background and the three text colors that read on it. Made from
 * a cover picture (its most frequent color), from theme colors, or from a file saved earlier.
 */
public class SelectionState {

    private static final int SAMPLE_SIZE = 32;

    private final int backgroundColor;
    private final int primaryTextColor;
    private final int secondaryTextColor;
    private final int tertiaryTextColor;

    public SelectionState(int backgroundColor, int primaryTextColor, int secondaryTextColor, int tertiaryTextColor) {
        this.backgroundColor = backgroundColor;
        this.primaryTextColor = primaryTextColor;
        this.secondaryTextColor = secondaryTextColor;
        this.tertiaryTextColor = tertiaryTextColor;
    }

    /** The picture's most frequent color (counted on a small copy, in steps of 16 per channel). */
    public SelectionState(Bitmap bitmap) {
        Bitmap sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, true);
        Counter<Integer> counter = new Counter<>();
        for (int y = 0; y < sample.getHeight(); y++) {
            for (int x = 0; x < sample.getWidth(); x++) {
                counter.increment((sample.getPixel(x, y) & 0xF0F0F0) | 0xFF080808);
            }
        }
        int background = Color.BLACK;
        int best = -1;
        for (Integer color : counter.keySet()) {
            if (counter.getCount(color) > best) {
                best = counter.getCount(color);
                background = color;
            }
        }
        // white text on a dark color, black text on a light one, at the usual Material opacities
        int text = luminance(background) < 0.5 ? Color.WHITE : Color.BLACK;
        this.backgroundColor = background;
        this.primaryTextColor = withAlpha(text, 0xDE);
        this.secondaryTextColor = withAlpha(text, 0x8A);
        this.tertiaryTextColor = withAlpha(text, 0x61);
    }

    public SelectionState(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        this.backgroundColor = json.getInt("background");
        this.primaryTextColor = json.getInt("primaryText");
        this.secondaryTextColor = json.getInt("secondaryText");
        this.tertiaryTextColor = json.getInt("tertiaryText");
    }

    public void saveToFile(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("background", backgroundColor);
        json.put("primaryText", primaryTextColor);
        json.put("secondaryText", secondaryTextColor);
        json.put("tertiaryText", tertiaryTextColor);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getTertiaryTextColor() {
        return tertiaryTextColor;
    }

    /** The touch ripple on this background: the primary text color, faint. */
    public int getRippleColor() {
        return withAlpha(primaryTextColor, 0x33);
    }
}
