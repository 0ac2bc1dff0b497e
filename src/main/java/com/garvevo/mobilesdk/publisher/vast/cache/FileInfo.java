/*
 * Describes a downloaded file by name, length and MIME type. setFileName splits the name into
 * shortName and ext and strips a trailing 13-digit timestamp, the suffix MediaDownloadService
 * appends. equals then treats a timestamped name as matching the bare one, and hashCode hashes the
 * stripped name.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import java.util.regex.Pattern;

public class FileInfo {
    private String fileName;
    private String shortName;

    private String ext;
    private long contentLength;
    private String mimeType;

    public FileInfo() {
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Example: "clip_1234567890123.mp4" gives ext "mp4" and shortName "clip", while "a_b.mp4"
     * keeps shortName "a_b" because "b" is not 13 digits. With a name that has no dot, lastIndexOf
     * returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        if (fileName != null) {
            this.ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            this.shortName = fileName.substring(0, fileName.lastIndexOf("."));
            if (shortName.contains("_")) {

                String textAfterLastUnderscore = shortName.substring(shortName.lastIndexOf("_") + 1);
                String timestampRegex = "[0-9]{13}";
                Pattern pattern = Pattern.compile(timestampRegex);
                if (pattern.matcher(textAfterLastUnderscore).matches()) {
                    this.shortName = shortName.substring(0, shortName.lastIndexOf("_"));
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileInfo fileInfo = (FileInfo) o;


        if (mimeType != null ? !mimeType.equals(fileInfo.mimeType) : fileInfo.mimeType != null)
            return false;
        // Both names must be null or both non-null before the pattern check.
        if (fileName != null ? fileInfo.fileName == null : fileInfo.fileName != null) return false;

        if (fileName != null) {
            // same name, optionally with a 13-digit timestamp suffix
            String regex = Pattern.quote(shortName) + "(_[0-9]{13})?\\." + Pattern.quote(ext);
            Pattern pattern = Pattern.compile(regex);
            if (!pattern.matcher(fileInfo.fileName).matches()) {
                return false;
            }
        }


        if (contentLength != fileInfo.contentLength) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The multiplication happens before the name hash is added, and a null name adds nothing.
        // The name part uses shortName and ext, so timestamped and plain names contribute the same
        // value.
        result = 31 * result;
        if (fileName != null) {
            result += (shortName + "." + ext).hashCode();
        }
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (int) (contentLength ^ (contentLength >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "FileInfo: [" +
                "fileName=" + fileName +
                ", shortName=" + shortName +
                ", ext=" + ext +
                ", contentLength=" + contentLength +
                ", mimeType=" + mimeType +
                ']';
    }
}
