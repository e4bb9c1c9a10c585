/*
 * Shows an editing screen for the network settings of one camera, received as a serializable
 * intent extra, and sends the edited settings or a reset or reboot request back through
 * M7CameraConnection. onCreate must read the camera before initView binds views and listeners and
 * initData fills them, because both branch on camera.getMf() to decide which rows exist. The Save
 * title button runs checkInput and asks for confirmation; saveCamera then copies the fields into
 * the shared camera object and broadcasts it. Each camera operation runs inside a loading dialog
 * and reports success or failure with a toast posted to the main thread.
 */
package com.ralvazo.m7.ui;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7CameraBroadcastInfo;

public class M7SearchSetup extends BaseActivity {
	private static final String  TAG = "M7SearchSetup";
	/**
	 * Camera being edited. saveCamera writes field values into this same object before
	 * broadcasting it, so after a failed save it still holds the unsaved edits.
	 */
	M7CameraBroadcastInfo camera;
	private M7Title       mTitle;

	/**
	 * Row containers that are hidden or shown as a whole, either by the getMf() branch in initView
	 * or by enableDHCP and enableDDNS.
	 */
	private LinearLayout  setup_dhcp_ll;
	private LinearLayout  setup_ddns_ll;
	private LinearLayout  setup_ip_ll;
	private LinearLayout  setup_mask_ll;
	private LinearLayout  setup_gateway_ll;
	private LinearLayout  setup_port_ll;
	private LinearLayout  setup_http_port_ll;
	private LinearLayout  setup_fdns_ll;
	private LinearLayout  setup_sdns_ll;
	private EditText      camera_ip;
	private EditText      camera_subnetmask;
	private EditText      camera_gateway;
	private EditText      camera_port;
	private EditText      camera_http_port;
	private EditText      camera_fdns;
	private EditText      camera_sdns;
	private SwitchButton  camera_dhcp;
	private SwitchButton  camera_ddns;
	/**
	 * Action rows that each open a confirm dialog: reset default, reset factory and reboot.
	 */
	private LinearLayout  camera_reset_default_ll;
	private LinearLayout  camera_reset_factory_ll;
	private LinearLayout  camera_reboot_ll;
  
