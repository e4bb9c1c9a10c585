/*
 * Builds the system settings screen: navigation rows through the Main activity, sign-out, clearing
 * the app's files and caches, and Amazon account linking. Slow work is passed to
 * UIHelper.ShowLoadingDialog as a Runnable, which ends by posting a coded Message to a main-looper
 * Handler that shows toasts and updates labels. Linking runs in two steps:
 * AuthorizationManager.authorize reports to the listener on amazonRequestContext, and its success
 * callback then calls ApiClient.linkAmazon. Unlinking signs out of Amazon first and then calls
 * ApiClient.unlinkAmazon. setAmazonAccount redraws the Amazon row from AppContext after each
 * change.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.ralvazo.m7.R;
import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.FileUtils;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7Result;

public class M7SysSettings extends Fragment {

    private static final String TAG = "M7SysSettings";
    private LinearLayout settings_account_manage_ll;
    private LinearLayout settings_notificatoin_setting_ll;
    private LinearLayout settigs_about_ll;
    private LinearLayout settings_signout_ll;
    private LinearLayout settings_clear_cache_ll;
    private TextView cache_size;

    private LinearLayout account_amazon_ll;
    private TextView account_amazon_alexa;
    private TextView account_amazon_name;
    private Boolean account_amazon_linked;
    /**
     * Created in initView, which runs from onCreateView before any onResume, so it is set by the
     * time onResume calls it. Authorize requests are built on it, and their results go to the
     * listener registered there.
     */
    private RequestContext amazonRequestContext;

    /**
     * The title bar updated in onResume; only the one-argument constructor sets it.
     */
    private M7Title mTitle;

    public M7SysSettings() {}

    public M7SysSettings(M7Title title) {
        this.mTitle = title;
    }

    /**
     * Redraws the Amazon row from AppContext. When linked, the unlink resource string is used as a
     * format pattern with the stored Amazon user name as its argument, and the name is shown below
     * it. When not linked, both labels fall back to fixed resources.
     */
    private void setAmazonAccount() {
        if(AppContext.getAppContext().isAmazonLinked()) {
            String unlink = M7Common.readString(R.string.account_amazon_unlink);
            String uname = AppContext.getAppContext().getAmazonUserName();
            String label = String.format(unlink, uname);

            account_amazon_alexa.setText(label);
            account_amazon_name.setText(AppContext.getAppContext().getAmazonUserName());
        } else {
            account_amazon_alexa.setText(R.string.account_amazon_link);
            account_amazon_name.setText(R.string.account_amazon_alexa);
        }
    }

    /**
     * Signs out of the Amazon session. Both callbacks ignore the outcome and any exception thrown
     * by the call is only logged, so callers proceed whether or not sign-out succeeded.
     */
    private void logoutFromAmazon()
    {
        try {
            AuthorizationManager.signOut(AppContext.getAppContext(), new Listener<Void, AuthError>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError(AuthError authError) {

                }
            });
        } catch (Exception e) {
            M7Common.M7Debug(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Each time the screen becomes visible, the title and buttons are reset to the settings layout
     * with only the menu button shown. The Amazon row is also redrawn, which picks up changes made
     * elsewhere.
     */
    @Override
    public void onResume() {
        amazonRequestContext.onResume();
        mTitle.SetTitle(R.string.title_sys_settings);
        mTitle.HideButton(M7Title.ButtonType.All_But_Menu);
        mTitle.ShowButton(M7Title.ButtonType.Menu);
        setAmazonAccount();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        M7Common.M7Debug(TAG, "onCreate");

        View view = inflater.inflate(R.layout.sys_settings, container, false);
        // All view lookups, listeners and the Amazon request context are set up in initView before
        // the view is returned.
        initView(view);


        return view;
    }

    private void initView(View view)
    {
        settings_account_manage_ll = (LinearLayout)view.findViewById(R.id.settings_account_manage_ll);
        settings_notificatoin_setting_ll = (LinearLayout)view.findViewById(R.id.settings_notificatoin_setting_ll);
        settigs_about_ll = (LinearLayout)view.findViewById(R.id.settigs_about_ll);
        settings_signout_ll = (LinearLayout)view.findViewById(R.id.settings_signout_ll);
        settings_clear_cache_ll = (LinearLayout)view.findViewById(R.id.settings_clear_cache_ll);
        cache_size = (TextView)view.findViewById(R.id.cache_size);
        account_amazon_ll = (LinearLayout)view.findViewById(R.id.account_amazon_ll);
        account_amazon_alexa = (TextView)view.findViewById(R.id.account_amazon_alexa);
        account_amazon_name = (TextView)view.findViewById(R.id.account_amazon_name);

        // In local-data mode the account, notification and Amazon rows are hidden, so none of
        // their server-backed actions can be reached.
        if (AppContext.getAppContext().isUseLocalData()) {
            settings_account_manage_ll.setVisibility(View.GONE);
            settings_notificatoin_setting_ll.setVisibility(View.GONE);
            account_amazon_ll.setVisibility(View.GONE);
        }

        settings_account_manage_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation rows cast the host to Main, so this fragment must live in that
                // activity.
                Main main = (Main)getActivity();
                main.SwitchFragment(M7Title.ViewType.SettingsAccount);
            }
        });

        // Results of AuthorizationManager.authorize requests built on this context arrive in the
        // listener registered here.
        amazonRequestContext = RequestContext.create(this);
        amazonRequestContext.registerListener(new AuthorizeListener() {
            /* Authorization was completed successfully. */
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {

                // user is final so the nested handler and runnable can read its id, name and email
                // after this callback returns.
                final User user = authorizeResult.getUser();

                // Posting an empty message to a main-looper Handler moves the dialog display onto
                // the main thread, whatever thread delivered this callback.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // The Runnable below performs the link request and reports back through
                        // its own main-looper Handler.
                        UIHelper.ShowLoadingDialog(getActivity(), "Linking...", new Runnable() {
                            @Override
                            public void run() {
                                Handler mHandler = new Handler(Looper.getMainLooper()) {

                                    @Override
                                    public void handleMessage(Message msg) {

                                        // Code 1 means the server accepted the link; only then is
                                        // the Amazon identity saved in AppContext and the row
                                        // redrawn.
                                        if (msg.what == 1) {
                                            AppContext.getAppContext().setAmazonInfo(user.getUserId(),
                                                    user.getUserName(),
                                                    user.getUserEmail());
                                            setAmazonAccount();
                                        } else {
                                            if (msg.what == 0) {
                                                UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                            } else if (msg.what == -1) {
                                                // Code -1 may hold any exception, since the request
                                                // below catches Exception, so only an AppException
                                                // gets its own toast.
                                                if (msg.obj instanceof AppException) {
                                                    ((AppException) msg.obj).makeToast(getActivity());
                                                } else {
                                                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                                }
                                            }
                                            // Linking failed on the server, so drop the Amazon session
                                            logoutFromAmazon();
                                        }
                                    }
                                };
                                Message msg = new Message();

                                AppContext ac = AppContext.getAppContext();
                                try {
                                    // Sends the Amazon user's id, email and name to the server.
                                    // The outcome becomes code 1, code 0 with the server's
                                    // message, or code -1 with the exception.
                                    M7Result result = ApiClient.linkAmazon(ac, user.getUserId(), user.getUserEmail(), user.getUserName());

                                    if (result.success) {
                                        msg.what = 1;
                                        msg.obj = "success";
                                    } else {
                                        msg.what = 0;//失败
                                        msg.obj = result.message;
                                    }
                                } catch (Exception e) {
                                    msg.what = -1;
                                    msg.obj = e;
                                }

                                // Sending through a main-looper Handler means the result is
                                // handled on the UI thread, whatever thread this Runnable runs on.
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                }.sendEmptyMessage(0);

            }

            /* There was an error during the attempt to authorize the
               application. */
            @Override
            public void onError(AuthError authError) {
                // The error object travels in msg.obj and is shown as a toast on the main thread.
                Message msg = new Message();
                msg.obj = authError;

                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        //this code will be executed on the main thread
                        UIHelper.ToastMessage(getActivity(), ((AuthError) msg.obj).getMessage());
                    }
                };

                handler.sendMessage(msg);
            }

            /* Authorization was cancelled before it could be completed. */
            @Override
            public void onCancel(AuthCancellation cancellation) {
            }
        });

        // The same row toggles. When AppContext reports a link it asks the user to confirm
        // unlinking; otherwise it starts Amazon authorization.
        account_amazon_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppContext.getAppContext().isAmazonLinked()) {
                    M7Common.ShowConfirm(getActivity(),
                            AppContext.getAppResources().getString(R.string.account_amazon_unlink_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The confirm dialog is closed before the loading dialog
                                    // opens.
                                    dialog.dismiss();

                                    UIHelper.ShowLoadingDialog(getActivity(), "Unlinking...", new Runnable() {
                                        @Override
                                        public void run() {
                                            Handler mHandler = new Handler(Looper.getMainLooper()) {

                                                @Override
                                                public void handleMessage(Message msg) {
                                                    if (msg.what == 1) {
                                                        // Clears the stored Amazon id, name and email before
                                                        // the row is redrawn.
                                                        AppContext.getAppContext().setAmazonInfo(null, null, null);

                                                        setAmazonAccount();
                                                    } else if (msg.what == 0) {
                                                        UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                                    } else if (msg.what == -1) {
                                                        if (msg.obj instanceof AppException) {
                                                            ((AppException) msg.obj).makeToast(getActivity());
                                                        } else {
                                                            UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                                        }
                                                    }
                                                }
                                            };
                                            Message msg = new Message();

                                            try {
                                                // The Amazon session is dropped before the server
                                                // call. If unlinkAmazon then fails or throws, the
                                                // user is already signed out of Amazon while
                                                // AppContext still holds the link.
                                                logoutFromAmazon();

                                                M7Result result = ApiClient.unlinkAmazon(AppContext.getAppContext());

                                                if (result.success) {
                                                    msg.what = 1;
                                                    msg.obj = "success";
                                                } else {
                                                    msg.what = 0;//失败
                                                    msg.obj = result.message;
                                                }
                                            } catch (Exception e) {
                                                msg.what = -1;
                                                msg.obj = e;
                                            }

                                            mHandler.sendMessage(msg);
                                        }
                                    });
                                }
                            }
                    );
                } else {
                    try {
                            // Requests only the profile scope; the result comes back through the
                            // listener registered on amazonRequestContext earlier in this method.
                            AuthorizationManager.authorize(new AuthorizeRequest.Builder(amazonRequestContext)
                                    .addScopes(ProfileScope.profile())
                                    .build());
                    } catch (Exception e) {
                        // If authorization fails to start, the exception message is formatted into
                        // the link-error resource string and shown as a toast.
                        String error = M7Common.readString(R.string.account_amazon_link_error);
                        error = String.format(error, e.getMessage());
                        UIHelper.ToastMessage(getActivity(), error);
                    }
                }
            }
        });

        settings_notificatoin_setting_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main main = (Main)getActivity();
                main.SwitchFragment(M7Title.ViewType.SettingsNotification);
            }
        });


        settigs_about_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main main = (Main)getActivity();
                main.SwitchFragment(M7Title.ViewType.About);

            }
        });

        settings_signout_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out is delegated entirely to AppContext.logout, with no confirmation step.
                AppContext.getAppContext().logout();
            }
        });

        settings_clear_cache_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                M7Common.ShowConfirm(getActivity(),
                        AppContext.getAppResources().getString(R.string.clear_cache_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The clearing work runs inside the loading dialog's Runnable and
                                // reports back through the main-looper handler below.
                                UIHelper.ShowLoadingDialog(getActivity(), "Deleting...", new Runnable() {
                                    @Override
                                    public void run() {
                                        Handler handler = new Handler(Looper.getMainLooper()) {

                                            @Override
                                            public void handleMessage(Message msg) {
                                                // Here code 0 means success, unlike the linking
                                                // handlers where 1 does. After success the size
                                                // label is recomputed by loadCache.
                                                if (msg.what == 0) {
                                                    UIHelper.ToastMessage(getActivity(), R.string.clear_cache_success);
                                                    loadCache();
                                                } else {
                                                    UIHelper.ToastMessage(getActivity(), R.string.clear_cache_failed);
                                                }
                                            }
                                        };
                                        Message message = new Message();
                                        try {
                                            // Any exception from clearing the cache becomes code
                                            // -1, which the handler reports with the generic
                                            // failure toast.
                                            AppContext.getAppContext().clearAppCache();
                                            message.what = 0;
                                        } catch (Exception e) {
                                            message.what = -1;
                                            message.obj = e;
                                        }
                                        handler.sendMessage(message);
                                    }
                                });
                            }
                        }
                );
            }
        });

        // Fills the size label once when the view is built; it is refreshed again only after a
        // successful clear.
        loadCache();
    }

    /**
     * Adds up the sizes of the internal files, internal cache, external files and external cache
     * directories. A total of 0 skips the formatter and shows "0.00KB", while any positive byte
     * count, e.g. 2048, goes through FileUtils.formatFileSize.
     */
    private void loadCache() {
        long value = 0;
        value += FileUtils.getDirSize(getActivity().getFilesDir());
        value += FileUtils.getDirSize(getActivity().getCacheDir());
        value += FileUtils.getDirSize(getActivity().getExternalFilesDir(null));
        value += FileUtils.getDirSize(getActivity().getExternalCacheDir());
        String cacheSize = "0.00KB";
        if (value > 0) {
            cacheSize = FileUtils.formatFileSize(value);
        }
        cache_size.setText(cacheSize);
    }
}
