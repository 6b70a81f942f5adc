package com.evvera.android.bubbleupnp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab that lists the objects of a container (as a list, or as a grid of covers) with the
 * progress of their loading, and the actions on items that the tabs share: download, saved
 * playlists and the subtitle callback.
 */
public abstract class BaseItemsFragment extends MainFragmentBase {

    protected DIDLObjectListView listView;
    protected GridView gridView;
    protected TextView emptyView;
    protected DIDLObjectAdapter adapter;
    private int loadingCount;

    /** The list shown now: the grid in grid mode, the list otherwise. */
    protected AbsListView getItemsView() {
        return gridView.getVisibility() == View.VISIBLE ? gridView : listView;
    }

    protected abstract boolean isGridMode();

    protected abstract void onObjectClick(DIDLObject object, int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.library, container, false);
        listView = (DIDLObjectListView) root.findViewById(R.id.list);
        gridView = (GridView) root.findViewById(R.id.grid);
        emptyView = (TextView) root.findViewById(R.id.empty);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);
                if (object instanceof DIDLObject)
                    onObjectClick((DIDLObject) object, position);
            }
        };
        listView.setOnItemClickListener(clickListener);
        gridView.setOnItemClickListener(clickListener);
        // a long press opens the row's item menu
        AdapterView.OnItemLongClickListener longClickListener = (parent, view, position, id) -> {
            View menuButton = view.findViewById(R.id.button_overflow);
            return menuButton != null && menuButton.getVisibility() == View.VISIBLE && menuButton.performClick();
        };
        listView.setOnItemLongClickListener(longClickListener);
        gridView.setOnItemLongClickListener(longClickListener);
        itemsScrollListener = new MainTabActivity.TabsScrollListener();
        listView.setOnScrollListener(itemsScrollListener);
        gridView.setOnScrollListener(itemsScrollListener);
        createAdapter();
        return root;
    }

    /** A new adapter for the current mode (list or grid), on the view of that mode. */
    protected void createAdapter() {
        adapter = new DIDLObjectAdapter(getActivity(), isGridMode());
        gridView.setVisibility(isGridMode() ? View.VISIBLE : View.GONE);
        listView.setVisibility(isGridMode() ? View.GONE : View.VISIBLE);
        getItemsView().setAdapter(adapter);
        if (isActive())
            getMainTabActivity().updateMiniPlayerVisibility();
    }

    /** Shows the container's objects, or the empty text when it has none. */
    protected void showContainer(DIDLContainer container) {
        adapter.setContainer(container);
        boolean empty = container == null || (container.isLoaded() && container.getChildren().getCount() == 0);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** Loads may overlap: the progress shows until the last one has stopped. */
    protected void setLoading(boolean loading) {
        loadingCount = Math.max(0, loadingCount + (loading ? 1 : -1));
        MainTabActivity activity = getActivity() instanceof MainTabActivity ? (MainTabActivity) getActivity() : null;
        if (activity != null)
            activity.setProgressVisible(loadingCount > 0);
    }

    protected boolean isLoading() {
        return loadingCount > 0;
    }

    /** The items among objects, in order: containers are left out. */
    protected static List<DIDLItem> itemsOf(List<DIDLObject> objects) {
        List<DIDLItem> items = new ArrayList<>();
        for (DIDLObject object : objects) {
            if (object instanceof DIDLItem)
                items.add((DIDLItem) object);
        }
        return items;
    }
}
