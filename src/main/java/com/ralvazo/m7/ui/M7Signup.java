/*
 * Collects sign-up details from a form, checks them on the main thread, then sends them to the
 * server from a worker thread and reports the outcome back on the main thread. The click handler
 * validates the fields in order and stops at the first failure with a toast. When all checks pass
 * it hides the keyboard, builds a JSON account and calls process, which makes the blocking
 * ApiClient.signup call. process wraps the result in a Message coded 1, 0 or -1 and posts it to a
 * main-looper Handler. setProcessStatus swaps the form for the loading panel, and every exit path
 * must turn it back off.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Context;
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

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7Result;

import org.json.JSONException;
import org.json.JSONObject;

public class M7Signup extends Fragment {

    private EditText mAccount;
    private EditText mPwd;
    private EditText mPwd_cfm;
    private EditText mFirstName;
    private EditText mMiddleName;
    private EditText mLastName;
    private Button mSignup;

    private TextView mSignin;

    /**
     * mLoading and mForm are shown one at a time; setProcessStatus keeps exactly one of them
     * visible.
     */
    private LinearLayout mLoading;
    private LinearLayout mForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        mAccount = (EditText) view.findViewById(R.id.email);
        // Focus starts on the email field, which is the first one validated.
        mAccount.requestFocus();
        mPwd = (EditText) view.findViewById(R.id.password);
        mPwd.setTypeface(Typeface.DEFAULT);
        mPwd_cfm = (EditText) view.findViewById(R.id.password_confirm);
        mPwd_cfm.setTypeface(Typeface.DEFAULT);
        mFirstName = (EditText) view.findViewById(R.id.firstname);
        mMiddleName = (EditText) view.findViewById(R.id.middlename);
        mLastName = (EditText) view.findViewById(R.id.lastname);

        mLoading = (LinearLayout) view.findViewById(R.id.loading);
        mForm = (LinearLayout) view.findViewById(R.id.form);
        mSignin = (TextView) view.findViewById(R.id.signin);
        // The cast requires the host activity to be Login; the success path in process also
        // triggers this listener through performClick.
        mSignin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Login loginView = ((Login) getActivity());
                loginView.SwitchFragment(Login.FragmentType.signin);
            }
        });

        mSignup = (Button) view.findViewById(R.id.btn_signup);

        mSignup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The loading panel is shown before validating, so every early return below must
                // call setProcessStatus(false) to bring the form back.
                setProcessStatus(true);
                if (StringUtils.isEmpty(mAccount.getText().toString())) {
                    UIHelper.ToastMessage(view.getContext(), R.string.login_email_empty);
                    setProcessStatus(false);
                    return;
                }
                if (!StringUtils.isEmail(mAccount.getText().toString())) {
                    UIHelper.ToastMessage(view.getContext(), R.string.login_email_invalid);
                    setProcessStatus(false);
                    return;
                }

                if (StringUtils.isEmpty(mPwd.getText().toString())) {
                    UIHelper.ToastMessage(view.getContext(), R.string.login_password_empty);
                    setProcessStatus(false);
                    return;
                }

                // This is an exact string comparison, so an empty confirmation against a non-empty
                // password fails, e.g. "abc" vs "". The middle name is never checked, so it may be
                // empty.
                if( !mPwd.getText().toString().equals(mPwd_cfm.getText().toString())) {
                    UIHelper.ToastMessage(view.getContext(), R.string.login_password_cfm_err);
                    setProcessStatus(false);
                    return;
                }

                if (StringUtils.isEmpty(mFirstName.getText().toString())) {
                    UIHelper.ToastMessage(view.getContext(), R.string.login_firstname_empty);
                    setProcessStatus(false);
                    return;
                }
                if (StringUtils.isEmpty(mLastName.getText().toString())) {
                    UIHelper.ToastMessage(view.getContext(), R.string.login_lastname_empty);
                    setProcessStatus(false);
                    return;
                }

                // The keyboard is dismissed only once all checks have passed.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mAccount.getWindowToken(), 0);

                // process blocks on the network call, so it runs on its own thread; the result
                // reaches the UI through process's main-looper Handler.
                new Thread(new Runnable() {
                    @Override public void run() {
                        JSONObject account = new JSONObject();

                        try {
                            // These are the keys sent to the server. A JSONException here is only
                            // printed, and process still runs with whatever fields were added.
                            account.put("email", mAccount.getText().toString());
                            account.put("first_name", mFirstName.getText().toString());
                            account.put("middle_name", mMiddleName.getText().toString());
                            account.put("last_name", mLastName.getText().toString());
                            account.put("password", mPwd.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        process(account);
                    }
                }).start();
            }
        });

        // The form starts visible and the loading panel hidden.
        setProcessStatus(false);
        return view;
    }

    private void setProcessStatus(boolean processing) {
        mForm.setVisibility(processing ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(processing ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the calling worker thread. It performs the signup request, then hands a Message to a
     * Handler bound to the main looper, so the toasts and view changes run on the UI thread.
     */
    private void process(final JSONObject account) {
        final Handler mHanlder = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                // Results that arrive while the activity is finishing, or after the fragment has
                // left its activity (e.g. the phone turned), are dropped without touching the views.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                if (message.what == 1) {
                    UIHelper.ToastMessage(getActivity(), R.string.login_signup_ok);

                    try {
                        // The submitted email becomes the stored user id, read back from the same
                        // JSON object that was sent.
                        AppContext.getAppContext().updateUserId(account.getString("email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // Reuses the sign-in link's listener to switch to the sign-in fragment.
                    mSignin.performClick();
                } else if (message.what == 0) {
                    UIHelper.ToastMessage(getActivity(), message.obj.toString());
                } else if (message.what == -1) {
                    ((AppException) message.obj).makeToast(getActivity());
                }

                // Runs for every code, so the form returns whether signup succeeded or failed.
                setProcessStatus(false);
            }
        };
        Message msg = new Message();
        AppContext ac = AppContext.getAppContext();

        try {
            // Code 1 carries the account, code 0 carries the server's message, and code -1 carries
            // the AppException, matching the three branches of handleMessage.
            M7Result result = ApiClient.signup(ac, account);
            if (result.success) {
                msg.what = 1;
                msg.obj = account;
            } else {
                msg.what = 0;//失败
                msg.obj = result.message;
            }
        } catch (AppException e) {
            msg.what = -1;
            msg.obj = e;
        }

        mHanlder.sendMessage(msg);
    }
}
