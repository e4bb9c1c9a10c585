/*
 * Main activity that hosts the header bar fragment above a swappable content area and a side
 * drawer menu. onCreate registers a broadcast receiver whose events go to the camera grid. It also
 * attaches a title listener for Menu, Add and Back, and picks the first content fragment from the
 * app-wide search flag. SwitchFragment swaps the content fragment, creating each one once and
 * reusing it, and records the current ViewType in mViewType, which the Back handling reads. The
 * hardware back key is routed through the title's back button, so both paths share one decision.
 */
package com.ralvazo.m7.ui;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.ViewType;

public class Main extends BaseActivity {
	private static final String TAG = "M7/Main";

	private M7Event eventReceiver = new M7Event();
	/**
	 * Forwards received intents to the camera grid. In search mode the grid is not created at
	 * start, so events are dropped until it exists.
	 */
	private M7Event.M7EventListener eventListener = new M7Event.M7EventListener() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mCameras != null) {
				mCameras.onReceiveEvent(intent);
			}
		};
	};

	private M7Title mTitle;

	/**
	 * Screen shown now; it is set in onCreate, SwitchFragment and the drawer listener, and read by
	 * the Back branch.
	 */
	private M7Title.ViewType mViewType;
	private M7CameraSearch mSearch;
	private M7CameraGridFragment mCameras;
	private M7SettingsAccount mSettingsAccount;
	private M7SettingsNotifications mSettingsNotifications;
	private M7About mAbout;
	private M7SysSettings mSettings;
	
	private M7PropertiesWiFi mPropertiesWiFi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// register events
		eventReceiver.registerReceiver(this, eventListener);
		
		
		// create fg toolbar
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mTitle = new M7Title();
		// Main registers on the new title first, so it sees every click before listeners added
		// later; returning false passes the click on to them.
		mTitle.AddOnTitleButtonClickListener(new M7Title.TitleButtonClickListener() {
			@Override
			public boolean onButtonClick(ButtonType type) {
				if (type == ButtonType.Menu) {
					// In search mode, Menu and Add are consumed without action, so no drawer opens
					// and no camera can be added.
					if (AppContext.getAppContext().isSearch()) return true;
					if(mDrawerLayout.isDrawerOpen(Gravity.START)){
						mDrawerLayout.closeDrawer(Gravity.START);
					}else{
						mDrawerLayout.openDrawer(Gravity.START);
					}
					return true;
				}
				if (type == ButtonType.Add) {
					if (AppContext.getAppContext().isSearch()) return true;

					// With local data, the camera editor opens in add mode; otherwise adding
					// starts with a QR code scan.
					if(AppContext.getAppContext().isUseLocalData()) {
						Intent intent = new Intent(Main.this, M7CameraEdit.class);
						intent.putExtra("type", M7CameraInfoView.Type.AddNew);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Main.this, M7QRCodeScan.class);
						startActivity(intent);
					}
					
					return true;
				}
				if (type == ButtonType.Back) {
					// In search mode, Back clears the flag and finishes the activity. The
					// exception is the WiFi properties screen, where returning false lets the next
					// listener handle it.
					if (AppContext.getAppContext().isSearch()) {
						M7Common.M7Debug(TAG, "main back");
						if (mViewType == ViewType.PropertiesWiFi) return false;
						
						M7Common.M7Debug(TAG, "main search back");
						AppContext.getAppContext().setSearch(false);
						finish();
						return true;
					}
					
					if (mViewType == ViewType.PropertiesWiFi) {
						M7Common.M7Debug(TAG, "wifi back");
						return false; 
					}
					
					// Other screens go back to the camera list, except About and the two settings
					// screens, which return false so a later listener decides. On the list itself
					// the app exits, and the method then falls through to return false.
					if (mViewType != ViewType.CamList) {
						M7Common.M7Debug(TAG, "not list back");
						if (mViewType == ViewType.About || mViewType == ViewType.SettingsAccount ||
								mViewType == ViewType.SettingsNotification ||
								mViewType == ViewType.PropertiesWiFi) {
							M7Common.M7Debug(TAG, "about back");
							return false;
						}
						M7Common.M7Debug(TAG, "switch to list back");
						SwitchFragment(ViewType.CamList);
						return true;
					} else {
						AppContext.Exit(Main.this);
					}
				}
				return false;
			}
		});
		// The title goes into id_title and the content into id_content within one transaction,
		// which is committed once below.
		ft.replace(R.id.id_title, mTitle); 
		
		
		// ----------------------------------------
		// add fragments
		// ----------------------------------------
		if (AppContext.getAppContext().isSearch()) {
			M7Common.M7Debug(TAG, "main to M7CameraSearch");
			
			mSearch = new M7CameraSearch(mTitle);
			mViewType = ViewType.Search;
			ft.replace(R.id.id_content, mSearch);
		} else {
			mCameras = new M7CameraGridFragment(mTitle);
			mViewType = ViewType.CamList;
			ft.replace(R.id.id_content, mCameras);
		}
		
		// commit changes.
		ft.commit();
		
		// ----------------------------------------
		//  set drawer layout.
		// ----------------------------------------
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Drawer items get click listeners only outside search mode.
		if (!AppContext.getAppContext().isSearch()) {
			findViewById(R.id.id_main_menu_camlist).setOnClickListener(new MenuItemClickListener(Menu.camlist));
			findViewById(R.id.id_main_menu_search).setOnClickListener(new MenuItemClickListener(Menu.search));
			findViewById(R.id.id_main_menu_settings).setOnClickListener(new MenuItemClickListener(Menu.settings));
			findViewById(R.id.id_main_menu_buy).setOnClickListener(new MenuItemClickListener(Menu.buy));
		}
	}
	
	/**
	 * Request code checked in onActivityResult; a matching OK result carries a "result" string
	 * extra, which is only logged.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SCANNING_REQUEST_CODE && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            M7Common.M7Debug(TAG, bundle.getString("result"));
        }
	}
	
	public void SwitchFragment(M7Title.ViewType type) {
		SwitchFragment(type, null);
	}
	
	/**
	 * mViewType is set before the transaction is built, so Back handling matches the screen about
	 * to be shown. Each fragment is created on first use with mTitle, and later switches show the
	 * same instance again.
	 */
	public void SwitchFragment(M7Title.ViewType type, M7CameraInfo cam) {
		mViewType = type;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The four animators are enter, exit, pop-enter and pop-exit, in that order, so pops slide
		// the opposite way.
		ft.setCustomAnimations(R.animator.anim_enter_right,
				R.animator.anim_leave_left, R.animator.anim_enter_left,
				R.animator.anim_leave_right);
		
		if (type == M7Title.ViewType.CamList) {
			if (mCameras == null) {
				M7Common.M7Debug(TAG, "new M7CameraGridFragment");
				mCameras = new M7CameraGridFragment(mTitle);
			}
			ft.replace(R.id.id_content, mCameras);
		} else if (type == M7Title.ViewType.Search) {
			if (mSearch == null)
				mSearch = new M7CameraSearch(mTitle);
			ft.replace(R.id.id_content, mSearch);
		} else if (type == M7Title.ViewType.About) {
			if (mAbout == null)
				mAbout = new M7About(mTitle);
			ft.replace(R.id.id_content, mAbout);
		} else if (type == M7Title.ViewType.Settings) {
			if (mSettings == null)
				mSettings = new M7SysSettings(mTitle);
			ft.replace(R.id.id_content, mSettings);
		} else if (type == M7Title.ViewType.SettingsAccount) {
			if (mSettingsAccount == null)
				mSettingsAccount= new M7SettingsAccount(mTitle);
			ft.replace(R.id.id_content, mSettingsAccount);
		} else if (type == M7Title.ViewType.SettingsNotification) {
			if (mSettingsNotifications == null)
				mSettingsNotifications= new M7SettingsNotifications(mTitle);
			ft.replace(R.id.id_content, mSettingsNotifications);
		} else if (type == M7Title.ViewType.PropertiesWiFi) {
			// The WiFi screen is marked as opened from search when it is created; on reuse, only
			// its camera is replaced with cam.
			if (mPropertiesWiFi == null) {
				mPropertiesWiFi = new M7PropertiesWiFi(mTitle, cam);
				mPropertiesWiFi.SetFromSearch(true);
			} else {
				mPropertiesWiFi.setCamera(cam);
			}
			ft.replace(R.id.id_content, mPropertiesWiFi);
		}
		
		// Each switch is pushed onto the back stack, so a pop restores the previous content
		// fragment.
		ft.addToBackStack(null);
		ft.commit();
	}
	
	@Override
	protected void onDestroy() {
		M7Common.M7Debug(TAG, "onDestroy...");
		
		// Unregisters the receiver set up in onCreate before the activity is torn down.
		eventReceiver.unregisterReceiver(this);
		
		super.onDestroy();
	}
	
	
	// ===========================================================
	// menu
	// ===========================================================

	private DrawerLayout mDrawerLayout;

	private class MenuItemClickListener implements View.OnClickListener {
		private Menu menu;

		MenuItemClickListener(Menu item) {
			this.menu = item;
		}

		@Override
		public void onClick(View v) {
			// The drawer closes first for every item. The buy item opens an external page and
			// returns without switching content.
			mDrawerLayout.closeDrawer(Gravity.START);
			if(menu == Menu.camlist){
				mViewType = M7Title.ViewType.CamList;
			}else if(menu == Menu.search){
				mViewType = M7Title.ViewType.Search;
			}else if(menu == Menu.settings){
				mViewType = M7Title.ViewType.Settings;
			}else if(menu == Menu.buy){
				UIHelper.OpenUrl(Main.this, "http://www.camera-shop.example/");
				return;
			}

			SwitchFragment(mViewType);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer first. Otherwise it taps the title back button so the title
		// listeners decide, and returning true keeps the default activity back behaviour from
		// running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			M7Common.M7Debug(TAG, "back button clicked.");
			if (mDrawerLayout.isDrawerOpen(Gravity.START)){
				mDrawerLayout.closeDrawer(Gravity.START);
				return true;
			}
			mTitle.clickBack();
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			if(!mDrawerLayout.isDrawerOpen(Gravity.START)){
				mDrawerLayout.openDrawer(Gravity.START);
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

    private enum Menu {camlist, search,settings, buy}
}
