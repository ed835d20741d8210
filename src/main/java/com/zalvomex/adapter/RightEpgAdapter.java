/*
 * Binds TvProgram rows into one list, reusing rows through the ViewHolder in each row's tag, and
 * splits them into two kinds by programId. isEnabled and areAllItemsEnabled make the ListView
 * treat header rows as not selectable, while getView draws them as a bold grey date and returns
 * early. Programme rows undo everything a header changes (time visibility, title colour and
 * weight). They then set the colour from the current or ended state and show the reminder and
 * recording marks.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.utils.DateTimeParser;
import com.zalvomex.utils.Logger;

/**
 * Programme rows of one channel, for the right EPG and the DVR list. A row without programId is a
 * day header built from a start time alone: it shows the date and cannot be selected or clicked.
 */
public class RightEpgAdapter extends ArrayAdapter<TvProgram> {
    private final Context context;

    public RightEpgAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the ListView ask isEnabled for each row instead of treating every row as
        // selectable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A header is any row whose programId is null; getItem must not return null here.
        return getItem(position).programId != null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TvProgram tvProgram = this.getItem(position);
        Logger.log("adapterRR RightEpgAdapter " + tvProgram);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_right_epg, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (tvProgram.programId == null) {
            // Day header: the date in place of the title, no time and no marks
            holder.item_right_epg_time.setVisibility(View.GONE);
            holder.item_right_epg_reminder.setVisibility(View.GONE);
            holder.item_right_epg_recording.setVisibility(View.GONE);
            holder.item_right_epg_title.setTypeface(null, Typeface.BOLD);
            holder.item_right_epg_title.setTextColor(Color.LTGRAY);
            holder.item_right_epg_title.setText(DateTimeParser.parseStartTimeddMMyyyy(tvProgram.startDateTime));
            // Returns early; the title weight and colour it changed are reset by the programme
            // branch below.
            return rowView;
        }

        // Shown again because a recycled header row hid it.
        holder.item_right_epg_time.setVisibility(View.VISIBLE);
        holder.item_right_epg_time.setText(DateTimeParser.parseStartTimeHHmm(tvProgram.startDateTime));
        holder.item_right_epg_title.setText(tvProgram.title);

        // The current programme is highlighted, ended ones (status "1") are dimmed
        boolean isCurrent = tvProgram.isCurentProgram != null && tvProgram.isCurentProgram;
        int textColor = Color.WHITE;
        // Being current takes priority over status: a current row with status "1" is still yellow,
        // and a null isCurentProgram counts as not current.
        if (isCurrent) {
            textColor = Color.YELLOW;
        } else if (tvProgram.status != null && tvProgram.status.equals("1")) {
            textColor = Color.GRAY;
        }
        holder.item_right_epg_time.setTextColor(textColor);
        holder.item_right_epg_title.setTextColor(textColor);
        // Weight is set on every programme row, so a recycled header or current row does not leave
        // bold behind.
        holder.item_right_epg_title.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);

        // The flags are null for rows that did not come from the database
        holder.item_right_epg_reminder.setVisibility(Boolean.TRUE.equals(tvProgram.isInReminder) ? View.VISIBLE : View.GONE);
        holder.item_right_epg_recording.setVisibility(Boolean.TRUE.equals(tvProgram.isInVideoStore) ? View.VISIBLE : View.GONE);

        return rowView;
    }

    public static class ViewHolder {
        public final TextView item_right_epg_time;
        public final TextView item_right_epg_title;
        public final ImageView item_right_epg_reminder;
        public final ImageView item_right_epg_recording;

        public ViewHolder(View view) {
            item_right_epg_time = (TextView) view.findViewById(R.id.item_right_epg_time);
            item_right_epg_title = (TextView) view.findViewById(R.id.item_right_epg_title);
            item_right_epg_reminder = (ImageView) view.findViewById(R.id.item_right_epg_reminder);
            item_right_epg_recording = (ImageView) view.findViewById(R.id.item_right_epg_recording);
        }
    }
}
