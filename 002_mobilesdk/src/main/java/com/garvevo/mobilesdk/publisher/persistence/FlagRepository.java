/*
 * Keeps three boolean SDK flags. The remote location flag lives in private SharedPreferences. The
 * live-test and debug-mode flags are each one-byte files in a "flags" directory on external
 * storage. Save writes byte 1 for true or 0 for false and returns false if any step throws. Get
 * returns true only when the first byte is 1 and falls back to the default when the file can't be
 * read.
 */
package com.garvevo.mobilesdk.publisher.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class contains the boolean flags used by the SDK.
 */
public class FlagRepository {
	
	private static final SDKLogger LOGGER = SDKLogger.getInstance(FlagRepository.class);
	 
	/*
	 * SharedPreferences related fields
	 */
	private static final String INTERNAL_REPOSITORY_LABEL = "com.garvevo.mobilesdk.publisher.persistence";
	private final SharedPreferences sharedPreferences;
	
	/*
	 * Remote location specific agent flags
	 */
	private static final String REMOTE_LOCATION_FLAG = "REMOTE_LOCATION_FLAG";
	private static final boolean DEFAULT_REMOTE_LOCATION_FLAG = false;
	/*
	 * File based
	 */
	private final String absolutePath;
	private final String LIVE_TEST_FILE_NAME = "live_test_flag.txt";
	private final String DEBUG_MODE_FILE_NAME = "debug_mode_flag.txt";
	private static final boolean DEFAULT_LIVE_TEST_FLAG = false;
	private static final boolean DEFAULT_DEBUG_MODE_FLAG = false;
	
	
	public FlagRepository(Context applicationContext) {
		sharedPreferences = applicationContext.getSharedPreferences(INTERNAL_REPOSITORY_LABEL, Context.MODE_PRIVATE);
		// The path is fixed once at construction; the File returned by getExternalStorageDirectory
		// is converted to text by string concatenation.
		absolutePath = Environment.getExternalStorageDirectory() + "/flags";
	}
	
	// persisting remote location
	public void saveRemoteLocationFlag(final boolean remoteLocationFlag) {
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// clear removes every key in this preferences file, so after commit it holds only this
		// flag.
		editor.clear();
		editor.putBoolean(REMOTE_LOCATION_FLAG, remoteLocationFlag);
		editor.commit();
	}
	
	public boolean getRemoteLocationFlag() {
		// Gives false until a value has been saved, for example on first run.
		return sharedPreferences.getBoolean(REMOTE_LOCATION_FLAG, DEFAULT_REMOTE_LOCATION_FLAG);
	}
	
	// persisting live test flags
	public boolean saveLiveTestFlag(boolean liveTestEnabled) {
		return saveFlag(LIVE_TEST_FILE_NAME, liveTestEnabled);
	}
	
	public boolean getLiveTestFlag() {
		return getFlag(LIVE_TEST_FILE_NAME, DEFAULT_LIVE_TEST_FLAG);
	}
	
	// persisting debug mode flags
	public boolean saveDebugModeFlag(boolean debugMode) {
		return saveFlag(DEBUG_MODE_FILE_NAME, debugMode);
	}
	
	public boolean getDebugModeFlag() {
		return getFlag(DEBUG_MODE_FILE_NAME, DEFAULT_DEBUG_MODE_FLAG);
	}
	
	private boolean saveFlag(final String FILE_NAME, boolean flag){
		try{
			File file = new File(absolutePath);
			if (!file.exists()) {
				// The result of mkdirs is not checked; if the directory is still missing, the
				// FileOutputStream below throws and saveFlag returns false.
				file.mkdirs();
			}
			file = new File(file, FILE_NAME);
			
			// Opening without append truncates any existing file, so a successful save leaves
			// exactly one byte.
			OutputStream os = new FileOutputStream(file);
			try {

	        byte[] data = new byte[1];
	        data[0] = (byte) ((flag) ? 1 : 0);
	        
	        os.write(data);
			} finally {
	        // Closes the stream even when write throws; that exception then reaches the outer
	        // catch.
	        os.close();
			}
			
		}catch(Exception ex){
			LOGGER.d("Could not save flag to persistence.");
			return false;
		}
		
		return true;
	}
	
	private boolean getFlag(final String FILE_NAME, boolean defaultValue){
		try{
			File file = new File(new File(absolutePath), FILE_NAME);
	        InputStream fin = new FileInputStream(file);
	        // read returns -1 for an empty file, so an empty file reads as false rather than as
	        // the default.
	        int ch = fin.read();
	        fin.close();
	        // For example, a stored 0 gives false, and any value other than 1 also gives false.
	        return ch == 1;
		}catch(Exception ex){
			// A missing file raises FileNotFoundException and lands here; both defaults are false.
			return defaultValue;
		}
	}
	
}
