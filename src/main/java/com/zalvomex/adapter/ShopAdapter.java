/*
 * Builds the list rows for purchasable plans. Each OTTPackagesPlanModel added to the adapter
 * becomes a row inflated from item_package_plan, showing an image, a title, a short description
 * and a price line built from the plan's payment data and the currency given at construction.
 * getView reuses a recycled row when the list offers one and reaches its views through the
 * ViewHolder stored as the row's tag, so findViewById runs once per inflated row. The price text
 * is written first. It is then overwritten with the active label when SharedPreferencesHelper
 * reports the plan's ottPlanId as a held service, so that check must stay after the price block.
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
import com.zalvomex.domain.content.OTTPackagesPlanModel;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

public class ShopAdapter extends ArrayAdapter<OTTPackagesPlanModel> {
    private final Context context;
    /**
     * Currency code used twice in every price string: it is passed to Helper.convertPrice for the
     * amount, and it is appended as plain text after that amount.
     */
    private final String currency;

    public ShopAdapter(Context context, String currency) {
        // Resource id 0 is passed because getView inflates its own layout and never lets
        // ArrayAdapter inflate one.
        super(context, 0);
        this.context = context;
        this.currency = currency;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final OTTPackagesPlanModel ottPackagesPlanModel = this.getItem(position);
        Logger.log("adapterRR ShopAdapter " + ottPackagesPlanModel);
        final ViewHolder holder;
        View rowView = convertView;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is attached as the tag. Otherwise the tag attached earlier is read back.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.item_package_plan, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            // A recycled row can still hold the previous plan's pictures. Clearing both images
            // keeps them from showing against this plan's data until this plan's own image is set.
            holder.item_package_image.setImageBitmap(null);
            holder.item_package_right_corner_image.setImageBitmap(null);
        }

        if (holder.item_package_image != null) {
            // The image is loaded only when a non-empty imagePath exists. Otherwise the picture
            // cleared above stays blank.
            if (ottPackagesPlanModel.ottPlanPayment != null && ottPackagesPlanModel.ottPlanPayment.imagePath != null && !ottPackagesPlanModel.ottPlanPayment.imagePath.equals("")) {
                holder.item_package_image.setVisibility(View.VISIBLE);
                AppController.getInstance().populateImage(ottPackagesPlanModel.ottPlanPayment.imagePath, holder.item_package_image);
            }

        }

        if (holder.item_package_title != null) {
            if (ottPackagesPlanModel.name != null) {
                holder.item_package_title.setText(ottPackagesPlanModel.name);
            } else {
                holder.item_package_title.setText("");
            }
        }

        if (holder.item_package_short_description != null) {
            if (ottPackagesPlanModel.ottPlanPayment != null) {
                holder.item_package_short_description.setText(ottPackagesPlanModel.ottPlanPayment.shortDescription);
            } else {
                holder.item_package_short_description.setText("");
            }
        }

        if (holder.item_package_price != null) {
            // Three price layouts: empty text when there is no payment data, a one-time label for
            // paymentType "onetime", and a recurring "every period" form for everything else.
            if (ottPackagesPlanModel.ottPlanPayment == null) {
                holder.item_package_price.setText("");
            } else if (ottPackagesPlanModel.ottPlanPayment.paymentType.equals("onetime")) {
                // The price reaches convertPrice through longValue(). With currency "EUR" and
                // convertPrice returning "9.99", the text reads: the onetime label, then 9.99,
                // then EUR, separated by single spaces.
                holder.item_package_price.setText(context.getString(R.string.payment_type_onetime)+" " + Helper.convertPrice(ottPackagesPlanModel.ottPlanPayment.price.longValue(), currency) + " " + currency);
            } else {

                // Stays empty for any period other than day, week, month or year. The text then
                // ends with the "every" word followed by a trailing space.
                String subscriptionPeriod = "";

                if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("day")) {
                    subscriptionPeriod = context.getString(R.string.words_day);

                } else if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("week")) {
                    subscriptionPeriod = context.getString(R.string.words_week);

                } else if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("month")) {
                    subscriptionPeriod = context.getString(R.string.words_month);

                } else if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("year")) {
                    subscriptionPeriod = context.getString(R.string.words_year);

                }


                // For a monthly plan, with convertPrice returning "9.99" and currency "EUR", this
                // yields "9.99 EUR", then the every word, then the month word.
                holder.item_package_price.setText(Helper.convertPrice(ottPackagesPlanModel.ottPlanPayment.price.longValue(), currency) + " " + currency + " " + context.getString(R.string.words_every)+ " " + subscriptionPeriod);
            }
        }

        if (holder.item_package_right_corner_image != null) {

            // A held plan replaces the price text with the active label and the active_package
            // colour. Any other plan keeps its price and resets the colour to white, which a
            // recycled row needs because it may still carry the active colour.
            if (SharedPreferencesHelper.hasService(ottPackagesPlanModel.ottPlanId)) {
                holder.item_package_right_corner_image.setVisibility(View.VISIBLE);
                holder.item_package_price.setText(context.getString(R.string.active));
                holder.item_package_price.setTextColor(context.getResources().getColor(R.color.active_package));
            } else {
                holder.item_package_right_corner_image.setVisibility(View.INVISIBLE);
                holder.item_package_price.setTextColor(context.getResources().getColor(R.color.color_white));
            }
        }

        return rowView;
    }

    public static class ViewHolder {
        public final ImageView item_package_image;
        public final ImageView item_package_right_corner_image;
        public final TextView item_package_title;
        public final TextView item_package_price;
        public final TextView item_package_short_description;

        public ViewHolder(View view) {
            item_package_image = (ImageView) view.findViewById(R.id.item_package_image);
            item_package_right_corner_image = (ImageView) view.findViewById(R.id.item_package_right_corner_image);
            item_package_title = (TextView) view.findViewById(R.id.item_package_title);
            item_package_price = (TextView) view.findViewById(R.id.item_package_price);
            item_package_short_description = (TextView) view.findViewById(R.id.item_package_short_description);
        }
    }
}
