/*
 * Keeps ad pages and manifests for ad views in an ads folder under the app's internal files
 * directory, named ad_<viewId>_<millis>.<type>. createFile and createManifest first delete the
 * view's earlier files of that type, then return a not yet created File with a fresh timestamp.
 * cleanOldFiles deletes any file in the folder at least one hour old.
 */
package com.garvevo.mobilesdk.mraid;

import android.content.Context;

import java.io.File;

public class HtmlFileRepository {
	
	private static final String FILES_DIR = "/ads/";
	
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, one hour.
	 */
	private static final long MAXIMUM_FILE_AGE = 1000 * 60 * 60;

	private Context ctx;
	
	public HtmlFileRepository(Context ctx) {
		this.ctx = ctx;
	}
	
	private void deleteFilesForAdView(File filesDir, int adViewId, String fileType) {
		if (filesDir == null) {
			return;
		}
        for (String fileName : filesDir.list()) {
            // The trailing underscore keeps view 1 from matching files of view 12; a null type
            // deletes every file of the view.
            if (fileName.startsWith("ad_" + adViewId + "_") && (fileType == null || fileName.endsWith(fileType))) {
            	File file = new File(filesDir, fileName);
                file.delete();
            }
        }
	}
	
	private File getFilesDir(boolean createIfNotExists) {
		// With createIfNotExists false, a missing folder or a plain file in its place yields null;
		// with true, a plain file there is deleted and replaced by a directory.
		File filesDir = new File(ctx.getApplicationContext().getFilesDir(), FILES_DIR);
		if (filesDir.exists()) {
			if (!filesDir.isDirectory()) {
				if (createIfNotExists) {
					filesDir.delete();
					filesDir.mkdir();
				} else {
					filesDir = null;
				}
			}
		} else {
			if (createIfNotExists) {
				filesDir.mkdir();
			} else {
				filesDir = null;
			}
		}
		return filesDir;
	}
	
	public void cleanOldFiles() {
		File filesDir = getFilesDir(false);
		if (filesDir != null) {
			String[] files = filesDir.list();
			long time = System.currentTimeMillis();
			for (String name : files) {
				File file = new File(filesDir, name);
				if (time - file.lastModified() >= MAXIMUM_FILE_AGE) {
					file.delete();
				}
			}
		}
	}
	
	public File createFile(int adViewId) {
		final File filesDir = getFilesDir(true);
		deleteFilesForAdView(filesDir, adViewId, ".html");
		return new File(filesDir, "ad_" + adViewId + "_" + System.currentTimeMillis() + ".html");
	}
	
	public File createManifest(int adViewId) {
		final File filesDir = getFilesDir(true);
		deleteFilesForAdView(filesDir, adViewId, ".manifest");
		return new File(filesDir, "ad_" + adViewId + "_" + System.currentTimeMillis() + ".manifest");
	}
	
	public void deleteFilesForAdView(int adViewId, String fileType) {
		deleteFilesForAdView(getFilesDir(false), adViewId, fileType);
	}
}
