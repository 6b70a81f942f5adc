/*
 * Feeds an expandable navigation list whose headers are Group objects and whose rows are the items
 * each group holds: containers, devices or plain strings. Each Group subclass picks its header
 * layout and the holder that binds it, and getGroupView inflates a new header only when the
 * recycled view came from a different layout or group class. A child row gets a layout with or
 * without an overflow button depending on whether its group has a menu callback, and a tap on that
 * button fills a popup through the callback. The adapter keeps the caller's group list by
 * reference and replaces it wholesale through setGroups.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.evvera.android.utils.ActionCallback;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import com.joanzapata.iconify.Icon;

public class DrawerListAdapter extends BaseExpandableListAdapter
{

	private static final Logger log = Logger.getLogger(DrawerListAdapter.class.getName());


	private AndroidUpnpService service;
	private List<Group> groups = new ArrayList<Group>();
	private LayoutInflater inflater;

	/**
	 * Size in dp for icons made by createIconDrawable; the field is public and mutable, and a
	 * change reaches only drawables built afterwards.
	 */
	static public int iconSize = 24;

	public DrawerListAdapter(Context context,
	                         AndroidUpnpService service)
	{
		this.inflater = LayoutInflater.from(context);
		this.service = service;
	}

	/**
	 * The fields are package-visible, so code in this package can set expanded, selectedIcon and
	 * menuCallback directly after construction.
	 */
	abstract static public class Group<T> {
		String title;

		Drawable iconDrawable;
		boolean expanded;
		Drawable selectedIcon;
		/**
		 * When non-null, the rows of this group use the overflow layout and this callback fills
		 * their popup menu.
		 */
		ActionCallback<T, ChildPosition> menuCallback;

		/**
		 * Children in display order; the child position the list passes in indexes this list
		 * directly.
		 */
		List<T> items = new ArrayList<T>();

		public Group(String title)
		{
			this.title = title;
		}


		public Group(String title, Drawable icon)
		{
			this.title = title;
			this.iconDrawable = icon;
		}

		public void addItem(T device)
		{
			items.add(device);
		}

		/**
		 * Builds the icon with the application instance as context, the media icon colour from
		 * display preferences and iconSize dp.
		 */
		protected static com.joanzapata.iconify.IconDrawable createIconDrawable(Icon icon) {
			com.joanzapata.iconify.IconDrawable iconDrawable = new com.joanzapata.iconify.IconDrawable(BubbleUpnpApp.getInstance2(), icon);
			iconDrawable.color(DisplayPrefsActivity.getMediaIconColor());
			iconDrawable.sizeDp(iconSize);
			return iconDrawable;
		}

		public int getLayoutId() {
			return R.layout.drawer_list_separator;
		}

		/**
		 * Called only when getGroupView inflates a new header view, so setup done here stays on
		 * the view while later binds reuse it.
		 */
		public GroupHolder createHolder(View convertView)
		{
			return new DefaultGroupHolder(convertView);
		}

		public Drawable getBackground() {
			return selectedIcon;
		}

		public Drawable getIconDrawable()
		{
			return iconDrawable;
		}

		public ActionCallback<T, ChildPosition> getMenuCallback()
		{
			return menuCallback;
		}

		public String getTitle() {
			return title;
		}

		public boolean isExpanded()
		{
			return expanded;
		}

	}

	public static class ChildPosition {

		public ChildPosition(int groupPosition, int childPosition) {
		}
	}

	/**
	 * Stored as the header view's tag; group records which group last bound it, so getGroupView
	 * can compare layouts and classes before reuse.
	 */
	static private abstract class GroupHolder {
		Group group;

		public abstract void  bind(Group group, boolean isExpanded);
	}

	static private class DefaultGroupHolder extends GroupHolder {
		View itemView;
		ImageView icon;
		TextView title;
		IconTextView expandIcon;

		DefaultGroupHolder(View itemView) {
			this.itemView = itemView;
			this.icon = (ImageView) itemView.findViewById(R.id.icon);
			this.title = (TextView) itemView.findViewById(R.id.title);
			expandIcon = (IconTextView) itemView.findViewById(R.id.expand_icon);
		}

		@Override
		public void bind(Group group, boolean isExpanded) {
			// Set on every bind, null included, so a recycled header does not keep the previous
			// group's background.
			itemView.setBackgroundDrawable(group.getBackground());

			String groupTitle;

			if (icon != null) {
				Drawable drawable = group.getIconDrawable();
				// A group without an icon drawable hides the icon view instead of showing a
				// leftover image.
				if (drawable == null) {
					icon.setVisibility(View.GONE);
				} else {
					icon.setVisibility(View.VISIBLE);
					setDrawableIcon(icon, drawable);
				}
			}
			if (title != null) {
				groupTitle = group.getTitle();
				// Uppercasing follows the group's own expanded field, while the arrow below
				// follows the isExpanded argument from the list, so the two can disagree.
				if (group.isExpanded()) {
					groupTitle = groupTitle.toUpperCase(Locale.US);
				}

				title.setText(groupTitle);

				if (expandIcon != null) {
					// A group with no items shows no arrow, because there is nothing to expand.
					if (group.items.isEmpty()) {
						expandIcon.setVisibility(View.GONE);
					} else {
						Icon icon;

						if (isExpanded) {
							icon = AppUtils.materialIcons.getExpandLess();
						} else {
							icon = AppUtils.materialIcons.getExpandMore();
						}

						AppUtils.setIconText(expandIcon, icon);
						expandIcon.setVisibility(View.VISIBLE);

					}

				}
			}
		}
	}


	public static class TextHeaderGroup extends Group<Object> {
		public TextHeaderGroup(String title) {
			super(title);
		}

		@Override
		public int getLayoutId() {
			return R.layout.drawer_list_text_header;
		}
	}

	/**
	 * Shares its layout with TextHeaderGroup, so only the class check in getGroupView stops a
	 * plain header view from being reused for this one, and an accent-coloured view from being
	 * reused for a plain header.
	 */
	public static class ColoredTextHeaderGroup extends TextHeaderGroup {
		public ColoredTextHeaderGroup(String title) {
			super(title);
		}

		@Override
		public GroupHolder createHolder(View convertView)
		{
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.colorAccent));
			return super.createHolder(convertView);
		}
	}

	@Override
	public Group getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}


	/**
	 * Keeps the given list itself and tells observers to rebuild every row.
	 */
	public void setGroups(List<Group> groups)
	{
		this.groups = groups;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return getGroup(groupPosition).items.get(childPosition);
	}

	/**
	 * Ids are positions, which hasStableIds reports as stable.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	private static class ChildHolder {
		Group group;
		ImageView icon;
		TextView title;
		IconButton overflowButton;
	}

	@Override
	public View getChildView(final int groupPosition,
	                         final int childPosition,
	                         boolean isLastChild,
	                         View convertView,
	                         ViewGroup parent)
	{
		Group group = getGroup(groupPosition);

		final Object item = getChild(groupPosition, childPosition);

		final ActionCallback menuCallback = group.getMenuCallback();

		ChildHolder holder = null;

		if (convertView != null) {
			holder = (ChildHolder) convertView.getTag();

			// Reuse only if the last group's callback is the same object; a view built for a group
			// without a callback has the plain layout, so a group with a callback needs a new
			// inflation to get the overflow layout.
			if (holder.group.getMenuCallback() != menuCallback) { //force it to be rebuilt
				convertView = null;
			}

		}

		if (convertView == null) {
			holder = new ChildHolder();

			convertView = inflater.inflate(menuCallback == null ? R.layout.drawer_list_item :  R.layout.drawer_list_item_overflow, parent, false);

			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.overflowButton = (IconButton) convertView.findViewById(R.id.button_overflow);

			convertView.setTag(holder);

		}

		// Recorded for the identity check above on the next recycle of this view.
		holder.group = group;

		// Container rows show the container's album art, device rows get their name and renderer
		// icon through the service, and string rows set only the title.
		if (item instanceof DIDLContainer) {
			DIDLContainer container = (DIDLContainer) item;
			holder.title.setText(container.getTitle());
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			AppUtils.loadAlbumArtDefault(container, holder.icon, null);

		} else if (item instanceof org.jupnp.model.meta.Device) {
			org.jupnp.model.meta.Device device = (org.jupnp.model.meta.Device) item;

			AppUtils.setDeviceName(service, holder.title, device, false);
			setDeviceIcon(holder.icon, device);
		} else if (item instanceof String) {
			holder.title.setText((String)item);
		} else {
			return null;
		}

		// Set on each bind so the listener captures this row's item and positions, replacing the
		// one from the view's previous row.
		if (holder.overflowButton != null) {

			holder.overflowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					final IconButton overflowButton = (IconButton) v;

					PopupMenu popupMenu = new PopupMenu(overflowButton.getContext(), overflowButton);
					menuCallback.accept(popupMenu, item, new ChildPosition(groupPosition, childPosition));
					com.evvera.android.utils.AppUtils.showPopupMenu(popupMenu);
				}
			});
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return getGroup(groupPosition).items.size();
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**
	 * ContainerGroup is built with a title only, so the base bind hides its empty icon; this makes
	 * the icon visible again and loads the container's album art.
	 */
	private static class ContainerGroupHolder extends DefaultGroupHolder {
		public ContainerGroupHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(Group group, boolean isExpanded) {
			super.bind(group, isExpanded);

			DIDLContainer container = ((ContainerGroup) group).getContainer();

			icon.setVisibility(View.VISIBLE);
			AppUtils.loadAlbumArtDefault(container, icon, null);
		}
	}

	/**
	 * Typed Void and never given items, so its header shows no expand arrow.
	 */
	public static class ContainerGroup extends Group<Void> {
		final DIDLContainer container;


		public ContainerGroup(DIDLContainer container) {
			super(container.getTitle());
			this.container = container;
		}

		@Override
		public GroupHolder createHolder(View convertView) {
			return new ContainerGroupHolder(convertView);
		}

		public DIDLContainer getContainer() {
			return container;
		}
	}

	public static class RootFolderGroup extends Group<DIDLContainer> {
		MediaServer server;

		public RootFolderGroup(Context context, String title, MediaServer server) {
			super(title, createIcon(context, title));
			this.server = server;
		}

		/**
		 * Compares the title with localized strings: the media, bookmarks, cloud and virtual
		 * folders titles get their own icons, and any other title gets the folder icon. For
		 * example, a title equal to the cloud string fails the media and bookmarks checks and ends
		 * with the cloud icon.
		 */
		private static Drawable createIcon(Context context, String title) {
			Icon icon = AppUtils.ionIcons.getFolder();
			if (BubbleUpnpApp.getInstance2().getString(R.string.media).equals(title)) {
				icon = AppUtils.materialIcons.getMedia();
			}
			if (BubbleUpnpApp.getInstance2().getString(R.string.bookmarks).equals(title)) {
				icon = AppUtils.materialIcons.getBookmark();
			} else if (BubbleUpnpApp.getInstance2().getString(R.string.cloud).equals(title)) {
				icon = AppUtils.materialIcons.getCloud();
			} else if (BubbleUpnpApp.getInstance2().getString(R.string.virtual_folders).equals(title)) {
				icon = AppUtils.materialIcons.getVirtualFolders();
			}

			return createIconDrawable(icon);
		}

		public MediaServer getServer() {
			return server;
		}
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getGroupView(int groupPosition,
	                         boolean isExpanded,
	                         View convertView,
	                         ViewGroup parent)
	{
		Group group = getGroup(groupPosition);

		GroupHolder holder;

		// A recycled header's tag is always the GroupHolder set below, so its group tells which
		// kind of header the view was built for.
		Group lastGroup = convertView == null ? null : ((GroupHolder)convertView.getTag()).group;

		// A new view is needed when the layout or the Group class differs, since createHolder and
		// its per-view setup depend on both.
		if (convertView == null || group.getLayoutId() != lastGroup.getLayoutId() || group.getClass() != lastGroup.getClass()) {
			convertView = inflater.inflate(group.getLayoutId(), parent, false);
			holder = group.createHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (GroupHolder) convertView.getTag();
		}

		holder.group = group;
		holder.bind(group, isExpanded);

		return convertView;
	}

	private void setDeviceIcon(ImageView icon, org.jupnp.model.meta.Device d)
	{
		// Zero padding and FIT_CENTER let the renderer bitmap fill the view whatever a recycled
		// row had set.
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setPadding(0, 0, 0, 0);
		icon.setImageBitmap(service.getRendererIcon(d));
	}

	static private void setDrawableIcon(ImageView iconView, Drawable drawable) {
		// Icon drawables keep their dp size with CENTER_INSIDE; any other drawable is scaled to
		// fit.
		if (drawable instanceof com.joanzapata.iconify.IconDrawable) {
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		iconView.setPadding(0, 0, 0, 0);
		iconView.setImageDrawable(drawable);
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Null observers are ignored instead of being passed to the base class.
	 */
	@Override public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
	{
		if (dataSetObserver != null) {
			super.unregisterDataSetObserver(dataSetObserver);
		}
	}
}
