/*
 * Edits one soundboard, stored as a folder under external storage that holds a config.xml, across
 * two tabs: board settings (name, background image or colour, title colour, sound-button style)
 * and the list of sounds. onCreate picks new or edit from the "action" value in the intent or
 * saved state. It then either proposes an untitled name or parses the existing config into fields
 * and mSoundList. Pickers, dialogs and onActivityResult change those fields. On each onPause,
 * unless loading failed, prepareSettings copies the widgets into the fields and writeXML rewrites
 * config.xml, first renaming the folder if the name changed.
 */
package com.elvato.diysoundboard;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Editor extends TabActivity {
	private TabHost mTabHost;
	/**
	 * Root folder ending in a slash; each board is a subfolder named after the board, so paths are
	 * built by plain concatenation such as mStoragePath + name + "/config.xml".
	 */
	private String mStoragePath;
	private XmlPullParser mSettingsParser;
	/**
	 * Each entry is a String[4] addressed by the SOUND_* indexes; its list position is the tag set
	 * on that row's buttons and the id handed to DIYSoundboard.setSoundId.
	 */
	private ArrayList<String[]> mSoundList;
	private ImageButton mAddSoundButton;
	private Button mSetBackgroundImageButton;
	private Button mSetBackgroundColorButton;
	private Button mSaveButton;
	private Button mSetTitleColorButton;
	/**
	 * Stays -1 unless the intent or saved state carries "action"; at -1 neither buildNew nor
	 * editSaved runs.
	 */
	private int mCurrentAction = -1;
	/**
	 * Set only by loadFailed; onPause reads it to skip saving.
	 */
	private boolean mLoadFailed = false;

	private XmlPullParserFactory mSettingsParserFactory;
	private String mBackground = "";
	private String mSoundboardName = "";
	/**
	 * Folder name the board was loaded under, compared in writeXML to decide on a rename and reset
	 * there after each save; it is not set by buildNew.
	 */
	private String mSoundboardOrigName;
	/**
	 * Decimal colour int as text, or "" when none was loaded or picked.
	 */
	private String mTitleColor = "";
	
	private EditText mSoundboardNameInput;
	private RadioGroup mBackgroundIsImageRadioGroup;
	private RadioGroup mSoundButtonIsImageRadioGroup;
	private RadioButton mBackgroundIsImageRadioButton;
	private RadioButton mBackgroundIsColorRadioButton;
	private RadioButton mSoundButtonIsImageRadioButton;
	private boolean mBackgroundIsImage;
	private boolean mSoundButtonIsImage;
	private LinearLayout mSoundListTable;
	private ImageView mTitleColorBox;
	private ImageView mBackgroundBox;
	
	AdView ad;
	LinearLayout mAdSpace;
	
	/**
	 * ACTION_NEW and ACTION_EDIT are values of the "action" extra; the next three are request
	 * codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int ACTION_NEW = 0;
	private static final int ACTION_EDIT = 1;
	private static final int ACTION_PICK_BACKGROUND_IMAGE = 3;
	private static final int ACTION_PICK_SOUND_IMAGE = 4;
	private static final int CHOOSE_REMOTE_SOUND = 11;
	
	/**
	 * Slots of each sound's String[4]; slots never assigned stay null, and writeXML concatenates a
	 * null slot as the text null.
	 */
	private static final int SOUND_NAME=0;
	private static final int SOUND_DATA=1;
	private static final int SOUND_TYPE=2;
	private static final int SOUND_IMAGE=3;
	
	/**
	 * Reused for every analytics event and cleared before each one.
	 */
	private HashMap<String,String> mFlurryEventParameters = new HashMap<String,String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		
		mStoragePath = Environment.getExternalStorageDirectory() + "/.elvato/diysoundboard/";
		
		mSoundList = new ArrayList<String[]>();

		mSaveButton = (Button) findViewById(R.id.saveChangesButton);
		// Only finishes the activity; the save itself happens in onPause, which finish() brings
		// about.
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		
		mTabHost = getTabHost();
		
		mTabHost.addTab(mTabHost.newTabSpec("settings")
				.setIndicator("", getResources().getDrawable(R.drawable.spanner_48)).setContent(R.id.soundboardSettings));
		mTabHost.addTab(mTabHost.newTabSpec("sounds")
				.setIndicator("", getResources().getDrawable(R.drawable.f114)).setContent(R.id.soundboardSoundList));
		
		mTabHost.setCurrentTab(0);

		// The field starts at -1 on each creation, so the intent extra is read first and the saved
		// state below may override it.
		if (mCurrentAction < 0) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("action")) {
				mCurrentAction = extras.getInt("action");
			}
		}

		// onSaveInstanceState always stores ACTION_EDIT, so a recreated editor reopens the saved
		// board rather than starting a new one.
		if (savedInstanceState != null && savedInstanceState.containsKey("action")) {
			mCurrentAction = savedInstanceState.getInt("action");
		}
		
		// The saved name wins over the intent extra, as the board may have been renamed and saved
		// under the new name before the activity was recreated.
		if(savedInstanceState != null && savedInstanceState.containsKey("soundboard")) {
			mSoundboardName = savedInstanceState.getString("soundboard");
		}
		// Read again here and used only on a first creation, when there is no saved state.
		Bundle extras = getIntent().getExtras();
		if(savedInstanceState == null && extras != null && extras.containsKey("soundboard")) {
			mSoundboardName = extras.getString("soundboard");
		}

		// Creates the storage root so buildNew can count its entries and later writes have a
		// parent folder.
		if (!new File(mStoragePath).exists()) {
			new File(mStoragePath).mkdirs();
			Log.d("Soundboard Builder", "Storage path did not exist");
			Log.d("Soundboard Builder", Environment.getExternalStorageDirectory() + "/.elvato/diysoundboard/");
		}

		
		mSoundboardNameInput = (EditText) findViewById(R.id.soundboardName);
		
		mBackgroundIsImageRadioButton = (RadioButton) findViewById(R.id.backgroundIsImage);
		mBackgroundIsColorRadioButton = (RadioButton) findViewById(R.id.backgroundIsColor);
		mBackgroundBox = (ImageView) findViewById(R.id.backgroundBox);
		
		mBackgroundIsImageRadioGroup = (RadioGroup) findViewById(R.id.backgroundIsImageGroup);
		// Shows only the picker button that matches the checked mode; the mode itself is read from
		// the radio button in prepareSettings, not from this listener.
		mBackgroundIsImageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (mBackgroundIsImageRadioButton.isChecked()) {
					mSetBackgroundColorButton.setVisibility(View.GONE);
					mSetBackgroundImageButton.setVisibility(View.VISIBLE);
					
					if (mBackground.contains("content://")) {
					}
				} else {
					mSetBackgroundColorButton.setVisibility(View.VISIBLE);
					mSetBackgroundImageButton.setVisibility(View.GONE);
				}
			}
		});
		
		mSoundButtonIsImageRadioGroup = (RadioGroup) findViewById(R.id.soundButtonIsImageGroup);
		mSoundButtonIsImageRadioButton = (RadioButton) findViewById(R.id.soundButtonIsImage);
		
		mSoundListTable = (LinearLayout) findViewById(R.id.soundListTable);
		
		mSetBackgroundImageButton = (Button) findViewById(R.id.setBackgroundImageButton);
		mSetBackgroundImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBackgroundImage();
			}			
		});
		
		mSetBackgroundColorButton = (Button) findViewById(R.id.setBackgroundImageColor);
		mSetBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBackgroundColor();
			}			
		});
		
		mTitleColorBox = (ImageView) findViewById(R.id.titleColorBox);
		mSetTitleColorButton = (Button) findViewById(R.id.setTitleColor);
		mSetTitleColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTitleColor();
			}			
		});
		
		mAddSoundButton = (ImageButton) findViewById(R.id.addSoundButton);
		mAddSoundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseSound();		
			}
		});
		
		// Runs after every view above is found, because both paths fill those widgets.
		if (mCurrentAction == ACTION_NEW) {
			buildNew();
		} else if (mCurrentAction == ACTION_EDIT) {
			editSaved(mSoundboardName);
		}
		
		// Tapping the name field clears it, including the proposed untitled name.
		mSoundboardNameInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSoundboardNameInput.setText("");
			}
		});
		
		// Kept in fields because onResume shows or hides them.
		ad = (AdView)findViewById(R.id.AdMobAdView);
		mAdSpace = (LinearLayout)findViewById(R.id.adSpace);
		
		// Shows the "no sounds" placeholder for a new board; editSaved has already refreshed once
		// for a loaded one.
		refreshSoundList();
	}
	
	/**
	 * Suggests a name from the number of entries already in the storage root, e.g. 2 existing
	 * gives the untitled string plus " 3". When the folder is missing, list() returns null, the
	 * length access throws, and the count stays 0.
	 */
	private void buildNew() {
		int i = 0;
		try {
			i = new File(mStoragePath).list().length;
		} catch (Exception e) {
			//ignore, just means the path doesn't exist yet.
		}
		if (i > 0) {
			mSoundboardNameInput.setText(getString(R.string.untitled) + " " + (i+1));
		} else {
			mSoundboardNameInput.setText(getString(R.string.untitled));
		}
		mSoundboardNameInput.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Streams config.xml through a pull parser into the fields and mSoundList, then pushes the
	 * values into the widgets. A missing file is only logged here; the FileReader then throws
	 * FileNotFoundException, which ends in loadFailed.
	 */
	private void editSaved(String name) {
		if (!new File(mStoragePath + name + "/config.xml").exists()) {
			Log.d("SoundboardBuilder", "Cannot find Soundboard settings.");
		}
		BufferedReader config = null;
		try {
			mSettingsParserFactory = XmlPullParserFactory.newInstance();
			mSettingsParser = mSettingsParserFactory.newPullParser();
			mSettingsParser.setInput(config = new BufferedReader(new FileReader(new File(mStoragePath + name + "/config.xml"))));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			loadFailed();
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			loadFailed();
			return;
		}
		// Cleared so that loading again does not append duplicates.
		mSoundList.clear();
		// Replaced at each sound start tag; the child tags fill it, and the matching end tag
		// appends it, so every sound element yields its own array.
		String[] sound = new String[4];
		String bgImage = "";
		try {
			int eventType = mSettingsParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					if (mSettingsParser.getName().equalsIgnoreCase("soundboardName")) {
						mSoundboardName = mSettingsParser.nextText();
						mSoundboardOrigName = mSoundboardName;
					} else if (mSettingsParser.getName().equalsIgnoreCase("titleColor")) {
						mTitleColor = mSettingsParser.nextText();
					} else if (mSettingsParser.getName().equalsIgnoreCase("backgroundIsImage")) {
						bgImage = mSettingsParser.nextText();
					} else if (mSettingsParser.getName().equalsIgnoreCase("background")) {
						mBackground = mSettingsParser.nextText();
					} else if (mSettingsParser.getName().equalsIgnoreCase("soundButtonIsImage")) {
						// Only the text 1 in any case counts as true; any other text gives false.
						if (mSettingsParser.nextText().equalsIgnoreCase("1")) {
							mSoundButtonIsImage = true;
						} else {
							mSoundButtonIsImage = false;
						}
					} else if (mSettingsParser.getName().equalsIgnoreCase("sound")) {
						sound = new String[4];
					} else if (mSettingsParser.getName().equalsIgnoreCase("soundName")) {
						sound[SOUND_NAME] = mSettingsParser.nextText();
					} else if (mSettingsParser.getName().equalsIgnoreCase("soundData")) {
						sound[SOUND_DATA] = mSettingsParser.nextText();
					} else if (mSettingsParser.getName().equalsIgnoreCase("soundType")) {
						sound[SOUND_TYPE] = mSettingsParser.nextText();
					} else if (mSettingsParser.getName().equalsIgnoreCase("soundImage")) {
							sound[SOUND_IMAGE] = mSettingsParser.nextText();
						}
					break;
				case XmlPullParser.END_TAG:
					// The closing sound tag is the point where a filled array joins the list, in
					// file order.
					if (mSettingsParser.getName().equalsIgnoreCase("sound")) {
						mSoundList.add(sound);
					}
				}
				// nextText leaves the parser on the element's end tag, so next() moves past it to
				// the following event.
				eventType = mSettingsParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			loadFailed();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			loadFailed();
			return;
		} finally {
			try {
				config.close();
			} catch (IOException e) {
			}
		}
		
		// An absent tag leaves bgImage as "", which selects colour mode.
		if (bgImage.equalsIgnoreCase("1")) {
			mBackgroundIsImage = true;
		} else {
			mBackgroundIsImage = false;
		}

		mSoundboardNameInput.setText(mSoundboardName);
		if (mBackgroundIsImage) {
			mBackgroundIsImageRadioButton.setChecked(true);
			mSetBackgroundColorButton.setVisibility(View.GONE);
			mSetBackgroundImageButton.setVisibility(View.VISIBLE);
			// A transparent backing lets the loaded image show; a failure to load it is only
			// printed and leaves the box empty.
			mBackgroundBox.setBackgroundResource(R.color.transparent);
			try {
				mBackgroundBox.setImageBitmap(BitmapUtil.getBitmap(this, Uri.parse(mBackground), 100));
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} else {
			mBackgroundIsColorRadioButton.setChecked(true);
			mSetBackgroundColorButton.setVisibility(View.VISIBLE);
			mSetBackgroundImageButton.setVisibility(View.GONE);
			try {
				// In colour mode the stored text is parsed as a colour int; an empty or URI value
				// throws, and the box keeps its layout colour.
				mBackgroundBox.setBackgroundColor(Integer.parseInt(mBackground));
			} catch (Exception e) {
				
			}
			// Clears any image left from image mode so the colour shows.
			mBackgroundBox.setImageBitmap(null);
		}
		
		try {
			mTitleColorBox.setBackgroundColor(Integer.parseInt(mTitleColor));
		} catch (Exception e) {
			
		}
		
		// Only ever checks the image option; when false, the layout's default choice stays.
		if (mSoundButtonIsImage) {
			mSoundButtonIsImageRadioButton.setChecked(true);
		}
		
		refreshSoundList();
	}

	/**
	 * A board whose config cannot be read whole is closed with an error and not saved, so that
	 * onPause() does not overwrite its file with what was read.
	 */
	private void loadFailed() {
		mLoadFailed = true;
		Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	private void setBackgroundImage() {
		// Opens the gallery; the choice returns under ACTION_PICK_BACKGROUND_IMAGE.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, ACTION_PICK_BACKGROUND_IMAGE);
	}
	
	private void setBackgroundColor() {
		int originalBackgroundColor = 0;
		// A URI or an empty background starts the picker at 0; otherwise the stored decimal colour
		// is its start value.
		if (!mBackground.contains("content://") && !mBackground.equalsIgnoreCase("")) {
			originalBackgroundColor = Integer.parseInt(mBackground);
		} 
		new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				// Stored as signed decimal, e.g. opaque red 0xFFFF0000 becomes "-65536", which
				// editSaved and this method parse back with Integer.parseInt.
				mBackground = Integer.toString(color);
				mBackgroundBox.setBackgroundColor(color);
				mBackgroundBox.setImageBitmap(null);
			}	
		}, originalBackgroundColor).show();		
	}
	
	private void setTitleColor() {
		int originalTitleColor = 0;
		// An empty title colour starts the picker at 0.
		if (!mTitleColor.equalsIgnoreCase("")) {
			originalTitleColor = Integer.parseInt(mTitleColor);
		}
		new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				mTitleColor = Integer.toString(color);
				mTitleColorBox.setBackgroundColor(color);
			}	
		}, originalTitleColor).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTION_PICK_BACKGROUND_IMAGE:
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();
			    Cursor c = this.managedQuery(selectedImageUri, null, null, null, null);
			    // An empty cursor leaves the background unchanged without a message.
			    if (c.moveToFirst()) {
				    try {
			    		String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			    		long imageId = Long.parseLong(id);
			    		mBackground = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();
			    		mBackgroundBox.setImageBitmap(BitmapUtil.getBitmap(this, Uri.parse(mBackground), 100));			    				    		
				    } catch (Exception e) {
				    	Toast msg;
						msg = Toast.makeText(this, this.getString(R.string.image_add_error), Toast.LENGTH_SHORT);
						msg.show();
				    }				    
			    } 
			}
			break;
			
		case ACTION_PICK_SOUND_IMAGE:
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();
			    Cursor c = this.managedQuery(selectedImageUri, null, null, null, null);
			    if (c.moveToFirst()) {
				    try {
			    		String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			    		long imageId = Long.parseLong(id);
			    		// The request code carries no row, so chooseSoundImage stores the row
			    		// index in DIYSoundboard before starting the picker; -1 means no row was
			    		// recorded.
			    		int s = DIYSoundboard.getSoundId();
			    		if (s > -1) {
				    		mSoundList.get(s)[SOUND_IMAGE] = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();
				    		Toast msg = Toast.makeText(this, this.getString(R.string.image_added), Toast.LENGTH_SHORT);
							msg.show();
			    		}
				    } catch (Exception e) {
						Toast msg = Toast.makeText(this, this.getString(R.string.image_add_error), Toast.LENGTH_SHORT);
						msg.show();
				    }				    
			    } else {
					Toast msg = Toast.makeText(this, this.getString(R.string.image_add_error), Toast.LENGTH_SHORT);
					msg.show();
			    }
			}
			// Refreshes so the row's icon switches to the photo drawable once an image URI is set.
			refreshSoundList();
			break;
		
		case CHOOSE_REMOTE_SOUND:
			if (resultCode == RESULT_OK) {
				try {
					// Any failure here, such as a missing "sound" extra, is caught and reported as
					// downloaded but not added.
					String soundFile = data.getStringExtra("sound");
					String[] sound = new String[4];
					// The name is the text between the last slash and the last dot, e.g.
					// "/x/dog_bark.mp3" gives "dog_bark"; with no dot, lastIndexOf gives -1 and
					// substring throws into the catch below.
					sound[SOUND_NAME] = soundFile.substring(soundFile.lastIndexOf("/")+1, soundFile.lastIndexOf("."));
					sound[SOUND_DATA] = soundFile;
					mSoundList.add(sound);
					refreshSoundList();
					
					Toast msg;
					msg = Toast.makeText(this, R.string.sound_added, Toast.LENGTH_LONG);
					msg.show();							
				} catch (Exception e) {
					e.printStackTrace();
					Toast msg;
					msg = Toast.makeText(this, R.string.downloaded_but_add_failed, Toast.LENGTH_LONG);
					msg.show();	
				}
			}
			break;
		}
	}
	
	private void refreshSoundList() {
		// Rebuilds every row from scratch, so row tags always equal current list positions, even
		// after a delete shifts entries.
		if (mSoundList.size() > 0) {
			mSoundListTable.removeAllViews();				
			for (int i = 0; i < mSoundList.size(); i++) {
				LinearLayout tr = new LinearLayout(this);
				tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tr.setGravity(Gravity.CENTER_VERTICAL);
				tr.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = new TextView(this);
				// Labels are 1-based, e.g. the first entry reads "#1: " followed by its name.
				String label = "#" + (i+1) + ": " + mSoundList.get(i)[SOUND_NAME];
				tv.setText(label);
				tv.setTextAppearance(this, R.style.soundListEntry);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setPadding(0, 5, 0, 5);
				tv.setHorizontallyScrolling(true);
				tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				ImageButton editButton = new ImageButton(this);
				editButton.setImageResource(R.drawable.pencil);
				// The tag is the list index that editSound, deleteSound and chooseSoundImage parse
				// back from the clicked view.
				editButton.setTag(i);
				editButton.setAdjustViewBounds(true);
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editSound(v);	
					}
				});
				
				ImageButton deleteButton = new ImageButton(this);
				deleteButton.setImageResource(R.drawable.cross);
				deleteButton.setTag(i);
				deleteButton.setAdjustViewBounds(true);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteSound(v);
					}
				});
				
				ImageButton soundImage = new ImageButton(this);
				if (mSoundList.get(i)[SOUND_IMAGE] != null && mSoundList.get(i)[SOUND_IMAGE].contains("content://")) {
					soundImage.setImageResource(R.drawable.photo);
				} else {
					soundImage.setImageResource(R.drawable.picture);
				}
				soundImage.setTag(i);
				soundImage.setAdjustViewBounds(true);
				soundImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						chooseSoundImage(v);						
					}					
				});
				
				tr.addView(tv);
				tr.addView(soundImage);
				tr.addView(editButton);
				tr.addView(deleteButton);
				mSoundListTable.addView(tr);
			}			
		} else {
			// The empty state replaces all rows with one centred caption.
			mSoundListTable.removeAllViews();
			LinearLayout tr = new LinearLayout(this);
			tr.setOrientation(LinearLayout.HORIZONTAL);
			tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tr.setPadding(0, 0, 0, 0);
			tr.setGravity(Gravity.CENTER);
			TextView tv = new TextView(this);
			tv.setText(this.getString(R.string.no_sounds));
			tv.setTextAppearance(this, R.style.soundListCaption);
			tv.setGravity(Gravity.CENTER);
			tr.addView(tv);
			mSoundListTable.addView(tr);
			mSoundListTable.setGravity(Gravity.CENTER);
		}		
	}

	protected void chooseSoundImage(View v) {
		// Image selection per sound only opens when DIYSoundboard.isPaid is true; otherwise a
		// dialog offers the store page or staying on the current version.
		if (DIYSoundboard.isPaid(this)) {
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			int soundId = Integer.parseInt(v.getTag().toString());
			// Stashed before the picker starts because onActivityResult has no other way to know
			// the row.
			DIYSoundboard.setSoundId(soundId);
			startActivityForResult(i, ACTION_PICK_SOUND_IMAGE);
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setTitle(this.getString(R.string.key_required));
			adb.setMessage(this.getString(R.string.key_required_desc));
			adb.setPositiveButton(this.getString(R.string.get_key), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the app's store listing through a VIEW intent.
					Intent intent = new Intent("android.intent.action.VIEW", 
							Uri.parse("market://details?id=com.elvato.diysoundboardpro"));
					startActivity(intent);
				}
			});
			
			adb.setNegativeButton(this.getString(R.string.stay_lite), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			adb.show();
		}
		
		
	}
	
	private void chooseSound() {
		AlertDialog.Builder sourceDialog = new AlertDialog.Builder(this);
		sourceDialog.setTitle(R.string.sound_source_title);
		sourceDialog.setItems(R.array.soundSource, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the device library and item 1 the remote search, following the order
				// of R.array.soundSource.
				switch (which) {
				case 0:
					chooseLocalSound();
					
					//report the sound source to flurry
					mFlurryEventParameters.clear();
					mFlurryEventParameters.put("Source", "Local device");
					FlurryAgent.onEvent("Add sound", mFlurryEventParameters);					
					break;
				case 1:
					chooseRemoteSound();
					
					//report the sound source to flurry
					mFlurryEventParameters.clear();
					mFlurryEventParameters.put("Source", "Freesound.org");
					FlurryAgent.onEvent("Add sound", mFlurryEventParameters);
					break;
				}

				
				
				
			}
		});
		sourceDialog.show();
	}
	
	private void chooseLocalSound() {
		Uri baseUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Column order matters: getString(1) is the duration, 2 the file path and 3 the title.
		String[] fields = { 
				android.provider.MediaStore.Audio.AudioColumns.DISPLAY_NAME,
				android.provider.MediaStore.Audio.AudioColumns.DURATION,
				android.provider.MediaStore.Audio.AudioColumns.DATA,
				android.provider.MediaStore.Audio.AudioColumns.TITLE,
				android.provider.MediaStore.Audio.AudioColumns.MIME_TYPE
				};
		Exception ex = null;
		Toast msg;
		try {
			
			// Sorted by title; the managed cursor stays open and is captured as final so the
			// dialog callback can read it later.
			final Cursor audioList = managedQuery(baseUri, fields, null, null, "title");
			
			int n = audioList.getCount();
			if (n <= 0) {
				msg = Toast.makeText(this, this.getString(R.string.no_sounds_found), Toast.LENGTH_LONG);
				msg.show();
				return;
			}
			audioList.moveToFirst();
			String[] sounds = new String[n];
			for (int i = 0; i < n; i++) {
				String duration = "N/A";
				try {
					// Milliseconds become m:ss, e.g. 125000 gives 2 minutes and 5 seconds, shown
					// as "2:05"; a null or non-numeric value leaves "N/A".
					int rawDuration = Integer.parseInt(audioList.getString(1));
					int durationMinutes = rawDuration / 1000 / 60;
					int durationSeconds = (rawDuration / 1000 % 60);
					
					if (durationSeconds < 10) {
						duration = durationMinutes + ":0" + durationSeconds;
					} else {
						duration = durationMinutes + ":" + durationSeconds;
					}
				} catch (Exception e) {
					//no duration was able to be grabbed, just set to unknown
				}
				// Item i is built from cursor row i, so the chosen item index can be used directly
				// with moveToPosition.
				sounds[i] = audioList.getString(3) + " (" + duration + ")";
				audioList.moveToNext();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.sound_select_dialog));
			builder.setItems(sounds, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	audioList.moveToPosition(item);
			    	String[] sound = new String[4];
			    	// Stores the title as the name and the file path as the data; type and image
			    	// stay null.
			    	sound[SOUND_NAME] = audioList.getString(3);
			    	sound[SOUND_DATA] = audioList.getString(2);
			    	mSoundList.add(sound);
			    	refreshSoundList();
			    }
			});
			builder.show();
			return;
		} catch (Exception e) {
			ex = e;
		}
		msg = Toast.makeText(this, this.getString(R.string.sound_fetch_error), Toast.LENGTH_LONG);
		msg.show();
		CrashReporter.makeReport(ex);
	}
	
	private void chooseRemoteSound() {
		Intent i = new Intent(this, RemoteSound.class);
		// RemoteSound returns its file path in the "sound" extra, handled under
		// CHOOSE_REMOTE_SOUND.
		startActivityForResult(i, CHOOSE_REMOTE_SOUND);
	}
	
	public void editSound(View v) {
		// The row index is taken from the button's tag; the dialog starts with an empty field.
		final int soundId = Integer.parseInt(v.getTag().toString());
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(this.getString(R.string.new_title));
		final EditText newTitle = new EditText(this);
		adb.setView(newTitle);
		adb.setNeutralButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// soundId is the row index captured when the dialog opened.
				mSoundList.get(soundId)[SOUND_NAME] = newTitle.getText().toString();
				refreshSoundList();
			}
		});
		adb.show();
	}
	
	public void deleteSound(View v) {
		// ArrayList.remove(int) removes by position and shifts later sounds down; the refresh then
		// re-tags every row.
		int soundId = Integer.parseInt(v.getTag().toString());
		mSoundList.remove(soundId);
		refreshSoundList();
	}
	
	/**
	 * Copies the widget state into the fields that writeXML serialises. It must run before
	 * writeXML on each save.
	 */
	public void prepareSettings() {
		mSoundboardName = mSoundboardNameInput.getText().toString();
		
		// An empty name falls back to the untitled string, numbered from the count of entries in
		// the storage root, as in buildNew.
		if (mSoundboardName.equalsIgnoreCase("")) {
			String[] boards = new File(mStoragePath).list();
			int i = boards == null ? 0 : boards.length;
			if (i > 0) {
				mSoundboardName = getString(R.string.untitled) + " " + (i+1);
			} else {
				mSoundboardName = getString(R.string.untitled);
			}
		}
		
		// Creates the board's folder under the current name when missing, so config.xml has a
		// place to go.
		if (!new File(mStoragePath + mSoundboardName).exists()) {
			new File(mStoragePath + mSoundboardName).mkdirs();
		}
		
		// The background mode is read from the radio button here, not from the colour or image
		// pickers.
		mBackgroundIsImage = mBackgroundIsImageRadioButton.isChecked();
		
		if (mBackground == null) {
			mBackground = "";
		}
		
		if (mSoundButtonIsImageRadioButton.isChecked()) {
			mSoundButtonIsImage = true;
		} else {
			mSoundButtonIsImage = false;
		}
	}

	public void writeXML() {
		//if the name has changed the folder must be renamed.
		if (!mSoundboardName.equalsIgnoreCase(mSoundboardOrigName)) {
			new File(mStoragePath + mSoundboardOrigName).renameTo(new File(mStoragePath + mSoundboardName));
		}
		// Once saved, the current name becomes the baseline for the next comparison.
		mSoundboardOrigName = mSoundboardName;
		StringBuilder sb = new StringBuilder();
		// The XML is built by hand; names, paths and the background are wrapped in CDATA so
		// characters such as & and < stay literal, while colour and flag values are written as
		// plain numbers.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soundboard>");
		sb.append("<soundboardName>");
		sb.append("<![CDATA[");
		sb.append(mSoundboardName);
		sb.append("]]>");
		sb.append("</soundboardName>");
		
		sb.append("<backgroundIsImage>");
		if (mBackgroundIsImage) {
			sb.append("1");
		} else {
			sb.append("0");
		}
		sb.append("</backgroundIsImage>");
		
		sb.append("<background>");
		sb.append("<![CDATA[" + mBackground + "]]>");
		sb.append("</background>");
		
		sb.append("<titleColor>" + mTitleColor + "</titleColor>");
		
		if (mSoundButtonIsImage) {
			sb.append("<soundButtonIsImage>1</soundButtonIsImage>");
		} else {
			sb.append("<soundButtonIsImage>0</soundButtonIsImage>");
		}
		
		// One sound element per entry, in list order, with the same tag names editSaved reads
		// back.
		for (int i = 0; i < mSoundList.size(); i++) {
			sb.append("<sound>");
			
			sb.append("<soundName>");
			sb.append("<![CDATA[" + mSoundList.get(i)[SOUND_NAME] + "]]>");
			sb.append("</soundName>");
			
			sb.append("<soundData>");
			sb.append("<![CDATA[" + mSoundList.get(i)[SOUND_DATA] + "]]>");
			sb.append("</soundData>");

			sb.append("<soundType>");
			sb.append("<![CDATA[" + mSoundList.get(i)[SOUND_TYPE] + "]]>");
			sb.append("</soundType>");

			sb.append("<soundImage>");
			sb.append("<![CDATA[" + mSoundList.get(i)[SOUND_IMAGE] + "]]>");
			sb.append("</soundImage>");
			
			sb.append("</sound>");
		}
		
		sb.append("</soundboard>");
		
		String settingsXML = sb.toString();
		
		BufferedWriter out = null;
		if (!new File(mStoragePath + mSoundboardName + "/config.xml").exists()) {
			new File(mStoragePath + mSoundboardName + "/config.xml").delete();
		}
		try {
			// FileWriter replaces any existing content of config.xml with the new document.
			out = new BufferedWriter(new FileWriter(mStoragePath + mSoundboardName + "/config.xml"));
			out.write(settingsXML);
			out.flush();
			Toast msg;
			// Confirms with the board name in quotes between the soundboard and saved strings.
			msg = Toast.makeText(this, getString(R.string.soundboard) + " \"" + mSoundboardName + "\" " + getString(R.string.saved), Toast.LENGTH_SHORT);
			msg.show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The board was saved in onPause(), so a recreated activity edits it by this name in
		// onCreate(), even when it started as a new board.
		bundle.putString("soundboard", mSoundboardName);
		// Always ACTION_EDIT, because onPause has already written the board to disk under this
		// name.
		bundle.putInt("action", ACTION_EDIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When paid, both the ad view and its reserved space are hidden; otherwise a
		// keyword-tagged ad request is loaded on each resume.
		if (DIYSoundboard.isPaid(this)) {
			ad.setVisibility(View.GONE);
			mAdSpace.setVisibility(View.GONE);
		} else {
			if(ad != null) {
			    AdRequest adRequest = new AdRequest();
						
	            String adKeywordList[] = {"Android", "application", "diy", "soundboard"};
            	Set<String> adKeywords = new HashSet<String>(Arrays.asList(adKeywordList));

			    adKeywords.addAll(adKeywords);
			    adRequest.addKeywords(adKeywords);

			    ad.loadAd(adRequest);
			}		
		}
	}

	@Override	
	protected void onPause() {
		super.onPause();
		// Saving happens on every pause, including the Save button's finish(). prepareSettings()
		// must run first so that writeXML() sees the current name and flags. A board that could
		// not be loaded is left as it was.
		if (mLoadFailed) {
			return;
		}
		prepareSettings();
		writeXML();
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        
        // A session restarted within 60 seconds of ending counts as continuing the previous one.
        FlurryAgent.setContinueSessionMillis(60 * 1000); // 1 minute
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop()
    {
        super.onStop();    
        // Pairs with onStartSession in onStart, closing the analytics session for this activity.
        FlurryAgent.onEndSession(this);
    }	
}
