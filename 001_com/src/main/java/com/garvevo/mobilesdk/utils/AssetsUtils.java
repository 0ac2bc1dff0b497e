/*
 * Copies a resource packed in the jar that loaded this class into the app's internal files
 * directory, and returns where the file was written. copyTextFromJarIntoAssetDir finds the jar on
 * disk, opens the entry and passes its stream to writeToDisk. writeToDisk opens the target through
 * getAssetOutputString and copies the bytes in 1024-byte chunks.
 */
package com.garvevo.mobilesdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AssetsUtils {
	
	private Context mContext;
	
	public AssetsUtils(Context context){
		mContext = context;
	}
	
	private File getAssetDir(String assetDir) {
		

		String filesDir = mContext.getFilesDir().getPath();
        return new File(filesDir + File.separator + assetDir);
    }
	
	/**
	 * Returns the text after the last separator, so "a/b/c.txt" gives "c.txt"; with no separator
	 * the whole string is the name.
	 */
	private String getAssetName(String assetPath) {

        int lastSlash = assetPath.lastIndexOf(File.separatorChar);
        String assetName = assetPath;
        if (lastSlash >= 0) {
            assetName = assetPath.substring(assetPath.lastIndexOf(File.separatorChar) + 1);
        }
        
        return assetName;
    }
	
	/**
	 * Returns the text before the last separator, so "a/b/c.txt" gives "a/b"; with no separator it
	 * falls back to "/", which getAssetDir appends to the files directory.
	 */
	private String getAssetPath(String assetPath) {

        int lastSlash = assetPath.lastIndexOf(File.separatorChar);

        String assetDir = "/";
        if (lastSlash >= 0) {
            assetDir = assetPath.substring(0, assetPath.lastIndexOf(File.separatorChar));
        }
        return assetDir;
    }

    private String getFilesDir(){
    	
    	return mContext.getFilesDir().getPath();
    }

    public String copyTextFromJarIntoAssetDir(String aRelativePath, String aSourcePath)
            throws IOException {
        JarFile jar = null;
        InputStream stream = null;
        try {
            String jarPath = AssetsUtils.class.getClassLoader().getResource(aSourcePath).getFile();

            // A jar resource URL has a file part such as "file:/a/b.jar!/c/d.txt"; dropping the
            // 5-character "file:" prefix and cutting at "!" leaves the jar path "/a/b.jar".
            if (jarPath.startsWith("file:")) {
                jarPath = jarPath.substring(5);
            }

            int bangPos = jarPath.indexOf("!");
            if (bangPos > 0) {
                jarPath = jarPath.substring(0, bangPos);
            }

            jar = new JarFile(jarPath);
            JarEntry entry = jar.getJarEntry(aSourcePath);
            stream = jar.getInputStream(entry);

            return writeToDisk(stream, aRelativePath);
        } finally {
            // The stream is closed before the jar, and close failures are ignored so they never
            // replace the result or the original exception.
            if (stream != null) {
                try {
                	stream.close();
                } catch (IOException e) { }
            }
            if (jar != null) {
                try {
                	jar.close();
                } catch (IOException e) { }
            }

        }
    }

    public FileOutputStream getAssetOutputString(String outputFilePath) throws FileNotFoundException {
    	
    	File assetDir = getAssetDir(getAssetPath(outputFilePath));
    	// The result of mkdirs is not checked; if the directory still does not exist, the
    	// FileOutputStream constructor throws FileNotFoundException. The stream truncates any
    	// existing file, and the caller must close it.
    	assetDir.mkdirs();
    	File outputFile = new File(assetDir, getAssetName(outputFilePath));
		return new FileOutputStream(outputFile);
	}
    
    public String getAssetPath() {
    	
		return "file://" + mContext.getFilesDir() + "/";
	}
    
    public String writeToDisk(InputStream input, String outputPath) throws IOException {

        FileOutputStream out = null;
        byte[] mBufferArray = new byte[1024];
        try {
            out = getAssetOutputString(outputPath);

            int read;
            // Copies until read returns -1 at end of stream; the input is not closed here, so the
            // caller still owns it.
            while ((read = input.read(mBufferArray)) > 0) {
                out.write(mBufferArray, 0, read);
            }
            out.flush();
        } finally {
            if (out != null) {
                try {
                	out.close();
                } catch (IOException e) { }
            }
        }

        // The returned path is the files-directory path followed directly by outputPath, with no
        // separator inserted.
        String rootPath = getFilesDir();
        return rootPath + outputPath;
    }
}
