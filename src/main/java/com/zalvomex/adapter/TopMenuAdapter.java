/*
 * Supplies rows for a list of Setting items, each inflated from item_top_menu with a title and an
 * image. getView recycles rows through the ViewHolder kept as the row tag, so the two child views
 * are found once per inflated row. The image source is chosen per row: Helper.imageExist is asked
 * for a local copy of imagePath first, and AppController's populateImage is used only when it
 * returns null.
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
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;

public class TopMenuAdapter extends ArrayAdapter<Setting> {
    private final Context context;

    public TopMenuAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Setting setting = this.getItem(position);
        Logger.log("adapterRR TopMenuAdapter " + setting);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_top_menu, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            // Clears the recycled row's picture so the previous setting's image is not left in
            // place when this setting has no imagePath.
            holder.item_top_image.setImageBitmap(null);
        }

        if (holder.item_top_title != null) {
            // The title is set only for a non-null name. A recycled row therefore keeps whatever
            // title it already showed.
            if (setting.name != null) {
                holder.item_top_title.setText(setting.name);
            }
        }
        if (holder.item_top_image != null) {
            // The trim makes whitespace-only paths count as absent. In that case the image stays
            // cleared and keeps its current visibility.
            if (setting.imagePath != null && !setting.imagePath.trim().equals("")) {

                // Prefer a locally downloaded copy of the image, otherwise load it from the network
                String localPath = Helper.imageExist(context, setting.imagePath);
                if (localPath != null) {
                    holder.item_top_image.setVisibility(View.VISIBLE);
                    holder.item_top_image.setImageURI(Uri.parse(localPath));
                } else {
                    holder.item_top_image.setVisibility(View.VISIBLE);
                    AppController.getInstance().populateImage(setting.imagePath, holder.item_top_image);
                }
            }

        } else {
            holder.item_top_image.setVisibility(View.GONE);
        }


        return rowView;
    }

    public static class ViewHolder {
        public final ImageView item_top_image;
        public final TextView item_top_title;

        public ViewHolder(View view) {
            item_top_image = (ImageView) view.findViewById(R.id.item_top_image);
            item_top_title = (TextView) view.findViewById(R.id.item_top_title);
        }
    }
}
