/*
 * Shows why a scanned QR code was rejected. The "result" extra set by M7QRCodeScan is displayed,
 * or the generic scan_error text when it is empty. The title fragment is committed in onCreate
 * with a Back button that finishes this activity. onResume then sets the title and leaves Back as
 * the only visible button.
 */
package com.ralvazo.m7.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.StringUtils;

public class M7QRCodeScanErr extends BaseActivity {

	private TextView mMsg;
	private M7Title mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_scan_err);
		mMsg = (TextView) findViewById(R.id.id_msg);
		Bundle bundle = this.getIntent().getExtras();
		String result = bundle.getString("result");
		if (StringUtils.isEmpty(result)) {
			mMsg.setText(R.string.scan_error);
		} else {
			mMsg.setText(result);
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mTitle = new M7Title();
		mTitle.SetOnTitleButtonClickListener (new M7Title.TitleButtonClickListener() {
			@Override
			public boolean onButtonClick(M7Title.ButtonType button)	{
				if (button == M7Title.ButtonType.Back)
				{
					M7QRCodeScanErr.this.finish();
					return true;
				}
				return false;
			}
		});
		ft.replace(R.id.id_title, mTitle);
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTitle.HideButton(M7Title.ButtonType.All_But_Back);
		mTitle.ShowButton(M7Title.ButtonType.Back);
		mTitle.SetTitle(R.string.title_qrcode);
	}
}
