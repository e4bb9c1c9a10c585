/*
 * Shows the Wi-Fi networks a camera can see and lets the user pick one to join. onCreateView sets
 * up the title bar, builds a P2P connection for NB_P2P cameras only, binds the list adapter to the
 * shared lvWifiData list, and starts a search when that list is empty. searchWifi asks the camera
 * for its scan result through one of two query formats chosen by chip type, and parses the reply
 * into M7WifiInfo entries. It then posts them to a main-looper Handler, which refreshes the list
 * and the adapter. Picking a row hands that entry to the activity's PropertiesWiFi view, and
 * setCamera empties the list so the next view creation searches again.
 */
package com.ralvazo.m7.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.adapter.ListViewWifiAdapter;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7WifiInfo;

import java.util.ArrayList;
import java.util.Locale;

public class M7PropertiesWiFiSearch extends Fragment {

    private final static String TAG = "M7PropertiesWiFiSearch";

    /**
     * Filled only by the two-argument constructor; onCreateView calls mTitle before it checks
     * camera.
     */
    M7Title mTitle;
    M7CameraInfo camera;

    private ListViewWifiAdapter lvWifiAdapter;
    /**
     * The adapter is built over this same list object, so the handler clears and refills it in
     * place and then calls notifyDataSetChanged rather than building a new adapter.
     */
    private ArrayList<M7WifiInfo> lvWifiData = new ArrayList<M7WifiInfo>();
    private ListView lvWifi;
    /**
     * Stays null for every model except NB_P2P; other cameras are queried directly through
     * M7NB.QueryParam with connection id 0.
     */
    private M7CameraConnection connection;
    /**
     * Starts as HX and is rewritten by each search before the reply is parsed; the handler passes
     * it to the adapter before the new rows are shown.
     */
    int nChipType;

    public M7PropertiesWiFiSearch() {
    }

    public M7PropertiesWiFiSearch(M7Title title, M7CameraInfo cam) {
        super();
        mTitle = title;
        camera = cam;
        nChipType = M7NB.M7_CHIP_HX;
    }

    /**
     * Clearing the list makes the size check in onCreateView start a fresh search for the new
     * camera instead of showing the old camera's networks.
     */
    public void setCamera(M7CameraInfo camera) {
        this.camera = camera;
        lvWifiData.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        M7Common.M7Debug(TAG, "onCreate");

        View view = inflater.inflate(R.layout.camera_properties_wifi_search, container, false);

        mTitle.SetTitle(R.string.properties_wifi_search);
        mTitle.HideButton(M7Title.ButtonType.All_But_Back);
        mTitle.ShowButton(M7Title.ButtonType.Back);
        mTitle.ShowButton(M7Title.ButtonType.Refresh);
        // Back returns to the PropertiesWiFi view and Refresh reruns the search; every button,
        // handled or not, reports true.
        mTitle.SetOnTitleButtonClickListener(new M7Title.TitleButtonClickListener() {
            @Override
            public boolean onButtonClick(M7Title.ButtonType button) {
                if (button == M7Title.ButtonType.Back) {
                    M7CameraSettings activity = (M7CameraSettings) getActivity();
                    activity.SwitchFragment(M7Title.ViewType.PropertiesWiFi);
                    return true;
                } else if (button == M7Title.ButtonType.Refresh) {
                    searchWifi();
                    return true;
                }
                return true;
            }
        });

        // Without a camera, the view goes back to the top activity and returns before any
        // connection, adapter or search is set up.
        if (null == camera) {
            M7Common.M7Debug(TAG, "camera is null, goto top activity");
            BaseActivity activity = (BaseActivity) getActivity();
            activity.gotoTop();
            return view;
        }

        M7Common.M7Debug(TAG, "get data");

        initConnection();

        M7Common.M7Debug(TAG, "initView");

        initView(view);

        M7Common.M7Debug(TAG, "initData");

        // The list field outlives the view, so an earlier result is shown again without a new
        // query; Refresh or setCamera forces one.
        if (lvWifiData.size() <= 0) {
            searchWifi();
        }

        M7Common.M7Debug(TAG, "onCreate finish");

        return view;
    }

