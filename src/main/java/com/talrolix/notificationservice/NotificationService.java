package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules local notifications described by a ';'-separated "data" extra. Each one fires once
 * after its own delay in seconds. START_STICKY lets the system restart the service with a null
 * intent, and saved preferences are used in that case.
 */
@SuppressLint("NewApi")
public class NotificationService extends Service {

	/* broj parametara po jednoj notifikaciji */
	private int paramCount = 14;
	/* TAG_WARNING se koristi u logovima za ikone, TAG_ERROR kad klasa aktivnosti nije nadjena */
	private String TAG_WARNING = "File not found",TAG_ERROR= "Class not found";
	ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	NotificationManager nm;
	/**
	 * Holds only the most recently scheduled task; earlier tasks are reachable only through the
	 * scheduler.
	 */
	ScheduledFuture<?> lastTask;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(nm != null){
			nm.cancelAll();
		}
		// shutdownNow discards tasks that have not fired yet, so pending notifications of this
		// instance are never shown after destroy.
		scheduler.shutdownNow();
		if(lastTask != null){
			lastTask.cancel(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onCreate();

		/*
		 * extra "data" je niz parametara za notifikacije odvojenih sa ';'
		 * */
		/*
		 * ako je intent null, to znaci da je sluzba ponovo pokrenuta od sustava
		 * pa se podaci citaju iz preferenci
		 * */
		if(intent != null) {
			final Context context = getApplicationContext();
			final Resources res = context.getResources();
			Class activityClass = null;
			try {
				// className must be a fully qualified activity class name; that activity opens
				// when the notification is tapped.
				activityClass = Class.forName(intent.getStringExtra("className"));
			} catch (ClassNotFoundException e) {
				Log.e(TAG_ERROR,"Class "+intent.getStringExtra("className")+" not found");
				e.printStackTrace();
			}
			/* 
			 * className je naziv aktivnosti koja se otvara klikom na notifikaciju;
			 * ako klasa nije nadjena, notifikacija se ipak prikazuje
			 */
			final Intent tapIntent = activityClass != null ? new Intent(context, activityClass) : new Intent();
			String toParse = intent.getStringExtra("data");
			if(toParse!=null){
				// All tasks run on one background thread, so notifications due at the same moment
				// are posted one after another.
				final NotificationParams[] nParams = this.parse(toParse);
				/* dobivanje managera za notifikacije */
				nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				/*
				 * parsiraju se poruke od korisnika i pretvaraju u strukturu posebnog tipa 
				 * koji je opisan u klasi NotificationParams
				 * for petlja prolazi kroz sve instance i za svaku zakazuje notifikaciju
				 */

				for(int i = 0;i<nParams.length; i++){
					final int j = i;
					// Each task posts exactly one notification; a delay of zero or less runs it at
					// once.
					lastTask = scheduler.schedule(new Runnable() {
						@Override
						public void run() {
							long when = System.currentTimeMillis();

							// Request code 0 and the same intent every time, so all notifications
							// share one PendingIntent.
							PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, tapIntent, 0);
							/* inicijalizacija notifikacije */
							Notification notification = null;
							/* ovisno da li je uredjaj starije ili novije vrste stvara se odgovarajuca 
							 * notifikacija
							 */
							if(ifBuildSdkVersionLowerThan16()){
								notification = CreateNotificationForSdkVersionLowerThan16(context, nParams[j], pendingIntent, res, when);
							}else{
								notification = CreateNotificationForSdkVersionHigherThan15(context, nParams[j], pendingIntent, res, when);
							}
							/*
							 * dodjeljivanje opcija u notifikaciji kao sto je vibracija 
							 * ili zvuk, te se notifikacija salje
							 */
							notification = setNotificationOptions(notification, nParams[j]);
							// Reusing a notificationID replaces a notification already shown with
							// that id.
							nm.notify(nParams[j].notificationID, notification);
						}
						/*
						 * delay je spremljen u samoj strukturi objekta, u sekundama
						 * */

					}, nParams[i].delayInSeconds, TimeUnit.SECONDS);
				}

				/*
				 * zavrsetkom petlje 
				 * sprema se vrijeme pokretanja sluzbe
				 */
				setTimePoint();
			}
		} else{
			// A null intent means the system restarted the sticky service; the work is rebuilt
			// from the saved "data" and "className".
			AgainStartServiceAfterRebootIfIntentWasNull();
		}
		return START_STICKY;
	}

