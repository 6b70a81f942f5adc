/*
 * Runs the Library tab of the main screen on top of BaseItemsFragment, keeping the shown library
 * (shownServer), the folder on screen (currentContainer) and the running browse (browseTask) as
 * shared state. Switching library browses its root. The root is loaded by a BrowseTask through
 * loadContainer, then sorted, shown and turned into drawer groups. Play, queue, shuffle and
 * download requests go through AsyncTask subclasses that expand folders with loadItems. The
 * resulting items reach the renderer's playlist in submitItems, one request at a time on
 * playlistExecutor and then on the service's main thread. Cloud folders without a linked account
 * are held in pendingLinkContainer until the sign-in activity returns through onActivityResult.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvera.android.bubbleupnp.mediaserver.BoxDirectory;
import com.evvera.android.bubbleupnp.mediaserver.DropboxFolderContainer;
import com.evvera.android.bubbleupnp.mediaserver.GoogleDriveDirectory;
import com.evvera.android.bubbleupnp.mediaserver.GooglePhotosDirectory;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.BoxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.DropboxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GoogleDrivePrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.FilePlaylistContainer;
import com.evvera.upnp.utils.didl.RandomTracksContainer;
import com.evvera.upnp.utils.didl.VirtualContainer;
import com.evvera.upnp.linn.PlaylistEditor;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * The Library tab: browses the containers of the active library (a media server) and plays,
 * enqueues, shuffles or downloads what it holds. It also answers the searches and the "album",
 * "albums by" and "tracks by" requests of the other tabs, fills the drawer with the library's
 * top folders, and opens the sign-in of a cloud folder whose account is not linked yet.
 */
public class LibraryFragment extends BaseItemsFragment {

    /**
     * Warnings for folders that fail to load in a task, a browse or the drawer loader.
     */
    private static final Logger log = Logger.getLogger(LibraryFragment.class.getName());

    /** Marks the intent of a cloud service's settings started only to link an account. */
    static final String EXTRA_LINK_ACCOUNT = "link_account";
    /**
     * Request code of the settings screen that openCloudEntry starts to link an account;
     * onActivityResult matches it to browse the remembered folder.
     */
    static final int REQUEST_LINK_ACCOUNT = 3567;

    /**
     * Holds the album sort mode, stored as one of the MENU_SORT_* ids; getAlbumSortMode falls back
     * to MENU_SORT_TITLE when nothing was chosen.
     */
    private static final String ALBUM_SORT_MODE_KEY = "library_album_sort_mode";
    /**
     * Holds whether the list is drawn as a grid; MENU_GRID flips it and isGridMode reads it.
     */
    private static final String GRID_MODE_KEY = "library_grid_mode";

    /**
     * Options menu ids. The four sort ids are also the stored values of the album sort mode, so
     * changing their numbers changes how a saved sort choice reads back.
     */
    static final int MENU_PLAY_ALL = 500;
    static final int MENU_ENQUEUE_ALL = 501;
    static final int MENU_SHUFFLE = 502;
    static final int MENU_DOWNLOAD = 503;
    static final int MENU_SORT_TITLE = 504;
    static final int MENU_SORT_YEAR = 505;
    static final int MENU_SORT_YEAR_DESCENDING = 506;
    static final int MENU_SORT_COMPOSER = 507;
    static final int MENU_SEARCH = 508;
    static final int MENU_GRID = 509;
    static final int MENU_REFRESH = 510;

    /** How many tracks the random tracks folder holds. */
    static final int RANDOM_TRACKS = 50;

    /**
     * Ids of a row's popup menu, handled in onItemMenuClick; ITEM_SHOW_METADATA is used for both
     * folders and items.
     */
    static final int ITEM_PLAY = 1;
    static final int ITEM_PLAY_NEXT = 2;
    static final int ITEM_ENQUEUE = 3;
    static final int ITEM_SHUFFLE = 4;
    static final int ITEM_DOWNLOAD = 5;
    static final int ITEM_ADD_TO_SAVED_PLAYLIST = 6;
    static final int ITEM_SHOW_METADATA = 7;
    static final int ITEM_SUBTITLES = 8;
    static final int ITEM_RENAME = 9;

    /**
     * Work handed to the thread that must run it (a renderer's dispatcher), whose outcome the
     * caller then waits on.
     */
    public static abstract class FutureRunnable implements Runnable {
        /**
         * Left for the code that hands the work over to fill in; getFuture returns it as it was
         * set, and it is null until then.
         */
        protected Future future;

        public Future getFuture() {
            return future;
        }
    }

    /**
     * Loads the items of objects (the items of containers, recursively; items as they are) into
     * results, then acts on them with startItemsAction. A folder that fails to load is skipped and
     * remembered in lastError; when nothing at all could be loaded the result is null.
     */
    abstract class AddToPlaylistTask extends AsyncTask<DIDLObject, Void, List<DIDLItem>> {
        /**
         * The caller's list, filled in place by doInBackground and returned as its result when at
         * least one item was found or nothing failed.
         */
        final List<DIDLItem> results;
        /**
         * Toast text for a load that succeeded but found no item; null shows nothing.
         */
        final String emptyMessage;
        /**
         * Each failing folder overwrites it, so only the last failure is kept; it decides whether
         * an empty result counts as a failure.
         */
        Exception lastError;

        AddToPlaylistTask(List<DIDLItem> results, String emptyMessage) {
            this.results = results;
            this.emptyMessage = emptyMessage;
        }

        @Override
        protected void onPreExecute() {
            // Progress is shown here and cleared by stopLoading from onPostExecute or onCancelled.
            setLoading(true);
        }

        @Override
        protected List<DIDLItem> doInBackground(DIDLObject... objects) {
            // Objects are handled in the order given: items are appended as they are and folders
            // are expanded depth first, so the queue keeps the on-screen order.
            for (DIDLObject object : objects) {
                // Cancellation is checked between objects; a cancelled AsyncTask calls onCancelled
                // instead of onPostExecute, so this null shows no failure toast.
                if (isCancelled())
                    return null;
                if (object instanceof DIDLItem) {
                    results.add((DIDLItem) object);
                } else if (object instanceof DIDLContainer) {
                    try {
                        // This may browse the server over the network on this background thread,
                        // and it loads any subfolder not loaded yet.
                        loadItems((DIDLContainer) object, results);
                    } catch (InterruptedException e) {
                        // A cancel(true) interrupts this thread, which loadItems turns into
                        // InterruptedException; the task then ends without a result.
                        return null;
                    } catch (Exception e) {
                        // Any other failure skips only this folder, so the remaining objects are
                        // still loaded.
                        log.warning("failed to load " + object.getTitle() + ": " + e);
                        lastError = e;
                    }
                }
            }
            // With two folders, one failing and one giving 5 tracks, the 5 tracks are returned. If
            // both fail, or the only other one is empty, the result is null and a "failed" toast
            // is shown. With no failure and no item the result is an empty list, which shows
            // emptyMessage.
            if (lastError != null && results.isEmpty())
                return null;
            return results;
        }

