/*
 * Builds JSON reply objects with the keys code, method, message and data. The static factories
 * each create a fresh Res and convert it, differing only in the code they pick: returnSuccess and
 * returnError use 200 and 400, while sendSuccess and sendError use 0 and -1. Error variants carry
 * a message with null data; success variants carry data with a null message.
 */
package com.brisaren.uniapp.plugin.mogu.utils;

import com.alibaba.fastjson.JSONObject;

public class Res {
    private int code;
    private Object data;
    private String method;
    private String message;

    public Res(int code, String method, String message, Object data) {
        this.method = method;
        this.message = message;
        this.code = code;
        this.data = data;
    }
    
    private JSONObject toJSONObject() {
    	JSONObject jsonObject = new JSONObject();
	    try {
	    	// If any put fails, the inner catch stores the exception's message under data in place
	    	// of the payload.
	    	try {
				jsonObject.put("code", code);
		    	jsonObject.put("method", method);
		    	jsonObject.put("message", message);
				jsonObject.put("data", data);
				
			} catch (Exception e) {
				jsonObject.put("data", e.getMessage());
			}
		} catch (Throwable e) {
			// any further failure still yields the partially filled object
		}
	    return jsonObject;
    }

    public static JSONObject returnSuccess(String method, Object data) {
    	// Null data becomes true, so returnSuccess("x", null) yields data true; sendSuccess keeps
    	// null.
    	if (data == null) data = true;
        Res res = new Res(200, method, null, data);
        return res.toJSONObject();
    }

    public static JSONObject returnError(String method, String message) {
        Res res = new Res(400, method, message, null);
        return res.toJSONObject();
    }

    public static JSONObject returnError(String method, Throwable exception) {
        Res res = new Res(400, method, getExceptionMessage(exception), null);
        return res.toJSONObject();
    }
    
    public static JSONObject sendSuccess(String method, Object data) {
    	Res res = new Res(0, method, null, data);
        return res.toJSONObject();
    }
    
    public static JSONObject sendError(String method, String message) {
    	Res res = new Res(-1, method, message, null);
        return res.toJSONObject();
    }
    
    public static JSONObject sendError(String method, Throwable exception) {
    	Res res = new Res(-1, method, getExceptionMessage(exception), null);
        return res.toJSONObject();
    }
    
    /**
     * Falls back to toString when the message is null or empty, so a bare NullPointerException
     * gives "java.lang.NullPointerException"; a null argument throws here.
     */
    private static String getExceptionMessage(final Throwable exception) {
    	String exStr = exception.getMessage();
        if(exStr == null || exStr.isEmpty()) {
        	exStr = exception.toString();
        }
        return exStr;
    }
}
