package com.elvato.diysoundboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, under Robolectric: run it with
 * {@code mvn -B test -Dtest=Launch}. It prints what the Landing screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		Splash splash = Robolectric.buildActivity(Splash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Screens.idle(1500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Landing landing = Robolectric.buildActivity(Landing.class, next).setup().get();
		System.out.println("Screen: " + landing.getClass().getSimpleName());
		for (String text : Screens.texts(landing.findViewById(android.R.id.content))) {
			System.out.println("  " + text);
		}
	}
}
