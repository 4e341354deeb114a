/*
 * Builds the device list rows from a shared list of Advertisement entries, one row per entry.
 * Disabled entries get an empty layout. Enabled entries show the name, a signal icon picked from
 * the RSSI, an optional owner icon, and dim when marked dirty. The list is held by reference, so
 * whoever owns it must call notifyDataSetChanged after changing it.
 */
package com.beltetec.iolivingreader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetec.iolivingreader.R;

import java.util.ArrayList;

import gateway.Advertisement;

class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, not copied, so getCount and getView always read the caller's current
     * contents.
     */
    private final ArrayList<Advertisement> devices;
    private final SharedPreferences prefs;

    public DeviceListAdapter(Context context, ArrayList<Advertisement> values) {
        this.context = context;
        this.devices = values;
        // Read on every getView, so a change to show_owned applies the next time rows are drawn.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the ID, so IDs are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item, parent, false);

        // Disabled entries return an empty row at once, so none of the binding below runs for
        // them.
        if(!devices.get(position).enabled) {
            rowView = inflater.inflate(R.layout.empty, parent, false);
            return rowView;
        }

        TextView textView  = (TextView) rowView.findViewById(R.id.textViewNickname);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.rssi_image);

        // The name must have at least 12 characters once colons are removed; "AA:BB:CC:DD:EE:FF"
        // becomes "AABBCCDDEEFF" and is shown as "AABB CCDD EEFF".
        String edited_name = devices.get(position).name.replace(":","");
        textView.setText(edited_name.substring(0,4)+" "+edited_name.substring(4, 8)+" "+edited_name.substring(8, 12));
        int rssi = devices.get(position).rssi;
        // Thresholds step by 8 dBm, so an RSSI of -80 is not below -84 but is below -76, which
        // gives signal3.
        imageView.setImageResource(
                rssi < -100 ? R.drawable.signal0
                        :rssi < -92 ? R.drawable.signal1
                        :rssi < -84 ? R.drawable.signal2
                        :rssi < -76 ? R.drawable.signal3
                        :rssi < -68 ? R.drawable.signal4
                        :rssi < -60 ? R.drawable.signal5 : R.drawable.signal6);

        // The owner icon is set only when show_owned exists and is true; otherwise it keeps its
        // layout default.
        if(prefs.contains("show_owned")) {
            if(prefs.getBoolean("show_owned", false)) {
                ImageView imageOwnerView = (ImageView) rowView.findViewById(R.id.owner_image);
                if (devices.get(position).connectable) {
                    imageOwnerView.setVisibility(View.VISIBLE);
                } else {
                    imageOwnerView.setVisibility(View.GONE);
                }
            }
        }

        // This runs after the RSSI icon is chosen, so a dirty entry always ends up with the
        // nosignal icon.
        if(devices.get(position).dirty) {
            rowView.setAlpha((float) 0.3);
            imageView.setImageResource(R.drawable.nosignal);
        }
        else {
            rowView.setAlpha((float)1.0);
        }

        Advertisement advertisement = devices.get(position);
        String display_name = advertisement.displayName;
        // A non-empty display name replaces the formatted name set above.
        if(display_name != null && !display_name.equals("")) {
            textView.setText(advertisement.displayName);
        }

        return rowView;
    }
}
