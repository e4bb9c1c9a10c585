/*
 * Fragment with a form for adding, editing or reviewing a found camera, and for saving or deleting
 * it. The constructor prepares a working camera and a mode. onCreateView binds the widgets with
 * initView, then initData fills them and changeCameraType shows only the rows that fit the
 * camera's model. Selection dialogs report back through three WeakHandlers that change the working
 * camera's model, channel or stream type. The host drives saving and leaving through clickBtnDone
 * and clickBtnCancel. Database work and the P2P login run inside loading-dialog runnables, whose
 * results go to main-looper handlers and from there to the listener callbacks.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Database;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.M7ST;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7Result;

import java.util.Locale;
import java.util.UUID;

/**
 * All click listeners and handlers read and write one shared working object, camera, so every path
 * that touches the views assumes initView has run and camera is not null.
 */
public class M7CameraInfoView extends Fragment {
    private final static String TAG = "M7CameraInfoView";

    /**
     * QRCode lives only inside the constructor, which turns it into AddNew. Edit is the only mode
     * that shows the delete row, enables alert saving and keeps the existing cam id on save.
     * Search changes which type labels are offered and which ids fill the form.
     */
    public enum Type {
        AddNew, Edit, Search, QRCode
    }

    /**
     * Host callbacks. dismiss comes from cancel, or from a re-created form with no camera.
     * showBackBtn follows the switcher page. success gets the newly built camera after a database
     * save, fail follows a failed save or login, and delete gets the cam id after a database
     * delete.
     */
    public interface M7CameraInfoViewListener {
        public void dismiss();

        public void showBackBtn(boolean isShow);

        public void success(M7CameraInfo camera);

        public void fail();

        public void delete(String cam_id);
    }

    /**
     * Set only by the argument constructor; stays null for a system-created instance.
     */
    M7CameraInfoViewListener listener;
    /**
     * Used only by saveCamera for P2P models: it logs in, reads chip type, port, RTSP and p2pip,
     * then is cleaned up.
     */
    M7CameraConnection connection;
    private Context context;
    private Type type;
    /**
     * Working camera that the handlers change. Edit and Search take cam.copy(), and the other
     * modes start from a new M7CameraInfo. saveCamera reads only model, channel, type, audio and,
     * for Edit, cam id from it; everything else comes from the form fields.
     */
    M7CameraInfo camera;
    /**
     * Child 0 is the main form and child 1 the login page opened from camera_login_ll.
     * clickBtnCancel and clickBtnDone test getDisplayedChild() == 1 to decide whether to go back a
     * page or finish.
     */
    private ViewSwitcher switcher;

    /**
     * Label array offered by the type dialog in every mode except Search. The dialog is
     * preselected with getModelIndex, so the order here must match sel_camera_type_val.
     */
    private final String[] sel_camera_type = AppContext.getAppResources().getStringArray(R.array.select_camera_type);
    /**
     * Type labels used instead in Search mode. handler_type_channel maps the chosen index through
     * sel_camera_type_val, so this array must keep the same order too.
     */
    private final String[] sel_camera_type_nb = AppContext.getAppResources().getStringArray(R.array.select_camera_type_nb);
    // camera model values in the order of the select_camera_type entries
    private final int[] sel_camera_type_val = {3, 2, 1, 0, 99};
    /**
     * Indexed directly by camera.getChannel(), both for the label in initData and for the
     * preselected item in the channel dialog.
     */
    private final String[] sel_camera_channel = AppContext.getAppResources().getStringArray(
            R.array.select_camera_channel);
    /**
     * Default stream-type labels, used for models other than the two NB models.
     */
    private final String[] sel_camera_stream_type = AppContext.getAppResources().getStringArray(R.array.select_camera_stream_type);
    /**
     * Used by the stream dialog for NB cameras, and for every stream-type label set in initData
     * and changeCameraType. camera.getType() must therefore be a valid index into it.
     */
    private final String[] sel_camera_stream_type_3 = AppContext.getAppResources().getStringArray(R.array.select_camera_stream_type_3);
    /**
     * Used by the stream dialog for NB P2P cameras, whose stored type is one more than the dialog
     * index: type 1 is index 0.
     */
    private final String[] sel_camera_stream_type_3_p2p = AppContext.getAppResources().getStringArray(R.array.select_camera_stream_type_3_p2p);

    /**
     * Row containers whose visibility changeCameraType switches per model; the matching value
     * widgets are declared below.
     */
    private LinearLayout camera_type_ll;
    private TextView camera_type_text;
    private LinearLayout camera_channel_ll;
    private TextView camera_channel_text;
    private LinearLayout camera_stream_type_ll;
    private TextView camera_stream_type_text;

