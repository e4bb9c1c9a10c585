/*
 * A settings menu for one camera. It shows or hides rows by camera model, by chip type and by
 * whether the user is view-only, and sends each click to another activity, to a sibling fragment
 * of the hosting M7CameraSettings activity, or to background work. Delete, the video-alert lookup,
 * the chip query and reboot are all handed to UIHelper.ShowLoadingDialog and report back to
 * Handlers bound to the main looper, mostly as Message what codes 1, 0 or -1. A reload broadcast
 * received through M7Event replaces the camera and reruns initData. initView must run before
 * initData, because initData dereferences the row fields that initView fills.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Database;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.M7Event.EventType;
import com.ralvazo.m7.common.M7Event.M7EventListener;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7JsonData;
import com.ralvazo.m7.data.M7Result;
import com.ralvazo.m7.ui.M7CameraInfoView.Type;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.TitleButtonClickListener;
import com.ralvazo.m7.ui.M7Title.ViewType;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M7Properties extends Fragment {
	private static final String TAG = "M7Properties";

	private M7Title mTitle;
	/**
	 * The click listeners read this field when they fire, not when they are attached, so replacing
	 * it through setCamera or a reload changes what later clicks act on.
	 */
	M7CameraInfo camera;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the listener below is live for the
	 * fragment's whole lifetime, not just while its view exists.
	 */
	private M7Event eventReceiver = new M7Event();
	private M7EventListener eventListener = new M7EventListener() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EventType eventType = (EventType) intent.getSerializableExtra("eventType");

			M7Common.M7Debug(TAG, "event received ... " + eventType.name());
			// Only reload is acted on; any other event type is just logged.
			if (eventType == EventType.reload) {
				M7CameraInfo cam = (M7CameraInfo) intent.getSerializableExtra("camera");
				if (cam != null) {
					// Storing a copy() and rerunning initData makes the row visibilities and
					// listeners follow the new camera data.
					M7Properties.this.camera = cam.copy();
					initData();
				} else {
					// A reload with no camera returns to Main; FLAG_ACTIVITY_CLEAR_TOP finishes
					// the activities above an existing Main in the task.
					Intent intent1 = new Intent(getActivity(), Main.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent1);					
				}
			}
		}
	};	

	/**
	 * The framework recreates fragments through this no-argument constructor. mTitle and camera
	 * then stay null, so the title is left untouched and initData falls through to gotoTop.
	 */
	public M7Properties() {
	}

	public M7Properties(M7Title title, M7CameraInfo camera) {
		mTitle = title;
		this.camera = camera;
	}
	
	/**
	 * Does not rerun initData, so rows keep their visibility until the next initData call; clicks
	 * use the new camera at once.
	 */
	public void setCamera(M7CameraInfo camera) {
		this.camera = camera;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		M7Common.M7Debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		eventReceiver.registerReceiver(getActivity(), eventListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		M7Common.M7Debug(TAG, "onCreate");
		View view = inflater.inflate(R.layout.camera_properties,
				container, false);

		// The title bar is set up only when the fragment was built with the two-argument
		// constructor.
		if (mTitle != null) {
			mTitle.SetTitle(R.string.title_settings);
			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			// Consumes only Back, finishing the host activity, which is cast to M7CameraSettings.
			// Returning false leaves other buttons to the caller.
			mTitle.SetOnTitleButtonClickListener(new TitleButtonClickListener() {
	
				@Override
				public boolean onButtonClick(ButtonType id) {
					if (id == ButtonType.Back) {
						((M7CameraSettings)getActivity()).finish();
						return true;
					}
					return false;
				}
				
			});
		}

		M7Common.M7Debug(TAG, "initView");
		// Must precede initData, which reads the row fields found here.
		initView(view);
		M7Common.M7Debug(TAG, "initData");
		initData();
		M7Common.M7Debug(TAG, "onCreate finish");
		
		return view;
	}

	@Override
	public void onDestroy() {
		eventReceiver.unregisterReceiver(getActivity());
		
		super.onDestroy();
	}
	
	/**
	 * Each row is a LinearLayout from camera_properties; initData decides its visibility, and most
	 * rows also get their click listener there.
	 */
	private LinearLayout properties_email_ll;
	private LinearLayout properties_md_ll;
	private LinearLayout properties_audio_ll;
	private LinearLayout properties_ir_ll;
	private LinearLayout properties_wifi_ll;
	private LinearLayout properties_reboot_ll;
	private LinearLayout properties_delete_ll;
	private LinearLayout properties_open_ll;
	private LinearLayout properties_edit_ll;
	private LinearLayout properties_sdcard_ll;
	private LinearLayout properties_alerts_ll;
	private LinearLayout properties_alerts_v_ll;

	private void initView(View view) {
		
		properties_email_ll = (LinearLayout)view.findViewById(R.id.properties_email_ll);
		properties_md_ll = (LinearLayout)view.findViewById(R.id.properties_md_ll);
		properties_audio_ll = (LinearLayout)view.findViewById(R.id.properties_audio_ll);
		properties_ir_ll = (LinearLayout)view.findViewById(R.id.properties_ir_ll);
		properties_wifi_ll = (LinearLayout)view.findViewById(R.id.properties_wifi_ll);
		properties_reboot_ll = (LinearLayout)view.findViewById(R.id.properties_reboot_ll);
		properties_delete_ll = (LinearLayout)view.findViewById(R.id.properties_delete_ll);
		properties_open_ll = (LinearLayout)view.findViewById(R.id.properties_open_ll);
		properties_open_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = String.format(Locale.US, "http://%s:%d/", camera.getIp(), camera.getPort());
				UIHelper.OpenUrl(getActivity(), url);
			}
		});
		properties_edit_ll = (LinearLayout)view.findViewById(R.id.properties_edit_ll);
		properties_edit_ll.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Opens the edit screen in Edit mode with the camera held at click time.
				Intent intent = new Intent(getActivity(), M7CameraEdit.class);
				intent.putExtra("type", Type.Edit);
				intent.putExtra("camera", camera);
				startActivity(intent);
			}
		});
		properties_sdcard_ll = (LinearLayout)view.findViewById(R.id.properties_sdcard_ll);
		properties_alerts_ll = (LinearLayout)view.findViewById(R.id.properties_alert_ll);
		
		properties_alerts_v_ll = (LinearLayout)view.findViewById(R.id.properties_alert_v_ll);
		
		properties_delete_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delete asks for confirmation first, then runs the database delete under a
				// loading dialog.
				M7Common.ShowConfirm(getActivity(), AppContext.getAppResources().getString(R.string.camera_del_confirm), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UIHelper.ShowLoadingDialog(getActivity(), "Deleting...", new Runnable() {
							@Override
							public void run() {
								// Maps the outcome: 1 broadcasts reload with the deleted camId, 0
								// toasts the error text followed by result.message, and -1 toasts
								// the caught AppException.
								Handler handler = new Handler(Looper.getMainLooper()) {
									@Override
									public void handleMessage(Message msg) {
										if(msg.what == 1) {
											M7Event.sendBroadcast(getActivity(), M7Event.EventType.reload, "camId", camera.getCamId());
										} else if (msg.what == 0) {
											UIHelper.ToastMessage(getActivity(), getString(R.string.camera_del_error) + msg.obj);
										} else if(msg.what == -1){
											((AppException)msg.obj).makeToast(getActivity());
										}
									}
								};
								Message msg = new Message();
								try {
									M7Database sql = M7Database.getInstance(AppContext
											.getAppContext());
									// A result with success false still returns normally, so its
									// message takes the what 0 path rather than the exception
									// path.
									M7Result result = sql.delete(camera.getCamId());
									if(result.success) {
										msg.what = 1;
										msg.obj = result;
									} else {
										msg.what = 0;
										msg.obj = result.message;
									}
								} catch (AppException e) {
									msg.what = -1;
									msg.obj = e;
								}
								handler.sendMessage(msg);
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Null camera leaves the screen through gotoTop. Models NB and NB_P2P show the device rows,
	 * then NB_P2P trims them by the stored chip type and NB by a live chip query. Every other
	 * model hides every row this method manages.
	 */
	private void initData() {
		if (camera == null) {
			M7Common.M7Debug(TAG, "camera is null, goto top activity");
			((BaseActivity)getActivity()).gotoTop();
			return;
		}

		if (camera.getModel() == M7CameraInfo.M7_TYPE_NB || camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
			properties_email_ll.setVisibility(View.VISIBLE);
			properties_md_ll.setVisibility(View.VISIBLE);
			properties_audio_ll.setVisibility(View.VISIBLE);
			properties_ir_ll.setVisibility(View.VISIBLE);
			properties_wifi_ll.setVisibility(View.VISIBLE);
			properties_reboot_ll.setVisibility(View.VISIBLE);
			properties_sdcard_ll.setVisibility(View.VISIBLE);
			
			// setOnClickListener replaces any earlier listener, so rerunning initData on reload
			// does not stack handlers.
			properties_sdcard_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), M7SDCard.class);
					intent.putExtra("camera", camera);
					startActivity(intent);					
				}
			});
			
			// Email, motion detection, audio, IR and WiFi rows each switch the host to a sibling
			// fragment, so the host must be M7CameraSettings.
			properties_email_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((M7CameraSettings)getActivity()).SwitchFragment(ViewType.PropertiesEmail);
				}
			});
		
			properties_md_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((M7CameraSettings)getActivity()).SwitchFragment(ViewType.PropertiesMD);
				}
			});
		
			properties_audio_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((M7CameraSettings)getActivity()).SwitchFragment(ViewType.PropertiesAudio);
				}
			});
			
			properties_ir_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((M7CameraSettings)getActivity()).SwitchFragment(ViewType.PropertiesIR);
				}
			});
		
			properties_wifi_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((M7CameraSettings)getActivity()).SwitchFragment(ViewType.PropertiesWiFi);
				}
			});
			
			properties_reboot_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reboot needs confirmation; the dialog is dismissed before reboot() shows its
					// own loading dialog.
					M7Common.ShowConfirm(getActivity(), AppContext.getAppResources().getString(R.string.setup_reboot_confirm), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							reboot();
						}
					});
				}
			});
			
			// View-only users lose the five configuration rows and reboot, but the SD card row
			// stays, as do edit and delete, which initData never touches.
			if (AppContext.getAppContext().isUserViewOnly()) {
				properties_email_ll.setVisibility(View.GONE);
				properties_md_ll.setVisibility(View.GONE);
				properties_audio_ll.setVisibility(View.GONE);
				properties_ir_ll.setVisibility(View.GONE);
				properties_wifi_ll.setVisibility(View.GONE);
				properties_reboot_ll.setVisibility(View.GONE);	
			}
			
			// Model NB_P2P has no direct web page, so the open row gives way to the two alert
			// rows.
			if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
				properties_open_ll.setVisibility(View.GONE);
				properties_alerts_ll.setVisibility(View.VISIBLE);
				properties_alerts_v_ll.setVisibility(View.VISIBLE);
				
				// Image alerts open directly without a server call.
				properties_alerts_ll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), M7Notifications.class);
						intent.putExtra("type", "image");
						intent.putExtra("camId", camera.getIp());
						intent.putExtra("camName", camera.getName());
						// Channels are passed one-based: stored channel 0 goes out as 1.
						intent.putExtra("channel", camera.getChannel() + 1);
						startActivity(intent);
					}
				});
				
				properties_alerts_v_ll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Video alerts first load the camera from the server to learn its cvr
						// value, which decides which screen opens.
						UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {
							@Override
							public void run() {
								Handler handler = new Handler(Looper.getMainLooper()) {
									@Override
									public void handleMessage(Message msg) {
										// A fragment that has left its activity (e.g. after a
										// rotation) has nothing to open the list from.
										if (getActivity() == null)
											return;
										if(msg.what == 1) {
											// msg.obj holds an Integer (the cvr value or 0), read
											// back through toString; cvr 0 opens the no-CVR
											// screen, and cvr 3 opens M7Notifications with type
											// "video".
											if (Integer.parseInt(msg.obj.toString()) == 0) {
												Intent intent = new Intent(getActivity(), M7NotificationsNoCVR.class);
												startActivity(intent);
											} else {
												Intent intent = new Intent(getActivity(), M7Notifications.class);
												intent.putExtra("type", "video");
												intent.putExtra("camId", camera.getIp());
												intent.putExtra("camName", camera.getName());
												intent.putExtra("channel", camera.getChannel() + 1);
												startActivity(intent);
											}
										} else if(msg.what == 0) {
											UIHelper.ToastMessage(getActivity(), msg.obj.toString());
										} else if(msg.what == -1) {
											((AppException)msg.obj).makeToast(getActivity());
										}
									}
								};

								Message msg = new Message();
								try {
									M7JsonData data = ApiClient.loadCamera(AppContext
											.getAppContext(), camera.getCamId());

									// A null reply and a reply with success false both end as what
									// 0, with a fixed text or the server message.
									if(data != null && data.result.success) {
										msg.what = 1;
										
										try {
											// {"cameras":[{"cvr":1}]} gives what 1 with obj 1;
											// {"cameras":[{}]} gives what 1 with obj 0;
											// {"cameras":[]} turns what to 0 with a "does not
											// exist" text.
											JSONArray cameras = data.data.getJSONArray("cameras");
											if (cameras.length() > 0) {	
										    	JSONObject jo = cameras.getJSONObject(0);
										    	if (jo.has("cvr")) {
										    		msg.obj = jo.getInt("cvr");
										    	} else {
										    		msg.obj = 0;
										    	}
							    			} else {
							    				msg.what = 0;
							    				msg.obj = "The camera does not exist.";
							    			}
											
										} catch (JSONException e) {
											e.printStackTrace();
											// The JSONException is rethrown as an AppException,
											// which the outer catch turns into what -1.
											throw AppException.json(e);	
										}
										
									} else {
										msg.what = 0;
										msg.obj = (data == null) ? "Failed to load camera." : data.result.message;
									}
								} catch (AppException e) {
									msg.what = -1;
									msg.obj = e;
								}
								handler.sendMessage(msg);
							}
						});
					}
				});
			
			
				// Chip types NVR, DY and AJ hide the five configuration rows. AJ keeps the SD card
				// and reboot rows, while NVR and DY hide both. So an AJ camera shows SD card,
				// reboot (unless view-only), both alert rows, edit and delete.
				if (camera.getChip_type() == M7NB.M7_CHIP_NVR || camera.getChip_type() == M7NB.M7_CHIP_DY || camera.getChip_type() == M7NB.M7_CHIP_AJ) {
					if (camera.getChip_type() != M7NB.M7_CHIP_AJ)
						properties_sdcard_ll.setVisibility(View.GONE);
					properties_email_ll.setVisibility(View.GONE);
					properties_md_ll.setVisibility(View.GONE);
					properties_audio_ll.setVisibility(View.GONE);
					properties_ir_ll.setVisibility(View.GONE);
					properties_wifi_ll.setVisibility(View.GONE);
					if (camera.getChip_type() == M7NB.M7_CHIP_NVR || camera.getChip_type() == M7NB.M7_CHIP_DY)
						properties_reboot_ll.setVisibility(View.GONE);	
				}
			} else {
				// Model NB keeps the open row only for users who are not view-only; alerts are
				// hidden for it.
				if (AppContext.getAppContext().isUserViewOnly()) {
					properties_open_ll.setVisibility(View.GONE);
				} else {
					properties_open_ll.setVisibility(View.VISIBLE);
				}
				properties_alerts_ll.setVisibility(View.GONE);
				properties_alerts_v_ll.setVisibility(View.GONE);
				
				// For model 2 the chip type comes from querying the camera itself, with a 500
				// timeout, rather than from the stored camera record. The query runs off the UI
				// thread, and the rows are hidden on it once the reply is in. If the query fails,
				// returns null or does not answer 200, ChipType stays 0 and no rows are hidden.
				UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {
					@Override
					public void run() {
						final String ret = M7NB.getParam(camera.getIp(), 
								camera.getPort(), 
								camera.getUid(),
								camera.getPwd(), 
								"/m7.html", 500);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								int ChipType = M7NB.M7_CHIP_UNKNOWN;
								if (ret != null) {	
									// The status line is matched as plain text anywhere in the
									// reply, for HTTP/1.1 or HTTP/1.0.
									if (ret.contains("HTTP/1.1 200 OK") || ret.contains("HTTP/1.0 200 OK")) {
										ChipType = M7NB.getParamIntValue(ret, "chip_type", M7NB.M7_CHIP_UNKNOWN);
										M7Common.M7Debug(TAG, "ChipType is: " + ChipType);
										if (ChipType == M7NB.M7_CHIP_NVR || ChipType == M7NB.M7_CHIP_DY || ChipType == M7NB.M7_CHIP_AJ) {
											// The SD card and reboot checks use the queried ChipType, so the rows
											// kept are those of the model 3 branch for the same chip.
											if (ChipType != M7NB.M7_CHIP_AJ)
												properties_sdcard_ll.setVisibility(View.GONE);
											properties_email_ll.setVisibility(View.GONE);
											properties_md_ll.setVisibility(View.GONE);
											properties_audio_ll.setVisibility(View.GONE);
											properties_ir_ll.setVisibility(View.GONE);
											properties_wifi_ll.setVisibility(View.GONE);
											if (ChipType == M7NB.M7_CHIP_NVR || ChipType == M7NB.M7_CHIP_DY)
												properties_reboot_ll.setVisibility(View.GONE);	
										}
									}
								}
							}
						});
					}
				});
			}
		} else {
			// Unsupported models show no device row; only edit and delete keep their layout
			// visibility.
			properties_open_ll.setVisibility(View.GONE);
			properties_sdcard_ll.setVisibility(View.GONE);
			properties_alerts_ll.setVisibility(View.GONE);
			properties_alerts_v_ll.setVisibility(View.GONE);
			
			properties_email_ll.setVisibility(View.GONE);
			properties_md_ll.setVisibility(View.GONE);
			properties_audio_ll.setVisibility(View.GONE);
			properties_ir_ll.setVisibility(View.GONE);
			properties_wifi_ll.setVisibility(View.GONE);
			properties_reboot_ll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Picks the reboot command by chip type, judges success by the reply format for that chip, and
	 * ends with a success or failure toast.
	 */
	private void reboot() {
		UIHelper.ShowLoadingDialog(getActivity(), "Rebooting...", new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						// Any what other than 1 counts as failure; this handler has no -1 case.
						if(msg.what == 1) {
							UIHelper.ToastMessage(getActivity(), R.string.setup_reboot_success);
						} else {
							UIHelper.ToastMessage(getActivity(), R.string.setup_reboot_failed);
						}
					}
				};
				Message msg = new Message();

				// XML stays empty unless a chip-specific check accepts the reply, and empty means
				// failure.
				String XML = "";
				// a failed login still reports failure, even if the reboot query answered
				boolean isOK = true;

				// Model NB_P2P learns the chip type through a camera connection: it logs in, tests
				// the link and then reads getChipType.
				if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
					int ChipType;
					M7CameraConnection cc = new M7CameraConnection(getActivity(), true);
	
					cc.setGetP2PRtspUrl(false);
					cc.setCamera(camera, 0);
					if (!cc.loginCamera()) {
						isOK = false;
						M7Common.M7Debug(TAG, "login failed.");
					}
					
					// If the connection test fails, no command is sent, XML stays empty and the
					// result is failure.
					if (cc.testCameraConnection()) {
						ChipType = cc.getChipType();
						
						// For HX any non-empty reply counts as success; no content check is made.
						if (ChipType == M7NB.M7_CHIP_HX) {
							XML = M7NB.QueryParam("/cgi-bin/hi3510/sysreboot.cgi", 
									camera, 
									cc.getConnectionId(),
									cc.isUseIPForP2P());
						} else if (ChipType == M7NB.M7_CHIP_HV) {
							String Query = M7NB.QueryParam("/cgi/sys_set?Group=Reboot", 
									camera, 
									cc.getConnectionId(),
									cc.isUseIPForP2P());
							// For HV the code attribute of the result element defaults to 0 when
							// missing, so only an explicit 200 keeps the reply.
							int Code = M7NB.GetXmlAttrInt(Query, "result", "code", 0);
							if (Code == 200)
								XML = Query;
						} else if (ChipType == M7NB.M7_CHIP_AJ) { 
							// AJ takes the encoded credentials in the query string, and its reboot
							// element must read "true" in any letter case.
							String Query = M7NB.QueryParam(String.format("/cgi-bin/reboot?username=%s&password=%s", 
									camera.getUid_enc(), 
									camera.getPwd_enc()), 
									camera,
									cc.getConnectionId(),
									cc.isUseIPForP2P());
							String Result = M7NB.GetXmlTypeValue(Query, "reboot", "");
							if ("true".equalsIgnoreCase(Result)) {
								XML = Query;
							}
						}
					}
					
					// The connection is cleaned up whether or not the test or the command
					// succeeded.
					cc.cleanup();
				} else {
					// Other models repeat the same m7.html chip query that initData makes, with
					// the same 500 timeout.
					String ret = M7NB.getParam(camera.getIp(), 
							camera.getPort(), 
							camera.getUid(),
							camera.getPwd(), 
							"/m7.html", 500);				
	
					int ChipType = M7NB.M7_CHIP_UNKNOWN;
					if (ret != null) {	
						if (ret.contains("HTTP/1.1 200 OK") || ret.contains("HTTP/1.0 200 OK")) {
							ChipType = M7NB.getParamIntValue(ret, "chip_type", M7NB.M7_CHIP_UNKNOWN);
							M7Common.M7Debug(TAG, "ChipType is: " + ChipType);					
						}
					}
					
					// AJ is judged by the reboot element and HV by code 200. Any other chip,
					// including unknown after a failed query, gets the hi3510 command, where any
					// non-empty reply counts as success.
					if (ChipType == M7NB.M7_CHIP_AJ) {
						XML = M7NB.QueryParam(String.format("/cgi-bin/reboot?username=%s&password=%s", 
								camera.getUid_enc(), 
								camera.getPwd_enc()), 
								camera, 0L, false);
						M7Common.M7Debug(TAG, "reboot: " + XML);
						String Result = M7NB.GetXmlTypeValue(XML, "reboot", "");
						if (!"true".equalsIgnoreCase(Result)) {
							XML = "";
						}
					} else if (ChipType == M7NB.M7_CHIP_HV) {
						String Query = M7NB.QueryParam("/cgi/sys_set?Group=Reboot", camera, 0L, false);
						int Code = M7NB.GetXmlAttrInt(Query, "result", "code", 0);
						if (Code == 200)
							XML = Query;
					} else
						XML = M7NB.QueryParam("/cgi-bin/hi3510/sysreboot.cgi", camera, 0L, false);
				}
				
				M7Common.M7Debug(TAG, "reboot result: " + XML);
				// Both must hold: a model NB_P2P camera whose login failed but whose HX command
				// returned text still reports failure (what 0).
				msg.what = (isOK && !StringUtils.isEmpty(XML)) ? 1 : 0;
				handler.sendMessage(msg);
			}
		});		
	}	
}
