/*
 * Builds HTTP and RTSP requests for network cameras and sends them through a native library that
 * this class loads when it initialises. Each device query picks its transport the same way: a
 * P2P-model camera viewed locally goes through the P2P handle, and any other camera goes over
 * direct HTTP to its P2P IP or plain IP. A response counts only if its text contains an HTTP 200
 * status line, and some calls also need an XML result code of 200. getChipType's result is what
 * getStreamUrl, login, getAudioType and ptzControl use to choose each chip family's URL and
 * command syntax.
 */
package com.ralvazo.m7.common;

import android.util.Log;

import com.ralvazo.m7.data.M7CameraBroadcastInfo;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7PtzCtrlInfo;

import java.util.ArrayList;
import java.util.Locale;

public class M7NB {
    public static final String TAG = "M7/M7NB";

    /**
     * Chip family identifiers. getChipType returns one of these, and the other methods compare
     * against them to pick per-family URLs and commands.
     */
    public static final int M7_CHIP_ST = 70;
    public static final int M7_CHIP_HX = 71;
    public static final int M7_CHIP_HV = 72;
    public static final int M7_CHIP_DY = 73;
    public static final int M7_CHIP_NVR = 74;
    public static final int M7_CHIP_RS = 75;
    public static final int M7_CHIP_AJ = 76;
    /**
     * MIN and MAX bound the range 70..76 that getChipType accepts from a device. UNKNOWN (0) is
     * the default it passes when the device reports no chip_type.
     */
    public static final int M7_CHIP_MIN = M7_CHIP_ST;
    public static final int M7_CHIP_MAX = M7_CHIP_AJ;
    public static final int M7_CHIP_UNKNOWN = 0;

    static {
        // Runs once, the first time the class is used, so every native method below is bound
        // before any of them can be called.
        try {
            M7Common.M7Debug(TAG, "load m7-nb start");
            System.loadLibrary("m7-nb");
            M7Common.M7Debug(TAG, "load m7-nb end");

        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Can't load m7-nb library: " + e);
            // A missing or forbidden native library ends the whole process instead of leaving a
            // class whose native methods would fail later.
            System.exit(1);
        } catch (SecurityException e) {
            Log.e(TAG, "Encountered a security issue when loading m7-nb library: " + e);
            System.exit(1);
        }
    }

    public static final int M7_AJ_TALK_PORT = 888;

    public final static int TIME_OUT = 5000;

    public final static int M7_DEV_TYPE_NB_V100 = 16;
    public final static int M7_DEV_TYPE_NB_V100_960 = 17;
    public final static int M7_DEV_TYPE_NB_V100_960i = 18;
    public final static int M7_DEV_TYPE_NB_V100_1080i = 19;

    public final static int M7_DEV_TYPE_NB_V200 = 32;
    public final static int M7_DEV_TYPE_NB_V200_1080iA = 33;
    public final static int M7_DEV_TYPE_NB_V200_1080iB = 34;


    public final static String STUN_SERVER = "pnp.ralvazo.com";

    public final static String MASTER_SERVER = "pnp.ralvazo.com";
    public final static int MASTER_PORT = 7000;

    public final static int TRUANSFER_FLAT = 1;

    /**
     * Every declaration from here through urlEncode is implemented in the native library loaded
     * above. The Java methods further down call them with a 3000 timeout, except where a caller
     * passes its own timeout.
     */
    public native static int versionLaterThan(String ver1, String ver2);

    public native static String GetIniValue(String content, String section, String key);

    public native static String GetXmlValue(String content, String NodeName);

    public native static int GetXmlValueInt(String content, String NodeName, int vDef);

    public native static String GetXmlAttr(String content, String NodeName, String NodePro);

    public native static int GetXmlAttrInt(String content, String NodeName, String NodePro, int vDef);

    public native static String GetXmlTypeValue(String content, String NodeName, String NodePro);

    public native static void init(int lvl);

    public native static void deinit();

    public native static String getParam(String ip, int port, String username, String password, String cmd, int to);

    public native static String setParam(String ip, int port, String username, String password, String cmd, int to);

