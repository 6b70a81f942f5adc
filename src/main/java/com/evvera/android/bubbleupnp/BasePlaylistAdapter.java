/*
 * Provides a base list adapter that mirrors a PlayQueue. setPlayQueue moves one listener from the
 * old queue to the new one, and each queue event then refreshes the list with
 * notifyDataSetChanged. Playback state comes through the same listener's onStateChanged and is
 * stored in playbackState. ItemViewHolder uses that state to draw a status icon, but only on the
 * queue's selected item. Insertions can also trigger a one-time prompt to exempt the app from
 * battery optimization. While no queue is set, the count, item and selection queries fall back to
 * 0 or -1.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.util.List;
import java.util.logging.Logger;

import app.album.PlayQueue;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

public abstract class BasePlaylistAdapter<T> extends MenuListAdapter<T> {

    private static final Logger log = Logger.getLogger(BasePlaylistAdapter.class.getName());

    /**
     * Binds one DIDLItem row. It reads the outer adapter's playQueue, playbackState and
     * playingIconColor at bind time, so those fields decide what every row shows.
     */
    protected class ItemViewHolder extends MenuListAdapter.ViewHolder<DIDLItem> {
        TextView titleView;
        ImageView statusView;

        public ItemViewHolder(View report_view) {
            // The one-argument form always applies the user's list/grid text size to the title.
            this(report_view, true);
        }

        public ItemViewHolder(View report_view, boolean applyTextSize) {
            titleView = (TextView) report_view.findViewById(R.id.title);

            if(applyTextSize) {
                AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), titleView);
            }
            // If the layout has no playback_status view this stays null, and updatePlaybackIcon
            // then does nothing.
            statusView = (ImageView) report_view.findViewById(R.id.playback_status);
        }

        @Override
        public void initView(View report_view) {
            // The title label is built from both the item and the queue, so it is recomputed on
            // every bind.
            titleView.setText(com.evvera.android.bubbleupnp.AppUtils.getDurationLabel(item, playQueue));
            updatePlaybackIcon();
        }


        /**
         * Playing and Transitioning show the play glyph and Paused shows the pause glyph. Any
         * other state, including the initial Undefined, clears the icon and hides it.
         */
        protected void updatePlaybackIcon() {
            if (statusView == null) {
                return;
            }

            // This is an identity comparison. Only the exact selected object gets the icon, even
            // if another entry holds equal data.
            if (item != playQueue.getSelectedItem()) {
                // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout
                // whether or not they are selected.
                statusView.setVisibility(View.INVISIBLE);
                return;
            }

            Icon playbackIcon = null;
            switch (playbackState) {
                case Playing:
                case Transitioning:
                    playbackIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getPlay();
                    break;
                case Paused:
                    playbackIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getPause();
                    break;

            }

            if (playbackIcon == null) {
                // The drawable is cleared as well as hidden, so a recycled row does not carry an
                // old glyph.
                statusView.setImageDrawable(null);
                statusView.setVisibility(View.INVISIBLE);
                return;
            }

            IconDrawable icon = com.evvera.android.bubbleupnp.AppUtils.createIconDrawable(playbackIcon);
            icon.sizeDp(24);

            icon.color(playingIconColor);
            statusView.setImageDrawable(icon);
            statusView.setVisibility(View.VISIBLE);

        }
    }

    protected PlayQueue playQueue;
    /**
     * Starts as Undefined, so no row shows an icon until the first onStateChanged arrives.
     */
    Player.TransportState2 playbackState = Player.TransportState2.Undefined;

    int playingIconColor;

    public BasePlaylistAdapter(final Activity activity) {
        super(activity);
        // Built once and reused, so setPlayQueue can detach exactly the instance it attached
        // earlier.
        playQueueListener = new PlayQueue.PlayQueueListener() {
            // Each guard returns early, and the dialog appears only when every check passes. For
            // example, three items of 1500 total 4500, which is not below 3600, so the dialog is
            // shown; two such items total 3000 and it is not.
            private void showBatteryOptimizationDialog(final Activity activity) {
                if (playQueue == null) {
                    return;
                }

                if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
                    return;
                }

                if (!AppUtils.isMarshmallowOrLater()) {
                    return;
                }

                if (AppUtils.isCharging()) {
                    return;
                }

                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                final String key = "battery_optimization_dialog_shown";
                if (prefs.getBoolean(key, false)) {
                    return;
                }

                long totalDuration = 0;
                for (DIDLItem item : playQueue.getItems()) {
                    // Sums the durations of the whole queue, not just the inserted items.
                    totalDuration += item.getDuration();
                }

                if (totalDuration < 3600) {
                    return;
                }

                // The flag is stored with commit before the dialog appears, so dismissing or
                // declining it still stops it from ever showing again.
                prefs.edit().putBoolean(key, true).commit();

                AlertDialog.Builder dialogBuilder = AppUtils.createMessageDialogBuilder(activity,
                        0,
                        activity.getString(R.string.disable_battery_optimization),
                        activity.getString(R.string.disable_battery_optimization_text, activity.getString(R.string.app_name),
                                com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(activity.getString(R.string.disable_doze))));

                dialogBuilder.setNegativeButton(R.string.not_now, null);

                dialogBuilder.setPositiveButton(R.string.do_not_optimize, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Opens the system list of battery-optimization settings, where
                                // the user picks the app.
                                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Some devices have no activity for this intent; a toast
                                    // replaces the crash.
                                    AppUtils.showShortToast(BubbleUpnpApp.getInstance2(), "Failed to show battery settings UI");
                                }
                            }

                }
                );

                AppUtils.showDialog(dialogBuilder);

            }

            @Override
            public void onItemsInserted(List<DIDLItem> dmiItems) {
                // The prompt check runs only on insertion, and before the list refresh.
                showBatteryOptimizationDialog(activity);
                notifyDataSetChanged();
            }

            @Override
            public void onItemsRemoved(List<DIDLItem> dmiItems) {
                notifyDataSetChanged();
            }

            @Override
            public void onReordered() {
                notifyDataSetChanged();
            }

            @Override
            public void onCleared() {
                notifyDataSetChanged();
            }

            @Override
            public void onSelectionChanged(DIDLItem dmiItem) {
                notifyDataSetChanged();
            }

            @Override
            public void onStateChanged(Player.TransportState2 newState) {
                setPlaybackState(newState);
            }
        };
        // Computed once at construction: dark themes use textColorPrimary and other themes use
        // light gray.
        playingIconColor = DisplayPrefsActivity.isDarkTheme(DisplayPrefsActivity.getResolvedTheme()) ? textColorPrimary : Color.LTGRAY;
    }

    @Override
    public void bindView(View view) {
        // Assumes createView tagged the view with a ViewHolder<DIDLItem>; that holder fills the
        // row.
        ViewHolder<DIDLItem> viewHolder = (ViewHolder<DIDLItem>) view.getTag();
        viewHolder.initView(view);
    }

    public int getSelectedPosition() {
        if (playQueue == null) {
            return -1;
        }

        return playQueue.getSelectedIndex();
    }

    @Override
    public int getCount() {
        if (playQueue == null) {
            return 0;
        }
        return playQueue.count();
    }

    @Override
    public Object getItem(int position) {
        if (playQueue == null) {
            return 0;
        }
        return playQueue.getItemAt(position);
    }

    /**
     * The base adapter has no header rows; subclasses override this.
     */
    public boolean isHeaderPosition(int position) {
        return false;
    }

    PlayQueue.PlayQueueListener playQueueListener;

    /**
     * Detaches the listener from the previous queue before attaching it to the new one, so events
     * never arrive from two queues. Passing null empties the list.
     */
    public void setPlayQueue(PlayQueue playQueue) {
        if (this.playQueue != null) {
            this.playQueue.removeListener(playQueueListener);
        }
        this.playQueue = playQueue;
        if (this.playQueue != null) {
            this.playQueue.addListener(playQueueListener);
        }
        notifyDataSetChanged();
    }

    /**
     * The state is stored before the refresh, so updatePlaybackIcon sees the new value during
     * rebinding.
     */
    private void setPlaybackState(Player.TransportState2 newState) {
        playbackState = newState;
        notifyDataSetChanged();

    }


}
