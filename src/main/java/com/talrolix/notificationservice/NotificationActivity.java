/*
 * Gives the app one entry point to schedule, stop and cancel notifications. createService starts
 * NotificationService with the data string and class name, then broadcasts the same extras to
 * MyRebootReceiver, which stores them for reboots, and to ShutdownReceiver. removeNotification
 * cancels one shown notification and rewrites the stored string without that id, keeping the
 * count-plus-14-fields format used by MyRebootReceiver. Each public method sets the context field
 * first because the helpers read it.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationActivity{

	/**
	 * Set by the constructor as well as by instance(), so any later new instance replaces the one
	 * instance() returns.
	 */
	static NotificationActivity INSTANCE = null;
	static NotificationParams nParam;
	
	private int id;
	Context context;
	
	public  NotificationActivity() {
		INSTANCE = this;

	}
	
	/**
	 * Creates the instance lazily on first call; the check is not synchronized.
	 */
	public static NotificationActivity instance(){
		
		if (INSTANCE == null) {
			INSTANCE = new NotificationActivity();
		}

		return INSTANCE;
	}

	
	public void createService(Context ctx , String notifications, String className){
		this.context = ctx;
		Intent notificationIntent = new Intent(context, NotificationService.class).putExtra("data", notifications);
		notificationIntent.putExtra("className", className);
		context.startService(notificationIntent);
		
		
		Intent rebootIntent = new Intent(context, MyRebootReceiver.class);
		
		rebootIntent.putExtra("data", notifications);
		rebootIntent.putExtra("className", className);
		// Explicit component plus custom action; since the action is not boot completed,
		// MyRebootReceiver only stores these extras.
		rebootIntent.setAction("com.talrolix.notificationservice.MyRebootReceiver");
		
		context.sendBroadcast(rebootIntent);
		
		
		Intent shutdownIntent = new Intent(context, ShutdownReceiver.class);
		
		shutdownIntent.putExtra("data", notifications);
		shutdownIntent.putExtra("className", className);
		shutdownIntent.setAction("com.talrolix.notificationservice.ShutdownReceiver");
		// ShutdownReceiver gets the same data and class name.
		context.sendBroadcast(shutdownIntent);

	}
	
	public void destroyService(Context ctx){
		
		this.context = ctx;
		Intent intent = new Intent(context, NotificationService.class);
		context.stopService(intent);

	}
	
	
	public void removeAllPreviousNotifications(Context ctx){
		
		this.context = ctx;
		
		NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Clears every shown notification but leaves the stored data and the running service as
    	// they are.
    	nm.cancelAll();
	}
	
	public void removeNotification(Context ctx, int id){
		
		this.context = ctx;
		this.id = id;
		
		NotificationManager nm =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancel(id);
		
    	// The stored copy is updated too, so a later reboot does not bring the cancelled
    	// notification back.
    	removeNotificationFromSharedPreferences(id);
	}

	private void removeNotificationFromSharedPreferences(int id) {
		
		SharedPreferences sPrefs= PreferenceManager.getDefaultSharedPreferences(context);

		String dataDB = sPrefs.getString("data", "");
		if(dataDB.isEmpty()){
			return;
		}
		
		int paramsCount = 14;
		String[] paramsArray = dataDB.split(";");
		int countNotifications = Integer.parseInt(paramsArray[0]);//broj notifikacija u bazi
		int newArrayNotifCount = 0;
		String reformatedData = "";
		
		for(int i = 0 , j = 1 ; i < countNotifications ; i++ , j += paramsCount){
			
			// Matches on the first field of each group, and every group with that id is dropped;
			// for example "2;5;…;7;…" with id 5 becomes "1;7;…".
			if(id != Integer.parseInt(paramsArray[j])){
				
				reformatedData += (paramsArray[j] + ";");
				reformatedData += (paramsArray[j+1] + ";");
				reformatedData += (paramsArray[j+2] + ";");
				reformatedData += (paramsArray[j+3] + ";");
				reformatedData  += (paramsArray[j+4] + ";");
				reformatedData  += (paramsArray[j+5] + ";");
				reformatedData  += (paramsArray[j+6] + ";");
				reformatedData  += (paramsArray[j+7] + ";");
				reformatedData  += (paramsArray[j+8] + ";");
				reformatedData  += (paramsArray[j+9] + ";");
				reformatedData  += (paramsArray[j+10] + ";");
				reformatedData  += (paramsArray[j+11] + ";");
				reformatedData  += (paramsArray[j+12] + ";");
				reformatedData  += (paramsArray[j+13] + ";");
				newArrayNotifCount++;
			}
		}
		// If every entry matched, "0;" is stored rather than an empty string.
		saveData(newArrayNotifCount + ";" + reformatedData, sPrefs);
	}

	private void saveData(String reformatedData, SharedPreferences sPrefs) {

		SharedPreferences.Editor editor = sPrefs.edit();
		editor.remove("data");
		editor.putString("data", reformatedData);
		editor.commit();
	}
	

}
