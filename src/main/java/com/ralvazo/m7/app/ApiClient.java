/*
 * Builds form POSTs for the cloud API and plain GETs for images and videos, and runs every one
 * through a single shared HttpClient set up in the static block. Each public API method hands an
 * action name and key/value pairs to post. post adds the signed-in credentials when given an
 * AppContext, and execute sends the request, requires status 200 and returns the body bytes. data
 * or result then parse those bytes as M7JsonData or M7Result. A 401 reply also posts one logout to
 * the main thread while AppContext.logout_401 is true.
 */
package com.ralvazo.m7.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7SSLSocketFactory;
import com.ralvazo.m7.data.M7JsonData;
import com.ralvazo.m7.data.M7Result;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Client of the cloud server: form POSTs to <api_server_url>api/<action>, replies read by
 * M7JsonData / M7Result. Calls made after sign-in carry the user's uid and Base64 password.
 */
public class ApiClient {
    private static final String TAG = "M7/ApiClient";

    /**
     * Shared by every request, so pooled connections and any cookies from earlier replies carry
     * across calls until cleanCookie. The multi-threaded connection manager lets several threads
     * use it at once.
     */
    private static final HttpClient client;
    /**
     * Loaded from the api_server_url resource on the first post and reused after that. "api/" is
     * appended directly, so a base ending in a slash yields <base>api/login.
     */
    private static String server;

    static {
        M7SSLSocketFactory ssl = new M7SSLSocketFactory();
        // The custom socket factory takes over https on port 443 only when its setup reports
        // success; otherwise HttpClient's default https handling stays in place.
        if (ssl.IsSuccess()) {
            Protocol.registerProtocol("https", new Protocol("https", ssl, 443));
        }
        MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        // Connecting may take up to 10 s, and each read may wait up to 20 s; at most 8 connections
        // per host are pooled.
        manager.getParams().setConnectionTimeout(10000);
        manager.getParams().setSoTimeout(20000);
        manager.getParams().setDefaultMaxConnectionsPerHost(8);
        client = new HttpClient(manager);
        // A handler with 0 retries means an I/O failure is not replayed and goes straight to
        // execute's catch, where it becomes a network AppException.
        client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
    }

    public static void cleanCookie() {
        // Every cookie in the shared state is dropped, so the next request carries none from
        // earlier replies.
        client.getState().clearCookies();
    }

