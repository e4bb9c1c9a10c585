/*
 * Shows camera broadcast entries as list rows, each with open, setup, wifi setup and add buttons
 * whose clicks go to a ListViewSearchResultListener. getView builds a row and its click listeners
 * only when no recycled view is offered. After that it only refreshes the entry held in each
 * button's tag, and every listener reads that tag at click time. Which buttons show depends on the
 * search and view-only flags from AppContext, the entry's vendor string and its mf value; mf 2
 * also shows the camera id and pincode rows.
 */
package com.ralvazo.m7.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.data.M7CameraBroadcastInfo;

import java.util.List;

public class ListViewSearchResultAdapter extends BaseAdapter {
	private static final String TAG = "ListViewSearchResultAdapter";

	private LayoutInflater listContainer;
	private int itemViewResource;
	private List<M7CameraBroadcastInfo> listItems;
	/**
	 * Receives every button click. It must be set before the first click, since the listeners call
	 * it without a check.
	 */
	private ListViewSearchResultListener listener;
	
	/**
	 * Each callback gets the entry that the clicked row showed at the moment of the click, read
	 * from that button's tag.
	 */
	public interface ListViewSearchResultListener {
		public void open(M7CameraBroadcastInfo info);
		public void setup(M7CameraBroadcastInfo info);
		public void add(M7CameraBroadcastInfo info);
		public void wifi(M7CameraBroadcastInfo info);
   }

	static class ListItemView {
		public TextView type;
		public TextView ip;
		public TextView version;
		public TextView cam_id;
		public TextView pincode;
		public TableRow row_cam_id;
		public TableRow row_pincode;
		public LinearLayout search_open_ll;
		public ImageButton search_open;
		public LinearLayout search_setup_ll; 
		public ImageButton search_setup;
		public LinearLayout search_wifi_setup_ll;
		public ImageButton search_wifi_setup;
		public LinearLayout search_add_ll;
		public ImageButton search_add;
	}

