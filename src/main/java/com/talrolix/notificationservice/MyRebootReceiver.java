/*
 * Keeps pending notifications alive across a device restart. When a broadcast carries a "data"
 * extra, that extra and "className" are written to the default shared preferences. When the action
 * is boot completed, the stored string is re-timed against the "RebootTime" preference, saved
 * again without expired entries, and passed with the stored class name to NotificationService. The
 * data string is a count followed by groups of 14 semicolon-separated fields per notification,
 * with the id first and the delay in seconds second.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// OVAJ BROADCAST RECEIVER JE VEZAN ZA BROADCAST BOOT_COMPLETED
// NAKON PONOVNOG PALJENJA UREDJAJA PONOVO PALI SERVIS SA NOTIFIKACIJAMA KOJE JOS NISU PRIKAZANE


public class MyRebootReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive so the private helpers can build intents and start the service from
	 * it.
	 */
	public Context context;
	
	@Override
	public void onReceive(Context ncontext , Intent intent) {

		context = ncontext;

        final SharedPreferences sPrefs= PreferenceManager.getDefaultSharedPreferences(context);
        
        // Storing runs before the reboot check, so if one intent both carries data and is a boot
        // broadcast, the restart reads the data just written.
        if(ifReciverRealData(intent))//AKO JE BROADCAST RUCNO POSLAT, INTENT NOSI PODATKE
        	storeNotificationData(intent, sPrefs); //AKO JESTE ONDA UPISUJE PODATKE U SHARED PREFERENCES

        
        if(ifDeviceReboot(intent)){//GOVORI DA LI JE DEVICE REBOOTOVAN

 			restartNotificationService(sPrefs);	
		}

	}
	


	private void restartNotificationService(SharedPreferences sPrefs) {

		String storedData = sPrefs.getString("data", "");
		// Nothing stored means nothing to restart, and the split and parse below never run on an
		// empty string.
		if(storedData.isEmpty())// NEMA SACUVANIH NOTIFIKACIJA
			return;

		// With the 0 default, the elapsed time equals the whole current epoch time, so every
		// notification counts as overdue and gets delay 0.
		long timeReboot = sPrefs.getLong("RebootTime", 0);//UZIMA VREME PRE NEGO STO JE UGASEN UREDJAJ
		String newData = updateData(storedData,  timeReboot);

		SharedPreferences.Editor editor = sPrefs.edit();
		// "TimePoint" is reset to now, so later delay readings are measured from this boot.
		editor.remove("TimePoint");
		editor.putLong("TimePoint", System.currentTimeMillis());

		// The stored copy drops zero-delay entries, while the service below still receives newData
		// with them, so overdue notifications are handed over once but not kept for the next
		// reboot.
		editor.putString("data", saveWithoutZeroTimeNotifications(newData));
		editor.commit();


			if(ifnewData(newData)){

				Intent notificationIntent = new Intent(context, NotificationService.class).putExtra("data", newData);
				

				notificationIntent.putExtra("className", sPrefs.getString("className", ""));
		
				context.startService(notificationIntent);

			}

	}

/* DOK PRIMA UZFORMATIRAN NOVI ZNAKOVNI NIZ PROVERAVA DA LI JE NULL*/
	// SAMO DA BISMO MOGLI SERVIS DA RESTARTUJEMO SAMO KAD JE TO SAMO POTREBNO
	private boolean ifnewData(String newData) {
		
		if(newData != null)
			return true;
		
		return false;
	}
	
