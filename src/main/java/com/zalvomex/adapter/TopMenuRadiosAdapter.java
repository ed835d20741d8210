/*
 * Shows radio stations as rows inflated from item_radio, each with a logo and a station name.
 * Helper.imageExist is checked for a local copy of the logo, and AppController's populateImage
 * loads it when none is found. Logger records which source was used. Rows are recycled through the
 * ViewHolder kept as the row's tag.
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
import com.zalvomex.domain.content.Radio;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;

public class TopMenuRadiosAdapter extends ArrayAdapter<Radio> {
    private final Context context;

    public TopMenuRadiosAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Radio radio = this.getItem(position);
        Logger.log("adapterRR TopMenuRadiosAdapter " + radio);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_radio, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Empty or whitespace-only logo values skip both sources, leaving the image view as it
        // was.
        if (radio.logo != null && !radio.logo.trim().equals("")) {

            String localPath = Helper.imageExist(context, radio.logo);
            // Logs the resolved local path, which is null when no local copy exists.
            Logger.log("RadioAdapter localPath "+localPath);
            if (localPath != null) {
                Logger.log("TopMenuRadiosAdapter DWIMAGES OK ");
                holder.item_radio_image.setVisibility(View.VISIBLE);
                holder.item_radio_image.setImageURI(Uri.parse(localPath));
            } else {
                Logger.log("TopMenuRadiosAdapter DWIMAGES NETW ");
                holder.item_radio_image.setVisibility(View.VISIBLE);
                AppController.getInstance().populateImage(radio.logo, holder.item_radio_image);
            }
        }

        // The name requires both radioInfo and its name to be present. Otherwise the recycled
        // row's earlier text remains.
        if (radio.radioInfo != null && radio.radioInfo.name != null) {
            holder.item_radio_name.setText(radio.radioInfo.name);
        }


        return rowView;
    }

    public static class ViewHolder {
        public final ImageView item_radio_image;
        public final TextView item_radio_name;

        public ViewHolder(View view) {
            item_radio_image = (ImageView) view.findViewById(R.id.item_radio_image);
            item_radio_name = (TextView) view.findViewById(R.id.item_radio_name);
        }
    }
}
