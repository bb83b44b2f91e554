/*
 * Drives the Soundboard activity under Robolectric and checks what its screen shows or does. Each
 * test stores a board as XML, either through EditorTest.writeBoard or by filling in the Editor and
 * pausing it. It then opens Soundboard with the board's name in the "soundboard" extra. The board
 * and sound helpers build that XML, soundFile puts a real file on external storage and registers
 * its length with ShadowMediaPlayer, and player reaches the activity's MediaPlayer through two
 * private fields. Dialogs, toasts, broadcasts and started activities are read back from
 * Robolectric's shadows after each click.
 */
package com.elvato.diysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {

	/**
	 * A null board leaves the extra out entirely, which is the case where Soundboard offers its
	 * chooser of boards instead of opening one. setup() takes the activity through creation to the
	 * resumed state before the test looks at it.
	 */
	private static ActivityController<Soundboard> open(String board) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Soundboard.class);
		if (board != null) {
			intent.putExtra("soundboard", board);
		}
		return Robolectric.buildActivity(Soundboard.class, intent).setup();
	}

	/** The texts of each row of buttons. */
	private static List<List<String>> rows(Soundboard board) {
		// Each child of the table is one row. Screens.texts keeps only visible, non-empty TextView
		// texts, so an image button adds nothing to its row's list.
		List<List<String>> out = new ArrayList<List<String>>();
		TableLayout table = board.findViewById(R.id.soundTable);
		for (int i = 0; i < table.getChildCount(); i++) {
			out.add(Screens.texts(table.getChildAt(i)));
		}
		return out;
	}

	private static View button(Soundboard board, int row, int column) {
		// The cast throws ClassCastException when the child at that index is not a TableRow. An
		// example is the single message row that an empty board shows.
		TableLayout table = board.findViewById(R.id.soundTable);
		return ((TableRow) table.getChildAt(row)).getChildAt(column);
	}

	/** A sound file on the device; the player knows its length, as the device's decoder would. */
	private static String soundFile(String name) throws IOException {
		// Files are kept under "sounds/" on external storage. The paths these helpers return are
		// what the board XML stores as soundData.
		File file = new File(Environment.getExternalStorageDirectory(), "sounds/" + name);
		file.getParentFile().mkdirs();
		// The bytes are arbitrary content. The ringtone test only compares the saved copy with
		// them byte for byte.
		Files.write(file.toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
		// The MediaInfo gives this path a 2000 ms length and no preparation delay, so a tap can
		// start playing as soon as the looper is idled.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse(file.getPath())), new ShadowMediaPlayer.MediaInfo(2000, 0));
		return file.getPath();
	}

	private static String board(String name, String sounds) {
		// The name sits in CDATA, the background and the buttons are plain (flags 0) with an empty
		// background and title colour, and the sound elements are placed just before the closing
		// tag.
		return "<soundboard><soundboardName><![CDATA[" + name + "]]></soundboardName>"
				+ "<backgroundIsImage>0</backgroundIsImage><background><![CDATA[]]></background>"
				+ "<titleColor></titleColor><soundButtonIsImage>0</soundButtonIsImage>" + sounds + "</soundboard>";
	}

	private static String sound(String name, String data) {
		// The type and image fields hold the literal text "null", not an empty value.
		return "<sound><soundName><![CDATA[" + name + "]]></soundName><soundData><![CDATA[" + data
				+ "]]></soundData><soundType><![CDATA[null]]></soundType><soundImage><![CDATA[null]]></soundImage></sound>";
	}

	private static MediaPlayer player(Soundboard board) throws Exception {
		// Reflection ties this helper to the field names mSoundPlayer in Soundboard and mPlayer in
		// SoundPlayer. Renaming either one makes getDeclaredField throw NoSuchFieldException.
		Field soundPlayer = Soundboard.class.getDeclaredField("mSoundPlayer");
		soundPlayer.setAccessible(true);
		Field player = SoundPlayer.class.getDeclaredField("mPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(soundPlayer.get(board));
	}

	@Test
	public void aBoardMadeInTheEditorShowsItsTitleColoursAndButtons() {
		ActivityController<Editor> editor = EditorTest.open(0, null);
		((EditText) editor.get().findViewById(R.id.soundboardName)).setText("Party");
		EditorTest.pickColor(editor.get().findViewById(R.id.setTitleColor), 255, 0, 0);
		EditorTest.pickColor(editor.get().findViewById(R.id.setBackgroundImageColor), 0, 0, 255);
		// Each sound is added through the dialog's item 1, then the picked path is handed back in
		// the "sound" extra. The three files make three buttons.
		for (String file : new String[] { "/dl/1_beep.wav", "/dl/2_horn.wav", "/dl/3_bell.wav" }) {
			Screens.click(editor.get().findViewById(R.id.addSoundButton));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			EditorTest.answer(editor.get(), new Intent().putExtra("sound", file));
		}
		editor.pause();

		// The board is opened only after the editor has been paused, so the saved board must be
		// complete by then.
		Soundboard board = open("Party").get();
		TextView title = board.findViewById(R.id.soundboardTitle);
		assertEquals("Party", title.getText().toString());
		assertEquals(0xFFFF0000, title.getCurrentTextColor());
		assertEquals(0xFF0000FF, ((ColorDrawable) board.findViewById(R.id.soundboardPlayer).getBackground()).getColor());
		// Buttons are labelled by file name without folder or extension, e.g. "/dl/1_beep.wav"
		// gives "1_beep". Two go in each row, so three sounds give rows of 2 and 1.
		assertEquals(Arrays.asList(Arrays.asList("1_beep", "2_horn"), Arrays.asList("3_bell")), rows(board));
	}

	@Test
	public void anImageBoardShowsItsImagesAndAnEmptyBoardSaysSo() throws IOException {
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		// Both image flags are 1 here. Beep carries an image, while Horn uses the sound helper,
		// whose image is the text "null".
		EditorTest.writeBoard("Pictures", "<soundboard><soundboardName><![CDATA[Pictures]]></soundboardName>"
				+ "<backgroundIsImage>1</backgroundIsImage><background><![CDATA[" + EditorTest.image(media, 5, true)
				+ "]]></background><titleColor></titleColor><soundButtonIsImage>1</soundButtonIsImage>"
				+ "<sound><soundName><![CDATA[Beep]]></soundName><soundData><![CDATA[/x/beep.wav]]></soundData>"
				+ "<soundImage><![CDATA[" + EditorTest.image(media, 6, true) + "]]></soundImage></sound>"
				+ sound("Horn", "/x/horn.wav") + "</soundboard>");
		Soundboard board = open("Pictures").get();
		assertTrue(board.findViewById(R.id.soundboardPlayer).getBackground() instanceof BitmapDrawable);
		assertTrue(button(board, 0, 0) instanceof ImageButton);
		assertTrue(((ImageButton) button(board, 0, 0)).getDrawable() instanceof BitmapDrawable);
		// A sound without a usable image still gets a text button on an image board, which is why
		// Horn shows its name.
		assertEquals(Arrays.asList("Horn"), Screens.texts(button(board, 0, 1)));

		EditorTest.writeBoard("Empty", board("Empty", ""));
		// A board with no sound elements shows a single row holding only the message.
		assertEquals(Arrays.asList(Arrays.asList("This soundboard has no sounds.")), rows(open("Empty").get()));
	}

	@Test
	public void aTapPlaysTheSoundAndPausingStopsIt() throws Exception {
		String beep = soundFile("beep.wav");
		// The registered IOException makes the shadow player fail on this path. Tapping Gone
		// therefore leaves the player stopped rather than crashing the test.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("/nowhere/gone.wav")), new IOException("No such file"));
		EditorTest.writeBoard("Party", board("Party", sound("Beep", beep) + sound("Gone", "/nowhere/gone.wav")));
		ActivityController<Soundboard> controller = open("Party");
		// Gone is tapped first, so the following assertion checks that a failed source leaves
		// nothing playing before Beep is tried.
		Screens.click(button(controller.get(), 0, 1));
		MediaPlayer player = player(controller.get());
		assertFalse(player.isPlaying());
		Screens.click(button(controller.get(), 0, 0));
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(beep)),
				shadowOf(player).getDataSource());
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getTheAudioStreamType());
		// Pausing the activity must stop playback, not just leave the sound running in the
		// background.
		controller.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void aLongPressSavesTheSoundAsRingtoneOrNotification() throws IOException {
		String beep = soundFile("beep.wav");
		EditorTest.writeBoard("Party", board("Party", sound("Beep", beep) + sound("Gone", "/nowhere/gone.wav")));
		Soundboard board = open("Party").get();

		// The long press opens a dialog. Its positive button saves the sound as a ringtone and its
		// negative button saves it as a notification.
		button(board, 0, 0).performLongClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save this sound as", shadowOf(choose).getMessage());
		Screens.click(choose.getButton(DialogInterface.BUTTON_POSITIVE));
		File ringtone = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/beep.wav");
		assertTrue(Arrays.equals(Files.readAllBytes(new File(beep).toPath()), Files.readAllBytes(ringtone.toPath())));
		assertEquals("Saved as ringtone.", ShadowToast.getTextOfLatestToast());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file://" + ringtone.getPath(), scan.getDataString());

		button(board, 0, 0).performLongClick();
		Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "media/audio/notifications/beep.wav").exists());
		assertEquals("Saved as notification.", ShadowToast.getTextOfLatestToast());

		// Gone's path holds no file, so the copy fails and only the failure toast appears.
		button(board, 0, 1).performLongClick();
		Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("The ringtone could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	/** Holds the button until the level has taken one step, then lets go. */
	private static void hold(View button, AudioManager audio) throws InterruptedException {
		// The loop below never idles the main looper, so the level it waits for must be changed by
		// another thread. It gives up after 200 × 10 ms, about 2 s of real time.
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		for (int i = 0; i < 200 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == before; i++) {
			Thread.sleep(10);
		}
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// The pause gives the stepping thread time to see the release, and idle(0) then runs what
		// it posted to the main looper, such as the meter update.
		Thread.sleep(400);
		Screens.idle(0);
	}

	@Test
	public void theVolumeMeterFollowsTheMusicStreamAndTheButtonsStepIt() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// With a maximum of 15, level 7 shows "46": 7 × 100 / 15 is 46.67, so the percentage is
		// cut off, not rounded. Level 8 likewise gives 53.33, shown as "53".
		shadowOf(audio).setStreamMaxVolume(15);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		EditorTest.writeBoard("Party", board("Party", ""));
		Soundboard board = open("Party").get();
		TextView level = board.findViewById(R.id.volumeMeterLevel);
		ImageView meter = board.findViewById(R.id.volumeMeter);
		assertEquals("46", level.getText().toString());
		assertEquals(R.drawable.volume_meter_4, shadowOf(meter.getDrawable()).getCreatedFromResId());

		// One step per hold: up moves 7 to 8, and down moves it back to 7.
		hold(board.findViewById(R.id.volumeUpButton), audio);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("53", level.getText().toString());
		assertEquals(R.drawable.volume_meter_5, shadowOf(meter.getDrawable()).getCreatedFromResId());

		hold(board.findViewById(R.id.volumeDownButton), audio);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("46", level.getText().toString());
	}

	@Test
	public void theMenuOpensMoreAppsAndExits() throws IOException {
		EditorTest.writeBoard("Party", board("Party", ""));
		Soundboard board = open("Party").get();
		// Menu.FIRST + 6 is the item that starts a market search for the publisher. Menu.FIRST
		// itself finishes the activity.
		shadowOf(board).clickMenuItem(android.view.Menu.FIRST + 6);
		assertEquals("market://search?q=pub:\"Example Apps\"", shadowOf(board).getNextStartedActivity().getDataString());
		shadowOf(board).clickMenuItem(android.view.Menu.FIRST);
		assertTrue(board.isFinishing());
	}

	@Test
	public void withNoBoardNamedAChooserListsTheBoards() throws IOException {
		EditorTest.writeBoard("Party", board("Party", sound("Beep", "/x/beep.wav")));
		EditorTest.writeBoard("Quiet", board("Quiet", ""));
		// With no board named, the chooser lists each folder under the boards directory.
		Soundboard board = open(null).get();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(chooser).getItems());
		assertEquals(2, items.size());
		// Only membership is checked, not order, since the chooser's order depends on how the
		// folders are listed.
		assertTrue(items.containsAll(Arrays.asList("Party", "Quiet")));
		// Choosing an item loads that board into the same activity, so its title and rows are read
		// from the board object already open.
		shadowOf(chooser).clickOnItem(items.indexOf("Party"));
		assertEquals("Party", ((TextView) board.findViewById(R.id.soundboardTitle)).getText().toString());
		assertEquals(Arrays.asList(Arrays.asList("Beep")), rows(board));
	}
}