    public native static String getParamP2P(long p2pHandle, String username, String password, String cmd, int to);

    public native static String setParamP2P(long p2pHandle, String username, String password, String cmd, int to);

    public native static String getParamStringValue(String content, String param);

    public native static String getParamStringValueNoVar(String content, String param);

    public native static int getParamIntValue(String content, String param, int vDef);

    public native static int getParamIntValueNoVar(String content, String param, int vDef);

    public native static byte[] PCM2G711A(byte[] pcm, int size);

    public native static byte[] PCM2G711U(byte[] pcm, int size);

    public native static int getCamType(String ip);

    public native static long initServerInfo(String masterServer, String bindName, int masterPort, String bindServer, int bindPort, int flags);

    public native static void deinitServerInfo(long nSerH);

    public native static int getStatus(long nSerH);

    public native static boolean downloadFile(long nSerH, String fileName, String username, String password, String filePath, String localPath, int method, boolean onDev, int timeOutMS);

    public native static ArrayList<M7CameraBroadcastInfo> searchDevice();

    public native static int broadcastSetIp(M7CameraBroadcastInfo camInfo);

    public native static int broadcastReboot(int broadcastCmd);

    public native static int broadcastFactorySetting(int broadcastCmd);

    public native static String getRtspUrl(long p2pHandle, String StreamType, int to);

    public native static void p2pVlcStop(long hVlc);

    public native static void attachTalkCallbackInstance(Object obj);

    public native static void detachTalkCallbackInstance();

    public native static void p2pVlcCallback(long pTalk, int msgType, long wordID, long ctx, int status);

    public native static long startTalk(int camType, String webSeverIp, int webServerPort, String username, String password,
                                        String devTalkServerIp, int devTalkServerPort, long nSerH, boolean onDev, int timeOutMS);

    public native static void stopTalk(long pTalk);

    public native static int sendTalkData(int audioChannel, long pTalk, byte[] pcmData, int pcmDataLen, int codeType, long ctx);

    public native static String getMasterServer(String masterServerIp, int masterServerPort, String bindName);

    public native static String urlEncode(String text);