        @Override
        protected void onCancelled(List<DIDLItem> items) {
            // A cancelled load only takes the progress away; nothing is played or shown.
            stopLoading();
        }

        @Override
        protected void onPostExecute(List<DIDLItem> items) {
            // A detached fragment has no activity for toasts, so the result is dropped.
            if (!isAdded())
                return;
            stopLoading();
            if (items == null) {
                AppUtils.showLongToast(getActivity(), getString(R.string.failed));
                return;
            }
            if (items.isEmpty()) {
                if (emptyMessage != null)
                    AppUtils.showShortToast(getActivity(), emptyMessage);
                return;
            }
            // The action gets its own copy, separate from the results list the task filled.
            startItemsAction(new ArrayList<>(items));
        }

        /** What is done with the loaded items; nothing here. */
        protected Future<?> startItemsAction(ArrayList<DIDLItem> items) {
            // The base action does nothing; subclasses override it, and the Future they return
            // lets a caller wait for the playlist work.
            return null;
        }

        void stopLoading() {
            setLoading(false);
        }
    }

    /** Browses one container (not yet loaded) and shows it as its pages arrive. */
    private class BrowseTask extends AsyncTask<Void, Void, Exception> {
        final DIDLContainer container;

        BrowseTask(DIDLContainer container) {
            this.container = container;
        }

        @Override
        protected void onPreExecute() {
            // The list shows loading until onPostExecute or onCancelled clears it.
            setLoading(true);
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                // Any failure is returned, not thrown, so that onPostExecute on the main thread
                // can report it in a toast.
                loadContainer(container);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            // Progress is cleared first, even when the fragment is no longer attached.
            setLoading(false);
            // The field is reset only when it still points at this task, so a browse started after
            // this one keeps its own task.
            if (browseTask == this)
                browseTask = null;
            // A detached fragment neither toasts nor touches its views.
            if (!isAdded())
                return;
            if (error != null) {
                log.warning("browse failed: " + error);
                AppUtils.showLongToast(getActivity(), getString(R.string.failed) + ": " + error.getMessage());
            } else {
                // Only a successful load is sorted by the album sort mode.
                sortAlbums(container);
            }
            // The folder is shown only when the user is still on it; otherwise its loaded children
            // wait for the next visit.
            if (container == currentContainer)
                showContainer(container);
            // When the library's root has just loaded, its top folders become the drawer's groups.
            if (mediaServer != null && container == mediaServer.getRootContainer())
                loadDrawerGroups(container);
        }

        @Override
        protected void onCancelled(Exception error) {
            // On cancellation only the progress is cleared; browse already reset the task field.
            setLoading(false);
        }
    }

    /**
     * Set in onAttach only when the host is a MainTabActivity and nulled in onDetach, so every use
     * checks for null.
     */
    MainTabActivity mainActivity;
    /**
     * The folder shown or being loaded. reload, navigateUp, the menus and the search container's
     * parent all start from it.
     */
    DIDLContainer currentContainer;
    /**
     * The browse in progress, or null when there is none; localContentChanged waits while one
     * runs.
     */
    private BrowseTask browseTask;
    /**
     * The library whose folders are shown. setMediaServer compares the new library with it to tell
     * a real switch from a repeated call.
     */
    private MediaServer shownServer;
    /**
     * Replaced whole, never changed in place: by an empty list when the library switches, and by
     * the loader's new list.
     */
    private List<DrawerListAdapter.Group> drawerGroups = new ArrayList<>();
    /**
     * One thread, so playlist additions run one after another in the order they were asked; after
     * onDestroy's shutdownNow it takes no new work.
     */
    private final ExecutorService playlistExecutor = Executors.newSingleThreadExecutor();

