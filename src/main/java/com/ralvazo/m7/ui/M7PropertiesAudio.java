/*
 * Loads and edits a camera's audio-encoding switches. onCreateView sets up the title bar, builds a
 * connection, binds the switches and calls onRefresh. onRefresh and saveProperties each pass a
 * Runnable to a loading dialog; the Runnable talks to the camera and posts its reply string to
 * _handler_properties, with what 1 for a load and 2 for a save. The handler then sets the rows,
 * switches and title buttons. The load writes nChipType and nMaxChn, and saveProperties reads
 * them, so a save uses the layout chosen by the most recent load.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.TitleButtonClickListener;
import com.ralvazo.m7.ui.M7Title.ViewType;

import java.util.Locale;

public class M7PropertiesAudio extends Fragment
{
	private static final String TAG = "M7PropertiesAudio";
	
	M7CameraInfo camera;
	M7Title mTitle;
	/**
	 * Picks the protocol. The HX chip uses param.cgi with one aeswitch per channel, and any other
	 * chip uses the XML audio_get/audio_set calls. It starts as HX and is set again on every load
	 * that logs in.
	 */
	int nChipType;
	String strHXType;
	/**
	 * The camera's channel count, read on each successful login. Below 3, the third row is hidden
	 * and both the query and the save cover only the first two channels.
	 */
	int nMaxChn;
	
	private M7CameraConnection connection;
	private LinearLayout mAudio_ll;
	private SwitchButton mAudio;
	private LinearLayout mAudio1_ll;
	private SwitchButton mAudio1;
	private LinearLayout mAudio2_ll;
	private SwitchButton mAudio2;
	private LinearLayout mAudio3_ll;
	private SwitchButton mAudio3;

	/**
	 * The system calls this when it recreates the fragment. It leaves title and camera null, so
	 * onCreateView sends the user back to the top activity.
	 */
	public M7PropertiesAudio()
	{
		super();
	}

	public M7PropertiesAudio(M7Title title, M7CameraInfo camera)
	{
		super();

		strHXType = "";
		nMaxChn = 3;
		mTitle = title;
		this.camera = camera;
		nChipType = M7NB.M7_CHIP_HX;
	}
	
	/**
	 * The camera is only read when the connection is built and during requests, so a new camera
	 * affects the next onCreateView and later loads.
	 */
	public void setCamera(M7CameraInfo camera)
	{
		this.camera = camera;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		M7Common.M7Debug(TAG, "onCreate");
		
		// setup view
		final View view = inflater.inflate(R.layout.camera_properties_audio, container, false);

		// setup title bar
		// A fragment that the system makes again (e.g. after a rotation) through the empty
		// constructor has no title; it then only sees that it has no camera either.
		if (mTitle != null)
		{
			mTitle.SetTitle(R.string.properties_audio);

			mTitle.HideButton(ButtonType.All_But_Back);
			mTitle.ShowButton(ButtonType.Back);
			mTitle.ShowButton(ButtonType.Refresh);
		
			// Save only becomes visible after a load succeeds, so saveProperties runs with switch
			// states that came from the camera.
			mTitle.SetOnTitleButtonClickListener(new TitleButtonClickListener()
			{
				public boolean onButtonClick(ButtonType type)
				{
					if(type == ButtonType.Back)
					{
						((M7CameraSettings) getActivity()).SwitchFragment(ViewType.Properties);
					}
					else if(type == ButtonType.Refresh)
					{
						onRefresh();
					}
					else if(type == ButtonType.Save)
					{
						saveProperties();
					}
				
					return true;
				}
			});
		}
		
		// load properties
		if(camera == null)
		{
			M7Common.M7Debug(TAG, "camera is null, goto top activity");
			((BaseActivity) getActivity()).gotoTop();
			return view;
		}
		
		initConnection();

		M7Common.M7Debug(TAG, "initView");
		initView(view);

		M7Common.M7Debug(TAG, "initData");
		onRefresh();

		M7Common.M7Debug(TAG, "onCreate finish");
		
		return view;
	}
	
	private void initConnection()
	{
		connection = null;
		// Each created view gets its own connection for this camera; onRefresh and saveProperties
		// both use it and clean it up after a request.
		connection = new M7CameraConnection(getActivity(), true);
		// disable GetP2PRtspUrl
		connection.setGetP2PRtspUrl(false);
		connection.setCamera(camera, 0);
	}
	
	private void initView(View view)
	{
		mAudio_ll = (LinearLayout) view.findViewById(R.id.properties_audio_enable_ll);
		mAudio1_ll = (LinearLayout) view.findViewById(R.id.properties_audio_primary_ll);
		mAudio2_ll = (LinearLayout) view.findViewById(R.id.properties_audio_secondary_ll);
		mAudio3_ll = (LinearLayout) view.findViewById(R.id.properties_audio_tertiary_ll);
		
		mAudio = (SwitchButton) view.findViewById(R.id.properties_audio_enable);
		// With no listener on the switches, the handler's setChecked calls only set state. The
		// values are read only when a save builds its command.
		mAudio.setOnCheckedChangeListener(null);
		
		mAudio1 = (SwitchButton) view.findViewById(R.id.properties_audio_primary);
		mAudio1.setOnCheckedChangeListener(null);

		mAudio2 = (SwitchButton) view.findViewById(R.id.properties_audio_secondary);
		mAudio2.setOnCheckedChangeListener(null);

		mAudio3 = (SwitchButton) view.findViewById(R.id.properties_audio_tertiary);
		mAudio3.setOnCheckedChangeListener(null);
	}
	
	// Properties Handler
	private Handler _handler_properties = new WeakHandler<M7PropertiesAudio>(this)
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			// msg.obj is always a String. It is empty when login fails or no usable reply arrives.
			String text = (String) msg.obj;
			// The reply arrives after a background load or save, so a fragment that has left its
			// activity, or a finishing activity, is skipped to avoid touching views that are going
			// away.
			if(getOwner().getActivity() == null || getOwner().getActivity().isFinishing())
			{
				return;
			}
			// Hidden for both loads and saves, since each request showed it before it started.
			mTitle.HideButton(ButtonType.Progress);

			// 1: load
			// 2: save
			if(what == 1)
			{
				// An empty string means the load failed.
				if(text.length() > 0)
				{
					if(nChipType == M7NB.M7_CHIP_HX)
					{
						// A missing key defaults to 0, which leaves that channel's switch
						// unchecked.
						int aeswitch_1 = M7NB.getParamIntValue(text, "aeswitch_1", 0);
						int aeswitch_2 = M7NB.getParamIntValue(text, "aeswitch_2", 0);
						int aeswitch_3 = M7NB.getParamIntValue(text, "aeswitch_3", 0);
						
						getOwner().mAudio1.setChecked(aeswitch_1 == 1);
						getOwner().mAudio2.setChecked(aeswitch_2 == 1);
						getOwner().mAudio3.setChecked(aeswitch_3 == 1);
						
						mAudio_ll.setVisibility(View.GONE);
						mAudio1_ll.setVisibility(View.VISIBLE);
						mAudio2_ll.setVisibility(View.VISIBLE);
						mAudio3_ll.setVisibility(View.VISIBLE);
						// For example, if GetMaxChn returned 2, only the rows for channels one and
						// two stay visible.
						if(nMaxChn<3)
							mAudio3_ll.setVisibility(View.GONE);
					}
					else
					{
						// Non-HX replies are XML. Only AudioEnable is read, and it drives the
						// single enable row.
						int nAudioEnable = M7NB.GetXmlValueInt(text, "AudioEnable", 0);
						mAudio_ll.setVisibility(View.VISIBLE);
						mAudio.setChecked(nAudioEnable == 1 ? true : false);
						mAudio1_ll.setVisibility(View.GONE);
						mAudio2_ll.setVisibility(View.GONE);
						mAudio3_ll.setVisibility(View.GONE);
					}
	
					mTitle.HideButton(ButtonType.Refresh);
					mTitle.ShowButton(ButtonType.Save);
				}
				else
				{
					// On failure the single enable row is shown unchecked and Refresh is offered
					// so the user can try again.
					mAudio_ll.setVisibility(View.VISIBLE);
					mAudio.setChecked(false);
					mAudio1_ll.setVisibility(View.GONE);
					mAudio2_ll.setVisibility(View.GONE);
					mAudio3_ll.setVisibility(View.GONE);
	
					mTitle.ShowButton(ButtonType.Refresh);
					mTitle.HideButton(ButtonType.Save);
	
					UIHelper.ToastMessage(getActivity(), R.string.properties_err_getinfo);
				}
			}
			else
			{
				if(text.length() > 0)
				{
					// Lowercasing first lets "[succeed]" match regardless of how the camera
					// capitalises it.
					text = text.toLowerCase(Locale.US);
				}
				
				// Success means either an HX reply containing "[succeed]", or any reply whose
				// result element has code 200. An HX reply of "[Succeed]" becomes "[succeed]" and
				// passes.
				if((text.length() > 0) && ((this.getOwner().nChipType==M7NB.M7_CHIP_HX && text.indexOf("[succeed]")>=0) || M7NB.GetXmlAttrInt(text, "result", "code", 0) == 200))
				{
					mTitle.HideButton(ButtonType.Refresh);
					mTitle.ShowButton(ButtonType.Save);
	
					UIHelper.ToastMessage(getActivity(), R.string.properties_suc_apply);
				}
				else
				{
					// After a failed save, Save is hidden, so the user has to reload before trying
					// again.
					mTitle.ShowButton(ButtonType.Refresh);
					mTitle.HideButton(ButtonType.Save);
					
					UIHelper.ToastMessage(getActivity(), R.string.properties_err_apply);
				}
			}
		}

	};

	// refresh properties
	public void onRefresh()
	{
		// Hiding Refresh and Save while a request runs stops a second request from the title bar.
		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				
				String text= "";
				// On a failed login, an empty load result is posted so the handler shows the error
				// toast.
				if(connection.loginCamera())
				{
					strHXType = connection.getHXType();
					nMaxChn = connection.GetMaxChn();
					String reply;
					if(camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
					{
						// P2P cameras report their chip type only when connected. If not
						// connected, HX is assumed and text stays empty, so the load fails.
						if(!connection.testCameraConnection())
						{
							// not connected
							nChipType = M7NB.M7_CHIP_HX;
						}
						else
						{
							nChipType = connection.getChipType();
							if(nChipType == M7NB.M7_CHIP_HX)
							{
								// Queries channels 011 and 012, plus 013 when the camera has three
								// or more channels.
								if(nMaxChn<3)
									text = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getaencattr&-chn=011&cmd=getaencattr&-chn=012", camera, connection.getConnectionId(), connection.isUseIPForP2P());
								else
									text = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getaencattr&-chn=011&cmd=getaencattr&-chn=012&cmd=getaencattr&-chn=013", camera, connection.getConnectionId(), connection.isUseIPForP2P());
							}
							else
							{
								reply = M7NB.QueryParam("/cgi/audio_get?Channel=1&Group=AudioInfo", camera, connection.getConnectionId(), connection.isUseIPForP2P());
								// The XML reply is kept only when its result code is 200;
								// otherwise text stays empty.
								int nValue = M7NB.GetXmlAttrInt(reply, "result", "code", 0);
								if(nValue == 200)
								{
									text = reply;
								}
							}
						}
					}
					else
					{
						// Without P2P, the chip type is found by probing. A non-empty HX query
						// means HX; otherwise the XML query is tried and the chip is taken as HV.
						text = M7NB.QueryParam("/cgi-bin/hi3510/param.cgi?cmd=getaencattr&-chn=011&cmd=getaencattr&-chn=012&cmd=getaencattr&-chn=013", camera, 0, false);
						if (StringUtils.isEmpty(text))
						{
							nChipType = M7NB.M7_CHIP_HV;
							reply = M7NB.QueryParam("/cgi/audio_get?Channel=1&Group=AudioInfo", camera, 0, false);
							int nValue = M7NB.GetXmlAttrInt(reply, "result", "code", 0);
							if(nValue == 200)
							{
								text = reply;
							}
						}
						else
						{
							nChipType = M7NB.M7_CHIP_HX;
						}
					}
				}
				else
				{
					M7Common.M7Debug(TAG, "login failed.");
					msg.what = 1;
					msg.obj = "";
					_handler_properties.sendMessage(msg);
					return;
				}

				M7Common.M7Debug(TAG, "start cleanup thread");
				if(connection != null)
					connection.cleanup();

				msg.what = 1;
				msg.obj = text;
				_handler_properties.sendMessage(msg);
			}
		});
	}

	private void saveProperties()
	{
		mTitle.HideButton(ButtonType.Refresh);
		mTitle.HideButton(ButtonType.Save);
		mTitle.ShowButton(ButtonType.Progress);
		
		UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable()
		{
			public void run()
			{
				Message msg = new Message();

				String strCmd;
				// The command is built from the chip type and channel count of the last load. With
				// nMaxChn 2, switch one on and switch two off, it is
				// "...-chn=11&-aeswitch=1&cmd=setaencattr&-chn=12&-aeswitch=0".
				if (nChipType == M7NB.M7_CHIP_HX)
				{
					if(nMaxChn < 3)
						strCmd = String.format(Locale.US,
								"/cgi-bin/hi3510/param.cgi?cmd=setaencattr&-chn=11&-aeswitch=%d&cmd=setaencattr&-chn=12&-aeswitch=%d",							
								(mAudio1.isChecked() ? 1 : 0),
								(mAudio2.isChecked() ? 1 : 0));
					else
						strCmd = String.format(Locale.US,
								"/cgi-bin/hi3510/param.cgi?cmd=setaencattr&-chn=11&-aeswitch=%d&cmd=setaencattr&-chn=12&-aeswitch=%d&cmd=setaencattr&-chn=13&-aeswitch=%d",							
								(mAudio1.isChecked() ? 1 : 0),
								(mAudio2.isChecked() ? 1 : 0),
								(mAudio3.isChecked() ? 1 : 0));
				}
				else
				{
					// Codec, volume and sample rate are sent as fixed values; only AudioEnable
					// comes from the switch.
					strCmd = String.format(Locale.US,
							"/cgi/audio_set?Channel=1&Group=AudioInfo&AudioEnable=%d&AudioCodec=G711A&AudioVolume=9&SampleRate=8",
							(mAudio.isChecked() ? 1 : 0));
				}
				String text = "";
				if(camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
				{
					// A failed login is only logged; whether to send is decided by
					// testCameraConnection.
					if(!connection.loginCamera())
						M7Common.M7Debug(TAG, "login failed.");

					if(connection.testCameraConnection())
					{
						// HX writes go through SaveParam, while the XML set is sent with
						// QueryParam.
						if(nChipType == M7NB.M7_CHIP_HX)
							text = M7NB.SaveParam(strCmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
						else
							text = M7NB.QueryParam(strCmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
					}
				}
				else
				{
					if(nChipType == M7NB.M7_CHIP_HX)
						text = M7NB.SaveParam(strCmd, camera, 0, false);
					else
						text = M7NB.QueryParam(strCmd, camera, 0, false);
				}
				
				M7Common.M7Debug(TAG, "setparam ok: " + text);

				M7Common.M7Debug(TAG, "start cleanup thread");
				if(connection != null)
					connection.cleanup();

				// what 2 sends the reply to the handler's save branch, which checks it for
				// success.
				msg.what = 2;
				msg.obj = text;
				_handler_properties.sendMessage(msg);
			}
		});
	}
}
