/*
 * Lists channels for parental control as rows inflated from item_parental_channels, each with a
 * logo, a name and a lock marker. Logo and name are bound as in the other channel lists: a local
 * copy of the logo is used when Helper.imageExist finds one, and the Cyrillic name is used for the
 * listed languages. Each row's look then depends on the channel's isAdult flag, which shows the
 * lock, greys the name and dims the logo. Rows are recycled through the ViewHolder tag, so both
 * branches of that flag set every property the other branch changes.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

public class TopMenuParentalChannelAdapter extends ArrayAdapter<Channel> {
    private final Context context;

    public TopMenuParentalChannelAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Channel channel = this.getItem(position);
        Logger.log("adapterRR TopMenuParentalChannelAdapter " + channel);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_parental_channels, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A missing or blank logo path leaves the image view untouched, including any alpha set
        // for an earlier channel.
        if (channel.logoLocation != null && !channel.logoLocation.trim().equals("")) {

            // Local file first; populateImage is the fallback when no local copy is reported.
            String localPath = Helper.imageExist(context, channel.logoLocation);
            if (localPath != null) {
                holder.item_parental_channel_image.setVisibility(View.VISIBLE);
                holder.item_parental_channel_image.setImageURI(Uri.parse(localPath));
            } else {
                holder.item_parental_channel_image.setVisibility(View.VISIBLE);
                AppController.getInstance().populateImage(channel.logoLocation, holder.item_parental_channel_image);
            }
        }

        // The name is set only when channelName exists; the Cyrillic variant replaces it inside
        // this block.
        if (channel.channelName != null) {

            String selected_lang = SharedPreferencesHelper.getSelectedLanguage();

            // Cyrillic-script languages show the Cyrillic channel name
            String channelName = channel.channelName;
            if (selected_lang.equals("MK") || selected_lang.equals("BG") || selected_lang.equals("RS") || selected_lang.equals("RU")) {
                channelName = channel.channelNameInCyrillic;
            }

            holder.item_parental_channel_name.setText(channelName);

        }


        // Adult channels are shown as locked and dimmed
        if(channel.isAdult){
            // An alpha of 0.4 draws the logo at 40 percent opacity. Together with the grey name
            // and the visible lock, this marks the row as restricted.
            holder.item_parental_channel_locked_image.setVisibility(View.VISIBLE);
            holder.item_parental_channel_name.setTextColor(Color.GRAY);
            holder.item_parental_channel_image.setAlpha((float) 0.4);
        }else{
            // The non-adult branch restores exactly what the adult branch changed: hides the lock,
            // sets white text and full opacity. A recycled row from an adult channel would
            // otherwise stay dimmed.
            holder.item_parental_channel_locked_image.setVisibility(View.INVISIBLE);
            holder.item_parental_channel_name.setTextColor(Color.WHITE);
            holder.item_parental_channel_image.setAlpha((float) 1.0);
        }


        return rowView;
    }

    public static class ViewHolder {
        public final ImageView item_parental_channel_image;
        public final TextView item_parental_channel_name;
        /**
         * Typed as View although the constructor casts it to ImageView; only its visibility is
         * ever changed.
         */
        public final View item_parental_channel_locked_image;

        public ViewHolder(View view) {
            item_parental_channel_image = (ImageView) view.findViewById(R.id.item_parental_channel_image);
            item_parental_channel_name = (TextView) view.findViewById(R.id.item_parental_channel_name);
            item_parental_channel_locked_image = (ImageView) view.findViewById(R.id.item_parental_channel_locked_image);
        }
    }
}
