/*
 * Binds alert notifications to list rows in a collapsed or expanded layout, and handles snapshot
 * loading, inline video playback and downloads. State for each alert lives in listAlerts, keyed by
 * alert id rather than position, so it follows the alert as rows are recycled. getView creates
 * that state on first bind. It then shows a cached snapshot or starts loadImage on a worker
 * thread, whose main-thread handler updates the flags and calls notifyDataSetChanged so getView
 * runs again and shows the result. A row click flips expanded, and getItemViewType then makes
 * ListView supply a view of the matching layout.
 */
package com.ralvazo.m7.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.FileUtils;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7NotificationInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ListViewAlertsAdapter extends BaseAdapter {

	private static final String TAG = "ListViewAlertsAdapter";

	/**
	 * View type ids returned by getItemViewType; they must stay within 0..getViewTypeCount()-1, so
	 * 0 and 1 with a count of 2.
	 */
	private final int ITEM_TYPE_NOT_EXPAND = 0;
	private final int ITEM_TYPE_EXPAND = 1;

	private Context context;// 运行上下文
	
	private String type;

	private List<M7NotificationInfo> listItems;// 数据集合

	private LayoutInflater listContainer;// 视图容器

	private int itemViewResource;// 自定义项视图源
	private int itemViewResourceExpand;// 自定义项展开视图源
	
	/**
	 * Display state for one alert, looked up by alert id. bmp_downloading and bmp_downloaded
	 * together say whether the snapshot is pending, saved on disk, or failed.
	 */
	private class AlertsItem {
		public boolean video;
		public boolean bmp_downloading;
		public boolean bmp_downloaded;
		public boolean expanded;
		public int root_width = Integer.MIN_VALUE;
		public int image_width = Integer.MIN_VALUE;
		public int image_height = Integer.MIN_VALUE;
		public int title_left_margin = Integer.MIN_VALUE;
	}

	/**
	 * An entry is added the first time an alert is bound in getView, and this class never removes
	 * one, so the state survives scrolling away and back.
	 */
	private HashMap<String, AlertsItem> listAlerts;

	/**
	 * Stored as the tag of both the row and its alert_root. position is rewritten on every bind so
	 * click handlers act on the alert the row currently shows.
	 */
	static class ListItemView { // 自定义控件集合
		public RelativeLayout alert_root;
		public LinearLayout group_time_line;
		public TextView group_time;
		public RelativeLayout image_line;
		public TextView title;
		public TextView time;
		public LinearLayout alert_video_container;
		public WebView video;
		public ImageView image;
		public ProgressBar image_loading;
		public ImageButton download;

		public int position;
	}

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param type
	 * @param data
	 * @param resource
	 * @param resource_expand
	 */
	public ListViewAlertsAdapter(Context context, String type,
			List<M7NotificationInfo> data, int resource, int resource_expand) {

		this.context = context;
		listAlerts = new HashMap<String, AlertsItem>();
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.itemViewResourceExpand = resource_expand;
		this.type = type;
		// Zero or negative resource ids fall back to the default collapsed and expanded layouts.
		if (resource <= 0)
			this.itemViewResource = R.layout.notification_item;
		if (resource_expand <= 0)
			this.itemViewResourceExpand = R.layout.notification_item_large;
		this.listItems = data;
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
	 * 设置分组时间（与上一条的小时不同时显示）
	 * @param position
	 */
	private void setGroupTime(ListItemView listItemView, int position) {
		
		// The first row never shows a header because there is no earlier alert to compare with.
		// Otherwise the header appears only when this alert's local hour string differs, ignoring
		// case, from the previous alert's, so two alerts in the same hour share the header shown
		// on the earlier row.
		if (0 == position) {
			listItemView.group_time_line.setVisibility(View.GONE);
			return;
		}
		
		M7NotificationInfo alert = listItems.get(position);
		M7NotificationInfo prev_alert = listItems.get(position - 1);
		
		String time = alert.getAlertHourLocal(context);
		String prev_time = prev_alert.getAlertHourLocal(context);
		
		if (time.equalsIgnoreCase(prev_time)) {
			listItemView.group_time_line.setVisibility(View.GONE);
		} else {
			listItemView.group_time_line.setVisibility(View.VISIBLE);
			listItemView.group_time.setText(time);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// Expanded state is read by alert id, so an alert with no entry yet, never bound, counts
		// as collapsed.
		M7NotificationInfo alarm = listItems.get(position);
		AlertsItem item = listAlerts.get(alarm.getAlertId());
		if (item != null && item.expanded)
			return ITEM_TYPE_EXPAND;
		return ITEM_TYPE_NOT_EXPAND;
	}
	
	@Override 
	public int getViewTypeCount() { 
	    // Two types make ListView keep separate recycle pools for the collapsed and expanded
	    // layouts, so convertView is never a view of the other layout.
	    return 2;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		boolean typeVideo = "video".equalsIgnoreCase(type);

		ListItemView listItemView = null;
		
		// 获取list_item布局文件的视图
		final M7NotificationInfo alarm = listItems.get(position);
		
		// Showing the player needs all three of: this alert has a video, the adapter was built
		// with type "video", and the row is expanded.
		boolean alarmVideo = alarm.isVideo();

		if (convertView == null) {

			// The layout is chosen from the expanded flag only when inflating; a reused
			// convertView already has the right layout because getItemViewType keeps the two types
			// apart.
			AlertsItem item = listAlerts.get(alarm.getAlertId());
			
			if (null != item && item.expanded)
				convertView = listContainer.inflate(itemViewResourceExpand, null);
			else
				convertView = listContainer.inflate(itemViewResource, null);

			listItemView = new ListItemView(); // 获取控件对象
			
			listItemView.position = position;
			listItemView.alert_root = (RelativeLayout) convertView.findViewById(R.id.alert_root);
			listItemView.group_time_line = (LinearLayout) convertView.findViewById(R.id.group_time_line);
			listItemView.group_time = (TextView) convertView.findViewById(R.id.group_time);
			listItemView.image_line = (RelativeLayout) convertView.findViewById(R.id.alert_image_line);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.alert_title);
			listItemView.time = (TextView) convertView
					.findViewById(R.id.alert_time);
			listItemView.alert_video_container = (LinearLayout) convertView.findViewById(R.id.alert_video_container);
			listItemView.video = (WebView) convertView.findViewById(R.id.alert_video);
			listItemView.video.setBackgroundColor(Color.TRANSPARENT);
			listItemView.video.setWebChromeClient(new WebChromeClient());
			listItemView.image = (ImageView) convertView.findViewById(R.id.alert_image);
			listItemView.image_loading = (ProgressBar) convertView
					.findViewById(R.id.alert_image_loading);
			listItemView.download = (ImageButton) convertView
					.findViewById(R.id.download);

			setGroupTime(listItemView, position);

			if (null != item && item.expanded) {
				// 根据屏幕宽度自动调整大小
				RelativeLayout.LayoutParams image_line_layout = (RelativeLayout.LayoutParams) listItemView.image_line
						.getLayoutParams();
				// Expanded rows size the image area to a 16:9 frame from the list width, e.g. a
				// 1080 px wide parent gives 1080*9/16 = 607 px after integer division.
				image_line_layout.height = parent.getMeasuredWidth() * 9 / 16;
				listItemView.image_line.setLayoutParams(image_line_layout);
			}

			convertView.setTag(listItemView);// 设置控件集到convertView

			listItemView.alert_root.setTag(listItemView);
			// The listener reads the holder from the tag instead of capturing position, because
			// the same view is later rebound to other positions. The AlertsItem lookup relies on
			// the entry that getView creates further down during this same first bind.
			listItemView.alert_root.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		ListItemView vl = (ListItemView)v.getTag();
		    		int pos = vl.position;
		    		M7NotificationInfo alarm = listItems.get(pos);
					AlertsItem item = listAlerts.get(alarm.getAlertId());
					M7Common.M7Debug(TAG, "click pos: " + pos + ", expand " + item.expanded);
					// Flipping the flag and notifying makes getItemViewType report the other type,
					// so the row is rebuilt with the other layout.
					item.expanded = !item.expanded;

					notifyDataSetChanged();
                }
            });
			
			// findViewById returns null when the inflated layout has no download button, so the
			// listener is attached only when the button exists.
			if (null != listItemView.download) {

				listItemView.download.setTag(listItemView);
				listItemView.download.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		ListItemView vl = (ListItemView)v.getTag();
			    		int pos = vl.position;
			    		download(pos);
                    }
	            });
			}
		} else {
			// For a recycled view only position, header and expanded height are refreshed here;
			// text and image are set below on both paths.
			listItemView = (ListItemView) convertView.getTag();
			listItemView.position = position;
			setGroupTime(listItemView, position);
			AlertsItem item = listAlerts.get(alarm.getAlertId());
			if (null != item && item.expanded) {
				// 根据屏幕宽度自动调整大小
				RelativeLayout.LayoutParams image_line_layout = (RelativeLayout.LayoutParams) listItemView.image_line
						.getLayoutParams();

				image_line_layout.height = parent.getMeasuredWidth() * 9 / 16;
				listItemView.image_line.setLayoutParams(image_line_layout);
			}
		}

		listItemView.time.setText(alarm.getAlertTimeLocale(context));
		listItemView.title.setText(alarm.getCamName());

		boolean downloadImage = false;
		
		AlertsItem item = listAlerts.get(alarm.getAlertId());
		// On the first bind of an alert, the new entry starts collapsed and marked downloading, so
		// the condition below always holds. The snapshot comes from the FileUtils cache when
		// present; otherwise loadImage fetches it.
		if (null == item) {
			item = new AlertsItem();
			item.video = alarmVideo;
			item.bmp_downloading = true;
			item.bmp_downloaded = false;
			item.expanded = false;
			listAlerts.put(alarm.getAlertId(), item);
			if (!typeVideo || !item.video || !item.expanded) {
				listItemView.image.setImageBitmap(null);
				listItemView.image
						.setBackgroundResource(R.color.image_background);
				listItemView.image_loading.setVisibility(View.VISIBLE);
				downloadImage = true;
				if (null != FileUtils.getAlertImage(alarm.getCamId(), alarm.getAlertId())) {
					downloadImage = false;
					item.bmp_downloading = false;
					item.bmp_downloaded = true;
					listItemView.image.setImageBitmap(FileUtils.getAlertImage(alarm.getCamId(), alarm.getAlertId()));
					listItemView.image
							.setBackgroundResource(R.color.black);
					listItemView.image_loading.setVisibility(View.GONE);
				} else {
					loadImage(position);
				}
			}
		} else {
			// Later binds follow the flags. While downloading, the spinner shows. Once downloaded,
			// the cached file shows, or the default logo if the file can no longer be read. After
			// a failed fetch (neither flag set), the default logo shows. This branch never starts
			// another fetch.
			if (!typeVideo || !item.video || !item.expanded) {
				if (item.bmp_downloading) {
					listItemView.image.setImageBitmap(null);
					listItemView.image
							.setBackgroundResource(R.color.image_background);
					listItemView.image_loading.setVisibility(View.VISIBLE);
				} else if (item.bmp_downloaded) {
					if (null != FileUtils.getAlertImage(alarm.getCamId(), alarm.getAlertId())) {
						listItemView.image.setImageBitmap(FileUtils.getAlertImage(alarm.getCamId(), alarm.getAlertId()));
						listItemView.image
								.setBackgroundResource(R.color.black);
						listItemView.image_loading
								.setVisibility(View.GONE);
					} else {
						downloadImage = true;
					}
				} else {
					downloadImage = true;
				}
				if (downloadImage) {
					listItemView.image
							.setImageResource(R.drawable.logo_default);
					listItemView.image
							.setBackgroundResource(R.color.image_background);
					listItemView.image_loading.setVisibility(View.GONE);
				}
			}

		}

		// An expanded video alert in a video-type adapter replaces the image with an inline HTML5
		// player. Its source is the record URL and its poster is the snapshot URL, and the markup
		// is loaded directly with a null base URL.
		if (typeVideo && alarmVideo && item.expanded) {
			listItemView.alert_video_container.setVisibility(View.VISIBLE);
			listItemView.image.setVisibility(View.GONE);
			String html = "<html><body><video width='100%' height='100%' controls preload='auto' autoplay='autoplay' type='video/mp4' src='" + 
					alarm.getRecordUrl()  + "' poster='" + alarm.getSnapUrl() + "'" + 
					">Your browser does not support the video tag.</video></body></html>";
			listItemView.video.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			M7Common.M7Debug(TAG, html);
		} else {
			listItemView.alert_video_container.setVisibility(View.GONE);
			listItemView.image.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Fetches the snapshot on a new thread and hands the result to a handler on the main looper.
	 * The alert is captured at call time, so the result is stored under that alert's id even if
	 * the list shifts before it arrives.
	 */
	private void loadImage(final int position) {
		final M7NotificationInfo alarm = listItems.get(position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 在主线程处理下载结果
				Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						// The result belongs to the alert it was fetched for, wherever the list
						// has moved it since.
						String aid = alarm.getAlertId();
						if (!listAlerts.containsKey(aid))
							return;
						// deal result
						if (msg.what == 0 && (msg.obj instanceof Bitmap)) {
							FileUtils.saveAlertImage((Bitmap) msg.obj,
									alarm.getCamId(),
									alarm.getAlertId());
							listAlerts.get(aid).bmp_downloaded = true;
						} else {
							listAlerts.get(aid).bmp_downloaded = false;
						}
						listAlerts.get(aid).bmp_downloading = false;
						// Clearing bmp_downloading and notifying triggers a rebind that shows the
						// outcome instead of the spinner.
						notifyDataSetChanged();
					}
				};
				// 发送消息
				Message msg = new Message();
				// Starts as failure; only a non-null bitmap switches it to 0, and an exception
				// keeps -1.
				msg.what = -1;
				try {
					// 获取网址内容
					Bitmap bmp = null;
					bmp = ApiClient.getNetBitmap(alarm.getSnapUrl());
					if (bmp != null) {
						msg.obj = bmp;
						// notice handler
						msg.what = 0;
					}
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Saves the alert's video or snapshot into the camera's download folder while the loading
	 * dialog shows, then reports through a main-thread handler. what 1 means success, 0 means
	 * failure with a message string, and -1 carries an AppException that shows its own toast.
	 */
	private void download(final int position) {
		boolean typeVideo = "video".equalsIgnoreCase(type);
		UIHelper.ShowLoadingDialog(context, "Downloading...", new Runnable() {
			@Override
			public void run() {
				// 在主线程显示下载结果
				Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1 || msg.what == 0) {
							M7Common.ShowMsg(context, msg.obj.toString());
						} else if (msg.what == -1) {
							((AppException) msg.obj).makeToast(context);
						}
					}
				};
				// 发送消息
				Message msg = new Message();
				// Each branch first puts its error text in msg.obj and replaces it only on
				// success, so a null bitmap or a failed video download is reported as that error
				// with what 0.
				msg.what = 0;
				boolean success = false;
				String path = null;
				try {
					final AlertsItem item = listAlerts.get(listItems
							.get(position).getAlertId());
					final M7NotificationInfo alarm = listItems.get(position);
					String download_path = AppContext.getAppContext()
							.getDownloadPath(alarm.getCamId(), typeVideo);
					M7Common.M7Debug(TAG, "download to " + download_path);
					if (typeVideo) {
						msg.obj = M7Common.readString(R.string.alert_download_video_error);
						// Files are named by alert id, e.g. <download path>/<alertId>.mp4 for
						// video and <alertId>.jpg for images, so downloading the same alert again
						// targets the same file name.
						path = download_path + File.separator + alarm.getAlertId() + ".mp4";
						success = ApiClient.downloadAlertVideo(path, alarm.getRecordUrl());
						if (success)
							msg.obj = M7Common.readString(R.string.alert_download_video_ok);
					} else {
						msg.obj = M7Common.readString(R.string.alert_download_image_error);
						path = download_path + File.separator + alarm.getAlertId() + ".jpg";
						Bitmap bmp = ApiClient.getNetBitmap(alarm.getSnapUrl());
						ByteArrayOutputStream baos = null;
						FileOutputStream fos = null;
						if (bmp != null) {
							try {
								baos = new ByteArrayOutputStream();
								// The decoded bitmap is re-encoded as JPEG at quality 100 in
								// memory before writing, so the saved file is a re-compression
								// rather than the server's original bytes.
								bmp.compress(Bitmap.CompressFormat.JPEG, 100,
										baos);
								byte[] array = baos.toByteArray();
								if (array != null) {
									fos = new FileOutputStream(new File(path));
									fos.write(array);
									msg.obj = M7Common.readString(R.string.alert_download_image_ok);
									success = true;
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								// Each stream is closed in its own try so a failure closing one
								// does not skip the other.
								if (baos != null) {
									try {
										baos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					if (success) {
						msg.what = 1; // 执行成功
						
						Uri uri = null;
						try {
							uri = Uri.parse("file://" + path);
							Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							scanFileIntent.setData(uri);
							context.sendBroadcast(scanFileIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (AppException e) {
					// An AppException from any call in the try replaces the message text with the
					// exception itself, which the handler turns into a toast.
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		});
	}
}
