/*
 * Shows the signed-in account and lets the user change their name, login email and password, and
 * link or unlink an Amazon account. A ViewFlipper holds a summary at child 0 and three editors at
 * children 1 to 3. Tapping a summary row flips to its editor and shows Save, and the title bar's
 * Back either returns to the summary or leaves for Settings. save() validates the editor, calls
 * ApiClient and posts a result code to a main-looper Handler, which updates AppContext and the
 * views. onCreateView must run before onResume, because onResume uses the views and the Amazon
 * RequestContext created there.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7Result;
import com.ralvazo.m7.ui.M7Title.ButtonType;

/**
 * Depends on the M7Title passed to the one-argument constructor: onResume, onPause, the title
 * listener and the row click handlers all dereference mTitle.
 */
public class M7SettingsAccount extends Fragment {
    private final static String TAG = "M7SettingsAccount";

    /**
     * The shared title bar. This fragment sets its text, shows and hides Back and Save, and
     * attaches its click listener only between onResume and onPause.
     */
    private M7Title mTitle;

    /**
     * The displayed child index doubles as the save type: 0 is the summary, 1 the name editor, 2
     * the email editor and 3 the password editor.
     */
    private ViewFlipper switcher;

    private LinearLayout account_name_ll;
    private LinearLayout account_email_ll;
    private LinearLayout account_password_ll;
    private LinearLayout account_amazon_ll;
    private TextView account_name;
    private TextView account_email;
    private TextView account_amazon_alexa;
    private TextView account_amazon_name;
    private EditText firstname;
    private EditText middlename;
    private EditText lastname;
    private EditText email;
    private EditText password;
    private EditText password_old;
    private EditText password_new;
    private EditText password_new_cfm;

    private Boolean account_amazon_linked;

    /**
     * Created and given the authorization listener in onCreateView. onResume forwards the
     * fragment's resume to it so pending authorization results reach that listener.
     */
    private RequestContext amazonRequestContext;

    /**
     * Leaves mTitle unset; only the one-argument constructor supplies the title bar.
     */
    public M7SettingsAccount() {
        super();
    }

    public M7SettingsAccount(M7Title title) {
        this();
        mTitle = title;
    }

