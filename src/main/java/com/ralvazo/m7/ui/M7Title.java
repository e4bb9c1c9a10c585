/*
 * Header bar fragment that shows a title, a progress bar and six image buttons, and turns each
 * button press into a ButtonType callback. Clicks go through doListener to the registered
 * listeners in the order they were added, stopping at the first one that returns true. Callers
 * show or hide buttons by ButtonType, including group values that change several views at once.
 * Views are bound in onCreateView, so title and visibility calls only take effect after it has
 * run. The stored ViewType is only set and returned here and is never read by the fragment itself.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;

import java.util.ArrayList;

public class M7Title extends Fragment {

	/**
	 * Returning true marks the click as handled, so listeners later in the list are not called.
	 */
	public static interface TitleButtonClickListener {
		boolean onButtonClick(ButtonType type);
	}
	
	public enum ViewType {
		CamList,
		Search, 
		About,
		Settings, SettingsAccount, SettingsNotification,
		CamView, CamAdd, CamEdit, CamSetup,
		SDCard, SDCardImage, SDCardRecord,
		Alert, AlertImage,
		Properties, PropertiesEmail, PropertiesMD, PropertiesAudio, PropertiesIR, PropertiesWiFi, PropertiesWiFiSearch,
		Unknown
	};
	
	/**
	 * All, All_But_Back and All_But_Menu name groups for UpdateItemStatus only; no view in this
	 * fragment sends them, or Progress, as a click.
	 */
	public enum ButtonType {
		Menu,
		Add,
		Refresh,
		Back,
		Save,
		Settings,
		Progress,
		All,
		All_But_Back,
		All_But_Menu,
	}
	
	private static final String TAG = "M7Title";
	
	/**
	 * Tag kept for the owner; it stays Unknown until SetViewType is called.
	 */
	private ViewType _viewType =  ViewType.Unknown;
	/**
	 * Listeners are kept in registration order, and doListener walks them front to back.
	 */
	private ArrayList<TitleButtonClickListener> _listener = new ArrayList<M7Title.TitleButtonClickListener>();
	private TextView txtTitle;
	private ProgressBar prgProgress;
	private ImageButton btnMenu;
	private ImageButton btnBack;
	private ImageButton btnSave;
	private ImageButton btnRefresh;
	private ImageButton btnSettings;
	private ImageButton btnAdd;
	
	// stops at the first listener that handles the click
	private void doListener(ButtonType type) {
		for (TitleButtonClickListener l : _listener) {
			if (l.onButtonClick(type)) break;
		}
	}
	
	public void SetOnTitleButtonClickListener(TitleButtonClickListener listener) {
		if (_listener.contains(listener) == false)
			_listener.clear();
		_listener.add(listener);
	}
	
	/**
	 * Appends the listener unless it is already present, so adding the same object twice has no
	 * effect.
	 */
	public void AddOnTitleButtonClickListener(TitleButtonClickListener listener) {
		if (_listener.contains(listener) == false)
			_listener.add(listener);
	}
	
	public void RemoveOnTitleButtonClickListener(TitleButtonClickListener listener){
		_listener.remove(listener);
	}
	
	public void SetViewType(ViewType v) {
		_viewType = v;
	}
	
	public ViewType GetViewType() {
		return _viewType;
	}
	
	/**
	 * txtTitle is bound in onCreateView, so this needs the view to exist first.
	 */
	public void SetTitle(int resourceId) {
		txtTitle.setText(resourceId);
	}
	
	public void ShowButton(ButtonType type) {
		UpdateItemStatus(type, View.VISIBLE);
	}
	
	public void HideButton(ButtonType type) {
		UpdateItemStatus(type, View.GONE);
	}
	
	/**
	 * Maps a button type to the views it covers and applies the visibility. For example,
	 * All_But_Back changes every button except btnBack, plus the progress bar, and All changes all
	 * six buttons and the progress bar. Before onCreateView has bound the views, the fields are
	 * null; the catch swallows the resulting exception and nothing changes.
	 */
	private void UpdateItemStatus(ButtonType type, int visibility) {
		try {
			switch (type) {
			case All:
			case All_But_Back:
			case All_But_Menu:
				if (type != ButtonType.All_But_Menu) btnMenu.setVisibility(visibility);
				if (type != ButtonType.All_But_Back) btnBack.setVisibility(visibility);
				btnAdd.setVisibility(visibility);
				btnRefresh.setVisibility(visibility);
				btnSave.setVisibility(visibility);
				btnSettings.setVisibility(visibility);
				prgProgress.setVisibility(visibility);
				break;
			case Menu: btnMenu.setVisibility(visibility); break;
			case Back: btnBack.setVisibility(visibility); break;
			case Save: btnSave.setVisibility(visibility); break;
			case Add: btnAdd.setVisibility(visibility); break;
			case Refresh: btnRefresh.setVisibility(visibility); break;
			case Settings: btnSettings.setVisibility(visibility); break;
			case Progress: prgProgress.setVisibility(visibility); break;
			default: break;
			}
			return;
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		M7Common.M7Debug(TAG, "onCreateView");
		
		// Each view is kept in a field so the title and show/hide methods can reach it later, and
		// each button forwards its own ButtonType to the listener chain.
		View view = inflater.inflate(R.layout.main_header, container, false);
		prgProgress =(ProgressBar) view.findViewById(R.id.head_progress);
		txtTitle = (TextView) view.findViewById(R.id.head_title);
		btnMenu = (ImageButton) view.findViewById(R.id.head_menu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListener(ButtonType.Menu);
			}
		});

		btnAdd = (ImageButton) view.findViewById(R.id.head_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListener(ButtonType.Add);
			}
		});

		btnBack = (ImageButton) view.findViewById(R.id.head_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListener(ButtonType.Back);
			}
		});

		btnSave = (ImageButton) view.findViewById(R.id.head_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListener(ButtonType.Save);
			}
		});

		btnRefresh = (ImageButton) view.findViewById(R.id.head_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListener(ButtonType.Refresh);
			}
		});

		btnSettings = (ImageButton) view.findViewById(R.id.head_settings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListener(ButtonType.Settings);
			}
		});
		
		return view;
	}
	
	/**
	 * Simulates a tap on the back button, so Back passes through the same listener chain as a real
	 * press.
	 */
	public void clickBack() {
		btnBack.performClick();
	}
}
