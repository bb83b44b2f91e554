/*
 * Shows the soundboards kept as entries of a hidden folder on external storage and lets the user
 * create, play, edit or delete them. onCreate first checks for a saved crash trace, then makes
 * sure the storage folder exists and wires the create button, which allows free users at most
 * three entries. onResume opens any pending board, shows or hides ads by paid status, and rebuilds
 * the list. Each row's buttons carry their row index as a tag, and that index is read back into
 * mSoundboardList. So the array and the rows must always come from the same listing.
 */
package com.elvato.diysoundboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Landing extends Activity {

	Button mCreateNew;
	private LinearLayout mSoundboardListTable;
	private LinearLayout mListingBox;
	AdView ad;
	LinearLayout mAdSpace;
	private String mStoragePath;
	/**
	 * Names from the latest listing of mStoragePath, in the same order as the rows, so a button
	 * tag of i means mSoundboardList[i].
	 */
	private String[] mSoundboardList;
	/**
	 * Set while the crash-report dialog is waiting for an answer; either dialog button clears it.
	 */
	private boolean mPreviousCrash = false;
	/**
	 * Board name that onResume opens once and then clears; an empty string means nothing is
	 * pending.
	 */
	private String mInterstitialDisplay = "";
	private boolean mSmallScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set, so any crash dialog appears as soon as the activity
		// starts.
		checkForPreviousCrash();

		setContentView(R.layout.landing);

		// The path ends in a slash so that board names can be appended directly, as
		// deleteSoundboard does.
		mStoragePath = Environment.getExternalStorageDirectory()
				+ "/.elvato/diysoundboard/";

		if (!new File(mStoragePath).exists()) {
			new File(mStoragePath).mkdirs();
			Log.d("Soundboard Builder", "Storage path did not exist");
			Log.d("Soundboard Builder", Environment
					.getExternalStorageDirectory()
					+ "/.elvato/diysoundboard/");
		}

		mCreateNew = (Button) findViewById(R.id.createNewButton);
		mCreateNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Paid users create boards with no limit; action 0 is the value sent for a new
				// board, while editSoundboard sends 1.
				if (DIYSoundboard.isPaid(Landing.this)) {
					Intent i = new Intent(Landing.this, Editor.class);
					i.putExtra("action", 0);
					startActivity(i);
				} else {
					// A listing of null counts as zero boards. With 2 folders the Editor opens;
					// with 3 or more the upgrade dialog appears instead.
					String[] boardList = new File(mStoragePath).list();

					int boardCount = 0;
					if (null != boardList) {
						boardCount = boardList.length;
					}
					// the free version is limited to three soundboards
					if (boardCount < 3) {
						Intent i = new Intent(Landing.this, Editor.class);
						i.putExtra("action", 0);
						startActivity(i);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(Landing.this);

						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(getString(R.string.key_required));
						builder.setMessage(getString(R.string.lite_limit_three));

						// The positive button opens the store page of the paid app; the negative
						// button has an empty handler, so it only closes the dialog.
						builder.setPositiveButton(getString(R.string.get_key),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ "com.elvato.diysoundboardpro"));
										startActivity(intent);
									}
								});

						builder.setNegativeButton(
								getString(R.string.stay_lite),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								});

						builder.show();
					}
				}
			}
		});

		mSoundboardListTable = (LinearLayout) findViewById(R.id.soundboardListTable);
		mListingBox = (LinearLayout) findViewById(R.id.listingBox);

		ad = (AdView) findViewById(R.id.AdMobAdView);
		mAdSpace = (LinearLayout) findViewById(R.id.adSpace);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The pending board is opened only once and then cleared, so coming back to this screen
		// does not reopen it.
		if (!mInterstitialDisplay.equalsIgnoreCase("")) {

			Intent i = new Intent(this, Soundboard.class);
			i.putExtra("soundboard", mInterstitialDisplay);
			startActivity(i);
			mInterstitialDisplay = "";
		}

		// Paid users lose both the ad view and the space kept for it; free users get a new
		// keyword-tagged ad request on every resume.
		if (DIYSoundboard.isPaid(this)) {
			ad.setVisibility(View.GONE);
			mAdSpace.setVisibility(View.GONE);
		} else {
			if (ad != null) {
				AdRequest adRequest = new AdRequest();
				final String[] adKeywordArray = { "Android", "application",
						"diy", "soundboard" };
				Set adKeywords = new HashSet(Arrays.asList(adKeywordArray));
				adKeywords.addAll(adKeywords);
				adRequest.addKeywords(adKeywords);
				ad.loadAd(adRequest);
			}
		}
		// populate the soundboard list with every soundboard.
		populateSoundboardList();
	}

	/**
	 * The button's tag holds the row index, which picks the board name; nothing is deleted until
	 * the user confirms.
	 */
	private void deleteSoundboard(View v) {

		AlertDialog.Builder confirm = new AlertDialog.Builder(this);

		final String target = mSoundboardList[(Integer.parseInt(v.getTag()
				.toString()))];

		confirm.setTitle(getString(R.string.are_you_sure));
		confirm.setIcon(android.R.drawable.ic_dialog_alert);
		confirm.setCancelable(true);

		confirm.setMessage(getString(R.string.deleting) + " " + target);

		confirm.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						String[] targetContents;

						// Files inside the folder are deleted first, because File.delete fails on
						// a folder that is not empty; only entries one level deep are removed.
						if (new File(mStoragePath + target).list() != null) {
							targetContents = new File(mStoragePath + target)
									.list();
						} else {
							targetContents = new String[1];
						}

						for (String item : targetContents) {
							File toDelete = new File(mStoragePath + target
									+ "/" + item);
							toDelete.delete();
						}

						File targetDir = new File(mStoragePath + target);
						// Whether the folder itself was removed decides which toast is shown.
						boolean result = targetDir.delete();

						Toast deleteResult = null;

						if (result) {
							deleteResult = Toast.makeText(Landing.this, target
									+ " " + getString(R.string.deleted),
									Toast.LENGTH_SHORT);
						} else {
							deleteResult = Toast.makeText(Landing.this,
									getString(R.string.delete_error) + " "
											+ target, Toast.LENGTH_SHORT);
						}

						deleteResult.show();
						// Rebuilding the list afterwards keeps the row indexes in step with the
						// new listing.
						populateSoundboardList();
					}
				});

		confirm.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		confirm.show();

	}

	/**
	 * Rereads the storage folder and rebuilds every row; a listing of null or length zero shows a
	 * single centred "no soundboards" caption instead.
	 */
	private void populateSoundboardList() {
		mSoundboardList = new File(mStoragePath).list();

		if (mSoundboardList == null || mSoundboardList.length < 1) {
			mSoundboardListTable.removeAllViews();

			ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			LinearLayout nameRow = new LinearLayout(this);
			nameRow.setLayoutParams(rowParams);
			nameRow.setPadding(0, 30, 0, 0);

			TextView soundName = new TextView(this);
			soundName.setText(getString(R.string.no_soundboards));
			soundName.setTextAppearance(this, R.style.soundListCaption);
			soundName.setGravity(Gravity.CENTER);
			soundName.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			nameRow.addView(soundName);

			mSoundboardListTable.addView(nameRow);
			mSoundboardListTable.setGravity(Gravity.CENTER);

		} else {
			// Old rows are cleared first so that repeated calls do not stack duplicate rows.
			mSoundboardListTable.removeAllViews();

			// Each row holds launch, name, edit and delete, in that order; the name has weight 1,
			// so it fills the width left over and is shortened in the middle when too long.
			for (int i = 0; i < mSoundboardList.length; i++) {
				LinearLayout nameRow = new LinearLayout(this);
				nameRow.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				nameRow.setPadding(0, 0, 0, 0);
				nameRow.setOrientation(LinearLayout.HORIZONTAL);
				nameRow.setGravity(Gravity.CENTER_VERTICAL);

				TextView soundName = new TextView(this);
				soundName.setText(mSoundboardList[i]);
				soundName.setTextAppearance(this, R.style.soundListEntry);
				soundName.setGravity(Gravity.CENTER_VERTICAL);
				soundName.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						1.0f));
				soundName.setSingleLine();
				soundName.setEllipsize(TextUtils.TruncateAt.MIDDLE);

				ImageButton editButton = new ImageButton(this);
				editButton.setImageResource(R.drawable.pencil);
				// All three buttons in a row share the index as their tag: the third row is tagged
				// 2 and acts on mSoundboardList[2].
				editButton.setTag(i);
				editButton.setAdjustViewBounds(true);
				editButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						editSoundboard(v);
					}
				});

				ImageButton deleteButton = new ImageButton(this);
				deleteButton.setImageResource(R.drawable.cross);
				deleteButton.setTag(i);
				deleteButton.setAdjustViewBounds(true);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						deleteSoundboard(v);
					}
				});

				ImageButton launchButton = new ImageButton(this);
				launchButton.setImageResource(R.drawable.sound);
				launchButton.setTag(i);
				launchButton.setAdjustViewBounds(true);
				launchButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						launchSoundboard(v);
					}
				});

				nameRow.addView(launchButton);
				nameRow.addView(soundName);
				nameRow.addView(editButton);
				nameRow.addView(deleteButton);

				mSoundboardListTable.addView(nameRow);

			}
		}
	}

	private void editSoundboard(View v) {
		Intent i = new Intent(this, Editor.class);

		// The tag is stored as an Integer, so it is turned into a string and parsed back to give
		// the array index.
		String soundboard = mSoundboardList[(Integer.parseInt(v.getTag()
				.toString()))];

		i.putExtra("soundboard", soundboard);
		// Action 1, together with the board name, marks an edit of an existing board.
		i.putExtra("action", 1);

		startActivity(i);
	}

	private void launchSoundboard(View v) {
		Intent i = new Intent(this, Soundboard.class);

		String soundboard = mSoundboardList[(Integer.parseInt(v.getTag()
				.toString()))];

		DIYSoundboard.isPaid(this);

		i.putExtra("soundboard", soundboard);
		startActivity(i);
	}

	/**
	 * If a stack-trace file exists, asks whether to email it. Either answer deletes the file, so
	 * the prompt appears once per saved trace.
	 */
	public void checkForPreviousCrash() {

		File crash = new File(Environment.getExternalStorageDirectory()
				+ "/.elvato/diysoundboard.stack.trace");

		if (crash.exists()) {
			mPreviousCrash = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.oops);
			builder.setMessage(R.string.crash_report_desc);

			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The trace is read line by line into one string; a read error leaves
							// the text gathered so far, possibly empty.
							String trace = "";
							BufferedReader reader = null;

							try {
								reader = new BufferedReader(
										new InputStreamReader(
												new FileInputStream(
														new File(
																Environment
																		.getExternalStorageDirectory()
																		+ "/.elvato/diysoundboard.stack.trace"))));

								String line;
								while ((line = reader.readLine()) != null) {
									trace += line + "\n";
								}
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
							} finally {
								try {
									if (reader != null) {
										reader.close();
									}
								} catch (IOException e) {
								}
							}

							Intent sendIntent = new Intent(
									Intent.ACTION_SEND);
							String subject = "DIY Soundboard Error report";
							String body = getString(R.string.crash_report_req) + " " + "\n\n" + trace + "\n\n";

							sendIntent
									.putExtra(
											android.content.Intent.EXTRA_EMAIL,
											new String[] { "crash-reports@mailhost.example" });
							sendIntent
									.putExtra(
											android.content.Intent.EXTRA_TEXT,
											body);
							sendIntent
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											subject);
							// The message/rfc822 type limits the chooser to apps that send email.
							sendIntent.setType("message/rfc822");

							startActivity(Intent.createChooser(sendIntent,
									getString(R.string.send_via)));

							// The trace file is deleted as soon as the chooser is started, whether
							// or not a message is actually sent.
							new File(Environment.getExternalStorageDirectory()
									+ "/.elvato/diysoundboard.stack.trace")
									.delete();
							mPreviousCrash = false;
						}

					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Declining also deletes the trace, so the same crash is not offered
							// again.
							if ((new File(Environment
									.getExternalStorageDirectory()
									+ "/.elvato/diysoundboard.stack.trace"))
									.exists()) {
								new File(
										Environment
												.getExternalStorageDirectory()
												+ "/.elvato/diysoundboard.stack.trace")
										.delete();
							}
							mPreviousCrash = false;
						}
					});

			builder.show();
		} else {
			mPreviousCrash = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A stop and restart within 60000 ms (one minute) is counted as the same analytics
		// session.
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the session begun in onStart, so each start is matched by one end.
		FlurryAgent.onEndSession(this);
	}
}
