/*
 * Renders the user's recorded videos as rows, each with a channel logo, a title, a status line and
 * a colour stripe. All row data comes from the item's userVideoStore, apart from the colour, which
 * comes from the item itself. The logo comes from a local copy when Helper.imageExist returns a
 * path, and otherwise from AppController.populateImage. The status line compares the recording's
 * start and end times with the current time. It shows a published date, a recording-now message or
 * a scheduled date.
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
import com.zalvomex.domain.content.UserVideo;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;

import java.util.Date;

public class TopMenuUserVideosAdapter extends ArrayAdapter<UserVideo> {
    private final Context context;

    public TopMenuUserVideosAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    /**
     * Caches the four views of an item_user_videos row. Any of them may be null if the layout
     * lacks the id, which getView checks before use.
     */
    public static class ViewHolder {
        public final ImageView item_my_videos_channelLogo;
        public final TextView item_my_videos_programTitle;
        public final TextView item_my_videos_recordedTime;
        public final View item_my_videos_localUserColor;
        public ViewHolder(View view) {
            item_my_videos_channelLogo = (ImageView) view.findViewById(R.id.item_my_videos_channelLogo);
            item_my_videos_programTitle = (TextView) view.findViewById(R.id.item_my_videos_programTitle);
            item_my_videos_recordedTime = (TextView) view.findViewById(R.id.item_my_videos_recordedTime);
            item_my_videos_localUserColor = (View) view.findViewById(R.id.item_my_videos_localUserColor);
        }
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        final UserVideo item = getItem(position);

        Logger.log("adapterRR TopMenuUserVideosAdapter " + item);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_user_videos, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

            // Clears the recycled row's logo so the previous channel's image does not show while
            // the new one loads. It stays empty if the new location has no "http".
            viewHolder.item_my_videos_channelLogo.setImageBitmap(null);
        }
        Logger.log("TopMenuUserVideosAdapter TopMenuUserVideosFragment getView " + item.userVideoStore);

            // With a null userVideoStore, nothing below runs, and the recycled row keeps its old
            // title, time and colour.
            if (item.userVideoStore != null) {
                // Only locations that contain "http" are loaded. Any other value leaves the logo
                // cleared.
                if (viewHolder.item_my_videos_channelLogo != null && item.userVideoStore.channelLogoLocation != null && item.userVideoStore.channelLogoLocation.contains("http")) {

                    // A non-null result is treated as a local path and shown directly as a Uri. A
                    // null result falls back to loading the remote location through Picasso.
                    String imagePath = Helper.imageExist(context, item.userVideoStore.channelLogoLocation);
                    if (imagePath != null) {
                        viewHolder.item_my_videos_channelLogo.setVisibility(ImageView.VISIBLE);
                        viewHolder.item_my_videos_channelLogo.setImageURI(Uri.parse(imagePath));
                    } else {
                        viewHolder.item_my_videos_channelLogo.setVisibility(ImageView.VISIBLE);
                        AppController.getInstance().populateImage(item.userVideoStore.channelLogoLocation, viewHolder.item_my_videos_channelLogo);
                    }
                }

                if (viewHolder.item_my_videos_programTitle != null && item.userVideoStore.title != null) {
                    viewHolder.item_my_videos_programTitle.setText(item.userVideoStore.title);
                }

                // Both times are epoch milliseconds, compared with new Date().getTime(), and a
                // zero in either skips the status line. With now at 1000: start 500 and end 900
                // gives the published text, start 500 and end 1500 gives recording-now, and start
                // 1200 and end 1500 gives the scheduled text. The comparisons are strict, so start
                // or end exactly equal to now falls through to the scheduled branch.
                if (viewHolder.item_my_videos_recordedTime != null && item.userVideoStore.startDateTime != 0 && item.userVideoStore.endDateTime != 0) {
                    if (item.userVideoStore.endDateTime < new Date().getTime()) {    // recording finished: show publish date

                        // Joins the publishAt label, the start date, the "at" word, the start time
                        // and the "theHour" word with single spaces. The start time is used here
                        // even though this branch is chosen by the end time.
                        viewHolder.item_my_videos_recordedTime.setText(context.getResources().getString(R.string.my_videos_publishAt) + " " +
                                DateTimeParser.parseStartTimeddMMyyyy(item.userVideoStore.startDateTime) + " " + context.getResources().getString(R.string.words_at) + " " + DateTimeParser.parseStartTimeHHmm(item.userVideoStore.startDateTime) + " " + context.getResources().getString(R.string.words_theHour));
                    }
                    else if (item.userVideoStore.startDateTime < new Date().getTime() && item.userVideoStore.endDateTime > new Date().getTime()) {    // show text "Recording now"

                        viewHolder.item_my_videos_recordedTime.setText(context.getResources().getString(R.string.my_videos_recordingNow));
                    }
                    else {    // show to user date of recording

                        viewHolder.item_my_videos_recordedTime.setText(context.getResources().getString(R.string.my_videos_recordingSchedule) + " " +
                                DateTimeParser.parseStartTimeddMMyyyy(item.userVideoStore.startDateTime) + " " + context.getResources().getString(R.string.words_at) + " " + DateTimeParser.parseStartTimeHHmm(item.userVideoStore.startDateTime) + " " + context.getResources().getString(R.string.words_theHour));
                    }
                }

                if (viewHolder.item_my_videos_localUserColor != null && item.localUserColor != null) {
                    // localUserColor must be a string that Color.parseColor accepts, such as
                    // "#RRGGBB", or that call throws IllegalArgumentException.
                    viewHolder.item_my_videos_localUserColor.setBackgroundColor(Color.parseColor(item.localUserColor));
                }
        }

        return convertView;
    }
}
