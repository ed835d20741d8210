/*
 * Binds Category or Channel objects from one mixed list into the same row layout, reusing rows
 * through the ViewHolder in each row's tag. Every bind first hides the number, logo and favorite
 * mark and resets the name to normal weight. The branch for the item's type then shows only what
 * it needs. Category names come from categoryInfo when it has a name, else from the category
 * itself. Channel names come from Helper.getChannelName with the stored language.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

/**
 * One list for both levels of the left menu: Category rows, or a "-1" header Channel (the
 * category title, which leads back to the categories) followed by the category's channels.
 */
public class LeftMenuAdapter extends ArrayAdapter<Object> {
    /**
     * Used only to inflate the row layout.
     */
    private final Context context;

    public LeftMenuAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Object item = this.getItem(position);
        Logger.log("adapterRR LeftMenuAdapter " + item);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_left_menu, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            // Drops the previous row's logo before the new item's logo, if it has one, is set or
            // loaded.
            holder.item_left_menu_logo.setImageBitmap(null);
        }

        // Only channel rows show a number, a logo and the favorite mark
        holder.item_left_menu_number.setVisibility(View.GONE);
        holder.item_left_menu_logo.setVisibility(View.GONE);
        holder.item_left_menu_favorite.setVisibility(View.GONE);
        // The header row sets bold, so without this reset a recycled header row would leave a
        // channel or category name bold.
        holder.item_left_menu_name.setTypeface(null, Typeface.NORMAL);

        if (item instanceof Category) {
            Category category = (Category) item;
            // The synthetic categories (favorites, all) have only categoryInfo
            if (category.categoryInfo != null && category.categoryInfo.categoryName != null) {
                holder.item_left_menu_name.setText(category.categoryInfo.categoryName);
            } else {
                holder.item_left_menu_name.setText(category.categoryName);
            }
        } else if (item instanceof Channel) {
            Channel channel = (Channel) item;
            // Compared with equals, so every Channel in the list needs a non-null channelId.
            if (channel.channelId.equals("-1")) {
                // Header row: the name of the open category
                holder.item_left_menu_name.setTypeface(null, Typeface.BOLD);
                holder.item_left_menu_name.setText(channel.channelName);
            } else {
                holder.item_left_menu_number.setVisibility(View.VISIBLE);
                // The number shown is channelPosition, the field the stored channel list is sorted
                // by.
                holder.item_left_menu_number.setText(String.valueOf(channel.channelPosition));

                // A null or blank logo location leaves the logo hidden, as reset above.
                if (channel.logoLocation != null && !channel.logoLocation.trim().equals("")) {

                    // Prefer a locally downloaded copy of the logo, otherwise load it from the network
                    String localPath = Helper.imageExist(context, channel.logoLocation);
                    if (localPath != null) {
                        holder.item_left_menu_logo.setVisibility(View.VISIBLE);
                        holder.item_left_menu_logo.setImageURI(Uri.parse(localPath));
                    } else {
                        holder.item_left_menu_logo.setVisibility(View.VISIBLE);
                        AppController.getInstance().populateImage(channel.logoLocation, holder.item_left_menu_logo);
                    }
                }

                // Cyrillic-script languages show the Cyrillic channel name
                holder.item_left_menu_name.setText(Helper.getChannelName(channel, SharedPreferencesHelper.getSelectedLanguage()));

                // No else is needed, because the mark was hidden above.
                if (channel.isFavorite) {
                    holder.item_left_menu_favorite.setVisibility(View.VISIBLE);
                }
            }
        }

        return rowView;
    }

    public static class ViewHolder {
        public final TextView item_left_menu_number;
        public final ImageView item_left_menu_logo;
        public final TextView item_left_menu_name;
        public final ImageView item_left_menu_favorite;

        public ViewHolder(View view) {
            item_left_menu_number = (TextView) view.findViewById(R.id.item_left_menu_number);
            item_left_menu_logo = (ImageView) view.findViewById(R.id.item_left_menu_logo);
            item_left_menu_name = (TextView) view.findViewById(R.id.item_left_menu_name);
            item_left_menu_favorite = (ImageView) view.findViewById(R.id.item_left_menu_favorite);
        }
    }
}
