package com.garvevo.mobilesdk.publisher.vast.player;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;

import java.util.List;

/**
 * Utility class which provides methods to determine if a media file is image type or video playable.
 * 
 */
public class MediaType {
  /**
   * Prefix of image mime type.
   */
  private static final String IMAGE_TYPE_PREFIX = "image";

  /**
   * Return if a media file is video playable or not.
   * 
   * @param mediaFile the given media file
   * @return if the given media file is video playable.
   */
  public static boolean isMediaFileVideoPlayable(MediaFile mediaFile) {
    // Anything that is not an image counts as playable, including a media file with no mime type.
    return !isMediaFileOfTypeImage(mediaFile);
  }

  /**
   * Return if the given media file list has a video playable media file.
   * 
   * @param mediaFileList the given list of media file
   * @return if the media file list has a video playable media file.
   */
  public static boolean hasVideoPlayableMediaFile(List<MediaFile> mediaFileList) {
    // An empty list yields false.
    for (MediaFile mediaFile : mediaFileList) {
      if (isMediaFileVideoPlayable(mediaFile)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return if a media file is image type or not.
   * 
   * @param mediaFile the given media file
   * @return if a media file is image type or not.
   */
  public static boolean isMediaFileOfTypeImage(MediaFile mediaFile) {
    String mimeType = mediaFile.getMimeType();
    // A null mime type is not an image. The case-sensitive prefix matches types such as image/png.
    if (mimeType != null && mimeType.startsWith(IMAGE_TYPE_PREFIX)) {
      return true;
    }
    return false;
  }

  /**
   * Return if a list of media file has at least one image type media file.
   * 
   * @param mediaFileList the given list of media file
   * @return if a list of media file has at least one image type media file.
   */
  public static boolean hasMediaFileOfTypeImage(List<MediaFile> mediaFileList) {
    // An empty list yields false.
    for (MediaFile mediaFile : mediaFileList) {
      if (isMediaFileOfTypeImage(mediaFile)) {
        return true;
      }
    }
    return false;
  }
}
