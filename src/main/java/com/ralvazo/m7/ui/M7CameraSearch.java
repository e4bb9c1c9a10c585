/*
 * Runs a broadcast search for cameras on the local network, lists what it finds, and turns a
 * chosen result into an add, setup, web-page or WiFi-settings action. search() is called by the
 * title bar's Refresh button and by onResume when the list is still empty. It shows a loading
 * dialog whose runnable calls M7CameraConnection.broadcastSearchCamera and posts the outcome to a
 * main-looper Handler, which refills the shared result list. Tapping a row, or the adapter's add
 * callback, builds an M7CameraInfo and opens M7CameraEdit; the setup callback opens M7SearchSetup.
 * onResume, onPause and search all use mTitle, which only the one-argument constructor sets.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.adapter.ListViewSearchResultAdapter;
import com.ralvazo.m7.adapter.ListViewSearchResultAdapter.ListViewSearchResultListener;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7CameraBroadcastInfo;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7CameraInfoView.Type;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.ViewType;

import java.util.ArrayList;
import java.util.Locale;

public class M7CameraSearch extends Fragment {
	private static final String TAG = "M7CameraSearch";
	
	private M7Title mTitle;
	private ListView lvSearchResult;
	private ListViewSearchResultAdapter lvSearchResultAdapter;
	/**
	 * Backing list handed to the adapter; the handler clears and refills this same instance so the
	 * adapter keeps seeing it, and its emptiness decides whether onResume searches.
	 */
	private ArrayList<M7CameraBroadcastInfo> lvSearchResultData = new ArrayList<M7CameraBroadcastInfo>();
	
	/**
	 * Registered in onResume and removed in onPause, so it only reacts while the fragment is
	 * shown; returns true to mark Refresh as handled and false for every other button.
	 */
	private M7Title.TitleButtonClickListener titleButtonClickListener = new M7Title.TitleButtonClickListener() {
		@Override
		public boolean onButtonClick(ButtonType buttonType) {
			M7Common.M7Debug(TAG, "search title " + buttonType);
	        switch (buttonType) {
	        case Refresh:
	        	search();
	        	return true;
	        default:
	        	break;
	        }
			return false;
		}
	};
	
	public M7CameraSearch() {
	}
	
	/**
	 * Supplies the shared title bar that onResume, onPause and search all call into.
	 */
	public M7CameraSearch(M7Title title) {
		mTitle = title;
	}
	
	@Override
	public void onPause() {
		M7Common.M7Debug(TAG, "M7CameraSearch onPause");
		mTitle.RemoveOnTitleButtonClickListener(titleButtonClickListener);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		M7Common.M7Debug(TAG, "M7CameraSearch onResume " + titleButtonClickListener);
		mTitle.SetTitle(R.string.title_search);
		// In search mode the title offers Back and Refresh; otherwise it offers Menu and Refresh.
		if (AppContext.getAppContext().isSearch()) {
			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Refresh);
		} else {
			mTitle.HideButton(ButtonType.All_But_Menu);
			mTitle.ShowButton(ButtonType.Menu);
			mTitle.ShowButton(ButtonType.Refresh);
		}
		
		mTitle.AddOnTitleButtonClickListener(titleButtonClickListener);
		
		// Searches automatically only when there are no results yet, so coming back to the
		// fragment keeps the previous list.
		if (lvSearchResultData.isEmpty()) {
			M7Common.M7Debug(TAG, "M7CameraSearch onResume search");
			search();
		}
		
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		M7Common.M7Debug(TAG, "M7CameraSearch onCreateView loading");
		final View view = inflater.inflate(R.layout.frame_search, container, false);
		
		M7Common.M7Debug(TAG, "M7CameraSearch onCreateView loaded");
		
		// The setup and add callbacks ignore a null camera; open and wifi use the camera directly.
		lvSearchResultAdapter = new ListViewSearchResultAdapter(getActivity(), lvSearchResultData,
				R.layout.search_item, new ListViewSearchResultListener() {
			@Override
			public void setup(M7CameraBroadcastInfo camera) {
				if (camera != null) {
					searchResultSetup(camera);
				}
			}

			@Override
			public void add(M7CameraBroadcastInfo camera) {
				if (camera != null) {
					searchResultAdd(camera);
				}
			}

			@Override
			public void open(M7CameraBroadcastInfo camera) {
				String address = String.format(Locale.US, "http://%s:%d/", camera.getIp_addr(), camera.getWeb_port());
				UIHelper.OpenUrl(getActivity(), address);
			}

			@Override
			public void wifi(M7CameraBroadcastInfo camera) {
				// Only cameras with mf 2 get the WiFi screen, and the cast means the hosting
				// activity must be Main.
				if (camera.getMf() == 2) {
					M7CameraInfo camInfo = new M7CameraInfo();
					camInfo.setIp(camera.getIp_addr());
					camInfo.setModel(camera.getMf());
					camInfo.setPort(camera.getWeb_port());
					camInfo.setRtsp(camera.getPort_no());
					((Main)getActivity()).SwitchFragment(ViewType.PropertiesWiFi, camInfo);
				}
			}
			
		});
		
		lvSearchResult = (ListView) view.findViewById(R.id.frame_listview_search);
		lvSearchResult.setAdapter(lvSearchResultAdapter);
		lvSearchResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// A row tap does the same as the adapter's add callback.
				final M7CameraBroadcastInfo cam = (M7CameraBroadcastInfo) lvSearchResult.getItemAtPosition(position);
		        searchResultAdd(cam);
			}
		});
		
		M7Common.M7Debug(TAG, "M7CameraSearch onCreateView end " + ((view == null) ? "err" : "ok"));
		return view;
	}
	
	public void search() {
		// Progress replaces Refresh until the handler swaps them back, which it does for every
		// message it receives.
		mTitle.ShowButton(ButtonType.Progress);
		mTitle.HideButton(ButtonType.Refresh);
		UIHelper.ShowLoadingDialog(getActivity(), "Searching...", new Runnable() {
			@Override
			public void run() {
				// Bound to the main looper so list and title updates run on the UI thread,
				// whichever thread runs this runnable.
				final Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						mTitle.HideButton(ButtonType.Progress);
						mTitle.ShowButton(ButtonType.Refresh);
						// what holds the result count with the list as obj; a count of 0 still
						// clears the old results, leaving an empty list.
						if (msg.what >= 0 && (msg.obj instanceof ArrayList)) {
							lvSearchResultData.clear();	// clear old result
							ArrayList<M7CameraBroadcastInfo> data = (ArrayList<M7CameraBroadcastInfo>) msg.obj;
							lvSearchResultData.addAll(data);
				        	lvSearchResultAdapter.notifyDataSetChanged();
				        } else if (msg.what == -1) {
				            if (msg.obj instanceof AppException) {
				            	((AppException) msg.obj).makeToast(getActivity());
				            } else {
				            	UIHelper.ToastMessage(getActivity(), msg.obj.toString());
				            }
				        }
					}
				};
				
				Message msg = new Message();
				try {
					M7Common.M7Debug(TAG, "searching...");
					ArrayList<M7CameraBroadcastInfo> lists = M7CameraConnection.broadcastSearchCamera();
					M7Common.M7Debug(TAG, "search " + lists.size());
					// The message code is the number of cameras found.
					msg.what = lists.size();
					if (msg.what >= 0) {
			            msg.obj = lists;
			        } else {
			        	msg.obj = AppContext.getAppResources().getString(R.string.camera_search_error);
			        }
				} catch (Exception e) {
					// Any failure of the search becomes code -1 with the resource error text,
					// which the handler shows as a toast.
					msg.what = -1;
		            msg.obj = AppContext.getAppResources().getString(R.string.camera_search_error);
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Hands the raw broadcast record to M7SearchSetup under the "camera" extra.
	 */
	private void searchResultSetup(M7CameraBroadcastInfo camera) {
		M7Common.M7Debug(TAG, "searchResultSetup");
		Intent intent = new Intent(getActivity(), M7SearchSetup.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	/**
	 * The model starts as mf and may be replaced below according to the camera kind.
	 */
	private void searchResultAdd(M7CameraBroadcastInfo camera) {
		M7CameraInfo camInfo = new M7CameraInfo();
		camInfo.setIp(camera.getIp_addr());
		camInfo.setModel(camera.getMf());
		
		M7Common.M7Debug(TAG, "mf: " + camera.getMf());
		// For mf 2 the web port becomes the port and port_no the RTSP port; the model is NB when
		// local data is in use, otherwise NB_P2P, which relies on the cam id.
		if (camera.getMf() == 2) {
			camInfo.setPort(camera.getWeb_port());
			camInfo.setRtsp(camera.getPort_no());
			camInfo.setCamId(camera.getCam_id());
			if (AppContext.getAppContext().isUseLocalData()) {
				camInfo.setModel(M7CameraInfo.M7_TYPE_NB);
				M7Common.M7Debug(TAG, "cam ip: " + camInfo.getIp());
			} else {
				camInfo.setModel(M7CameraInfo.M7_TYPE_NB_P2P);
				M7Common.M7Debug(TAG, "cam id: " + camInfo.getCamId());
			}
		} else {
			// Cameras other than mf 2 use port_no as their port.
			camInfo.setPort(camera.getPort_no());
			// Other cameras keep mf as their model unless their server type, and for DEV_TYPE_NT3511H
			// also their sub type, is in this list, in which case they become model 1.
			if ((camera.getServer_type() == M7Common.DEV_TYPE_NT3511H && ((camera.getSub_type() == 0x0E) || (camera.getSub_type() == 0x0F)))
					|| (camera.getServer_type() == M7Common.DEV_TYPE_HI3515)
					|| (camera.getServer_type() == M7Common.DEV_TYPE_HI3516)
					|| (camera.getServer_type() == M7Common.DEV_TYPE_HI3516C)
					|| (camera.getServer_type() == M7Common.DEV_TYPE_HI3518A)) {
				camInfo.setModel(M7CameraInfo.M7_TYPE_RALVAZO_HD);
			}
		}
		
		// M7CameraEdit receives the built camera and the Search type.
		Intent intent = new Intent(getActivity(), M7CameraEdit.class);
		intent.putExtra("type", Type.Search);
		intent.putExtra("camera", camInfo);
		startActivity(intent);
	}
}
