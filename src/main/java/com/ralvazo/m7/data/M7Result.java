/*
 * Represents the success flag and message from a server reply, built either from an already-parsed
 * JSON object or by reading a whole stream.
 */
package com.ralvazo.m7.data;

import com.ralvazo.m7.app.AppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class M7Result implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Boolean success = false;
	public String message = "";

	public static M7Result fromJSONObject(JSONObject obj) throws JSONException{
		M7Result result = new M7Result();
		
		// isNull is true for both a missing key and JSON null, so message becomes "" in either
		// case; a missing success key throws JSONException.
		result.message = obj.isNull("message")?"":obj.getString("message");
		result.success = obj.getBoolean("success");
		
		return result;
	}
	
	public static M7Result parse(InputStream inputStream) throws IOException,AppException {
        M7Result result = new M7Result();
        try {
        	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
            StringBuffer buffer = new StringBuffer();
            
            String line = "";
            while ((line = in.readLine()) != null){
              buffer.append(line);
              buffer.append("\n");
            }	  
            
            // Reads success and message at the top level of the body, not under a nested result
            // object.
            JSONObject object = new JSONObject(buffer.toString());
            result.message = object.isNull("message")?"":object.getString("message");
            result.success = object.getBoolean("success");
		} catch (JSONException e) {
			throw AppException.json(e);
		}
        finally{
        	// The stream is closed on every path; unlike M7JsonData.parse, a close failure
        	// propagates as IOException.
        	inputStream.close();
        }
        return result;
	}
	
}
