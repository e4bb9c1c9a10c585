/*
 * Shows scanned wifi networks as list rows, each with a join button that hands the row's
 * M7WifiInfo to a ListViewWifiListener. getView inflates a row and attaches the click listener
 * only for a new row, storing the row's views in a ListItemView tag. On reuse it only swaps the
 * entry in the button's tag, which the listener reads at click time. Each bind then rewrites the
 * network name, type, signal number and bar icon, and the security and encryption text.
 */
package com.ralvazo.m7.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.data.M7WifiInfo;

import java.util.List;
import java.util.Locale;

public class ListViewWifiAdapter extends BaseAdapter {
	private static final String TAG = "ListViewWifiAdapter";

	private LayoutInflater listContainer;
	private int itemViewResource;
	private List<M7WifiInfo> listItems;
	private ListViewWifiListener listener;
	private int nChipType; 
	
	public interface ListViewWifiListener {
		public void join(M7WifiInfo info);
    }


	static class ListItemView {
		public TextView ssid;
		public TextView network_type;
		public TextView signal;
		public ImageView singal_image;
		public TextView security_type;
		public TextView encrypt_type;
		public TableRow signal_strength_ll;
		public TableRow encrypt_type_ll;
		public Button wifi_join;
	}

	public ListViewWifiAdapter(Context context, List<M7WifiInfo> listItems, int itemViewResource, ListViewWifiListener listener) {
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = itemViewResource;
		// Zero or a negative id selects the default wifi row layout.
		if (itemViewResource <= 0) {
			this.itemViewResource = R.layout.wifi_item;
		}
		this.listItems = listItems;
		this.listener = listener;
		// M7_CHIP_HX is the starting value until setChipType is called; nothing in this adapter
		// reads it.
		nChipType = M7NB.M7_CHIP_HX;
	}
	
	public void setChipType(int nChipType) {
		this.nChipType = nChipType;
	}
	
	@Override
	public int getCount() {
		return this.listItems.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= this.listItems.size())
			return null;
		return this.listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		M7WifiInfo info;
		ListItemView listItemView;

		info = this.listItems.get(position);
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();

			listItemView.ssid = (TextView) convertView.findViewById(R.id.ssid);
			listItemView.network_type = (TextView) convertView.findViewById(R.id.network_type);
			listItemView.signal = (TextView) convertView.findViewById(R.id.signal);
			listItemView.singal_image = (ImageView) convertView.findViewById(R.id.signal_image);
			listItemView.security_type = (TextView) convertView.findViewById(R.id.security_type);
			listItemView.encrypt_type = (TextView) convertView.findViewById(R.id.encrypt_type);
			listItemView.signal_strength_ll = (TableRow) convertView.findViewById(R.id.signal_strength_ll);
			listItemView.encrypt_type_ll = (TableRow) convertView.findViewById(R.id.encrypt_type_ll);

			listItemView.wifi_join = (Button) convertView.findViewById(R.id.wifi_join);
			listItemView.wifi_join.setTag(info);
			listItemView.wifi_join.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					M7WifiInfo info = (M7WifiInfo)v.getTag();
					listener.join(info);
				}
			});
			
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
			// Keeps the join button pointing at this row's current entry. The listener set when
			// the row was created reads this tag, so skipping it would join the network the
			// recycled row showed before.
			listItemView.wifi_join.setTag(info);
		}

		listItemView.ssid.setText(info.getSsid());
		// Only the value Infra, in any case, is replaced by a localized label; any other network
		// type is shown as received.
		if ("Infra".equalsIgnoreCase(info.getNetwork_type())) {
			listItemView.network_type.setText(R.string.properties_wifi_network_type_infra);
		} else {
			listItemView.network_type.setText(info.getNetwork_type());
		}
		// Set visible on every bind, so the signal row shows for all entries.
		listItemView.signal_strength_ll.setVisibility(View.VISIBLE);
		int signal = info.getSignal();
		listItemView.signal.setText(String.format(Locale.US, "%d", signal));
		// Signal picks one of five icons in bands of 20: 80 and up gives wifi_1, 60 to 79 wifi_2,
		// 40 to 59 wifi_3, 20 to 39 wifi_4, and anything lower wifi_5. For example, a signal of 65
		// fails the first test and matches the second, showing wifi_2.
		if (signal >= 80) {
			listItemView.singal_image.setImageResource(R.drawable.wifi_1);
		} else if (signal >= 60) {
			listItemView.singal_image.setImageResource(R.drawable.wifi_2);
		} else if (signal >= 40) {
			listItemView.singal_image.setImageResource(R.drawable.wifi_3);
		} else if (signal >= 20) {
			listItemView.singal_image.setImageResource(R.drawable.wifi_4);
		} else {
			listItemView.singal_image.setImageResource(R.drawable.wifi_5);
		}
		listItemView.security_type.setText(info.getSecurity_type());
		listItemView.encrypt_type.setText(info.getEncrypt_type());
		M7Common.M7Debug(TAG, info.getSsid()+" - "+info.getSecurity_type());
		// The encryption row shows only when the security type contains WPA. Unlike the network
		// type check, this match is case-sensitive, so WPA2-PSK shows the row and a value without
		// uppercase WPA hides it.
		if (info.getSecurity_type().indexOf("WPA") >= 0) {
			listItemView.encrypt_type_ll.setVisibility(View.VISIBLE);
		} else {
			listItemView.encrypt_type_ll.setVisibility(View.GONE);
		}

		return convertView;
	}


}
