/*
 * Feeds a list widget with one row per M7SDCardFileInfo entry in the constructor's list. getView
 * inflates a row only when no recycled view is offered, and keeps that row's three text views in a
 * ListItemView stored as the row's tag. On every call it rewrites all three, so a reused row shows
 * nothing of its earlier entry.
 */
package com.ralvazo.m7.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.data.M7SDCardFileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ListViewSDCardAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private int itemViewResource;
	private ArrayList<M7SDCardFileInfo> listItems;
	/**
	 * Renders modified times as month/day/year plus 24-hour hours:minutes, using a fixed US
	 * locale.
	 */
	private SimpleDateFormat sdf;

	static class ListItemView {
		public TextView name;
		public TextView date;
		public TextView size;
	}

	public ListViewSDCardAdapter(Context context, ArrayList<M7SDCardFileInfo> listItems, int resource) {
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		// Zero or a negative id selects the default row layout.
		if (resource <= 0)
			this.itemViewResource = R.layout.camera_item;
		this.listItems = listItems;
		this.sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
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
		ListItemView listItemView;
		M7SDCardFileInfo info;

		info = this.listItems.get(position);
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.name = (TextView) convertView.findViewById(R.id.camera_sdcard_file);
			listItemView.date = (TextView) convertView.findViewById(R.id.camera_sdcard_date);
			listItemView.size = (TextView) convertView.findViewById(R.id.camera_sdcard_size);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		listItemView.name.setText(info.getFileName());
		listItemView.name.setTag(info);
		if (info.getModifiedTime() != null) {
			listItemView.date.setText(this.sdf.format(info.getModifiedTime()));
		} else {
			// Cleared, not skipped, so a recycled row drops the previous entry's date.
			listItemView.date.setText("");
		}
		listItemView.size.setText(info.getFileSize());
		// Directories hide the size. Files must set it visible again because a recycled row may
		// come from a directory.
		if (info.isDirectory()) {
			listItemView.size.setVisibility(View.GONE);
		} else {
			listItemView.size.setVisibility(View.VISIBLE);
		}
		return convertView;
	}


}
