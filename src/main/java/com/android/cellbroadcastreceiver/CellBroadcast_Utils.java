/*
 * Static helpers that decide which cell broadcast settings and defaults apply to each SIM slot,
 * based on country, SIM operator code, device profile strings and resource switches. Per-slot SIM
 * country, network country and operator code are cached in two-element static arrays, persisted to
 * default shared preferences and reloaded lazily the first time mReady is still empty. getCountry
 * resolves a country and persists the slot data whenever the result changes, and SetDefault then
 * writes alert defaults through CB_SubscriptionManager. The locale, carrier and brand strings come
 * from resource strings first, or else from an XML device profile read once through LoadCDA.
 */
package com.android.cellbroadcastreceiver;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.CarrierConfigManager;
import android.telephony.CellBroadcastMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CellBroadcast_Utils {
    /**
     * Log tag shared by every message in this class, except one reflection log in
     * setNavigationBarColor that uses its own tag.
     */
    private static final String TAG = "CellBroadcast_Utils";

    /**
     * True when the platform system property begins with MT in either case; the context argument
     * is not read.
     */
    static boolean isMediatekPlatform(Context context) {
        boolean  bRet = false;
        
        // SystemProperties.get without a default yields an empty string for an unset key, so the
        // startsWith checks then fail and the result stays false.
        String prop = SystemProperties.get("ro.mediatek.platform");
        if ((prop != null) && (prop.startsWith("MT") || prop.startsWith("mt"))) {
            bRet = true; 
        }
        return bRet;
    }

    /**
     * Compares the profile brand string for an exact, case-sensitive match; reading it may trigger
     * the lazy data load in GetCDABrandString.
     */
    static boolean isNokiaCustomized(Context context) {
        if ("NOKIA".equals(GetCDABrandString(context))) {
            return true;
        } else {
            return false;
        }
    }
    /***** CDA Setting Item Start ************************/
    static boolean CustDisableCBFunc(Context context) {
        // Resource switch that turns cell broadcast off for this build; it is read from the
        // default resources, not per subscription.
        return context.getResources().getBoolean(R.bool.cust_disable_cb);
    }

    static String getCustCBType(Context context) {
        // The configured broadcast type string; isCustTypeCMAS and isCustTypeETWS compare it
        // exactly, so any other value, including empty, matches neither.
        return context.getResources().getString(R.string.cust_cb_type);
    }

    static boolean isCustTypeCMAS(Context context) {
        return "CMAS".equals(getCustCBType(context));
    }

    static boolean isCustTypeETWS(Context context) {
        return "ETWS".equals(getCustCBType(context));
    }

    /**
     * Reads the extra channel list string from the carrier config of the given subscription. It
     * returns an empty string when the config service or bundle is missing, but null when the
     * bundle exists without the key.
     */
    static String getCustAddChannel(Context context, int sub) {
        String methodName = "getCustAddChannel()";
        String key = "cust_cb_add_channel";
        String channels = "";
        CarrierConfigManager configManager = (CarrierConfigManager) context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
        PersistableBundle carrierConfig;
        if (configManager != null) {
            carrierConfig = configManager.getConfigForSubId(sub);
            if (carrierConfig != null) {
                channels = carrierConfig.getString(key);
                if (channels != null) {
                    Log.d(TAG, methodName + " -- value for " + key + " in carrierConfig of subId " + sub + ": " + channels);
                } else {
                    Log.d(TAG, methodName + " -- no value for " + key + " in carrierConfig of subId " + sub);
                }
            } else {
                Log.d(TAG, methodName + " -- no carrierConfig of subId " + sub);
            }
        }
        return channels;
    }
    /**************** CDA Setting Item End ************************/
    
    static int getSubId(int phoneId) {
        // 0xFFFF is the sentinel returned when no subscription is mapped to the slot.
        int iSubId = 0XFFFF;
        // Only the first subscription ID of the slot is used.
        int subId [] = SubscriptionManager.getSubId(phoneId);
        
        if(subId == null) {
            iSubId = 0XFFFF;
        } else {
            try {
                // An empty array throws here; the exception is logged and the sentinel 0xFFFF is
                // kept.
                iSubId = subId [0];
            } catch(Exception e){
                Log.w(TAG, "get subId failed!", e);
            }
        }
        return iSubId;
    }
/**
 * Converts a subscription ID to its phone ID so that the slot-based check can be reused.
 */
public static boolean enableTW_reqBySubID(Context context, int iSubId){
	return enableTW_req(context, SubscriptionManager.getPhoneId(iSubId));
}

    /**
     * Decides whether the Taiwan alert rules apply to a slot. A non-empty cust_country resource
     * decides on its own: "tw" gives true and any other value gives false. Only an empty resource
     * falls through to the locale string, the resolved country and the SIM country ISO.
     */
    public static boolean enableTW_req(Context context, int phoneId) {
		
		String countryFromCarrierConfig = context.getResources().getString(R.string.cust_country);
        // Example: cust_country "tw" returns true at once; cust_country "in" fails here and
        // returns false on the next check without reading any telephony data.
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && countryFromCarrierConfig.equals("tw")) {
            return true;
        }
		
		// The second clause repeats the isEmpty test, so any non-empty value that is not "tw"
		// lands here.
		if(!TextUtils.isEmpty(countryFromCarrierConfig) && !countryFromCarrierConfig.equals("")) {
           return false; 
		}
		boolean bTWReq = false;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country query needs a subscription ID, while getCountry takes the slot index.
		int subId = getSubId(phoneId);
		String strCountry = GetCDALocaleString(context);
		// Any one of the three sources is enough; getCountry may itself load cached data and
		// persist a new country as a side effect.
		if ("TAIWAN, REPUBLIC OF CHINA".equals(strCountry)|| "tw".equals(getCountry(context,phoneId)) || "tw".equals(tm.getSimCountryIso(subId))) {
        bTWReq = true;
        }
		
		// MediaTek: without SIM/network country, fall back to the operator MCC-MNC properties
		if( getCountry(context,phoneId).isEmpty() && tm.getSimCountryIso(subId).isEmpty() 
			&& isMediatekPlatform(context)) {
    
			   // A value such as "46601" starts with 466 and sets the flag; slot 0's property is
			   // checked before slot 1's.
			   if( SystemProperties.get("persist.sys.optr_mccmnc0") != null && SystemProperties.get("persist.sys.optr_mccmnc0").startsWith("466")) {
			   	  bTWReq = true;
				  Log.d(TAG, "persist.sys.optr_mccmnc0 = " + SystemProperties.get("persist.sys.optr_mccmnc0"));
			   }
			   else if( SystemProperties.get("persist.sys.optr_mccmnc1") != null && SystemProperties.get("persist.sys.optr_mccmnc1").startsWith("466")) {
				  bTWReq = true;
				  Log.d(TAG, "persist.sys.optr_mccmnc1 = " + SystemProperties.get("persist.sys.optr_mccmnc1"));
			   }
			    else {
                  Log.d(TAG, "persist.sys.optr_mccmnc is null!");
				  Log.d(TAG, "persist.sys.optr_mccmnc0 = " + SystemProperties.get("persist.sys.optr_mccmnc0"));
				  Log.d(TAG, "persist.sys.optr_mccmnc1 = " + SystemProperties.get("persist.sys.optr_mccmnc1"));
			   }
  
		}
	return bTWReq;
        
    }
	
/**
 * Same decision as the other country checks but for "nl". This one takes a subscription ID
 * directly, uses it for the SIM ISO and converts it to a phone ID only for getCountry.
 */
