package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * Picks an IAlarmHelper by exact match of Build.MANUFACTURER against each helper's token. Helpers
 * are built once and kept for the life of the process.
 */
public class AlarmHelperFactory {
	private final static HashMap<String,IAlarmHelper> helperHashMap = new HashMap<String, IAlarmHelper>();
	
	private static String DEFAULT_TOKEN = null;

	private AlarmHelperFactory(){}
	
	/**
	 * Resolve the correct IAlarmHelper based on the device manufacturer,
	 * falling back to the default helper.
	 */
	public static IAlarmHelper getHelper(Context context){
		/*
		 * The helpers are registered lazily on first use.
		 */
		if (null == DEFAULT_TOKEN){
			_init(context);
		}
		// The match is exact and case-sensitive. Any manufacturer without a registered token gets
		// the default helper.
		IAlarmHelper helper = helperHashMap.get(Build.MANUFACTURER);	
		if (null == helper){
			helper = helperHashMap.get(DEFAULT_TOKEN);
		}
		return helper;
	}


	/*
	 * Add all helpers here with a token based on the Build-info.
	 */
	private static void _init(Context context){
		// Clearing first means a second call to _init rebuilds the map and does not merge into it.
		helperHashMap.clear();
		_putHelper(new DefaultAlarmHelper(context));
		_putHelper(new HTC(context));
		_putHelper(new Samusng(context));
		_putHelper(new Sony(context));
	}

	/**
	 * Registers a helper under its token.
	 * The token of the plain DefaultAlarmHelper becomes the default token.
	 */
	private static void _putHelper(IAlarmHelper helper){
		// This checks the exact class, so subclasses never replace the default token even though
		// they extend DefaultAlarmHelper.
		if (helper.getClass() == DefaultAlarmHelper.class){
			DEFAULT_TOKEN = helper.getToken();
		}
		// A helper whose token is already registered replaces the earlier one.
		helperHashMap.put(helper.getToken(), helper);
	}

}
