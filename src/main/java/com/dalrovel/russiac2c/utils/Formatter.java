/*
 * Turns numbers, durations, dates and Statistic records into display strings. init reads the
 * device locale and loads unit suffixes and printf templates from string resources into static
 * fields. The unit, template and city methods read those fields, so init must run first. The unit
 * methods go through format, which appends a space and the unit. The date helpers use two static
 * SimpleDateFormat instances that print the day and the full month name.
 */
package com.dalrovel.russiac2c.utils;

import android.content.Context;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.Statistic;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Data formatter. 
 *
 */
public class Formatter{
	private static Locale locale;
	private static String speed;
	private static String distance;
	private static String altitude;
	private static String altitudeDiff;
	private static String energy;
	private static String tplStage;
	private static String windHead;
	private static String windRear;
	private static String windSide;
	private static String tplTemp;
	private static String tplWind;
	private static String tplHumidity;
    private static SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM");
    private static SimpleDateFormat formatDateInterval = new SimpleDateFormat("dd MMMM");
    private static String formatTime = "%02d:%02d:%02d";

    /**
     * Format double
     */
    public static String format(double value) {
        // Two decimals in the default locale, so 3.14159 gives 3.14, with a comma separator in
        // locales that use one.
        return String.format("%.2f", value);
    }

    /**
     * Format double for type
     */
    public static String format(double value, String type) {
        return format(value) + " " + type;
    }

    /**
     * Format integer
     */
    public static String format(int value) {
        return String.valueOf(value);
    }

    /**
     * Format integer for type
     */
    public static String format(int value, String type) {
        return format(value) + " " + type;
    }

    /**
     * Format stage module text.
     */
    public static String stage(int number) {
        // tplStage must hold a placeholder that accepts the int stage number.
        return String.format(tplStage, number);
    }

    public static String city(Statistic stage) {
    	String city = "";
    	// The locale is null before init, so the empty string is returned. Russian picks from_to,
    	// German from_to_de and every other language from_to_en.
    	if (locale != null) {

	    	String lang = locale.getLanguage();
	
	    	if ("ru".equals(lang)) {
	    		city = String.valueOf(stage.from_to);
	    	} else if (java.util.Locale.GERMANY.getLanguage().equals(lang)) {
	    		city = String.valueOf(stage.from_to_de);
	    	} else {
	    		city = String.valueOf(stage.from_to_en);
	    	}
    	}
    	return city;
    }
    
    public static String formatTime(int timeInS){
    	// Works in long milliseconds to avoid int overflow, and hours do not wrap at 24: 3725 s
    	// gives 01:02:05 and 90000 s gives 25:00:00.
    	long millis = timeInS * 1000l;
    	long hours = TimeUnit.MILLISECONDS.toHours(millis); 
    	long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
    	long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(min));
    	return String.format(formatTime, hours, min, sec);
    }
    
    public static String formatDateInterval(long start, long time){
    	Calendar c = Calendar.getInstance(); 
    	// start and time are both in milliseconds, time being the length added to start, and the
    	// two days are joined by a dash.
    	c.setTimeInMillis(start);
    	String startDate = formatDateInterval.format(c.getTime());
    	c.setTimeInMillis(start + time);
    	String endDate = formatDateInterval.format(c.getTime());
    	return startDate + "-" + endDate;
    }
    
    public static String formatDate(long start){
    	Calendar c = Calendar.getInstance(); 
    	// Unlike formatDateInterval, start here is in seconds.
    	c.setTimeInMillis(start * 1000);
    	return formatDate.format(c.getTime());
    }
    
    public static String speed(double value) {   	
    	return format(value, speed);
    }
    
    public static String distance(double value) {
    	return format(value, distance);
    }
    
    public static String altitude(double value) {
    	return format(value, altitude);
    }

	public static String altitudeDiff(double value) {
		return format(value, altitudeDiff);
	}
    
    public static String energy(int value) {
    	return format(value, energy);
    }

    public static String temperature(double temp) {
        return String.format(tplTemp, temp);
    }

    public static String wind(Statistic stat) {
        String dir;
        // 1 = head, 2 = rear, 3 = side
        switch (stat.wind_direction) {
            case 1:
                dir = windHead;
                break;
            case 2:
                dir = windRear;
                break;
            case 3:
                dir = windSide;
                break;
            // Unknown codes fall back to the head-wind label.
            default: dir = windHead;
        }
        // tplWind takes the direction label first and the wind value second.
        return String.format(tplWind, dir, stat.wind);
    }
    
    public static String humidity(double humidity) {
    	return String.format(tplHumidity, humidity);    	
    }

    public static void init(Context c) {
    	// The locale is read once, so a later language change needs another init call.
    	locale = c.getResources().getConfiguration().locale;
    	
    	speed           = c.getString(R.string.statistic_label_speed_val);
        distance        = c.getString(R.string.statistic_label_distance_val);
        altitude        = c.getString(R.string.statistic_label_altitude_val);
		altitudeDiff    = c.getString(R.string.statistic_label_altitude_diff_val);
        energy          = c.getString(R.string.statistic_label_energy_val);
        windHead        = c.getString(R.string.statistic_label_wind_head);
        windRear        = c.getString(R.string.statistic_label_wind_rear);
        windSide        = c.getString(R.string.statistic_label_wind_side);
        tplStage        = c.getString(R.string.statistic_tpl_stage);
        tplTemp         = c.getString(R.string.statistic_tpl_temp);
        tplWind         = c.getString(R.string.statistic_tpl_wind);
        tplHumidity     = c.getString(R.string.statistic_tpl_humidity);
    }

}
