/*
 * Builds one text report per uncaught exception (app version, Android release and device, then the
 * stack trace) and names it appName, an underscore, the local time to the second, and
 * ".stacktrace". uncaughtException then writes it to disk, posts it, and hands the crash on, in
 * that order. Writing is skipped when localPath is null, and posting when url is null. Both steps
 * finish before the earlier handler runs, so the process is still alive while the file is written
 * and the post completes. The constructor only captures the current default handler; the caller
 * still has to install this object.
 */
package com.dalrovel.russiac2c.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Crash reporter. An uncaught exception is written to a file in localPath and posted to url as the
 * form fields filename and stacktrace, then handed on to the handler that was installed before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomExceptionHandler";

    /**
     * Receives the crash last. After the constructor it is never another CustomExceptionHandler,
     * because each instance unwraps one level at construction, so the chain stays one level deep.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private String appName;
    private String localPath;
    private String url;

    public CustomExceptionHandler(Context context, String appName, String localPath, String url) {
        this.context = context;
        this.appName = appName;
        this.localPath = localPath;
        this.url = url;
        // Read at construction time, so a handler installed after this object is created is not
        // chained.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A second handler replaces the first one instead of chaining to it, so a crash is
        // reported once.
        if (defaultHandler instanceof CustomExceptionHandler) {
            defaultHandler = ((CustomExceptionHandler) defaultHandler).defaultHandler;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The resolution is one second, so two crashes from the same appName within one second
        // share a name, and the later file replaces the earlier one because FileWriter truncates.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = appName + "_" + timestamp + ".stacktrace";
        // Built once and used by both the file and the post, so the two carry identical text.
        String stacktrace = getReport(ex);

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            sendToServer(stacktrace, filename);
        }
        // Runs on the crashing thread, after the file is written and the post has finished or
        // failed.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * The app version and the Android version, then the stack trace.
     */
    private String getReport(Throwable ex) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        try {
            // Flag 0 asks for no extra package details. Any failure, such as an unknown package
            // name, gives the "unknown" line instead of losing the whole report.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            printWriter.println("Version: " + info.versionName + " (" + info.versionCode + ")");
        } catch (Exception e) {
            printWriter.println("Version: unknown");
        }
        printWriter.println("Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL);
        printWriter.println();
        // printStackTrace also prints the chain of causes, so nested exceptions reach the report.
        ex.printStackTrace(printWriter);
        // Closing flushes the PrintWriter into the StringWriter before toString reads it.
        printWriter.close();
        return result.toString();
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            File dir = new File(localPath);
            // The result is ignored. If the directory cannot be made, the FileWriter below throws,
            // and the failure is only logged.
            dir.mkdirs();
            BufferedWriter bos = new BufferedWriter(new FileWriter(new File(dir, filename)));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            Log.e(TAG, "cannot write the stack trace", e);
        }
    }

    /**
     * Posts from a thread of its own and waits for it, since the crash may be on the main thread,
     * where network calls are refused.
     */
    private void sendToServer(final String stacktrace, final String filename) {
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Bounds both the connect and each read to 15 s, so the join below cannot keep the
                // crashing thread waiting without limit on a silent server.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
                HttpPost httpPost = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("filename", filename));
                nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
                try {
                    // Form-encoded in UTF-8 as the fields filename and stacktrace.
                    httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                    // The reply body is consumed so the connection is released. Its content is not
                    // used.
                    httpClient.execute(httpPost).getEntity().consumeContent();
                } catch (Exception e) {
                    Log.e(TAG, "cannot send the stack trace", e);
                }
            }
        });
        sender.start();
        try {
            // Blocks the crashing thread until the post ends, which is what holds back the earlier
            // handler until the report has been sent.
            sender.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "interrupted while sending the stack trace", e);
        }
    }
}
