/*
 * Collects static helpers used across the app: converting between dp and pixels, masking and
 * nine-patch bitmap rendering, an MD5-based device id, haversine distance, route-segment searches
 * over LatLng lists, a two-line altitude label with arrow icons, and scheduled or immediate
 * notifications. init stores a Context in a static field. getPx, getDp, is480x320 and
 * getDifAltitude read that field, so init must run before them. showLoadingDialog and
 * hideLoadingDialog share one static dialog, so a hide must follow a show. The geographic helpers
 * build on each other: getCloseIndex and closestPointFrom call distanceBetween, and
 * closestPointFrom also calls getMiddlePoint.
 */
package com.dalrovel.russiac2c.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.SplashScreenActivity;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AppHelper {

	public static final boolean DEBUG = false;

	/**
	 * Fixed id that notification passes to NotificationManager.notify, so each new notification
	 * replaces the one still shown.
	 */
	public static final int NID = 92534;
	//FLURRY api key
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * Set by init and read by the helpers that take no Context argument.
	 */
	private static Context cont;
	/**
	 * Holds only the dialog created by the latest showLoadingDialog call, which is the one
	 * hideLoadingDialog dismisses.
	 */
	private static ProgressDialog loadingDialog;
	
	private static Facebook facebook;
	
	/**
	 * The Earth's radius, in kilometers.
	 */
	public static final float HAVERSINE_KM_RADIUS = 6371F;
	
	/**
	 * Meters per kilometer.
	 */
	public static final float HAVERSINE_M_PER_KM = 1000F;
	
	/**
	 * Radians per degree.
	 */
	public static final float HAVERSINE_RADS_PER_DEGREE = (float)(Math.PI / 180);
	
	private static Gson gson;
	
	public static void init(Context cont){
		AppHelper.cont = cont;
	}
	
	public static void showLoadingDialog(Context cont){
		loadingDialog = new ProgressDialog(cont);
		loadingDialog.setMessage(cont.getString(R.string.loading));
		// Not cancelable, so the back key leaves it on screen until hideLoadingDialog is called.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
	
	public static void hideLoadingDialog(){
		// The field is null until showLoadingDialog has run once.
		loadingDialog.dismiss();
	}
	
	public static void toast(final Activity act, final String text){
		if(act != null){
			// Posting through runOnUiThread lets background threads call this; a null activity
			// skips the toast.
			act.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					Toast.makeText(act, text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	public static int getPx(float dp){
		// At density 2.0, 16 dp gives 32 px; the cast drops any fraction.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, cont.getResources().getDisplayMetrics());
	}
	
	public static int getDp(int px){
		// Inverse of getPx with integer truncation: 33 px at density 2.0 gives 16 dp.
		return (int)(px / cont.getResources().getDisplayMetrics().density);
	}
	
	public static Bitmap getBitmapWithMask(Bitmap bmpMask, int color){
		return getBitmapWithMask(bmpMask, color, null);
	}
	
	public static Bitmap getBitmapWithMask(Bitmap bmpMask, int color, Bitmap overlay){

		// Create the COPY bitmap
		Bitmap b=Bitmap.createBitmap( bmpMask.getWidth(),bmpMask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas muteCanvas = new Canvas(b);
		Paint mPaint = new Paint();
		mPaint.setFilterBitmap(false);
		// Fill with the color and keep it only where the mask is opaque
		muteCanvas.drawColor(color);
		// DST_IN keeps the filled color only where the mask has alpha and scales it by that alpha,
		// so a half-transparent mask pixel yields half-transparent color.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		muteCanvas.drawBitmap(bmpMask, 0f, 0f, mPaint);
		// Clearing the transfer mode makes the overlay draw normally over the tinted shape instead
		// of being masked by it.
		mPaint.setXfermode(null);
		if(overlay != null){
			muteCanvas.drawBitmap(overlay, 0f, 0f, mPaint);
		}
		
		return b;
	}
	
	public static Bitmap getNinepatch(int id, int x, int y, Context context)
	{
	    //The decode resource will automatically scan for 
	    //the 9 patch info
	    Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), id );
	 
	    byte[] chunk = bitmap.getNinePatchChunk();
	    NinePatchDrawable np_drawable = 
	                         new NinePatchDrawable( bitmap, 
	                                                chunk, 
	                                                new Rect(), 
	                                                null );
	 
	    //setting the width and height you want to stretch you 
	    //patch to.
	    np_drawable.setBounds( 0, 0, x, y );
	 
	    // The output is exactly x by y pixels, matching the drawable bounds set above, so the
	    // stretchable areas fill it.
	    Bitmap output_bitmap = Bitmap.createBitmap( x, 
	                                                y, 
	                                                Bitmap.Config.ARGB_8888); 
	    Canvas canvas = new Canvas( output_bitmap );
	    np_drawable.draw( canvas );
	 
	    return output_bitmap;
	}
	
	public final static String md5(final String input) {
		String result = "";
		try {
		    // The catch branch leaves the result empty only if the platform has no MD5
		    // implementation.
		    MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		    // getBytes uses the platform default charset, so the hash of non-ASCII input depends
		    // on that charset.
		    digest.update(input.getBytes());
		    byte[] messageDigest = digest.digest();
		 
		    // Create Hex String
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++) {
		        // Masking with 0xFF maps the signed byte to 0..255, and the loop below pads single
		        // digits, so byte 0x0A becomes "0a" and a successful result has 32 lowercase hex
		        // characters.
		        String hex = Integer.toHexString(0xFF & messageDigest[i]);
		        while (hex.length() < 2) {
		            hex = "0" + hex;
		        }
		        hexString.append(hex);
		    }
		    result = hexString.toString();
		 
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	public final static String getUdid(Context cont) {
		String salt = "aF3Mg9er";
		// Appends a fixed suffix to the device ANDROID_ID before hashing, so the id stays the same
		// as long as ANDROID_ID does.
		return md5(android.provider.Settings.Secure.getString(cont.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+salt);
	}
	
	public static boolean is11API(){
		return android.os.Build.VERSION.SDK_INT >= 11;
	}
	
	public static boolean is480x320(){
		// True when the longer screen side is at most 480 pixels, in either orientation.
		return Math.max(cont.getResources().getDisplayMetrics().heightPixels, cont.getResources().getDisplayMetrics().widthPixels) <= 480;
	}
	
	public static int getScreenWidth(Context cont){
		return cont.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight(Context cont){
		return cont.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static byte[] getByteArray(Bitmap b){
		//convert bitmap to byte array
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 85; any transparency is lost because JPEG has no alpha channel.
		b.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		return stream.toByteArray();
	}
	
	public static double distanceBetween(LatLng loc1, LatLng loc2){
		return distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude);
	}
	
	/**
	 * Haversine distance between two points, in meters.
	 */
	public static double distanceBetween(double latitude1, double longitude1, double latitude2, double longitude2){
		// a and b hold the two latitudes in radians and c the longitude difference; a is reused
		// below for the haversine term.
		double a = latitude1 * HAVERSINE_RADS_PER_DEGREE;
		double b = latitude2 * HAVERSINE_RADS_PER_DEGREE;
		double c = (longitude2 - longitude1) * HAVERSINE_RADS_PER_DEGREE;

		double css = (Math.pow(Math.sin((latitude2 - latitude1) * HAVERSINE_RADS_PER_DEGREE / 2), 2));

		// a becomes sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2).
		a =  css + (Math.cos(b) * Math.cos(a) * Math.pow(Math.sin(c / 2), 2));
		
		// Central angle times the Earth radius in meters: two points one degree of latitude apart
		// give about 111195 m.
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)) * HAVERSINE_KM_RADIUS * HAVERSINE_M_PER_KM;
	}
	
	/**
	 * Geographic midpoint between two points.
	 */
	public static LatLng getMiddlePoint(LatLng point1, LatLng point2){
		// Great-circle midpoint rather than a plain average: from (0,0) to (0,90), dLon is π/2, Bx
		// is 0 and By is 1, giving lat3 0 and lon3 π/4, so (0,45).
		double dLon = Math.toRadians(point2.longitude - point1.longitude);

        //convert to radians
        double lat1 = Math.toRadians(point1.latitude);
        double lat2 = Math.toRadians(point2.latitude);
        double lon1 = Math.toRadians(point1.longitude);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);
        
        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
	}
	/**
	 * Bisects the segment towards lastPoint until the half-segment is shorter than 50 meters.
	 */
	public static LatLng closestPointFrom(LatLng middlePoint, LatLng point1, LatLng point2, LatLng lastPoint){
		// middlePoint is expected to be the midpoint of point1 and point2, and each call halves
		// the segment: a 1600 m segment has an 800 m half, and the half shrinks to 400, 200, 100,
		// 50 and then 25 m, so the result comes after five recursions.
		boolean is50Radius = distanceBetween(middlePoint.latitude, middlePoint.longitude, point1.latitude, point1.longitude) < 50;
		
		if (is50Radius) {
			return middlePoint;
		} else {
			// Probes the midpoints of both halves and keeps the half whose midpoint lies nearer
			// lastPoint; ties go to the right half.
			LatLng leftMiddle  = getMiddlePoint(point1, middlePoint);
			LatLng rightMiddle = getMiddlePoint(middlePoint, point2);
			double leftDistance = distanceBetween(leftMiddle.latitude, leftMiddle.longitude, lastPoint.latitude, lastPoint.longitude);
			double rightDistance = distanceBetween(rightMiddle.latitude, rightMiddle.longitude, lastPoint.latitude, lastPoint.longitude);
			if (leftDistance < rightDistance) {
				return closestPointFrom(leftMiddle, point1, middlePoint, lastPoint);
			}
			return closestPointFrom(rightMiddle, middlePoint, point2, lastPoint);
		}
	}
	
	public static CharSequence getDifAltitude(int min, int max){
		// The icons replace the leading dash of each line: the first at index 0, the second after
		// the first line and the two-character \r\n. With min 5 and a meters label "m", the first
		// line "- 5 m" has length 5, so the up arrow covers index 7.
		ImageSpan downIcon =  new ImageSpan(cont, R.drawable.arrow_formap_down);
		ImageSpan upIcon =  new ImageSpan(cont, R.drawable.arrow_formap_up);
		
		String altitude_min = "- " + min + " " + cont.getString(R.string.meters);
		SpannableString text = new SpannableString(altitude_min + "\r\n" + 
				"- " + max + " " + cont.getString(R.string.meters));
        text.setSpan(downIcon, 0, 1, 0);
        text.setSpan(upIcon, altitude_min.length() + 2, altitude_min.length() + 3, 0);
        return text;
	}
	
	public static int getCloseIndex(List<LatLng> allPoints, LatLng position){
		// Distances are far below Float.MAX_VALUE, so the first point always wins the first
		// comparison.
		double minDist = Float.MAX_VALUE;
		int closeIndex = 0;
		
		for (int i = 0; i < allPoints.size(); i++){
			LatLng latLng = allPoints.get(i);
			double dist = AppHelper.distanceBetween(latLng, position);
			if(dist < minDist){
				minDist = dist;
				closeIndex = i;
			}
			
		}
		
		// Turns the nearest point into the start index of the segment around position. A nearest
		// last point maps to the final segment. An interior nearest point steps back when its
		// predecessor is closer than its successor: for A, B, C with B nearest and A closer than
		// C, 1 becomes 0. The index and the next one are both valid when the list has at least two
		// points.
		if(closeIndex == allPoints.size() - 1){
			closeIndex = allPoints.size() - 2;
		} else if(closeIndex != 0){
			double dist1 = AppHelper.distanceBetween(allPoints.get(closeIndex - 1), position);
			double dist2 = AppHelper.distanceBetween(allPoints.get(closeIndex + 1), position);
			
			if(dist1 < dist2){
				closeIndex--;
			}
			
		}
		
		
		return closeIndex;
	}
	
	public static void runNotification(Context context, String text, long time){
		// The current time, truncated to int, becomes the request code, so separate calls usually
		// get separate PendingIntents and do not overwrite each other.
		runNotification(context, text, time, (int)System.currentTimeMillis());
	}
	
	public static void runNotification(Context context, String text, long time, int id){
		// time is wall-clock milliseconds, and times already past are ignored.
		if(time >= System.currentTimeMillis()){
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, TimeAlarm.class);
			intent.putExtra("text", text);
			// FLAG_UPDATE_CURRENT swaps in the new text extra when a PendingIntent with the same
			// id exists, so reusing an id reschedules that alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP fires at the wall-clock time even when the device is asleep, and
			// TimeAlarm receives the broadcast carrying the text extra.
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		}
	}
	
	public static void notification(Context context, String msg){
		// The blue light blinks 1000 ms on and 2000 ms off; auto-cancel removes the notification
		// once it is tapped.
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentText(msg)
		        .setLights(Color.BLUE, 1000, 2000)
		        .setAutoCancel(true);
		mBuilder.setContentTitle(context.getString(R.string.app_name));

		// In milliseconds: wait 200, vibrate 200, pause 200.
		mBuilder.setVibrate(new long[] {200, 200, 200});

		// Creates an explicit intent for an Activity in your app
		Intent notificationIntent = new Intent(context, SplashScreenActivity.class);

		// Together these flags reuse a SplashScreenActivity already at the top of the task rather
		// than stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		        Intent.FLAG_ACTIVITY_SINGLE_TOP);


		// Request code 0 with no flags means every call reuses the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(NID, mBuilder.build());

	}
	
	public static String getLangStr(List<String> language){
		// Joins with commas and no spaces: ["ru", "en"] gives "ru,en", and an empty list gives an
		// empty string.
		String lang = "";
		int i = 0;
		for(String item : language){
			if(i == 0){
				lang += item;
			} else {
				lang += "," + item;
			}
			i++;
		}
		return lang;
	}
}
