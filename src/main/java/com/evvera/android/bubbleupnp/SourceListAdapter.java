/*
 * Lists a given List of Source objects as rows that show only a name. createView inflates each row
 * and stores a SourceNameHolder in its tag. bindView reads that holder and writes the source's
 * name into its text view.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.linn.service.Source;
import com.real1.bebin2tv.R;

import java.util.List;

public class SourceListAdapter extends MenuListAdapter<Source> {

    /**
     * Held by reference, not copied: count and items read it directly, so the caller's changes
     * show after a refresh.
     */
    protected List<Source> sources;

    protected class SourceNameHolder extends MenuListAdapter.ViewHolder<Source> {
        TextView nameView;

        public SourceNameHolder(View convertView) {
            super();
            nameView = (TextView) convertView.findViewById(R.id.name);
            AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), nameView);
        }
    }

    public SourceListAdapter(Activity activity, List<Source> sources) {
        super(activity);
        this.sources = sources;
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public Object getItem(int position) {
        return sources.get(position);
    }

    @Override
    protected View createView(Source item, ViewGroup parent, int position) {
        // Every row uses the same layout, so this adapter needs only one view type.
        View v = inflater.inflate(R.layout.source_list_item, parent, false);
        SourceNameHolder holder = new SourceNameHolder(v);
        v.setTag(holder);
        return v;
    }

    @Override
    protected void bindView(View view) {
        // Reads the holder's item, so the base adapter must have assigned it before this call; a
        // null item would fail on getName.
        SourceNameHolder holder = (SourceNameHolder) view.getTag();
        Source source = holder.item;
        holder.nameView.setText(source.getName());
    }
}
