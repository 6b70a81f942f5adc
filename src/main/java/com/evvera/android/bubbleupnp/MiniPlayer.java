/*
 * Drives the compact now-playing bar: it listens to the play queue of one renderer, switching the
 * play/pause icon and showing or hiding the bar through a ListScrollHider as the transport state
 * changes. Selection changes update the title and cover on the main thread. addListener moves the
 * listener from the old renderer to the new one, and removeListener detaches it and cancels any
 * pending hide. The buttons send play/pause, next and stop commands to the service for the current
 * renderer.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvera.android.utils.DisplayUtils;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.joanzapata.iconify.widget.IconButton;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import app.album.PlayQueue;
import com.joanzapata.iconify.Icon;

class MiniPlayer {

	private static final Logger LOG = Logger.getLogger(MiniPlayer.class.getName());
	TextView titleView;
	ImageView thumbnail;
	Player renderer = Player.DEFAULT;
	IconButton playPauseButton;
	IconButton nextButton;
	app.scroll.ListScrollHider listScroller;
	/**
	 * Created without a looper, so it posts to the thread that built the MiniPlayer; the
	 * main-thread repost below relies on construction happening there.
	 */
	Handler handler = new Handler();
	/**
	 * Checks the state again when it runs, so a delayed hide does nothing if playback resumed
	 * meanwhile.
	 */
	Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (state == Player.TransportState2.Stopped) {
				setVisible(false);
			}
		}
	};


	AndroidUpnpService service;

	DIDLItem currentItem = DIDLItem.NullItem;

	Player.TransportState2 state = Player.TransportState2.Stopped;
	/**
	 * True until the first state report, so a bar that starts stopped hides at once instead of
	 * after the delay.
	 */
	boolean firstUpdate = true;

	PlayQueue.PlayQueueListener playlistListener = new PlayQueue.PlayQueueListener() {
		@Override
		public void onStateChanged(Player.TransportState2 newState) {
			Icon icon = null;
			// States other than these three leave the icon and visibility as they are, yet are
			// still recorded in state.
			switch (newState) {
				case Playing:
				case Transitioning:
					icon = AppUtils.playerIcons.getPause();
					updatePlayState(true);
					break;
				case Paused:
					icon = AppUtils.playerIcons.getPlay();
					updatePlayState(true);
					break;
				case Stopped:
					icon = AppUtils.playerIcons.getPlay();
					updatePlayState(false);
					break;
			}

			if (icon != null) {
				AppUtils.setIconText(playPauseButton, icon);
			}
			// Stored after updatePlayState, so the delayed hide it schedules sees this value when
			// it runs.
			state = newState;
		}

		@Override
		public void onSelectionChanged(DIDLItem item) {
			// a queue may change on another thread: the bar and its cover (Glide) change on the main one
			if (Looper.myLooper() != Looper.getMainLooper()) {
				handler.post(() -> onSelectionChanged(item));
				return;
			}
			// A null item leaves the previous title and cover in place.
			if (item == DIDLItem.NullItem) {
				return;
			}

			currentItem = item;
			titleView.setText(AppUtils.getTrackLabelWithPlaylist(item, renderer.getPlaylist()));
			try {
				AppUtils.loadAlbumArtDefault(currentItem, thumbnail, null);
			} catch (IllegalArgumentException | IllegalStateException e) {
				LOG.warning("failure: " + e);
			}
		}
	};
	AbsListView.OnScrollListener scrollListener;

	/**
	 * Any pending hide is cancelled first, so a pause or play within the delay keeps the bar
	 * shown; e.g. a stop followed by play five seconds later never hides it.
	 */
	private void updatePlayState(boolean isVisible) {
		handler.removeCallbacks(hideRunnable);
		if (isVisible) {
			setVisible(true);
		} else {
			if (firstUpdate) {
				setVisible(false);
			} else {
				// hide later unless playback has resumed by then
				handler.postDelayed(hideRunnable, 10000);
			}
		}
		firstUpdate = false;
	}

	public MiniPlayer(final MainTabActivity activity, AndroidUpnpService service, View view)
	{
		Context context = view.getContext();
		this.service = service;

		listScroller = new app.scroll.ListScrollHider(view);

		titleView = (TextView) view.findViewById(R.id.title);
		thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.showNowPlayingFragment(DisplayUtils.isTablet(activity));
			}
		});

		playPauseButton = (IconButton) view.findViewById(R.id.play_pause_button);

		AppUtils.setIconText(playPauseButton, AppUtils.playerIcons.getPlay());
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AndroidUpnpService service = MiniPlayer.this.service;
				if (service == null) {
					return;
				}
				// Passes the renderer that the last addListener call set.
				service.onPlaybackCommand(renderer);
			}
		});

		nextButton = (IconButton) view.findViewById(R.id.next_button);

		AppUtils.setIconText(nextButton, AppUtils.playerIcons.getNext());

		nextButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Unlike the tap handler, this does not check the service for null.
				MiniPlayer.this.service.stopPlayback();
				return true;
			}
		});


		view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Skips to the next item when the current item is neither audio nor video and is
				// not the null item, or when the queue is not stopped; otherwise the next item is
				// only queued. E.g. an audio track in a stopped queue takes the queueNextItem
				// branch.
				if ((!MiniPlayer.this.currentItem.isAudioOrVideo()) && (MiniPlayer.this.currentItem != DIDLItem.NullItem) ||
						((renderer.getPlaylist().getState()) != Player.TransportState2.Stopped)) {
					MiniPlayer.this.service.playNext(renderer, true);
				} else {
					MiniPlayer.this.service.queueNextItem(renderer);
				}
			}
		});

		// The bar starts hidden until a state report shows playback.
		setVisible(false);
		LOG.info(String.format("created mini-player (context: %s)", context));
	}

	public void attachToList(AbsListView listView) {
		// Reapplies the listener stored by setScrollListener before attaching to the new list.
		listScroller.setScrollListener(scrollListener);
		listScroller.attach(listView);
	}

	public void detachFromList() {
		listScroller.enable();
	}

	public void removeListener() {
		LOG.info(String.format("removeListener (context: %s)", thumbnail.getContext()));
		renderer.getPlaylist().removeListener(playlistListener);
		handler.removeCallbacks(hideRunnable);
	}

	public void addListener(Player renderer) {

		// Starts from Player.DEFAULT, so the first call removes from the default renderer's queue
		// and the listener is never left on two queues.
		this.renderer.getPlaylist().removeListener(playlistListener);

		this.renderer = renderer;
		LOG.info(String.format("addListener (context: %s)", thumbnail.getContext()));
		renderer.getPlaylist().addListener(playlistListener);
	}

	public void hideInList() {
		listScroller.applyVisibility(View.GONE);
	}

	void setVisible(boolean visible) {
		listScroller.setEnabled(visible);
	}

	public void setScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
		listScroller.setScrollListener(scrollListener);

	}
}
