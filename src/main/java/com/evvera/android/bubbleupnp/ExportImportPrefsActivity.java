package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Xml;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evvera.android.bubbleupnp.mediaserver.servlet.ExportServlet;
import com.real1.bebin2tv.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.audio.ZipUtils;

/**
 * Export of the app's settings to another device (the preference files, zipped, which the other
 * device's /export serves once its user allows it), and import of another device's.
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

    /**
     * Asks the app at address (host:port of its media server) for its settings, as that app's
     * export expects: its own name in the User-Agent. The request waits for the other device's user
     * to allow it. Returns the HTTP status; the zip goes to out on 200.
     */
    public static int downloadExport(String address, OutputStream out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + ExportServlet.SERVLET_PATH).openConnection();
        c.setRequestProperty("User-Agent", BubbleUpnpApp.getInstance2().getAppName() + "/"
                + com.evvera.android.utils.AppUtils.getVersionName(BubbleUpnpApp.getInstance2()));
        c.setReadTimeout(ExportServlet.TIMEOUT_MS + 10000);
        try {
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK)
                try (InputStream in = c.getInputStream()) {
                    in.transferTo(out);
                }
            return status;
        } finally {
            c.disconnect();
        }
    }

    /** Replaces the settings named in getPrefsToExport with the ones in an exported zip. */
    public static void importPrefs(InputStream zip) throws IOException {
        List<String> names = getPrefsToExport();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName().replaceFirst("\\.xml$", "");
                if (!names.contains(name))
                    continue;
                SharedPreferences prefs = BubbleUpnpApp.getInstance2().getSharedPreferences(name, MODE_PRIVATE);
                // key by key: the settings' listeners are told each key (a clear tells them none)
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : prefs.getAll().keySet())
                    editor.remove(key);
                try {
                    readPrefs(new ByteArrayInputStream(in.readAllBytes()), editor);
                } catch (XmlPullParserException ex) {
                    throw new IOException(ex);
                }
                editor.commit();
            }
        }
    }

    /** Puts the values of a preferences file (string, boolean, int, long, float, set) into editor. */
    static void readPrefs(InputStream xml, SharedPreferences.Editor editor) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(xml, "UTF-8");
        String set = null;
        Set<String> values = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && "set".equals(parser.getName())) {
                editor.putStringSet(set, values);
                set = null;
            }
            if (event != XmlPullParser.START_TAG)
                continue;
            String key = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            switch (parser.getName()) {
                case "string":
                    if (set != null)
                        values.add(parser.nextText());
                    else
                        editor.putString(key, parser.nextText());
                    break;
                case "boolean":
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case "int":
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case "long":
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case "float":
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                case "set":
                    set = key;
                    values = new HashSet<>();
                    break;
            }
        }
    }

    /** The other device's address, and a button that imports its settings. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.export_import_settings);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText address = new EditText(this);
        address.setId(R.id.import_address);
        address.setHint(R.string.import_address_hint);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Button button = new Button(this);
        button.setId(R.id.import_button);
        button.setText(R.string.import_settings);
        button.setOnClickListener(v -> {
            String from = address.getText().toString().trim();
            button.setEnabled(false);
            new Thread(() -> {
                String message;
                try {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    int status = downloadExport(from, zip);
                    if (status == HttpURLConnection.HTTP_OK) {
                        importPrefs(new ByteArrayInputStream(zip.toByteArray()));
                        message = getString(R.string.settings_imported);
                    } else
                        message = getString(R.string.import_failed, "HTTP " + status);
                } catch (IOException e) {
                    message = getString(R.string.import_failed, e.getMessage());
                }
                String shown = message;
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
                });
            }, "ImportPrefs").start();
        });
        layout.addView(address);
        layout.addView(button);
        setContentView(layout);
    }
}
