package com.evvera.android.bubbleupnp;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.audio.ZipUtils;

/**
 * Export of the app's settings to another device: the preference files, zipped.
 */
public class ExportImportPrefsActivity extends AppCompatActivity {

    /** The preference files exported: the app's default preferences and the audio cast ones. */
    public static List<String> getPrefsToExport() {
        List<String> names = new ArrayList<>();
        names.add(BubbleUpnpApp.getInstance2().getPackageName() + "_preferences");
        names.add("xmod");
        return names;
    }

    /** Writes the named preference files, as they stand on disk, into a zip on out. */
    public static void exportPrefs(OutputStream out, List<String> prefsNames) throws IOException {
        File dir = new File(BubbleUpnpApp.getInstance2().getApplicationInfo().dataDir, "shared_prefs");
        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String prefsName : prefsNames) {
            File file = new File(dir, prefsName + ".xml");
            if (file.isFile()) {
                files.add(file);
                names.add(file.getName());
            }
        }
        ZipUtils.zipFiles(out, files, names);
    }
}
