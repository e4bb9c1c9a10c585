/*
 * Shows one camera channel's alerts for a single day, loaded page by page from the server, and
 * lets the user step between today and thirty days back. SetDate moves dtCurrent, rebuilds the
 * startDt/endDt window and calls onRefresh, which clears the list and calls loadAlerts. loadAlerts
 * fetches one page on a worker thread and hands the result to a main-looper Handler, which fills
 * lvAlertsData and then rebuilds or notifies the adapter. The data_loading flag is shared by the
 * date buttons, the receiver and loadAlerts so that one load runs at a time, and lastDt carries
 * the paging cursor from one page to the next. While today is shown and no load is running,
 * NotificationReceiver prepends live alerts that arrive through a private broadcast.
 */
package com.ralvazo.m7.ui;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.adapter.ListViewAlertsAdapter;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7JsonData;
import com.ralvazo.m7.data.M7NotificationInfo;
import com.ralvazo.m7.fcmpush.M7AlertMessagingService;
import com.ralvazo.m7.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M7Notifications extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Backing list handed to the adapter; the load handler, onRefresh and the receiver change it
	 * and then notify the adapter.
	 */
	private List<M7NotificationInfo> lvAlertsData = new ArrayList<M7NotificationInfo>();
	private XListView lvAlerts;
	private ListViewAlertsAdapter lvAlertsAdapter;
	private M7Title mTitle;
	private String camId;
	private String camName;
	private int channel;
	/**
	 * dtCurrent is the day on screen at local midnight, dtMax is today's midnight and dtMin is
	 * thirty days earlier; equality with dtMax is how "today" is detected.
	 */
	private Calendar dtCurrent;
	private Calendar dtMin;
	private Calendar dtMax;
	private TextView txtDate;
	private TextView txtTime;
	private ImageButton imgPrev;
	private ImageButton imgNext;
	private NotificationReceiver notificationReceiver;

	private String startDt;
	private String endDt;
	private String type;
	/**
	 * True from the moment loadAlerts starts a fetch until its handler has applied the result;
	 * blocks overlapping loads, date changes and live inserts in the meantime.
	 */
	private boolean data_loading = false;
	private final static String TAG = "M7Notifications";
	/**
	 * Alert time of the last item received; reset to empty on refresh, then passed to the API with
	 * each load-more.
	 */
	private String lastDt;

	private static final int MIN_DAY = -30;
	/**
	 * Page size requested from the server; a page this full means more may follow.
	 */
	private static final int pageSize = 20;
	LinearLayout mEmpty;
	TextView mNoAlerts;

	public String getCamId(){
		return camId;
	}

	public String getCamName(){
		return camName;
	}

	public int getChannel(){ return channel; }

	@Override
	public void onResume()
	{
		mTitle.HideButton(M7Title.ButtonType.All_But_Back);
		mTitle.ShowButton(M7Title.ButtonType.Back);
		if("video".equalsIgnoreCase(type)){
			mTitle.SetTitle(R.string.title_notifications_v);
		}else{
			mTitle.SetTitle(R.string.title_notifications);
		}

		// Restores the title buttons to match a load that may still be running from before the
		// pause.
		if (data_loading)
		{
			mTitle.ShowButton(M7Title.ButtonType.Progress);
			mTitle.HideButton(M7Title.ButtonType.Refresh);
		}
		else
		{
			mTitle.ShowButton(M7Title.ButtonType.Refresh);
			mTitle.HideButton(M7Title.ButtonType.Progress);
		}

		// Registered here and unregistered in onPause, so live alerts only arrive while the screen
		// is in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.m7.ui.action.m7alert");
		M7Event.registerPrivate(this, notificationReceiver, filter);

		// Resets the messaging service's alert count for this camera and channel, whose alerts are
		// now on screen.
		M7AlertMessagingService.ResetAlertCount(camId, channel);

		super.onResume();
	}

	@Override
	public void onPause()
	{
		unregisterReceiver(notificationReceiver);
		super.onPause();
	}

	/**
	 * Takes alerts pushed while the screen is visible; each alert travels as a Serializable extra
	 * under "alert".
	 */
	public class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            M7Common.M7Debug(TAG, "NotificationReceiver received");
			Bundle bundle = intent.getExtras();
			M7NotificationInfo notification = (M7NotificationInfo)bundle.getSerializable("alert");
			// only this camera channel's alerts, and on the video list only those with a video
			if(notification!=null && notification.getCamId().equals(camId) && notification.getChannel()==channel
					&& (!"video".equalsIgnoreCase(type) || notification.isVideo())){
				// only prepend live alerts while today's list is shown and idle
				if(dtCurrent.compareTo(dtMax)== 0 && !data_loading){
					mEmpty.setVisibility(View.GONE);
					notification.setCamName(camName);
					// Inserted at index 0 so the newest alert is on top; lastDt is left alone, so
					// load-more still continues from the last server item.
					lvAlertsData.add(0, notification);
					lvAlertsAdapter.notifyDataSetChanged();
					lvAlerts.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Moves the shown day by step days (0 re-applies it), updates the label and arrows, builds a
	 * one-day query window and reloads. Both window ends are formatted in GMT, so in a zone two
	 * hours ahead of GMT local midnight is sent as 22:00:00 on the previous calendar day.
	 */
	private void SetDate(int step){
		dtCurrent.add(Calendar.DATE, step);
		if(dtCurrent.compareTo(dtMax)==0){
			txtDate.setText(R.string.today);
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("E MMM d, yyyy", Locale.US);
			txtDate.setText(sdf.format(dtCurrent.getTime()));
		}

		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		sdf2.setTimeZone(TimeZone.getTimeZone("GMT00:00"));

		startDt = sdf2.format(dtCurrent.getTime());

		// The end is one local calendar day later, so on a daylight-saving change day the window
		// is 23 or 25 hours long.
		Calendar dtAfter = Calendar.getInstance();
		dtAfter.setTime(dtCurrent.getTime());
		dtAfter.add(Calendar.DATE, 1);
		endDt = sdf2.format(dtAfter.getTime());

		// The arrows hide at the bounds, which together with the data_loading check in their click
		// handlers keeps dtCurrent between dtMin and dtMax.
		if(dtCurrent.compareTo(dtMin)<=0){
			imgPrev.setVisibility(View.INVISIBLE);
		}else{
			imgPrev.setVisibility(View.VISIBLE);
		}

		if(dtCurrent.compareTo(dtMax)>=0){
			imgNext.setVisibility(View.INVISIBLE);
		}else{
			imgNext.setVisibility(View.VISIBLE);
		}

		M7Common.M7Debug(TAG, startDt +" - "+endDt);
		onRefresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
		// The intent extras must be present; loadAlerts later sends the user to the top activity
		// if camId or type is empty.
		camId = this.getIntent().getExtras().getString("camId");
		camName = this.getIntent().getExtras().getString("camName");
		type = this.getIntent().getExtras().getString("type");
		channel = this.getIntent().getExtras().getInt("channel");
        M7Common.M7Debug(TAG, "notification "+ camId);
		// Created here but registered only in onResume.
		notificationReceiver = new NotificationReceiver();

		// Has to run before SetDate(0), because loading immediately uses mTitle.
		initHeadView();

		// Truncated to local midnight so that compareTo against dtMax and dtMin matches exactly on
		// day boundaries.
		dtCurrent = Calendar.getInstance();
		dtCurrent.set(Calendar.HOUR_OF_DAY, 0);
		dtCurrent.set(Calendar.MINUTE, 0);
		dtCurrent.set(Calendar.SECOND, 0);
		dtCurrent.set(Calendar.MILLISECOND, 0);

		dtMax = Calendar.getInstance();
		dtMax.setTime(dtCurrent.getTime());

		dtMin = Calendar.getInstance();
		dtMin.setTime(dtCurrent.getTime());
		dtMin.add(Calendar.DATE, MIN_DAY);

		imgPrev = (ImageButton) findViewById(R.id.prev);
		imgPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!data_loading)
					SetDate(-1);
			}
		});

		imgNext = (ImageButton) findViewById(R.id.next);
		imgNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!data_loading)
					SetDate(1);
			}
		});

		txtDate = (TextView) findViewById(R.id.date);
		txtTime = (TextView) findViewById(R.id.time);
		lvAlerts = (XListView) findViewById(R.id.frame_listview_notifications);
		lvAlerts.setXListViewListener(this);
		lvAlerts.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Shows the hour of the topmost visible alert while scrolling; positions outside
				// lvAlertsData, such as the list footer, are skipped.
				int realIndex = firstVisibleItem;
				if(realIndex>=0 && realIndex < lvAlertsData.size()){
					M7NotificationInfo alert = lvAlertsData.get(realIndex);
					txtTime.setText(alert.getAlertHourLocal(M7Notifications.this));
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

		});

		mEmpty = (LinearLayout) this.findViewById(R.id.empty);
		mNoAlerts = (TextView) this.findViewById(R.id.no_alerts);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}


		// Loads today's alerts without moving the date.
		SetDate(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		M7Common.M7Debug(TAG, "onDestroy...");
		super.onDestroy();
		M7Common.M7Debug(TAG, "onDestroy finish");
	}

	/**
	 * Stops both list indicators and decides whether load-more stays on: complete turns it off,
	 * otherwise a refresh turns it on, and a failed load-more leaves it as it was. It then shows
	 * either the empty view or the list.
	 */
	private void onLoadFinish(boolean refresh, boolean complete){
		lvAlerts.stopRefresh();
		lvAlerts.stopLoadMore();

		if(refresh){
			lvAlerts.setRefreshTime();
		}
		if(complete){
			lvAlerts.setPullLoadEnable(false);
		}else if(refresh){
			lvAlerts.setPullLoadEnable(true);
		}

		if(lvAlertsData.isEmpty()){
			mEmpty.setVisibility(View.VISIBLE);
			lvAlerts.setVisibility(View.GONE);
		}else{
			mEmpty.setVisibility(View.GONE);
			lvAlerts.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh()
	{
		// Starts the current window over: the cursor is cleared and load-more stays off until the
		// first page shows that more may exist.
		lastDt = "";

		txtTime.setText("");
		lvAlerts.setPullLoadEnable(false);
		if(!lvAlertsData.isEmpty()){
			lvAlertsData.clear();
			lvAlertsAdapter.notifyDataSetChanged();
		}

		loadAlerts(true);
	}

	@Override
	public void onLoadMore()
	{
		loadAlerts(false);
	}

	/**
	 * Fetches one page off the main thread. On success the worker's Message carries the item count
	 * in what and the list in obj; on failure what is -1 and obj holds an AppException or a
	 * message String. isRefresh decides whether the handler replaces the list and rebuilds the
	 * adapter, or appends the page.
	 */
	private void loadAlerts(final boolean isRefresh)
	{

        M7Common.M7Debug(TAG, "loading alerts...");
		if(StringUtils.isEmpty(camId) || StringUtils.isEmpty(type)){
            M7Common.M7Debug(TAG, "camId or type is empty, goto top activity");
			gotoTop();
			return;
		}

		// A second call during a load, such as a Refresh tap, is dropped.
		if (data_loading)
			return;

		data_loading = true;

		mEmpty.setVisibility(View.GONE);

		mTitle.ShowButton(M7Title.ButtonType.Progress);
		mTitle.HideButton(M7Title.ButtonType.Refresh);
		M7Common.M7Debug(TAG, "loading "+isRefresh);

		new Thread(new Runnable(){
			@Override
			public void run() {

				// Built on the main looper so that the UI work below runs on the main thread, even
				// though the Handler is created on the worker.
				final Handler myHandler = new Handler(Looper.getMainLooper()){
					@Override
					public void handleMessage(Message msg){

						mTitle.HideButton(M7Title.ButtonType.Progress);
						mTitle.ShowButton(M7Title.ButtonType.Refresh);

						boolean complete = true;

						// Success path; an empty page on refresh shows the no-data text.
						if(msg.what >= 0 && msg.obj instanceof ArrayList){
							if(isRefresh){
								lvAlertsData.clear();
							}
							ArrayList<M7NotificationInfo> newdata = (ArrayList<M7NotificationInfo>) msg.obj;
							int nResult = newdata.size();

							if(nResult > 0){
								lvAlertsData.addAll(newdata);

								// the last alert's time is the paging cursor for the next load
								M7NotificationInfo last = newdata.get(nResult-1);
								lastDt = last.getAlertTimeStr();
							}else if(isRefresh){
								mEmpty.setVisibility(View.VISIBLE);
								mNoAlerts.setText(R.string.alert_load_nodata);
							}

							// With pageSize 20, a page of 20 keeps load-more available, while 19
							// ends paging.
							if(nResult>=pageSize){
								complete = false;
							}

						}else if(msg.what == -1){
							if(isRefresh){
								mEmpty.setVisibility(View.VISIBLE);
								mNoAlerts.setText(R.string.alert_load_error);
							}else{
								complete = false;
							}

							if(msg.obj instanceof AppException){
                                ((AppException)msg.obj).makeToast(M7Notifications.this);
							}else{
								if(msg.obj instanceof String) {
									UIHelper.ToastMessage(M7Notifications.this, msg.obj.toString());
								} else {
									UIHelper.ToastMessage(M7Notifications.this, R.string.alert_load_error);
								}
							}

						}else{
							complete = false;
						}

						// The adapter is first created by a completed refresh, always over the
						// same lvAlertsData list; a load-more only notifies it.
						if(isRefresh){
							lvAlertsAdapter = new ListViewAlertsAdapter(M7Notifications.this,
									type,
									lvAlertsData,
									R.layout.notification_item,
									R.layout.notification_item_large);
							lvAlerts.setAdapter(lvAlertsAdapter);
						}else{
							lvAlertsAdapter.notifyDataSetChanged();
						}

						onLoadFinish(isRefresh, complete);
						// Cleared last, once the list and adapter agree, so the next load or live
						// insert sees a settled list.
						data_loading = false;
					}
				};
				Message msg = new Message();
				try{
					List<M7NotificationInfo> lst = new ArrayList<M7NotificationInfo>();

					M7Common.M7Debug(TAG, "loading...");
					if(!StringUtils.isEmpty(camId)){
						lst = new ArrayList<M7NotificationInfo>();
						AppContext ac = AppContext.getAppContext();
						// The page number passed is always 1; what changes between loads is
						// lastDt.
						M7JsonData json = ApiClient.getAlerts(ac, camId, channel, type, lastDt, startDt, endDt, 1, pageSize);
						if(json!=null && json.result.success){
							JSONArray array;
							try {
								// Each alert needs camId, alertId, snapUrl and alertTimeStr, and a
								// missing key throws JSONException, which fails the whole page as
								// an AppException; recordUrl is optional.
								array = json.data.getJSONArray("alerts");

								if (array!=null && array.length()>0) {
									for (int j = 0; j < array.length(); j++) {
										JSONObject item = array.getJSONObject(j);

										M7NotificationInfo m7Alert = new M7NotificationInfo();
										m7Alert.setCamId(item.getString("camId"));
										m7Alert.setCamName(camName);
										m7Alert.setAlertId(item.getString("alertId"));

										m7Alert.setSnapUrl(item.getString("snapUrl"));
										if (item.has("recordUrl")) {
											m7Alert.setRecordUrl(item.getString("recordUrl"));
                                        }
										m7Alert.setAlertTime(item.getString("alertTimeStr"));

										lst.add(m7Alert);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								throw AppException.json(e);
							}
						}else{
							if(json!=null){
								throw AppException.msg(json.result.message);
							}else{
								throw AppException.msg(AppContext.getAppResources().getString(R.string.alert_load_error));
							}
						}
					}
                    M7Common.M7Debug(TAG, "loaded "+lst.size());
					msg.what = lst.size();
					msg.obj = lst;

				}catch(AppException ex){
					ex.printStackTrace();
					msg.what = -1;
					msg.obj = ex;
				}catch(Exception ex){
					msg.what = -1;
					msg.obj = AppContext.getAppResources().getString(R.string.alert_load_error);
				}
				// The success path and both caught failures end in this one send, which is what
				// clears data_loading.
				myHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Opens the alert detail screen with the alert as the "notification" extra.
	 */
	private void viewNotification(M7NotificationInfo n){
		Intent intent = new Intent(this, M7MDAlert.class);
		intent.putExtra("notification", n);
		startActivity(intent);
	}

	/**
	 * Puts the title fragment into the id_title container; Back finishes the activity and Refresh
	 * reloads the current day.
	 */
	private void initHeadView() {
		// Title
		mTitle = new M7Title();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		mTitle = new M7Title();
		mTitle.SetOnTitleButtonClickListener(new M7Title.TitleButtonClickListener(){
			@Override
			public boolean onButtonClick(M7Title.ButtonType button) {
				if(button == M7Title.ButtonType.Back){
					finish();
				}
				if(button == M7Title.ButtonType.Refresh){
					onRefresh();
				}
				return true;
			}});

		transaction.replace(R.id.id_title, mTitle);
		transaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean finished = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mTitle.clickBack();
		} else {
			finished = super.onKeyDown(keyCode, event);
		}
		return finished;
	}
}
