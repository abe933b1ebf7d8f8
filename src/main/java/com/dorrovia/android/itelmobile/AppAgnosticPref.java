/*
 * Stores and reads string and long values in one private SharedPreferences file named after the
 * ItelApplication class, so every instance shares the same data. Each setter and remove commits
 * synchronously through one editor created at construction, and reads return an empty string or 0
 * when a key is absent.
 */
package com.dorrovia.android.itelmobile;

import android.content.Context;
import android.content.SharedPreferences;

public class AppAgnosticPref {
	
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context context;
	
	public static final String TEST_START_TIME = "TEST_START_TIME";
	
	public AppAgnosticPref (Context ctx) {
		// Only the application context is kept, so holding this object does not retain an
		// activity.
		context = ctx.getApplicationContext();
		prefs = context.getSharedPreferences(ItelApplication.class.getName(), Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public void setPrefString(final String key, final String val) {
		editor.putString(key, val);
		editor.commit();
	}
	
	public void setPrefLong(final String key, final Long val) {
		editor.putLong(key, val);
		editor.commit();
	}
	
	public void remove(final String key) {
		editor.remove(key);
		editor.commit();
	}
	
	public String getPrefString(final String key) {
		return prefs.getString(key, ""); 
	}
	
	public Long getPrefLong(final String key) {
		return prefs.getLong(key, 0L); 
	}
	
	@Override
	protected void finalize() throws Throwable {
		editor.clear();
		editor = null;
		prefs = null;
		context = null;
		super.finalize();
	}
}
