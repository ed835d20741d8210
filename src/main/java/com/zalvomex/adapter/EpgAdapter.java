/*
 * Turns EpgSmallItemModel items into grid cells and reuses each inflated cell through a ViewHolder
 * kept in its tag. An image item shows only the logo, taken from a local file when one exists or
 * else loaded by AppController. Any other item shows the programme title and a start-end time.
 * Every branch sets the visibility of all three views, so a recycled cell never keeps the layout
 * of its previous item.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.content.EpgSmallItemModel;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;

/**
 * Cells of the EPG grid, four a row: the channel logo, then the Now, Next and Later programmes.
 * Padding programmes (no guide data) start at 0 and show their title without a time.
 */
public class EpgAdapter extends ArrayAdapter<EpgSmallItemModel> {
    /**
     * Used only to inflate the cell layout.
     */
    private final Context context;

    public EpgAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EpgSmallItemModel item = this.getItem(position);
        // Logs each bind, so scrolling logs every cell again.
        Logger.log("adapterRR EpgAdapter " + item);
        final ViewHolder holder;
        View rowView = convertView;
        // A new cell is inflated and its holder stored in the tag; a recycled cell returns its
        // holder from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_epg, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            // Drops the previous item's logo, so a blank logo path or a network load still in
            // progress shows no stale image.
            holder.item_epg_logo.setImageBitmap(null);
        }

        if (item.isImageItem) {
            holder.item_epg_title.setVisibility(View.GONE);
            holder.item_epg_time.setVisibility(View.GONE);
            holder.item_epg_logo.setVisibility(View.VISIBLE);
            // A null or blank path leaves the logo view visible but empty.
            if (item.channelLogoPath != null && !item.channelLogoPath.trim().equals("")) {

                // Prefer a locally downloaded copy of the logo, otherwise load it from the network
                String localPath = Helper.imageExist(context, item.channelLogoPath);
                if (localPath != null) {
                    holder.item_epg_logo.setImageURI(Uri.parse(localPath));
                } else {
                    AppController.getInstance().populateImage(item.channelLogoPath, holder.item_epg_logo);
                }
            }
        } else {
            holder.item_epg_logo.setVisibility(View.GONE);
            holder.item_epg_title.setVisibility(View.VISIBLE);
            holder.item_epg_time.setVisibility(View.VISIBLE);
            holder.item_epg_title.setText(item.program.title);
            if (item.program.startDateTime != 0) {
                // Both ends go through parseStartTimeHHmm and are joined with a dash.
                holder.item_epg_time.setText(DateTimeParser.parseStartTimeHHmm(item.program.startDateTime) + "-" + DateTimeParser.parseStartTimeHHmm(item.program.endDateTime));
            } else {
                // Cleared so a recycled cell does not keep the previous programme's time.
                holder.item_epg_time.setText("");
            }
        }

        return rowView;
    }

    public static class ViewHolder {
        public final ImageView item_epg_logo;
        public final TextView item_epg_title;
        public final TextView item_epg_time;

        public ViewHolder(View view) {
            item_epg_logo = (ImageView) view.findViewById(R.id.item_epg_logo);
            item_epg_title = (TextView) view.findViewById(R.id.item_epg_title);
            item_epg_time = (TextView) view.findViewById(R.id.item_epg_time);
        }
    }
}
