/*
 * Passes in-app events between components over Android broadcasts: sendBroadcast posts an
 * EventAction intent carrying an EventType and one optional extra, and an instance registered with
 * registerReceiver hands each received intent to its listener. A component must register before
 * events are sent if it is to receive them, and unregister with the same Context when done.
 */
package com.ralvazo.m7.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.Serializable;

public class M7Event extends BroadcastReceiver {
	public static final String EventAction = "com.m7.ui.action.m7event";
	public static final String AlertAction = "com.m7.ui.action.m7alert";
	public enum EventType {
		snapshot,
		audio,
		reload, //reload camera list
		update,
        p2pip
	}
	
	/**
	 * Set at registration; onReceive does nothing while it is null.
	 */
	private M7EventListener _listener;
	public interface M7EventListener {
		void onReceive(Context context, Intent i);
	}
	public M7Event() {
		super();
	}
	
	public void registerReceiver(Context ctx, M7EventListener listener) {
		_listener = listener;
		IntentFilter f = new IntentFilter();
		f.addAction(M7Event.EventAction);
		registerPrivate(ctx, this, f);
	}

	/**
	 * Registers a receiver of the app's own broadcasts, not exported: only the app itself can
	 * deliver them (before Android 13, through the manifest's signature permission).
	 */
	public static void registerPrivate(Context ctx, BroadcastReceiver receiver, IntentFilter f) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(receiver, f, ctx.getPackageName() + ".permission.M7EVENT", null);
	}
	
	public void unregisterReceiver(Context ctx) {
		ctx.unregisterReceiver(this);
	}
		
	public static void sendBroadcast(Context ctx, EventType type) {
		sendBroadcast(ctx, type, null, null);
	}
	/**
	 * setPackage confines delivery to this app's package; the extra is added only when key is
	 * non-null and non-empty, and the enum travels as a Serializable under eventType.
	 */
	public static void sendBroadcast(Context ctx, EventType type, String key, Serializable value) {
		Intent i = new Intent(M7Event.EventAction);
        i.setPackage("com.ralvazo.m7");
		i.putExtra("eventType", type);
		if(key != null && !key.isEmpty())
			i.putExtra(key, value);
		ctx.sendBroadcast(i);
	}
	//receiver
	@Override
	public void onReceive(Context context, Intent intent) {
		if(_listener != null){
			_listener.onReceive(context, intent);
		}
	}
}
