/*
 * Runs the whole app against the shared server in native graphics mode, so views draw real pixels.
 * startApp goes through the launcher, and waitFor polls until the title of the server's last post
 * is on screen. The decor view is then drawn into a bitmap saved as a PNG, and every shown text is
 * printed.
 */
package com.dalrovel.russiac2c;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalrovel.russiac2c.tabs.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's run command, not a test of the suite: starts the stand-in server and the app from
 * its launcher, waits until the News tab shows the server's posts, writes a picture of the screen
 * to target/screen.png and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends RaceAppTest {

    @Test
    public void run() throws Exception {
        final MainActivity main = startApp();
        final String newest = server.posts().get(server.posts().size() - 1).title;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screenTexts(main).contains(newest);
            }
        });
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers exactly the
        // screen the app drew.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/screen.png; its texts:");
        for (String text : screenTexts(main)) {
            System.out.println("  " + text);
        }
    }
}
