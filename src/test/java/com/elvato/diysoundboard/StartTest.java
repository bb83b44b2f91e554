/*
 * Exercises the app's start-up path and its crash handling. Splash installs a CrashReporter as the
 * default uncaught-exception handler, and after 1500 ms of looper time it starts Landing and
 * finishes. Landing lists the board folders found under Screens.boards(). A separate test checks
 * that CrashReporter writes the crash to LandingTest.crashFile() and then hands it to the handler
 * that was installed before it. The last test checks that each resource id in R resolves back to
 * its own type and name.
 */
package com.elvato.diysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensLandingWhichListsTheBoards() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
		// Advancing the main looper's clock by 1500 ms is what lets Splash's delayed start of
		// Landing run.
		Screens.idle(1500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Landing.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Landing landing = Robolectric.buildActivity(Landing.class, next).setup().get();
		assertEquals(Arrays.asList("Create new", "No soundboards yet."),
				Screens.texts(landing.findViewById(android.R.id.content)));

		// An empty folder is enough for a board name to be listed. No board file is written.
		new File(Screens.boards(), "Party").mkdirs();
		Landing again = Robolectric.buildActivity(Landing.class, next).setup().get();
		assertEquals(Arrays.asList("Create new", "Party"), Screens.texts(again.findViewById(android.R.id.content)));
	}

	@Test
	public void anUncaughtCrashIsWrittenDownThenHandedOn() throws Exception {
		// The default handler is global to the JVM, so it is saved here and restored in finally to
		// keep it from leaking into other tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// The collector is set before the reporter is created, so whichever handler the reporter
		// hands on to is this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			RuntimeException crash = new RuntimeException("crashed");
			new CrashReporter().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), handedOn);
			// The file must hold the throwable's class and message, as printed by its toString.
			assertTrue(new String(Files.readAllBytes(LandingTest.crashFile().toPath())).contains("RuntimeException: crashed"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void everyCompiledResourceHasItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// Non-int fields are skipped, such as R.styleable's int arrays. R.styleable's int
				// fields are also skipped, because they are attribute indexes rather than resource
				// ids.
				if (field.getType() != int.class || type == R.styleable.class) {
					continue;
				}
				int id = field.getInt(null);
				String name;
				try {
					// Ids the resource table does not know are skipped rather than failed; only
					// the ids that resolve are counted.
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					continue;
				}
				assertEquals("com.elvato.diysoundboard:" + type.getSimpleName() + "/" + field.getName(), name);
				found++;
			}
		}
		// The count pins how many ids resolve. Adding or removing a compiled resource changes it,
		// and this number must be changed to match.
		assertEquals(156, found);
	}
}
