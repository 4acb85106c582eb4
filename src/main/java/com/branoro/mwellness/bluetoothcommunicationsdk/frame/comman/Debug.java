/*
 * Thin wrapper over android.util.Log that writes every message at info level under one TAG, and
 * only while ifDebug is true. The overloads all funnel into out(String) or out(Object), which log
 * a null message as the text "null". The array overload logs one line per element, prefixed with
 * its index, e.g. "array0: a".
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

import android.util.Log;

public class Debug {
	private static boolean ifDebug = true;
	public static String TAG  = "MIDEA BLUETOOTH";
	public static void out(int msg){
		if (ifDebug) {
			out(String.valueOf(msg));
		}
	}
	public static void out(Object msg){
		if (ifDebug) {
			if (msg==null) {
				msg = "null";
			}
			Log.i(TAG, msg.toString());
		}
	}
	public static void out(Object objectClass,Object msg){
		if (ifDebug) {
			out(objectClass.getClass().getName()+"====>"+msg.toString());
		}
	}
	
	public static void out(String msg){
		if (ifDebug) {
			if (msg==null) {
				msg = "null";
			}
			Log.i(TAG, msg);
		}
		
	}
	public static void out(String[] msg){
		if (ifDebug) {
			int index = 0;
			for (String string : msg) {
				out("array"+index+": "+string);
				index++;
			}
		}
	}
	public static void outErr(Object msg){
		out("■■■■■■■■■■"+msg);
	}
	public static void out(Class clazz,int msg){
		out(clazz.getName()+"|"+msg);
	}
}
