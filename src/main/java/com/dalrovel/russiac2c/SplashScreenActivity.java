/*
 * Shows a SlidingFragment full screen as the launch screen, then starts MainActivity after a fixed
 * delay and finishes itself. onCreate posts the openMain runnable on a handler and onDestroy
 * removes it, so the pending switch lasts only as long as this instance.
 */
package com.dalrovel.russiac2c;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.SlidingFragment;

/**
 * Launcher screen: shows the sliding layout for a moment, then opens MainActivity and closes.
 */
public class SplashScreenActivity extends FragmentActivity {

    /**
     * Milliseconds, as postDelayed expects them, so 2000 is two seconds.
     */
    private static final long DELAY = 2000;

    private final Handler handler = new Handler();

    private final Runnable openMain = new Runnable() {

        @Override
        public void run() {
            startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
            // Finishing removes the splash from the back stack, so Back in MainActivity does not
            // return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager puts the saved fragment back itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SlidingFragment()).commit();
        }
        handler.postDelayed(openMain, DELAY);
    }

    @Override
    protected void onDestroy() {
        // A splash left early, or made again, must not open MainActivity from the old instance.
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