public static boolean enableNL_req(Context context, int iSubId) {

        String countryFromCarrierConfig = context.getResources().getString(R.string.cust_country);
        // A non-empty cust_country decides the result: "nl" gives true and anything else gives
        // false below.
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && countryFromCarrierConfig.equals("nl")) {
            return true;
        }
		
	    if(!TextUtils.isEmpty(countryFromCarrierConfig) && !countryFromCarrierConfig.equals("")) {
           return false;
        }
        
		boolean bNLReq = false; 

                int phoneId = SubscriptionManager.getPhoneId(iSubId);
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if ("nl".equals(getCountry(context,phoneId)) || "nl".equals(tm.getSimCountryIso(iSubId))) {
                bNLReq = true;
                }
	    return bNLReq;
}
public static boolean enableIL_reqBySubID(Context context, int iSubId){
	return enableIL_req(context, SubscriptionManager.getPhoneId(iSubId));
}
	/**
	 * Slot-based check for "il". A non-empty cust_country is decisive; otherwise the resolved
	 * country or the SIM country ISO must be "il".
	 */
	public static boolean enableIL_req(Context context, int phoneId) {

        String countryFromCarrierConfig = context.getResources().getString(R.string.cust_country);
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && countryFromCarrierConfig.equals("il")) {
            return true;
        }
		
	    if(!TextUtils.isEmpty(countryFromCarrierConfig) && !countryFromCarrierConfig.equals("")) {
           return false;
        }
		
		boolean bILReq = false; 
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int subId = getSubId(phoneId);
        if ("il".equals(getCountry(context,phoneId)) || "il".equals(tm.getSimCountryIso(subId))) {
                bILReq = true;
        }
	    return bILReq;
}

public static boolean enableRO_reqBySubID(Context context, int iSubId){
    return enableRO_req(context, SubscriptionManager.getPhoneId(iSubId));
}
    /**
     * Slot-based check for "ro", with the same precedence: cust_country first, then the resolved
     * country or the SIM ISO.
     */
    public static boolean enableRO_req(Context context, int phoneId) {

        String countryFromCarrierConfig = context.getResources().getString(R.string.cust_country);
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && countryFromCarrierConfig.equals("ro")) {
            return true;
        }
        
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && !countryFromCarrierConfig.equals("")) {
           return false;
        }
        
        boolean bROReq = false; 
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int subId = getSubId(phoneId);
        if ("ro".equals(getCountry(context,phoneId)) || "ro".equals(tm.getSimCountryIso(subId))) {
            bROReq = true;
        }
        return bROReq;
}

public static boolean enableKR_reqBySubID(Context context, int iSubId){
    return enableKR_req(context, SubscriptionManager.getPhoneId(iSubId));
}
    /**
     * Slot-based check for "kr", with the same precedence: cust_country first, then the resolved
     * country or the SIM ISO.
     */
    public static boolean enableKR_req(Context context, int phoneId) {

        String countryFromCarrierConfig = context.getResources().getString(R.string.cust_country);
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && countryFromCarrierConfig.equals("kr")) {
            return true;
        }
        
        if(!TextUtils.isEmpty(countryFromCarrierConfig) && !countryFromCarrierConfig.equals("")) {
           return false;
        }
        
        boolean bKRReq = false; 
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int subId = getSubId(phoneId);
        if ("kr".equals(getCountry(context,phoneId)) || "kr".equals(tm.getSimCountryIso(subId))) {
            bKRReq = true;
        }
        return bKRReq;
}
public static boolean enableATT_reqBySubID(Context context, int iSubId){
	return enableATT_req(context, SubscriptionManager.getPhoneId(iSubId));
}
/**
 * True when the feature resource switch is on, or when the cached operator code for the slot
 * equals one of eight fixed MCC-MNC strings.
 */
public static boolean enableATT_req(Context context, int phoneId) {
    
    boolean bRet = false;

    try {
		// The cached value comes from updateInfo or from persisted preferences, not from a fresh
		// telephony query; a phoneId outside 0..1 throws here, is caught below and gives false.
		String mccMncFromSim = mSimOperatorCode[phoneId];
		
		if (context.getResources().getBoolean(R.bool.enable_att_feature)) {
	            return true; /* AT&T Feature*/
	      }
		
        Log.d(TAG, "mccMncFromSim: " + mccMncFromSim + " ,sPhoneId=" + phoneId);
	    // An empty cached code means no operator data has been seen for this slot yet, so the list
	    // is skipped.
	    if (mccMncFromSim != null && mccMncFromSim.length() > 0) {
	        // AT&T MCC-MNC codes
	        if( mccMncFromSim.equals("310090") ||
	            mccMncFromSim.equals("310150") ||
	            mccMncFromSim.equals("310380") ||
	            mccMncFromSim.equals("310410") ||
	            mccMncFromSim.equals("310560") ||
	            mccMncFromSim.equals("310680") ||
	            mccMncFromSim.equals("310980") ||
                mccMncFromSim.equals("310990")) {
	            Log.d(TAG, "SIM is AT&T");
	            bRet =  true;
	        }
	    }
    } catch(Exception e){
        Log.w(TAG, "get mmcmnc failed! phoneId="+phoneId, e);
    }
    return bRet;
}

/**
 * The ON/OFF resource switch wins. Otherwise the UI is shown only for the India locale string or
 * when the resolved country or SIM country ISO is "in".
 */
public static boolean shouldShowCBOnOffUI(Context context, int iSubId){

	    if (context.getResources().getBoolean(R.bool.is_EnableCB_UI)) {
            return true; /* ON/OFF UI Gen switch*/
	    }
		
	    boolean bOnOffUI = false;

	    int phoneId = SubscriptionManager.getPhoneId(iSubId);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
	    String strCountry = GetCDALocaleString(context);
	    // Note that getSimCountryIso is given the subscription ID while getCountry gets the
	    // derived phone ID.
	    if ("INDIA".equals(strCountry)|| "in".equals(getCountry(context,phoneId)) || "in".equals(tm.getSimCountryIso(iSubId))) {
	        bOnOffUI = true;
	    }; 
	    
	    return bOnOffUI;
	}
/**
 * Precedence: the simple UI resource switch, then the brand check, which forces false, then the
 * Korea locale string or the fixed SKU ID value.
 */
public static boolean isSimpleUI(Context context){

	    if (context.getResources().getBoolean(R.bool.is_Simple_UI)) {
            return true; /* Simple UI Gen switch*/
	    }
	    if (isNokiaCustomized(context)) {
            return false;
	    }

	    String str = GetCDALocaleString(context);
		
	    // getSKUID only reads its file when all three profile strings are empty, so with a loaded
	    // profile only the locale test can match.
	    if ("KOREA, REPUBLIC OF".equals(str)|| "21L0C".equals(getSKUID(context))) {
	        return true; 
	    };
	    return false;
	}
/**
 * The multi-SIM list style is used when its resource switch is on or when the locale string is
 * exactly INDIA.
 */
public static boolean isMultiSIMStyleList(Context context){
            
	    if (context.getResources().getBoolean(R.bool.is_multi_sim_list)) {
            return true; 
	    }

	    String strLocal = GetCDALocaleString(context);
	    if ("INDIA".equals(strLocal)) {
	        return true; 
	    };

	    return false;
	}

/**
 * Same precedence as isSimpleUI: the resource switch first, the brand check next, then the Korea
 * locale or SKU ID match.
 */
