/*
 * Tests the Freesound screen against a FreesoundServer on a free local port, fed from a temporary
 * folder of sample files, an index and an account list. Each test opens a fresh Editor and starts
 * RemoteSound from the intent that the editor's add-sound dialog produces, so results can be
 * handed back to the editor. Checks use Screens.waitFor until the screen shows the expected
 * change.
 */
package com.elvato.diysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.freesound.FreesoundServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteSoundTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FreesoundServer server;
	private ActivityController<Editor> editor;

	/** Twelve beeps, most downloaded last, and a horn in a format the phone may not play. */
	@Before
	public void setUp() throws IOException {
		// Each index line holds, tab-separated, the file, its duration in seconds, its download
		// count, space-separated tags and a description. beep12 is 18000 bytes long and 72.5
		// seconds, shown as "17 kB" and "1:12".
		StringBuilder samples = new StringBuilder();
		for (int i = 1; i <= 12; i++) {
			Files.write(new File(folder.getRoot(), "beep" + i + ".wav").toPath(), new byte[1500 * i]);
			samples.append("beep" + i + ".wav\t" + (60 + i) + ".5\t" + i + "\tbeep short\tBeep number " + i + "\n");
		}
		Files.write(new File(folder.getRoot(), "horn.aiff").toPath(), "FORM horn".getBytes());
		samples.append("horn.aiff\t2\t0\tcar\tA car horn\n");
		Files.write(new File(folder.getRoot(), "samples.txt").toPath(), samples.toString().getBytes());
		// The only account: alice, with the password secret.
		Files.write(new File(folder.getRoot(), "accounts.txt").toPath(), "alice\tsecret\n".getBytes());
		// Port 0 lets the server take a free port, read back with getPort for the freesound.url
		// property.
		server = new FreesoundServer(0, folder.getRoot());
		server.start();
		System.setProperty("freesound.url", "http://127.0.0.1:" + server.getPort());
		// The credentials are static, so each test starts logged out, whatever an earlier test
		// stored.
		DIYSoundboard.setFreesoundUsername("");
		DIYSoundboard.setFreesoundPassword("");
		editor = EditorTest.open(0, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens RemoteSound the way the Editor's add-sound dialog does. */
	private ActivityController<RemoteSound> start() {
		Screens.click(editor.get().findViewById(R.id.addSoundButton));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// peek leaves the start pending, so EditorTest.answer can still deliver RemoteSound's
		// result to the editor.
		Intent intent = shadowOf(editor.get()).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RemoteSound.class, intent).setup();
	}

	private RemoteSound open() {
		return start().get();
	}

	/** An account kept from an earlier log in this session. */
	private ActivityController<RemoteSound> startWithStoredAccount() {
		DIYSoundboard.setFreesoundUsername("alice");
		DIYSoundboard.setFreesoundPassword("secret");
		return start();
	}

	private static void logIn(RemoteSound remote, String user, String password) {
		Screens.click(remote.findViewById(R.id.setLoginInfoButton));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.usernameInput)).setText(user);
		((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
		Screens.click(dialog.findViewById(R.id.loginButton));
	}

	private static List<String> results(RemoteSound remote) {
		return Screens.texts(remote.findViewById(R.id.soundList));
	}

	/**
	 * Returns once the first line of the list starts with the expected header.
	 */
	private static void search(RemoteSound remote, String term, String header) throws InterruptedException {
		((EditText) remote.findViewById(R.id.searchTerm)).setText(term);
		Screens.click(remote.findViewById(R.id.submit));
		Screens.waitFor(() -> !results(remote).isEmpty() && results(remote).get(0).startsWith(header));
	}

	@Test
	public void logInEnablesTheSearchAndRegisterOpensTheSignUpPage() throws InterruptedException {
		RemoteSound remote = open();
		// Searching stays disabled until a log-in succeeds; a wrong password only shows a toast.
		assertFalse(remote.findViewById(R.id.submit).isEnabled());
		logIn(remote, "alice", "wrong");
		Screens.waitFor(() -> "Login failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(remote.findViewById(R.id.searchTerm).isEnabled());

		logIn(remote, "alice", "secret");
		TextView account = remote.findViewById(R.id.freesoundAccount);
		Screens.waitFor(() -> account.getText().toString().equals("Logged in as alice"));
		assertTrue(remote.findViewById(R.id.searchTerm).isEnabled());
		assertEquals(View.GONE, remote.findViewById(R.id.setLoginInfoButton).getVisibility());

		// A later screen in the same session starts logged in from the stored credentials; with
		// the name cleared, the register button opens the sign-up page.
		RemoteSound later = open();
		assertEquals("Logged in as alice", ((TextView) later.findViewById(R.id.freesoundAccount)).getText().toString());
		assertTrue(later.findViewById(R.id.submit).isEnabled());

		DIYSoundboard.setFreesoundUsername("");
		RemoteSound signUp = open();
		Screens.click(signUp.findViewById(R.id.registerButton));
		assertEquals("http://www.freesound.org/forum/profile.php?mode=register",
				shadowOf(signUp).getNextStartedActivity().getDataString());
	}

	@Test
	public void searchShowsTenResultsAPageAndMore() throws InterruptedException {
		RemoteSound remote = startWithStoredAccount().get();
		// The most downloaded results come first, so beep12 with 12 downloads leads, ten to a page
		// with a More entry. Each result takes seven lines, so on page two beep2 is at index 1 and
		// beep1 at index 8.
		search(remote, "beep", "Results (1 - 10 / 12):");
		assertEquals(Arrays.asList("Results (1 - 10 / 12):", "beep12.wav", "Description: Beep number 12",
				"Tags: beep, short", "Downloads: 12", "Duration: 1:12", "Download", "17 kB"),
				results(remote).subList(0, 8));
		assertEquals("More", results(remote).get(results(remote).size() - 1));

		Screens.click(Screens.withText(remote.findViewById(R.id.soundList), "More").get(0));
		Screens.waitFor(() -> results(remote).get(0).startsWith("Results (11 - 20 / 12):"));
		assertEquals(Arrays.asList("beep2.wav", "beep1.wav"), Arrays.asList(results(remote).get(1), results(remote).get(8)));
		assertTrue(Screens.withText(remote.findViewById(R.id.soundList), "More").isEmpty());

		// A search with no match shows a total of 0 and "No results.".
		search(remote, "trumpet", "Results (1 - 10 / 0):");
		assertEquals(Arrays.asList("Results (1 - 10 / 0):", "No results."), results(remote));

		// With the server stopped, the total reads -1 and the list shows "Error". Submitting again
		// closes its dialog and leaves the list as it was.
		server.stop();
		search(remote, "beep", "Results (1 - 10 / -1):");
		assertEquals(Arrays.asList("Results (1 - 10 / -1):", "Error"), results(remote));
		Screens.click(remote.findViewById(R.id.submit));
		Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("Results (1 - 10 / -1):", "Error"), results(remote));
	}

	/** Downloads the first result. */
	private static void download(RemoteSound remote) {
		Screens.click(Screens.withText(remote.findViewById(R.id.soundList), "Download").get(0));
	}

	@Test
	public void aDownloadedSoundReturnsToTheEditor() throws Exception {
		ActivityController<RemoteSound> controller = startWithStoredAccount();
		RemoteSound remote = controller.get();
		search(remote, "beep12", "Results (1 - 10 / 1):");
		// The download must still work after a pause and resume. The file lands under
		// .elvato/freesound-download-files as 12_beep12.wav, with all 1500 × 12 = 18000 bytes.
		controller.pause().resume();
		download(remote);
		Screens.waitFor(remote::isFinishing);
		String path = shadowOf(remote).getResultIntent().getStringExtra("sound");
		assertTrue(path.endsWith("/.elvato/freesound-download-files/12_beep12.wav"));
		assertEquals(18000, new File(path).length());
		// Handing the result to the editor adds the row "12_beep12".
		EditorTest.answer(editor.get(), shadowOf(remote).getResultIntent());
		assertEquals(Arrays.asList("#1: 12_beep12"), Screens.texts(editor.get().findViewById(R.id.soundListTable)));

		RemoteSound other = open();
		search(other, "horn", "Results (1 - 10 / 1):");
		download(other);
		// The AIFF horn raises an "Unsupported format" question; accepting still finishes with
		// RESULT_OK and the file's exact bytes.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unsupported format", shadowOf(ask).getTitle());
		Screens.click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		Screens.waitFor(other::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
		assertEquals("FORM horn", new String(Files.readAllBytes(
				new File(shadowOf(other).getResultIntent().getStringExtra("sound")).toPath())));

		// A changed stored password makes the server refuse the download, which shows a toast and
		// leaves no file.
		DIYSoundboard.setFreesoundPassword("changed");
		RemoteSound refused = open();
		search(refused, "beep2.wav", "Results (1 - 10 / 1):");
		download(refused);
		Screens.waitFor(() -> "The download failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(path.replace("12_beep12", "2_beep2")).exists());

		DIYSoundboard.setFreesoundPassword("secret");
		RemoteSound failing = open();
		search(failing, "beep1.wav", "Results (1 - 10 / 1):");
		// Stopping the server after the search makes the download itself fail, and the screen
		// stays open.
		server.stop();
		download(failing);
		Screens.waitFor(() -> "The download failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(failing.isFinishing());
	}
}
