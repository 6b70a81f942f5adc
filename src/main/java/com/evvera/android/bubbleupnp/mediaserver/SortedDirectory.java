/*
 * Wraps another container handler. When the wrapped handler's listing has more than one entry, an
 * A-Z subcontainer is added in front that presents a sorted copy of the same listing. The wrapper
 * takes the delegate's id, and setId keeps both ids in step.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;

@SuppressWarnings("rawtypes")
public class SortedDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
	final ContentDirectoryServiceImpl service;
	final ContentDirectoryServiceImpl.ContainerHandler delegate;
	final Comparator sortComparator;
	
	public SortedDirectory(ContentDirectoryServiceImpl service, ContentDirectoryServiceImpl.ContainerHandler delegate) {
		this(service, delegate, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
	}
	
	public SortedDirectory(ContentDirectoryServiceImpl service, ContentDirectoryServiceImpl.ContainerHandler delegate, Comparator sortComparator) {
		super(delegate.getId2());
		this.service = service;
		this.delegate = delegate;
		this.sortComparator = sortComparator;
	}
	
	/**
	 * Keeps its own copy of the listing and sorts it again on every browse.
	 */
	static private class SortedListContainer extends ContentDirectoryServiceImpl.ContainerHandler {

		final List<DIDLObject> items;
		final Comparator comparator;

		public SortedListContainer(final String containerId, final List<DIDLObject> list, Comparator comparator) {
			super(containerId);
			items = new ArrayList<DIDLObject> (list);
			this.comparator = comparator;
		}
		
		@Override
		public List<DIDLObject> browse2(SortCriterion[] orderby)
				throws Exception {
			Collections.sort(items ,comparator);
			return items;
		}
		
	}

	@Override
	public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
		List<DIDLObject> list = delegate.browse2(orderby);

		// The subcontainer id is the parent id plus the comparator's simple class name, for
		// example parent/X for a class X. The copy is taken in the constructor before the
		// subcontainer is inserted at index 0, so the sorted list never contains the subcontainer
		// itself.
		if (list.size() > 1) {
			String AToZContainerId = String.format("%s/%s", containerId, sortComparator.getClass()
					.getSimpleName());

			Container AToZContainer = new Container(AToZContainerId, containerId, BubbleUpnpApp.getInstance2().getString(R.string.a_z), null,
					ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
			service.addContainer(AToZContainer, new SortedListContainer(AToZContainer.getId(), list, sortComparator));
			list.add(0, AToZContainer);
		}
		return list;
	}
	
	@Override
	public void setId(String id) {
		super.setId(id);
		// The delegate's id is updated as well, so the ids it builds follow the new one.
		delegate.setId(id);
	}

}
