/*
 * Lists the account's personal mixes: music mixes open as MyMixTracksContainer and video mixes as
 * the root's MyMixVideosContainer. An HTTP 404 reply is treated as having no mixes, and any empty
 * result is replaced by a single localized message item.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.MyMixTracksContainer;
import com.evvera.tidal.TidalClient;
import com.real1.bebin2tv.R;

import java.util.Collections;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;

import retrofit.RetrofitError;

class MyMixesContainer extends AbstractTidalContainer<TidalClient.TidalMyMixItem> {
    final TidalRootContainer root;

    public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
        List<DIDLObject> didlObjects = super.browse2(orderby);
        // The list is also empty when the base browse2 returned early because canBrowse() was
        // false or there was no session, so the same message shows in those cases.
        if (didlObjects.isEmpty())
            didlObjects.addAll(root.contentDirectory.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.tidal_no_my_mixes)));
        return didlObjects;
    }

    protected List<TidalClient.TidalMyMixItem> fetchItems() {
        try {
            return BubbleUpnpApp.getInstance2().getTidalClient().getMyMixes();
        } catch (RetrofitError error) {
            // Only an HTTP error that carries a response with status 404 becomes an empty list;
            // network errors, other statuses and other exceptions propagate to the caller.
            if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse() != null && error.getResponse().getStatus() == 404)
                return Collections.emptyList();
            throw error;
        }
    }

    protected ContainerHandler createHandler(TidalClient.TidalMyMixItem myMix) {
        // Video mixes get their handler from the root instance because MyMixVideosContainer is an
        // inner class; track mixes use the static MyMixTracksContainer.
        if (myMix.isVideo())
            return root.new MyMixVideosContainer(myMix);
        return new MyMixTracksContainer(root.contentDirectory, myMix);
    }

    MyMixesContainer(TidalRootContainer root) {
        root.super();
        this.root = root;
    }
}