	public ListViewSearchResultAdapter(Context context, List<M7CameraBroadcastInfo> listItems, int itemViewResource, ListViewSearchResultListener listener) {
		this.listContainer = LayoutInflater.from(context);
		// Zero or a negative resource id falls back to the default search row layout.
		this.itemViewResource = itemViewResource;
		if (itemViewResource <= 0) {
			this.itemViewResource = R.layout.search_item;
		}
		this.listItems = listItems;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if (position < 0 || position >= this.listItems.size())
			return null;
		return this.listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		M7CameraBroadcastInfo info;
		ListItemView listItemView;

		AppException.writeLog("search get view " + position + "/" + this.listItems.size());
		info = this.listItems.get(position);
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();

			listItemView.type = (TextView) convertView.findViewById(R.id.search_type);
			listItemView.ip = (TextView) convertView.findViewById(R.id.search_ip);
			listItemView.version = (TextView) convertView.findViewById(R.id.search_version);
			listItemView.cam_id = (TextView) convertView.findViewById(R.id.search_cam_id);
			listItemView.pincode = (TextView) convertView.findViewById(R.id.search_pincode);
			listItemView.row_cam_id = (TableRow) convertView.findViewById(R.id.search_row_cam_id);
			listItemView.row_pincode = (TableRow) convertView.findViewById(R.id.search_row_pincode);

			listItemView.search_open_ll = (LinearLayout) convertView.findViewById(R.id.search_open_ll);
			listItemView.search_open = (ImageButton) convertView.findViewById(R.id.search_open);
			listItemView.search_setup_ll = (LinearLayout) convertView.findViewById(R.id.search_setup_ll);
			listItemView.search_setup = (ImageButton) convertView.findViewById(R.id.search_setup);
			listItemView.search_wifi_setup_ll = (LinearLayout) convertView.findViewById(R.id.search_wifi_setup_ll);
			listItemView.search_wifi_setup = (ImageButton) convertView.findViewById(R.id.search_wifi_setup);
			listItemView.search_add = (ImageButton) convertView.findViewById(R.id.search_add);
			listItemView.search_add_ll = (LinearLayout) convertView.findViewById(R.id.search_add_ll);

			// Click listeners are attached only here, for a new row, and do not capture this
			// entry. They read the button's tag, which the reuse branch below overwrites.
			listItemView.search_open.setTag(info);
			listItemView.search_open.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					M7Common.M7Debug(TAG, "open onClick");
					M7CameraBroadcastInfo info = (M7CameraBroadcastInfo)v.getTag();
					M7Common.M7Debug(TAG, "call open");
					listener.open(info);
					M7Common.M7Debug(TAG, "call open finish");
				}
			});
			listItemView.search_setup.setTag(info);
			listItemView.search_setup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					M7Common.M7Debug(TAG, "setup onClick");
					M7CameraBroadcastInfo info = (M7CameraBroadcastInfo)v.getTag();
					M7Common.M7Debug(TAG, "call setup");
					listener.setup(info);
					M7Common.M7Debug(TAG, "call setup finish");
				}
			});
			listItemView.search_add.setTag(info);
			listItemView.search_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					M7CameraBroadcastInfo info = (M7CameraBroadcastInfo)v.getTag();
					listener.add(info);
				}
			});
			listItemView.search_wifi_setup.setTag(info);
			listItemView.search_wifi_setup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					M7CameraBroadcastInfo info = (M7CameraBroadcastInfo)v.getTag();
					listener.wifi(info);
				}
			});

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
			// Without these four assignments, a recycled row's buttons would still report the
			// entry that row showed before.
			listItemView.search_add.setTag(info);
			listItemView.search_setup.setTag(info);
			listItemView.search_open.setTag(info);
			listItemView.search_wifi_setup.setTag(info);
		}

		// The search flag only decides whether the add control shows. The setup row chosen at the
		// start of either branch is always overwritten by the vendor check that follows, and the
		// two branches are otherwise the same.
		if (AppContext.getAppContext().isSearch()) {
			listItemView.search_add_ll.setVisibility(View.GONE);
			listItemView.search_setup_ll.setVisibility(View.GONE);
			// Wifi setup is offered only for mf 2, but the vendor check below can still hide it.
			if (info.getMf() == 2) {
				listItemView.search_wifi_setup_ll.setVisibility(View.VISIBLE);
			} else {
				listItemView.search_wifi_setup_ll.setVisibility(View.GONE);
			}
			// Vendor names match without regard to case. NVR hides open, setup and wifi setup; DY
			// shows only open; AJ shows open and setup; any other vendor shows open and setup and
			// keeps the wifi choice made above. Example: an AJ entry with mf 2 ends with open and
			// setup shown and wifi setup hidden.
			if ("NVR".equalsIgnoreCase(info.getVendor()) || "DY".equalsIgnoreCase(info.getVendor()) 
					|| "AJ".equalsIgnoreCase(info.getVendor())) {
				listItemView.search_open_ll.setVisibility(View.GONE);
				listItemView.search_setup_ll.setVisibility(View.GONE);
				listItemView.search_wifi_setup_ll.setVisibility(View.GONE);
				if ("DY".equalsIgnoreCase(info.getVendor())) {
					listItemView.search_open_ll.setVisibility(View.VISIBLE);
				} else if ("AJ".equalsIgnoreCase(info.getVendor())) {
					listItemView.search_open_ll.setVisibility(View.VISIBLE);
					listItemView.search_setup_ll.setVisibility(View.VISIBLE);
				}
			} else {
				listItemView.search_open_ll.setVisibility(View.VISIBLE);
				listItemView.search_setup_ll.setVisibility(View.VISIBLE);
			}
			// Runs last, so a view-only user never sees setup or wifi setup, whatever the vendor
			// or mf.
			if (AppContext.getAppContext().isUserViewOnly()) {
			    listItemView.search_setup_ll.setVisibility(View.GONE);
			    listItemView.search_wifi_setup_ll.setVisibility(View.GONE);
			}
		} else {
			listItemView.search_add_ll.setVisibility(View.VISIBLE);
			listItemView.search_setup_ll.setVisibility(View.VISIBLE);
			if (info.getMf() == 2) {
				listItemView.search_wifi_setup_ll.setVisibility(View.VISIBLE);
			} else {
				listItemView.search_wifi_setup_ll.setVisibility(View.GONE);
			}
			if ("NVR".equalsIgnoreCase(info.getVendor()) || "DY".equalsIgnoreCase(info.getVendor()) 
					|| "AJ".equalsIgnoreCase(info.getVendor())) {
				listItemView.search_open_ll.setVisibility(View.GONE);
				listItemView.search_setup_ll.setVisibility(View.GONE);
				listItemView.search_wifi_setup_ll.setVisibility(View.GONE);
				if ("DY".equalsIgnoreCase(info.getVendor())) {
					listItemView.search_open_ll.setVisibility(View.VISIBLE);
				} else if ("AJ".equalsIgnoreCase(info.getVendor())) {
					listItemView.search_open_ll.setVisibility(View.VISIBLE);
					listItemView.search_setup_ll.setVisibility(View.VISIBLE);
				}
			} else {
				listItemView.search_open_ll.setVisibility(View.VISIBLE);
				listItemView.search_setup_ll.setVisibility(View.VISIBLE);
			}
			if (AppContext.getAppContext().isUserViewOnly()) {
			    listItemView.search_setup_ll.setVisibility(View.GONE);
			    listItemView.search_wifi_setup_ll.setVisibility(View.GONE);
			}
			
		}


		M7Common.M7Debug(TAG, "search set item " + position);
		// Type is trimmed of surrounding spaces before display, while ip and version are shown as
		// received.
		listItemView.type.setText(info.getDevice_type().trim());
		listItemView.ip.setText(info.getIp_addr());
		listItemView.version.setText(info.getVersion_no());
		// Only mf 2 entries show the camera id and pincode rows. Other entries hide both rows and
		// leave their text unchanged.
		if (info.getMf() == 2) {
			// a 16-character id carries the pincode in its last four characters
			if (info.getCam_id().length() == 16) {
				// For example, a 16-character id ABCDEFGHIJKL1234 shows ABCDEFGHIJKL as camera id
				// and 1234 as pincode. An id of any other length is shown whole with an empty
				// pincode.
				listItemView.cam_id.setText(info.getCam_id().substring(0, 12));
				listItemView.pincode.setText(info.getCam_id().substring(12));
			} else {
				listItemView.cam_id.setText(info.getCam_id());
				listItemView.pincode.setText("");
			}
			listItemView.row_cam_id.setVisibility(View.VISIBLE);
			listItemView.row_pincode.setVisibility(View.VISIBLE);
		} else {
			listItemView.row_cam_id.setVisibility(View.GONE);
			listItemView.row_pincode.setVisibility(View.GONE);
		}
		M7Common.M7Debug(TAG, "search set item " + position + " end");
		return convertView;
	}


}
