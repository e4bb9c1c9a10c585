/*
 * Holds one alert notification: camera id and name, alert id, channel, snapshot and recording
 * URLs, and the alert time. The time is stored as epoch milliseconds, set either directly or by
 * parsing a UTC text stamp. The two display methods render it as an hour, or as hour and minute,
 * in the device's default time zone. isVideo reports whether recordUrl is non-empty.
 */
package com.ralvazo.m7.data;

import android.content.Context;

import com.ralvazo.m7.common.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class M7NotificationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String camId;
	private String camName;
	private String alertId;
	private int channel;
	private long alertTime;
	/**
	 * Raw text passed to setAlertTime(String); the long overload leaves it unchanged.
	 */
	private String alertTimeStr;
	private String snapUrl;
	private String recordUrl;

	public M7NotificationInfo copy(){
		M7NotificationInfo notifyInfo = new M7NotificationInfo();

		notifyInfo.camId = this.camId;
		notifyInfo.camName = this.camName;
		notifyInfo.alertId = this.alertId;
		notifyInfo.channel = this.channel;
		notifyInfo.alertTime = this.alertTime;
		notifyInfo.snapUrl = this.snapUrl;

		return notifyInfo;
	}

	public String getCamId() {
		return camId;
	}
	public void setCamId(String camId) {
		this.camId = camId;
	}
	public String getCamName() {
		return camName;
	}
	public void setCamName(String camName) {
		this.camName = camName;
	}
	public String getAlertId() {
		return alertId;
	}
	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}
	
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public long getAlertTime() {
		return alertTime;
	}
	public String getAlertTimeStr() {
		return alertTimeStr;
	}
	public String getAlertHourLocal(Context context){

		// The pattern "h a" in Locale.US gives, for example, "1 PM" for 13:05 local time, using
		// the device's default zone.
		SimpleDateFormat df = new SimpleDateFormat("h a", Locale.US);
		df.setTimeZone(TimeZone.getDefault());
		long localTime = alertTime;
		// A zero or negative time is treated as unset and replaced by the current time.
		if(localTime <=0){
			localTime = System.currentTimeMillis();
		}else{
			try {            
				Date d=new Date(localTime); 	             
				localTime = d.getTime();
			} catch (Exception e) {
				return df.format(System.currentTimeMillis());
			}
		}
		return df.format(localTime);
	}

	public String getAlertTimeLocale(Context context){

		// Same rules as getAlertHourLocal but with minutes, for example "1:05 PM".
		SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.US);
		df.setTimeZone(TimeZone.getDefault());
		long localTime = alertTime;
		if(localTime <=0){
			localTime = System.currentTimeMillis();
		}else{
			try {            
				Date d=new Date(localTime); 	             
				localTime = d.getTime();
			} catch (Exception e) {
				return df.format(System.currentTimeMillis());
			}
		}
		return df.format(localTime);
	}
	
	public void setAlertTime(long alertTime) {
		this.alertTime = alertTime;
	}
	/*
	 * alertTime is UTC time format: MM/dd/yyyy HH:mm:ss
	 */
	public void setAlertTime(String alertTime) {
		this.alertTimeStr = alertTime;
		
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		// TimeZone.getTimeZone resolves this ID to GMT, so the text is read as UTC before being
		// stored as epoch milliseconds.
		df.setTimeZone(TimeZone.getTimeZone("GMT00:00"));
		try {         
			Date d=df.parse(alertTime);	             
			this.alertTime = d.getTime();
		} catch (ParseException e) {
			// Unparseable text sets the time to now, while alertTimeStr keeps the original text.
			e.printStackTrace();
			this.alertTime = System.currentTimeMillis();
		}
	}
	public String getSnapUrl() {
		return snapUrl;
	}
	public void setSnapUrl(String snapUrl) {
		this.snapUrl = snapUrl;
	}
	public String getRecordUrl() {
		return recordUrl;
	}
	public void setRecordUrl(String recordUrl) {
		this.recordUrl = recordUrl;
	}

	public boolean isVideo(){
		return  !StringUtils.isEmpty(this.recordUrl);
	}
}