/*  OVA METODA IZBACUJE NOTIFIKACIJE KOJIMA JE VREME PALO NA NULU
 * I VRACA NOVI ZNAKOVNI NIZ PRILAGODJEN NOVOM BROJU NOTIFIKACIJA
 * (NULL AKO NIJEDNA NIJE OSTALA)
 *  */
	private String saveWithoutZeroTimeNotifications(String newData) {
		
		int paramsCount = 14;
		// Index 0 is the count, and notification i starts at 1 + 14*i; for example, the second one
		// starts at index 15 with its delay at 16.
		String[] paramsArray = newData.split(";");
		int countNotifications = Integer.parseInt(paramsArray[0]);
		String reformatedData = "";
		int numberOfReadyNotifications = 0;
		for(int i = 0 , current = 1 ; i < countNotifications ; i++ , current += paramsCount){

			// Only entries with a positive remaining delay are copied, so a delay set to 0 by
			// updateData removes the entry.
			if(Long.parseLong(paramsArray[current+1]) > 0){
				reformatedData += (paramsArray[current] + ";");
				reformatedData += (paramsArray[current+1] + ";");
				reformatedData += (paramsArray[current+2] + ";");
				reformatedData += (paramsArray[current+3] + ";");
				reformatedData  += (paramsArray[current+4] + ";");
				reformatedData  += (paramsArray[current+5] + ";");
				reformatedData  += (paramsArray[current+6] + ";");
				reformatedData  += (paramsArray[current+7] + ";");
				reformatedData  += (paramsArray[current+8] + ";");
				reformatedData  += (paramsArray[current+9] + ";");
				reformatedData  += (paramsArray[current+10] + ";");
				reformatedData  += (paramsArray[current+11] + ";");
				reformatedData  += (paramsArray[current+12] + ";");
				reformatedData  += (paramsArray[current+13] + ";");
				numberOfReadyNotifications++;
			}
		}

		// Returns null rather than "0;" when nothing is left.
		if(numberOfReadyNotifications == 0)
			return null;
		
		return Integer.toString(numberOfReadyNotifications) + ";" + reformatedData ;

	}
	
	// OVO GOVORI DA LI POTREBNO DA SE PRISTUPI RESTARTOVANJU NOTIFIKACIJA
	
	private boolean ifDeviceReboot(Intent intent) {

		// Only the system boot action triggers a restart; the custom action sent by
		// NotificationActivity only stores data.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			return true;
		}
		return false;
	}

	
	/* UZIMA PODATKE IZ INTENTA I UPISUJE IH U SHARED PREFERENCES */


	private void storeNotificationData(Intent intent, SharedPreferences sPrefs) {

		SharedPreferences.Editor editor = sPrefs.edit();
		// commit writes synchronously, so the data is saved before onReceive returns.
		editor.putString("data", intent.getStringExtra("data"));
		editor.putString("className", intent.getStringExtra("className"));
		editor.commit();

	}


	/*   PROVERAVA DA LI INTENT NOSI PODATKE (DA NISU NULL) */
	private boolean ifReciverRealData(Intent intent) {


		// Only the "data" extra decides whether to store; "className" is not checked and is stored
		// even when absent.
		if(intent.getStringExtra("data") != null)
			return true;

		return false;

	}
	
	
/* MENJA U PROSLEDJENOM ZNAKOVNOM NIZU SAMO VREMENA NOTIFIKACIJA
ZBOG PREKIDA RADA SISTEMA I VRACA IZMENJENI ZNAKOVNI NIZ
 * POREDI SADASNJE VREME SA VREMENOM OD PRE REBOOTA
 * I UMANJUJE PREOSTALO VREME (ILI GA POSTAVLJA NA NULU AKO JE VEC PROSLO)
 *  */

	private String updateData(String dataDB, long timeReboot) {

		int paramsCount = 14;

		String[] paramsArray = dataDB.split(";");
		int countNotifications = Integer.parseInt(paramsArray[0]);
		String reformatedData = "";
		// i counts notifications while j jumps 14 fields to the id of the next group.
		for(int i = 0 , j = 1 ; i < countNotifications ; i++ , j += paramsCount){

			reformatedData += (paramsArray[j] + ";");
			if(ShouldBeShownAfterReboot(timeReboot, paramsArray[j+1]))
				reformatedData += (Long.toString(0) + ";");
			else{
				// Example: a delay of 300 s with the device back 90 000 ms after RebootTime gives
				// 300 - 90 = 210 s. The division truncates leftover milliseconds to whole seconds.
				long remainingDelay = Long.parseLong(paramsArray[j+1]) - ((System.currentTimeMillis() - timeReboot)/1000);
				reformatedData += (Long.toString(remainingDelay) + ";");
			}
			
			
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

		}


		// The count is unchanged because no entry is removed here, only re-timed.
		return Integer.toString(countNotifications) + ";" + reformatedData;

	}
	/* OVA METODA GOVORI DA LI JE OD VREMENA PRE REBOOTA DO SADA PROSLO VISE
	 * OD KASNJENJA NOTIFIKACIJE (U SEKUNDAMA)
	 *  */
	private boolean ShouldBeShownAfterReboot(long timeReboot, String delayInSeconds) {
			
		// Compares in milliseconds: a 60 s delay is 60 000 ms, so 90 000 ms elapsed returns true,
		// while exactly 60 000 ms returns false and the subtraction branch then yields 0.
		if(System.currentTimeMillis() - timeReboot > 1000*Long.parseLong(delayInSeconds))
			return true;
		
		return false;
		
	}
	

}
