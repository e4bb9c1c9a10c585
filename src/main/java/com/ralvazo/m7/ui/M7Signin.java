/*
 * Sign-in page hosted by the Login activity, accepting either an email and password or a Google
 * account. Both paths run process on a new thread. process calls ApiClient, and on success saves
 * the login info and merges the local database. It then posts a coded Message to a main-looper
 * Handler, which opens Main or shows an error and brings the form back. onResume fills in stored
 * credentials and, when a password is stored, signs in automatically by clicking the button. Other
 * controls switch Login to other pages or open Main in search or local-data mode.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ralvazo.m7.R;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Database;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7JsonData;

import org.json.JSONException;
import org.json.JSONObject;

public class M7Signin extends Fragment {

    private final static String TAG = "M7Signin";
    /**
     * Request code that links startActivityForResult for Google sign-in to onActivityResult.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1;

    private EditText mAccount;
    private EditText mPwd;

    private LinearLayout mForm;
    private LinearLayout mLoading;
    private TextView mForgotPassword;
    private TextView mSignup;
    private TextView mSearch;
    private Button mSignin;
    private Button mSigninGoogle;
    private Button mSigninLocal;

    /**
     * Static, so the Google client is built once and reused by later instances of this page.
     */
    private static GoogleSignInClient mGoogleApiClient = null;
    private static String mGoogleApiClientInitErr = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signin,container,false);
        mAccount = (EditText)v.findViewById(R.id.email);
        mPwd = (EditText)v.findViewById(R.id.password);
        mPwd.setTypeface(Typeface.DEFAULT);
        mLoading = (LinearLayout)v.findViewById(R.id.loading);
        mForm = (LinearLayout)v.findViewById(R.id.form);

        mForgotPassword = (TextView)v.findViewById(R.id.forgot_password);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login login = (Login) M7Signin.this.getActivity();
                login.SwitchFragment(Login.FragmentType.forgot_password);
            }
        });

        mSignup = (TextView)v.findViewById(R.id.signup);
        mSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Login login = (Login) M7Signin.this.getActivity();
                login.SwitchFragment(Login.FragmentType.signup);
            }
        });

        mSearch = (TextView)v.findViewById(R.id.btn_locator);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                M7Common.M7Debug(TAG,"login M7CameraSearch");
                AppContext.getAppContext().setSearch(true);
                Intent intent = new Intent(M7Signin.this.getActivity(), Main.class);
                startActivity(intent);
            }
        });

        mSignin = (Button) v.findViewById(R.id.btn_signin);
        mSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading view is shown first. Each validation failure below must restore the
                // form before returning.
                setProcessStatus(true);
                AppContext.getAppContext().setUseLocalData(false);

                final String account = mAccount.getText().toString();
                final String pwd = mPwd.getText().toString();
                if(StringUtils.isEmpty(account))
                {
                    UIHelper.ToastMessage(v.getContext(), R.string.login_email_empty);
                    setProcessStatus(false);
                    mAccount.requestFocus();
                    return;
                }
                if(StringUtils.isEmpty(pwd)){
                    UIHelper.ToastMessage(v.getContext(), R.string.login_password_empty);
                    setProcessStatus(false);
                    mPwd.requestFocus();
                    return;
                }

                // The keyboard is hidden, and then the network login runs off the main thread;
                // process posts its result back to the UI thread.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mAccount.getWindowToken(), 0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        process(account, pwd, null);
                    }
                }).start();
            }
        });

        mSigninGoogle = (Button) v.findViewById(R.id.btn_signin_google);
        mSigninGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.getAppContext().setUseLocalData(false);
                if(mGoogleApiClient == null)
                {
                    UIHelper.ToastMessage(getActivity(), getString(R.string.login_result_error_google_init) + 
                            mGoogleApiClientInitErr);
                    return;
                }

                // Signs out any cached Google account before starting a new sign-in. The result
                // arrives in onActivityResult under RC_GOOGLE_SIGN_IN.
                mGoogleApiClient.signOut();

                Intent signInIntent = mGoogleApiClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
            }
        });
        // The Google button stays hidden unless the Play services check passes.
        mSigninGoogle.setVisibility(View.GONE);

        AppContext ac = AppContext.getAppContext();
        boolean isGooglePlayService = ac.checkGooglePlayerService();
        if(isGooglePlayService){
            mSigninGoogle.setVisibility(View.VISIBLE);

            if(mGoogleApiClient == null) {
                M7Common.M7Debug(TAG,"init google signin");
                // The sign-in options request an ID token for the server client id and the email
                // address, and process sends both to the server.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.m7_auth_server_client_id))
                        .requestEmail()
                        .build();

                mGoogleApiClient = GoogleSignIn.getClient(getActivity(), gso);
            }
        }

        mSigninLocal = (Button) v.findViewById(R.id.btn_signin_local);
        mSigninLocal.setVisibility(View.GONE);
        mSigninLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                M7Common.M7Debug(TAG,"login local data");
                // Opens Main in local-data mode without any server login.
                AppContext.getAppContext().setUseLocalData(true);
                Intent intent = new Intent(M7Signin.this.getActivity(), Main.class);
                startActivity(intent);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        setProcessStatus(false);
        M7JsonData jsonData = AppContext.getAppContext().getLoginInfo();
        // With a stored valid login, the id is filled in. If a password is also stored, autoLogin
        // clicks the sign-in button, which runs the same validation and thread as a manual
        // sign-in.
        if(jsonData != null && jsonData.IsValid())
        {
            String id = jsonData.GetUserId();
            mAccount.setText(id);
            String pwd = jsonData.GetUserPwd();
            if(!StringUtils.isEmpty(pwd)){
                mPwd.setText(jsonData.GetUserPwd());
                autoLogin();
            }
            else{
                mPwd.setText("");
                mPwd.requestFocus();
            }
        }

        else{
            M7Common.M7Debug(TAG,"user id is invalid");
            mAccount.requestFocus();
        }

        super.onResume();
    }

    private void setProcessStatus(boolean processing)
    {
        // Form and loading indicator are always set to opposite visibilities.
        mForm.setVisibility(processing ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(processing ? View.VISIBLE: View.GONE);
    }
    /**
     * Reuses the sign-in button's click handler instead of duplicating its logic.
     */
    private void autoLogin()
    {
        mSignin.performClick();
    }

    /**
     * Runs on a worker thread. A googleAccount that is not null selects Google login; otherwise
     * account and pwd are used. The result code in Message.what is 1 for success with the
     * response, 0 for a refused login with the server message, and -1 for an AppException.
     */
    private void process(String account, String pwd, GoogleSignInAccount googleAccount){
        // Bound to the main looper, so handleMessage runs on the UI thread and may touch views.
        Handler loginHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Skips all UI work once the activity is gone or finishing.
                if(M7Signin.this == null || M7Signin.this.getActivity() == null || M7Signin
                        .this.getActivity().isFinishing())
                    return;

                if(msg.what == 1)
                {
                    M7JsonData rsp = (M7JsonData)msg.obj;
                    if(rsp != null){
                        // clean cookie
                        ApiClient.cleanCookie();

                        Intent intent = new Intent(M7Signin.this.getActivity(), Main.class);
                        startActivity(intent);
                        // Success returns before setProcessStatus, so the loading view stays up
                        // while Main starts. A code of 1 with a null response falls through and
                        // restores the form.
                        return;
                    }
                }
                else if(msg.what == 0)
                {
                    UIHelper.ToastMessage(M7Signin.this.getActivity(), getString(R.string.login_result_error) +
                            msg.obj);
                }
                else if(msg.what == -1)
                {
                    ((AppException)msg.obj).makeToast(M7Signin.this.getActivity());
                }

                setProcessStatus(false);
            }
        };

        Message msg = new Message();
        AppContext ac = AppContext.getAppContext();
        M7JsonData rsp = null;
        try {
            if(googleAccount != null){
                // The email and the ID token are sent under the keys "email" and "first_name". A
                // JSONException is only printed, and the request is still sent.
                JSONObject jsonParam = new JSONObject();
                try{
                    jsonParam.put("email",googleAccount.getEmail());
                    jsonParam.put("first_name",googleAccount.getIdToken());
                }catch(JSONException e)
                {
                    e.printStackTrace();
                }
                rsp = ApiClient.login_google(ac, jsonParam);
            }else{
                rsp = ApiClient.login(ac, account, pwd);
            }

            if(rsp.result.success && rsp.IsValid()){
                ac.saveLoginInfo(rsp);
                M7Database.getInstance(ac).MergeData();
                msg.what = 1;
                msg.obj = rsp;
            }else{
                // After a refused login, updatePassword is passed an empty string before the error
                // is reported.
                ac.updatePassword("");
                msg.what = 0;
                msg.obj = rsp.result.message;
            }
        } catch (AppException e) {
            msg.what = -1;
            msg.obj = e;
        }

        loginHandler.sendMessage(msg);

    }

    /**
     * Clears the password field and shows the form again.
     */
    public void logout()
    {
        mPwd.setText("");
        mPwd.requestFocus();
        setProcessStatus(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when Google sign-in did not succeed. That case is only logged,
     * and the form stays as it was. On success the loading view is shown and process runs with
     * empty credentials and the Google account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            setProcessStatus(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    process("", "", account);
                }
            }).start();
        } catch (ApiException e) {
            M7Common.M7Debug(TAG,"google signin:failed code=" + e.getStatusCode());
        }
    }
}