public static boolean showDescription(Context context){

	    if (context.getResources().getBoolean(R.bool.enable_Description_item)){
            return true; /* Description item Gen switch*/
	    }

	    if (isNokiaCustomized(context)) {
            return false;
	    }
	    if ("KOREA, REPUBLIC OF".equals(GetCDALocaleString(context)) || "21L0C".equals(getSKUID(context)) ) {
	        return true; 
	    }
	    return false;

}
/******* checks the MCC-MNC of the SIM card for APT ********************************/
public static boolean isAPTSIM(Context context, int mSubID){
    // Matches the slot's cached operator code against a single MCC-MNC string; any exception while
    // resolving the slot gives false.
    boolean bRet = false;

	    try {
	    
			// The subscription ID is converted to a phone ID because the cached codes are indexed
			// by slot.
			int sPhoneId = SubscriptionManager.getPhoneId(mSubID);
			String mccMncFromSim = mSimOperatorCode[sPhoneId];
			Log.d(TAG, "mccMncFromSim: " + mccMncFromSim + " ,sPhoneId=" + sPhoneId);
			if (mccMncFromSim != null && mccMncFromSim.length() > 0) {
		        if( mccMncFromSim.equals("46605")){ /* APT*/
		            Log.d(TAG, "SIM is APT");
		            bRet =  true;
		        }
		    }
	    } catch(Exception e){
	        Log.w(TAG, "get mmcmnc failed! mSubID="+mSubID, e);
	    }
    return bRet;
}
/********** checks the network type of the SIM card *****************************/
public static boolean isLTENetwork(Context context, int mSubID){
    // networkType stays -1 when the query throws, and that can never equal NETWORK_TYPE_LTE, so a
    // failure yields false.
    boolean bRet = false;
    int networkType = -1;

	    try {
		  
		    TelephonyManager telephony = TelephonyManager.getDefault ();
			networkType = telephony.getNetworkType (mSubID);
			Log.d(TAG, "networkType: " + networkType + " ,mSubID=" + mSubID);
			
	    } catch(Exception e){
	        Log.w(TAG, "get networkType failed! mSubID="+mSubID, e);
	    }

		if( networkType == TelephonyManager.NETWORK_TYPE_LTE){
			
		    Log.d(TAG, "Network is LTE");
		    bRet =  true;
		}	
    return bRet;
}


/**
 * Counts consecutive failed attempts to read the profile validity resource; reset to 0 on success.
 */
private static int mTryOneImage = 0;
/***** CDA DEV/{brand} String Start ************************/
 private static String mCDALocaleString = "";
 private static String mCDACarrierString = "";
 private static String mCDABrandString = "";

 /**
  * Gates the verbose XML parsing logs.
  */
 private static boolean CDA_DBG = false;
 /***** CDA DEV/{brand} String End  *************************/
// Network/SIM info, indexed by phone ID.
private static String[] mSimCountry = {"", ""};
private static String[] mSimOperatorCode = {"", ""};
private static String[] mNetworkCountry = {"", ""};
private static String[] mOldSimCountry = {"", ""};
private static String[] mOldSimOperatorCode = {"", ""};
private static String[] mOldNetworkCountry = {"", ""};
private static String[] mNewCountry = {"", ""};
private static String[] mPrvCountry = {"", ""};
/**
 * Empty until the persisted data has been loaded; the lazy loaders test it with "".equals.
 */
private static String mReady = "";

/**
 * Set only by SetDefault after its own load; SetDefault loads only when this is false and mReady
 * is still empty.
 */
private static boolean mIsReady = false;
/**
 * Refreshes the live arrays for each phone the telephony manager reports. An empty answer never
 * overwrites a cached value, so the last known country or code survives while the SIM or network
 * is briefly unreadable.
 */
private static void updateInfo(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The arrays hold two entries, so a phone count above two throws at index 2; that exception is
    // caught per slot and logged.
    for (int i = 0; i < TelephonyManager.getDefault().getPhoneCount(); i++) { 
        try {
            if ((!"".equals(tm.getSimCountryIsoForPhone(i)))) {	
	        mSimCountry[i] = tm.getSimCountryIsoForPhone(i);
            }
	    if (!"".equals(tm.getSimOperatorNumericForPhone(i))) {
	        mSimOperatorCode[i] = tm.getSimOperatorNumericForPhone(i);
	    }
	    if (!"".equals(tm.getNetworkCountryIsoForPhone(i))) {	
	        mNetworkCountry[i] = tm.getNetworkCountryIsoForPhone(i);
            }
        } catch (Exception e){
            Log.w(TAG, "get sim info failed! i="+i, e);
        }
    }
}

/**
 * Lazy first load: restores persisted values and profile strings, marks the data ready, refreshes
 * the live values, then fills every live entry that is still empty from its persisted counterpart.
 */
private static void loadPreviousData(Context context){
    LoadInfomation(context);
    LoadCDA(context);
    // mReady is set before updateInfo, so the getters that test it do not start a second load.
    mReady = "CBInfoReady";
    updateInfo(context);
    for (int i = 0; i < TelephonyManager.getDefault().getPhoneCount(); i++) { 
        if ("".equals(mNetworkCountry[i])) {
            mNetworkCountry[i] = mOldNetworkCountry[i];  
        }
        if ("".equals(mSimCountry[i])) {
            mSimCountry[i] = mOldSimCountry[i];
        }
        if ("".equals(mSimOperatorCode[i])) {
            mSimOperatorCode[i] = mOldSimOperatorCode[i];  
        }
        // The applied country falls back to the last resolved country, so that the first
        // SetDefault after a restart does not see a spurious change.
        if ("".equals(mPrvCountry[i])) {
            mPrvCountry[i] = mNewCountry[i];
        }
        Log.d(TAG, "loadPreviousData() i=" + i + " ,mNetworkCountry=" + mNetworkCountry[i] 
                + " ,mSimOperatorCode=" + mSimOperatorCode[i] + " ,mSimCountry=" + mSimCountry[i]);
    }
}

/**
 * Maps a phone ID to slot 0 or 1. Valid IDs pass through; otherwise the slots with valid
 * subscriptions are counted. One valid slot is returned as is; with two, the slot is chosen only
 * when exactly one of them has a resolved country. Otherwise the result is -1.
 */
private static int CheckPhoneIdToGetValidPhoneId(Context context, int iPhoneId) {
    int iNewPhoneId = -1;
    Log.d(TAG, "CheckPhoneIdToGetValidPhoneId() phoneID=" + iPhoneId);
    // Example: -1 with only slot 1 holding a valid subscription returns 1; with both valid and
    // both countries empty it returns -1.
    if((iPhoneId >=0) && (iPhoneId <= 1)) {
        return iPhoneId;
    }
    // check valid slot
    int iPhoneCnt = 0;
    int iPhoneId_Valid = -1;
    try {
        int subId = getSubId(0); // phone 0
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            iPhoneCnt++;
            iPhoneId_Valid = 0;
        }
        subId = getSubId(1); // phone 1
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            iPhoneCnt++;
            iPhoneId_Valid = 1;
        }
    }catch(Exception e){
        Log.e(TAG, "exception : invalid " + iPhoneId, e);
    } 
	    if((iPhoneCnt == 1) && (iPhoneId_Valid >= 0)){
	        iNewPhoneId = iPhoneId_Valid;
	        Log.d(TAG, "invalid phone ID, phoneId=" + iPhoneId + ", get newPhoneId=" + iNewPhoneId);
	    } else if((iPhoneCnt == 2) && mNewCountry[0]!=null && !"".equals(mNewCountry[0]) && 
	       (mNewCountry[1]==null || "".equals(mNewCountry[1]))) {
	       // phone 0 camp on network
	        iNewPhoneId = 0; 
	        Log.d(TAG, "invalid phone ID, phoneId 0 camp on network, get newPhoneId=" + iNewPhoneId);

	    } else if((iPhoneCnt == 2) && (mNewCountry[0]==null || "".equals(mNewCountry[0])) && 
	        (mNewCountry[1]!=null && !"".equals(mNewCountry[1]))) {
	           // phone 1 camp on network
	        iNewPhoneId = 1; 
	        Log.d(TAG, "invalid phone ID, phoneId 1 camp on network, get newPhoneId=" + iNewPhoneId);

	    }
    return iNewPhoneId;
}

