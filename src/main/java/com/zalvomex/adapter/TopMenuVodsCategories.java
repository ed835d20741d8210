/*
 * Binds Category items to one text view per tab, reusing inflated views through the ViewHolder
 * kept in each view's tag.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.domain.content.Category;
import com.zalvomex.utils.Logger;

/**
 * The VOD category strip: one text tab per category.
 */
public class TopMenuVodsCategories extends ArrayAdapter<Category> {
    /**
     * Used only to inflate the tab layout.
     */
    private final Context context;

    public TopMenuVodsCategories(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Category category = this.getItem(position);
        Logger.log("adapterRR TopMenuVodsCategories " + category);
        final ViewHolder holder;
        View rowView = convertView;
        // Only a new view is inflated and given a holder; a recycled view returns its holder from
        // the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_vod_category, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The pseudo categories (all, available) have only categoryInfo
        if (category.categoryInfo != null && category.categoryInfo.categoryName != null) {
            holder.item_vod_category_name.setText(category.categoryInfo.categoryName);
        } else {
            // Used when categoryInfo is missing or has no name; the text is set on every bind, so
            // a recycled tab never keeps another category's name.
            holder.item_vod_category_name.setText(category.categoryName);
        }

        return rowView;
    }

    public static class ViewHolder {
        public final TextView item_vod_category_name;

        public ViewHolder(View view) {
            item_vod_category_name = (TextView) view.findViewById(R.id.item_vod_category_name);
        }
    }
}
