/*
 * Wraps a server JSON reply shaped as a result object plus a data object. parse reads the stream,
 * fills result through M7Result.fromJSONObject, and keeps data only when result.success is true.
 * The Get methods read user fields from data and fall back to "" or 0 when data is null, a key is
 * absent or a value cannot be read. The Set methods create data on first use and overwrite one key
 * each, so a caller can assemble a user record without parsing.
 */
package com.ralvazo.m7.data;

import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class M7JsonData implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String KEY_USER_ID = "uid";
    public static final String KEY_USER_PWD = "pwd";
    public static final String KEY_USER_NAME = "name";
    public static final String KEY_USER_APP_FLAG = "app_flag";
    public static final String KEY_USER_CVR= "cvr";
    public static final String KEY_CAMERAS = "cameras";
    public static final String KEY_ALERTS = "alerts";


    public JSONObject data = null;
	public M7Result result = new M7Result();

    /**
     * True when the uid key holds a non-empty string, as judged by StringUtils.isEmpty; false when
     * data is null.
     */
    public Boolean IsValid()
    {

        return !StringUtils.isEmpty(GetUserId());
    }

    /**
     * Only a cvr value of exactly 1 counts; 0, 2 or a missing key all give false.
     */
    public Boolean IsCVRPaid()
    {

        return GetUserCVR() ==1;
    }


    public String GetUserId(){

        if(this.data == null)return "";
        try {
            // Checking has first means a missing uid returns "" without an exception or a printed
            // stack trace.
            if(this.data.has(KEY_USER_ID))
                return this.data.getString(KEY_USER_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int GetUserCVR(){

        if(this.data == null)return 0;
        try {
            // getInt throws JSONException for a value it cannot read as a number; that is caught
            // and turned into 0.
            if(this.data.has(KEY_USER_CVR))
                return this.data.getInt(KEY_USER_CVR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int GetUserAppFlag(){

        if(this.data == null)return 0;
        try {
            if(this.data.has(KEY_USER_APP_FLAG))
                return this.data.getInt(KEY_USER_APP_FLAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String GetUserPwd(){

        if(this.data == null)return "";
        try {
            if(this.data.has(KEY_USER_PWD))
                return this.data.getString(KEY_USER_PWD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetUserName(){

        if(this.data == null)return "";
        String s = "";
        try {
            // Unlike GetUserId, there is no has check, so a missing name raises JSONException,
            // prints its stack trace and returns "".
            s = this.data.getString(KEY_USER_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public String GetString(String key){

        if(this.data == null)return "";
        String s = "";
        try {
            s = this.data.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }


    public void SetUserId(String value){

        try {
            // Lazy creation lets each setter work on a fresh instance or after a parse that left
            // data null.
            if(this.data == null){
                this.data = new JSONObject();
            }
            this.data.put(KEY_USER_ID,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void SetUserCVR(int value){

        try {
            if(this.data == null){
                this.data = new JSONObject();
            }
            this.data.put(KEY_USER_CVR,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void SetUserAppFlag(int value){

        try {
            if(this.data == null){
                this.data = new JSONObject();
            }
            this.data.put(KEY_USER_APP_FLAG,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void SetUserPwd(String value){

        try {
            if(this.data == null){
                this.data = new JSONObject();
            }
            this.data.put(KEY_USER_PWD,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void SetUserName(String value){
        try {
            if(this.data == null){
                this.data = new JSONObject();
            }
            this.data.put(KEY_USER_NAME,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public static M7JsonData parse(InputStream inputStream) throws AppException, IOException {
        M7JsonData data = new M7JsonData();
        data.data = null;
        try {
        	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
            StringBuffer buffer = new StringBuffer();
            
            String line = "";
            // Lines are re-joined with "\n" because readLine strips line terminators; the whole
            // body is buffered before parsing.
            while ((line = in.readLine()) != null){
              buffer.append(line);
              buffer.append("\n");
            }	  
            M7Common.M7Debug("M7JsonData",buffer.toString());
            
            // Malformed text or a missing "result" object throws JSONException, which is rethrown
            // as AppException.json.
            JSONObject object = new JSONObject(buffer.toString());
            data.result = M7Result.fromJSONObject(object.getJSONObject("result"));
            // When success is false, data stays null, so callers read result.message and every
            // getter returns its default.
            if(data.result.success){
                data.data = object.getJSONObject("data");
            }
		} catch (JSONException e) {
			throw AppException.json(e);
		}
        finally{
        	// Closes the caller's stream on every path; a close error is only printed, so it
        	// cannot replace the parse result or exception.
        	try{
        		inputStream.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
        }
        return data;
	}
}
