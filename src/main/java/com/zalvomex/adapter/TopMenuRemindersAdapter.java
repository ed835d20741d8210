/*
 * Shows programme reminders as rows inflated from item_user_videos. Each row holds the channel
 * logo, the programme name, a start line built from expireDateTime, and a colour strip taken from
 * localUserColor. The logo comes from a local copy when Helper.imageExist finds one, and otherwise
 * through AppController's populateImage. Every field is written only when its view and its value
 * are present. Rows are recycled through the ViewHolder tag.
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
import com.zalvomex.domain.content.TvProgramReminder;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;

public class TopMenuRemindersAdapter extends ArrayAdapter<TvProgramReminder> {
    private final Context context;

    public TopMenuRemindersAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TvProgramReminder tvProgramReminder = this.getItem(position);
        Logger.log("adapterRR TopMenuRemindersAdapter " + tvProgramReminder);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_user_videos, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        Logger.log("TvProgramReminderTvProgramReminder"+tvProgramReminder.toString());
        // A blank or missing channelImage skips loading, leaving the logo view as it was.
        if (tvProgramReminder.channelImage != null && !tvProgramReminder.channelImage.trim().equals("")) {

            String localPath = Helper.imageExist(context, tvProgramReminder.channelImage);
            if (localPath != null) {
                holder.item_my_videos_channelLogo.setVisibility(View.VISIBLE);
                holder.item_my_videos_channelLogo.setImageURI(Uri.parse(localPath));
            } else {
                holder.item_my_videos_channelLogo.setVisibility(View.VISIBLE);
                AppController.getInstance().populateImage(tvProgramReminder.channelImage, holder.item_my_videos_channelLogo);
            }
        }

        if (holder.item_my_videos_programTitle != null) {
            if (tvProgramReminder.tvProgramName != null) {
                holder.item_my_videos_programTitle.setText(tvProgramReminder.tvProgramName);
            }
        }


        if (holder.item_my_videos_recordedTime != null) {
            // A value of 0 counts as no time, and the recordedTime text is left untouched.
            if (tvProgramReminder.expireDateTime != 0) {
                // Date and clock parts both come from the same expireDateTime through the two
                // DateTimeParser calls. They are joined with the reminder_startAt, words_at and
                // words_theHour strings, separated by single spaces.
                holder.item_my_videos_recordedTime.setText(context.getResources().getString(R.string.reminder_startAt)
                        + " " + DateTimeParser.parseStartTimeddMMyyyy(tvProgramReminder.expireDateTime)
                        + " "+ context.getResources().getString(R.string.words_at)+" "
                        + DateTimeParser.parseStartTimeHHmm(tvProgramReminder.expireDateTime)
                        + " "+context.getResources().getString(R.string.words_theHour));
            }
        }


        if(holder.item_my_videos_localUserColor!=null){
                if(tvProgramReminder.localUserColor!=null){
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so
                    // "#FF0000" gives opaque red. It throws IllegalArgumentException for strings
                    // it cannot parse. A null colour leaves the previous background.
                    holder.item_my_videos_localUserColor.setBackgroundColor(Color.parseColor(tvProgramReminder.localUserColor));
                }
        }


        return rowView;
    }

    public static class ViewHolder {
        public final ImageView item_my_videos_channelLogo;
        public final TextView item_my_videos_programTitle;
        public final TextView item_my_videos_recordedTime;
        /**
         * Held as a plain View because only its background colour is set.
         */
        public final View item_my_videos_localUserColor;


        public ViewHolder(View view) {
            item_my_videos_channelLogo = (ImageView) view.findViewById(R.id.item_my_videos_channelLogo);
            item_my_videos_programTitle = (TextView) view.findViewById(R.id.item_my_videos_programTitle);
            item_my_videos_recordedTime = (TextView) view.findViewById(R.id.item_my_videos_recordedTime);
            item_my_videos_localUserColor=(View) view.findViewById(R.id.item_my_videos_localUserColor);
        }
    }
}
