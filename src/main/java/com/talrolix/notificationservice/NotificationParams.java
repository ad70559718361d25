package com.talrolix.notificationservice;

import java.io.Serializable;

public class NotificationParams implements Serializable{

	
	public int notificationID;
	public boolean vibration;
	public  String tickerText;
	public  String contentText;
	public  String contentTitle;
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

	NotificationParams(int id , boolean v, String t, String ct, String ctt , int d, String si, 
			String li, boolean s, boolean l, int x,  int y,  int z, int c){
	
		notificationID = id;
		vibration = v;
		tickerText = t;
		contentText = ctt;
		contentTitle = ct;
		delayInSeconds = d;
		smallIcon = si;
		largeIcon = li;
		sound = s;
		lights = l;
		ledARGB = x;
		ledOffMS = y;
		ledOnMS = z;
		color = c;
		
	}
	

}
