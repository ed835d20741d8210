/*
 * Renders video-on-demand items as rows in item_vod, with a poster, a title and an optional price.
 * The currency given to the constructor is fixed for the adapter's life and is used when
 * formatting every row's price. Rows are recycled through a ViewHolder kept in the row's tag. The
 * poster is cleared before reuse and then loaded through AppController.populateImage.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.content.VideoOnDemand;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;

public class TopMenuVodsAdapter extends ArrayAdapter<VideoOnDemand> {
    private final Context context;
    /**
     * Currency code passed to Helper.convertPrice and printed after the amount on every priced
     * row.
     */
    private final String currency;

    public TopMenuVodsAdapter(Context context, String currency) {
        super(context, 0);
        this.context = context;
        this.currency = currency;
    }

    public static class ViewHolder {
        public final ImageView item_vod_poster;
        public final TextView item_vod_title;
        public final TextView item_vod_price;
        public final TextView item_vod_category;
        public ViewHolder(View view) {
            item_vod_poster = (ImageView) view.findViewById(R.id.item_vod_poster);
            item_vod_title = (TextView) view.findViewById(R.id.item_vod_title);
            item_vod_price = (TextView) view.findViewById(R.id.item_vod_price);

            item_vod_category = (TextView) view.findViewById(R.id.item_vod_category);
        }
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        final VideoOnDemand item = getItem(position);

        Logger.log("adapterRR TopMenuVodsAdapter " + item);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_vod, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // Removes the previous item's poster from a recycled row before the new image loads.
            viewHolder.item_vod_poster.setImageBitmap(null);
        }

        if (viewHolder.item_vod_poster != null) {
            // Only null is checked here. An empty path still makes the poster visible, but
            // populateImage returns at once, so the cleared poster stays blank.
            if (item.imagePathSmall != null) {
                viewHolder.item_vod_poster.setVisibility(ImageView.VISIBLE);
                AppController.getInstance().populateImage(item.imagePathSmall, viewHolder.item_vod_poster);
            } else {
                viewHolder.item_vod_poster.setVisibility(ImageView.INVISIBLE);
            }
        }

        // A null videoOnDemandInfo leaves the title view unchanged.
        if (viewHolder.item_vod_title != null && item.videoOnDemandInfo != null) {
            viewHolder.item_vod_title.setText(item.videoOnDemandInfo.title);
        }

        if (viewHolder.item_vod_price != null) {
            // A price of 0 hides the field with GONE, so it takes no space. Any other price shows
            // the price converted for the currency (USD is stored in cents), a space, then the currency.
            if (item.price == 0) {
                viewHolder.item_vod_price.setVisibility(View.GONE);
            } else {
                viewHolder.item_vod_price.setVisibility(View.VISIBLE);
                viewHolder.item_vod_price.setText(Helper.convertPrice(item.price, currency) + " " + currency);
            }
        }

        return convertView;
    }
}
