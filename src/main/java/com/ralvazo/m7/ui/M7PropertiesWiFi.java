/*
 * Provides a screen for reading, editing, testing and scanning a camera's Wi-Fi settings over its
 * CGI interface. A ViewFlipper holds three pages: the settings form (0), the scan list (1) and a
 * uid/password page (2). Each load, save, test and scan hands its network work to
 * UIHelper.ShowLoadingDialog and gets its result back as a Message: loads, saves and tests go
 * through _handler_properties with what 1, 2 and 3, and scans go through a main-looper handler of
 * their own. P2P-model cameras are reached through an M7CameraConnection that is logged in before
 * each operation and cleaned up after it; other models are queried directly. The shared nChipType
 * picks between the key-value param.cgi dialect (M7_CHIP_HX) and the XML /cgi/wifi_* dialect,
 * while the n*Type indexes select entries of the three string arrays and decide which form rows
 * are visible.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvazo.m7.R;
import com.ralvazo.m7.adapter.ListViewWifiAdapter;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7WifiInfo;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.TitleButtonClickListener;
import com.ralvazo.m7.ui.M7Title.ViewType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Meant to be built with the two-argument constructor; the no-argument form leaves camera and
 * title null, and a null camera makes onCreateView send the user back to the top activity.
 */
public class M7PropertiesWiFi extends Fragment {
	private static final String TAG = "M7PropertiesWiFi";
	M7CameraInfo camera;
	private M7CameraConnection connection;
	private ViewFlipper mSwitcher;
	M7Title mTitle;
	private SwitchButton mWiFiEnable;
	private LinearLayout mSSIDLn;
	private EditText mSSID;
	private ImageButton mSearch;
	private LinearLayout mNetworkTypeLn;
	private TextView mNetworkType;
	private LinearLayout mPasswordLn;
	private EditText mPassword;
	private LinearLayout mSecurityTypeLn;
	private TextView mSecurityType;
	private LinearLayout mEncryptTypeLn; 
	private TextView mEncryptType;	
	private LinearLayout mTestLn;
	
	private LinearLayout camera_login_ll;
	private EditText camera_uid;
	private EditText camera_pwd;
	
	private ListView lvWifi;
	private ListViewWifiAdapter lvWifiAdapter;
	/**
	 * Shared with lvWifiAdapter and refilled in place, so the adapter sees new rows after
	 * notifyDataSetChanged; an empty list is what makes the search page start a scan.
	 */
	private ArrayList<M7WifiInfo> lvWifiData = new ArrayList<M7WifiInfo>();
	/**
	 * Index into select_wifi_network_type: 0 for an Infra network, 1 for any other mode, as both
	 * loaders and initWifi map it; it is sent as wf_mode on HX chips.
	 */
	int nNetworkType;
	/**
	 * Network type last read from an HX camera; the test row is shown only when this and
	 * nNetworkType are both 0.
	 */
	int nNetworkTypeOld;
	/**
	 * In initWifi's mapping 0 is none, 1 WEP, 2 WPA-PSK and 3 WPA2-PSK; it is sent as wf_auth and
	 * drives the encrypt and password rows.
	 */
	int nSecurityType;
	/**
	 * 0 for TKIP and 1 for AES in initWifi's mapping; it is sent as wf_enc.
	 */
	int nEncryptType;
	/**
	 * Every load and scan can overwrite this, and visibility, parsing, saving and the result
	 * checks all branch on it.
	 */
	int nChipType;
	/**
	 * Read once per instance from the app resources; the selection dialogs show these arrays and
	 * the n*Type fields index them, which is why every loaded value is clamped before it is used
	 * as an index.
	 */
	private final String[] select_wifi_network_type = AppContext.getAppResources().getStringArray(R.array.select_wifi_network_type);
	private final String[] select_wifi_security_type = AppContext.getAppResources().getStringArray(R.array.select_wifi_security_type);
	private final String[] select_wifi_encrypt_type = AppContext.getAppResources().getStringArray(R.array.select_wifi_encrypt_type);

	public M7PropertiesWiFi(){}
	
	/**
	 * Must be set before onCreateView: it decides how the title listener is attached, whether the
	 * login row shows, and where Back on page 0 leads.
	 */
	private boolean isFromSearch = false;
	public void SetFromSearch(boolean isfromSearch){
		isFromSearch = isfromSearch;
	}

	/**
	 * Network type 0 with an old type of 1 keeps the test row hidden until a load reports mode 0,
	 * and the chip is assumed to be HX until a load or scan detects otherwise.
	 */
	public M7PropertiesWiFi(final M7Title title, final M7CameraInfo camera)
	{
		super();
		mTitle = title;
		this.camera = camera;
		nNetworkType = 0;
		nNetworkTypeOld = 1;
		nChipType = M7NB.M7_CHIP_HX;
	}
	
	/**
	 * Clearing the list makes the search page rescan for the new camera, because onSwitcherChange
	 * only searches when the list is empty. A model 3 camera gets a connection if there is none
	 * yet, as initConnection would give it.
	 */
	public void setCamera(final M7CameraInfo camera) {
		this.camera = camera;

		if (this.connection != null) {
			this.connection.setCamera(this.camera, 0);
		} else if (this.camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
			initConnection();
		}
		if (camera_uid != null)
		{
			camera_uid.setText(this.camera.getUid());
			camera_pwd.setText(this.camera.getPwd());
		}
		lvWifiData.clear();
	}
	
