/*
 * Writes string settings into the app's default shared preferences. setContext has to be called
 * before setStringValue, because the stored context is what reaches the preferences.
 */
package com.pelterel.CargoControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedPrefs {
	
	private Context mContext;
	
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns true once the write is queued by apply, not when it is on disk, and returns false
	 * only if an exception is thrown.
	 */
	public boolean setStringValue(String paramName, String paramValue) {
		boolean result = true;
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(paramName, paramValue);
			editor.apply();
		} catch (Exception e) {
			result = false;
			Log.e("SharedPrefs",e.getMessage());
		}
		return result;
	}
}
