/*
 * Lets the user ask the server to handle a forgotten password for an entered account. A button
 * click checks that the account is not empty, hides the keyboard and starts a thread that calls
 * process. process calls ApiClient.forgotPassword and posts a result code to a main-looper
 * Handler, which updates the layout through setProcessStatus and shows a toast. The sign-in link
 * and the cast it uses mean the fragment must be hosted by Login.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7Result;
import com.ralvazo.m7.ui.Login.FragmentType;

public class M7GetPassword extends Fragment {
	
	private EditText mAccount;
	private LinearLayout mLoading;
    private LinearLayout mForm;
    private LinearLayout mFormEmail;
    private LinearLayout mFormPassword;
	private TextView mTitleMsg;
    private TextView mSignin;
    private Button mGetPassword;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
		mTitleMsg = (TextView) view.findViewById(R.id.title_msg);
    	
    	mAccount = (EditText) view.findViewById(R.id.email);
    	mAccount.requestFocus();
    	mLoading = (LinearLayout) view.findViewById(R.id.loading);
        mForm = (LinearLayout) view.findViewById(R.id.form);
		mFormEmail = (LinearLayout) view.findViewById(R.id.form_email);
		mFormPassword = (LinearLayout) view.findViewById(R.id.form_password);
    	mSignin = (TextView) view.findViewById(R.id.signin);
        mSignin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Login)getActivity()).SwitchFragment(FragmentType.signin);
			}
		});
        mGetPassword = (Button) view.findViewById(R.id.btn_get_password);
        mGetPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// The loading state is shown before validation and reverted if the account is
				// empty.
				setProcessStatus(true, false);
	            final String account = mAccount.getText().toString();
				if (StringUtils.isEmpty(account)) {
					UIHelper.ToastMessage(clickedView.getContext(), R.string.login_email_empty);
					setProcessStatus(false, false);
					return ;
				}
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(mAccount.getWindowToken(), 0);
	            // The server call runs on its own thread; the result comes back through the
	            // handler in process.
	            new Thread(new Runnable() {
					@Override
					public void run() {
						process(account);
					}
	            }).start();
			}
		});
        setProcessStatus(false, false);
		return view;
	}
	
	/**
	 * With (false,false) the form and title text are shown and the spinner is hidden; with
	 * (true,false) the form is hidden and the spinner shown; with (false,true) the email and
	 * password rows and the spinner are hidden and the title shows the success text.
	 */
	private void setProcessStatus(boolean loading, boolean finished) {
		mForm.setVisibility(loading ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(finished ? View.GONE : (loading ? View.VISIBLE : View.GONE));
        mFormEmail.setVisibility(finished ? View.GONE : View.VISIBLE);
        mFormPassword.setVisibility(finished ? View.GONE : View.VISIBLE);
        if (finished) {
        	mTitleMsg.setText(R.string.login_forgot_pwd_ok);
        } else {
        	mTitleMsg.setText(R.string.login_forgot_pwd_title);
        }
	}
	
	private void process(final String account) {
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
	            // The reply can arrive after the screen has started finishing, or after the fragment
	            // has left its activity (e.g. the phone turned), and is then dropped.
	            if (getActivity() == null || getActivity().isFinishing()) { return; }
	            
	            // Codes: 1 means success, 0 means the server refused with a message, -1 carries an
	            // AppException.
	            if (msg.what == 1) {
	            	setProcessStatus(false, true);
	            	UIHelper.ToastMessage(getActivity(), R.string.login_forgot_pwd_ok);
	            } else if (msg.what == 0) {
	            	setProcessStatus(false, false);
	            	UIHelper.ToastMessage(getActivity(), msg.obj.toString());
	            } else if (msg.what == -1) {
	            	setProcessStatus(false, false);
		            ((AppException) msg.obj).makeToast(getActivity());
	            }
	        }
		};
		
		Message msg = new Message();
	    M7Result res = null;
	    AppContext ac = AppContext.getAppContext();
	    try {
	        res = ApiClient.forgotPassword(ac, account);
	        if (res.success) {
	            // On success the entered account is stored as the user id.
	            ac.updateUserId(account);
	            msg.what = 1;
	            msg.obj = account;
	        } else {
	            msg.what = 0;
	            msg.obj = res.message;
	        }
	    } catch (AppException e) {
	        msg.what = -1;
	        msg.obj = e;
	    }
	    
	    handler.sendMessage(msg);
	}
}
