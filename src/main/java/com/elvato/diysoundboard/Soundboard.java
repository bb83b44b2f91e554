/*
 * Loads a soundboard definition from a config.xml file in a per-soundboard folder under external
 * storage and builds a two-column table of buttons from it. Tapping a button plays that sound, and
 * a long press offers to save it as a ringtone or notification. The soundboard name comes from the
 * "soundboard" intent extra or, if that is missing, from a dialog listing the storage folders. A
 * volume meter follows the music stream: holding the up or down button starts a background thread
 * that changes the volume every 300 ms and posts to a Handler, so the meter is redrawn on the UI
 * thread. Ads are shown unless the app is paid, and Flurry sessions run between onStart and
 * onStop.
 */
package com.elvato.diysoundboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Soundboard extends Activity {

    // Menu items
    private static final int   ACTION_MORE_APPS   = Menu.FIRST + 6;
    /**
     * Ids for the options menu; onPrepareOptionsMenu gives exit order 10 and more apps order 0, so
     * more apps is listed first.
     */
    private static final int   ACTION_EXIT        = Menu.FIRST + 0;

    // Attribute types
    private static final int   SOUND_NAME   = 0;
    /**
     * Slots of the four-element array stored for each sound, filled from the soundName, soundData,
     * soundType and soundImage tags.
     */
    private static final int   SOUND_DATA   = 1;
    private static final int   SOUND_TYPE   = 2;
    private static final int   SOUND_IMAGE  = 3;

    // Soundboard variables
    private LinearLayout      mSoundboardPlayer;
    private TextView          mSoundboardTitle;
    /**
     * One String[4] per sound element, in document order; a button's tag is its index in this
     * list, which playSound and chooser use to find its data.
     */
    private ArrayList<String[]> mSoundList;
    private SoundPlayer       mSoundPlayer;
    private String            mSoundboard;
    private String            mTitleColor;
    /**
     * Holds either a decimal color int or an image URI, depending on backgroundIsImage; the
     * default "0" parses as a fully transparent color.
     */
    private String            mBackground    = "0";
    private int               mSoundCount    = 0;
    /**
     * Ends with a slash, so a folder name and "/config.xml" can be appended directly.
     */
    private String            mStoragePath;
    private boolean           mSoundButtonIsImage;
    /**
     * Cached music stream level; volumeUp and volumeDown step this copy rather than re-reading the
     * stream each time.
     */
    private volatile int      mVolumeLevel;
    private int               mVolumeMax;
    AdView                    ad;
    private Typeface          mDigitalFont;
    private HashMap<String, String> mFlurryEventParameters = new HashMap<String, String>();

    // Volume meter
    private TextView          mVolumeLabel;
    private ImageView         mVolumeMeter;
    private ImageButton       mVolumeUpButton;
    private ImageButton       mVolumeDownButton;
    /**
     * Shared between the touch listeners on the UI thread and the repeat threads; each thread
     * loops until ACTION_UP clears it.
     */
    private volatile boolean  mVolumePressed = false;
    private TextView          mVolumeMeterLevel;
    /**
     * Created on the UI thread in onCreate, so messages sent from the repeat threads run
     * updateVolumeMeter on the UI thread.
     */
    private Handler           mVolumeMeterHandler;
    
    // Audio manager
    private AudioManager      mAudioManager;

    // XML parser
    private XmlPullParserFactory mSettingsParserFactory;
    private XmlPullParser        mSettingsParser;

    // Ad
    LinearLayout              mAdSpace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.soundboard);

        this.mStoragePath = Environment.getExternalStorageDirectory() + "/.elvato/diysoundboard/";

        // Created here so onPause always has a player to stop, even when no soundboard has been
        // built yet.
        this.mSoundPlayer = new SoundPlayer(this);
        this.mSoundboardPlayer = (LinearLayout) findViewById(R.id.soundboardPlayer);

        this.mSoundList = new ArrayList<String[]>();
        
        // Create audio manager
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        //Create digital font
        mDigitalFont = Typeface.createFromAsset( this.getAssets(), "fonts/digital.ttf" );
        
        // Format volume meter
        mVolumeLabel = (TextView) findViewById(R.id.volumeLabel);
        mVolumeMeter = (ImageView) findViewById(R.id.volumeMeter);
        mVolumeUpButton = (ImageButton) findViewById(R.id.volumeUpButton);
        mVolumeDownButton = (ImageButton) findViewById(R.id.volumeDownButton);
        mVolumeMeterLevel = (TextView) findViewById(R.id.volumeMeterLevel);
		mVolumeLabel.setTypeface(mDigitalFont);
		mVolumeMeterLevel.setTypeface(mDigitalFont);
        
        // Any message, whatever its content, only triggers a meter refresh.
        mVolumeMeterHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				updateVolumeMeter();
			}
		};
        mVolumeUpButton.setOnTouchListener(new View.OnTouchListener(){
			
			// Returning false leaves the event unconsumed, so the ImageButton's own touch handling
			// still runs.
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mVolumePressed = false;
				}
                else if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                	mVolumePressed = true;
                	// Keep raising the volume while the button is held
                	Thread thread = new Thread(new Runnable(){
        			   	public void run(){
        			   		while(mVolumePressed){
        			   			volumeUp();
        			   			try{
        			   				// The 300 ms pause sets the repeat rate: holding for about 1.2
        			   				// seconds gives roughly four steps.
        			   				Thread.sleep(300);
        			   			}
        			   			catch(InterruptedException e){
        			   				e.printStackTrace();
        			   			}
        			   		}
        			   	}
                	});
                	
                	thread.start();
                }
				return false;
			}		
		});
        
        // Mirror of the up button, stepping the volume down instead.
        mVolumeDownButton.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mVolumePressed = false;
				}
                else if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                	mVolumePressed = true;
                	// Keep lowering the volume while the button is held
                	Thread thread = new Thread(new Runnable(){
        			   	public void run(){
        			   		while(mVolumePressed){
        			   			volumeDown();
        			   			try{
        			   				Thread.sleep(300);
        			   			}
        			   			catch(InterruptedException e){
        			   				e.printStackTrace();
        			   			}
        			   		}
        			   	}
                	});
                	
                	thread.start();
                }
				return false;
			}		
		});

        // Load the soundboard
        // Check to see if a soundboard was passed through intent data
        Bundle extras = getIntent().getExtras();
        // A name passed in by the launching activity takes priority over asking the user.
        if (extras != null && extras.containsKey("soundboard")) {
            mSoundboard = extras.getString("soundboard");
        }

        // A missing or empty name falls back to the chooser dialog, which calls createSoundboard
        // once a folder is picked.
        if (mSoundboard != null && !mSoundboard.equalsIgnoreCase("")) {
            createSoundboard(mSoundboard);
        } else {
            chooseSoundboard();
        }
        
        // Looked up here for onResume, which hides the ad views or loads an ad.
        this.ad = (AdView) findViewById(R.id.AdMobAdView);
        this.mAdSpace = (LinearLayout) findViewById(R.id.adSpace);
    }

    /**
     * Parses the named soundboard's config.xml into the title, background and mSoundList, then
     * adds one button per sound to the table, two per row.
     */
    private void createSoundboard(String soundboard) {
        String backgroundIsImage = "";

        this.mSoundboard = soundboard;

        this.mSoundboardTitle = (TextView) findViewById(R.id.soundboardTitle);
        // Shows the folder name at once; a soundboardName tag in the file only replaces
        // mSoundboard, not this text.
        this.mSoundboardTitle.setText(this.mSoundboard);

        // Load the XML settings file from external storage; a board without one shows an error
        BufferedReader config = null;
        try {
            this.mSettingsParserFactory = XmlPullParserFactory.newInstance();
            this.mSettingsParser = this.mSettingsParserFactory.newPullParser();
            // For a folder named "Party" this reads mStoragePath + "Party/config.xml".
            this.mSettingsParser.setInput(config = new BufferedReader(new FileReader(new File(this.mStoragePath + this.mSoundboard + "/config.xml"))));
        } catch(XmlPullParserException e1){
            e1.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Loop through the XML document and extract variable data
        this.mTitleColor = "";
        // Cleared so loading another soundboard does not append to the sounds of the previous one.
        this.mSoundList.clear();

        try {
            int eventType = this.mSettingsParser.getEventType();
            // Replaced with a fresh array at each sound start tag, so the child tags that follow
            // fill only the current sound.
            String[] soundItem = new String[4];

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (this.mSettingsParser.getName().equalsIgnoreCase("soundboardName")) {
                            this.mSoundboard = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("titleColor")) {
                            this.mTitleColor = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("backgroundIsImage")) {
                            backgroundIsImage = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("background")) {
                            this.mBackground = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("soundButtonIsImage")) {
                            // Only the text "1" turns image buttons on; any other value turns them
                            // off.
                            if (this.mSettingsParser.nextText().equalsIgnoreCase("1")) {
                                this.mSoundButtonIsImage = true;
                            } else {
                                this.mSoundButtonIsImage = false;
                            }
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("sound")) {
                            soundItem = new String[4];
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("soundName")) {
                            soundItem[SOUND_NAME] = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("soundData")) {
                            soundItem[SOUND_DATA] = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("soundType")) {
                            soundItem[SOUND_TYPE] = this.mSettingsParser.nextText();
                        } else if (this.mSettingsParser.getName().equalsIgnoreCase("soundImage")) {
                            soundItem[SOUND_IMAGE] = this.mSettingsParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (this.mSettingsParser.getName().equalsIgnoreCase("sound")) {
                            // A sound is added only when its element closes, once all its child
                            // tags have been read.
                            this.mSoundList.add(soundItem);
                        }
                        break;
                }
                eventType = this.mSettingsParser.next();
            }
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                config.close();
            } catch (IOException e1) {
            }
        }

        // Set the title and background colors
        if (!this.mTitleColor.equalsIgnoreCase("")) {
            // The color is stored as a signed decimal int, for example "-16777216" is opaque black
            // (0xFF000000).
            this.mSoundboardTitle.setTextColor(Integer.parseInt(this.mTitleColor));
        }

        // Only "1" selects an image background; mBackground is then parsed as a URI and decoded
        // through BitmapUtil.
        if (backgroundIsImage.equalsIgnoreCase("1")) {
            try {
                this.mSoundboardPlayer.setBackgroundDrawable(new BitmapDrawable(
                                                             BitmapUtil.getBitmap(this, Uri.parse(this.mBackground), 854)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (!this.mBackground.equalsIgnoreCase("") && !this.mBackground.contains("content://")) {
            this.mSoundboardPlayer.setBackgroundColor(Integer.parseInt(this.mBackground));
        }

        // Set the table layout to its normal non-stretched state
        TableLayout soundTable = (TableLayout) findViewById(R.id.soundTable);
        // Columns are reset to non-stretched, so each button keeps the width set on its layout
        // params.
        soundTable.setColumnStretchable(0, false);
        soundTable.setColumnStretchable(1, false);

        // Add buttons and listeners
        this.mSoundCount = this.mSoundList.size();

        if (this.mSoundCount != 0) {
            this.mSoundPlayer = new SoundPlayer(this);

            // colCount 1 means the next button starts a new row; 2 means it fills the second
            // column.
            int colCount = 1;
            TableRow tr = new TableRow(this);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screen_width = dm.widthPixels;
            // Each button takes half the screen width minus 10 pixels, for example 480 px wide
            // gives 230 px buttons.
            int button_width = (screen_width / 2) - 10;

            for (int i = 0; i < this.mSoundCount; i++) {
                // Create a new row if necessary
                if (colCount == 1) {
                    tr = new TableRow(this);
                    // The row is tagged with the index of its first sound.
                    tr.setTag(i);
                    tr.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Setup text information or icon depending on what type of button was saved previously for this soundboard
                String soundName = this.mSoundList.get(i)[SOUND_NAME];
                View soundButton;
                // An image button is used only when image buttons are enabled and the sound's
                // image is a content URI; otherwise a text button is made.
                if (this.mSoundButtonIsImage && this.mSoundList.get(i)[SOUND_IMAGE] != null
                    && this.mSoundList.get(i)[SOUND_IMAGE].contains("content://")) {
                    soundButton = new ImageButton(this);
                    soundButton.setLayoutParams(new TableRow.LayoutParams(button_width, (int) (button_width / 1.6f)));
                    ((ImageButton) soundButton).setScaleType(ImageView.ScaleType.FIT_XY);
                    try {
                        ((ImageButton) soundButton).setImageBitmap(BitmapUtil.getBitmap(this,
                                                                                                  Uri.parse(this.mSoundList.get(i)[SOUND_IMAGE]),
                                                                                                                button_width));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                else {
                    soundButton = new Button(this);
                    ((Button) soundButton).setText(soundName);
                    ((Button) soundButton).setMaxWidth(button_width);
                    ((Button) soundButton).setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    ((Button) soundButton).setSingleLine();
                    soundButton.setLayoutParams(new TableRow.LayoutParams(button_width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Setup individual button data
                soundButton.setTag(i);
                soundButton.setLongClickable(true);
                soundButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        playSound(v);
                    }
                });
                soundButton.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        chooser(v);
                        return true;
                    }
                });

                // Add the sound button to the table row
                tr.setGravity(Gravity.CENTER);
                tr.addView(soundButton);

                // Once two buttons are in the row, add it to the table and start a new one
                if (colCount == 2) {
                    tr.setPadding(0, 2, 0, 2);
                    soundTable.addView(tr);
                    colCount = 0;
                }

                colCount++;
            }

            // colCount ends at 2 only when the count is odd: with three sounds the third sits
            // alone in a row that was never added, so it is added here.
            if (colCount == 2) {
                tr.setPadding(0, 2, 0, 2);
                soundTable.addView(tr);
            }
        } else {
            // With no sounds, a single centered caption row tells the user the soundboard is
            // empty.
            TableRow tr = new TableRow(this);
            tr.setGravity(Gravity.CENTER);
            TextView tv = new TextView(this);
            tv.setTextAppearance(this, R.style.textCaption);
            tv.setText(R.string.soundboard_empty);
            tv.setGravity(Gravity.CENTER);
            tr.addView(tv);
            soundTable.addView(tr);
        }
    }

    /*
     * Stop playback when the activity is paused
     */
   @Override
   protected void onPause() {
       super.onPause();
       // Stops playback whenever the activity leaves the foreground.
       this.mSoundPlayer.stop();
   }

    /*
     * Refresh the volume meter and ads when the activity resumes
     */
   @Override
   protected void onResume() {
       super.onResume();
       
       // Re-read on each resume so the meter reflects volume changes made while the activity was
       // paused.
       mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
       mVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
       updateVolumeMeter();
       
       // If is paid app then set ad to view gone
       if(DIYSoundboard.isPaid(this))
       {
           // The paid check runs before the null check, so ad must already be set from onCreate.
           ad.setVisibility(View.GONE);
           this.mAdSpace.setVisibility(View.GONE);
       }
       else if(ad != null)
       {
           // Attach the keywords
           AdRequest adRequest = new AdRequest();
           // Keywords passed with each ad request to guide ad targeting.
           String[] adKeywordArray = { "Android", "application", "diy", "soundboard" };
           Set<String> adKeywords = new HashSet<String>(Arrays.asList(adKeywordArray));
           adKeywords.addAll(adKeywords);
           adRequest.addKeywords(adKeywords);
           ad.loadAd(adRequest);
       }
   }

   private void chooseSoundboard() {
        // Each entry in the storage directory is offered as a soundboard name.
        final String[] soundboardList = new File(this.mStoragePath).list();
        AlertDialog.Builder chooser = new AlertDialog.Builder(this);
        chooser.setTitle(getString(R.string.select_soundboard));
        chooser.setItems(soundboardList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row, so it indexes straight into soundboardList.
                createSoundboard(soundboardList[which]);
            }
        });
        chooser.show();
    }

    public void playSound(View v) {
        // The button tag is turned back into a list index, and that sound's data is parsed as the
        // URI to play.
        Uri selectedSound = Uri.parse(this.mSoundList.get(Integer.parseInt(v.getTag().toString()))[SOUND_DATA]);
        this.mSoundPlayer.playSound(selectedSound);
    }

    public void saveRingtone(String soundName, String soundData) {
        // The toast text depends only on the boolean result from SoundPlayer.
        boolean success = this.mSoundPlayer.setRingtone(soundName, soundData);
        Toast msg = Toast.makeText(this, "", Toast.LENGTH_LONG);
        if (success) {
            msg.setText(getString(R.string.ringtone_saved));
        } else {
            msg.setText(getString(R.string.ringtone_save_error));
        }

        msg.show();
    }

    public void saveNotification(String soundName, String soundData) {
        boolean success = this.mSoundPlayer.setNotification(soundName, soundData);
        Toast msg = Toast.makeText(this, "", Toast.LENGTH_LONG);
        if (success) {
            msg.setText(getString(R.string.notification_saved));
        } else {
            msg.setText(getString(R.string.notification_save_error));
        }

        msg.show();
    }

    private void chooser(View v) {
        // The name and data are captured as finals so the dialog callbacks can pass them on after
        // this method returns.
        final String selectedSound = this.mSoundList.get(Integer.parseInt(v.getTag().toString()))[SOUND_NAME];
        final String selectedSoundData = this.mSoundList.get(Integer.parseInt(v.getTag().toString()))[SOUND_DATA];
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The positive button saves as ringtone and the negative button as notification.
        builder.setMessage(getString(R.string.save_chooser));
        builder.setPositiveButton(getString(R.string.ringtone), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Soundboard.this.saveRingtone(selectedSound, selectedSoundData);
            }
        });
        builder.setNegativeButton(getString(R.string.notification), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Soundboard.this.saveNotification(selectedSound, selectedSoundData);
            }
        });
        builder.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cleared first because this runs each time the menu is shown, and adding again would
        // duplicate the items.
        menu.clear();
        menu.add(0, ACTION_EXIT, 10, getString(R.string.exit_soundboard)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, ACTION_MORE_APPS, 0, getString(R.string.more_apps)).setIcon(android.R.drawable.ic_menu_more);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case ACTION_EXIT:
                finish();
                break;
            case ACTION_MORE_APPS:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Apps\""));
                startActivity(intent);
                // Flurry event
                this.mFlurryEventParameters.clear();
                this.mFlurryEventParameters.put("Menu location", "Builder");
                FlurryAgent.onEvent("Viewed More Apps", this.mFlurryEventParameters);
                break;
        }
        // The superclass is still called after either action, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    private void updateVolumeMeter(){
    	mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	// The float cast keeps the division fractional; level 7 of max 15 gives 46.67, cut to 46.
    	int meterLevel = (int)((float)mVolumeLevel / mVolumeMax * 100);
    	mVolumeMeterLevel.setText(Integer.toString(meterLevel));
		// Ten-point bands pick the meter image, so 46 shows volume_meter_4; only 100 reaches
		// volume_meter_10.
		if(meterLevel >= 0 && meterLevel <= 9)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_0);
		}
		else if(meterLevel >= 10 && meterLevel <= 19)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_1);
		}
		else if(meterLevel >= 20 && meterLevel <= 29)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_2);
		}
		else if(meterLevel >= 30 && meterLevel <= 39)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_3);
		}
		else if(meterLevel >= 40 && meterLevel <= 49)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_4);
		}
		else if(meterLevel >= 50 && meterLevel <= 59)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_5);
		}
		else if(meterLevel >= 60 && meterLevel <= 69)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_6);
		}
		else if(meterLevel >= 70 && meterLevel <= 79)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_7);
		}
		else if(meterLevel >= 80 && meterLevel <= 89)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_8);
		}
		else if(meterLevel >= 90 && meterLevel <= 99)
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_9);
		}
		else
		{
			mVolumeMeter.setImageResource(R.drawable.volume_meter_10);
		}
    }
    
	private void volumeUp(){
		// Called on a repeat thread; it works from the cached level and stops raising once the
		// level reaches 100 percent of the maximum.
		int meterLevel = (int)((float)mVolumeLevel / mVolumeMax * 100);
		if(meterLevel < 100)
		{
			// FLAG_SHOW_UI also shows the system volume panel at each step.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel + 1, AudioManager.FLAG_SHOW_UI);
			mVolumeLevel++;
			// The meter is redrawn through the handler because this method does not run on the UI
			// thread.
			mVolumeMeterHandler.sendMessage(Message.obtain(mVolumeMeterHandler));
		}
	}
	
	private void volumeDown(){
		// Same as volumeUp but lowers the level, stopping once the percentage reaches 0.
		int meterLevel = (int)((float)mVolumeLevel / mVolumeMax * 100);
        if(meterLevel > 0)
        {
        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel - 1, AudioManager.FLAG_SHOW_UI);
    		mVolumeLevel--;
    		mVolumeMeterHandler.sendMessage(Message.obtain(mVolumeMeterHandler));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // A return within 60000 ms, one minute, continues the same Flurry session.
        FlurryAgent.setContinueSessionMillis(60000);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the session started in onStart.
        FlurryAgent.onEndSession(this);
    }
}
