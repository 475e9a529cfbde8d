/*
 * Reads the SIM operator code and the active connection from Android system services and turns
 * them into simple values: mobile country and network codes, a carrier check, connection flags and
 * an integer network type. The carrier check is built on the two code readers. The type lookup
 * maps the active network onto the fixed name-to-number table filled in the static block.
 */
package com.welrarel.audio2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;

public class NetworkUtils {
	/**
	 * Name-to-code table read by getNetworkType; only the UNKNOWN, WLAN, WCDMA, EDGE_GPRS, GPRS
	 * and CDMA2000 entries are looked up in this class.
	 */
	private static HashMap<String, Integer> networkTypeCodes = new HashMap<String, Integer>();
	static {
		networkTypeCodes.put("UNKNOWN", 0);
		networkTypeCodes.put("CSD"		, 1);
		networkTypeCodes.put("WCDMA"	, 2);
		networkTypeCodes.put("LAN"		, 3);
		networkTypeCodes.put("CDMA2000"	, 4);
		networkTypeCodes.put("GPRS"		, 5);
		networkTypeCodes.put("HSCSD"	, 6);
		networkTypeCodes.put("EDGE_GPRS", 7);
		networkTypeCodes.put("WLAN"		, 8);
		networkTypeCodes.put("Bluetooth", 9);
		networkTypeCodes.put("Virtual"	, 10);
		networkTypeCodes.put("VirtualVPN", 11);
		networkTypeCodes.put("WCDMACSD"	, 12);
	}
	public NetworkUtils() {}
	
	/**
	 * Returns the first three characters of the SIM operator code, or "0" when it has fewer than
	 * three. An operator starting with "eti" maps to "424" instead.
	 */
	public static String getMcc(TelephonyManager tm) {
		String mcc = "0";
		String networkOperator = tm.getSimOperator();
		Logger.log("MCC- " + networkOperator);
		if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
			if(networkOperator.startsWith("eti"))
				mcc = "424";
			else
				mcc = networkOperator.substring(0, 3);
		}
		return mcc;
	}
	
	public static String getMnc(TelephonyManager tm) {
		String mnc = "0";
		String networkOperator = tm.getSimOperator();
		Logger.log("MNC- " + networkOperator);
		// The network code is everything after the first three characters, so at least four are
		// needed; "42403" gives "03" and "4243" gives "3".
		if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 4) {
			if(networkOperator.startsWith("eti"))
				mnc = "02";
			else
				mnc = networkOperator.substring(3);
		}
		return mnc;
	}
	
	public static boolean isTargetCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mcc = getMcc(tm);
		String mnc = getMnc(tm);
		
		// Both spellings of the network code are accepted, so a SIM operator of "42403" passes.
		// One starting with "eti" gives mnc "02" and fails.
		return mcc.equals("424") && (mnc.equals("03") || mnc.equals("3"));
	}
	
	public static boolean isNetworkConnected(ConnectivityManager cManager) {
		NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();
		// A network that is still connecting counts as connected here, unlike isWifiConnected,
		// which needs a finished Wi-Fi connection.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) return false;
		
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return info.isConnected();
		}
		return false;
	}

	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			Logger.log("network info is null");
			return networkTypeCodes.get("UNKNOWN");
		}
		
		int subType = info.getSubtype();
		int netType = info.getType();
		
		Logger.log("net sub type: " + subType);
		Logger.log("net type: " + netType);
		
		// A Wi-Fi network that is only connecting falls through every branch and is reported as
		// UNKNOWN.
		if (netType == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
		    return networkTypeCodes.get("WLAN");
		}
		else if (netType == ConnectivityManager.TYPE_MOBILE &&
		          (subType == TelephonyManager.NETWORK_TYPE_UMTS         // (3)
		            || subType == TelephonyManager.NETWORK_TYPE_HSDPA    // (8)
		            || subType == TelephonyManager.NETWORK_TYPE_HSUPA    // (9)
		            || subType == TelephonyManager.NETWORK_TYPE_HSPA    // (10)
					|| subType == TelephonyManager.NETWORK_TYPE_HSPAP    // (15)
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB // (13)
					&& subType == TelephonyManager.NETWORK_TYPE_LTE) 
		            ) 
		          && info.isConnected()) { // handling UMTS networks
		    // UMTS, the HSPA variants and LTE all map to the WCDMA code; LTE is accepted only on
		    // API level 11 and later.
		    return networkTypeCodes.get("WCDMA");
		}
		else if (netType == ConnectivityManager.TYPE_MOBILE 
				&& subType == TelephonyManager.NETWORK_TYPE_EDGE && info.isConnected()) { // handling 2.5G networks
			 return networkTypeCodes.get("EDGE_GPRS");
		}
		else if (netType == ConnectivityManager.TYPE_MOBILE 
				&& subType == TelephonyManager.NETWORK_TYPE_GPRS && info.isConnected()) { // handling 2.5G networks
			 return networkTypeCodes.get("GPRS");
		}
		else if (netType == ConnectivityManager.TYPE_MOBILE 
				&& subType == TelephonyManager.NETWORK_TYPE_CDMA 
				&& info.isConnected()) { // handling CDMA
			 return networkTypeCodes.get("CDMA2000");
		}
		else {
			// Any other mobile subtype, any other network type, and any connection that is not yet
			// established get the UNKNOWN code.
			return networkTypeCodes.get("UNKNOWN");
		}
		
	}

}
