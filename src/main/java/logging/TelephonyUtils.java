/*
 * Reads device and subscriber identifiers and checks email and phone strings. getImsi returns a
 * value cached in NetworkSettings or null while the SIM is not ready, and otherwise delegates to
 * readImsi. readImsi tries TelephonyManager first, then two system properties, and accepts only
 * 15-digit values.
 */
package logging;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import app.config.CommonApplication;
import net.jalvovia.NetworkSettings;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelephonyUtils {
	static public String getDeviceImei() {
		return TelephonyUtils.getImei(CommonApplication.getInstance());
	}
	
	static public String getImei(Context context) {
		String imei = "";
		
		try {			
			// Only queried up to API 29. Later versions, and a SecurityException, yield "".
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {			
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
	
				imei = telephonyManager.getDeviceId();				
			}
		} catch (SecurityException e) {
			LogWriter.logExceptionTag(Level.SEVERE, 
					"Security exception while trying to get IMEI", e, "TelephonyUtils");
		}
	    
	    return imei;
	}

	public static String getImsi() {  
		String imsi = NetworkSettings.imsi;
		// A cached value is returned as is, without isValidImsi.
		if (imsi != null) {
			return imsi;
		}

		TelephonyManager telephonyManager = (TelephonyManager) CommonApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		int simState = telephonyManager.getSimState();
		// Returns null here, whereas readImsi reports failure as "".
		if (simState != TelephonyManager.SIM_STATE_READY) {
			return null;
		}

		return readImsi(CommonApplication.getInstance());
	}

	public static String readImsi(Context context) {
		String imsi = "";
		try {  	
			try {
				// A missing permission is raised as an exception, so the catch below logs it and
				// nulls imsi, which sends control to the property fallback.
				if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					throw new Exception(Manifest.permission.READ_PHONE_STATE + " permission not granted");
				}

				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				imsi = telephonyManager.getSubscriberId();
			} catch (Exception e) {
				LogWriter.logExceptionTag(Level.SEVERE, "Unable to get device IMSI from system", e, "TelephonyUtils");
				imsi = null;
			}

			if (!isValidImsi(imsi)) {
				/* Fall back to the hidden system properties */
				Class<?> propertyClass = Class.forName("android.os.SystemProperties");
				Object instance = null;

				// SystemProperties.get is static, so invoke is called with a null instance. The
				// properties are tried in order, and the first valid value wins.
				Method method = propertyClass.getDeclaredMethod("get", String.class);
				String ret = null;

				String[] properties = new String[] {
						"ril.IMSI",
						"gsm.sim.operator.id"};

				for (String s : properties) {
					ret = (String) method.invoke(instance, s);
					if (isValidImsi(ret)) {
						imsi = ret;
						break;
					} 
				} 
			}       	        	

			// With no valid value this returns "", and a reflection failure caught below also ends
			// in "".
			if (isValidImsi(imsi)) {
				return imsi;
			}
			
			LogWriter.logCaller(Level.WARNING, "Unable to retrieve IMSI", "TelephonyUtils");
			return "";

		} catch (Exception e) { 
			LogWriter.logExceptionTag(Level.SEVERE, "Unable to retrieve IMSI because of error", e, "TelephonyUtils");
			imsi = "";
		}

		return imsi;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static boolean isValidEmail(String strEmail) {
		
		boolean isValid;
		if (TextUtils.isEmpty(strEmail)) {
			isValid = false;

		} else {	
			
			// The whole string must match Patterns.EMAIL_ADDRESS, and null or empty input is
			// false.
			isValid = Patterns.EMAIL_ADDRESS.matcher(strEmail).matches();
			
		}
		return isValid;
	}

	public static boolean isValidPhoneNumber(String strPhone) {
		boolean isValid;
		if (TextUtils.isEmpty(strPhone)) {
			isValid = false;
		} else {      
			// matches() needs the entire string to be digits, so "0123456789" passes while
			// "012-345-6789" or "+49…" fail.
			Pattern ptn = Pattern.compile("[\\d]{10,}");
			Matcher m = ptn.matcher(strPhone);
			boolean b = m.matches();

			// at least 10 digits
			isValid = b;
		}
		return isValid;
	}    
	
    private static boolean isValidImsi(String imsi) {
    	boolean isValidImsi = false;
    	
    	try {
				// If the setting cannot be read, leading zeros are treated as not allowed.
				isValidImsi = CommonApplication.getInstance().getSettings().isLeadingZeroAllowed();
			} catch (Exception e) {
			}
    	
    	// Example: "012345678901234" is valid only when leading zeros are allowed.
    	return (imsi != null && imsi.matches("\\d{15}") && 
    			(isValidImsi || !imsi.startsWith("0")));
    }
    
}
