/*
 * Receives probed media info for a video through VideoInfoTask's onVideoInfo and lets the user
 * pick one embedded subtitle stream to extract into the item's subtitle file. onVideoInfo turns
 * each subtitle stream into a track and opens a single-choice dialog built by the fragment.
 * SubtitleIndexListener stores the tapped row in selectedIndex, and ExtractClickListener's
 * positive button calls onSubtitleSelected. That method maps the row back to the stream's own
 * index and asks the service to extract it, passing the track label and the listener along.
 * selectedIndex starts at 0, matching the dialog's initially checked row.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.bubbleupnpserver.StreamInfo2;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SubtitleExtractTask extends com.evvera.android.bubbleupnp.AppUtils.VideoInfoTask {
    final MainFragmentBase fragment;
    final File subtitleFile;
    final BubbleUPnPServer extractServer;
    final DIDLItem item;
    final OpenSubtitlesHelper.OnSubtitleDownloadListener listener;
    int selectedIndex = 0;

    SubtitleExtractTask(MainFragmentBase fragment, Activity activity, BubbleUPnPServer server, File subtitleFile, BubbleUPnPServer extractServer, DIDLItem item, OpenSubtitlesHelper.OnSubtitleDownloadListener listener) {
        super(activity, server);
        this.fragment = fragment;
        this.subtitleFile = subtitleFile;
        this.extractServer = extractServer;
        this.item = item;
        this.listener = listener;
    }

    final void onSubtitleSelected(MediaInfo2 info, List<PlayerListener.MediaTrack> subtitleTracks) {
        // Row i of the dialog is subtitle stream i, because the tracks were built in stream order
        // with no None row; extraction uses the stream's own index field, so row 1 whose stream
        // has index 3 extracts stream 3.
        fragment.upnpService.extractSubtitle(fragment.getActivity(),
                extractServer, item,
                info.getSource(),
                subtitleFile, info.getSubtitleStreams().get(selectedIndex).index,
                fragment.buildTrackLabel(subtitleTracks.get(selectedIndex)),
                listener);
    }

    @Override
    protected void onVideoInfo(MediaInfo2 videoInfo) {
        // A null result, a detached fragment or an unbound service ends the task without a dialog.
        if (videoInfo == null || !fragment.isAdded() || fragment.upnpService == null)
            return;

        if (!videoInfo.hasSubtitles()) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.no_embedded_subtitle_found));
            return;
        }

        // FFProbeAVTrack wraps each stream so that buildTrackLabel can produce the row labels.
        List<PlayerListener.MediaTrack> subtitleTracks = new ArrayList<>();
        for (StreamInfo2 subtitle : videoInfo.getSubtitleStreams()) {
            subtitleTracks.add(new ChromecastRenderer.FFProbeAVTrack(subtitle));
        }

        TextView extraView = null;

        if (!DisplayUtils.isPhone(fragment.getActivity()) || subtitleTracks.size() == 1) {
            // on phones, only show the extraction path when there is a single subtitle
            extraView = new TextView(fragment.getActivity());

            extraView.setText(fragment.getString(R.string.subtitle_will_be_extracted_to, subtitleFile.getPath()));
            TextViewCompat.setTextAppearance(extraView, R.style.TextAppearance_AppCompat_Caption);
        }

        // Starts with row 0 checked, has no None row, and uses closeOnSelect false so the dialog
        // stays open until Extract or Cancel is pressed.
        final AlertDialog dialog = fragment.createTrackSelectionDialog(R.string.extract_embedded_subtitle,
                extraView,
                subtitleTracks, 0, false, false,
                new SubtitleIndexListener(this));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                BubbleUpnpApp.getInstance().getString(R.string.extract_verb),
                new ExtractClickListener(this, videoInfo, subtitleTracks));

        AppUtils.showDialogSafely(dialog);
    }
}
