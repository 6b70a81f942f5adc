/*
 * Shared static helpers for the app's screens. The file holds the icon sets built from Iconify
 * font glyphs, the metadata and device-info dialogs, and the remote-config lookups that gate the
 * rating and update prompts. It also holds FFmpeg setup, the renderer and media-server popup
 * menus, and small AsyncTasks for sharing images and looking up video or Trakt info. Most methods
 * reach process-wide state through BubbleUpnpApp.getInstance2() and the default SharedPreferences.
 * Remote values always pass through ensureRemoteConfig, which builds the defaults map once, and
 * then getRemoteValue, which reads either Firebase or those defaults. Metadata screens fill a
 * MetadataItem list through addMetadataEntry and hand it to showMetadataDialog, which uses
 * createDialog to choose between a dialog and a bottom sheet.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;

import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.android.bubbleupnp.mediaserver.AndroidConfig;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.android.bubbleupnp.mediaserver.FFmpegProbeMetadata;
import com.evvera.android.bubbleupnp.mediaserver.LibraryIcons;
import com.evvera.android.bubbleupnp.mediaserver.MediaItemMetadata;
import com.evvera.android.bubbleupnp.mediaserver.MediaMetadataReader;
import com.evvera.android.bubbleupnp.mediaserver.MediaServerIcons;
import com.evvera.android.bubbleupnp.mediaserver.MetadataExtractor;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastRendererPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.QobuzPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.evvera.android.nativeutils.NativeUtils;
import com.evvera.android.utils.AppBarBottomSheet;
import com.evvera.android.utils.AppPreferenceActivity;
import com.evvera.android.utils.BaseApplication;
import com.evvera.android.utils.DelayedProgressDialog;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.FileUtils;
import com.evvera.android.utils.ImageLoader;
import com.evvera.android.utils.Watchdog;
import com.evvera.android.utils.counter.SelectionState;
import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.evvera.upnp.utils.didl.Resource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.real1.bebin2tv.R;
import com.dravonex.trakt5.TraktUtils;
import com.dravonex.trakt5.entities.BaseEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import app.album.PlayQueue;
import app.audio.AudioFormats;
import app.audio.AudioUtils;
import app.audio.CancelToken;
import app.audio.ColorUtils;
import app.audio.CommonUtils;
import app.audio.DownloadUtils;
import app.audio.EmbeddedPicture;
import app.audio.LruMap;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.TimeUtils;
import app.permission.PermissionRequest;
import app.permission.PermissionResult;
import app.permission.listener.AcceptedListener;
import app.permission.listener.GroupListener;
import app.upnp.dlna.DlnaProtocols;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

public class AppUtils {
  private static final Logger log = Logger.getLogger(AppUtils.class.getName());
  /**
   * Tri-state flag: null means not decided yet. ensureRemoteConfig sets it exactly once, to true
   * only when a license is required and a FirebaseApp has been initialised, and getRemoteValue
   * reads the Firebase values only while it is true.
   */
  private static Boolean firebaseAvailable;

  /**
   * Each key string is used both in remoteConfigDefaults and in the Firebase lookups. Renaming a
   * key changes which remote value is read and loses its default at the same time.
   */
  private static String inAppRatingDaysKey;
  private static String inAppRatingLaunchesKey;
  private static String allowAppUpdatesKey;
  private static String lowRatingLanguagesKey;
  private static String lowRatingCountriesKey;
  private static String lowRatingApiLevelsKey;
  /**
   * These lists are stored in remoteConfigDefaults as JSON text, so getRemoteString returns the
   * same form whether the value comes from Firebase or from the defaults. isLowRatingUser falls
   * back to the lists themselves when a remote value fails to parse.
   */
  private static List<String> defaultLowRatingLanguages;
  private static List<String> defaultLowRatingCountries;
  private static List<String> defaultLowRatingApiLevels;

  static {
    // The static block runs before any static method can be called, so ensureRemoteConfig always
    // finds the keys and default lists set when it builds its map.
    inAppRatingDaysKey = "allowInAppRatingDays2";
    inAppRatingLaunchesKey = "allowInAppRatingLaunches";
    allowAppUpdatesKey = "allowAppUpdates";
    lowRatingLanguagesKey = "lowRatingLanguages";
    defaultLowRatingLanguages = Arrays.asList("");
    lowRatingCountriesKey = "lowRatingCountries";
    defaultLowRatingCountries = Arrays.asList("", "", "", "", "");
    lowRatingApiLevelsKey = "lowRatingApiLevels";
    // API levels are kept as strings because isLowRatingUser compares them with
    // Integer.toString(Build.VERSION.SDK_INT). The value 27, for example, matches only the string
    // "27".
    defaultLowRatingApiLevels = Arrays.asList("28", "27", "24");
  }

  /**
   * Shared icon-set instances. They hold no state, so every caller uses the same objects and never
   * creates its own.
   */
  public static final IonIcons ionIcons = new IonIconSet();
  public static final MaterialIcons materialIcons = new MaterialIconSet();
  public static final FolderIcons folderIcons = new FolderIconSet();
  public static final PlayerIcons playerIcons = new PlayerIconSet();

  /**
   * Null until isGmsAvailable first runs. After that the result is cached for the rest of the
   * process.
   */
  static Boolean gmsAvailable;
  /**
   * Null until isScopedStorageUsed first runs. After that it holds the decision for the rest of
   * the process.
   */
  static Boolean scopedStorage;
  /**
   * Starts as FALSE rather than null, so isScopedStorageUsed takes the forced branch and the
   * SDK-based check is reached only if this is set to null before that first call.
   */
  static Boolean forcedScopedStorage = Boolean.FALSE;

  public static void placeholder(boolean isGoogle) {

  }


  ///////////////////////////// icons

  static class FolderIconSet implements FolderIcons {

    @Override
    public Icon getFolder() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_folder;
    }
  }

  /**
   * Maps each player control to a Material glyph. getPlay returns the same glyph as
   * MaterialIconSet.getPlay, so play buttons look the same everywhere.
   */
  static class PlayerIconSet implements PlayerIcons {
    @Override
    public Icon getNext() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_skip_next;
    }

    @Override
    public Icon getPlay() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_play_arrow;
    }

    @Override
    public Icon getRepeatOne() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_repeat_one;
    }

    @Override
    public Icon getStop() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_stop;
    }

    @Override
    public Icon getPause() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_pause;
    }

    @Override
    public Icon getPrevious() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_skip_previous;
    }

    @Override
    public Icon getShuffle() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_shuffle;
    }

    @Override
    public Icon getRepeat() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_repeat;
    }
  }

  /**
   * Implements MaterialIcons mostly with Material glyphs. The audio-file, video-file and comment
   * entries come from the FontAwesome font instead, so drawing them depends on that font being
   * available as well.
   */
  static class MaterialIconSet implements MaterialIcons {

    @Override
    public Icon getVolumeMute() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_volume_mute;
    }

    @Override
    public Icon getPlay() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_play_arrow;
    }

    @Override
    public Icon getAudioFile() {
      return com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_file_audio_o;
    }

    @Override
    public Icon getClearAll() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_clear_all;
    }

    @Override
    public Icon getSort() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_sort;
    }

    @Override
    public Icon getSettings() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_settings;
    }

    @Override
    public Icon getCast() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_cast;
    }

    @Override
    public Icon getList() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_list;
    }

    @Override
    public Icon getHelp() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_help;
    }

    @Override
    public Icon getPower() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_power_settings_new;
    }

    @Override
    public Icon getVolumeDown() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_volume_down;
    }

    @Override
    public Icon getDownload() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_file_download;
    }

    @Override
    public Icon getAdd() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_add;
    }

    @Override
    public Icon getCloud() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_cloud;
    }

    @Override
    public Icon getTheme() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_looks;
    }

    @Override
    public Icon getVideoFile() {
      return com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_file_video_o;
    }

    @Override
    public Icon getGrid() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_view_comfy;
    }

    @Override
    public Icon getExpandMore() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_expand_more;
    }

    @Override
    public Icon getDelete() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_delete;
    }

    @Override
    public Icon getRefresh() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_refresh;
    }

    @Override
    public Icon getVolumeUp() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_volume_up;
    }

    @Override
    public Icon getExpandLess() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_expand_less;
    }

    @Override
    public Icon getClose() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_close;
    }

    @Override
    public Icon getStorage() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_storage;
    }

    @Override
    public Icon getComment() {
      return com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_comment_o;
    }

    @Override
    public Icon getFolder() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_folder;
    }

    @Override
    public Icon getSearch() {
      return com.joanzapata.iconify.fonts.MaterialIcons.md_search;
    }

    @Override
    public Icon getBookmark() { return com.joanzapata.iconify.fonts.MaterialIcons.md_bookmark; }

    @Override
    public Icon getMedia() { return com.joanzapata.iconify.fonts.MaterialIcons.md_perm_media; }

    @Override
    public Icon getVirtualFolders() { return com.joanzapata.iconify.fonts.MaterialIcons.md_folder_special; }

    @Override
    public Icon getReset() { return com.joanzapata.iconify.fonts.MaterialIcons.md_settings_backup_restore; }

    @Override
    public Icon getSlideshow() { return com.joanzapata.iconify.fonts.MaterialIcons.md_slideshow; }

    @Override
    public Icon getVideoTrack() { return com.joanzapata.iconify.fonts.MaterialIcons.md_videocam; }

    @Override
    public Icon getAudioTrack() { return com.joanzapata.iconify.fonts.MaterialIcons.md_audiotrack; }

    @Override
    public Icon getSubtitles() { return com.joanzapata.iconify.fonts.MaterialIcons.md_subtitles; }
  }

  /**
   * Callers reach glyphs through the materialIcons field instead of through font constants.
   * Supplying another set only means implementing this interface.
   */
  public interface MaterialIcons {
    Icon getVolumeMute();

    Icon getPlay();

    Icon getAudioFile();

    Icon getClearAll();

    Icon getSort();

    Icon getSettings();

    Icon getCast();

    Icon getList();

    Icon getHelp();

    Icon getPower();

    Icon getVolumeDown();

    Icon getDownload();

    Icon getAdd();

    Icon getCloud();

    Icon getTheme();

    Icon getVideoFile();

    Icon getGrid();

    Icon getExpandMore();

    Icon getDelete();

    Icon getRefresh();

    Icon getVolumeUp();

    Icon getExpandLess();

    Icon getClose();

    Icon getStorage();

    Icon getComment();

    Icon getFolder();

    Icon getSearch();

    Icon getBookmark();

    Icon getMedia();

    Icon getVirtualFolders();

    Icon getReset();

    Icon getSlideshow();

    Icon getVideoTrack();

    Icon getAudioTrack();

    Icon getSubtitles();
  }

  /**
   * Ionicons glyphs used for library browsing. getAudio and getAlbum return the same glyph, so
   * audio items and albums share one icon.
   */
  static class IonIconSet implements IonIcons {
    @Override
    public Icon getStore() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_cart;
    }

    @Override
    public Icon getAudio() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_musical_notes;
    }

    @Override
    public Icon getImage() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_image;
    }

    @Override
    public Icon getVideo() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_film;
    }

    @Override
    public Icon getArtist() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_person;
    }

    @Override
    public Icon getDocument() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_document;
    }

    @Override
    public Icon getFolder() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_folder;
    }

    @Override
    public Icon getError() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_android_alert;
    }

    @Override
    public Icon getPlaylist() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_list;
    }

    @Override
    public Icon getAlbum() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_musical_notes;
    }

    @Override
    public Icon getGenre() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_pricetag;
    }

    @Override
    public Icon getTrack() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_ios_musical_note;
    }

    @Override
    public Icon getPurchase() {
      return com.joanzapata.iconify.fonts.IoniconsIcons.ion_bag;
    }
  }

  /**
   * Contract used by getIconForCode and getIconForObject to pick icons for browse entries.
   */
  public interface IonIcons {

    Icon getStore();

    Icon getAudio();

    Icon getImage();

    Icon getVideo();

    Icon getArtist();

    Icon getDocument();

    Icon getFolder();

    Icon getError();

    Icon getPlaylist();

    Icon getAlbum();

    Icon getGenre();

    Icon getTrack();

    Icon getPurchase();
  }

  public interface FolderIcons {
    Icon getFolder();
  }

  public interface PlayerIcons {
    Icon getNext();

    Icon getPlay();

    Icon getRepeatOne();

    Icon getStop();

    Icon getPause();

    Icon getPrevious();

    Icon getShuffle();

    Icon getRepeat();
  }

  /**
   * Predicate over a jupnp DIDL object and a string value. accept returns whether the object
   * passes the filter for that value.
   */
  public interface DIDLObjectFilter {
    boolean accept(org.jupnp.support.model.DIDLObject object, String value);
  }

  ///////////////////////////// icons

  public static Intent createThemedFilePickerIntent(Context context) {
    // Builds the folder-picker intent for ThemedFilePickerActivity. It passes the media icon
    // colour and the theme's background-contrast colour so the picker matches the current theme.
    Intent i = app.folderpicker.FolderPicker.createIntent(context, ThemedFilePickerActivity.class);
    i.putExtra("folder_icon_color", DisplayPrefsActivity.getMediaIconColor());

    TypedValue outValue = new TypedValue();
    // Passing true resolves attribute references, so outValue.data holds the final colour int
    // rather than a resource id.
    context.getTheme().resolveAttribute(R.attr.colorBackgroundContrast, outValue, true);
    i.putExtra("buttons_background_color", outValue.data);
    return i;
  }

  /**
   * True only in demo mode on a non-paid build. This gates Firebase setup in ensureRemoteConfig
   * and the license dialog in showLicenseDialog.
   */
  public static boolean isLicenseRequired() {
    return isDemoMode() && !isPaidVersion();
  }

  public static boolean shouldShowAppUpdates() {
    // The conditions short-circuit from left to right. On paid builds and on devices before
    // Lollipop, this call never touches remote config.
    return !AppUtils.isPaidVersion() && com.evvera.android.utils.AppUtils.isLollipopOrLater() && isRemoteBoolean(allowAppUpdatesKey);
  }

  /**
   * Eligible only when rating is not disabled and the user is not classed as a low-rating user.
   * The store must also match the build: the free build needs a Play Store install, and the paid
   * build needs isAmazonStoreInstalled to hold.
   */
  public static boolean shouldShowInAppRating() {
    BubbleUpnpApp app = BubbleUpnpApp.getInstance2();
    return !app.isRatingDisabled() && !isLowRatingUser() &&
        (com.evvera.android.utils.AppUtils.isPlayStoreInstalled() && !app.isPaidVersion() || com.evvera.android.utils.AppUtils.isAmazonStoreInstalled() && app.isPaidVersion());
  }

  /**
   * Maps the file-type codes 100 (audio), 101 (video) and 102 (image), the same codes
   * getIconForCode uses, to the standard public directories; any other code maps to Downloads. It
   * then appends a subdirectory named after the app. For example, 101 gives the public Movies
   * directory plus the app name.
   */
  public static String getPublicMediaDir(int fileType) {
    String subDirString;
    switch (fileType) {
      case 100: {
        subDirString = Environment.DIRECTORY_MUSIC;
        break;
      }
      case 101: {
        subDirString = Environment.DIRECTORY_MOVIES;
        break;
      }
      case 102:
        subDirString = Environment.DIRECTORY_PICTURES;
        break;
      default: {
        subDirString = Environment.DIRECTORY_DOWNLOADS;
        break;
      }
    }

    File file = new File(Environment.getExternalStoragePublicDirectory(subDirString), BubbleUpnpApp.getInstance2().getString(R.string.app_name));
    // The mkdirs result is ignored. The path is returned whether the directory was just created,
    // already existed, or could not be created.
    file.mkdirs();
    return file.getPath();
  }

  /**
   * Returns null on devices without a touchscreen, so every caller must check for null before
   * calling show().
   */
  public static Snackbar makeSnackbar(View view, String text) {
    if (!com.evvera.android.utils.AppUtils.hasTouchscreen())
      return null;

    // LENGTH_INDEFINITE keeps the snackbar on screen until the caller dismisses it or it is
    // replaced.
    Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
    View snackbarView = snackbar.getView();
    snackbarView.setBackgroundColor(ThemeColors.getBackgroundContrastColor());
    // Recolours the snackbar's own text view so the text contrasts with the background-contrast
    // colour set just above.
    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
    textView.setTextColor(ThemeColors.getTextColorPrimary());
    return snackbar;
  }

  public static void shrinkFab(Activity activity, FloatingActionButton fab) {
    // Below 480dp of width the FAB switches to the mini size. A 411dp phone gets the mini button,
    // while a 600dp tablet keeps the default size.
    int screenWidthDp = DisplayUtils.getWidthDp(activity);

    if (screenWidthDp < 480) {
      fab.setSize(FloatingActionButton.SIZE_MINI);
    }
  }

  public static void setFabColors(FloatingActionButton fab, SelectionState colors) {
    int backgroundColor = colors.getBackgroundColor();
    int rippleColor = colors.getRippleColor();
    fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    fab.setRippleColor(rippleColor);
    // pickTextColor chooses by lightness. A light background gets a dark gray icon and a dark
    // background gets a white icon.
    int iconColor = pickTextColor(backgroundColor);
    // From Lollipop on, the image tint list colours the icon. Earlier releases use a SRC_IN colour
    // filter on the drawable itself, which replaces its colour and keeps its alpha.
    if (com.evvera.android.utils.AppUtils.isLollipopOrLater())
      ImageViewCompat.setImageTintList(fab, ColorStateList.valueOf(iconColor));
    else
      fab.getDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Reads the "firstVisiblePosition" key written by saveListPosition; a null bundle means there is
   * nothing to restore. A ListView scrolls that row flush to the top, a GridView uses
   * setSelection, and other AbsListView subclasses are left alone. A NullPointerException thrown
   * by the list during the restore is swallowed, and the list keeps its default position.
   */
  public static void restoreListPosition(AbsListView listView, Bundle savedInstanceState) {
    if (savedInstanceState == null)
      return;

    int position = savedInstanceState.getInt("firstVisiblePosition");
    try {
      if (listView instanceof ListView)
        ((ListView) listView).setSelectionFromTop(position, 0);
      else if (listView instanceof GridView)
        listView.setSelection(position);
    } catch (NullPointerException npe) {
      // ignore
    }
  }

  @SuppressWarnings("unchecked")
  public static <T extends DIDLObject> List<T> getCheckedObjects(AbsListView listView) {
    List<T> objects = new ArrayList<>();
    // Needs a list with a choice mode set. Without one the platform returns null here. The cast to
    // T is not checked at runtime, so callers must ask for a type that matches the adapter's
    // items.
    SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
    for (int i = 0; i < listView.getCount(); i++) {
      if (checkedItemPositions.get(i)) {
        Object itemAtPosition = listView.getItemAtPosition(i);
        if (itemAtPosition instanceof DIDLObject)
          objects.add((T) itemAtPosition);
      }
    }
    return objects;
  }

  /**
   * Codes 0 to 4 stand for container kinds (folder, album, artist, genre, playlist) and 100 to 102
   * for media kinds. Any other code returns null so that callers can fall back to another icon.
   */
  private static Icon getIconForCode(int type) {
    Icon iicon;
    switch (type) {
      case 0:
        iicon = ionIcons.getFolder();
        break;
      case 1:
        iicon = ionIcons.getAlbum();
        break;
      case 2:
        iicon = ionIcons.getArtist();
        break;
      case 3:
        iicon = ionIcons.getGenre();
        break;
      case 4:
        iicon = ionIcons.getPlaylist();
        break;
      case 100: {
        iicon = ionIcons.getAudio();
        break;
      }
      case 101: {
        iicon = ionIcons.getVideo();
        break;
      }
      case 102:
        iicon = ionIcons.getImage();
        break;
      default:
        iicon = null;
        break;
    }

    return iicon;
  }

  /**
   * Returns null for an unknown code instead of a default drawable, so callers must handle a
   * missing icon.
   */
  public static IconDrawable getIconForType(int type) {
    Icon iicon = getIconForCode(type);
    if (iicon == null)
      return null;

    return createIconDrawable(iicon);
  }

  /**
   * Stores only the first visible index, not the pixel offset inside that row, which is why
   * restoreListPosition aligns the row to the top.
   */
  public static Bundle saveListPosition(AbsListView listView) {
    int index = listView.getFirstVisiblePosition();
    Bundle bundle = new Bundle();
    bundle.putInt("firstVisiblePosition", index);
    return bundle;
  }

  /**
   * Tries each icon source only when the one before it gave nothing. The order is: error entries,
   * MediaServerIcons, LibraryIcons, the UPnP class code, and finally a container or item fallback.
   * The result always goes through createIconDrawable, so it carries the user's icon colour at
   * 32dp.
   */
  public static IconDrawable getIconForObject(DIDLObject didlObject) {
    Icon iicon = null;

    if (isErrorObject(didlObject))
      iicon = ionIcons.getError();

    if (iicon == null)
      iicon = MediaServerIcons.getIcon(didlObject);

    if (iicon == null)
      iicon = LibraryIcons.getIcon(didlObject);

    if (iicon == null) {
      iicon = getIconForCode(didlObject.getUpnpClassId());

      if (iicon == null) {
        if (didlObject.isContainer())
          iicon = ionIcons.getFolder();
        else {
          // The DIDLItem.NullItem sentinel gets the audio glyph, and every other unclassified item
          // gets the document glyph.
          iicon = (didlObject == DIDLItem.NullItem) ? ionIcons.getAudio() : ionIcons.getDocument();
        }
      }
    }

    return createIconDrawable(iicon);
  }

  /**
   * An object counts as an error entry only when its id ends with "/error_message". Objects with a
   * null id never count.
   */
  public static boolean isErrorObject(DIDLObject didlObject) {
    return didlObject.getId() != null && didlObject.getId().endsWith("/error_message");
  }

  /**
   * Shares one lock with loadRendererChooserTargets, so a save and a load never overlap on the
   * file. Each save overwrites RendererChooserTargets.json in app-private storage with the Gson
   * form of the map. Failures are logged, never thrown.
   */
  public static synchronized void saveRendererChooserTargets(LruMap<String, AppFileRef> rendererChooserTargets) {
    OutputStream os = null;
    try {
      long startTime = SystemClock.uptimeMillis();
      os = BubbleUpnpApp.getInstance2().openFileOutput("RendererChooserTargets.json", Context.MODE_PRIVATE);
      os.write(new com.google.gson.Gson().toJson(rendererChooserTargets).getBytes("UTF-8"));
      log.info(String.format("renderer chooser target: saved %s targets in %s ms", rendererChooserTargets.size(), SystemClock.uptimeMillis() - startTime));
    } catch (Exception ex) {
      log.warning("renderer chooser target: failed to save file: " + ex);
    } finally {
      org.apache.commons.io.IOUtils.closeQuietly(os);
    }
  }

  /**
   * Always returns a map: a missing or unreadable file gives an empty one, with a warning in the
   * log. Entries with a null key, a null target or a target without fileName are dropped, so
   * callers can use fileName without checking it.
   */
  public static synchronized LruMap<String, AppFileRef> loadRendererChooserTargets() {
    FileInputStream is = null;
    LruMap<String, AppFileRef> rendererChooserTargets = new LruMap<>(3);
    try {
      is = BubbleUpnpApp.getInstance2().openFileInput("RendererChooserTargets.json");
      String json = CommonUtils.readStreamAsText(is);
      // Gson returns null for empty input, which is handled just below. Reading into a
      // LinkedHashMap keeps the file's entry order when the entries are copied into the LruMap.
      Map<String, AppFileRef> targets = (Map<String, AppFileRef>) new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<LinkedHashMap<String, AppFileRef>>() {}.getType());
      if (targets == null) {
        log.warning("renderer chooser target: failed to load file");
      } else {
        for (Map.Entry<String, AppFileRef> entry : targets.entrySet()) {
          AppFileRef target = entry.getValue();
          if (entry.getKey() != null && target != null && target.fileName != null)
            rendererChooserTargets.put(entry.getKey(), target);
        }
      }
    } catch (Exception ex) {
      log.warning("renderer chooser target: failed to open file: " + ex);
    } finally {
      org.apache.commons.io.IOUtils.closeQuietly(is);
    }
    log.info(String.format("renderer chooser target: loaded %s targets", rendererChooserTargets.size()));
    return rendererChooserTargets;
  }

  /**
   * Broadcasts inside the process only. Receivers registered with LocalBroadcastManager for
   * "ACTION_INDETERMINATE_PROGRESS" read the boolean extra "status".
   */
  public static void sendIndeterminateProgress(boolean isIndeterminate) {

    Intent intent = new Intent("ACTION_INDETERMINATE_PROGRESS");
    intent.putExtra("status", isIndeterminate);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BubbleUpnpApp.getInstance2()).sendBroadcast(intent);
  }

  /**
   * Returns the device's native output sample rate in Hz for the music stream.
   */
  public static int getNativeSampleRate() {
    return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
  }

  /**
   * Collects in order: the format name found from the MIME type, the formatted sample rate, and
   * the bit depth. A channel label follows only for non-stereo streams, then a field when replay
   * gain was applied. A 1-channel, 44100 Hz, 16-bit stream thus gives four fields, with the mono
   * label as the fourth.
   */
  public static String describeAudioFormat(FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo pcmDecodeInfo) {
    List<String> fields = new ArrayList<String>();

    fields.add(AudioFormats.getFormatByMime(pcmDecodeInfo.contentType));
    fields.add(AudioUtils.formatSampleRate(pcmDecodeInfo.samplerate));
    // bitsPerSample both picks the plural form and fills the placeholder, so 24 selects the
    // "other" form with 24 in the text.
    fields.add(BubbleUpnpApp.getInstance2().getResources().getQuantityString(R.plurals.bits, pcmDecodeInfo.bitsPerSample, pcmDecodeInfo.bitsPerSample));


    // Stereo is left out as the usual case, and a channel count of zero or below adds nothing.
    if (pcmDecodeInfo.channels >= 1 && pcmDecodeInfo.channels != 2)
      fields.add(getChannelLabel(pcmDecodeInfo.channels));

    if (pcmDecodeInfo.hasReplaygainApplied)
      fields.add("");

    return CommonUtils.join(fields, "");
  }

  /**
   * Returns the mono label for 1 channel and the stereo label for 2. Higher counts are formatted
   * with Locale.ROOT so the digits never depend on the user's locale. Zero or negative counts give
   * an empty string.
   */
  public static String getChannelLabel(int channels) {
    if (channels == 1)
      return BubbleUpnpApp.getInstance2().getString(R.string.mono);
    if (channels == 2)
      return BubbleUpnpApp.getInstance2().getString(R.string.stereo);
    if (channels > 2)
      return String.format(Locale.ROOT, "", channels, BubbleUpnpApp.getInstance2().getString(R.string.channels));
    return "";
  }

  /**
   * Collects a description of the current renderer and media server for the support email. Local
   * devices are described by the service, and remote ones by their UPnP manufacturer and model
   * name. A null service or no current device leaves that field null. The license state is passed
   * along with them.
   */
  public static void emailSupport(Activity activity, AndroidUpnpService upnpService) {
    String rendererInfo = null;
    String mediaServerInfo = null;

    if (upnpService != null) {
      AbstractRenderer renderer = upnpService.getCurrentRenderer();
      if (renderer != null) {

        if (upnpService.isLocalRenderer(renderer))
          rendererInfo = upnpService.getLocalRendererInfo(renderer);
        else {
          org.jupnp.model.meta.DeviceDetails deviceDetails = renderer.getDevice().getDetails();

          rendererInfo = String.format("", deviceDetails.getManufacturerDetails().getManufacturer(), deviceDetails.getModelDetails().getModelName());
        }
      }
      MediaServer mediaServer = upnpService.getCurrentMediaServer();
      if (mediaServer != null) {
        if (upnpService.isLocalMediaServer(mediaServer)) {
          mediaServerInfo = upnpService.getLocalMediaServerInfo(mediaServer);
        } else {
          org.jupnp.model.meta.DeviceDetails deviceDetails = mediaServer.getDevice().getDetails();
          mediaServerInfo = String.format("", deviceDetails.getManufacturerDetails().getManufacturer(), deviceDetails.getModelDetails().getModelName());
        }
      }
    }

    com.evvera.android.utils.AppUtils.sendFeedbackEmail(activity, rendererInfo, mediaServerInfo, BubbleUpnpApp.getInstance2().isLicensed());
  }

  public static boolean isDemoMode() {
    return BubbleUpnpApp.getInstance2().isDemoMode();
  }

  public static boolean isLicensedLite() {
    return BubbleUpnpApp.getInstance2().isLicensedLite();
  }

  /**
   * Every id must parse through DIDLUtils.parseTrackNumber and no parsed value may repeat; an
   * empty list is false. If three ids parse to 1, 2 and 2, the third one returns false. The parsed
   * values are kept in a list searched with contains, which is quadratic but fine for album-sized
   * lists.
   */
  public static boolean hasUniqueNumericIds(List<String> ids) {
    if (ids.isEmpty())
      return false;

    List<Integer> parsedItemIds = new ArrayList<Integer>();
    for (String id : ids) {
      Integer parsed = DIDLUtils.parseTrackNumber(id);
      if (parsed == null || parsedItemIds.contains(parsed))
        return false;
      parsedItemIds.add(parsed);
    }
    return true;
  }

  /**
   * Runs the numeric check on titles, so it holds only when every title parses to a distinct
   * number.
   */
  public static boolean hasUniqueTrackTitles(List<MusicTrack> tracks) {
    List<String> ids = new ArrayList<>();
    for (MusicTrack track: tracks) {
      ids.add(track.getTitle());
    }
    return hasUniqueNumericIds(ids);
  }

  /**
   * An empty list is false. When the first track has no album, the titles decide instead.
   * Otherwise every track must share that album and carry a distinct, non-null original track
   * number, so an album with tracks 1, 2 and 1 returns false.
   */
  public static boolean hasUniqueTrackNumbers(List<MusicTrack> tracks) {
    if (tracks.isEmpty())
      return false;

    String album = tracks.get(0).getAlbum();
    if (org.apache.commons.lang3.StringUtils.isEmpty(album))
      return hasUniqueTrackTitles(tracks);

    List<Integer> trackNumbers = new ArrayList<Integer>();
    for (MusicTrack track : tracks) {
      if (!album.equals(track.getAlbum()))
        return false;

      Integer trackNumber = track.getOriginalTrackNumber();
      if (trackNumber == null || trackNumbers.contains(trackNumber))
        return false;
      trackNumbers.add(trackNumber);
    }

    return true;
  }

  /**
   * Each check must pass, in this order. The startup count must be strictly greater than the
   * remote threshold, so with the default of 7 the dialog is first possible once the counter
   * reaches 8. Showing the dialog sets "rate_app_dialog_shown", which keeps it from appearing
   * again.
   */
  public static boolean shouldShowRatingDialog() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
    return !com.evvera.android.utils.AppUtils.isFirstRunForVersion(BubbleUpnpApp.getInstance2()) &&
        !prefs.getBoolean("rate_app_dialog_shown", false) &&
        !prefs.getBoolean("in_app_rating_handled", false) &&
        shouldShowInAppRating() && isRemoteBoolean("allowRatingInMenu") &&
        PrefsActivity.getStartupCounter() > getRemoteLong("ratingDialogRequiredStartupCount");
  }

  public static boolean isPlaceholderValue(String val) {
    return val != null && (val.startsWith("") || val.startsWith("") && val.endsWith(""));
  }

  /**
   * Opens help/<simple class name>.html from the assets in WebViewActivity, titled with the
   * activity's action-bar title. AppPreferenceActivity is checked first, then any
   * AppCompatActivity, and any other activity returns without opening anything.
   */
  public static void openHelpPage(Activity activity) {
    if (activity == null)
      return;

    Intent intent = new Intent(activity, WebViewActivity.class);
    intent.putExtra("text", String.format("file:///android_asset/%s", getHelpAssetPath(activity)));
    if (activity instanceof AppPreferenceActivity)
      intent.putExtra("windowTitle", ((AppPreferenceActivity) activity).getSupportActionBar().getTitle());
    else if (activity instanceof AppCompatActivity) {
      intent.putExtra("windowTitle", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    } else
      return;

    activity.startActivity(intent);
  }

  /**
   * The same naming convention is used by hasAsset to decide whether an activity has a help page,
   * so renaming an activity class breaks the link to its page.
   */
  private static String getHelpAssetPath(Activity activity) {
    return String.format("help/%s.html", activity.getClass().getSimpleName());
  }

  /**
   * Does nothing while no MainTabActivity instance exists. The icon is forced to white so it
   * stands out on the toast.
   */
  public static void showIconInMainTab(Icon iicon, String text) {
    MainTabActivity mainTabActivity = MainTabActivity.getInstance();
    if (mainTabActivity == null)
      return;

    IconDrawable icon = createIconDrawable(iicon);
    icon.color(Color.WHITE);

    mainTabActivity.showIconToast(icon, text);
  }

  /**
   * Starts a TraktInfoTask for the item through execute. The task's own dialog handles progress
   * and cancellation.
   */
  public static void showVideoTraktInfo(final Activity activity, DIDLItem item) {
    if (activity == null)
      return;

    new TraktInfoTask(activity).execute(item);
  }

  /**
   * Starts a ShareImageTask through the shared executeAsyncTask helper; no parameters are needed
   * because the task holds the URL and title.
   */
  public static void shareImage(Activity activity, String url, String title) {
    com.evvera.android.utils.AppUtils.executeAsyncTask(new ShareImageTask(activity, url, title), new Void[0]);
  }

  /**
   * The queue position is looked up only when a queue exists and the show-position preference is
   * on. The queue size is taken whenever a queue exists. A position of -1 tells getTrackLabel to
   * leave the position suffix off.
   */
  public static String getTrackLabelWithPlaylist(DIDLItem item, PlayQueue playQueue) {
    int playlistIndex = -1;

    if (playQueue != null && PlaylistPrefsActivity.isPlaylistShowTrackPosition())
      playlistIndex = playQueue.indexOfItem(item);

    int numberOfTracks = -1;
    if (playQueue != null)
      numberOfTracks = playQueue.size();

    return getTrackLabel(item, playlistIndex, numberOfTracks);
  }

  /**
   * Track numbers above 1000 carry a disc number (disc times 1000 plus track, as showItemMetadata
   * decodes), so 2005 means disc 2, track 5. For such items numbering stays on only if the item's
   * media server supports disc numbers or cannot be found.
   */
  public static String getTrackLabel(DIDLItem item, int playlistIndex, int numberOfTracks) {
    boolean showNumber = LibraryPrefsActivity.isEnableShowTrackNumbers(BubbleUpnpApp.getInstance2());
    MainTabActivity mainTabActivity = MainTabActivity.getInstance();
    AndroidUpnpService upnpService = mainTabActivity == null ? null : mainTabActivity.getUpnpService();

    // Runs only when numbering is on and the UPnP service is reachable through MainTabActivity.
    // Otherwise the preference value stands.
    if (showNumber && item.getOriginalTrackNumber() > 1000 && upnpService != null) {
      MediaServer mediaServer = upnpService.getMediaServerForItem(item);
      if (mediaServer == null || mediaServer.supportsDiscNumbers())
        showNumber = true;
      else
        showNumber = false;
    }

    String label = DIDLUtils.formatTitle(item, showNumber);

    // Without a position the plain title is returned. Otherwise the position is shown 1-based next
    // to the total, so index 0 in a 12-track queue shows as 1 of 12.
    if (playlistIndex == -1)
      return label;

    return String.format(Locale.ROOT, "", label, playlistIndex + 1, numberOfTracks);
  }

  /**
   * Adds the formatted duration only when the preference is on and the duration is positive;
   * otherwise the track label is returned as is.
   */
  public static String getDurationLabel(DIDLItem item, PlayQueue playQueue) {
    String title = getTrackLabelWithPlaylist(item, playQueue);

    return (LibraryPrefsActivity.isShowItemDuration(BubbleUpnpApp.getInstance2())) && item.getDuration() > 0 ?
        String.format("", title, TimeUtils.formatDuration(item.getDuration())) : title;
  }

  /**
   * Passes one-element lists to ImagePagerActivity, with the MIME type given as image/jpeg
   * whatever the image really is. Returns false, without starting anything, when there is no
   * activity or the URL is empty.
   */
  public static boolean openImageViewer(Activity activity, String imageURL) {
    if (activity == null || org.apache.commons.lang3.StringUtils.isEmpty(imageURL))
      return false;

    Intent i = new Intent(activity, ImagePagerActivity.class);
    i.putStringArrayListExtra("imageUrls", new ArrayList<String>(Arrays.asList(imageURL)));
    i.putStringArrayListExtra("imageMimeTypes", new ArrayList<String>(Arrays.asList("image/jpeg")));
    i.putStringArrayListExtra("imageTitles", new ArrayList<String>(Arrays.asList("")));
    i.putExtra("fromMediaPlayer", true);
    i.putExtra("controlRemote", false);

    activity.startActivity(i);
    return true;
  }

  /**
   * Formats with Locale.ROOT so the decimal separator in gain values does not change with the
   * user's locale.
   */
  private static String formatDb(Double val) {
    return String.format(Locale.ROOT, "", val);
  }

  /**
   * Builds the metadata rows for one item and shows them in a sheet. When a renderer is current,
   * the item is first cloned and its resource host rewritten to the local address that renderer
   * reaches, so the stream URLs shown are the ones the renderer would use. If cloning fails, the
   * original item is shown and a warning is logged.
   */
  public static void showItemMetadata(final Activity activity, AndroidUpnpService upnpService, DIDLItem item, SelectionState selectionState) {
    if (upnpService == null || activity == null)
      return;

    List<MetadataItem> entries = new ArrayList<MetadataItem>();

    // The subtitle URI is read before cloning and used later to describe where the subtitle is
    // stored.
    String subtitleUri = item.getSubtitleURI();

    AbstractRenderer renderer = upnpService.getCurrentRenderer();
    if (renderer != null) {
      String localAddress = upnpService.getLocalIpAddressFor(renderer);
      if (localAddress != null) {
        try {
          // The clone keeps replaceHostPort from changing the item that lists and the play queue
          // share.
          item = item.cloneItem();
          DlnaProtocols.replaceHostPort(item, localAddress, 0);
        } catch (Exception ex) {
          log.warning("failed to clone item: " + ex);
        }
      }
    }

    addDebugInfo(entries, item);


    // Rows for music items only: album, artists, work, composer, conductor, and track and disc.
    if (item.getUpnpClassId() == DIDLObject.ITEM_MUSIC) {
      if (!item.isUnknownAlbum() && !item.isSHOUTcast())
        addMetadataEntry(entries, activity.getString(R.string.album), item.getAlbum());

      addMetadataEntry(entries, activity.getString(R.string.artist), item.getArtist());

      // Objects.equals treats two nulls as equal, so the album-artist row appears only when it
      // differs from the artist.
      if (!java.util.Objects.equals(item.getArtist(), item.getAlbumArtist())) {
        addMetadataEntry(entries, activity.getString(R.string.album_artist), item.getAlbumArtist());
      }


      if (!org.apache.commons.lang3.StringUtils.isEmpty(item.getQobuzWork())) {
        addMetadataEntry(entries, activity.getString(R.string.work), item.getQobuzWork());
      }

      addMetadataEntry(entries, activity.getString(R.string.composer), item.getComposer());
      addMetadataEntry(entries, activity.getString(R.string.conductor), item.getConductor());

      // -1 marks a missing track number, and no track or disc row is shown for it.
      if (item.getOriginalTrackNumber() != -1) {
        // The value is split at 1000: 2005 shows track 5 on disc 2, while 7 shows track 7 and no
        // disc row because 7 / 1000 is 0.
        addMetadataEntry(entries, activity.getString(R.string.track), String.valueOf(item.getOriginalTrackNumber() % 1000));
        int disc = item.getOriginalTrackNumber() / 1000;
        if (disc > 0) {
          addMetadataEntry(entries, activity.getString(R.string.disc), disc);
        }
      }
    }
    addMetadataEntry(entries, activity.getString(R.string.publisher), item.getPublisher());

    addMetadataEntry(entries, activity.getString(R.string.duration), item.getDurationString());
    addMetadataEntry(entries, activity.getString(R.string.year), item.getYear());
    addMetadataEntry(entries, activity.getString(R.string.genre), item.getGenre());

    if (item.isVideo() && subtitleUri != null) {
      // A null file means the subtitle is not a local file path, so the row says it is stored on
      // the media server instead.
      File subFile = getLocalSubtitleFile(subtitleUri);
      String storedLabel = (subFile == null) ? activity.getString(R.string.yes_stored_on_media_server) : activity.getString(R.string.yes_stored_locally, subFile.getPath());
      addMetadataEntry(entries, activity.getString(R.string.external_subtitles), storedLabel);
    }

    // The performer row appears only when the artist is missing or differs from the performer, so
    // the same name never appears twice.
    if (item.getUpnpClassId() == DIDLObject.ITEM_MUSIC && (item.getArtist() == null || !item.getArtist().equals(item.getPerformer())))
      addMetadataEntry(entries, activity.getString(R.string.performer), item.getPerformer());


    // Shown as a row only while the master indicator preference is off; when it is on,
    // setTitleStyled puts the marker in the title instead.
    if (item.isTidalMaster() && !TidalPrefsActivity.isMasterIndicatorEnabled())
      addMetadataEntry(entries, activity.getString(R.string.tidal_master), activity.getString(R.string.yes));

    addMetadataEntry(entries, activity.getString(R.string.metadata_desc), item.getAggregatedDescription());

    DIDLItem.ReplayGainMetadata replayGainMetadata = item.getReplayGainMetadata();
    if (replayGainMetadata != null) {
      addMetadataEntry(entries, BubbleUpnpApp.getInstance2().getString(R.string.replaygain), formatDb(replayGainMetadata.trackGain));
      // The peak value is shown only in debuggable builds, with an asterisked label like the other
      // debug rows.
      if (com.evvera.android.utils.AppUtils.isDebuggable(BubbleUpnpApp.getInstance2()))
        addMetadataEntry(entries, "Peak*", replayGainMetadata.peakGain);
    }

    // Numbering starts at 1 and counts only the resources that are actually listed, so skipped
    // resources leave no gaps.
    int streamIndex = 1;
    for (Resource resource : item.getResources()) {
      String protocolInfo = resource.getProtocolInfo();
      if (protocolInfo == null)
        continue;

      // Image resources, such as album art attached to a track, are hidden unless the item itself
      // is an image.
      if (protocolInfo.contains("image/") && (item.getUpnpClassId() != DIDLObject.ITEM_IMAGE))
        continue;

      // The SRT resource of a video is hidden because the external subtitles row above already
      // covers it.
      if ("http-get:*:text/srt:*".equals(protocolInfo) && item.isVideo())
        continue;

      // The flag depends on whether the item is playable and is passed to Resource.toString, which
      // decides how the URL is written.
      boolean maskUrl = MediaItemMetadata.isPlayableObject(item);
      addMetadataEntry(entries, String.format(Locale.US, "Stream #%d", streamIndex++), resource.toString(maskUrl));
    }

    // The dialog's title view already holds the item title set by showMetadataDialog;
    // setTitleStyled appends to that text.
    Dialog dialog = showMetadataDialog(activity, entries, item.getTitle(), null, item);
    TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
    setTitleStyled(titleTextView, item, true, false);
  }

  /**
   * Adds internal ids and artwork URIs in debuggable builds only; the asterisked labels mark these
   * rows as debug output.
   */
  private static void addDebugInfo(List<MetadataItem> entries, DIDLObject didlObject) {
    if (!com.evvera.android.utils.AppUtils.isDebuggable(BubbleUpnpApp.getInstance2()))
      return;

    addMetadataEntry(entries, "", didlObject.getId());
    addMetadataEntry(entries, "Parent Id*", didlObject.getParentId());
    addMetadataEntry(entries, "Album Art*", didlObject.getAlbumArtURI());
    addMetadataEntry(entries, "Album Art thumbnail*", didlObject.getAlbumArtURIThumbnail());
    if (didlObject instanceof DIDLItem) {
      DIDLItem didlItem = (DIDLItem) didlObject;
      addMetadataEntry(entries, "Album Key*", didlItem.getAlbumKey());
      addMetadataEntry(entries, "Owner UDN*", didlItem.getOwnerUdn());
    }
  }

  /**
   * Same flow as showItemMetadata for a container. The track count comes from the loaded children
   * and falls back to the child count reported by the server when none are loaded; zero adds no
   * row.
   */
  public static void showContainerMetadata(Activity activity, DIDLContainer didlContainer) {
    List<MetadataItem> entries = new ArrayList<MetadataItem>();

    addDebugInfo(entries, didlContainer);

    addMetadataEntry(entries, activity.getString(R.string.artist), didlContainer.getAlbumArtist());
    addMetadataEntry(entries, activity.getString(R.string.composer), didlContainer.getComposer());
    addMetadataEntry(entries, activity.getString(R.string.conductor), didlContainer.getConductor());
    addMetadataEntry(entries, activity.getString(R.string.publisher), didlContainer.getPublisher());
    addMetadataEntry(entries, activity.getString(R.string.year), didlContainer.getYear());
    addMetadataEntry(entries, activity.getString(R.string.genre), didlContainer.getGenre());

    int numberOfTracks = didlContainer.getChildren().getItems().size();
    if (numberOfTracks == 0)
      numberOfTracks = didlContainer.getChildCount();
    if (numberOfTracks > 0)
      addMetadataEntry(entries, activity.getString(R.string.track_count), String.valueOf(numberOfTracks));

    long totalDuration = didlContainer.getDuration();
    if (totalDuration > 0)
      addMetadataEntry(entries, activity.getString(R.string.total_duration), TimeUtils.formatDuration(totalDuration));

    if (didlContainer.isTidalMaster() && !TidalPrefsActivity.isMasterIndicatorEnabled())
      addMetadataEntry(entries, activity.getString(R.string.tidal_master), activity.getString(R.string.yes));

    addMetadataEntry(entries, activity.getString(R.string.metadata_desc), didlContainer.getAggregatedDescription());

    Dialog dialog = showMetadataDialog(activity, entries, didlContainer.getTitle(), null, didlContainer);
    TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
    setTitleStyled(titleTextView, didlContainer, true, false);
  }

  /**
   * Appends hi-res and master suffixes to the text already in the view. startQuality is the
   * original length plus one, the position after the separator. If nothing is appended, the length
   * check below fails and the view is left untouched. For a 5-character title that grows to 20,
   * characters 6 to 20 get the accent colour when highlight is set.
   */
  static public void setTitleStyled(TextView titleTextView, DIDLObject didlObject, boolean highlight, boolean collections) {
    if (titleTextView == null || titleTextView.getText() == null)
      return;

    String label = titleTextView.getText().toString();
    int startQuality = label.length() + 1;

    DIDLObject.QobuzMetadata qobuzMetadata = didlObject.getQobuzMetadata();

    if (qobuzMetadata != null && QobuzPrefsActivity.isShowHiresInfo()) {
      QobuzClient.QobuzUserCredentialsParameters parameters = BubbleUpnpApp.getInstance2().getQobuzClient().getUserCredentialParameters();
      // The hi-res suffix needs the preference on and either unknown credentials or an account
      // that allows hi-res streaming.
      if (parameters == null || parameters.hires_streaming)
        label = String.format("", label, qobuzMetadata.maximumSamplingRate, qobuzMetadata.maximumBitDepth);
    }
    // collections chooses the text of the master suffix; when it is false, the suffix carries the
    // localized master label.
    if (didlObject.isTidalMaster() && TidalPrefsActivity.isMasterIndicatorEnabled())
      label = String.format("", label, collections ? "" : BubbleUpnpApp.getInstance2().getString(R.string.tidal_master));

    // True only when something longer than the separator was appended, which keeps setSpan from
    // receiving an empty or reversed range.
    if (startQuality < label.length()) {
      if (highlight) {
        titleTextView.setText(label, TextView.BufferType.SPANNABLE);
        ((Spannable) titleTextView.getText()).setSpan(new ForegroundColorSpan(ContextCompat.getColor(titleTextView.getContext(), R.color.colorAccent)),
            startQuality, label.length(), 0);
      } else
        titleTextView.setText(label);
    }
  }

  /**
   * Proxied devices from a bridged remote network get that network's name appended in accent
   * colour. Other devices show their display name, plus an accent "[hidden]" tag when showHidden
   * is set and the device is hidden.
   */
  public static void setDeviceName(AndroidUpnpService upnpService, TextView textView, org.jupnp.model.meta.Device device, boolean showHidden) {
    if (device instanceof org.jupnp.bridge.link.proxy.ProxyLocalDevice) {
      String name = device.getDetails().getFriendlyName();
      // The span starts one character after the name, skipping the separator. For "TV" the tag
      // begins at index 3, the "[".
      int start = name.length() + 1;
      String label = String.format("", name, ((RemoteServer) ((org.jupnp.bridge.link.proxy.ProxyLocalDevice) device).getIdentity().getEndpoint().getAttachment()).getName());
      int end = label.length();
      textView.setText(label, TextView.BufferType.SPANNABLE);
      ((Spannable) textView.getText()).setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.colorAccent)), start, end, 0);
    } else {
      String name = upnpService.getDeviceDisplayName(device);
      if (showHidden && DisplayPrefsActivity.isDeviceHidden(device)) {
        // For the name "TV" the label is "TV [hidden]", and the accent span runs from index 3 to
        // the end.
        int start = name.length() + 1;
        String label = name + " [" + upnpService.getString(R.string.hidden) + "]";
        int end = label.length();
        textView.setText(label, TextView.BufferType.SPANNABLE);
        ((Spannable) textView.getText()).setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.colorAccent)), start, end, 0);
      } else {
        textView.setText(name);
      }
    }
  }

  /**
   * Loads with a density of 1.0 and no special handling; the optional listener still receives the
   * bitmap or null.
   */
  public static void loadAlbumArtDefault(DIDLObject didlObject, ImageView imageView, ImageLoader.BitmapListener bitmapListener) {
    loadAlbumArt(didlObject, imageView, 1.0f, bitmapListener);
  }

  /**
   * Loads album art with Glide. Nothing is done when the view's activity is already destroyed,
   * because Glide cannot start a load for it. The type icon is shown centred while loading and on
   * error, and the scale type switches to FIT_CENTER once real art arrives.
   */
  static public void loadAlbumArt(final DIDLObject didlObject, final ImageView imageView, float density, final ImageLoader.BitmapListener bitmapListener) {
    if (com.evvera.android.utils.AppUtils.isActivityDestroyed(imageView.getContext()))
      return;

    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    IconDrawable placeholderIconID = getIconForObject(didlObject);

    placeholderIconID.sizeRes(R.dimen.material_layout_icon);

    // After one failed load the object is marked, so later calls pass a null model. Glide then
    // shows the error drawable straight away and makes no network request.
    String albumArtURI = didlObject.getAlbumArtURIFailed() ? null : didlObject.getLowestResolutionAlbumArtURI();
    BubbleUpnpApp.CacheKeyGlideUrl url = albumArtURI == null ? null : new BubbleUpnpApp.CacheKeyGlideUrl(albumArtURI, didlObject.getTitle());

    com.bumptech.glide.DrawableRequestBuilder drawableRequestBuilder = com.bumptech.glide.Glide.with(imageView.getContext())
        .load(url);

    drawableRequestBuilder.placeholder(placeholderIconID);
    drawableRequestBuilder.error(placeholderIconID);

    final String finalAlbumArtURI = albumArtURI;

    drawableRequestBuilder.listener(new com.bumptech.glide.request.RequestListener<BubbleUpnpApp.CacheKeyGlideUrl, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
      @Override
      public boolean onException(Exception ex, BubbleUpnpApp.CacheKeyGlideUrl model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
        // Marks the object so every later load of it skips this URI.
        didlObject.setAlbumArtURIFailed();

        if (bitmapListener != null) {
          bitmapListener.onBitmapLoaded(null, finalAlbumArtURI);
        }
        // Returning false lets Glide place the error drawable itself.
        return false;
      }

      @Override
      public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, BubbleUpnpApp.CacheKeyGlideUrl model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (bitmapListener != null) {
          // A bitmap is available only for bitmap-backed results. Other drawables, such as
          // animated images, reach the listener as null.
          Bitmap bitmap = (resource instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) ? ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource).getBitmap() : null;
          bitmapListener.onBitmapLoaded(bitmap, finalAlbumArtURI);
        }
        // Returning false lets Glide set the loaded drawable into the view as usual.
        return false;
      }
    });
    drawableRequestBuilder.into(imageView);
  }

  /**
   * Before Marshmallow every user counts as low-rating, so in-app rating never appears there. When
   * the remote "allowLowRatingUsers" flag is true (the default) nobody does. Otherwise an
   * unlicensed user counts when the locale's country or language, or the device SDK level, appears
   * in the matching remote list. With the default levels, an API 27 device matches "27".
   */
  private static boolean isLowRatingUser() {
    if (com.evvera.android.utils.AppUtils.isMarshmallowOrLater() == false)
      return true;

    // The default of true here short-circuits all the list checks below.
    if (AppUtils.isRemoteBoolean("allowLowRatingUsers"))
      return false;

    com.google.gson.Gson gson = new com.google.gson.Gson();
    // Parsing into a raw List keeps JSON strings as Strings, which contains can match. A remote
    // array of numbers such as [27] would parse to Doubles and never match, so remote lists must
    // hold strings like "27". Unparseable JSON falls back to the default list.
    List<String> lowRatingLanguages = (List<String>)gson.fromJson(AppUtils.getRemoteString(lowRatingLanguagesKey), List.class);
    if (lowRatingLanguages == null) {
      log.warning("hasLowUserRatingStats: bad languages json");
      lowRatingLanguages = defaultLowRatingLanguages;
    }

    List<String> lowRatingCountries = (List<String>)gson.fromJson(AppUtils.getRemoteString(lowRatingCountriesKey), List.class);
    if (lowRatingCountries == null) {
      log.warning("hasLowUserRatingStats: bad countries json");
      lowRatingCountries = defaultLowRatingCountries;
    }
    List<String> lowRatingApiLevels = (List<String>) gson.fromJson(AppUtils.getRemoteString(lowRatingApiLevelsKey), List.class);
    if (lowRatingApiLevels == null) {
      log.warning("hasLowUserRatingStats: bad api levels json");
      lowRatingApiLevels = defaultLowRatingApiLevels;
    }

    Locale currentLocale  = BubbleUpnpApp.getInstance2().getCurrentLocale();

    boolean isIgnoredCountry = lowRatingCountries.contains(currentLocale.getCountry());
    boolean isIgnoredLanguage = lowRatingLanguages.contains(currentLocale.getLanguage());
    // The three matches are combined with OR, so any one of country, language or API level is
    // enough. A licensed user is never low-rating.
    boolean isIgnoredApiLevel = lowRatingApiLevels.contains(Integer.toString(Build.VERSION.SDK_INT));
    return !BubbleUpnpApp.getInstance2().isLicensed() && (isIgnoredCountry || isIgnoredLanguage || isIgnoredApiLevel);
  }

  private static void initRemoteConfig() {
    // Relaxes StrictMode for the calling thread so Firebase setup may touch disk there; the lax
    // policy stays in force on that thread afterwards.
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    try {
      com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

      if (com.evvera.android.utils.AppUtils.isDebuggable(BubbleUpnpApp.getInstance2())) {
        log.info("remote config: debug mode");
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder settings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder();
        // Debuggable builds fetch at most every 10 seconds so remote changes show up quickly while
        // testing.
        settings.setMinimumFetchIntervalInSeconds(10L);
        remoteConfig.setConfigSettingsAsync(settings.build());
      }
      // The defaults are registered with Firebase so its getters return them for keys that have
      // not been fetched yet.
      remoteConfig.setDefaultsAsync(remoteConfigDefaults);

      remoteConfig.fetchAndActivate().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
          log.info(String.format("remote config: fetch succeeded, activated: %s", result));
          // Used only to label where logged values came from. It is true when the fetch activated
          // new values.
          remoteConfigFetched = result;
        }
      }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
        @Override
        public void onFailure(Exception ex) {
          log.warning(String.format("remote config: fetch failed: %s", ex));
        }
      });
      // Set as soon as setup has not thrown, before any fetch finishes. Reads in the meantime
      // return cached or default values.
      remoteConfigActive = true;
    } catch (Throwable ex) {
      // Catching Throwable also covers missing or broken Firebase classes. The app then keeps
      // running on local defaults with remote config off.
      log.warning("remote config: " + ex);
      remoteConfigActive = false;
      BaseApplication.logError(ex);
    }
  }

  private static boolean remoteConfigActive;
  private static boolean remoteConfigFetched;

  private static Map<String, Object> remoteConfigDefaults;

  /**
   * Synchronized because it lazily builds shared state. The defaults map is built on the first
   * call whatever the Firebase state is, so getRemoteValue always has a fallback. Firebase
   * availability is then decided once, is checked only when a license is required, and is cached
   * for the rest of the process.
   */
  public static synchronized boolean ensureRemoteConfig() {
    if (remoteConfigDefaults == null) {
      remoteConfigDefaults = new HashMap<String, Object>();
      remoteConfigDefaults.put("allowRatingInMenu", true);
      remoteConfigDefaults.put("allowRatingInSettings", true);
      // Numeric defaults must be Long, as in 7L, because getRemoteLong casts the value it gets
      // back; an Integer here would make that cast throw a ClassCastException.
      remoteConfigDefaults.put("ratingDialogRequiredStartupCount", 7L);
      remoteConfigDefaults.put("allowCCPreserveMultichannelAudio", true);
      remoteConfigDefaults.put("allowEmailTechSupportInSettings", true);
      remoteConfigDefaults.put("rateLicenseAppFrequency", 4L);
      remoteConfigDefaults.put("auralicDisableTidal", true);
      remoteConfigDefaults.put("allowLowRatingUsers", true);
      remoteConfigDefaults.put(inAppRatingDaysKey, 15L);
      remoteConfigDefaults.put(inAppRatingLaunchesKey, 20L);
      remoteConfigDefaults.put("inAppRatingSilentExceptions", true);
      remoteConfigDefaults.put(allowAppUpdatesKey, true);
      remoteConfigDefaults.put("daysForAppUpdates", 7L);
      com.google.gson.Gson gson = new com.google.gson.Gson();
      // The list defaults are stored as JSON strings so they match the form of a remote string
      // value.
      remoteConfigDefaults.put(lowRatingLanguagesKey, gson.toJson(defaultLowRatingLanguages));
      remoteConfigDefaults.put(lowRatingCountriesKey, gson.toJson(defaultLowRatingCountries));
      remoteConfigDefaults.put(lowRatingApiLevelsKey, gson.toJson(defaultLowRatingApiLevels));
    }

    // Decided once. Licensed or paid users never initialise Firebase, so every later read comes
    // from the defaults map.
    if (firebaseAvailable == null) {
      if (isLicenseRequired()) {
        firebaseAvailable = !com.google.firebase.FirebaseApp.getApps(BubbleUpnpApp.getInstance2()).isEmpty();
        if (firebaseAvailable)
          initRemoteConfig();
        log.info("remote config: FirebaseApp: " + firebaseAvailable);
      } else
        firebaseAvailable = false;
    }
    return firebaseAvailable;
  }

  /** The app has no analytics service of its own: the user's choice is only logged. */
  public static void setAnalyticsEnabled(boolean enabled) {
    log.info("analytics enabled: " + enabled);
  }

  public static boolean isRemoteBoolean(String remoteKey) {
    return getRemoteValue(remoteKey, Boolean.class);
  }

  public static String getRemoteString(String remoteKey) {
    return getRemoteValue(remoteKey, String.class);
  }

  /**
   * These wrappers unbox the result. Any key read through them needs a default of the matching
   * boxed type, because with Firebase off the default itself is returned and a missing default
   * would fail on unboxing.
   */
  public static long getRemoteLong(String remoteKey) {
    return getRemoteValue(remoteKey, Long.class);
  }

  /**
   * Reads from Firebase only when it is available and setup succeeded; otherwise the local
   * defaults map answers. Only Long, Boolean and String are handled, and any other type throws a
   * RuntimeException. Debuggable builds log the value and its source.
   */
  @SuppressWarnings("unchecked")
  private static <T> T getRemoteValue(String remoteKey, Class<T> type) {
    Object value;

    boolean fromDefault;
    // This call builds the defaults map on first use, so the default branch below never sees a
    // null map.
    if (ensureRemoteConfig() && remoteConfigActive) {
      fromDefault = false;
      if (type == Long.class)
        value = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong(remoteKey);
      else if (type == Boolean.class)
        value = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean(remoteKey);
      else if (type == String.class) {
        value = String.valueOf(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(remoteKey));
      } else
        throw new RuntimeException("getRemoteConfigValue: unmanaged type: " + type);
    } else {
      fromDefault = true;
      value = remoteConfigDefaults.get(remoteKey);
    }
    if (com.evvera.android.utils.AppUtils.isDebuggable(BubbleUpnpApp.getInstance2())) {

      log.info(String.format("remote config: %s=%s (from %s)", remoteKey, value, fromDefault ? "defaults" : (remoteConfigFetched ? "remote config" : "remote config cache")));
    }

    return (T) value;
  }

  /**
   * A paid build without the Play Store is treated as having no Google Play services, and the API
   * is not queried. Otherwise a result code of 0, the success code, counts as available. The
   * answer is cached in gmsAvailable.
   */
  public static boolean isGmsAvailable() {
    if (gmsAvailable == null) {
      if (BubbleUpnpApp.getInstance2().isPaidVersion() && !com.evvera.android.utils.AppUtils.isPlayStoreInstalled())
        gmsAvailable = false;
      else {
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BubbleUpnpApp.getInstance2());
        gmsAvailable = resultCode == 0;
        if (!gmsAvailable)
          log.warning("isGMSAvailable: " + resultCode);
      }
    }
    return gmsAvailable;
  }

  ////////////////////////

  public static void showLicenseDialog(Activity activity, boolean forceShow) {
    // Nothing is shown unless a license is required. Without forceShow, the dialog appears once
    // per install and only when the unlocker package reports a version code above 10. A missing
    // unlocker raises NameNotFoundException, which is caught below, so nothing is shown in that
    // case.
    if (!isLicenseRequired())
      return;

    String unlockerPackage = String.format("", BubbleUpnpApp.getInstance2().getPackageName(), com.evvera.android.utils.AppUtils.decryptToString(new byte[]{}));
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    try {
      if (!forceShow) {
        if (prefs.getBoolean("isLicenseDialogShown", false))
          return;

        if (activity.getPackageManager().getPackageInfo(unlockerPackage, 0).versionCode <= 10)
          return;
      }
      // The flag is committed before the dialog is built, so a failure while building it still
      // counts as shown.
      prefs.edit().putBoolean("isLicenseDialogShown", true).commit();

      AlertDialog.Builder builder = com.evvera.android.utils.AppUtils.createTextDialogBuilder(activity, activity.getString(R.string.license_purchase_greetings, activity.getString(R.string.app_name), activity.getString(R.string.google_play_family_library_url, Locale.getDefault().getLanguage())));
      builder.setPositiveButton(android.R.string.ok, null);
      com.evvera.android.utils.AppUtils.showDialog(builder);
    } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
    }
  }

  /**
   * The rate button opens openAmazonStore on paid builds and the Play Store page otherwise. Email
   * support and Close are the other choices. Showing the dialog commits "rate_app_dialog_shown",
   * which shouldShowRatingDialog checks.
   */
  public static void showRateAppDialog(final Activity activity, boolean showLaterHint, final AndroidUpnpService upnpService) {
    String text = activity.getString(R.string.rate_app_text, activity.getString(R.string.app_name),
        ColorUtils.toHex(ColorUtils.withAlpha(ContextCompat.getColor(activity, R.color.colorAccent), 0)));
    AlertDialog.Builder builder = com.evvera.android.utils.AppUtils.createTextDialogBuilder(activity, showLaterHint ?
        String.format("", text, activity.getString(R.string.rate_app_later, buildSettingsBreadcrumb(activity.getString(R.string.rate_app)))) : text);
    builder.setPositiveButton(activity.getString(R.string.rate_app), (dialog, which) -> {
      String packageName = activity.getPackageName();
      if (isPaidVersion()) {
        com.evvera.android.utils.AppUtils.openAmazonStore(activity, packageName);
      } else {
        if (isLicenseRequired()) {
          String unlockerPackage = String.format("%s.unlocker", packageName);
          if (BubbleUpnpApp.getInstance2().isLicensed() && BubbleUpnpApp.getInstance2().isLicenseValid() && com.evvera.android.utils.AppUtils.isPackageInstalled(activity, unlockerPackage)) {
            // nextInt(Integer.MAX_VALUE) % frequency is 0 about once in frequency tries. With the
            // default of 4, roughly one rating prompt in four opens the unlocker's store page; a
            // frequency of 0 or below never does.
            long frequency = getRemoteLong("rateLicenseAppFrequency");
            // occasionally ask to rate the unlocker instead of the app
            if (frequency > 0 && new Random().nextInt(Integer.MAX_VALUE) % frequency == 0)
              packageName = unlockerPackage;
          }
        }
        com.evvera.android.utils.AppUtils.openPlayStore(activity, packageName);
      }
    });
    builder.setNegativeButton(activity.getString(R.string.email_support), (dialog, which) -> emailSupport(activity, upnpService));
    builder.setNeutralButton(R.string.close, null);
    AlertDialog dialog = com.evvera.android.utils.AppUtils.showDialog(builder);
    dialog.setCanceledOnTouchOutside(true);
    // Focus starts on Close, so keyboard or D-pad users do not land on the rate button by default.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).requestFocus();
    PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).edit().putBoolean("rate_app_dialog_shown", true).commit();
  }

  /**
   * Skips null values and values whose toString is empty, so callers can pass optional fields
   * without checking them. Returns the added item, or null when it was skipped.
   */
  private static MetadataItem addMetadataEntry(List<MetadataItem> entries, String title, Object value) {
    if (value == null || org.apache.commons.lang3.StringUtils.isEmpty(value.toString()))
      return null;

    MetadataItem metadataItem = new MetadataItem(title, value);
    entries.add(metadataItem);
    return metadataItem;
  }

  /**
   * One label and value row in a metadata list. The constructor turns the value into a string
   * ending in a newline, so value always holds a String even though it is declared as Object.
   */
  static class MetadataItem {
    public MetadataItem(String label, Object value) {
      this.label = label;
      // The trailing newline spaces the rows. The description row strips newlines again before
      // parsing its HTML.
      this.value = value + "\n";
    }

    @Override
    public String toString() {
      return value.toString();
    }

    final public String label;
    final public Object value;
  }

  /**
   * Inflates the metadata sheet and fills the icon from the given bitmap or, failing that, from
   * the object's album art. On touchscreens, tapping art that has a URI opens the image viewer,
   * and a one-time tip points this out. Returns the dialog after showing it, so callers can
   * restyle its views.
   */
  public static Dialog showMetadataDialog(final Activity activity, List<MetadataItem> metadataItems, String title, Bitmap bitmap, final DIDLObject didlObject) {
    View view = LayoutInflater.from(activity).inflate(R.layout.bottomsheet_metadata, null);
    final ListView metadataListView = (ListView) view.findViewById(R.id.list);

    final ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
    if (bitmap != null) {
      iconImageView.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
    } else if (didlObject != null) {
      loadAlbumArtDefault(didlObject, iconImageView, null);
      final String imageUri = didlObject.getAlbumArtURI();
      if (imageUri != null && com.evvera.android.utils.AppUtils.hasTouchscreen()) {
        iconImageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openImageViewer(activity, imageUri);
          }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The tip appears once per install and is tracked by the "isFullScreenCoverTipShows"
        // preference.
        if (!prefs.getBoolean("isFullScreenCoverTipShows", false)) {
          View tipView = view.findViewById(R.id.tip);
          tipView.setVisibility(View.VISIBLE);
          prefs.edit().putBoolean("isFullScreenCoverTipShows", true).commit();
        }
      }
    }

    TextView titleTextView = (TextView) view.findViewById(R.id.title);
    titleTextView.setText(title);
    androidx.core.view.ViewCompat.setNestedScrollingEnabled(metadataListView, true);
    metadataListView.setBackground(null);
    metadataListView.setAdapter(new ArrayAdapter<MetadataItem>(activity, R.layout.list_item_metadata, R.id.metadata, metadataItems) {
      // Every row is disabled, so rows show no selection or click feedback. Links inside the text
      // stay clickable through autolink and the movement method.
      @Override
      public boolean areAllItemsEnabled() {
        return false;
      }

      @Override
      public boolean isEnabled(int position) {
        return false;
      }


      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView labelTextView = (TextView) view.findViewById(R.id.label);
        TextView textView = (TextView) view.findViewById(R.id.metadata);

        MetadataItem metadataItem = getItem(position);
        String label = metadataItem.label;
        labelTextView.setText(label);

        String value = metadataItem.toString();

        // The description row is recognised by comparing labels with the localized string, so any
        // other row given that label would be parsed as HTML too.
        if (activity.getString(R.string.metadata_desc).equals(label)) {
          textView.setAutoLinkMask(0);
          // Newlines are removed before Html.fromHtml, and LinkMovementMethod makes the parsed
          // links tappable.
          textView.setText(Html.fromHtml(value.replaceAll("\n", "")));
          textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
          // The autolink mask is set on every bind, because recycled views would otherwise keep
          // the previous row's mask; only values containing http or https links get linkified.
          if (value.contains("http://") || value.contains("https://")) {
            textView.setAutoLinkMask(Linkify.WEB_URLS);
          } else {
            textView.setAutoLinkMask(0);
          }

          textView.setText(value);
        }
        return view;
      }
    });
    final Dialog dialog = createDialog(activity, view);
    com.evvera.android.utils.AppUtils.showDialogSafely(dialog);
    return dialog;
  }

  /**
   * The black custom theme gets an explicit black background. Large screens get a plain
   * AlertDialog around the view, and other screens get an AppBarBottomSheet offset by the
   * action-bar height. It is anchored to the main tab's content view, or to null when no main tab
   * exists.
   */
  public static Dialog createDialog(Activity activity, View view) {
    if (DisplayPrefsActivity.getResolvedTheme() == R.style.AppThemeDark_Custom_Black) {
      view.setBackgroundResource(R.color.window_background_black_theme);
    }
    Dialog dialog;
    if (DisplayUtils.isLargeScreen(activity)) {
      AlertDialog.Builder builder = com.evvera.android.utils.AppUtils.createDialogBuilder(activity);
      builder.setView(view);
      dialog = builder.create();
    } else {
      // The TypedArray must be recycled after the action-bar size is read in pixels, with 0 as the
      // fallback.
      TypedArray styledAttributes = activity.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
      dialog = new AppBarBottomSheet(activity, DisplayPrefsActivity.getBottomSheetDialogTheme(),
          MainTabActivity.getInstance() == null ? null : MainTabActivity.getInstance().getContentView(), styledAttributes.getDimensionPixelSize(0, 0));
      styledAttributes.recycle();
      dialog.setContentView(view);
    }
    return dialog;
  }

  public static PermissionRequest createPermissionRequest(Activity activity, String permission, int rationaleRes) {
    return createPermissionRequest(activity, permission, activity.getString(rationaleRes));
  }

  /**
   * The returned request is not yet started; callers add listeners and call request(). On denial
   * the rationale is shown as a toast and a read-storage denial is recorded. A permanent denial
   * opens the app's settings page.
   */
  public static PermissionRequest createPermissionRequest(final Activity activity, String permission, final String rationale) {
    final boolean isReadStorage = "android.permission.READ_EXTERNAL_STORAGE".equals(permission);
    PermissionRequest request = PermissionRequest.create(activity, permission);
    request.addGroupListener(new GroupListener() {
      @Override
      public void onGranted(PermissionRequest permissionRequest, List<String> accepted) {
        log.info("onAccepted: " + accepted.get(0));
      }

      @Override
      public void onDenied(PermissionRequest permissionRequest, List<String> denied, List<String> foreverDenied) {
        log.info("onDenied: denied: " + CommonUtils.join(denied, ","));
        com.evvera.android.utils.AppUtils.showLongToast(activity, rationale);
        // This flag stays set until isExternalStorageDenied sees the permission granted and
        // removes it.
        if (isReadStorage) {
          PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isReadExternalStorageDenied", true).commit();
        }
        if (!foreverDenied.isEmpty()) {
          log.info("onDenied: foreverDenied: " + CommonUtils.join(foreverDenied, ","));
          permissionRequest.openSettings();
        }
      }
    });
    return request;
  }

  /**
   * Works in two passes. The first call requests write permission and, once it is accepted, calls
   * itself with false, which opens the picker with request code 777. The picker result therefore
   * arrives in the activity's onActivityResult with that code. A denied request never reaches the
   * picker.
   */
  private static void pickFolderWithPermission(final Activity activity, boolean atLeastReadOnly) {
    if (atLeastReadOnly) {
      PermissionRequest request = AppUtils.createPermissionRequest(activity, "android.permission.WRITE_EXTERNAL_STORAGE", R.string.write_storage_perm_required_rationale_single_folder_picker);
      request.addAcceptedListener(new AcceptedListener() {

            @Override
            public void onAccepted(PermissionResult result) {
              AppUtils.pickFolderWithPermission(activity, false);
            }
          });
      request.request();
    } else {
      app.folderpicker.FolderPicker.start(activity, 777, createThemedFilePickerIntent(activity));
    }
  }

  public static void pickFolder(final Activity activity) {
    AppUtils.pickFolderWithPermission(activity, true);
  }

  /**
   * Decided once and cached. A non-null forced value always wins. Otherwise scoped storage applies
   * on Oreo or later when the app targets SDK 29 or above.
   */
  public static synchronized boolean isScopedStorageUsed() {
    if (scopedStorage == null) {
      if (forcedScopedStorage != null)
        scopedStorage = forcedScopedStorage;
      else
        scopedStorage = com.evvera.android.utils.AppUtils.isOreoOrLater() && BubbleUpnpApp.getInstance2().getApplicationInfo().targetSdkVersion >= 29;
      log.info(String.format("useScopedStorage: %s%s", scopedStorage, forcedScopedStorage == null ? "" : " (forced)"));
    }
    return scopedStorage;
  }

  /**
   * Before Marshmallow, permissions are granted at install, so true is returned without checking.
   */
  public static boolean hasWriteStoragePermission() {
    return !com.evvera.android.utils.AppUtils.isMarshmallowOrLater() || BubbleUpnpApp.getInstance2().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasReadStoragePermission() {
    return !com.evvera.android.utils.AppUtils.isMarshmallowOrLater() || BubbleUpnpApp.getInstance2().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Removes the recorded denial once read permission is held, so the result reflects only a denial
   * that is still in effect.
   */
  public static boolean isExternalStorageDenied() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
    if (hasReadStoragePermission()) {
      prefs.edit().remove("isReadExternalStorageDenied").commit();
    }
    return prefs.getBoolean("isReadExternalStorageDenied", false);
  }

  /**
   * Returns null when no SD card path is known. Otherwise it uses CommonUtils.findSubtitleFor to
   * look for a companion subtitle next to the file, then at the SD card root, and returns the
   * first match or null.
   */
  public static File resolveMediaFile(File file) {
    String sdCardPath = BubbleUpnpApp.getSdCardPath();

    if (sdCardPath == null)
      return null;

    File matchedFile = CommonUtils.findSubtitleFor(file, file.getParentFile());
    if (matchedFile != null)
      return matchedFile;

    return CommonUtils.findSubtitleFor(file, new File(sdCardPath));
  }

  /**
   * Base task that probes a media URL through a BubbleUPnPServer while a cancellable progress
   * dialog is shown. Subclasses implement onVideoInfo, which receives null on failure or
   * cancellation.
   */
  public abstract static class VideoInfoTask extends AsyncTask<String, Void, MediaInfo2> {
    ProgressDialog progressDialog;
    volatile cz.msebera.android.httpclient.client.methods.HttpPost request;
    /**
     * A Handler created without a Looper binds to the creating thread, normally the UI thread, so
     * the failure toast posted from doInBackground runs there.
     */
    Handler handler = new Handler();
    final Activity activity;
    final BubbleUPnPServer server;

    VideoInfoTask(Activity activity, BubbleUPnPServer server) {
      this.activity = activity;
      this.server = server;
    }

    /**
     * Passes 10000 as the probe's limit argument. IO and runtime errors become a null result plus
     * a failure toast.
     */
    @Override
    protected MediaInfo2 doInBackground(String... params) {
      String url = params[0];
      try {
        return server.getProbeInfo(url, null, 10000);
      } catch (IOException | RuntimeException e) {
        log.warning(String.format("error retrieving video info: %s: %s", url, e));
        handler.post(new Runnable() {
          @Override
          public void run() {
            com.evvera.android.utils.AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.failed_to_retrieve_video_info));
          }
        });
        return null;
      }
    }

    @Override
    protected void onPostExecute(MediaInfo2 mediaInfo) {
      // The dialog is dismissed before the result is delivered, so a subclass can open its own
      // dialog.
      com.evvera.android.utils.AppUtils.dismissDialog(progressDialog);
      onVideoInfo(mediaInfo);
    }

    protected abstract void onVideoInfo(MediaInfo2 mediaInfo);

    @Override
    protected void onPreExecute() {
      DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
      dialog.setShowDelay(1000);
      progressDialog = dialog;
      dialog.setMessage(BubbleUpnpApp.getInstance2().getString(R.string.retrieving_video_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(true);
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, BubbleUpnpApp.getInstance2().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          com.evvera.android.utils.AppUtils.cancelDialog(dialogInterface);
        }
      });
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          // Cancelling dismisses the dialog, marks the task cancelled without interrupting it,
          // aborts any pending request and delivers null at once. Because AsyncTask skips
          // onPostExecute for a cancelled task, onVideoInfo runs only once.
          com.evvera.android.utils.AppUtils.dismissDialog(VideoInfoTask.this.progressDialog);
          VideoInfoTask.this.cancel(false);
          if (VideoInfoTask.this.request != null)
            VideoInfoTask.this.request.abort();
          VideoInfoTask.this.onVideoInfo(null);
        }
      });
      com.evvera.android.utils.AppUtils.showDialogSafely(progressDialog);
    }
  }

  /**
   * Downloads an image into a temporary file in the share cache directory and finds its type from
   * the file content. It then renames the file after the sanitized title with the right extension
   * and offers it through a share chooser. Cancelling the progress dialog aborts the download.
   */
  static class ShareImageTask extends AsyncTask<Void, Void, File> {
    ProgressDialog progressDialog;
    Activity activity;
    String url;
    String title;
    cz.msebera.android.httpclient.client.methods.HttpGet downloader;


    public ShareImageTask(Activity activity, String url, String title) {
      this.activity = activity;
      this.url = url;
      this.title = title;
    }

    /**
     * Aborting the HTTP request unblocks a download in progress. cancel(false) marks the task
     * without interrupting its thread.
     */
    private void cancelDownload() {
      cz.msebera.android.httpclient.client.methods.AbstractExecutionAwareRequest request = downloader;
      if (request != null)
        request.abort();
      cancel(false);
    }

    @Override
    protected File doInBackground(Void... params) {
      URI uri;
      try {
        // An unparseable URL ends the task with null, which shows the download-failed toast.
        uri = new URI(url);
      } catch (URISyntaxException e) {
        log.warning("ShareImageTask: invalid URL: " + e);
        return null;
      }

      File asyncDir = getShareCacheDir();
      // exists is checked first because mkdirs returns false for a directory that already exists.
      if (!asyncDir.exists() && !asyncDir.mkdirs()) {
        log.warning("cannot create dir: " + asyncDir);
        return null;
      }

      File file;
      try {
        // A temporary name keeps concurrent shares from overwriting each other before the rename.
        file = File.createTempFile("image", null, asyncDir);
      } catch (IOException e) {
        log.warning("cannot create temp file: " + e);
        return null;
      }

      try {
        downloader = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
        // A failed or aborted download returns null; the finally block below deletes the partial
        // file.
        if (!DownloadUtils.downloadToFile(BubbleUpnpApp.getInstance2().getHttpClient(), downloader, file)) {
          org.apache.commons.io.FileUtils.deleteQuietly(file);
          return null;
        }

        EmbeddedPicture embeddedPicture;
        try {
          embeddedPicture = new EmbeddedPicture(file);
        } catch (IOException e) {
          log.warning("cannot get image info: " + e);
          return null;
        }

        String mimeType = embeddedPicture.getMimeType();
        if (mimeType == null) {
          log.warning("cannot get image mime-type");
          return null;
        }

        String extension = MimeTypeUtils.getExtension(mimeType);
        if (extension == null) {
          log.warning("cannot get file extension from mime-type: " + mimeType);
          return null;
        }

        // The title is normalized and cut to 160 characters before sanitizing, so the final name
        // stays within file-name limits.
        String fileTitle = CommonUtils.sanitizeFileName(CommonUtils.truncate(CommonUtils.normalize(title), 160));
        final File renamedFile = new File(file.getParent(), String.format("", fileTitle, extension));

        // Renaming keeps the file in the same share directory. A failure returns null and leaves
        // the temporary file for the finally block.
        if (!file.renameTo(renamedFile)) {
         log.warning(String.format("failed to rename %s => %s", file, renamedFile));
         return null;
        }

        log.info(String.format("renamed %s => %s", file, renamedFile));
        return renamedFile;
      } finally {
        // After a successful rename the temporary path no longer exists, so this delete affects
        // only the failure paths.
        org.apache.commons.io.FileUtils.deleteQuietly(file);
      }
    }

    @Override
    protected void onPostExecute(final File file) {
      com.evvera.android.utils.AppUtils.dismissDialog(progressDialog);
      // A file produced after cancellation is deleted rather than shared.
      if (isCancelled()) {
        org.apache.commons.io.FileUtils.deleteQuietly(file);
        return;
      }

      if (file == null) {
        com.evvera.android.utils.AppUtils.showLongToast(activity, activity.getString(R.string.download_failed));
      } else {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (com.evvera.android.utils.AppUtils.isNougatOrLater()) {
          Uri fileURI = FileProvider.getUriForFile(BubbleUpnpApp.getInstance2(), String.format("%s.fileprovider", BubbleUpnpApp.getInstance2().getPackageName()), file);
          shareIntent.setData(fileURI);
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        } else {
          shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        shareIntent.setType("image/*");

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
      }
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setTitle(R.string.share);
      progressDialog.setMessage(activity.getString(R.string.downloading));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
          com.evvera.android.utils.AppUtils.dismissDialog(progressDialog);
          cancelDownload();
        }
      });
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // cancel() fires the OnCancelListener above, so the button and back-press cancellation
          // both end up in cancelDownload.
          progressDialog.cancel();
        }
      });
      com.evvera.android.utils.AppUtils.showDialogSafely(progressDialog);
    }
  }



  /**
   * Looks up a video item's title through TraktUtils. An IMDb URL opens through openImdb;
   * otherwise a TMDB URL, or failing that a Trakt URL, opens in the in-app web view. A result with
   * none of them shows a no-match toast.
   */
  static class TraktInfoTask extends AsyncTask<DIDLItem, Void, BaseEntity> {
    ProgressDialog progressDialog;
    /**
     * The token is shared with the lookup, so cancelling the dialog can stop work inside
     * getVideoTraktInfo.
     */
    CancelToken traktOptions = new CancelToken();
    final Activity activity;

    public TraktInfoTask(Activity activity) {
      this.activity = activity;
    }

    @Override
    protected BaseEntity doInBackground(DIDLItem... params) {
      try {
        return BubbleUpnpApp.getInstance2().getTraktUtils().getVideoTraktInfo(params[0].getTitle(), false, false, traktOptions);
      } catch (TraktUtils.VideoTraktInfoException e) {
        // Lookup errors are reported as a toast; the cancellation code is only logged by
        // reportTraktError.
        reportTraktError(e, true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(BaseEntity baseEntity) {
      com.evvera.android.utils.AppUtils.dismissDialog(progressDialog);
      if (isCancelled())
        return;

      if (baseEntity == null)
        return;

      String url = baseEntity.makeImdbURL();
      if (url != null) {
        openImdb(activity, url, baseEntity.title);
        return;
      }
      url = baseEntity.makeTmdbURL();
      if (url == null)
        url = baseEntity.makeTraktURL();

      if (url == null) {
        com.evvera.android.utils.AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.no_match_found));
        return;
      }
      openWebView(activity, url, baseEntity.title, false);
    }

    @Override
    protected void onPreExecute() {
      DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
      dialog.setShowDelay(1000);
      progressDialog = dialog;
      progressDialog.setMessage(BubbleUpnpApp.getInstance2().getString(R.string.getting_info));
      progressDialog.setIndeterminate(false);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
          // The reason is given to the lookup first, then cancel(true) interrupts the background
          // thread, and onPostExecute is skipped.
          traktOptions.cancelWithReason(BubbleUpnpApp.getInstance2().getString(R.string.cancelled));
          TraktInfoTask.this.cancel(true);
        }
      });
      com.evvera.android.utils.AppUtils.showDialogSafely(progressDialog);
    }
  }

  private static void openImdb(Activity activity, String url, String title) {
    log.info(String.format("", url, title));

    // Option 2 prefers an external browser. Option 0 tries two app packages in turn. Every other
    // option, and every fallback, ends in the in-app web view.
    int option = ControlPrefsActivity.getViewOnImdbOption(activity);

    if (option == 2) {
      if (com.evvera.android.utils.AppUtils.openUrl(activity, url, false))
        return;

      com.evvera.android.utils.AppUtils.showLongToast(activity, "No external web browser found, using internal web browser");
    } else if (option == 0) {
      if (tryOpenInApp(activity, url, ""))
        return;

      if (tryOpenInApp(activity, url, "com.imdb.mobile.kindle"))
        return;

      com.evvera.android.utils.AppUtils.showLongToast(activity, "IMDb app not installed, using internal web browser");
    }

    openWebView(activity, url, title, false);
  }

  /**
   * Restricting the intent to one package means only that app can open the URL. Only
   * ActivityNotFoundException, when nothing can handle the intent, gives false.
   */
  public static boolean tryOpenInApp(Activity activity, String url, String packageName) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setPackage(packageName);
    intent.setData(Uri.parse(url));
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException ex) {
      return false;
    }
  }

  /**
   * Maps lookup error codes to string resources. Code 6, cancellation, is only logged, and unknown
   * codes are dropped silently. When the exception has a message it is added to the text, which
   * then goes to a toast or to the log depending on toast.
   */
  public static void reportTraktError(TraktUtils.VideoTraktInfoException e, boolean toast) {
    int res;

    switch (e.getErrorCode()) {

      case 6:
        log.warning("getVideoTraktInfo cancelled");
        return;
      case 1:
        res = R.string.no_match_found;
        break;
      case 2:
        res = R.string.web_service_error;
        break;
      case 3:
        res = R.string.internal_error;
        break;
      case 4:
        res = R.string.unmanaged_video_type;
        break;
      case 5:
        res = R.string.io_error;
        break;

      default:
        return;
    }

    String errorMessage = BubbleUpnpApp.getInstance2().getString(res);
    if (e.getMessage() != null) {
      errorMessage = String.format("", errorMessage, e.getMessage());
    }

    if (toast) {
      BubbleUpnpApp.getInstance2().showToast(errorMessage);
    } else
      log.warning("Trakt: " + errorMessage);
  }

  /**
   * WebViewActivity takes the URL from the "text" extra. The window title is added only when it is
   * non-empty, and clearCookies is passed through unchanged.
   */
  public static void openWebView(Activity activity, String url, String title, boolean clearCookies) {
    Intent intent = new Intent(activity, WebViewActivity.class);
    intent.putExtra("text", url);
    intent.putExtra("clearCookies", clearCookies);
    if (!org.apache.commons.lang3.StringUtils.isEmpty(title))
      intent.putExtra("windowTitle", title);
    activity.startActivity(intent);
  }

  /**
   * Maps the player's transport states to the UPnP ones. Any state without a case below becomes
   * STOPPED.
   */
  private static TransportState toTransportState(Player.TransportState2 transportState) {
    switch (transportState) {
      case Playing: {
        return TransportState.PLAYING;
      }
      case Paused: {
        return TransportState.PAUSED_PLAYBACK;
      }
      case Transitioning: {
        return TransportState.TRANSITIONING;
      }
      case Recording: {
        return TransportState.RECORDING;
      }
      case PausedRecording: {
        return TransportState.PAUSED_RECORDING;
      }
      default: {
        return TransportState.STOPPED;
      }
    }
  }

  /**
   * Converts both states and reuses logTransportStateChange, so these players follow the same
   * watchdog rules as UPnP renderers.
   */
  public static void logTransportChange(String prefix, Player.TransportState2 oldState2, Player.TransportState2 newState2) {
    TransportState oldState3 = toTransportState(oldState2);
    TransportState newState3 = toTransportState(newState2);

    logTransportStateChange(prefix, oldState3, newState3);
  }

  /**
   * Reduces every state to PLAYING or STOPPED. TRANSITIONING and PAUSED_PLAYBACK count as playing,
   * and everything else, including null, counts as stopped.
   */
  private static TransportState normalizeState(TransportState state) {
    if (state == TransportState.TRANSITIONING || state == TransportState.PAUSED_PLAYBACK) {
      state = TransportState.PLAYING;
    } else if (state != TransportState.PLAYING) {
      state = TransportState.STOPPED;
    }
    return state;
  }

  /**
   * Only a change between the two normalized states reaches Watchdog: entering PLAYING starts a
   * task and entering STOPPED finishes one. PLAYING to PAUSED_PLAYBACK is no change and does
   * nothing. PAUSED_PLAYBACK to STOPPED finishes the task.
   */
  public static void logTransportStateChange(String prefix, TransportState oldState,
                                             TransportState newState) {
    oldState = normalizeState(oldState);
    newState = normalizeState(newState);

    if (newState != oldState) {
      if (newState == TransportState.PLAYING) {
        Watchdog.taskStarted(String.format("", prefix, oldState, newState));
      } else if (newState == TransportState.STOPPED) {
        Watchdog.taskFinished(String.format("", prefix, oldState, newState));
      }
    }
  }

  public static File getSubtitleFile(DIDLItem item) {
    return getLocalSubtitleFile(item.getSubtitleURI());
  }

  /**
   * Turns a local-server video URL back into a file path. It returns null for a null URI, one that
   * cannot be decoded, or a content: URI. A path that does not exist is still returned, with a
   * warning in the log.
   */
  public static File getLocalSubtitleFile(String subtitleUri) {
    if (subtitleUri == null)
      return null;
    subtitleUri = ContentDirectoryServiceImpl.decodeLocalMediaServerVideoURLPath(subtitleUri);

    if (subtitleUri == null || subtitleUri.startsWith("content:"))
      return null;

    File subtitleFile = new File(subtitleUri);
    if (!subtitleFile.exists()) {
      log.warning("subtitle file does not exist: " + subtitleFile.getPath());
    }

    return subtitleFile;
  }

  /**
   * Asks for confirmation before deleting. A successful delete clears the item's subtitle URI and
   * runs the callback. A failed delete, including of a file that no longer exists, shows a toast.
   */
  public static void deleteLocalSubtitle(final Activity activity, final DIDLItem item, final Runnable deleteCallback) {
    if (activity == null)
      return;

    String subtitleUri = item.getSubtitleURI();
    final File file = getLocalSubtitleFile(subtitleUri);
    if (file == null) {
      log.warning("deleteDIDLItemLocalSubtitle: no sub file found for: " + item.getTitle());
      return;
    }
    AlertDialog.Builder builder = com.evvera.android.utils.AppUtils.createTextDialogBuilder(activity, activity.getString(R.string.confirm_delete_file, file.getPath()));
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        if (org.apache.commons.io.FileUtils.deleteQuietly(file)) {
          item.setSubtitleURI(null);

          if (deleteCallback != null)
            deleteCallback.run();
        } else
          com.evvera.android.utils.AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.delete_file_failed));
      }
    });
    builder.setNegativeButton(R.string.cancel, null);
    com.evvera.android.utils.AppUtils.showDialog(builder);
  }

  /**
   * The first call triggers the one-time checks in ensureFfmpegReady. The FFmpeg-based extractor
   * is used only when they pass, and the platform metadata reader otherwise.
   */
  public static MetadataExtractor createDefaultServerHandler() {
    MetadataExtractor metadataExtractor;
    if (ensureFfmpegReady())
      metadataExtractor = new FFmpegProbeMetadata();
    else
      metadataExtractor = new MediaMetadataReader();
    return metadataExtractor;
  }

  public static MetadataExtractor getHandlerForItem(Item localItem) {
    // Items whose id starts with the MediaStore external albums path always use the platform
    // reader, whatever the FFmpeg state.
    if (localItem.getId().startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath()))
      return new MediaMetadataReader();
    else
      return createDefaultServerHandler();
  }

  /**
   * Set by ensureFfmpegReady to the executable in the native library directory, or to its copy in
   * the files directory. It is null after setup fails.
   */
  public static File ffmpegFile;

  /**
   * Opens the help asset only to test that it exists. FileNotFoundException is the normal "no
   * page" case and is not logged. The finally block closes the stream even on the true path.
   */
  public static boolean hasAsset(Activity activity) {
    InputStream inputStream = null;
    try {
      try {
        inputStream = activity.getAssets().open(getHelpAssetPath(activity));
        return true;
      } catch (IOException e) {
        if (!(e instanceof FileNotFoundException))
          log.warning("failed to open asset: " + e);
      }
      return false;
    } finally {
      org.apache.commons.io.IOUtils.closeQuietly(inputStream);
    }
  }

  /**
   * ShareImageTask writes here, and FileProvider.getUriForFile accepts the file only if the
   * provider exposes this directory.
   */
  public static File getShareCacheDir() {
    return new File(BubbleUpnpApp.getInstance2().getCacheDir(), "share");
  }

  public static void setIconText(TextView tv, Icon iicon) {
    setPlainText(tv, iicon.key());
  }

  public static void setPlainText(TextView tv, String text) {
    tv.setText(String.format(Locale.ROOT, "", text));
  }

  /**
   * The composer is added only when the album-list preference is on and the composer differs from
   * the album artist. A null album artist returns null.
   */
  public static String getAlbumArtistLabel(DIDLObject didlObject) {
    String value = didlObject.getAlbumArtist();

    if (value != null && LibraryPrefsActivity.isShowComposerInAlbumLists()) {
      String composer = didlObject.getComposer();
      if (composer != null && !value.equals(composer))
        value = String.format("", value, composer);
    }

    return value;
  }

  /**
   * Unlike the album-artist label, this always adds a differing composer, without checking any
   * preference.
   */
  public static String getArtistLabel(DIDLObject didlObject) {
    String value = didlObject.getArtist();
    if (value == null)
      return null;

    String composer = didlObject.getComposer();
    if (composer != null && !value.equals(composer))
      value = String.format("", value, composer);
    return value;
  }

  /**
   * Devices without the Google Play services core package need nothing further and return true;
   * otherwise availability decides.
   */
  public static boolean isGmsOrNotNeeded() {
    if (!com.evvera.android.utils.AppUtils.isGmsCoreAvailable(BubbleUpnpApp.getInstance2()))
      return true;

    return isGmsAvailable();
  }

  /**
   * True when the colour is light enough that pickTextColor would choose dark gray text.
   */
  public static final boolean isBlackColor(int color) {
    return AppUtils.pickTextColor(color) == Color.DKGRAY;
  }

  public static int pickTextColor(int color) {
    return pickByLuminance(80, color, Color.WHITE, Color.DKGRAY);
  }

  /**
   * Compares the lightness value that ColorUtils.rgbToHsl writes to hsl[2] with the threshold,
   * strictly. With 80, a lightness of 81 returns blackColor and 80 returns whiteColor.
   */
  public static int pickByLuminance(int liminanceThreshold, int color, int whiteColor, int blackColor) {
    int[] hsl = new int[3];
    ColorUtils.rgbToHsl(color, hsl);

    return (hsl[2] > liminanceThreshold) ? blackColor : whiteColor;
  }

  public static Bitmap createLargeIconBitmap(IconDrawable iconDrawable) {
    // Sizing first matters, because drawableToBitmap takes the bitmap size from the drawable's
    // bounds.
    iconDrawable.sizePx(DisplayUtils.dpToPx(500));
    return drawableToBitmap(iconDrawable);
  }

  /**
   * The bitmap takes the drawable's current bounds, so the icon must be sized first; zero bounds
   * would make createBitmap throw.
   */
  public static Bitmap drawableToBitmap(IconDrawable iconDrawable) {
    Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getBounds().width(), iconDrawable.getBounds().height(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    iconDrawable.setStyle(Paint.Style.FILL_AND_STROKE);
    iconDrawable.draw(canvas);
    return bitmap;
  }

  /**
   * The default list icon, tinted with the user's media icon colour and sized at 32dp.
   */
  public static IconDrawable createIconDrawable(Icon iicon) {
    IconDrawable iconDrawable = new IconDrawable(BubbleUpnpApp.getInstance2(), iicon);

    iconDrawable.color(DisplayPrefsActivity.getMediaIconColor());

    iconDrawable.sizeDp(32);
    return iconDrawable;
  }

  public static IconDrawable createColoredIconDrawable(Icon iicon, int color) {
    IconDrawable iconDrawable = new IconDrawable(BubbleUpnpApp.getInstance2(), iicon);
    iconDrawable.actionBarSize();
    // Alpha comes from the top byte of the ARGB colour, so 0x80FFFFFF gives 128, half transparent.
    iconDrawable.alpha((color >> 24) & 0xff);
    iconDrawable.color(color);
    return iconDrawable;
  }

  public static IconDrawable createActiveIconDrawable(Icon iicon) {
    MainTabActivity mainTabActivity = MainTabActivity.getInstance();
    // Needs a live MainTabActivity, since its toolbar icon colour is read without a null check.
    return createColoredIconDrawable(iicon, mainTabActivity.getToolbarIconColor());
  }

  public static void cleanupRemoteServerPrefs(SharedPreferences prefs, SharedPreferences.Editor edit) {
    for (int i = 0; i < 6; i++) {
      String hostKey = "remote_server_host" + i;
      String host = prefs.getString(hostKey, null);
      if ("http://host:port".equals(host))
        edit.putString(hostKey, "");

      String nameKey = "remote_server_name" + i;
      String name = prefs.getString(nameKey, null);
      if ("Unset".equals(name))
        edit.putString(nameKey, "");

      String loginKey = "remote_server_login" + i;
      String login = prefs.getString(loginKey, null);
      if ("Unset".equals(login))
        edit.putString(loginKey, "");
    }
  }

  public static String getGenreAndYearLabel(DIDLObject didlObject) {
    List<String> fields = new ArrayList<String>();
    if (!org.apache.commons.lang3.StringUtils.isEmpty(didlObject.getGenre())) {
      // Genres are split on "; ", so "Rock; Pop" becomes two fields before the year is appended.
      String[] genres = didlObject.getGenre().split("; ");
      for (String genre : genres) {
        fields.add(genre);
      }
    }

    Integer year = didlObject.getYear();
    if (year != null)
      fields.add(year.toString());
    // Upper-casing with Locale.US keeps the case mapping stable in locales with special rules,
    // such as Turkish dotted and dotless i.
    return CommonUtils.join(fields, "").toUpperCase(Locale.US);
  }

  /**
   * Nothing happens when rating is disabled, on paid builds, before Lollipop, or once
   * "in_app_rating_handled" is set. A remote day count of zero or below turns the check off.
   * Otherwise both the days since install and the startup counter must reach the remote
   * thresholds, 15 and 20 by default, before the Play review flow is requested.
   */
  public static void checkInAppReview(final Activity activity) {
    if (BubbleUpnpApp.getInstance2().isRatingDisabled())
      return;

    if (isPaidVersion())
      return;

    if (!com.evvera.android.utils.AppUtils.isLollipopOrLater())
      return;

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
    if (prefs.getBoolean("in_app_rating_handled", false))
      return;

    long inAppRatingDays = AppUtils.getRemoteLong(inAppRatingDaysKey);
    if (inAppRatingDays <= 0)
      return;

    long inAppRatingLaunches = AppUtils.getRemoteLong(inAppRatingLaunchesKey);

    long installTime;
    try {
      installTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
    } catch (Throwable e) {
      log.warning("failed to get install time: " + e);
      return;
    }

    // 86400000 ms is one day, and integer division rounds down, so 14.9 days counts as 14.
    long activeDays = (System.currentTimeMillis() - installTime) / 86400000L;

    final boolean silentExceptions = AppUtils.isRemoteBoolean("inAppRatingSilentExceptions");

    if (activeDays >= inAppRatingDays && PrefsActivity.getStartupCounter() >= inAppRatingLaunches) {
      final com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(BubbleUpnpApp.getInstance2());
      log.info("app review: call requestReviewFlow()");
      // Both steps run asynchronously through Play Core callbacks. A failed request leaves the
      // flag unset, so the review is tried again on a later call.
      manager.requestReviewFlow().addOnCompleteListener(request -> {
        if (!request.isSuccessful()) {
          Exception exception = request.getException();
          log.warning("app review: requestReviewFlow failure: " + exception);
          if (exception != null && silentExceptions)
            BaseApplication.logError(exception);

          return;
        }
        // The flag is committed as soon as a review request succeeds, before the flow is launched,
        // so a failed launch is not retried.
        prefs.edit().putBoolean("in_app_rating_handled", true).commit();

        log.info("app review: call launchReviewFlow()");
        manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(flow -> {
          if (flow.isSuccessful()) {
            log.info("app review: launchReviewFlow successful");
            // When the remote flag is set, success is also recorded through logError as a
            // synthetic exception.
            if (silentExceptions)
              BaseApplication.logError(new Exception("Review flow successful"));
          } else {
            Exception exception = flow.getException();
            log.warning("app review: launchReviewFlow failure: " + exception);
            if (exception != null && silentExceptions)
              BaseApplication.logError(exception);
          }
        });
      });
    }
  }

  ////////////////////////////////// unlocker
  public static boolean isPaidVersion() {
    // The answer is held by the application object, which every paid-version check in this class
    // consults.
    return BubbleUpnpApp.getInstance2().isPaidVersion();
  }

  /**
   * The unlocker package name is built from the app's package name. A lookup throwing
   * NameNotFoundException gives false.
   */
  public static boolean isUnlockerInstalled() {
    String unlockerPackage = String.format("", BubbleUpnpApp.getInstance2().getPackageName(), com.evvera.android.utils.AppUtils.decryptToString(new byte[]{}));
    try {
      BubbleUpnpApp.getInstance2().getPackageManager().getApplicationInfo(unlockerPackage, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * The purchase screen's result returns to the activity's onActivityResult with request code
   * 25632.
   */
  public static void startBuyUnlocker(Activity activity) {
    activity.startActivityForResult(new Intent(activity, BuyUnlockerActivity.class), 25632);
  }

  /**
   * The checks run on the first call only. ffmpegOk is set at the start, so every later call just
   * returns ffmpegChecked. On failure ffmpegErrorRes names the reason, and getFfmpegErrorText
   * reads it. The ABI and device checks come first, then the binary is located, made executable
   * and run once as a probe, with a copy fallback for the cases handled below.
   */
  public static synchronized boolean ensureFfmpegReady() {
    if (ffmpegOk)
      return ffmpegChecked;

    // Setting this before any early return means a rejected device is never checked again in this
    // process; each early return leaves ffmpegChecked false.
    ffmpegOk = true;
    if (BubbleUpnpApp.getInstance2().isLicensedLite()) {
      ffmpegErrorRes = R.string.none;
      return false;
    }

    String primaryAbi = com.evvera.android.utils.AppUtils.getPrimaryAbi();

    // A device model listed here is refused outright.
    if ("".equals(Build.MANUFACTURER) && "Passport".equals(Build.MODEL)) {
      ffmpegErrorRes = R.string.unsupported_device;
      return false;
    }

    // These boards with an armeabi-v7a primary ABI are refused only before Lollipop.
    if (("baylake".equals(Build.BOARD) || "baytrail".equals(Build.BOARD)) && "armeabi-v7a".equals(primaryAbi) && !com.evvera.android.utils.AppUtils.isLollipopOrLater()) {
      ffmpegErrorRes = R.string.unsupported_device;
      return false;
    }

    String abi = com.evvera.android.utils.AppUtils.getAbi();

    if ("armeabi".equals(abi)) {
      ffmpegErrorRes = R.string.unsupported_device;
      return false;
    }

    // The ABI the app was installed with must equal the device's primary ABI. A mismatch gets its
    // own message, which getFfmpegErrorText fills with both ABI names.
    if (!abi.equals(primaryAbi)) {
      ffmpegErrorRes = R.string.app_abi_does_not_match_device_abi;
      return false;
    }

    // armeabi-v7a builds also need NEON support in the CPU.
    if ("armeabi-v7a".equals(abi) && !NativeUtils.isNeonSupported()) {
      ffmpegErrorRes = R.string.neon_unsupported;
      return false;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());

    File nativeLibraryDir = new File(BubbleUpnpApp.getInstance2().getApplicationInfo().nativeLibraryDir);
    ffmpegFile = new File(nativeLibraryDir, ffmpegLibName);

    // The executable bit is set on the library file so it can be started as a process. The servlet
    // Config instance is created when none exists, since the probe reads FFmpeg settings from it.
    ffmpegFile.setExecutable(true);
    // the app's ffmpeg settings, which its probes read also while no media server runs
    if (com.evvera.upnp.servlets.Config.INSTANCE == null)
      com.evvera.upnp.servlets.Config.INSTANCE = new AndroidConfig(null);

    try {
      // One successful probe run is what sets ffmpegChecked; any IOException falls through to the
      // fallback below.
      String versionString = FFMpegUtils.getFFmpegVersionString("ffmpeg");
      log.info(versionString);
      ffmpegChecked = true;
    } catch (IOException e) {
      log.warning("failed to run FFmpeg: " + e);
      log.warning(Log.getStackTraceString(e));

      // The copy fallback is tried only on devices before Oreo or when the app targets SDK below
      // 29; in every other case the first failure is final.
      if (!com.evvera.android.utils.AppUtils.isOreoOrLater() || BubbleUpnpApp.getInstance2().getApplicationInfo().targetSdkVersion < 29) {
        log.info("trying copy fallback");
        try {
          File ffmpegCopyFile = new File(BubbleUpnpApp.getInstance2().getFilesDir(), ffmpegLibName);
          com.evvera.android.utils.AppUtils.copyFile(ffmpegFile, ffmpegCopyFile);
          ffmpegCopyFile.setExecutable(true);
          ffmpegFile = ffmpegCopyFile;

          String versionString = FFMpegUtils.getFFmpegVersionString("ffmpeg");
          log.info(versionString);
          ffmpegChecked = true;
        } catch (IOException e1) {
          // e is replaced so that the failure reported below is the latest one.
          e = e1;
          log.warning("failed to run FFmpeg: " + e);
          log.warning(Log.getStackTraceString(e));
        }
      }

      if (!ffmpegChecked) {
        boolean isInstalledOnSdCard = com.evvera.android.utils.AppUtils.isInstalledOnExternalStorage(BubbleUpnpApp.getInstance2());
        ffmpegFile = null;

        boolean reported = prefs.getBoolean("ffmpeg_setup_error_run_reported", false);

        // Reported at most once per install through a preference. SD-card installs and
        // FfmpegExecRetCodeExceptionHaxor failures are never reported, but they still set an error
        // message.
        if (!isInstalledOnSdCard && !(e instanceof FFMpegUtils.FfmpegExecRetCodeExceptionHaxor) && !reported) {
          prefs.edit().putBoolean("ffmpeg_setup_error_run_reported", true).commit();
          BaseApplication.logError(e);
        }
        if (isInstalledOnSdCard)
          ffmpegErrorRes = R.string.failed_to_run_sd_card;
        else
          ffmpegErrorRes = R.string.failed_to_run;
      }
    }
    log.info("FFmpeg executable: " + ffmpegFile);

    return ffmpegChecked;
  }

  private static boolean ffmpegChecked = false;
  private static boolean ffmpegOk = false;

  /**
   * 0 until a check fails. getFfmpegErrorText should be called only after ensureFfmpegReady has
   * returned false, since resource id 0 does not resolve.
   */
  public static int ffmpegErrorRes = 0;
  public static String ffmpegLibName = "libffmpeg.so";

  /**
   * Fills the message with the app's ABI and the device's primary ABI; messages that do not use
   * them ignore the extra arguments.
   */
  public static String getFfmpegErrorText() {
    return BubbleUpnpApp.getInstance2().getString(ffmpegErrorRes, com.evvera.android.utils.AppUtils.getAbi(), com.evvera.android.utils.AppUtils.getPrimaryAbi());
  }

  /**
   * Callback used by the renderer menu's item 0 to continue playback on the chosen device.
   */
  public abstract static class DeviceAction {
    public abstract void execute(org.jupnp.model.meta.Device device);
  }

  /**
   * Adds renderer menu items with fixed ids, and the click listener below dispatches on those same
   * ids: 0 continue here, 1 info, 2 hide, 3 web config, 4 standby, 5 reboot, 6 settings, 7 audio
   * cast, 8 transcoding. A new item needs a matching case. Nothing is added when the service is
   * null or the device is not a known renderer, and settingsDisabled leaves only the hide item.
   */
  public static void populateRendererMenu(PopupMenu menu, final Activity activity, final Context context, final AndroidUpnpService upnpService, final org.jupnp.model.meta.Device device, final DeviceAction action, boolean menuHideEnabled, boolean settingsDisabled) {
    if (upnpService == null)
      return;

    final AbstractRenderer renderer = (AbstractRenderer) upnpService.getRenderers().get(device);
    if (renderer == null)
      return;

    Menu menuInflater = menu.getMenu();

    if (menuHideEnabled && upnpService.canHideDevice(device)) {
      menuInflater.add(0, 2, 0, DisplayPrefsActivity.isDeviceHidden(device) ? R.string.unhide : R.string.hide);
    }

    if (!settingsDisabled) {
      AbstractRenderer previousRenderer = upnpService.getCurrentRenderer();
      // Continue-playback appears only when a different renderer is current, demo mode is on, and
      // a playlist is the playback source.
      if (previousRenderer != null && device != previousRenderer.getDevice() && BubbleUpnpApp.getInstance2().isDemoMode()
          && upnpService.getPlaybackSource() != null && upnpService.getPlaybackSource().isPlaylist())
        menuInflater.add(0, 0, 0, context.getString(R.string.continue_playback_here));

      menuInflater.add(0, 1, 0, R.string.info);

      boolean isLinnRenderer = renderer instanceof LinnDS && renderer.isLinnDevice();
      if (isLinnRenderer)
        menuInflater.add(0, 4, 0, R.string.standby);
      if (isLinnRenderer && device.getDetails().getPresentationURI() != null)
        menuInflater.add(0, 3, 0, R.string.configure_web);
      if (RendererDevicePrefsActivity.hasSettings(renderer) || upnpService.isLocalRenderer(renderer))
        menuInflater.add(0, 6, 0, R.string.settings);
      if (renderer instanceof ChromecastRenderer)
        menuInflater.add(0, 8, 0, R.string.chromecast_transcoding);
      if (!upnpService.isLocalRenderer(renderer) && AudioCastPrefsActivity.isAudioCastSupported()) {
        menuInflater.add(0, 7, 0, R.string.audio_cast_settings);
      }
      if (renderer instanceof ChromecastRenderer) {
        ChromecastRenderer chromecastRenderer = (ChromecastRenderer) renderer;
        if (!chromecastRenderer.isGuestDevice())
          menuInflater.add(0, 5, 0, R.string.reboot);
      }
    }

    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case 0:
            action.execute(device);
            break;
          case 1:
            showDeviceDetails(activity, context, upnpService, device);
            break;
          case 2:
            boolean hide = !DisplayPrefsActivity.isDeviceHidden(device);
            DisplayPrefsActivity.setDeviceHidden(device, hide);
            break;
          case 3:
            // Item 3 exists only when the presentation URI is non-null, so this toString call
            // never sees null.
            com.evvera.android.utils.AppUtils.openUrl(activity, device.getDetails().getPresentationURI().toString(), true);
            break;
          case 4:
            // A failed standby action is passed to the service's UPnP error handling instead of
            // being thrown.
            try {
              renderer.setStandby(true);
            } catch (org.jupnp.model.action.ActionException upnpResponseException) {
              upnpService.handleUpnpException(upnpResponseException);
            }
            break;
          case 5:
            // Item 5 is added only for a ChromecastRenderer, so this cast cannot fail.
            ChromecastRenderer chromecastRenderer = (ChromecastRenderer) renderer;
            chromecastRenderer.reboot();
            break;
          case 6:
            // intent is declared in the switch's shared scope, so cases 7 and 8 reuse the
            // declaration.
            Intent intent;
            if (upnpService.isLocalRenderer(renderer))
              intent = new Intent(activity, LocalRendererPrefsActivity.class);
            else {
              intent = new Intent(activity, RendererDevicePrefsActivity.class);
              intent.putExtra("deviceUDN", renderer.getUDN());
            }
            activity.startActivity(intent);
            break;
          case 7: {
            intent = new Intent(activity, AudioCastRendererPrefsActivity.class);
            intent.putExtra("deviceUDN", renderer.getUDN());
            activity.startActivity(intent);
            break;
          }
          case 8: {
            intent = new Intent(activity, ChromecastPrefsActivity.class);
            activity.startActivity(intent);
            break;
          }
        }
        return true;
      }
    });
  }

  /**
   * Media-server menu ids are 0 info, 1 hide, 2 restart, 3 rescan, 5 web config and 6 settings.
   * The hide item does not need the server lookup. The other items need a known server with
   * settings enabled, and restart, rescan and web config are limited to non-remote servers that
   * support them.
   */
  public static void populateMediaServerMenu(PopupMenu menu, final Activity activity, final Context context, final AndroidUpnpService upnpService, final org.jupnp.model.meta.Device device, boolean menuHideEnabled, boolean settingsDisabled) {
    if (upnpService == null)
      return;

    Menu menuInflater = menu.getMenu();

    if (menuHideEnabled && upnpService.canHideDevice(device)) {
      menuInflater.add(0, 1, 0, DisplayPrefsActivity.isDeviceHidden(device) ? R.string.unhide : R.string.hide);
    }

    final MediaServer server = (MediaServer) upnpService.getMediaServers().get(device);
    if (!settingsDisabled && server != null) {
      menuInflater.add(0, 0, 0, R.string.info);

      if (!server.isRemoteServer()) {
        if (server.supportsRestart()) {
          menuInflater.add(0, 2, 0, R.string.restart_server);
        }
        if (server.supportsRescan()) {
          menuInflater.add(0, 3, 0, R.string.rescan_library);
        }
        if (device.getDetails().getPresentationURI() != null && server.hasWebConfig()) {
          menuInflater.add(0, 5, 0, R.string.configure_web);
        }
      }
      menuInflater.add(0, 6, 0, R.string.settings);
    }

    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
          case 0:
            showDeviceDetails(activity, context, upnpService, device);
            break;
          case 1:
            boolean hide = !DisplayPrefsActivity.isDeviceHidden(device);
            DisplayPrefsActivity.setDeviceHidden(device, hide);
            break;
          case 2:
            upnpService.restartMediaServer(device);
            break;
          case 3:
            upnpService.rescanLibrary(device);
            break;
          case 5:
            com.evvera.android.utils.AppUtils.openUrl(activity, device.getDetails().getPresentationURI().toString(), true);
            break;
          // Local servers open MediaServerPrefsActivity; any other server opens the per-device
          // preferences, keyed by its UDN.
          case 6:
            if (upnpService.isLocalMediaServer(server))
              intent = new Intent(activity, MediaServerPrefsActivity.class);
            else {
              intent = new Intent(activity, LibraryDevicePrefsActivity.class);
              intent.putExtra("deviceUDN", server.getUDN());
            }
            activity.startActivity(intent);
            break;
        }
        return true;
      }
    });
  }

  /**
   * The device is looked up among renderers first, then among media servers. A device in neither
   * map shows nothing.
   */
  public static void showDeviceDetails(Activity activity, Context context, AndroidUpnpService upnpService, org.jupnp.model.meta.Device device) {
    if (upnpService == null)
      return;

    Object deviceObject = upnpService.getRenderers().get(device);
    if (deviceObject == null) {
      deviceObject = upnpService.getMediaServers().get(device);

      if (deviceObject == null)
        return;
    }

    showDeviceInfoDialog(activity, context, upnpService, device, new DeviceDetailsProvider(deviceObject));
  }

  /**
   * Lists the standard UPnP description fields, the descriptor URL for remote devices and the
   * bridged network's name and URL for proxied devices. The provider's extras come last, and the
   * dialog shows the device's icon.
   */
  public static void showDeviceInfoDialog(Activity activity, Context context, AndroidUpnpService upnpService, org.jupnp.model.meta.Device device, DetailsProvider detailsProvider) {
    if (upnpService == null)
      return;

    List<MetadataItem> entries = new ArrayList<MetadataItem>();
    addMetadataEntry(entries, "Manufact.", device.getDetails().getManufacturerDetails().getManufacturer());
    addMetadataEntry(entries, "Manufact. URL", device.getDetails().getManufacturerDetails().getManufacturerURI());
    addMetadataEntry(entries, "Model name", device.getDetails().getModelDetails().getModelName());
    addMetadataEntry(entries, "Model desc.", device.getDetails().getModelDetails().getModelDescription());
    addMetadataEntry(entries, "Model number", device.getDetails().getModelDetails().getModelNumber());
    addMetadataEntry(entries, "Model URL", device.getDetails().getModelDetails().getModelURI());
    if (device instanceof org.jupnp.model.meta.RemoteDevice)
      addMetadataEntry(entries, "Desc. XML URL", ((org.jupnp.model.meta.RemoteDevice) device).getIdentity().getDescriptorURL());
    addMetadataEntry(entries, "Pres. URL", device.getDetails().getPresentationURI());
    addMetadataEntry(entries, "Serial number", device.getDetails().getSerialNumber());
    addMetadataEntry(entries, "", device.getIdentity().getUdn().getIdentifierString());
    if (device instanceof org.jupnp.bridge.link.proxy.ProxyLocalDevice) {
      org.jupnp.bridge.link.Endpoint remoteInfo = ((org.jupnp.bridge.link.proxy.ProxyLocalDevice) device).getIdentity().getEndpoint();
      URL url = remoteInfo.getCallback();
      // java.net.URL.getPort returns -1 when no port is given explicitly, so a callback URL
      // without a port shows ":-1".
      String remoteUrl = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
      addMetadataEntry(entries, "Remote network name", ((RemoteServer) remoteInfo.getAttachment()).getName());
      addMetadataEntry(entries, "Remote network URL", remoteUrl);
    }
    if (detailsProvider != null)
      detailsProvider.addDetails(entries, device);

    showMetadataDialog(activity, entries, upnpService.getDeviceDisplayName(device), upnpService.getDeviceIcon(device), null);
  }

  private interface DetailsProvider {
    void addDetails(List<MetadataItem> entries, org.jupnp.model.meta.Device device);
  }

  /**
   * Adds device-specific rows. Supported MIME types are grouped into audio, video and other; the
   * HashMaps serve as sets to drop duplicates, and each group is sorted alphabetically. Renderers
   * also get a gapless playback row.
   */
  static class DeviceDetailsProvider implements DetailsProvider {
    Object device;

    public DeviceDetailsProvider(Object device) {
      this.device = device;
    }

    @Override
    public void addDetails(List<MetadataItem> entries, org.jupnp.model.meta.Device upnpDevice) {
      if (device instanceof LinnDS) {
        LinnDS linnDS = (LinnDS) device;
        addMetadataEntry(entries, "Family", linnDS.getImplementationName());
      }

      List<String> mimeTypes;
      if (device instanceof AbstractRenderer) {
        mimeTypes = ((AbstractRenderer) device).getSupportedMimeType();
      } else if (device instanceof MediaServer) {
        mimeTypes = ((MediaServer) device).getMimeTypes();
      } else
        return;

      Map<String, String> audioDetails = new HashMap<String, String>();
      Map<String, String> videoDetails = new HashMap<String, String>();
      Map<String, String> otherDetails = new HashMap<String, String>();

      for (String mimeType : mimeTypes) {
        String format = AudioFormats.getFormatByMime(mimeType);

        // A MIME type matched as audio never reaches the video check. Only types unknown to both
        // lookups are listed raw under other.
        if (!format.equals("Unknown")) {
          audioDetails.put(format, "");
          continue;
        }

        format = MediaFormats.getFormatForMimeType(mimeType);
        if (!format.equals("Unknown")) {
          videoDetails.put(format, "");
          continue;
        }

        otherDetails.put(mimeType, "");
      }

      if (device instanceof AbstractRenderer) {
        AbstractRenderer renderer = (AbstractRenderer) device;

        // Real devices implementing LinnDS count as supported, and renderers that accept a next
        // play item as potentially supported. Any other renderer leaves the value null, so no row
        // is added.
        String gaplessPlayback = null;
        if (renderer instanceof LinnDS && renderer.isLinnDevice())
          gaplessPlayback = BubbleUpnpApp.getInstance2().getString(R.string.supported);
        else if (renderer.supportsSetNextPlayItem())
          gaplessPlayback = BubbleUpnpApp.getInstance2().getString(R.string.potentially_supported);
        addMetadataEntry(entries, BubbleUpnpApp.getInstance2().getString(R.string.gapless_playback), gaplessPlayback);
      }

      if (!audioDetails.isEmpty()) {
        List<String> formats = new ArrayList<String>(audioDetails.keySet());
        Collections.sort(formats);
        addMetadataEntry(entries, BubbleUpnpApp.getInstance2().getString(R.string.audio), CommonUtils.join(formats, ", "));
      }
      if (!videoDetails.isEmpty()) {
        List<String> formats = new ArrayList<String>(videoDetails.keySet());
        Collections.sort(formats);
        addMetadataEntry(entries, BubbleUpnpApp.getInstance2().getString(R.string.video), CommonUtils.join(formats, ", "));
      }
      if (!otherDetails.isEmpty()) {
        List<String> formats = new ArrayList<String>(otherDetails.keySet());
        Collections.sort(formats);
        addMetadataEntry(entries, BubbleUpnpApp.getInstance2().getString(R.string.other), CommonUtils.join(formats, ", "));
      }
    }
  }

  public static boolean isChromecastGuest(AbstractRenderer renderer) {
    return renderer instanceof ChromecastRenderer && ((ChromecastRenderer) renderer).isGuestDevice();
  }

  /**
   * On Marshmallow or later, a URI that maps to a local file on a described storage volume shows
   * as the volume description plus the path. Otherwise external-storage URIs show their last path
   * segment, and anything else shows its joined segments with a leading slash. With null segments
   * the result is "?".
   */
  public static String getDisplayPath(String uriString) {
    Uri uri = Uri.parse(uriString);
    File f;

    f = FileUtils.toLocalFile(uri);
    if (f != null && com.evvera.android.utils.AppUtils.isMarshmallowOrLater()) {
      // getStorageVolume(File) does not exist before API 24, so on Marshmallow the call raises
      // NoSuchMethodError and the generic paths below are used.
      try {
        StorageManager sm = (StorageManager) BubbleUpnpApp.getInstance2().getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = sm.getStorageVolume(f);
        if (volume != null) {
          String storageDescription = volume.getDescription(BubbleUpnpApp.getInstance2());
          if (!org.apache.commons.lang3.StringUtils.isEmpty(storageDescription)) {
            return String.format("", storageDescription, f.getPath());
          }
        }
      } catch (NoSuchMethodError ignored) {

      }
    }

    if (FileUtils.isExternalStorageUri(uri)) {
      List<String> pathSegments = uri.getPathSegments();
      if (pathSegments != null && !pathSegments.isEmpty())
        return com.google.common.collect.Iterables.getLast(pathSegments);
    }

    if (uri.getPathSegments() == null)
      return "?";

    String path = CommonUtils.join(uri.getPathSegments(), "/");
    // Segments are joined without a leading slash, so one is added: segments [a, b] give "/a/b".
    if (!path.startsWith("/"))
      path = "/" + path;
    return path;
  }

  /**
   * The help text is passed as page content in the "text" extra, and WebViewActivity renders it
   * under the battery-saving title.
   */
  public static void showBatterySavingHelp(Activity activity) {
    Intent intent = new Intent(activity, WebViewActivity.class);

    intent.putExtra("text", activity.getString(R.string.battery_saving_mode_help_text, activity.getString(R.string.app_name)));
    intent.putExtra("windowTitle", activity.getString(R.string.battery_saving_mode));

    activity.startActivity(intent);
  }

  /**
   * Joins the parts with " > ". With addSettings, two steps come first: the "more" label and
   * either the gear-icon label on touchscreens or the settings label otherwise. So ("Rate app")
   * gives <more> > <gear or settings> > Rate app.
   */
  public static String buildBreadcrumb(boolean addSettings, String... parts) {
    List<String> segs = new ArrayList<String>();
    if (addSettings) {
      segs.add(BubbleUpnpApp.getInstance2().getString(R.string.more));
      segs.add(BubbleUpnpApp.getInstance2().getString(com.evvera.android.utils.AppUtils.hasTouchscreen() ? R.string.gear_icon : R.string.settings));
    }
    segs.addAll(Arrays.asList(parts));
    return CommonUtils.join(segs, " > ");
  }

  public static String buildSettingsBreadcrumb(String... parts) {
    return buildBreadcrumb(true, parts);
  }

  public static String getExitBreadcrumb() {
    return String.format("", BubbleUpnpApp.getInstance2().getString(R.string.more), " > ",
        BubbleUpnpApp.getInstance2().getString(com.evvera.android.utils.AppUtils.hasTouchscreen() ? R.string.x_icon : R.string.exit));
  }

}
