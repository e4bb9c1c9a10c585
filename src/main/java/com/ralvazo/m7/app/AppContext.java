/*
 * Keeps the application-wide singleton that holds the signed-in user's state in memory, mirrors it
 * into a key-value store through AppConfig, and offers device, notification-preference and
 * storage-path helpers. onCreate sets the static instance, installs the crash handler, restores a
 * saved login via getLoginInfo, then starts M7ST and M7NB; onTerminate stops them in reverse
 * order. saveLoginInfo and cleanLoginInfo keep the in-memory fields and the stored "user.*" keys
 * in step, and saving also starts push through FcmPush when notifications are on. Path helpers
 * create folders on demand and fall back from external to internal storage.
 */
package com.ralvazo.m7.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.M7ST;
import com.ralvazo.m7.common.StringUtils;
import com.ralvazo.m7.data.M7JsonData;
import com.ralvazo.m7.fcmpush.FcmPush;
import com.ralvazo.m7.ui.Login;

import java.io.File;
import java.util.Properties;

public class AppContext extends Application {
    private static final String TAG = "M7/AppContext";

    /**
     * Values of the app style flag; isUserViewOnly and isUserNoPtzControl test single bits of
     * loginAppFlag, so 1 here is bit 0.
     */
    public static final int USER_APP_FLAG_FULL_ACCESS = 0; //app风格 -- 全权限
    public static final int USER_APP_FLAG_VIEW_ONLY = 1;   //app风格 -- 只看

    public static final String SLEEP_INTENT = "com.ralvazo.m7.SleepIntent";

    public static final int PAGE_SIZE = 20;// 默认分页大小

    /**
     * Null until onCreate runs, so getAppContext returns null and getAppResources throws before
     * then.
     */
    private static AppContext instance;// 单例实例

    /**
     * Set true by saveLoginInfo and false by cleanLoginInfo; static so other code can read it
     * without the instance.
     */
    public static boolean logout_401 = true;
    private boolean useLocalData = false;//使用本地缓存的数据

    private boolean login = false;//登录状态
    private boolean search = false;//搜索状态

    private String loginUid = "";//登录用户的id
    private String loginPwd = "";//登录用户的密码
    private String loginName = "";//登录用户的名字
    private String loginFirstName = "";//登录用户的first name
    private String loginMiddleName = "";//登录用户的middle name
    private String loginLastName = "";//登录用户的last name
    private String amazonUserId = "";//Amazon编号
    private String amazonUserName = "";//Amazon账号名
    private String amazonUserEmail = "";//Amazon邮箱
    private boolean loginCVRPaid = false; //是否拥有CVR服务
    /**
     * Read as a bit field: bit 0 drives isUserViewOnly and bit 1 drives isUserNoPtzControl, so 3
     * sets both and 2 sets only the second.
     */
    private int loginAppFlag = 0; //app风格,默认全权限 - 目前包括0:全权限,  1:只看(无控制)....

    @Override
    public void onCreate() {
        M7Common.M7Debug(TAG, "AppContext onCreate");
        super.onCreate();

        // Assigned first so the static accessors return this application for anything that runs
        // later in onCreate.
        instance = this;
        useLocalData = false;
        //注册App异常崩溃处理器
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
        loginCVRPaid = false;
        loginAppFlag = 0; //默认为全权限

        M7JsonData login_info = getLoginInfo();
        // A stored login is restored only when the record is valid and has a non-empty password; a
        // stored uid without a password leaves login false. First, middle and last names and the
        // linked-account fields are not stored, so they stay empty after a restart.
        if (login_info != null && login_info.IsValid() && !StringUtils.isEmpty(login_info.GetUserPwd())) {
            loginUid = login_info.GetUserId();
            loginPwd = login_info.GetUserPwd();
            loginName = login_info.GetUserName();
            loginCVRPaid = login_info.IsCVRPaid();
            loginAppFlag = login_info.GetUserAppFlag();

            login = true;
        }

        // Started after the login state is restored; onTerminate calls deinit on them in the
        // opposite order.
        M7ST.init();
        M7NB.init(0);
    }

