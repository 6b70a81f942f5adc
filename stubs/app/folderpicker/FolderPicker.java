// Stand-in for the helper class of the unidentified folder-picker library the app used (its
// picker activity takes the extras "file_path", "folder_icon_color", "buttons_background_color"
// and "default_button_label"): it builds the intent for a picker activity and starts it for a result.
package app.folderpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FolderPicker {

    public static Intent createIntent(Context context, Class<? extends Activity> pickerActivity) {
        return new Intent(context, pickerActivity);
    }

    public static void start(Activity activity, int requestCode, Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }
}
