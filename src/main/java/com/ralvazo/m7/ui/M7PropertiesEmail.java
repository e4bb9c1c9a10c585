/*
 * Loads a camera's SMTP alert-mail settings into an editable form, validates and writes them back,
 * and can make the camera send a test mail. Each network step runs in a Runnable given to
 * UIHelper.ShowLoadingDialog. When that step ends, it posts a Message to _handler_properties: what
 * is 1 for load, 2 for save and 3 for test, and obj holds the raw reply, with an empty string
 * meaning failure. nChipType is set while loading and picks one of two command forms: param.cgi
 * key=value when it is 71, and the /cgi/net_get or net_set XML form otherwise. Validation, the
 * encryption list, the save command and reply parsing all branch on it. For model 3 cameras a
 * M7CameraConnection is logged in, tested and cleaned up inside every task; other models pass
 * connection id 0 and false.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class M7PropertiesEmail extends Fragment {
	private final static String TAG = "M7PropertiesEmail";
	/**
	 * Shared title bar whose Back, Refresh, Save and Progress buttons drive the fragment; only the
	 * two-argument constructor assigns it.
	 */
	private M7Title mTitle;
	private EditText mSmtpServer;
	private EditText mSmtpServerPort;
	private TextView mEncryptType;
	private LinearLayout mEncryptTypeLn;
	private SwitchButton mAuthentication;
	private LinearLayout mAuthenticationUserLn;
	private EditText mAuthenticationUser;
	private LinearLayout mAuthenticationPwdLn;
	private EditText mAuthenticationPwd;
	private EditText mSender;
	private EditText mEmail_addr1;
	private EditText mEmail_addr2;
	private LinearLayout mEmail_addr3_ll;
	private EditText mEmail_addr3;
	private EditText mSubject;
	private EditText mMessage;
	private LinearLayout mTestLn;
	/**
	 * Non-null only when the camera model is 3; every background task logs in through it and calls
	 * cleanup when done.
	 */
	private M7CameraConnection connection;

	// 用于显示类别
	private final String[] select_encrypt = AppContext.getAppResources()
			.getStringArray(R.array.smtp_encrypt_type);
	/**
	 * Labels for the XML form; loaded indices are clamped to 0..1 for this list and to 0..3 for
	 * select_encrypt, and nEncryptType indexes whichever list is active.
	 */
	private final String[] select_encrypt_hv = AppContext.getAppResources()
			.getStringArray(R.array.smtp_encrypt_type_hv);

	// 当前选择的加密模式
	private int nEncryptType;

	/**
	 * When null, onCreateView sends the user to the top activity and no data is loaded.
	 */
	M7CameraInfo camera;
	/**
	 * 71 selects param.cgi commands and the three-recipient form; any other value selects the XML
	 * commands. A non-model-3 camera that answers only net_get gets 72. Written on the loading
	 * thread and read on the UI thread.
	 */
	private int nChipType;

	/**
	 * Starts with chip type 71, so the encryption dialog and checkInput have a form to use before
	 * the first load finishes.
	 */
	public M7PropertiesEmail(M7Title title, M7CameraInfo cam) {
		mTitle = title;
		camera = cam;
		//默认都去查看71的，防止chipType后面没有设置
		nChipType = M7NB.M7_CHIP_HX;
	}

	/**
	 * Leaves nChipType at 0, which the code treats as the XML form until a load sets it; camera
	 * can be supplied later through setCamera.
	 */
	public M7PropertiesEmail() {
		super();
	}
	
	public void setCamera(M7CameraInfo cam) {
        this.camera = cam;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 M7Common.M7Debug(TAG, "onCreate");
		View view = inflater.inflate(R.layout.camera_properties_email,
				container, false);
		// A fragment that the system makes again (e.g. after a rotation) through the empty
		// constructor has no title; it then only sees that it has no camera either.
		if (mTitle != null) {
			mTitle.SetTitle(R.string.properties_email);

			mTitle.HideButton(M7Title.ButtonType.All_But_Back);
			mTitle.ShowButton(M7Title.ButtonType.Back);
			mTitle.ShowButton(M7Title.ButtonType.Refresh);
			// Back returns to the properties list, Refresh reloads, and Save validates then writes;
			// returning true marks every click as handled.
			mTitle.SetOnTitleButtonClickListener(new M7Title.TitleButtonClickListener() {

				@Override
				public boolean onButtonClick(M7Title.ButtonType button) {
					if (button == M7Title.ButtonType.Back) {
						((M7CameraSettings) getActivity())
								.SwitchFragment(M7Title.ViewType.Properties);
					} else if (button == M7Title.ButtonType.Refresh) {
						onRefresh();
					} else if (button == M7Title.ButtonType.Save) {
						saveProperties();
					}
					return true;
				}
			});
		}
		if (camera == null) {
			M7Common.M7Debug(TAG, "camera is null, goto top activity");
			((BaseActivity) getActivity()).gotoTop();
			return view;
		}
		// Must run before onRefresh, because for model 3 the loading task dereferences connection.
		initConnection();
		M7Common.M7Debug(TAG, "initView");
		initView(view);
		M7Common.M7Debug(TAG, "initData");
		onRefresh();
		M7Common.M7Debug(TAG, "onCreate finish");
		return view;
	}
	
	/**
	 * Only model 3 gets a connection, bound to channel 0 with the P2P RTSP URL lookup turned off;
	 * for other models the field stays null and tasks skip cleanup.
	 */
	private void initConnection() {
        connection = null;
        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            connection = new M7CameraConnection(getActivity(), true);
            connection.setGetP2PRtspUrl(false);
            connection.setCamera(camera, 0);
        }
    }
	
	private void initView(View view) {
		mSmtpServer =  (EditText) view.findViewById(R.id.properties_md_email_server);
		mSmtpServerPort =  (EditText) view.findViewById(R.id.properties_md_email_port);
		mEncryptType = (TextView)view.findViewById(R.id.properties_md_email_encrypt);
		mEncryptTypeLn  = (LinearLayout) view.findViewById(R.id.properties_md_email_encrypt_type_ll);
		// Opens the list that matches nChipType with nEncryptType preselected; the choice comes
		// back through handler_select_encrypt_type.
		mEncryptTypeLn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showSelectDialog(getActivity(),
                        R.string.properties_md_email_encrypt,
                        nChipType == M7NB.M7_CHIP_HX ? select_encrypt : select_encrypt_hv,
                        nEncryptType, handler_select_encrypt_type);
            }
        });
		mAuthentication = (SwitchButton)view.findViewById(R.id.properties_md_email_auth);
		mAuthenticationUserLn = (LinearLayout) view.findViewById(R.id.properties_md_email_auth_user_ll);
		mAuthenticationUser = (EditText)view.findViewById(R.id.properties_md_email_auth_user);
		mAuthenticationPwdLn = (LinearLayout) view.findViewById(R.id.properties_md_email_auth_pwd_ll);
		mAuthenticationPwd = (EditText)view.findViewById(R.id.properties_md_email_auth_pwd);
		// Hiding the rows keeps their text, but both save forms leave the credentials out when the
		// switch is off.
		mAuthentication.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttnView, boolean isChecked) {
				if(isChecked){
					mAuthenticationUserLn.setVisibility(View.VISIBLE);
					mAuthenticationPwdLn.setVisibility(View.VISIBLE);
				}else{
					mAuthenticationUserLn.setVisibility(View.GONE);
					mAuthenticationPwdLn.setVisibility(View.GONE);
				}
			}});
		mSender = (EditText)view.findViewById(R.id.properties_md_email_sender);
		mEmail_addr1 =  (EditText) view.findViewById(R.id.properties_md_email_addr1);
		mEmail_addr2 =  (EditText) view.findViewById(R.id.properties_md_email_addr2);
		mEmail_addr3 =  (EditText) view.findViewById(R.id.properties_md_email_addr3);
		mEmail_addr3_ll = (LinearLayout)view.findViewById(R.id.properties_md_email_addr3_ll);
		mSubject = (EditText)view.findViewById(R.id.properties_md_email_subject);
		mMessage = (EditText)view.findViewById(R.id.properties_md_email_message);
		mTestLn = (LinearLayout)view.findViewById(R.id.properties_email_test_ll);
		// The test row is made visible only after a load that used the param.cgi form (chip 71).
		mTestLn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testEmail();
            }
        });
	}

	/**
	 * Hides Refresh and Save and shows Progress; they stay that way until the handler processes
	 * what == 1.
	 */
	public void onRefresh() {
		mTitle.HideButton(M7Title.ButtonType.Refresh);
		mTitle.HideButton(M7Title.ButtonType.Save);
		mTitle.ShowButton(M7Title.ButtonType.Progress);
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...",
				new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						String query = "";
						if(camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P){
							// A failed login is only logged; the reachability test alone decides
							// whether a query is sent.
							boolean bValidLogin = connection.loginCamera();
							if(!bValidLogin){
								 M7Common.M7Debug(TAG, "login failed.");
							}
							//判断是否能连接上
							boolean bConnect = connection.testCameraConnection();
							// When the camera is unreachable, the chip type is forced to 71 and
							// query stays empty, so the handler shows the failure layout.
							if(!bConnect){//连接不上则默认为71
								nChipType = M7NB.M7_CHIP_HX;
							}else{
								nChipType = connection.getChipType();
								if(nChipType == M7NB.M7_CHIP_HX){
									query = M7NB.QueryParam(
											"/cgi-bin/hi3510/param.cgi?cmd=getsmtpattr", camera, connection.getConnectionId(), connection.isUseIPForP2P());
								}else{
									query = M7NB.QueryParam(
											"/cgi/net_get?Group=SMTPInfo", camera, connection.getConnectionId(), connection.isUseIPForP2P());
									// The XML reply counts only with result code 200; for example
									// code 401 turns it into "", the same as no reply.
									int nError = M7NB.GetXmlAttrInt(query, "result", "code", 0);
									if (nError != 200) {
										query = "";
									}
								}
							}
						}else{							
							// Other models probe param.cgi first: any reply marks chip 71, and an
							// empty reply switches to net_get and marks 72.
							query = M7NB.QueryParam(
									"/cgi-bin/hi3510/param.cgi?cmd=getsmtpattr", camera, 0L, false);
							if(StringUtils.isEmpty(query)){
								nChipType = M7NB.M7_CHIP_HV;
								query = M7NB.QueryParam(
										"/cgi/net_get?Group=SMTPInfo", camera, 0L, false);
								int nError = M7NB.GetXmlAttrInt(query, "result", "code", 0);
								if (nError != 200) {
									query = "";
								}
							}else{
								nChipType = M7NB.M7_CHIP_HX;
							}
							
						}
						// 响应中含有邮箱密码，只记录长度
						M7Common.M7Debug(TAG, "getparam ok, length: " + query.length());
						M7Common.M7Debug(TAG, "start cleanup thread");
						// The connection is cleaned up after every task and logged in again by the
						// next one.
						if(connection != null)connection.cleanup();
						msg.what = 1;
						msg.obj = query;
						// The raw text goes to the UI thread; parsing happens there, based on
						// nChipType.
						_handler_properties.sendMessage(msg);
					}
				});
	}

	/**
	 * Shows a toast and returns false at the first bad field. Empty sender and recipient fields
	 * pass; only non-empty ones must satisfy isEmail. The third address and the subject are
	 * checked only for chip 71.
	 */
	private boolean checkInput(){		
		if (!StringUtils.isEmpty(mSender.getText()
				.toString())
				&& !StringUtils
						.isEmail(mSender.getText()
								.toString())) {
			UIHelper.ToastMessage(
					getActivity(),
					R.string.properties_md_email_sender_invalid);
			return false;
		}
		if (!StringUtils
				.isEmpty(mEmail_addr1
						.getText().toString())
				&& !StringUtils
						.isEmail(mEmail_addr1
								.getText()
								.toString())) {
			UIHelper.ToastMessage(
					getActivity(),
					R.string.properties_md_email_addr_invalid);
			return false;
		}
		if (!StringUtils
				.isEmpty(mEmail_addr2
						.getText().toString())
				&& !StringUtils
						.isEmail(mEmail_addr2
								.getText()
								.toString())) {
			UIHelper.ToastMessage(
					getActivity(),
					R.string.properties_md_email_addr_invalid);
			return false;
		}
		if(nChipType == M7NB.M7_CHIP_HX){//旧版本才有addr3					
			if (!StringUtils
					.isEmpty(mEmail_addr3
							.getText()
							.toString())
					&& !StringUtils
							.isEmail(mEmail_addr3
									.getText()
									.toString())) {
				UIHelper.ToastMessage(
						getActivity(),
						R.string.properties_md_email_addr_invalid);
				return false;
			}
			//对邮件主题进行检查
			if (StringUtils.isEmpty(mSubject
					.getText().toString().trim())) {
				UIHelper.ToastMessage(
						getActivity(),
						R.string.properties_md_email_subject_empty);
				return false;
			}
			// A chip 71 subject must be non-blank, free of : & = and a double quote, and made only
			// of characters 0x00 to 0x7F; for example "Motion: door" fails on the colon, and
			// "Alerté" fails the pattern.
			String subject = mSubject.getText().toString();
			//:&="
			if(subject.contains(":") || subject.contains("&") || subject.contains("=") || subject.contains("\"")){
				UIHelper.ToastMessage(
						getActivity(),
						R.string.properties_md_email_subject_invalid);
				return false;
			}
			Pattern pattern = Pattern.compile("([\\x00-\\x7F])*");
			if(!pattern.matcher(subject).matches()){
				UIHelper.ToastMessage(
						getActivity(),
						R.string.properties_md_email_subject_invalid);
				return false;
			}
		}
		return true;
	}
	
	// 用于显示目前选择的类别
	private final Handler handler_select_encrypt_type = new WeakHandler<M7PropertiesEmail>(
			this) {
		// msg.what carries the chosen index and msg.obj its label; an index outside the list for
		// the current chip type is ignored, which leaves the selection unchanged.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what >= 0 && msg.what < (nChipType == M7NB.M7_CHIP_HX? getOwner().select_encrypt.length : getOwner().select_encrypt_hv.length)) {
				getOwner().nEncryptType = msg.what;
				getOwner().mEncryptType.setText(msg.obj.toString());
			}
		}
	};
	
	/**
	 * URLEncoder form-encodes UTF-8, so a space becomes + and ';' becomes %3B; defVal is returned
	 * only if the encoding is reported unsupported.
	 */
	private String UrlEncode(String in, String defVal){
		String out;
		try {
			out = URLEncoder.encode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			out = defVal;
		}
		return out;
	}
	/**
	 * Validates on the UI thread, then builds and sends the command inside the loading task; the
	 * port text goes through Integer.parseInt, so a port that is not a number above 0 is refused
	 * here first.
	 */
	private void saveProperties() {
		if(!checkInput())return;
		if (StringUtils.toInt(mSmtpServerPort.getText().toString()) <= 0) {
			UIHelper.ToastMessage(getActivity(), R.string.properties_md_email_port_invalid);
			return;
		}
		
		mTitle.HideButton(M7Title.ButtonType.Refresh);
		mTitle.HideButton(M7Title.ButtonType.Save);
		mTitle.ShowButton(M7Title.ButtonType.Progress);
		UIHelper.ShowLoadingDialog(getActivity(), "Saving...", new Runnable() {
			@Override
			public void run() {
				String cmd = "";
				String query = "";
				Message msg = new Message();
				if(nChipType == M7NB.M7_CHIP_HX){					
					cmd = String
							.format(Locale.US, "/cgi-bin/hi3510/param.cgi?cmd=setsmtpattr"
									+ "&-ma_server=%s&-ma_from=%s&-ma_to=%s&-ma_subject=%s&-ma_text=%s&-ma_logintype=%d"
									+ "&-ma_username=%s&-ma_password=%s&-ma_port=%d&-ma_ssl=%d"
									+ "&cmd=setalarmsnapattr&-snap_chn=%s",
							UrlEncode(mSmtpServer.getText().toString(), ""),
							UrlEncode(mSender.getText().toString(), ""),
							UrlEncode(mEmail_addr1.getText().toString() + ";"
									+ mEmail_addr2.getText().toString() + ";"
									+ mEmail_addr3.getText().toString(), ""),
							UrlEncode(mSubject.getText().toString(), ""),
							UrlEncode(mMessage.getText().toString(), ""),
							mAuthentication.isChecked() ? 1 : 3,
							mAuthentication.isChecked() ? UrlEncode(mAuthenticationUser.getText()
									.toString(), "") : "",
							mAuthentication.isChecked() ? UrlEncode(mAuthenticationPwd.getText()
									.toString(), "") : "",
							Integer.parseInt(mSmtpServerPort.getText()
									.toString()),
							nEncryptType, "12");
				}else{
					// The SSL flag is 1 only for index 1, and the same test switches the port key;
					// index 1 with port 465 appends "&SMTPSSLPort=465". SMTPSnapShot is always 1,
					// and the credentials are appended only when authentication is on.
					StringBuilder sb = new StringBuilder();
					sb.append(String.format(Locale.US,
							"/cgi/net_set?Group=SMTPInfo&SMTPServerIP=%s&SMTPUseSSL=%d&SMTPSnapShot=1" +
							"&SMTPAuth=%d&FromMail=%s&ToMail=%s&CcMail=%s&Subject=%s&Text=%s", 
							UrlEncode(mSmtpServer.getText().toString(), ""), 
							(nEncryptType == 1) ? 1 : 0, 
							mAuthentication.isChecked() ? 1 : 0,
							UrlEncode(mSender.getText().toString(), ""),
							UrlEncode(mEmail_addr1.getText().toString(), ""),
							UrlEncode(mEmail_addr2.getText().toString(), ""),
							UrlEncode(mSubject.getText().toString(), ""), 
							UrlEncode(mMessage.getText().toString(), "")));
					sb.append((nEncryptType == 1) ? "&SMTPSSLPort=":"&SMTPPort=");
					sb.append(Integer.parseInt(mSmtpServerPort.getText().toString()));
					if(mAuthentication.isChecked()){
						sb.append(String.format("&SMTPUsername=%s&SMTPPassword=%s", UrlEncode(mAuthenticationUser.getText().toString(), ""), UrlEncode(mAuthenticationPwd.getText().toString(), "")));
					}
					cmd = sb.toString();
				}
				// 日志中隐藏密码
				String cmdLog = cmd.replaceAll("(?i)(password=)[^&]*", "$1***");
				// If the model 3 camera is unreachable, query stays empty and the handler reports
				// a failed apply. Chip 71 writes with SaveParam; the XML form sends its set URL
				// through QueryParam.
				if(camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P){
					boolean bValidLogin = connection.loginCamera();
					if(!bValidLogin){
						M7Common.M7Debug(TAG, "login failed.");
					}
					//判断是否能连接上
					boolean bConnect = connection.testCameraConnection();
					if(bConnect){
						M7Common.M7Debug(TAG, cmdLog);
						if(nChipType == M7NB.M7_CHIP_HX){
							query = M7NB.SaveParam(
									cmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
						}else{
							//新版本直接用query
							query = M7NB.QueryParam(cmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
						}
					}
				}
				
				else{							
					M7Common.M7Debug(TAG, cmdLog);
					if(nChipType == M7NB.M7_CHIP_HX){
						query = M7NB.SaveParam(cmd, camera, 0L, false);
					}else{
						query = M7NB.QueryParam(cmd, camera, 0L, false);
					}
					
					
				}
				M7Common.M7Debug(TAG, "setparam ok: " + query);
				M7Common.M7Debug(TAG, "start cleanup thread");
				if(connection != null)connection.cleanup();
				// Code 2 tells the handler to judge the reply as a write result.
				msg.what = 2;
				msg.obj = query;
				_handler_properties.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Validates first. It then rewrites only ma_to and ma_subject with setsmtpattr, and runs
	 * testsmtp only if that write replies with "[succeed]". Both commands use the param.cgi form
	 * whatever the chip type.
	 */
	private void testEmail() {
		if (!checkInput()) {
			return;
		}
		mTitle.HideButton(M7Title.ButtonType.Refresh);
		mTitle.HideButton(M7Title.ButtonType.Save);
		mTitle.ShowButton(M7Title.ButtonType.Progress);
		UIHelper.ShowLoadingDialog(getActivity(), "Testing...",
				new Runnable() {
					@Override
					public void run() {
						String result = "";
						Message msg = new Message();

						String email_addr = "";
						try {
							email_addr = URLEncoder.encode(
									mEmail_addr1.getText().toString() + ";"
											+ mEmail_addr2.getText().toString()
											+ ";"
											+ mEmail_addr3.getText().toString(),
									"UTF-8");
						} catch (UnsupportedEncodingException e1) {
							email_addr = "";
						}
						
						// Already percent-encoded, because it goes into the URL unchanged when
						// encoding the real subject throws.
						String email_subject = "Motion%20Alert%20Notification";
						try {
							email_subject = URLEncoder.encode(mSubject.getText().toString(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							email_subject = "Motion%20Alert%20Notification";
						}
						String cmd = String.format("/cgi-bin/hi3510/param.cgi?cmd=setsmtpattr"
										+ "&-ma_to=%s&-ma_subject=%s", 
										email_addr,email_subject);

						if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
							boolean bValidLogin = connection.loginCamera();
							if (!bValidLogin) {
								M7Common.M7Debug(TAG, "login failed.");
							}
							// 判断是否能连接上
							boolean bConnect = connection.testCameraConnection();
							if (bConnect) {
								result = M7NB.SaveParam(
										cmd,camera, connection.getConnectionId(),
										connection.isUseIPForP2P());
							}
						} else {
							result = M7NB.SaveParam(cmd, camera, 0L, false);
						}
						// Lowercasing lets a reply written as "[SUCCEED]" still match the check
						// below.
						if(result.length() > 0){
							result = result.toLowerCase(Locale.US);
						}
						M7Common.M7Debug(TAG, "test email ok: " + result);
						// If the write lacks the marker, result becomes "" and the handler shows
						// the generic test failure; otherwise result is replaced by the testsmtp
						// reply, for which 70000 is passed as the extra QueryParam argument.
						if(result.length() > 0){
							int nStartIndex = result.indexOf("[succeed]");
							if(nStartIndex >= 0){
								String cmd_test = "/cgi-bin/hi3510/param.cgi?cmd=testsmtp";
								if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
									result = M7NB.QueryParam(cmd_test, camera, connection.getConnectionId(), 70000, connection.isUseIPForP2P());
								}else{
									result = M7NB.QueryParam(cmd_test, camera, 0L, 70000, false);
								}
							}else{
								result = "";
							}
						}
						M7Common.M7Debug(TAG, "test email result ok: " + result);
						M7Common.M7Debug(TAG, "start cleanup thread");
						if (connection != null)
							connection.cleanup();
						// Code 3 makes the handler read a numeric result from the testsmtp reply.
						msg.what = 3;
						msg.obj = result;
						_handler_properties.sendMessage(msg);
					}
				});
	}
		
	/**
	 * Runs on the UI thread; it drops the message if the fragment has left its activity or the
	 * activity is finishing, and otherwise always removes the Progress indicator first.
	 */
	private Handler _handler_properties = new WeakHandler<M7PropertiesEmail>(this) {
		@Override
		public void handleMessage(Message msg) {
				int nCmd = msg.what;
				String szRet = (String)(msg.obj);
				if(getOwner().getActivity() == null || getOwner().getActivity().isFinishing())
					return;
				
				mTitle.HideButton(M7Title.ButtonType.Progress);
				if(nCmd == 1) {//get
					if(szRet.length() > 0){//具有通过网络访问到相机的权限
						// For chip 71, an ma_ssl outside 0..3 falls back to 0. A missing
						// ma_logintype defaults to 3, which means authentication off; any other
						// value turns it on.
						if(nChipType == M7NB.M7_CHIP_HX){
							getOwner().mSmtpServer.setText(M7NB.getParamStringValue(szRet,
									"ma_server"));
							getOwner().mSmtpServerPort.setText(M7NB.getParamStringValue(szRet,
									"ma_port"));
							getOwner().nEncryptType = M7NB.getParamIntValue(szRet, "ma_ssl", 0);
							if(getOwner().nEncryptType < 0 || getOwner().nEncryptType > 3){
								getOwner().nEncryptType = 0;
							}
							getOwner().mEncryptType.setText(select_encrypt[getOwner().nEncryptType]);
							boolean chk = M7NB.getParamIntValue(szRet, "ma_logintype", 3) != 3;
							getOwner().mAuthentication.setChecked(chk);
							getOwner().mAuthenticationUserLn.setVisibility(chk ? View.VISIBLE : View.GONE);
							getOwner().mAuthenticationPwdLn.setVisibility(chk ? View.VISIBLE : View.GONE);
							getOwner().mAuthenticationUser.setText(M7NB.getParamStringValue(szRet,
									"ma_username"));
							getOwner().mAuthenticationPwd.setText(M7NB.getParamStringValue(szRet,
									"ma_password"));
							getOwner().mSender.setText(M7NB.getParamStringValue(szRet,
									"ma_from"));
							getOwner().mEmail_addr3_ll.setVisibility(View.VISIBLE);
							String mail = M7NB.getParamStringValue(szRet,
										"ma_to");
							String[] szs = mail.split(";");
							if (szs.length > 0) {
								getOwner().mEmail_addr1.setText(szs[0]);
							}
							if (szs.length > 1) {
								getOwner().mEmail_addr2.setText(szs[1]);
							}
							if (szs.length > 2) {
								getOwner().mEmail_addr3.setText(szs[2]);
							}
							getOwner().mSubject
							.setText(M7NB.getParamStringValue(szRet, "ma_subject"));
							getOwner().mMessage
							.setText(M7NB.getParamStringValue(szRet, "ma_text"));
							//测试
							mTestLn.setVisibility(View.VISIBLE);
						}else{
							// For the XML form, SMTPUseSSL outside 0..1 falls back to 0, and that
							// index picks which port tag to read. SMTPAuth must equal exactly 1
							// for authentication to be on. The third address row and the test row
							// are hidden.
							getOwner().mSmtpServer.setText(M7NB.GetXmlValue(szRet,
									"SMTPServerIP"));
							getOwner().nEncryptType = M7NB.GetXmlValueInt(szRet, "SMTPUseSSL", 0);
							if(getOwner().nEncryptType < 0 || getOwner().nEncryptType > 1){
								getOwner().nEncryptType = 0;
							}
							getOwner().mEncryptType.setText(select_encrypt_hv[getOwner().nEncryptType]);
							getOwner().mSmtpServerPort.setText(M7NB.GetXmlTypeValue(szRet, getOwner().nEncryptType == 1? "SMTPSSLPort": "SMTPPort", "int"));
							boolean chk = M7NB.GetXmlValueInt(szRet, "SMTPAuth", 0) == 1;
							getOwner().mAuthentication.setChecked(chk);
							getOwner().mAuthenticationUserLn.setVisibility(chk ? View.VISIBLE : View.GONE);
							getOwner().mAuthenticationPwdLn.setVisibility(chk ? View.VISIBLE : View.GONE);
							getOwner().mAuthenticationUser.setText(M7NB.GetXmlValue(szRet,
									"SMTPUsername"));
							getOwner().mAuthenticationPwd.setText(M7NB.GetXmlValue(szRet,
									"SMTPPassword"));
							getOwner().mSender.setText(M7NB.GetXmlValue(szRet,
									"FromMail"));
							getOwner().mEmail_addr1.setText(M7NB.GetXmlValue(szRet,
									"ToMail"));
							getOwner().mEmail_addr2.setText(M7NB.GetXmlValue(szRet,
									"CcMail"));
							getOwner().mEmail_addr3_ll.setVisibility(View.GONE);
							getOwner().mSubject
							.setText(M7NB.GetXmlValue(szRet, "Subject"));
							getOwner().mMessage
							.setText(M7NB.GetXmlValue(szRet, "Text"));

							mTestLn.setVisibility(View.GONE);
						}
						// A successful load swaps Refresh for Save, so a write is offered only
						// after the fields hold camera data.
						mTitle.HideButton(M7Title.ButtonType.Refresh);
						mTitle.ShowButton(M7Title.ButtonType.Save);
						
					}else{//没有权限，显示一个默认界面视图
						// With no reply, the form resets to authentication off and encryption
						// index 0, and Refresh stays available to retry; Save is hidden so the
						// defaults cannot be written.
						mTitle.ShowButton(M7Title.ButtonType.Refresh);
						mTitle.HideButton(M7Title.ButtonType.Save);
						
						mAuthentication.setChecked(false);
						mAuthenticationUserLn.setVisibility(View.GONE);
						mAuthenticationPwdLn.setVisibility(View.GONE);
						nEncryptType = 0;
						mEncryptType.setText(select_encrypt[0]);
						mTestLn.setVisibility(View.GONE);
						UIHelper.ToastMessage(getActivity(), R.string.properties_err_getinfo);
					}
				}
				else if (nCmd == 2) {// set
					// Success for chip 71 means "[succeed]" appears in the lowercased reply. When
					// that marker is absent, or for the XML form, an XML result code of 200 also
					// counts; an empty reply is always a failure.
					if(szRet.length() > 0){
						szRet = szRet.toLowerCase(Locale.US);
					}
					boolean bSuc = false;
					if(szRet.length() > 0){//具有通过网络访问到相机的权限
						if(nChipType == M7NB.M7_CHIP_HX){
							int nStartIndex = szRet.indexOf("[succeed]"); 
							if ((nStartIndex >= 0)) {
								bSuc = true;
							}
						}
						if(!bSuc){
							int nError = M7NB.GetXmlAttrInt(szRet, "result", "code",
									0);
							if (nError == 200) {
								bSuc = true;
							}
						}
					}
					if (bSuc) { // suc
						mTitle.HideButton(M7Title.ButtonType.Refresh);
						mTitle.ShowButton(M7Title.ButtonType.Save);
						UIHelper.ToastMessage(getActivity(), R.string.properties_suc_apply);
					}
					else{
						// After a failed apply, Save is hidden, so the user must refresh before
						// trying again.
						mTitle.ShowButton(M7Title.ButtonType.Refresh);
						mTitle.HideButton(M7Title.ButtonType.Save);
						UIHelper.ToastMessage(getActivity(), R.string.properties_err_apply);
					}
				}else if(nCmd == 3) {//test
					//result：返回码
						//0：成功
						//-2：SSL验证错误
						//-3：连接SMTP服务器失败
						//-4：验证失败
					if(szRet.length() > 0){//具有通过网络访问到相机的权限
						// If the reply has no result key, nResult defaults to -5, which falls
						// through to the generic failure toast along with any other unlisted code.
						int nResult = M7NB.getParamIntValue(szRet.toLowerCase(Locale.US), "result", -5);
						if(nResult == 0){
							//ok
							UIHelper.ToastMessage(getActivity(), R.string.properties_email_test_passed);
						}else if(nResult == -2){
							//SSL verification fail
							UIHelper.ToastMessage(getActivity(), R.string.properties_email_test_err_ssl);
						}else if(nResult == -3){
							//Connect to SMTP server fail
							UIHelper.ToastMessage(getActivity(), R.string.properties_email_test_err_connect);
						}else if(nResult == -4){
							//Authentication fail
							UIHelper.ToastMessage(getActivity(), R.string.properties_email_test_err_auth);
						}else{
							//other
							UIHelper.ToastMessage(getActivity(), R.string.properties_email_test_failed);
						}
					}else{
						//other
						UIHelper.ToastMessage(getActivity(), R.string.properties_email_test_failed);
					}
					
					// Whatever the test outcome, Save is shown again, so the form can still be
					// written.
					mTitle.HideButton(M7Title.ButtonType.Refresh);
					mTitle.ShowButton(M7Title.ButtonType.Save);
				}
			}
	};
}
