/*
 * Shared helpers for the app's UI and resources: a debug logger gated by a constant flag, modal
 * dialogs and toasts that all carry the app name as title, and readers for assets and string
 * resources through AppContext's resources. It also holds device-type, parameter and
 * acknowledgement codes. The methods are static and keep no state between calls.
 */
package com.ralvazo.m7.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class M7Common {
	/**
	 * Compile-time constant; while it is false, M7Debug calls log nothing.
	 */
	private static final boolean debug_log = false;
	
	public static final int PARAM_3511_SYSINFO = 0x0090; //system information
	public static final int DEV_TYPE_NT3511H = 0x54530600;
	public static final int DEV_TYPE_HI3518A = 0x54531200;
	public static final int DEV_TYPE_HI3516C = 0x54531100;
	public static final int DEV_TYPE_HI3516 = 0x54530D00;
	public static final int DEV_TYPE_HI3515 = 0x54530B00;

	public static final int ACK_SUCCESS = 0x00;
	public static final int ACK_ERROR_PWD = 0x02; //wrong password
	public static final int ACK_ERROR_NAME = 0x01; //wrong userName
	
	/**
	 * Writes to logcat at debug level only when debug_log is true, so callers can leave debug
	 * calls in place.
	 */
	public static void M7Debug(String tag, String message) {
		if (debug_log) {
			Log.d(tag, message);
		}
	}
    /*
    Global show msg dialog
     */
	public static void ShowMsg(Context ctx, String msg) {
		// Needs a Context that can show a window, such as an Activity; the single OK button only
		// closes the dialog.
		new AlertDialog.Builder(ctx).setTitle(R.string.app_name)
		        .setMessage(msg)
		        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();	
	}

    /*
    show confirm dialog
     */
    public static void ShowConfirm(Context ctx, String msg, DialogInterface.OnClickListener ok_listener) {
        // ok_listener runs on yes; no only dismisses the dialog, so the caller gets no callback
        // for it.
        new AlertDialog.Builder(ctx)
            .setTitle(R.string.app_name)
            .setMessage(msg)
            .setPositiveButton(android.R.string.yes, ok_listener)
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }

    public static void ShowToastLong(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}	
	public static void ShowToastShort(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}	
	
	/**
	 * Reads a text asset as UTF-8 and joins its lines with a newline, with none after the last
	 * line: a file holding a, newline, b, newline gives a, newline, b, and an empty file gives an
	 * empty string. Any IOException, including a missing asset, returns defValue.
	 */
	public static String readAsset(String assetName, String defValue) {
		try {
			InputStream is = AppContext.getAppResources().getAssets().open(assetName);
		    BufferedReader in	= 
		    	new BufferedReader(new InputStreamReader(is, "UTF8"));
		    StringBuilder str = new StringBuilder();
		    String line = in.readLine();
		    if(line != null) {
		    	str.append(line);    
		        while ((line = in.readLine()) != null) {
		        	str.append('\n');
		        	str.append(line);
		        }
		    }
		    in.close();
		    is.close();
		    return str.toString();
		} catch(IOException e) {
			return defValue;  
		}		
	}
	
	public static String readString(int nResID) {
		return AppContext.getAppResources().getString(nResID);
	}
}