	/**
	 * The order matters: the connection must exist before onRefresh uses it for P2P cameras, and
	 * initView must bind the widgets before the load result is written into them. A null camera
	 * skips all three steps and returns the bare inflated view.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		M7Common.M7Debug(TAG, "onCreate");
		final View view = inflater.inflate(R.layout.camera_properties_wifi, container, false);
		if (mTitle != null)
		{
			mTitle.SetTitle(R.string.properties_wifi);
			mTitle.HideButton(ButtonType.All_But_Back);
			M7Common.M7Debug(TAG, "title hide all button");
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Refresh);
			if (!isFromSearch)
			{
				mTitle.SetOnTitleButtonClickListener(titleButtonClickListener);
			}
		}
		if (camera == null)
		{
			M7Common.M7Debug(TAG, "camera is null, goto top activity");
			((BaseActivity) getActivity()).gotoTop();
			return view;
		}
		
		M7Common.M7Debug(TAG, "get data");
		this.initConnection();
		
		M7Common.M7Debug(TAG, "initView");
		this.initView(view);

		M7Common.M7Debug(TAG, "initData");
		onRefresh();
		M7Common.M7Debug(TAG, "onCreate finish");
		return view;
	}
	
	@Override
	 public void onResume() {
		// In the search flow the listener is added here and removed in onPause, so it stays
		// attached to the shared title only while this fragment is resumed; otherwise it was set
		// once in onCreateView.
		if (isFromSearch)
			mTitle.AddOnTitleButtonClickListener(titleButtonClickListener);
	    super.onResume();
	 }
	    
	@Override
	 public void onPause() {
		if (isFromSearch)
			mTitle.RemoveOnTitleButtonClickListener(titleButtonClickListener);
	    super.onPause();
	 }

	/**
	 * Only P2P-model cameras get a connection; for every other model it stays null, and each
	 * worker checks for null before calling cleanup.
	 */
	private void initConnection()
	{
		this.connection = null;
		if (this.camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
			this.connection = new M7CameraConnection(this.getActivity(), true);
			this.connection.setGetP2PRtspUrl(false);
			this.connection.setCamera(this.camera, 0);
		}
	}
	
