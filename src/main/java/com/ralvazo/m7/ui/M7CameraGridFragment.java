/*
 * Shows the stored cameras in a grid backed by CameraListAdapter. Cameras are read from M7Database
 * on a worker thread and handed back to the main looper. Loading progress travels as broadcasts
 * from actionLoadStart and actionLoadStop, and the receiver turns them into visibility changes of
 * the loading, reload and no-camera views. Taps, the context menu and the popup menu open viewer,
 * editor, SD card, properties or settings activities. A delete calls the API and broadcasts a
 * reload event, which onReceiveEvent handles by removing that camera. Worker threads push one
 * camera through setItemToUpdate, then block in await until the main thread has applied it.
 */
package com.ralvazo.m7.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.adapter.CameraListAdapter;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Database;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7Result;
import com.ralvazo.m7.widget.SherlockGridFragment;
import com.ralvazo.m7.widget.XListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class M7CameraGridFragment extends SherlockGridFragment {
	private static final String TAG = "M7CameraGrid";
	
	/**
	 * Message code that CameraListHandler turns into a call to updateItem on the main thread.
	 */
	protected static final int UPDATE_ITEM = 0;
	
	private XListView lvCameras;
	protected LinearLayout mLayoutFlipperLoading;
	protected LinearLayout mLayoutReload;
	protected ImageButton mBtnReload;
	protected GridView mGridView;
	protected TextView mLayoutNoCamera;
	/**
	 * Null when built with the no-arg constructor; onResume then leaves the title bar untouched.
	 */
	private M7Title mTitle;
	/**
	 * Holds the fragment through WeakHandler, so a message arriving after the fragment is
	 * collected does nothing.
	 */
	private Handler mHandler = new CameraListHandler(this);
	/**
	 * Written by setItemToUpdate on any thread and read by updateItem on the main thread. Only one
	 * pending item is kept, so a second call before the first is handled replaces it.
	 */
	protected M7CameraInfo mItemToUpdate;

	/**
	 * Two parties meet here: the worker thread blocked in await and updateItem on the main thread.
	 * Neither passes until both arrive.
	 */
	protected final CyclicBarrier mBarrier = new CyclicBarrier(2);

	/**
	 * Sent app-wide through the application context and handled by
	 * messageReceiverCameraListFragment to switch the loading, reload and no-camera views.
	 */
	protected static final String ACTION_LOAD_START = "com.ralvazo.m7.M7CameraGrid.LoadStart";
	protected static final String ACTION_LOAD_STOP = "com.ralvazo.m7.M7CameraGrid.LoadStop";

	private static final int LIST_STRETCH_MODE = GridView.STRETCH_COLUMN_WIDTH;
	/**
	 * Column width in dp for grid mode; updateViewMode converts it to pixels through
	 * UIHelper.convertDpToPx, as it does both spacings below.
	 */
	private static final int GRID_ITEM_WIDTH_DP = 160;
	private static final int GRID_HORIZONTAL_SPACING_DP = 10;
	private static final int GRID_VERTICAL_SPACING_DP = 10;
	
	private static final int GRID_STRETCH_MODE = GridView.STRETCH_COLUMN_WIDTH;
	
	private CameraListAdapter mCameraAdapter;
	/**
	 * First visible position saved in onPause and restored in onResume, so coming back keeps the
	 * scroll place; starts at 0.
	 */
	private int mGVFirstVisiblePos;
	
	public M7CameraGridFragment(){
		mTitle=null;
	}
	public M7CameraGridFragment(M7Title mTitle){
		this.mTitle=mTitle;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		M7Common.M7Debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The adapter is built in onCreate, not onCreateView, so its cameras outlive a recreated
		// view; onViewCreated then reloads only when it is empty.
		mCameraAdapter= new CameraListAdapter(getActivity(), this);
		setListAdapter(mCameraAdapter);
	}

	@Override
	public void onResume() {
		M7Common.M7Debug(TAG, "onResume");
		if (mTitle!=null){
			mTitle.SetTitle(R.string.title_list);
			mTitle.HideButton(M7Title.ButtonType.All_But_Menu);
			mTitle.ShowButton(M7Title.ButtonType.Add);
			mTitle.ShowButton(M7Title.ButtonType.Menu);
		}

		// mGridView is assigned in onCreateView, which runs before onResume, so it is set here.
		mGridView.setSelection(mGVFirstVisiblePos);
		M7Common.M7Debug(TAG, "grid item count: " + mCameraAdapter.getCount());
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.camera_grid, container, false);

		mLayoutFlipperLoading = (LinearLayout) root.findViewById(R.id.layout_flipper_loading);

		mLayoutReload = (LinearLayout) root.findViewById(R.id.layout_reload);
		mBtnReload = (ImageButton) root.findViewById(R.id.layout_reload_btn);
		// The reload button is shown after a failed load and simply runs the same load again.
		mBtnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCameras(false);
			}
		});
		mLayoutNoCamera = (TextView) root.findViewById(R.id.layout_no_camera);
		mGridView = (GridView)root.findViewById(android.R.id.list);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Long presses on grid items open the context menu handled by onContextItemSelected.
		registerForContextMenu(getGridView());
		IntentFilter filterCameraListFragment = new IntentFilter();
		filterCameraListFragment.addAction(ACTION_LOAD_START);
		filterCameraListFragment.addAction(ACTION_LOAD_STOP);
		// Registered with the view and unregistered in onDestroyView, so the view fields the
		// receiver touches exist whenever it runs.
		M7Event.registerPrivate(getActivity(), messageReceiverCameraListFragment,
				filterCameraListFragment);

		// An adapter still holding cameras from before the view was recreated is shown as is, with
		// no new read.
		if(mCameraAdapter.isEmpty()) {
			loadCameras(false);
		}
	}

	@Override
	public void onPause() {
		M7Common.M7Debug(TAG, "onPause");
		super.onPause();
		// Read after super so the position reflects the grid as it is left.
		mGVFirstVisiblePos = mGridView.getFirstVisiblePosition();
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(messageReceiverCameraListFragment);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resetting breaks the barrier, so a thread blocked in await gets BrokenBarrierException
		// instead of waiting forever.
		mBarrier.reset();
		mCameraAdapter.clear();
	}

	@Override
	public void onGridItemClick(GridView g, View v, int position, long id) {
		// Position comes straight from the grid, so it matches the adapter index.
		M7CameraInfo camera=(M7CameraInfo)getListAdapter().getItem(position);
		viewCamera(camera);
		super.onGridItemClick(g, v, position, id);
	}

	/**
	 * Sends load start, then reads the database on a new thread and posts one Message to a
	 * main-looper handler. On success what is the camera count and obj the list. On failure what
	 * is -1 and obj an AppException or an error string.
	 */
	private void loadCameras(final boolean isRefresh) {
		M7Common.M7Debug(TAG, "loading cameras...");
		
		actionLoadStart();

		new Thread(new Runnable() {
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// skip the result once the activity is finishing
					if(getActivity() != null && getActivity().isFinishing())
						return;
					
					// An empty list gives what 0 and still counts as success, so the stop
					// broadcast lets the receiver show the no-camera text.
					if(msg.what >= 0 && msg.obj instanceof ArrayList) {
						actionLoadStop(true);
						@SuppressWarnings("unchecked")
						ArrayList<M7CameraInfo>cameras=(ArrayList<M7CameraInfo>)msg.obj;
						// Clearing before addAll replaces the contents, so reloading never
						// duplicates cameras.
						mCameraAdapter.clear();
						mCameraAdapter.addAll(cameras);
						mCameraAdapter.notifyDataSetChanged();
					} else if (msg.what == -1) {
						actionLoadStop(false);
						// The toast depends on obj: an AppException shows its own toast, a String
						// is shown as text, anything else shows the generic load error.
						if(M7CameraGridFragment.this != null && M7CameraGridFragment.this.getActivity() != null) {
							if(msg.obj instanceof AppException)
								((AppException)msg.obj).makeToast(M7CameraGridFragment.this.getActivity());
							else if (msg.obj instanceof String)
								UIHelper.ToastMessage(getActivity(), msg.obj.toString());
							else
								UIHelper.ToastMessage(getActivity(), R.string.camera_load_error);
						}
					}
				}
			};

			@Override
			public void run() {
				Message msg = new Message();
				try {
					M7Common.M7Debug(TAG, "loading...");
					ArrayList<M7CameraInfo> cameras = M7Database.getInstance(AppContext.getAppContext()).get();
					
					M7Common.M7Debug(TAG, "loaded " + cameras.size());
					msg.what = cameras.size();
					msg.obj = cameras;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = AppContext.getAppResources().getString(R.string.camera_load_error);
				}
				// The handler is bound to the main looper, so its handleMessage and the adapter
				// changes run on the UI thread.
				handler.sendMessage(msg);
			}
		}).start();

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		int position = menuInfo.position;
		
		// Looks the item up through the grid registered for the context menu. The numeric ids 2 to
		// 7 here stand where the popup menu path uses the menu resource ids.
		final M7CameraInfo camera=(M7CameraInfo)getGridView().getItemAtPosition(position);

		// With no camera at that position the item is left to the superclass.
		if(camera==null){
			return super.onContextItemSelected(item);
		}

		if (item.getItemId() == 2) {
			viewCamera(camera);
		} else if (item.getItemId() == 3) {
			Intent intent=new Intent(getActivity(), M7CameraEdit.class);
			intent.putExtra("type", M7CameraInfoView.Type.Edit);
			intent.putExtra("camera", camera);
			startActivity(intent);
		} else if (item.getItemId() == 4) {
			// Deleting asks for confirmation first, then runs the API call inside the loading
			// dialog. The result is coded as what 1 for success, 0 for a refusal carrying the
			// server message, and -1 for an AppException.
			DialogInterface.OnClickListener okClickHandler=new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UIHelper.ShowLoadingDialog(getActivity(), "Deleting...", new Runnable() {
						@Override
						public void run() {
							final Handler handler = new Handler(Looper.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									if(msg.what==1){
										// Success only broadcasts a reload event carrying camId;
										// onReceiveEvent then removes that camera from the
										// adapter.
										M7Event.sendBroadcast(getActivity(), M7Event.EventType.reload, "camId", camera.getCamId());
									}else if(msg.what==0){
										UIHelper.ToastMessage(getActivity(), getString(R.string.camera_del_error)+msg.obj);
									}else if(msg.what==-1){
										((AppException)msg.obj).makeToast(getActivity());
									}
								}
							};
							
							Message msg=new Message();
							try{
								M7Result res=ApiClient.delCamera(AppContext.getAppContext(), camera.getCamId());
								if(res.success){
									msg.what=1;
									msg.obj=res;
								}else{
									msg.what=0;
									msg.obj=res.message;
								}
							}catch(AppException e){
								msg.what=-1;
								msg.obj=e;
							}
							handler.sendMessage(msg);
						}
					});					
				}
			};
			
			M7Common.ShowConfirm(getActivity(), AppContext.getAppResources().getString(R.string.camera_del_confirm), okClickHandler);
		} else if (item.getItemId() == 5) {
			String url=String.format(Locale.US, "http://%s:%d/", camera.getIp(), camera.getPort());
			UIHelper.OpenUrl(getActivity(), url);
		} else if (item.getItemId() == 6) {
			Intent intent=new Intent(getActivity(), M7SDCard.class);
			intent.putExtra("camera", camera);
			startActivity(intent);
		} else if (item.getItemId() == 7) {
			Intent intent=new Intent(getActivity(), M7Properties.class);
			intent.putExtra("camera", camera);
			startActivity(intent);
		}
		
		return super.onContextItemSelected(item);
	}

	private void viewCamera(M7CameraInfo camera) {
		M7Common.M7Debug(TAG, "viewCamera..." + camera.getIp() + "-" + camera.getP2pip());
		
		Intent intent=new Intent(getActivity(), M7CameraView.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}

	/**
	 * Dispatches on the eventType extra. A snapshot only redraws the grid. Audio and p2pip events
	 * update the adapter's copy at once, then save the change through the API on a worker thread,
	 * where a failure is only printed.
	 */
	public void onReceiveEvent(Intent intent) {
		M7Event.EventType evt=(M7Event.EventType)intent.getSerializableExtra("eventType");
		M7Common.M7Debug(TAG, "event received ... " + evt.name());
		if(evt==M7Event.EventType.snapshot){
			mCameraAdapter.notifyDataSetChanged();
		}else if(evt==M7Event.EventType.audio){
			final M7CameraInfo camera=(M7CameraInfo)intent.getSerializableExtra("camera");
			if(camera!=null){
				mCameraAdapter.update(camera);
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							ApiClient.updateCameraAudio(AppContext.getAppContext(), camera.getCamId(), camera.getAudio());	
						}catch(AppException e){
							e.printStackTrace();
						}
					}
				}).start();
			}
		}else if(evt==M7Event.EventType.p2pip){
			final M7CameraInfo camera=(M7CameraInfo)intent.getSerializableExtra("camera");
			if(camera!=null){
				mCameraAdapter.update(camera);
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							ApiClient.updateCameraIP(AppContext.getAppContext(), camera.getCamId(), camera.getP2pip(), camera.getPort(), camera.getRtsp());	
						}catch(AppException e){
							e.printStackTrace();
						}
					}
				}).start();
			}
		}else if(evt==M7Event.EventType.reload){
			// A camera extra wins over camId: it is updated in place, and camId is used for
			// removal only when no camera is attached.
			final M7CameraInfo camera=(M7CameraInfo)intent.getSerializableExtra("camera");
			String camId=(String)intent.getSerializableExtra("camId");
			if(camera!=null){
				mCameraAdapter.update(camera);
				// the list now holds at least this camera
				mLayoutNoCamera.setVisibility(View.GONE);
			}else if(camId!=null&&!camId.isEmpty()){
				mCameraAdapter.remove(camId);
				// A successful stop after a removal shows the no-camera layout once the list is empty.
				actionLoadStop(true);
			}
		}
	}

	private final BroadcastReceiver messageReceiverCameraListFragment = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			M7Common.M7Debug(TAG, "grid message action " + action);
			if (action.equalsIgnoreCase(ACTION_LOAD_START)) {
				mLayoutFlipperLoading.setVisibility(View.VISIBLE);
				mLayoutNoCamera.setVisibility(View.GONE);
				mLayoutReload.setVisibility(View.GONE);
			} else if (action.equalsIgnoreCase(ACTION_LOAD_STOP)) {
				mLayoutFlipperLoading.setVisibility(View.GONE);
				// A successful stop shows the no-camera text only when the list is empty, and hides
				// the reload button. A failed stop shows the reload button instead.
				if(intent.getBooleanExtra("success", false)){
					mLayoutNoCamera.setVisibility(mCameraAdapter.isEmpty() ? View.VISIBLE : View.GONE);
					mLayoutReload.setVisibility(View.GONE);
				}else{
					mLayoutNoCamera.setVisibility(View.GONE);
					mLayoutReload.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Applied only to the popup menu; it shows or hides the open and SD card entries by the
	 * camera's model.
	 */
	private void setContextMenuItems(Menu menu, M7CameraInfo camera) {
		// only models 2 and 3 offer the SD card entry; only model 2 can be opened in the browser
		if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
			if (camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
				menu.findItem(R.id.menu_camera_list_open).setVisible(true);
			} else {
				menu.findItem(R.id.menu_camera_list_open).setVisible(false);
			}
			menu.findItem(R.id.menu_camera_list_sdcard).setVisible(true);
		} else {
			menu.findItem(R.id.menu_camera_list_open).setVisible(false);
			menu.findItem(R.id.menu_camera_list_sdcard).setVisible(false);
		}
	}

	/**
	 * A null camera from the adapter at this position is ignored, so nothing starts.
	 */
	public void onView(int position) {
		M7CameraInfo camera=mCameraAdapter.getItem(position);
		
		if(camera==null){
			return; 
		}
		
		viewCamera(camera);
	}
	
	/**
	 * Opens the settings screen for a given camera; a null camera does nothing.
	 */
	public void onSettings(M7CameraInfo camera) {
		if(camera==null){
			return;
		}
		M7Common.M7Debug(TAG, "settingCamera..." + camera.getIp() + "-" + camera.getP2pip());
		
		Intent intent=new Intent(getActivity(), M7CameraSettings.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}

	@TargetApi(11)
	public void onContextPopupMenu(View view, final int position) {
		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenuInflater().inflate(R.menu.camera_list, popup.getMenu());
		
		M7CameraInfo camera=mCameraAdapter.getItem(position);
		
		setContextMenuItems(popup.getMenu(), camera);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return handleContextItemSelected(item, position);
			}
		});
		
		popup.show();
	}

	/**
	 * Returns true for each menu id it handles and false for unknown ids. A missing camera falls
	 * back to the superclass.
	 */
	private boolean handleContextItemSelected(MenuItem item, int position) {
		final M7CameraInfo camera=mCameraAdapter.getItem(position);
		
		if(camera==null){
			return super.onContextItemSelected(item);
		}

		switch (item.getItemId()) {
		case R.id.menu_camera_list_view:
			viewCamera(camera);
			break;
		case R.id.menu_camera_list_edit:
			Intent intent=new Intent(getActivity(), M7CameraEdit.class);
			intent.putExtra("type", M7CameraInfoView.Type.Edit);
			intent.putExtra("camera", camera);
			startActivity(intent);
			break;
		case R.id.menu_camera_list_delete:
			DialogInterface.OnClickListener okClickHandler=new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UIHelper.ShowLoadingDialog(getActivity(), "Deleting...", new Runnable() {
						@Override
						public void run() {
							final Handler handler = new Handler(Looper.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									if(msg.what==1){
										// Same coding as the context-menu delete: success
										// broadcasts a reload with camId, which removes the camera
										// from the adapter.
										M7Event.sendBroadcast(getActivity(), M7Event.EventType.reload, "camId", camera.getCamId());
									}else if(msg.what==0){
										UIHelper.ToastMessage(getActivity(), getString(R.string.camera_del_error)+msg.obj);
									}else if(msg.what==-1){
										((AppException)msg.obj).makeToast(getActivity());
									}
								}
							};
							
							Message msg=new Message();
							try{
								M7Result res=ApiClient.delCamera(AppContext.getAppContext(), camera.getCamId());
								if(res.success){
									msg.what=1;
									msg.obj=res;
								}else{
									msg.what=0;
									msg.obj=res.message;
								}
							}catch(AppException e){
								msg.what=-1;
								msg.obj=e;
							}
							handler.sendMessage(msg);
						}
					});					
				}
			};
			
			M7Common.ShowConfirm(getActivity(), AppContext.getAppResources().getString(R.string.camera_del_confirm), okClickHandler);
			break;
		case R.id.menu_camera_list_open:
			String url=String.format(Locale.US, "http://%s:%d/", camera.getIp(), camera.getPort());
			UIHelper.OpenUrl(getActivity(), url);
			break;
		case R.id.menu_camera_list_sdcard:
			Intent intent1=new Intent(getActivity(), M7SDCard.class);
			intent1.putExtra("camera", camera);
			startActivity(intent1);
			break;
		// In this popup path the settings entry opens M7CameraSettings, while the context-menu id
		// 7 opens M7Properties.
		case R.id.menu_camera_list_setting:
			Intent intent2=new Intent(getActivity(), M7CameraSettings.class); //update camera settings
			intent2.putExtra("camera", camera);
			startActivity(intent2);
			break;
		default:
			return false;
		}
		
		return true;
	}

	/**
	 * Static class, so the handler holds no strong reference to the fragment; getOwner returns
	 * null once it is gone.
	 */
	private static class CameraListHandler extends WeakHandler<M7CameraGridFragment> {
		public CameraListHandler(M7CameraGridFragment owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			M7CameraGridFragment owner = getOwner();
			if (owner == null)
				return;
			
			switch (msg.what) {
			case UPDATE_ITEM:
				owner.updateItem();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs on the main thread: it applies the pending camera, then meets the waiting thread at the
	 * barrier. Errors from a reset or broken barrier are swallowed so the main thread continues.
	 */
	private void updateItem() {
		mCameraAdapter.update(mItemToUpdate);
		
		try {
			mBarrier.await();
		} catch (InterruptedException | BrokenBarrierException e) {
		}
	}
	
	/**
	 * Callers set the item and then call await on their own thread. Calling await on the main
	 * thread would block the very thread that has to run updateItem, so the barrier would never
	 * trip.
	 */
	public void setItemToUpdate(M7CameraInfo item) {
		mItemToUpdate = item;
		mHandler.sendEmptyMessage(UPDATE_ITEM);
	}

	/**
	 * Blocks until updateItem reaches the barrier. It throws BrokenBarrierException if
	 * resetBarrier or onDestroy resets it first.
	 */
	public void await() throws InterruptedException, BrokenBarrierException {
		mBarrier.await();
	}
	
	/**
	 * Lets a caller release a thread stuck in await; that thread gets BrokenBarrierException.
	 */
	public void resetBarrier() {
		mBarrier.reset();
	}
	/**
	 * Static and sent through the application context, so loading can be signalled without a
	 * fragment reference.
	 */
	public static void actionLoadStart() {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD_START);
		AppContext.getAppContext().sendBroadcast(intent);
	}

	/**
	 * The receiver reads success with a default of false, so a stop without the extra counts as a
	 * failure.
	 */
	public static void actionLoadStop(boolean success) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD_STOP);
		intent.putExtra("success", success);
		AppContext.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Sets side padding from the screen metrics, then puts the grid in auto-fit grid mode or
	 * single-column list mode and tells the adapter which one.
	 */
	private void updateViewMode() {
		View root = getView();
		if(root == null || getActivity() == null) {
			Log.w(TAG, "Unable to setup the view");
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			
			// Width is divided by 20 in integers first. For 1080 px at density 2 this gives 54,
			// then 54 times 8 divided by 2 is 216, clamped to 20. For 320 px at density 0.75 it
			// gives 16 times 0.421875 divided by 2, which is 3.
			int padding_width = (int) (metrics.widthPixels / 20 * Math.pow(metrics.density, 3) / 2);

			padding_width = Math.max(0, Math.min(20, padding_width));
			mGridView.setPadding(padding_width, mGridView.getPaddingTop(),
					padding_width, mGridView.getPaddingBottom());
			// Grid mode fits as many columns as the 160 dp width allows and stretches them to fill
			// the row. List mode uses one stretched column.
			if(hasSpaceForGrid(root)) {
				M7Common.M7Debug(TAG, "Switching to grid mode");
				mGridView.setNumColumns(GridView.AUTO_FIT);
				mGridView.setStretchMode(GRID_STRETCH_MODE);
				mGridView.setHorizontalSpacing(UIHelper.convertDpToPx(GRID_HORIZONTAL_SPACING_DP));
				mGridView.setVerticalSpacing(UIHelper.convertDpToPx(GRID_VERTICAL_SPACING_DP));
				mGridView.setColumnWidth(UIHelper.convertDpToPx(GRID_ITEM_WIDTH_DP));
				mCameraAdapter.setListMode(false);
				M7Common.M7Debug(TAG, "grid padding is " + mGridView.getPaddingLeft() + " " + mGridView.getPaddingTop()
						+ " " + mGridView.getPaddingRight() + " " + mGridView.getPaddingBottom());
				M7Common.M7Debug(TAG, "grid width is " + mGridView.getWidth() + " screen width is "  + metrics.widthPixels + " col is " + mGridView.getNumColumns());

			} else {
				M7Common.M7Debug(TAG, "Switching to list mode");
				mGridView.setNumColumns(1);
				mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				mCameraAdapter.setListMode(true);
			}
		}
	}
	
	private boolean hasSpaceForGrid(View root) {
		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
}