    @Override
    public void onTerminate() {
        M7Common.M7Debug(TAG, "AppContext onTerminate");
        M7NB.deinit();
        M7ST.deinit();
        super.onTerminate();
    }

    //单例模式获取实例
    public static AppContext getAppContext() {
        return instance;
    }

    //获得resource实例
    public static Resources getAppResources() {
        return instance.getResources();
    }


    //是否响铃
    public boolean isAudioNormal() {
        AudioManager mAudioManager;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_NORMAL counts, so silent and vibrate modes both return false.
        return mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    //是否有网络
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; no active network gives false.
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * 判断当前版本版本是否兼容目标版本的方法
     */
    public static boolean isMethodsCompat(int VersionCode) {
        int currentVersion = Build.VERSION.SDK_INT;
        // Compares against the running SDK_INT; for example 23 on an API 26 device returns true,
        // 28 returns false.
        return currentVersion >= VersionCode;
    }

    //是否连接WIFI
    public boolean isNetworkWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Checks only the type of the active network, not whether it is connected yet.
        return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    //获取app包信息
    public PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // On lookup failure an empty PackageInfo is returned, so callers never get null but see
        // default fields such as a null versionName.
        if (info == null) info = new PackageInfo();
        return info;
    }

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public void setUseLocalData(boolean uselocaldata) {
        this.useLocalData = uselocaldata;
    }

