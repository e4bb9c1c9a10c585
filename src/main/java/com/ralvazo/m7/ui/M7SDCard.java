/*
 * Shows a camera's memory-card recordings and pictures in a list, lets the user browse folders or
 * pick a day, opens items for preview and downloads single files to local storage. Every search or
 * download runs off the UI thread, logs in to the camera, tests the connection, does the work and
 * logs out, then reports back through a Handler on the main thread. The lvFilesLoading flag is set
 * before that work starts and cleared only by those handlers, so at most one load or download runs
 * at a time. The camera's chip type, read after each connection test, decides between path
 * browsing and day-based search.
 */
package com.ralvazo.m7.ui;

import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.adapter.ListViewSDCardAdapter;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.M7SearchSDCard;
import com.ralvazo.m7.common.UIHelper;
import com.ralvazo.m7.common.WeakHandler;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7SDCardFileInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The camera must arrive as the serializable "camera" intent extra; without it, loads send the
 * user to the top activity instead of searching.
 */
public class M7SDCard extends BaseActivity {
    private final static String TAG = "M7/SDCard";

    private ListView lvFiles;
    private ListViewSDCardAdapter lvFilesAdapter;
    /**
     * Adapter backing list; it is only replaced wholesale inside the list handler on the main
     * thread, never from the worker thread.
     */
    private ArrayList<M7SDCardFileInfo> lvFilesData = new ArrayList<M7SDCardFileInfo>();
    private Handler lvFilesHandler;
    private M7Title mTitle;
    private TextView txtDate;
    /**
     * Folder currently listed in path-browsing mode; starts at "/sd/" and always ends with "/"
     * when set by the code shown, which getCurUrlParent relies on.
     */
    private String cur_file_url;
    /**
     * Busy flag shared by loading, downloading, navigation and the Back button, so that a second
     * request is dropped while one is running.
     */
    private boolean lvFilesLoading;
    private M7CameraInfo camera;
    private LinearLayout mSubTitle;

    private M7CameraConnection connection;

    private AppContext appContext;

    /**
     * dtCurrent is the selected day at midnight and dtMax is today at midnight; both are truncated
     * the same way so compareTo can test for "today" exactly.
     */
    private Calendar dtCurrent;
    private Calendar dtMax;

    private ImageButton imgPrev;
    private ImageButton imgNext;

    /**
     * Search window in yyyyMMddHHmmss form, rebuilt by SetDate and read by the worker thread when
     * building date queries.
     */
    private String startTime;
    private String endTime;
    /**
     * Request count passed to searches that go through a connection id; direct searches pass 3000
     * instead.
     */
    private final static int REQUESTNUM = 30000;
    /**
     * Set to 71 before any connection is made and overwritten with the camera's reported chip type
     * after each successful connection test.
     */
    int nChipType;

