/*
 * Wraps a Freesound account session over one shared HTTP client. It logs in with a form post, runs
 * text searches that return an XML list of sample IDs, fetches per-sample XML details into string
 * arrays, and downloads sound files to external storage. Login state lives in mLoggedIn and the
 * client's cookie store, and countResults, search and downloadSound log in first when needed.
 * mParams, mHttpPost, mHttpGet, mHttpResponse and the parser are shared fields rewritten by each
 * request, so calls on one instance must not overlap. getSoundInfo reuses the parser that search
 * creates.
 */
package com.elvato.diysoundboard;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Freesound {
	// Sort orders for search results
	private static final int ORDER_DEFAULT = 0;
	private static final int ORDER_DOWNLOADS_DESC = 1;	//Default option
	private static final int ORDER_DOWNLOADS_ASC = 2;
	private static final int ORDER_USERNAME_DESC = 3;
	private static final int ORDER_USERNAME_ASC = 4;
	private static final int ORDER_DATE_DESC = 5;
	private static final int ORDER_DATE_ASC = 6;
	private static final int ORDER_DURATION_DESC = 7;
	private static final int ORDER_DURATION_ASC = 8;
	private static final int ORDER_FILEFORMAT_DESC = 9;
	private static final int ORDER_FILEFORMAT_ASC = 10;
	
	//Indices into a sound info array
	private static final int SOUND_ID = 0;
	private static final int SOUND_NAME = 1;
	private static final int SOUND_DURATION = 2;
	private static final int SOUND_FILESIZE = 3;
	private static final int SOUND_DOWNLOAD_COUNT = 4;
	private static final int SOUND_DESCRIPTION = 5;
	private static final int SOUND_TAGS = 6;
	private static final int SOUND_PREVIEW = 7;
	private static final int SOUND_TYPE = 8;
	
	/**
	 * The Message "what" value sent to the download handler once per chunk read.
	 */
	private static final int UPDATE_PROGRESS = 8;
	
	private Context mContext;
	private String mUsername = "";
	private String mPassword = "";
	
	private String mPOSTString;
	private ByteArrayInputStream mPOSTBytes;
	
	/**
	 * Base address for every request, taken from the freesound.url system property when set, when
	 * the instance is created.
	 */
	private String mUrl = System.getProperty("freesound.url", "https://www.freesound.org");
	private List<NameValuePair> mParams = new ArrayList<NameValuePair>();
	/**
	 * One client serves all requests, so the session cookies it stores at login are sent with
	 * later searches and downloads.
	 */
	private HttpClient mHttpClient = new DefaultHttpClient();
	private HttpResponse mHttpResponse;
	private HttpPost mHttpPost;
	private HttpGet mHttpGet;
	/**
	 * Set to true only when a login reply contains the expected phrase; nothing here sets it back
	 * to false.
	 */
	private boolean mLoggedIn = false;
	/**
	 * The cast is needed because the HttpClient interface has no getCookieStore; the store is read
	 * here only to log how many cookies it holds.
	 */
	private CookieStore mCookies = ((AbstractHttpClient) mHttpClient).getCookieStore();
										
	private XmlPullParser mFreesoundParser;
	private XmlPullParserFactory mFreesoundParserFactory;
	
	/**
	 * search returns this same list object, so a later search clears the results a caller received
	 * earlier.
	 */
	private ArrayList<String[]> mFreesoundList = new ArrayList<String[]>();
	
	private String mCacheDirectory;
	private String mCacheDir;
	private String mTempDirectory;

	/**
	 * Creates the cache folder under external storage if it is missing; the result of mkdirs is
	 * not checked.
	 */
	public Freesound(){
		mCacheDir = Environment.getExternalStorageDirectory() + "/.elvato/cache/";
		
		if (!(new File(mCacheDir)).exists()){
			(new File(mCacheDir)).mkdirs();
		}
	}
	public boolean fetchTags(){
		//fetches list of tags
		return true;
	}
	
	public void displayTags(){
		//displays list of tags
	}
	
	/**
	 * Asks the search service for the total match count, read from the "freesound" element of the
	 * reply. Returns -1 when the login step throws, the request or parse fails, or the value is
	 * not a number, and 0 when the reply has no such element.
	 */
	public int countResults(String searchTerm){
		int countResults = 0;
		String numResults = "0";
		
		//Log in if necessary
		if (!mLoggedIn){
			try{
				//Before we attempt to login - try to get the assigned password, if any
				login(DIYSoundboard.getFreesoundUsername(), DIYSoundboard.getFreesoundPassword());
				// login catches its own network errors, so this catch mostly sees an interrupted
				// pause or a runtime failure; the stored credentials are then blanked and -1
				// returned.
				Thread.sleep(1000);
			}
			catch (Exception e) { 
				// No context is handed to the client, so the caller reports the failure.
				if (mContext != null) {
					Toast msg = Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT);
					msg.show();
				}
				
				DIYSoundboard.setFreesoundUsername("");
				DIYSoundboard.setFreesoundPassword("");
				
				e.printStackTrace();
				return -1;
			}
		}
		
		//Reset the parameters
		mParams.clear();
		
		//Do search
		String url = mUrl + "/searchTextXML.php";
		// A fresh POST per call; the form fields go into the shared mParams, which login and
		// search also clear and refill.
		mHttpPost =  new HttpPost(url);
		mParams.add(new BasicNameValuePair("search", searchTerm));
		mParams.add(new BasicNameValuePair("searchTags", "1"));
		mParams.add(new BasicNameValuePair("searchFilenames", "1"));
		mParams.add(new BasicNameValuePair("searchDescriptions", "1"));
		mParams.add(new BasicNameValuePair("durationMin", "0")); //duration in seconds
		mParams.add(new BasicNameValuePair("durationMax", "360")); //duration in seconds, 6 minutes
		mParams.add(new BasicNameValuePair("bitrate", "0")); //Maximum bitrate in kbits/s
		mParams.add(new BasicNameValuePair("bitdepth", "0")); //minimum bit depth in bits
		mParams.add(new BasicNameValuePair("samplerate", "0")); //minimum sampling frequency in Hz
		mParams.add(new BasicNameValuePair("order", Integer.toString(ORDER_DOWNLOADS_DESC)));
		mParams.add(new BasicNameValuePair("start", "0"));
		// Same filters as search, but start and limit are both 0 because only the count attribute
		// is read.
		mParams.add(new BasicNameValuePair("limit", "0"));
		
		try{			
			mHttpPost.setEntity(new UrlEncodedFormEntity(mParams));
			Log.d("Freesound", "Sending search request");
						
			mHttpResponse = mHttpClient.execute(mHttpPost);
			Log.d("Freesound", "Response code: " + mHttpResponse.getStatusLine().getStatusCode());
			
			String response = EntityUtils.toString(mHttpResponse.getEntity());
			Log.d("Freesound", response);
			
			//Parse the results
			mFreesoundParserFactory = XmlPullParserFactory.newInstance();
			mFreesoundParser = mFreesoundParserFactory.newPullParser();
			mFreesoundParser.setInput(new StringReader(response));
			
			 
			Log.d("Freesound", "Starting to parse search response");
			
			int event = mFreesoundParser.getEventType();
			Log.d("Freesound", "event = " + event);
			
			while (event != XmlPullParser.END_DOCUMENT){
				Log.d("Freesound", "New Event " + event);
				switch (event){
					case XmlPullParser.START_TAG:
						if (mFreesoundParser.getName().equalsIgnoreCase("freesound")){
							// The attribute is taken by position, not by name, so the count must
							// be the first attribute; <freesound num="42"> gives "42".
							numResults = mFreesoundParser.getAttributeValue(0);
						}
						break;
					
					default:
						break;
				}
				Log.d("Freesound", "moving to next tag");
				event = mFreesoundParser.next();
			}
		}
		catch (Exception e) {
			// A failed request or reply counts as an unreadable count, not as no matches.
			e.printStackTrace();
			numResults = "-1";
		}
		finally{
			try{
				// Parsing here covers every path past the login step, so a failure stored as "-1"
				// becomes -1, and "abc" also becomes -1.
				countResults = Integer.parseInt(numResults);
			}
			catch (Exception e) {
				e.printStackTrace();
    			countResults = -1;
    		}
		}

		return countResults;
	}
	
	/**
	 * Fetches one page of up to ten results in two stages: a POST that yields sample IDs, then one
	 * GET per ID through getSoundInfo, so a full page costs eleven requests. Returns null if any
	 * stage throws or any detail fetch fails, and an empty list when there are no matches.
	 */
	public ArrayList<String[]> search(String searchTerm, int startAt){
		Log.d("Freesound", "Search method called");
		int event;
		ArrayList<String> soundList = new ArrayList<String>();
		
		//Log in if necessary
		if (!mLoggedIn){
			try{
				//Before we attempt to login - try to get the assigned password, if any
				login(DIYSoundboard.getFreesoundUsername(), DIYSoundboard.getFreesoundPassword());
				Thread.sleep(1000);
			}
			catch (InterruptedException e) { 
				mFreesoundList.clear();
				e.printStackTrace();
				//TODO: error handling
				return mFreesoundList;
			}
		}
		
		//Reset the parameters
		mParams.clear();
		
		//Do search
		String url = mUrl + "/searchTextXML.php";
		mHttpPost =  new HttpPost(url);
		mParams.add(new BasicNameValuePair("search", searchTerm));
		mParams.add(new BasicNameValuePair("searchTags", "1"));
		mParams.add(new BasicNameValuePair("searchFilenames", "1"));
		mParams.add(new BasicNameValuePair("searchDescriptions", "1"));
		mParams.add(new BasicNameValuePair("durationMin", "0")); //duration in seconds
		mParams.add(new BasicNameValuePair("durationMax", "360")); //duration in seconds, 6 minutes
		mParams.add(new BasicNameValuePair("bitrate", "0")); //Maximum bitrate in kbits/s
		mParams.add(new BasicNameValuePair("bitdepth", "0")); //minimum bit depth in bits
		mParams.add(new BasicNameValuePair("samplerate", "0")); //minimum sampling frequency in Hz
		mParams.add(new BasicNameValuePair("order", Integer.toString(ORDER_DOWNLOADS_DESC)));
		// startAt is passed through unchanged as the server's start offset, with no range check.
		mParams.add(new BasicNameValuePair("start", Integer.toString(startAt)));
		mParams.add(new BasicNameValuePair("limit", "10"));
		
		try{			
			//Clear existing search results, if any
			mFreesoundList.clear();
			mHttpPost.setEntity(new UrlEncodedFormEntity(mParams));
			Log.d("Freesound", "Sending search request");
						
			mHttpResponse = mHttpClient.execute(mHttpPost);
			Log.d("Freesound", "Response code: " + mHttpResponse.getStatusLine().getStatusCode());
			
			String response = EntityUtils.toString(mHttpResponse.getEntity());
			Log.d("Freesound", response);
			
			//Parse the results
			mFreesoundParserFactory = XmlPullParserFactory.newInstance();
			mFreesoundParser = mFreesoundParserFactory.newPullParser();
			mFreesoundParser.setInput(new StringReader(response));
			
			 
			Log.d("Freesound", "Starting to parse search response");
			
			event = mFreesoundParser.getEventType();
			Log.d("Freesound", "event = " + event);
			
			while (event != XmlPullParser.END_DOCUMENT){
				Log.d("Freesound", "New Event " + event);
				switch (event){
					case XmlPullParser.START_TAG:
						if (mFreesoundParser.getName().equalsIgnoreCase("sample")){
							Log.d("Freesound", "Sample found");
							// The first attribute of each sample element is taken as its ID.
							soundList.add(mFreesoundParser.getAttributeValue(0));
						}
						break;
					
					default:
						break;
				}
				Log.d("Freesound", "moving to next tag");
				event = mFreesoundParser.next();
			}
			
			//Get details for the search results
			for (int i = 0; i < soundList.size(); i++){
				Log.d("Freesound", "Calling getSound for sound ID " + soundList.get(i));
				// Details are added in the order the sample elements appeared, so result order
				// follows the server's download-count sort.
				mFreesoundList.add(getSoundInfo(soundList.get(i)));
			}
			// A single failed detail fetch drops the whole page and returns null.
			if (mFreesoundList.contains(null)) {
				return null;
			}
			Log.d("Freesound", "Parse complete, sounds found: " + mFreesoundList.size());
		}
		catch (Exception e) {
			// A failed search gives no list, so the caller can tell it from a search with no matches.
			e.printStackTrace();
			return null;
		}
		Log.d("Freesound", "Parse complete, found: " + Integer.toString(soundList.size()));
		return mFreesoundList;
	}

	/**
	 * Downloads one sample's XML description and fills the slots named by the SOUND_ constants.
	 * Slots whose element is absent stay null, and any exception gives null for the whole sample.
	 */
	private String[] getSoundInfo(String soundID){
		String[] soundItem = new String[9]; 
		ByteArrayOutputStream ostream;
		String response;
		
		String url = mUrl + "/samplesViewSingleXML.php?id=" + soundID;
		mHttpGet = new HttpGet(url);
		
		try{
			mHttpResponse = mHttpClient.execute(mHttpGet);		
		
			Log.d("Freesound", "Response code: " + mHttpResponse.getStatusLine().getStatusCode());
		
			ostream = new ByteArrayOutputStream();
			mHttpResponse.getEntity().writeTo(ostream);
		
			// ByteArrayOutputStream.toString decodes with the platform default charset, unlike
			// EntityUtils.toString in the other requests.
			response = ostream.toString();
			Log.d("Freesound", "Response = " + response);     
		
			//Set the input of the XML Parser
			mFreesoundParser.setInput(new StringReader(response));
			int event = mFreesoundParser.getEventType();
			soundItem[SOUND_ID] = soundID;
			// Only the first "text" element becomes the description; later ones are passed over.
			boolean skipText = false;

			while (event != XmlPullParser.END_DOCUMENT){
				switch (event){
					case XmlPullParser.START_TAG:
						if (mFreesoundParser.getName().equalsIgnoreCase("originalFilename")){
							soundItem[SOUND_NAME] = mFreesoundParser.nextText();
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("downloads")){
							soundItem[SOUND_DOWNLOAD_COUNT] = mFreesoundParser.nextText();
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("duration")){
							soundItem[SOUND_DURATION] = mFreesoundParser.nextText();
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("filesize")){
							soundItem[SOUND_FILESIZE] = mFreesoundParser.nextText();
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("preview")){
							soundItem[SOUND_PREVIEW] = mFreesoundParser.nextText();
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("extension")){
							soundItem[SOUND_TYPE] = mFreesoundParser.nextText();
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("text") && !skipText){
							soundItem[SOUND_DESCRIPTION] = mFreesoundParser.nextText();
							skipText = true;
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("tags")){
							// Starting from "" lets the tag texts be appended; tags "drum" and
							// "kick" build "drum, kick, ", which is trimmed at the closing tags
							// element.
							soundItem[SOUND_TAGS] = "";
						}
						else if (mFreesoundParser.getName().equalsIgnoreCase("tag")){
							soundItem[SOUND_TAGS] += mFreesoundParser.nextText() + ", "; 
						}
						break;
						
					case XmlPullParser.END_TAG:
						// Removes only the trailing separator, so "drum, kick, " becomes "drum,
						// kick", and an empty tags element stays "".
						if (mFreesoundParser.getName().equalsIgnoreCase("tags") && soundItem[SOUND_TAGS].endsWith(", ")){
							soundItem[SOUND_TAGS] = soundItem[SOUND_TAGS].substring(0, soundItem[SOUND_TAGS].length() - 2);
						}					
						break;
						
					default:
						break;
				}
				event = mFreesoundParser.next();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		return soundItem;
	}
	
	public void displaySearchResults(){
		//displays list of search results
	}
	
	public boolean isLoggedIn(){
		return mLoggedIn;
	}
	
	/**
	 * Posts the login form only while not logged in; when already logged in it returns true at
	 * once and ignores the arguments. Success is judged only by the reply text, not the status
	 * code. Network errors are printed and leave the result false.
	 */
	public boolean login(String username, String password){
		//logs in to freesound
		if (!mLoggedIn){
			String url = mUrl + "/forum/login.php";
			mHttpPost =  new HttpPost(url);
					
			//Reset the parameters
			mParams.clear();
			mParams.add(new BasicNameValuePair("username", username));
			mParams.add(new BasicNameValuePair("password", password));
			mParams.add(new BasicNameValuePair("login", "1"));
			// Login form fields, posted URL-encoded as the request body.
			mParams.add(new BasicNameValuePair("redirect", "/index.php"));
					
			try{			
				mHttpPost.setEntity(new UrlEncodedFormEntity(mParams));
				Log.d("Freesound", "making HTTP request");
					
				mHttpResponse = mHttpClient.execute(mHttpPost);
				Log.d("Freesound", "Response code: " + mHttpResponse.getStatusLine().getStatusCode());
							
				if (EntityUtils.toString(mHttpResponse.getEntity()).contains("are logged in")){
					mLoggedIn = true;
					Log.d("Freesound", "Login successful");
					Log.d("Freesound", "Cookies stored: " + mCookies.getCookies().size());
				}
			} catch (UnsupportedEncodingException e) {
				//TODO: Better error reporting
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		return mLoggedIn;
	}
	
	/**
	 * The shared client is not recreated, so any later request on this instance goes through a
	 * shut-down connection manager.
	 */
	public void httpClientShutdown(){
		mHttpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Saves the body of a sample download as "<soundID>_<soundName>" in the download folder and
	 * returns true only when the whole body was written. The login result is not checked, so the
	 * request is made either way. A non-200 reply gives false and creates no file.
	 */
	public boolean downloadSound(String soundID, String soundName, Handler updateHandler){
		boolean result = false;
		BufferedOutputStream out = null;
		InputStream in = null;
		try {
			Log.d("Freesound", "Starting sound download.");
			//Log in if necessary
			if (!mLoggedIn){
				login(DIYSoundboard.getFreesoundUsername(), DIYSoundboard.getFreesoundPassword());
			}
			mHttpGet = new HttpGet(mUrl + "/samplesDownload.php?id=" + soundID);
			
			mHttpResponse = mHttpClient.execute(mHttpGet);
			// An error answer, such as a request to log in, is not a sound.
			if (mHttpResponse.getStatusLine().getStatusCode() != 200) {
				// Consuming the unused body releases the connection back to the shared client.
				EntityUtils.consume(mHttpResponse.getEntity());
				return result;
			}
			//Save the file
			if (!(new File(Environment.getExternalStorageDirectory() + "/.elvato/freesound-download-files/").exists())){
				(new File(Environment.getExternalStorageDirectory() + "/.elvato/freesound-download-files/")).mkdirs();
			}
			// soundName goes into the path as given, and FileOutputStream replaces any existing
			// file of that name.
			out = new BufferedOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/.elvato/freesound-download-files/" + soundID + "_" + soundName)));
			
			in = mHttpResponse.getEntity().getContent();
			byte buff[] = new byte[1024];
			int read;
    		// read returns -1 at the end of the stream. Each chunk is at most 1024 bytes and sends
    		// one progress message, so a 10 KB file sends at least ten. The handler must be
    		// non-null, or the first chunk throws and the method returns false.
    		while ((read = in.read(buff)) > 0) {
    			updateHandler.sendMessage(Message.obtain(updateHandler, UPDATE_PROGRESS));
    			out.write(buff, 0, read);
    		}
    		// Closing before result is set means a failing flush of the last buffered bytes
    		// returns false.
    		out.close();
    		in.close();
    		result = true;

		} catch (Exception e) {
			Log.d("Freesound", "Download of sound failed.");
			e.printStackTrace();
		} finally {
			// Closes whatever streams are still open when an exception interrupted the copy;
			// errors from close are ignored. On success the streams were already closed, and
			// closing them again is allowed.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}
}
