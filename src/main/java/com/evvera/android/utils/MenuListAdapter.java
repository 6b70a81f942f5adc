/*
 * Base list adapter whose rows may carry an optional overflow-menu button. Subclasses create row
 * views and bind them. getView reuses or creates a view, then wires the menu button to a PopupMenu
 * that the configured callback fills. It also stores parent, item and position in the row's
 * ViewHolder tag before bindView runs. The menu configuration is read on every getView, so it
 * applies to rows bound after it is set.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.PopupMenu;

import app.audio.StopWatch;

public abstract class MenuListAdapter<T> extends BaseAdapter {

    /**
     * Row state kept as the row view's tag. createView must set one, since getView writes into it
     * without a null check.
     */
    public static class ViewHolder<T> {
        public ViewGroup parentGroup;   // parent of the row view
        public T item;                  // currently displayed item
        public int position;            // position of current item

        public void initView(View rowView) {
        }
    }

    /**
     * Wraps a row position for the menu callback.
     */
    public static class ItemPosition {

        int position;

        public ItemPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Restarted at the start of each getView and exposed through getSelection.
     */
    protected final StopWatch selection = new StopWatch();
    protected LayoutInflater inflater;
    protected ActionCallback<T, ItemPosition> menuCallback;
    protected int menuButtonId;
    protected View anchorView;
    protected int textColorPrimary;
    protected int textColorSecondary;

    /**
     * Reads theme text colors, falling back to white and light gray when the theme does not define
     * them.
     */
    public MenuListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        int[] attrs = new int[] {
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.textColorTertiary
        };
        TypedArray ta = context.obtainStyledAttributes(attrs);

        textColorPrimary = ta.getColor(0, 0xffffffff);
        textColorSecondary = ta.getColor(1, 0xffcccccc);
        ta.getColor(2, 0xffcccccc);     // currently unused
        ta.recycle();
    }

    abstract protected View createView(T item, ViewGroup parent, int position);

    abstract protected void bindView(View view);

    public StopWatch getSelection() {
        return selection;
    }

    public void setMenuConfig(int resId, View anchorView, ActionCallback<T, ItemPosition> callback) {
        menuButtonId = resId;
        this.anchorView = anchorView;
        menuCallback = callback;
    }

    public void setMenuConfigWithoutAnchor(int resId, ActionCallback<T, ItemPosition> callback) {
        setMenuConfig(resId, null, callback);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so equal items get the same id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        selection.restart();
        final T item = (T) getItem(position);

        if (convertView == null) {
            convertView = createView(item, parent, position);
            if (convertView == null) {
                return null;
            }

            // Blocking descendant focus keeps a focusable menu button from taking focus from the
            // row, so row clicks still reach the list. It is set only once, when the view is
            // created.
            if (convertView.findViewById(menuButtonId) != null && menuCallback != null) {
                ((ViewGroup) convertView).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }

        final View menuButton = convertView.findViewById(menuButtonId);
        if (menuButton != null) {
            // Without a callback the button is hidden. With one, a new listener is set on every
            // bind, so it captures the current item and position of a recycled view.
            if (menuCallback == null) {
                menuButton.setVisibility(View.GONE);
            } else {

                menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View buttonView) {
                        // A fixed anchor shows the menu at its bottom end; otherwise the menu
                        // hangs from the button with default gravity.
                        boolean hasFixedPopupAnchor = anchorView != null;
                        View popupAnchor = hasFixedPopupAnchor ? anchorView : menuButton;
                        PopupMenu popupMenu = new PopupMenu(
                                menuButton.getContext(), popupAnchor,
                                hasFixedPopupAnchor ? Gravity.END | Gravity.BOTTOM : 0);
                        menuCallback.accept(popupMenu, item, new ItemPosition(position));
                        AppUtils.showPopupMenu(popupMenu);
                    }
                });
            }
        }

        ViewHolder<T> holder = (ViewHolder<T>) convertView.getTag();
        holder.parentGroup = parent;
        holder.item = item;
        holder.position = position;
        bindView(convertView);

        return convertView;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored instead of being passed on.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
