/*
 * Tests the board list screen under Robolectric. Folders made under Screens.boards() become rows,
 * and each test checks the intent or dialog that a click produces. installKey makes the app count
 * as paid. The screen looks for crash traces written by CrashReporter when it starts.
 */
package com.elvato.diysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

	/**
	 * An empty folder is enough for a board to be listed.
	 */
	static void makeBoards(String... names) {
		for (String name : names) {
			new File(Screens.boards(), name).mkdirs();
		}
	}

	/**
	 * Registers the package that DIYSoundboard.isPaid looks up, so the app counts as paid for the
	 * rest of the test.
	 */
	static void installKey() {
		PackageInfo key = new PackageInfo();
		key.packageName = "com.elvato.diysoundboardpro";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
	}

	private Landing landing() {
		return Robolectric.buildActivity(Landing.class).setup().get();
	}

	/** The button of a board row: 0 launch, 2 edit, 3 delete. */
	private static void clickRow(Landing landing, int row, int button) {
		LinearLayout table = landing.findViewById(R.id.soundboardListTable);
		((ViewGroup) table.getChildAt(row)).getChildAt(button).performClick();
	}

	/**
	 * The path that CrashReporter.writeTrace writes to.
	 */
	static File crashFile() {
		return new File(Environment.getExternalStorageDirectory(), ".elvato/diysoundboard.stack.trace");
	}

	@Test
	public void createOpensTheEditorUntilTheFreeLimit() {
		// With two boards, creating opens the editor with action 0. The third board is added after
		// the screen is built, yet the next click shows the key dialog, so the count is taken at
		// click time.
		makeBoards("One", "Two");
		Landing landing = landing();
		landing.findViewById(R.id.createNewButton).performClick();
		Intent editor = shadowOf(landing).getNextStartedActivity();
		assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
		assertEquals(0, editor.getIntExtra("action", -1));

		makeBoards("Three");
		landing.findViewById(R.id.createNewButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Key required", shadowOf(dialog).getTitle());
		Screens.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent store = shadowOf(landing).getNextStartedActivity();
		assertEquals("market://details?id=com.elvato.diysoundboardpro", store.getDataString());
	}

	@Test
	public void aPaidInstallCreatesPastThree() {
		// With the key installed, four boards are no limit, and the ad space is hidden.
		makeBoards("One", "Two", "Three", "Four");
		installKey();
		Landing landing = landing();
		landing.findViewById(R.id.createNewButton).performClick();
		assertEquals(Editor.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, landing.findViewById(R.id.adSpace).getVisibility());
	}

	@Test
	public void editAndLaunchPassTheBoardName() {
		makeBoards("Party");
		Landing landing = landing();
		// Button 2 opens the editor with action 1 and the board name; button 0 opens Soundboard
		// with the name.
		clickRow(landing, 0, 2);
		Intent edit = shadowOf(landing).getNextStartedActivity();
		assertEquals(Editor.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("action", -1));
		assertEquals("Party", edit.getStringExtra("soundboard"));

		clickRow(landing, 0, 0);
		Intent launch = shadowOf(landing).getNextStartedActivity();
		assertEquals(Soundboard.class.getName(), launch.getComponent().getClassName());
		assertEquals("Party", launch.getStringExtra("soundboard"));
	}

	@Test
	public void deleteRemovesTheBoardAfterConfirming() throws IOException {
		makeBoards("Party", "Quiet");
		new FileWriter(new File(Screens.boards(), "Party/config.xml")).close();
		Landing landing = landing();
		// Rows are looked up in the order File.list returns, which the test takes to be the order
		// the screen shows.
		String[] listed = Screens.boards().list();
		int row = Arrays.asList(listed).indexOf("Party");
		clickRow(landing, row, 3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deleting Party", shadowOf(confirm).getMessage());
		// Confirming removes the folder with its config and shows a toast. The list is rebuilt,
		// leaving only the create button's text and Quiet.
		Screens.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

		assertFalse(new File(Screens.boards(), "Party").exists());
		assertEquals("Party deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Create new", "Quiet"), Screens.texts(landing.findViewById(android.R.id.content)));
	}

	@Test
	public void aCrashTraceIsOfferedByMailThenDeleted() {
		// A stored trace makes the next start ask "Oops". Yes opens a chooser around a
		// message/rfc822 mail whose text holds the trace. Both answers delete the file.
		CrashReporter.makeReport(new IllegalStateException("boom"));
		Landing landing = landing();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops", shadowOf(ask).getTitle());
		Screens.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));

		Intent chooser = shadowOf(landing).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
		assertFalse(crashFile().exists());

		CrashReporter.makeReport(new IllegalStateException("again"));
		landing();
		Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(crashFile().exists());
	}
}
