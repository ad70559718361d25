package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * On device shutdown, rewrites the saved "data" to the notifications still pending with shortened
 * delays and records the shutdown time. A later restart then restores only the remaining ones.
 */
public class ShutdownReceiver extends BroadcastReceiver {
	
	public Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		if(ifDeviceShutdown(intent)){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			/*
			 * new data je string koji cemo spremiti u pref
			 */
			long timePoint = preferences.getLong("TimePoint", 0);
			String newData = this.updateData(preferences.getString("data", ""), timePoint);
			SharedPreferences.Editor editor = preferences.edit();
			// updateData returns null only when no data was saved. With nothing pending "data"
			// becomes "0;", which the restart path accepts but parses to zero notifications.
			if(ifnewData(newData)){
				editor.remove("data");
				editor.putString("data", newData);
			}
			editor.remove("RebootTime");
			editor.putLong("RebootTime", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * Any action other than Intent.ACTION_SHUTDOWN is ignored.
	 */
	private boolean ifDeviceShutdown(Intent intent){
		/*
		 * provjeravamo ako se radi o gasenju uredjaja
		 */
		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
			return true;
		}
		return false;
	}

	private boolean ifnewData(String newData){
		if(newData != null){
			return true;
		}
		return false;
	}
	/*
	 * zadrzava samo notifikacije koje jos nisu prikazane, sa umanjenim delayem
	 */
	private String updateData(String data, long timePoint){
		// Must equal paramCount in NotificationService.
		int paramCount = 14;
		if(data.isEmpty()){
			return null;
		}
		String[] s = data.split(";");
		int count = Math.max(0, Math.min(Integer.parseInt(s[0]), (s.length - 1) / paramCount));
		String returnData = "";
		
		int newCount = 0;

		for(int i = 0, newI = 1; i < count; i++, newI = newI+paramCount){
			if((System.currentTimeMillis()-timePoint) < (1000*Long.parseLong(s[newI+1]))){
				returnData+=s[newI]+";";

				long remainingDelay = Long.parseLong(s[newI+1])-((System.currentTimeMillis()-timePoint)/1000);

				returnData+=Long.toString(remainingDelay)+";";

				returnData+=s[newI+2]+";";				
				returnData+=s[newI+3]+";";
				returnData+=s[newI+4]+";";				
				returnData+=s[newI+5]+";";
				returnData+=s[newI+6]+";";				
				returnData+=s[newI+7]+";";
				returnData+=s[newI+8]+";";				
				returnData+=s[newI+9]+";";
				returnData+=s[newI+10]+";";				
				returnData+=s[newI+11]+";";
				returnData+=s[newI+12]+";";				
				returnData+=s[newI+13]+";";

				newCount+=1;
			}
		}
		return Integer.toString(newCount)+";"+returnData;
	}
}