    private LinearLayout camera_login_ll;
    private LinearLayout camera_delete_ll;

    private LinearLayout camera_name_ll;
    private LinearLayout camera_ip_ll;
    private LinearLayout camera_id_ll;
    private LinearLayout camera_pin_ll;
    private LinearLayout camera_port_ll;
    private LinearLayout camera_http_port_ll;
    private LinearLayout camera_rtsp_ll;
    private LinearLayout camera_url_ll;
    private LinearLayout camera_alert_ll;

    /**
     * Input fields; camera_uid and camera_pwd belong to the login page of the switcher.
     */
    private EditText camera_name;
    private EditText camera_ip;
    private EditText camera_id;
    private EditText camera_pin;
    private EditText camera_port;
    private EditText camera_http_port;
    private EditText camera_rtsp;
    private EditText camera_url;
    private EditText camera_uid;
    private EditText camera_pwd;
    private SwitchButton camera_alert;

    /**
     * Needed when the system re-creates the fragment. Context, type, listener and camera stay
     * null, so onCreateView only binds views and dismisses nothing.
     */
    public M7CameraInfoView() {}

    /**
     * sendIP and sendUUID are used only for QRCode. For example, the QR path makes a new P2P
     * camera whose ip is the two strings joined, then becomes AddNew. Edit or Search with a null
     * cam leaves camera null, which onCreateView answers by going to the top activity.
     */
    public M7CameraInfoView(Context context, Type t, String sendIP, String sendUUID, M7CameraInfo cam, M7CameraInfoViewListener listener) {
        this.context = context;
        this.type = t;
        this.listener = listener;
        this.camera = null;
        if (type == Type.Edit || type == Type.Search) {
            camera = (cam == null ? null : cam.copy());
        } else {
            camera = new M7CameraInfo();
            if (type == Type.QRCode) {
                camera.setModel(M7CameraInfo.M7_TYPE_NB_P2P);
                camera.setIp(sendIP + sendUUID);
                type = Type.AddNew;
            }

            // Runs after the QRCode branch, so with local data the model is NB even for a scanned
            // P2P code.
            if (AppContext.getAppContext().isUseLocalData()) {
                camera.setModel(M7CameraInfo.M7_TYPE_NB);
            }
        }
        // setGetP2PRtspUrl(false) applies to every later login in saveCamera.
        connection = new M7CameraConnection(getActivity(), true);
        connection.setGetP2PRtspUrl(false);
    }

    /**
     * Has three outcomes. With no camera and no saved state, the host goes to the top activity.
     * With a camera, the form is bound and filled. With saved state but no camera, the form is
     * bound and the listener, if any, is dismissed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_info, container, false);
        // A form that the system re-creates (e.g. after a turn) has no camera either, but
        // M7CameraEdit puts a new form in its place; only a form given no camera goes to the top.
        if (camera == null && savedInstanceState == null) {
            M7Common.M7Debug(TAG, "camera is null, goto top activity");
            ((BaseActivity) getActivity()).gotoTop();
        } else {
            initView(view);

            if (camera != null) {
                initData();
            } else if (listener != null) {
                listener.dismiss();
            }
        }
        return view;
    }

    /**
     * Replaces the working camera and refills the form. It needs initView to have run. With a null
     * cam, initData returns at once, so the fields keep their old text.
     */
    public void setCamera(M7CameraInfo cam) {
        this.camera = null;
        if (cam != null)
            this.camera = cam.copy();

        initData();
    }

    /**
     * Linear search of sel_camera_type_val. For example, value 2 gives index 1, and an unlisted
     * value such as 42 falls back to index 4, the last entry.
     */
    private int getModelIndex(int v) {
        for (int i = 0; i < sel_camera_type_val.length; i++) {
            if (sel_camera_type_val[i] == v)
                return i;
        }

        // otherwise return last
        return sel_camera_type_val.length - 1;
    }

