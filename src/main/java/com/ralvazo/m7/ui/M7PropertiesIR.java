/*
 * Shows and edits a camera's infrared settings as two rows: a night-vision mode and an IR-cut
 * option. Both are read from the camera and written back to it. onCreateView sets up the title
 * bar, a new M7CameraConnection and both rows, then calls onRefresh. onRefresh queries the camera
 * inside the Runnable given to ShowLoadingDialog and posts the raw reply to _handler_properties as
 * what 1. That handler sets the model flags and the indexes nIRNightVision and nIRCutOption, which
 * the two selection handlers then change from dialogs. saveProperties turns the indexes back into
 * command strings, sends them, and posts the reply as what 2.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.TitleButtonClickListener;
import com.ralvazo.m7.ui.M7Title.ViewType;

import java.util.Locale;

public class M7PropertiesIR extends Fragment {
	private final static String TAG = "M7PropertiesIR";

	M7Title mTitle;
	M7CameraInfo camera;

	private TextView mIRNightVisionLabel, mIRNightVisionText;
	private LinearLayout mIRNightVisionLn;

	private TextView mIRCutOption;
	private LinearLayout mIRCutOptionLn;
	
	private M7CameraConnection connection;

	/**
	 * Chip family chosen during refresh: M7_CHIP_HX replies are read with getParamStringValue,
	 * M7_CHIP_HV replies with the XML helpers, and the save path branches the same way.
	 */
	int nChipType;
	/**
	 * Model string from getHXType, matched by prefix to set bDualLights, bShowSmartMode and
	 * bShowIRCutOnly; empty until a refresh logs in.
	 */
	String strHXType;
	boolean bDualLights;
	boolean bShowSmartMode;
	/**
	 * Set to false in the constructor and after that only ever set to true, so once a reply turns
	 * it on it stays on for this instance.
	 */
	boolean bShowIRCutOnly;

	/**
	 * Option lists are loaded through AppContext when the instance is built, so app resources must
	 * be reachable at construction time.
	 */
	private final String[] select_ir_night_vision = AppContext
			.getAppResources().getStringArray(R.array.select_ir_night_vision);
	private final String[] select_ir_night_vision2 = AppContext
			.getAppResources().getStringArray(R.array.select_ir_night_vision2);
	private final String[] select_ir_night_vision3 = AppContext
			.getAppResources().getStringArray(R.array.select_ir_night_vision3);
	private final String[] select_ir_cut_option = AppContext
			.getAppResources().getStringArray(R.array.select_ir_cut_option);	
	private final String[] select_ir_cut_option_hv = AppContext
			.getAppResources().getStringArray(R.array.select_ir_cut_option_hv);
	private final String[] select_ir_cut_option_hx_vb = AppContext
			.getAppResources().getStringArray(R.array.select_ir_cut_option_hx_vb);
	private final String[] select_ir_cut_option_dl = AppContext
			.getAppResources().getStringArray(R.array.select_ir_cut_option_dl);

	/**
	 * Receives a dialog choice as msg.what (index) and msg.obj (label text) and stores it in the
	 * owning fragment.
	 */
	private final Handler handler_select_ir_night_vision = new WeakHandler<M7PropertiesIR>(this) {
		@Override
		public void handleMessage(Message msg) {
			// The upper bound comes from the same flags that pick the dialog list, so an index
			// outside the list now in use is ignored.
			int max = select_ir_night_vision.length;
			if (bDualLights) {
				max = select_ir_night_vision3.length;
			} else if (nChipType == M7NB.M7_CHIP_HX && bShowSmartMode) {
				max = select_ir_night_vision2.length;
			}
			if (msg.what >= 0 && msg.what < max) {
				getOwner().nIRNightVision = msg.what;
				getOwner().mIRNightVisionText.setText(msg.obj.toString());
				// Changing the night-vision mode updates the IR-cut row's visibility at once,
				// before anything is saved.
				onChangeNightVision();
			}
		}
	};
	/**
	 * Index into the current night-vision list. Dual light: the lamp_mode 0, 1 or 2. Smart HX: 0
	 * auto, 1 smart ("user"), 2 colour ("close"). Plain HX: 0 on, 1 off. HV: 0 when ICREnable is
	 * non-zero, else 1.
	 */
	int nIRNightVision;

	private final Handler handler_select_ir_cut_option = new WeakHandler<M7PropertiesIR>(this) {
		@Override
		public void handleMessage(Message msg) {
			// Unlike the night-vision handler, this one leaves row visibility unchanged.
			int max = select_ir_cut_option.length;
			if (bDualLights) {
				max = select_ir_cut_option_dl.length;
			} else if (nChipType == M7NB.M7_CHIP_HV || bShowIRCutOnly) {
				max = select_ir_cut_option_hv.length;
			}			
			if (msg.what >= 0 && msg.what < max) {
				getOwner().nIRCutOption = msg.what;
				getOwner().mIRCutOption.setText(msg.obj.toString());
			}
		}
	};
	/**
	 * Dual light and IR-cut-only: 0 auto, 1 open, 2 close, with -1 meaning "user" in IR-cut-only.
	 * Plain HX: 0 or 1 from display_mode, sent as the ircutctrl mode. HV: ICRSwitch 0 to 2, sent
	 * unchanged.
	 */
	int nIRCutOption;

	public M7PropertiesIR() {
	}

	/**
	 * Starts in the HX, no-dual-light, no-smart state; refresh replaces these defaults with what
	 * the camera reports.
	 */
	public M7PropertiesIR(M7Title title, M7CameraInfo cam) {
		strHXType = "";
		bDualLights = false;
		bShowSmartMode = false;
		bShowIRCutOnly = false;
		mTitle = title;
		camera = cam;
		nChipType = M7NB.M7_CHIP_HX;
	}

	public void setCamera(M7CameraInfo cam) {
		camera = cam;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		M7Common.M7Debug(TAG, "onCreate");
		View view = inflater
				.inflate(R.layout.camera_properties_ir, container, false);

		// A fragment that the system makes again (e.g. after a rotation) through the empty
		// constructor has no title; it then only sees that it has no camera either.
		if (mTitle != null) {
			mTitle.SetTitle(R.string.properties_ir);
			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Refresh);
			mTitle.SetOnTitleButtonClickListener(new TitleButtonClickListener() {
				@Override
				public boolean onButtonClick(ButtonType btnType) {
					if (btnType == ButtonType.Back)
						((M7CameraSettings) getActivity())
								.SwitchFragment(ViewType.Properties);
					else if (btnType == ButtonType.Refresh)
						onRefresh();
					else if (btnType == ButtonType.Save)
						saveProperties();
					return true;
				}
			});
		}

		// init view
		if (camera == null) {
			M7Common.M7Debug(TAG, "camera is null, goto top activity");
			((BaseActivity) getActivity()).gotoTop();
			return view;
		}
		M7Common.M7Debug(TAG, "get data");
		// The connection must exist before onRefresh, and the views before the reply handler,
		// which writes into them.
		initConnection();
		M7Common.M7Debug(TAG, "initView");
		initView(view);
		M7Common.M7Debug(TAG, "initData");
		// init data
		onRefresh();
		M7Common.M7Debug(TAG, "onCreate finish");
		return view;
	}
	
	private void initConnection() {
		// Each view creation makes a new connection bound to the current camera, so a later
		// setCamera only takes effect after the view is rebuilt.
		connection = null;
		connection = new M7CameraConnection(getActivity(), true);
		connection.setGetP2PRtspUrl(false);
		connection.setCamera(camera, 0);		
	}

	private void onChangeNightVision() {
		// Visibility is only managed here for HX cameras; the HV and IR-cut-only branches of the
		// reply handler set it directly.
		if (nChipType != M7NB.M7_CHIP_HX) return;
		
		if (bDualLights) {
			// Dual light: the IR-cut row is shown only in lamp mode 0.
			if (nIRNightVision == 0)
				mIRCutOptionLn.setVisibility(View.VISIBLE);
			else
				mIRCutOptionLn.setVisibility(View.GONE);
		} else if (!bShowSmartMode) {
			// Plain HX: the row is shown only when night vision is off (index 1); with smart mode
			// it stays hidden.
			if (nIRNightVision != 0)
				mIRCutOptionLn.setVisibility(View.VISIBLE);
			else
				mIRCutOptionLn.setVisibility(View.GONE);
		} else {
			mIRCutOptionLn.setVisibility(View.GONE);
		}
	}

	private void initView(View view) {
		// IR Night Vision
		mIRNightVisionLabel = (TextView) view
				.findViewById(R.id.properties_ir_night_vision_label);
		mIRNightVisionText = (TextView) view
				.findViewById(R.id.properties_ir_night_vision_text);
		mIRCutOption = (TextView) view
				.findViewById(R.id.properties_ir_cut_option);

		mIRNightVisionLn = (LinearLayout) view
				.findViewById(R.id.properties_ir_night_vision_ln);
		mIRNightVisionLn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dual light uses the mode title and list 3. Otherwise smart HX uses list 2 and
				// all other cases use list 1, matching the handler's bounds.
				if (bDualLights)
					UIHelper.showSelectDialog(getActivity(),
							R.string.properties_ir_night_vision_mode,
							select_ir_night_vision3, nIRNightVision,
							handler_select_ir_night_vision);
				else
					UIHelper
							.showSelectDialog(
									getActivity(),
									R.string.properties_ir_night_vision,
									nChipType == M7NB.M7_CHIP_HX && bShowSmartMode ? select_ir_night_vision2
											: select_ir_night_vision,
									nIRNightVision,
									handler_select_ir_night_vision);
			}
		});

		mIRCutOptionLn = (LinearLayout) view
				.findViewById(R.id.properties_ir_cut_option_ln);
		// Hidden until a reply decides whether this camera shows it.
		mIRCutOptionLn.setVisibility(View.GONE);
		mIRCutOptionLn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dual light picks the dl list. Plain HX without IR-cut-only picks the full list.
				// Everything else picks the hv list, which the IR-cut-only reply codes 0, 1 and 2
				// index into.
				UIHelper
						.showSelectDialog(
								getActivity(),
								R.string.properties_ir_cut_option,
								bDualLights ? select_ir_cut_option_dl : nChipType == M7NB.M7_CHIP_HX && !bShowIRCutOnly ? select_ir_cut_option : select_ir_cut_option_hv,
								nIRCutOption, handler_select_ir_cut_option);
			}
		});
	}

	public void onRefresh() {
		// Buttons stay hidden until _handler_properties gets the reply and shows Save or Refresh
		// again.
		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {
			public void run() {
				Message msg = new Message();
				String result = "";

				// A failed login posts an empty reply, which the handler shows as a read error.
				if (!connection.loginCamera()) {
					M7Common.M7Debug(TAG, "login failed.");
					msg.what = 1;
					msg.obj = "";
					_handler_properties.sendMessage(msg);			
					return;
				}
				strHXType = connection.getHXType();
				// bDualLights is recomputed from the model prefixes on every refresh, before the
				// query, because it chooses which command is sent.
				bDualLights = strHXType
						.startsWith("MYM74K-HX-DL")
						|| strHXType.startsWith("MYM74MP-HX-DL")
						|| strHXType.startsWith("MYM75MP-HX-PTZ20X-DL")
						|| strHXType.startsWith("MYM74K-HX-PTZ20X-DL");
				int model = camera.getModel();
				// P2P cameras report the chip type directly. Other cameras are probed: an empty
				// reply to the HX query makes the code assume HV and retry with the XML query.
				if (model == M7CameraInfo.M7_TYPE_NB_P2P) {
					if (connection.testCameraConnection()) {
						nChipType = connection.getChipType();
						if (nChipType == M7NB.M7_CHIP_HX) {
							// Three commands are batched in one request. The extra ones supply
							// display_mode, softVersion and webVersion, which the reply handler
							// reads for plain HX cameras.
							String cmd = "/cgi-bin/hi3510/param.cgi?cmd=getinfrared&cmd=getimageattr&cmd=getserverinfo";
							if (bDualLights)
								cmd = "/cgi-bin/hi3510/param.cgi?cmd=getlampattrex&cmd=getinfrared";
							result = M7NB.QueryParam(cmd,
									camera, connection.getConnectionId(),
									connection.isUseIPForP2P());													
						} else {
							String cmd = "/cgi/camera_get?Channel=1&Group=ExposureInfo";
							result = M7NB.QueryParam(cmd,
									camera, connection.getConnectionId(),
									connection.isUseIPForP2P());
							// A non-200 XML result code is treated like no reply, so the handler
							// shows the read error.
							if (M7NB.GetXmlAttrInt(result, "result", "code", 0) != 200)
								result = "";
						}
					} else nChipType = M7NB.M7_CHIP_HX;
				} else {				
					String cmd = "/cgi-bin/hi3510/param.cgi?cmd=getinfrared&cmd=getimageattr&cmd=getserverinfo";
					if (bDualLights)
						cmd = "/cgi-bin/hi3510/param.cgi?cmd=getlampattrex&cmd=getinfrared";
					result = M7NB.QueryParam(cmd,
							camera, 0, false);
					if (StringUtils.isEmpty(result)) {
						nChipType = M7NB.M7_CHIP_HV;
						cmd = "/cgi/camera_get?Channel=1&Group=ExposureInfo";
						result = M7NB.QueryParam(cmd, camera,
								0, false);
						if (M7NB.GetXmlAttrInt(result, "result", "code", 0) != 200)
							result = "";
					} else nChipType = M7NB.M7_CHIP_HX;
				}
				M7Common.M7Debug(TAG, "getparam ok: " + result);
				M7Common.M7Debug(TAG, "start cleanup thread");
				if (connection != null)
					connection.cleanup();

				// Success and failure both post what 1; an empty obj is the only sign of failure.
				msg.what = 1;
				msg.obj = result;
				_handler_properties.sendMessage(msg);
			}
		});
	};

	private void saveProperties() {
		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {
			public void run() {
				Message msg = new Message();

				String result = "";

				// 1 when the first night-vision entry (on, or auto in smart mode) is chosen; it
				// selects the two-step infrared command below.
				int old_nIRCtr = nIRNightVision == 0 ? 1 : 0;
				// 1 only for the smart entry (index 1 in smart mode); it maps to infraredstat
				// "user".
				int old_nICRSwitch = bShowSmartMode && nIRNightVision == 1 ? 1 : 0;

				String cmd1 = "";
				String cmd2 = "";
				if (nChipType == M7NB.M7_CHIP_HX) {
					if (bDualLights) {
						// Indexes outside 0 to 2 are written as lamp mode 2. Example: index 1
						// gives lamp_mode=1; index 0 with IR-cut index 2 gives lamp_mode=0 and
						// infraredstat=close.
						int mode = 2;
						if (nIRNightVision >= 0 && nIRNightVision <= 2)
							mode = nIRNightVision;//switch to mode value on dual light			
						String ircut = "auto";
						if (nIRCutOption == 1) {
							ircut = "open";
						} else if (nIRCutOption == 2) {
							ircut = "close";
						}
						cmd1 = String.format(Locale.US, 
							"/cgi-bin/hi3510/param.cgi?cmd=setlampattrex&-lamp_mode=%d&cmd=setinfrared&-infraredstat=%s",
							mode, ircut);						
					} else if (bShowIRCutOnly) {
						String ircut = "close";
						// Reverses the refresh mapping: 0 auto, 1 open, -1 user, and anything
						// else, such as 2, close.
						if (nIRCutOption == 0) {
							ircut = "auto";
						} else if (nIRCutOption == 1) {
							ircut = "open";
						} else if (nIRCutOption == -1) {
							ircut = "user";
						}
						cmd1 = String.format(
								"/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=%s", 
								ircut);						
					} else {
						if (old_nIRCtr != 0) {
							// Night vision on: sends close and then auto in one request.
							cmd1 = "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=close&cmd=setinfrared&-infraredstat=auto";
						} else {
							String ircut = "close";
							// Inside this else branch old_nIRCtr is always 0, so ircut is never
							// "auto" here; it ends as "user" for the smart selection and "close"
							// otherwise.
							if (old_nIRCtr != 0) {
								ircut = "auto";
							} else if (old_nICRSwitch != 0) {
								ircut = "user";
							}
							cmd1 = String
									.format("/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=%s", 
									ircut);
						}					
						// Built in every plain HX case but only sent when night vision is not
						// index 0, smart mode is off and the first save returned text. Example:
						// IR-cut index 2 still gives -mode=1.
						cmd2 = String.format(Locale.US,
								"/cgi-bin/hi3510/param.cgi?cmd=ircutctrl&-mode=%d", 
								nIRCutOption == 0 ? 0 : 1);
					}										
				} else {
					// HV cameras get the ICRSwitch index unchanged, so 0 to 2 from the reply
					// round-trips.
					cmd1 = String
							.format(Locale.US, "/cgi/camera_set?Channel=1&Group=ExposureInfo&ICRSwitch=%d", 
							nIRCutOption);
				}

				if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
					// A failed login here is only logged; the connection test that follows decides
					// whether anything is sent.
					if (!connection.loginCamera()) {
						M7Common.M7Debug(TAG, "login failed.");
					}
					if (connection.testCameraConnection()) {
						if (nChipType == M7NB.M7_CHIP_HX) {
							result = M7NB.SaveParam(cmd1, camera, 
									connection.getConnectionId(),
									connection.isUseIPForP2P());
							M7Common.M7Debug(TAG, "setparam1 ok: " + result);								
							// When cmd2 is sent, its reply replaces cmd1's, so only the last reply
							// is judged.
							if (!bDualLights && !bShowIRCutOnly && !bShowSmartMode && 
								nIRNightVision != 0 && !StringUtils.isEmpty(result)) {
								result = M7NB.SaveParam(cmd2,
										camera, connection.getConnectionId(),
										connection.isUseIPForP2P());
								M7Common.M7Debug(TAG, "setparam2 ok: " + result);								
							}
						} else {
							// For non-HX chips the camera_set request is sent through QueryParam,
							// and its reply is checked as XML.
							result = M7NB.QueryParam(cmd1, camera,
									connection.getConnectionId(),
									connection.isUseIPForP2P());								
							M7Common.M7Debug(TAG, "setparam1 ok: " + result);								
						}
					}
				} else {
					if (nChipType == M7NB.M7_CHIP_HX) {
						result = M7NB.SaveParam(
								cmd1, camera, 0, false);
						M7Common.M7Debug(TAG, "setparam1 ok: " + result);								
						if (!bDualLights && !bShowIRCutOnly && !bShowSmartMode && 
							nIRNightVision != 0 && !StringUtils.isEmpty(result)) {
							result = M7NB.SaveParam(cmd2,
									camera, 0, false);
							M7Common.M7Debug(TAG, "setparam2 ok: " + result);								
						}
					} else {					
						result = M7NB.QueryParam(
								cmd1, camera, 0, false);									
						M7Common.M7Debug(TAG, "setparam1 ok: " + result);								
					}
				}
				
				M7Common.M7Debug(TAG, "start cleanup thread");
				if (connection != null)
					connection.cleanup();					
				// what 2 sends the reply down the save branch of _handler_properties, whatever its
				// content.
				msg.what = 2;
				msg.obj = result;
				_handler_properties.sendMessage(msg);
			}
		});
	}

	private Handler _handler_properties = new WeakHandler<M7PropertiesIR>(this) {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			String resp = (String) msg.obj;
			
			// Replies arriving after the fragment has left its activity, or while the activity is
			// finishing, are dropped so no views of a closing screen are touched.
			if (getOwner().getActivity() == null || getOwner().getActivity().isFinishing()) return;
			
			mTitle.HideButton(ButtonType.Progress);
			if (what == 1) { // get properties
				// An empty reply means login, connection or query failed; the else branch resets
				// the smart and dual-light flags and shows Refresh again.
				if (resp.length() > 0) {
					if (nChipType == M7NB.M7_CHIP_HX) {
						// infraredstat is read once and drives the night-vision row, the IR-cut
						// row, or both, depending on the branch.
						String flag = M7NB.getParamStringValue(resp, "infraredstat");
						if (bDualLights) {
							String dl_mode = M7NB.getParamStringValue(resp, "lamp_mode");
							getOwner().mIRNightVisionLabel.setText(R.string.properties_ir_night_vision_mode);
							// Any lamp_mode other than "0" or "1", including a missing one, shows
							// as intelligent with index 2.
							if ("0".equalsIgnoreCase(dl_mode)) {
								getOwner().nIRNightVision = 0;
								getOwner().mIRNightVisionText.setText(R.string.properties_ir_night_vision_mode_normal);
							} else if ("1".equalsIgnoreCase(dl_mode)) {
							    getOwner().nIRNightVision = 1;
								getOwner().mIRNightVisionText.setText(R.string.properties_ir_night_vision_mode_full_color);
							} else {
								getOwner().nIRNightVision = 2;
								getOwner().mIRNightVisionText.setText(R.string.properties_ir_night_vision_mode_intelligent);
							}
							if ("close".equalsIgnoreCase(flag)) {
								getOwner().nIRCutOption = 2;				
								getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_color);
							} else if ("open".equalsIgnoreCase(flag)) {
								getOwner().nIRCutOption = 1;				
								getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_black);
							} else {
								getOwner().nIRCutOption = 0;				
								getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_auto);
							}						
							onChangeNightVision();
						} else {
							// detect firmware version
							String strSoft = M7NB.getParamStringValue(resp, "softVersion");
							String strWeb = M7NB.getParamStringValue(resp, "webVersion");
							int camType = M7NB.getCamType(strSoft);
							// Smart mode turns on when the software version gives one of these
							// camera types and webVersion is at least 2.0.9, or when the model
							// prefix matches the list below.
							if ((camType == 32 || camType == 33 || 
								camType == 34) && 
								M7NB.versionLaterThan(strWeb, "2.0.9") >= 0) {
								bShowSmartMode = true;
							}
							
							if (strHXType.startsWith("MYM75MP-HX-VB") ||
								strHXType.startsWith("MYM71080i-A-WDR") ||
								strHXType.startsWith("MYM71080i-A-WDR22") ||
								strHXType.startsWith("MYM74K-HX")) {
								bShowSmartMode = true;
							} else {
								if (bShowSmartMode && (strHXType.startsWith("MYM71080i-A") && strHXType.endsWith("-MIC")) ||
									strHXType.startsWith("MYM71080i-A-PTZ20X") ||
									strHXType.startsWith("MYM75MP-HX") ||
									strHXType.startsWith("MYM71080i-AB")) {
									bShowIRCutOnly = true;
								}
							}
							
							String mode = M7NB.getParamStringValue(resp, "display_mode");
							// Plain HX with both rows: infraredstat sets night vision and
							// display_mode sets the IR-cut index. Example: with smart mode,
							// "close" gives index 2 and colour text.
							if (!bShowIRCutOnly) {
								if ("close".equalsIgnoreCase(flag)) {
									getOwner().nIRNightVision = bShowSmartMode ? 2 : 1;
									getOwner().mIRNightVisionText.setText(bShowSmartMode ? R.string.properties_ir_cut_option_color : R.string.properties_ir_night_vision_off);
								} else if ("user".equalsIgnoreCase(flag)) {
									getOwner().nIRNightVision = 1;
									getOwner().mIRNightVisionText.setText(R.string.properties_ir_cut_option_smart);
								} else {
									getOwner().nIRNightVision = 0;
									getOwner().mIRNightVisionText.setText(bShowSmartMode ? R.string.properties_ir_cut_option_auto : R.string.properties_ir_night_vision_on);
								}
								if ("0".equalsIgnoreCase(mode)) {
									getOwner().nIRCutOption = 0;				
									getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_black);
								} else {
									getOwner().nIRCutOption = 1;				
									getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_color);
								}
								onChangeNightVision();
							} else {
								// IR-cut-only models hide the night-vision row and show
								// infraredstat only on the IR-cut row, always visible.
								getOwner().mIRNightVisionLn.setVisibility(View.GONE);
								if ("close".equalsIgnoreCase(flag)) {
									getOwner().nIRCutOption = 2;				
									getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_color);
								} else if ("open".equalsIgnoreCase(flag)) {
									getOwner().nIRCutOption = 1;				
									getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_black);
								} else if ("user".equalsIgnoreCase(flag)) {
									// The list has no smart entry, so -1 keeps "user" for the save
									// and leaves no entry checked in the dialog.
									getOwner().nIRCutOption = -1;				
									getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_smart);
								} else {
									getOwner().nIRCutOption = 0;				
									getOwner().mIRCutOption.setText(R.string.properties_ir_cut_option_auto);
								}						
								getOwner().mIRCutOptionLn.setVisibility(View.VISIBLE);
							}
						}
					} else if (nChipType == M7NB.M7_CHIP_HV) {
						bShowSmartMode = false;
						// A missing ICREnable reads as 0, which maps to index 1; the night-vision
						// row is hidden for HV.
						int gray = M7NB.GetXmlValueInt(resp, "ICREnable", 0);
						if (gray == 0)
							getOwner().nIRNightVision = 1; // close
						else
							getOwner().nIRNightVision = 0; // open
						getOwner().mIRNightVisionText
								.setText(select_ir_night_vision[getOwner().nIRNightVision]);
						getOwner().mIRNightVisionLn.setVisibility(View.GONE);

						getOwner().nIRCutOption = M7NB.GetXmlValueInt(resp,
								"ICRSwitch", 0);
						if (getOwner().nIRCutOption < 0
								|| getOwner().nIRCutOption > 2)
							getOwner().nIRCutOption = 0;
						getOwner().mIRCutOption.setText(select_ir_cut_option_hv[getOwner().nIRCutOption]);
						getOwner().mIRCutOptionLn.setVisibility(View.VISIBLE);
					}
					// A parsed reply enables Save and hides Refresh until the next save outcome.
					mTitle.HideButton(ButtonType.Refresh);
					mTitle.ShowButton(ButtonType.Save);
				} else {
					bShowSmartMode = false;
					bDualLights = false;
					mTitle.ShowButton(ButtonType.Refresh);
					mTitle.HideButton(ButtonType.Save);
					UIHelper.ToastMessage(getActivity(),
							R.string.properties_err_getinfo);
				}
			} else { // save properties
				// Lower-casing lets the HX check find "[succeed]" whatever its case; an empty
				// reply goes straight to the error branch.
				if (resp.length() > 0)
					resp = resp.toLowerCase(Locale.US);
				// Success means an HX reply containing "[succeed]" or an XML result code of 200.
				// Example: an HX reply of "[Succeed]" passes after lower-casing.
				if (resp.length() <= 0
						|| !(nChipType == M7NB.M7_CHIP_HX && resp.indexOf("[succeed]") >= 0
								|| M7NB.GetXmlAttrInt(resp, "result",
										"code", 0) == 200)) {
					// After a failed save Refresh is offered instead of Save, so the user reloads
					// before trying again.
					mTitle.ShowButton(ButtonType.Refresh);
					mTitle.HideButton(ButtonType.Save);
					UIHelper.ToastMessage(getActivity(),
							R.string.properties_err_apply);
				} else {
					mTitle.HideButton(ButtonType.Refresh);
					mTitle.ShowButton(ButtonType.Save);
					UIHelper.ToastMessage(getActivity(),
							R.string.properties_suc_apply);
				}
			}
		}
	};
}
