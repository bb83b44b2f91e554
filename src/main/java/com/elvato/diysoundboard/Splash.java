/*
 * Shows the splash layout for 1.5 seconds, then starts Landing and finishes itself so Back does
 * not return here.
 */
package com.elvato.diysoundboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Splash extends Activity {
	   /**
	    * Delay before moving on, in milliseconds.
	    */
	   private final int SPLASH_DISPLAY_LENGTH = 1500;
	   private final Handler mHandler = new Handler();
	
	    @Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        // Installed first so any uncaught exception later in the process reaches
	        // CrashReporter.
	        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
	        try {
	        	setContentView(R.layout.splash);
	        	/* New Handler to start the Landing activity
	             * and close this Splash-Screen after a short delay.*/
	            mHandler.postDelayed(new Runnable(){
	                public void run() {
	                    /* Create an Intent that will start the Landing activity. */
	                    Intent i = new Intent(Splash.this, Landing.class);
	                    Splash.this.startActivity(i);
	                    Splash.this.finish();
	                }
	            }, SPLASH_DISPLAY_LENGTH);

	        } catch (Exception e) {
	                // If building the splash fails, Landing opens at once with no delay.
	                Intent i = new Intent(this, Landing.class);
	                startActivity(i);
	                finish();
	        }
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Left by Back or recreated before the delay ended: this instance opens no Landing.
	        mHandler.removeCallbacksAndMessages(null);
	    }
}