    /************************ Initialize View *****************************/
    private void initView(View view) {
        // The slide animations play on every showNext and showPrevious between the form and the
        // login page.
        this.switcher = (ViewSwitcher) view.findViewById(R.id.camera_info_view_switcher);
        this.switcher.setInAnimation(getActivity(), android.R.anim.slide_in_left);
        this.switcher.setOutAnimation(getActivity(), android.R.anim.slide_out_right);

        this.camera_type_text = (TextView) view.findViewById(R.id.camera_type);
        this.camera_type_ll = (LinearLayout) view.findViewById(R.id.camera_type_ll);
        this.camera_channel_text = (TextView) view.findViewById(R.id.camera_channel);
        this.camera_channel_ll = (LinearLayout) view.findViewById(R.id.camera_channel_ll);
        this.camera_stream_type_text = (TextView) view.findViewById(R.id.camera_stream_type);
        this.camera_stream_type_ll = (LinearLayout) view.findViewById(R.id.camera_stream_type_ll);
        this.camera_login_ll = (LinearLayout) view.findViewById(R.id.camera_login_ll);
        this.camera_delete_ll = (LinearLayout) view.findViewById(R.id.camera_delete_ll);
        // Only Edit can delete; in every other mode, including a null type, the row is gone.
        if (this.type == Type.Edit)
            this.camera_delete_ll.setVisibility(View.VISIBLE);
        else
            this.camera_delete_ll.setVisibility(View.GONE);
        this.camera_name_ll = (LinearLayout) view.findViewById(R.id.camera_name_ll);
        this.camera_ip_ll = (LinearLayout) view.findViewById(R.id.camera_ip_ll);
        this.camera_id_ll = (LinearLayout) view.findViewById(R.id.camera_id_ll);
        this.camera_pin_ll = (LinearLayout) view.findViewById(R.id.camera_pin_ll);
        this.camera_port_ll = (LinearLayout) view.findViewById(R.id.camera_port_ll);
        this.camera_http_port_ll = (LinearLayout) view.findViewById(R.id.camera_http_port_ll);
        this.camera_rtsp_ll = (LinearLayout) view.findViewById(R.id.camera_rtsp_ll);
        this.camera_url_ll = (LinearLayout) view.findViewById(R.id.camera_url_ll);
        this.camera_alert_ll = (LinearLayout) view.findViewById(R.id.camera_alert_ll);

        this.camera_alert = (SwitchButton) view.findViewById(R.id.camera_alert);

        this.camera_name = (EditText) view.findViewById(R.id.camera_name);
        this.camera_ip = (EditText) view.findViewById(R.id.camera_ip);
        this.camera_id = (EditText) view.findViewById(R.id.camera_id);
        this.camera_pin = (EditText) view.findViewById(R.id.camera_pin);
        this.camera_port = (EditText) view.findViewById(R.id.camera_port);
        this.camera_http_port = (EditText) view.findViewById(R.id.camera_http_port);
        this.camera_rtsp = (EditText) view.findViewById(R.id.camera_rtsp);
        this.camera_url = (EditText) view.findViewById(R.id.camera_url);
        this.camera_uid = (EditText) view.findViewById(R.id.camera_uid);
        this.camera_pwd = (EditText) view.findViewById(R.id.camera_pwd);
        this.camera_pwd.setTypeface(Typeface.DEFAULT);

        // Reads camera at tap time to preselect the current channel; the choice comes back through
        // handler_select_channel.
        this.camera_channel_ll.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showSelectDialog(context, R.string.camera_add_camera_channel,
                        sel_camera_channel, camera.getChannel(),
                        handler_select_channel);
            }
        });

        // Opens the login page and asks the host for a back button; clickBtnCancel and
        // clickBtnDone undo both.
        this.camera_login_ll.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.showNext();
                listener.showBackBtn(true);
            }
        });

        // saveAlert reads the switch state itself and does nothing outside Edit mode.
        this.camera_alert.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlert(camera_alert.isChecked());
            }
        });

        // Confirmation callback. It closes the dialog, deletes by cam id inside a loading dialog,
        // and reports through result codes: 1 success, 0 failure with the database message, -1 an
        // AppException.
        final DialogInterface.OnClickListener del_yes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UIHelper.ShowLoadingDialog(getActivity(), "Deleting...", new Runnable() {
                    @Override
                    public void run() {
                        // Bound to the main looper, so the toast and listener.delete run on the UI
                        // thread whichever thread runs the Runnable.
                        final Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message resultMsg) {
                                if (resultMsg.what == 1) {
                                    // The host gets only the cam id and decides what to close or
                                    // reload.
                                    listener.delete(camera.getCamId());
                                } else if (resultMsg.what == 0) {
                                    UIHelper.ToastMessage(getActivity(), getString(
                                                    R.string.camera_del_error) + resultMsg.obj);
                                } else if (resultMsg.what == -1) {
                                    ((AppException) resultMsg.obj).makeToast(getActivity());
                                }
                            }
                        };

                        Message msg = new Message();
                        try {
                            // Uses the application context here rather than the fragment's context
                            // field.
                            M7Result res = M7Database.getInstance(AppContext.getAppContext()).delete(camera.getCamId());
                            if (res.success) {
                                msg.what = 1;
                                msg.obj = res;
                            } else {
                                msg.what = 0;
                                msg.obj = res.message;
                            }
                        } catch (AppException ex) {
                            msg.what = -1;
                            msg.obj = ex;
                        }

                        handler.sendMessage(msg);
                    }
                });
            }
        };

        // The type check repeats the rule that shows the row, so a tap outside Edit mode does
        // nothing.
        this.camera_delete_ll.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == Type.Edit) {
                    M7Common.ShowConfirm(context, AppContext.getAppResources().getString(R.string.camera_del_confirm), del_yes);
                }
            }
        });
    }

    /************************ Initialize Data *****************************/
    private void initData() {
        // Nothing is filled while there is no camera, which keeps setCamera(null) from touching
        // the views.
        if (camera == null)
            return;

        // With local data, or when IsCameraTypeDisable is true, the type row gets no click
        // listener, so the model stays as set. With local data, that is the NB model the
        // constructor forced.
        if (!AppContext.getAppContext().isUseLocalData()) {
            if (IsCameraTypeDisable()) {
            // Disable Modify Camera Type
            } else {
                this.camera_type_ll
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] sel_cam_type = sel_camera_type;

                                // The index goes in through getModelIndex and comes back through
                                // handler_type_channel and sel_camera_type_val, so both label
                                // arrays share one order.
                                if (type == Type.Search) {
                                    sel_cam_type = sel_camera_type_nb;
                                }

                                UIHelper.showSelectDialog(context, R.string.camera_add_camera_type,
                                                sel_cam_type,
                                                getModelIndex(camera.getModel()), handler_type_channel);
                            }
                        });
            }
        }

        // Picks the label array by model and clamps camera.getType() before preselecting. For P2P,
        // type must lie in 1..2: 0 becomes 1, 3 or more becomes 2, and the index shown is type
        // minus one. For other models, a type beyond the array is set to its last index; for
        // example, type 5 with three labels becomes 2.
        this.camera_stream_type_ll.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] sel_type = sel_camera_stream_type;

                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
                    sel_type = sel_camera_stream_type_3;
                } else if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    sel_type = sel_camera_stream_type_3_p2p;
                }

                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    if (camera.getType() == 0) {
                        camera.setType(1);
                    }

                    if (camera.getType() > 2) {
                        camera.setType(2);
                    }
                } else {
                    if (camera.getType() >= sel_type.length) {
                        camera.setType(sel_type.length - 1);
                    }
                }

                int t = camera.getType();

                // Undoes P2P's one-based storage, so a stored type of 2 preselects index 1;
                // handler_stream_channel adds the 1 back.
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    t -= 1;
                }

                UIHelper.showSelectDialog(context, R.string.camera_add_camera_stream_type, sel_type, t, handler_stream_channel);
            }
        });

        // Channel and type must already be valid indexes here, or these lookups throw.
        this.camera_type_text.setText(sel_camera_type[getModelIndex(camera.getModel())]);
        this.camera_channel_text.setText(sel_camera_channel[camera.getChannel()]);
        this.camera_stream_type_text.setText(sel_camera_stream_type_3[camera.getType()]);

        this.camera_name.setText(camera.getName());
        this.camera_uid.setText(camera.getUid());
        this.camera_pwd.setText(camera.getPwd());
        // Defaults are shown first and then overwritten by the per-model branches below. They are
        // the same values saveCamera falls back to for port 9660, RTSP 554 and HTTP port 80.
        this.camera_http_port.setText("80");
        this.camera_rtsp.setText("554");
        this.camera_port.setText("9660");

        // A P2P identity is a 16-character string split into a 12-character id and a 4-character
        // PIN. For example, "ABCDEFGHIJKL1234" shows id "ABCDEFGHIJKL" and PIN "1234". saveCamera
        // stores id plus PIN in ip, and Search carries it in the cam id. Any other length leaves
        // both fields empty.
        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            String tmpId = camera.getIp();

            if (type == Type.Search) {
                tmpId = camera.getCamId();
            }

            if (tmpId.length() == 16) {
                this.camera_id.setText(tmpId.substring(0, 12));
                this.camera_pin.setText(tmpId.substring(12));
            }

            // Search also shows the found address and ports. Edit locks id, PIN, channel and type,
            // so an edited P2P camera keeps that identity.
            if (type == Type.Search) {
                this.camera_ip.setText(camera.getIp());
                this.camera_http_port.setText(String.format("%d", camera.getPort()));
                this.camera_rtsp.setText(String.format("%d", camera.getRtsp()));
            } else if (type == Type.Edit) {
                this.camera_id.setEnabled(false);
                this.camera_pin.setEnabled(false);
                this.camera_channel_ll.setEnabled(false);
                this.camera_type_ll.setEnabled(false);
            }
        } else if (camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
            this.camera_ip.setText(camera.getIp());
            this.camera_http_port.setText(String.format("%d", camera.getPort()));
            this.camera_rtsp.setText(String.format("%d", camera.getRtsp()));

            // A found NB camera may carry a 16-character id, split as for P2P. The cam id is then
            // cleared; saveCamera gives every non-Edit save a new random UUID anyway.
            if (type == Type.Search) {
                if (camera.getCamId().length() == 16) {
                    this.camera_id.setText(camera.getCamId().substring(0, 12));
                    this.camera_pin.setText(camera.getCamId().substring(12));
                }

                camera.setCamId(null);  // clear cam id
            }
        } else if (camera.getModel() == M7CameraInfo.M7_TYPE_OTHERS) {
            this.camera_url.setText(camera.getIp());
        } else {
            this.camera_ip.setText(camera.getIp());
            this.camera_port.setText(String.format("%d", camera.getPort()));
            this.camera_rtsp.setText(String.format("%d", camera.getRtsp()));
        }

        // Runs last, so the rows' visibility and any type correction match the model just loaded.
        changeCameraType();
    }

    // searched cameras may only change their type when they are Wiz IP or P2P models
    private boolean IsCameraTypeDisable() {
        // Read once per initData, when the type row's click listener is wired.
        return type == Type.Search && camera.getModel() != M7CameraInfo.M7_TYPE_NB && camera.getModel() != M7CameraInfo.M7_TYPE_NB_P2P;
    }

    /**
     * Called from initData and again from handler_type_channel after each model change. It only
     * shows and hides rows, adjusts the stream row's top margin and corrects the type; it does not
     * refill field values.
     */
    private void changeCameraType() {
        if (camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD) {
            this.camera_channel_ll.setVisibility(View.VISIBLE);
            this.camera_stream_type_ll.setVisibility(View.VISIBLE);
            this.camera_login_ll.setVisibility(View.VISIBLE);
            this.camera_name_ll.setVisibility(View.VISIBLE);

            this.camera_ip_ll.setVisibility(View.VISIBLE);
            this.camera_port_ll.setVisibility(View.VISIBLE);
            this.camera_rtsp_ll.setVisibility(View.VISIBLE);
            this.camera_alert_ll.setVisibility(View.GONE);

            this.camera_url_ll.setVisibility(View.GONE);
            this.camera_http_port_ll.setVisibility(View.GONE);
            this.camera_id_ll.setVisibility(View.GONE);
            this.camera_pin_ll.setVisibility(View.GONE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.camera_stream_type_ll.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            this.camera_stream_type_ll.setLayoutParams(lp);
            // Type 2 is not kept for these models: it becomes 1 and the label is refreshed.
            if (this.camera.getType() == 2) {
                this.camera.setType(1);
                this.camera_stream_type_text.setText(sel_camera_stream_type_3[this.camera.getType()]);
            }
        } else if (camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
            this.camera_channel_ll.setVisibility(View.GONE);
            this.camera_port_ll.setVisibility(View.GONE);
            this.camera_url_ll.setVisibility(View.GONE);
            this.camera_id_ll.setVisibility(View.GONE);
            this.camera_pin_ll.setVisibility(View.GONE);
            this.camera_alert_ll.setVisibility(View.GONE);

            this.camera_ip_ll.setVisibility(View.VISIBLE);
            this.camera_http_port_ll.setVisibility(View.VISIBLE);
            this.camera_rtsp_ll.setVisibility(View.VISIBLE);
            this.camera_stream_type_ll.setVisibility(View.VISIBLE);
            this.camera_login_ll.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.camera_stream_type_ll.getLayoutParams();
            lp.setMargins(0, 10, 0, 0);
            this.camera_stream_type_ll.setLayoutParams(lp);
        } else if (camera.getModel() != M7CameraInfo.M7_TYPE_NB_P2P) {
            this.camera_alert_ll.setVisibility(View.GONE);
            this.camera_channel_ll.setVisibility(View.GONE);
            this.camera_stream_type_ll.setVisibility(View.GONE);
            this.camera_login_ll.setVisibility(View.GONE);
            this.camera_name_ll.setVisibility(View.VISIBLE);

            this.camera_ip_ll.setVisibility(View.GONE);
            this.camera_port_ll.setVisibility(View.GONE);
            this.camera_rtsp_ll.setVisibility(View.GONE);
            this.camera_http_port_ll.setVisibility(View.GONE);
            this.camera_id_ll.setVisibility(View.GONE);
            this.camera_pin_ll.setVisibility(View.GONE);

            this.camera_url_ll.setVisibility(View.VISIBLE);
        } else {
            this.camera_channel_ll.setVisibility(View.VISIBLE);
            this.camera_stream_type_ll.setVisibility(View.VISIBLE);
            this.camera_login_ll.setVisibility(View.VISIBLE);

            this.camera_ip_ll.setVisibility(View.GONE);
            this.camera_port_ll.setVisibility(View.GONE);
            this.camera_http_port_ll.setVisibility(View.GONE);
            this.camera_rtsp_ll.setVisibility(View.GONE);
            this.camera_url_ll.setVisibility(View.GONE);

            this.camera_id_ll.setVisibility(View.VISIBLE);
            this.camera_pin_ll.setVisibility(View.VISIBLE);
            this.camera_alert_ll.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.camera_stream_type_ll.getLayoutParams();
            lp.setMargins(0, 10, 0, 0);
            this.camera_stream_type_ll.setLayoutParams(lp);

            // P2P stream types start at 1, matching the range the stream dialog enforces.
            if (this.camera.getType() == 0) {
                this.camera.setType(1);
                this.camera_stream_type_text.setText(sel_camera_stream_type_3[this.camera.getType()]);
            }

            // Only an alert value of 1 turns the switch on; any other value shows it off.
            this.camera_alert.setChecked(this.camera.getAlert() == 1);
        }
    }

    /********** UI Handler **********/
    public void clickBtnCancel() {
        // On the login page, Cancel returns to the form, keeping what was typed. On the form, it
        // dismisses through the listener when there is one.
        if (this.switcher.getDisplayedChild() == 1) {
            this.listener.showBackBtn(false);
            this.switcher.showPrevious();
        } else {
            if (listener != null)
                listener.dismiss();
        }
    }

    public void clickBtnDone() {
        // Done on the login page only returns to the form; the uid and password are read later by
        // checkInput and saveCamera.
        if (this.switcher.getDisplayedChild() == 1) {
            this.listener.showBackBtn(false);
            this.switcher.showPrevious();
        } else {
            this.saveCamera();
        }
    }

    private boolean checkInput() {
        if (camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || camera.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD || camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
            if (StringUtils.isEmpty(camera_ip.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_ip_empty);
                return false;
            }
            // An address that M7ST.getIPAddress turns into an empty result counts as invalid, even
            // when the field is non-empty.
            if (StringUtils.isEmpty(M7ST.getIPAddress(camera_ip.getText().toString()))) {
                UIHelper.ToastMessage(context, R.string.camera_add_ip_invalid);
                return false;
            }
            M7Common.M7Debug(TAG, M7ST.getIPAddress(camera_ip.getText().toString()));

            // NB stores the HTTP port as its port, so it checks that field instead of the video
            // port.
            if (camera.getModel() == M7CameraInfo.M7_TYPE_NB) {
                if (StringUtils.toInt(camera_http_port.getText().toString()) <= 0) {
                    UIHelper.ToastMessage(context, R.string.camera_add_http_port_invalid);
                    return false;
                }
            } else {
                if (StringUtils.toInt(camera_port.getText().toString()) <= 0) {
                    UIHelper.ToastMessage(context, R.string.camera_add_video_port_invalid);
                    return false;
                }
            }

            if (StringUtils.toInt(camera_rtsp.getText().toString()) <= 0) {
                UIHelper.ToastMessage(context, R.string.camera_add_rtsp_port_invalid);
                return false;
            }
            if (StringUtils.isEmpty(camera_uid.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_uid_empty);
                return false;
            }
        } else if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            if (StringUtils.isEmpty(camera_id.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_id_empty);
                return false;
            }
            // Format rules for the id and PIN live in StringUtils.isCamID and isPINCode; the same
            // 12+4 split is what initData expects to read back.
            if (!StringUtils.isCamID(camera_id.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_id_invalid);
                return false;
            }
            if (StringUtils.isEmpty(camera_pin.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_pin_empty);
                return false;
            }
            if (!StringUtils.isPINCode(camera_pin.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_pin_invalid);
                return false;
            }

            if (StringUtils.isEmpty(camera_uid.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_uid_empty);
                return false;
            }
        } else {
            if (StringUtils.isEmpty(camera_url.getText().toString())) {
                UIHelper.ToastMessage(context, R.string.camera_add_url_empty);
                return false;
            } else if (!camera_url.getText().toString().toLowerCase(Locale.US).startsWith("rtsp://")) {
                UIHelper.ToastMessage(context, R.string.camera_add_url_invalid);
                return false;
            }
        }

        return true;
    }

    /**
     * Saves only the alert flag of an existing camera. It sets camera.alert from the switch, then
     * updates the database inside a loading dialog. On success, a reload event carrying camera is
     * broadcast; on failure or an exception, the switch is flipped back to its state before the
     * tap.
     */
    public void saveAlert(boolean is_alert) {
        if (type != Type.Edit) {
            return;
        }

        camera.setAlert(camera_alert.isChecked()?1:0);

        UIHelper.ShowLoadingDialog(getActivity(), "Saving...", new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message resultMsg) {
                                if (resultMsg.what == 1) {
                                    M7Event.sendBroadcast(getActivity(), M7Event.EventType.reload, "camera", camera);
                                } else if (resultMsg.what == 0) {
                                    UIHelper.ToastMessage(getActivity(), getString( R.string.camera_save_error) + resultMsg.obj);
                                    camera_alert.setChecked(!camera_alert.isChecked());
                                } else if (resultMsg.what == -1) {
                                    ((AppException) resultMsg.obj).makeToast(getActivity());
                                    camera_alert.setChecked(!camera_alert.isChecked());
                                }
                            }
                        };

                        Message msg = new Message();
                        try {
                            // Uses the cam id kept from Edit mode, the only mode that gets past
                            // the check above.
                            M7Result res = M7Database.getInstance(context).updateAlert(camera.getCamId(), camera.getAlert());
                            if (res.success) {
                                msg.what = 1;
                                msg.obj = res;
                            } else {
                                msg.what = 0;
                                msg.obj = res.message;
                            }
                        } catch (AppException ex) {
                            msg.what = -1;
                            msg.obj = ex;
                        }

                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Builds a new M7CameraInfo from the form instead of saving the working camera, so fields
     * hidden for the current model do not leak into the record. Alert starts at 1 for every model
     * except P2P, which takes the switch state.
     */
    public void saveCamera() {
        if (!checkInput()) {
            return;
        }

        final M7CameraInfo info = new M7CameraInfo();
        info.setName(camera_name.getText().toString());
        info.setModel(camera.getModel());
        info.setChannel(camera.getChannel());
        info.setType(camera.getType());
        info.setUid(camera_uid.getText().toString());
        info.setPwd(camera_pwd.getText().toString());
        info.setAudio(camera.getAudio());
        info.setAlert(1);       // default alert is on

        // For Ralvazo models, an empty name becomes the IP, and ports that StringUtils.toInt
        // cannot read fall back to 9660 and 554.
        if (info.getModel() == M7CameraInfo.M7_TYPE_RALVAZO || info.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD) {
            info.setIp(camera_ip.getText().toString());
            info.setPort(StringUtils.toInt(camera_port.getText().toString(), 9660));
            info.setRtsp(StringUtils.toInt(camera_rtsp.getText().toString(), 554));
            if (StringUtils.isEmpty(info.getName()))
                info.setName(info.getIp());
        } else if (info.getModel() == M7CameraInfo.M7_TYPE_NB) {
            info.setAudio(0);
            info.setIp(camera_ip.getText().toString());
            info.setChannel(0);
            info.setPort(StringUtils.toInt(camera_http_port.getText().toString(), 80));
            info.setRtsp(StringUtils.toInt(camera_rtsp.getText().toString(), 554));
            if (StringUtils.isEmpty(info.getName()))
                info.setName(info.getIp());
        } else if (info.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            info.setAudio(0);
            info.setIp(camera_id.getText().toString() + camera_pin.getText().toString());
            info.setP2pip("");
            info.setPort(80);
            info.setRtsp(554);
            info.setAlert(camera_alert.isChecked()?1:0);
            if (StringUtils.isEmpty(info.getName()))
                info.setName(camera_id.getText().toString());
        } else {
            info.setIp(camera_url.getText().toString());
            if (StringUtils.isEmpty(info.getName()))
                info.setName(info.getIp());
        }

        // Edit keeps the existing cam id, and saveCamera gets true so the record is updated. Every
        // other mode gets a new random UUID.
        if (type == Type.Edit) {
            info.setCamId(camera.getCamId());
        } else {
            info.setCamId(UUID.randomUUID().toString());
        }

        UIHelper.ShowLoadingDialog(
                getActivity(), "Saving...", new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message resultMsg) {
                                // The listener receives info, the newly built object, not the
                                // working camera.
                                if (resultMsg.what == 1) {
                                    M7Common.M7Debug(TAG, "success");
                                    UIHelper.ToastMessage(
                                            getActivity(), R.string.camera_add_success);
                                    listener.success(info);
                                } else if (resultMsg.what == 0) {
                                    M7Common.M7Debug(TAG, "fail");
                                    M7Common.ShowMsg(
                                            getActivity(),
                                            getString(
                                                    R.string.camera_save_error)
                                                    + resultMsg.obj);
                                    listener.fail();
                                } else if (resultMsg.what == -1) {
                                    M7Common.ShowMsg(getActivity(),
                                            ((AppException) resultMsg.obj)
                                                    .getMessage());
                                    listener.fail();
                                }
                            }
                        };

                        Message msg = new Message();
                        try {
                            boolean isOK = true;

                            // Only P2P cameras log in before saving; a failed login skips the
                            // database and reports the camera_pnp_error text as code -1. After a
                            // login, the connection is cleaned up whether it succeeded or not.
                            if (info.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                                connection.setCamera(info, 0);
                                if (!connection.loginCamera()) {
                                    isOK = false;
                                } else {
                                    // When the connection uses an IP for P2P, the address and
                                    // ports it found replace the placeholders set earlier.
                                    if (connection.isUseIPForP2P()) {
                                        info.setP2pip(connection.getCamera().getP2pip());
                                        info.setPort(connection.getCamera().getPort());
                                        info.setRtsp(connection.getCamera().getRtsp());
                                    }
                                    int chip_type = connection.getChipType();
                                    // Only an NVR chip keeps the chosen channel; any other chip
                                    // saves channel 0. The chip type is stored either way.
                                    if (connection.getChipType() != M7NB.M7_CHIP_NVR) {
                                        info.setChannel(0);
                                    }
                                    info.setChip_type(chip_type);
                                }
                                connection.cleanup();
                            }

                            // Reached with isOK still true for every non-P2P model, since only the
                            // login can clear it.
                            if (isOK) {
                                M7Result res = M7Database.getInstance(context).saveCamera(info, type == Type.Edit);
                                if (res.success) {
                                    msg.what = 1;
                                    msg.obj = res;
                                } else {
                                    msg.what = 0;
                                    msg.obj = res.message;
                                }
                            } else {
                                msg.what = -1;
                                msg.obj = AppException.msg(AppContext.getAppResources().getString(R.string.camera_pnp_error));
                            }
                        } catch (AppException ex) {
                            msg.what = -1;
                            msg.obj = ex;
                        }

                        handler.sendMessage(msg);
                    }
                });
    }

    /**************************** Handler ****************************/
    private final Handler handler_select_channel = new WeakHandler<M7CameraInfoView>(this) {
        @Override
        public void handleMessage(Message msg) {
            // Any index outside the channel array, such as a negative one, changes nothing;
            // otherwise the chosen label comes back in msg.obj.
            if (!(msg.what >= 0 && msg.what < sel_camera_channel.length)) {
                return;
            }
            camera.setChannel(msg.what);
            camera_channel_text.setText(msg.obj.toString());
        }
    };

    private final Handler handler_type_channel = new WeakHandler<M7CameraInfoView>(this) {
        @Override
        public void handleMessage(Message msg) {
            // Maps the dialog index back to a model value; for example, index 0 gives 3 and index
            // 4 gives 99. changeCameraType then re-lays out the rows for the new model.
            if (msg.what >= 0 && msg.what < sel_camera_type_val.length) {
                camera.setModel(sel_camera_type_val[msg.what]);
                camera_type_text.setText(msg.obj.toString());
                changeCameraType();
            }
        }
    };

    private final Handler handler_stream_channel = new WeakHandler<M7CameraInfoView>(this) {
        @Override
        public void handleMessage(Message msg) {
            // The range check uses sel_camera_stream_type_3's length for every model. For P2P,
            // index 0 is stored as type 1, undoing the minus one from the stream dialog; other
            // models store the index as is.
            if (msg.what >= 0 && msg.what < sel_camera_stream_type_3.length) {
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    camera.setType(msg.what + 1);
                } else {
                    camera.setType(msg.what);
                }
                camera_stream_type_text.setText(msg.obj.toString());
            }
        }
    };
}
