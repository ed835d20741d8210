/*
 * Renders video categories as rows in the shared item_vod layout, with a poster image and a title.
 * The poster is chosen in order: the category whose id matches Constants.MY_VIDEOS_ID gets a
 * bundled drawable, any other category with a non-blank image path is loaded through
 * AppController.populateImage, and the rest hide the poster. Rows are recycled through a
 * ViewHolder kept in each row's tag.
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
import com.zalvomex.domain.content.Category;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Logger;

public class TopMenuUserVideoCategoriesAdapter extends ArrayAdapter<Category> {
    private final Context context;

    public TopMenuUserVideoCategoriesAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    /**
     * Caches the poster, title, price and category views of an item_vod row. A field is null when
     * the layout has no view with that id.
     */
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
        final Category item = getItem(position);

        Logger.log("adapterRR TopMenuVodsAdapter " + item);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_vod, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // Hides a recycled row's poster first, so the previous category's image is not shown.
            // Every branch below then sets the visibility again.
            viewHolder.item_vod_poster.setVisibility(ImageView.INVISIBLE);
        }

        if (viewHolder.item_vod_poster != null) {
            // The constant is turned into a String and used as the receiver of equals. A null
            // categoryId then compares false instead of throwing.
            if (String.valueOf(Constants.MY_VIDEOS_ID).equals(item.categoryId)) {
                viewHolder.item_vod_poster.setImageResource(R.drawable.my_videos);
                viewHolder.item_vod_poster.setVisibility(ImageView.VISIBLE);

            } else if (item.categoryImagePath != null && !item.categoryImagePath.trim().equals("")) {

                // The path is trimmed before the blank check, so "  " counts as no image and the
                // poster stays hidden.
                AppController.getInstance().populateImage(item.categoryImagePath, viewHolder.item_vod_poster);
                viewHolder.item_vod_poster.setVisibility(ImageView.VISIBLE);
            } else {
                viewHolder.item_vod_poster.setVisibility(ImageView.INVISIBLE);
            }
        }

        // When categoryInfo is null, the title view is left as it was.
        if (viewHolder.item_vod_title != null && item.categoryInfo != null) {
            viewHolder.item_vod_title.setText(item.categoryInfo.categoryName);
        }

        return convertView;
    }
}
