/*
 * Shared base for the app's Robolectric tests. One PortalServer, started when the class loads,
 * serves every test. startApp drives the launcher path from SplashScreenActivity to MainActivity
 * and keeps the controller in app. waitFor, idle, texts, screenTexts and shown let subclasses poll
 * and inspect the screen while background requests finish. Tests call startApp first; app stays
 * null until then.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovel.russiac2c.tabs.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.PortalServer;

/**
 * Base of the app's tests: the stand-in server of stubs/server runs on 127.0.0.1 for the whole
 * run and the app's settings point at it; startApp() starts the app the way the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RaceAppTest {

    /**
     * Built in the static initializer, so there is one server per loaded copy of the class, shared
     * by all subclasses and tests run in it.
     */
    protected static final PortalServer server = startServer();

    private static PortalServer startServer() {
        try {
            PortalServer s = PortalServer.start();
            s.useAsAppServers();
            return s;
        } catch (Exception e) {
            // An unchecked exception here makes class initialization fail with
            // ExceptionInInitializerError, which stops every test of the class rather than leaving
            // server null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each Robolectric sandbox (another graphics mode, say) loads this class anew and starts a
     * server of its own; the settings read at each call point at this sandbox's one.
     */
    @Before
    public void useServer() {
        server.useAsAppServers();
    }

    /** The last MainActivity that startApp started, to take it through its lifecycle. */
    protected ActivityController<MainActivity> app;

    /** Launcher → splash → MainActivity, as a user starts the app. */
    protected MainActivity startApp() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the paused main looper by two seconds of simulated time, so work the splash
        // posts for up to that long runs and starts the next activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Passing on the splash's own intent gives MainActivity the same extras as a real launch;
        // setup takes it through create, start and resume and makes it visible.
        app = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = app.get();
        idle();
        return main;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked first, so one that already holds returns without idling.
            // After each 20 ms sleep the main looper runs, delivering what background threads
            // posted.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            // fail throws an AssertionError, an Error that passes this catch unchanged; only
            // exceptions thrown by the condition itself get wrapped here.
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    /** The texts of the TextViews shown under the view, in drawing order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // isShown also checks every ancestor, so text inside a hidden parent is skipped, though
        // the recursion below still visits it; empty texts are left out.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Once the pictures of the other rows shown are in, the rows of a user with no picture show
     * none (not the picture of the row their view was used for before); tells whether one shows.
     */
    protected static boolean showsNoPictureFor(final ListView list, String name) {
        // Avatars of the rows whose user_name equals name, refilled on every poll because rows are
        // rebound as the list lays out.
        final List<ImageView> none = new ArrayList<ImageView>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // lets the list lay out
                none.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView user = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
                    ImageView avatar = (ImageView) list.getChildAt(i).findViewById(R.id.user_avatar);
                    if (user != null && user.getText().toString().equals(name)) {
                        none.add(avatar);
                    } else if (user != null && avatar.getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        for (ImageView avatar : none) {
            assertNull(avatar.getDrawable());
        }
        // The assertions above have already failed the test if such a row shows a picture; false
        // only says no row for name was on screen.
        return !none.isEmpty();
    }

    protected static List<String> screenTexts(MainActivity main) {
        return texts(main.getWindow().getDecorView());
    }
}