/**
 * Resolves a country code for a slot and persists per-slot data when the result changes.
 * Precedence: non-empty cust_country, then SIM country, then network country, then the locale
 * string, mapped to "tw" for TAIWAN, REPUBLIC OF CHINA and to "in" for INDIA, or else returned
 * unchanged. An empty result becomes "defaultDisable".
 */
public static String getCountry(Context context, int phoneId) {
    String strCountry = null; 
    Log.d(TAG, "getCountry() E... phoneID=" + phoneId);
    if((phoneId <0) || (phoneId > 1)){
        phoneId = CheckPhoneIdToGetValidPhoneId(context, phoneId); 
        // With no usable slot, only the locale string decides; nothing is cached or persisted on
        // this path.
        if(phoneId < 0) {
            if ("TAIWAN, REPUBLIC OF CHINA".equals(GetCDALocaleString(context))) {
                strCountry = "tw";
            } else if ("INDIA".equals(GetCDALocaleString(context))) {
                strCountry = "in";
            } else {
                strCountry = GetCDALocaleString(context);
            }
            Log.d(TAG, "invalid phone ID, return Country=" + strCountry + " by CDA" );
            return strCountry;
         }
        Log.d(TAG, "getCountry(): invalid phone ID, set phoneId=" + phoneId + " by valid solt");
    }
    try {
        // On first use, restore everything; later, refresh from telephony only while neither slot
        // has a network country, which keeps later calls cheap.
        if ("".equals(mReady)){
            loadPreviousData(context);
            Log.d(TAG, "getCountry(): *** data was be reset, use previous country[0]: " + mNewCountry[0] + " , country[1]:" + mNewCountry[1]);
	    } else if("".equals(mNetworkCountry[0]) && "".equals(mNetworkCountry[1])) {
            updateInfo(context);
	    }
        // Carrier Config CB country Read First.
        String countryFromCarrierConfig = context.getResources().getString(R.string.cust_country);
	    Log.d(TAG, "getCountry CDALocale = " + GetCDALocaleString(context) + " ,cust_country = " + countryFromCarrierConfig 
                + " ,SimCountry[0] = " + mSimCountry[0] + " ,NetworkCountry[0] = " + mNetworkCountry[0]
                + " ,SimCountry[1] = " + mSimCountry[1] + " ,NetworkCountry[1] = " + mNetworkCountry[1]); 

        if(!TextUtils.isEmpty(countryFromCarrierConfig) && !countryFromCarrierConfig.equals("")) {
            strCountry = countryFromCarrierConfig;
        } else if(mSimCountry[phoneId] !=null && !"".equals(mSimCountry[phoneId])) { 
            strCountry = mSimCountry[phoneId];
	    } else if(mNetworkCountry[phoneId] !=null && !"".equals(mNetworkCountry[phoneId])) {
            strCountry = mNetworkCountry[phoneId];
        }else if ("TAIWAN, REPUBLIC OF CHINA".equals(GetCDALocaleString(context))) {
            strCountry = "tw";
        } else if ("INDIA".equals(GetCDALocaleString(context))) {
            strCountry = "in";
        } else {
            strCountry = GetCDALocaleString(context);
        }
        // The outer test never changes the outcome, since "" is never "tw": only an empty result
        // is replaced with "defaultDisable".
        if(!"tw".equals(strCountry)){
             if("".equals(strCountry)) {
                 strCountry = "defaultDisable";
             }
        }

	    // mNewCountry is updated before SetDefault runs. SetDefault calls getCountry again, and
	    // the now-equal value stops that inner call from entering this block and recursing.
	    if(!mNewCountry[phoneId].equals(strCountry)){
	        mNewCountry[phoneId] = strCountry;
	    
            // Preference keys carry the subscription ID as a suffix, so each SIM keeps its own
            // last country, network country, operator code and SIM country.
            int sim1SubId = getSubId(0);
            int sim2SubId = getSubId(1);
	
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Each put is applied at once on the same editor; both slots are written even when
            // only one slot changed.
            editor.putString("pre_corrent_country" + sim1SubId, mNewCountry[0]).apply();
            editor.putString("pre_corrent_country" + sim2SubId, mNewCountry[1]).apply();
            editor.putString("pre_net_country" + sim1SubId, mNetworkCountry[0]).apply();
            editor.putString("pre_net_country" + sim2SubId, mNetworkCountry[1]).apply();
            editor.putString("pre_sim_operator_code" + sim1SubId, mSimOperatorCode[0]).apply();
            editor.putString("pre_sim_operator_code" + sim2SubId, mSimOperatorCode[1]).apply();
            editor.putString("pre_country" + sim1SubId, mSimCountry[0]).apply();
            editor.putString("pre_country" + sim2SubId, mSimCountry[1]).apply();
	        SetDefault(context,phoneId);
	   }
	   // Re-applies the broadcast type defaults when the configured type differs from the one
	   // stored for this subscription.
	   isCustCBTypeUpdated(context,phoneId);
       mNewCountry[phoneId] = strCountry; 
       Log.d(TAG, "getCountry(): mNewCountry[" + phoneId + "]=" + mNewCountry[phoneId]);

    } catch(Exception e){
        Log.e(TAG, "exception :" + phoneId, e);
        // On any failure the raw locale string is returned, without the "tw" or "in" mapping used
        // above.
        strCountry = GetCDALocaleString(context);
    }
	return strCountry;
}

/**
 * Applies country-dependent alert defaults for a slot when its resolved country differs from the
 * one last applied, or when that country is empty. Negative phone IDs are treated as slot 0.
 */
