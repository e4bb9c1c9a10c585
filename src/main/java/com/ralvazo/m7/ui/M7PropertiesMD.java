/*
 * Lets the user view, edit and save one camera's motion-detection settings. onRefresh logs in on a
 * loading-dialog worker thread, reads the settings and posts them to _handler_properties with what
 * 1, which fills the switches and the area editor. saveProperties builds commands from the widget
 * state and posts the camera's reply with what 2. A ViewFlipper holds the settings page (child 0)
 * and the area editor (child 1), and loadAreaPic downloads a snapshot for the editor through
 * _handle_pic. nChipType, nMaxChn, strHXType, nSensitivity and nHTType are set by a refresh and
 * then read by the listeners and by the save, so a refresh has to finish before saving makes
 * sense.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.FileUtils;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7MDPic;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7Title.ButtonType;
import com.ralvazo.m7.ui.M7Title.TitleButtonClickListener;
import com.ralvazo.m7.ui.M7Title.ViewType;

import java.io.File;
import java.util.Locale;

public class M7PropertiesMD extends Fragment {
    
    private static final String TAG = "M7PropertiesMD";

    /**
     * Built once in initConnection and used by every worker thread in this class (refresh,
     * snapshot download, save). Each worker calls cleanup on it when finished.
     */
    private M7CameraConnection connection;
    M7CameraInfo camera;
    private M7Title mTitle;
    /**
     * Sensitivity as shown to the user, 1 to 100. The select dialog works with a zero-based index,
     * so it receives nSensitivity - 1 and its handler adds 1 back.
     */
    private int nSensitivity;
    /**
     * Chooses between two command families. 71 uses the param.cgi key=value queries; any other
     * value uses the /cgi/alarm_get and alarm_set XML requests. Stays 71 until onRefresh reads the
     * real value.
     */
    private int nChipType;
    /**
     * Taken from connection.GetMaxChn in onRefresh. A value below 3 turns on the human-target
     * rows, the linked record and record-upload switches, and the extra smd commands in refresh
     * and save.
     */
    private int nMaxChn;
    /**
     * Leaves mTitle and camera null, so onCreateView skips all title setup and, seeing no camera,
     * sends the activity back to its top.
     */
    public M7PropertiesMD() {
        
    }
    
    /**
     * Seeds the defaults the param.cgi path expects (sensitivity 50, chip type 71, nMaxChn 3)
     * until onRefresh replaces them with the camera's values.
     */
    public M7PropertiesMD(M7Title title, M7CameraInfo cam) {
        mTitle = title;
        camera = cam;
        nSensitivity = 50;
        nChipType = M7NB.M7_CHIP_HX;
        nMaxChn = 3;
        mAreaPic = null;
        mGetInfoSucc = false;
        // Starts empty so the startsWith checks in the listeners and handlers match nothing before
        // the first refresh sets the real value.
        strHXType = "";
    }
    
    /**
     * Only replaces the camera reference. The connection is bound to a camera in initConnection,
     * which runs from onCreateView only, so calling this after the view exists leaves the
     * connection on the old camera.
     */
    public void setCamera(M7CameraInfo cam) {
        camera = cam;
    }
    
    // ui
    private ViewFlipper mSwitcher;
    // area
    private LinearLayout mAreaLn;
    private LinearLayout mAreaHvLn;
    private M7MDPic mAreaPicView;
    /**
     * Cached snapshot for the area editor. null makes onSwitcherChange download a new one. It is
     * cleared when Back leaves the fragment and after a successful save.
     */
    private Bitmap mAreaPic;
    private Button mAreaDelAll;
    private Button mAreaDelSelected;
    private Button mAreaRefresh;
    /**
     * Gates opening the area editor. It is true only after a refresh returned a non-empty result,
     * because the editor needs the chip type and area string that refresh supplies.
     */
    private boolean mGetInfoSucc;
    // properties
    private LinearLayout mEnableLn;
    private SwitchButton mEnable;
    private SwitchButton mSend_email;
    private LinearLayout mSnapshotLn;
    private SwitchButton mSnapshot;
    private SwitchButton mRecord;
    private SwitchButton mSnapshotUpload;
    private LinearLayout mRecordUploadLn;
    private SwitchButton mRecordUpload;
    private LinearLayout mHTTypeLn;
    private TextView mHTType;
    private LinearLayout mHTTrackingLn;
    private SwitchButton mHTTracking;
    private LinearLayout mHTDetectionLn;
    private SwitchButton mHTDetection;
    private TextView mSensitivity;
    private LinearLayout mSensitivityLn;
    /**
     * Labels for the human-target type, read from resources when the fragment is created.
     * sel_ht_type is always used to display nHTType (index 0 to 2). sel_ht_type2 is offered in the
     * picker only when strHXType starts with "MYM74MP-HX".
     */
    private final String[] sel_ht_type = AppContext.getAppResources().getStringArray(R.array.sel_ht_type);
    private final String[] sel_ht_type2 = AppContext.getAppResources().getStringArray(R.array.sel_ht_type2);

    // callback
    private Handler _handle_pic = new WeakHandler<M7PropertiesMD>(this) {
        // Runs on the main thread with loadAreaPic's result: what 0 means the snapshot was
        // downloaded to the path in msg.obj, and any other value means it was not.
        @Override
        public void handleMessage(Message msg) {
            // The worker thread can finish after the fragment has left its activity or the activity
            // has started closing. Stopping here keeps the title and views from being touched then.
            if (getOwner().getActivity() == null || getOwner().getActivity().isFinishing()) {
                return;
            }
            
            mTitle.HideButton(ButtonType.Progress);

            if (msg.what == 0) {
                mTitle.HideButton(ButtonType.Refresh);
                mTitle.ShowButton(ButtonType.Save);

                String strAreaFilePath = (String)msg.obj;
                // Decodes the downloaded file into the cached bitmap, so going back into the
                // editor later does not download it again.
                mAreaPic = BitmapFactory.decodeFile(strAreaFilePath);
                mAreaPicView.setImageBitmap(mAreaPic);
                mAreaPicView.resetImageView(16, 9);
                // The temp file is always the same cache path ("temp.jpg"). It is deleted once
                // decoded, and loadAreaPic also deletes it before each download.
                FileUtils.deleteFile(strAreaFilePath);
            } else {
                // On failure Refresh is shown so the user can retry loadAreaPic, and Save is
                // hidden because there is no image to edit.
                mTitle.ShowButton(ButtonType.Refresh);
                mTitle.HideButton(ButtonType.Save);
            }
        }
    };
    /**
     * The select dialog posts the chosen index in what and its label in obj. Only indices 0 to 99
     * are accepted, and they map to sensitivity 1 to 100; for example, index 49 stores 50 and
     * shows "50".
     */
    private final Handler handler_select_sensitivity = new WeakHandler<M7PropertiesMD>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0 && msg.what < 100) {
                getOwner().nSensitivity = msg.what + 1;
                getOwner().mSensitivity.setText(msg.obj.toString());
            }
        };
    };
    /**
     * Accepts indices 0 to 2 and stores them as nHTType, whichever of the two label lists was
     * shown. The save step then maps the index to an smd_type value per strHXType.
     */
    private final Handler handler_select_httype = new WeakHandler<M7PropertiesMD>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0 && msg.what <= 2) {
                getOwner().nHTType = msg.what;
                getOwner().mHTType.setText(msg.obj.toString());
            }
        }
    };
    /**
     * Prefix string from connection.getHXType, read in onRefresh. Its prefixes decide which
     * human-target rows appear and which smd_type values are allowed.
     */
    private String strHXType;
    /**
     * Zero-based index of the human-target type. It is clamped on load and turned into the
     * -smd_type parameter when saving.
     */
    private int nHTType;
    /**
     * Main-thread handler for both workers. what 1 carries onRefresh's raw settings string, what 2
     * carries the camera's reply to saveProperties. msg.obj is never null here because both
     * workers send at least "".
     */
    private Handler _handler_properties = new WeakHandler<M7PropertiesMD>(this) {
        @Override
        public void handleMessage(Message msg) {
            int nMsg = msg.what;
            String strMsg = (String)msg.obj;
            
            // Same guard as the snapshot handler: results that arrive after the fragment has left
            // its activity, or while the activity is closing, are dropped.
            if (getOwner().getActivity() == null || getOwner().getActivity().isFinishing()) {
                return;
            }
            
            mTitle.HideButton(ButtonType.Progress);
            
            if (1 == nMsg) {
                // An empty string is how onRefresh reports a failed login or a failed query, so it
                // goes to the error branch below.
                if (strMsg.length() > 0) {
                    // The area view gets the chip type before its area string is set further down,
                    // in both branches.
                    mAreaPicView.setChipType(nChipType);
                    mGetInfoSucc = true;
                    // Key=value response from the param.cgi queries. Each switch is read by its
                    // parameter name, and a missing key leaves the default (0, 50 or an empty
                    // string, which counts as off).
                    if (nChipType == M7NB.M7_CHIP_HX) {
                        // The enable row is hidden on this path, and saving on this path does not
                        // read mEnable, so m1_enable is only shown in the switch state.
                        getOwner().mEnableLn.setVisibility(View.GONE);
                        int nEnable = M7NB.getParamIntValue(strMsg, "m1_enable", 0);
                        getOwner().mEnable.setChecked(1 == nEnable);
                        String md_email_switch = M7NB.getParamStringValue(strMsg, "md_email_switch");
                        String md_ftpsnap_switch = M7NB.getParamStringValue(strMsg, "md_ftpsnap_switch");
                        String md_ftprec_switch = M7NB.getParamStringValue(strMsg, "md_ftprec_switch");
                        String md_snap_switch = M7NB.getParamStringValue(strMsg, "md_snap_switch");
                        String md_record_switch = M7NB.getParamStringValue(strMsg, "md_record_switch");
                        String smd_enable = M7NB.getParamStringValue(strMsg, "smd_enable");
                        int smd_type = M7NB.getParamIntValue(strMsg, "smd_type", 0);
                        String smd_rect = M7NB.getParamStringValue(strMsg, "smd_rect");
                        // Defaults to 50 when the key is absent, which matches the constructor's
                        // starting value.
                        int m1_sensitivity = M7NB.getParamIntValue(strMsg, "m1_sensitivity", 50);
                        
                        getOwner().nSensitivity = m1_sensitivity;
                        getOwner().mSensitivity.setText(String.valueOf(m1_sensitivity));
                        getOwner().mSend_email.setChecked("on".equalsIgnoreCase(md_email_switch));
                        getOwner().mSnapshot.setChecked("on".equalsIgnoreCase(md_snap_switch));
                        getOwner().mRecord.setChecked("on".equalsIgnoreCase(md_record_switch));
                        getOwner().mSnapshotUpload.setChecked("on".equalsIgnoreCase(md_ftpsnap_switch));
                        getOwner().mRecordUpload.setChecked("on".equalsIgnoreCase(md_ftprec_switch));
                        getOwner().mSnapshotLn.setVisibility(View.VISIBLE);
                        getOwner().mRecordUploadLn.setVisibility(View.VISIBLE);
                        // The human-target detection row exists only when nMaxChn is below 3;
                        // otherwise all three human-target rows are hidden.
                        if (nMaxChn < 3) {
                            getOwner().mHTDetectionLn.setVisibility(View.VISIBLE);
                            getOwner().mHTDetection.setChecked("1".equalsIgnoreCase(smd_enable));
                            if (strHXType.startsWith("MYM74K-HX") || strHXType.startsWith("MYM74MP-HX")) {
                                getOwner().mHTTypeLn.setVisibility(View.VISIBLE);
                                // Clamps smd_type to the range each prefix allows. A negative
                                // value, above 2 for "MYM74K-HX", or above 1 for "MYM74MP-HX"
                                // becomes 0. For example, "MYM74MP-HX" with smd_type 2 gives index
                                // 0.
                                getOwner().nHTType = (smd_type < 0 || (strHXType.startsWith("MYM74K-HX") && smd_type > 2) || (strHXType.startsWith("MYM74MP-HX") && smd_type > 1)) ? 0 : smd_type;
                                getOwner().mHTType.setText(sel_ht_type[getOwner().nHTType]);
                            } else {
                                getOwner().mHTTypeLn.setVisibility(View.GONE);
                            }
                            // This repeats the mHTDetection listener's visibility rules, so the
                            // type and tracking rows match the loaded detection state whether or
                            // not setChecked triggered the listener.
                            getOwner().mHTTracking.setChecked("1".equalsIgnoreCase(smd_rect));
                            if (getOwner().mHTDetection.isChecked()) {
                                if (strHXType.startsWith("MYM74K-HX") || strHXType.startsWith("MYM74MP-HX")) {
                                    getOwner().mHTTypeLn.setVisibility(View.VISIBLE);
                                }
                                // For the "MYM71080i-AB" prefix the tracking row stays hidden even
                                // when detection is on; every other prefix shows it.
                                if (strHXType.startsWith("MYM71080i-AB")) {
                                    getOwner().mHTTrackingLn.setVisibility(View.GONE);
                                } else {
                                    getOwner().mHTTrackingLn.setVisibility(View.VISIBLE);
                                }
                            } else {
                                getOwner().mHTTypeLn.setVisibility(View.GONE);
                                getOwner().mHTTrackingLn.setVisibility(View.GONE);
                            }
                        } else {
                            getOwner().mHTDetectionLn.setVisibility(View.GONE);
                            getOwner().mHTTypeLn.setVisibility(View.GONE);
                            getOwner().mHTTrackingLn.setVisibility(View.GONE);
                        }
                        
                        // Picks the frame size handed to the area view from the videomode code.
                        // Unknown codes keep 1280x720. For example, "81" gives 2560x1440, and "17"
                        // with vinorm "P" gives 1280x960.
                        String strVideoMode = M7NB.getParamStringValue(strMsg, "videomode");
                        String strVINorm = M7NB.getParamStringValue(strMsg, "vinorm");
                        int nWidth = 1280;
                        int nHeight = 720;
                        if ("122".equalsIgnoreCase(strVideoMode) || "123".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 3840;
                            nHeight = 2160;
                        } else if ("81".equalsIgnoreCase(strVideoMode) || "82".equalsIgnoreCase(strVideoMode) || "85".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 2560;
                            nHeight = 1440;
                        } else if ("101".equalsIgnoreCase(strVideoMode) || "102".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 2560;
                            nHeight = 1920;
                        } else if ("51".equalsIgnoreCase(strVideoMode) || "52".equalsIgnoreCase(strVideoMode) || "53".equalsIgnoreCase(strVideoMode)
                                || "54".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 1280;
                            nHeight = 960;
                        } else if ("17".equalsIgnoreCase(strVideoMode) || "20".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 1280;
                            nHeight = 720;
                            if ("P".equalsIgnoreCase(strVINorm)) {
                                nHeight = 960;
                            }
                        } else if ("33".equalsIgnoreCase(strVideoMode) || "34".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 640;
                            nHeight = 352;
                        } else if ("41".equalsIgnoreCase(strVideoMode) || "42".equalsIgnoreCase(strVideoMode) || "48".equalsIgnoreCase(strVideoMode)) {
                            nWidth = 1920;
                            nHeight = 1080;
                        }
                        // The frame size is set before the area string so the view has the full
                        // response and the size when it lays out the areas.
                        mAreaPicView.setVideoSize(nWidth, nHeight);
                        mAreaPicView.setAreaString(strMsg);
                    } else {
                        // XML path, where strMsg is MDInfo and MDAccessInfo joined together. It
                        // has no keys for snapshot or record upload, so those two switches are
                        // forced off and their rows hidden. Only the MDArea element goes to the
                        // area view.
                        getOwner().mEnableLn.setVisibility(View.VISIBLE);
                        getOwner().mEnable.setChecked(M7NB.GetXmlValueInt(strMsg, "MDEnable", 0) == 1);
                        getOwner().nSensitivity = M7NB.GetXmlValueInt(strMsg, "MDSensitivity", 50);
                        getOwner().mSensitivity.setText(String.valueOf(getOwner().nSensitivity));
                        getOwner().mSend_email.setChecked(M7NB.GetXmlValueInt(strMsg, "MD_Mail", 0) == 1);
                        getOwner().mSnapshot.setChecked(false);
                        getOwner().mRecord.setChecked(M7NB.GetXmlValueInt(strMsg, "MD_SD", 0) == 1);
                        getOwner().mSnapshotUpload.setChecked(M7NB.GetXmlValueInt(strMsg, "MD_FTP", 0) == 1);
                        getOwner().mRecordUpload.setChecked(false);
                        getOwner().mSnapshotLn.setVisibility(View.GONE);
                        getOwner().mRecordUploadLn.setVisibility(View.GONE);
                        getOwner().mHTDetectionLn.setVisibility(View.GONE);
                        getOwner().mHTTypeLn.setVisibility(View.GONE);
                        getOwner().mHTTrackingLn.setVisibility(View.GONE);
                        mAreaPicView.setAreaString(M7NB.GetXmlValue(strMsg, "MDArea"));
                    }
                    // After a successful load Save becomes available and Refresh is hidden until
                    // something fails.
                    mTitle.HideButton(ButtonType.Refresh);
                    mTitle.ShowButton(ButtonType.Save);
                } else {
                    mGetInfoSucc = false;
                    mTitle.ShowButton(ButtonType.Refresh);
                    mTitle.HideButton(ButtonType.Save);
                    UIHelper.ToastMessage(getActivity(), R.string.properties_err_getinfo);
                }
                
            } else if (2 == nMsg) {
                // Lowercases the reply with a fixed locale so the "[succeed]" marker and the XML
                // names match whatever case the camera used.
                if (strMsg.length() > 0) {
                    strMsg = strMsg.toLowerCase(Locale.US);
                }
                // Success is either the "[succeed]" marker under chip type 71 or an XML result
                // code of 200. The code check applies to any chip type; a code missing from the
                // reply reads as 0 and counts as failure.
                if (strMsg.length() > 0 && ((nChipType == M7NB.M7_CHIP_HX && strMsg.indexOf("[succeed]") >= 0) || M7NB.GetXmlAttrInt(strMsg, "result", "code", 0) == 200)) {
                    mTitle.HideButton(ButtonType.Refresh);
                    mTitle.ShowButton(ButtonType.Save);
                    UIHelper.ToastMessage(getActivity(), R.string.properties_suc_apply);
                    // Reloads the settings from the camera so the page shows what was stored.
                    // mAreaPic is cleared so the next visit to the editor downloads a fresh
                    // snapshot.
                    onRefresh();
                    mAreaPic = null;
                } else {
                    mTitle.ShowButton(ButtonType.Refresh);
                    mTitle.HideButton(ButtonType.Save);
                    UIHelper.ToastMessage(getActivity(), R.string.properties_err_apply);
                }
            }

        }
    };

    /**
     * Sets up the title and how its buttons act, then builds the connection and views and starts
     * the first refresh. initConnection and initView must run before onRefresh, because the worker
     * uses connection and the result handler writes into the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        M7Common.M7Debug(TAG, "onCreate");

        View view = inflater.inflate(R.layout.camera_properties_md, container, false);
        if (mTitle != null) {
            mTitle.SetTitle(R.string.properties_md);
            mTitle.HideButton(ButtonType.All_But_Back);
            mTitle.ShowButton(ButtonType.Back);
            mTitle.ShowButton(ButtonType.Refresh);
            mTitle.SetOnTitleButtonClickListener(new TitleButtonClickListener() {
                @Override
                public boolean onButtonClick(ButtonType btn) {
                    // Back on the settings page leaves for the Properties fragment and drops the
                    // cached snapshot. Back in the area editor only returns to the settings page.
                    if (btn == ButtonType.Back) {
                        if (mSwitcher.getDisplayedChild() == 0) {
                            mAreaPic = null;
                            ((M7CameraSettings)getActivity()).SwitchFragment(ViewType.Properties);
                        } else {
                            mSwitcher.setDisplayedChild(0);
                            onSwitcherChange();
                        }
                    } else if (btn == ButtonType.Refresh) {
                        // Refresh reloads all settings on the settings page, but in the editor it
                        // only downloads the snapshot again.
                        if (mSwitcher.getDisplayedChild() == 0) {
                            onRefresh();                        
                        } else {
                            loadAreaPic();
                        }
                    } else if (btn == ButtonType.Save) {
                        // Save in the editor sends nothing. It returns to the settings page, and
                        // the edited areas stay in mAreaPicView until saveProperties reads them.
                        if (mSwitcher.getDisplayedChild() == 0) {
                            saveProperties();                        
                        } else {
                            mSwitcher.setDisplayedChild(0);
                            onSwitcherChange();
                        }
                    }
    
                    // Returning true for every button, handled or not, is what this listener
                    // reports back to M7Title.
                    return true;
                }
            });
        }
        
        // Without a camera there is nothing to query, so no connection or views are set up and the
        // returned view stays empty.
        if (null == camera) {
            M7Common.M7Debug(TAG, "camera is null, goto top activity");
            ((BaseActivity)getActivity()).gotoTop();
        } else {
            initConnection();
            M7Common.M7Debug(TAG, "initView");
            initView(view);
            M7Common.M7Debug(TAG, "initData");
            onRefresh();
            M7Common.M7Debug(TAG, "onCreate finish");
        }
        
        return view;
    }    

    /**
     * Replaces any earlier connection and binds the current camera to it. All later logins and
     * cleanups go through this one object.
     */
    private void initConnection() {
        connection = null;
        connection = new M7CameraConnection(getActivity(), true);
        connection.setGetP2PRtspUrl(false);
        connection.setCamera(camera, 0);
    }
    private void initView(View contentView) {
        // Child 0 is the settings page and child 1 is the area editor. Every place that changes
        // the child then calls onSwitcherChange to update the title and orientation.
        mSwitcher = (ViewFlipper)contentView.findViewById(R.id.switcher);
        mSwitcher.setInAnimation(getActivity(), android.R.anim.slide_in_left);
        mSwitcher.setOutAnimation(getActivity(), android.R.anim.slide_out_right);
        mAreaLn = (LinearLayout)contentView.findViewById(R.id.properties_md_area_ln);
        mAreaHvLn = (LinearLayout)contentView.findViewById(R.id.properties_md_area_hv_ln);
        mAreaPicView = (M7MDPic)contentView.findViewById(R.id.preview_image);
        mAreaDelAll = (Button)contentView.findViewById(R.id.properties_md_area_del_all);
        mAreaDelSelected = (Button)contentView.findViewById(R.id.properties_md_area_del_selected);
        mAreaRefresh = (Button)contentView.findViewById(R.id.properties_md_area_refresh);
        mAreaDelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAreaPicView.deleteAll();
            }
        });
        // The button acts according to the chip type: 71 deletes the selected areas, any other
        // type selects all of them. onSwitcherChange sets the matching label.
        mAreaDelSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nChipType == M7NB.M7_CHIP_HX) {
                    mAreaPicView.deleteSelected();
                } else {
                    mAreaPicView.selectAll();
                }
            }
        });
        mAreaRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAreaPicView.refresh();
            }
        });
        RadioGroup setMotionRadio = (RadioGroup)contentView.findViewById(R.id.md_area_set_motion_radio);
        setMotionRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every radio choice except md_area_clear_motion puts the area view in set mode.
                if (group.getCheckedRadioButtonId() != R.id.md_area_clear_motion) {
                    mAreaPicView.setSetMotion(true);
                } else {
                    mAreaPicView.setSetMotion(false);
                }
            }
        });
        mEnableLn = (LinearLayout)contentView.findViewById(R.id.properties_md_enable_ln);
        mEnableLn.setVisibility(View.GONE);
        mEnable = (SwitchButton)contentView.findViewById(R.id.properties_md_enable);
        mSend_email = (SwitchButton)contentView.findViewById(R.id.properties_md_send_email);
        mSnapshotLn = (LinearLayout)contentView.findViewById(R.id.properties_md_snapshot_ll);
        mSnapshot = (SwitchButton)contentView.findViewById(R.id.properties_md_snapshot);
        mRecord = (SwitchButton)contentView.findViewById(R.id.properties_md_record);
        // When nMaxChn is below 3, turning recording off also turns record upload off, and the
        // listener below turns recording on when upload is turned on. This keeps upload from being
        // on without recording.
        mRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (nMaxChn < 3 && !mRecord.isChecked()) {
                    mRecordUpload.setChecked(false);
                }
            }
        });
        mSnapshotUpload = (SwitchButton)contentView.findViewById(R.id.properties_md_snapshot_upload);
        mRecordUploadLn = (LinearLayout)contentView.findViewById(R.id.properties_md_record_upload_ll);
        mRecordUpload = (SwitchButton)contentView.findViewById(R.id.properties_md_record_upload);
        mRecordUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (nMaxChn < 3 && mRecordUpload.isChecked()) {
                    mRecord.setChecked(true);
                }
            }
        });
        // human targets type
        mHTTypeLn = (LinearLayout)contentView.findViewById(R.id.properties_md_human_targets_type_ll);
        // The picker opens on the current nHTType. "MYM74MP-HX" cameras get sel_ht_type2; all
        // others get sel_ht_type.
        mHTTypeLn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (strHXType.startsWith("MYM74MP-HX")) {
                    UIHelper.showSelectDialog(getActivity(), R.string.properties_md_human_targets_type, sel_ht_type2, nHTType, handler_select_httype);
                } else {
                    UIHelper.showSelectDialog(getActivity(), R.string.properties_md_human_targets_type, sel_ht_type, nHTType, handler_select_httype);
                }
            }
        });
        mHTType = (TextView)contentView.findViewById(R.id.properties_md_human_targets_type);
        mHTTrackingLn = (LinearLayout)contentView.findViewById(R.id.properties_md_human_targets_tracking_ll);
        mHTTracking = (SwitchButton)contentView.findViewById(R.id.properties_md_human_targets_tracking);
        // human targets detection
        mHTDetectionLn = (LinearLayout)contentView.findViewById(R.id.properties_md_human_targets_detection_ll);
        mHTDetection = (SwitchButton)contentView.findViewById(R.id.properties_md_human_targets_detection);
        // Shows or hides the type and tracking rows as the user toggles detection, using the same
        // prefix rules as the refresh handler.
        mHTDetection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mHTDetection.isChecked()) {
                    if (strHXType.startsWith("MYM74K-HX") || strHXType.startsWith("MYM74MP-HX")) {
                        mHTTypeLn.setVisibility(View.VISIBLE);
                    }
                    if (strHXType.startsWith("MYM71080i-AB")) {
                        mHTTrackingLn.setVisibility(View.GONE);
                    } else {
                        mHTTrackingLn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mHTTypeLn.setVisibility(View.GONE);
                    mHTTrackingLn.setVisibility(View.GONE);
                }
            }
        });
        // sensitivity
        mSensitivityLn = (LinearLayout)contentView.findViewById(R.id.properties_md_sensitivity_ln);
        // Labels "1" to "100" for the sensitivity picker; entry i - 1 holds the text for value i.
        final String[] sens = new String[100];
        for (int i = 1; i <= 100; i++) {
            sens[i - 1] = String.valueOf(i);
        }
        mSensitivityLn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.showSelectDialog(getActivity(), R.string.properties_md_sensitivity, sens, nSensitivity - 1, handler_select_sensitivity);
            }
        });
        mSensitivity = (TextView)contentView.findViewById(R.id.properties_md_sensitivity);
        
        // Opening the editor is ignored until a refresh has succeeded, since the view's chip type
        // and areas come from that refresh.
        mAreaLn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGetInfoSucc) {
                    mSwitcher.setDisplayedChild(1);
                    onSwitcherChange();
                }
            }
        });
    }
    
    /**
     * Downloads a camera snapshot to the cache on a worker thread and posts it to _handle_pic.
     * what is 0 only when the download worked and the file exists, and msg.obj always carries the
     * path.
     */
    private void loadAreaPic() {
        mTitle.HideButton(ButtonType.Refresh);
        mTitle.HideButton(ButtonType.Save);
        mTitle.ShowButton(ButtonType.Progress);
        UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                String appPath = ((M7CameraSettings)getActivity()).getCacheDir().getPath() + File.separator + "temp.jpg";

                boolean isP2PConn = false;
                long lConnID = 0;
                // Model 3 needs a live connection id. An existing connection is reused if it tests
                // good; otherwise it is cleaned up and logged in again, and any failure marks the
                // message as failed.
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    isP2PConn = true;
                    if (!connection.testCameraConnection()) {
                        connection.cleanup();
                        if (!connection.loginCamera()) {
                            M7Common.M7Debug(TAG, "login failed.");
                            msg.what = 1;
                        }
                    }
                    if (msg.what == 0 && connection.testCameraConnection()) {
                        lConnID = connection.getConnectionId();
                    } else {
                        msg.what = 1;
                    }
                }
                if (msg.what == 0) {
                    // Assumes failure until the download returns true and the file is actually
                    // present on disk.
                    msg.what = 1;
                    boolean isUseIPForP2P = true;
                    if (connection != null) {
                        isUseIPForP2P = connection.isUseIPForP2P();
                    }
                    String requestURL = "";
                    // The snapshot path on the camera depends on the chip type, matching the two
                    // command families.
                    if (nChipType == M7NB.M7_CHIP_HX) {
                        requestURL = "/tmpfs/snap.jpg";
                    } else {
                        requestURL = "/jpgimage/1/image.jpg";
                    }
                    FileUtils.deleteFile(appPath);
                    M7Common.M7Debug(TAG, "downloading file");
                    // The host is the camera's P2P IP when it is a P2P connection and
                    // isUseIPForP2P is true, and its normal IP otherwise. The boolean argument is
                    // true only for P2P without IP use, so the connection id is used instead of an
                    // address.
                    if (M7NB.downloadFile(lConnID, requestURL, appPath, camera.getUid(), camera.getPwd(), (isP2PConn && isUseIPForP2P) ? camera.getP2pip()
                            : camera.getIp(), camera.getPort(), (isUseIPForP2P ? false : isP2PConn), 180000)) {
                        M7Common.M7Debug(TAG, "download file ok");
                        File pic = new File(appPath);
                        if (pic.exists()) {
                            msg.what = 0;
                        }
                    } else {
                        M7Common.M7Debug(TAG, "download file error");
                    }
                }
                // Cleans up after every attempt, successful or not, so the next refresh or save
                // starts from a fresh login.
                if (connection != null) {
                    connection.cleanup();
                }
                msg.obj = appPath;
                _handle_pic.sendMessage(msg);
            }
        });
    }
    
    /**
     * Must run after every change of the displayed child. It updates orientation, title and
     * buttons, locking the editor to portrait and freeing orientation on the settings page.
     */
    private void onSwitcherChange() {
        if (mSwitcher.getDisplayedChild() == 0) {
            ((M7CameraSettings)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mTitle.SetTitle(R.string.properties_md);
            mTitle.HideButton(ButtonType.All_But_Back);
            mTitle.ShowButton(ButtonType.Back);
            mTitle.ShowButton(ButtonType.Save);
        } else if (mSwitcher.getDisplayedChild() == 1) {
            ((M7CameraSettings)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mTitle.SetTitle(R.string.properties_md_area_title);
            mTitle.HideButton(ButtonType.All_But_Back);
            mTitle.ShowButton(ButtonType.Back);
            // Under chip type 71 the extra row is hidden and the second button deletes selected
            // areas. Other types show the row and turn the button into "Select All", matching its
            // click listener.
            if (nChipType == M7NB.M7_CHIP_HX) {
                mAreaDelSelected.setText("Delete Selected");
                mAreaHvLn.setVisibility(View.GONE);
            } else {
                mAreaDelSelected.setText("Select All");
                mAreaHvLn.setVisibility(View.VISIBLE);
            }
            // A cached bitmap is reused and Save is offered right away. Otherwise Refresh is shown
            // and a download starts; its handler swaps Refresh for Save when it succeeds.
            if (mAreaPic == null) {
                mTitle.ShowButton(ButtonType.Refresh);
                loadAreaPic();
            } else {
                mTitle.ShowButton(ButtonType.Save);
            }
        }
    }
    
    /**
     * Reads the motion settings on a worker thread and posts them as what 1 with the raw response
     * string, or "" on any failure. It also sets strHXType, nMaxChn and nChipType, which the
     * handler and the save step rely on.
     */
    public void onRefresh() {
        mTitle.HideButton(ButtonType.Refresh);
        mTitle.HideButton(ButtonType.Save);
        mTitle.ShowButton(ButtonType.Progress);
        UIHelper.ShowLoadingDialog(getActivity(), "Loading...", new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // A failed login posts an empty result at once, which the handler shows as a load
                // error with Refresh available.
                if (!connection.loginCamera()) {
                    M7Common.M7Debug(TAG, "login failed.");
                    msg.what = 1;
                    msg.obj = "";
                    _handler_properties.sendMessage(msg);
                    return;
                }
                // These two values are read first because they choose which query is sent and
                // which rows the handler shows.
                strHXType = connection.getHXType();
                nMaxChn = connection.GetMaxChn();
                int nModel = camera.getModel();
                final String VIDEO_ATTR_COMMAND = "/cgi-bin/hi3510/param.cgi?cmd=getvideoattr&cmd=getmdattr&cmd=getmdalarm&-aname=email&cmd=getmdalarm&-aname=emailsnap&cmd=getmdalarm&-aname=ftpsnap&cmd=getmdalarm&-aname=ftprec&cmd=getmdalarm&-aname=snap&cmd=getmdalarm&-aname=record";
                // Adds the smd queries to the base query. The longer form is used only when
                // nMaxChn is below 3, where the human-target rows exist.
                final String SMD_ATTR_COMMAND = VIDEO_ATTR_COMMAND + "&cmd=getsmdattr&cmd=getsmdex";
                
                String strResult = "";
                // For model 3 the chip type comes from the connection. If the connection test
                // fails, the chip type falls back to 71 and the empty result leads to the
                // load-error path.
                if (nModel == M7CameraInfo.M7_TYPE_NB_P2P) {
                    if (!connection.testCameraConnection()) {
                        nChipType = M7NB.M7_CHIP_HX;
                    } else {
                        nChipType = connection.getChipType();
                        if (nChipType == M7NB.M7_CHIP_HX) {
                            strResult = M7NB.QueryParam(nMaxChn < 3 ? SMD_ATTR_COMMAND : VIDEO_ATTR_COMMAND, camera, connection.getConnectionId(),
                                    connection.isUseIPForP2P());
                        } else {
                            // The XML family needs two groups. Both must return code 200, and
                            // their texts are joined so the handler can read keys from either; if
                            // either fails, the result stays empty.
                            String strMDInfo = M7NB.QueryParam("/cgi/alarm_get?Channel=1&Group=MDInfo", camera, connection.getConnectionId(), connection.isUseIPForP2P());
                            if (M7NB.GetXmlAttrInt(strMDInfo, "result", "code", 0) == 200) {
                                String strMDAccessInfo = M7NB.QueryParam("/cgi/alarm_get?Group=MDAccessInfo", camera, connection.getConnectionId(),
                                        connection.isUseIPForP2P());
                                if (M7NB.GetXmlAttrInt(strMDAccessInfo, "result", "code", 0) == 200) {
                                    strResult = strMDInfo + strMDAccessInfo;
                                }
                            }
                        }
                    }
                } else {
                    // Without a P2P connection the chip type is probed: a non-empty param.cgi
                    // reply means 71, and an empty one switches to chip type 72 and the XML
                    // queries.
                    String strParam = M7NB.QueryParam(nMaxChn < 3 ? SMD_ATTR_COMMAND : VIDEO_ATTR_COMMAND, camera, 0, false);
                    if (StringUtils.isEmpty(strParam)) {
                        nChipType = M7NB.M7_CHIP_HV;
                        String strMDInfo = M7NB.QueryParam("/cgi/alarm_get?Channel=1&Group=MDInfo", camera, 0, false);
                        if (M7NB.GetXmlAttrInt(strMDInfo, "result", "code", 0) == 200) {
                            String strMDAccessInfo = M7NB.QueryParam("/cgi/alarm_get?Group=MDAccessInfo", camera, 0, false);
                            if (M7NB.GetXmlAttrInt(strMDAccessInfo, "result", "code", 0) == 200) {
                                strResult = strMDInfo + strMDAccessInfo;
                            }
                        }
                    } else {
                        nChipType = M7NB.M7_CHIP_HX;
                        strResult = strParam;
                    }
                }
                M7Common.M7Debug(TAG, "getparam ok: " + strResult);

                M7Common.M7Debug(TAG, "start cleanup thread");
                // The connection is cleaned up before the result is posted, so a save or download
                // started from the handler logs in again.
                if (connection != null) {
                    connection.cleanup();
                }

                msg.what = 1;
                msg.obj = strResult;
                _handler_properties.sendMessage(msg);
            }
        });
    }

    /**
     * Builds the text sent by SaveParam: the alarm command followed by the area editor's string
     * for the current sensitivity.
     */
    private String getMDEnableCmd(String strResult, String strCmd) {
        return strCmd + mAreaPicView.getAreaString(nSensitivity);
    }

    /**
     * Builds one command (chip type 71) or three XML requests (other types) from the current
     * widget state and sends them on a worker thread. The reply goes to _handler_properties as
     * what 2, and "" stands for a failed connection.
     */
    private void saveProperties() {
        // checkInput always returns true, so the save always goes ahead.
        if (!checkInput()) {
            return;
        }

        mTitle.HideButton(ButtonType.Refresh);
        mTitle.HideButton(ButtonType.Save);
        mTitle.ShowButton(ButtonType.Progress);
        UIHelper.ShowLoadingDialog(getActivity(), "Saving...", new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String MDArea_cmd = "";
                String MDTimer_cmd = "";
                String MDAlarm_email = "";
                String MDAlarm_emailsnap = "";
                String MDAlarm_snap = "";
                String MDAlarm_ftpsnap = "";
                String MDAlarm_ftprec = "";
                String MDAlarm_record = "";
                String smd_cmd = "";
                String smd_ex_cmd = "";

                // On the param.cgi path, MDArea_cmd is a read query that is sent before the save;
                // the save itself is MDTimer_cmd plus the area string.
                if (nChipType == M7NB.M7_CHIP_HX) {
                    MDArea_cmd = "/cgi-bin/hi3510/param.cgi?cmd=getvideoattr&cmd=getmdattr";
                    MDAlarm_email = mSend_email.isChecked() ? "on" : "off";
                    // The emailsnap alarm always follows the e-mail switch, so both are sent with
                    // the same value.
                    MDAlarm_emailsnap = mSend_email.isChecked() ? "on" : "off";
                    MDAlarm_snap = mSnapshot.isChecked() ? "on" : "off";
                    MDAlarm_ftpsnap = mSnapshotUpload.isChecked() ? "on" : "off";
                    
                    boolean record = mRecord.isChecked();
                    boolean ftprec = mRecordUpload.isChecked();
                    
                    // When nMaxChn is below 3 the record pair is sent in a set order: with
                    // recording on, record goes before ftprec; with it off, ftprec is turned off
                    // before record. Detection and tracking values follow.
                    if (nMaxChn < 3) {
                        String MDAlarmCmd = String.format("/cgi-bin/hi3510/param.cgi?&cmd=setmdalarm&-aname=email"
                                + "&-switch=%s&cmd=setmdalarm&-aname=emailsnap&-switch=%s"
                                + "&cmd=setmdalarm&-aname=snap&-switch=%s&cmd=setmdalarm&-aname=ftpsnap&-switch=%s",
                                MDAlarm_email, MDAlarm_emailsnap, MDAlarm_snap, MDAlarm_ftpsnap);
                        if (record) {
                            MDAlarm_record = "on";
                            if (ftprec) {
                                MDAlarm_ftprec = "on";
                            } else {
                                MDAlarm_ftprec = "off";
                            }
                            MDAlarmCmd += "&cmd=setmdalarm&-aname=record&-switch=" + MDAlarm_record
                                    + "&cmd=setmdalarm&-aname=ftprec&-switch=" + MDAlarm_ftprec;
                        } else {
                            MDAlarm_record = "off";
                            MDAlarm_ftprec = "off";
                            MDAlarmCmd += "&cmd=setmdalarm&-aname=ftprec&-switch=" + MDAlarm_ftprec
                                    + "&cmd=setmdalarm&-aname=record&-switch=" + MDAlarm_record;
                        }
                        smd_cmd = mHTDetection.isChecked() ? "1" : "0";
                        smd_ex_cmd = mHTTracking.isChecked() ? "1" : "0";
                        
                        MDAlarmCmd += "&cmd=setsmdattr&-smd_enable=" + smd_cmd + "&cmd=setsmdex&-smd_rect=" + smd_ex_cmd;
                        
                        if (strHXType.startsWith("MYM74K-HX") || strHXType.startsWith("MYM74MP-HX")) {
                            // Maps the type index to -smd_type: 1 gives "1", 2 gives "2" only for
                            // "MYM74K-HX", and anything else gives "0". For example, "MYM74MP-HX"
                            // with nHTType 2 sends "0".
                            MDAlarmCmd += "&-smd_type=" + (nHTType == 1 ? "1" : (strHXType.startsWith("MYM74K-HX") && (nHTType == 2) ? "2" : "0"));
                        }
                        MDTimer_cmd = MDAlarmCmd;
                    } else {
                        // With nMaxChn of 3 or more the record switches are sent as they stand,
                        // with no link between them and no smd parameters.
                        MDAlarm_ftprec = mRecordUpload.isChecked() ? "on" : "off";
                        MDAlarm_record = mRecord.isChecked() ? "on" : "off";
                        
                        MDTimer_cmd = String.format("/cgi-bin/hi3510/param.cgi?&cmd=setmdalarm&-aname=email"
                                + "&-switch=%s&cmd=setmdalarm&-aname=emailsnap&-switch=%s"
                                + "&cmd=setmdalarm&-aname=snap&-switch=%s&cmd=setmdalarm&-aname=ftpsnap&-switch=%s"
                                + "&cmd=setmdalarm&-aname=ftprec&-switch=%s&cmd=setmdalarm&-aname=record&-switch=%s",
                                MDAlarm_email, MDAlarm_emailsnap, MDAlarm_snap, MDAlarm_ftpsnap, MDAlarm_ftprec, MDAlarm_record);
                    }
                } else {
                    // XML path: MDInfo carries the enable flag, the sensitivity and the area
                    // string. Here the area string is requested with 0 rather than nSensitivity.
                    MDArea_cmd = String.format(Locale.US, "/cgi/alarm_set?Channel=1&Group=MDInfo&MDEnable=%d&MDSensitivity=%d&MDArea=%s", mEnable.isChecked() ? 1 : 0,
                            nSensitivity, mAreaPicView.getAreaString(0));
                    // MDAccessInfo sends the e-mail, snapshot-upload and record switches as 0 or
                    // 1. After it, MDAlarm_ftpsnap is reused to hold a fixed ScheduleInfo request
                    // with enable0 to enable7 set to 1.
                    MDTimer_cmd = String.format(Locale.US, "/cgi/alarm_set?Channel=1&Group=MDAccessInfo&MM=%d&MF=%d&MS=%d", mSend_email.isChecked() ? 1 : 0,
                            mSnapshotUpload.isChecked() ? 1 : 0, mRecord.isChecked() ? 1 : 0);
                    // all on
                    MDAlarm_ftpsnap = "/cgi/alarm_set?Channel=1&Group=ScheduleInfo&enable0=1&start0H=0&start0M=0&end0H=24&end0M=0&start8H=0&start8M=0&end8H=0&end8M=0"
                            + "&enable1=1&start1H=0&start1M=0&end1H=24&end1M=0&start9H=0&start9M=0&end9H=0&end9M=0"
                            + "&enable2=1&start2H=0&start2M=0&end2H=24&end2M=0&start10H=0&start10M=0&end10H=0&end10M=0"
                            + "&enable3=1&start3H=0&start3M=0&end3H=24&end3M=0&start11H=0&start11M=0&end11H=0&end11M=0"
                            + "&enable4=1&start4H=0&start4M=0&end4H=24&end4M=0&start12H=0&start12M=0&end12H=0&end12M=0"
                            + "&enable5=1&start5H=0&start5M=0&end5H=24&end5M=0&start13H=0&start13M=0&end13H=0&end13M=0"
                            + "&enable6=1&start6H=0&start6M=0&end6H=24&end6M=0&start14H=0&start14M=0&end14H=0&end14M=0"
                            + "&enable7=1&start7H=0&start7M=0&end7H=24&end7M=0&start15H=0&start15M=0&end15H=0&end15M=0";
                }
                String strCmd;
                String strResult = "";

                // A failed login is only logged. If the connection test then fails too, strResult
                // stays "" and the handler reports an apply error.
                if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                    if (!connection.loginCamera()) {
                        M7Common.M7Debug(TAG, "login failed.");
                    }
                    if (connection.testCameraConnection()) {
                        if (nChipType == M7NB.M7_CHIP_HX) {
                            // The read query's reply is passed into getMDEnableCmd, and the reply
                            // to the SaveParam call is the one the handler checks for "[succeed]".
                            strResult = M7NB.QueryParam(MDArea_cmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
                            strCmd = getMDEnableCmd(strResult, MDTimer_cmd);
                            M7Common.M7Debug(TAG, strCmd);
                            strResult = M7NB.SaveParam(strCmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
                        } else {
                            strResult = M7NB.QueryParam(MDArea_cmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
                            // The three XML requests are chained, and each runs only after the one
                            // before it returned code 200. strResult keeps the last reply
                            // received, so the handler's code-200 check judges the last step that
                            // ran.
                            if (M7NB.GetXmlAttrInt(strResult, "result", "code", 0) == 200) {
                                strResult = M7NB.QueryParam(MDTimer_cmd, camera, connection.getConnectionId(), connection.isUseIPForP2P());
                                if (M7NB.GetXmlAttrInt(strResult, "result", "code", 0) == 200) {
                                    strResult = M7NB.QueryParam(MDAlarm_ftpsnap, camera, connection.getConnectionId(), connection.isUseIPForP2P());
                                }
                            }
                        }
                    }
                } else {
                    // Without a P2P connection the same two command flows run with connection id 0
                    // and isUseIPForP2P false.
                    if (nChipType == M7NB.M7_CHIP_HX) {
                        strResult = M7NB.QueryParam(MDArea_cmd, camera, 0, false);
                        strCmd = getMDEnableCmd(strResult, MDTimer_cmd);
                        M7Common.M7Debug(TAG, strCmd);
                        strResult = M7NB.SaveParam(strCmd, camera, 0, false);
                    } else {
                        strResult = M7NB.QueryParam(MDArea_cmd, camera, 0, false);
                        if (M7NB.GetXmlAttrInt(strResult, "result", "code", 0) == 200) {
                            strResult = M7NB.QueryParam(MDTimer_cmd, camera, 0, false);
                            if (M7NB.GetXmlAttrInt(strResult, "result", "code", 0) == 200) {
                                strResult = M7NB.QueryParam(MDAlarm_ftpsnap, camera, 0, false);
                            }
                        }
                    }
                }

                M7Common.M7Debug(TAG, "setparam ok: " + strResult);

                M7Common.M7Debug(TAG, "start cleanup thread");
                // Cleanup comes before the post, because the success handler immediately calls
                // onRefresh, which logs in again on its own worker thread.
                if (connection != null) {
                    connection.cleanup();
                }

                // what 2 sends the handler down its save-result branch, which does not look at
                // nChipType-specific keys beyond "[succeed]".
                msg.what = 2;
                msg.obj = strResult;
                _handler_properties.sendMessage(msg);
            }
        });
    }

    /**
     * Returns true for every input, so saveProperties never stops here.
     */
    private boolean checkInput() {
        return true;
    }
}