    /**
     * Handles only Back and Save and returns true for them. Any other button type returns false,
     * marking the click as not consumed here.
     */
    private M7Title.TitleButtonClickListener titleButtonClickListener = new M7Title.TitleButtonClickListener() {
        @Override
        public boolean onButtonClick(M7Title.ButtonType type) {
            if (type == M7Title.ButtonType.Back) {
                // Back from an editor returns to the summary, hides Save and closes the soft
                // keyboard. Back from the summary hands control to the Settings fragment through
                // the activity, which must be Main.
                if (switcher.getDisplayedChild() != 0) {
                    switcher.setDisplayedChild(0);
                    mTitle.HideButton(M7Title.ButtonType.Save);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The window token only identifies the window, and every field in this
                    // fragment shares it, so firstname works whichever editor was open.
                    imm.hideSoftInputFromWindow(firstname.getWindowToken(), 0);
                } else {
                    ((Main) getActivity()).SwitchFragment(M7Title.ViewType.Settings);
                }
                return true;
            } else if (type == M7Title.ButtonType.Save) {
                // The current child is passed as the type, so saving from the password editor
                // calls save(3).
                save(switcher.getDisplayedChild());
                return true;
            }
            return false;
        }
    };

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so title clicks reach this fragment only while
        // it is resumed.
        mTitle.RemoveOnTitleButtonClickListener(titleButtonClickListener);
        super.onPause();
    }

    /* refresh gui */
    private void setAmazonAccount() {
        // When linked, both labels show the stored Amazon user name, one inside the formatted
        // unlink text. Otherwise they show the fixed link prompt and the Alexa label.
        if (AppContext.getAppContext().isAmazonLinked()) {
            account_amazon_alexa.setText(String.format(M7Common.readString(R.string.account_amazon_unlink), AppContext.getAppContext().getAmazonUserName()));
            account_amazon_name.setText(AppContext.getAppContext().getAmazonUserName());
        } else {
            account_amazon_alexa.setText(R.string.account_amazon_link);
            account_amazon_name.setText(R.string.account_amazon_alexa);
        }
    }

    /**
     * Ends the library's sign-in session and ignores the callback result. Any exception is only
     * logged, so callers carry on either way. It runs after a failed link and before an unlink
     * request.
     */
    private void logoutFromAmazon() {
        try {
            AuthorizationManager.signOut(AppContext.getAppContext(), new Listener<Void, AuthError>() {
                @Override
                public void onSuccess(Void response) {
                }

                @Override
                public void onError(AuthError ae) {
                }
            });
        } catch (Exception e) {
            M7Common.M7Debug(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onResume() {
        // amazonRequestContext is assigned only in onCreateView, so this depends on the view
        // having been created first.
        amazonRequestContext.onResume();

        mTitle.SetTitle(R.string.account_manage);
        mTitle.HideButton(ButtonType.All_But_Back);
        mTitle.ShowButton(ButtonType.Back);
        mTitle.AddOnTitleButtonClickListener(titleButtonClickListener);

        // Reloads the summary and the name fields from AppContext on every resume, so any unsaved
        // name edits are replaced.
        account_name.setText(AppContext.getAppContext().getLoginName());
        account_email.setText(AppContext.getAppContext().getLoginUid());
        firstname.setText(AppContext.getAppContext().getLoginFirstName());
        middlename.setText(AppContext.getAppContext().getLoginMiddleName());
        lastname.setText(AppContext.getAppContext().getLoginLastName());

        // The email and all password fields are emptied on each resume, so text typed before a
        // pause does not come back.
        email.setText("");
        password.setText("");
        password_old.setText("");
        password_new.setText("");
        password_new_cfm.setText("");

        setAmazonAccount();

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        switcher = (ViewFlipper) view.findViewById(R.id.account_flipper);
        switcher.setInAnimation(getActivity(), android.R.anim.slide_in_left);
        switcher.setOutAnimation(getActivity(), android.R.anim.slide_out_right);
        account_name_ll = (LinearLayout) view.findViewById(R.id.account_name_ll);
        account_email_ll = (LinearLayout) view.findViewById(R.id.account_email_ll);
        account_password_ll = (LinearLayout) view.findViewById(R.id.account_password_ll);
        account_amazon_ll = (LinearLayout) view.findViewById(R.id.account_amazon_ll);
        account_name = (TextView) view.findViewById(R.id.account_name);
        account_email = (TextView) view.findViewById(R.id.account_email);
        account_amazon_alexa = (TextView) view.findViewById(R.id.account_amazon_alexa);
        account_amazon_name = (TextView) view.findViewById(R.id.account_amazon_name);

        // Each row opens the editor whose index save() expects for that kind of change: name 1,
        // email 2, password 3.
        account_name_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setDisplayedChild(1);
                mTitle.ShowButton(ButtonType.Save);
            }
        });
        account_email_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setDisplayedChild(2);
                mTitle.ShowButton(ButtonType.Save);
            }
        });
        account_password_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setDisplayedChild(3);
                mTitle.ShowButton(ButtonType.Save);
            }
        });

        // The context is bound to this fragment. Authorization requests built from it report to
        // the listener registered below.
        amazonRequestContext = RequestContext.create(this);
        AuthorizeListener requestListener = new AuthorizeListener() {
            @Override
            public void onSuccess(final AuthorizeResult authorizeResult) {
                // The user's id, name and email come from the profile scope requested in the click
                // handler.
                final User user = authorizeResult.getUser();
                // The empty message only moves the work onto the main thread so the loading dialog
                // can be shown there. Its content is never read.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        UIHelper.ShowLoadingDialog(getActivity(), "Linking...", new Runnable() {
                            @Override
                            public void run() {
                                // Code 1 stores the Amazon id, name and email locally and
                                // refreshes the labels. Any other code shows a toast and then
                                // signs out, so a failed server link does not leave the library
                                // session signed in.
                                final Handler handler = new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what == 1) {
                                            AppContext.getAppContext().setAmazonInfo(user.getUserId(), user.getUserName(), user.getUserEmail());
                                            setAmazonAccount();
                                        } else {
                                            if (msg.what == 0) {
                                                UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                            } else if (msg.what == -1) {
                                                if (msg.obj instanceof AppException)
                                                    ((AppException) msg.obj).makeToast(getActivity());
                                                else
                                                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                            }
                                            logoutFromAmazon();
                                        }
                                    }
                                };
                                // what holds the outcome: 1 means success, 0 means the server
                                // refused with a message in obj, and -1 means an exception in obj.
                                Message msg = new Message();
                                try {
                                    // The argument order here is id, email, name, while
                                    // setAmazonInfo in the handler takes id, name, email.
                                    M7Result res = ApiClient.linkAmazon(AppContext.getAppContext(), user.getUserId(), user.getUserEmail(), user.getUserName());
                                    if (res.success) {
                                        msg.what = 1;
                                        msg.obj = "success";
                                    } else {
                                        msg.what = 0;
                                        msg.obj = res.message;
                                    }
                                } catch (Exception e) {
                                    msg.what = -1;
                                    msg.obj = e;
                                }
                                handler.sendMessage(msg);
                            }
                        });
                    }
                }.sendEmptyMessage(0);
            }

            @Override
            public void onError(AuthError authError) {
                // The AuthError travels in obj, and the main-thread handler casts it back to show
                // its message as a toast.
                Message msg = new Message();
                msg.obj = authError;
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        AuthError err = (AuthError) msg.obj;
                        UIHelper.ToastMessage(getActivity(), err.getMessage());
                    }
                }.sendMessage(msg);
            }

            // A cancelled sign-in changes nothing, and the labels keep their previous state.
            @Override
            public void onCancel(AuthCancellation authCancellation) {
            }
        };
        // The listener must be registered on this context before the authorize call in the click
        // handler, or its results have no receiver.
        amazonRequestContext.registerListener(requestListener);
        account_amazon_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Linked accounts go through a confirmation dialog and then an unlink request.
                // Unlinked accounts start the authorization flow.
                if (AppContext.getAppContext().isAmazonLinked()) {
                    M7Common.ShowConfirm(getActivity(), AppContext.getAppResources().getString(R.string.account_amazon_unlink_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The confirmation closes before the loading dialog opens, so
                                    // the two are not shown together.
                                    dialogInterface.dismiss();
                                    UIHelper.ShowLoadingDialog(getActivity(), "Unlinking...", new Runnable() {
                                        @Override
                                        public void run() {
                                            final Handler handler = new Handler(Looper.getMainLooper()) {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    if (msg.what == 1) {
                                                        // Clearing all three stored values makes
                                                        // setAmazonAccount fall back to the link prompt.
                                                        AppContext.getAppContext().setAmazonInfo(null, null, null);
                                                        setAmazonAccount();
                                                    } else if (msg.what == 0) {
                                                        UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                                    } else if (msg.what == -1) {
                                                        if (msg.obj instanceof AppException)
                                                            ((AppException) msg.obj).makeToast(getActivity());
                                                        else
                                                            UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                                                    }
                                                }
                                            };
                                            Message msg = new Message();
                                            try {
                                                // Signs out of the library before the server call,
                                                // and does so whatever the server then returns.
                                                logoutFromAmazon();
                                                M7Result res = ApiClient.unlinkAmazon(AppContext.getAppContext());
                                                if (res.success) {
                                                    msg.what = 1;
                                                    msg.obj = "success";
                                                } else {
                                                    msg.what = 0;
                                                    msg.obj = res.message;
                                                }
                                            } catch (Exception e) {
                                                msg.what = -1;
                                                msg.obj = e;
                                            }
                                            handler.sendMessage(msg);
                                        }
                                    });
                                }
                            });
                } else {
                    try {
                        // call login with amazon
                        AuthorizeRequest authRequest = new AuthorizeRequest.Builder(amazonRequestContext).addScopes(ProfileScope.profile()).build();
                        AuthorizationManager.authorize(authRequest);
                    } catch (Exception e) {
                        // A failure to start authorization is shown in the formatted link-error
                        // text and does not reach the listener.
                        UIHelper.ToastMessage(getActivity(), String.format(M7Common.readString(R.string.account_amazon_link_error), e.getMessage()));
                    }
                }
            }
        });

        firstname = (EditText) view.findViewById(R.id.firstname);
        middlename = (EditText) view.findViewById(R.id.middlename);
        lastname = (EditText) view.findViewById(R.id.lastname);
        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        // Password input types switch EditText to a monospace font. Resetting to Typeface.DEFAULT
        // makes the four password fields match the rest of the form.
        password.setTypeface(Typeface.DEFAULT);
        password_old = (EditText) view.findViewById(R.id.password_old);
        password_old.setTypeface(Typeface.DEFAULT);
        password_new = (EditText) view.findViewById(R.id.password_new);
        password_new.setTypeface(Typeface.DEFAULT);
        password_new_cfm = (EditText) view.findViewById(R.id.password_new_cfm);
        password_new_cfm.setTypeface(Typeface.DEFAULT);

        return view;
    }

    /**
     * The type is the editor index from the flipper. Validation and the server call both run
     * inside the loading-dialog Runnable. Local validation failures are built as M7Result with
     * success false, so they share the server-refusal toast path.
     */
    public void save(final int type) {
        UIHelper.ShowLoadingDialog(getActivity(), "Saving...", new Runnable() {
            @Override
            public void run() {
                // Built on the main looper so views and AppContext are updated on the main thread,
                // whichever thread runs this Runnable.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            // The stored name is the trimmed text the server accepted. The summary
                            // is refreshed from AppContext before clickBack is called.
                            if (type == 1) {
                                AppContext.getAppContext().setLoginName(firstname.getText().toString().trim(), middlename.getText().toString().trim(), lastname.getText().toString().trim());
                                account_name.setText(AppContext.getAppContext().getLoginName());
                                mTitle.clickBack();
                            } else if (type == 2) {
                                // On success the login uid becomes the trimmed email. Both
                                // email-editor fields are then cleared, including the password
                                // used to confirm the change.
                                AppContext.getAppContext().updateUserId(email.getText().toString().trim());
                                account_email.setText(AppContext.getAppContext().getLoginUid());
                                email.setText("");
                                password.setText("");
                                mTitle.clickBack();
                            } else if (type == 3) {
                                // The stored password is the text sent to the server, untrimmed.
                                AppContext.getAppContext().updatePassword(password_new.getText().toString());
                                // All three password fields are cleared once the new password is
                                // stored.
                                password_old.setText("");
                                password_new.setText("");
                                password_new_cfm.setText("");
                                mTitle.clickBack();
                            }
                        } else if (msg.what == 0) {
                            // For code 0, obj is either a local validation message or the server's
                            // M7Result message.
                            UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                        } else if (msg.what == -1) {
                            if (msg.obj instanceof AppException)
                                ((AppException) msg.obj).makeToast(getActivity());
                            else
                                UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                        }
                    }
                };
                // Each branch below assigns result before it is read at the success check.
                M7Result result = null;
                Message msg = new Message();
                try {
                    M7Common.M7Debug(TAG, "saving...");
                    if (type == 1) {
                        // The first and last names are required and the middle name is optional.
                        // All three are checked and sent trimmed, so whitespace-only input is
                        // tested as an empty string.
                        if (StringUtils.isEmpty(firstname.getText().toString().trim())) {
                            result = new M7Result();
                            result.success = false;
                            result.message = AppContext.getAppResources().getString(R.string.login_firstname_empty);
                        } else if (StringUtils.isEmpty(lastname.getText().toString().trim())) {
                            result = new M7Result();
                            result.success = false;
                            result.message = AppContext.getAppResources().getString(R.string.login_lastname_empty);
                        } else {
                            result = ApiClient.updateAccountName(AppContext.getAppContext(), firstname.getText().toString().trim(),
                                    middlename.getText().toString().trim(), lastname.getText().toString().trim());
                        }
                    } else if (type == 2) {
                        // The email is trimmed and must pass both the empty check and the format
                        // check before any request. The password is sent untrimmed and is not
                        // checked here.
                        if (StringUtils.isEmpty(email.getText().toString().trim())) {
                            result = new M7Result();
                            result.success = false;
                            result.message = AppContext.getAppResources().getString(R.string.login_email_empty);
                        } else if (!StringUtils.isEmail(email.getText().toString().trim())) {
                            result = new M7Result();
                            result.success = false;
                            result.message = AppContext.getAppResources().getString(R.string.login_email_invalid);
                        } else {
                            result = ApiClient.updateAccountID(AppContext.getAppContext(), email.getText().toString().trim(), password.getText().toString());
                        }
                    } else if (type == 3) {
                        // The new password is not trimmed, unlike the name and email. It must be
                        // non-empty and equal the confirmation exactly: "abc" against "abc " is
                        // rejected with the confirmation error.
                        if (StringUtils.isEmpty(password_new.getText().toString())) {
                            result = new M7Result();
                            result.success = false;
                            result.message = AppContext.getAppResources().getString(R.string.login_password_empty);
                        } else if (!password_new.getText().toString().equals(password_new_cfm.getText().toString())) {
                            result = new M7Result();
                            result.success = false;
                            result.message = AppContext.getAppResources().getString(R.string.login_password_cfm_err);
                        } else {
                            // The old password is not checked locally, so a wrong one can only be
                            // rejected by the server's reply.
                            result = ApiClient.updateAccountPassword(AppContext.getAppContext(), password_old.getText().toString(), password_new.getText().toString());
                        }
                    }
                    // A local validation result and a server result become the same codes: success
                    // maps to 1 and failure to 0 with its message.
                    if (result.success) {
                        msg.what = 1;
                        msg.obj = "success";
                    } else {
                        msg.what = 0;
                        msg.obj = result.message;
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                // Sends exactly one message per save, so the handler runs once with the outcome.
                handler.sendMessage(msg);
            }
        });
    }
}
