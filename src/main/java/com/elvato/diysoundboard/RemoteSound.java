/*
 * Runs the Freesound search screen: the user logs in, searches, pages through results ten at a
 * time and downloads one sound, whose local path is handed back to the calling activity as the
 * "sound" extra before the activity finishes. Each network call (login, search, download) runs on
 * a new background thread that writes results into fields and then posts a message code to the
 * handler. The handler runs on the main thread, dismisses the progress dialog and updates the
 * screen. The Freesound client is created in onResume and shut down in onPause, so every worker
 * uses whatever instance is current when it starts.
 */
package com.elvato.diysoundboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * This class is responsible for arbitrating search terms, displaying search
 * results, and downloading remote files.
 * Currently the only supported provider is freesound.org.
 *
 *
 */
public class RemoteSound extends Activity {
	/**
	 * One String[] per search result, indexed by the SOUND_* constants; it is replaced by the
	 * search thread, set to null when a search fails, and cleared before each new search.
	 */
	private ArrayList<String[]> mFreesoundList;
	private LinearLayout mSoundListLayout;
	private EditText mSearchTermInput;
	/**
	 * Shared by login, search and download. Every handler case except UPDATE_PROGRESS dismisses
	 * whichever dialog was assigned here last.
	 */
	private ProgressDialog mProgress;
	private EditText mUsername;
	private EditText mPassword;
	private TextView mFreesoundAccountTextView;
	private Button mLoginButton;
	private Button mRegisterButton;
	private Button mSubmit;
	private ScrollView mRemoteSoundScroll;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there; worker threads only
	 * post message codes to it.
	 */
	private Handler handler;
	/**
	 * Copies of the credentials, filled in by the login threads after a successful login.
	 */
	private String mFreesoundUsername = "";
	private String mFreesoundPassword = "";
	/**
	 * Total number of matches reported for the current term; set to -1 when the search throws.
	 */
	private int mCountResults = 0;
	/**
	 * Offset of the first result shown; startNewSearch sets it to 0 and each More press adds 10.
	 */
	private int mStartAt = 0;
	/**
	 * Kept so that More repeats the term the results came from, even if the input field has been
	 * edited since.
	 */
	private String mSearchTerm = "";
	/**
	 * Written by the download thread before it posts DONE_DOWNLOADING, and read by the handler to
	 * build the result intent.
	 */
	private String mSoundFile;
	
	/** Constants */
	private static final int DONE_WORKING = 0x01;
    private static final int LOGIN_SUCCESSFUL = 0x02;
    private static final int LOGIN_FAILED = 0x03;
    private static final int DONE_DOWNLOADING = 0x04;
    private static final int FAILED_DOWNLOADING = 0x05;
    private static final int NEW_SESSION = 0x06;
    private static final int EXISTING_SESSION = 0x07;
    private static final int UPDATE_PROGRESS = 0x08;
    
    /**
     * Column indexes into each result array in mFreesoundList and into the array attached to each
     * download button.
     */
    private static final int SOUND_ID = 0x00;
    private static final int SOUND_NAME = 0x01;
    private static final int SOUND_DURATION = 0x02;
    private static final int SOUND_FILESIZE = 0x03;
    private static final int SOUND_DOWNLOAD_COUNT = 0x04;
    private static final int SOUND_DESCRIPTION = 0x05;
    private static final int SOUND_TAGS = 0x06;
    private static final int SOUND_PREVIEW = 0x07;
    private static final int SOUND_TYPE = 0x08;
    
	/** Flurry custom events */
	
	private HashMap<String, String> mFlurryEventParameters = new HashMap<String, String>();
	
