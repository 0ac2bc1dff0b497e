package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;

/**
 * Callbacks for an ad that failed at different levels: the whole VAST response, an inline, or an
 * inline during playback where the position and media file are known.
 */
public interface InvalidAdListener {

    /**
     * This callback is invoked when given ad is invalid or can't be played for some reason.
     * @param vastResponse vast response that caused the error.
     * @param errorType type of the error.
     */
    void onInvalidAd(VastResponse vastResponse, VastErrorType errorType);

    /**
     * This callback is invoked when given ad is invalid or can't be played for some reason.
     * @param inline inline that caused the error.
     * @param errorType type of the error.
     */
    void onInvalidAd(InLine inline, VastErrorType errorType);

    /**
     * This callback is invoked when given ad is invalid or can't be played for some reason.
     * @param inline inline that caused the error.
     * @param errorType    type of the error.
     * @param errorTimeMs  the time in the video where the error occurred.
     * @param mediaFile    the media file that was being played when the error occurred.
     */
    void onInvalidAd(InLine inline, VastErrorType errorType, Integer errorTimeMs, MediaFile mediaFile);

}
