/*
 * Lets the user walk the folder tree and pick one folder, with the whole screen built in code: a
 * path label, a list of the current folder's sub-folders, and a row of buttons. showDir is the
 * only place that changes the current folder; it refreshes the label and the list together, and
 * both list clicks and the start-up call go through it. The OK and default buttons both end
 * through finishWith, so the result always carries the same extra and differs only in whether the
 * list is empty.
 */
package com.evvera.android.bubbleupnp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.real1.bebin2tv.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's themed folder picker (AppUtils.createThemedFilePickerIntent). It starts in the extra
 * "file_path" (default: external storage) and lists the sub-folders; the result's "file_path"
 * extra is an ArrayList of File holding the chosen folder, or empty when the button labelled by
 * "default_button_label" is pressed (the caller then resets its setting). The extras
 * "folder_icon_color" and "buttons_background_color" colour the folders' icon and the buttons' row.
 */
public class ThemedFilePickerActivity extends AppCompatActivity {

    /**
     * The folder on screen, set only in showDir and returned by OK; it is null until the first
     * showDir.
     */
    File currentDir;
    ArrayAdapter<String> adapter;
    TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the activity's views are created with
        // it.
        setTheme(DisplayPrefsActivity.getResolvedTheme());
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        layout.addView(pathView);
        ListView listView = new ListView(this);
        // each folder with the folder icon in the caller's colour (extra "folder_icon_color")
        android.graphics.drawable.Drawable folderIcon = new com.joanzapata.iconify.IconDrawable(this, AppUtils.ionIcons.getFolder())
                .color(getIntent().getIntExtra("folder_icon_color", DisplayPrefsActivity.getMediaIconColor())).sizeDp(24);
        // A single icon Drawable is shared by every row, and each reused row gets it set again.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
                return row;
            }
        };
        listView.setAdapter(adapter);
        // A height of 0 with weight 1 makes the list take all the height left between the path
        // label and the buttons.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setBackgroundColor(getIntent().getIntExtra("buttons_background_color", android.graphics.Color.TRANSPARENT));
        String defaultLabel = getIntent().getStringExtra("default_button_label");
        // Without the label extra there is no default button, and only OK can end the picker with
        // a result.
        if (defaultLabel != null) {
            Button defaultButton = new Button(this);
            defaultButton.setText(defaultLabel);
            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(new ArrayList<File>());
                }
            });
            buttons.addView(defaultButton);
        }
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-element list holding the folder shown, even if the user never moved from
                // the start folder.
                ArrayList<File> chosen = new ArrayList<>();
                chosen.add(currentDir);
                finishWith(chosen);
            }
        });
        buttons.addView(okButton);
        layout.addView(buttons);
        setContentView(layout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                // ".." goes to the parent; any other row is a child of the current folder by name.
                showDir("..".equals(name) ? currentDir.getParentFile() : new File(currentDir, name));
            }
        });

        String path = getIntent().getStringExtra("file_path");
        // With no "file_path" extra the picker opens at the external storage root.
        showDir(path != null ? new File(path) : Environment.getExternalStorageDirectory());
    }

    void showDir(File dir) {
        // A null folder, such as the parent of the filesystem root, is ignored and the current
        // view stays.
        if (dir == null)
            return;
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        adapter.clear();
        // The root has no parent, so it shows no "..".
        if (dir.getParentFile() != null)
            adapter.add("..");
        // Only visible directories are listed; an unreadable folder makes listFiles return null,
        // and the list then holds at most "..".
        File[] children = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && !f.isHidden();
            }
        });
        if (children != null) {
            // The children share one parent, so File ordering sorts them by name.
            Arrays.sort(children);
            for (File f : children)
                adapter.add(f.getName());
        }
    }

    void finishWith(ArrayList<File> chosen) {
        Intent data = new Intent();
        data.putExtra("file_path", chosen);
        // RESULT_OK is used for both buttons; pressing back sets no result, and the caller sees
        // the usual cancel.
        setResult(RESULT_OK, data);
        finish();
    }
}