public static void SetDefault(Context context, int phoneId) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if(phoneId < 0){
        Log.d(TAG, "invalid phone ID, force change phoneId to '0'");
        phoneId = 0; // force to set value for non-defined phoneID.
    }
    int subId = getSubId(phoneId);
    try{
        // Loads persisted data only if neither this method nor a lazy getter has loaded it yet;
        // the fallback loop mirrors loadPreviousData.
        if ((!mIsReady) && ("".equals(mReady))){
            LoadInfomation(context);
            LoadCDA(context);
            for (int i = 0; i < TelephonyManager.getDefault().getPhoneCount(); i++) { 
                if ("".equals(mNetworkCountry[i])){
                   mNetworkCountry[i] = mOldNetworkCountry[i];  
                }

                if ("".equals(mSimCountry[i])){
                    mSimCountry[i] = mOldSimCountry[i];
                }

                if ("".equals(mSimOperatorCode[i])){
                    mSimOperatorCode[i] = mOldSimOperatorCode[i];  
                }
                if ("".equals(mPrvCountry[i])){
                    mPrvCountry[i] = mNewCountry[i];
                }
                Log.d(TAG, "SetDefault() load info, i=" + i + " ,mNetworkCountry=" + mNetworkCountry[i] 
                        + " ,mSimOperatorCode=" + mSimOperatorCode[i] + " ,mSimCountry=" + mSimCountry[i]);

            }
            mIsReady = true;
            mReady = "CBInfoReady";
        }

        // The old value is captured before the refresh and before getCountry, because getCountry
        // can itself call back into this method.
        String oldCountry = mPrvCountry[phoneId];
        updateInfo(context); // to get latest network country

        String newCountry = getCountry(context, phoneId);
        Log.d(TAG, "SetDefault()... oldCountry=" + oldCountry + " ,newCountry=" + newCountry + " ,phoneId=" + phoneId);
        // Example: old "tw" and new "tw" returns here; old "" and new "" does not, since an empty
        // country never counts as already applied.
        if(oldCountry.equals(newCountry) && !"".equals(newCountry)){
            return;
        } else if (!oldCountry.equals(newCountry)) {
            Log.d(TAG, "Country change from " + oldCountry + " to " + newCountry);
        }
        CB_SubscriptionManager.getEditorForSub(context, subId);

	    // The country is recorded as applied before the defaults are written, so a failure below
	    // does not cause the same change to be retried.
	    mPrvCountry[phoneId] = newCountry;
        // Fills missing type and per-item defaults before any forced values below, so the forced
        // values win.
        SetCustCBType(context, subId); // reset once for updated Country
        
        // The simple UI forces every listed alert, sound and reminder setting, whatever the
        // country.
        if (isSimpleUI(context)) {
            Log.d(TAG, "set value to simple ui ...");
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_cmas_extreme_threat_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_cmas_severe_threat_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_cmas_amber_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_emergency_alerts", "1",  context);

            CB_SubscriptionManager.setSubscriptionProperty(subId, "alert_sound_duration", "10",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "alert_reminder_interval", "0",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_alert_vibrate", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_alert_speech", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_etws_test_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_cmas_test_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_channel_50_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_channel_60_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_alert_tone", "1",  context);

        } else if (!"tw".equals(newCountry) && !"TAIWAN, REPUBLIC OF CHINA".equals(GetCDALocaleString(context))) {
            // Moving between two non-TW countries needs no reset; only a first country (old empty)
            // or a change away from "tw" reaches the log below, and neither writes any value.
            if (!TextUtils.isEmpty(oldCountry) && !oldCountry.equals("tw")) {
                Log.e(TAG, "SetDefault(): don't need to reset");
                return;
            }
            Log.d(TAG, "SetDefault(): other country");
        } else {

            // set to TW
            Log.d(TAG, "SetDefault(): set to TW");
            // TW keeps emergency alerts on and turns channels 50 and 60 off.
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_emergency_alerts", "1",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_channel_50_alerts", "0",  context);
            CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_channel_60_alerts", "0",  context);
        }

    }catch(Exception e){
        Log.e(TAG, "exception :"+phoneId, e);
    }
}
/***** CDA Setting Item Start ************************/
private static void SetCustCBType(Context context, int subId) {

    CB_SubscriptionManager.EditorForSub editor = CB_SubscriptionManager.getEditorForSub(context, subId);
    if (editor == null) {
        Log.e(TAG, "SetCustCBType gets subId=" + subId + " editor=null !");
        return;
    }
    // Emergency broadcasts
    if (!editor.contains("enable_emergency_alerts")) {
        editor.putString("enable_emergency_alerts", "1"); // enable by default
    }

    // The ETWS type overwrites these three keys even if the user set them, unlike the
    // contains-guarded defaults around it.
    if(isCustTypeETWS(context)) {
        editor.putString("enable_cmas_extreme_threat_alerts", "0");
        editor.putString("enable_cmas_severe_threat_alerts", "0");
        editor.putString("enable_cmas_amber_alerts", "0");
    }

    if (!editor.contains("enable_etws_test_alerts")) {
       editor.putString("enable_etws_test_alerts", "0");
    }

    if (!editor.contains("enable_cmas_test_alerts")) {
        // The CMAS test default comes from the subscription's own resources, so it can differ per
        // SIM.
        Resources r = SubscriptionManager.getResourcesForSubId(context, subId);
        boolean enabled = r.getBoolean(R.bool.cust_cmas_test_def_enabled);
        editor.putString("enable_cmas_test_alerts", enabled ? "1" : "0");
    }

    if (!editor.contains("enable_cust_cmas_other")) {
        editor.putString("enable_cust_cmas_other", "0");
    }

    if (!editor.contains("enable_alert_vibrate")) {
        editor.putString("enable_alert_vibrate", "1"); // enable by default
    }

    if (!editor.contains("enable_alert_tone")) {
        editor.putString("enable_alert_tone", "1"); // enable by default
    }
    // The commit must come before updateCustSubItem, which opens its own editor and checks
    // contains on these keys.
    editor.commit();

    // for Speak alert message
    boolean disable = context.getResources().getBoolean(R.bool.cust_alert_speech_default_off);
    if(disable) {
        Log.d(TAG, "SetCustCBType(): default 'Speak alert message' to OFF");
        CB_SubscriptionManager.setSubscriptionProperty(subId, "enable_alert_speech", "0",  context);
    }

    updateCustSubItem(context, subId); // for Extreme/Severe/Amber/RMT/Exercise/RO/KR
}

/**
 * Fills missing per-category keys from the subscription's resource flags. Disable flags write "0".
 * For Extreme, Severe and Amber, a hide flag writes "1", and with neither flag the key stays
 * unset. The RMT, exercise, RO and both KR keys get "1" unless disabled.
 */
private static void updateCustSubItem(Context context, int subId){
    Resources res = SubscriptionManager.getResourcesForSubId(context, subId);

    boolean bExtremeDis = res.getBoolean(R.bool.cust_extreme_disable);
    boolean bSevereDis = res.getBoolean(R.bool.cust_severe_disable);
    boolean bAmberDis = res.getBoolean(R.bool.cust_amber_disable);
    Log.d(TAG, "updateCustSubItem(): disableExtreme=" + bExtremeDis +
            ", disableSevere=" + bSevereDis +
            ", disableAmber=" + bAmberDis);

    boolean bExtremeHide = res.getBoolean(R.bool.cust_extreme_setting_hide);
    boolean bSevereHide = res.getBoolean(R.bool.cust_severe_setting_hide);
    boolean bAmberHide = res.getBoolean(R.bool.cust_amber_setting_hide);
    Log.d(TAG, "updateCustSubItem(): hideExtremeSetting=" + bExtremeHide +
          ", hideSevereSetting=" + bSevereHide +
          ", hideAmberSetting=" + bAmberHide);

   // RMT
    boolean bRMTDis = res.getBoolean(R.bool.cust_rmt_disable);
    boolean bExerciseDis = res.getBoolean(R.bool.cust_exercise_disable);
    Log.d(TAG, "updateCustSubItem():" +
          "disableRMTAlert=" + bRMTDis +
          ", disableExerciseAlert=" + bExerciseDis);

    // RO
    boolean bROAlertDis = res.getBoolean(R.bool.cust_ro_disable);
    Log.d(TAG, "updateCustSubItem(): disableROAlert=" + bROAlertDis );
	// KR
	boolean bKRAlertDis = res.getBoolean(R.bool.cust_kr_disable);
    Log.d(TAG, "updateCustSubItem(): disableKRAlert=" + bKRAlertDis );

    CB_SubscriptionManager.EditorForSub editor = CB_SubscriptionManager.getEditorForSub(context, subId);
    if (editor == null) {
        Log.e(TAG, "updateCustSubItem gets subId=" + subId + " editor=null !");
        return;
    }
    
    // Example: extreme disable false and hide true with no stored key writes "1"; both false
    // leaves the key absent for other code to default.
    if (!editor.contains("enable_cmas_extreme_threat_alerts")) {           // Extreme
        if(bExtremeDis) {
            editor.putString("enable_cmas_extreme_threat_alerts", "0");
        } else if(bExtremeHide) {
            editor.putString("enable_cmas_extreme_threat_alerts", "1"); // enable by default
        }
    }
    if (!editor.contains("enable_cmas_severe_threat_alerts")) {           // Severe
        if(bSevereDis) {
            editor.putString("enable_cmas_severe_threat_alerts", "0");
        } else if(bSevereHide) {
            editor.putString("enable_cmas_severe_threat_alerts", "1"); // enable by default
        }
    }
    if (!editor.contains("enable_cmas_amber_alerts")) {           // Amber
        if(bAmberDis) {
            editor.putString("enable_cmas_amber_alerts", "0");
        } else if(bAmberHide) {
            editor.putString("enable_cmas_amber_alerts", "1"); // enable by default
        }
    }

     // RMT
    if (!editor.contains("enable_rmt_alerts")) {           
        if(bRMTDis) {
            editor.putString("enable_rmt_alerts", "0");
        } else {   
            editor.putString("enable_rmt_alerts", "1");      // default enable
        }
    }
     
    if (!editor.contains("enable_exercise_alerts")) {           
        if(bExerciseDis) {          
            editor.putString("enable_exercise_alerts", "0");
        } else {
            editor.putString("enable_exercise_alerts", "1");
        }
    }

    if (!editor.contains("enable_ro_alerts")) {
        if(bROAlertDis) {
            editor.putString("enable_ro_alerts", "0");
        } else {
            editor.putString("enable_ro_alerts", "1");
        }
    }
	// KR 4371_alerts
      if (!editor.contains("enable_kr_4371_alerts")) {
          if(bKRAlertDis) {   
              editor.putString("enable_kr_4371_alerts", "0");
          } else {
              editor.putString("enable_kr_4371_alerts", "1");      // default enable
          }
      }
    // KR 4372_alerts
      if (!editor.contains("enable_kr_4372_alerts")) {
          if(bKRAlertDis) {   
              editor.putString("enable_kr_4372_alerts", "0");
          } else {
              editor.putString("enable_kr_4372_alerts", "1");      // default enable
          }
      }

      editor.commit();

}
/**
 * Compares the configured broadcast type with the one stored for the slot's subscription; a
 * non-empty new type that differs is stored and its defaults are re-applied. An empty configured
 * type never triggers this.
 */
