/*
 * Hosts the settings screens for one camera: a title fragment plus a content area that is swapped
 * between property fragments. onCreate reads the "camera" extra, goes to the top activity if it is
 * missing, and otherwise installs M7Title and M7Properties. SwitchFragment creates each property
 * fragment once, reuses it afterwards, and pushes every switch onto the back stack with slide
 * animations. A registered M7Event listener replaces the camera on reload events, or returns to
 * Main when the event carries no camera. The Back key is routed to the title's clickBack.
 */
package com.ralvazo.m7.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.M7Event.EventType;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7WifiInfo;
import com.ralvazo.m7.ui.M7Title.ViewType;

public class M7CameraSettings extends BaseActivity {
	private static final String TAG = "M7CameraSettings";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private M7Event eventReceiver = new M7Event();
	/**
	 * Current camera shared by every property fragment; a reload event replaces it.
	 */
	private M7CameraInfo camera;
	
	private M7Title mTitle;
	private M7Properties mProperties;
	private M7PropertiesEmail mPropertiesEmail;
	private M7PropertiesMD mPropertiesMD;
	private M7PropertiesAudio mPropertiesAudio;
	private M7PropertiesIR mPropertiesIR;
	private M7PropertiesWiFi mPropertiesWiFi;
	private M7PropertiesWiFiSearch mPropertiesWiFiSearch;
	
	public M7Title GetTitle() {
		return mTitle;
	}
	
	private M7Event.M7EventListener eventListener = new M7Event.M7EventListener() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EventType action = (EventType) intent.getSerializableExtra("eventType");
			M7Common.M7Debug(TAG, "event received ... " + action.name());
			if (action == EventType.reload) {
				M7CameraInfo cam = (M7CameraInfo) intent.getSerializableExtra("camera");
				if (cam != null) {
					// Only Properties and WiFiSearch are updated right away; the other fragments
					// get the new camera through setCamera the next time SwitchFragment shows
					// them.
					camera = cam.copy();
					if (mProperties != null) {
						mProperties.setCamera(camera);
					}
					if (mPropertiesWiFiSearch != null) {
						mPropertiesWiFiSearch.setCamera(camera);
					}
				} else {
					// CLEAR_TOP brings an existing Main to the front and drops the activities
					// above it.
					Intent cameraIntent = new Intent(M7CameraSettings.this, Main.class);
		      	    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		      	    startActivity(cameraIntent);
				}
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_settings);
		// Registration happens before the camera check, so the gotoTop path still ends with
		// onDestroy unregistering.
		eventReceiver.registerReceiver(this, eventListener);
		
	    Bundle bundle = getIntent().getExtras();
	    camera = (M7CameraInfo) bundle.getSerializable("camera");
        if (camera == null) { 
        	M7Common.M7Debug(TAG, "camera is null, goto top activity");
			gotoTop();
			return ;
        }
	    
        FragmentManager fm = this.getFragmentManager();
    	FragmentTransaction transaction = fm.beginTransaction();
    	// This first transaction is not added to the back stack, so it remains the base that later
    	// switches pop back to.
    	mTitle = new M7Title();
    	transaction.replace(R.id.id_title, mTitle);
		mProperties = new M7Properties(mTitle, camera);
		transaction.replace(R.id.id_content, mProperties);
		transaction.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		eventReceiver.unregisterReceiver(this);
		super.onDestroy();
	}
	
	public void SwitchFragment(ViewType type) {
		// Logs the camera's addresses, so camera must already be set.
		M7Common.M7Debug(TAG, "camSettings switch..." + camera.getIp() + "-" + camera.getP2pip());
		SwitchFragment(type, null);
	}
	
	public void SwitchFragment(M7Title.ViewType type, M7WifiInfo wifi) {
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(
				R.animator.anim_enter_right,
				R.animator.anim_leave_left,
				R.animator.anim_enter_left,
				R.animator.anim_leave_right
				);
		// Each case creates its fragment once with the shared title and camera; Email, MD, Audio,
		// IR and WiFi get setCamera on reuse, while WiFiSearch and Properties rely on the reload
		// listener.
		switch (type) {
		case PropertiesEmail:
			if (mPropertiesEmail == null) {
				mPropertiesEmail = new M7PropertiesEmail(mTitle, camera);
			} else {
				mPropertiesEmail.setCamera(camera);
			}
			transaction.replace(R.id.id_content, mPropertiesEmail);
			break;
		case PropertiesMD:
			if (mPropertiesMD == null) {
				mPropertiesMD = new M7PropertiesMD(mTitle, camera);
			} else {
				mPropertiesMD.setCamera(camera);
			}
			transaction.replace(R.id.id_content, mPropertiesMD);
			break;
		case PropertiesAudio:
			if (mPropertiesAudio == null) {
				mPropertiesAudio = new M7PropertiesAudio(mTitle, camera);
			} else {
				mPropertiesAudio.setCamera(camera);
			}
			transaction.replace(R.id.id_content, mPropertiesAudio);
			break;
		case PropertiesIR:
			if (mPropertiesIR == null) {
				mPropertiesIR = new M7PropertiesIR(mTitle, camera);
			} else {
				mPropertiesIR.setCamera(camera);
			}
			transaction.replace(R.id.id_content, mPropertiesIR);
			break;
		case PropertiesWiFi:
			if (mPropertiesWiFi == null) {
				mPropertiesWiFi = new M7PropertiesWiFi(mTitle, camera);
			} else {
				mPropertiesWiFi.setCamera(camera);
			}
			transaction.replace(R.id.id_content, mPropertiesWiFi);
			break;
		case PropertiesWiFiSearch:
			if (mPropertiesWiFiSearch == null) {
				mPropertiesWiFiSearch = new M7PropertiesWiFiSearch(mTitle, camera);
			}
			transaction.replace(R.id.id_content, mPropertiesWiFiSearch);
			break;
       	case Properties:
       		if (mProperties == null) {
           		mProperties = new M7Properties(mTitle, camera);
           	}
           	transaction.replace(R.id.id_content, mProperties);
            break;
       	default:
       		break;
		}
		
		// Each switch pushes an entry, so popping returns to the previous screen using the
		// enter-left and leave-right animations.
		transaction.addToBackStack(null);
		transaction.commit();
		M7Common.M7Debug(TAG, "title is " + mTitle.GetViewType());
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean result = false;
		// Back is consumed here and passed to the title's clickBack; all other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			M7Common.M7Debug(TAG, "back menu click");
			mTitle.clickBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, evt);
		}
		return result;
	}
	
}
