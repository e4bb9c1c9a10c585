/*
 * Fragment for the About page, shown in a transparent WebView. In onCreate it loads the about.html
 * asset and fills the [M7_VERSION] and [M7_YEAR] placeholders with the package version name and
 * the current year. From resume to pause it takes over the shared title bar, showing only Back.
 * Back switches Main back to the Settings view.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Common;

import java.util.Calendar;

public class M7About extends Fragment {
	private static final String TAG = "M7About";

	private M7Title mTitle;
	private WebView vInfo;
	private String content;
	private String version;
	
    private M7Title.TitleButtonClickListener titleButtonClickListener  = new M7Title.TitleButtonClickListener()
    {
        @Override
        public boolean onButtonClick (M7Title.ButtonType button)
        {
            // Only Back is handled and returns true; any other button returns false from this
            // listener.
            if (button == M7Title.ButtonType.Back)
            {
                ((Main)getActivity()).SwitchFragment (M7Title.ViewType.Settings);
                return true;
            }
            return false;
        }
    };
    
	/**
	 * The title bar is shared with the hosting activity; this fragment attaches its listener only
	 * between onResume and onPause.
	 */
	public M7About(M7Title title) 
	{
		mTitle = title;
	}
	
	/**
	 * The framework needs a public no-argument constructor to re-create fragments.
	 */
	public M7About()
	{
	    
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		M7Common.M7Debug(TAG, "on create");
		version = AppContext.getAppContext().getPackageInfo().versionName;
		content = M7Common.readAsset("about.html", 
						"Ralvazo for Android "+version);
		// String.replace swaps every occurrence; if a placeholder is absent, the text stays
		// unchanged.
		content = content.replace("[M7_VERSION]", version);
		// The year comes from the device clock at creation time, written as a plain decimal
		// number.
		content = content.replace("[M7_YEAR]", String.format("%d",
				Calendar.getInstance().get(Calendar.YEAR)));

		M7Common.M7Debug(TAG, "on end");
	}
	
	public void onPause()
	{
	    mTitle.RemoveOnTitleButtonClickListener(titleButtonClickListener);
		super.onPause();
	}
	
	public void onResume()
	{
        mTitle.SetTitle(R.string.title_about);
        mTitle.HideButton(M7Title.ButtonType.All_But_Back);
        mTitle.ShowButton(M7Title.ButtonType.Back);
        mTitle.AddOnTitleButtonClickListener(titleButtonClickListener);
	    super.onResume();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		M7Common.M7Debug(TAG, "on create view");
		View v = inflater.inflate(R.layout.frame_info, container,false);
		vInfo = (WebView) v.findViewById(R.id.frame_view_info);

		vInfo.setBackgroundColor(Color.TRANSPARENT);
		// content was built in onCreate, which the fragment lifecycle runs before onCreateView.
		// The base URL is null because the HTML comes from a string rather than a page.
		vInfo.loadDataWithBaseURL(null, content, "text/html", "UTF8", null);
		
		M7Common.M7Debug(TAG, "on create view end");
		return v;
	}
}