private static void isCustCBTypeUpdated(Context context, int phoneId) {
    int subId = getSubId(phoneId);
    String OldCbType = CB_SubscriptionManager.getStringSubscriptionProperty(subId, "pref_cust_cb_type", "",  context);
    String NewCbType = getCustCBType(context);

    if (!TextUtils.isEmpty(NewCbType) && !NewCbType.equals(OldCbType)) {
        Log.d(TAG, "isCustCBTypeUpdated() OldCbType=" + OldCbType + ", NewCbType=" + NewCbType + ";");

        // Cust CB Type is updated
        CB_SubscriptionManager.setSubscriptionProperty(subId, "pref_cust_cb_type", getCustCBType(context),  context);
        SetCustCBType(context, subId);
     }
}

/**
 * Restores the last resolved country and the previous network country, operator code and SIM
 * country for both slots from preferences keyed by the current subscription IDs. It then applies
 * the per-item defaults for each slot that has a card. It always returns true.
 */
private static boolean LoadInfomation(Context context){
    boolean ret = true;  
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    mNewCountry[0] = "";
    mNewCountry[1] = "";
    int sim1SubId = getSubId(0);
    int sim2SubId = getSubId(1);
    // The keys depend on the current subscription IDs, so after a SIM swap the values of the other
    // SIM are not found and default to "".
    mNewCountry[0] = prefs.getString("pre_corrent_country" + sim1SubId, "");
    mNewCountry[1] = prefs.getString("pre_corrent_country" + sim2SubId, "");
    
    mOldNetworkCountry[0] = prefs.getString("pre_net_country" + sim1SubId, "");
    mOldNetworkCountry[1] = prefs.getString("pre_net_country" + sim2SubId, "");
    mOldSimOperatorCode[0] = prefs.getString("pre_sim_operator_code" + sim1SubId, "");
    mOldSimOperatorCode[1] = prefs.getString("pre_sim_operator_code" + sim2SubId, "");
    mOldSimCountry[0] = prefs.getString("pre_country" + sim1SubId, "");
    mOldSimCountry[1] = prefs.getString("pre_country" + sim2SubId, "");

    Log.d(TAG, "LoadInfomation() SIM1-Country=" + mNewCountry[0] +
                                    ", NetworkCountry=" + mOldNetworkCountry[0] +
                                    ", SimOperatorCode=" + mOldSimOperatorCode[0] +
                                    ", SimCountry=" + mOldSimCountry[0]);
    Log.d(TAG, "LoadInfomation() SIM2-Country=" + mNewCountry[1] +
                                    ", NetworkCountry=" + mOldNetworkCountry[1] +
                                    ", SimOperatorCode=" + mOldSimOperatorCode[1] +
                                    ", SimCountry=" + mOldSimCountry[1]);
    
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    // updateCustSubItem only fills missing keys, so calling it on each load does not overwrite
    // user settings.
    if(tm.hasIccCard(0)) {
        updateCustSubItem(context, sim1SubId); 
    }
    if(tm.hasIccCard(1)) {    
        updateCustSubItem(context, sim2SubId); 
    }
    Log.d(TAG, "LoadInfomation: mNewCountry[0]=" + mNewCountry[0] + " mNewCountry[1]=" + mNewCountry[1]);
    return ret;
}
/***** CDA DEV/Brand String Start *********************/
public static String GetCDALocaleString(Context context) {
    if ("".equals(mReady)) {
        loadPreviousData(context);
        Log.d(TAG, "GetCDALocaleString(): *** data was be reset, use previous country[0]: " + mNewCountry[0] + " , country[1]:" + mNewCountry[1]);
    }
    return mCDALocaleString;
}

/**
 * Same lazy load as GetCDALocaleString, returning the brand string.
 */
private static String GetCDABrandString(Context context) {
    if ("".equals(mReady)) {
        loadPreviousData(context);
        Log.d(TAG, "GetCDABrandString(): *** data was be reset, use previous country[0]: " + mNewCountry[0] + " , country[1]:" + mNewCountry[1]);
    }
    return mCDABrandString;
}

/**
 * Loads the three profile strings once. If any is already set, it returns. Resource strings win
 * when any of them is non-empty. Otherwise the XML profile is read, which sets only the locale and
 * carrier, never the brand.
 */
private static void LoadCDA(Context context) {
    if (!TextUtils.isEmpty(mCDALocaleString) || !TextUtils.isEmpty(mCDACarrierString) || !TextUtils.isEmpty(mCDABrandString)) {
        return;
    }    
    
    String sLocal = context.getString(R.string.dev_local);
    String sCarrier = context.getString(R.string.dev_carrier);
    String sBrand = context.getString(R.string.dev_brand); 
    // Example: dev_local "INDIA" with empty carrier and brand still copies all three, so the brand
    // becomes empty.
    if (!TextUtils.isEmpty(sLocal) || !TextUtils.isEmpty(sCarrier) || !TextUtils.isEmpty(sBrand)) {
        mCDALocaleString = sLocal;
        mCDACarrierString = sCarrier;
        mCDABrandString = sBrand;
        Log.d(TAG, "LoadCDA() set by RRO: - mCDALocaleString=" + mCDALocaleString 
                    + ", mCDACarrierString=" + mCDACarrierString + ", mCDABrandString=" + mCDABrandString);

        return;

    }

    // Once the profile has been read, or six attempts have failed, later calls skip the read and
    // all three strings can stay empty.
    if (!mIsOneImageRead && (context != null)) {
        getCDAOneImageConfigration(context);
    }
    Log.e(TAG, "LoadCDA() set by CDA: - mCDALocaleString=" + mCDALocaleString 
            + ", mCDACarrierString=" + mCDACarrierString);

}
/***** CDA DEV/Brand String End ***********************/
private static String getSKUID(Context context) {
    String SKUIDInfo = "";
    if (!TextUtils.isEmpty(mCDALocaleString) || !TextUtils.isEmpty(mCDACarrierString) || !TextUtils.isEmpty(mCDABrandString)) {
        return "";
    }

    File f = new File("/hidden/data/CDALog/ID_Final");
    if(f.exists()){
        try             
        {  
          FileReader fr = new FileReader("/hidden/data/CDALog/ID_Final");                          
          BufferedReader br = new BufferedReader(fr);                                       
          SKUIDInfo = br.readLine();                                   
          // readLine returns null for an empty file; that is mapped to "" so that callers' equals
          // tests stay valid.
          if ( SKUIDInfo == null ) SKUIDInfo = "";
          Log.e(TAG, "ID=" + SKUIDInfo);
          br.close();
        }  
        catch(Exception e){
          e.printStackTrace();
          return "";
        }
    }else{  
         return "";  
    }
    return SKUIDInfo;
}
	/******* brand/vendor profile *********/
