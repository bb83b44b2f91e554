/*
 * Drives the board editor under Robolectric. Each test writes board folders with a config.xml
 * under Screens.boards() and opens Editor with an action extra: 0 for a new board, or 1 with a
 * board name to edit one. It then works the widgets and reads the config back after pause. Gallery
 * and RemoteSound results are delivered by hand through answer. The Media provider installed
 * before each test supplies the image and audio rows that the editor queries.
 */
package com.elvato.diysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * A saved board as the editor writes it, with a colour background, sound buttons shown as
	 * images and two sounds. Colours are signed ARGB ints, so -16776961 is 0xFF0000FF (the blue
	 * background) and -65536 is 0xFFFF0000 (the red title).
	 */
	static final String PARTY = "<soundboard><soundboardName><![CDATA[Party]]></soundboardName>"
			+ "<backgroundIsImage>0</backgroundIsImage><background><![CDATA[-16776961]]></background>"
			+ "<titleColor>-65536</titleColor><soundButtonIsImage>1</soundButtonIsImage>"
			+ "<sound><soundName><![CDATA[Beep]]></soundName><soundData><![CDATA[/x/beep.wav]]></soundData></sound>"
			+ "<sound><soundName><![CDATA[Horn]]></soundName><soundData><![CDATA[/x/horn.wav]]></soundData></sound>"
			+ "</soundboard>";

	private Media media;

	@Before
	public void setUp() {
		media = Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * Creates the board folder if needed and replaces its config.xml with the given text.
	 */
	static void writeBoard(String name, String xml) throws IOException {
		File folder = new File(Screens.boards(), name);
		folder.mkdirs();
		Files.write(new File(folder, "config.xml").toPath(), xml.getBytes("UTF-8"));
	}

	static String config(String name) throws IOException {
		return new String(Files.readAllBytes(new File(Screens.boards(), name + "/config.xml").toPath()), "UTF-8");
	}

	/**
	 * setup takes the activity through create, start and resume, so the returned controller is
	 * ready for clicks; with no name, the intent carries no soundboard extra.
	 */
	static ActivityController<Editor> open(int action, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Editor.class).putExtra("action", action);
		if (name != null) {
			intent.putExtra("soundboard", name);
		}
		return Robolectric.buildActivity(Editor.class, intent).setup();
	}

	private static ActivityController<Editor> openParty() throws IOException {
		writeBoard("Party", PARTY);
		return open(1, "Party");
	}

	/**
	 * Collects the first text of each row, which the tests expect in the form "#1: Beep".
	 */
	private static List<String> rows(Editor editor) {
		List<String> out = new ArrayList<String>();
		ViewGroup table = editor.findViewById(R.id.soundListTable);
		for (int i = 0; i < table.getChildCount(); i++) {
			out.add(Screens.texts(table.getChildAt(i)).get(0));
		}
		return out;
	}

	/** A sound row's button: 1 image, 2 rename, 3 delete. */
	private static void clickRow(Editor editor, int row, int button) {
		ViewGroup table = editor.findViewById(R.id.soundListTable);
		Screens.click(((ViewGroup) table.getChildAt(row)).getChildAt(button));
	}

	/** The gallery or RemoteSound that the editor started answers with this result. */
	static void answer(Activity activity, Intent result) {
		// Takes the oldest pending start-for-result, so each call uses up one start; with none
		// pending it fails on a null.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
	}

	/**
	 * Each URI gets a one-row cursor holding its ID. Only a readable image also gets a stream,
	 * served from splash.png in the source tree, so the tests must run from the module folder.
	 * Without the stream, decoding ends in the IOException and the toasts checked below.
	 */
	static Uri image(Media media, int id, boolean readable) {
		Uri uri = Uri.parse("content://media/external/images/media/" + id);
		MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns._ID });
		row.addRow(new Object[] { id });
		media.rows.put(uri, row);
		if (readable) {
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStreamSupplier(uri, () -> {
						try {
							return new FileInputStream("src/main/res/drawable/splash.png");
						} catch (IOException e) {
							throw new AssertionError(e);
						}
					});
		}
		return uri;
	}

	/**
	 * Opens the colour dialog from the given button, then walks its content layout: the SeekBars,
	 * in the order found, are red, green and blue, and the Button is OK. Each setProgress repaints
	 * the swatch, and OK hands the colour to the editor.
	 */
	static void pickColor(View button, int red, int green, int blue) {
		Screens.click(button);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		List<SeekBar> bars = new ArrayList<SeekBar>();
		Button ok = null;
		ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof SeekBar) {
				bars.add((SeekBar) layout.getChildAt(i));
			} else if (layout.getChildAt(i) instanceof Button) {
				ok = (Button) layout.getChildAt(i);
			}
		}
		bars.get(0).setProgress(red);
		bars.get(1).setProgress(green);
		bars.get(2).setProgress(blue);
		Screens.click(ok);
	}

	@Test
	public void aNewBoardGetsAFreeNameAndSaveWritesItsConfig() throws IOException {
		// The first free name is "Untitled"; saving finishes the editor, and the config is read
		// only once pause has run.
		ActivityController<Editor> first = open(0, null);
		assertEquals("Untitled", ((EditText) first.get().findViewById(R.id.soundboardName)).getText().toString());
		Screens.click(first.get().findViewById(R.id.saveChangesButton));
		assertTrue(first.get().isFinishing());
		first.pause();
		assertTrue(config("Untitled").contains("<soundboardName><![CDATA[Untitled]]></soundboardName>"));

		// With "Untitled" taken, the next free name is "Untitled 2"; clearing the name and pausing
		// without saving still writes the board under that name.
		ActivityController<Editor> second = open(0, null);
		EditText name = second.get().findViewById(R.id.soundboardName);
		assertEquals("Untitled 2", name.getText().toString());
		name.setText("");
		second.pause();
		assertTrue(config("Untitled 2").contains("<![CDATA[Untitled 2]]>"));

		ActivityController<Editor> third = open(0, null);
		// The early pause and resume put a save before the rename. The checks then require that no
		// "Untitled 3" folder is left and that the board is found under Picnic.
		third.pause().resume();
		((EditText) third.get().findViewById(R.id.soundboardName)).setText("Picnic");
		Screens.click(third.get().findViewById(R.id.saveChangesButton));
		third.pause();
		assertFalse(new File(Screens.boards(), "Untitled 3").exists());
		assertTrue(config("Picnic").contains("<![CDATA[Picnic]]>"));
	}

	@Test
	public void aSavedBoardLoadsAndARenameMovesItsFolder() throws IOException {
		writeBoard("Party", PARTY);
		// An extra file in the folder shows whether a rename moves the whole folder and not just
		// the config.
		new File(Screens.boards(), "Party/beep.wav").createNewFile();
		ActivityController<Editor> controller = open(1, "Party");
		Editor editor = controller.get();
		EditText name = editor.findViewById(R.id.soundboardName);
		assertEquals("Party", name.getText().toString());
		assertTrue(((RadioButton) editor.findViewById(R.id.backgroundIsColor)).isChecked());
		assertTrue(((RadioButton) editor.findViewById(R.id.soundButtonIsImage)).isChecked());
		// The stored -65536 comes back as the ARGB colour 0xFFFF0000 on the title box.
		assertEquals(0xFFFF0000, ((ColorDrawable) editor.findViewById(R.id.titleColorBox).getBackground()).getColor());
		assertEquals(0xFF0000FF, ((ColorDrawable) editor.findViewById(R.id.backgroundBox).getBackground()).getColor());
		assertEquals(Arrays.asList("#1: Beep", "#2: Horn"), rows(editor));

		// Renaming and then pausing moves Party to Loud, keeping beep.wav and both sounds.
		name.setText("Loud");
		controller.pause();
		assertFalse(new File(Screens.boards(), "Party").exists());
		assertTrue(new File(Screens.boards(), "Loud/beep.wav").exists());
		assertTrue(config("Loud").contains("<![CDATA[/x/horn.wav]]>"));

		// A second rename, this time through the save button, moves the folder again and keeps the
		// title colour and the sounds.
		controller.resume();
		name.setText("Quiet");
		Screens.click(editor.findViewById(R.id.saveChangesButton));
		controller.pause();
		assertFalse(new File(Screens.boards(), "Loud").exists());
		assertTrue(new File(Screens.boards(), "Quiet/beep.wav").exists());
		assertTrue(config("Quiet").contains("<titleColor>-65536</titleColor>"));
		assertTrue(config("Quiet").contains("<![CDATA[/x/horn.wav]]>"));
	}

	@Test
	public void aRecreatedEditorKeepsEditingTheSameBoard() throws IOException {
		ActivityController<Editor> party = openParty();
		((EditText) party.get().findViewById(R.id.soundboardName)).setText("Loud");
		// recreate builds a new Editor from the same intent, and the unsaved name and the sound
		// rows must survive it.
		party.recreate();
		assertEquals("Loud", ((EditText) party.get().findViewById(R.id.soundboardName)).getText().toString());
		assertEquals(Arrays.asList("#1: Beep", "#2: Horn"), rows(party.get()));

		ActivityController<Editor> fresh = open(0, null);
		pickColor(fresh.get().findViewById(R.id.setTitleColor), 255, 0, 0);
		fresh.recreate();
		assertEquals(0xFFFF0000, ((ColorDrawable) fresh.get().findViewById(R.id.titleColorBox).getBackground()).getColor());
		fresh.pause();
		// After both recreations exactly two board folders exist, so recreating leaves no extra
		// board behind; the fresh board's red title is in its config.
		assertEquals(Arrays.asList("Loud", "Untitled 2"), Arrays.asList(Screens.boards().list()).stream().sorted().toList());
		assertTrue(config("Untitled 2").contains("<titleColor>-65536</titleColor>"));
	}

	@Test
	public void aBoardWhoseConfigCannotBeReadIsClosedUnsaved() throws IOException {
		// Cutting the XML at "Horn" leaves it unfinished, so loading fails. The editor closes with
		// an "Error" toast, and its pause must leave the file byte for byte as it was.
		String broken = PARTY.substring(0, PARTY.indexOf("Horn"));
		writeBoard("Party", broken);
		ActivityController<Editor> controller = open(1, "Party");
		assertTrue(controller.get().isFinishing());
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		controller.pause();
		assertEquals(broken, config("Party"));

		// A folder without a config.xml is also closed, and no config is created for it.
		new File(Screens.boards(), "Bare").mkdirs();
		ActivityController<Editor> bare = open(1, "Bare");
		assertTrue(bare.get().isFinishing());
		bare.pause();
		assertFalse(new File(Screens.boards(), "Bare/config.xml").exists());
	}

	@Test
	public void coloursAndButtonDisplayAreSavedAndReadBack() throws IOException {
		ActivityController<Editor> controller = open(0, null);
		Editor editor = controller.get();
		// Red at 255, 0, 0 is stored as -65536, and blue at 0, 0, 255 as -16776961, with the
		// background inside CDATA. Reopening with action 1 shows the title colour and the image
		// buttons again.
		pickColor(editor.findViewById(R.id.setTitleColor), 255, 0, 0);
		pickColor(editor.findViewById(R.id.setBackgroundImageColor), 0, 0, 255);
		((RadioButton) editor.findViewById(R.id.soundButtonIsImage)).setChecked(true);
		controller.pause();
		String xml = config("Untitled");
		assertTrue(xml.contains("<titleColor>-65536</titleColor>"));
		assertTrue(xml.contains("<background><![CDATA[-16776961]]></background>"));
		assertTrue(xml.contains("<soundButtonIsImage>1</soundButtonIsImage>"));

		Editor again = open(1, "Untitled").get();
		assertEquals(0xFFFF0000, ((ColorDrawable) again.findViewById(R.id.titleColorBox).getBackground()).getColor());
		assertTrue(((RadioButton) again.findViewById(R.id.soundButtonIsImage)).isChecked());
	}

	@Test
	public void aBackgroundImageComesFromTheGallery() throws IOException {
		ActivityController<Editor> controller = open(0, null);
		Editor editor = controller.get();
		((RadioButton) editor.findViewById(R.id.backgroundIsImage)).setChecked(true);
		// Choosing an image background hides the colour button, and the config stores the URI from
		// the gallery answer as the background.
		assertEquals(View.GONE, editor.findViewById(R.id.setBackgroundImageColor).getVisibility());
		Screens.click(editor.findViewById(R.id.setBackgroundImageButton));
		answer(editor, new Intent().setData(image(media, 7, true)));
		assertNotNull(((ImageView) editor.findViewById(R.id.backgroundBox)).getDrawable());
		controller.pause();
		assertTrue(config("Untitled").contains("<backgroundIsImage>1</backgroundIsImage>"
				+ "<background><![CDATA[content://media/external/images/media/7]]></background>"));

		// A second pick, whose image has no stream, cannot be decoded and only shows a toast.
		Screens.click(editor.findViewById(R.id.setBackgroundImageButton));
		answer(editor, new Intent().setData(image(media, 8, false)));
		assertEquals("The image could not be added.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryImagesAreScaledByPowersOfTwoAndUnreadableOnesThrow() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Uri splash = image(media, 3, true);
		// getBitmap keeps the largest power-of-two reduction whose width still reaches the target.
		// For a target of 100 the 160-pixel result is not halved, because 80 is below 100; for 40,
		// the result of 40 meets the target exactly. An image with no stream throws.
		assertEquals(160, BitmapUtil.getBitmap(context, splash, 100).getWidth());
		assertEquals(40, BitmapUtil.getBitmap(context, splash, 40).getWidth());
		assertThrows(IOException.class, () -> BitmapUtil.getBitmap(context, image(media, 4, false), 40));
	}

	@Test
	public void localSoundsAreOfferedFromTheAudioLibrary() throws IOException {
		// Durations are in milliseconds: 5000 is listed as "Alarm (0:05)" and 75000 as "Beep
		// (1:15)", each under its title column.
		MatrixCursor audio = new MatrixCursor(new String[] { "_display_name", "duration", "_data", "title", "mime_type" });
		audio.addRow(new Object[] { "alarm.mp3", "5000", "/music/alarm.mp3", "Alarm", "audio/mpeg" });
		audio.addRow(new Object[] { "beep.wav", "75000", "/music/beep.wav", "Beep", "audio/wav" });
		media.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio);
		ActivityController<Editor> controller = open(0, null);
		Editor editor = controller.get();
		Screens.click(editor.findViewById(R.id.addSoundButton));
		// Item 0 of the add-sound dialog is the device library; picking its second entry adds
		// Beep, with its _data path as the sound data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog library = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Alarm (0:05)", "Beep (1:15)"), Arrays.asList(shadowOf(library).getItems()));
		shadowOf(library).clickOnItem(1);
		assertEquals(Arrays.asList("#1: Beep"), rows(editor));
		controller.pause();
		assertTrue(config("Untitled").contains("<soundData><![CDATA[/music/beep.wav]]></soundData>"));

		// An empty audio cursor gives a toast instead of a list.
		media.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new MatrixCursor(audio.getColumnNames()));
		Screens.click(editor.findViewById(R.id.addSoundButton));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("No sounds were found on this device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadedSoundJoinsTheList() {
		Editor editor = open(0, null).get();
		Screens.click(editor.findViewById(R.id.addSoundButton));
		// Item 1 starts RemoteSound for a result; the returned path "/dl/7_beep.wav" becomes the
		// row "7_beep", the file name without its extension.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(RemoteSound.class.getName(),
				shadowOf(editor).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		answer(editor, new Intent().putExtra("sound", "/dl/7_beep.wav"));
		assertEquals(Arrays.asList("#1: 7_beep"), rows(editor));
		assertEquals("Sound added.", ShadowToast.getTextOfLatestToast());

		Screens.click(editor.findViewById(R.id.addSoundButton));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A path without an extension is refused with its own toast.
		answer(editor, new Intent().putExtra("sound", "/dl/noextension"));
		assertEquals("The sound was downloaded but could not be added.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundsAreRenamedAndDeleted() throws IOException {
		ActivityController<Editor> controller = openParty();
		Editor editor = controller.get();
		// Row 0's rename button opens a dialog whose view is the EditText and whose neutral button
		// applies the name; row 1's delete button then removes Horn.
		clickRow(editor, 0, 2);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Boom");
		Screens.click(rename.getButton(DialogInterface.BUTTON_NEUTRAL));
		clickRow(editor, 1, 3);
		assertEquals(Arrays.asList("#1: Boom"), rows(editor));
		controller.pause();
		assertFalse(config("Party").contains("Horn"));
	}

	@Test
	public void aSoundImageNeedsTheKey() throws IOException {
		ActivityController<Editor> controller = openParty();
		Editor editor = controller.get();
		// Without the key app, the image button opens the key dialog, whose positive button leads
		// to the store page of the key package.
		clickRow(editor, 1, 1);
		AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Key required", shadowOf(key).getTitle());
		Screens.click(key.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("market://details?id=com.elvato.diysoundboardpro",
				shadowOf(editor).getNextStartedActivity().getDataString());

		// With the key installed, the same button opens the gallery, and the picked URI is written
		// as the soundImage of the second sound.
		LandingTest.installKey();
		clickRow(editor, 1, 1);
		answer(editor, new Intent().setData(image(media, 9, true)));
		assertEquals("Image added to the sound.", ShadowToast.getTextOfLatestToast());
		controller.pause();
		assertTrue(config("Party").contains("<soundName><![CDATA[Horn]]></soundName><soundData><![CDATA[/x/horn.wav]]>"
				+ "</soundData><soundType><![CDATA[null]]></soundType>"
				+ "<soundImage><![CDATA[content://media/external/images/media/9]]></soundImage>"));
	}
}