	/*
	 * ponovo pokrece sluzbu s podacima spremljenim u preferencama
	 * */
	private void AgainStartServiceAfterRebootIfIntentWasNull(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		/*
		 * provjeravamo da li je spremljen ikakav podatak, sto je pokazatelj 
		 * da je korisnik u nekoj od prethodnih poruka poslao notifikacije
		 * */
		String savedData = updateData(preferences.getString("data", ""), preferences.getLong("TimePoint", 0));
		// Nothing saved or nothing still pending means nothing to restore, and the service stays
		// idle.
		if(savedData != null && !savedData.isEmpty()){
			/*
			 * ako je tako, pozivamo sluzbu notifikacije i prosljedjujemo sluzbi 
			 * spremljenu poruku
			 * */

			Intent serviceIntent = new Intent(this, NotificationService.class);

			serviceIntent.putExtra("data", savedData);
			serviceIntent.putExtra("className", preferences.getString("className", ""));
			preferences.edit().putString("data", savedData).commit();

			// Comes back to onStartCommand with a non-null intent, which schedules the remaining
			// delays, counted from now.
			startService(serviceIntent);
		}

	}
	/*
	 * ova metoda se poziva pri uklanjanju zadatka, ponovo pokrece sluzbu
	 * s notifikacijama koje jos nisu prikazane
	 */

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		long timePoint = preferences.getLong("TimePoint", 0);
		// With no TimePoint saved the base is 0, so the elapsed time is huge and every entry
		// counts as already shown. Saved data must start with a numeric count.
		String newData = this.updateData(preferences.getString("data", ""), timePoint);
		preferences.edit().putString("data", newData).commit();