private static boolean mIsOneImage = false ;
private static boolean mIsOneImageRead = false;

/**
 * Tag-to-text map filled by parserProfile; it is reset to null at each parse and left empty or
 * partial if parsing fails.
 */
private static HashMap<String,String> sProfileMap = null; 
/**
 * Brand, carrier and locale parsed from the profile info XML string; fields stay null when their
 * element is absent.
 */
static class CdaProfileInfo
{
    String strBrand;
    String strCarrier;
    String strLocale;
}

/**
 * Reads the validity resource value. On failure it counts the attempt and marks the read done
 * after six failures. On success it parses the profile info string, looks up the matching profile
 * XML file name, parses that file, and copies any non-empty locale and carrier.
 */
private static void getCDAOneImageConfigration(Context context) {

    TypedValue outValue = new TypedValue();
    Resources r = context.getResources();

    try{
        r.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
    }catch(Exception eIsValid)
    {
        Log.e(TAG, "fail to get @FIHCDAOneImage@isCDAValid " + mTryOneImage + " ~~");
        mTryOneImage++;
        // The counter is checked after the increment, so the sixth failure is the last one
        // retried.
        if( mTryOneImage > 5) {
          mIsOneImageRead = true;
        }
        return;
    }
    
    mTryOneImage = 0;
    // Only the exact string "true" enables the profile path; any other coercion leaves it
    // disabled.
    if(outValue.coerceToString().equals("true")) {
        mIsOneImage = true;
    }else {
        mIsOneImage = false;
    }
    if(mIsOneImage) {
        r.getValue("@FIHCDAOneImage@getProfileInfo", outValue, false);
        CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(outValue.coerceToString().toString());
        String fileName = getCDAProfileName(context,cdaProfInfo);
        // The file name is turned into a resource name of the form package:xml/name so that
        // getIdentifier can resolve it; 0 means no such resource.
        String resString = context.getPackageName() + ":xml/" + fileName;
        int resXml = r.getIdentifier(resString, null, null);
        if (CDA_DBG) {
           Log.i(TAG, "parserCDAProfileInfoWithPullParser() resString = " + resString + " resXml = " + resXml);
        }

        if(resXml > 0) {
            parserProfile(context, resXml);
        } else if (CDA_DBG) {
            Log.i(TAG, "getCDAOneImageConfigration: invalid resXml=" + resXml +
                                       " , no xml to define.");
        }

        if (cdaProfInfo != null && cdaProfInfo.strLocale!= null && !"".equals(cdaProfInfo.strLocale)) {
            mCDALocaleString = cdaProfInfo.strLocale;
            Log.d(TAG, "get Locale = " + mCDALocaleString);
        }
        if (cdaProfInfo != null && cdaProfInfo.strCarrier!= null && !"".equals(cdaProfInfo.strCarrier)) {
            mCDACarrierString = cdaProfInfo.strCarrier;
            Log.d(TAG, "get Carrier = " + mCDACarrierString);
        }
    }
    // Marked as read even when the profile path is disabled, so LoadCDA does not retry.
    mIsOneImageRead = true;
}

/**
 * Pulls Brand, Carrier and Locale values out of an XML string. Each value is the most recent text
 * event seen when that element closes, and tag names are matched case-insensitively. Null or empty
 * input gives an object with null fields, and any parse error gives null.
 */
private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr) {
    String xmlTag = "";
    String xmlText = "";
    
    CdaProfileInfo p = new CdaProfileInfo();
    if (CDA_DBG) {
       Log.i(TAG, "parserCDAProfileInfoWithPullParser() Begin xmlstr = " + xmlstr);
    }

    if((xmlstr==null)||("".equals(xmlstr))) {
        if (CDA_DBG) {
            Log.i(TAG, "strBrand = " + p.strBrand + " strCarrier = " + p.strCarrier + " strLocale = " + p.strLocale);
            Log.i(TAG, "parserCDAProfileInfoWithPullParser() End");
        };
        return p;
    }
    
    try {
       int eventType;
       // Namespace awareness is enabled, so getName returns the local part of the tag name.
       XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
       factory.setNamespaceAware(true);
       XmlPullParser xpp = factory.newPullParser();
       
       xpp.setInput(new StringReader(xmlstr));
       eventType = xpp.getEventType();
       while (eventType != XmlPullParser.END_DOCUMENT) {
           if(eventType == XmlPullParser.START_TAG) {
               if (CDA_DBG) {
                   Log.i(TAG, "Start tag "+xpp.getName());
               }
           } else if(eventType == XmlPullParser.END_TAG) {
                
                xmlTag = xpp.getName();
                if (CDA_DBG) {
                   Log.i(TAG, "End tag "+ xpp.getName());
                }
                // Example: <Info><Locale>INDIA</Locale></Info> sets strLocale to "INDIA" when the
                // Locale end tag arrives.
                if (0 == xmlTag.compareToIgnoreCase("Brand")) {
                          if (CDA_DBG) {
                              Log.i(TAG, "set vale = " + xmlText);
                          }
                       p.strBrand = xmlText;
                }else if (0 == xmlTag.compareToIgnoreCase("Carrier")) {
                          if (CDA_DBG) {
                              Log.i(TAG, "set vale = " + xmlText);
                          }
                          p.strCarrier = xmlText;
                }else if (0 == xmlTag.compareToIgnoreCase("Locale")) {
                          if (CDA_DBG) {
                              Log.i(TAG, "set vale = " + xmlText);
                          }
                          p.strLocale = xmlText;
                } 
           } else if( eventType == XmlPullParser.TEXT) {
                if (CDA_DBG) {                
                    Log.i(TAG, "Text "+xpp.getText());
                }
                xmlText = xpp.getText();
           }
           eventType = xpp.next();
       }
                
    } catch (XmlPullParserException eParse) {
        Log.i(TAG, "parser exception:",eParse);
        return null;
    } catch (IOException eIO) {
        Log.i(TAG, "parser exception:",eIO);
        return null;
    } catch (Exception e){
        Log.i(TAG, "parser exception:",e);
        return null;
    }
    if (CDA_DBG) {
       Log.i(TAG, "strBrand = " + p.strBrand + " strCarrier = " + p.strCarrier + " strLocale = " + p.strLocale);
       Log.i(TAG, "parserCDAProfileInfoWithPullParser() End");
    }
    
    return p;
}
    
/**
 * Scans the profile resource for a Profile-Info element whose Brand, Carrier and Locale attributes
 * match the parsed profile case-insensitively, and returns that element's text as the file name.
 * It returns "" when nothing matches and null on an exception.
 */