	@Override 
	public void onResume(){
		// Reapplies the title buttons on every resume so only Back and Save are visible; mTitle is
		// created in initView during onCreate.
		mTitle.HideButton(M7Title.ButtonType.All_But_Back);
		mTitle.ShowButton(M7Title.ButtonType.Back);
		mTitle.ShowButton(M7Title.ButtonType.Save);
		mTitle.SetTitle(R.string.title_settings);
		super.onResume();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	M7Common.M7Debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_setup);
        M7Common.M7Debug(TAG, "get data");
        // The extra must be an M7CameraBroadcastInfo stored under the key "camera"; any other
        // serializable type makes this cast throw.
        camera = (M7CameraBroadcastInfo)getIntent().getExtras().getSerializable("camera");
        // Without a camera no view is bound, so the method returns before initView and initData
        // can touch it.
        if (camera == null)
        {
        	M7Common.M7Debug(TAG, "camera is null, goto top activity");
        	gotoTop();
        	return;
        }
        M7Common.M7Debug(TAG, "initView");
        // initView must run first: initData writes to the views and switches bound there, and the
        // switch listeners set there react to initData's setChecked calls when the checked state
        // changes.
        initView();
        M7Common.M7Debug(TAG, "initData");
        initData();
        M7Common.M7Debug(TAG, "onCreate finish");
    }
   
    private void initView(){
		// Confirm handler for Save; saveCamera runs only after the user accepts the dialog.
		DialogInterface.OnClickListener onSaveYes = new DialogInterface.OnClickListener() {
			@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			saveCamera();
    		}
    	};
    	
    	mTitle = new M7Title();
    	final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    	mTitle = new M7Title();
		mTitle.SetOnTitleButtonClickListener(new M7Title.TitleButtonClickListener() {
			@Override
			public boolean onButtonClick(M7Title.ButtonType buttonType) {
				// Back finishes the activity; the listener returns true for every button type.
				if(buttonType == M7Title.ButtonType.Back)
				{
					finish();
				}
				if(buttonType == M7Title.ButtonType.Save)
				{
					// Input is validated before the confirm dialog, so an invalid field shows a
					// toast and no dialog appears.
					if (!checkInput())
						return true;
					M7Common.ShowConfirm(M7SearchSetup.this, AppContext.getAppResources().getString(R.string.setup_save_confirm), onSaveYes);
				}
				return true;
			}
		});
	    // The title fragment replaces whatever occupies R.id.id_title; commit is asynchronous, so
	    // the fragment is attached after initView returns.
	    fragmentTransaction.replace(R.id.id_title, mTitle);
	    fragmentTransaction.commit();
    	
		setup_dhcp_ll = (LinearLayout)findViewById(R.id.setup_dhcp_ll);
		setup_ddns_ll = (LinearLayout)findViewById(R.id.setup_ddns_ll);
    	setup_ip_ll = (LinearLayout)findViewById(R.id.setup_ip_ll);
    	setup_mask_ll = (LinearLayout)findViewById(R.id.camera_subnetmask_ll);
    	setup_gateway_ll = (LinearLayout)findViewById(R.id.setup_gateway_ll);
    	setup_port_ll = (LinearLayout)findViewById(R.id.setup_port_ll);
    	setup_http_port_ll = (LinearLayout)findViewById(R.id.setup_http_port_ll);
    	setup_fdns_ll = (LinearLayout)findViewById(R.id.setup_fdns_ll);
    	setup_sdns_ll = (LinearLayout)findViewById(R.id.setup_sdns_ll);
    	camera_ip = (EditText)findViewById(R.id.camera_ip);
    	camera_subnetmask = (EditText)findViewById(R.id.camera_subnetmask);
    	camera_gateway = (EditText)findViewById(R.id.camera_gateway);
    	camera_port = (EditText)findViewById(R.id.camera_port);
    	camera_http_port = (EditText)findViewById(R.id.camera_http_port);
    	camera_fdns = (EditText)findViewById(R.id.camera_fdns);
    	camera_sdns = (EditText)findViewById(R.id.camera_sdns);
    	camera_dhcp = (SwitchButton)findViewById(R.id.camera_dhcp);
    	camera_ddns = (SwitchButton)findViewById(R.id.camera_ddns);
    	camera_dhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enableDHCP(isChecked);
			}
		});
    	camera_ddns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enableDDNS(isChecked);
			}
		});
    	camera_reset_default_ll = (LinearLayout)findViewById(R.id.camera_reset_default_ll);
    	camera_reset_factory_ll = (LinearLayout)findViewById(R.id.camera_reset_factory_ll);
    	camera_reboot_ll = (LinearLayout)findViewById(R.id.camera_reboot_ll);
    	
    	// When getMf() returns 2, the video port and reset-default rows are hidden; for any other
    	// value, DHCP, DDNS, both DNS rows, HTTP port and reboot are hidden. checkInput and
    	// saveCamera branch on the same test, so the visible rows match the fields that are
    	// validated and saved.
    	if (camera.getMf() == 2)
    	{
    		setup_port_ll.setVisibility(View.GONE);
    		camera_reset_default_ll.setVisibility(View.GONE);
    	}
    	else
    	{
    		setup_dhcp_ll.setVisibility(View.GONE);
    		setup_ddns_ll.setVisibility(View.GONE);
    		setup_fdns_ll.setVisibility(View.GONE);
    		setup_sdns_ll.setVisibility(View.GONE);
    		setup_http_port_ll.setVisibility(View.GONE);
    		camera_reboot_ll.setVisibility(View.GONE);
    	}
    	// Each action row follows the same pattern: a click shows a confirm dialog, and only the
    	// accepting button dismisses it and starts the operation.
    	DialogInterface.OnClickListener onResetDefaultYes = new DialogInterface.OnClickListener() {
			@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			resetDefault();
    		}
    	};
    	camera_reset_default_ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				M7Common.ShowConfirm(M7SearchSetup.this, AppContext.getAppResources().getString(R.string.setup_default_confirm), onResetDefaultYes);
			}
		});
    	DialogInterface.OnClickListener onResetFactoryYes = new DialogInterface.OnClickListener() {
			@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			resetFactory();
    		}
    	};
    	camera_reset_factory_ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				M7Common.ShowConfirm(M7SearchSetup.this, AppContext.getAppResources().getString(R.string.setup_factory_confirm), onResetFactoryYes);
			}
		});
    	DialogInterface.OnClickListener onRebootYes = new DialogInterface.OnClickListener() {
			@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			reboot();
    		}
    	};
    	camera_reboot_ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				M7Common.ShowConfirm(M7SearchSetup.this, AppContext.getAppResources().getString(R.string.setup_reboot_confirm), onRebootYes);
			}
		});
    }

    /**
     * A checked DHCP switch disables and hides the IP, mask and gateway rows, and an unchecked one
     * enables and shows them; the gateway line writes the same condition in inverted form.
     */
    private void enableDHCP(boolean dhcp)
    {
		camera_ip.setEnabled(!dhcp);
		camera_gateway.setEnabled(!dhcp);
		camera_subnetmask.setEnabled(!dhcp);
		setup_ip_ll.setVisibility(dhcp?View.GONE:View.VISIBLE);
		setup_mask_ll.setVisibility(dhcp?View.GONE:View.VISIBLE);
		setup_gateway_ll.setVisibility(!dhcp?View.VISIBLE:View.GONE);
    }
    
    /**
     * Same pattern for DDNS with the two DNS rows: checked hides and disables them, unchecked
     * shows and enables them.
     */
    private void enableDDNS(boolean ddns)
    {
		camera_fdns.setEnabled(!ddns);
		camera_sdns.setEnabled(!ddns);
		setup_fdns_ll.setVisibility(ddns?View.GONE:View.VISIBLE);
		setup_sdns_ll.setVisibility(!ddns?View.VISIBLE:View.GONE);
    }
    
    private void initData() 
    {
    	camera_ip.setText(camera.getIp_addr());
    	// Port numbers are formatted with %d, so a stored 0 appears as "0" rather than as an empty
    	// field.
    	camera_port.setText(String.format("%d", camera.getPort_no()));
    	camera_subnetmask.setText(camera.getNet_mask());
    	camera_gateway.setText(camera.getGw_addr());
		if (camera.getMf() == 2)
		{
	    	camera_http_port.setText(String.format("%d", camera.getWeb_port()));
	    	camera_fdns.setText(camera.getFdns());
	    	camera_sdns.setText(camera.getSdns());
	    	// A stored value of 1 maps to checked, and any other value maps to unchecked.
	    	camera_dhcp.setChecked(camera.getDhcp()==1 ? true : false);
	    	camera_ddns.setChecked(camera.getDdns()==1 ? true : false);
		}
		else
		{
	    	// For other models both switches are forced off, and their rows are hidden, so
	    	// saveCamera writes 0 for dhcp and ddns on these cameras.
	    	camera_dhcp.setChecked(false);
	    	camera_ddns.setChecked(false);
		}
    }

    /**
     * Returns false at the first invalid field after showing its toast. Example: with getMf() 2
     * and DHCP checked, all three address checks are skipped and only an HTTP port above 0 is
     * required. With getMf() 1, the IP, mask, gateway and video port are all checked.
     */
    private boolean checkInput()
    {
		if (camera.getMf() != 2 || !camera_dhcp.isChecked())
		{
	    	Log.d(TAG, "check input ip " + camera_ip.getText().toString());
			// An empty field gets the same message as a malformed one; the empty test runs first.
			if (StringUtils.isEmpty(camera_ip.getText().toString())) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_ip_invalid);
				return false;
			}
			if (!StringUtils.isIPAddress(camera_ip.getText().toString())) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_ip_invalid);
				return false;
			}
			if (StringUtils.isEmpty(camera_subnetmask.getText().toString())) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_subnet_mask_invalid);
				return false;
			}
			if (!StringUtils.isIPAddress(camera_subnetmask.getText().toString())) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_subnet_mask_invalid);
				return false;
			}
			if (StringUtils.isEmpty(camera_gateway.getText().toString())) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_gateway_invalid);
				return false;
			}
			if (!StringUtils.isIPAddress(camera_gateway.getText().toString())) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_gateway_invalid);
				return false;
			}
		}
		if (camera.getMf() == 2)
		{
			// The port text must convert to a positive number through StringUtils.toInt.
			if (StringUtils.toInt(camera_http_port.getText().toString()) <= 0) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_HTTP_port_invalid);
				return false;
			}
			// With DDNS off, the DNS fields are optional: empty text passes, but any text entered
			// must be an IP address.
			if (!camera_ddns.isChecked())
			{
				if (!StringUtils.isEmpty(camera_fdns.getText().toString()))
				{
					if (!StringUtils.isIPAddress(camera_fdns.getText().toString())) {
						UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_fdns_invalid);
						return false;
					}
				}
				if (!StringUtils.isEmpty(camera_sdns.getText().toString()))
				{
					if (!StringUtils.isIPAddress(camera_sdns.getText().toString())) {
						UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_sdns_invalid);
						return false;
					}
				}
			}
		}
		else
		{
			// Only non-2 models validate the video port, matching the row initView keeps visible
			// for them.
			if (StringUtils.toInt(camera_port.getText().toString()) <= 0) {
				UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_video_port_invalid);
				return false;
			}
		}
		return true;
    }

	private void saveCamera()
	{
		// Re-runs checkInput because the confirm dialog separates the Save click from this call;
		// if a check fails, the camera object is left unchanged.
		if (!checkInput())
			return;
		// Address fields are copied only when they were validated, so a camera with DHCP checked
		// keeps its previous IP, mask and gateway values.
		if (camera.getMf() != 2 || !camera_dhcp.isChecked())
		{
		camera.setIp_addr(camera_ip.getText().toString());
		camera.setNet_mask(camera_subnetmask.getText().toString());
		camera.setGw_addr(camera_gateway.getText().toString());
		}
		if (camera.getMf() == 2)
		{
			camera.setWeb_port(StringUtils.toInt(camera_http_port.getText().toString(), 80));
			// DNS values are copied only when DDNS is off, the same case in which enableDDNS shows
			// their rows.
			if (!camera_ddns.isChecked())
			{
				camera.setFdns(camera_fdns.getText().toString());
				camera.setSdns(camera_sdns.getText().toString());
			}
		}
		else
		{
			camera.setPort_no(StringUtils.toInt(camera_port.getText().toString(), 9660));
		}
		// Switch states are written for every model; for non-2 models initData set them off.
		camera.setDhcp(camera_dhcp.isChecked()?1:0);
		camera.setDdns(camera_ddns.isChecked()?1:0);
        UIHelper.ShowLoadingDialog(this, "saving...", new Runnable()
		{
			@Override
			public void run()
			{
				// The Handler is bound to the main looper, so the toast is shown on the UI thread
				// whatever thread runs this Runnable.
				Handler handler = new Handler(Looper.getMainLooper())
				{
					public void handleMessage(android.os.Message msg)
					{
						if (msg.what == 1)
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_save_success);
						else
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_save_failed);    						
					}
				};
				android.os.Message msg = new android.os.Message();
				// The boolean result is encoded as msg.what 1 for success and 0 for failure, which
				// handleMessage reads back to choose the toast.
				int                save_result = M7CameraConnection.broadcastSetNetwork(camera) ? 1 : 0;
				M7Common.M7Debug(TAG, "save result: " + (save_result==1));
				msg.what = save_result;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Same flow as the broadcast in saveCamera, but with broadcastResetDefault and its own toast
	 * strings; the camera object and the form are not changed here.
	 */
	private void resetDefault()
	{
        UIHelper.ShowLoadingDialog(this, "reseting...", new Runnable()
		{
			@Override
			public void run()
			{
				Handler handler = new Handler(Looper.getMainLooper())
				{
					public void handleMessage(android.os.Message msg)
					{
						if (msg.what == 1)
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_default_success);
						else
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_default_failed);    						
					}
				};
				android.os.Message msg = new android.os.Message();
				int                reset_result = M7CameraConnection.broadcastResetDefault(camera) ? 1 : 0;
				M7Common.M7Debug(TAG, "reset result: " + (reset_result==1));
				msg.what = reset_result;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Factory reset variant; only the connection call and the toast strings differ from
	 * resetDefault.
	 */
	private void resetFactory()
	{
        UIHelper.ShowLoadingDialog(this, "reseting...", new Runnable()
		{
			@Override
			public void run()
			{
				Handler handler = new Handler(Looper.getMainLooper())
				{
					public void handleMessage(android.os.Message msg)
					{
						if (msg.what == 1)
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_factory_success);
						else
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_factory_failed);    						
					}
				};
				android.os.Message msg = new android.os.Message();
				int                reset_result = M7CameraConnection.broadcastResetFactory(camera) ? 1 : 0;
				M7Common.M7Debug(TAG, "reset result: " + (reset_result==1));
				msg.what = reset_result;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Reboot variant, reachable only when getMf() returns 2, because initView hides the reboot row
	 * otherwise.
	 */
	private void reboot()
	{
        UIHelper.ShowLoadingDialog(this, "Rebooting...", new Runnable()
		{
			@Override
			public void run()
			{
				Handler handler = new Handler(Looper.getMainLooper())
				{
					public void handleMessage(android.os.Message msg)
					{
						if (msg.what == 1)
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_reboot_success);
						else
							UIHelper.ToastMessage(M7SearchSetup.this, R.string.setup_reboot_failed);    						
					}
				};
				android.os.Message msg = new android.os.Message();
				int                reboot_result = M7CameraConnection.broadcastReboot(camera) ? 1 : 0;
				M7Common.M7Debug(TAG, "reboot result: " + (reboot_result==1));
				msg.what = reboot_result;
				handler.sendMessage(msg);
			}
		});
	}
}
