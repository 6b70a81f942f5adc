/*
 * Merges the browse results of several child container handlers into one listing. A child that
 * throws is logged and left out, so one failing source does not fail the whole browse. The merged
 * list is sorted by title unless sorting has been turned off with setSorted.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;

import org.apache.commons.lang3.StringUtils;

public class MultiContainer extends ContentDirectoryServiceImpl.ContainerHandler {
    private static final Logger log = Logger.getLogger(MultiContainer.class.getName());

    List<ContentDirectoryServiceImpl.ContainerHandler> containers = new ArrayList<>();
    boolean sorted = true;

    MultiContainer () {}

    MultiContainer(String containerId) {
        super(containerId);
    }

    @Override
    public List<DIDLObject> browse2(SortCriterion[] sortCriteria) throws Exception {
        List<DIDLObject> l = new ArrayList<DIDLObject>();
        // Each child gets the same sort criteria, but the merged list is re-sorted below, so the
        // children's own order does not survive when sorting is on.
        for(ContentDirectoryServiceImpl.ContainerHandler container:containers) {
            try {
                l.addAll(container.browse2(sortCriteria));
            } catch (Exception e) {
                log.warning(String.format("multi container skipped container id=%s: %s", container.getId2(), e));
            }
        }

        if(sorted)
            Collections.sort(l, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
        return l;
    }

    public void addContainer2(ContentDirectoryServiceImpl.ContainerHandler container) {
        // A child added without an id takes this container's id, so its items report this
        // container as their location.
        if(StringUtils.isEmpty(container.getId2()))
            container.setId(containerId);  // force container id of child container
        containers.add(container);
    }

    public boolean isEmpty3() {
        return containers.isEmpty();
    }

    public void setSorted(boolean val) {
        sorted = val;
    }

}