private static String getCDAProfileName(Context context, CdaProfileInfo profInfo) {
    String xmlTag = "";
    String xmlText = "";          
    String strFileName = "";

    String attrBrandVal="";
    String attrCarrierVal="";
    String attrLocalVal="";
    
    if (CDA_DBG) {
        Log.i(TAG, "getCDAProfileName() Begin");
    }

    XmlResourceParser xrp = context.getResources().getXml(R.xml.profile);
    try {
       int eventType;

       eventType = xrp.getEventType();
       while (eventType != XmlPullParser.END_DOCUMENT) {
           if(eventType == XmlPullParser.START_TAG) {
               if (CDA_DBG) {
                   Log.i(TAG, "Start tag " + xrp.getName());
               }                   
               // xmlTag tracks the last start tag, so the end-tag test below fires only when no
               // child element opened inside Profile-Info.
               xmlTag = xrp.getName();
               if (0==xmlTag.compareToIgnoreCase("Profile-Info")) {
                   if (CDA_DBG) {
                       Log.i(TAG, "Atri Count " + xrp.getAttributeCount());
                   }
                   // Attributes are read only when at least three are present; otherwise the
                   // values from an earlier element stay in place.
                   if(xrp.getAttributeCount()>=3) {
                       attrBrandVal = xrp.getAttributeValue(null, "Brand");
                       attrCarrierVal = xrp.getAttributeValue(null, "Carrier");
                       attrLocalVal = xrp.getAttributeValue(null, "Locale");
                       if (CDA_DBG) {
                          Log.i(TAG, "attrBrandVal = " + attrBrandVal + " attrCarrierVal = " + attrCarrierVal + " attrLocalVal = " + attrLocalVal);
                       }
                   }
               }

           } else if(eventType == XmlPullParser.END_TAG) {               
               if (CDA_DBG) {                
                   Log.i(TAG, "End tag "+ xrp.getName());
               }
               if (0==xmlTag.compareToIgnoreCase("Profile-Info")) {                  
                  if (CDA_DBG) {
                      Log.i(TAG, "strBrand = " + profInfo.strBrand + " strCarrier = " + profInfo.strCarrier + " strLocale = " + profInfo.strLocale); 
                  }
                  
                  // Any null field in profInfo throws here and is caught below, which returns
                  // null.
                  if((0 == profInfo.strBrand.compareToIgnoreCase(attrBrandVal)) && 
                     (0 == profInfo.strCarrier.compareToIgnoreCase(attrCarrierVal)) &&
                     (0 == profInfo.strLocale.compareToIgnoreCase(attrLocalVal))) {
                     strFileName = xmlText;
                     // The loop stops at the first match, and the finally block closes the parser
                     // on every path.
                     break;
                  }
               } 
           } else if( eventType == XmlPullParser.TEXT) {               
               if (CDA_DBG) {                
                   Log.i(TAG, "Text "+xrp.getText());
               }
               xmlText = xrp.getText();
           }
           eventType = xrp.next();
       }
                
    } catch (IOException eIO) {
        Log.i(TAG, "parser exception:",eIO);
        return null;
    } catch (Exception e){
        Log.i(TAG, "parser exception:",e);
        return null;
    }finally {
        if (xrp!=null) {
	     xrp.close();
	  }
    }
    if (CDA_DBG) {
        Log.i(TAG, "getCDAProfileName() End");
    }
    return strFileName;
}

/**
 * Rebuilds sProfileMap from the given XML resource, mapping the last opened tag name to the last
 * text seen whenever an element closes. Pairs with an empty tag or empty text are skipped, and
 * later duplicates overwrite earlier ones.
 */
private static void parserProfile(Context context, int resXml) {
    String xmlTag = "";
    String xmlText = "";         

    if (CDA_DBG) {
        Log.i(TAG, "parserProfile() Begin");
    }

    // Clearing first means that an invalid resource ID leaves the map null rather than holding an
    // earlier profile.
    sProfileMap = null;
    if(resXml <= 0) {
      if (CDA_DBG) {
          Log.i(TAG, "invalid resXml=" + resXml +
                     " , no xml to define.");
      }
      return;
    }
    sProfileMap = new HashMap<String,String>();

    XmlResourceParser xrp = context.getResources().getXml(resXml);
    try {
       int eventType;

       eventType = xrp.getEventType();
       while (eventType != XmlPullParser.END_DOCUMENT) {
           if(eventType == XmlPullParser.START_TAG) {
               if (CDA_DBG) {
                   Log.i(TAG, "Start tag " + xrp.getName());
               }
               xmlTag = xrp.getName();
           } else if(eventType == XmlPullParser.END_TAG) {
               if (CDA_DBG) {
                   Log.i(TAG, "End tag "+ xrp.getName() + " xmlTag : " + xmlTag + " xmlText : " + xmlText);
               }
               // Closing outer elements reuse the last inner tag and text, so they only repeat an
               // existing pair.
               if(!TextUtils.isEmpty(xmlTag) && !TextUtils.isEmpty(xmlText)) {
                  sProfileMap.put(xmlTag,xmlText);
               }
           } else if( eventType == XmlPullParser.TEXT) {
               if (CDA_DBG) {
                   Log.i(TAG, "Text "+xrp.getText());
               }
               xmlText = xrp.getText();
           }
           eventType = xrp.next();
       }
                
    } catch (IOException eIO) {
        Log.i(TAG, "parser exception:",eIO);
        return;
    } catch (Exception e){
        Log.i(TAG, "parser exception:",e);
        return;
    }finally {
        if (xrp!=null) {
	     xrp.close();
        }
    }
    if (CDA_DBG) {
        Log.i(TAG, "parserProfile() End");
    }
}
    /*****  brand/CDA profile  *******************************/
public static boolean isFollowingSettingTheme(Context context){
    // Resource switch that follows the settings app action bar theme.
    return context.getResources().getBoolean(R.bool.fih_followingSettingActionBar);
}

/**
 * True when the message's plmn value starts with 466; a null or empty plmn gives false.
 */
public static boolean isTaiwanCB(CellBroadcastMessage cbm) {
    boolean ret = false;
    ContentValues cv = cbm.getContentValues();
    String plmn = cv.getAsString("plmn");
    if (!TextUtils.isEmpty(plmn) && plmn.startsWith("466")) {
        ret = true;
    }
    Log.i(TAG, "isTaiwanCB()  CellBroadcastMessage.getContentValues(): " + cv + "  ==> " + ret);
    return ret;
}
/**
 * On API 26 and later, adds the light navigation bar flag while keeping the existing UI flags,
 * sets the bar color, and tries to enable the navigation divider through reflection. Any
 * reflection failure is logged and otherwise ignored.
 */
public static void setNavigationBarColor(Activity activity){
	

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			activity.getWindow().getDecorView().setSystemUiVisibility(flags);
			
			activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.fih_navigation_bar_color));

          try{
                // The window class and method are looked up by name at run time; a missing class
                // or method throws and lands in the catch below.
                Class<?> paramClass = Class.forName("com.android.internal.policy.PhoneWindow");
                String methodname = "setNavigationDividerEnable";
                Method declaredMethod = paramClass.getDeclaredMethod(methodname, boolean.class);
                Log.d("Robin", "methodName = " + methodname);
                if (declaredMethod != null) {
                    declaredMethod.invoke(activity.getWindow(), true);
                }
            }catch(Exception e){
                Log.d(TAG, "setNavigationDividerEnable. exception: " + e);
            }
      }
    
}
 /**
  * Applies a fixed set of alert defaults whenever the subscription ID differs from the one stored
  * last time, then stores the new ID. On the first run the stored value is "", so the defaults are
  * always written once.
  */
 public static void SetDefaultIfSimSwap(Context context, int subid) {
 	 
 	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
 	 String pre_subid = prefs.getString("pre_sub_id", "");
 	 Log.d(TAG, "SetDefaultIfSimSwap: subid = " + subid + ", pre_subid = " + pre_subid);
 	 if (!pre_subid.equals(String.valueOf(subid))){
	 	 CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_cmas_extreme_threat_alerts", "1",  context);
	     CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_cmas_severe_threat_alerts", "1",  context);
	     CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_cmas_amber_alerts", "1",  context);
	     CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_public_safety_alerts", "1",  context);
	     // The boolean is concatenated into the string, so this key stores "true" or "false"
	     // rather than "1" or "0".
	     CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_state_local_test_alerts", "" + context.getResources().getBoolean(R.bool.config_enable_state_local_test_channel),  context);
	     CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_cmas_test_alerts", "0",  context);
	     CB_SubscriptionManager.setSubscriptionProperty(subid, "enable_additional_languages_alerts", "0",  context);
	     SharedPreferences.Editor editor = prefs.edit();
         // The new ID is committed only after the defaults are written, so a failure part way
         // through repeats the reset on the next call.
         editor.putString("pre_sub_id", String.valueOf(subid)).commit();
 	 }
 }

}
