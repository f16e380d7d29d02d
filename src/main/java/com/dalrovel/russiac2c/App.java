/*
 * Application subclass that sets up process-wide helpers at startup and then acts as a static hub
 * holding the application context, the current display size, one saved navigation state and a list
 * of orientation listeners. onCreate stores the context first, because updateScreen and the
 * Formatter, LazyLoader, Prefs and AppHelper setups all receive it. It then installs a crash
 * handler that writes to a log folder on external storage. On each configuration change, width and
 * height are refreshed before listeners are told whether the new orientation is landscape, so
 * listeners that read width() and height() see the new values.
 */
package com.dalrovel.russiac2c;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.AppState;
import com.dalrovel.russiac2c.utils.CustomExceptionHandler;
import com.dalrovel.russiac2c.utils.Formatter;
import com.dalrovel.russiac2c.utils.LazyLoader;
import com.dalrovel.russiac2c.utils.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class App extends Application {

    /**
     * Set in onCreate; getCont returns null until then.
     */
    private static Context cont;
    private static int width;
    private static int height;
    private static AppState state;

    public interface OnOrientationListener {
        void onOrientationChanged(boolean landscape);

    }

    /**
     * Shared across the process; addOrientationListener skips duplicates, so each listener is
     * called at most once per change.
     */
    private static List<OnOrientationListener> listeners = new ArrayList<OnOrientationListener>();

    public void onCreate() {
        cont = getApplicationContext();
        updateScreen();
        Formatter.init(cont);

        // Prefers the external cache folder and falls back to internal cache when external storage
        // gives none; any failure is only printed, so startup continues without the loader being
        // initialised.
        try {
            File f = getExternalCacheDir();
            if (f == null) {
                f = getCacheDir();
            }
            f.mkdirs();
            LazyLoader.getInstance().init(f.getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Prefs.init(cont);
        AppHelper.init(cont);

        File localPath = new File(Environment.getExternalStorageDirectory(),
                "c2c_log");
        if (!localPath.isDirectory()) {
            localPath.mkdirs();
        }

        // The crash upload address can be overridden through the crash.url system property.
        String url = System.getProperty("crash.url", "http://logs.example/android_log/upload.php");

        CustomExceptionHandler exHandler = new CustomExceptionHandler(cont,
                "Coast2Coast", localPath.getAbsolutePath(), url);
        Thread.setDefaultUncaughtExceptionHandler(exHandler);
        super.onCreate();
    }

    public static Context getCont() {
        return cont;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    /**
     * Holds a single snapshot; each call replaces the previous one, and restore returns null until
     * save has run.
     */
    public static void save(HashMap<Integer, Stack<Fragment>> stacks,
                            Integer tab) {
        state = new AppState(stacks, tab);
    }

    public static AppState restore() {

        return state;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreen();
        notifyListeners(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Reads the default display's size in pixels through the stored context, so it must run after
     * cont is set.
     */
    private void updateScreen() {
        WindowManager wm = (WindowManager) cont
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
    }

    protected void notifyListeners(boolean landscape) {
        for (OnOrientationListener l : listeners) {

            l.onOrientationChanged(landscape);
        }
    }

    public static void addOrientationListener(OnOrientationListener l) {

        if (!listeners.contains(l)) {

            listeners.add(l);
        }
    }

    public static void removeOrientationListener(OnOrientationListener l) {

        if (listeners.contains(l)) {

            listeners.remove(l);
        }
    }

    public static void showToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(getCont(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(int textId) {
        showToast(getCont().getString(textId));
    }

}
