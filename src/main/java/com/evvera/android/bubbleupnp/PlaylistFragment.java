/*
 * Shows the current renderer's play queue in a list, either track by track or grouped into albums,
 * and turns popup, options-menu and multi-select actions into calls on the renderer's playlist
 * controls or the UPnP service. setRenderer swaps the shared PlayQueue, points both adapters at
 * it, and restores any scroll position kept from onCreateView. switchAdapter chooses which adapter
 * the list shows and attaches drop handling only for the track adapter. accept builds each item's
 * popup menu, and its clicks go by menu id to onPlaylistItemMenuSelected; options-menu ids go
 * through onOptionsItemSelected. One-time hints, dialogs and spotlight tips are gated by boolean
 * preferences that are set when first shown.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.real1.bebin2tv.R;
import com.evvera.android.bubbleupnp.mediaserver.QobuzContentProvider;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer;
import com.evvera.android.utils.ActionCallback;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.FastScrollListener;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

import app.audio.ColorUtils;
import app.audio.StopWatch;
import app.audio.TimeUtils;
import app.album.Album2;
import app.album.PlayQueue;
import app.upnp.avrenderer.UPnPAVRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PlaylistFragment extends BasePlaylistFragment implements ActionCallback<Object, MenuListAdapter.ItemPosition> {
	protected static final Logger LOGGER = Logger.getLogger(PlaylistFragment.class.getName());


	/**
	 * Replaced in setRenderer by the player's own queue, or by a fresh empty queue when the
	 * renderer is null. Every adapter and listener must be moved to the new instance at that
	 * point.
	 */
	private PlayQueue playlist = new PlayQueue(); // start with empty playlist
	/**
	 * Either albumAdapter or trackAdapter, set only through switchAdapter. Menu titles and the
	 * shuffle action compare it by identity with trackAdapter.
	 */
	private BasePlaylistAdapter currentAdapter;
	private PlaylistAdapter albumAdapter;
	private ItemListAdapter trackAdapter;
	/**
	 * Holds the onCreateView bundle until setRenderer restores the list position from it and
	 * clears it, so the restore happens once.
	 */
	private Bundle savedViewState;

	/**
	 * Non-null only while a multi-select action mode is open; finishActionMode and
	 * onDestroyActionMode reset it.
	 */
	ActionMode actionMode;
	/**
	 * A quarter of the screen width in dp, set in onCreateView. It sizes the empty-playlist icon
	 * and the spotlight circle.
	 */
	int iconTextSize;

	
	@Override
	protected Player getPlayer() {
		// Falls back to Player.DEFAULT so callers never get null, even without a renderer or when
		// the renderer has no playlist playback controls.
		return renderer != null && renderer.getPlaylistPlaybackControls() != null ?
			renderer.getPlaylistPlaybackControls() : Player.DEFAULT;
	}
	
	@Override
	protected PlayQueue getPlayQueue() {
		return playlist;
	}
	
	@Override
	protected BasePlaylistAdapter getAdapter() {
		return currentAdapter;
	}

	private void clearPlaylist() {
		// Without the service there is nothing to stop or save, so clearing is skipped entirely.
		if (upnpService == null)
			return;
		
		try {
			// Renderers without playlist controls are left untouched. Otherwise playback is
			// stopped first, then the list is cleared, then the now-empty list is saved.
			if (renderer != null && renderer.getPlaylistControls() != null) {
				upnpService.stopPlayback();
				renderer.getPlaylistControls().clear();
				upnpService.savePlaylist();
			}
		} catch (org.jupnp.model.action.ActionException e) {
			upnpService.showUpnpError(e);
		}		
	}
	
    private void onClearConfirmed(DialogInterface di, int which) {
    	clearPlaylist();	
	}

	private void confirmClearPlaylist() {
    	// When the user has turned off confirmation, the playlist is cleared at once with no
    	// dialog.
    	if (!PlaylistPrefsActivity.isConfirmClearPlaylist()) {
    		clearPlaylist();
    		return;		
    	}
    	
		Builder dialogBuilder = AppUtils.createDialogBuilder(getActivity());

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.clear_playlist_confirm_dialog, null);
		dialogBuilder.setView(v);

		final CheckBox doNotAskAgainCheckBox = (CheckBox)v.findViewById(R.id.do_not_ask_again);
		final TextView revertConfirmClearPlaylistTextView = (TextView)v.findViewById(R.id.revert_confirm_clear_playlist_hint);
		revertConfirmClearPlaylistTextView.setText(getString(R.string.you_can_later_revert_this_choice, com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.playlist), getString(R.string.confirm_clear_playlist))));
		// The checkbox always starts unchecked. Ticking it disables future confirmations by
		// storing the inverse of its state, and reveals the hint text.
		doNotAskAgainCheckBox.setChecked(false);
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				revertConfirmClearPlaylistTextView.setVisibility(View.VISIBLE);
				PlaylistPrefsActivity.setConfirmClearPlaylist(!isChecked);
			}
		};
		doNotAskAgainCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

		dialogBuilder.setPositiveButton(android.R.string.ok, (di,which) -> onClearConfirmed(di, which));
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = AppUtils.showDialog(dialogBuilder);
		// -1 is DialogInterface.BUTTON_POSITIVE, so OK takes focus, which matters for key or
		// remote navigation.
		dialog.getButton(-1).requestFocus();
 	}

	private void addSharedUris(Intent intent) {
		// Under scoped storage, picking local files is only allowed when the fallback is
		// permitted; otherwise a toast explains that a licence is needed.
		if (BubbleUpnpApp.getInstance2().isScopedStorage() && !BubbleUpnpApp.getInstance2().isFallbackAllowed()) {
			AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), getString(R.string.this_feature_requires_license));
			return;
		}

  		Uri uri = intent.getData();

  		ClipData clipData = intent.getClipData();
  		ArrayList<Uri> uris = new ArrayList<Uri>();

  		// A single data URI takes precedence over clip data. At most 500 clip items are taken, so
  		// a selection of 700 files forwards only the first 500.
  		if (uri != null) {
  			uris.add(uri);
  		} else if (clipData != null) {
			LOGGER.info(String.format(Locale.ROOT, "clip data count: %d", clipData.getItemCount()));
  			for (int i = 0, len = Math.min(clipData.getItemCount(), 500); i < len; ++i) {
  				uris.add(clipData.getItemAt(i).getUri());
  			}
  		}

  		// Nothing to enqueue, so no activity is started.
  		if (uris.isEmpty())
  			return;

  		Intent shareIntent = new Intent(getActivity(), MainTabActivity.class);

  		// The URIs are handed back to MainTabActivity as a multiple-send share with enqueue_mode
  		// 1, so they go through the same path as content shared from other apps.
  		shareIntent
  			.setAction(Intent.ACTION_SEND_MULTIPLE)
  			.putExtra("enqueue_mode", 1)
  			.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

  		startActivity(shareIntent);
	}

	private void movePlaylistItem(int from, int to) {
		// -1 is treated as an invalid position, as returned by the list or by indexOfItem, and the
		// move is skipped.
		if (renderer != null && renderer.getPlaylistControls() != null && from != -1 && to != -1) {
			try {
				renderer.getPlaylistControls().moveItem(from, to);
				// The adapter is refreshed only after the renderer accepted the move. On
				// ActionException the list stays as it was and only a warning is logged.
				currentAdapter.notifyDataSetChanged();
			} catch (org.jupnp.model.action.ActionException e) {
				LOGGER.warning("failed to move item: " + e);
			}
		}
	}
	
	private void setGroupByAlbum(boolean enabled) {
		Context context = BubbleUpnpApp.getInstance2();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("group_by_album", enabled);
		// commit writes synchronously, so updateViewMode reads the new value right after.
		editor.commit();
	}

	private void showInternetRadioHelp(final View showOverflowImageView) {
		// The help text is filled with localized names of screens and menu entries, so it matches
		// the labels the user sees.
		String message = BubbleUpnpApp.getInstance2().getString(R.string.how_to_add_internet_radio_content,
				getString(R.string.app_name),
				getString(R.string.playlist),
				getString(R.string.library),
				getString(R.string.saved_playlists),
				getString(R.string.add_to_saved_playlist),
				getString(R.string.internal_storage),
				getString(R.string.add_stream_url)
		);

		Builder dialogBuilder = AppUtils.createTextDialogBuilder(getActivity(), message);

		dialogBuilder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// The help is shown from both the empty-playlist button and the options menu. Only
				// the button path passes a view, which is hidden once the user acknowledges.
				if (showOverflowImageView != null)
					showOverflowImageView.setVisibility(View.GONE);
			}
		});

		AppUtils.showDialog(dialogBuilder);
	}

	private void openFilePicker() {
		if (BubbleUpnpApp.getInstance2().isScopedStorage() && !BubbleUpnpApp.getInstance2().isFallbackAllowed()) {
			AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), getString(R.string.this_feature_requires_license));
			return;
		}

		try {
			// Request code 1000 is matched in onActivityResult, which forwards the picked
			// documents to addSharedUris. Multiple selection is allowed.
			startActivityForResult(
					new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.setType("*/*")
					.addCategory(Intent.CATEGORY_OPENABLE)
					.putExtra("android.content.extra.SHOW_ADVANCED", true)
					.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
					1000);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
			String prefKey = "saf_selection_tip_shown";

			// The selection tip is shown only on the first launch of the picker; the flag is
			// committed before the toast is scheduled.
			if (!prefs.getBoolean(prefKey, false)) {
				prefs.edit().putBoolean(prefKey, true).commit();

				// shown with a delay so that it appears over the system picker
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.saf_selection_tip));
					}
				}, 2000);
			}

		} catch (ActivityNotFoundException e) {
			AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), "cannot start Android system folder browser");
		}
	}

	private void showSearchDialog() {
		View dialogLayout = getLayoutInflater().inflate(R.layout.search_playlist_dialog, null);
		final EditText searchText = (EditText) dialogLayout.findViewById(R.id.search_text);

		// Each checkbox starts from its stored preference, default true, and writes its state back
		// on every change, so the choice persists across searches.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
		final CheckBox titlesCheck = (CheckBox) dialogLayout.findViewById(R.id.titles_check);
		titlesCheck.setChecked(prefs.getBoolean("search_playlist_titles", true));
		titlesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("search_playlist_titles", titlesCheck.isChecked()).commit();
			}
		});

		final CheckBox artistsCheck = (CheckBox) dialogLayout.findViewById(R.id.artists_check);
		artistsCheck.setChecked(prefs.getBoolean("search_playlist_artists", true));
		artistsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("search_playlist_artists", artistsCheck.isChecked()).commit();
			}
		});

		final CheckBox albumsCheck = (CheckBox) dialogLayout.findViewById(R.id.albums_check);
		albumsCheck.setChecked(prefs.getBoolean("search_playlist_albums", true));
		albumsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("search_playlist_albums", albumsCheck.isChecked()).commit();
			}
		});

		Builder searchDialogBuilder = AppUtils.createDialogBuilder(getActivity());
		searchDialogBuilder.setTitle(R.string.search_playlist);
		searchDialogBuilder.setView(dialogLayout);
		searchDialogBuilder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// The dialog can outlive the fragment, so the search is skipped once the fragment
				// is detached.
				if (!isAdded())
					return;
				searchPlaylist(
						searchText.getText().toString(),
						titlesCheck.isChecked(),
						artistsCheck.isChecked(),
						albumsCheck.isChecked()
				);
			}
		});
		searchDialogBuilder.setNegativeButton(R.string.cancel, null);

		AppUtils.showDialogSafely(searchDialogBuilder.create());
		// Focus is requested after the dialog is shown so the keyboard targets the search field.
		searchText.requestFocus();
	}

	/**
	 * Preference key that marks the local-video warning as already shown.
	 */
	private static String unsupportedVideoAdvanceShownKey = "isUnsupportedLocalVideoAdvanceDialogShown";
	
	private void showUnsupportedVideoWarning() {
		// The warning only applies to a renderer running locally on this device, to a queue of at
		// least two items, and to a queue whose items all share UPnP class 101.
		if (upnpService == null || !upnpService.isRendererAvailableLocally(renderer))
			return;

		if (playlist.count() < 2) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		if (prefs.getBoolean(unsupportedVideoAdvanceShownKey, false))
			return;
		
		if (!DIDLUtils.allHaveUpnpClass(new ArrayList<com.evvera.upnp.utils.didl.DIDLObject>(playlist.getItems()), 101))
			return;
		
		// The flag is written before the dialog is built, so the warning appears at most once even
		// if showing it fails.
		prefs.edit().putBoolean(unsupportedVideoAdvanceShownKey, true).commit();
		Builder dialogBuilder = AppUtils.createMessageDialogBuilder(MainTabActivity.getInstance(),
				0,
				getString(R.string.important),
				getString(R.string.unsupported_local_video_advance_text));
		dialogBuilder.setPositiveButton(R.string.got_it, null);
		AppUtils.showDialog(dialogBuilder);
	}
	
	private void updateSubtitle() {
		String subtitle = null;

		// An empty queue leaves the subtitle null, which clears it.
		int count = playlist.count();
		if (count > 0) {
			int resId;
			
			// in case items are mixed, the generic items plural is used
			if (!DIDLUtils.allHaveUpnpClass(new ArrayList<com.evvera.upnp.utils.didl.DIDLObject>(playlist.getItems()), 100))
				resId = R.plurals.number_of_items;
			else
				resId = R.plurals.number_of_tracks;
			// With count 12 this picks the "12" quantity form of the chosen plural. A bullet and
			// the formatted total duration are appended only when that total is positive.
			subtitle = getResources().getQuantityString(resId, count, count);

			long totalDurationMs = playlist.getTotalDuration();
			if (totalDurationMs > 0)
				subtitle = String.format(Locale.ROOT, "%s \u2022 %s", subtitle, TimeUtils.formatDuration(totalDurationMs));				
		}
		
		showTitledFragment(subtitle, null);
	}
	@Override
	protected void onPlaylistChanged() {
		super.onPlaylistChanged();
		updateSubtitle();
	}

	@Override
	protected void onSelectedItemChanged(DIDLItem item) {
		// Only the transition to no selected item is handled here.
		if (item != DIDLItem.NullItem)
			return;

		// Playback is stopped only for a playlist source on a UPnPAVRenderer, and only when
		// shuffle mode is not 2.
		if (source != null && source.isPlaylist() && upnpService != null &&
			upnpService.getShuffleMode() != 2 &&
			renderer instanceof UPnPAVRenderer) {
			upnpService.stopPlayback();
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Any open action mode is closed before state is saved. The list position is stored under
    	// playlistView, the key that setRenderer reads back.
    	finishActionMode();
        super.onSaveInstanceState(outState);
    	outState.putBundle("playlistView", com.evvera.android.bubbleupnp.AppUtils.saveListPosition(playlistView));
    }
    
    void finishActionMode() {
    	if (actionMode != null) {
    		actionMode.finish();
    		actionMode = null;
    	}
    }

	/**
	 * Passed to the subtitle search, extraction and download calls so the list redraws once a
	 * subtitle is saved.
	 */
	MainFragmentBase.SubtitleDownloadCallback playlistActionListener = new PlaylistItemActionListener(this);
	/**
	 * Item waiting for a subtitle file from the picker (request 500); cleared once
	 * onActivityResult has used it.
	 */
	private DIDLItem pendingItem;

    /**
     * Handles ids added in accept. The object is either an Album2, which acts on all its items, or
     * a single DIDLItem, in which case album stays null. Returns true when the id was handled
     * here; otherwise it falls through to the superclass.
     */
    public boolean onPlaylistItemMenuSelected(MenuItem item, Object object) {
    	Album2 album = null;
    	DIDLItem didlItem = null;
    	if (object instanceof Album2) {
        	album = (Album2) object;
    	} else {
        	didlItem = (DIDLItem)object;
    	}
    	
		switch (item.getItemId()) {
		// Download. Album items or the single item are passed to downloadItems, and the id is then
		// still forwarded to the superclass handler.
		case 17:
			if (upnpService == null)
				return super.onContextItemSelected(item);

	    	List<DIDLItem> items = null;

	    	if (album != null)
	    		items = album.getItems();
	    	else if (didlItem != null) {
	    		items = Collections.singletonList(didlItem);
	    	}

	    	if (items != null) {
	        	upnpService.downloadItems(getActivity(), items, true, true);
	    	}

            return super.onContextItemSelected(item);
		
		// Remove. An album removes all of its items through removeItems2.
		case 2:
			items = null;
			
			if (album != null) {
				items = album.getItems();
			} else if (didlItem != null) {
				items = Collections.singletonList(didlItem);
			}
			
			if (items != null) {
				removeItems2(items);				
			}
			return true;

		case 10:
			List<DIDLItem> selectedItems = null;

			if (album != null) {
				selectedItems = album.getItems();
			} else if (didlItem != null) {
				selectedItems = Collections.singletonList(didlItem);
			}

			if (selectedItems != null) {
				showAddToPlaylistDialog(selectedItems, null, R.string.select_playlist, false);
			}
			return true;


		// Ids 5 and 21 share the artist lookup: 5 shows that artist's albums and 21 plays a
		// library query for the artist.
		case 5:
		case 21:
			String artist = null;

			if (album != null)
				artist = album.getArtist();
			else if (didlItem != null)
				artist = didlItem.getArtist();

			if (artist != null) {
				if (item.getItemId() == 5) {
					getMainTabActivity().showAlbumsByArtist(artist);
				} else {
					getMainTabActivity().playLibraryQuery(artist);
				}
			}
			
			return true;
		
		case 6:
			if (didlItem != null)
				getMainTabActivity().playAlbumOf(didlItem);
			return true;
			
		case 13:
			if (didlItem != null) {
				PlaylistUtils.showEditItemDialog(getActivity(), didlItem, new PlaylistUtils.ItemEditListener() {
					@Override
					public void onItemEdited(DIDLItem item) {
						// The item is edited in place, so a redraw is enough to show the new
						// metadata.
						currentAdapter.notifyDataSetChanged();
					}
				});
			}
			return true;
		case 14:
			if (didlItem != null)
				com.evvera.android.bubbleupnp.AppUtils.showVideoTraktInfo(getActivity(), didlItem);
			return true;

        case 15:
			if (didlItem != null) {
				OpenSubtitlesHelper.searchSubtitles(getActivity(), didlItem, playlistActionListener);
			}
            return true;

		case 16:
			if (didlItem != null) {
				com.evvera.android.bubbleupnp.AppUtils.deleteLocalSubtitle(getActivity(), didlItem, new Runnable() {
					@Override
					public void run() {
						getAdapter().notifyDataSetChanged();
					}
				});
			}
			return true;

		case 20:
			if (didlItem != null) {
				LibraryFragment libraryFragment = getMainTabActivity().getLibraryFragment();
				if (libraryFragment != null) {
					// The second argument tells the radio call whether this item is the currently
					// selected one.
					libraryFragment.playTidalTrackRadio(didlItem, didlItem == playlist.getSelectedItem());
				}
			}
			return true;

		case 19:
			if (didlItem != null) {
				LibraryFragment libraryFragment = getMainTabActivity().getLibraryFragment();
				if (libraryFragment != null) {
					libraryFragment.addToQobuzFavorites(didlItem);
				}
			}
			return true;

		case 18:
			if (didlItem != null) {
				LibraryFragment libraryFragment = getMainTabActivity().getLibraryFragment();
				if (libraryFragment != null) {
					libraryFragment.addToTidalFavorites(didlItem);
				}
			}
			return true;

		// Play next. The item is moved just after the selected one. With selected index 3, an item
		// at 7 becomes move(7, 4) and an item at 1 becomes move(1, 3). Nothing happens if either
		// index is -1.
		case 22:
			if (didlItem != null) {
				int index = playlist.indexOfItem(didlItem);
				int selectedIndex = playlist.indexOfItem(playlist.getSelectedItem());
				if (index != -1 && selectedIndex != -1) {
					int pos = selectedIndex;
					if (index > selectedIndex)
						++pos;
					movePlaylistItem(index, pos);
				}
			}
			return true;

		case 12:
			if (didlItem != null) {
				com.evvera.android.bubbleupnp.AppUtils.showItemMetadata(getActivity(), upnpService, didlItem, null);
			}
			return true;

		case 23:
			if (didlItem != null) {
				extractEmbeddedSubtitle(didlItem, playlistActionListener);
			}
			return true;

		case 24:
			if (didlItem != null) {
				// Remembered for onActivityResult, since the picker result arrives in a later
				// callback under request code 500.
				pendingItem = didlItem;
				pickSubtitleFile(500);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}
    
	@Override
	public void accept(PopupMenu popup, final Object object, MenuListAdapter.ItemPosition itemPosition) {
		Menu menu = popup.getMenu();
		String artistToBrowse = null;

		if (object instanceof DIDLItem) {
			DIDLItem item = (DIDLItem) object;

			// Play next is offered only when the renderer has playlist controls, the item is not
			// already selected, and shuffle mode is 0.
			if (renderer != null && renderer.getPlaylistControls() != null && item != playlist.getSelectedItem() &&
				upnpService != null && upnpService.getShuffleMode() == 0)
				menu.add(0, 22, 0, R.string.play_next);

			artistToBrowse = item.getArtist();

			if (item.isVideo()) {
				menu.add(0, 14, 0, R.string.view_on_imdb);
				File subtitleFile = com.evvera.android.bubbleupnp.AppUtils.getSubtitleFile(item);

				// Subtitle search and file choice are offered when the item has no subtitle URI,
				// or when a local subtitle file exists. Deleting is offered only if that file is
				// writable.
				if (item.getSubtitleURI() == null || subtitleFile != null) {
					menu.add(0, 15, 0, R.string.opensubtitles_org);
					menu.add(0, 24, 0, R.string.choose_srt_subtitle_file);
				}

				if (subtitleFile != null && subtitleFile.canWrite())
					menu.add(0, 16, 0, R.string.delete_local_subtitles);

				if (isMkvMp4MovWebmVideo(item)) {
					menu.add(0, 23, 0, R.string.extract_embedded_subtitle);
				}
			}

			menu.add(0, 12, 0, R.string.show_metadata);
			menu.add(0, 13, 0, R.string.edit_metadata);

			// Show album needs a known album name, a music item, and a server that can be browsed
			// with flag 16.
			if (!item.getAlbum().equals("Unknown Album") && item.getUpnpClassId() == DIDLItem.ITEM_MUSIC && canBrowseServer(16))
				menu.add(0, 6, 0, R.string.show_album);

			if (upnpService != null && upnpService.isDownloadable(item)) {
				menu.add(0, 17, 0, R.string.download);
			}

			if (TidalRootContainer.isTidalObject(item)) {
				menu.add(0, 18, 0, getString(R.string.add_to_x_favorites, getString(R.string.tidal)));
				if (item.isAudio() && upnpService != null && upnpService.getLocalServer() != null)
					menu.add(0, 20, 0, R.string.play_tidal_track_radio);
			} else if (QobuzContentProvider.isPurchaseItem(item)) {
				menu.add(0, 19, 0, getString(R.string.add_to_x_favorites, getString(R.string.qobuz)));
			}
		} else if (object instanceof Album2) {
			Album2 album = (Album2) object;
			artistToBrowse = album.getArtist();

			// For an album, only its first item is checked for downloadability, and only when the
			// album is not empty.
			if (upnpService != null && !album.getItems().isEmpty()) {
				if (upnpService.isDownloadable(album.getItems().get(0))) {
					menu.add(0, 17, 0, R.string.download);
				}
			}
		}

		// Remove is always offered. Saved playlists need a playlists directory, and artist
		// browsing needs a non-empty artist and a server browsable with flag 2.
		menu.add(0, 2, 0, R.string.remove);
		if (BubbleUpnpApp.getPlaylistsDir() != null) {
			menu.add(0, 10, 0, BubbleUpnpApp.getInstance2().getString(R.string.add_to_saved_playlist));
		}
		if (artistToBrowse != null && canBrowseServer(2) && !artistToBrowse.equals("")) {
			menu.add(0, 5, 0, BubbleUpnpApp.getInstance2().getString(R.string.albums_by, artistToBrowse));
			menu.add(0, 21, 0, BubbleUpnpApp.getInstance2().getString(R.string.tracks_by, artistToBrowse));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onPlaylistItemMenuSelected(item, object);
				return true;
			}
		});
	}
	
	/**
	 * Removes items on a LinnDS renderer off the main thread. The local queue is updated in
	 * onPreExecute before the renderer call, and the progress indicator is cleared on completion
	 * or cancellation.
	 */
	private class ItemRemovalTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Captured at construction, so the background call uses the renderer that was active when
    	 * removal started, even if the field changes meanwhile.
    	 */
    	private final AbstractRenderer renderer = PlaylistFragment.this.renderer;
    	private final List<DIDLItem> items;
    	
    	public ItemRemovalTask(List<DIDLItem> items) {
    		this.items = items;
    	}
    	
    	private void updateLoadingState() {
    		// The activity may be gone when the task finishes; the progress call is then skipped.
    		if (!isAdded())
    			return;
    		
    		getMainTabActivity().setProgressVisible(false);		
    	}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				renderer.getPlaylistControls().removeItems(items);
			} catch (final org.jupnp.model.action.ActionException e) {
				// Errors are reported through the handler because doInBackground runs off the main
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (upnpService != null) {
							upnpService.showUpnpError(e);	
						}
					}
				});
			}			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateLoadingState();
			// Redraws the visible rows after the renderer call.
			playlistView.invalidateViews();
		} 
		
		@Override
		protected void onCancelled() {
			updateLoadingState();
		}
    	
		@Override
		protected void onPreExecute() {
			getMainTabActivity().setProgressVisible(true);	
			// Removing from the local queue first makes the rows disappear immediately, while the
			// renderer removal is still running.
			getPlayer().getPlaylist().removeItems(items); 
		}
		
    }

	public void removeItems2(List<DIDLItem> items) {
		// LinnDS renderers take the asynchronous path; every other non-null renderer is updated
		// synchronously on the calling thread.
		if (renderer instanceof LinnDS) {
			AppUtils.executeAsyncTask(new ItemRemovalTask(items), new Void[0]);
			return;
		}
		
		if (renderer == null)
			return;
		
		try {
			// If the playing item is among those removed, playback is stopped before removal.
			if (items.contains(playlist.getSelectedItem())) {
				upnpService.stopPlayback();
			}
			renderer.getPlaylistControls().removeItems(items);
		} catch (org.jupnp.model.action.ActionException e) {
			// errors are ignored here
		}
	}

	protected void searchPlaylist(String query, boolean titles, boolean artists, boolean albums) {
		// The quoted query is matched anywhere in the field, ignoring case: "beat" builds
		// (?i:.*\Qbeat\E.*), which matches "The Beatles". An empty query matches the first item.
		String regex = "(?i:.*" + Pattern.quote(query) + ".*)";
		try {
			// Only the first matching item is selected and announced. Enabled fields are tested in
			// the order title, artist, album.
			for (DIDLItem item : playlist.getItems()) {
				if ((titles && item.getTitle().matches(regex)) ||
						(artists && item.getArtist().matches(regex)) ||
						(albums && item.getAlbum().matches(regex))) {
					int index = playlist.getItems().indexOf(item);
					if (index != -1) {
						// Resetting the adapter before setSelection makes the list jump to the
						// match.
						playlistView.setAdapter(getAdapter());
						playlistView.setSelection(index);

						String msg = String.format("%s: %s - %s",
								BubbleUpnpApp.getInstance2().getString(R.string.found),
								item.getArtist(),
								item.getTitle());

						AppUtils.showLongToast(getActivity(), msg);
					}
					return;
				}
			}
		} catch (PatternSyntaxException e) {
			// After a pattern error the loop is abandoned and the no-result toast is shown.
			LOGGER.warning("bad regexp: " + regex);
		}

		AppUtils.showShortToast(getActivity(), BubbleUpnpApp.getInstance2().getString(R.string.no_search_result));
	}

	protected void updateViewMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
		
		// group_by_album defaults to false, so the track view is used until the user switches.
		if (prefs.getBoolean("group_by_album", false)) {
			switchAdapter(albumAdapter);
		} else {
			switchAdapter(trackAdapter);
		}

	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		finishActionMode();
	}
	
	@Override
	public void activate() {
		super.activate();
		// Scrolling to the playing item is posted so it runs after the current layout pass. It is
		// skipped during a transfer or when cursor-follows-playback is off.
		if (playlistView != null && !transferInProgress && PlaylistPrefsActivity.isCursorFollowsPlayback(BubbleUpnpApp.getInstance2())) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The post can run after the activity has gone, so the work is dropped when it
					// returns null.
					if (getMainTabActivity() == null)
						return;
					getMainTabActivity().setAppBarExpanded(false);
					playlistView.ensureSelectionVisible();
				}
			});
		}
		updateSubtitle();
		showSpotlightTips();
		showUnsupportedVideoWarning();
	}
	
	/** Back from the purchase screen with the unlocker bought, the licence button goes. */
	@Override
	public void onResume() {
		super.onResume();
		// Passing true hides the buy button when the full version is present.
		if (BubbleUpnpApp.getInstance2().isFullVersion())
			setLicenseViewVisible(true);
	}

	public void setLicenseViewVisible(boolean visible) {
		if (!isAdded())
			return;
		// true hides the buy_license view and false shows it. The rating layout's visibility
		// depends only on shouldShowRatingDialog.
		getView().findViewById(R.id.buy_license).setVisibility(visible ? View.GONE : View.VISIBLE);

		View rateAppView = getView().findViewById(R.id.rate_app_layout);
		// rateAppView may be null
		if (rateAppView != null) {
			rateAppView.setVisibility(com.evvera.android.bubbleupnp.AppUtils.shouldShowRatingDialog() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected AbsListView getItemsView() {
		return playlistView;
	}

	protected void switchAdapter(BasePlaylistAdapter adapter) {
		currentAdapter = adapter;
		// Every switch installs a new scroll listener bound to the new adapter, so fast-scroll
		// counts come from the adapter being shown.
		playlistView.setAdapter(adapter);

		final MainTabActivity.TabsScrollListener tabsScrollListener = new MainTabActivity.TabsScrollListener();
		playlistView.setOnScrollListener(itemsScrollListener = new FastScrollListener(playlistView, adapter) {
			@Override
			protected boolean isFastScrollEnabled(int count) {
				// Fast scroll needs a touchscreen and more items than the library's minimum count
				// setting.
				return count > LibraryPrefsActivity.getFastScrollMinItemCount() && AppUtils.hasTouchscreen();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Scroll events are forwarded to a TabsScrollListener created for this adapter
				// switch.
				tabsScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		if (isActive())
			getMainTabActivity().updateMiniPlayerVisibility();

		// Dragging reorders individual tracks only. The album view clears the drop listener, so
		// drops there have no effect.
		if (playlistView instanceof com.mobeta.android.dslv.DragSortListView) {
			if (adapter instanceof ItemListAdapter) {
				com.mobeta.android.dslv.DragSortListView dragList = (com.mobeta.android.dslv.DragSortListView) playlistView;
				dragList.setDropListener((from, to) -> movePlaylistItem(from, to));
			} else {
				((com.mobeta.android.dslv.DragSortListView) playlistView).setDropListener(null);
			}
		}
	}

	@Override
	public boolean onKeyLongPressEvent(int keyCode, KeyEvent event) {
		// A long press of back while the spotlight is open closes it and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && spotlightOverlay != null) {
			spotlightOverlay.closeSpotlight();
			spotlightOverlay = null;
			return true;
		}
		return super.onKeyLongPressEvent(keyCode, event);
	}

	com.takusemba.spotlight.Spotlight spotlightOverlay;

	void showSpotlightTips() {
		// Tips are skipped when the app cannot play, and after they have been shown once.
		if (!BubbleUpnpApp.getInstance2().canPlay()) {
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String key = "playlist_spotlight_shown";

		if (prefs.getBoolean(key, false)) {
			return;
		}

		final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!isAdded()) {
					return;
				}

				// The listener removes itself on the first layout, so the tip is scheduled only
				// once per call.
				getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked again after the 500 ms delay, since the fragment may have been
						// detached or deactivated meanwhile.
						if (!isAdded() || !isActive() || MainTabActivity.getInstance() == null) {
							return;
						}

						final View emptyIconTextView = getView().findViewById(R.id.empty_icon_text);
						if (emptyIconTextView == null)
							return;

						// The shown flag is set only once the empty icon exists, so a populated
						// playlist view does not use up the tip.
						prefs.edit().putBoolean(key, true).commit();
						MainTabActivity.getInstance().closeDrawer(false);

						final View buttonLayout = getView().findViewById(R.id.button_layout);
						final View emptyPlaylistView = getView().findViewById(R.id.empty_playlist);
						
						com.takusemba.spotlight.target.SimpleTarget.Builder targetBuilder = new com.takusemba.spotlight.target.SimpleTarget.Builder(getActivity());
						targetBuilder.setPoint(emptyIconTextView);
						// The radius is half the icon size plus 48 dp: a 400 dp wide screen gives
						// an icon of 100 dp and a 98 dp circle.
						targetBuilder.setShape(new com.takusemba.spotlight.shape.Circle(DisplayUtils.dpToPx(getActivity(), iconTextSize / 2 + 48)));
						targetBuilder.setTitle(getString(R.string.playlist));
						targetBuilder.setDescription(getString(R.string.playlist_spotlight_desc, getString(R.string.app_name), getString(R.string.library)));
						// The buttons and the empty-playlist text are made invisible while the
						// target is shown and visible again when it ends.
						targetBuilder.setOnSpotlightStartedListener(new com.takusemba.spotlight.OnTargetStateChangedListener<com.takusemba.spotlight.target.SimpleTarget>() {
							@Override
							public void onEnded(com.takusemba.spotlight.target.SimpleTarget spotlightTarget) {
								if (buttonLayout != null) {
									buttonLayout.setVisibility(View.VISIBLE);
								}
								if (emptyPlaylistView != null) {
									emptyPlaylistView.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onStarted(com.takusemba.spotlight.target.SimpleTarget spotlightTarget) {
								if (buttonLayout != null) {
									buttonLayout.setVisibility(View.INVISIBLE);
								}
								if (emptyPlaylistView != null) {
									emptyPlaylistView.setVisibility(View.INVISIBLE);
								}
							}
						});
						com.takusemba.spotlight.target.SimpleTarget target = targetBuilder.build();

						com.takusemba.spotlight.Spotlight overlay = com.takusemba.spotlight.Spotlight.with(getActivity());
						overlay.setOverlayColor(R.color.spotlight_overlay);
						overlay.setAnimation(new DecelerateInterpolator(2f));
						overlay.setTargets(new com.takusemba.spotlight.target.SimpleTarget[]{target});
						overlay.setClosedOnTouchedOutside(true);

						spotlightOverlay = overlay;
						spotlightOverlay.start();
					}
				}, 500);
			}
		};
		getView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or empty results are ignored.
		if (!isAdded() || data == null || resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == 1000) {
			addSharedUris(data);
		} else if (requestCode == 500) {
			// A subtitle result without a pending item is dropped. pendingItem is cleared after
			// starting the download, so a second result does nothing.
			if (data.getData() != null && pendingItem != null) {
				downloadSubtitle(data.getData(), pendingItem, playlistActionListener);
				pendingItem = null;
			}
		}
	}

	@Override
	public void addMenuItems(Menu menu) {
		// Show playing needs a selected index. Clear, shuffle and add-to-saved need a non-empty
		// queue; add-to-saved also needs a playlists directory.
		MenuItem item = menu.findItem(102);
		if (item != null) {
			item.setEnabled(getPlayer() != null &&
					getPlayer().getPlaylist() != null &&
					getPlayer().getPlaylist().getSelectedIndex() != -1);
		}

		boolean hasItems = getPlayer() != null &&
				getPlayer().getPlaylist() != null &&
				!getPlayer().getPlaylist().isEmpty();

		boolean canAddToSavedPlaylist = hasItems && BubbleUpnpApp.getPlaylistsDir() != null;

		item = menu.findItem(104);
		if (item != null) {
			item.setEnabled(canAddToSavedPlaylist);
		}

		item = menu.findItem(98);
		if (item != null) {
			item.setEnabled(hasItems);
		}

		item = menu.findItem(111);
		if (item != null) {
			item.setEnabled(hasItems);
		}

		item = menu.findItem(101);
		if (item != null) {
			// On small screens, id 101 is added with an empty title and labelled here by the view
			// it switches to.
			item.setTitle(currentAdapter == trackAdapter ? R.string.album_view : R.string.track_view);
		}
	}

	@Override
	public void addExtraMenuItems(Menu menu) {
		MenuItem item = menu.add(0, 98, 0, R.string.clear);
		item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getClearAll()));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Large screens get a View submenu with checkable Tracks (108) and Albums (109) entries in
		// group 107. Other screens get the single toggle 101.
		if (DisplayUtils.isLargeScreen(getActivity())) {
			SubMenu viewMenu = menu.addSubMenu(0, 106, 0, R.string.view);
			viewMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = viewMenu.add(107, 108, 0, R.string.tracks);
			item.setCheckable(true);
			item.setChecked(currentAdapter == trackAdapter);

			item = viewMenu.add(107, 109, 0, R.string.albums);
			item.setCheckable(true);
			item.setChecked(currentAdapter == albumAdapter);
		} else {
			menu.add(0, 101, 0, "");
		}

		if (AppUtils.isKitKatOrLater()) {
			item = menu.add(0, 113, 0, R.string.add_from_file_picker);
		}
		menu.add(0, 110, 0, R.string.add_stream_url);

		menu.add(0, 114, 0, R.string.search_playlist);

		if (LibraryPrefsActivity.isShowSavedPlaylists()) {
			menu.add(0, 104, 0, R.string.add_to_saved_playlist);
			menu.add(0, 103, 0, R.string.load_saved_playlist);
		}

		// Shuffle is not offered for LinnDS renderers. Its label follows the current view.
		if (!(renderer instanceof LinnDS)) {
			menu.add(0, 111, 0, currentAdapter == trackAdapter ? R.string.shuffle_tracks : R.string.shuffle_albums);
		}

		menu.add(0, 102, 0, R.string.show_playing);

		menu.add(0, 115, 0, R.string.how_to_add_internet_radio);
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		StopWatch watch = new StopWatch();

		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The empty view takes over the list area while the queue has no items.
		playlistView.setEmptyView(v.findViewById(R.id.empty));

		// Width divided by 4: a 360 dp wide screen gives a 90 dp icon.
		iconTextSize = DisplayUtils.getWidthDp(getActivity()) / 4;
		{
			IconTextView iconTextView = (IconTextView) v.findViewById(R.id.empty_icon_text);

			int defaultColor = ContextCompat.getColor(getActivity(), R.color.media_icon_default_color);
			iconTextView.setTextColor(ColorUtils.withAlpha(defaultColor, ThemeColors.defaultArtSize));
			iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iconTextSize);

			com.evvera.android.bubbleupnp.AppUtils.setIconText(iconTextView, com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_list);
		}

		// Counts the visible empty-playlist buttons. The internet radio help below is added only
		// when the count is at most 2.
		int buttonsShown = 0;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
		// The usage tips button is not shown on TV, and disappears for good once its dialog has
		// been opened.
		if (!DisplayUtils.isTV(getActivity()) && !prefs.getBoolean("isPlaylistTipsShown2", false)) {
			IconButton tipsButton = (IconButton) v.findViewById(R.id.how_to_use_the_playlist);
			tipsButton.setText(getString(R.string.md_how_to_use_the_playlist, getString(R.string.playlist)));
			tipsButton.setVisibility(View.VISIBLE);

			tipsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View tipsView) {
					if (!isAdded())
						return;

					prefs.edit().putBoolean("isPlaylistTipsShown2", true).commit();

					String playlistMessage = BubbleUpnpApp.getInstance2().getString(R.string.playlist_tips_content,
							getString(R.string.playlist),
							getString(R.string.library)
					);

					Builder dialogBuilder = AppUtils.createTextDialogBuilder(getActivity(), playlistMessage);

					dialogBuilder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							tipsView.setVisibility(View.GONE);
						}
					});

					AppUtils.showDialog(dialogBuilder);
				}
			});
			buttonsShown++;
		}

		{
			IconButton addToLibraryButton = (IconButton) v.findViewById(R.id.add_to_library);
			addToLibraryButton.setText(getString(R.string.md_add_items_from_library, getString(R.string.library)));
			addToLibraryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainTabActivity activity = getMainTabActivity();
					if (activity == null) {
						return;
					}
					activity.showLibraryFragment(true);
				}
			});
			buttonsShown++;
		}

		if (!DisplayUtils.isTV(getActivity())) {
			Button unlockerButton = (IconButton) v.findViewById(R.id.buy_license);

			// The buy button is shown when scoped storage is off or fallback is not allowed. It
			// still gets its text and listener when hidden.
			boolean isLockerButtonShown = (!BubbleUpnpApp.getInstance2().isScopedStorage() || !BubbleUpnpApp.getInstance2().isFallbackAllowed());

			if (isLockerButtonShown) {
				unlockerButton.setVisibility(View.VISIBLE);
				buttonsShown++;
			}
			unlockerButton.setText(String.format("{md-lock-open baseline} %s", getString(R.string.show_license_benefits)));

			unlockerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isAdded())
						return;

					com.evvera.android.bubbleupnp.AppUtils.startBuyUnlocker(getActivity());
				}
			});
		}

		// the internet radio help button is only shown when at most 2 other buttons are shown
		if (2 >= buttonsShown && !DisplayUtils.isTV(getActivity()) && !prefs.getBoolean("isHowToAddInternetRadioShown", false)) {
			Button howToButton = (IconButton) v.findViewById(R.id.how_to_add_internet_radio);
			String html = String.format("{md-help} %s", getString(R.string.how_to_add_internet_radio));
			howToButton.setText(html);
			howToButton.setVisibility(View.VISIBLE);

			howToButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View tipsView) {
					if (!isAdded())
						return;

					prefs.edit().putBoolean("isHowToAddInternetRadioShown", true).commit();
					showInternetRadioHelp(tipsView);
				}
			});
		}

		playlistView.setMultiChoiceModeListener(new MultiChoiceListener());

		trackAdapter = new ItemListAdapter(getActivity());
		View optionButton;
		// On Nougat and later no option button is passed to the adapters. Earlier versions pass
		// the bottom navigation.
		if (AppUtils.isNougatOrLater()) {
			optionButton = null;
		} else {
			optionButton = getMainTabActivity().getBottomNavigation(false);
		}
		trackAdapter.setMenuConfig(R.id.button_overflow, optionButton,
				AppUtils.hasTouchscreen() ? this::accept : null);

		albumAdapter = new PlaylistAdapter(getActivity(), getMainTabActivity().isTablet());
		albumAdapter.setMenuConfig(R.id.button_overflow, optionButton,
				AppUtils.hasTouchscreen() ? this : null);

		if (playlistView instanceof com.mobeta.android.dslv.DragSortListView) {
			com.mobeta.android.dslv.DragSortListView drapView = (com.mobeta.android.dslv.DragSortListView) playlistView;
			drapView.setDragScrollProfile(new ListViewScrollSpeed(drapView));
		}

		// Needs both adapters created above, since it passes one of them to switchAdapter.
		updateViewMode();

		// Restoring is deferred to setRenderer, where the queue is attached to the adapters.
		savedViewState = savedInstanceState; // pending restore
		watch.logElapsed("PlaylistFragment.onCreateView()");
		return v;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);

		// These display keys affect only track rows, so only trackAdapter is refreshed.
		if (key.equals("playlist_show_track_position") ||
				key.equals("enable_show_track_numbers") ||
				key.equals("show_item_duration") ||
				key.equals("show_composer_in_album_lists")) {
			trackAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDestroy() {
		// Detaches the queue from the adapters and the listener so the queue keeps no reference to
		// this fragment.
		if (trackAdapter != null)
			trackAdapter.setPlayQueue(null);
		if (albumAdapter != null)
			albumAdapter.setPlayQueue(null);
		playlist.removeListener(playQueueListener);
		super.onDestroy();
	}

	@Override
	protected  void setRenderer(AbstractRenderer renderer) {
		super.setRenderer(renderer);
		
		// The listener is removed from the old queue before the field is replaced, or the old
		// queue would keep notifying this fragment.
		playlist.removeListener(playQueueListener);
		
		if (renderer == null) {
			playlist = new PlayQueue();
		} else {
			playlist = getPlayer().getPlaylist();
		}
		
		// Both adapters are dereferenced without a check, so this relies on onCreateView having
		// run first.
		trackAdapter.setPlayQueue(playlist);
		albumAdapter.setPlayQueue(playlist);
		
		// Applied once, after the adapters hold the new queue, so the saved position refers to its
		// rows.
		if (savedViewState != null) {
        	com.evvera.android.bubbleupnp.AppUtils.restoreListPosition(playlistView, savedViewState.getBundle("playlistView"));
        	savedViewState = null;
		}

		playlist.addListener(playQueueListener);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The base class gets the first chance at every id.
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
		case 103:
			getMainTabActivity().refreshLibraryIfNeeded();
			return true;

		case 113:
			openFilePicker();
			return true;

		case 104:
			// The whole current queue is offered for saving.
			showAddToPlaylistDialog(getPlayQueue().getItems(), null, R.string.select_playlist, false);
			return true;

		case 98:
			confirmClearPlaylist();
			return true;
		case 110:
			AndroidUpnpService service = upnpService;
			PlaylistUtils.showAddUrlDialog(getActivity(), service);
			return true;
		case 102:
			playlistView.ensureSelectionVisible();
			return true;
		case 114:
			showSearchDialog();
			return true;
		case 115:
			showInternetRadioHelp(null);
			return true;

		case 111:
			if (currentAdapter == trackAdapter) {
				// The view shown decides the shuffle: tracks are shuffled one by one in the track
				// view, albums are reordered in the album view.
				playlist.shuffleItems();			
			} else {
				playlist.reshuffleAlbums();
			}
			return true;
		case 101:
			if (currentAdapter == trackAdapter) {
				// The preference is stored before switching, and invalidateOptions rebuilds the
				// menu so 101's title and the 108/109 checks follow the new view.
				setGroupByAlbum(true);
				switchAdapter(albumAdapter);
			} else {
				setGroupByAlbum(false);
				switchAdapter(trackAdapter);
			}
			invalidateOptions();
			return true;
		case 108:
			setGroupByAlbum(false);
			switchAdapter(trackAdapter);
			invalidateOptions();
			return true;
		case 109:
			setGroupByAlbum(true);
			switchAdapter(albumAdapter);
			invalidateOptions();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Drives multi-select. It hides the selector and disables dragging while the mode is open,
	 * restores both afterwards, and turns a checked header into a toggle of its group.
	 */
	private class MultiChoiceListener implements ListView.MultiChoiceModeListener {
			Drawable savedSelector;
			Boolean savedDragEnabled;
			boolean checkingItems = false;

			@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// The checked objects are read before any action, and the mode is finished after
				// any action.
				List<DIDLItem> items = com.evvera.android.bubbleupnp.AppUtils.getCheckedObjects(playlistView);				
				
				switch(item.getItemId())
				  {
				  case 98:
					  confirmClearPlaylist();
					  break;
				  case 100:
					  // Choices are cleared before removal, so checked positions do not shift onto
					  // other items.
					  playlistView.clearChoices();
					  removeItems2(items);
					  break;
				  case 104:
					  showAddToPlaylistDialog(items, null, R.string.add_to_saved_playlist, false);
					  break;

				case 112:
					if (upnpService != null) {
						upnpService.downloadItems(getActivity(), items, true, false);
					}
					break;

				  }
				  
				  mode.finish();
				  return true;
			  }
	
			  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				  savedSelector = playlistView.getSelector();
				  // A transparent selector hides the highlight while checking. The original is
				  // restored in onDestroyActionMode.
				  playlistView.setSelector(new ColorDrawable(ContextCompat.getColor(BubbleUpnpApp.getInstance2(), android.R.color.transparent)));				  

				  mode.setTitle("Select items");
				  mode.setSubtitle(null);

				  MenuItem item = menu.add(0, 100, 0, R.string.remove);
				  item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getDelete()));
				  item = menu.add(0, 104, 0, R.string.add_to_saved_playlist);
				  item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getAdd()));
				  item = menu.add(0, 112, 0, R.string.download);
				  item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getDownload()));

				  setSleepEnabled(false);
				  actionMode = mode;

				  if (playlistView instanceof com.mobeta.android.dslv.DragSortListView) {
				  	  // savedDragEnabled stays null for other list types, so onDestroyActionMode
				  	  // restores only what was saved.
				  	  savedDragEnabled = ((com.mobeta.android.dslv.DragSortListView) playlistView).isDragEnabled();
				  	  ((com.mobeta.android.dslv.DragSortListView) playlistView).setDragEnabled(false);
				  }

				  return true;
			  }
	
			  @Override public void onDestroyActionMode(ActionMode mode) {
				  if (savedDragEnabled != null) {
					  playlistView.setDragEnabled(savedDragEnabled);
				  }

				  setSleepEnabled(true);
				  actionMode = null;
				  // Posted so the selector is put back after the list has redrawn leaving the
				  // mode.
				  playlistView.post(new Runnable() {
					  @Override
					  public void run() {
						  playlistView.setSelector(savedSelector);						  
					  }
				  });
			  }
	
			  @Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			  {
				  // checking a header toggles the items of its group instead

				  if (!checkingItems && currentAdapter.isHeaderPosition(position)) {
					  // setItemChecked calls back into this method; the flag keeps those calls
					  // from being taken as header clicks.
					  checkingItems = true;

					  playlistView.setItemChecked(position, false);

					  // Toggles every row up to the next header. With headers at 4 and 8, checking
					  // 4 unchecks it and flips rows 5, 6 and 7.
					  for (int i = position + 1; i < currentAdapter.getCount(); ++i) {
						  if (currentAdapter.isHeaderPosition(i))
							  break;

						  playlistView.setItemChecked(i, !playlistView.isItemChecked(i));
					  }

					  checkingItems = false;
				  }

			  }

			   @Override
			  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				 MenuItem item = menu.findItem(100);
				 // Remove is enabled only when the player's queue has items.
				 item.setEnabled(getPlayer() != null && getPlayer().getPlaylist() != null && !getPlayer().getPlaylist().isEmpty());
				 return true;
			}
	}
}
