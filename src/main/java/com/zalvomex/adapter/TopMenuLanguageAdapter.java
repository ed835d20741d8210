/*
 * Lists the available languages as rows inflated from item_radio, each with a flag image and a
 * name. The flag is loaded from a local copy when Helper.imageExist reports one, and otherwise
 * through AppController's populateImage. The displayed name switches to the Cyrillic form when the
 * language stored in SharedPreferencesHelper calls for it. Rows are recycled through the
 * ViewHolder kept in the row's tag.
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
import com.zalvomex.domain.reseller.Language;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

public class TopMenuLanguageAdapter extends ArrayAdapter<Language> {
    private final Context context;

    public TopMenuLanguageAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Language language = this.getItem(position);
        Logger.log("adapterRR TopMenuLanguageAdapter " + language);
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


        // Blank or whitespace-only flag paths skip image loading. The row's image view is then
        // left as it was.
        if (language.getFlagLocation() != null && !language.getFlagLocation().trim().equals("")) {

            // A non-null result is a local file path, shown through a parsed Uri without going to
            // the network.
            String localPath = Helper.imageExist(context, language.getFlagLocation());
            if (localPath != null) {
                holder.item_radio_image.setVisibility(View.VISIBLE);
                holder.item_radio_image.setImageURI(Uri.parse(localPath));
            } else {
                holder.item_radio_image.setVisibility(View.VISIBLE);
                AppController.getInstance().populateImage(language.getFlagLocation(), holder.item_radio_image);
            }
        }

        // Name selection runs only when a Latin name exists. getNameCyrillic is consulted only
        // inside this block.
        if (language.getName() != null) {

            // Read fresh for each row, so the choice follows the stored language rather than
            // anything held by the adapter.
            String selected_lang = SharedPreferencesHelper.getSelectedLanguage();

            // Cyrillic-script languages show the Cyrillic language name
            String languageName = language.getName();
            if (selected_lang.equals("MK") || selected_lang.equals("BG") || selected_lang.equals("RS") || selected_lang.equals("RU")) {
                languageName = language.getNameCyrillic();
            }

            holder.item_radio_name.setText(languageName);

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