	/**
	 * Replaced in onResume and set to null in onPause; threads read this field when they run, not
	 * when they are created.
	 */
	Freesound freesound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_sound);
		
		mFreesoundList = new ArrayList<String[]>();
		
		/** 
		 * Find all the resources
		 */
		mRemoteSoundScroll = (ScrollView)findViewById(R.id.remoteSoundScroll);
		mSearchTermInput = (EditText)findViewById(R.id.searchTerm);
		mSoundListLayout = (LinearLayout)findViewById(R.id.soundList);
		
		mFreesoundAccountTextView = (TextView)findViewById(R.id.freesoundAccount);
		mLoginButton = (Button)findViewById(R.id.setLoginInfoButton);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
				mFlurryEventParameters.clear();
				mFlurryEventParameters.put("Login", "New session");
				FlurryAgent.onEvent("Freesound account", mFlurryEventParameters);
			}
		});
		mRegisterButton = (Button)findViewById(R.id.registerButton);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("http://www.freesound.org/forum/profile.php?mode=register");
				intent.setData(uri);
				startActivity(intent);
				Toast toast = Toast.makeText(RemoteSound.this, R.string.freesound_help, Toast.LENGTH_LONG);
				toast.show();
				mFlurryEventParameters.clear();
				mFlurryEventParameters.put("Register", "New account");
				FlurryAgent.onEvent("Freesound account", mFlurryEventParameters);
			}
		});

		mSubmit = (Button)findViewById(R.id.submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startNewSearch();
				
			}
		});
		
		/** If a previous session exists, the username should be set */
		if(!DIYSoundboard.getFreesoundUsername().equalsIgnoreCase(""))
		{
			// A non-empty stored username means a previous login, so login and register are hidden
			// and search is enabled straight away.
			String tempText = getString(R.string.current_freesound_account);
			mFreesoundAccountTextView.setText(tempText + " " + DIYSoundboard.getFreesoundUsername());
			mLoginButton.setVisibility(Button.GONE);
			mRegisterButton.setVisibility(Button.GONE);
			mSearchTermInput.setEnabled(true);
			mSubmit.setEnabled(true);
		}
		else
		{
			// Search stays disabled until LOGIN_SUCCESSFUL enables it.
			mSearchTermInput.setEnabled(false);
			mSubmit.setEnabled(false);
		}
		
		/**
		 * This allows the freesound API to return a result to this thread without 
		 * hanging the entire application. 
		 */
		handler = new Handler() {
            public void handleMessage(Message msg) {
            	// Every case except UPDATE_PROGRESS ends the dialog for the current operation
            	// before it updates the screen.
            	switch (msg.what) {
	            	case DONE_WORKING:
	            		mProgress.dismiss();
	            		// By the time this message arrives, the search thread has already set
	            		// mFreesoundList and mCountResults.
	            		populateList();
	            		break;
            		case LOGIN_SUCCESSFUL:
            			mProgress.dismiss();
            			String tempText = getString(R.string.current_freesound_account);
            			mFreesoundAccountTextView.setText(tempText + " " + DIYSoundboard.getFreesoundUsername());
            			mLoginButton.setVisibility(Button.GONE);
            			mRegisterButton.setVisibility(Button.GONE);
            			mSearchTermInput.setEnabled(true);
            			mSubmit.setEnabled(true);
            			break;
            		case LOGIN_FAILED:
            			mProgress.dismiss();
            			Toast err = Toast.makeText(RemoteSound.this, R.string.login_failure, Toast.LENGTH_LONG);
            			err.show();
            			break;
            		case DONE_DOWNLOADING:
            			mProgress.dismiss();
            			Intent intent = new Intent();
						// The caller receives the local file path; finish() closes the screen
						// straight after the result is set.
						intent.putExtra("sound", mSoundFile);
						setResult(RESULT_OK, intent);
						finish();
            			break;
            		case FAILED_DOWNLOADING:
            			mProgress.dismiss();
            			Toast toast = Toast.makeText(RemoteSound.this, R.string.download_error, Toast.LENGTH_SHORT);
            			toast.show();
            			break;
            		case UPDATE_PROGRESS:
            			// Adds 1024 for each message against a maximum that downloadSound sets to
            			// the file size in bytes; for a 10240-byte file, ten messages fill the
            			// bar.
            			mProgress.incrementProgressBy(1024);
            			break;
            	}
            }
		};

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh client is needed because onPause shut down and cleared the previous one.
		freesound = new Freesound();
	}
	
	/**
	 * Starts a new search for the entered term from the first result; it always returns true.
	 */
	private boolean startNewSearch() {
		mSearchTerm = mSearchTermInput.getText().toString();
		// A new search always starts at the first page, so the header reads "1 - 10".
		mStartAt = 0;
		searchFreesound(mSearchTerm, mStartAt);
		return true;
	}
	
	/**
	 * Logs in to freesound, asking for credentials first if none are stored.
	 * The result is reported to the handler as LOGIN_SUCCESSFUL or LOGIN_FAILED.
	 */
	private void doLogin() 
	{
		
		// With no stored username, the dialog collects credentials; otherwise the stored ones are
		// reused without a dialog.
		if(DIYSoundboard.getFreesoundUsername().equalsIgnoreCase("")) 
		{
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.login_dialog);
			dialog.setTitle(R.string.login_title);
			
			Button loginButton = (Button)dialog.findViewById(R.id.loginButton);
			loginButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Kept in fields because the worker thread started below reads their text
					// after the dialog has been dismissed.
					mUsername = (EditText)dialog.findViewById(R.id.usernameInput);
					mPassword = (EditText)dialog.findViewById(R.id.passwordInput);
					
					dialog.dismiss();
					
					// Indeterminate dialog; LOGIN_SUCCESSFUL or LOGIN_FAILED dismisses it.
					mProgress = ProgressDialog.show(RemoteSound.this, getString(R.string.working), getString(R.string.logging_in), true);
					
				    new Thread() {
				        public void run() {
				        	// The network call runs off the main thread; only the posted message
				        	// touches the UI.
				        	boolean loginResult = freesound.login(mUsername.getText().toString(), mPassword.getText().toString()); 
				        	if(loginResult) {
				        		mFreesoundUsername = mUsername.getText().toString();
				        		mFreesoundPassword = mPassword.getText().toString();
				        		// Storing the credentials lets later visits to this screen skip
				        		// the dialog through the check in onCreate.
				        		DIYSoundboard.setFreesoundUsername(mFreesoundUsername);
				        		DIYSoundboard.setFreesoundPassword(mFreesoundPassword);
				        		handler.sendMessage(Message.obtain(handler, LOGIN_SUCCESSFUL));
				        	} else {
				        		handler.sendMessage(Message.obtain(handler, LOGIN_FAILED));
				        	}
				        }
				    }.start();
			
				}
			});
			dialog.show();
		} 
		else
		{
			new Thread() {
			    public void run() {
			    	// Re-login with the stored credentials; success or failure is reported through
			    	// the same two messages as the dialog path.
			    	boolean loginResult = freesound.login(DIYSoundboard.getFreesoundUsername(), DIYSoundboard.getFreesoundPassword()); 
			    	if(loginResult) {
			    		mFreesoundUsername = DIYSoundboard.getFreesoundUsername();
		        		mFreesoundPassword = DIYSoundboard.getFreesoundPassword();
		        		handler.sendMessage(Message.obtain(handler, LOGIN_SUCCESSFUL));
			    	} else {
			    		handler.sendMessage(Message.obtain(handler, LOGIN_FAILED));
			    	}
			    }
			}.start();
		}
	}
	
	/**
	 * Search freesound.org for a particular sound.
	 * 
	 * @param searchTerm The search term inputted by the user.
	 * @param startAt The offset of the first result to fetch.
	 */
	private void searchFreesound(final String searchTerm, final int startAt) {
		
		/**
		 * If the user is doing a new search, we should reset mFreesoundList so
		 * populateList will be clean. A failed search left no list.
		 */
				
		if (mFreesoundList != null) {
			// Clearing first means the old results are gone even though populateList only runs
			// once the thread finishes.
			mFreesoundList.clear();
		}
		
		// Indeterminate dialog shown for the whole search; DONE_WORKING dismisses it.
		mProgress = ProgressDialog.show(this, getString(R.string.working), getString(R.string.searching), true);
		
		/**
		 * Run the method in a new thread so we don't hang the interface.
		 */
	    new Thread() {
	        public void run() {
	        	// Any exception counts as a failed search, so that DONE_WORKING is still posted and
	        	// the progress dialog is always dismissed; populateList then shows whatever the list
	        	// holds, the no-results text if it is empty, or the error text if it is null.
	        	try {
	        		// Two client calls, one for the total count and one for the page starting at
	        		// startAt; if either throws, both fields are reset below.
	        		mCountResults = freesound.countResults(searchTerm);
	        		mFreesoundList = freesound.search(searchTerm, startAt);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		// A count of -1 together with a null list is what populateList reads as a
	        		// failed search.
	        		mCountResults = -1;
	        		mFreesoundList = null;
	        	}
        		// Posted on both success and failure, so the dialog is dismissed and the list is
        		// redrawn either way.
        		handler.sendMessage(Message.obtain(handler, DONE_WORKING));	        	
	        }
	    }.start();    
	}
	
	private void populateList() {
		/**
		 * Scroll the screen to the top
		 */
		mRemoteSoundScroll.fullScroll(ScrollView.FOCUS_UP);
		
		/**
		 *  Clear the linear layout of all views prior to populating it with 
		 *  updated results.
		 */
		mSoundListLayout.removeAllViews();
		
		/** Hide the keyboard so the user can view the results */
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchTermInput.getWindowToken(), 0);
		
		/** Display the result set */
		
		TextView tempTextView = new TextView(this);
		// Header text; for example, mStartAt 10 with 37 matches gives "(11 - 20 / 37)". The upper
		// bound is always mStartAt+10, so 3 matches show "(1 - 10 / 3)".
		String tempText = getString(R.string.results) + " (" + Integer.toString(mStartAt+1) + " - " + Integer.toString(mStartAt+10) 
				+ " / " + mCountResults + "):";
		tempTextView.setText(tempText);
		tempTextView.setTextAppearance(this, R.style.soundListEntry);
		LinearLayout.LayoutParams afterTitle = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		afterTitle.setMargins(0,0,0,15);
		mSoundListLayout.addView(tempTextView, afterTitle);
		
		// Default-locale formatter, used below to add grouping separators to kilobyte sizes.
		DecimalFormat df = new DecimalFormat();
		
		/**
		 * Populate the relevant data. 
		 */
		
		if (mFreesoundList != null && mFreesoundList.size() > 0) {
			// Each result adds a name line, description, tags, download count, duration and a
			// footer row holding the download button and the size.
			for(int i=0; i < mFreesoundList.size(); i++){
				
				/** 
				 * Add each row to the linear layout
				 */
				tempTextView = new TextView(this);
				tempTextView.setText(mFreesoundList.get(i)[SOUND_NAME]);
				tempTextView.setTextAppearance(this,R.style.soundListEntry);
				LinearLayout.LayoutParams beforeTitle = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				beforeTitle.setMargins(0,15,0,0);
				mSoundListLayout.addView(tempTextView, beforeTitle);

				tempTextView = new TextView(this);
				tempText = getString(R.string.description);
				tempTextView.setText(tempText + " " + mFreesoundList.get(i)[SOUND_DESCRIPTION]);
				tempTextView.setTextAppearance(this,R.style.soundListCaption);
				tempTextView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mSoundListLayout.addView(tempTextView);
				
				tempTextView = new TextView(this);
				tempText = getString(R.string.tags);
				tempTextView.setText(tempText + " " + mFreesoundList.get(i)[SOUND_TAGS]);
				tempTextView.setTextAppearance(this,R.style.soundListCaption);
				tempTextView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mSoundListLayout.addView(tempTextView);
								
				tempTextView = new TextView(this);
				tempText = getString(R.string.downloads);
				tempTextView.setText(tempText + " " + mFreesoundList.get(i)[SOUND_DOWNLOAD_COUNT]);
				tempTextView.setTextAppearance(this,R.style.soundListCaption);
				tempTextView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mSoundListLayout.addView(tempTextView);

				tempTextView = new TextView(this);
				tempText = getString(R.string.duration);
				String duration;
				try
				{
					// Duration is parsed as a decimal number of seconds; "125.4" splits into 2 and
					// 5.4, and intValue gives 2 and 5, so "2:05". Text that is missing or not
					// numeric throws and shows the N/A string instead.
					BigDecimal bdDuration = new BigDecimal(mFreesoundList.get(i)[SOUND_DURATION]);
					BigDecimal[] bdArray = bdDuration.divideAndRemainder(new BigDecimal("60"));
					
					int minutes = bdArray[0].intValue();
					int seconds = bdArray[1].intValue();
					
					// Pads single-digit seconds, so 65 seconds shows "1:05" and not "1:5".
					if(seconds < 10)
					{
						duration = minutes + ":0" + seconds;
					}
					else
					{
						duration = minutes + ":" + seconds;
					}
				} catch (Exception e) {
					e.printStackTrace();
					duration = getString(R.string.na);
				}
				
				tempTextView.setText(tempText + " " + duration);
				tempTextView.setTextAppearance(this,R.style.soundListCaption);
				tempTextView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mSoundListLayout.addView(tempTextView);
								
				LinearLayout soundListFooter = new LinearLayout(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0,5,0,0);
				soundListFooter.setOrientation(LinearLayout.HORIZONTAL);
					
				Button buttonView = new Button(this);
				buttonView.setText(R.string.download_button);
				// The whole result array is attached, so downloadCheck can read its id, name, type
				// and size.
				buttonView.setTag(mFreesoundList.get(i));
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadCheck(v);
					}
				});
				soundListFooter.addView(buttonView);

				tempTextView = new TextView(this);
				// An empty view with weight 1 takes up the spare width, pushing the size text to
				// the right edge of the footer.
				LinearLayout.LayoutParams middle = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						1);
				tempTextView.setLayoutParams(middle);
				soundListFooter.addView(tempTextView);
				
				tempTextView = new TextView(this);
				String tempSize;
				try
				{
					// Integer division rounds down to whole kilobytes; 5000 bytes gives 4, and
					// 2048000 gives 2000, shown with the locale's grouping, such as "2,000 kB".
					// Text that is not numeric falls back to "N/A".
					tempSize = df.format(Integer.parseInt(mFreesoundList.get(i)[SOUND_FILESIZE]) / 1024);
					tempTextView.setText(tempSize + " kB");	
				} catch (Exception e) {
					tempSize = "N/A";
					tempTextView.setText(tempSize);
				}
				tempTextView.setTextAppearance(this,R.style.soundListEntry);
				tempTextView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
				soundListFooter.addView(tempTextView);

				mSoundListLayout.addView(soundListFooter, params);
				
				Log.d("tester", "added sound to list: " + mFreesoundList.get(i)[SOUND_NAME]);
			}
			
			/** Give the user an option to download more results */
			if(mStartAt + 10 < mCountResults) {			
				Button more = new Button(this);
				more.setText(R.string.more);
				LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				moreParams.setMargins(0,12,0,0);
				more.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The offset is advanced before the search, so the header and the next
						// More check use the new page.
						mStartAt += 10;
						searchFreesound(mSearchTerm, mStartAt);
					}
				});
				mSoundListLayout.addView(more, moreParams);
			}
		}
		
		/** If no results are returned, or the search failed, alert the user.*/
		else {
			tempTextView = new TextView(this);
			tempTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tempTextView.setGravity(Gravity.CENTER);

			tempTextView.setTextAppearance(this,R.style.soundListCaption);
			// A null list means the search threw; an empty one means no matches.
			tempTextView.setText(mFreesoundList == null ? R.string.error : R.string.no_results);
			
			mSoundListLayout.addView(tempTextView);
		}
	}
	
	private void downloadCheck(View v){
		// This is the result array attached by populateList, indexed by the same SOUND_*
		// constants.
		final String[] soundTag = (String[])v.getTag();
		final String soundId = soundTag[SOUND_ID];
		final String soundName = soundTag[SOUND_NAME];
		final String soundType = soundTag[SOUND_TYPE];
		// Types wav, mp3 and ogg are compared ignoring case and download at once; any other type
		// first asks for confirmation.
		if (soundType.equalsIgnoreCase("wav") || soundType.equalsIgnoreCase("mp3") || soundType.equalsIgnoreCase("ogg")) {
			// The parsed size becomes the progress bar maximum in downloadSound.
			downloadSound(soundId, soundName, Integer.parseInt(soundTag[SOUND_FILESIZE]));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.format_unsupported_title);
			builder.setMessage(R.string.format_unsupported_desc);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadSound(soundId, soundName, Integer.parseInt(soundTag[SOUND_FILESIZE]));					
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining closes the dialog without downloading.
					return;
				}
			});
			builder.show();
		}
	}
	
	private void downloadSound(final String soundId, final String soundName, int fileSize) {
		
		// Only the last path segment of the name is kept, so a name containing "/" becomes a plain
		// file name.
		final String soundFileName = new File(soundName).getName();
		
		// Horizontal bar, measured in bytes up to fileSize and advanced by UPDATE_PROGRESS
		// messages.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setTitle(R.string.working);
		mProgress.setMessage(getString(R.string.downloading_sound));
		mProgress.setMax(fileSize);
		mProgress.show();
		
	    new Thread() {
	        public void run() {
	        	// The handler is passed in so the client can post progress updates during the
	        	// transfer.
	        	boolean downloadResult = freesound.downloadSound(soundId, soundFileName, handler);
	        	if(downloadResult){
	        		
	        		// The media scanner is told about the saved file, whose name is the sound id,
	        		// an underscore and the file name, under the external storage directory.
	        		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	        				Uri.parse("file://" + Environment.getExternalStorageDirectory()+ "/.elvato/freesound-download-files/" + soundId + "_" + soundFileName)));
	        		// Must be set before DONE_DOWNLOADING is posted, because that handler case
	        		// reads it.
	        		mSoundFile = Environment.getExternalStorageDirectory() + "/.elvato/freesound-download-files/" + soundId + "_" + soundFileName; 	        		
	        		handler.sendMessage(Message.obtain(handler, DONE_DOWNLOADING));
	        	} else {
	        		handler.sendMessage(Message.obtain(handler, FAILED_DOWNLOADING));
	        	}
	        }
	    }.start();  
	}

	protected void onPause() {
		super.onPause();
		// Releases the client's HTTP resources; onResume creates a new client before the screen is
		// used again.
		freesound.httpClientShutdown();
		freesound = null;
	}

}
