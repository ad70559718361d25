/*
 * Serializable holder for one notification's settings, with 14 public fields, the same number as
 * the fields per notification in the stored data string. The no-argument constructor leaves Java
 * defaults, and the full constructor copies each argument to its field.
 */
package com.talrolix.notificationservice;

import java.io.Serializable;

public class NotificationParams implements Serializable{

	
	public int notificationID;
	public boolean vibration;
	public  String tickerText;
	public  String contentText;
	public  String contentTitle;
	/**
	 * An int here, while the delay in the stored string is parsed as a long.
	 */
	public  int delayInSeconds;
	public  String smallIcon;
	public  String largeIcon;
	public   boolean sound;
	public  boolean lights;
	public int ledARGB;
	public int ledOffMS;
	public int ledOnMS;
	public int color;
	
	NotificationParams(){
	}

	/**
	 * The parameter order puts contentTitle before contentText, the reverse of the field order, so
	 * callers must pass the title first.
	 */
	NotificationParams(int notificationID , boolean vibration, String tickerText, String contentTitle, String contentText , int delayInSeconds, String smallIcon, 
			String largeIcon, boolean sound, boolean lights, int ledARGB,  int ledOffMS,  int ledOnMS, int color){
	
		this.notificationID = notificationID;
		this.vibration = vibration;
		this.tickerText = tickerText;
		this.contentText = contentText;
		this.contentTitle = contentTitle;
		this.delayInSeconds = delayInSeconds;
		this.smallIcon = smallIcon;
		this.largeIcon = largeIcon;
		this.sound = sound;
		this.lights = lights;
		this.ledARGB = ledARGB;
		this.ledOffMS = ledOffMS;
		this.ledOnMS = ledOnMS;
		this.color = color;
		
	}
	

}
