/*
 * Declares playlist edits: adding items returns a Future, while clear, move and remove are direct
 * calls that can throw ActionException. ItemTask is a Runnable that carries the DIDLItem it acts
 * on, set through setItem.
 */
package com.evvera.upnp.linn;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;
import java.util.concurrent.Future;

import org.jupnp.model.action.ActionException;

public interface PlaylistEditor {
    public abstract class ItemTask implements Runnable {
        protected DIDLItem item;

        public void setItem(DIDLItem item) {
            this.item = item;
        }
    }

    Future addItems(List<DIDLItem> items, ItemTask itemTask);
    Future addItemsAfter(List<DIDLItem> items, int index);
    void clear() throws ActionException;
    boolean moveItem(int index, int indexTo) throws ActionException;
    void removeItems(List<DIDLItem> items) throws ActionException;
}