    public static M7JsonData login(AppContext ac, String account, String pwd) throws AppException {
        // ac is null here, so post adds no stored credentials. The password is sent as Base64 of
        // its bytes in the platform charset, with NO_WRAP so the form value has no line breaks.
        return data(post(null, "login", null, "login_uid", account, "login_pwd", Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP)));
    }

    public static M7JsonData login_google(AppContext ac, JSONObject account) throws AppException {
        return data(post(null, "login_google", account));
    }

    public static M7Result signup(AppContext ac, JSONObject account) throws AppException {
        // post turns each key of the JSON object into a form field whose value is its optString
        // text.
        return result(post(null, "signup", account));
    }

    public static M7Result forgotPassword(AppContext ac, String email) throws AppException {
        return result(post(null, "forgot_password", null, "email", email));
    }

    public static M7Result linkAmazon(AppContext ac, String id, String email, String name) throws AppException {
        return result(post(ac, "link_amazon", null, "amazon_user_id", id, "amazon_user_email", email, "amazon_user_name", name));
    }

    public static M7Result unlinkAmazon(AppContext ac) throws AppException {
        return result(post(ac, "unlink_amazon", null));
    }

    public static M7Result updateAccountName(AppContext ac, String first, String middle, String last) throws AppException {
        return result(post(ac, "update_name", null, "first_name", first, "middle_name", middle, "last_name", last));
    }

    public static M7Result updateAccountID(AppContext ac, String email, String pwd) throws AppException {
        return result(post(ac, "update_id", null, "email", email, "password", pwd));
    }

    public static M7Result updateAccountPassword(AppContext ac, String oldPwd, String newPwd) throws AppException {
        return result(post(ac, "update_password", null, "password", oldPwd, "new_password", newPwd));
    }

    public static M7JsonData getCameras(AppContext ac, int page, int limit) throws AppException {
        // page and limit go as decimal strings; the credentials come from ac.
        return data(post(ac, "get_cameras", null, "page", String.valueOf(page), "limit", String.valueOf(limit)));
    }

    public static M7JsonData loadCamera(AppContext ac, String camId) throws AppException {
        return data(post(ac, "load_camera", null, "camId", camId));
    }

    public static M7Result saveCamera(AppContext ac, String action, JSONObject camera) throws AppException {
        return result(post(ac, "save_camera", camera, "action", action));
    }

    public static M7Result delCamera(AppContext ac, String camId) throws AppException {
        return result(post(ac, "del_camera", null, "camId", camId));
    }

    public static M7Result updateCameraAudio(AppContext ac, String camId, int audio) throws AppException {
        // All three update_camera calls share one action and differ only in which fields they
        // send.
        return result(post(ac, "update_camera", null, "camId", camId, "audio", String.valueOf(audio)));
    }

    public static M7Result updateCameraAlert(AppContext ac, String camId, int alert) throws AppException {
        return result(post(ac, "update_camera", null, "camId", camId, "alert", String.valueOf(alert)));
    }

    public static M7Result updateCameraIP(AppContext ac, String camId, String p2pip, int port, int rtsp) throws AppException {
        return result(post(ac, "update_camera", null, "camId", camId, "p2pip", p2pip,
                "port", String.valueOf(port), "rtsp", String.valueOf(rtsp)));
    }

    public static M7JsonData getAlerts(AppContext ac, String camId, int channel, String type, String lastDt,
                                       String startDt, String endDt, int page, int size) throws AppException {
        // A null date argument is not left out: post sends it as an empty string.
        return data(post(ac, "get_alerts", null, "camId", camId, "channel", String.valueOf(channel), "type", type,
                "lastDt", lastDt, "startDt", startDt, "endDt", endDt, "page", String.valueOf(page), "size", String.valueOf(size)));
    }

    /** action push_register or push_unregister, signed with the given uid and Base64 password. */
    public static M7Result pushToken(String action, String uid, String pwd64, String token) throws AppException {
        // The given uid and pwd64 are used instead of AppContext's, so no AppContext is needed.
        // pwd64 is sent as is, so it must already be Base64.
        return result(post(null, action, null, "login_uid", uid, "login_pwd", pwd64, "token", token));
    }

    public static Bitmap getNetBitmap(String url) throws AppException {
        byte[] body = execute(new GetMethod(url));
        // Any non-200 status throws before decoding, and decodeByteArray returns null when the
        // bytes are not an image.
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }

    public static boolean downloadAlertVideo(String localPath, String url) throws AppException {
        byte[] body = execute(new GetMethod(url));
        File file = new File(localPath);
        // The result of mkdirs is ignored, so a folder that cannot be made shows up as the
        // IOException from opening the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
            // true only once the whole body is written. A failed download throws AppException
            // instead of returning false.
            return true;
        } catch (IOException e) {
            M7Common.M7Debug(TAG, "save video error " + e.getMessage());
            return false;
        }
    }

    private static byte[] post(AppContext ac, String action, JSONObject json, String... kv) throws AppException {
        if (server == null) {
            server = AppContext.getAppResources().getString(R.string.api_server_url);
        }
        // The action is appended to the base URL as a path, e.g. "get_cameras" gives
        // <base>api/get_cameras.
        PostMethod post = new PostMethod(server + "api/" + action);
        post.getParams().setContentCharset("UTF-8");
        // Credentials are added first, so if kv or json also holds login_uid or login_pwd, the
        // form carries that key twice.
        if (ac != null) {
            post.addParameter("login_uid", ac.getLoginUid());
            post.addParameter("login_pwd", ac.GetLoginPwd64());
        }
        // kv is read as key,value pairs. With an odd length the last key has no value and is
        // skipped; e.g. {"a","1","b"} sends only a=1.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            post.addParameter(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // Values are flattened to text with optString, so a nested object or array is sent
                // as its JSON text.
                post.addParameter(key, json.optString(key));
            }
        }
        return execute(post);
    }

    /**
     * Runs any GET or POST on the shared client. The body is read inside try, before finally
     * releases the connection back to the pool, and that release also happens on every error.
     */
    private static byte[] execute(HttpMethod method) throws AppException {
        try {
            int status = client.executeMethod(method);
            M7Common.M7Debug(TAG, method.getPath() + " -> " + status);
            // logout_401 is cleared first, so only one logout is posted until something sets it
            // back to true. The logout runs on the main looper because this may be a background
            // thread. The 401 still goes on to throw an HTTP AppException below.
            if (status == HttpStatus.SC_UNAUTHORIZED && AppContext.logout_401) {
                AppContext.logout_401 = false;
                new Handler(Looper.getMainLooper()).post(() -> AppContext.getAppContext().logout());
            }
            if (status != HttpStatus.SC_OK) {
                throw AppException.http(status);
            }
            return method.getResponseBody();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            throw AppException.network(e);
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * A parse failure is wrapped as a run-time AppException, not a JSON one; result below does the
     * same for M7Result.
     */
    private static M7JsonData data(byte[] body) throws AppException {
        try {
            return M7JsonData.parse(new ByteArrayInputStream(body));
        } catch (IOException e) {
            throw AppException.run(e);
        }
    }

    private static M7Result result(byte[] body) throws AppException {
        try {
            return M7Result.parse(new ByteArrayInputStream(body));
        } catch (IOException e) {
            throw AppException.run(e);
        }
    }
}