    private void initConnection() {
        // Reset first so that a non-P2P camera leaves connection null, which is what the null
        // check before cleanup in searchWifi relies on.
        connection = null;
        if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
            connection = new M7CameraConnection(getActivity(), true);
            connection.setGetP2PRtspUrl(false);
            connection.setCamera(camera, 0);
        }
    }

    private void initView(View view) {
        // Joining a row passes the chosen M7WifiInfo to the activity together with the
        // PropertiesWiFi view type.
        lvWifiAdapter = new ListViewWifiAdapter(getActivity(), lvWifiData, R.layout.wifi_item,
                new ListViewWifiAdapter.ListViewWifiListener() {
                    @Override
                    public void join(M7WifiInfo info) {
                        M7CameraSettings activity = (M7CameraSettings) getActivity();
                        activity.SwitchFragment(M7Title.ViewType.PropertiesWiFi, info);
                    }
                });

        lvWifi = (ListView) view.findViewById(R.id.wifi_search);
        lvWifi.setAdapter(lvWifiAdapter);
    }

    public void searchWifi() {
        // Refresh is swapped for the progress indicator here, and the handler swaps them back on
        // success and on error alike.
        mTitle.ShowButton(M7Title.ButtonType.Progress);
        mTitle.HideButton(M7Title.ButtonType.Refresh);

        UIHelper.ShowLoadingDialog(getActivity(), "Searching...", new Runnable() {
            @Override
            public void run() {
                // Bound to the main looper, so handleMessage touches the title bar and the list on
                // the UI thread whatever thread runs this Runnable.
                Handler myHandler = new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {
                        mTitle.HideButton(M7Title.ButtonType.Progress);
                        mTitle.ShowButton(M7Title.ButtonType.Refresh);

                        // Success means a non-negative what with a list, including zero networks
                        // (what 0, empty list), which clears the shown list. A what of -1 carries
                        // the error text.
                        if (msg.what >= 0 && (msg.obj instanceof ArrayList)) {
                            lvWifiAdapter.setChipType(nChipType);
                            lvWifiData.clear();
                            ArrayList<M7WifiInfo> list = (ArrayList<M7WifiInfo>) msg.obj;
                            lvWifiData.addAll(list);
                            lvWifiAdapter.notifyDataSetChanged();
                            M7Common.M7Debug(TAG, "wifi count " + lvWifiData.size());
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
                    M7Common.M7Debug(TAG, "searching...");

                    String sFuncGetParam;
                    String sGetParam;
                    // The login result is only logged; testCameraConnection decides. A failed test
                    // leaves the reply empty, which ends in the error message.
                    if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                        if (!connection.loginCamera()) {
                            M7Common.M7Debug(TAG, "login failed.");
                        }
                        if (connection.testCameraConnection()) {
                            nChipType = connection.getChipType();
                            if (nChipType == M7NB.M7_CHIP_HX) {
                                sFuncGetParam = "/cgi-bin/hi3510/param.cgi?cmd=searchwireless";
                                sGetParam = M7NB.QueryParam(sFuncGetParam, camera, connection.getConnectionId(), 20000, connection.isUseIPForP2P());
                            } else {
                                sFuncGetParam = "/cgi/wifi_get?Group=HotspotList";
                                sGetParam = M7NB.QueryParam(sFuncGetParam, camera, connection.getConnectionId(), 20000, connection.isUseIPForP2P());
                                // A hotspot-list reply is kept only when its result code attribute
                                // is 200, and is otherwise emptied so it is reported as an error.
                                if (M7NB.GetXmlAttrInt(sGetParam, "result", "code", 0) != 200){
                                    sGetParam = "";
                                }
                            }
                        } else {
                            nChipType = M7NB.M7_CHIP_HX;
                            sGetParam = "";
                        }
                    } else {
                        // Without a connection the chip type is probed. The HX query is tried
                        // first, and a non-empty reply marks the camera HX; otherwise it is
                        // treated as HV and the hotspot list is requested.
                        sFuncGetParam = "/cgi-bin/hi3510/param.cgi?cmd=searchwireless";
                        sGetParam = M7NB.QueryParam(sFuncGetParam, camera, 0, 20000, false);
                        M7Common.M7Debug(TAG, "getparam hv ok: [" + sGetParam + "] isempty ? " + StringUtils.isEmpty(sGetParam));
                        if (!StringUtils.isEmpty(sGetParam)) {
                            nChipType = M7NB.M7_CHIP_HX;
                        } else {
                            nChipType = M7NB.M7_CHIP_HV;
                            sFuncGetParam = "/cgi/wifi_get?Group=HotspotList";
                            sGetParam = M7NB.QueryParam(sFuncGetParam, camera, 0, 20000, false);
                            M7Common.M7Debug(TAG, "getparam hv ok: " + sGetParam);
                            if (M7NB.GetXmlAttrInt(sGetParam, "result", "code", 0) != 200){
                                sGetParam = "";
                            }
                        }
                    }

                    M7Common.M7Debug(TAG, "getparam ok: [" + sGetParam + "]");

                    M7Common.M7Debug(TAG, "start cleanup thread");

                    // The connection is released after the last query and before parsing, since
                    // nothing past this point talks to the camera.
                    if (connection != null)
                        connection.cleanup();

                    if (sGetParam.length() > 0) {
                        ArrayList<M7WifiInfo> list = new ArrayList<M7WifiInfo>();
                        if (nChipType == M7NB.M7_CHIP_HX) {
                            // The HX reply gives a count plus indexed keys. For example, a count
                            // of 2 reads wessid[0], wrssi[0] and so on, then wessid[1]. Locale.US
                            // keeps the index digits ASCII.
                            int accessPointCount = M7NB.getParamIntValue(sGetParam, "waccess_points", 0);
                            for (int i = 0; i < accessPointCount; i++) {

                                M7WifiInfo wifi = new M7WifiInfo();
                                wifi.setSsid(M7NB.getParamStringValueNoVar(sGetParam, String.format(Locale.US, "wessid[%d]", i)));
                                wifi.setNetwork_type(M7NB.getParamStringValueNoVar(sGetParam, String.format(Locale.US, "wnet[%d]", i)));
                                wifi.setSignal(M7NB.getParamIntValueNoVar(sGetParam, String.format(Locale.US, "wrssi[%d]", i), 0));
                                wifi.setSecurity_type(M7NB.getParamStringValueNoVar(sGetParam, String.format(Locale.US, "wauth[%d]", i)));
                                wifi.setEncrypt_type(M7NB.getParamStringValueNoVar(sGetParam, String.format(Locale.US, "wenc[%d]", i)));
                                list.add(wifi);
                            }
                        } else {
                            // Each pass reads the first SSID, Signal, Encryption and
                            // Authentication from what is left of the reply, then trims the reply
                            // past that block's closing tag.
                            int findApStart = sGetParam.indexOf("<Hotspot>");
                            while (findApStart >= 0) {
                                M7WifiInfo wifi = new M7WifiInfo();
                                wifi.setSsid(M7NB.GetXmlValue(sGetParam, "SSID"));
                                wifi.setNetwork_type("Infra");
                                wifi.setSignal(M7NB.GetXmlValueInt(sGetParam, "Signal", 0));
                                String sSecurityType;
                                String sEncryptType;
                                int encryption = M7NB.GetXmlValueInt(sGetParam, "Encryption", 0);
                                int authentication = M7NB.GetXmlValueInt(sGetParam, "Authentication", 0);
                                // Encryption 0 gives None and 1 gives WEP, both with no cipher.
                                // For example, Encryption 3 with Authentication 1 yields security
                                // WPA2 and cipher AES. Authentication values above 2 all map to
                                // WPA-PSK2.
                                if (encryption == 0) {
                                    sSecurityType = "None";
                                    sEncryptType = "";
                                } else if (encryption == 1) {
                                    sSecurityType = "WEP";
                                    sEncryptType = "";
                                } else {
                                    sEncryptType = encryption == 2 ? "TKIP" : "AES";
                                    sSecurityType = authentication == 0 ? "WPA" : authentication == 1 ? "WPA2" : authentication == 2 ? "WPA-PSK" : "WPA-PSK2";
                                }
                                wifi.setSecurity_type(sSecurityType);
                                wifi.setEncrypt_type(sEncryptType);
                                list.add(wifi);
                                // The added 10 is the length of "</Hotspot>", so the substring
                                // starts just after the tag. With no closing tag, the index stays
                                // negative and the loop ends after this entry.
                                findApStart = sGetParam.indexOf("</Hotspot>", findApStart);
                                if (findApStart >= 0) {
                                    findApStart += 10;
                                    sGetParam = sGetParam.substring(findApStart);
                                    findApStart = sGetParam.indexOf("<Hotspot>");
                                }
                            }

                        }
                        //构建消息
                        msg.what = list.size();
                        // what carries the count, so any successful search, even an empty one, has
                        // what of 0 or more, which the handler needs for its success branch.
                        msg.obj = list;
                        M7Common.M7Debug(TAG, "search " + list.size());
                    } else {
                        msg.what = -1;
                        msg.obj = AppContext.getAppResources().getString(R.string.properties_wifi_search_error);
                    }
                } catch (Exception e) {
                    // Any exception thrown during the query or parsing is reported with the same
                    // error text as an empty reply.
                    msg.what = -1;
                    msg.obj = AppContext.getAppResources().getString(R.string.properties_wifi_search_error);
                }
                //发送消息给Handler
                myHandler.sendMessage(msg);
            }
        });
    }
}