    /**
     * Returns "" for a null camera. A local NB camera or any remote play gets a direct RTSP URL,
     * and a P2P camera with a nonzero handle gets a loopback URL. Any other case returns the
     * camera's IP string itself. The path suffix chooses the main or sub stream from
     * camInfo.getType() and the chip family.
     */
    public static String getStreamUrl(int chipType, String devType, int maxChannel, M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        if (camInfo == null)
            return "";

        String url = "";
        // Remote play uses the P2P IP and local play uses the camera IP, both with the camera's
        // RTSP port and encoded credentials. A chip family not matched below leaves the URL with
        // no path.
        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB || remotePlay) {
            url = String.format(Locale.US, "rtsp://%s:%s@%s:%d", camInfo.getUid_enc(),
                    camInfo.getPwd_enc(), remotePlay ? camInfo.getP2pip() : camInfo.getIp(),
                    camInfo.getRtsp());
            // A P2P-model camera always takes the main stream here. For example, type 2 with
            // maxChannel 3 gives "/13", while type 2 with maxChannel 2 falls through to "/12".
            if (chipType == M7_CHIP_HX) {
                if (camInfo.getType() == 0 || camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
                    url += "/11";
                else if (maxChannel != 2 && camInfo.getType() == 2)
                    url += "/13";
                else
                    url += "/12";
            } else if (chipType == M7_CHIP_HV) {
                if (camInfo.getType() == 0 || camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
                    url += "/1/h264major";
                else
                    url += "/1/h264minor";
            } else if (chipType == M7_CHIP_DY) {
                // Both type 1 and type 2 map to ch1, and every other type maps to ch0.
                if (camInfo.getType() == 1)
                    url += "/av_stream/ch1";
                else if (camInfo.getType() == 2)
                    url += "/av_stream/ch1";
                else
                    url += "/av_stream/ch0";
            } else if (chipType == M7_CHIP_NVR) {
                // For example, channel 3 with type 0 gives "/main_3", and channel 3 with type 1
                // gives "/sub_3".
                String stream;
                stream = camInfo.getType() == 0 || camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P ?
                        String.format("main_%d", camInfo.getChannel()) :
                        String.format("sub_%d", camInfo.getChannel());
                url += "/" + stream;
            } else if (chipType == M7_CHIP_AJ) {
                if (camInfo.getType() == 0 || camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P)
                    url += "/stream0";
                else
                    url += "/stream1";
            }
        } else if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && p2pHandle != 0) {
            // Unlike the branch above, the P2P model does not force the main stream here. Only
            // getType() == 0 selects it.
            url = String.format(Locale.US, "rtsp://%s:%s@127.0.0.1:554", camInfo.getUid_enc(), camInfo.getPwd_enc());
            if (chipType == M7_CHIP_HX) {
                if (camInfo.getType() == 0)
                    url += "/11";
                else if (maxChannel != 2 && camInfo.getType() == 2)
                    url += "/13";
                else
                    url += "/12";
            } else if (chipType == M7_CHIP_HV) {
                if (camInfo.getType() == 0)
                    url += "/1/h264major";
                else
                    url += "/1/h264minor";
            } else if (chipType == M7_CHIP_DY) {
                if (camInfo.getType() == 1)
                    url += "/av_stream/ch1";
                else if (camInfo.getType() == 2)
                    url += "/av_stream/ch1";
                else
                    url += "/av_stream/ch0";
            } else if (chipType == M7_CHIP_NVR) {
                // Any nonzero type selects the sub stream. For example, type 2 on channel 1 gives
                // "/sub_1".
                url += String.format(Locale.US, "/%s_%d", camInfo.getType() != 0 ? "sub" : "main", camInfo.getChannel());
            } else if (chipType == M7_CHIP_AJ) {
                if (camInfo.getType() == 0)
                    url += "/stream0";
                else
                    url += "/stream1";
            } else {
                // This runs for chip families with no fixed path (ST, RS or unknown). The native
                // call is given the "ip|channel|stream" string from getCameraStreamType and
                // replaces the loopback URL built above.
                M7Common.M7Debug(TAG, "getRtspUrl start");
                url = M7NB.getRtspUrl(p2pHandle, M7NB.getCameraStreamType(camInfo, maxChannel), 3000);
                // The encoded user and password are inserted right after the scheme. If the native
                // call returns null, the method returns null, not "".
                if (url != null)
                    url = url.replaceFirst("rtsp://", String.format("rtsp://%s:%s@", camInfo.getUid_enc(), camInfo.getPwd_enc()));
                M7Common.M7Debug(TAG, "getRtspUrl end: " + url);
            }
        } else {
            // A camera that is neither NB nor a P2P camera with a live handle gets back only its
            // IP.
            url = camInfo.getIp();
        }
        return url;
    }

