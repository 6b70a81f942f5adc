/*
 * Adapts the children of one DIDL container into list or grid rows, and provides letter sections
 * for fast scrolling. resolveViewType picks one of ten view types for each object. The choice
 * depends on whether the object is a container, a separator or a music album, on the grid flag,
 * and on whether any child has album art. createView inflates the matching layout and stores a
 * holder in the view tag, and bindView asks that holder to fill the row. setContainer and
 * notifyDataSetChanged rebuild the section maps and the album-art flag before the base adapter
 * refreshes, so view types and section lookups always reflect the current children.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;
import com.evvera.upnp.utils.didl.SeparatorContainer;
import com.real1.bebin2tv.R;

import io.github.inflationx.calligraphy3.CalligraphyUtils;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.TimeUtils;
import app.audio.MimeTypeUtils;
import app.audio.AudioFormats;
import com.bumptech.glide.request.target.Target;

public class DIDLObjectAdapter extends MenuListAdapter<DIDLObject> implements SectionIndexer {
	/**
	 * List row for a music album container: the container row plus a second line with the album
	 * artist label, with the year or composer appended to the title according to the album sort
	 * mode.
	 */
	private class ListTwoLineAlbumHolder extends ContainerHolder {
		TextView line2View;

		public ListTwoLineAlbumHolder(View convertView) {
			super(convertView);
			this.line2View = (TextView) convertView.findViewById(R.id.line2);
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.line2View);
		}

		@Override
		public void initView(View convertView) {
			super.initView(convertView);
			// Runs after super.initView has set the plain title, so the suffix is added to fresh
			// text on each bind rather than stacked onto text left in a recycled row.
			DIDLObjectAdapter.this.appendYearOrComposer(this.titleView, this.item);
			com.evvera.android.bubbleupnp.AppUtils.setTitleStyled(this.titleView, this.item, true, false);
			this.line2View.setText(com.evvera.android.bubbleupnp.AppUtils.getAlbumArtistLabel(this.item));
		}
	}

	/**
	 * Grid cell for a music album: the icon cell plus a second line with the album artist label.
	 */
	private class GridTwoLineHolder extends GridIconHolder {
		TextView line2View;

		public GridTwoLineHolder(View convertView, int iconSize) {
			super(convertView, iconSize);
			this.line2View = (TextView) convertView.findViewById(R.id.line2);
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.line2View);
		}

		@Override
		public void initView(View convertView) {
			super.initView(convertView);
			DIDLObjectAdapter.this.appendYearOrComposer(this.titleView, this.item);
			this.line2View.setText(com.evvera.android.bubbleupnp.AppUtils.getAlbumArtistLabel(this.item));
			TextView titleView = this.titleView;
			// Only the shorter of the two lines gets the styled treatment; when both have equal
			// length the title keeps it.
			if (this.line2View.length() < this.titleView.length()) {
				titleView = this.line2View;
			}
			com.evvera.android.bubbleupnp.AppUtils.setTitleStyled(titleView, this.item, true, false);
		}
	}

	/**
	 * Grid cell that shows an object's highest-resolution album art, falling back to a faded,
	 * centred icon for the object's type.
	 */
	public static class GridIconHolder extends ViewHolder<DIDLObject> {
		ImageView iconView;
		int iconSize;
		TextView titleView;

		public GridIconHolder(View convertView, int iconSize) {
			this.iconView = (ImageView) convertView.findViewById(R.id.icon);
			this.titleView = (TextView) convertView.findViewById(R.id.title);
			this.iconSize = iconSize;
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.titleView);
		}

		@Override
		public void initView(View convertView) {
			this.titleView.setText(this.item.getTitle());
			// Once a load has failed for this item, the URI is skipped and a null model is passed,
			// so no further request for that URI is made on later binds.
			String albumArtURI = this.item.getAlbumArtURIFailed() ? null : this.item.getHighestResolutionAlbumArtURI();
			BubbleUpnpApp.CacheKeyGlideUrl model = albumArtURI != null ? new BubbleUpnpApp.CacheKeyGlideUrl(albumArtURI, this.item.getTitle()) : null;
			// The placeholder glyph takes half the cell and the rest is split into equal padding:
			// for a 200 px cell the glyph is 100 px with 50 px on each side.
			int iconPadding = (int) (((float) this.iconSize) * 0.5f);
			int padding = (this.iconSize - iconPadding) / 2;
			this.iconView.setPadding(padding, padding, padding, padding);
			this.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			com.joanzapata.iconify.IconDrawable icon = com.evvera.android.bubbleupnp.AppUtils.getIconForObject(this.item);
			icon.sizePx(iconPadding);
			icon.alpha(128);
			com.bumptech.glide.DrawableRequestBuilder req = com.bumptech.glide.Glide.with(this.iconView.getContext()).load(model);
			req.placeholder(icon);
			// Both callbacks return false, so Glide still does its own handling of the error or
			// the loaded image; they only record the failure or undo the placeholder layout.
			req.listener(new com.bumptech.glide.request.RequestListener<BubbleUpnpApp.CacheKeyGlideUrl, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onException(Exception exception, BubbleUpnpApp.CacheKeyGlideUrl model, Target target, boolean isFirstResource) {
                    GridIconHolder.this.item.setAlbumArtURIFailed();
                    return false;
                }

                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, BubbleUpnpApp.CacheKeyGlideUrl model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // Real art fills the whole cell, so the padding and centre-inside scaling set
                    // up for the placeholder are undone.
                    GridIconHolder.this.iconView.setPadding(0, 0, 0, 0);
                    GridIconHolder.this.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    return false;
                }
            });
			req.into(this.iconView);
		}
	}

	/**
	 * Header for the cloud services section; its edit button opens a checkable popup menu that
	 * toggles each service's enable preference.
	 */
	protected class ServicesMenuHolder extends TitleHolder {
		public ServicesMenuHolder(final View itemView) {
			super(itemView);
			Button button = (Button) itemView.findViewById(R.id.edit);
			// On devices without a touchscreen no menu is built, and the button is set to GONE (8)
			// at the end of the constructor.
			if (AppUtils.hasTouchscreen()) {
				// The popup anchors on the main tab's bottom navigation when there is one,
				// otherwise on the edit button itself.
				View anchorView = MainTabActivity.getInstance().getBottomNavigation(true);
				if (anchorView == null) {
					anchorView = button;
				}
				final PopupMenu popupMenu = new PopupMenu(itemView.getContext(), anchorView, 8388693);
				Menu menu = popupMenu.getMenu();
				// Preference keys and display names are parallel arrays: index i in one matches
				// index i in the other, and menu item id i+1 refers back to index i.
				final String[] services = new String[]{"qobuz_enable", "tidal_enable", "google_drive_enable", "google_photos_enable", "dropbox_enable", "box_enable", "skydrive_enable"};
				String[] serviceNames = new String[]{BubbleUpnpApp.getInstance2().getString(R.string.qobuz), BubbleUpnpApp.getInstance2().getString(R.string.tidal), BubbleUpnpApp.getInstance2().getString(R.string.google_drive), BubbleUpnpApp.getInstance2().getString(R.string.google_photos), BubbleUpnpApp.getInstance2().getString(R.string.dropbox), BubbleUpnpApp.getInstance2().getString(R.string.box), BubbleUpnpApp.getInstance2().getString(R.string.onedrive)};
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
				for (int i = 0; i < 7; i++) {
					// A missing preference counts as enabled, so a service whose key has never
					// been saved starts checked.
					menu.add(0, i + 1, 0, serviceNames[i]).setCheckable(true).setChecked(sharedPrefs.getBoolean(services[i], true));
				}
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// Flips the check mark, then commits the new state synchronously under the
						// key found from the item id minus one.
						menuItem.setChecked(!menuItem.isChecked());
						PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).edit().putBoolean(services[menuItem.getItemId() - 1], menuItem.isChecked()).commit();
						menuItem.setShowAsAction(8);
						menuItem.setActionView(new View(itemView.getContext()));
						menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
							@Override
							public boolean onMenuItemActionExpand(MenuItem menuItem) {
								return false;
							}

							@Override
							public boolean onMenuItemActionCollapse(MenuItem menuItem) {
								return false;
							}
						});
						return false;
					}
				});
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.showPopupMenu(popupMenu);
					}
				});
				return;
			}
			button.setVisibility(8);
		}
	}

	/**
	 * Single-line container row with an icon or album art and an optional overflow button.
	 */
	private class ContainerHolder extends ViewHolder<DIDLContainer> {
		ImageView iconView;
		View overflowButton;
		TextView titleView;

		public ContainerHolder(View convertView) {
			this.iconView = (ImageView) convertView.findViewById(R.id.icon);
			this.titleView = (TextView) convertView.findViewById(R.id.title);
			this.overflowButton = convertView.findViewById(R.id.button_overflow);
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.titleView);
		}

		@Override
		public void initView(View convertView) {
			this.titleView.setText(((DIDLContainer) this.item).getTitle());
			com.evvera.android.bubbleupnp.AppUtils.loadAlbumArtDefault(this.item, this.iconView, null);
			if (this.overflowButton != null) {
				// The overflow button is made INVISIBLE (4, keeping its space) for direct children
				// of the root container "0" and for error objects, and VISIBLE (0) otherwise; a
				// container with no parent shows it unless it is an error object.
				int overflowVisibility = (((DIDLContainer) this.item).getParent() == null || !"0".equals(((DIDLContainer) this.item).getParent().getId())) ? com.evvera.android.bubbleupnp.AppUtils.isErrorObject(this.item) ? 4 : 0 : 4;
				// Visibility is written only when it differs from the current value, so rebinding
				// a row that is already correct makes no call.
				if (overflowVisibility != this.overflowButton.getVisibility()) {
					this.overflowButton.setVisibility(overflowVisibility);
				}
			}
		}
	}

	/**
	 * Item row with art, a title and up to two extra lines whose content depends on the item's
	 * UPnP class id; layouts without a line3 view fold the extra text into line2.
	 */
	public static class ThreeLineItemHolder extends ViewHolder<DIDLItem> {
		TextView line2View;
		TextView line3View;
		app.album.PlayQueue labelFormatter;
		ImageView iconView;
		TextView titleView;

		public ThreeLineItemHolder(View convertView) {
			this.iconView = (ImageView) convertView.findViewById(R.id.icon);
			this.titleView = (TextView) convertView.findViewById(R.id.title);
			this.line2View = (TextView) convertView.findViewById(R.id.line2);
			this.line3View = (TextView) convertView.findViewById(R.id.line3);
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.titleView, this.line2View, this.line3View);
		}

		@Override
		public void initView(View convertView) {
			com.evvera.android.bubbleupnp.AppUtils.loadAlbumArtDefault(this.item, this.iconView, null);
			this.titleView.setText(com.evvera.android.bubbleupnp.AppUtils.getDurationLabel(this.item, this.labelFormatter));
			boolean appendLineToLine2;
			// A null line3View means the inflated layout has no line3 view, so line2 must carry
			// all the extra text and is hidden when it ends up empty.
			if (this.line3View == null) {
				appendLineToLine2 = true;
			} else {
				appendLineToLine2 = false;
			}
			List<String> list;
			switch (this.item.getUpnpClassId()) {
			// Class 100: in a two-line layout line2 shows the artist; in a three-line layout line2
			// shows the album and line3 the artist.
			case 100:
				com.evvera.android.bubbleupnp.AppUtils.setTitleStyled(this.titleView, this.item, true, true);
				if (appendLineToLine2) {
					this.line2View.setText(this.item.getArtist());
				} else {
					this.line2View.setText(this.item.getAlbum());
					this.line3View.setText(this.item.getArtist());
				}
				break;
			// Class 101: line2 lists the content format of the first resource and, if a subtitle
			// URI exists, a subtitles note marked local when a subtitle file is found and library
			// otherwise.
			case 101:
				list = new ArrayList();
				if (!((DIDLItem) this.item).getResources().isEmpty()) {
					try {
						// An unparsable protocol info drops both the format and the subtitles
						// note, since both are added inside the try; the duration is still shown.
						list.add(AudioFormats.getFormatByMime(new ProtocolInfo2(((Resource) ((DIDLItem) this.item).getResources().get(0)).getProtocolInfo()).getContentFormat()));
						if (this.item.getSubtitleURI() != null) {
							list.add(BubbleUpnpApp.getInstance2().getString(R.string.subtitles) + String.format(" (%s)", new Object[]{BubbleUpnpApp.getInstance2().getString(com.evvera.android.bubbleupnp.AppUtils.getSubtitleFile(this.item) != null ? R.string.local : R.string.library).toLowerCase(Locale.getDefault())}));
						}
					} catch (ProtocolInfoException e) {
					}
				}
				String durationLabel = null;
				long duration = this.item.getDuration();
				// A zero or negative duration produces no label; in a three-line layout line3 is
				// then set to null and shows nothing.
				if (duration > 0) {
					durationLabel = TimeUtils.formatDuration(duration);
				}
				if (appendLineToLine2) {
					if (durationLabel != null) {
						list.add(durationLabel);
					}
				} else {
					this.line3View.setText(durationLabel);
				}
				// Parts are joined with ", ", so a format, a subtitles note and a duration become
				// one comma-separated line.
				this.line2View.setText(CommonUtils.join(list, ", "));
				break;
			// Class 102 shows only the format in line2; any other class id sets neither line.
			case 102:
				list = new ArrayList();
				if (!((DIDLItem) this.item).getResources().isEmpty()) {
					try {
						list.add(AudioFormats.getFormatByMime(new ProtocolInfo2(((Resource) ((DIDLItem) this.item).getResources().get(0)).getProtocolInfo()).getContentFormat()));
					} catch (ProtocolInfoException e2) {
					}
				}
				this.line2View.setText(CommonUtils.join(list, ", "));
				break;
			default:
				break;
			}
			if (appendLineToLine2) {
				TextView textView = this.line2View;
				// Only for two-line layouts: line2 is hidden (8) when its text is empty and shown
				// (0) otherwise.
				int i = org.apache.commons.lang3.StringUtils.isEmpty(this.line2View.getText()) ? 8 : 0;
				textView.setVisibility(i);
			}
		}
	}

	/**
	 * Row used inside a music album: the title with its duration label and, only when it differs
	 * from the album artist, the track artist.
	 */
	private static class TwoLineTitleHolder extends ViewHolder<DIDLItem> {
		TextView line2View;
		TextView titleView;

		public TwoLineTitleHolder(View convertView) {
			this.titleView = (TextView) convertView.findViewById(R.id.title);
			this.line2View = (TextView) convertView.findViewById(R.id.line2);
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.titleView, this.line2View);
		}

		@Override
		public void initView(View convertView) {
			this.titleView.setText(com.evvera.android.bubbleupnp.AppUtils.getDurationLabel(this.item, null));
			String artist = this.item.getArtist();
			// A null artist, or one equal to the album artist, hides line2 and leaves its text
			// unchanged.
			if (artist == null || artist.equals(this.item.getAlbumArtist())) {
				this.line2View.setVisibility(8);
				return;
			}
			this.line2View.setVisibility(0);
			this.line2View.setText(artist);
		}
	}

	/**
	 * Single-line separator header; its title passes through StringUtils.capitalize, which
	 * upper-cases only the first character.
	 */
	protected class TitleHolder extends ViewHolder<DIDLObject> {
		TextView titleView;

		public TitleHolder(View convertView) {
			this.titleView = (TextView) convertView.findViewById(R.id.title);
			// Reads the adapter's container at construction, so a container must be set before
			// these rows are created; inside a music album the header uses the accent colour and a
			// bold Roboto font.
			if (DIDLObjectAdapter.this.container.getUpnpClassId() == DIDLObject.CONTAINER_ALBUM_MUSICALBUM) {
				this.titleView.setTextColor(androidx.core.content.ContextCompat.getColor(convertView.getContext(), R.color.colorAccent));
				CalligraphyUtils.applyFontToTextView(this.titleView, TypefaceUtils.load(convertView.getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
			}
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.titleView);
		}

		@Override
		public void initView(View convertView) {
			this.titleView.setText(org.apache.commons.lang3.StringUtils.capitalize(((DIDLObject) this.item).getTitle()));
		}
	}

	/**
	 * Grid separator whose title is shown fully upper-cased.
	 */
	protected class UpperCaseTitleHolder extends ViewHolder<DIDLObject> {
		TextView titleView;

		public UpperCaseTitleHolder(TextView textView) {
			this.titleView = textView;
			AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), this.titleView);
		}

		@Override
		public void initView(View convertView) {
			// Locale.US keeps the upper-casing the same whatever the device locale, for example
			// Turkish rules would otherwise turn i into a dotted capital.
			this.titleView.setText(((DIDLObject) this.item).getTitle().toUpperCase(Locale.US));
		}
	}

	static {
		Logger.getLogger(DIDLObjectAdapter.class.getName());
	}

	/**
	 * Container whose children are listed; when it is null the adapter is empty.
	 */
	protected DIDLContainer container;
	/**
	 * Fixed at construction; selects grid view types instead of list ones.
	 */
	protected final boolean gridMode;
	/**
	 * positionToSection maps each child position to its section index, and sectionToPosition maps
	 * each section index to its first position; buildSections fills both.
	 */
	protected HashMap<Integer, Integer> positionToSection;
	protected HashMap<Integer, Integer> sectionToPosition;
	/**
	 * Section labels (upper-case first letters) handed to the fast scroller; empty when sectioning
	 * is off or has been abandoned.
	 */
	protected Object[] sections;
	/**
	 * True when at least one child has a lowest-resolution album art URI; recomputed on each
	 * notifyDataSetChanged and used to choose the album-art row for plain containers.
	 */
	boolean hasAlbumArt;

	public DIDLObjectAdapter(Activity activity) {
		this(activity, false);
	}

	public DIDLObjectAdapter(Activity activity, boolean gridMode) {
		super(activity);
		this.positionToSection = new HashMap();
		this.sectionToPosition = new HashMap();
		this.sections = new Object[0];
		this.gridMode = gridMode;
	}

	// Appends the year or the composer to the title, depending on the current album sort mode.
	private void appendYearOrComposer(TextView titleView, DIDLObject item) {
		String extra = null;
		// Sort modes 505 and 506 add the year when it is present, 507 adds the composer (possibly
		// null), and any other mode adds nothing.
		switch (LibraryFragment.getAlbumSortMode()) {
		case 505:
			if (item.getYear() != null) {
				extra = item.getYear().toString();
				break;
			}
			break;
		case 506:
			if (item.getYear() != null) {
				extra = item.getYear().toString();
				break;
			}
			break;
		case 507:
			extra = item.getComposer();
			break;
		}
		if (extra != null) {
			String title = null;
			if (titleView.getText() != null) {
				title = titleView.getText().toString();
			}
			// The suffix is skipped when the title already contains it: "Abbey Road" with year
			// 1969 becomes "Abbey Road (1969)", while "Live 1999" with year 1999 stays as it is.
			if (title != null && !title.contains(extra)) {
				titleView.setText(String.format("%s (%s)", new Object[]{title, extra}));
			}
		}
	}

	/**
	 * Empties both maps and sets the labels to an empty array, which makes both section lookups
	 * return 0.
	 */
	private void clearSections() {
		ArrayList<String> positionToTitle = new ArrayList();
		this.sectionToPosition.clear();
		this.positionToSection.clear();
		this.sections = positionToTitle.toArray();
	}

	/**
	 * Builds letter sections only for loaded containers with more than 50 children that are
	 * neither playlists nor music albums; an out-of-order count then decides whether the titles
	 * look sorted enough to keep them.
	 */
	private void buildSections() {
		clearSections();
		if (this.container != null && this.container.isLoaded() && this.container.getChildren().getCount() > 50 && this.container.getUpnpClassId() != DIDLObject.CONTAINER_PLAYLIST && this.container.getUpnpClassId() != DIDLObject.CONTAINER_ALBUM_MUSICALBUM) {
			Character prevLetter = null;
			ArrayList<Character> positionToTitle = new ArrayList();
			int section = 0;
			int outOfOrderCount = 0;
			int position = 0;
			for (DIDLObject item : this.container.getChildren().getObjects()) {
				// A separator or an empty title abandons sectioning; the partial maps remain, but
				// sections stays empty, so getPositionForSection and getSectionForPosition ignore
				// them.
				if (item instanceof SeparatorContainer) {
					return;
				}
				String title = item.getTitle();
				if (org.apache.commons.lang3.StringUtils.isEmpty(title)) {
					return;
				}
				Character curLetter = Character.valueOf(Character.toUpperCase(title.charAt(0)));
				// A repeat of the previous initial, or a title starting with "the " in any case,
				// joins the current section instead of opening a new one.
				if (curLetter.equals(prevLetter) || (title.length() >= 4 && title.substring(0, 4).toLowerCase(Locale.ROOT).equals("the "))) {
					this.positionToSection.put(Integer.valueOf(position), Integer.valueOf(section));
				} else {
					// Counts a backward step between two letters, such as M followed by C;
					// initials that are not letters, such as digits, never count.
					if (!(prevLetter == null || !Character.isLetter(prevLetter.charValue()) || !Character.isLetter(curLetter.charValue()) || prevLetter.compareTo(curLetter) <= 0)) {
						outOfOrderCount++;
					}
					// A new initial opens the next section at this position: titles Abba, Adele,
					// Beck give section A at position 0 and section B at position 2.
					this.sectionToPosition.put(Integer.valueOf(section), Integer.valueOf(position));
					this.positionToSection.put(Integer.valueOf(position), Integer.valueOf(section));
					positionToTitle.add(curLetter);
					prevLetter = curLetter;
					section++;
				}
				position++;
			}
			// Sectioning is dropped when more than one section in twenty was out of order: with 26
			// sections 26/20 is 1, so two backward steps clear them.
			if (outOfOrderCount > positionToTitle.size() / 20) {
				clearSections();
			} else {
				this.sections = positionToTitle.toArray();
			}
		}
	}

	/**
	 * Maps an object to a view type in 0..9, matching getViewTypeCount, or -1 for null. Separators
	 * give 0 in grids, 1 for the cloud header and 2 otherwise; music albums give 3 (grid) or 4;
	 * other containers give 5 (grid), 7 when a child has art outside the root, else 6; items give
	 * 8 inside a music album, otherwise 5 (grid) or 9.
	 */
	private int resolveViewType(DIDLObject object) {
		if (object == null) {
			return -1;
		}
		if (object.isContainer()) {
			if (((DIDLContainer) object).isSeparator()) {
				if (this.gridMode) {
					return 0;
				}
				// The cloud separator is recognised by its title matching the cloud string
				// resource, and it gets the services menu header.
				if (BubbleUpnpApp.getInstance2().getString(R.string.cloud).equals(object.getTitle())) {
					return 1;
				}
				return 2;
			} else if (object.getUpnpClassId() == DIDLObject.CONTAINER_ALBUM_MUSICALBUM) {
				if (this.gridMode) {
					return 3;
				}
				return 4;
			} else if (this.gridMode) {
				return 5;
			} else {
				if (this.hasAlbumArt && !this.container.isRoot()) {
					return 7;
				}
				return 6;
			}
		} else if (this.container.getUpnpClassId() == DIDLObject.CONTAINER_ALBUM_MUSICALBUM) {
			return 8;
		} else {
			if (this.gridMode) {
				return 5;
			}
			return 9;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Relies on createView having stored a holder in the view tag; that holder fills the row.
	 */
	@Override
	protected void bindView(View view) {
		((ViewHolder) view.getTag()).initView(view);
	}

	@Override
	public int getCount() {
		// No container means an empty list.
		if (this.container == null) {
			return 0;
		}
		return this.container.getChildren().getCount();
	}

	@Override
	public Object getItem(int position) {
		if (this.container == null) {
			return null;
		}
		return this.container.getChildren().getObjectAtPosition(position);
	}

	@Override
	public int getItemViewType(int position) {
		return resolveViewType((DIDLObject) getItem(position));
	}

	@Override
	public int getPositionForSection(int section) {
		// Until sections have been built, every lookup returns 0.
		if (this.container == null || !this.container.isLoaded() || this.sections.length == 0) {
			return 0;
		}
		Integer position = this.sectionToPosition.get(Integer.valueOf(section));
		// A section index with no entry maps to the last row, or to 0 when the list is empty.
		if (position == null) {
			return Math.max(0, getCount() - 1);
		}
		return position.intValue();
	}

	@Override
	public int getSectionForPosition(int position) {
		if (this.container == null || !this.container.isLoaded() || this.sections.length == 0) {
			return 0;
		}
		Integer section = this.positionToSection.get(Integer.valueOf(position));
		// A position with no entry falls into section 0.
		if (section == null) {
			return 0;
		}
		return section.intValue();
	}

	@Override
	public Object[] getSections() {
		return this.sections;
	}

	@Override
	public int getViewTypeCount() {
		return 10;
	}

	@Override
	public boolean isEnabled(int position) {
		DIDLObject item = (DIDLObject) getItem(position);
		return item != null && (item.isItem() || ((item instanceof DIDLContainer) && !((DIDLContainer) item).isSeparator()));
	}

	@Override
	protected View createView(DIDLObject item, ViewGroup parent, int position) {
		View v;
		ViewHolder<?> viewHolder;
		// Uses the same mapping as getItemViewType, so each recycled view matches its type. Types
		// 3 and 5 cast the parent to GridView to size icons to its column width, and -1 (a null
		// object) gets no view.
		switch (resolveViewType(item)) {
		case 0:
			v = this.inflater.inflate(R.layout.grid_separator, parent, false);
			viewHolder = new UpperCaseTitleHolder((TextView) v.findViewById(R.id.title));
			break;
		case 1:
			v = this.inflater.inflate(R.layout.list_item_single_line_separator_with_action, parent, false);
			viewHolder = new ServicesMenuHolder(v);
			break;
		case 2:
			v = this.inflater.inflate(R.layout.list_item_single_line_separator, parent, false);
			viewHolder = new TitleHolder(v);
			break;
		case 3:
			v = this.inflater.inflate(R.layout.grid_item_two_lines, parent, false);
			viewHolder = new GridTwoLineHolder(v, AppUtils.getColumnWidth((GridView) parent));
			break;
		case 4:
			v = this.inflater.inflate(R.layout.list_item_two_lines_with_album_art, parent, false);
			viewHolder = new ListTwoLineAlbumHolder(v);
			break;
		case 5:
			v = this.inflater.inflate(R.layout.grid_item_single_line, parent, false);
			viewHolder = new GridIconHolder(v, AppUtils.getColumnWidth((GridView) parent));
			break;
		case 6:
			v = this.inflater.inflate(R.layout.list_item_single_line_with_icon, parent, false);
			viewHolder = new ContainerHolder(v);
			break;
		case 7:
			v = this.inflater.inflate(R.layout.list_item_single_line_with_album_art, parent, false);
			viewHolder = new ContainerHolder(v);
			break;
		case 8:
			v = this.inflater.inflate(R.layout.list_item_two_lines, parent, false);
			viewHolder = new TwoLineTitleHolder(v);
			break;
		case 9:
			v = this.inflater.inflate(R.layout.list_item_two_lines_with_album_art, parent, false);
			viewHolder = new ThreeLineItemHolder(v);
			break;
		default:
			return null;
		}
		// bindView later reads this tag to find the holder.
		v.setTag(viewHolder);
		v.setBackground(ThemeColors.getActivatedDrawable());
		return v;
	}

	/**
	 * Clears the old labels, then rebuilds sections and the art flag through notifyDataSetChanged.
	 */
	public void setContainer(DIDLContainer root) {
		this.container = root;
		this.sections = new Object[0];
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Sections and the art flag are recomputed before the base refresh, because view types and
		// fast-scroll lookups read them while the list redraws.
		buildSections();
		this.hasAlbumArt = false;
		if (this.container != null) {
			Iterator it = this.container.getChildren().getObjects().iterator();
			while (it.hasNext()) {
				// Stops at the first child with art; an empty container leaves the flag false.
				if (((DIDLObject) it.next()).getLowestResolutionAlbumArtURI() != null) {
					this.hasAlbumArt = true;
					break;
				}
			}
		}
		super.notifyDataSetChanged();
	}
}
