/*
 * Checks app services outside the news screens. A reminder scheduled through AlarmManager posts a
 * notification that opens the splash. The crash handler writes a log file, posts it to the server
 * and passes the throwable on. LazyLoader downloads a news picture and then returns it from
 * memory. Also covered: list dates in the device zone, the sample-size rule and the nearest route
 * segment. restore undoes the global time zone and default handler that tests change.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.DateMgr;
import com.dalrovel.russiac2c.utils.LazyLoader;
import com.dalrovel.russiac2c.utils.response.News;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class RemindersCrashImagesTest extends RaceAppTest {

    /** The app, with a recording handler as the one installed before App.onCreate. */
    public static class RecordingApp extends App {
        static Thread.UncaughtExceptionHandler before;
        /**
         * Synchronized because the handler adds to it on the crashing thread while the test thread
         * reads it.
         */
        static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());

        @Override
        public void onCreate() {
            before = Thread.getDefaultUncaughtExceptionHandler();
            // Installed before super.onCreate, so this recorder is the handler already in place
            // when App.onCreate runs, and whatever App passes on lands in handedOn.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    handedOn.add(e);
                }
            });
            super.onCreate();
        }
    }

    private TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        if (RecordingApp.before != null) {
            Thread.setDefaultUncaughtExceptionHandler(RecordingApp.before);
            RecordingApp.before = null;
        }
    }

    @Test
    public void reminderAlarmPostsNotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AppHelper.runNotification(app, "Too late", System.currentTimeMillis() - 1000);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A trigger a second in the past must schedule nothing; one 3600000 ms, one hour, ahead
        // must give exactly one alarm for that same millisecond.
        long at = System.currentTimeMillis() + 3600000;
        AppHelper.runNotification(app, "Stage 4 starts in an hour", at);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        // Idling the main looper lets what the fired alarm's intent triggers run and post the
        // notification.
        idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AppHelper.NID);
        assertEquals("Stage 4 starts in an hour", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    @Config(application = RecordingApp.class)
    public void crashIsWrittenPostedAndHandedOn() throws Exception {
        // nanoTime makes the message unique, so this crash's log can be told apart from any other
        // crash log on the shared server.
        final RuntimeException crash = new RuntimeException("crash " + System.nanoTime());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw crash;
            }
        });
        thread.start();
        // The uncaught handler runs on the thread itself before it ends, so after join the whole
        // handler chain has finished.
        thread.join();

        assertEquals(Collections.singletonList(crash), RecordingApp.handedOn);
        Map<String, String> posted = null;
        for (Map<String, String> log : server.crashLogs()) {
            if (log.get("stacktrace").contains(crash.getMessage())) {
                posted = log;
            }
        }
        assertNotNull(posted);
        File written = new File(new File(Environment.getExternalStorageDirectory(), "c2c_log"), posted.get("filename"));
        assertEquals(posted.get("stacktrace"), new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        assertTrue(posted.get("stacktrace").contains("RuntimeException: " + crash.getMessage()));
    }

    @Test
    public void newsImageIsDownloadedCachedAndThenServedFromMemory() throws Exception {
        LazyLoader.getInstance().clearCache();
        final MainActivity main = startApp();
        final String url = server.url() + "images/post48.png";
        final ListView list = ((PullToRefreshListView) main.findViewById(R.id.PullToRefreshListView)).getRefreshableView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowOfPost48(list) >= 0;
            }
        });
        // Scrolling to the row makes the list bind a view for it; rows off screen have no
        // ImageView to find.
        list.setSelection(rowOfPost48(list));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImageView image = (ImageView) main.getWindow().getDecorView().findViewWithTag(url);
                return image != null && image.getDrawable() != null;
            }
        });
        ImageView image = (ImageView) main.getWindow().getDecorView().findViewWithTag(url);
        android.graphics.Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(200, shown.getHeight());

        File dir = main.getExternalCacheDir() != null ? main.getExternalCacheDir() : main.getCacheDir();
        // The disk cache file is named by url.hashCode(), in the external cache directory when
        // there is one, else in the internal one.
        File cached = new File(dir, String.valueOf(url.hashCode()));
        assertTrue(cached.isFile());
        assertTrue(cached.delete());

        ImageView again = new ImageView(main);
        LazyLoader.getInstance().displayImage(url, again);
        // With the disk copy deleted, getting back the very same Bitmap object at once, without
        // idling, shows it came from the memory cache.
        assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    private static int rowOfPost48(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof News && ((News) list.getItemAtPosition(i)).post_id == 48) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listDatesShowDayMonthYearAndTimeInTheDeviceZone() {
        // The input is in seconds and is formatted in the default zone, set here to UTC+3 and put
        // back by restore.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        // 2014-07-05 21:07:30 UTC is 6 July 00:07 at UTC+3.
        assertEquals("6 July 2014 00:07", DateMgr.getFacebookDate(1404594450));
        // 480 seconds, eight minutes, earlier gives 23:59 of the previous day, so the day and not
        // just the time follows the zone.
        assertEquals("5 July 2014 23:59", DateMgr.getFacebookDate(1404594450 - 480));
    }

    @Test
    public void sampleSizeIsTheSmallerRoundedRatio() {
        // Each side's ratio of actual to requested size is rounded and the smaller one wins.
        // 2000x1000 to 500x500 gives 4 and 2, so 2. 1500/1000 = 1.5 rounds up to 2, while 1.4
        // rounds down to 1. 960x640 to 320x200 gives 3 and 3.2, so 3. Images already smaller stay
        // at 1.
        assertEquals(1, sample(320, 200, 320, 200));
        assertEquals(1, sample(100, 50, 320, 200));
        assertEquals(2, sample(2000, 1000, 500, 500));
        assertEquals(2, sample(1500, 1500, 1000, 1000));
        assertEquals(1, sample(1400, 1400, 1000, 1000));
        assertEquals(3, sample(960, 640, 320, 200));
    }

    private static int sample(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return LazyLoader.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void closeIndexAtTheRouteEndsIsTheFirstOrLastSegment() {
        // Four points along latitude 55, longitude 37 to 40, form three segments, numbered 0 to 2
        // by their first point.
        List<LatLng> route = Arrays.asList(new LatLng(55.0, 37.0), new LatLng(55.0, 38.0),
                new LatLng(55.0, 39.0), new LatLng(55.0, 40.0));
        // Points before the start or near the first vertex give 0. Points near or past the end
        // give 2, the last segment, never an index beyond it. A two-point route has only segment
        // 0.
        assertEquals(0, AppHelper.getCloseIndex(route, new LatLng(55.0, 36.5)));
        assertEquals(0, AppHelper.getCloseIndex(route, new LatLng(55.01, 37.0)));
        assertEquals(2, AppHelper.getCloseIndex(route, new LatLng(55.0, 39.9)));
        assertEquals(2, AppHelper.getCloseIndex(route, new LatLng(55.0, 41.0)));
        assertEquals(0, AppHelper.getCloseIndex(route.subList(2, 4), new LatLng(55.0, 40.0)));
    }
}