    public static int getAlbumSortMode() {
        // Returns one of the MENU_SORT_* ids, with MENU_SORT_TITLE when the user never chose one.
        return PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).getInt(ALBUM_SORT_MODE_KEY, MENU_SORT_TITLE);
    }

    /** True for a cloud service's settings started by the library only to link an account. */
    public static boolean isLinkAccountIntent(Activity activity) {
        // An activity started without the link flag, or without an intent, counts as a normal
        // settings screen.
        Intent intent = activity.getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_LINK_ACCOUNT, false);
    }

    /** A playlist saved or changed on another tab: the saved playlists are loaded again. */
    private final BroadcastReceiver playlistsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the root is loaded, its saved playlists folder is marked unloaded so its next
            // browse reads the playlists again. A root not yet loaded gets the folder when it
            // loads.
            DIDLContainer root = mediaServer == null ? null : mediaServer.getRootContainer();
            if (root != null && root.isLoaded())
                addPlaylistsContainer(root).setLoaded(false);
            // The shown folder is reloaded only when it is the saved playlists folder or one of
            // its playlists.
            if (isPlaylistsContainerOpen())
                reload();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave mainActivity null, and the drawer and now playing calls are then
        // skipped.
        if (context instanceof MainTabActivity)
            mainActivity = (MainTabActivity) context;
        // Listens for the local broadcasts of a new or changed playlist. Registering here and
        // unregistering in onDetach must stay paired on the same application-wide manager.
        IntentFilter filter = new IntentFilter("ACTION_NEW_PLAYLIST");
        filter.addAction("ACTION_MODIFY_PLAYLIST");
        LocalBroadcastManager.getInstance(BubbleUpnpApp.getInstance()).registerReceiver(playlistsReceiver, filter);
    }

    @Override
    public void onDetach() {
        // The receiver is removed before the fragment loses its activity, so no playlist broadcast
        // reaches a detached fragment.
        LocalBroadcastManager.getInstance(BubbleUpnpApp.getInstance()).unregisterReceiver(playlistsReceiver);
        // Cleared so that tasks ending after detach skip the drawer and progress calls.
        mainActivity = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a load that is still running inside loadContainer.
        if (browseTask != null)
            browseTask.cancel(true);
        // shutdownNow interrupts a playlist addition that is still running and drops the queued
        // ones.
        playlistExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected boolean isGridMode() {
        // False until the user first picks the grid view.
        return PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).getBoolean(GRID_MODE_KEY, false);
    }

    @Override
    protected void createAdapter() {
        super.createAdapter();
        // Each row's overflow button opens populateItemMenu for the row's object.
        adapter.setMenuConfigWithoutAnchor(R.id.button_overflow, (popup, object, position) -> populateItemMenu(popup, object));
        // A rebuilt adapter, as after switching between list and grid, gets the shown folder back.
        if (currentContainer != null)
            showContainer(currentContainer);
    }

    @Override
    public void onServiceReady() {
        // The library the service has selected becomes the shown one, which browses its root on a
        // switch.
        setMediaServer(upnpService.getCurrentMediaServer());
        // Only the local media server reports changes to its top folders.
        if (upnpService.getLocalMediaServer() != null)
            upnpService.getLocalMediaServer().setContentDirectoryListener(() -> {
                // Removing before posting collapses a burst of changes into one pending run on the
                // main thread.
                handler.removeCallbacks(localContentChanged);
                handler.post(localContentChanged);
            });
    }

    /**
     * The local library's top changed (an account linked or unlinked, a source switched on or
     * off): its folders are read again, starting with the one shown (one still loading is left to its load).
     */
    private final Runnable localContentChanged = () -> {
        // Nothing is done while detached, before a folder is shown, during a browse, without the
        // service, or when the shown library is not the local one.
        if (!isAdded() || currentContainer == null || browseTask != null || upnpService == null || !upnpService.isLocalMediaServer(shownServer))
            return;
        // Clearing the root makes its top folders, the saved playlists among them, get rebuilt on
        // the next load. reload then reads the shown folder again.
        shownServer.getRootContainer().clear();
        reload();
    };

    /** A library shown for the first time opens at its top. */
    @Override
    protected void setMediaServer(MediaServer mediaServer) {
        super.setMediaServer(mediaServer);
        // The same library again, or a detached fragment, changes nothing, so a repeated
        // onServiceReady keeps the user's place.
        if (mediaServer == shownServer || !isAdded())
            return;
        shownServer = mediaServer;
        // The drawer is emptied at once, so it never shows the previous library's folders while
        // the new root loads.
        drawerGroups = new ArrayList<>();
        if (mainActivity != null)
            mainActivity.refreshDrawer();
        // With no library the list is empty and titled Library.
        if (mediaServer == null) {
            currentContainer = null;
            showContainer(null);
            showTitle(getString(R.string.library));
            return;
        }
        // The new library opens at its root, which loads it and then fills the drawer.
        browse(mediaServer.getRootContainer());
    }

    @Override
    protected void activate() {
        super.activate();
        // At the top, or without a library, the title is the library's name or Library; deeper
        // down it is the folder's title.
        if (currentContainer != null)
            showTitle(currentContainer.isRoot() || mediaServer == null ? (mediaServer == null ? getString(R.string.library) : mediaServer.getName()) : currentContainer.getTitle());
    }

    // ----- browsing

    /** Shows container, loading it first if it was not yet. */
    void browse(DIDLContainer container) {
        // An earlier browse still running is cancelled with interruption, so its result never
        // lands on the new folder.
        if (browseTask != null) {
            browseTask.cancel(true);
            browseTask = null;
        }
        currentContainer = container;
        // a playlist file (the recently played items' among them) may have changed since: read afresh
        if (container instanceof FilePlaylistContainer)
            synchronized (container) { container.setLoaded(false); }
        // A folder still to load is shown once loaded: its children are added on the loading
        // thread, and the list must not see them change under it.
        if (container.isLoaded()) {
            // An already loaded folder is shown at once, and no task is started.
            showContainer(container);
        } else {
            // Both the old folder and the "empty" view are hidden while the new folder loads.
            adapter.setContainer(null);
            emptyView.setVisibility(View.GONE);
        }
        // The root is titled with the library's name; any other folder with its own title.
        showTitle(container.isRoot() && mediaServer != null ? mediaServer.getName() : container.getTitle());
        // The check runs again here because a playlist file was marked unloaded above.
        if (!container.isLoaded()) {
            browseTask = new BrowseTask(container);
            // The thread pool is used so a browse does not wait behind AsyncTasks on the default
            // serial executor.
            browseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** A folder picked in the drawer: shown with the way back to the library's top. */
    void browseFromRoot(DIDLContainer container) {
        // The way back comes from the folder's parents, which navigateUp follows.
        browse(container);
    }

    /** Back: the parent folder, if there is one to go back to. */
    boolean navigateUp() {
        // Returns false when there is no folder, no parent or the top is shown, leaving Back to
        // its caller.
        if (currentContainer == null || currentContainer.getParent() == null || currentContainer.isRoot())
            return false;
        // The parent is usually loaded already and is then shown at once.
        browse(currentContainer.getParent());
        return true;
    }

    /** The saved playlists' folder at the top of the library. */
    void showSavedPlaylists() {
        // Without a library there is no root to hold the saved playlists folder.
        if (mediaServer == null)
            AppUtils.showShortToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.select_library));
        else
            browse(addPlaylistsContainer(mediaServer.getRootContainer()));
    }

    void reload() {
        // Nothing is shown yet, so there is nothing to reload.
        if (currentContainer == null)
            return;
        // Clearing the children makes browse find the folder unloaded and fetch it again; an album
        // refreshed this way is browsed anew by a BrowseTask.
        currentContainer.clear();
        browse(currentContainer);
    }

    /** Called from the cloud-folder and playlist tasks once the shown folder changed. */
    void updateContentView() {
        // Same as reload: the shown folder is cleared and read again.
        reload();
    }

    boolean isPlaylistsContainerOpen() {
        // True for the saved playlists folder and for a playlist directly inside it.
        return currentContainer instanceof PlaylistsContainer || (currentContainer != null && currentContainer.getParent() instanceof PlaylistsContainer);
    }

    /**
     * Loads the container's children: a virtual one loads itself, handing them to its listener,
     * which adds them; the others are browsed. The drawer's group loader and a browse may load one
     * container at once: one loads it, the other then finds it loaded.
     */
    void loadContainer(DIDLContainer container) throws Exception {
        // The drawer loader and a BrowseTask may load one folder at the same time. The second
        // caller waits on this lock, then returns at the loaded check.
        synchronized (container) {
            if (container.isLoaded())
                return;
            // The random tracks folder needs the library shuffled first; without a library or a
            // failed shuffle, the browse reports this message.
            if (container instanceof RandomTracksContainer && (mediaServer == null || !mediaServer.shuffleLibrary(30000, 0)))
                throw new IllegalStateException("the library can't be shuffled");
            if (container instanceof VirtualContainer) {
                ((VirtualContainer) container).loadChildren((folder, totalIndex, totalMatches, didl, didlXml) -> container.addChildren(didl));
                return;
            }
            // Copied once, so a library switch during the load does not change which server is
            // browsed.
            MediaServer server = mediaServer;
            if (server == null)
                throw new IllegalStateException("no library");
            // browsed and sorted as the library's own settings say
            server.browseContainer(container, true, null, LibraryDevicePrefsActivity.getBrowseMethod(server));
            // smartReorder runs only when this server's settings turn it on.
            if (LibraryDevicePrefsActivity.isSmartSortEnabled(server))
                container.smartReorder();
            // Only the library's root gets the Bookmarks filter and the app's own folders.
            if (container == server.getRootContainer()) {
                // a server's top Bookmarks folder is left out while the library settings hide it
                if (!LibraryPrefsActivity.isShowBookmarksFolders())
                    for (DIDLContainer top : new ArrayList<>(container.getChildren().getContainers()))
                        if (BubbleUpnpApp.getInstance().getString(R.string.bookmarks).equals(top.getTitle()))
                            container.removeObject(top);
                // Added last, after the server's folders and the Bookmarks filter.
                addPlaylistsContainer(container);
            }
        }
    }

    /**
     * The saved playlists and, unless the library settings hide them, random tracks of the
     * library and the recently played items stand at the top of every library, after its own folders.
     */
    private PlaylistsContainer addPlaylistsContainer(DIDLContainer root) {
        // An existing saved playlists folder is returned, so repeated calls from the receiver or
        // showSavedPlaylists add no duplicates. Random and recent folders are only added along
        // with a new one.
        for (DIDLObject object : root.getChildren().getObjects()) {
            if (object instanceof PlaylistsContainer)
                return (PlaylistsContainer) object;
        }
        // Random tracks need both the setting and a library, since the folder shuffles that
        // library.
        if (LibraryPrefsActivity.isShowRandomTracks() && mediaServer != null) {
            RandomTracksContainer random = new RandomTracksContainer(mediaServer, BubbleUpnpApp.getInstance().getString(R.string.random_tracks));
            random.setCount(RANDOM_TRACKS);
            root.addObject(random, true);
        }
        // Without the service the registry is null and is passed on as null.
        org.jupnp.registry.Registry registry = upnpService == null ? null : upnpService.getControlPoint().getRegistry();
        // Recently played items come from the file named RECENT_PLAYLIST with ".dpl" in the
        // playlists folder; they are skipped when that folder is unknown.
        if (LibraryPrefsActivity.isShowRecentlyPlayed() && BubbleUpnpApp.getPlaylistsDir() != null) {
            FilePlaylistContainer recent = new FilePlaylistContainer(new File(BubbleUpnpApp.getPlaylistsDir(), AndroidUpnpService.RECENT_PLAYLIST + ".dpl"), registry);
            recent.setTitle(BubbleUpnpApp.getInstance().getString(R.string.recent));
            root.addObject(recent, true);
        }
        // Added last, so it follows the random and recent folders.
        PlaylistsContainer playlists = new PlaylistsContainer(registry);
        playlists.setTitle(BubbleUpnpApp.getInstance().getString(R.string.saved_playlists));
        root.addObject(playlists, true);
        return playlists;
    }

    /** The items under container, depth first, loading what is not loaded yet. */
    void loadItems(DIDLContainer container, List<DIDLItem> items) throws Exception {
        // Folders are loaded on the calling thread, so this must run off the main thread.
        if (!container.isLoaded())
            loadContainer(container);
        // A copy is iterated because another loader may add children to the folder meanwhile.
        for (DIDLObject object : new ArrayList<>(container.getChildren().getObjects())) {
            // Thread.interrupted also clears the flag; the exception makes AddToPlaylistTask end
            // without a result.
            if (Thread.interrupted())
                throw new InterruptedException();
            // Separators are skipped, and subfolders are walked depth first: an album with folders
            // disc 1 and disc 2 gives disc 1's tracks, then disc 2's.
            if (object instanceof DIDLItem)
                items.add((DIDLItem) object);
            else if (object instanceof DIDLContainer && !((DIDLContainer) object).isSeparator())
                loadItems((DIDLContainer) object, items);
        }
    }

    @Override
    protected void onObjectClick(DIDLObject object, int position) {
        if (object instanceof DIDLContainer) {
            DIDLContainer container = (DIDLContainer) object;
            // A cloud root without a linked account opens its sign-in instead of being browsed.
            if (!openCloudEntry(container))
                browse(container);
            return;
        }
        DIDLItem item = (DIDLItem) object;
        // The tap works on the shown folder's items, which the list also shows.
        List<DIDLItem> items = itemsOf(currentContainer.getChildren().getObjects());
        // An image opens the viewer with every image of the folder, starting at the one tapped.
        if (item.isImage()) {
            List<DIDLItem> images = new ArrayList<>();
            for (DIDLItem i : items) {
                if (i.isImage())
                    images.add(i);
            }
            showImageItems(images, item);
            return;
        }
        // What a tap does is the library setting's: all the folder's tracks go from the item
        // tapped, those before it queued after them; "from pos" leaves those before out.
        int action = LibraryPrefsActivity.getTrackTapAction(getActivity());
        // With items A, B, C and D and a tap on C, the queue starts as C, D. Actions 0 and 2
        // append A, B after it; the other actions leave them out.
        int index = items.indexOf(item);
        List<DIDLItem> queue = new ArrayList<>(items.subList(index, items.size()));
        if (action == 0 || action == 2)
            queue.addAll(items.subList(0, index));
        // Non-audio items go when the folder has audio, and that may remove the tapped item
        // itself, which is put back first.
        filterMusicItems(queue);
        if (!queue.contains(item))
            queue.add(0, item);
        // Action 9 does nothing, 10 shows the item's metadata and 11 plays it next; actions 1, 3
        // and 4 use the tapped item alone.
        switch (action) {
            case 9:
                return;
            case 10:
                com.evvera.android.bubbleupnp.AppUtils.showItemMetadata(getActivity(), upnpService, item, null);
                return;
            case 11:
                playNext(item);
                return;
            case 1:
            case 3:
            case 4:
                queue = Collections.singletonList(item);
        }
        // Replace is on for actions 0, 1 and 5; play is off only for 2, 3 and 6. Action 3 queues
        // the tapped item without playing, and action 2 appends the whole folder without playing.
        addItemsToPlaylist(queue, action == 0 || action == 1 || action == 5, action != 2 && action != 3 && action != 6);
    }

    /**
     * A cloud service's top folder whose account is not linked yet opens its sign-in instead;
     * the folder is shown once the account is linked.
     */
    private boolean openCloudEntry(final DIDLContainer container) {
        Activity activity = getActivity();
        Class<?> linkActivity = null;
        // Each cloud root is checked against its stored account; the first match chooses the
        // settings screen.
        if (GoogleDriveDirectory.isGdriveRoot(container) && GoogleDrivePrefsActivity.getAccountName(activity) == null)
            linkActivity = GoogleDrivePrefsActivity.class;
        else if (DropboxFolderContainer.isDropboxRoot(container) && DropboxPrefsActivity.getAccount(activity) == null)
            linkActivity = DropboxPrefsActivity.class;
        else if (BoxDirectory.isRootContainer(container) && BoxPrefsActivity.getLogin2(activity) == null)
            linkActivity = BoxPrefsActivity.class;
        else if (GooglePhotosDirectory.isGphotosRoot(container) && !GooglePhotosPrefsActivity.hasStoredCredentials()) {
            // Google Photos signs in through its own flow with a callback, not through a settings
            // screen; the folder is browsed on success if the fragment is still attached.
            GooglePhotosPrefsActivity.startSignIn(this, new GooglePhotosPrefsActivity.SignInCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success && isAdded())
                        browse(container);
                }
            });
            return true;
        }
        // Any other folder, or a linked account, is browsed as usual.
        if (linkActivity == null)
            return false;
        // Only one folder waits at a time; a second sign-in replaces the first.
        pendingLinkContainer = container;
        // The extra tells the settings screen, through isLinkAccountIntent, that it was opened to
        // link an account.
        startActivityForResult(new Intent(activity, linkActivity).putExtra(EXTRA_LINK_ACCOUNT, true), REQUEST_LINK_ACCOUNT);
        return true;
    }

    private DIDLContainer pendingLinkContainer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LINK_ACCOUNT) {
            DIDLContainer container = pendingLinkContainer;
            // Forgotten before the result is checked, so a cancelled sign-in leaves nothing
            // behind.
            pendingLinkContainer = null;
            if (resultCode == Activity.RESULT_OK && container != null) {
                // Cleared so that the folder is read again with the new account.
                container.clear();
                browse(container);
            }
        } else if (requestCode == MainTabActivity.REQUEST_GOOGLE_PHOTOS_SIGN_IN) {
            // The Google Photos sign-in result goes to its own handler.
            GooglePhotosPrefsActivity.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 0 && data != null && data.getStringExtra("lastImageId") != null) {
            // the image viewer's result: the list goes back to the last image viewed
            for (int i = 0; i < adapter.getCount(); i++)
                if (data.getStringExtra("lastImageId").equals(((DIDLObject) adapter.getItem(i)).getId()))
                    getItemsView().setSelection(i);
        }
    }

    /** The Tidal sign-in started from the library ended: its folders are loaded again. */
    public void onTidalLoginResult(boolean loggedIn) {
        // Progress is taken away even when the fragment is no longer attached.
        if (mainActivity != null)
            mainActivity.setProgressVisible(false);
        if (!isAdded())
            return;
        // A successful sign-in reloads the shown folder so the Tidal folders appear.
        if (loggedIn)
            reload();
        else
            AppUtils.showLongToast(getActivity(), getString(R.string.failed));
    }

    // ----- the drawer

    /** The service's libraries changed (this callback gets the library list): the drawer lists them. */
    @Override
    public void onDevicesRemoved(List<org.jupnp.model.meta.Device> mediaServers) {
        super.onDevicesRemoved(mediaServers);
        // The drawer is rebuilt so the removed libraries disappear from it.
        if (mainActivity != null)
            mainActivity.refreshDrawer();
    }

    /**
     * The live list, which the drawer reads each time it is refreshed.
     */
    List<DrawerListAdapter.Group> getDrawerGroups() {
        return drawerGroups;
    }

    /** The library's top folders become drawer groups listing their own folders. */
    private void loadDrawerGroups(final DIDLContainer root) {
        // The top folders are copied on the main thread, before the background work starts.
        final List<DIDLContainer> tops = new ArrayList<>(root.getChildren().getContainers());
        new AsyncTask<Void, Void, List<DrawerListAdapter.Group>>() {
            @Override
            protected List<DrawerListAdapter.Group> doInBackground(Void... voids) {
                List<DrawerListAdapter.Group> groups = new ArrayList<>();
                for (DIDLContainer top : tops) {
                    // Separators do not become drawer groups.
                    if (top.isSeparator())
                        continue;
                    DrawerListAdapter.RootFolderGroup group = new DrawerListAdapter.RootFolderGroup(BubbleUpnpApp.getInstance(), top.getTitle(), mediaServer);
                    try {
                        // This loads through the shared lock, so a folder that a browse is loading
                        // at the same time is loaded only once.
                        if (!top.isLoaded())
                            loadContainer(top);
                        for (DIDLContainer folder : top.getChildren().getContainers())
                            group.addItem(folder);
                    } catch (Exception e) {
                        // A folder that fails is logged and gives no subfolders.
                        log.warning("drawer: cannot load " + top.getTitle() + ": " + e);
                    }
                    // A top folder without subfolders, or one that failed, becomes a single entry;
                    // the others list their subfolders.
                    groups.add(group.items.isEmpty() ? new DrawerListAdapter.ContainerGroup(top) : group);
                }
                return groups;
            }

            @Override
            protected void onPostExecute(List<DrawerListAdapter.Group> groups) {
                // Groups built for a library that is no longer selected are dropped.
                if (root != (mediaServer == null ? null : mediaServer.getRootContainer()))
                    return;
                drawerGroups = groups;
                if (mainActivity != null)
                    mainActivity.refreshDrawer();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ----- search, albums, artists

    /**
     * Searches the library's track titles and shows what matches, in the form the app's own
     * server answers (it knows its search criteria by their exact form).
     */
    void search(String query) {
        // An empty or blank query is refused with a toast.
        if (query == null || query.trim().isEmpty()) {
            AppUtils.showShortToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.search_term_must_not_be_empty));
            return;
        }
        // Matches audio items whose title contains the trimmed query; the query Blue "Train" is
        // sent as "Blue \"Train\"".
        showSearchResults(query.trim(), String.format("(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains %s)", quote(query.trim())));
    }

    void showAlbum(DIDLItem item) {
        // The album's name titles the results folder.
        showSearchResults(item.getAlbum(), albumTitled(item.getAlbum()));
    }

    private static String albumTitled(String album) {
        // Matches album folders whose title equals the album name exactly.
        return String.format("(upnp:class = \"object.container.album.musicAlbum\" and dc:title = %s)", quote(album));
    }

    void showAlbumsByArtist(String artist) {
        // Album folders whose artist contains the name.
        showSearchResults(getString(R.string.albums_by, artist), String.format("(upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains %s)", quote(artist)));
    }

    void showTracksByArtist(String artist) {
        showSearchResults(getString(R.string.tracks_by, artist), tracksByArtist(artist));
    }

    private static String tracksByArtist(String artist) {
        // The one quoted name is used twice, so a track matches by either creator or artist.
        return String.format("(upnp:class derivedfrom \"object.item.audioItem\" and (dc:creator contains %1$s or upnp:artist contains %1$s))", quote(artist));
    }

    /** Plays the album the item belongs to, in track order. */
    void playAlbumOf(DIDLItem item) {
        // Null when there is no library or it cannot search; a toast was already shown then.
        DIDLContainer results = createSearchContainer(item.getAlbum(), albumTitled(item.getAlbum()));
        if (results != null)
            new ShuffledAddItemsTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download), false, true) {
                @Override
                protected Future<?> startItemsAction(ArrayList<DIDLItem> items) {
                    DIDLLite sorted = new DIDLLite();
                    sorted.addAll(items);
                    // The album's tracks are put in track number order before they replace the
                    // playlist and play.
                    sorted.sortByTrackNumber();
                    return addItemsToPlaylist(new ArrayList<>(sorted.getItems()), true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, results);
    }

    /** Plays the tracks by artist. */
    void playSearchResults(String artist) {
        DIDLContainer results = createSearchContainer(getString(R.string.tracks_by, artist), tracksByArtist(artist));
        // Same task and settings as playObject, on the artist's tracks.
        if (results != null)
            new ShuffledAddItemsTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download), false, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, results);
    }

    private void showSearchResults(String title, String criteria) {
        DIDLContainer results = createSearchContainer(title, criteria);
        // Null means a toast was already shown and nothing is browsed.
        if (results != null)
            browse(results);
    }

    /**
     * A folder that holds what the library finds for criteria (a UPnP search), under the folder
     * shown now. Null, with a message, for a library that cannot search.
     */
    private DIDLContainer createSearchContainer(String title, final String criteria) {
        // Without a library there is nothing to search.
        if (mediaServer == null) {
            AppUtils.showShortToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.select_library));
            return null;
        }
        // Fixed here so the search runs on the library chosen when the folder was made.
        final MediaServer server = mediaServer;
        // Libraries whose settings turn UPnP search off are refused.
        if (!LibraryDevicePrefsActivity.isUpnpSearchEnabled(server)) {
            AppUtils.showShortToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.not_supported));
            return null;
        }
        // Each set of criteria gets its own id.
        VirtualContainer results = new VirtualContainer("search:" + criteria) {
            @Override
            public void loadChildren(MediaServer.BrowseListener listener) throws Exception {
                // the search adds its results itself
                server.browseAll("0", this, criteria, null, 0);
                // Marked loaded here, since loadContainer's virtual branch returns without doing
                // so.
                setLoaded(true);
            }
        };
        results.setTitle(title);
        // The parent is the folder the search started from, or the root, which is where navigateUp
        // leads.
        results.setParent(currentContainer != null ? currentContainer : server.getRootContainer());
        return results;
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, or the backslashes added for quotes would be
        // doubled. a"b\c becomes "a\"b\\c", and null becomes "".
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    // ----- the playlist

    /** Keeps the music: among audio items, the other items of a folder (covers, booklets) go. */
    void filterMusicItems(List<DIDLItem> items) {
        // A list without any audio, such as a folder of videos or images, is left whole.
        boolean hasAudio = false;
        for (DIDLItem item : items)
            hasAudio |= item.isAudio();
        if (!hasAudio)
            return;
        // Removed from the end, so the indexes still to visit stay valid.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).isAudio())
                items.remove(i);
        }
    }

    /** A renderer's queue holds a fixed number of items: more are said to be left out. */
    void checkPlaylistLimit(int count) {
        // No renderer or playlist means no known limit.
        if (renderer == null || renderer.getPlaylist() == null)
            return;
        // Only a positive maximum is a limit. With a maximum of 1000 and 1200 items the toast
        // names 1000, and the items are still submitted.
        int max = renderer.getPlaylist().getMaxSize();
        if (max > 0 && count > max && isAdded())
            AppUtils.showLongToast(getActivity(), getString(R.string.playlist_limit_reached, max));
    }

    /**
     * Adds items to the renderer's playlist, off the main thread; replace empties the playlist
     * first and plays the first item as soon as it is in.
     */
    Future<?> addItemsToPlaylist(final List<DIDLItem> items, final boolean replace) {
        // Play follows replace, so a replacement starts playing and an addition does not.
        return addItemsToPlaylist(items, replace, replace);
    }

    /**
     * As above; play plays the first item added. A playlist holding items is replaced once the
     * user says so, unless told not to ask again (playlist settings).
     */
    Future<?> addItemsToPlaylist(final List<DIDLItem> items, final boolean replace, final boolean play) {
        // Without a renderer or the service nothing is added, and null is returned.
        if (renderer == null || upnpService == null) {
            AppUtils.showShortToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.select_renderer));
            return null;
        }
        // Confirmation is asked only when replacing a playlist that holds items while the setting
        // asks for it.
        if (replace && isAdded() && renderer.getPlaylist() != null && renderer.getPlaylist().count() > 0 && PlaylistPrefsActivity.isConfirmReplacePlaylist(getActivity())) {
            View view = getLayoutInflater().inflate(R.layout.clear_playlist_confirm_dialog, null);
            CheckBox doNotAskAgain = view.findViewById(R.id.do_not_ask_again);
            ((TextView) view.findViewById(R.id.revert_confirm_clear_playlist_hint)).setText(getString(R.string.you_can_later_revert_this_choice,
                    com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.playlist), getString(R.string.confirm_replace_playlist))));
            AppUtils.showDialog(AppUtils.createDialogBuilder(getActivity()).setTitle(R.string.confirm_replace_playlist).setView(view)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The box's opposite becomes the setting, and the submission is a
                        // replacement.
                        PlaylistPrefsActivity.setConfirmReplacePlaylist(BubbleUpnpApp.getInstance(), !doNotAskAgain.isChecked());
                        submitItems(items, true, play);
                    })
                    .setNegativeButton(R.string.cancel, null));
            // Null either way, since the work starts only when the user says OK.
            return null;
        }
        return submitItems(items, replace, play);
    }

    private Future<?> submitItems(final List<DIDLItem> chosen, final boolean replace, final boolean play) {
        // Renderer and service are captured now, so a change of renderer afterwards does not
        // redirect this work.
        final com.evvera.upnp.common.AbstractRenderer target = renderer;
        final AndroidUpnpService service = upnpService;
        if (target == null || service == null || target.getPlaylist() == null)
            return null;
        // Copied because the duplicate filter removes items from it.
        final List<DIDLItem> items = new ArrayList<>(chosen);
        // When not replacing, the items already queued count too. With 900 queued, 200 added and a
        // maximum of 1000, the total of 1100 shows the warning.
        checkPlaylistLimit(items.size() + (replace || target.getPlaylist() == null ? 0 : target.getPlaylist().count()));
        // Now playing is shown before the work runs, only when playing and only if the setting
        // asks for it.
        if (play && mainActivity != null && LibraryPrefsActivity.isPlayDisplaysNowPlaying(mainActivity))
            mainActivity.showNowPlayingFragment(false);
        // On the single thread, so an addition starts only after the previous one finished.
        return playlistExecutor.submit(() -> {
            // A replacement empties the renderer's playlist first.
            if (replace)
                target.getPlaylistControls().clear();
            // Duplicates are matched by first URI, against the queue and among the new items. With
            // u1 queued and new items u1, u2, u2, only the first u2 is added.
            if (LibraryPrefsActivity.isRemoveDuplicateItems(service)) {
                java.util.Set<String> uris = new java.util.HashSet<>();
                for (DIDLItem item : target.getPlaylist().getItems())
                    uris.add(item.getFirstURI());
                items.removeIf(item -> !uris.add(item.getFirstURI()));
            }
            // Null when not playing, so addItems then only adds.
            PlaylistEditor.ItemTask playFirst = play ? new PlaylistEditor.ItemTask() {
                @Override
                public void run() {
                    service.playFromPlaylist(target.getPlaylistPlaybackControls(), item, true, false);
                }
            } : null;
            // on the main thread, as the queue's screens are told of it there (a list told from here threw, and nothing played)
            Future<?> added = service.onMain(() -> target.getPlaylistControls().addItems(items, playFirst));
            // Waiting here keeps the executor busy until the main thread has added the items; a
            // null from onMain is not waited on.
            if (added != null)
                added.get();
            return null;
        });
    }

    /**
     * Loads the object's items and plays them, as the track tap does with replace.
     */
    void playObject(DIDLObject object) {
        new ShuffledAddItemsTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download), false, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
    }

    /**
     * Loads the object's items and appends them to the queue.
     */
    void enqueueObject(DIDLObject object) {
        new AddItemsToPlaylistTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
    }

    /**
     * Loads the object's items to be played after the current one.
     */
    void playNext(DIDLObject object) {
        new AddItemsAfterPlaylistTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
    }

    /**
     * Like playObject, with the other flag set as well.
     */
    void shuffleObject(DIDLObject object) {
        new ShuffledAddItemsTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download), true, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
    }

    /**
     * Downloads the objects: their items that the service can download, and the items of their
     * folders; the shown folder's name keeps them together.
     */
    void downloadObjects(List<DIDLObject> objects) {
        // The items among the objects, checked one by one against what the service can download.
        List<DIDLItem> allItems = itemsOf(objects);
        List<DIDLItem> downloadable = new ArrayList<>();
        for (DIDLItem item : allItems) {
            if (upnpService != null && upnpService.isDownloadable(item))
                downloadable.add(item);
        }
        List<DIDLObject> containers = new ArrayList<>(objects);
        // Removing the chosen items leaves the folders, which the task loads.
        containers.removeAll(allItems);
        new DownloadItemsTask(this, new ArrayList<>(downloadable), getString(R.string.no_item_to_download), allItems, downloadable)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, containers.toArray(new DIDLObject[0]));
    }

    String getDownloadDirName() {
        // No folder name at the top or when nothing is shown.
        return currentContainer == null || currentContainer.isRoot() ? null : currentContainer.getTitle();
    }

    void addToSavedPlaylist(DIDLObject object) {
        // The items are loaded before a saved playlist is chosen for them.
        new SelectPlaylistTask(this, new ArrayList<DIDLItem>(), getString(R.string.select_playlist))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
    }

    // ----- Tidal and Qobuz

    public void addToTidalFavorites(final DIDLItem item) {
        // The Tidal track id is read from the item.
        runServiceCall(() -> BubbleUpnpApp.getInstance().getTidalClient().getTidal().addFavoriteTrack(TidalRootContainer.getTidalId(item)));
    }

    public void addToQobuzFavorites(final DIDLItem item) {
        // The Qobuz track id is the file name part of the item's id.
        runServiceCall(() -> BubbleUpnpApp.getInstance().getQobuzClient().qobuz.addFavoriteTrack(app.audio.CommonUtils.fileNameOf(item.getId())));
    }

    /**
     * Plays (or queues) the radio of tracks like item, which the local media server offers as a
     * folder of its Tidal section.
     */
    public void playTidalTrackRadio(DIDLItem item, final boolean play) {
        // The radio is a folder of the local server, so without it nothing is done.
        if (upnpService == null || upnpService.getLocalServer() == null)
            return;
        final MediaServer localServer = upnpService.getLocalServer();
        // The id names the Tidal section, the track and "/radio", which the local server browses
        // as the radio folder.
        VirtualContainer radio = new VirtualContainer(TidalRootContainer.getRootIdForClass(100) + "/" + TidalRootContainer.getTidalId(item) + "/radio") {
            @Override
            public void loadChildren(MediaServer.BrowseListener listener) throws Exception {
                // the browse adds the children itself
                localServer.browseContainer(this, true, null, 0);
            }
        };
        radio.setTitle(getString(R.string.play_tidal_track_radio));
        // Play hands the radio to the same task as playObject; otherwise it is appended.
        if (play)
            new ShuffledAddItemsTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download), false, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, radio);
        else
            new AddItemsToPlaylistTask(this, new ArrayList<DIDLItem>(), getString(R.string.no_item_to_download))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, radio);
    }

    private interface ServiceCall {
        void run() throws Exception;
    }

    /** A call to a streaming service, off the main thread; its outcome is said in a toast. */
    private void runServiceCall(final ServiceCall call) {
        // The toast uses the application, so it shows even after the fragment detached.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    call.run();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                BubbleUpnpApp app = BubbleUpnpApp.getInstance();
                // The message carries the failure's own text after "failed".
                AppUtils.showShortToast(app, e == null ? app.getString(R.string.done) : app.getString(R.string.failed) + ": " + e.getMessage());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ----- menus

    @Override
    protected void addSubclassMenuItems(Menu menu) {
        // Search is first among the tab's options menu items.
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search);
        menu.add(Menu.NONE, MENU_PLAY_ALL, Menu.NONE, R.string.play);
        menu.add(Menu.NONE, MENU_ENQUEUE_ALL, Menu.NONE, R.string.enqueue);
        menu.add(Menu.NONE, MENU_SHUFFLE, Menu.NONE, getString(R.string.shuffle_x, getString(R.string.tracks)));
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
        SubMenu sort = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, R.string.sort_by);
        sort.add(1, MENU_SORT_TITLE, Menu.NONE, R.string.sort_by_title);
        sort.add(1, MENU_SORT_YEAR, Menu.NONE, R.string.year);
        sort.add(1, MENU_SORT_YEAR_DESCENDING, Menu.NONE, R.string.sort_by_year_descending);
        sort.add(1, MENU_SORT_COMPOSER, Menu.NONE, R.string.composer);
        // Group 1 is checkable with one choice at a time, so the sort modes show as radio buttons.
        sort.setGroupCheckable(1, true, true);
        // The stored mode is checked; an unknown stored id finds no item and checks nothing.
        MenuItem checked = sort.findItem(getAlbumSortMode());
        if (checked != null)
            checked.setChecked(true);
        // The label names the layout the item switches to.
        menu.add(Menu.NONE, MENU_GRID, Menu.NONE, isGridMode() ? R.string.list_view : R.string.grid_view);
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the active tab acts on these ids; otherwise the menu item goes to super.
        if (!isActive())
            return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_SEARCH:
                // Search opens the activity's search request, which answers back through search.
                getActivity().onSearchRequested();
                return true;
            case MENU_PLAY_ALL:
                if (currentContainer != null)
                    playObject(currentContainer);
                return true;
            case MENU_ENQUEUE_ALL:
                if (currentContainer != null)
                    enqueueObject(currentContainer);
                return true;
            case MENU_SHUFFLE:
                if (currentContainer != null)
                    shuffleObject(currentContainer);
                return true;
            case MENU_DOWNLOAD:
                if (currentContainer != null)
                    downloadObjects(Collections.<DIDLObject>singletonList(currentContainer));
                return true;
            case MENU_SORT_TITLE:
            case MENU_SORT_YEAR:
            case MENU_SORT_YEAR_DESCENDING:
            case MENU_SORT_COMPOSER:
                // The chosen id becomes the stored mode; the shown folder is re-sorted in place
                // and redrawn, and the menu is rebuilt to move the check.
                PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).edit().putInt(ALBUM_SORT_MODE_KEY, item.getItemId()).apply();
                if (currentContainer != null) {
                    sortAlbums(currentContainer);
                    notifyAdapterChanged();
                }
                invalidateOptions();
                return true;
            case MENU_GRID:
                // The flag is flipped, then createAdapter rebuilds the list in the other layout
                // and shows the same folder.
                PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).edit().putBoolean(GRID_MODE_KEY, !isGridMode()).apply();
                createAdapter();
                invalidateOptions();
                return true;
            case MENU_REFRESH:
                // Refresh reads the shown folder again from the library.
                reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A folder of albums follows the album sort mode. */
    private static void sortAlbums(DIDLContainer container) {
        // Only folders holding at least one child, all of them folders, are sorted, so a folder of
        // tracks keeps its order.
        if (container.getChildren().getContainers().isEmpty() || !container.containsContainerOnly())
            return;
        switch (getAlbumSortMode()) {
            case MENU_SORT_YEAR:
                // 1 sorts for the Year item and -1 for the descending one.
                container.getChildren().sort(new DIDLLite.YearComparator(1));
                break;
            case MENU_SORT_YEAR_DESCENDING:
                container.getChildren().sort(new DIDLLite.YearComparator(-1));
                break;
            case MENU_SORT_COMPOSER:
                container.getChildren().sort(DIDLLite.COMPOSER_COLLATOR);
                break;
            // Title order is also used for any stored value that is not a sort id.
            default:
                container.getChildren().sort(DIDLLite.TITLE_COLLATOR);
                break;
        }
    }

    private void populateItemMenu(PopupMenu popup, final DIDLObject object) {
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, ITEM_PLAY, Menu.NONE, R.string.play);
        menu.add(Menu.NONE, ITEM_PLAY_NEXT, Menu.NONE, R.string.play_next);
        menu.add(Menu.NONE, ITEM_ENQUEUE, Menu.NONE, R.string.enqueue);
        // Shuffle is offered only for folders.
        if (object instanceof DIDLContainer)
            menu.add(Menu.NONE, ITEM_SHUFFLE, Menu.NONE, getString(R.string.shuffle_x, object.getTitle()));
        // Folders always offer download; the cast to an item is reached only for items.
        if (object instanceof DIDLContainer || (upnpService != null && upnpService.isDownloadable((DIDLItem) object)))
            menu.add(Menu.NONE, ITEM_DOWNLOAD, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, ITEM_ADD_TO_SAVED_PLAYLIST, Menu.NONE, R.string.add_to_saved_playlist);
        // Rename is offered only for saved playlists.
        if (object.getParent() instanceof PlaylistsContainer)
            menu.add(Menu.NONE, ITEM_RENAME, Menu.NONE, R.string.rename);
        if (object instanceof DIDLContainer)
            menu.add(Menu.NONE, ITEM_SHOW_METADATA, Menu.NONE, R.string.show_metadata);
        if (object instanceof DIDLItem) {
            menu.add(Menu.NONE, ITEM_SHOW_METADATA, Menu.NONE, R.string.show_metadata);
            // The subtitle search is offered only for videos.
            if (((DIDLItem) object).isVideo())
                menu.add(Menu.NONE, ITEM_SUBTITLES, Menu.NONE, R.string.search_opensubtitles_org);
        }
        // The listener keeps the object the menu was built for.
        popup.setOnMenuItemClickListener(menuItem -> onItemMenuClick(menuItem.getItemId(), object));
    }

    private boolean onItemMenuClick(int id, DIDLObject object) {
        switch (id) {
            case ITEM_PLAY:
                playObject(object);
                return true;
            case ITEM_PLAY_NEXT:
                playNext(object);
                return true;
            case ITEM_ENQUEUE:
                enqueueObject(object);
                return true;
            case ITEM_SHUFFLE:
                shuffleObject(object);
                return true;
            case ITEM_DOWNLOAD:
                downloadObjects(Collections.singletonList(object));
                return true;
            case ITEM_ADD_TO_SAVED_PLAYLIST:
                addToSavedPlaylist(object);
                return true;
            case ITEM_SHOW_METADATA:
                if (object instanceof DIDLContainer)
                    com.evvera.android.bubbleupnp.AppUtils.showContainerMetadata(getActivity(), (DIDLContainer) object);
                else
                    com.evvera.android.bubbleupnp.AppUtils.showItemMetadata(getActivity(), upnpService, (DIDLItem) object, null);
                return true;
            case ITEM_SUBTITLES:
                // Starts the subtitle search for the video, with a download callback tied to this
                // fragment.
                OpenSubtitlesHelper.searchSubtitles(getActivity(), (DIDLItem) object, new DownloadCallback(this));
                return true;
            case ITEM_RENAME:
                // The dialog is filled with the playlist's current name, and a successful rename
                // reloads the folder so the new name shows.
                PlaylistUtils.showNewPlaylistDialog(getActivity(), R.string.rename, object.getTitle(), name -> {
                    if (PlaylistUtils.renamePlaylist(object.getTitle(), name))
                        reload();
                });
                return true;
        }
        // Ids not handled here report the click as not consumed.
        return false;
    }
}
