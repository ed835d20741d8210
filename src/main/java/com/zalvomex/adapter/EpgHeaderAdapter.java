/*
 * Binds one title string per header cell, inflating item_epg_header once per cell and reusing it
 * through the ViewHolder in its tag.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.utils.Logger;

/**
 * Header row of the EPG grid: one title cell above each column.
 */
public class EpgHeaderAdapter extends ArrayAdapter<String> {
    private final Context context;

    public EpgHeaderAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String title = this.getItem(position);
        Logger.log("adapterRR EpgHeaderAdapter " + title);
        final ViewHolder holder;
        View rowView = convertView;
        // Recycled views keep their holder in the tag, so findViewById runs only when a view is
        // first inflated.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_epg_header, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled view still shows another column's title; a null
        // item leaves the cell empty.
        holder.item_epg_header_title.setText(title);

        return rowView;
    }

    public static class ViewHolder {
        public final TextView item_epg_header_title;

        public ViewHolder(View view) {
            item_epg_header_title = (TextView) view.findViewById(R.id.item_epg_header_title);
        }
    }
}
