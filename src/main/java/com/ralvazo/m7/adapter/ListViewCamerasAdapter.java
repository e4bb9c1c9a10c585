/*
 * Binds camera records to list rows showing name, address and a cached thumbnail, with three
 * buttons that pass the row's camera to a ListViewCamerasListener. The holder is built once per
 * inflated view and kept as its tag. Each bind then resets text, listeners and image, so a
 * recycled row keeps nothing from the camera it showed before.
 */
package com.ralvazo.m7.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.data.M7CameraInfo;

import java.io.File;
import java.util.ArrayList;

public class ListViewCamerasAdapter extends BaseAdapter {

	private static final String TAG = "ListViewCamerasAdapter";

	private Context context;// 运行上下文

	private ArrayList<M7CameraInfo> listItems;// 数据集合

	private LayoutInflater listContainer;// 视图容器

	private int itemViewResource;// 自定义项视图源

	private ListViewCamerasListener listener;
	
	/**
	 * Callbacks for the three row buttons, each given the camera bound to that row at the time of
	 * the click.
	 */
	public interface ListViewCamerasListener {
		void edit(M7CameraInfo info);
		void properties(M7CameraInfo info);
		void sdcard(M7CameraInfo info);
	}

	static class ListItemView { // 自定义控件集合
		public TextView title;
		public TextView desc;
		public ImageView image;
		public ImageButton camera_edit;
		public ImageButton camera_properties;
		public ImageButton camera_sdcard;
	}

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 * @param listener
	 */
	public ListViewCamerasAdapter(Context context,
			ArrayList<M7CameraInfo> data, int resource, ListViewCamerasListener listener) {

		this.context = context;

		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		// A zero or negative resource id falls back to the default camera row layout.
		if (resource <= 0)
			this.itemViewResource = R.layout.camera_item;
		this.listItems = data;
		this.listener = listener;
	}

	/**
	 * 获取数据的总数
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * 获取指定位置的数据
	 */
	public Object getItem(int position) {
		if (position < 0 || position >= listItems.size())
			return null;
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Replaces the first entry whose camera id matches ignoring case; an unknown id changes
	 * nothing. No notification is sent here, so rows show the change only after
	 * notifyDataSetChanged.
	 */
	public void setItem(M7CameraInfo info) {
		for (int i = 0; i < listItems.size(); i++) {
			if (info.getCamId().equalsIgnoreCase(listItems.get(i).getCamId())) {
				listItems.set(i, info);
				break;
			}
		}
	}

	/**
	 * ListView Item设置
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;

		// 获取list_item布局文件的视图
		final M7CameraInfo camera = listItems.get(position);

		M7Common.M7Debug(TAG, "getview " + position + "/" + listItems.size());

		if (convertView == null) {

			// 获取list_item的视图容器
			convertView = listContainer.inflate(itemViewResource, null);

			// 获取控件对象
			listItemView = new ListItemView();

			listItemView.title = (TextView) convertView
					.findViewById(R.id.camera_item_text);
			listItemView.desc = (TextView) convertView
					.findViewById(R.id.camera_item_desc);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.camera_item_image);
			listItemView.camera_edit = (ImageButton) convertView
					.findViewById(R.id.camera_item_edit);
			listItemView.camera_properties = (ImageButton) convertView
					.findViewById(R.id.camera_item_properties);
			listItemView.camera_sdcard = (ImageButton) convertView
					.findViewById(R.id.camera_item_sdcard);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		listItemView.title.setText(camera.getName());
		listItemView.title.setTag(camera);

		// Listeners are replaced on every bind and capture this camera, so a recycled row's
		// buttons act on the camera the row now shows.
		listItemView.camera_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.edit(camera);
			}
		});
		listItemView.camera_properties.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.properties(camera);
			}
		});
		listItemView.camera_sdcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.sdcard(camera);
			}
		});

		String ip = camera.getIp();

		// 16位ID在第12位后插入分隔符
		if ((camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
				&& camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && ip.length() == 16) {
			ip = ip.substring(0, 12) + "-" + ip.substring(12);
		}

		listItemView.desc.setText(ip);

		// The default picture is restored first so a camera with no readable cached snapshot does
		// not keep the previous camera's thumbnail.
		listItemView.image.setBackgroundResource(R.drawable.cam_default_img);
		listItemView.image.setImageBitmap(null);

		// The thumbnail comes from <cache dir>/<camId>.jpg. inSampleSize 2 decodes it at half
		// width and half height, e.g. 640x480 becomes 320x240, a quarter of the pixels.
		String path = context.getCacheDir().getPath() + File.separator
				+ camera.getCamId() + ".jpg";
		File cache = new File(path);
		if (cache.exists()) {
			M7Common.M7Debug(TAG, "file exists, length: " + cache.length());
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 2;
			Bitmap bmp = BitmapFactory.decodeFile(path, opt);
			if (null != bmp) {
				// The background is cleared only when decoding succeeds; a null result leaves the
				// default picture in place.
				listItemView.image.setBackgroundResource(0);
				listItemView.image.setImageBitmap(bmp);
			}
		}

		return convertView;
	}

}
