/*
 * Java side of the native m7-c library: loading the class loads the library. The static native
 * methods cover device search, broadcast settings, parameter, version and picture retrieval, and
 * PTZ control. Several of them take a long handle, the same type that initServerInfo returns.
 * getStreamUrl is the one method written in Java; it builds an RTSP address from an M7CameraInfo
 * without calling native code.
 */
package com.ralvazo.m7.common;

import android.util.Log;

import com.ralvazo.m7.data.M7CameraBroadcastInfo;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7PtzCtrlInfo;
import com.ralvazo.m7.data.M7VersionInfo;

import java.util.ArrayList;
import java.util.Locale;

public class M7ST {
    public static final String TAG = "M7/M7ST";

    static {
        // Runs once, on first use of the class, before any native method can be called. A load
        // failure ends the whole process with exit code 1, so callers never see it as an
        // exception.
        try
        {
            M7Common.M7Debug(TAG, "load m7-c start");

            System.loadLibrary("m7-c");

            M7Common.M7Debug(TAG, "load m7-c end");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, "Can't load m7-c library: " + e);

            System.exit(1);
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "Encountered a security issue when loading m7-c library: " + e);

            System.exit(1);
        }
    }

    public static native int init();
    public static native int deinit();
    public static native ArrayList<M7CameraBroadcastInfo> searchDevice();
    public static native long initServerInfo(String ip, int port, String uid, String pwd);
    public static native int deinitServerInfo(long handle);
    public static native int getHeartbeatStatus(long handle);
    public static native int userLogin(long handle);
    public static native int userLogout(long handle);
    public static native int broadcastSetIp(M7CameraBroadcastInfo broadcastInfo);
    public static native int broadcastDefaultSetting(int specifyChannel);
    public static native int broadcastFactorySetting(int specifyChannel);
    public static native int getDeviceType(long handle);
    public static native Object getParam(long handle, int requestCmd);
    public static native M7VersionInfo getVersionInfo(long handle);
    public static native int downloadPicture(long handle, int specifyChannel, String filePathFull);
    public static native int ptzControl(long handle, int specifyChannel, M7PtzCtrlInfo ptzCtrlInfo);
    public static native String getIPAddress(final String domain);

    public static String getStreamUrl(M7CameraInfo cameraInfo) {
        if (cameraInfo == null) {
            return "";
        }

        if (cameraInfo.getModel() == M7CameraInfo.M7_TYPE_RALVAZO) {
            String liveChannel = String.format(Locale.US, "rtsp://%s:%d", cameraInfo.getIp(), cameraInfo.getRtsp());
            if (cameraInfo.getChannel() > 0 && cameraInfo.getChannel() <= 3) {
                String specifyChannel = String.format(Locale.US, "/ch=%d", cameraInfo.getChannel());
                liveChannel += specifyChannel;
            }
            // Type 1 adds the /sl=1 suffix; any other type leaves the address as it is.
            if (cameraInfo.getType() == 1) {
                liveChannel += "/sl=1";
            }
            return liveChannel;
        }
        else if (cameraInfo.getModel() == M7CameraInfo.M7_TYPE_RALVAZO_HD) {
            String liveChannel = String.format(Locale.US, "rtsp://%s:%d", cameraInfo.getIp(), cameraInfo.getRtsp());
            if (cameraInfo.getChannel() > 0 && cameraInfo.getChannel() <= 3) {
                String specifyChannel = String.format(Locale.US, "/tcp/av%d", cameraInfo.getChannel());
                liveChannel += specifyChannel;
            } else {
                // HD models fall back to av0 when the channel is outside 1..3, so channel 0 with
                // type 0 ends the path in /tcp/av0_0.
                liveChannel += "/tcp/av0";
            }
            if (cameraInfo.getType() == 1) {
                liveChannel += "_1";
            } else {
                liveChannel += "_0";
            }
            return liveChannel;
        }
        return cameraInfo.getIp();
    }
}
