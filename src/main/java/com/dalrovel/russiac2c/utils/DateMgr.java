/*
 * Converts between text dates and Unix seconds in UTC and renders elapsed time and age as Russian
 * text. setServerTime records how far the device clock runs ahead of the server, and
 * getTimePassing subtracts that offset so elapsed time is measured against server time. The offset
 * is 0 until setServerTime is called. The parse methods print the stack trace and return 0 or an
 * empty string when the text does not match.
 */
package com.dalrovel.russiac2c.utils;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date manager.
 *
 */
@SuppressLint("SimpleDateFormat")
public class DateMgr {

	private static int timeDifference;
	private static int serverTime;
	
	public static void setServerTime(int sTime){
		serverTime = sTime;
		// Positive when the device clock is ahead of the server, in seconds.
		timeDifference = (int)(System.currentTimeMillis() / 1000) - serverTime;
	}
	
	public static int getFileTimestamp(String str){
		int ts = 0;
		try {
			// kk is hour of day 1-24; after .zip is removed, the name must read
			// year.month.day.hour.
			str = str.replace(".zip", "");
			TimeZone tz = TimeZone.getTimeZone("UTC");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.kk");
			formatter.setTimeZone(tz);
			Date date = formatter.parse(str);
			ts = (int)(date.getTime()/1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return ts;

	}
	
	public static int getTimestamp(String str){
		int ts = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy kk:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = formatter.parse(str);
			ts = (int)(date.getTime()/1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return ts;
		
	}
	
	public static String getDate(int timestamp){
		SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyyy kk:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Multiplying by a long keeps the milliseconds from overflowing int.
		return df.format(new Date(timestamp * 1000l));
	}
	
	public static String getFacebookDate(String str){
		String fbDate = "";
		
		try{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd'T'kk:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = formatter.parse(str); 
			
			fbDate = DateFormat.format("d MMMM yyyy kk:mm", date).toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return fbDate;

	}
	
	public static String getFacebookDate(int timestamp){
		String fbDate = "";
		try{
			Date date = new Date(timestamp * 1000l);
			
			fbDate = DateFormat.format("d MMMM yyyy kk:mm", date).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fbDate;

	}
	
	public static String getTimePassing(long timestamp){
		String[] periods = new String[] { "сек.",
				"мин.", "ч.", "дн.", "нед.",
				"мес.", "г.", "decade" };
		Float[] lengths = new Float[] { 60f, 60f, 24f, 7f,
				4.35f, 12f, 10f };

		double difference = System.currentTimeMillis() / 1000 - timeDifference
				- timestamp;
		String period = periods[0];

		// Divides by each unit length while the value reaches it: 7200 s becomes 120 min, then 2
		// h, and stops because 2 is below 24. The i bound caps the label at periods[6].
		for (int i = 0; difference >= lengths[i]
				&& i < lengths.length - 1; i++) {
			difference /= lengths[i];
			period = periods[i + 1];
		}

		// A timestamp later than the server-adjusted now leaves a negative value in seconds, and
		// abs drops the sign.
		int resDiff = Math.abs((int) Math.floor(difference));
		
		return String.format("%d %s", resDiff, period);
	}
	
	public static String getAge(int timestamp){
		if(timestamp == -1){
			return "";
		}
		// Whole 365-day years, with leap days ignored.
		int difference = (int)((System.currentTimeMillis() / 1000 - timestamp)/(60*60*24*365));
		
		String diff = "";
		
		// Chooses the plural form from the count: 5-14 and last digits 0 or 5-9 share one word,
		// last digit 1 another and 2-4 a third, so 21 and 22 get different words.
		if(difference >= 5 && difference <= 14){
			diff = "лет";
		} else {
			int digit = (int)(difference - Math.floor(difference/10) * 10);
			
			if(digit == 1){
				diff = "год";
			} else if(digit == 0){
				diff = "лет";
			} else if(digit >= 2 && digit <= 4){
				diff = "года";
			} else if(digit >= 5 && digit <= 9){
				diff = "лет";
			}
		}
		return String.format("%d %s", difference, diff);
	}
}
