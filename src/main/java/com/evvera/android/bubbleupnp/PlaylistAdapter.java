/*
 * Extends the playlist adapter to show queue entries that mix album headers (Album2) with tracks
 * (DIDLItem). Positions index queue entries rather than items. getViewType sorts entries into
 * header type 0 and track type 1. createView inflates the matching layout and tags it with a typed
 * holder, and bindView dispatches on that tag. Track rows reuse the base holder's title and
 * playback icon and add an artist line. Header rows show album art, name and artist, plus optional
 * composer, genre/year and track-count/duration lines.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.real1.bebin2tv.R;

import java.util.Locale;

import app.album.Album2;
import app.audio.TimeUtils;

import org.apache.commons.lang3.StringUtils;

public class PlaylistAdapter extends BasePlaylistAdapter<Object> {

    /**
     * The composer, genre and duration views are checked for null when bound, so a header layout
     * may leave them out.
     */
    static class AlbumViewHolder extends ViewHolder<Album2> {
        final ImageView iconView;
        final TextView titleView;
        final TextView line2View;
        final TextView composerView;
        final TextView genreView;
        final TextView durationView;

        public AlbumViewHolder(View report_view, boolean applyTextSizing) {
            iconView = (ImageView) report_view.findViewById(R.id.icon);
            titleView = (TextView) report_view.findViewById(R.id.title);
            line2View = (TextView) report_view.findViewById(R.id.line2);
            composerView = (TextView) report_view.findViewById(R.id.composer);
            genreView = (TextView) report_view.findViewById(R.id.genre);
            durationView = (TextView) report_view.findViewById(R.id.duration);
            if (applyTextSizing) {
                // Fixed size arguments that do not use the list/grid preference, applied only when
                // applyTextSizing is true.
                AppUtils.setTextSizeAdjusted(2, titleView, line2View, composerView);
                AppUtils.setTextSizeAdjusted(1, genreView, durationView);
            }
        }
    }

    /**
     * Always sizes its title (through super) and its line2 from the preference, whatever
     * applyTextSizing says.
     */
    class TrackViewHolder extends ItemViewHolder {
        TextView line2View;

        public TrackViewHolder(View report_view) {
            super(report_view);
            line2View = (TextView) report_view.findViewById(R.id.line2);
            AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), line2View);
        }
    }

    /**
     * Affects only album header rows.
     */
    final boolean applyTextSizing;

    Drawable headerBackground;

    public PlaylistAdapter(Activity activity, boolean _applyTextSizing) {
        super(activity);
        applyTextSizing = _applyTextSizing;
        // One drawable, built once from the theme's contrast color, serves as the background of
        // every header.
        headerBackground = new ColorDrawable(ThemeColors.getBackgroundContrastColor());
    }

    /**
     * Null maps to -1, Album2 to 0, and anything else to 1.
     */
    private int getViewType(Object item) {
        if (item == null) {
            return -1;
        }

        return (item instanceof Album2) ? 0 : 1;
    }

    @Override
    protected View createView(Object item, ViewGroup parent, int position) {
        View view;
        int viewType = getViewType(item);

        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.playlist_album_header, parent, false);
                view.setBackgroundDrawable(headerBackground);
                AlbumViewHolder viewHolder = new AlbumViewHolder(view, applyTextSizing);
                view.setTag(viewHolder);
                return view;
            case 1:
                view = inflater.inflate(R.layout.list_item_two_lines, parent, false);
                // The activated drawable lets the list highlight a track row.
                view.setBackground(ThemeColors.getActivatedDrawable());
                TrackViewHolder trackViewHolder = new TrackViewHolder(view);
                view.setTag(trackViewHolder);
                return view;
        }

        // Reached only for type -1, that is, a null entry.
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public void bindView(View view) {
        Object tag = view.getTag();

        // Dispatch follows the holder type, which stays consistent because getItemViewType keeps
        // headers and tracks in separate recycling pools.
        if (tag instanceof AlbumViewHolder) {
            bindAlbumView(view);
            return;
        }

        bindTrackView(view);
    }


    @Override
    public int getSelectedPosition() {
        if (playQueue == null) {
            return -1;
        }

        // Uses the entry index so the selection lines up with getItem positions, which also walk
        // entries.
        return playQueue.getSelectedEntryIndex();
    }


    @Override
    public int getCount() {
        if (playQueue == null) {
            return 0;
        }
        // Counts entries so positions match getEntryAt.
        return playQueue.size();
    }

    @Override
    public Object getItem(int position) {
        if (playQueue == null) {
            return null;
        }
        return playQueue.getEntryAt(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isHeaderPosition(int position) {
        // A position is a header exactly when its entry is an Album2.
        return (getItem(position) instanceof Album2);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    protected void bindAlbumView(View view) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) view.getTag();

        // Art and title style come from the first track, so an empty album leaves the row's views
        // untouched.
        if (((Album2) viewHolder.item).getItems().isEmpty()) {
            return;
        }

        Album2 album = (Album2) viewHolder.item;
        DIDLItem firstItem = ((Album2) viewHolder.item).getItems().get(0);
        com.evvera.android.bubbleupnp.AppUtils.loadAlbumArtDefault(firstItem, viewHolder.iconView, null);

        viewHolder.titleView.setText(album.getName());
        com.evvera.android.bubbleupnp.AppUtils.setTitleStyled(viewHolder.titleView, firstItem, true, false);

        viewHolder.line2View.setText(album.getArtist());

        if (viewHolder.composerView != null) {
            String composer = DIDLUtils.getCommonComposer(album.getItems());
            // The composer is hidden when empty or equal to the album artist; for example, an
            // artist and composer both "X" shows no composer line.
            if (StringUtils.isEmpty(composer) || composer.equals(album.getArtist())) {
                viewHolder.composerView.setVisibility(View.GONE);
            } else {
                viewHolder.composerView.setText(composer);
                viewHolder.composerView.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.genreView != null) {
            String genreLabel = com.evvera.android.bubbleupnp.AppUtils.getGenreAndYearLabel(firstItem);
            if (StringUtils.isEmpty(genreLabel)) {
                viewHolder.genreView.setVisibility(View.GONE);
            } else {
                viewHolder.genreView.setText(genreLabel);
                viewHolder.genreView.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.durationView != null) {
            int trackCount = album.getItemCount();
            long totalDuration = album.getTotalDuration();

            // Combines the plural track-count string in upper case with a bullet and the formatted
            // total duration. For example, 12 tracks totalling 2700 gives the plural text for 12,
            // a bullet, then TimeUtils' rendering of 2700. A total of 0 or less shows the count
            // alone.
            String durationLabel = BubbleUpnpApp.getInstance2().getResources().getQuantityString(R.plurals.number_of_tracks, trackCount, trackCount).toUpperCase(Locale.getDefault());
            if (totalDuration > 0) {
                durationLabel = String.format("%s \u2022 %s", durationLabel, TimeUtils.formatDuration(totalDuration));
            }

            viewHolder.durationView.setText(durationLabel);
        }
    }

    protected void bindTrackView(View view) {

        TrackViewHolder viewHolder = (TrackViewHolder) view.getTag();

        // TrackViewHolder extends ItemViewHolder, so the base bindView sets the title and the
        // playback icon before the artist line is handled.
        super.bindView(view);

        String artist = ((DIDLItem) viewHolder.item).getArtist();

        // The second line shows the track artist only when it differs from the album artist.
        // getAlbumArtist() may be null, so the comparison is made on the non-null artist.
        if (artist == null || artist.equals(((DIDLItem) viewHolder.item).getAlbumArtist())) {
            viewHolder.line2View.setVisibility(View.GONE);
        } else {
            viewHolder.line2View.setVisibility(View.VISIBLE);
            viewHolder.line2View.setText(artist);
        }

    }
}
