/*
 * Binds Help items, each a question and an answer, into rows inflated from item_help. A new row is
 * inflated only when the list has none to recycle, and the ViewHolder kept in the row's tag holds
 * both text views. Each text is written only when both its view and its value are non-null.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.domain.reseller.Help;
import com.zalvomex.utils.Logger;

public class TopMenuHelpAdapter extends ArrayAdapter<Help> {
    private final Context context;

    public TopMenuHelpAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Help help = this.getItem(position);
        Logger.log("adapterRR TopMenuHelpAdapter " + help);
        final ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_help, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            // No image is involved here, so a recycled row needs no clearing before its texts are
            // set.
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.item_help_question != null) {
            // A null question leaves the recycled row's earlier question text as it was.
            if (help.question != null) {
                holder.item_help_question.setText(help.question);
            }
        }
        if (holder.item_help_answer != null) {
            // A null answer likewise leaves the previous answer text untouched.
            if (help.answer != null) {
                holder.item_help_answer.setText(help.answer);
            }
        }


        return rowView;
    }


    public static class ViewHolder {

        public final TextView item_help_question;
        public final TextView item_help_answer;


        public ViewHolder(View view) {
            item_help_question = (TextView) view.findViewById(R.id.item_help_question);
            item_help_answer = (TextView) view.findViewById(R.id.item_help_answer);
        }
    }
}
