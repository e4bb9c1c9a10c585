/*
 * Hosts the sign-in, sign-up and password-recovery fragments in one container, with mType
 * recording which one is shown. The back key and onNewIntent both branch on mType. A new intent
 * with the logout extra clears the stored login info and returns to sign-in, and one with the quit
 * extra finishes the activity. A soft-keyboard listener on the root layout hides the logo while
 * the keyboard is up. The search flag is cleared on create, on resume and on every new intent.
 */
package com.ralvazo.m7.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.widget.IMMListenerRelativeLayout;

public class Login extends Activity {

	private ImageView mLogo;
	private IMMListenerRelativeLayout mRoot;
	private M7Signin mSignin;
	private M7Signup mSignup;
	private M7GetPassword mForgotPassword;
	private FragmentType mType;
	private static Handler mHandler = new Handler();
	private static final String TAG = "M7Login";
	
	public static final String LOG_OUT = "logout";
	public static final String QUIT    = "quit";
	
	public static final int LOGIN_OTHER   = 0;	
	public static final int LOGIN_MAIN    = 1;
	public static final int LOGIN_SETTING = 2;
	   
	/**
	 * Names the fragment now in id_content; mType holds one of these values from onCreate onward.
	 */
	public enum FragmentType 
	{
		signin, signup,forgot_password
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppContext.getAppContext().setSearch(false);
		if(intent.getBooleanExtra(LOG_OUT,false))
		{
		    M7Common.M7Debug(TAG,LOG_OUT);
		    AppContext.getAppContext().cleanLoginInfo();
		    // If sign-in is already showing, that fragment logs out in place. Otherwise switching
		    // to sign-in replaces whatever is shown, and creates the sign-in fragment if it is
		    // null.
		    if(mType == FragmentType.signin&&mSignin!=null)
		    {
		        mSignin.logout();
		    }else
		    {
		        SwitchFragment(FragmentType.signin);
		    }
		}else if(intent.getBooleanExtra(QUIT,false))
		{
		    M7Common.M7Debug(TAG,QUIT);
		    finish();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.login);
		AppContext.getAppContext().setSearch(false);
		if (!AppContext.getAppContext().isNetworkConnected()) 
		{
		    UIHelper.ToastMessage(this, R.string.network_not_connected);
		}

		getWindow().setBackgroundDrawableResource(R.drawable.login_bg);
		mRoot = (IMMListenerRelativeLayout) findViewById(R.id.login_root);
		mRoot.setListener(new IMMListenerRelativeLayout.InputWindowListener() {
			@Override
			public void show() {
				M7Common.M7Debug(TAG, "keyboard show");
				// Show and hidden each post a runnable with the same 100 ms delay on one handler,
				// so they run in posting order: a quick show then hide leaves the logo visible.
				mHandler.postDelayed(new Runnable(){
					public void run()
					{
						mLogo.setVisibility(View.GONE);
					}
				},100);
			}

			@Override
			public void hidden() {
				M7Common.M7Debug(TAG, "keyboard hidden");
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						mLogo.setVisibility(View.VISIBLE);
					}
				},100);
			}
		});

		mLogo = (ImageView) findViewById(R.id.logo);
		
		// Unlike SwitchFragment, this first replace has no animation and is not added to the back
		// stack.
		mType = FragmentType.signin;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		mSignin = new M7Signin();
		transaction.replace(R.id.id_content, mSignin);
		transaction.commit();
	}

	/**
	 * Each fragment is created on first use and reused after that. Every switch, including a
	 * switch back to sign-in, uses slide animations and is pushed onto the back stack.
	 */
	public void SwitchFragment (FragmentType type)
	{
		mType = type;
		
		FragmentManager 	fm 			= getFragmentManager ();
		FragmentTransaction transaction = fm.beginTransaction ();
        transaction.setCustomAnimations(R.animator.anim_enter_right,
                R.animator.anim_leave_left, R.animator.anim_enter_left,
                R.animator.anim_leave_right);
		switch (type)
		{
            case signin:
            {	
                if (mSignin == null)
                {
                	mSignin = new M7Signin ();
                }
                                	
                transaction.replace(R.id.id_content, mSignin);
            }	
			break;	
            
            case signup:
            {	
                if (mSignup == null)
                {
                	mSignup = new M7Signup ();
                }
                                	
                transaction.replace(R.id.id_content, mSignup);
            }	
			break;
			
            case forgot_password:
            {	
                if (mForgotPassword == null)
                {
                	mForgotPassword = new M7GetPassword();
                }
                                	
                transaction.replace(R.id.id_content, mForgotPassword);
            }	
			break;

			default:
			break;
		}
		
		transaction.addToBackStack(null);
		transaction.commit();

		M7Common.M7Debug(TAG, "activity done");
	}
	
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        boolean ret = false;

        // Back on sign-in closes the activity. On sign-up or recovery it runs a new forward switch
        // to sign-in rather than popping the back stack, and the key is reported as consumed in
        // both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mType == FragmentType.signin)
            {
                finish();
            }
            else
            {
                SwitchFragment (FragmentType.signin);
            }
            
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
	
	public void onResume()	
	{			
		AppContext.getAppContext().setSearch(false);
		super.onResume();
	}
	
	protected void onActivityResult (int request, int result, Intent data)
	{	
		super.onActivityResult (request, result, data);
		
        // Results are forwarded only while sign-in is the current type; the other fragments never
        // get them from here.
        if(mType == FragmentType.signin)
		{
			mSignin.onActivityResult(request, result, data);
		}
	}
}
