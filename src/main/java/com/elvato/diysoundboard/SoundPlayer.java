package com.elvato.diysoundboard;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is solely responsible for playing sounds and setting them as
 * ringtones and/or notifications.
 * 
 */

public class SoundPlayer {
	private MediaPlayer mPlayer;
	private Context mContext;
	
	/**
	 * The player is created at once, so stop and playSound can be called right after construction.
	 */
	public SoundPlayer(Context context) {
		mContext = context;
		initializeSoundboard();
	}
	
	/**
	 * Creates a new MediaPlayer that holds a partial wake lock while playing.
	 */
	public void initializeSoundboard() {
		mPlayer = new MediaPlayer();
		try {
			// The wake lock mode needs the WAKE_LOCK permission; if it fails, the player still
			// works, just without keeping the CPU awake.
			mPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Stops playback of the sound currently playing. This method also calls 
	 * reset() so the MediaPlayer is cleared
	 */
	public void stop() {
		if(mPlayer.isPlaying())
			mPlayer.stop();
		
		// Resetting even when nothing is playing returns the player to the idle state, ready for a
		// new data source.
		mPlayer.reset();
	}
		
	/**
	 * Plays the sound at the given Uri.
	 */
	public void playSound(Uri soundUri) {
		/**
		 * If our mPlayer is already playing something, stop it.
		 */
		if(mPlayer.isPlaying())
			mPlayer.stop();
		
		/**
		 * Reset the player so it is clean and ready to accept a new audio file.
		 */
		mPlayer.reset();
		
		try {
			mPlayer.setDataSource(mContext, soundUri);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
			mPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Each failure above is logged and plays nothing, so start is only reached once the sound
		// is prepared.
		mPlayer.start();
	}
	
	/**
	 *Copies the specified sound to the user's ringtones 
	 */
	public boolean setRingtone(String soundName, String soundData) {

		String savePath = Environment.getExternalStorageDirectory() + "/media/audio/ringtones/";
		
	    // Creates the ringtone folder on first use; the file keeps the source's name, so copying
	    // the same sound again overwrites it.
	    boolean exists = (new File(savePath)).exists();
	    if (!exists){ new File(savePath).mkdirs(); }
	            
	    String soundFileName = new File(soundData).getName();
	    
	    byte dataSound[] = new byte[8192];
	  
	    FileInputStream soundStream = null;
	    FileOutputStream soundSaved = null;
	    try{
	        soundStream = new FileInputStream(soundData);
	        soundSaved = new FileOutputStream(savePath+soundFileName);
	        int bytes;
	        // Copies in 8 KB chunks until read returns -1 at end of file; both streams are closed
	        // in the finally block.
	        while ((bytes = soundStream.read(dataSound)) > 0) {
	        	soundSaved.write(dataSound, 0,bytes); 
	        }
	        soundSaved.flush();
	        soundSaved.close();
	    } catch (Exception e) {
	    	Toast toast = Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT);
	    	toast.show();
	    	e.printStackTrace();
	    	return false;
	    } finally {
	    	try {
	    		if (soundStream != null) { soundStream.close(); }
	    		if (soundSaved != null) { soundSaved.close(); }
	    	} catch (IOException e) {
	    	}
	    }
	        
	    /**
	     * Let mediascanner know we've got a new file 
	     */
	    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	    		Uri.parse("file://" + savePath+soundFileName)));
	    
	    return true;
	}

	/**
	 *Copies the specified sound to the user's notifications 
	 */
	public boolean setNotification(String soundName, String soundData) {

		// Same copy as setRingtone, into the notifications folder of the external storage directory.
		String savePath = Environment.getExternalStorageDirectory() + "/media/audio/notifications/";

	    boolean exists = (new File(savePath)).exists();
	    if (!exists){ new File(savePath).mkdirs(); }
	            
	    String soundFileName = new File(soundData).getName();
	    
	    byte dataSound[] = new byte[8192];
	  
	    FileInputStream soundStream = null;
	    FileOutputStream soundSaved = null;
	    try{
	        soundStream = new FileInputStream(soundData);
	        soundSaved = new FileOutputStream(savePath+soundFileName);
	        int bytes;
	        while ((bytes = soundStream.read(dataSound)) > 0) {
	        	soundSaved.write(dataSound, 0,bytes); 
	        }
	        soundSaved.flush();
	        soundSaved.close();
	    } catch (Exception e) {
	    	Toast toast = Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT);
	    	toast.show();
	    	e.printStackTrace();
	    	return false;
	    } finally {
	    	try {
	    		if (soundStream != null) { soundStream.close(); }
	    		if (soundSaved != null) { soundSaved.close(); }
	    	} catch (IOException e) {
	    	}
	    }
	    
	    /**
	     * Let mediascanner know we've got a new file 
	     */
	    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	    		Uri.parse("file://" + savePath+soundFileName)));
	    
	    return true;
	}
	
}
