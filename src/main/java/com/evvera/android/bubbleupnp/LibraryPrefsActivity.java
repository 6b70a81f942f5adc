/*
 * Library settings screen, plus static getters that other code calls to read library display and
 * track-tap preferences. Some getters read the default SharedPreferences of a passed Context and
 * others read the store returned by getPrefs(), each with its own default. The activity loads
 * library_prefs and sets up individual preferences in onCreate. While resumed, it listens for
 * preference changes and rebuilds the tap-action and fast-scroll summaries. The listener is
 * registered in onResume and removed in onPause, so onResume also recomputes the summaries to pick
 * up changes made while paused.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.CacheClearPreference;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import java.util.HashMap;
import java.util.logging.Logger;

public class LibraryPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	final private static Logger logger = Logger.getLogger(LibraryPrefsActivity.class.getName());
	private CacheClearPreference thumbnailCachePref;

	/**
	 * Both feature checks ignore the context and return fixed answers: false here and true below.
	 */
	public static boolean isDisabledFeature(Context context) {
		return false;
	}

	public static boolean isEnabledFeature(Context context) {
		return true;
	}
  
	public static boolean isPlayDisplaysNowPlaying(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("play_displays_now_playing", false);
	}
	
	public static boolean isShowItemDuration(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("show_item_duration", false);
	}

	public static boolean isRemoveDuplicateItems(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("remove_duplicate_items", false);
	}

	public static boolean isEnableShowTrackNumbers(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("enable_show_track_numbers", false);
	}

	/**
	 * These getters take no Context and read through getPrefs(); these list toggles default to
	 * true, while the Context-based toggles above default to false.
	 */
	public static boolean isShowSavedPlaylists() {
		return getPrefs().getBoolean("show_saved_playlists", true);
	}

	public static boolean isShowRecentlyPlayed() {
		return getPrefs().getBoolean("show_recently_played", true);
	}
	
	public static boolean isShowRandomTracks() {
		return getPrefs().getBoolean("show_random_tracks", true);
	}

    public static boolean isShowBookmarksFolders() {
        return getPrefs().getBoolean("show_bookmarks_folders", true);
    }

    public static boolean isShowComposerInAlbumLists() {
        return getPrefs().getBoolean("show_composer_in_album_lists", true);
    }

	public static int getFastScrollMinItemCount() {
		// The value is stored as a string because it comes from an EditTextPreference, so the
		// stored text must parse as an integer. The default 50 is the same as the first bound
		// given to the validator in onCreate and the second argument of the summary.
		return Integer.parseInt(getPrefs().getString("fast_scroll_min_item_count", String.valueOf(50)));
	}

	// maps track tap action pref values to play types
	private static HashMap<String, Integer> tapActionMap = new HashMap<String, Integer>();
	
	static {
		// Codes skip 7 and 8 and do not follow key order, so they are not list indices.
		tapActionMap.put("play_all_tracks", 0);
		tapActionMap.put("play_tapped_track", 1);
		tapActionMap.put("play_tapped_track_next", 11);
		tapActionMap.put("enqueue_all_tracks", 2);
		tapActionMap.put("enqueue_tapped_track", 3);
		tapActionMap.put("enqueue_play_tapped_track", 4);
		tapActionMap.put("play_tracks_from_pos", 5);
		tapActionMap.put("enqueue_tracks_from_pos", 6);
		tapActionMap.put("do_nothing", 9);
		tapActionMap.put("show_metadata", 10);
	}

	public static int getTrackTapAction(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String actionName = prefs.getString("track_tap_action", "play_tapped_track");
		// The stored string must be one of the map's keys. With nothing stored, the default
		// play_tapped_track yields 1.
		return tapActionMap.get(actionName);			
	}

	/**
	 * Rebuilds the two summaries that embed the current value; it is called from onResume and
	 * after every change. For example, a stored fast-scroll count of "200" formats that summary
	 * with 200 and 50.
	 */
	private void updateSummaries() {
		ListPreference tapActionPref = (ListPreference)findPreference("track_tap_action");
		tapActionPref.setSummary(getString(R.string.summary_track_tap_action, tapActionPref.getEntry()));

		Preference fastScrollMinItemCountPref = findPreference("fast_scroll_min_item_count");
		fastScrollMinItemCountPref.setSummary(
				getString(R.string.summary_fast_scroll_min_item_count,
						getFastScrollMinItemCount(),
						50));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.library);
		addPreferencesFromResource(R.xml.library_prefs);

		// refreshCacheSize runs once per creation, and onPause calls cancelSizeTask on the same
		// object.
		thumbnailCachePref = (CacheClearPreference) findPreference("clear_thumbnail_cache");
		// Each lookup is null-checked, so setup still completes if library_prefs lacks that key.
		if (thumbnailCachePref != null)
			thumbnailCachePref.refreshCacheSize();

		EditTextPreference fastScrollMinItemCountPref = (EditTextPreference) findPreference("fast_scroll_min_item_count");
		if (fastScrollMinItemCountPref != null)
			AppUtils.bindPreferenceValidator(fastScrollMinItemCountPref, new IntRangeValidator(50, 100000));

		Preference playDisplaysNowPlayingPref = findPreference("play_displays_now_playing");
		if (playDisplaysNowPlayingPref != null) {
			// Titles and summaries come from format strings, so the screen names they mention come
			// from their own resources.
			playDisplaysNowPlayingPref.setTitle(getString(R.string.play_displays_now_playing, getString(R.string.now_playing)));
			playDisplaysNowPlayingPref.setSummary(getString(R.string.play_displays_now_playing_summary, getString(R.string.now_playing)));
		}

		Preference showItemDurationPref = findPreference("show_item_duration");
		if (showItemDurationPref != null)
			showItemDurationPref.setSummary(getString(R.string.show_item_duration_summary, getString(R.string.library), getString(R.string.playlist)));

		Preference removeDuplicateItemsPref = findPreference("remove_duplicate_items");
		if (removeDuplicateItemsPref != null)
			removeDuplicateItemsPref.setSummary(getString(R.string.remove_duplicate_items_summary, getString(R.string.playlist)));
	}

	@Override
	protected void onPause() {
		logger.info("onPause");
		super.onPause();
		if (thumbnailCachePref != null)
			thumbnailCachePref.cancelSizeTask();

		// Pairs with the registration in onResume, so callbacks arrive only while the screen is in
		// front.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	
	@Override
	public void onResume() {
		logger.info("onResume");
		super.onResume();

		// Summaries are refreshed before the listener is registered, because changes made while
		// paused produced no callback.
		updateSummaries();

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);		
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// The key can belong to a preference that is not on this screen, in which case
		// findPreference returns null. The changed list's summary is updated first, then the two
		// computed summaries.
		AppUtils.updateListSummary(findPreference(key));

		updateSummaries();
	}
}