    /**
     * Returns 0 unless the response has a 200 status line and also a result element whose code
     * attribute is 200. Only then is the VideoPort element's value returned.
     */
    public static int getHVVideoPort(M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        String param = "/cgi/netport_get?Channel=1&Group=NetPortInfo";

        String httpData;
        // The P2P handle is used only for a P2P-model camera viewed locally. Remote play always
        // goes over direct HTTP to the P2P IP, even for a P2P camera.
        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
            M7Common.M7Debug(TAG, "getHVVideoPort: " + p2pHandle + "|" + camInfo.getUid() + "|" + param);
            httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), param, 3000);
        } else {
            httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), param, 3000);
        }

        M7Common.M7Debug(TAG, "getHVVideoPort: " + httpData);
        // Both the HTTP status and the XML result code must be 200. A 200 page that carries a
        // different result code still yields 0.
        if (httpData != null && (httpData.indexOf("HTTP/1.1 200 OK") >= 0 || httpData.indexOf("HTTP/1.0 200 OK") >= 0)
                && M7NB.GetXmlAttrInt(httpData, "result", "code", 0) == 200) {
            return M7NB.GetXmlValueInt(httpData, "VideoPort", 0);
        }
        return 0;
    }

    /**
     * Falls back to 3 when the request fails or the maxchn value is missing, since 3 is both the
     * starting value and the parse default.
     */
    public static int getMaxChn(M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        int maxChn = 3;
        String paramData;
        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
            paramData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), "/cgi-bin/hi3510/param.cgi?cmd=getvideoattr", 3000);
        } else {
            paramData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), "/cgi-bin/hi3510/param.cgi?cmd=getvideoattr", 3000);
        }

        if (paramData != null && (paramData.indexOf("HTTP/1.1 200 OK") >= 0 || paramData.indexOf("HTTP/1.0 200 OK") >= 0)) {
            maxChn = M7NB.getParamIntValue(paramData, "maxchn", 3);
        }

        return maxChn;
    }

    /**
     * Builds "ip|channel+1|type+1". For example, channel 0 with type 1 gives "ip|1|2". When
     * maxChannel is 2, type 2 is capped to "|2", so channel 0 with type 2 gives "ip|1|2" rather
     * than "ip|1|3".
     */
    public static String getCameraStreamType(M7CameraInfo camInfo, int maxChannel) {
        String stream;
        if (maxChannel == 2 && camInfo.getType() == 2) {
            stream = camInfo.getIp() + "|" + (camInfo.getChannel() + 1) + "|2";
        } else {
            stream = camInfo.getIp() + "|" + (camInfo.getChannel() + 1) + "|" + (camInfo.getType() + 1);
        }

        return stream;
    }

    /**
     * Reads chip_type from the device's status page. It falls back to HX when the request fails or
     * the value lies outside the known range.
     */
    public static int getChipType(M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        int chipType = M7_CHIP_HX;

        String paramData;
        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
            paramData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), "/m7.html", 3000);
        } else {
            paramData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), "/m7.html", 3000);
        }

        if (paramData != null && (paramData.indexOf("HTTP/1.1 200 OK") >= 0 || paramData.indexOf("HTTP/1.0 200 OK") >= 0)) {
            int type = M7NB.getParamIntValue(paramData, "chip_type", M7_CHIP_UNKNOWN);
            M7Common.M7Debug(TAG, "getChipType chip type is: " + type);
            // For example, a reported 75 is kept. A missing value parses as 0 and an out-of-range
            // 80 is rejected, so both leave HX.
            if (type >= M7_CHIP_MIN && type <= M7_CHIP_MAX)
                chipType = type;
        } else {
            M7Common.M7Debug(TAG, "getChipType get error: " + paramData);
        }

        return chipType;
    }

    /**
     * Reads m7ver from the vercfg section of the device's INI file. It never returns null: a
     * failed request or a missing key yields "".
     */
    public static String getHXType(M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        String cameraType = "";
        String httpData;
        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
            httpData = getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), "/web.ini", 3000);
        } else {
            httpData = getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), "/web.ini", 3000);
        }

        if (httpData != null && (httpData.indexOf("HTTP/1.1 200 OK") >= 0 || httpData.indexOf("HTTP/1.0 200 OK") >= 0)) {
            cameraType = M7NB.GetIniValue(httpData, "vercfg", "m7ver");
            if (cameraType != null) {
                cameraType = cameraType.trim();
                // One pair of surrounding double quotes is removed after trimming, so a value of
                // "\"ABC\"" becomes ABC. A lone quote character is left alone because the length
                // must be at least 2.
                if (cameraType.length() >= 2 && cameraType.charAt(0) == '"' && cameraType.charAt(cameraType.length() - 1) == '"')
                    cameraType = cameraType.substring(1, cameraType.length() - 1);
            }
        }

        if (cameraType == null)
            cameraType = "";

        return cameraType;
    }

    /**
     * Only the AJ family is queried. Every other chip, and any AJ request without a 200 status
     * line, returns 0.
     */
    public static int getAudioType(M7CameraInfo camInfo, long p2pHandle, boolean remotePlay, int chipType) {
        final String cmdAudio = "/cgi-bin/audioencoder?username=%s&password=%s";
        int audioType = 0;

        if (chipType == M7_CHIP_AJ) {
            String httpData;
            // AJ commands carry the encoded user and password inside the query string, in addition
            // to the raw credentials passed to the transport.
            String cmd = String.format(cmdAudio, camInfo.getUid_enc(), camInfo.getPwd_enc());
            if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
                httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            } else {
                httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            }

            if (httpData != null && (httpData.indexOf("HTTP/1.1 200 OK") >= 0 || httpData.indexOf("HTTP/1.0 200 OK") >= 0)) {
                String type = M7NB.GetXmlAttr(httpData, "audioencoder", "encode_type");
                // The comparison ignores case. G.711A maps to 0, G.711 maps to 2, and any other
                // encode_type maps to 3.
                if (type.equalsIgnoreCase("G.711A"))
                    audioType = 0;
                else if (type.equalsIgnoreCase("G.711"))
                    audioType = 2;
                else
                    audioType = 3;
            }
        }

        return audioType;
    }

    /**
     * Checks the credentials with one chip-specific request. A chip family with no branch here,
     * such as ST or RS, always gets false.
     */
    public static boolean login(int chipType, M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        boolean success = false;

        // HV succeeds only when the response has a 200 status line and the result element's code
        // attribute is 200.
        if (chipType == M7_CHIP_HV) {
            String cmd = "/cgi/sys_get?Group=DeviceInfo";
            String httpData;
            if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
                httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            } else {
                httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            }

            M7Common.M7Debug(TAG, httpData);
            if (httpData != null && (httpData.contains("HTTP/1.1 200 OK") || httpData.contains("HTTP/1.0 200 OK"))) {
                int result = M7NB.GetXmlAttrInt(httpData, "result", "code", 0);
                if (result == 200)
                    success = true;
            }
        } else if (chipType == M7_CHIP_NVR) {
            String cmd = "/cgi-bin/sys_conf.cgi?act=get";
            String httpData;

            if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
                httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            } else {
                httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            }

            if (httpData != null && (httpData.contains("HTTP/1.1 200 OK") || httpData.contains("HTTP/1.0 200 OK"))) {
                // This NVR check looks up the element "Result" with a capital R, unlike the
                // lowercase "result" used for HV.
                int result = M7NB.GetXmlAttrInt(httpData, "Result", "code", 0);
                if (result == 200)
                    success = true;
            }
        } else if (chipType == M7_CHIP_HX) {
            String cmd = "/cgi-bin/hi3510/param.cgi?cmd=getuserinfo";
            String httpData;

            if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
                httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            } else {
                httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            }

            // For HX, any response with a 200 status line counts as a successful login.
            if (httpData != null && (httpData.contains("HTTP/1.1 200 OK") || httpData.contains("HTTP/1.0 200 OK"))) {
                M7NB.getParamIntValue(httpData, "authLevel", 0);
                success = true;
            }
        } else if (chipType == M7_CHIP_AJ) {
            String cmd = String.format("/cgi-bin/user_management?username=%s&password=%s", camInfo.getUid_enc(), camInfo.getPwd_enc());
            String httpData;

            if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
                httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            } else {
                httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            }

            if (httpData != null && (httpData.contains("HTTP/1.1 200 OK") || httpData.contains("HTTP/1.0 200 OK"))) {
                // AJ succeeds when the user_management element's value equals OK, ignoring case.
                success = "OK".equalsIgnoreCase(M7NB.GetXmlTypeValue(httpData, "user_management", ""));
            }
        } else if (chipType == M7_CHIP_DY) {
            String cmd = "/dy-cgi/user.cgi?cmd=checkuserinfo";
            String httpData;

            if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
                httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            } else {
                httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), cmd, 3000);
            }

            M7Common.M7Debug(TAG, "login result is " + httpData);
            if (httpData != null && (httpData.contains("HTTP/1.1 200 OK") || httpData.contains("HTTP/1.0 200 OK"))) {
                String role = M7NB.getParamStringValue(httpData, "rolename");
                M7Common.M7Debug(TAG, role);
                success = "admin".equalsIgnoreCase(role);
                success = true;
            }
        }

        return success;
    }

    /**
     * Turns one PTZ action into a chip-specific CGI request and sends it through QueryParam,
     * ignoring the response. It returns true on every path, including chips and actions that have
     * no mapping, where nothing is sent.
     */
    public static boolean ptzControl(int chipType, String devType, M7PtzCtrlInfo ptzCtrlInfo, M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        String httpFormat = "";
        String httpCmd = "";

        // Sets the default format for the chip family. The HX speed depends on whether devType
        // starts with the given model prefix. Chip families other than HX, HV, DY and AJ return at
        // once without sending anything.
        if (chipType == M7_CHIP_HX) {
            if (devType.startsWith("MYM74MP-HX"))
                httpFormat = "/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=%s&-speed=8";
            else
                httpFormat = "/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=%s&-speed=63";
        } else if (chipType == M7_CHIP_HV) {
            httpFormat = "/cgi/ptz_set?Channel=1&Group=PTZCtrlInfo&%s=%s";
        } else if (chipType == M7_CHIP_DY) {
            httpFormat = "/dy-cgi/ptz.cgi?cmd=ptzctrl&act=%s";
        } else if (chipType == M7_CHIP_AJ) {
            httpFormat = "";
        } else
            return true;

        String act = "";
        String status = "";
        // Each case fills act (and status for HV) or replaces httpFormat entirely. Any combination
        // of action and chip without a mapping returns early.
        switch (ptzCtrlInfo.direct) {
            // stop
            case M7PtzCtrlInfo.PTZ_UPSTOP:
            case M7PtzCtrlInfo.PTZ_DOWNSTOP:
            case M7PtzCtrlInfo.PTZ_LEFTSTOP:
            case M7PtzCtrlInfo.PTZ_RIGHTSTOP:
            case M7PtzCtrlInfo.PTZ_ZOOMADDSTOP:
            case M7PtzCtrlInfo.PTZ_ZOOMSUBSTOP:
            case M7PtzCtrlInfo.PTZ_FOCUSADDSTOP:
            case M7PtzCtrlInfo.PTZ_FOCUSSUBSTOP:
            case M7PtzCtrlInfo.PTZ_IRISADDSTOP:
            case M7PtzCtrlInfo.PTZ_IRISSUBSTOP:
            case M7PtzCtrlInfo.PTZ_AUTOSCANSTOP:
            case M7PtzCtrlInfo.PTZ_CRUISESTOP:
                // For HV every stop uses act Stop with status 0, which is the same status value
                // that zoom-out and focus-out use below.
                if (chipType == M7_CHIP_HV) {
                    act = "Stop";
                    status = "0";
                } else if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                    act = "stop";
                } else if (chipType == M7_CHIP_AJ) {
                    // An AJ stop needs no direction or speed, so its format takes only the two
                    // encoded credentials.
                    httpFormat = "/cgi-bin/ptz_ctrl?stop=1&username=%s&password=%s";
                } else
                    return true;
                break;
            // HV direction statuses are 1 up, 2 down, 3 left and 4 right. AJ directions use move_x
            // and move_y of -1, 0 or 1 together with the speed.
            case M7PtzCtrlInfo.PTZ_UPSTART: // up
                if (chipType == M7_CHIP_HV) {
                    act = "Direction";
                    status = "1";
                } else if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                    act = "up";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?move_x=0&move_y=1&speed=%d&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_DOWNSTART: // down
                if (chipType == M7_CHIP_HV) {
                    act = "Direction";
                    status = "2";
                } else if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                    act = "down";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?move_x=0&move_y=-1&speed=%d&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_LEFTSTART: // left
                if (chipType == M7_CHIP_HV) {
                    act = "Direction";
                    status = "3";
                } else if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                    act = "left";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?move_x=-1&move_y=0&speed=%d&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_RIGHTSTART: // right
                if (chipType == M7_CHIP_HV) {
                    act = "Direction";
                    status = "4";
                } else if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                    act = "right";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?move_x=1&move_y=0&speed=%d&username=%s&password=%s";
                } else
                    return true;
                break;
            // Zoom and focus have no DY mapping, so a DY camera returns here without sending
            // anything.
            case M7PtzCtrlInfo.PTZ_ZOOMSUBSTART: // zoom out
                if (chipType == M7_CHIP_HV) {
                    act = "Zoom";
                    status = "0";
                } else if (chipType == M7_CHIP_HX) {
                    act = "zoomout";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?zoom=-1&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_ZOOMADDSTART: // zoom in
                if (chipType == M7_CHIP_HV) {
                    act = "Zoom";
                    status = "1";
                } else if (chipType == M7_CHIP_HX) {
                    act = "zoomin";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?zoom=1&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_FOCUSADDSTART: // focus in
                if (chipType == M7_CHIP_HV) {
                    act = "Focus";
                    status = "1";
                } else if (chipType == M7_CHIP_HX) {
                    act = "focusin";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?focus=1&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_FOCUSSUBSTART: // focus out
                if (chipType == M7_CHIP_HV) {
                    act = "Focus";
                    status = "0";
                } else if (chipType == M7_CHIP_HX) {
                    act = "focusout";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?focus=-1&username=%s&password=%s";
                } else
                    return true;
                break;
            // Iris control is mapped only for AJ, and every other chip returns without a request.
            case M7PtzCtrlInfo.PTZ_IRISSUBSTART: // iris
                if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?iris=-1&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_IRISADDSTART: // iris
                if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?iris=1&username=%s&password=%s";
                } else
                    return true;
                break;
            // The home position has a mapping only for HX and DY. HV and AJ return here without a
            // request.
            case M7PtzCtrlInfo.PTZ_TYPE_REPOSITION: // home
                if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                    act = "home";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_PREVPOINTSET: // set preset
                // This accepts only presetNo values from 0 to 254, because presetNo + 1 must lie
                // between 1 and 255. A DY camera passes the check and then returns below, since it
                // has no preset format.
                if (ptzCtrlInfo.presetNo + 1 < 1 || ptzCtrlInfo.presetNo + 1 > 255)
                    return true;
                if (chipType == M7_CHIP_HX) {
                    httpFormat = "/cgi-bin/hi3510/param.cgi?cmd=preset&-act=set&-status=1&-number=%d";
                } else if (chipType == M7_CHIP_HV) {
                    httpFormat = "/cgi/ptz_set?Channel=1&Group=PTZCtrlInfo&Preset=0&PresetNumber=%d";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?add_preset=%d&username=%s&password=%s";
                } else
                    return true;
                break;
            case M7PtzCtrlInfo.PTZ_PREVPOINTCALL: // go to preset
                if (ptzCtrlInfo.presetNo + 1 < 1 || ptzCtrlInfo.presetNo + 1 > 255)
                    return true;
                if (chipType == M7_CHIP_HX) {
                    httpFormat = "/cgi-bin/hi3510/param.cgi?cmd=preset&-act=goto&-status=1&-number=%d";
                } else if (chipType == M7_CHIP_HV) {
                    httpFormat = "/cgi/ptz_set?Channel=1&Group=PTZCtrlInfo&Preset=1&PresetNumber=%d";
                } else if (chipType == M7_CHIP_AJ) {
                    httpFormat = "/cgi-bin/ptz_ctrl?call_preset=%d&username=%s&password=%s";
                } else
                    return true;
                break;
            default:
                return true;
        }

        // The AJ arguments are chosen by the text of the format. Movement formats get speed and
        // then the credentials, preset formats get the raw presetNo and then the credentials, and
        // all others get only the credentials.
        if (chipType == M7_CHIP_AJ) {
            if (httpFormat.contains("&speed=")) {
                httpCmd = String.format(httpFormat, ptzCtrlInfo.speed, camInfo.getUid_enc(), camInfo.getPwd_enc());
            } else if (httpFormat.contains("preset=%d")) {
                httpCmd = String.format(httpFormat, ptzCtrlInfo.presetNo, camInfo.getUid_enc(), camInfo.getPwd_enc());
            } else
                httpCmd = String.format(httpFormat, camInfo.getUid_enc(), camInfo.getPwd_enc());
        } else if (act.isEmpty()) {
            // An empty act here can only mean a preset command. HX sends presetNo unchanged, while
            // HV sends presetNo + 1, so presetNo 4 becomes -number=4 on HX and PresetNumber=5 on
            // HV.
            if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
                httpCmd = String.format(httpFormat, ptzCtrlInfo.presetNo);
            } else if (chipType == M7_CHIP_HV) {
                httpCmd = String.format(httpFormat, ptzCtrlInfo.presetNo + 1);
            }
        } else if (chipType == M7_CHIP_HX || chipType == M7_CHIP_DY) {
            httpCmd = String.format(httpFormat, act);
        } else if (chipType == M7_CHIP_HV) {
            httpCmd = String.format(httpFormat, act, status);
        }

        // An empty command means no format was filled in, so no request is made.
        if (!httpCmd.isEmpty()) {
            QueryParam(httpCmd, camInfo, p2pHandle, remotePlay);
            M7Common.M7Debug(TAG, "ptz cmd (" + httpCmd + ")");
        }
        return true;
    }

    /**
     * Returns the whole response text when it has a 200 status line, or when it contains the XML
     * success result without one. Otherwise it returns "", never null.
     */
    public static String QueryParam(String param, M7CameraInfo camInfo, long p2pHandle, int timeout, boolean remotePlay) {
        String httpData;

        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
            M7Common.M7Debug(TAG, "query param p2p " + p2pHandle);
            httpData = M7NB.getParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), param, timeout);
        } else {
            M7Common.M7Debug(TAG, "query param ip " + (remotePlay ? camInfo.getP2pip() : camInfo.getIp()));
            httpData = M7NB.getParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), param, timeout);
        }

        M7Common.M7Debug(TAG, "query param (http://" + (remotePlay ? camInfo.getP2pip() : camInfo.getIp()) + ":" + camInfo.getPort() + param + ")(" + camInfo.getUid() + "): " + httpData);

        // The third test lets a response through on an XML result code of 200 even when no HTTP
        // 200 status line is present.
        if (httpData != null && (httpData.indexOf("HTTP/1.1 200 OK") >= 0 || httpData.indexOf("HTTP/1.0 200 OK") >= 0
                || httpData.indexOf("<result code=\"200\">Successfully</result>") >= 0)) {
            return httpData;
        }

        return "";
    }

    /**
     * Convenience overload that uses a 3000 timeout.
     */
    public static String QueryParam(String param, M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        return QueryParam(param, camInfo, p2pHandle, 3000, remotePlay);
    }

    public static String SaveParam(String param, M7CameraInfo camInfo, long p2pHandle, boolean remotePlay) {
        return SaveParam(param, camInfo, p2pHandle, 3000, remotePlay);
    }

    /**
     * Same transport choice as QueryParam, but it goes through the native set calls. It accepts
     * only a response with a 200 status line, so an XML success result alone returns "".
     */
    public static String SaveParam(String param, M7CameraInfo camInfo, long p2pHandle, int timeout, boolean remotePlay) {
        String httpData;

        if (camInfo.getModel() == M7CameraInfo.M7_TYPE_NB_P2P && !remotePlay) {
            httpData = M7NB.setParamP2P(p2pHandle, camInfo.getUid(), camInfo.getPwd(), param, timeout);
        } else {
            httpData = M7NB.setParam(remotePlay ? camInfo.getP2pip() : camInfo.getIp(), camInfo.getPort(), camInfo.getUid(), camInfo.getPwd(), param, timeout);
        }

        M7Common.M7Debug(TAG, "save param (http://" + (remotePlay ? camInfo.getP2pip() : camInfo.getIp()) + ":" + camInfo.getPort() + param + ")(" + camInfo.getUid() + "): " + httpData);

        if (httpData != null && (httpData.indexOf("HTTP/1.1 200 OK") >= 0 || httpData.indexOf("HTTP/1.0 200 OK") >= 0)) {
            return httpData;
        }

        return "";
    }

}