    /**
     * Shows "today" or a US-style date for the chosen day, and derives the query window from it:
     * startTime is that day's midnight and endTime is the next midnight, built with Calendar.add
     * so day 31 rolls over to day 1 of the next month. The Next button is hidden once the day
     * reaches dtMax, so the user cannot step into the future.
     */
    private void SetDate(Calendar dt) {
        if (dt.compareTo(dtMax) == 0) {
            txtDate.setText(R.string.today);
        } else {
            SimpleDateFormat simp_format = new SimpleDateFormat("E MMM d, yyyy", Locale.US);
            txtDate.setText(simp_format.format(dt.getTime()));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        startTime = sdf.format(dt.getTime());
        Calendar oDay = Calendar.getInstance();
        oDay.setTime(dt.getTime());
        oDay.add(Calendar.DATE, 1);
        endTime = sdf.format(oDay.getTime());

        if (dt.compareTo(dtMax) >= 0)
            imgNext.setVisibility(View.INVISIBLE);
        else
            imgNext.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_sdcard);

        Bundle extras = this.getIntent().getExtras();
        // Camera to browse; getExtras() is used without a null check, so this activity expects to
        // be started with extras.
        camera = (M7CameraInfo) extras.getSerializable("camera");

        appContext = (AppContext) getApplication();
        // Only a warning; the activity still builds its connection and tries to load.
        if (!appContext.isNetworkConnected())
            UIHelper.ToastMessage(this, R.string.network_not_connected);

        initConnection();

        // Must be set before any load, because the first search in path mode uses it as the
        // starting folder.
        this.cur_file_url = "/sd/";
        this.initHeadView();

        dtCurrent = Calendar.getInstance();
        dtCurrent.set(Calendar.HOUR_OF_DAY, 0);
        dtCurrent.set(Calendar.MINUTE, 0);
        dtCurrent.set(Calendar.SECOND, 0);
        // Truncating to midnight makes the start of the window the beginning of the day and lets
        // dtMax compare equal to dtCurrent for today.
        dtCurrent.set(Calendar.MILLISECOND, 0);

        dtMax = Calendar.getInstance();
        dtMax.setTime(dtCurrent.getTime());

        txtDate = (TextView) findViewById(R.id.date);
        txtDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dateDlg =
                        new DatePickerDialog(M7SDCard.this,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // Picking the day already shown does nothing, avoiding a
                                        // needless reload.
                                        if (dtCurrent.get(Calendar.YEAR) == year && dtCurrent.get(Calendar.MONTH) == monthOfYear && dtCurrent.get(Calendar.DAY_OF_MONTH) == dayOfMonth)
                                            return;

                                        dtCurrent.set(Calendar.YEAR, year);
                                        dtCurrent.set(Calendar.MONTH, monthOfYear);
                                        dtCurrent.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        // A later day than today is clamped back to dtMax before
                                        // the window is rebuilt.
                                        if (dtCurrent.compareTo(dtMax) >= 0) {
                                            dtCurrent.setTime(dtMax.getTime());
                                        }
                                        SetDate(dtCurrent);
                                        loadLvFilesData(lvFilesHandler, 2);
                                    }
                                },
                                dtCurrent.get(Calendar.YEAR),
                                dtCurrent.get(Calendar.MONTH),
                                dtCurrent.get(Calendar.DAY_OF_MONTH));
                // setMaxDate takes milliseconds, so the picker itself also stops at today.
                dateDlg.getDatePicker().setMaxDate(dtMax.getTime().getTime());
                dateDlg.show();
            }
        });

        imgPrev = (ImageButton) findViewById(R.id.prev);
        imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The day only moves when idle; SetDate and loadLvFilesData still run, and the
                // load returns at once if one is already in flight.
                if (!lvFilesLoading)
                    dtCurrent.add(Calendar.DATE, -1);

                SetDate(dtCurrent);
                loadLvFilesData(lvFilesHandler, 2);
            }
        });

        imgNext = (ImageButton) findViewById(R.id.next);
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!lvFilesLoading)
                    dtCurrent.add(Calendar.DATE, 1);

                SetDate(dtCurrent);
                loadLvFilesData(lvFilesHandler, 2);
            }
        });

        // Fills the date label and the first search window before the list is created.
        SetDate(dtCurrent);

        // Builds the list and its handler; onResume later uses that handler to start the first
        // load.
        this.initFrameListView();
    }

    /**
     * Creates the camera connection used by every search and download, with RTSP URL lookup turned
     * off and the camera bound to channel 0.
     */
    private void initConnection() {
        nChipType = M7NB.M7_CHIP_HX;

        connection = null;
        connection = new M7CameraConnection(this, true);
        connection.setGetP2PRtspUrl(false);

        connection.setCamera(camera, 0);
    }

    /**
     * Releases the connection when the activity ends, so no further login can reuse it.
     */
    @Override
    protected void onDestroy() {

        M7Common.M7Debug(TAG, "onDestroy");

        if (connection!=null) {
            connection.cleanup();
        }

        super.onDestroy();
    }

    /**
     * Restores the title buttons to match the busy flag and triggers the first load (action 1, no
     * scroll reset) when the list is still empty and nothing is running.
     */
    @Override
    protected void onResume() {
        mTitle.HideButton(M7Title.ButtonType.All_But_Back);
        mTitle.ShowButton(M7Title.ButtonType.Back);
        mTitle.SetTitle(R.string.title_sdcard);

        if (lvFilesLoading) {
            mTitle.ShowButton(M7Title.ButtonType.Progress);
            mTitle.HideButton(M7Title.ButtonType.Refresh);
        } else {
            mTitle.ShowButton(M7Title.ButtonType.Refresh);
            mTitle.HideButton(M7Title.ButtonType.Progress);
            if (this.lvFilesData.size() <= 0) {
                loadLvFilesData(lvFilesHandler, 1);
            }
        }

        super.onResume();
    }

    /**
     * Returns the parent folder of cur_file_url, or null at the root "/sd/" or when the path does
     * not end in "/". Example: "/sd/dir1/" has length 9; the scan starts at index 7 and finds "/"
     * at index 3, returning "/sd/".
     */
    private String getCurUrlParent() {
        String strUrl = this.cur_file_url;
        if (strUrl.compareToIgnoreCase("/sd/") == 0)
            return null;
        int nLen = strUrl.length();
        if (strUrl.substring(nLen - 1).compareToIgnoreCase("/") == 0) {
            for (int i = nLen - 2; i >= 0; i--) {
                if (strUrl.substring(i, i + 1).compareToIgnoreCase("/") == 0)
                    return strUrl.substring(0, i + 1);
            }
        }

        return null;
    }

    /**
     * The list and adapter must exist before getLvHandler captures them, hence this order.
     */
    private void initFrameListView() {
        this.initFilesListView();
        this.initFrameListViewData();
    }

    private void initFrameListViewData() {
        lvFilesHandler = this.getLvHandler(lvFiles, lvFilesAdapter);
    }

    /**
     * Ignored while busy. Folders become the new cur_file_url and are listed with action 2 so the
     * list scrolls to the top; files open a record preview or an image preview, both receiving the
     * camera and the file info as extras.
     */
    private void openFile(M7SDCardFileInfo file) {
        if (lvFilesLoading)
            return;

        if (file.isDirectory()) {
            this.cur_file_url = file.getFilePath();
            M7Common.M7Debug(TAG, "open dir " + this.cur_file_url);
            this.loadLvFilesData(lvFilesHandler, 2);
        } else {
            if (file.isRecord()) {
                Intent intent = new Intent(this, M7PreviewRecord.class);
                intent.putExtra("camera", this.camera);
                intent.putExtra("file", file);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, M7PreviewImage.class);
                intent.putExtra("camera", this.camera);
                intent.putExtra("file", file);
                startActivity(intent);
            }
        }
    }

    /**
     * Downloads one file into the app's download folder, picking the folder by whether the file is
     * a record. The work runs inside the loading dialog's Runnable and ends by sending a single
     * message with what = 0 for success, -2 for the blocked case and -1 for any other failure.
     */
    private void downloadFile(Handler handler, final M7SDCardFileInfo file) {
        if (lvFilesLoading)
            return;

        if (file.isDirectory())
            return;

        lvFilesLoading = true;
        mTitle.ShowButton(M7Title.ButtonType.Progress);
        mTitle.HideButton(M7Title.ButtonType.Refresh);

        UIHelper.ShowLoadingDialog(this, "Downloading...", new Runnable() {

            @Override
            public void run() {
                // Bound to the main looper, so the title buttons and the busy flag are reset on
                // the UI thread whichever thread runs the Runnable.
                Handler dlgHander = new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message msg) {
                        mTitle.HideButton(M7Title.ButtonType.Progress);
                        mTitle.ShowButton(M7Title.ButtonType.Refresh);
                        lvFilesLoading = false;

                        if (msg.what == 0) {
                            M7Common.ShowMsg(M7SDCard.this, M7Common.readString(R.string.sdcard_download_ok));
                        } else if (msg.what == -2) {
                            M7Common.ShowMsg(M7SDCard.this, M7Common.readString(R.string.sdcard_download_block));
                        } else {
                            M7Common.ShowMsg(M7SDCard.this, M7Common.readString(R.string.sdcard_download_error));
                        }
                    }
                };
                Message msg = new Message();
                // Starts as failure; only the branches below can change it to 0 or -2.
                msg.what = -1;

                String save_dir = AppContext.getAppContext().getDownloadPath("", file.isRecord());
                String save_path = save_dir + File.separator + file.getFileName();

                // The saved name comes from the camera, so the resolved target must stay inside
                // save_dir; otherwise the download is refused and reported as an error.
                if (!isInsideFolder(save_dir, save_path)) {
                    M7Common.M7Debug(TAG, "invalid file name");
                    dlgHander.sendMessage(msg);
                    return;
                }

                M7Common.M7Debug(TAG, "downloading file...");

                // A failed login is only logged; the connection test below decides whether the
                // download is tried.
                if (!connection.loginCamera()) {
                    M7Common.M7Debug(TAG, "login failed.");
                }
                if (connection.testCameraConnection()) {

                    boolean use_p2p = false;
                    boolean use_p2p_client = false;
                    long cid = 0;

                    // model 3 connects over P2P
                    if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                        use_p2p = true;
                        cid = connection.getConnectionId();
                        use_p2p_client = connection.isUseIPForP2P();
                    }

                    // Read after the connection test because the chip type is only known from the
                    // live connection.
                    nChipType = connection.getChipType();
                    // chip type 76 cannot download over a plain P2P connection
                    if (nChipType == M7NB.M7_CHIP_AJ && use_p2p && !use_p2p_client) {
                        M7Common.M7Debug(TAG, "aj p2p download.");
                        msg.what = -2;

                    } else {
                        int timeout = 180000;
                        // When P2P goes over an IP, the camera's P2P address is used and the P2P
                        // flag passed is false; plain P2P uses the connection id with the flag
                        // true; everything else uses the camera's IP with cid 0. 180000 is passed
                        // as the timeout.
                        if (M7NB.downloadFile(cid, file.getFilePath(), save_path, camera.getUid(), camera.getPwd(),
                                (use_p2p && use_p2p_client) ? camera.getP2pip() : camera.getIp(),
                                camera.getPort(), use_p2p_client ? false : use_p2p, timeout)) {
                            M7Common.M7Debug(TAG, "download file ok");
                            File fDld = new File(save_path);
                            // Success also requires the file to be present on disk afterwards; a
                            // true return with no file still counts as an error.
                            if (fDld.exists())
                                msg.what = 0;
                        } else {
                            M7Common.M7Debug(TAG, "download file error");
                        }
                    }
                }

                M7Common.M7Debug(TAG, "start cleanup thread");
                // Logout happens on every path after login, including failed connection tests and
                // blocked downloads.
                connection.logoutCamera();

                M7Common.M7Debug(TAG, "download file done");
                // Only a finished download is announced to the media scanner, so galleries can
                // pick it up; a failure here is caught so the result message is still sent.
                if (msg.what == 0) {
                    try {
                        Uri uri = Uri.parse("file://" + save_path);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(uri);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dlgHander.sendMessage(msg);
            }

        });
    }

    /**
     * Resolves both paths to canonical form and checks that the target starts with the folder plus
     * a separator. Example: folder "/a/b" and path "/a/b/../c/x" resolve to "/a/b" and "/a/c/x",
     * which does not start with "/a/b/", so false. The added separator also keeps "/a/bc/x" from
     * passing for "/a/b". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void initFilesListView() {
        lvFilesLoading = false;
        // The adapter wraps lvFilesData directly, so clearing and refilling that list plus
        // notifyDataSetChanged is how the view updates.
        lvFilesAdapter = new ListViewSDCardAdapter(this, lvFilesData, R.layout.camera_sdcard_item);
        lvFiles = (ListView) findViewById(R.id.frame_listview_files);
        lvFiles.setAdapter(lvFilesAdapter);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                M7SDCardFileInfo file = (M7SDCardFileInfo) lvFiles.getItemAtPosition(position);
                if (file == null) {
                    return;
                }
                openFile(file);
            }
        });
        // The menu offers Download only for files; folders get no menu, so onContextItemSelected
        // only sees file rows.
        lvFiles.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;
                M7SDCardFileInfo file = (M7SDCardFileInfo) lvFiles.getItemAtPosition(position);
                if (file == null) {
                    return;
                }
                if (file.isDirectory()) {
                    return;
                }
                contextMenu.add(0, 2, 1, R.string.download);
            }
        });
    }

    /**
     * Every context item leads to a download of the pressed row; downloadFile itself rejects
     * folders and busy states.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        M7SDCardFileInfo file = (M7SDCardFileInfo) lvFiles.getItemAtPosition(position);
        downloadFile(lvFilesHandler, file);

        return super.onContextItemSelected(item);
    }

    /**
     * Installs the title fragment in R.id.id_title and routes its buttons: Refresh reloads the
     * current view, Back goes up one folder or closes the activity at the root.
     */
    private void initHeadView() {
        mTitle = new M7Title();

        // 创建一个FragmentTransaction实例
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        mTitle = new M7Title();

        mTitle.SetOnTitleButtonClickListener(new M7Title.TitleButtonClickListener() {

            @Override
            public boolean onButtonClick(M7Title.ButtonType btnType) {
                if (btnType == M7Title.ButtonType.Back) {
                    // Back is swallowed while busy, so the folder cannot change under a running
                    // search or download.
                    if (lvFilesLoading)
                        return true;
                    String url = getCurUrlParent();
                    // A null parent means the root or an unusual path, so the activity finishes
                    // instead of navigating.
                    if (url == null || url == "") {
                        finish();
                    } else {
                        cur_file_url = url;
                        M7Common.M7Debug(TAG, "back to dir " + cur_file_url);
                        loadLvFilesData(lvFilesHandler, 2);
                    }
                }
                if (btnType == M7Title.ButtonType.Refresh) {
                    loadLvFilesData(lvFilesHandler, 2);
                }
                return true;
            }
        });
        fragmentTransaction.replace(R.id.id_title, mTitle);
        fragmentTransaction.commit();

        mSubTitle = (LinearLayout) findViewById(R.id.id_sub_title);
    }

    /**
     * Builds the main-thread handler that receives search results. It resets the title and busy
     * flag, shows the date sub-title for the date-search chip types, swaps in the new list,
     * installs an empty-view message the first time the list is empty, and scrolls to the top for
     * action 2. WeakHandler's getOwner() gives access to this activity's fields.
     */
    private Handler getLvHandler(final ListView lv, final BaseAdapter adapter) {

        return new WeakHandler<M7SDCard>(this) {

            @Override
            public void handleMessage(Message msg) {
                getOwner().mTitle.HideButton(M7Title.ButtonType.Progress);
                getOwner().mTitle.ShowButton(M7Title.ButtonType.Refresh);
                getOwner().lvFilesLoading = false;

                // chip type 71 browses directories, the others search by date
                if (getOwner().nChipType == M7NB.M7_CHIP_HX)
                    getOwner().mSubTitle.setVisibility(View.GONE);
                else
                    getOwner().mSubTitle.setVisibility(View.VISIBLE);

                // Search messages carry the list size in what, so a successful or empty search
                // both land here; the -1 branch handles a message whose obj is a text to toast.
                if (msg.what >= 0) {
                    M7Common.M7Debug(TAG, "load files handler start");
                    getOwner().lvFilesData.clear();
                    ArrayList<M7SDCardFileInfo> list = (ArrayList<M7SDCardFileInfo>) msg.obj;
                    getOwner().lvFilesData.addAll(list);
                    M7Common.M7Debug(TAG, "load files handler end");
                    lv.setTag(3);
                    adapter.notifyDataSetChanged();
                } else if (msg.what == -1) {
                    lv.setTag(1);
                    UIHelper.ToastMessage(M7SDCard.this, msg.obj.toString());
                }

                // Checked after either branch, so an empty result and a failure both end up
                // showing the empty view.
                if (adapter.getCount() == 0) {
                    lv.setTag(4);
                    // The empty view is created only once and added beside the list; it starts
                    // GONE and the ListView shows it by itself whenever the adapter is empty.
                    if (lv.getEmptyView() == null) {
                        TextView txtEmpty = new TextView(M7SDCard.this);
                        txtEmpty.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        txtEmpty.setText(R.string.sdcard_load_error);
                        txtEmpty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        txtEmpty.setPadding(10, 20, 10, 0);
                        txtEmpty.setTextColor(getResources().getColor(R.color.black));
                        txtEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txtEmpty.setVisibility(View.GONE);
                        ((ViewGroup) lv.getParent()).addView(txtEmpty);
                        lv.setEmptyView(txtEmpty);
                    }

                }

                // Action 2 (navigation, date change, refresh) scrolls back to the first item;
                // action 1 from onResume keeps the position.
                if (msg.arg1 == 2)
                    lv.setSelection(0);
            }
        };
    }

    /**
     * Starts a background search for the current folder or day and delivers the result to handler
     * with arg1 = action. With no camera it leaves for the top activity; while busy it returns
     * without doing anything. The busy flag and title are updated here on the calling thread
     * before the worker starts.
     */
    private void loadLvFilesData(final Handler handler, final int action) {

        if (camera == null) {
            M7Common.M7Debug(TAG, "camera is null, goto top activity");
            gotoTop();
            return;
        }

        if (lvFilesLoading)
            return;

        lvFilesLoading = true;
        mTitle.ShowButton(M7Title.ButtonType.Progress);
        mTitle.HideButton(M7Title.ButtonType.Refresh);

        new Thread() {

            public void run() {
                Message msg = new Message();
                ArrayList<M7SDCardFileInfo> list = null;

                M7Common.M7Debug(TAG, "searching files...");
                if (!connection.loginCamera()) {
                    M7Common.M7Debug(TAG, "login failed.");
                }
                // With a failed connection test list stays null and an empty result is still sent,
                // so the handler always runs and always clears the busy flag.
                if (connection.testCameraConnection()) {

                    boolean use_p2p_client = false;

                    if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P) {
                        // The return value is not kept here; the P2P branch below asks for the id
                        // again when passing it to the search.
                        connection.getConnectionId();
                        use_p2p_client = connection.isUseIPForP2P();
                    }
                    nChipType = connection.getChipType();

                    // Plain P2P searches go through the connection id with REQUESTNUM; P2P over IP
                    // and other models search directly with id 0 and 3000. Chip type 71 lists
                    // cur_file_url; 72 and 76 query by day, 72 with the full start/end window.
                    if (camera.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !use_p2p_client) {
                        if (nChipType == M7NB.M7_CHIP_HX) {
                            list = M7SearchSDCard.SearchFiles(camera, cur_file_url, connection.getConnectionId(), true, REQUESTNUM, connection.isUseIPForP2P());
                        } else if (nChipType == M7NB.M7_CHIP_HV) {
                            String asPost = "/cgi/record_get?Channel=1&Group=RecordSearch&StartTime=" + startTime + "&EndTime=" + endTime;
                            list = M7SearchSDCard.SearchFiles_HV(camera, asPost, connection.getConnectionId(), true, REQUESTNUM, connection.isUseIPForP2P());

                        } else if (nChipType == M7NB.M7_CHIP_AJ) {

                            // Year, month and day are cut from startTime at offsets 0–4, 4–6 and
                            // 6–8 of its yyyyMMddHHmmss form; the camera's encoded user and
                            // password are sent in the query.
                            String asPost = String.format("/cgi-bin/get_record_query?year=%s&month=%s&day=%s&username=%s&password=%s",
                                    startTime.substring(0, 4), startTime.substring(4, 6), startTime.substring(6, 8), camera.getUid_enc(), camera.getPwd_enc());
                            list = M7SearchSDCard.SearchFiles_AJ(camera, asPost, connection.getConnectionId(), true, REQUESTNUM, connection.isUseIPForP2P());
                        }
                    } else {
                        if (nChipType == M7NB.M7_CHIP_HX) {
                            list = M7SearchSDCard.SearchFiles(camera, cur_file_url, 0, false, 3000, use_p2p_client);

                        } else if (nChipType == M7NB.M7_CHIP_HV) {
                            String asPost = "/cgi/record_get?Channel=1&Group=RecordSearch&StartTime=" + startTime + "&EndTime=" + endTime;
                            list = M7SearchSDCard.SearchFiles_HV(camera, asPost, 0, false, 3000, use_p2p_client);

                        } else if (nChipType == M7NB.M7_CHIP_AJ) {

                            String asPost = String.format("/cgi-bin/get_record_query?year=%s&month=%s&day=%s&username=%s&password=%s",
                                    startTime.substring(0, 4), startTime.substring(4, 6), startTime.substring(6, 8), camera.getUid_enc(), camera.getPwd_enc());
                            list = M7SearchSDCard.SearchFiles_AJ(camera, asPost, 0, false, 3000, use_p2p_client);
                        }
                    }
                }

                M7Common.M7Debug(TAG, "start cleanup thread");
                connection.logoutCamera();

                // An unknown chip type or failed search gives an empty list rather than null,
                // which the handler's addAll requires.
                if (list == null)
                    list = new ArrayList<M7SDCardFileInfo>();

                M7Common.M7Debug(TAG, "load files ok: " + list.size());
                // what carries the item count, which is never negative, so the handler takes its
                // success branch.
                msg.what = list.size();
                msg.obj = list;
                msg.arg1 = action;
                msg.arg2 = 3;
                handler.sendMessage(msg);
            }

        }.start();
    }

    /**
     * The hardware Back key goes through the title's Back handling, so it climbs folders and
     * respects the busy state just like the on-screen button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mTitle.clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