		// null means nothing is left pending, so no restart is requested.
		if(newData!=null){
			// The restart schedules what is still pending, so the tasks queued here are dropped.
			scheduler.shutdownNow();
			scheduler = Executors.newSingleThreadScheduledExecutor();
			Intent serviceIntent = new Intent(this, NotificationService.class);

			serviceIntent.putExtra("data", newData);
			serviceIntent.putExtra("className", preferences.getString("className", ""));
			startService(serviceIntent);
		}
	}

	/*
	 * Metoda koja postavlja vrijeme trenutka kada je notifikacijska
	 * sluzba pocela s radom
	 * */
	private void setTimePoint(){
		// The stored instant is the base that updateData subtracts from each delay. Every start
		// that schedules work overwrites it.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		/*
		 * micemo staru vrijednost
		 */
		editor.remove("TimePoint");
		/*
		 * i postavljamo novu
		 */
		editor.putLong("TimePoint", System.currentTimeMillis());
		/*
		 * komitamo operaciju
		 */
		editor.commit();
	}

	/*
	 * ako je  stara vrsta uredjaja metoda vraca true
	 * */
	private boolean ifBuildSdkVersionLowerThan16(){
		/*
		 * usporedjivanje sa konstantom ver ID 15
		 */
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			return true;
		}
		return false;
	}

	/**
	 * API 15 and below lack Notification.Builder.build, so the legacy constructor and
	 * setLatestEventInfo are used.
	 */
	private Notification CreateNotificationForSdkVersionLowerThan16(Context context, NotificationParams sParam, 
			PendingIntent pendingIntent, Resources res, long when){
		/*
		 * U slucaju starih uredjaja notifikacija se stvara jednostavno
		 */
		Notification notification = new Notification(setImage(context, sParam, res), sParam.tickerText, when);
		notification.setLatestEventInfo(this , sParam.contentTitle, sParam.contentText, pendingIntent);
		return notification;
	}

	private Notification CreateNotificationForSdkVersionHigherThan15(Context context, NotificationParams sParam, 
			PendingIntent pendingIntent, Resources res, long when){
		/*
		 * za novije uredjaje koristi se Notification.Builder
		 */
		Notification.Builder notifBuilder = new Notification.Builder(context);		

		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setContentTitle(sParam.contentTitle);
		notifBuilder.setContentText(sParam.contentText);
		notifBuilder.setTicker(sParam.tickerText);
		notifBuilder.setWhen(when);
		notifBuilder.setSmallIcon(setImage(context, sParam, res));
		notifBuilder.setLargeIcon(this.setBitmap(context, sParam, res));
		
		/*
		 * boja je dostupna od SDK 21
		 */
		if(ifBuildSdkVersionHigherThan20()){
			// setColor exists only from API 21.
			notifBuilder.setColor(sParam.color);
		}

		Notification notification = notifBuilder.build();		

		return notification;
	}

	private Notification setNotificationOptions(Notification notification, NotificationParams sParam){
		// Clears all defaults so only options enabled in the params take effect. Vibration is
		// added back as a default, while sound is set as an explicit ringtone URI.
		notification.defaults = 0;
		if(ifSetSound(sParam)){
			/*
			 * notifikacija se sastoji od nekoliko atributa, ovdje se dodaje zvuk
			 */
			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if(ifSetLights(sParam)){
			setLights(notification, sParam);
		}
		if(ifSetVibration(sParam)){
			notification.defaults |= Notification.DEFAULT_VIBRATE; 
		}
		/*
		 * notification flag auto cancel se koristi da se obavijest nakon klika automatski ugasi
		 */
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	private void setLights(Notification notification, NotificationParams sParam){
		// The LED fields are ignored unless FLAG_SHOW_LIGHTS is set. ledOnMS and ledOffMS are
		// blink times in milliseconds.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;        
		notification.ledARGB = sParam.ledARGB;
		notification.ledOffMS = sParam.ledOffMS;
		notification.ledOnMS = sParam.ledOnMS;
	}

	private boolean ifSetVibration(NotificationParams sParam){
		return sParam.vibration;
	}

	private boolean ifSetLights(NotificationParams sParam){
		return sParam.lights;
	}

	private boolean ifSetSound(NotificationParams sParam){
		return sParam.sound;
	}

	private int setImage(Context context, NotificationParams sParam, Resources res){
		int image=0;
		if(ifSmallIconSet(sParam)){
			/* 
			 * iz drawable resursa cita se ikona sa zadanim imenom; na novijim
			 * uredjajima prvo se trazi varijanta sa sufiksom "_n"
			 */
			if(ifBuildSdkVersionHigherThan20()){
				// getIdentifier returns 0 when no drawable has that name. Example: smallIcon
				// "bell" tries "bell_n" on API 21 and up, then "bell", then the app icon.
				image = res.getIdentifier(sParam.smallIcon+"_n", "drawable", context.getPackageName());
			}

			if(!ifImageFileFound(image)){
				image = res.getIdentifier(sParam.smallIcon, "drawable", context.getPackageName());
			}

			if(!ifImageFileFound(image)){

				if(ifBuildSdkVersionHigherThan20()){
					// Only the "_n" name is logged, although the plain name was tried too.
					Log.w(TAG_WARNING,"File "+sParam.smallIcon+"_n for small icon not found , set default icon");

				}else{
					Log.w(TAG_WARNING,"File "+sParam.smallIcon+" for small icon not found , set default icon");
				}
				image = R.drawable.app_icon;
			}
		}
		else{
			image = R.drawable.app_icon;
		}
		return image;
	}

	private boolean ifImageFileFound(int image){
		if(image == 0){
			return false;
		}
		return true;
	}

	private boolean ifBuildSdkVersionHigherThan20(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			return true;
		}
		return false;
	}

	private boolean ifSmallIconSet(NotificationParams sParam){
		// An empty smallIcon skips the lookup and uses the app icon.
		if(sParam.smallIcon.length()>0){
			return true;
		}
		return false;
	}

	private Bitmap setBitmap(Context context, NotificationParams sParam, Resources res){
		if(ifLargeIconSet(sParam)){
			// An unknown name yields id 0, decodeResource then returns null, and no large icon is
			// set.
			Bitmap image = BitmapFactory.decodeResource(res, res.getIdentifier(sParam.largeIcon, "drawable", context.getPackageName()));
			if(ifBitmapFileFound(image)){
				return image;
			}else{
				Log.w(TAG_WARNING,"File "+sParam.largeIcon+" for bitmap not found, no larege image will be set");
			}
		}
		return null;
	}

	private boolean ifBitmapFileFound(Bitmap image){
		if(image != null){
			return true;
		}
		return false;
	}

	private boolean ifLargeIconSet(NotificationParams sParam){
		if(sParam.largeIcon.length()>0){
			return true;
		}
		return false;
	}

	/*
	 * parsira poruku koja opisuje jednu ili vise notifikacija;
	 * prvi element je broj notifikacija, a zatim slijedi paramCount
	 * parametara za svaku notifikaciju, odvojenih sa ';'
	 * */
	private NotificationParams[] parse(String data){
		/* koliko notifikacija treba napraviti */
		String[] s = data.split(";");
		// The header value is clamped to 0..number of complete 14-field groups. Example: header
		// "3" with 29 fields after it gives min(3, 29/14 = 2) = 2. A non-numeric header throws
		// NumberFormatException. split drops trailing empty strings, which can shorten the last
		// group.
		int count = Math.max(0, Math.min(Integer.parseInt(s[0]), (s.length - 1) / paramCount));

		NotificationParams[] NotifPar = new NotificationParams[count];

		// pom is the first index of the current group: 1, 15, 29, ...
		for(int i = 0, pom = 1; i<count; i++, pom=pom+paramCount){
			NotifPar[i] = new NotificationParams();
			NotifPar[i].notificationID = Integer.parseInt(s[pom]);
			NotifPar[i].delayInSeconds = Integer.parseInt(s[pom+1]);						
			NotifPar[i].tickerText = s[pom+2];					
			NotifPar[i].contentTitle = s[pom+3];
			NotifPar[i].contentText = s[pom+4];					
			// Boolean.valueOf yields true only for "true" in any letter case; anything else is
			// false.
			NotifPar[i].vibration = Boolean.valueOf(s[pom+5]);
			NotifPar[i].smallIcon = s[pom+6];
			NotifPar[i].largeIcon = s[pom+7];					
			NotifPar[i].sound = Boolean.valueOf(s[pom+8]);
			NotifPar[i].lights = Boolean.valueOf(s[pom+9]);
			NotifPar[i].ledARGB = Integer.parseInt(s[pom+10]); 
			NotifPar[i].ledOffMS = Integer.parseInt(s[pom+11]); 
			NotifPar[i].ledOnMS = Integer.parseInt(s[pom+12]); 
			NotifPar[i].color = Integer.parseInt(s[pom+13]); 
		}

		return NotifPar;
	}

	private String updateData(String data, long timePoint){
		/* zadrzavaju se samo notifikacije koje jos nisu prikazane, sa umanjenim delayem */
		if(data.isEmpty()){
			return null;
		}
		String[] s = data.split(";");
		int count = Math.max(0, Math.min(Integer.parseInt(s[0]), (s.length - 1) / paramCount));
		String returnData = "";
		
		int newCount = 0;

		for(int i = 0, newI = 1; i < count; i++, newI = newI+paramCount){
			// Keeps an entry only while its delay has not yet passed since TimePoint.
			if((System.currentTimeMillis()-timePoint) < (1000*Long.parseLong(s[newI+1]))){
				// Only the delay field is rewritten; the other 13 fields are copied in their
				// original order.
				returnData+=s[newI]+";";

				// Remaining delay in whole seconds, with the elapsed time truncated. Example:
				// delay 300 and 125400 ms elapsed gives 300 - 125 = 175.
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

		// With nothing saved or pending this returns null, unlike the ShutdownReceiver copy, which
		// returns "0;" when data was saved.
		if(newCount==0){
			return null;
		}
		return Integer.toString(newCount)+";"+returnData;
	}
}