    public boolean isLogin() {
        return login;
    }


    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean b) {
        this.search = b;
    }

    public String GetLoginPwd64() {
        // Encodes the bytes of the current password; Base64.DEFAULT ends the output with a
        // newline.
        return Base64.encodeToString(loginPwd.getBytes(), Base64.DEFAULT);
    }

    public String getLoginUid() {
        return this.loginUid;
    }

    public boolean getLoginCVRPaid() {
        return this.loginCVRPaid;
    }

    public boolean isUserViewOnly() {
        // Tests bit 0 of the flag; for example 1 and 3 give true, 2 gives false.
        return (0x0001 == (0x0001 & loginAppFlag));
    }

    public boolean isUserNoPtzControl() {
        // Shifts right once to test bit 1; for example 2 gives true here while isUserViewOnly is
        // false.
        return (0x0001 == (0x0001 & (loginAppFlag >> 1)));
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginFirstName() {
        return loginFirstName;
    }

    public String getLoginMiddleName() {
        return loginMiddleName;
    }

    public String getLoginLastName() {
        return loginLastName;
    }

    public void setLoginName(String first, String middle, String last) {
        loginFirstName = first;
        loginMiddleName = middle;
        loginLastName = last;
        // Middle name and its space are dropped when empty: ("Ann", "", "Lee") gives "Ann Lee",
        // ("Ann", "B", "Lee") gives "Ann B Lee". A null middle throws. These names are kept only
        // in memory.
        loginName = first + " " + middle + (middle.isEmpty() ? "" : " ") + last;
    }

    public boolean isAmazonLinked() {
        // Linked means the id is non-null and non-empty; cleanLoginInfo leaves these three fields
        // as they are, so they persist until setAmazonInfo or saveLoginInfo overwrites them.
        return (amazonUserId != null && !amazonUserId.isEmpty());
    }

    public String getAmazonUserName() {

        return amazonUserName;
    }

    public void setAmazonInfo(final String id, final String name, final String email) {
        amazonUserId = id;
        amazonUserEmail = email;
        amazonUserName = name;
    }


    //退出确认对话框
    public static void Exit(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.cfm_quit);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                M7Common.M7Debug(TAG, "quit confirmed");

                dialog.dismiss();
                // Returns to Login with a "quit" extra; FLAG_ACTIVITY_CLEAR_TOP finishes the
                // activities above an existing Login so Login can act on the extra.
                Intent intent = new Intent(ctx, Login.class);
                intent.putExtra("quit", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(intent);
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


    public void logout() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("logout", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Needs an activity from AppManager to start from; with none current, logout does nothing.
        if (AppManager.getAppManager().currentActivity() != null) {
            AppManager.getAppManager().currentActivity().startActivity(intent);
        }
    }

    //检查Google Play Service 状态
    public boolean checkGooglePlayerService() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; SERVICE_VERSION_UPDATE_REQUIRED differs
        // only in its log message.
        if (result == ConnectionResult.SUCCESS) {
            M7Common.M7Debug(TAG, "google play services version check success.");
            return true;
        } else {
            if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                M7Common.M7Debug(TAG, "google play services need update");
                return false;
            } else {
                M7Common.M7Debug(TAG, "google play services version check failed - " + result);
                return false;
            }
        }
    }

    /**
     * 保存登录信息
     */
    public void saveLoginInfo(final M7JsonData user) {
        // An invalid user leaves every field and stored key unchanged.
        if (!user.IsValid()) return;

        logout_401 = true;

        loginUid = user.GetUserId();
        loginPwd = user.GetUserPwd();
        loginName = user.GetUserName();
        // These names and the three linked-account fields below are set in memory only; the stored
        // properties omit them, so getLoginInfo cannot bring them back.
        loginFirstName = user.GetString("first_name");
        loginMiddleName = user.GetString("middle_name");
        loginLastName = user.GetString("last_name");
        loginCVRPaid = user.IsCVRPaid();
        loginAppFlag = user.GetUserAppFlag();
        amazonUserId = user.GetString("amazon_user_id");
        amazonUserEmail = user.GetString("amazon_user_email");
        amazonUserName = user.GetString("amazon_user_name");

        login = true;

        // Anonymous Properties subclass filled in its instance initializer so all five keys go to
        // AppConfig in one setSec call; serialVersionUID is there because Properties is
        // Serializable.
        this.setProperties(new Properties() {
            private static final long serialVersionUID = 1L;

            {
                setProperty("user.uid", user.GetUserId());
                setProperty("user.name", user.GetUserName());
                setProperty("user.pwd", user.GetUserPwd());
                // The stored value comes from GetUserCVR as a number, while the in-memory flag
                // above comes from IsCVRPaid.
                setProperty("user.cvr", String.valueOf(user.GetUserCVR()));
                setProperty("user.app_flag", String.valueOf(user.GetUserAppFlag()));
            }
        });
        // Reads the record back through AppConfig, so the log shows what was actually stored.
        M7Common.M7Debug(TAG, "save login info: " + getLoginInfo().GetUserId());
        // isNotification defaults to true when never set, so push starts on a first login unless
        // the user turned it off.
        if (isNotification()) {
            FcmPush.init(AppContext.this);
        }
    }

    /**
     * 清除登录信息
     */
    public void cleanLoginInfo() {
        logout_401 = false;
        //注销登录的推送ID
        FcmPush.unRegister();

        M7Common.M7Debug(TAG, "clean login info");

        loginUid = "";
        loginPwd = "";
        loginName = "";
        loginCVRPaid = false;
        loginAppFlag = 0;

        login = false;

        // Removes only the five user keys; notification preferences stay stored.
        this.removeProperty("user.name", "user.uid", "user.pwd", "user.cvr", "user.app_flag");
    }

    public void updateUserId(final String id) {
        // A null or empty id removes the stored key, yet loginUid still takes the given value,
        // possibly null.
        if (StringUtils.isEmpty(id)) {
            this.removeProperty("user.uid");
        } else {
            this.setProperty("user.uid", id);
        }

        loginUid = id;
    }

    public void updatePassword(final String pwd) {
        // Same pattern as updateUserId: empty removes the stored password, and loginPwd takes the
        // given value either way.
        if (StringUtils.isEmpty(pwd)) {
            this.removeProperty("user.pwd");
        } else {
            this.setProperty("user.pwd", pwd);
        }

        loginPwd = pwd;
    }

    public M7JsonData getLoginInfo() {
        // Always returns a non-null object; with no stored uid it is left empty and onCreate's
        // IsValid check decides whether to restore.
        M7JsonData user = new M7JsonData();

        //userId
        String tmp_uid = getProperty("user.uid");

        if (!StringUtils.isEmpty(tmp_uid)) {
            user.SetUserId(getProperty("user.uid"));

            // Password, cvr and app flag are loaded only when the id set above reads back
            // non-empty.
            if (null != user.GetUserId() && !user.GetUserId().isEmpty()) {
                //pwd
                String tmp_pwd = getProperty("user.pwd");
                if (!StringUtils.isEmpty(tmp_pwd)) {
                    user.SetUserPwd(tmp_pwd);
                } else {
                    user.SetUserPwd("");
                }

                // cvr
                user.SetUserCVR(0);

                String tmp_cvr = getProperty("user.cvr");

                if (null != tmp_cvr && !tmp_cvr.isEmpty()) {

                    try {
                        user.SetUserCVR(Integer.parseInt(tmp_cvr));
                    } catch (NumberFormatException e) {
                        user.SetUserCVR(0);
                        e.printStackTrace();
                    }
                }

                //UserAppFlag
                user.SetUserAppFlag(0);

                String tmp_appFlag = getProperty("user.app_flag");

                if (null != tmp_appFlag && !tmp_appFlag.isEmpty()) {

                    try {
                        user.SetUserAppFlag(Integer.parseInt(tmp_appFlag));
                    } catch (NumberFormatException e) {
                        user.SetUserAppFlag(0);
                        e.printStackTrace();
                    }
                }
            }

            //username
            user.SetUserName(getProperty("user.name"));
        }

        M7Common.M7Debug(TAG, "get login info: " + user.GetUserId());

        return user;
    }

    /**
     * 是否启用消息推送
     */
    public boolean isNotification() {
        final String perf_notification = getProperty("perf_notification");
        // An unset key means enabled; otherwise StringUtils.toBool decides. The sound, vibrate and
        // do-not-disturb getters below follow the same rule.
        return StringUtils.isEmpty(perf_notification) ? true : StringUtils.toBool(perf_notification);
    }

    /**
     * 设置是否启用消息推送
     */
    public void setConfigNotification(boolean b) {
        setProperty("perf_notification", String.valueOf(b));
    }

    /**
     * 是否启用消息推送声音
     */
    public boolean isNotificationSound() {
        final String perf_notification_sound = getProperty("perf_notification_sound");
        return StringUtils.isEmpty(perf_notification_sound) ? true : StringUtils.toBool(perf_notification_sound);
    }

    /**
     * 设置是否启用消息推送声音
     */
    public void setConfigNotificationSound(boolean b) {
        setProperty("perf_notification_sound", String.valueOf(b));
    }

    /**
     * 是否启用消息推送震动
     */
    public boolean isNotificationVibrate() {
        final String perf_notification_vibrate = getProperty("perf_notification_vibrate");
        return StringUtils.isEmpty(perf_notification_vibrate) ? true : StringUtils.toBool(perf_notification_vibrate);
    }

    /**
     * 设置是否启用消息推送震动
     */
    public void setConfigNotificationVibrate(boolean b) {
        setProperty("perf_notification_vibrate", String.valueOf(b));
    }

    /**
     * 是否启用消息免打扰
     */
    public boolean isNotificationNotDisturb() {
        final String perf_notification_not_disturb = getProperty("perf_notification_notdisturb");
        // Like the other switches, this reads as true when never set.
        return StringUtils.isEmpty(perf_notification_not_disturb) ? true : StringUtils.toBool(perf_notification_not_disturb);
    }

    /**
     * 设置是否启用消息免打扰
     */
    public void setConfigNotificationNotDisturb(boolean b) {
        setProperty("perf_notification_notdisturb", String.valueOf(b));
    }

    /**
     * 消息免打扰开始时间
     */
    public int getNotificationNotDisturbStartH() {
        String perf_notification_not_disturb_start_h = getProperty("perf_notification_notdisturb_start_h");
        // Defaults to 23 when unset and passes 23 as the fallback to StringUtils.toInt.
        return StringUtils.isEmpty(perf_notification_not_disturb_start_h) ? 23 : StringUtils.toInt(perf_notification_not_disturb_start_h, 23);
    }

    /**
     * 设置消息免打扰开始时间
     */
    public void setConfigNotificationNotDisturbStartH(int time) {
        setProperty("perf_notification_notdisturb_start_h", String.valueOf(time));
    }

    public int getNotificationNotDisturbStartM() {
        String perf_notification_not_disturb_start_m = getProperty("perf_notification_notdisturb_start_m");
        // Minute defaults to 0, so the default start is 23:00.
        return StringUtils.isEmpty(perf_notification_not_disturb_start_m) ? 0 : StringUtils.toInt(perf_notification_not_disturb_start_m, 0);
    }

    public void setConfigNotificationNotDisturbStartM(int time) {
        setProperty("perf_notification_notdisturb_start_m", String.valueOf(time));
    }

    /**
     * 消息免打扰结束时间
     */
    public int getNotificationNotDisturbEndH() {
        String perf_notification_not_disturb_end_h = getProperty("perf_notification_notdisturb_end_h");
        // Defaults to 8 when unset; with the end minute default of 0 the default end is 08:00.
        return StringUtils.isEmpty(perf_notification_not_disturb_end_h) ? 8 : StringUtils.toInt(perf_notification_not_disturb_end_h, 8);
    }

    /**
     * 设置消息免打扰结束时间
     */
    public void setConfigNotificationNotDisturbEndH(int time) {
        setProperty("perf_notification_notdisturb_end_h", String.valueOf(time));
    }

    public int getNotificationNotDisturbEndM() {
        String perf_notification_not_disturb_end_m = getProperty("perf_notification_notdisturb_end_m");
        return StringUtils.isEmpty(perf_notification_not_disturb_end_m) ? 0 : StringUtils.toInt(perf_notification_not_disturb_end_m, 0);
    }

    public void setConfigNotificationNotDisturbEndM(int time) {
        setProperty("perf_notification_notdisturb_end_m", String.valueOf(time));
    }

    public boolean containsProperty(String key) {
        // All property helpers delegate to the "Sec" methods of the AppConfig obtained for this
        // context.
        return AppConfig.getAppConfig(this).containsKeySec(key);
    }

    public void setProperties(Properties ps) {
        AppConfig.getAppConfig(this).setSec(ps);
    }

    public void setProperty(String key, String value) {
        AppConfig.getAppConfig(this).setSec(key, value);
    }

    public String getProperty(String key) {
        return AppConfig.getAppConfig(this).getSec(key);
    }

    public void removeProperty(String... key) {
        AppConfig.getAppConfig(this).removeSec(key);
    }

    /**
     * Resolves a theme attribute to its resource id, giving 0 when the theme does not set it; the
     * TypedArray must be recycled after use.
     */
    public static int getResourceFromAttribute(Context context, int attributeName) {
        int[] attribute = new int[]{attributeName};
        TypedArray array = context.getTheme().obtainStyledAttributes(attribute);
        int resource = array.getResourceId(0, 0);
        array.recycle();
        return resource;
    }

    /**
     * 清除app缓存
     */
    public void clearAppCache() {
        // The cutoff is the time of this call, so every file already present and older than now is
        // deleted.
        long timenow = System.currentTimeMillis();

        clearCacheFolder(this.getFilesDir(), timenow);
        clearCacheFolder(this.getCacheDir(), timenow);
        // The external directories can be null, which clearCacheFolder skips.
        clearCacheFolder(this.getExternalFilesDir(null), timenow);
        clearCacheFolder(this.getExternalCacheDir(), timenow);
    }

    //删除目录下修改时间早于cutoffTime的文件，返回删除的数量
    private int clearCacheFolder(final File dir, final long cutoffTime) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                // listFiles can return null, which throws here and is caught, returning the count
                // so far. Subfolders are cleared first so the folder itself may then be deleted.
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, cutoffTime);
                    }

                    // Directories pass this test too, but delete succeeds only on an emptied one;
                    // the count includes deleted directories.
                    if (child.lastModified() < cutoffTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    //获取实时视频旧的文件路径
    public String getLivePicPathOld() {
        // Root of the internal cache folder, without the "live" subfolder used by getLivePicPath.
        return this.getCacheDir().getPath();
    }

    //获取实时视频文件路径
    public String getLivePicPath() {
        if (null != this.getExternalCacheDir()) {
            // Prefers a "live" folder in external cache, then the same in internal cache, and
            // returns "" when neither can be made.
            String live_path = this.getExternalCacheDir().getPath() + File.separator + "live";
            File dir = new File(live_path);

            try {
                // mkdirs returns false for an existing folder, so isDirectory accepts one that
                // already exists.
                if (dir.mkdirs() || dir.isDirectory()) {
                    return live_path;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            String live_path = this.getCacheDir().getPath() + File.separator + "live";
            File dir = new File(live_path);

            if (dir.mkdirs() || dir.isDirectory()) {
                return live_path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    //获取归档文件旧的下载路径
    public String getDownloadPathOld(String mac) {
        // Shared-storage path with a fixed folder name, then "alerts", then at most the first 12
        // characters of mac; a 16-character value keeps its first 12. Falls back to
        // getAlertPicPath if the folder cannot be made.
        String path = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "Ralvazo" + File.separator + "alerts" + File.separator +
                (mac.length() > 12 ? mac.substring(0, 12) : mac);

        File dir = new File(path);

        try {
            if (dir.mkdirs() || dir.isDirectory()) {
                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getAlertPicPath(mac);
    }

    //获取归档文件下载路径
    public String getDownloadPath(String mac, boolean isvideo) {
        // Without shared storage, the app-private alerts folder is used.
        File file = this.getExternalFilesDir(null);
        // Without shared storage, the app-private alerts folder is used.
        if (file == null)
            return getAlertPicPath(mac);
        //转到sd主目录
        do {
            // Climbs parents until the path no longer contains "/Android"; for example
            // /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0.
            file = file.getParentFile();
        } while (file.getAbsolutePath().contains(File.separator + "Android"));
        // Videos go under the standard Movies folder and pictures under Pictures.
        String path = file.getAbsolutePath() + File.separator + (isvideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        // An empty mac uses the shared folder itself with no per-device subfolder.
        if (mac.isEmpty()) {
            path += (File.separator + "ralvazo");
        } else {
            path += (File.separator + "ralvazo" + File.separator + (mac.length() > 12 ? mac.substring(0, 12) : mac));
        }

        M7Common.M7Debug(TAG, "getDownloadPath " + path);

        File dir = new File(path);

        try {
            if (dir.mkdirs() || dir.isDirectory()) {
                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getAlertPicPath(mac);

    }


    //获取归档文件的路径
    public String getAlertPicPath(String mac) {
        // Same pattern as getLivePicPath under "alerts/<mac up to 12 characters>": external cache
        // first, internal cache next, "" last. A null mac throws on length().
        if (null != this.getExternalCacheDir()) {
            String live_path = this.getExternalCacheDir().getPath() + File.separator + "alerts" + File.separator
                    + (mac.length() > 12 ? mac.substring(0, 12) : mac);

            File dir = new File(live_path);

            try {
                if (dir.mkdirs() || dir.isDirectory()) {
                    return live_path;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            String live_path = this.getCacheDir().getPath() + File.separator + "alerts" + File.separator
                    + (mac.length() > 12 ? mac.substring(0, 12) : mac);
            File dir = new File(live_path);

            if (dir.mkdirs() || dir.isDirectory()) {
                return live_path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

}