	/**
	 * Top of the visibility chain: enabling shows the network-type row and lets
	 * onChangeNetworkType and onChangeSecurityType decide the rest, while disabling hides every
	 * detail row. It reads the current n*Type fields, so callers set those first.
	 */
	private void onChangeWiFiEnable()
	{
		if (mWiFiEnable.isChecked())
		{
			mNetworkTypeLn.setVisibility(View.VISIBLE);
			onChangeNetworkType();
		}
		else
		{
			mSSIDLn.setVisibility(View.GONE);
			mNetworkTypeLn.setVisibility(View.GONE);
			mSecurityTypeLn.setVisibility(View.GONE);
			mEncryptTypeLn.setVisibility(View.GONE);
			mPasswordLn.setVisibility(View.GONE);
			mTestLn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Network type 0 shows SSID and password. On HX chips it also shows the security and encrypt
	 * rows and then narrows them by security type; the other dialect never shows security, encrypt
	 * or test rows. Example: HX, nNetworkType 0 and nNetworkTypeOld 1 leave security and encrypt
	 * visible but the test row hidden.
	 */
	private void onChangeNetworkType()
	{
		if (nNetworkType == 0)
		{
			if (nChipType == M7NB.M7_CHIP_HX)
			{
				mSecurityTypeLn.setVisibility(View.VISIBLE);
				mEncryptTypeLn.setVisibility(View.VISIBLE);
				if (nNetworkTypeOld == 0)
					mTestLn.setVisibility(View.VISIBLE);
				else
					mTestLn.setVisibility(View.GONE);
			}
			else
			{
				mSecurityTypeLn.setVisibility(View.GONE);
				mEncryptTypeLn.setVisibility(View.GONE);
				mTestLn.setVisibility(View.GONE);
			}
			mSSIDLn.setVisibility(View.VISIBLE);
			mPasswordLn.setVisibility(View.VISIBLE);
			if (nChipType == M7NB.M7_CHIP_HX)
				onChangeSecurityType();
		}
		else
		{
			mSecurityTypeLn.setVisibility(View.GONE);
			mEncryptTypeLn.setVisibility(View.GONE);
			mTestLn.setVisibility(View.GONE);
			mSSIDLn.setVisibility(View.GONE);
			mPasswordLn.setVisibility(View.GONE);
		}
	}
	/**
	 * Example on HX with network type 0: security 0 hides encrypt and password, 1 shows only the
	 * password, and 2 or 3 shows both. On other chips the encrypt row stays as onChangeNetworkType
	 * left it, because the branch that makes it visible is HX-only.
	 */
	private void onChangeSecurityType()
	{
		if (nNetworkType == 1 || nSecurityType == 0)
		{
			mEncryptTypeLn.setVisibility(View.GONE);
			mPasswordLn.setVisibility(View.GONE);
		}
		else
		{
			if (nSecurityType == 1)
			{
				mEncryptTypeLn.setVisibility(View.GONE);
			}
			else
			{
				if (nChipType == M7NB.M7_CHIP_HX)
					mEncryptTypeLn.setVisibility(View.VISIBLE);	
			}
			mPasswordLn.setVisibility(View.VISIBLE);
		}
	}
	
	private void initView(final View view)
	{
		 mSwitcher = (ViewFlipper) view.findViewById(R.id.switcher);
		 mSwitcher.setInAnimation(getActivity(),android.R.anim.slide_in_left);
		 mSwitcher.setOutAnimation(getActivity(),android.R.anim.slide_out_right);
		
		mWiFiEnable = (SwitchButton) view.findViewById(R.id.properties_wifi_enable);
		mSSIDLn = (LinearLayout) view.findViewById(R.id.properties_wifi_ssid_ll);
		mSSID = (EditText) view.findViewById(R.id.properties_wifi_ssid);
		mSearch = (ImageButton) view.findViewById(R.id.properties_wifi_ssid_search);
		mNetworkTypeLn = (LinearLayout) view.findViewById(R.id.properties_wifi_network_type_ll);
		mNetworkType = (TextView) view.findViewById(R.id.properties_wifi_network_type);
		
		mSecurityTypeLn = (LinearLayout) view.findViewById(R.id.properties_wifi_security_type_ll);
		mSecurityType = (TextView) view.findViewById(R.id.properties_wifi_security_type);
		mEncryptTypeLn = (LinearLayout) view.findViewById(R.id.properties_wifi_encrypt_type_ll);
		mEncryptType = (TextView) view.findViewById(R.id.properties_wifi_encrypt_type);
		mPasswordLn = (LinearLayout) view.findViewById(R.id.properties_wifi_password_ll);
		mPassword = (EditText) view.findViewById(R.id.properties_wifi_password);
		mPassword.setTypeface(Typeface.DEFAULT);
		mTestLn = (LinearLayout) view.findViewById(R.id.properties_wifi_test_ll);
		// Starts hidden; only onChangeNetworkType shows it, and only for HX chips with both
		// network types at 0.
		mTestLn.setVisibility(View.GONE);
		
		mNetworkTypeLn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showSelectDialog(getActivity(), R.string.properties_wifi_network_type, select_wifi_network_type, nNetworkType, handler_select_wifi_network_type);
			}
		});
		mSecurityTypeLn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showSelectDialog(getActivity(), R.string.properties_wifi_security_type, select_wifi_security_type, nSecurityType, handler_select_wifi_security_type);
			}
		});
		mEncryptTypeLn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showSelectDialog(getActivity(), R.string.properties_wifi_encrypt_type, select_wifi_encrypt_type, nEncryptType, handler_select_wifi_encrypt_type);
			}
		});
		
		mWiFiEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangeWiFiEnable();
			}
		});
		
		mSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The page is flipped before onSwitcherChange runs because that method acts on the
				// displayed child; the scan starts only if the list is still empty.
				mSwitcher.setDisplayedChild(1);
				onSwitcherChange();
			}
		});
		
		// Joining a listed network fills page 0 from it and flips back; nothing reaches the camera
		// until Save is pressed.
		lvWifiAdapter = new ListViewWifiAdapter(getActivity(), lvWifiData, R.layout.wifi_item, new ListViewWifiAdapter.ListViewWifiListener() {
			@Override
			public void join(final M7WifiInfo wifiInfo) {
				initWifi(wifiInfo);
				mSwitcher.setDisplayedChild(0);
				onSwitcherChange();
			}
		});
		lvWifi = (ListView) view.findViewById(R.id.wifi_search);
		lvWifi.setAdapter(lvWifiAdapter);
		
		mTestLn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testWiFi();
			}
		});
		
		camera_login_ll=(LinearLayout) view.findViewById(R.id.camera_login_ll);
		camera_login_ll.setOnClickListener(new View.OnClickListener()
		{

				@Override
				public void onClick(View v)
				{
					mSwitcher.setDisplayedChild(2);
					onSwitcherChange();
				}
		});
		camera_uid=(EditText) view.findViewById(R.id.camera_uid);
		camera_pwd=(EditText) view.findViewById(R.id.camera_pwd);
		camera_pwd.setTypeface(Typeface.DEFAULT);
		
		// The login page can be reached only in the search flow; its fields start with the
		// camera's stored uid and password.
		camera_login_ll.setVisibility(isFromSearch?View.VISIBLE:View.GONE);
		camera_uid.setText(this.camera.getUid());
		camera_pwd.setText(this.camera.getPwd());	
	}
	
	/**
	 * Hides the soft keyboard and resets the title buttons for the page now shown. Pages 0 and 2
	 * offer Save. Page 1 offers Refresh and scans only when the list is empty, so returning to it
	 * reuses the earlier results.
	 */
	private void onSwitcherChange()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSSID.getWindowToken(), 0);
		
		if (mSwitcher.getDisplayedChild() == 0)
		{
			mTitle.SetTitle(R.string.properties_wifi);
			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Save);
		}
		else if (mSwitcher.getDisplayedChild() == 1)
		{
			mTitle.SetTitle(R.string.properties_wifi_search);
			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Refresh);
			
			if (lvWifiData.isEmpty())
				searchWifi();
		}
		else if(mSwitcher.getDisplayedChild() == 2)
		{
			mTitle.SetTitle(R.string.camera_add_camera_login);
			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Save);
		}
	}
	
	/**
	 * Back on page 0 leaves the screen, to the Search fragment of Main or the Properties fragment
	 * of M7CameraSettings, so the host activity must be of that type; on pages 1 and 2 Back
	 * returns to page 0. Refresh on page 2 does nothing, and returning true reports every button
	 * as handled.
	 */
	private TitleButtonClickListener titleButtonClickListener = new TitleButtonClickListener() {
		
		@Override
		public boolean onButtonClick(ButtonType button) {
			if (button == ButtonType.Back)
			{
				if (mSwitcher.getDisplayedChild() == 0)
				{
					if (isFromSearch)
					{
						((Main) getActivity()).SwitchFragment(ViewType.Search);
					}
					else
					{
						((M7CameraSettings) getActivity()).SwitchFragment(ViewType.Properties);
					}
				}
				else
				{
					mSwitcher.setDisplayedChild(0);
					onSwitcherChange();
				}
			}
			else if (button == ButtonType.Refresh)
			{
				if(mSwitcher.getDisplayedChild() == 0)
					onRefresh();
				else if(mSwitcher.getDisplayedChild() == 1)
					searchWifi();
			}
			else if (button == ButtonType.Save)
			{
				// Save on page 0 writes the Wi-Fi settings. On the login page it updates the
				// camera's uid and password in memory, returns to page 0 and loads with them.
				if (mSwitcher.getDisplayedChild() == 0)
					saveProperties();
				else
				{
					camera.setUid(camera_uid.getText().toString());
	                camera.setPwd(camera_pwd.getText().toString());
	                
					mSwitcher.setDisplayedChild(0);
					onSwitcherChange();
					onRefresh();
				}
			}

			return true;
		}
	};
	
	/**
	 * Maps a scan entry onto the form. Wi-Fi is enabled first, then the network, security and
	 * encrypt types are set from the entry's strings. The encrypt-type string is read first and
	 * sets either the security type (NONE, WEP) or the encrypt type (TKIP, AES, default 0); the
	 * security-type string then overrides the security type. Example: wauth WPA2-PSK with wenc AES
	 * gives encrypt 1 and security 3.
	 */
	private void initWifi(final M7WifiInfo wifiInfo)
	{
		mWiFiEnable.setChecked(true);
		onChangeWiFiEnable();
		mSSID.setText(wifiInfo.getSsid());
		
		// Any other network type, null included, becomes 1.
		if ("Infra".equalsIgnoreCase(wifiInfo.getNetwork_type()))
			nNetworkType = 0;
		else
			nNetworkType = 1;
		mNetworkType.setText(select_wifi_network_type[nNetworkType]);
		onChangeNetworkType();
		
		if ("NONE".equalsIgnoreCase(wifiInfo.getEncrypt_type()))
			nSecurityType = 0;
		else if ("WEP".equalsIgnoreCase(wifiInfo.getEncrypt_type()))
			nSecurityType = 1;
		else if ("TKIP".equalsIgnoreCase(wifiInfo.getEncrypt_type()))
			nEncryptType = 0;
		else if ("AES".equalsIgnoreCase(wifiInfo.getEncrypt_type()))
			nEncryptType = 1;
		else
			nEncryptType = 0;
		
		// Any security string other than those listed, null included, becomes 3.
		if ("NONE".equalsIgnoreCase(wifiInfo.getSecurity_type()))
			nSecurityType = 0;
		else if (!"OPEN".equalsIgnoreCase(wifiInfo.getSecurity_type()))
		{
			// OPEN keeps the security type taken from the encrypt type above
			if ("WPA-PSK".equalsIgnoreCase(wifiInfo.getSecurity_type()))
				nSecurityType = 2;
			else if ("WPA2-PSK".equalsIgnoreCase(wifiInfo.getSecurity_type()))
				nSecurityType = 3;
			else
				nSecurityType = 3;
		}
		// onChangeSecurityType runs after the index is set so the encrypt and password rows match
		// the new value.
		mSecurityType.setText(select_wifi_security_type[nSecurityType]);
		onChangeSecurityType();
		
		mEncryptType.setText(select_wifi_encrypt_type[nEncryptType]);
	}
	
	/**
	 * Takes msg.what as the chosen index and msg.obj as its label. An index outside the array is
	 * dropped so the field always stays a valid index.
	 */
	private final Handler handler_select_wifi_network_type = new WeakHandler<M7PropertiesWiFi>(this){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 0 || msg.what >= getOwner().select_wifi_network_type.length)
				return;
			nNetworkType = msg.what;
			mNetworkType.setText(msg.obj.toString());
			onChangeNetworkType();
		}
	};
	/**
	 * Same bounds check as the network handler; the visibility rows are then re-derived from the
	 * new security type.
	 */
	private final Handler handler_select_wifi_security_type = new WeakHandler<M7PropertiesWiFi>(this){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 0 || msg.what >= getOwner().select_wifi_security_type.length)
				return;
			nSecurityType = msg.what;
			mSecurityType.setText(msg.obj.toString());
			onChangeSecurityType();
		}
	};
	/**
	 * The encrypt type changes no row visibility, so no visibility method is called after it.
	 */
	private final Handler handler_select_wifi_encrypt_type = new WeakHandler<M7PropertiesWiFi>(this){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 0 || msg.what >= getOwner().select_wifi_encrypt_type.length)
				return;
			nEncryptType = msg.what;
			mEncryptType.setText(msg.obj.toString());
		}
	};
	
	/**
	 * Reads the current settings. For P2P cameras a failed login is only logged, and a failed
	 * connection test leaves the result empty with the chip at HX, which the handler reports as a
	 * load error. Other models are probed with the HX URL first; an empty reply marks the XML
	 * dialect and retries with its URL, and that reply is accepted only with result code 200.
	 * Example: a camera that answers only /cgi/wifi_get with code 200 ends with chip HV and that
	 * XML as the result.
	 */
	public void onRefresh() {
		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {		
			@Override
			public void run() {
				Message msg = new Message();
				String propertiesString = "";

				if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
				    if (!connection.loginCamera())
                    {
                        M7Common.M7Debug(TAG, "login failed.");
                    }
					if (!connection.testCameraConnection())
					{
						nChipType = M7NB.M7_CHIP_HX;
					}
					else
					{
						nChipType = connection.getChipType();
						if (nChipType == M7NB.M7_CHIP_HX)
							propertiesString = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getwirelessattr&cmd=getnetattr", camera, connection.getConnectionId(), connection.isUseIPForP2P());
						else
						{
							String tmp = M7NB.QueryParam("/cgi/wifi_get?Group=WifiInfo", camera, connection.getConnectionId(), connection.isUseIPForP2P());
							if (M7NB.GetXmlAttrInt(tmp, "result", "code", 0) == 200)
								propertiesString = tmp;
						}
					}
				} else {
					String tmp = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getwirelessattr&cmd=getnetattr", camera, 0, false);
					if (StringUtils.isEmpty(tmp))
					{
						nChipType = M7NB.M7_CHIP_HV;
						tmp = M7NB.QueryParam("/cgi/wifi_get?Group=WifiInfo", camera, 0, false);
						if (M7NB.GetXmlAttrInt(tmp, "result", "code", 0) == 200)
							propertiesString = tmp;
					}
					else
					{
						nChipType = M7NB.M7_CHIP_HX;
						propertiesString = tmp;
					}
				}
				M7Common.M7Debug(TAG, "getparam ok: " + (propertiesString == null ? 0 : propertiesString.length()) + " bytes");

				M7Common.M7Debug(TAG, "start cleanup thread");
		        // Cleanup runs after the queries whatever they returned; for non-P2P cameras the
		        // connection is null and nothing is done.
		        if (connection != null) {
		        	connection.cleanup();
		        }
				// what 1 marks this as a load result for _handler_properties.
				msg.what = 1;
				msg.obj = propertiesString;
				_handler_properties.sendMessage(msg);
			}
		});
	}

	/**
	 * Shared result handler: what 1 is a load, 2 a save and 3 a test, each with the camera's reply
	 * text in obj.
	 */
	private Handler _handler_properties = new WeakHandler<M7PropertiesWiFi>(this){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			String values = (String) msg.obj;
			// Results arrive after a background load. If the fragment has left its activity, or the
			// activity is already finishing, the UI is left untouched.
			if (getOwner().getActivity() == null || getOwner().getActivity().isFinishing())
				return;
			// The progress indicator is cleared for all three kinds of result before any branch
			// runs.
			mTitle.HideButton(ButtonType.Progress);
			if (what == 1)
			{
				if (values.length() > 0)
				{
					if (nChipType == M7NB.M7_CHIP_HX)
					{
						int wf_enable = M7NB.getParamIntValue(values, "wf_enable", 0);
						mWiFiEnable.setChecked(wf_enable == 1);
						// This first pass uses the previous security type; the chain runs again
						// below once wf_auth has been read.
						onChangeWiFiEnable();
						
						String networkType = M7NB.getParamStringValue(values, "networktype");
						// The switch can be toggled only when networktype reads LAN.
						if ("LAN".equalsIgnoreCase(networkType))
							mWiFiEnable.setEnabled(true);
						else
							mWiFiEnable.setEnabled(false);
						
						String ssid = M7NB.getParamStringValue(values, "wf_ssid");
						mSSID.setText(ssid);
						
						int wf_mode = M7NB.getParamIntValue(values, "wf_mode", 0);
						// Any non-zero mode collapses to 1 to stay within the two-value range. The
						// same value is stored as the old type, so after a load the test row
						// appears only for mode 0.
						if (wf_mode != 0)
							wf_mode = 1;
						nNetworkType = wf_mode;
						nNetworkTypeOld = wf_mode;
						mNetworkType.setText(select_wifi_network_type[nNetworkType]);
						onChangeNetworkType();
						
						int wf_auth =  M7NB.getParamIntValue(values,"wf_auth", 0);
						// Values outside 0 to 3 fall back to 0. The whole visibility chain then
						// reruns, because the earlier pass used the previous security type.
						if (wf_auth < 0 || wf_auth > 3)
							wf_auth = 0;
						nSecurityType = wf_auth;
						mSecurityType.setText(select_wifi_security_type[nSecurityType]);
						onChangeWiFiEnable();
						
						int wf_enc = M7NB.getParamIntValue(values, "wf_enc", 0);
						// Any non-zero wf_enc becomes 1, keeping it a valid index.
						if (wf_enc != 0)
							wf_enc = 1;
						nEncryptType = wf_enc;
						mEncryptType.setText(select_wifi_encrypt_type[nEncryptType]);
						
						String keystring = M7NB.getParamStringValue(values, "wf_key");
						mPassword.setText(keystring);
					}
					else
					{
						// Only enable, Mode, SSID and password are read for this dialect; the
						// security and encrypt indexes keep their previous values and their rows
						// stay hidden.
						int enable = M7NB.GetXmlValueInt(values, "enable", 0);
						mWiFiEnable.setChecked(enable == 1);
						onChangeWiFiEnable();
						
						// Mode is inverted: a non-zero Mode gives type 0, and saveProperties
						// writes Mode=1 for type 0 and Mode=0 otherwise, so a round trip keeps the
						// choice. Example: Mode 1 gives index 0.
						int Mode = M7NB.GetXmlValueInt(values, "Mode", 0);
						if (Mode != 0)
							nNetworkType = 0;
						else
							nNetworkType = 1;
						mNetworkType.setText(select_wifi_network_type[nNetworkType]);
						onChangeWiFiEnable();
						
						String SSID = M7NB.GetXmlValue(values, "SSID");
						mSSID.setText(SSID);
						String password = M7NB.GetXmlValue(values, "password");
						mPassword.setText(password);
					}
					
					// Save is offered only after a load that returned data.
					mTitle.HideButton(ButtonType.Refresh);
					mTitle.ShowButton(ButtonType.Save);
				}
				else
				{
					// An empty load leaves the switch unchecked and disabled, with only Refresh
					// offered.
					mWiFiEnable.setChecked(false);
					mWiFiEnable.setEnabled(false);
					onChangeWiFiEnable();
					
					mTitle.ShowButton(ButtonType.Refresh);
					mTitle.HideButton(ButtonType.Save);
					
					UIHelper.ToastMessage(getActivity(), R.string.properties_err_getinfo);
				}
			}
			else if (what == 2)
			{
				// Lowercasing lets [succeed] match in any case. A save passes when an HX reply
				// contains it, or when any reply carries result code 200.
				if (values.length() > 0)
					values = values.toLowerCase(Locale.US);
				if (values.length() > 0 &&
					((nChipType == M7NB.M7_CHIP_HX && values.indexOf("[succeed]")>=0) || 
					(M7NB.GetXmlAttrInt(values, "result", "code", 0) == 200)))
				{
					mTitle.HideButton(ButtonType.Refresh);
					mTitle.ShowButton(ButtonType.Save);
					UIHelper.ToastMessage(getActivity(), R.string.properties_suc_apply);
				}
				else
				{
					mTitle.ShowButton(ButtonType.Refresh);
					mTitle.HideButton(ButtonType.Save);
					UIHelper.ToastMessage(getActivity(), R.string.properties_err_apply);
				}
			}
			else if(what == 3)
			{
				if (values.length() > 0)
				{
					values = values.toLowerCase(Locale.US);
					// chkres defaults to -5 when it is missing, so only an explicit 1 passes; in
					// every case Save is offered again afterwards.
					int chkres = M7NB.getParamIntValue(values, "chkres", -5);
					if(chkres == 1)
						UIHelper.ToastMessage(getActivity(), R.string.properties_wifi_test_passed);
					else
						UIHelper.ToastMessage(getActivity(), R.string.properties_wifi_test_failed);
				}
				else
					UIHelper.ToastMessage(getActivity(), R.string.properties_wifi_test_failed);
				
				mTitle.HideButton(ButtonType.Refresh);
				mTitle.ShowButton(ButtonType.Save);
			}
		}
	};
	
	/**
	 * Accepts 1 to 64 characters containing none of &, =, double quote or backslash. Example: a
	 * 65-character key or a&b is rejected.
	 */
	private boolean isValidWiFiPassword(String password)
	{
		if (StringUtils.isEmpty(password))
			return false;
		if (password.length() > 64)
			return false;
		if (password.contains("&") || 
				password.contains("=") ||
				password.contains("\"") ||
				password.contains("\\"))
			return false;
		return true;
	}
	
	/**
	 * Disabled Wi-Fi and non-zero network types pass without checks. For type 0 the SSID must be 1
	 * to 64 characters, and the password is checked only when security is not 0, so an open
	 * network may keep an empty password.
	 */
	private boolean checkInput()
	{
		if (!mWiFiEnable.isChecked())
			return true;
		if (nNetworkType == 0)
		{
			if (StringUtils.isEmpty(mSSID.getText().toString()) || 
					mSSID.getText().toString().length() > 64)
			{
				UIHelper.ToastMessage(getActivity(), R.string.properties_wifi_ssid_invalid);
				return false;
			}
			if (nSecurityType != 0 && 
					!isValidWiFiPassword(mPassword.getText().toString()))
			{
				UIHelper.ToastMessage(getActivity(), R.string.properties_wifi_password_invalid);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Validates first, then builds one request path from the form and sends it, with SSID and
	 * password URL-encoded as UTF-8. Example on HX with SSID home, security 3, encrypt 1 and
	 * network 0: the path ends with -wf_ssid=home&-wf_auth=3&-wf_key=...&-wf_enc=1&-wf_mode=0.
	 */
	private void saveProperties()
	{
		if (!checkInput())
			return;
		
		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {		
			@Override
			public void run() {
				Message msg = new Message();
				String ssid = "";
				String keystring = "";
				String params = "";
				String result = "";
				
				if (mWiFiEnable.isChecked())
				{
					try {
						ssid = URLEncoder.encode(mSSID.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						keystring = URLEncoder.encode(mPassword.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Network type 0 sends the full settings; any other type sends only enable and
					// mode.
					if (nNetworkType == 0)
					{
						if (nChipType == M7NB.M7_CHIP_HX)
							params = String.format(Locale.US, "/cgi-bin/hi3510/param.cgi?cmd=setwirelessattr&-wf_enable=1&-wf_ssid=%s&-wf_auth=%d&-wf_key=%s&-wf_enc=%d&-wf_mode=%d", 
								ssid, nSecurityType, keystring, nEncryptType, nNetworkType);
						else
							params = String.format(Locale.US, "/cgi/wifi_set?Group=WifiInfo&enable=1&Mode=1&SSID=%s&password=%s&AutoMode=1", 
									ssid, keystring);
					}
					else
					{
						if (nChipType == M7NB.M7_CHIP_HX)
							params = "/cgi-bin/hi3510/param.cgi?cmd=setwirelessattr&-wf_enable=1&-wf_mode=1";
						else
							params = "/cgi/wifi_set?Group=WifiInfo&enable=1&Mode=0";
					}
				}
				else
				{
					// Disabled Wi-Fi sends only enable=0 in either dialect.
					if (nChipType == M7NB.M7_CHIP_HX)
						params = "/cgi-bin/hi3510/param.cgi?cmd=setwirelessattr&-wf_enable=0";
					else
						params = "/cgi/wifi_set?Group=WifiInfo&enable=0";
						
				}

				// HX chips write with SaveParam, while the XML dialect sends its set path through
				// QueryParam. A P2P camera whose connection test fails leaves the result empty,
				// which the handler reports as a failed save.
				if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
				    if (!connection.loginCamera())
                    {
                        M7Common.M7Debug(TAG, "login failed.");
                    }
					if (connection.testCameraConnection()) {
						if (nChipType == M7NB.M7_CHIP_HX)
							result = M7NB.SaveParam(params, camera, connection.getConnectionId(), connection.isUseIPForP2P());
						else
							result = M7NB.QueryParam(params, camera, connection.getConnectionId(), connection.isUseIPForP2P());
					}
				} else {
					if (nChipType == M7NB.M7_CHIP_HX)
						result = M7NB.SaveParam(params, camera, 0, false);
					else
						result = M7NB.QueryParam(params, camera, 0, false);
				}
				M7Common.M7Debug(TAG, "setparam ok: " + result);

				M7Common.M7Debug(TAG, "start cleanup thread");
		        if (connection != null) {
		        	connection.cleanup();
		        }
				// what 2 marks this as a save result.
				msg.what = 2;
				msg.obj = result;
				_handler_properties.sendMessage(msg);
			}
		});
	}

	/**
	 * Scans for networks around the camera with a 20-second timeout. Results come back through a
	 * handler bound to the main looper, so the list and title updates run on the UI thread
	 * whichever thread runs the runnable. msg.what carries the network count on success and -1 on
	 * failure.
	 */
	public void searchWifi() {		
		mTitle.ShowButton(ButtonType.Progress);
        mTitle.HideButton(ButtonType.Refresh);
        
        UIHelper.ShowLoadingDialog(getActivity(), "Searching...", new Runnable(){
            @Override
			public void run() {
			    Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        mTitle.HideButton(ButtonType.Progress);
                        mTitle.ShowButton(ButtonType.Refresh);
                        // A successful scan, even one with zero entries, replaces the whole list,
                        // and the adapter is given the chip type this scan found.
                        if (msg.what >= 0 && msg.obj instanceof ArrayList<?>) {
                            lvWifiAdapter.setChipType(nChipType);
                            lvWifiData.clear();
                            ArrayList<M7WifiInfo> tmp = (ArrayList<M7WifiInfo>) msg.obj;
                            lvWifiData.addAll(tmp);
                            lvWifiAdapter.notifyDataSetChanged();
                            
                            M7Common.M7Debug(TAG, "wifi count " + lvWifiData.size());
                        } else if(msg.what == -1) {
                            if (msg.obj instanceof AppException) {
                                ((AppException) msg.obj).makeToast(getActivity());
                            } else {
                                UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                            }
                        }
                            
                    }
                };

			    Message msg = new Message();
			    String WifiInfo =  "";
			    try
                {
			        M7Common.M7Debug(TAG, "searching...");
			    	if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
			    	{
                        if (!connection.loginCamera())
                        {
                            M7Common.M7Debug(TAG, "login failed.");
                        }
			    		if (connection.testCameraConnection())
			    		{
			    			nChipType = connection.getChipType();
			    			if (nChipType == M7NB.M7_CHIP_HX)
                                WifiInfo = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=searchwireless", camera, connection.getConnectionId(), 20 * 1000, connection.isUseIPForP2P());
			    			else
			    			{
			    				String tmpWifiInfo = M7NB.QueryParam("/cgi/wifi_get?Group=HotspotList", camera, connection.getConnectionId(), 20 * 1000, connection.isUseIPForP2P());
			    				if (M7NB.GetXmlAttrInt(tmpWifiInfo, "result", "code", 0) == 200)
			    					WifiInfo = tmpWifiInfo;
			    			}
			    		}
			    		else
			    		{
		    				nChipType = M7NB.M7_CHIP_HX;
		    				WifiInfo = "";
			    		}
			    	}
			    	else
			    	{
                        // Non-P2P cameras are probed as in onRefresh: an empty HX reply switches
                        // to the XML dialect, and an XML reply without code 200 counts as empty.
                        WifiInfo = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=searchwireless", camera, 0, 20 * 1000, false);
                        if (!StringUtils.isEmpty(WifiInfo))
	    				{
	    					nChipType = M7NB.M7_CHIP_HX;
	    				}
	    				else
	    				{
	    					nChipType = M7NB.M7_CHIP_HV;
	    					String tmpWifiInfo = M7NB.QueryParam("/cgi/wifi_get?Group=HotspotList", camera, 0, 20 * 1000, false);
		    				if (M7NB.GetXmlAttrInt(tmpWifiInfo, "result", "code", 0) == 200)
		    					WifiInfo = tmpWifiInfo;
		    				else
		    					WifiInfo = "";
	    				}
			    	}
                    M7Common.M7Debug(TAG, "getparam ok: " + WifiInfo);
                    
                    M7Common.M7Debug(TAG, "start cleanup thread");
                    if (connection != null) {
                        connection.cleanup();
                    }

                    if (WifiInfo.length() > 0)
                    {
                        ArrayList<M7WifiInfo> wifilist = new ArrayList<M7WifiInfo>();
                        if (nChipType == M7NB.M7_CHIP_HX)
                        {
                            // The HX reply gives a count and indexed keys. Example:
                            // waccess_points=2 reads wessid[0] and wessid[1] with the matching
                            // wnet, wrssi, wauth and wenc values.
                            int waccess_points = M7NB.getParamIntValue(WifiInfo, "waccess_points", 0);
                            for (int i = 0; i < waccess_points; i++)
                            {
                                M7WifiInfo wifiInfo = new M7WifiInfo();
                                
                                wifiInfo.setSsid(M7NB.getParamStringValueNoVar(WifiInfo, String.format(Locale.US, "wessid[%d]", i)));
                                wifiInfo.setNetwork_type(M7NB.getParamStringValueNoVar(WifiInfo, String.format(Locale.US, "wnet[%d]", i)));
                                wifiInfo.setSignal(M7NB.getParamIntValueNoVar(WifiInfo, String.format(Locale.US, "wrssi[%d]", i), 0));
                                wifiInfo.setSecurity_type(M7NB.getParamStringValueNoVar(WifiInfo, String.format(Locale.US, "wauth[%d]", i)));
                                wifiInfo.setEncrypt_type(M7NB.getParamStringValueNoVar(WifiInfo, String.format(Locale.US, "wenc[%d]", i)));
                                
                                wifilist.add(wifiInfo);
                            }
                        }
                        else
                        {
                            // The XML reply is walked block by block. After each entry the text is
                            // cut just past its closing tag, so the next pass reads from text
                            // whose first <Hotspot> is the next entry.
                            int posHotspot = WifiInfo.indexOf("<Hotspot>");
                            while (posHotspot >= 0)
                            {
                                M7WifiInfo wifiInfo = new M7WifiInfo();
                                wifiInfo.setSsid(M7NB.GetXmlValue(WifiInfo, "SSID"));
                                // Every XML entry is marked Infra, so initWifi selects network
                                // type 0 for it.
                                wifiInfo.setNetwork_type("Infra");
                                wifiInfo.setSignal(M7NB.GetXmlValueInt(WifiInfo, "Signal", 0));
                                int enc = M7NB.GetXmlValueInt(WifiInfo, "Encryption", 0);
                                int auth = M7NB.GetXmlValueInt(WifiInfo, "Authentication", 0);
                                String securityStr = "";
                                String encryptStr = "";
                                // Encryption 0 and 1 give None and WEP with no cipher. Encryption
                                // 2 gives TKIP and any other value gives AES, each with a WPA mode
                                // from Authentication: 0 WPA, 1 WPA2, 2 WPA-PSK, and anything else
                                // WPA-PSK2.
                                if (enc == 0)
                                {
                                    securityStr = "None";
                                    encryptStr = "";
                                }
                                else if (enc == 1)
                                {
                                    securityStr = "WEP";
                                    encryptStr = "";
                                }
                                else if (enc == 2)
                                {
                                    encryptStr = "TKIP";
                                    if (auth == 0)
                                        securityStr = "WPA";
                                    else if (auth == 1)
                                        securityStr = "WPA2";
                                    else if (auth == 2)
                                        securityStr = "WPA-PSK";
                                    else
                                        securityStr = "WPA-PSK2";
                                }
                                else
                                {
                                    encryptStr = "AES";
                                    if (auth == 0)
                                        securityStr = "WPA";
                                    else if (auth == 1)
                                        securityStr = "WPA2";
                                    else if (auth == 2)
                                        securityStr = "WPA-PSK";
                                    else
                                        securityStr = "WPA-PSK2";
                                }
                                // For this format the WPA mode goes into the security type and the
                                // cipher goes into the encrypt type, which is the order initWifi
                                // reads them back.
                                wifiInfo.setSecurity_type(securityStr);
                                wifiInfo.setEncrypt_type(encryptStr);
                                wifilist.add(wifiInfo);
                                
                                // If there is no closing tag, posHotspot becomes -1 and the loop
                                // ends, so an unterminated last hotspot is still added once.
                                posHotspot = WifiInfo.indexOf("</Hotspot>", posHotspot);
                                if(posHotspot>=0)
                                {
                                    posHotspot += "</Hotspot>".length();
                                    WifiInfo = WifiInfo.substring(posHotspot);
                                    posHotspot = WifiInfo.indexOf("<Hotspot>");
                                }
                            }
                        }
                        // The count goes into what, so zero networks still counts as success.
                        msg.what = wifilist.size();
                        msg.obj = wifilist;
                        M7Common.M7Debug(TAG, "search " + wifilist.size());
                    }
                    else
                    {
                        // An empty reply is turned into the search error message.
                        msg.what = -1;
                        msg.obj =  AppContext.getAppResources().getString(R.string.properties_wifi_search_error);
                    }
			    } catch (Exception e) {
			    	// Any exception raised during the scan is reported with the same error message
			    	// as an empty reply.
			    	msg.what = -1;
                    msg.obj =  AppContext.getAppResources().getString(R.string.properties_wifi_search_error);
                }
                handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Asks an HX camera to try the form's settings. chkwirelessattr starts the check, and only if
	 * its reply contains [succeed] is getchkwireless queried once, with a 30-second timeout. The
	 * test row is shown only for HX chips, and this path always uses the hi3510 URLs. If the start
	 * fails, testResult stays empty and the handler reports the test as failed.
	 */
	private void testWiFi()
	{
		if (!checkInput())
			return;

		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		
		UIHelper.ShowLoadingDialog(getActivity(), "Testing...", new Runnable() {		
			@Override
			public void run() {
				Message msg = new Message();
				String ssid = "";
				String keystring = "";
				String params = "";
				String result = "";
				String testResult = "";
				try {
					ssid = URLEncoder.encode(mSSID.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					keystring = URLEncoder.encode(mPassword.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				params = String.format(Locale.US, "/cgi-bin/hi3510/param.cgi?cmd=chkwirelessattr&-wf_ssid=%s&-wf_auth=%d&-wf_key=%s&-wf_enc=%d&-wf_mode=%d", 
						ssid, nSecurityType, keystring, nEncryptType, nNetworkType);

				if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
				    if (!connection.loginCamera())
                    {
                        M7Common.M7Debug(TAG, "login failed.");
                    }
					if (connection.testCameraConnection()) {
						result = M7NB.SaveParam(params, camera, connection.getConnectionId(), connection.isUseIPForP2P());
					}
				} else {
					result = M7NB.SaveParam(params, camera, 0, false);
				}
				// Lowercased so the [succeed] check below matches in any case.
				if (result.length() > 0)
					result = result.toLowerCase(Locale.US);
				M7Common.M7Debug(TAG, "test wifi ok: " + result);

				if (result.length() > 0 && result.indexOf("[succeed]") >= 0)
				{
					if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
						testResult = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getchkwireless", camera, connection.getConnectionId(), 30 * 1000, connection.isUseIPForP2P());
					} else {
						testResult = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getchkwireless", camera, 0, 30 * 1000, false);
					}
				}
				M7Common.M7Debug(TAG, "test wifi result ok: " + testResult);

				M7Common.M7Debug(TAG, "start cleanup thread");
		        if (connection != null) {
		        	connection.cleanup();
		        }
				// what 3 marks this as a test result.
				msg.what = 3;
				msg.obj = testResult;
				_handler_properties.sendMessage(msg);
			}
		});
	}
}
