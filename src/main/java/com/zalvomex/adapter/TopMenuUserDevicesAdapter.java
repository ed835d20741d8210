/*
 * Renders a list of user devices as rows, each showing the device type and an icon for the
 * gcmEnabled flag. The constructor passes 0 as the layout resource because getView inflates
 * item_user_devices itself. getView reuses recycled rows through a ViewHolder stored in the row's
 * tag, then rewrites every field from the item at that position. Items are supplied through
 * ArrayAdapter's own add and clear methods.
 */
package com.zalvomex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.Logger;

public class TopMenuUserDevicesAdapter extends ArrayAdapter<UserDevice> {
    private final Context context;

    public TopMenuUserDevicesAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    /**
     * Looks up the row's child views once per inflated row, so recycled rows skip findViewById. A
     * field is null when the layout lacks that id, and getView checks for this before use.
     */
    public static class ViewHolder {
        public final TextView item_userdevice;
        public final ImageView item_userdevice_gcm_logo;
        public ViewHolder(View view) {
            item_userdevice = (TextView) view.findViewById(R.id.item_userdevice);
            item_userdevice_gcm_logo = (ImageView) view.findViewById(R.id.item_userdevice_gcm_logo);
        }
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        final UserDevice item = getItem(position);

        Logger.log("adapterRR TopMenuUserDevicesAdapter " + item);

        // A null convertView means there is no row to recycle. The layout is inflated with
        // attachToRoot false because the list attaches the row itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_user_devices, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Logger.log("TopMenuUserDevicesAdapter" + item.toString());

        if (viewHolder.item_userdevice != null) {
            // A null or empty deviceType shows "/" so a recycled row never keeps the previous
            // device's text.
            if (item.deviceType != null && !item.deviceType.equals("")) {
                viewHolder.item_userdevice.setText(item.deviceType);
            } else {
                viewHolder.item_userdevice.setText("/");
            }
        }

        if (viewHolder.item_userdevice_gcm_logo != null) {

            Logger.log("item.gcmEnabled " + item.gcmEnabled);

            // Both branches set the icon, the text colour and a string tag ("enabled" or
            // "disabled") on the icon, so nothing from a recycled row's earlier state survives.
            if (item.gcmEnabled) {
                viewHolder.item_userdevice_gcm_logo.setImageResource(R.drawable.ic_cast_to_white_small);
                viewHolder.item_userdevice.setTextColor(Color.WHITE);

                viewHolder.item_userdevice_gcm_logo.setTag("enabled");
            } else {
                viewHolder.item_userdevice_gcm_logo.setImageResource(R.drawable.ic_close_small);
                viewHolder.item_userdevice.setTextColor(context.getResources().getColor(R.color.grayInactive));

                viewHolder.item_userdevice_gcm_logo.setTag("disabled");
            }
        }

        return convertView;
    }
}
