/*
 * Carries out the ad script's storePicture request after the user confirms in a dialog. The URL
 * chooses the action. The screenshot marker saves the root view as a numbered JPEG in the external
 * Pictures folder. The photo marker opens a camera app. Any other URL is downloaded into that
 * folder on a background task. Saved files are passed to the media scanner so the gallery lists
 * them. A failure in these actions, or a press of the refusal button, becomes an error event for
 * storePicture injected into the view. The dialog is built on the caller's thread and shown
 * through the main looper.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider.TextResources;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class PictureSaver {
	
	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	private static final String PICTURES_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
	/**
	 * MessageFormat pattern whose {0} is replaced by the running screenshot number, so 1 gives
	 * Screenshot1.jpg.
	 */
	private static final String SCREENSHOT_NAME = "Screenshot{0}.jpg";
	/**
	 * Compared against the trimmed URL to choose the screenshot branch; the match is
	 * case-sensitive.
	 */
	private static final String SCREENSHOT_URL = "mraid://screenshot";
	private static final String PICTURE_URL = "mraid://photo";
	/**
	 * Holds the latest scanner connection; the client callbacks in notifyGallery call scanFile and
	 * disconnect on this field.
	 */
	private MediaScannerConnection mediaScannerConnection;
	private static final SDKLogger LOGGER = SDKLogger.getInstance(PictureSaver.class);
	private LocalizedTextsProvider localizedTextsProvider = new LocalizedTextsProvider();
	/**
	 * JPEG quality on the 0–100 scale used by Bitmap.compress.
	 */
	private static final int PICTURE_QUALITY = 90;
	private RichMediaViewCallback richMediaViewCallback;
	
	public PictureSaver(RichMediaViewCallback richMediaViewCallback) {
    	this.richMediaViewCallback = richMediaViewCallback;		
	}
	
	/**
	 * Synchronized on the saver, so screenshots through one instance run one at a time and cannot
	 * pick the same free file name.
	 */
	private synchronized void takeScreenShot(View view, Context context) throws CannotSavePictureException {
		View rootView = view.getRootView();
    	rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap originalBitmap = rootView.getDrawingCache();
        // A null drawing cache ends in the "Cannot access drawing cache." exception, and nothing
        // is written.
        if (originalBitmap != null) {
	        // Copies the cache into a new bitmap, so the pixels stay valid after the cache is
	        // destroyed below.
	        Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
	        Canvas canvas = new Canvas(newBitmap);
	        Matrix matrix = new Matrix();
	        canvas.drawBitmap(originalBitmap, matrix, null);
	        rootView.setDrawingCacheEnabled(false);
	        rootView.destroyDrawingCache();
	
	        String state = Environment.getExternalStorageState();
	        // Only mounted external storage is written to; any other state throws before the
	        // folder is touched.
	        if (state.equals(Environment.MEDIA_MOUNTED)) {
	        	initPicturesDir();
	        	
	        	try {
		            //create a new file, specifying the path, and the filename
		            //which we want to save the file as.
		            int picNum = 1;
		            String fileName = MessageFormat.format(SCREENSHOT_NAME, picNum);
		        	File picFile = new File(PICTURES_FOLDER + "/" + fileName);
		            // Probes names upward from 1: if Screenshot1.jpg and Screenshot2.jpg exist,
		            // picNum ends at 3 and the file becomes Screenshot3.jpg.
		            while (picFile.exists()) {
		            	picNum++;
		            	fileName = MessageFormat.format(SCREENSHOT_NAME, picNum);
		            	picFile = new File(PICTURES_FOLDER + "/" + fileName);
		            }
		        	String path = PICTURES_FOLDER + "/" + fileName;
	            
		            File picture = new File(path);
		                   
		            // Any failure while opening, compressing, writing or closing is wrapped, with
		            // its cause, in CannotSavePictureException.
		            OutputStream fout = new FileOutputStream(picture);
		            newBitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, fout);
		            fout.flush();
		            fout.close();
	
		            notifyGallery(context, path);
		            // postInvalidate asks for a redraw and may be called from any thread.
		            view.postInvalidate();
	        	} catch (Exception e) {
	        		throw new CannotSavePictureException(ErrorCause.UNDEFINED, "An exception occurred while shooting the screen.", e);
	        	}
	        } else {
	        	throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Removable storage is not mounted. Cannot save screenshot.");
	        }
        } else {
        	throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Cannot access drawing cache.");
        }
	}	
	
	/**
	 * Called from the background task in storePicture, so the download does not block the main
	 * thread.
	 */
	private void savePictureFromWeb(String pictureURL, Context context) throws CannotSavePictureException {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
        	initPicturesDir();
        	
        	try {				
        		FollowRedirectHttpRequest downloader = new FollowRedirectHttpRequest(pictureURL);
        		// downloadFile is given the Pictures folder and returns the saved file's path,
        		// which goes on to the media scanner.
        		String filePath = downloader.downloadFile(PICTURES_FOLDER);
        		notifyGallery(context, filePath);
        	} catch (Exception e) {
        		throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Picture cannot be saved.", e);
        	}
        } else {
        	throw new CannotSavePictureException(ErrorCause.UNDEFINED, "External storage not mounted.");
        }
	}

	
	private void initPicturesDir() {
		File picturesDir = new File(PICTURES_FOLDER);
		// Creates the folder with any missing parents; an existing folder is left untouched.
		if(!picturesDir.exists()) {
			picturesDir.mkdirs();
		}
	}
	
	/**
	 * Checked exception carrying an ErrorCause; every throw in this class uses
	 * ErrorCause.UNDEFINED.
	 */
	public static class CannotSavePictureException extends BaseException {
		private static final long serialVersionUID = -3036321071287036244L;

		public CannotSavePictureException(ErrorCause errorCause) {
			super(errorCause);
		}

		public CannotSavePictureException(ErrorCause errorCause,
				String detailMessage, Throwable throwable) {
			super(errorCause, detailMessage, throwable);
		}

		public CannotSavePictureException(ErrorCause errorCause,
				String detailMessage) {
			super(errorCause, detailMessage);
		}

		public CannotSavePictureException(ErrorCause errorCause, Throwable throwable) {
			super(errorCause, throwable);
		}
	};

    
    /**
     * Asks the media scanner to index the saved picture so the gallery shows it.
     */
	private void notifyGallery(Context context, final String path) {
		// Once connected, the client scans the saved path; when the scan finishes it disconnects.
		MediaScannerConnection.MediaScannerConnectionClient _mediaScanConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() 
		{	
			public void onMediaScannerConnected() 
			{
				mediaScannerConnection.scanFile(path, null);
			}
		
			public void onScanCompleted(String path, Uri uri) 
			{
				if (path.equals(path)) 
				{
					mediaScannerConnection.disconnect();
				}
			}
		};
		mediaScannerConnection = new MediaScannerConnection(context, _mediaScanConnectionClient);
		// connect returns at once; the scan starts later, in onMediaScannerConnected.
		mediaScannerConnection.connect();
	}

    public void storePicture(final String url, final Context context) throws CannotSavePictureException {
        // A null URL does nothing: no dialog is shown and no event is fired.
        if (url != null) {
        	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	OnClickListener listener = null;
        	// The URL is trimmed first, so surrounding spaces still match a marker.
        	if (url.trim().equals(SCREENSHOT_URL)) {
        		builder.setMessage(localizedTextsProvider.getText(context, TextResources.TXT_STORE_SCREENSHOT_ALERT));
            	listener = new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				try {
    						// This branch needs the context to be an Activity; the screenshot
    						// starts from its content view and covers that view's root.
    						Activity hostingActivity = (Activity)context;
							View content = hostingActivity.findViewById(android.R.id.content);    			            
                            takeScreenShot(content, context);
						} catch (CannotSavePictureException e) {
							// On failure the dialog is closed and the script gets an error event
							// before the log entry is written.
							dialog.dismiss();
							richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Error occurred.", "storePicture"));
						    LOGGER.e("An exception occurred during storePicture", e);
						}
                    }
        		};        		
        	} else if (url.trim().equals(PICTURE_URL)) {
        		builder.setMessage(localizedTextsProvider.getText(context, TextResources.TXT_TAKE_PHOTO_ALERT));        		
            	listener = new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				try {
							// Opening the camera app is all this branch does; nothing here saves
							// or scans the photo.
							takePicture(context);					
						} catch (CannotSavePictureException e) {
							dialog.dismiss();
							richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Error occurred.", "storePicture"));
						    LOGGER.e("An exception occurred during storePicture", e);
						}
                    }
                };            	
        	} else {
        		builder.setMessage(localizedTextsProvider.getText(context, TextResources.TXT_STORE_PICTURE_ALERT));
            	listener = new DialogInterface.OnClickListener() {
        			public void onClick(final DialogInterface dialog, int which) {
        				// The click comes on the main thread, where no download may run.
        				new SafeAsyncTask<Void, Void>() {
        					@Override
        					protected Void doInBackground(Void... params) {
        						try {
        							// Errors from the download are reported from the background
        							// thread in the same way as in the other branches.
        							savePictureFromWeb(url, context);
        						} catch (CannotSavePictureException e) {
        							dialog.dismiss();
        							richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Error occurred.", "storePicture"));
        							LOGGER.e("An exception occurred during storePicture", e);
        						}
        						return null;
        					}
        				}.execute();
        			}
        		}; 
        	}
        	// The confirm button runs the listener chosen above; the refuse button fires
        	// "Cancelled by user." and closes the dialog.
        	builder.setPositiveButton(localizedTextsProvider.getText(context, TextResources.TXT_CONFIRM), listener);
        	builder.setNegativeButton(localizedTextsProvider.getText(context, TextResources.TXT_DONT_ALLOW), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				richMediaViewCallback.injectJavaScript(JavaScriptLibrary.getFireErrorEventJS("Cancelled by user.", "storePicture"));
    				dialog.dismiss();
    			}        		
        	});
        	// Not cancellable, so the dialog closes only through one of its buttons.
        	builder.setCancelable(false);
        	// The ad's script calls in on the WebView's own thread, so the dialog is shown on the
        	// main thread.
        	new Handler(context.getMainLooper()).post(new SafeRunnable() {
        		@Override
        		public void safeRun() {
        			AlertDialog alert = builder.create();
        			alert.show();
        		}
        	});
        }
	}
	
	/**
	 * Tries the still-image camera action first, then a fixed camera component; if both fail to
	 * start, the last error is wrapped and thrown.
	 */
	private void takePicture(Context context) throws CannotSavePictureException {
		try {
			Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
			context.startActivity(intent);
		} catch (Throwable t) {
			try {
				// Fall back to the Motorola camera app
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setComponent(new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camera"));
				context.startActivity(intent);
			} catch (Throwable t2) {
				throw new CannotSavePictureException(ErrorCause.UNDEFINED, "Cannot start camera.", t2);
			}
		}
	}
	
}
